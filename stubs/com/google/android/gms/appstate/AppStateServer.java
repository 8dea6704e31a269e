// Part of the Google Play services stand-in (a cloud-save stand-in): the in-memory app state
// "server" behind AppStateManager, shared by the whole process. Each key holds bytes and a version
// (1 on first write, +1 per write). Each client remembers the version it last loaded or wrote per
// key (0 when it loaded the key as missing). A write from a client whose remembered version is
// older than the server's (another client wrote since) is refused with a conflict, and that
// client's loads of the key answer the conflict until it resolves it. A client that never loaded
// or wrote the key writes it blindly. reset() is for tests only.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class AppStateServer {
    private static final class Slot {
        byte[] data;
        int version;
    }

    /** What one client has seen of the server. */
    private static final class ClientView {
        final Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
        final Set<Integer> conflicts = new HashSet<Integer>();
    }

    private static final Map<Integer, Slot> slots = new HashMap<Integer, Slot>();
    private static final Map<GoogleApiClient, ClientView> clients = new WeakHashMap<GoogleApiClient, ClientView>();

    private AppStateServer() {
    }

    /** Test-only: forgets every slot and what every client has seen. */
    public static synchronized void reset() {
        slots.clear();
        clients.clear();
    }

    static synchronized AppStateManager.StateResult load(GoogleApiClient client, int key) {
        Slot slot = slots.get(key);
        ClientView view = view(client);
        if (slot == null) {
            view.seen.put(key, 0); // seen as absent: a later write by another client is news
            return new Answer(AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, null, null);
        }
        if (view.conflicts.contains(key))
            return conflict(key, slot);
        view.seen.put(key, slot.version);
        return loaded(slot.data);
    }

    static synchronized AppStateManager.StateResult update(GoogleApiClient client, int key, byte[] data) {
        Slot slot = slots.get(key);
        ClientView view = view(client);
        if (slot == null) {
            slot = new Slot();
            slots.put(key, slot);
        } else if (view.seen.containsKey(key) && view.seen.get(key) < slot.version) {
            view.conflicts.add(key);
            return conflict(key, slot);
        }
        write(view, key, slot, data);
        return loaded(slot.data);
    }

    static synchronized AppStateManager.StateResult resolve(GoogleApiClient client, int key,
            String version, byte[] data) {
        Slot slot = slots.get(key);
        if (slot == null)
            return new Answer(AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND, null, null);
        ClientView view = view(client);
        if (!String.valueOf(slot.version).equals(version)) {
            view.conflicts.add(key);
            return conflict(key, slot);
        }
        view.conflicts.remove(key);
        write(view, key, slot, data);
        return loaded(slot.data);
    }

    private static void write(ClientView view, int key, Slot slot, byte[] data) {
        slot.data = data.clone();
        slot.version++;
        view.seen.put(key, slot.version);
    }

    private static ClientView view(GoogleApiClient client) {
        ClientView view = clients.get(client);
        if (view == null) {
            view = new ClientView();
            clients.put(client, view);
        }
        return view;
    }

    private static Answer loaded(final byte[] data) {
        final byte[] copy = data.clone();
        return new Answer(AppStateStatusCodes.STATUS_OK, null, new AppStateManager.StateLoadedResult() {
            public byte[] getLocalData() {
                return copy.clone();
            }
        });
    }

    private static Answer conflict(final int key, Slot slot) {
        final byte[] serverData = slot.data.clone();
        final String version = String.valueOf(slot.version);
        return new Answer(AppStateStatusCodes.STATUS_OK, new AppStateManager.StateConflictResult() {
            public byte[] getServerData() {
                return serverData.clone();
            }

            public int getStateKey() {
                return key;
            }

            public String getResolvedVersion() {
                return version;
            }
        }, null);
    }

    private static final class Answer implements AppStateManager.StateResult {
        private final Status status;
        private final AppStateManager.StateConflictResult conflict;
        private final AppStateManager.StateLoadedResult loaded;

        Answer(int statusCode, AppStateManager.StateConflictResult conflict,
                AppStateManager.StateLoadedResult loaded) {
            this.status = new Status(statusCode);
            this.conflict = conflict;
            this.loaded = loaded;
        }

        public Status getStatus() {
            return status;
        }

        public AppStateManager.StateConflictResult getConflictResult() {
            return conflict;
        }

        public AppStateManager.StateLoadedResult getLoadedResult() {
            return loaded;
        }
    }
}
