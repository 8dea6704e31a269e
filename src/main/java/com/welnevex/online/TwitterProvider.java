/*
 * Connects the social provider base to Twitter through twitter4j, using OAuth and a WebView
 * sign-in dialog. The constructor builds an SSL client, sets the consumer credentials and restores
 * any access token saved in private SharedPreferences, so a returning user is logged in without
 * the dialog. login moves to a background thread to fetch a request token. It then shows
 * LoginDialog on the UI thread; when the page navigates to the callback URL, the verifier goes to
 * an AuthListener that exchanges it for an access token on another thread, saves it and installs
 * it. post sends a status update on its own thread, reports the outcome through postResult and
 * clears the stored credentials when the error text shows revoked access. The client, request
 * token and access token fields are read and written from these different threads.
 */
package com.welnevex.online;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

class TwitterProvider extends social.Provider 
{
    /**
     * Passed as the callback when requesting the request token; shouldOverrideUrlLoading
     * intercepts any navigation whose URL starts with this string.
     */
    static final String TWITTER_CALLBACK_URL = "twitterapp://oyk-connect"; // TODO: in config?

    // TODO: move these (?)
    static final String TWITTER_ACCESS_TOKEN_KEY  = "com.oyk.twitter.authkey";
    static final String TWITTER_ACCESS_SECRET_KEY = "com.oyk.twitter.authsecret";
    static final String TWITTER_PREFS_KEY         = "_twitter";
    
    /**
     * Used for the preferences file, the WebView and progress dialog contexts, and for running the
     * dialog on the UI thread.
     */
    Activity m_activity = null;
    
    /**
     * Callbacks from LoginDialog: onLogin receives the verifier, and onLoginFail gets null for a
     * back press or a denial, or a reason string otherwise.
     */
    interface AuthListener 
    {
        void onLogin(String oauthVerifier); // success
        void onLoginFail(String reason);    // error?
    };

    /**
     * Dialog that hosts a full-size WebView on the authentication URL and reports the outcome once
     * to its AuthListener.
     */
    class LoginDialog extends Dialog 
    {
        String mUrl = null;
        AuthListener mListener = null;
        
        public LoginDialog(Context context, String url, AuthListener listener) 
        {
            super(context);
            mUrl = url;
            mListener = listener;
        }
        
        /**
         * A back press is reported the same way as an explicit denial (null reason), so the
         * listener treats it as a cancellation.
         */
        public void onBackPressed()
        {
            mListener.onLoginFail(null); // ok, ok, is a lie but meh.
            super.onBackPressed();
        }
        
        protected void onCreate (Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before content is added, so this
            // must stay ahead of addContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            FrameLayout.LayoutParams fill_parent = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            
            WebView web = new WebView(m_activity);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            // JavaScript is turned on for the sign-in page loaded into this view.
            web.getSettings().setJavaScriptEnabled(true);
            web.setLayoutParams(fill_parent);
        
            web.setWebViewClient(new WebViewClient() 
            { 
                // One progress dialog is created on the first page start and shown again on later
                // starts; onPageFinished hides it after each load.
                ProgressDialog mProg = null;
                
                public void onPageFinished(WebView view, String url) 
                {
                    super.onPageFinished(view, url);
                    mProg.dismiss();
                }
            
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    _log("WebView.onPageStarted: url: " + url);
                
                    if (null == mProg) {
                        mProg = ProgressDialog.show(m_activity, "", "loading...", true, true, null);
                    } else {
                        mProg.show();
                    }
    
                    super.onPageStarted(view, url, favicon);
                }
                
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    _log("WebView.onReceivedError: url: " + failingUrl + ", desc: " + description);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
                
                // Returns true only for the callback URL, so the WebView never tries to load that
                // custom scheme itself; every other URL loads normally.
                public boolean shouldOverrideUrlLoading(WebView view, String url) 
                { 
                    boolean ret = false;
                
                    _log("shouldOverrideUrlLoading: " + url);
                    
                    if (url.startsWith(TWITTER_CALLBACK_URL)) 
                    {
                        _log("GOT AUTHORISATION");

                        Uri uri = Uri.parse(url);
                        
                        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                        _log("got oauthVerifier: " + oauthVerifier);
                        
                        if (null != oauthVerifier) {
                            mListener.onLogin(oauthVerifier);
                        } else {
                            // no verifier: user cancelled or there was a failure
                            if (null != uri.getQueryParameter("denied")) {
                                mListener.onLoginFail(null);
                            } else {
                                mListener.onLoginFail("failed to get authorisation");
                            }
                        }

                        // The dialog closes in every callback case, whether or not a verifier was
                        // found.
                        dismiss();
                        
                        ret = true;
                    } 
                    else if (url.startsWith("authorize")) 
                    {
                        _log("got authorize ...");
                    }
                    else
                    {
                        _log("shouldOverrideUrlLoading: returning false");
                    }
                    
                    return ret; 
                }
            
            }); 

