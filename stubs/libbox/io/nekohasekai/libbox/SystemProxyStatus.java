// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a plain holder for the system
// proxy state a CommandServerHandler reports. The stand-in engine never asks for it.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public boolean getAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
