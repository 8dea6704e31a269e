package com.welnevex.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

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
    Host host = new Host();

    @After
    public void tearDown() throws Exception
    {
        try { Store.reset(); setStore( "google" ); payment.initialize( null, 0, null, null ); }
        finally { host.destroy(); }
    }

    /** Sets the activity's com.welnevex.appstore meta-data, as the manifest would. */
    void setStore( String store )
    {
        for ( ActivityInfo info : shadowOf( host.activity.getPackageManager() ).getInternalMutablePackageInfo( host.activity.getPackageName() ).activities )
            if ( info.metaData != null ) info.metaData.putString( "com.welnevex.appstore", store );
    }

    amazonbilling startAmazon() throws Exception
    {
        setStore( "amazon" );
        assertTrue( billing.initialize( host.activity, 3 ) );
        java.lang.reflect.Field agent = payment.class.getDeclaredField( "sAgent" );
        agent.setAccessible( true );
        return (amazonbilling) agent.get( null );
    }

    @Test
    public void amazonStoreGetsAmazonBillingOthersNone() throws Exception
    {
        assertEquals( "google", host.activity.getAppStore() );
        assertFalse( billing.initialize( host.activity, 3 ) );
        assertNotNull( startAmazon() );
        Host.waitFor( "payment", "reportReady true" );
    }

    @Test
    public void amazonBillingSellsAnEntitlement() throws Exception
    {
        amazonbilling agent = startAmazon();
        Host.waitFor( "payment", "reportReady true" );
        Store.addItem( "gem", "Gem", "Shiny", "0.99" );
        Store.grantEntitlement( "gem" );
        assertTrue( host.ask( () -> agent.doQueryProduct( "gem", 1 ) ) );
        assertEquals( "sendProductInfo 1 gem Gem Shiny 0.99", Host.waitFor( "payment", "sendProductInfo " ) );
        assertTrue( host.ask( () -> agent.doPurchase( "gem", "load", 2 ) ) );
        assertEquals( "sendPurchaseResult 2 gem token-gem token-gem  ", Host.waitFor( "payment", "sendPurchaseResult " ) );
        assertTrue( host.ask( () -> agent.doQueryPurchases( 3 ) ) );
        assertEquals( "sendPurchaseInfo 3 gem token-gem token-gem  ", Host.waitFor( "payment", "sendPurchaseInfo " ) );
        Host.waitFor( "payment", "sendPurchaseInfoTerminator 3" );
        assertTrue( host.ask( () -> agent.doConsume( "token-gem" ) ) );
    }

    @Test
    public void amazonBillingRefusesUntilReadyAndReportsFailures() throws Exception
    {
        amazonbilling agent = startAmazon();
        // Still before onSdkAvailable: the queries refuse (doPurchase has no such check).
        assertFalse( agent.doQueryProduct( "gem", 1 ) );
        assertFalse( agent.doQueryPurchases( 1 ) );
        assertFalse( agent.doConsume( "token-gem" ) );
        Host.waitFor( "payment", "reportReady true" );

        for ( String sku : new String[] { "a", "b", "c", "unpaid" } ) Store.addItem( sku, "T", "D", "1" );
        for ( String sku : new String[] { "a", "b", "c" } ) Store.grantEntitlement( sku );
        assertTrue( host.ask( () -> agent.doQueryProduct( "nope", 2 ) ) );
        assertEquals( "sendProductInfoError 2 nope", Host.waitFor( "payment", "sendProductInfoError " ) );
        assertTrue( host.ask( () -> agent.doPurchase( "unpaid", "", 3 ) ) );
        assertEquals( "sendPurchaseFailure 3 null", Host.waitFor( "payment", "sendPurchaseFailure 3" ) );
        assertTrue( host.ask( () -> agent.doPurchase( "nope", "", 4 ) ) );
        assertEquals( "sendPurchaseFailure 4 item is not available", Host.waitFor( "payment", "sendPurchaseFailure 4" ) );

        // Three receipts come in two pages and end with one terminator (a later answer marks the end).
        assertTrue( host.ask( () -> agent.doQueryPurchases( 5 ) ) );
        Host.waitFor( "payment", "sendPurchaseInfoTerminator 5" );
        assertTrue( host.ask( () -> agent.doQueryProduct( "a", 6 ) ) );
        Host.waitFor( "payment", "sendProductInfo 6" );
        java.util.List<String> logs = Host.logs( "payment" );
        assertEquals( java.util.Arrays.asList( "sendPurchaseInfo 5 a token-a token-a  ", "sendPurchaseInfo 5 b token-b token-b  ",
            "sendPurchaseInfo 5 c token-c token-c  ", "sendPurchaseInfoTerminator 5", "sendProductInfo 6 a T D 1" ), logs.subList( logs.size() - 5, logs.size() ) );
    }
}
