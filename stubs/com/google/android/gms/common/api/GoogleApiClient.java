// Stand-in for Google Play services' GoogleApiClient (a sign-in stand-in): sign-in succeeds unless a
// test requires it first. connect() answers every ConnectionCallbacks.onConnected(null) later, posted
// to the main looper, or, while sign-in is required, every OnConnectionFailedListener with a result
// whose resolution is the sign-in screen; while connecting or once connected, connect() does nothing
// more. disconnect() ends the connection, or a pending connect, without a callback.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failed = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
            callbacks.add(cb);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failed.add(listener);
            return this;
        }

        public Builder setViewForPopups(View view) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<ConnectionCallbacks>(callbacks),
                new ArrayList<OnConnectionFailedListener>(failed));
        }
    }

    /** Test control: the player has not signed in yet, so connections fail until this is cleared. */
    public static boolean sSignInRequired = false;

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failed;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failed) {
        this.callbacks = callbacks;
        this.failed = failed;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connecting || connected)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                if (sSignInRequired) {
                    for (OnConnectionFailedListener l : failed)
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    return;
                }
                connected = true;
                for (ConnectionCallbacks cb : callbacks)
                    cb.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
