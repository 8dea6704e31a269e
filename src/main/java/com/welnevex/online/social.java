/*
 * Connects a native engine to social network providers through static state. initialize stores the
 * activity and a callback handler and must run first, because later entry points check for a
 * stored activity. Each network slot in m_providers is filled by its own initialize method and
 * gets the activity's lifecycle events forwarded to it. Login and post checks run on the caller's
 * thread, the post dialog runs on the UI thread, and results go back to native code through
 * m_handler with the caller's context value, where zero means no callback.
 */
package com.welnevex.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;

public class social
{
  /**
   * Network ids index m_providers directly. NETWORK_ALL is slot 0, which login rejects and the
   * lifecycle loops skip, and NETWORK_NUM is the array length rather than a network.
   */
  public static final int NETWORK_ALL	= 0;
  public static final int NETWORK_TWITTER = 1;
  public static final int NETWORK_FACEBOOK = 2;
  public static final int NETWORK_SINAWEIBO = 3;
  public static final int NETWORK_NUM = 4;

  /**
   * Result codes handed to nativePostResult together with the caller's context value.
   */
  public static final int POSTRESULT_SUCCESS = 0;
  public static final int POSTRESULT_FAILURE = 1;
  public static final int POSTRESULT_CANCELLED = 2;
  
  static void _print(String msg) { Log.i("oyk-social", msg); }
  static void _error(String msg) { Log.e("oyk-social", "!! " + msg); }
  /**
   * The body is empty, so every _log call in this class and in Provider produces no output. Only
   * _print and _error reach the Android log.
   */
  static void _log(String msg)
  {
  }
  
  /**
   * Set by initialize and not cleared in this class. Each public entry point except isLoggedIn
   * treats null here as not initialized.
   */
  static Activity m_activity = null;
  /**
   * Every native callback goes through this handler. When initialize gets null, a Handler is bound
   * to the calling thread's Looper, so callbacks then run on that thread.
   */
  static CallbackHandler m_handler = null;
  static Provider[] m_providers = new Provider[NETWORK_NUM];

  static native boolean nativeInitialize();
  static native void nativeOnLogin(long ctx);
  static native void nativePostResult(int result, long ctx);
  
  public interface CallbackHandler
  {
	  public void post(Runnable action);
  }
  
  public interface LoginListener
  {
	  public void onLogin();
  }

  public static boolean initialize(Activity activity, CallbackHandler handler)
  {
	  _print("initialize: starting up");
	  m_activity = activity;
	  m_handler = handler;
	  if (m_handler == null) {
		  final Handler h = new Handler();
		  m_handler = new CallbackHandler() {
			  public void post(Runnable r) { h.post(r); }
		  };
	  }
	  
	  // A missing native library is logged and treated as success, so the Java side keeps working
	  // without native callbacks.
	  try {
		  return nativeInitialize();
	  }
	  catch(java.lang.UnsatisfiedLinkError ule) {
		  _error("nativeInitialize not found");
	  }
	  return true;
  }
  
  //
  // Lifecycle events
  //
  public static void onDestroy()
  {
	  if (null == m_activity) {
		  _error("onDestroy: not initialized");
		  return;
	  }
	  
	  // Starts at 1 so the NETWORK_ALL slot is skipped. The same bound is used by every lifecycle
	  // loop below.
	  for(int index = 1; index < NETWORK_NUM; index++) {
		  Provider provider = m_providers[index];
		  if (null != provider)
			  provider.onDestroy();
		  // The next start's initialize calls build new providers on its activity.
		  m_providers[index] = null;
	  }
  }
  
  public static void onPause()
  {
	  if (null == m_activity) {
		  _error("onPause: not initialized");
		  return;
	  }
	  
	  for(int index = 1; index < NETWORK_NUM; index++) {
		  Provider provider = m_providers[index];
		  if (null != provider)
			  provider.onPause();
	  }
  }
  
  public static void onResume()
  {
	  if (null == m_activity) {
		  _error("onResume: not initialized");
		  return;
	  }
	  
	  for(int index = 1; index < NETWORK_NUM; index++) {
		  Provider provider = m_providers[index];
		  if (null != provider)
			  provider.onResume();
	  }
  }
  
