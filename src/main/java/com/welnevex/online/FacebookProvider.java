package com.welnevex.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

/**
 * Facebook implementation of social.Provider on the Facebook SDK 3.x. The SDK's lifecycle helper
 * keeps the active session across the activity's lifecycle. Login opens the session for
 * publishing, and the listener hears only of success.
 */
class FacebookProvider extends social.Provider
{
    static final String PUBLISH_PERMISSION = "publish_actions";

    Activity m_activity = null;
    UiLifecycleHelper m_helper = null;
    social.LoginListener m_loginListener = null;

    Session.StatusCallback m_callback = new Session.StatusCallback()
    {
        public void call(Session session, SessionState state, Exception exception)
        {
            _log("session state: " + state);
            if (null != exception) {
                _error("session exception: " + exception);
            }

            // Told once, when the session is open for publishing; a closed session ends the login.
            if (state.isClosed()) {
                m_loginListener = null;
            }
            if (isLoggedIn() && null != m_loginListener) {
                m_loginListener.onLogin();
                m_loginListener = null;
            }
        }
    };

    public FacebookProvider(Activity activity, Bundle savedState)
    {
        m_activity = activity;
        m_helper = new UiLifecycleHelper(activity, m_callback);
        m_helper.onCreate(savedState);
    }

    public boolean isLoggedIn()
    {
        Session session = Session.getActiveSession();
        return null != session && session.isOpened() && session.isPermissionGranted(PUBLISH_PERMISSION);
    }

    /**
     * An open session only asks for the publish permission. Otherwise the session is opened for
     * publishing, with a new one in place of a closed one.
     */
    public boolean login(social.LoginListener listener)
    {
        m_loginListener = listener;

        Session session = Session.getActiveSession();
        if (null != session && session.isOpened()) {
            session.requestNewPublishPermissions(
                new Session.NewPermissionsRequest(m_activity, PUBLISH_PERMISSION).setCallback(m_callback));
        } else {
            if (null == session || session.isClosed()) {
                session = new Session(m_activity);
                Session.setActiveSession(session);
            }
            session.openForPublish(
                new Session.OpenRequest(m_activity).setPermissions(PUBLISH_PERMISSION).setCallback(m_callback));
        }
        return true;
    }

    /**
     * Publishes the status. The result arrives later through postResult.
     */
    boolean post(final String msg, final long ctx)
    {
        Session session = Session.getActiveSession();
        if (null == session || !session.isOpened()) {
            _error("post: no open session");
            return false;
        }

        Request.newStatusUpdateRequest(session, msg, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                if (null == response.getError()) {
                    _log("post: success");
                    postResult(social.POSTRESULT_SUCCESS, ctx);
                } else {
                    _error("post: failed: " + response.getError());
                    postResult(social.POSTRESULT_FAILURE, ctx);
                }
            }
        }).executeAsync();
        return true;
    }

    public void onDestroy() { m_helper.onDestroy(); }
    public void onPause() { m_helper.onPause(); }
    public void onResume() { m_helper.onResume(); }
    public void onSaveInstanceState(Bundle savedState) { m_helper.onSaveInstanceState(savedState); }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        m_helper.onActivityResult(requestCode, resultCode, data);
    }
}
