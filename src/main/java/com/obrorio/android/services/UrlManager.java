/*
 * Builds request URLs from a URL template and a lazily built map of named parameter values. The
 * map is assembled from the basic and extended state configs, system info, issued reward
 * completion ids and loaded video offer ids. setConfig and setRewardEventConfig discard the map so
 * the next buildUrl rebuilds it, and setSystemInfo rebuilds it at once. buildUrl first fills
 * %name% placeholders in the template from the map, then appends query parameters chosen by the
 * config's UrlInfo entries. Every built URL is also recorded in a static set shared by all
 * instances.
 */
package com.obrorio.android.services;

import android.net.Uri;

import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UrlManager {
    private StateBasicConfig basicConfig;

    private StateCustomParamsConfig customParamsConfig;

    private StateExtendedParamsConfig extendedParamsConfig;

    private SystemInfo systemInfo;

    private RewardEventConfig rewardEventConfig;

    private VideoDataProvider videoDataProvider;

    /**
     * Cached parameter values keyed by query name; null means stale, and buildUrl regenerates the
     * map before use.
     */
    Map<String, String> params;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    public interface VideoDataProvider {
        public Set<String> getLoadedVideoOfferIds();
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void setConfig(StateBasicConfig basicConfigIn,
                          StateCustomParamsConfig customParamsConfigIn,
                          StateExtendedParamsConfig extendedParamsConfigIn) {
        getObrorioThread().check();

        this.basicConfig = basicConfigIn;
        this.customParamsConfig = customParamsConfigIn;
        this.extendedParamsConfig = extendedParamsConfigIn;
        params = null;
    }

    public void setRewardEventConfig(RewardEventConfig rewardEventConfigIn) {
        getObrorioThread().check();
        this.rewardEventConfig = rewardEventConfigIn;
        params = null;
    }

    /**
     * Unlike the config setters, this leaves the cached params in place, so loaded_vts picks up
     * the provider only when params are next regenerated.
     */
    public void setVideoDataProvider(VideoDataProvider videoDataProvider) {
        this.videoDataProvider = videoDataProvider;
    }

    /**
     * Rebuilds the map from scratch, so a key from an earlier build disappears when its source is
     * now null. A missing basic, extended or reward config is only logged, and its keys are left
     * out.
     */
    private void regenerateParams() {
        getObrorioThread().check();

        // Applies to all tp urls
        params = new HashMap<String, String>();
        params.put("tp_base_page", "1");

        if (systemInfo != null) {
            regenerateSystemInfoParams();
        }

        if (basicConfig == null) {
            logger.w("no basic config was provided");
        } else {
            params.put("app_id", basicConfig.getAppKey());
            params.put("sid", basicConfig.getSid());
        }

        if (extendedParamsConfig == null) {
            logger.w("no extended params config was provided");
        } else {
            regenerateExtendedStateConfigParams();
        }

        if (rewardEventConfig != null) {
            final Set<Long> completionIds = rewardEventConfig.getIssuedCompletionIds();
            // Joins the non-null ids as a JSON-style list in the set's iteration order: {5, null,
            // 7} gives "[5,7]" and an empty set gives "[]". The length check against 1 skips the
            // comma before the first id.
            final StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (Long id : completionIds) {
                if (id == null) {
                    continue;
                }
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(id);
            }
            sb.append("]");
            params.put("completion_ids", sb.toString());
        } else {
            logger.w("no reward event config was provided");
        }

        if (videoDataProvider != null) {
            regenerateVideoParams();
        }
    }

    private void regenerateExtendedStateConfigParams() {
        getObrorioThread().check();

        // Gender and payer profile are always written; age, level, creation time and the visit
        // arrays only when present, and balance only when the balance currencies are non-empty.
        params.put("tp_gender", String.valueOf(extendedParamsConfig.getGender().getUrlChar()));

        Integer age = extendedParamsConfig.getAge();
        if (age != null) {
            params.put("tp_age", String.valueOf(age));
        }

        Integer level = extendedParamsConfig.getLevel();
        if (level != null) {
            params.put("current_level", String.valueOf(level));
        }

        params.put("payer_profile", extendedParamsConfig.getPayerProfile().getValue());

        if (extendedParamsConfig.getBalanceCurrencies().size() > 0) {
            params.put("balance", extendedParamsConfig.getBalancesAsJsonString());
        }

        Long userCreationTime = extendedParamsConfig.getUserCreationTime();
        if (userCreationTime != null) {
            params.put("user_creation_timestamp", String.valueOf(userCreationTime));
        }

        Long[] visitTimestamps = extendedParamsConfig.getVisitTimestamps();
        if (visitTimestamps != null && visitTimestamps.length > 0) {
            params.put("visit_timestamps", arrayToStringReversed(visitTimestamps));
        }

        Integer[] visitLengths = extendedParamsConfig.getVisitLengths();
        if (visitLengths != null && visitLengths.length > 0) {
            params.put("visit_lengths", arrayToStringReversed(visitLengths));
        }
    }

    private void regenerateVideoParams() {
        getObrorioThread().check();

        // Offer ids are joined with '-', so {a, b} gives "a-b". An empty set gives an empty
        // string, which buildUrl still sends as "loaded_vts=".
        final Set<String> videoOfferIds = videoDataProvider.getLoadedVideoOfferIds();
        StringBuilder strBuilder = new StringBuilder();
        for (String offerId : videoOfferIds) {
            if (strBuilder.length() > 0) {
                strBuilder.append("-");
            }
            strBuilder.append(offerId);
        }
        params.put("loaded_vts", strBuilder.toString());
    }

    /**
     * Each element after the first is prepended together with a comma, so the output is reversed:
     * [1, 2, 3] goes "1", then "2,1", then "3,2,1".
     */
    private <T> String arrayToStringReversed(T[] array) {
        StringBuilder sb = new StringBuilder();
        for (T element : array) {
            if (sb.length() == 0) {
                sb.append(element);
            } else {
                sb.insert(0, ",");
                sb.insert(0, element);
            }
        }

        return sb.toString();
    }

    /**
     * Scans for pairs of placeholderChar and replaces the enclosed name with its map value; with
     * '%' and {x=1}, "a%x%b" becomes "a1b". A name not in the map keeps its delimiters, so "%y%"
     * stays as is. A lone delimiter with no closing partner is copied along with the rest of the
     * string.
     */
    public static String replaceAllPlaceholdersInStr(String str, Map<String, String> replaceMap, char placeholderChar) {
        StringBuffer sb = new StringBuffer();
        int offset = 0;
        while(offset < str.length()) {
            int start = str.indexOf(placeholderChar, offset);
            if(start == -1) {
                sb.append(str.substring(offset));
                break;
            }
            sb.append(str.substring(offset, start));
            int end = str.indexOf(placeholderChar, start + 1);
            if(end == -1) {
                sb.append(str.substring(start));
                break;
            }
            String varName = str.substring(start+1, end);
            String value = replaceMap.get(varName);
            if(value == null) {
                //don't replace
                sb.append(str.substring(start, end+1));
            }else {
                sb.append(value);
            }
            // Scanning resumes after the closing delimiter, so a replaced value is never scanned
            // again for placeholders.
            offset = end+1;
        }
        return sb.toString();
    }

    private void regenerateSystemInfoParams() {
        // Numbers are stored as strings; a null gaid is stored as null and later treated as
        // absent.
        params.put("sdkver", systemInfo.getSdkVersion());
        params.put("os", systemInfo.getOsType());
        params.put("os_version", systemInfo.getOsVersion());
        params.put("ua", systemInfo.getUserAgent());
        params.put("gaid", systemInfo.getGaid());
        params.put("gaid_en", systemInfo.isTrackingEnabled() ? "1" : "0");
        params.put("width", ""+systemInfo.getWidth());
        params.put("height", ""+systemInfo.getHeight());
        params.put("appver", systemInfo.getAppVer());
        params.put("appvercode", ""+systemInfo.getAppVerCode());
    }

    public String buildUrl(UrlConfig config) {
        getObrorioThread().check();

        logger.d("buildUrl");

        // Rebuilding here also drops the ts value left by the previous call until it is set again
        // below.
        if (params == null) {
            regenerateParams();
        }

        String urlStr = config.getUrl();

        logger.v("urlStr", urlStr);
        urlStr = replaceAllPlaceholdersInStr(urlStr, params, '%');
        logger.v("urlStr(replaced)", urlStr);

        // Template query text after the first '?' is kept, and the parameters below are appended
        // after it with '&'.
        Url url = new Url(urlStr);

        UrlConfig.UrlInfo[] urlInfo = config.getUrlInfo();
        // The timestamp, in Unix seconds, is refreshed on every call and stored in the shared map
        // before the entries are processed, so the Timestamp entry gets the current time.
        params.put("ts", "" + Utils.getUnixTimestampSecs());
        // Entries are handled in the config's order, and each adds its keys in the listed order.
        // Keys missing from the map are skipped, so an entry can add nothing, and an entry listed
        // twice adds its parameters twice.
        for (UrlConfig.UrlInfo info : urlInfo) {
            logger.v("info", info.toString());
            switch (info) {
                case System:
                    populateUrlWithParams(url, params, new String[]{"sdkver",
                            "os", "os_version", "ua"});
                    break;
                case Os:
                    populateUrlWithParams(url, params, new String[]{"os"});
                    break;
                case OsVersion:
                    populateUrlWithParams(url, params, new String[]{"os_version"});
                    break;
                case SdkVersion:
                    populateUrlWithParams(url, params, new String[]{"sdkver"});
                    break;
                case UserAgent:
                    populateUrlWithParams(url, params, new String[]{"ua"});
                    break;
                case DeviceIds:
                    // gaid is optional param because it might be unknown
                    if (params.get("gaid") == null || "".equals(params.get("gaid"))) {
                        logger.w("gaid was not provided, skip");
                    } else {
                        populateUrlWithParams(url, params, new String[]{"gaid", "gaid_en"});
                    }
                    break;
                case Completions:
                    populateUrlWithParams(url, params, new String[]{"completion_ids"});
                    break;
                case Video:
                    populateUrlWithParams(url, params, new String[]{"loaded_vts"});
                    break;
                // Custom parameters come straight from the custom config rather than the cached
                // map, so they are current on every call; a null value is dropped by
                // addQueryParam.
                case CustomParams:
                    if (customParamsConfig == null) {
                        logger.e("state is not provided, skip");
                    } else {
                        final Set<String> customKeys = customParamsConfig.getCustomParamKeys();
                        for (String key : customKeys) {
                            String value = customParamsConfig.getCustomParam(key);
                            url.addQueryParam(key, value);
                        }
                    }
                    break;
                case ExtendedApi:
                    populateUrlWithParams(url, params,
                            new String[]{"tp_gender",
                                    "tp_age",
                                    "current_level",
                                    "payer_profile",
                                    "balance",
                                    "user_creation_timestamp",
                                    "visit_timestamps",
                                    "visit_lengths"
                            });
                    break;
                case Timestamp:
                    populateUrlWithParams(url, params, new String[]{"ts"});
                    break;
                case Base:
                    populateUrlWithParams(url, params, new String[]{"tp_base_page"});
                    break;
                case Display:
                    populateUrlWithParams(url, params, new String[]{"width", "height"});
                    break;
                case App:
                    populateUrlWithParams(url, params, new String[]{"app_id", "appver",
                            "appvercode"});
                    break;
                case AppVersion:
                    populateUrlWithParams(url, params, new String[]{"appver"});
                    break;
                case AppId:
                    populateUrlWithParams(url, params, new String[]{"app_id"});
                    break;
                // Sid and User both add the same sid parameter.
                case Sid:
                case User:
                    populateUrlWithParams(url, params, new String[]{"sid"});
                    break;
                default:
                    logger.e("Unknown url_info " + info + ", skip");
                    break;
            }
        }

        // The URL is recorded before it is returned, and the set keeps one copy of each distinct
        // string.
        urls.add(url.toString());
        return url.toString();
    }


    public static HashSet<String> urls = new HashSet<String>();

    /**
     * Returns a shallow copy, so callers can iterate or change it without touching the shared set.
     */
    public static HashSet<String> getUrlSet() {
        return (HashSet) urls.clone();
    }

    private void populateUrlWithParams(Url url, Map<String, String> params, String[] names) {
        populateUrlWithParams(url, params, names, true);
    }

    /**
     * A name missing from the map is skipped, with a verbose log when warnOnUnknownParams is set;
     * the three-argument overload always sets it.
     */
    private void populateUrlWithParams(Url url, Map<String, String> params, String[] names, boolean warnOnUnknownParams) {
        for (String paramName : names) {
            String val = params.get(paramName);
            if (val == null) {
                if (warnOnUnknownParams) {
                    logger.v("Unknown param " + paramName + ", skip");
                }
            } else {
                url.addQueryParam(paramName, val);
            }
        }
    }

    /**
     * There is no thread check here, but regenerateParams calls check(), so this must also run on
     * the ObrorioThread.
     */
    public void setSystemInfo(SystemInfo systemInfoIn) {
        this.systemInfo = systemInfoIn;
        regenerateParams();
    }

    /**
     * Holds the path and the query string separately so that any number of parameters can be
     * appended before toString joins them with '?'.
     */
    public static class Url {
        private final StringBuilder path = new StringBuilder();
        private final StringBuilder queryString = new StringBuilder();

        private Logger logger = Logger.getRootLogger().createChildLogger(this);

        public Url(String path) {
            if (path != null) {
                if (path.contains("?")) {
                    this.path.append(path.substring(0, path.indexOf('?')));
                    this.queryString.append(path.substring(path.indexOf('?') + 1));
                } else {
                    this.path.append(path);
                }
            }
        }

        public Url appendPath(String s, boolean encode) {
            this.path.append(encode ? getEncodedString(s) : s);
            return this;
        }

        public Url addQueryParam(String name, String value) {
            // A null value adds nothing, while an empty value gives "name=" because
            // getEncodedString returns an empty string.
            if (value == null) {
                return this;
            }
            final String encodedName = getEncodedString(name);
            final String encodedValue = getEncodedString(value);
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(encodedName)
                    .append('=')
                    .append(encodedValue);
            return this;
        }

        public Url addQueryParam(String name, long value) {
            return addQueryParam(name, String.valueOf(value));
        }

        public Url addQueryParam(String name, char value) {
            return addQueryParam(name, String.valueOf(value));
        }

        @Override
        public String toString() {
            final String url;
            // Without any query text the '?' is left off.
            if (queryString.length() > 0) {
                url = path.toString() + "?" + queryString.toString();
            } else {
                url = path.toString();
            }
            logger.v("URL", url);
            return url;
        }

        public static String getEncodedString(String input) {
            if (input == null || input.equals(""))
                return "";

            // Uri.encode leaves the characters ( ) ! ' * unescaped, so they are percent-encoded
            // here as well; null and empty input both give an empty string.
            return Uri.encode(input)
                    .replace("(", "%28")
                    .replace(")", "%29")
                    .replace("!", "%21")
                    .replace("'", "%27")
                    .replace("*", "%2A");
        }

        public static String getDecodedString(String input) {
            if (input == null || input.equals(""))
                return "";

            // null and empty input give an empty string instead of reaching Uri.decode.
            return Uri.decode(input);
        }
    }
}
