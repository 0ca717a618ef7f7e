// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a plain holder for the options
// given with CommandServer.startOrReloadService. The stand-in engine opens no TUN, so it applies
// none of them.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    private boolean autoRedirect;
    private StringIterator excludePackage;

    public boolean getAutoRedirect() {
        return autoRedirect;
    }

    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }

    public StringIterator getExcludePackage() {
        return excludePackage;
    }

    public void setExcludePackage(StringIterator excludePackage) {
        this.excludePackage = excludePackage;
    }
}
