/*
 * Recognises the three config-setting message types, subscribes one delegate to all of them and
 * maps a message's type to the configuration scope it carries. Callers check isValid before
 * building a message, because getScope has no scope for any other type.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.services.Router;

import org.json.JSONObject;

/**
 * Combus message that carries a whole configuration scope, to be written as that scope's asset.
 */
class ComBusUpdateConfigMsg extends ComBusMsg {
    private static final String SET_DEFAULT_CONFIG = "set_default_config";
    private static final String SET_APP_CONFIG = "set_app_config";
    private static final String SET_USER_CONFIG = "set_user_config";

    public ComBusUpdateConfigMsg(String msg_alias, JSONObject json) {
        super(msg_alias, json);
    }

    public static boolean isValid(String msg, JSONObject json) {
        // msg must be non-null; a null json fails even when the type is one of the three.
        return json != null && (msg.equals(SET_DEFAULT_CONFIG) || msg.equals(SET_APP_CONFIG) || msg.equals(SET_USER_CONFIG));
    }

    public static void subscribe(Router router, Router.Delegate delegate) {
        router.registerForMessage(SET_DEFAULT_CONFIG, delegate);
        router.registerForMessage(SET_APP_CONFIG, delegate);
        router.registerForMessage(SET_USER_CONFIG, delegate);
    }

    public Configuration.Scope getScope() {
        if (getType().equals(SET_DEFAULT_CONFIG))
            return Configuration.Scope.DEFAULT_CONFIG;
        else if (getType().equals(SET_APP_CONFIG))
            return Configuration.Scope.APP_CONFIG;
        else if (getType().equals(SET_USER_CONFIG))
            return Configuration.Scope.USER_CONFIG;
        // Reached only for a type outside the three constants, such as a message built without
        // passing isValid; "set_app_config", by contrast, yields APP_CONFIG.
        return null;
    }
}
