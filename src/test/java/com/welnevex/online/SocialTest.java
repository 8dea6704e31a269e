/*
 * Robolectric tests that drive the static social class through a Host harness and check what
 * reaches the engine's log. initializeAndLifecycle puts a recording provider into one slot of
 * social.m_providers and checks that the activity's lifecycle calls reach it in order, even after
 * the engine refuses the native initialize. refusesNetworkAllAndUninitialized checks that
 * NETWORK_ALL and an empty slot answer false. facebook runs the real Facebook SDK through login,
 * post and a restart from saved state. The active Session and the provider slots are static, so
 * each test clears what it set in a finally block.
 */
package com.welnevex.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.welnevex.core.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** S1 social.initialize and its lifecycle calls, S5 Facebook on the real SDK, and social's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
    /**
     * Each test builds its own Host and destroys it in a finally block.
     */
    Host host;

    @Test
    public void initializeAndLifecycle()
    {
        host = new Host();
        List<String> calls = new ArrayList<String>();
        // The recording provider answers false to post, isLoggedIn and login, and appends one
        // entry to calls for each lifecycle callback that social forwards to it.
        social.m_providers[social.NETWORK_SINAWEIBO] = new social.Provider() {
            boolean post(String msg, long ctx) { return false; }
            public boolean isLoggedIn() { return false; }
            public boolean login(social.LoginListener l) { return false; }
            public void onDestroy() { calls.add("destroy"); }
            public void onPause() { calls.add("pause"); }
            public void onResume() { calls.add("resume"); }
            public void onSaveInstanceState(Bundle b) { calls.add("save"); }
            public void onActivityResult(int request, int result, Intent data) { calls.add("result " + request + " " + result); }
        };
        social.CallbackHandler handler = social.m_handler;
        try {
            // Waits until the Host's own start has logged the native initialize, so that setting
            // engine.refuse next affects only the explicit call below, which must then return
            // false.
            Host.waitFor("engine", "social.nativeInitialize");
            System.setProperty("engine.refuse", "social.nativeInitialize");
            assertFalse(social.initialize(host.activity, handler));
            // Gives pause, resume and save, the first three expected entries.
            host.controller.pause().resume().saveInstanceState(new Bundle());
            host.activity.startActivityForResult(new Intent("pick"), 5);
            // Request 5 with result 7 must arrive as "result 5 7".
            shadowOf(host.activity).receiveResult(new Intent("pick"), 7, null);
        } finally {
            // The order matters: host.destroy still forwards pause and destroy to the recording
            // provider, so nulling the slot first would drop the last two expected entries.
            System.clearProperty("engine.refuse");
            host.destroy();
            social.m_providers[social.NETWORK_SINAWEIBO] = null;
        }
        // Checked after the finally block so the teardown calls are included; the list shows the
        // provider kept receiving calls after initialize returned false.
        assertEquals("[pause, resume, save, result 5 7, pause, destroy]", calls.toString());
    }

    @Test
    public void refusesNetworkAllAndUninitialized()
    {
        host = new Host();
        try {
            // The SINAWEIBO slot is empty in this test, so both networks must refuse login,
            // isLoggedIn and post.
            for (int network : new int[] {social.NETWORK_ALL, social.NETWORK_SINAWEIBO}) {
                assertFalse(host.ask(() -> social.login(network, 40)));
                assertFalse(host.ask(() -> social.isLoggedIn(network)));
                assertFalse(host.ask(() -> social.post("Hi", "", network, 41)));
            }
            // Lets pending work run, so a dialog or callback posted late would still be caught by
            // the two checks below.
            Host.run(50);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(Host.logs("engine").toString().contains("social.native" + "OnLogin"));
        } finally {
            host.destroy();
        }
    }

    @Test
    public void facebook()
    {
        host = new Host();
        try {
            // Returns false, and the Facebook provider built at the start is left in place.
            assertFalse(host.ask(() -> social.initializeFacebook(null))); // the start's provider stays
            // There is no active session yet, so the provider is not logged in and post is
            // refused.
            assertFalse(social.isLoggedIn(social.NETWORK_FACEBOOK));
            assertFalse(host.ask(() -> social.post("Hi", "", social.NETWORK_FACEBOOK, 29)));
            // login starts the SDK's login activity for a result; cancelled, the session closes
            assertTrue(host.ask(() -> social.login(social.NETWORK_FACEBOOK, 30)));
            Intent login = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
            shadowOf(host.activity).receiveResult(login, Activity.RESULT_CANCELED, null);
            assertTrue(Session.getActiveSession().isClosed());
            // A closed session counts as logged out.
            assertFalse(social.isLoggedIn(social.NETWORK_FACEBOOK));
            // a session opened with a publishing token logs in; login answers at once
            Session.openActiveSessionWithAccessToken(host.activity, AccessToken.createFromExistingAccessToken(
                    "token", null, null, null, Arrays.asList(FacebookProvider.PUBLISH_PERMISSION)), null);
            assertTrue(social.isLoggedIn(social.NETWORK_FACEBOOK));
            assertTrue(host.ask(() -> social.login(social.NETWORK_FACEBOOK, 31)));
            Host.waitFor("engine", "social.nativeOnLogin 31");
            // The cancelled login with ctx 30 must never be answered, even after a later login
            // succeeds.
            assertFalse(Host.logs("engine").contains("social.nativeOnLogin 30"));
            // with no Facebook server to reach, the SDK's request fails
            assertTrue(host.ask(() -> social.post("Hi", "http://welnevex.com", social.NETWORK_FACEBOOK, 32)));
            Host.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The result codes match TwitterTest: 0 for published, 1 for failed, 2 for cancelled.
            Host.waitFor("engine", "social.nativePostResult 1 32");
            // a new start in the same process builds new providers on its activity, and the
            // saved state brings the open session back
            Bundle saved = new Bundle();
            // Saves state before destroy, as Android would before rebuilding the activity.
            host.controller.saveInstanceState(saved);
            host.destroy();
            // Clears the static session, so a logged-in state after the restart can only come from
            // the saved Bundle.
            Session.setActiveSession(null);
            host = new Host(saved);
            // Both providers must point at the new activity, not the destroyed one.
            assertSame(host.activity, ((FacebookProvider) social.m_providers[social.NETWORK_FACEBOOK]).m_activity);
            assertSame(host.activity, ((TwitterProvider) social.m_providers[social.NETWORK_TWITTER]).m_activity);
            assertTrue(social.isLoggedIn(social.NETWORK_FACEBOOK));
        } finally {
            // The active Session is static, so it is cleared here to keep later tests from seeing
            // it.
            Session.setActiveSession(null);
            host.destroy();
        }
    }
}
