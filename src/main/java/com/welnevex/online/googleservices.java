/*
 * Connects the game to Google Play services through one GoogleApiClient carrying the Games and
 * AppState APIs, which serves both the social side (achievements, leaderboards) and the cloud side
 * (key/value get and store). The constructor starts a login at once. socialLogin and cloudLogin
 * store a listener and call loginAllServices again, which rebuilds the client. The connection
 * callbacks set m_connected and m_loginInProgress, then tell any pending listeners the outcome and
 * clear them. A failure that has a resolution opens a sign-in activity, so the hosting activity
 * must pass its results to handleActivityResult, which reconnects or reports failure.
 */
package com.welnevex.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

public class googleservices extends online.OnlineAgent
{
    Activity m_activity = null;
    int m_signinActivityRequestCode = 0;
    int m_cloudSelectActivityRequestCode = 0;
    /**
     * Request code for the achievements and leaderboards screens; handleActivityResult matches
     * only the sign-in code, so those results are left to the caller.
     */
    int m_unusedActivityResultCode = 9000;

	/**
	 * Set only once a client is being built, and cleared by each connection callback, so a login
	 * call made while a connect is pending returns early instead of tearing that client down.
	 */
	boolean m_loginInProgress = false;

	GoogleApiClient m_apiClient = null;
	
	//
	// Track whether we have a connection
	//
	
	boolean m_connected = false;

	//
	// Track if e.g. loginCloud() was called.  We call those listeners
	// (if any) when the connection is successful
	//

	online.LoginListener m_socialLoginListener = null;
	/**
	 * Each pending listener receives at most one result, because every path that calls one also
	 * sets it back to null.
	 */
	online.LoginListener m_cloudLoginListener  = null;
	
	
	/**
	 * Login starts inside the constructor, so the activity must already have a window: the builder
	 * reads its decor view for popups.
	 */
	public googleservices(final Activity act, int signinActivityRequestCode, int cloudSelectActivityRequestCode)
	{
		// The sign-in request code should differ from the activity's other codes, since
		// handleActivityResult claims any result carrying it.
		_log("googleservices:");
		
		m_activity = act;

		m_signinActivityRequestCode = signinActivityRequestCode;
		m_cloudSelectActivityRequestCode = cloudSelectActivityRequestCode;
		
		loginAllServices();
	}
	
	static void _error(String msg) { Log.e("oyk-googleservices", msg); }
	static void _log(String msg) { Log.i("oyk-googleservices", msg); }
	static void _warning(String msg) { Log.w("oyk-googleservices", msg); }
	
	/**
	 * Used only to build log text; any code not listed, including future ones, maps to
	 * "(unknown)".
	 */
	String appStateStatusToString(int statusCode)
	{
        switch (statusCode)
        {
        case AppStateStatusCodes.STATUS_OK:
            return "STATUS_OK";
        case AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND:
            return "STATUS_STATE_KEY_NOT_FOUND";
        case AppStateStatusCodes.STATUS_WRITE_SIZE_EXCEEDED:
            return "STATUS_WRITE_SIZE_EXCEEDED";
        case AppStateStatusCodes.STATUS_STATE_KEY_LIMIT_EXCEEDED:
            return "STATUS_STATE_KEY_LIMIT_EXCEEDED";
            
        case AppStateStatusCodes.STATUS_WRITE_OUT_OF_DATE_VERSION:
            return "STATUS_WRITE_OUT_OF_DATE_VERSION";
        case AppStateStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
            return "STATUS_CLIENT_RECONNECT_REQUIRED";

        case AppStateStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
            return "STATUS_NETWORK_ERROR_NO_DATA";
        case AppStateStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
            return "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
        case AppStateStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
            return "STATUS_NETWORK_ERROR_OPERATION_FAILED";
        case AppStateStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
            return "STATUS_NETWORK_ERROR_STALE_DATA";
            
        case AppStateStatusCodes.STATUS_DEVELOPER_ERROR:
            return "STATUS_DEVELOPER_ERROR";
        case AppStateStatusCodes.STATUS_INTERNAL_ERROR:
            return "STATUS_INTERNAL_ERROR";
        case AppStateStatusCodes.STATUS_TIMEOUT:
            return "STATUS_TIMEOUT";
        case AppStateStatusCodes.STATUS_INTERRUPTED:
            return "STATUS_INTERRUPTED";
        }
        
        return "(unknown)";
	}
	
	
	//
	// Resolve the passed conflict.
	// Always returns true
	//
	
