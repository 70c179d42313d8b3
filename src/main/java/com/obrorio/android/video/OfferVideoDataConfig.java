package com.obrorio.android.video;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.internal.Utils;

import org.json.JSONObject;

/**
 * @category Internal
 */
public class OfferVideoDataConfig extends ComponentConfig {

    public OfferVideoDataConfig(JsonInterface ji) {
        super(ji);
    }

    private static final String CONFIG_KEY_REQ_DL_URL = "dl_url"; // download_url
    private static final String CONFIG_KEY_REQ_CK_URL = "ck_url"; // click_url
    private static final String CONFIG_KEY_REQ_CN_URL = "cn_url"; // conversion_url
    private static final String CONFIG_KEY_REQ_EC_SLCB = "ec_slcb";
    private static final String CONFIG_KEY_REQ_EC_TO = "ec_to";
    private static final String CONFIG_KEY_REQ_EC_URL = "ec_url";
    private static final String CONFIG_KEY_REQ_EC_CK_URL = "ec_ck_url";
    private static final String CONFIG_KEY_REQ_APP_ID = "app_id";
    private static final String CONFIG_KEY_REQ_COMPL_TIME_SECS = "completion_time";
    private static final String CONFIG_KEY_REQ_EXIT_DELAY_SECS = "exit_delay";
    private static final String CONFIG_KEY_REQ_USE_CD = "use_cd"; // use_countdown
    private static final String CONFIG_KEY_REQ_CD_TEXT = "cd_text"; // countdown_text
    private static final String CONFIG_KEY_REQ_TC = "tc";   // terms and conditions
    private static final String CONFIG_KEY_REQ_EXP_SECS = "exp";
    private static final String CONFIG_KEY_REQ_OID = "oid";


    private static final String CONFIG_KEY_OPT_IS_AVAILABLE = "is_available";
    private static final String CONFIG_KEY_OPT_DURATION_SECS = "duration"; // in seconds
    private static final String CONFIG_KEY_OPT_TOI_URL = "toi_url";

    /**
     * validate() needs every key in this list, except cd_text when the countdown is off.
     */
    private static final String [] REQUIRED_PARAMS = {
            CONFIG_KEY_REQ_DL_URL,
            CONFIG_KEY_REQ_CK_URL,
            CONFIG_KEY_REQ_CN_URL,
            CONFIG_KEY_REQ_EC_SLCB,
            CONFIG_KEY_REQ_EC_TO,
            CONFIG_KEY_REQ_EC_URL,
            CONFIG_KEY_REQ_EC_CK_URL,
            CONFIG_KEY_REQ_APP_ID,
            CONFIG_KEY_REQ_COMPL_TIME_SECS,
            CONFIG_KEY_REQ_EXIT_DELAY_SECS,
            CONFIG_KEY_REQ_USE_CD,
            CONFIG_KEY_REQ_CD_TEXT,
            CONFIG_KEY_REQ_TC,
            CONFIG_KEY_REQ_EXP_SECS,
            CONFIG_KEY_REQ_OID
    };

    private static final String [] OPTIONAL_PARAMS = {
        CONFIG_KEY_OPT_IS_AVAILABLE,
        CONFIG_KEY_OPT_TOI_URL,
        CONFIG_KEY_OPT_DURATION_SECS
    };

    /**
     * Config is valid if all mandatory keys are present.
     */
    public boolean validate() {
        for (String requiredParam : REQUIRED_PARAMS) {
            if (!this.node.contains(requiredParam)) {
                // cd_text is mandatory only if use_cd != 0
                if (CONFIG_KEY_REQ_CD_TEXT.equals(requiredParam) && !getUseCountdownFlag()) {
                    continue;
                }

                return false;
            }
        }

        return true;
    }

    // <editor-fold desc="Common getters">

