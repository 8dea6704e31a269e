/*
 * Adapts Google Play Games to the online.OnlineAgent interface, serving a social side
 * (achievements and leaderboards) and a cloud side (one saved-game snapshot read and written as
 * text). Construction starts sign-in at once through loginAllServices, which builds a single
 * GoogleApiClient whose callbacks set m_connected and answer any pending login listeners. The host
 * activity must pass its activity results to handleActivityResult so that sign-in resolutions and
 * snapshot choices can finish. Each social and cloud operation checks the connection first and
 * fails through its listener when offline. Cloud reads and writes open the snapshot named by
 * m_savedGameName asynchronously, resolve conflicts by keeping the base version, and report only
 * through listener callbacks.
 */
package com.welnevex.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * One instance owns at most one GoogleApiClient at a time, and each login listener field holds at
 * most one pending request, for the social and the cloud side.
 */
public class googlegameservices extends online.OnlineAgent
{
   /**
    * Used to check Play services availability, build the client, show error dialogs and launch the
    * achievement, leaderboard and sign-in screens.
    */
   Activity m_activity = null;
   /**
    * Passed to startResolutionForResult; handleActivityResult matches it to reconnect after
    * sign-in or to report a cancelled sign-in.
    */
   int m_signinActivityRequestCode = 0;
   /**
    * handleActivityResult reads the chosen snapshot's unique name from results that carry this
    * request code.
    */
   int m_cloudSelectActivityRequestCode = 0;
   /**
    * Request code for the achievement and leaderboard screens; handleActivityResult has no branch
    * for it, so those results fall through to its final else and return false.
    */
   int m_unusedActivityResultCode = 9000;
   /**
    * Snapshot name used by get and store; it starts as the constructor argument and is replaced by
    * a snapshot chosen in handleActivityResult, and while it is null both operations fail with "no
    * game name set".
    */
   String m_savedGameName = null;
   /**
    * Set true only on the SUCCESS path of loginAllServices and cleared by each connection
    * callback, so repeated login calls early-out while a connect is pending.
    */
   boolean m_loginInProgress = false;
   /**
    * Stays null until Play services are first reported available; each new login disconnects it
    * and builds a replacement.
    */
   GoogleApiClient m_apiClient = null;
   /**
    * Set true only in onConnected and false on suspension or failure; both isLoggedIn methods and
    * every operation read it.
    */
   boolean m_connected = false;

   /**
    * Each listener is answered once and then cleared, so a later connection event does not call it
    * again.
    */
   online.LoginListener m_socialLoginListener = null;
   online.LoginListener m_cloudLoginListener = null;

   /**
    * handleActivityResult tests the cloud-select code before the sign-in code, so if the two codes
    * are equal the cloud branch always wins and sign-in results are never seen.
    */
   public googlegameservices(Activity activity, int signinActivityRequestCode, int cloudSelectActivityRequestCode, String savedGameName)
   {
      _log("googlegameservices:");

      m_activity = activity;
      m_signinActivityRequestCode = signinActivityRequestCode;
      m_cloudSelectActivityRequestCode = cloudSelectActivityRequestCode;
      m_savedGameName = savedGameName;

      // Sign-in starts immediately; with no listeners set yet, its outcome only updates
      // m_connected.
      loginAllServices();
   }

   /**
    * These helpers log under one tag at info, error and warning level.
    */
   static void _log(String s)
   {
      Log.i("oyk-googleservices",s);
   }
   static void _error(String s)
   {
      Log.e("oyk-googleservices",s);
   }
   static void _warning(String s)
   {
      Log.w("oyk-googleservices",s);
   }

   ///////////////////////////////////////////////////////////////////////////////
   // OnlineAgent overrides
   ///////////////////////////////////////////////////////////////////////////////

   public void shutdown()
   {
      // Does nothing when no client was ever built, for example when Play services were
      // unavailable.
      if (null != m_apiClient)
         m_apiClient.disconnect();
   }