	boolean handleConflict(AppStateManager.StateConflictResult conflict, ResultCallback<AppStateManager.StateResult> resolveCB)
	{
		//
		//  Resolve using the server data.
		//

        byte[] serverData = conflict.getServerData();

        // The conflict is settled in the server's favour: its bytes are written back under the
        // resolved version, so the local change is dropped. The boolean result is always true and
        // both callers ignore it.
        PendingResult<AppStateManager.StateResult> pendingResult = AppStateManager.resolve(m_apiClient,
                                                        conflict.getStateKey(), conflict.getResolvedVersion(), serverData);

        // store passes null, so its resolution result is never observed, while get passes a
        // callback that reruns the read.
        if (resolveCB != null)
        	pendingResult.setResultCallback(resolveCB);
        
        return true;
	}
	
	//
	// Call if login failed - this calls the login listeners, if any, after setting them to null
	//
	
	void handleLoginFailure()
	{
		// Social is told first, then cloud; clearing each one means a later callback path finds
		// null and does not report twice.
		if (m_socialLoginListener != null)
		{
			m_socialLoginListener.onLoginResult(false);
			m_socialLoginListener = null;
		}

		if (m_cloudLoginListener != null)
		{
			m_cloudLoginListener.onLoginResult(false);
			m_cloudLoginListener = null;
		}
	}
	
	//
	// online.OnlineAgent overrides
	//
	
    public String getName() { return "GoogleGameServices"; }
	
