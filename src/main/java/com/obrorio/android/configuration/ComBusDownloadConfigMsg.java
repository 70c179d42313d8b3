package com.obrorio.android.configuration;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.services.Router;

import org.json.JSONObject;

/**
 * Combus message that related to the Configuration service. This request user's configuration
 * to be re-downloaded because it was changed on the server.
 */
class ComBusDownloadConfigMsg extends ComBusMsg {
    private static final String UPDATE_DEFAULT_CONFIG = "update_default_config";
    private static final String UPDATE_APP_CONFIG = "update_app_config";
    private static final String UPDATE_USER_CONFIG = "update_user_config";

    public ComBusDownloadConfigMsg(String msg_alias, JSONObject json) {
        super(msg_alias, json);
    }

    public static boolean isValid(String msg, JSONObject json) {
        // msg could be "update_default_config" etc (depending on scope of updated configuration)
        return
            msg.equals(UPDATE_DEFAULT_CONFIG) ||
            msg.equals(UPDATE_APP_CONFIG) ||
            msg.equals(UPDATE_USER_CONFIG);
    }

    public static void subscribe(Router router, Router.Delegate delegate) {
        router.registerForMessage(UPDATE_DEFAULT_CONFIG, delegate);
        router.registerForMessage(UPDATE_APP_CONFIG, delegate);
        router.registerForMessage(UPDATE_USER_CONFIG, delegate);
    }

    // scope of the Configuration that should be reloaded
    // "update_default_config" -> "default_config"
    // "update_app_config" -> "app_config"
    // "update_user_config" -> "user_config"
    public Configuration.Scope getScope() {
        if (getType().equals(UPDATE_DEFAULT_CONFIG))
            return Configuration.Scope.DEFAULT_CONFIG;
        else
        if (getType().equals(UPDATE_APP_CONFIG))
            return Configuration.Scope.APP_CONFIG;
        else
        if (getType().equals(UPDATE_USER_CONFIG))
            return Configuration.Scope.USER_CONFIG;
        return null;
    }
}