  public static void onSaveInstanceState(Bundle savedState)
  {
	  if (null == m_activity) {
		  _error("onDestroy: not initialized");
		  return;
	  }
	  
	  for(int index = 1; index < NETWORK_NUM; index++) {
		  Provider provider = m_providers[index];
		  if (null != provider)
			  provider.onSaveInstanceState(savedState);
	  }
  }
  
  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
	  if (null == m_activity) {
		  _error("onDestroy: not initialized");
		  return;
	  }
	  
	  for(int index = 1; index < NETWORK_NUM; index++) {
		  Provider provider = m_providers[index];
		  if (null != provider)
			  provider.onActivityResult(requestCode, resultCode, data);
	  }
  }
  
  /**
   * Creates the Facebook provider at most once. A second call before onDestroy clears the slot
   * returns false and keeps the existing provider.
   */
  public static boolean initializeFacebook(Bundle savedState)
  {
	  _log("initializeFacebook:");
	  if (null == m_activity) {
		  _error("initializeFacebook: social not initialized");
		  return false;
	  }
	  
	  if (null != m_providers[NETWORK_FACEBOOK]) {
		  _error("initializeFacebook: already initialized");
		  return false;
	  }
	  
	  m_providers[NETWORK_FACEBOOK] = new FacebookProvider(m_activity, savedState);
	  
	  _print("initializeFacebook: success");
	  return true;			  
  }
  
  /**
   * Creates the Twitter provider at most once, passing key and secret to it. A repeat call before
   * onDestroy returns false.
   */
  public static boolean initializeTwitter(String key, String secret)
  {
	  _log("initializeTwitter: key: " + key + ", secret: " + secret);
	  if (null == m_activity) {
		  _error("initializeTwitter: not initialized");
		  return false;
	  }
	  
	  if (null != m_providers[NETWORK_TWITTER]) {
		  _error("initializeTwitter: already initailized");
		  return false;
	  }

	  m_providers[NETWORK_TWITTER] = new TwitterProvider(m_activity, key, secret);
	  
	  _print("initializeTwitter: success");
	  return ( m_providers[NETWORK_TWITTER] != null);
  }
  
  /**
   * network must be 0 to 3, or the array lookup throws. NETWORK_ALL and uninitialized networks
   * find null and return false.
   */
  public static boolean isLoggedIn(int network)
  {
	  Provider p = m_providers[network];
	  if (null == p) {
		  _error("isLoggedIn: network not initialized: " + network);
		  return false;
	  }
	  return p.isLoggedIn();
  }
  
  /**
   * A zero ctx means no native callback is wanted, so no listener is made. Otherwise, on login the
   * listener queues nativeOnLogin(ctx) on m_handler instead of calling it directly.
   */
  public static boolean login(int network, final long ctx)
  {
	  _log("login: network: " + network + ", context: " + ctx);	  
	  if (0 == ctx)
		  return login(network, null);
	  
	  return login(network, new LoginListener() {
		  public void onLogin() {
			  _log("login for context: " + ctx + ", calling native");
			  m_handler.post(new Runnable() {
				  public void run() {
					  nativeOnLogin(ctx);
				  }
			  });
		  }
	  });
  }
  
  public static boolean login(int network, LoginListener listener)
  {
	  _log("login: network: " + network + ", listener: " + listener);
	  if (null == m_activity) {
		  _error("login: not initialized");
		  return false;
	  }
	  
	  if (network == NETWORK_ALL) {
		  _error("login: bad network");
		  return false;
	  }
	  
	  // When already logged in, the listener runs at once on the calling thread and the provider's
	  // login is not called.
	  if (isLoggedIn(network)) {
		  _error("login: already logged in");
		  if (null != listener)
			  listener.onLogin();
		  return true;
	  }
	  
	  // A missing provider makes isLoggedIn return false above, so that case is caught here
	  // instead of reaching p.login.
	  Provider p = m_providers[network];
	  if (null == p) {
		  _error("login: network not initialized: " + network);
		  return false;
	  }
	  
	  return p.login(listener);
  }
  
  /**
   * A true return only means the edit dialog was queued on the UI thread. The outcome arrives
   * later through postResult with ctx.
   */
  public static boolean post(final String msg, final String link, final int network, final long ctx)
  {
	  if (null == m_activity) {
		  _error("post: not initialized");
		  return false;
	  }
	  
	  final Provider p = m_providers[network];

	  if (null == p) {
		  _error("post: network not initialized: " + network);
		  return false;
	  }
	  
	  if (!isLoggedIn(network)) {
		  _error("post: not logged in");
		  return false;
	  }
	  
	  _log("post: message: " + msg);
	  m_activity.runOnUiThread(new Runnable() {
		  public void run() {
			  postUI(p, msg, link, network, ctx);
		  }
	  });
	  
	  return true;
  }
  
  /**
   * Example: msg "Hi" and link "L" give a dialog showing "Hi". Pressing Post sends "Hi L" to the
   * provider.
   */
  static void postUI(final Provider p, final String msg, final String link, final int network, final long ctx)
  {
	  AlertDialog.Builder b = new AlertDialog.Builder(m_activity);
	  final EditText input = new EditText(m_activity);
	  InputFilter filter = p.getPostInputFilter(link);
	  if (null != filter)
		  input.setFilters(new InputFilter[]{filter});
	  input.setText(msg); // after the filter, so the engine's message is held to it too
	  	b.setTitle("Post a message").setView(input);
	   
	   b.setPositiveButton("Post", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	String text = input.getText().toString();
	        	// The filter limits only the message text, and the link is appended after one space.
	        	// A false return is reported here as a failure, and otherwise the provider reports
	        	// its own result.
	        	if (!p.post(text + " " + link, ctx))
	        		postResult(POSTRESULT_FAILURE, ctx);
	        }
	    });
	   
	    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		postResult(POSTRESULT_CANCELLED, ctx);
	    	}
	    });
	   
	    // A back press or outside tap reports CANCELLED just like the Cancel button, so ctx gets a
	    // result on that path too.
	    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	postResult(POSTRESULT_CANCELLED, ctx);
		    }
	    });
	   
	    b.show();
  }

  static void postResult(final int result, final long ctx)
  {
	  _log("postResult: " + result);
	  // A zero ctx gets no native report, which matches login's use of zero for no callback.
	  if (0 == ctx) {
		  _log("postResult: context was null, not posting to native");
		  return;
	  }
	  
	  m_handler.post(new Runnable() {
		  public void run() {
			  // A missing native method is logged instead of throwing on the handler's thread.
			  try {
				  nativePostResult(result, ctx);
			  }
			  catch(java.lang.UnsatisfiedLinkError ule) {
				  _error("nativePostResult not found");
			  }
		  }
	  });
  }
  
  /**
   * Subclasses supply login, login state and posting. The lifecycle hooks and the input filter
   * default to doing nothing.
   */
  static public abstract class Provider
  {
	  /**
	   * Subclasses return false to have social report FAILURE. When they return true, they must
	   * report the result themselves through postResult.
	   */
	  abstract boolean post(final String msg, final long ctx);
	  
	  public abstract boolean isLoggedIn();
	  public abstract boolean login(LoginListener listener);
	  /**
	   * The link is passed in so a provider can size its limit around it. Returning null leaves
	   * the message text unlimited.
	   */
	  public InputFilter getPostInputFilter(String link) { return null; }
	  
	  //
	  // life cycle
	  //
	  public void onDestroy() {}
	  public void onPause() {}
	  public void onResume() {}
	  public void onSaveInstanceState(Bundle savedState) {}
	  public void onActivityResult (int requestCode, int resultCode, Intent data) {}
	  
	  static void _print(String msg) { social._print(msg); }
	  static void _error(String msg) { social._error(msg); }
	  static void _log(String msg) { social._log(msg); }


	  /**
	   * Shows a non-cancelable notice with only an OK button that closes it. The dialog is built
	   * on the UI thread of the given activity.
	   */
	  void connectionFailureMessage(final String name, Activity activity)
	  {
		  activity.runOnUiThread(new Runnable() {
			  public void run() {
				  AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				  builder.setTitle("Failed to connect to " + name)
				  .setMessage("Please check your network connection")
				  			.setCancelable(false)
				  			.setPositiveButton("OK", null);
				  
				  AlertDialog dlg = builder.create();
				  dlg.show();
			  }
		  });		  
	  }

	  /**
	   * Forwards to social.postResult, so a provider reports with the same ctx it received in
	   * post.
	   */
	  void postResult(int result, long ctx) { social.postResult(result, ctx); }
  };
}
