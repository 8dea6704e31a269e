/*
 * Robolectric tests of the Twitter provider against a local Twitter API server, driven through
 * social as the engine would call it. The login helper waits for the new login dialog, finds its
 * WebView, fetches the page the view loaded, and hands the allow or deny link to the view's
 * WebViewClient, as a tap would. postDialog opens the post dialog, which each test answers through
 * its buttons or back press. The engine's answers are read from the Host's log. After each test,
 * stop clears the saved token preferences and restores the twitter4j system properties. The server
 * and its status list are shared by all tests.
 */
package com.welnevex.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.welnevex.core.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitterapi.LocalTwitterApi;

/** S2 initializeTwitter, S3 Twitter login, S4 social.post, over twitter4j and the local Twitter API. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
    /**
     * A single server for the whole class; its status list grows across tests, so
     * postCancelledRevokedOrLoggedOut counts statuses instead of expecting an empty list.
     */
    static LocalTwitterApi api = Host.TWITTER;
    Host host;

    /**
     * The reset runs inside try so that host.destroy runs even if clearing the preferences or
     * restoring the properties throws.
     */
    @After
    public void stop()
    {
        try {
            prefs().edit().clear().commit();
            // Restores the twitter4j settings, undoing the request token URL that
            // loginDeniedOrUnreachable points at a closed port.
            System.getProperties().putAll(Host.TWITTER_SETTINGS);
        } finally {
            host.destroy();
        }
    }

    /**
     * The same preferences file that TwitterProvider reads and writes; mode 0 is MODE_PRIVATE.
     */
    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences(TwitterProvider.TWITTER_PREFS_KEY, 0); }

    String token() { return prefs().getString(TwitterProvider.TWITTER_ACCESS_TOKEN_KEY, null); }

    /**
     * Runs queued work 5 at a time between checks and fails with "timed out" once 10 seconds of
     * wall-clock time pass without done becoming true.
     */
    static void until(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.run(5);
        }
    }

    /**
     * A depth-first search of the view tree that returns the first WebView, or null; for a view
     * that is not a ViewGroup, the loop condition fails at once.
     */
    static WebView webView(View v)
    {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** Logs in from the engine with ctx, and follows the page's link (allow or deny) as the web view would. */
    void login(long ctx, String link) throws Exception
    {
        // Records the dialog shown before login, so the wait below can tell the new login dialog
        // from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(host.ask(() -> social.login(social.NETWORK_TWITTER, ctx)));
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = webView(dialog.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:"));
        String page = new String(new URL("http" + url.substring(5)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Captures the href of the anchor whose id is link; if the link is missing, the assert
        // below prints the whole page.
        Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        // The client must handle the link itself (true) and close the login dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
        assertFalse(dialog.isShowing());
    }

    /** Shows the post dialog from the engine and returns it. */
    AlertDialog postDialog(String msg, long ctx)
    {
        assertTrue(host.ask(() -> social.post(msg, "http://welnevex.com", social.NETWORK_TWITTER, ctx)));
        // Lets the dialog show before it is read.
        Host.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Post a message", shadowOf(d).getTitle());
        return d;
    }

    @Test
    public void savedTokenLogsInAtOnce()
    {
        // Seeds a saved token and secret before the Host starts.
        prefs().edit().putString(TwitterProvider.TWITTER_ACCESS_TOKEN_KEY, "1-t")
                .putString(TwitterProvider.TWITTER_ACCESS_SECRET_KEY, "s").commit();
        host = new Host(); // the start's initializeTwitter takes the saved token
        // A second initializeTwitter returns false and keeps the saved login.
        assertFalse(host.ask(() -> social.initializeTwitter("key", "secret")));
        assertTrue(social.isLoggedIn(social.NETWORK_TWITTER));
        assertTrue(host.ask(() -> social.login(social.NETWORK_TWITTER, 21)));
        Host.waitFor("engine", "social.nativeOnLogin 21");
        // The login is answered without any dialog being shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginThroughWebPage() throws Exception
    {
        host = new Host();
        assertFalse(social.isLoggedIn(social.NETWORK_TWITTER));
        login(7, "allow");
        Host.waitFor("engine", "social.nativeOnLogin 7");
        assertTrue(social.isLoggedIn(social.NETWORK_TWITTER));
        assertNotNull(token());
    }

    @Test
    public void loginDeniedOrUnreachable() throws Exception
    {
        host = new Host();
        login(8, "deny");
        // A denied login reaches the engine as nothing; only the provider's log line shows it.
        Host.waitFor("oyk-social", "!! login failed: null");
        assertFalse(social.isLoggedIn(social.NETWORK_TWITTER));
        assertNull(token());

        host.destroy();
        // Starts a server on port 0 (any free port), takes its address and stops it, so the
        // request token URL points at a port where no server answers.
        LocalTwitterApi gone = new LocalTwitterApi();
        System.setProperty("twitter4j.oauth.requestTokenURL", gone.start(0) + "/oauth/request_token");
        gone.stop();
        host = new Host();
        assertTrue(host.ask(() -> social.login(social.NETWORK_TWITTER, 9)));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to connect to Twitter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A failed connection shows an error dialog and never answers the login.
        assertFalse(Host.logs("engine").toString().contains("nativeOnLogin"));
    }

    @Test
    public void postPublishes() throws Exception
    {
        host = new Host();
        login(10, "allow");
        Host.waitFor("engine", "social.nativeOnLogin 10");
        AlertDialog d = postDialog("x".repeat(200), 11);
        EditText input = (EditText) shadowOf(d).getView();
        // A 200-character message reaches the input box cut to 116 characters.
        assertEquals(116, input.getText().length());
        input.setText("Hello");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("engine", "social.nativePostResult 0 11");
        // The published status is the typed text, a space, then the link.
        assertTrue(api.statuses().contains("Hello http://welnevex.com"));
    }

    @Test
    public void postCancelledRevokedOrLoggedOut() throws Exception
    {
        host = new Host();
        login(12, "allow");
        Host.waitFor("engine", "social.nativeOnLogin 12");
        // Statuses already on the shared server, counted before this test posts.
        int posted = api.statuses().size();
        postDialog("a", 0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel and back press both answer 2.
        postDialog("b", 13).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor("engine", "social.nativePostResult 2 13");
        postDialog("c", 14).onBackPressed();
        Host.waitFor("engine", "social.nativePostResult 2 14");
        assertFalse(Host.logs("engine").toString().contains("nativePostResult 2 0"));

        // Revokes the token on the server, so the next post fails with 1, and the provider then
        // drops its login and the saved token.
        api.revoke(token());
        postDialog("d", 15).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("engine", "social.nativePostResult 1 15");
        until(() -> !social.isLoggedIn(social.NETWORK_TWITTER));
        assertNull(token());
        assertFalse(host.ask(() -> social.post("e", "", social.NETWORK_TWITTER, 16)));
        // None of this test's posts reached the server.
        assertEquals(posted, api.statuses().size());
    }
}
