// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a plain holder for the app
// that owns a connection, as PlatformInterface.findConnectionOwner reports it. The stand-in engine
// never asks, so it has only the setters the app calls.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId;
    private String userName;
    private String processPath;
    private StringIterator androidPackageNames;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProcessPath(String processPath) {
        this.processPath = processPath;
    }

    public void setAndroidPackageNames(StringIterator androidPackageNames) {
        this.androidPackageNames = androidPackageNames;
    }
}
