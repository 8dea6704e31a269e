// Stand-in for Google Play services' GamesStatusCodes (a cloud-save stand-in): the status codes
// the saved-game stand-in answers with and those googlegameservices names in its log lines.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INTERNAL_ERROR = 1;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
    public static final int STATUS_LICENSE_CHECK_FAILED = 7;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CREATION_FAILED = 4001;
    public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
    public static final int STATUS_SNAPSHOT_FOLDER_UNAVAILABLE = 4005;

    private GamesStatusCodes() {
    }
}
