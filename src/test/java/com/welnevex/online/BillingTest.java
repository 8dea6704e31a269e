/*
 * Checks which billing agent each app store gets, and how the Amazon agent answers the engine's
 * payment bridge. startAmazon builds a Host for the amazon store and reads payment's private
 * static sAgent by reflection. Tests drive the agent through host.ask and wait for the payment log
 * lines it triggers, with items and entitlements set up through Store. tearDown resets Store and
 * calls payment.initialize with null and zero arguments before destroying the host.
 */
package com.welnevex.online;

import static org.junit.Assert.*;

import com.amazon.inapp.purchasing.Store;
import com.turbulenz.turbulenz.payment;
import com.welnevex.core.Host;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B1 billing.initialize per app store; B2 amazonbilling answering the engine's payment bridge. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    Host host;

    @After
    public void tearDown() throws Exception
    {
        // The finally destroys the host even if a reset throws.
        try { Store.reset(); payment.initialize( null, 0, null, null ); }
        finally { host.destroy(); }
    }

    /** Starts a build for the Amazon store; returns the start's billing agent. */
    amazonbilling startAmazon() throws Exception
    {
        host = new Host( "com.welnevex.appstore", "amazon" );
        // sAgent is private and static, so it is read with setAccessible and a null instance; the
        // cast fails if the start installed another agent type.
        java.lang.reflect.Field agent = payment.class.getDeclaredField( "sAgent" );
        agent.setAccessible( true );
        return (amazonbilling) agent.get( null );
    }

    @Test
    public void amazonStoreGetsAmazonBillingOthersNone() throws Exception
    {
        host = new Host();
        assertEquals( "initialize 1 no agent", Host.waitFor( "payment", "initialize" ) );
        // Destroyed here because startAmazon replaces host; tearDown destroys only the Amazon one.
        host.destroy();
        assertNotNull( startAmazon() );
        assertEquals( "initialize 1 amazonbilling", Host.waitFor( "payment", "initialize" ) );
        Host.waitFor( "payment", "reportReady true" );
    }

    @Test
    public void amazonBillingSellsAnEntitlement() throws Exception
    {
        amazonbilling agent = startAmazon();
        // Queries are refused while the agent is not ready, so each test waits for reportReady
        // first.
        Host.waitFor( "payment", "reportReady true" );
        Store.addItem( "gem", "Gem", "Shiny", "0.99" );
        Store.grantEntitlement( "gem" );
        assertTrue( host.ask( () -> agent.doQueryProduct( "gem", 1 ) ) );
        assertEquals( "sendProductInfo 1 gem Gem Shiny 0.99", Host.waitFor( "payment", "sendProductInfo " ) );
        assertTrue( host.ask( () -> agent.doPurchase( "gem", "load", 2 ) ) );
        // The result carries the sku and the token twice; the two trailing spaces are two empty
        // fields.
        assertEquals( "sendPurchaseResult 2 gem token-gem token-gem  ", Host.waitFor( "payment", "sendPurchaseResult " ) );
        assertTrue( host.ask( () -> agent.doQueryPurchases( 3 ) ) );
        assertEquals( "sendPurchaseInfo 3 gem token-gem token-gem  ", Host.waitFor( "payment", "sendPurchaseInfo " ) );
        Host.waitFor( "payment", "sendPurchaseInfoTerminator 3" );
        assertTrue( host.ask( () -> agent.doConsume( "token-gem" ) ) );
    }

    @Test
    public void amazonBillingRefusesWhenNotReadyAndReportsFailures() throws Exception
    {
        amazonbilling agent = startAmazon();
        Host.waitFor( "payment", "reportReady true" );

        // unpaid is listed but never granted, so buying it fails; nope is not listed at all.
        for ( String sku : new String[] { "a", "b", "c", "unpaid" } ) Store.addItem( sku, "T", "D", "1" );
        for ( String sku : new String[] { "a", "b", "c" } ) Store.grantEntitlement( sku );
        assertTrue( host.ask( () -> agent.doQueryProduct( "nope", 2 ) ) );
        assertEquals( "sendProductInfoError 2 nope", Host.waitFor( "payment", "sendProductInfoError " ) );
        assertTrue( host.ask( () -> agent.doPurchase( "unpaid", "", 3 ) ) );
        // A purchase failure with no reason logs null as its message.
        assertEquals( "sendPurchaseFailure 3 null", Host.waitFor( "payment", "sendPurchaseFailure 3" ) );
        assertTrue( host.ask( () -> agent.doPurchase( "nope", "", 4 ) ) );
        assertEquals( "sendPurchaseFailure 4 item is not available", Host.waitFor( "payment", "sendPurchaseFailure 4" ) );

        // Three receipts come in two pages and end with one terminator (a later answer marks the end).
        assertTrue( host.ask( () -> agent.doQueryPurchases( 5 ) ) );
        Host.waitFor( "payment", "sendPurchaseInfoTerminator 5" );
        // The terminator alone doesn't prove all pages came first, so a later query is made; the
        // log's last five lines must be the three infos, the terminator, then its answer.
        assertTrue( host.ask( () -> agent.doQueryProduct( "a", 6 ) ) );
        Host.waitFor( "payment", "sendProductInfo 6" );
        java.util.List<String> logs = Host.logs( "payment" );
        assertEquals( java.util.Arrays.asList( "sendPurchaseInfo 5 a token-a token-a  ", "sendPurchaseInfo 5 b token-b token-b  ",
            "sendPurchaseInfo 5 c token-c token-c  ", "sendPurchaseInfoTerminator 5", "sendProductInfo 6 a T D 1" ), logs.subList( logs.size() - 5, logs.size() ) );

        // Not ready (shut down): the queries refuse (doPurchase has no such check).
        agent.shutdown();
        // || stops at the first true, so the assert holds only if every call returns false.
        assertFalse( agent.doQueryProduct( "gem", 7 ) || agent.doQueryPurchases( 7 ) || agent.doConsume( "token-gem" ) );
    }
}
