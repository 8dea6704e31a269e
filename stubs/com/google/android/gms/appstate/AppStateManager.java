// Stand-in for Google Play services' AppStateManager (a cloud-save stand-in): app state slots by
// int key, kept for real in AppStateServer's process-wide memory. Each call's work and result
// happen later, on the main looper (see PendingResult).
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;

public final class AppStateManager {
    public static final Api API = new Api("AppStateManager.API");
    public static final Scope SCOPE_APP_STATE = new Scope("https://www.googleapis.com/auth/appstate");

    public interface StateResult extends Result {
        /** Non-null when this client's copy of the key is out of date; then no loaded result. */
        StateConflictResult getConflictResult();
        StateLoadedResult getLoadedResult();
    }

    public interface StateConflictResult {
        byte[] getServerData();
        int getStateKey();
        /** The server's current version, to pass to resolve. */
        String getResolvedVersion();
    }

    public interface StateLoadedResult {
        byte[] getLocalData();
    }

    private AppStateManager() {
    }

    public static PendingResult<StateResult> load(final GoogleApiClient client, final int stateKey) {
        return new PendingResult<StateResult>() {
            protected StateResult execute() {
                return AppStateServer.load(client, stateKey);
            }
        };
    }

    public static PendingResult<StateResult> updateImmediate(final GoogleApiClient client,
            final int stateKey, byte[] data) {
        final byte[] copy = data.clone();
        return new PendingResult<StateResult>() {
            protected StateResult execute() {
                return AppStateServer.update(client, stateKey, copy);
            }
        };
    }

    public static PendingResult<StateResult> resolve(final GoogleApiClient client,
            final int stateKey, final String resolvedVersion, byte[] resolvedData) {
        final byte[] copy = resolvedData.clone();
        return new PendingResult<StateResult>() {
            protected StateResult execute() {
                return AppStateServer.resolve(client, stateKey, resolvedVersion, copy);
            }
        };
    }
}