            web.loadUrl(mUrl);
            addContentView(web, fill_parent);
        }
    }

    @Override
    public InputFilter getPostInputFilter(String message)
    {
        // The limit is 116 characters for every post; the message argument is not consulted.
        return new InputFilter.LengthFilter(116);
    }

    public TwitterProvider(Activity activity, String consumerKeyStr, String consumerSecretStr)
    {
        m_activity = activity;

        // Builds the client with SSL enabled, so API requests go over HTTPS.
        ConfigurationBuilder builder = new ConfigurationBuilder().setUseSSL(true);
        Configuration cfg = builder.build();
        m_twitter = new TwitterFactory(cfg).getInstance();
        m_twitter.setOAuthConsumer(consumerKeyStr, consumerSecretStr);
        // A restored token is installed at once, which makes isLoggedIn true before any login
        // call.
        m_twitterAccessToken = restoreAccessToken();
        if (null != m_twitterAccessToken) {
            _log("logging in to twitter");
            m_twitter.setOAuthAccessToken(m_twitterAccessToken);
        }
    }

    public boolean isLoggedIn() { return null != m_twitterAccessToken; }

    /**
     * Returns true immediately. The caller's listener is called only after a successful token
     * exchange; failures are only logged, or reported through connectionFailureMessage when the
     * request token can't be fetched.
     */
    public boolean login(final social.LoginListener listener) 
    {
        // run the login on a background thread
        Thread th = new Thread(new Runnable() { public void run() { loginNewUserThread(listener); }});
        th.start();
        
        return true;
    }
    
    /**
     * Runs off the UI thread because fetching the request token is a blocking network call; it
     * then posts the dialog back to the UI thread.
     */
    void loginNewUserThread(final social.LoginListener listener)
    {
        // do whatever necessary for user to login
        
        if (null == m_reqToken) 
        {
            // A request token from an earlier attempt is reused; resetAccessToken is what clears
            // it.
            try
            {
                m_reqToken = m_twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
            }
            catch (TwitterException ex)
            {
                _error("loginNewUser: exception: " + ex);
                ex.printStackTrace();
                connectionFailureMessage("Twitter", m_activity);
                return;
            }
        }

        if (null == m_reqToken) 
        {
            _error("loginNewUser: failed to get request token from twitter");
        } 
        else 
        {
            String authURL = m_reqToken.getAuthenticationURL();
    
            // force https for the authentication url
            final String httpsAuthURL = authURL.indexOf("https") != 0 
                ? "https" + authURL.substring(4) : authURL;

            _log("loginNewUser: authURL: " + httpsAuthURL);
    
            // Called by the dialog on the UI thread; onLogin starts a new thread because the token
            // exchange is another network call.
            final AuthListener authListener = new AuthListener() 
            {
                public void onLogin(final String oauthVerifier)
                {
                    _log("onLogin: " + oauthVerifier);
                    Thread th = new Thread(new Runnable() { 
                        public void run() 
                        {
                            try
                            {
                                // The verifier is exchanged together with the same request token
                                // that produced the authentication URL, so m_reqToken must not
                                // change while the dialog is open.
                                AccessToken token = m_twitter.getOAuthAccessToken(m_reqToken, oauthVerifier); 

                                // store access token
                                saveAccessToken(token);
                                
                                // switch over to the access token
                                m_twitter.setOAuthAccessToken(token);
                                // Setting this last means isLoggedIn turns true only after the
                                // token is saved and installed in the client.
                                m_twitterAccessToken = token;
                                
                                if (null != listener) {
                                    listener.onLogin();
                                }
                            } 
                            catch (TwitterException ex) 
                            {
                                _error("exception: " + ex);
                            }
                        }
                    });
                    th.start();
                }
                
                // Only logs; the caller's listener is not told about a failed or cancelled login.
                public void onLoginFail(String msg)
                {
                    if (null == msg) {
                        _log("user probably cancelled");
                    }
                    _error("login failed: " + msg);
                }
            };

            // The dialog has to be built and shown on the UI thread, and this method runs on a
            // background thread.
            m_activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    LoginDialog dlg = new LoginDialog(m_activity, httpsAuthURL, authListener);
                    dlg.show();
                }
            });
        }
    }
    
    /**
     * Returns true at once; the real outcome reaches the caller later through postResult, tagged
     * with the same context value.
     */
    public boolean post(final String msg, final long context) 
    {
        Thread th = new Thread(new Runnable() 
        { 
            public void run() 
            {
                _log("post: (thread) message: " + msg);
                
                try 
                {
                    m_twitter.updateStatus(msg);
                    _log("post: (thread) success");
                    postResult(social.POSTRESULT_SUCCESS, context);
                } 
                catch (TwitterException ex) 
                {
                    String errStr = ex.toString();
                    _error("post: (thread) exception: '" + errStr + "'");
                    ex.printStackTrace();
                    postResult(social.POSTRESULT_FAILURE, context);
                    
                    // A revoked authorization is recognised only by finding revokedStr in the
                    // exception text; the stored credentials are then dropped so the next login
                    // starts over.
                    if (-1 != errStr.indexOf(revokedStr)) 
                    {
                        _error("post: (thread) permission revoked.");
                        resetAccessToken();
                        m_twitterAccessToken = null;
                    }
                }
            }
        });
        th.start();
        
        return true;
    }
    
    /**
     * Removes both stored keys, forgets the request and access tokens, and clears the client's
     * token, so later API calls carry no user authorization until the next login.
     */
    void resetAccessToken()
    {
        SharedPreferences twitterPrefs = m_activity.getSharedPreferences(TWITTER_PREFS_KEY, Activity.MODE_PRIVATE);
        Editor editor = twitterPrefs.edit();
        editor.remove(TWITTER_ACCESS_TOKEN_KEY);
        editor.remove(TWITTER_ACCESS_SECRET_KEY);
        editor.commit();
        m_twitterAccessToken = null;
        m_reqToken = null;
        
        if (null != m_twitter) {
            m_twitter.setOAuthAccessToken(null);
        }
    }
    
    /**
     * Returns null unless both strings are stored; the constructor treats null as not logged in.
     */
    AccessToken restoreAccessToken()
    {
        SharedPreferences twitterPrefs = m_activity.getSharedPreferences(TWITTER_PREFS_KEY, Activity.MODE_PRIVATE);
        String atoken  = twitterPrefs.getString(TWITTER_ACCESS_TOKEN_KEY, null);
        String asecret = twitterPrefs.getString(TWITTER_ACCESS_SECRET_KEY, null);
        AccessToken ret = null;
        if (null != atoken && null != asecret) {
            _log("got stored token and secret");
            ret = new AccessToken(atoken, asecret);
        } else {
            _error("failed to recover stored twitter access token");
        }
        return ret;
    }
    
    /**
     * commit writes synchronously; it is called from the token-exchange thread, not the UI thread.
     */
    void saveAccessToken(AccessToken token) 
    {
        SharedPreferences twitterPrefs = m_activity.getSharedPreferences(TWITTER_PREFS_KEY, Activity.MODE_PRIVATE);
        Editor editor = twitterPrefs.edit();
        editor.putString(TWITTER_ACCESS_TOKEN_KEY, token.getToken());
        editor.putString(TWITTER_ACCESS_SECRET_KEY, token.getTokenSecret());
        editor.commit();
    }

    /**
     * Shared by the constructor, the login threads and the post thread.
     */
    Twitter m_twitter = null;
    /**
     * Set by loginNewUserThread, read by the token-exchange thread, cleared by resetAccessToken.
     */
    RequestToken m_reqToken = null;
    /**
     * Non-null means logged in; isLoggedIn reports exactly this.
     */
    AccessToken m_twitterAccessToken = null;

    /**
     * Searched for in the exception text in post to detect that the user's access was withdrawn.
     */
    static final String revokedStr = "No authentication challenges found";
}