    private Integer getInt(String key, Integer defaultValue) {
        // Numbers may arrive as JSON numbers or as strings, e.g. "15" becomes 15. A non-numeric
        // string throws NumberFormatException from parseInt.
        Integer value = this.node.getInteger(key, null);

        // If null the integer could be stored as string. Lets try parsing it again.
        if (value == null) {
            String valueInString = this.node.getString(key, null);

            if (valueInString != null) {
                value = Integer.parseInt(valueInString);
            }
        }

        // If still null, move to reasonable default.
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    private Boolean getBoolean(String key, Boolean defaultValue) {
        return Utils.parseBooleanKey(this.node, key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return this.node.getString(key, defaultValue);
    }

    // </editor-fold>

    // <editor-fold desc="Simple getters deserialized from config. May return null.">

    /**
     * Video download url.
     */
    public String getVideoUrl() {
        // A missing key yields the empty-string default given here.
        return getString(CONFIG_KEY_REQ_DL_URL, "");
    }

    /**
     * App id.
     */
    public String getAppId() {
        return getString(CONFIG_KEY_REQ_APP_ID, "");
    }

    /**
     * Get EC url for specific video.
     */
    public String getEcUrl (String videoPlacementId) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_EC_URL, ""), videoPlacementId);
    }

    /**
     * Get delay in seconds.
     */
    public int getExitDelaySecs() {
        // -1 is returned when the key is absent, which lets callers tell "missing" from a real
        // delay.
        return getInt(CONFIG_KEY_REQ_EXIT_DELAY_SECS, -1);
    }

    /**
     * Get terms and conditions value.
     */
    public String getTc() {
        return getString(CONFIG_KEY_REQ_TC, "");
    }

    /**
     * Get EC CK url for specific video.
     */
    public String getEcCkUrl(String videoPlacementId) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_EC_CK_URL, ""), videoPlacementId);
    }

    /**
     * Get TOI url for specific video.
     */
    public String getToiUrl(String videoPlacementId) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_OPT_TOI_URL, ""), videoPlacementId);
    }

    /**
     * Click url for specific video.
     */
    public String getCkUrl(String videoPlacementId) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_CK_URL, ""), videoPlacementId);
    }

    /**
     * Returns completion time in seconds.
     */
    public int getCompletionTimeSecs() {
        return getInt(CONFIG_KEY_REQ_COMPL_TIME_SECS, -1);
    }

    /**
     * Returns flag telling whether countdown will be shown.
     */
    public boolean getUseCountdownFlag() {
        return getBoolean(CONFIG_KEY_REQ_USE_CD, true);
    }

    /**
     * Conversion url.
     */
    public String getCnUrl (String videoPlacementId) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_CN_URL, ""), videoPlacementId);
    }

    /**
     * Countdown text.
     */
    public String getCdText() {
        return getString(CONFIG_KEY_REQ_CD_TEXT, "");
    }

    /**
     * Duration in seconds.
     */
    public int getDurationSecs() {
        return getInt(CONFIG_KEY_OPT_DURATION_SECS, -1);
    }

    /**
     * Flag stating whether current config is usable.
     */
    public Boolean getIsAvailable(Boolean isConfigReady) {
        // An absent is_available flag counts as available.
        return isConfigReady && getBoolean(CONFIG_KEY_OPT_IS_AVAILABLE, true) && validate();
    }

    /**
     * Get oid.
     */
    public String getOid() {
        return getString(CONFIG_KEY_REQ_OID, "");
    }

    // </editor-fold>

    /**
     * Creates a copy of this config filtered by its paths.
     */
    public OfferVideoDataConfig cloneConfig() {
        return new OfferVideoDataConfig(this.node.cloneFiltered(getPaths()));
    }

    /**
     * @category Internal Returns all data from this config as json string
     */
    public String toJSONString() {
        return this.node.toJSONString();
    }

    /**
     * Expiration in seconds, seven days by default.
     */
    public Integer getExpSecs() {
        // The default is 60 * 60 * 24 * 7 = 604800 seconds.
        return getInt(CONFIG_KEY_REQ_EXP_SECS, 60 * 60 * 24 * 7);
    }

    @Override
    public JSONObject getPaths() {
        // There is no path filter for this config.
        return null;
    }

    private static String replaceVicPlaceholder(String urlTemplate, String videoPlacementId) {
        if ((null == urlTemplate) || (null == videoPlacementId)) {
            return urlTemplate;
        }

        // The placeholder is matched in its percent-encoded form (%25 encodes '%') and replaced
        // with the placement id. A null template or id returns the template unchanged.
        return urlTemplate.replace("%25vic%25", videoPlacementId);
    }
}
