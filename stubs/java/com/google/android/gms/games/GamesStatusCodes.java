/* Stand-in for Play Games' GamesStatusCodes: the status codes that the saved games answer with. */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERROR_OPERATION_FAILED = 6;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    private GamesStatusCodes() {}

    public static String getStatusString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK: return "STATUS_OK";
            case STATUS_NETWORK_ERROR_OPERATION_FAILED: return "STATUS_NETWORK_ERROR_OPERATION_FAILED";
            case STATUS_SNAPSHOT_NOT_FOUND: return "STATUS_SNAPSHOT_NOT_FOUND";
            case STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE: return "STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE";
            case STATUS_SNAPSHOT_CONFLICT: return "STATUS_SNAPSHOT_CONFLICT";
            // Codes other than these five get no name here, whereas Play Games names its other
            // codes.
            default: return "unknown status code " + statusCode;
        }
    }
}