   public String getName()
   {
      return "GoogleGameServices";
   }
   /**
    * Returns true for the cloud-select code whatever the outcome, true for the sign-in code unless
    * no client exists, and false for any other code so the host can route it elsewhere.
    */
   public boolean handleActivityResult(int request, int response, Intent data)
   {
      boolean handled=true;

      if (m_cloudSelectActivityRequestCode == request)
      {
         _log("handleActivityResult: got cloud select code");

         if (null != data)
         {
            // Success is decided by the presence of the metadata extra, not by the response code.
            if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA))
            {
               SnapshotMetadata snapshot = data.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
               // Every later get and store opens the snapshot under this name.
               m_savedGameName = snapshot.getUniqueName();

               _log("handleActivityResult: set m_savedGameName: " + m_savedGameName);

               if (null != m_cloudLoginListener)
               {
                  m_cloudLoginListener.onLoginResult(true);
                  m_cloudLoginListener = null;
               }
            }
            else
            {
               _warning("handleActivityResult: intent has no snapshot");

               if (null != m_cloudLoginListener)
               {
                  m_cloudLoginListener.onLoginResult(false);
                  m_cloudLoginListener = null;
               }
            }
         }
         else
         {
            _warning("handleActivityResult: intent was null");

            if (null != m_cloudLoginListener)
            {
               m_cloudLoginListener.onLoginResult(false);
               m_cloudLoginListener = null;
            }
         }
      }
      else if (m_signinActivityRequestCode == request)
      {
         _log("handleActivityResult: got signin code");

         if (null == m_apiClient)
         {
            _error("handleActivityResult: m_apiClient is null");
            handled=false;
         }
         else if (Activity.RESULT_OK == response)
         {
            _log("handleActivityResult: RESULT_OK.  Reconnecting");
            // The outcome of this reconnect arrives in onConnected or onConnectionFailed, which
            // answer the waiting listeners.
            m_apiClient.connect();
         }
         else if (GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED==response)
         {
            _log("handleActivityResult: RESULT_RECONNECT_REQUIRED. reconnecting games client");
            m_apiClient.connect();
         }
         else if (response == Activity.RESULT_CANCELED)
         {
            _log("handleActivityResult: RESULT_CANCELED (social)");

            // A cancelled sign-in leaves m_connected false and answers both waiting listeners
            // false.
            if (null != m_socialLoginListener)
            {
               m_socialLoginListener.onLoginResult(false);
               m_socialLoginListener = null;
            }

            if (null != m_cloudLoginListener)
            {
               m_cloudLoginListener.onLoginResult(false);
               m_cloudLoginListener = null;
            }
         }
         else
         {
            // Any other response is treated like a cancel, answering both listeners false.
            _warning("handleActivityResult: unrecognised result: " + response);

            if (null != m_socialLoginListener)
            {
               m_socialLoginListener.onLoginResult(false);
               m_socialLoginListener = null;
            }

            if (null != m_cloudLoginListener)
            {
               m_cloudLoginListener.onLoginResult(false);
               m_cloudLoginListener = null;
            }
         }
      }
      else
      {
         // Not one of this agent's request codes.
         handled = false;
      }

      return handled;
   }

   ///////////////////////////////////////////////////////////////////////////////
   // OnlineAgent: social agent
   ///////////////////////////////////////////////////////////////////////////////

   public boolean socialIsLoggedIn()
   {
      return m_connected;
   }

   /**
    * Always returns true; the login outcome arrives only through the listener.
    */
   public boolean socialLogin(online.LoginListener loginListener)
   {
      if (null != m_socialLoginListener)
         _warning("socialLogin: m_socialLoginListener already set");

      // When already connected, the listener (null for ctx 0) is answered at once. Otherwise
      // it is kept until the connection outcome.
      if (m_connected)
      {
         _warning("socialLogin: already logged in");
         if (null != loginListener) loginListener.onLoginResult(true);
      }
      else
      {
         _log("socialLogin: settign social login listener");
         m_socialLoginListener = loginListener;
         // If a connect is already pending, loginAllServices returns early and this listener is
         // answered by that attempt's callbacks.
         loginAllServices();
      }

      return true;
   }  // socialLogin

   public void openAchievementsUI()
   {
      _log("openAchievementsUI:");
      if (!m_connected) { _warning("openAchievementsUI: not connected"); return; }
      // Launched with m_unusedActivityResultCode, so the screen's result is not acted on.
      Intent intent = Games.Achievements.getAchievementsIntent(m_apiClient);
      m_activity.startActivityForResult(intent, m_unusedActivityResultCode);
   }

   public void openLeaderboardsUI()
   {
      if (!m_connected) { _warning("openLeaderboardsUI: not connected"); return; }
      Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_apiClient);
      m_activity.startActivityForResult(intent,m_unusedActivityResultCode);
   }

   /**
    * Only androidAchievementId reaches Play; achievementId is just logged. The listener is called
    * without a null check, and onSuccess fires once the request is issued, without waiting for
    * Play to confirm it; for example numSteps 40 calls setSteps with 40, while 100 unlocks.
    */
   public void updateAchievement(String androidAchievementId, int achievementId, int numSteps, online.UpdateAchievementCompleteListener listener)
   {
      _log("updateAchievement: '" + androidAchievementId + "' (" + achievementId + "): " + numSteps);

      if (!m_connected)
      {
         _warning("updateAchievement: not connected");
         listener.onFailure("not connected");
      }
      else
      {
         // 100 unlocks the achievement; less sets an incremental one's steps to numSteps.
         if (100 != numSteps)
            Games.Achievements.setSteps(m_apiClient, androidAchievementId, numSteps);
         else
            Games.Achievements.unlock(m_apiClient, androidAchievementId);
         listener.onSuccess();
      }
   }

   /**
    * Only androidLeaderboardId and numPoints reach Play; leaderboardId is just logged and the
    * fourth argument is ignored. The listener must be non-null, and onSuccess is reported as soon
    * as the score is submitted.
    */
   public void submitScore(String androidLeaderboardId, int leaderboardId, long numPoints, String unused, online.SubmitScoreCompleteListener listener)
   {
      _log("submitScore: '" + androidLeaderboardId + "' (" + leaderboardId + "): " + numPoints);

      if (!m_connected)
      {
         _warning("submitScore: not connected");
         listener.onFailure("not connected");
      }
      else
      {
         Games.Leaderboards.submitScore(m_apiClient, androidLeaderboardId, numPoints);
         listener.onSuccess();
      }
   }

   ///////////////////////////////////////////////////////////////////////////////
   // OnlineAgent: cloud agent
   ///////////////////////////////////////////////////////////////////////////////

   public boolean cloudIsLoggedIn()
   {
      return m_connected;
   }
   /**
    * Shares the single connection with socialLogin, so a connect started by either side answers
    * both pending listeners and logs both sides in.
    */
   public boolean cloudLogin(online.LoginListener loginListener)
   {
      if (null != m_cloudLoginListener)
         _warning("cloudLogin: m_cloudLoginListener already set");

      if (cloudIsLoggedIn())
      {
         _warning("cloudLogin: already logged in");
         if (null != loginListener) loginListener.onLoginResult(true);
      }
      else
      {
         _log("cloudLogin: setting cloud login listener");
         m_cloudLoginListener=loginListener;
         loginAllServices();
      }

      return true;
   }  // cloudLogin

   /**
    * key and cloudKey are only logged; the value returned is the whole snapshot content. The
    * checks run in order client, name, connection, and the method always returns true with the
    * result delivered through the listener, which may be null.
    */
   public boolean get(String key, int cloudKey, final online.GetCompleteListener listener)
   {
      _log("get: key: "+key+", keyID: "+cloudKey);

      if (null==m_apiClient)
      {
         _error("get: not initialized");
         if (null!=listener)
            listener.onFailure("not initialized");
      }
      else if (null==m_savedGameName)
      {
         _warning("get: no saved game name known yet");
         if (null!=listener)
            listener.onFailure("no game name set");
      }
      else if (!m_connected)
      {
         _warning("get: not connected");
         if (null != listener)
            listener.onFailure("not connected");
      }
      else
      {
         // Runs on the result of a conflict resolution; unlike openCB it hands back the content
         // even when it is empty.
         final ResultCallback<Snapshots.OpenSnapshotResult> resolvedCB = new ResultCallback<Snapshots.OpenSnapshotResult>()
         {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult result)
            {
               Status status=result.getStatus();
               int code = status.getStatusCode();
               String statusString = statusToString(code);

               _warning("get: resolvedCB.onResult: "+statusString+": "+status);

               if (code != GamesStatusCodes.STATUS_OK)
               {
                  _warning("get: resolvedCB.onResult: failed");

                  if (null != listener)
                     listener.onFailure("failed to open snapshot: " + m_savedGameName);
               }
               else
               {
                  _log("get: resolvedCB.onResult: SUCCESS. reading ...");
                  Snapshot snapshot = result.getSnapshot();
                  // The bytes are read before discardAndClose, which releases the snapshot without
                  // committing any change.
                  byte[] readData = snapshot.readFully();
                  Games.Snapshots.discardAndClose(m_apiClient, snapshot);
                  if (null!=listener)
                  {
                     // new String(byte[]) decodes with the platform default charset, matching the
                     // getBytes call in store.
                     String utf8=new String(readData);
                     _log("get: resolvedCB.onResult: returning: "+utf8);
                     listener.onSuccess(utf8);
                  }
               }
            }
         };  // resolvedCB

         // Dispatches the first open: a conflict goes to resolveSnapshots, success is read here,
         // and any other status is a failure.
         ResultCallback<Snapshots.OpenSnapshotResult> openCB = new ResultCallback<Snapshots.OpenSnapshotResult>()
         {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult result)
            {
               Status status=result.getStatus();
               int code = status.getStatusCode();
               String statusString = statusToString(code);

               _log("get: openCB.onResult: "+statusString+": "+status);

               if (GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT == code)
               {
                  _log("get: openCB.onResult: conflict!");
                  resolveSnapshots(result, resolvedCB);
               }
               else if (code == GamesStatusCodes.STATUS_OK)
               {
                  _log("get: openCB.onResult: SUCCESS reading ...");
                  Snapshot snapshot = result.getSnapshot();
                  byte[] readData = snapshot.readFully();
                  Games.Snapshots.discardAndClose(m_apiClient, snapshot);
                  if (null != listener)
                  {
                     // A snapshot just created by the open call holds zero bytes, so the first get
                     // under a new name reports "empty data" rather than an empty string.
                     if (0 != readData.length)
                     {
                        _log("get: returning data: " + new String(readData));
                        listener.onSuccess(new String(readData));
                     }
                     else
                     {
                        _log("get: data is empty.  was probably just created.marking as error");
                        listener.onFailure("empty data");
                     }
                  }
               }
               else
               {
                  _warning("get: openCB.onResult: failed to open snapshot");
                  if (null!=listener)
                     listener.onFailure("failed to open snapshot: " + m_savedGameName);
               }
            }  // open.onResult
         };

         _log("get: opening snapshot: " + m_savedGameName);
         // The third argument true creates the snapshot when none exists under this name.
         PendingResult<Snapshots.OpenSnapshotResult> open = Games.Snapshots.open(m_apiClient, m_savedGameName, true);
         open.setResultCallback(openCB);
         _log("get: back from open call");
      }

      return true;
   }  // get

   /**
    * key and cloudKey are only logged; utf8 becomes the entire snapshot content. The checks match
    * get, and the method always returns true with the outcome delivered through the listener.
    */
   public boolean store(String key, int cloudKey, final String utf8, final online.StoreCompleteListener listener)
   {
      _log("store: key: "+key+", keyID: "+cloudKey+", value: "+utf8);

      if (null==m_apiClient)
      {
         _error("store: not initialized");
         if (null!=listener)
            listener.onFailure("not initialized");
      }
      else if (null==m_savedGameName)
      {
         _warning("store: no saved game name known yet");
         if (null!=listener)
            listener.onFailure("no game name set");
      }
      else if (!m_connected)
      {
         _warning("store: not connected");
         if (null != listener)
            listener.onFailure("not connected");
      }
      else
      {
         // After a conflict is resolved the data is not written: the resolved snapshot is closed
         // and failure is reported so that the caller can call store again, which then opens a
         // snapshot without a conflict.
         final ResultCallback<Snapshots.OpenSnapshotResult> resolvedCB = new ResultCallback<Snapshots.OpenSnapshotResult>()
         {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult result)
            {
               Status status=result.getStatus();
               int code = status.getStatusCode();
               String statusString = statusToString(code);

               _log("store: resolvedCB.onResult: "+statusString+": "+status);

               // Only a successfully opened snapshot is closed; the failure below is reported
               // either way.
               if (code == GamesStatusCodes.STATUS_OK)
                  Games.Snapshots.discardAndClose(m_apiClient, result.getSnapshot());

               if (null!=listener)
                  listener.onFailure("conflict.  retry.");
            }
         };

         // Reports the final outcome of a write once the commit finishes.
         final ResultCallback<Snapshots.CommitSnapshotResult> commitCB = new ResultCallback<Snapshots.CommitSnapshotResult>()
         {
            @Override
            public void onResult(Snapshots.CommitSnapshotResult result)
            {
               Status status=result.getStatus();
               int code = status.getStatusCode();
               String statusString = statusToString(code);

               _log("store: commitCB.onResult: "+statusString+": "+status);

               if (null != listener)
               {
                  if (code==GamesStatusCodes.STATUS_OK)
                  {
                     _log("store: commitCB.onResult: SUCCESS");
                     listener.onSuccess();
                  }
                  else
                  {
                     _log("store: commitCB.onResult: FAILED");
                     listener.onFailure("failed to commit data");
                  }
               }
            }
         };

         ResultCallback<Snapshots.OpenSnapshotResult> openCB = new ResultCallback<Snapshots.OpenSnapshotResult>()
         {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult result)
            {
               Status status=result.getStatus();
               int code = status.getStatusCode();
               String statusString = statusToString(code);

               _log("store: openCB.onResult: "+statusString+": "+status);

               // A conflict here leads to resolvedCB, so store always fails after a conflict even
               // when resolution succeeds.
               if (GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT == code)
               {
                  _log("store: openCB.onResult: conflict!");
                  resolveSnapshots(result, resolvedCB);
               }
               else if (code != GamesStatusCodes.STATUS_OK)
               {
                  if (null != listener)
                     listener.onFailure("failed to open snapshot: " + m_savedGameName);
               }
               else
               {
                  Snapshot snapshot = result.getSnapshot();
                  // getBytes uses the platform default charset, matching how get decodes the
                  // content.
                  byte[] bytes = utf8.getBytes();
                  // writeBytes replaces the snapshot's content rather than appending to it.
                  if (!snapshot.writeBytes(bytes))
                  {
                     _warning("store: openCB.onResult: failed to write bytes");

                     if (null != listener)
                        listener.onFailure("failed to write bytes to" + m_savedGameName);
                  }
                  else
                  {
                     _log("store: openCB.onResult: commiting");

                     // EMPTY_CHANGE commits the data while leaving the snapshot's description and
                     // other metadata as they were.
                     SnapshotMetadataChange metadataChange = SnapshotMetadataChange.EMPTY_CHANGE;
                     // commitAndClose both saves and closes the snapshot, so no separate close is
                     // needed on this path.
                     PendingResult<Snapshots.CommitSnapshotResult> commit = Games.Snapshots.commitAndClose(m_apiClient, snapshot, metadataChange);
                     commit.setResultCallback(commitCB);
                  }
               }
            }  // onResult
         };

         _log("store: opening snapshot: " + m_savedGameName);
         // The third argument false means a name with no existing snapshot fails in openCB with
         // "failed to open snapshot".
         PendingResult<Snapshots.OpenSnapshotResult> open=Games.Snapshots.open(m_apiClient, m_savedGameName, false);
         open.setResultCallback(openCB);
         _log("store: back from open call");
      }

      return true;  // yes, I'll handle a message.
   }  // store

   /**
    * Used only for log text; any code not listed gives "(unknown)", and for example the conflict
    * code gives "STATUS_SNAPSHOT_CONFLICT".
    */
   String statusToString(int status)
   {
      String s="(unknown)";

      switch(status)
      {
         case GamesStatusCodes.STATUS_OK:
            s="STATUS_OK";
            break;

         case GamesStatusCodes.STATUS_INTERNAL_ERROR:
            s="STATUS_INTERNAL_ERROR";
            break;

         case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
            s="STATUS_CLIENT_RECONNECT_REQUIRED";
            break;

         case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
            s="STATUS_NETWORK_ERROR_NO_DATA";
            break;

         case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
            s="STATUS_LICENSE_CHECK_FAILED";
            break;

         case GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND:
            s="STATUS_SNAPSHOT_NOT_FOUND";
            break;

         case GamesStatusCodes.STATUS_SNAPSHOT_CREATION_FAILED:
            s="STATUS_SNAPSHOT_CREATION_FAILED";
            break;

         case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
            s="STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE";
            break;

         case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
            s="STATUS_SNAPSHOT_CONFLICT";
            break;

         case GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE:
            s="STATUS_SNAPSHOT_FOLDER_UNAVAILABLE";
            break;

         default:
            break;
      }

      return s;
   }  // statusToString

   /**
    * Keeps the base snapshot and drops the conflicting one; resolving can surface a further
    * conflict, so this repeats until a non-conflict result arrives, which then goes to the
    * caller's resolvedCB.
    */
   void resolveSnapshots(Snapshots.OpenSnapshotResult result, final ResultCallback<Snapshots.OpenSnapshotResult> resolvedCB)
   {
      _log("resolveSnapshots: resolving conflict");

      Snapshot base=result.getSnapshot();
      Snapshot conf=result.getConflictingSnapshot();
      // Both versions are read only so that they can be logged; their content does not affect
      // which one wins.
      byte[] baseBytes=base.readFully();
      byte[] confBytes=conf.readFully();

      String baseStr=new String(baseBytes);
      String confStr=new String(confBytes);

      _log("resolveSnapshots: base: "+baseStr);
      _log("resolveSnapshots: conf: "+confStr);

      // The conflict id ties the resolve request to this particular conflict.
      String conflictId=result.getConflictId();

      ResultCallback<Snapshots.OpenSnapshotResult> resolveCB = new ResultCallback<Snapshots.OpenSnapshotResult>()
      {
         @Override
         public void onResult(Snapshots.OpenSnapshotResult result)
         {
            Status status=result.getStatus();
            int resultCode = status.getStatusCode();
            String statusString = statusToString(resultCode);

            _log("resolveSnapshots: resCB.onResult: "+statusString+": "+status);

            // A new conflict during resolution starts the process again with the newer result.
            if (GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT == resultCode)
            {
               _log("resolveSnapshots: resCB.onResult: conflict!");
               resolveSnapshots(result, resolvedCB);
            }
            else
               resolvedCB.onResult(result);  // hand the result to the caller's callback
         }
      };

      // the base snapshot wins the conflict
      Games.Snapshots.resolveConflict(m_apiClient, conflictId, base).setResultCallback(resolveCB);
   }  // resolveSnapshots

   ///////////////////////////////////////////////////////////////////////////////
   // OnlineAgent: helpers
   ///////////////////////////////////////////////////////////////////////////////

   public void loginAllServices()
   {
      // The early-out does not answer any listener; the pending attempt's callbacks will.
      if (m_loginInProgress)
         _warning("loginAllServices: login in progress. earlying-out");
      else
      {
         // Checks whether Play services are installed and usable on this device before any client
         // is built.
         int availabilityResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_activity);

         // Only SUCCESS builds a client. In every other case no connection is attempted, and any
         // waiting listener is told of the failure.
         switch (availabilityResultCode)
         {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            {
               _warning("loginAllServices: not available: opening dialog ...");

               // getErrorDialog may return null, so the dialog is shown only when one was built.
               Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(availabilityResultCode, m_activity, 1324);  // this call will build a dialog appropriate to the error code
               if (null != errDialog)
                  errDialog.show();
               else
                  _warning("loginAllServices: dialog was null");
               // Waiting listeners are answered false at once; a later login call repeats the
               // availability check.
               handleLoginFailure();
               break;
            }

            case ConnectionResult.SUCCESS:
            {
               _log("loginAllServices: available");
               // Set before building the client so that calls made during the connect early-out
               // until a callback clears it.
               m_loginInProgress = true;

               // The old client is disconnected before being replaced, so two clients never stay
               // connected together.
               if (null != m_apiClient)
                  m_apiClient.disconnect();

               // Saved games rely on Drive app-folder access, so the Drive API and scope are
               // requested along with Games.
               m_apiClient = new GoogleApiClient.Builder(m_activity)
                  .addApi(Drive.API)
                  .addScope(Drive.SCOPE_APPFOLDER)
                  .addApi(Games.API)
                  .addScope(Games.SCOPE_GAMES)
                  .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                  {
                     @Override
                     public void onConnected(Bundle connectionHint)
                     {
                        _log("onConnected:");

                        // Clears the pending flag and marks the agent connected before answering
                        // listeners, so a listener that calls back into this agent sees it logged
                        // in.
                        m_loginInProgress = false;
                        m_connected = true;

                        if (null != m_socialLoginListener)
                        {
                           m_socialLoginListener.onLoginResult(true);
                           m_socialLoginListener = null;
                        }

                        if (null != m_cloudLoginListener)
                        {
                           m_cloudLoginListener.onLoginResult(true);
                           m_cloudLoginListener = null;
                        }
                     }  // onConnected

                     @Override
                     public void onConnectionSuspended(int i)
                     {
                        // A suspension answers no listener; the next login call builds a new
                        // client.
                        _log("onConnectionSuspended:");
                        m_loginInProgress = false;
                        m_connected = false;
                     }  // onConnectionSuspended
                  })
                  .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                  {
                     @Override
                     public void onConnectionFailed(ConnectionResult result)
                     {
                        _log("onConnectionFailed: "+result.toString());
                        m_loginInProgress = false;
                        m_connected = false;

                        // A resolution exists when a user action, such as choosing an account or
                        // granting consent, can fix the failure.
                        if (!result.hasResolution())
                        {
                           _warning("onConnectionFailed: no resolution (give up)");
                           handleLoginFailure();
                        }
                        else
                        {
                           _log("onConnectionFailed: attempting to resolve ...");

                           try
                           {
                              // The sign-in screen's result comes back through
                              // handleActivityResult with m_signinActivityRequestCode, which
                              // reconnects on success or answers the listeners false.
                              result.startResolutionForResult(m_activity,m_signinActivityRequestCode);
                           }
                           catch (IntentSender.SendIntentException e)
                           {
                              _error("onConnectionFailed(games): exception: " + e);
                              _log("onConnectionFailed: retrying");
                              // When the resolution intent cannot be sent, the same client simply
                              // tries to connect again.
                              m_apiClient.connect();
                           }
                        }
                     }  // onConnectionFailed
                  })
                  .setViewForPopups(m_activity.getWindow().getDecorView())
                  .build();

               // Connecting is asynchronous; the outcome arrives only through the callbacks
               // registered above.
               m_apiClient.connect();
               _log("loginAllServices: creatied GoogleApiClient.");

               break;
            }

            // Any other availability code gets no dialog and answers the waiting listeners false.
            default:
            {
               _warning("loginAllServices: unhandled error code: " + availabilityResultCode);
               handleLoginFailure();
            }
         }
      }
   }  // loginAllServices

   /**
    * Called when a connection failure has no resolution, or Play services are not available. Both
    * waiting listeners are told false and cleared.
    */
   void handleLoginFailure()
   {
      if (null != m_socialLoginListener)
      {
         m_socialLoginListener.onLoginResult(false);
         m_socialLoginListener = null;
      }

      if (null != m_cloudLoginListener)
      {
         m_cloudLoginListener.onLoginResult(false);
         m_cloudLoginListener = null;
      }
   }  // handleLoginFailure

}
