// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): the callbacks its command
// server makes into the app. The stand-in server only calls writeDebugMessage.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void writeDebugMessage(String message);
}
