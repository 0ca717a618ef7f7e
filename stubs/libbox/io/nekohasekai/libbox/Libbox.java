// Stand-in for the sing-box libbox library (io.nekohasekai.libbox, a Go proxy engine whose
// gomobile bindings are Java). The engine is not rebuilt here: checkConfig only checks that the
// config is a JSON object with the sections SingBoxConfigBuilder writes, and the command server
// keeps the config and reports through its handler but routes no packets. It never calls the
// platform's openTun: under Robolectric VpnService.Builder.addAddress throws, so no TUN can be
// opened.
package io.nekohasekai.libbox;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private Libbox() {
    }

    // The stand-in writes no files, so there is nothing to prepare under the given paths.
    public static void setup(SetupOptions options) throws Exception {
    }

    public static void checkConfig(String configContent) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
        for (String section : new String[] {"log", "dns", "route"}) {
            if (config.optJSONObject(section) == null) {
                throw new Exception("config has no \"" + section + "\" object");
            }
        }
        for (String section : new String[] {"inbounds", "outbounds"}) {
            if (config.optJSONArray(section) == null) {
                throw new Exception("config has no \"" + section + "\" array");
            }
        }
    }

    // The platform is not kept: the stand-in opens no TUN and protects no sockets.
    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler);
    }
}