    public void loginAllServices()
    {
		if (m_loginInProgress)
		{
			_warning("loginAllServices: login in progress. earlying-out");
			return;
		}

        // Runs before the flag is set, so any non-SUCCESS result returns without blocking later
        // attempts; listeners stored by socialLogin or cloudLogin are told of the failure on this
        // path.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_activity);

        // Only SUCCESS continues to building a client; the three user-fixable codes show the
        // platform's repair dialog, and every other code just fails.
        switch (result)
        {
        case ConnectionResult.SUCCESS:
            _log("loginAllServices: available");
            break;

    		//
    		// If the user needs to fix something, put up a dialog with the correct error code provided
    		//
    		
    		case ConnectionResult.SERVICE_MISSING:
    		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
    		case ConnectionResult.SERVICE_DISABLED:
        		_warning("loginAllServices: not available: opening dialog ...");
        		
    			// 1324 is passed as the dialog's request code; handleActivityResult does not match
    			// it unless it equals the sign-in code.
    			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(result, m_activity, 1324);
    			if (dlg != null)
    				dlg.show();
    			else
    				_warning("loginAllServices: dialog was null");
    			handleLoginFailure();
    			return;

			default:
				_warning("loginAllServices: unhandled error code: " + result);
				handleLoginFailure();
				return;
			}
        
		//
		// Create the google API client, for games and app state
		//

		_log("loginAllServices: creating GoogleApiClient ...");
		
		m_loginInProgress = true;
		
		//
		// This method gets called again from socialLogin()/cloudLogin() so we may be
		// re-creating the API client
		//
		
		if (m_apiClient != null)
			m_apiClient.disconnect();
		// The new client asks for both App State and Games scopes, so one connection serves the
		// social and cloud methods alike, and each call to loginAllServices replaces the previous
		// client.
		m_apiClient = new GoogleApiClient.Builder(m_activity)
		.addApi(AppStateManager.API)
		.addScope(AppStateManager.SCOPE_APP_STATE)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnectionSuspended(int cause)
			{
				_log("onConnectionSuspended:");
				// Neither listener is told here and no reconnect is made; with m_connected false,
				// later calls fail until onConnected runs again.
				m_loginInProgress = false;
				m_connected = false;
			}
			
			@Override
			public void onConnected(Bundle connectionHint)
			{
				//
				// If we got here, we're logged in
				//
				
				_log("onConnected:");

				// Clearing the flag lets a later socialLogin or cloudLogin build a fresh client.
				m_loginInProgress = false;
				m_connected = true;
				
				//
				// Call any listeners (and let them garbage collected)
				//

				if (m_socialLoginListener != null)
				{
					m_socialLoginListener.onLoginResult(true);
					m_socialLoginListener = null;
				}

				if (m_cloudLoginListener != null)
				{
					m_cloudLoginListener.onLoginResult(true);
					m_cloudLoginListener = null;
				}
			}
		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult cr)
			{
				_log("onConnectionFailed: " + cr.toString());
				m_loginInProgress = false;
				
				m_connected = false;
                
                // Without a resolution there is nothing the user can do, so the waiting listeners
                // get false straight away.
                if (! cr.hasResolution())
                {
                	_warning("onConnectionFailed: no resolution (give up)");
                	handleLoginFailure();
                }
                else
                {
                    _log("onConnectionFailed: attempting to resolve ...");

                	try
                	{
                		// Opens the platform sign-in or consent screen. Its outcome comes back
                		// through handleActivityResult with the sign-in code, and the listeners
                		// stay pending until then.
                		cr.startResolutionForResult(m_activity, m_signinActivityRequestCode);
                    }
                	
                    catch (IntentSender.SendIntentException e)
                    {
                    	_error("onConnectionFailed(games): exception: " + e);
                    	// try reconnecting
                    	_log("onConnectionFailed: retrying");
                    	// Reconnects the same client; another failure re-enters this callback and
                    	// may try the resolution again.
                    	m_apiClient.connect();
                    }
                }
			}
		})
		.setViewForPopups(m_activity.getWindow().getDecorView()) // show games popups on this view
		.build();
	
		// connect is asynchronous, so this method returns before login finishes and the outcome
		// arrives through the callbacks above.
		m_apiClient.connect();
	
		_log("loginAllServices: creatied GoogleApiClient.");
    }
    
    //
    // Handle success/failure from e.g. resolutionForResult()
    //
    
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent)
    {
    	//
    	// Signin or cloud save login activity: option to login appropriate service already launched - listen for result
    	//
          
    	if (m_signinActivityRequestCode == requestCode)
    	{
    		// A true return tells the caller this request code was consumed here; any other code
    		// returns false.
    		_log("handleActivityResult: got signin code");
    		
    		if (m_apiClient == null)
    		{
    			_error("handleActivityResult: m_apiClient is null");
    			return false;
    		}
    		
    		switch (responseCode)
    		{
    		// Reconnecting reuses the existing client; onConnected or onConnectionFailed then
    		// reports to the still-pending listeners.
    		case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
    			{
    				_log("handleActivityResult: RESULT_RECONNECT_REQUIRED. reconnecting games client");
    				m_apiClient.connect();
    			}
    			break;

    		// The user finished sign-in, so a fresh connect should now succeed and run
    		// onConnected.
    		case Activity.RESULT_OK:
    			{
    				_log("handleActivityResult: RESULT_OK.  Reconnecting");
    				m_apiClient.connect();
    			}
    			break;

    		// Same reporting as handleLoginFailure: each waiting listener gets false once and is
    		// cleared.
    		case Activity.RESULT_CANCELED:
    			{
    				_log("handleActivityResult: RESULT_CANCELED (social)");
    				
    				//
    				// Assume user selected 'Cancel' on the androids login screen.  Inform
    				// any waiting listeners.
    				//
    				
    				if (m_socialLoginListener != null)
    				{
    					m_socialLoginListener.onLoginResult(false);
    					m_socialLoginListener = null;
    				}
    				
    				if (m_cloudLoginListener != null)
    				{
    					m_cloudLoginListener.onLoginResult(false);
    					m_cloudLoginListener = null;
    				}
    			}
				break;

    		// Any other response is treated as a failed login, so callers are not left waiting.
    		default:
    			{
    				_warning("handleActivityResult: unrecognised result: " + responseCode);
    				
    				if (m_socialLoginListener != null)
    				{
    					m_socialLoginListener.onLoginResult(false);
    					m_socialLoginListener = null;
    				}
    				
    				if (m_cloudLoginListener != null)
    				{
    					m_cloudLoginListener.onLoginResult(false);
    					m_cloudLoginListener = null;
    				}
    			}
    			break;
    		}
    		
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Shows the platform achievements screen; when not connected it only logs and returns, with no
     * callback.
     */
    public void openAchievementsUI()
    {
        _log("openAchievementsUI:");
        if (! m_connected) { _warning("openAchievementsUI: not connected"); return; }
        Intent i = Games.Achievements.getAchievementsIntent(m_apiClient);
        m_activity.startActivityForResult(i, m_unusedActivityResultCode);
    }
    
    /**
     * Same pattern as openAchievementsUI, using the all-leaderboards screen.
     */
    public void openLeaderboardsUI()
    {
        if (! m_connected) { _warning("openLeaderboardsUI: not connected"); return; }
        Intent i = Games.Leaderboards.getAllLeaderboardsIntent(m_apiClient);
        m_activity.startActivityForResult(i, m_unusedActivityResultCode);
    }
	
    /**
     * Only the client is disconnected; m_connected, the client reference and any pending listeners
     * are left as they are.
     */
    public void shutdown()
    {
        if (m_apiClient != null)
            m_apiClient.disconnect();
    }
    
    //
    // Social service.  At the moment analmost same as cloud service.
    //
    
    public boolean socialIsLoggedIn()
    {
        // Social and cloud share one connection, so this and cloudIsLoggedIn read the same flag.
        return m_connected;
    }
    
    /**
     * When already connected the listener is answered true at once and not stored. Otherwise it
     * replaces any earlier social listener, which then gets no result. Always returns true.
     */
    public boolean socialLogin(online.LoginListener listener)
    {
    	_log("socialLogin:");
    	
    	if (m_socialLoginListener != null)
    		_warning("socialLogin: m_socialLoginListener already set");
    	
    	if (m_connected)
    	{
    		_warning("socialLogin: already logged in");
    		if (listener != null) listener.onLoginResult(true);
    	}
    	else
    	{
    		_log("socialLogin: settign social login listener");
    		m_socialLoginListener = listener;
    		// If a login is already running, loginAllServices returns early and this listener is
    		// answered by that login's callbacks.
    		loginAllServices();
    	}
    	
    	return true;
    }
    
    /**
     * The listener is called without a null check, so callers must supply one.
     */
    public void updateAchievement(String id, int nativeID, int percentComplete, online.UpdateAchievementCompleteListener listener)
    {
        _log("updateAchievement: '" + id + "' (" + nativeID + "): " + percentComplete);
        
        if (! m_connected)
        {
            _warning("updateAchievement: not connected");
            listener.onFailure("not connected");
            return;
        }
        
        // 100 unlocks the achievement; less sets an incremental one's steps to the percentage.
        if(100 != percentComplete)
        	Games.Achievements.setSteps(m_apiClient, id, percentComplete);
        else
        	Games.Achievements.unlock(m_apiClient, id);
        
        // Success is reported once the request is issued, not when the server confirms it.
        listener.onSuccess();
    }

    /**
     * The score goes to the leaderboard named by id; nativeID is used only in the log line.
     */
    public void submitScore(String id, int nativeID, long score, String scoreDisplayString, online.SubmitScoreCompleteListener listener)
    {
        _log("submitScore: '" + id + "' (" + nativeID + "): " + score);
        
        if (! m_connected)
        {
            _warning("submitScore: not connected");
            listener.onFailure("not connected");
            return;
        }
        
        Games.Leaderboards.submitScore(m_apiClient, id, score);
        
        // As with achievements, onSuccess does not wait for the server's answer.
        listener.onSuccess();
    }

    //
    // Cloud service
    //
    
    public boolean cloudIsLoggedIn()
    {
    	return m_connected;
    }
    
    /**
     * Mirrors socialLogin but stores the cloud listener; both are served by the same connection
     * attempt.
     */
    public boolean cloudLogin(online.LoginListener listener)
    {
    	_log("cloudLogin:");
    	
    	if (m_cloudLoginListener != null)
    		_warning("cloudLogin: m_cloudLoginListener already set");
    	
    	if (cloudIsLoggedIn())
    	{
    		_warning("cloudLogin: already logged in");
    		if (listener != null) listener.onLoginResult(true);
    	}
    	else
    	{
    		_log("cloudLogin: setting cloud login listener");
    		m_cloudLoginListener = listener;
    		loginAllServices();
    	}
    	
    	return true;
    }
    
    /**
     * The AppState slot read is nativeID; id is used only in log text and in the retry. Every path
     * returns true, so the outcome is known only through the listener.
     */
    public boolean get(final String id, final int nativeID, final online.GetCompleteListener listener)
    {
    	_log("get: key: " + id + ", keyID: " + nativeID);
    	
		// The early exits check for a null listener, but the load callback calls it directly, so a
		// listener is needed once a load is issued.
		if (m_apiClient == null)
		{
			_error("get: not initialized");
			if (listener != null)
				listener.onFailure("not initialized");
			return true;
		}
		
		if (! m_connected)
		{
			_warning("get: not connected");
			if (listener != null)
				listener.onFailure("not connected");
			return true;
		}
		
		//
		// Result callback
		//
		
		ResultCallback<AppStateManager.StateResult> loadCB = new ResultCallback<AppStateManager.StateResult>()
		{
			@Override
			public void onResult(AppStateManager.StateResult sr)
			{
				Status status = sr.getStatus();

				int statusCode = status.getStatusCode();
				
				// Stale-data and out-of-date-version results are accepted as well as OK, so the
				// read goes on with whatever data came back.
				if (statusCode != AppStateStatusCodes.STATUS_OK &&
					AppStateStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA != statusCode &&
					AppStateStatusCodes.STATUS_WRITE_OUT_OF_DATE_VERSION != statusCode)
				{
					_warning("get: loadCB.onResult: " + appStateStatusToString(statusCode) + ": " + status);
					listener.onFailure("error result " + statusCode);
					return;
				}
				
				_log("get: loadCB.onResult: " + appStateStatusToString(statusCode) + ": " + status);

				AppStateManager.StateConflictResult conflictResult = sr.getConflictResult();

				// A conflict is resolved with the server's data, and the resolve callback reruns
				// get with the same arguments whatever status it reports, so the listener is
				// answered by that second load.
				if (conflictResult != null)
				{
					_warning("get: loadCB.onResult: conflictResult!=null.  resolving ...");
					
					ResultCallback<AppStateManager.StateResult> resolveCB = new ResultCallback<AppStateManager.StateResult>()
					{
						@Override
						public void onResult(AppStateManager.StateResult sr2)
						{
							Status status2 = sr2.getStatus();
							int statusCode2 = status2.getStatusCode();
							
							_log("get: resolveCB.onResult: " + appStateStatusToString(statusCode2) + ": " + status2 + ". retrying get ...");
							
							get(id, nativeID, listener);
						}
					};
					
					handleConflict(conflictResult, resolveCB);

					return;
				}

				AppStateManager.StateLoadedResult loadedResult = sr.getLoadedResult();

				if (loadedResult == null)
				{
					_warning("get: loadCB.onResult: loadedResult == null");
					listener.onFailure("loadedResult was null");
					return;
				}

				_log("get: openCB.onResult: SUCCESS reading ...");
				
				//
				// If we got here, we've succesfully read data.
				//

				byte[] data = loadedResult.getLocalData();

				// The bytes are decoded with the platform default charset, matching the getBytes
				// call in store.
				if (data == null)
					listener.onFailure("loadedResult.localData was null");
				else
					listener.onSuccess(new String(data));
			}
		};
		

		//
		// Load the key with an immediate read
		//
		
		_log("get: loading ...");

		// The read runs asynchronously; the log line below appears before loadCB reports any
		// result.
		PendingResult<AppStateManager.StateResult> pendingResult =  AppStateManager.load(m_apiClient, nativeID);
		pendingResult.setResultCallback(loadCB);

		_log("get: back from load call");
    	
    	return true;
    }
    
    public boolean store(final String id, final int nativeID, String data, final online.StoreCompleteListener listener)
    {
    	// The full value is written to the log.
    	_log("store: key: " + id + ", keyID: " + nativeID + ", value: " + data);
    	
		if (m_apiClient == null)
		{
			_error("store: not initialized");
			if (listener != null)
				listener.onFailure("not initialized");
			return true;
		}
		
		if (! m_connected)
		{
			_warning("store: not connected");
			if (listener != null)
				listener.onFailure("not connected");
			return true;
		}
		
		// -1 marks a key with no integer slot; nothing is sent and the listener, assumed non-null,
		// gets a failure.
		if (-1 == nativeID)
		{
			_error("store: key '" + id + "' has no associated integer ID");
			listener.onFailure("attempt to save data for unregistered key"); // not supposed to happen
			return true;
		}

		//
		// Update callback, call listener.
		//
		
		final ResultCallback<AppStateManager.StateResult> updateCB = new ResultCallback<AppStateManager.StateResult>()
		{
			@Override
			public void onResult(AppStateManager.StateResult sr)
			{
				Status status = sr.getStatus();

				int statusCode = status.getStatusCode();

				// Accepts the same status codes as the read path in get; any other code fails the
				// store with the numeric status.
				if (statusCode != AppStateStatusCodes.STATUS_OK &&
					AppStateStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA != statusCode &&
					AppStateStatusCodes.STATUS_WRITE_OUT_OF_DATE_VERSION != statusCode)
				{
					_warning("store: updateCB.onResult: conflictResult!=null.  resolving ...");
					listener.onFailure("error result " + statusCode);
					return;
				}
				
				_log("store: updateCB.onResult: " + appStateStatusToString(statusCode) + ": " + status);

				AppStateManager.StateConflictResult conflictResult = sr.getConflictResult();

				// On conflict the server copy is written back without a callback and this store
				// reports failure, so the caller's data is not saved and it may retry.
				if (conflictResult != null)
				{
					_warning("store: updateCB.onResult: conflictResult!=null");
					
					handleConflict(conflictResult, null); // no callback
					
					listener.onFailure("conflict (" + statusCode + ")");

					return;
				}

				AppStateManager.StateLoadedResult loadedResult = sr.getLoadedResult();

				if (loadedResult == null)
				{
					_warning("store: updateCB.onResult: loadedResult == null");
					listener.onFailure("loadedResult was null");
					return;
				}

				_log("store: updateCB.onResult: success");
				
				// Success is reported only when the result carries loaded data after an accepted
				// status and no conflict.
				listener.onSuccess();
			}
		};
		
		//
		// Update the key with an immediate write.  State will be in updateCB above.
		//

		_log("store: updating ...");

		// updateImmediate writes now rather than deferring; the string is encoded with the
		// platform default charset, and updateCB receives the outcome.
		PendingResult<AppStateManager.StateResult> pendingResult =  AppStateManager.updateImmediate(m_apiClient, nativeID, data.getBytes());
    	pendingResult.setResultCallback(updateCB);

    	_log("store: back from update call");
    	
        return true;
    }
}
