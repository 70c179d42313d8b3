package com.obrorio.android.state;

import com.obrorio.android.State;
import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class used for communication with backend.
 */
public class StateExtendedParamsConfig extends ComponentConfig {
    // Names of the fields inside the config
    private static final String CONFIG_KEY_AGE = "age";
    private static final String CONFIG_KEY_GENDER = "gender";
    private static final String CONFIG_KEY_PAYER_PROFILE = "payer_profile";
    private static final String CONFIG_KEY_LEVEL = "level";
    private static final String CONFIG_KEY_BALANCE = "balance";
    private static final String CONFIG_USER_CREATION_TIME = "user_creation_time";
    private static final String CONFIG_VISIT_TIMESTAMPS = "visit_timestamps";
    private static final String CONFIG_VISIT_LENGTHS = "visit_lengths";

    /**
     * The visit histories keep only the five newest entries. Older ones drop off the front.
     */
    private static final int MAX_TIMESTAMPS = 5;
    private static final int MAX_LENGTHS = 5;

    /**
     * @internal
     * Entry points to different paths in the config
     */
    public static final JSONObject PATHS;
    static {
        // Each key names a field this config owns, and the empty object marks it as a path entry.
        // A new field needs an entry here, or isAffected and cloneConfig will not see it.
        PATHS = new JSONObject();

        try {
            PATHS.put(CONFIG_KEY_AGE, new JSONObject());
            PATHS.put(CONFIG_KEY_GENDER, new JSONObject());
            PATHS.put(CONFIG_KEY_PAYER_PROFILE, new JSONObject());
            PATHS.put(CONFIG_KEY_LEVEL, new JSONObject());
            PATHS.put(CONFIG_KEY_BALANCE, new JSONObject());
            PATHS.put(CONFIG_USER_CREATION_TIME, new JSONObject());
            PATHS.put(CONFIG_VISIT_TIMESTAMPS, new JSONObject());
            PATHS.put(CONFIG_VISIT_LENGTHS, new JSONObject());
        } catch (JSONException e) {
            // put only rejects a null name, which these constant keys never are. The exception is
            // rethrown unchecked so class loading fails loudly.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tells whether either of the configs contains any of the paths.
     */
    public static boolean isAffected(JSONObject oldConfig, JSONObject newConfig) {
        // A key present in either config counts, even if its value is identical in both.
        Iterator<String> it = PATHS.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (oldConfig.has(key) || newConfig.has(key))
                return true;
        }
        return false;
    }

    /**
     * @internal
     * @nodoc
     *
     * Constructor that builds instance from JsonInterface.
     */
    public StateExtendedParamsConfig(JsonInterface ji) {
        super(ji);
    }

    /**
     * Retrieves user's age.
     */
    public synchronized Integer getAge() {
        return node.getInteger(CONFIG_KEY_AGE, null);
    }

    /**
     * Sets age for the user of this {@link State} instance.
     */
    public synchronized void setAge(int age) {
        node.setInteger(CONFIG_KEY_AGE, age);
    }

    /**
     * Retrieves user's gender.
     */
    public synchronized State.Gender getGender() {
        // A missing gender reads as UNKNOWN through its config char. A stored empty string would
        // make charAt(0) throw StringIndexOutOfBoundsException.
        String defaultCode = String.valueOf(State.Gender.UNKNOWN.getConfigChar());
        return State.Gender.resolve(node.getString(CONFIG_KEY_GENDER, defaultCode).charAt(0));
    }

    /**
     * Sets gender for the user of this {@link State} instance.
     */
    public synchronized void setGender(State.Gender gender) {
        node.setString(CONFIG_KEY_GENDER, String.valueOf(gender.getConfigChar()));
    }

    /**
     * Retrieves user's Payer Profile.
     */
    public synchronized State.PayerProfile getPayerProfile() {
        return State.PayerProfile.resolveByValue(node.getString(CONFIG_KEY_PAYER_PROFILE, State.PayerProfile.UNKNOWN.getValue()));
    }

    /**
     * Sets Payer Profile for the user of this {@link State} instance.
     */
    public synchronized void setPayerProfile(State.PayerProfile payerProfile) {
        node.setString(CONFIG_KEY_PAYER_PROFILE, String.valueOf(payerProfile.getValue()));
    }

    /**
     * Retrieves user's level.
     */
    public synchronized Integer getLevel() {
        return node.getInteger(CONFIG_KEY_LEVEL, null);
    }

    /**
     * Sets level for the user of this {@link State} instance.
     */
    public synchronized void setLevel(int level) {
        node.setInteger(CONFIG_KEY_LEVEL, level);
    }

    /**
     * Gets currencies that app managed by this {@link State} instance knows about.
     */
    public synchronized Set<String> getBalanceCurrencies() {
        // Balances are a nested object keyed by currency. A missing balance node reads as an empty
        // object.
        return node.getJson(CONFIG_KEY_BALANCE, "{}").getKeys();
    }

    /**
     * Gets a JSON representation of all balances.
     */
    public synchronized String getBalancesAsJsonString() {
        return node.getJson(CONFIG_KEY_BALANCE, "{}").toJSONObject().toString();
    }

    /**
     * Retrieves user's balance.
     */
    public synchronized int getBalance(String currency) {
        // An unknown currency reads as 0.
        return node.getJson(CONFIG_KEY_BALANCE, "{}").getInteger(currency, 0);
    }

    /**
     * Sets balance for the specific app managed by the {@link State} instance.
     */
    public synchronized void setBalance(String currency, int balance) {
        node.getJson(CONFIG_KEY_BALANCE, "{}").setInteger(currency, balance);
    }

    /**
     * User creation timestamp in milliseconds.
     * Null value means that it has not been set yet.
     */
    public Long getUserCreationTime() {
        // Unlike the other accessors this is not synchronized. HeartBeat calls it only on the
        // ObrorioThread.
        return node.getLong(CONFIG_USER_CREATION_TIME, null);
    }

    /**
     * Sets user creation timestamp in milliseconds.
     */
    public void setUserCreationTime(long timestamp) {
        node.setLong(CONFIG_USER_CREATION_TIME, timestamp);
    }

    /**
     * Obtains last visits timestamps in milliseconds.
     */
    public Long[] getVisitTimestamps() {
        return node.getArray(CONFIG_VISIT_TIMESTAMPS, new Long [] { }, Long.class);
    }

    /**
     * Adds visit timestamp in milliseconds.
     */
    public void addVisitTimestamp(long timestamp) {
        // Worked example: stored [t1..t5] plus t6 gives length 6 > 5, so [t2..t6] is kept.
        Long list[] = getVisitTimestamps();
        Long newlist[] = Arrays.copyOf(list, list.length + 1);
        newlist[list.length] = Long.valueOf(timestamp);
        Long valuesToSet[] = (newlist.length > MAX_TIMESTAMPS)
                ? Arrays.copyOfRange(newlist, newlist.length - MAX_TIMESTAMPS, newlist.length)
                : newlist;

        node.setArray(CONFIG_VISIT_TIMESTAMPS, valuesToSet);
    }

    /**
     * Obtains last visits lengths in milliseconds.
     */
    public Integer[] getVisitLengths() {
        return node.getArray(CONFIG_VISIT_LENGTHS, new Integer [] { }, Integer.class);
    }

    /**
     * Adds visit length in milliseconds.
     */
    public void addVisitLength(int length) {
        // Trimmed the same way as the timestamps. HeartBeat adds one of each per closed session,
        // so index i of both arrays describes the same visit.
        Integer list[] = getVisitLengths();
        Integer newlist[] = Arrays.copyOf(list, list.length + 1);
        newlist[list.length] = Integer.valueOf(length);
        Integer valuesToSet[] = (newlist.length > MAX_LENGTHS)
                ? Arrays.copyOfRange(newlist, newlist.length - MAX_LENGTHS, newlist.length)
                : newlist;

        node.setArray(CONFIG_VISIT_LENGTHS, valuesToSet);
    }

    /**
     * @internal
     */
    @Override
    public JSONObject getPaths() {
        return PATHS;
    }

    /**
     * @category Internal
     * Create a copy of this object, filtered by the paths of this config.
     * Do not discard the return value, as this does not mutate the original object!
     * @return Clone of this object.
     */
    public StateExtendedParamsConfig cloneConfig() {
        return new StateExtendedParamsConfig(this.node.cloneFiltered(getPaths()));
    }
}
