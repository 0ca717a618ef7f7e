// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): its command server. It
// listens on nothing; starting a service checks and keeps the config and reports through the
// handler, and routes no packets. It never calls the platform's openTun: under Robolectric
// VpnService.Builder.addAddress throws, so no TUN can be opened.
package io.nekohasekai.libbox;

public final class CommandServer {
    private final CommandServerHandler handler;
    private String config;

    CommandServer(CommandServerHandler handler) {
        this.handler = handler;
    }

    public void start() throws Exception {
        handler.writeDebugMessage("stand-in command server started");
    }

    // A second call replaces the kept config, as a reload would.
    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        Libbox.checkConfig(configContent);
        String action = config == null ? "started" : "reloaded";
        config = configContent;
        handler.writeDebugMessage(
            "stand-in service " + action + " bytes=" + configContent.length() + " (no packets are routed)");
    }

    public synchronized void closeService() throws Exception {
        if (config == null) return;
        config = null;
        handler.writeDebugMessage("stand-in service closed");
    }

    public void close() throws Exception {
        closeService();
        handler.writeDebugMessage("stand-in command server closed");
    }
}
