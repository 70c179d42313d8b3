package com.obrorio.android;

/**
 * User state values kept in the config and sent in URLs.
 */
public class State {

    /**
     * A gender has one code in the config and one in URLs.
     */
    public enum Gender {
        MALE('m', 'm'), FEMALE('f', 'f'), UNKNOWN('u', 'u');

        private final char configChar;
        private final char urlChar;

        Gender(char configChar, char urlChar) {
            this.configChar = configChar;
            this.urlChar = urlChar;
        }

        public char getConfigChar() {
            return configChar;
        }

        public char getUrlChar() {
            return urlChar;
        }

        /**
         * An unknown code gives UNKNOWN, never null.
         */
        public static Gender resolve(char configChar) {
            for (Gender gender : values()) {
                if (gender.configChar == configChar) {
                    return gender;
                }
            }
            return UNKNOWN;
        }
    }

    public enum PayerProfile {
        UNKNOWN("unknown"), NON_PAYER("non_payer"), PAYER("payer");

        private final String value;

        PayerProfile(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * An unknown value gives UNKNOWN, never null.
         */
        public static PayerProfile resolveByValue(String value) {
            for (PayerProfile profile : values()) {
                if (profile.value.equals(value)) {
                    return profile;
                }
            }
            return UNKNOWN;
        }
    }
}
