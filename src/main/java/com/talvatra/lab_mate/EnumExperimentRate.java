/*
 * Maps sampling-rate constants to display labels and back, and maps integer codes to constants by
 * their declaration position.
 */
package com.talvatra.lab_mate;

import java.util.HashMap;

public enum EnumExperimentRate {
    RATE_CODE_MANUAL("RATE_CODE_MANUAL"),
    RATE_CODE_EVERY_1_HOUR("Every 1 hour"),
    RATE_CODE_EVERY_30_MINUTES("Every 30 min"),
    RATE_CODE_EVERY_10_MINUTES("Every 10 min"),
    RATE_CODE_EVERY_1_MINUTE("Every 1 min"),
    RATE_CODE_EVERY_10_SECONDS("Every 10 sec"),
    RATE_CODE_EVERY_1_SECOND("Every 1 sec"),
    RATE_CODE_10_PER_SECOND("10 samples/sec"),
    RATE_CODE_25_PER_SECOND("25 samples/sec"),
    RATE_CODE_50_PER_SECOND("50 samples/sec"),
    RATE_CODE_100_PER_SECOND("100 samples/sec"),
    RATE_CODE_500_PER_SECOND("500 samples/sec"),
    RATE_CODE_1000_PER_SECOND("1,000 samples/sec"),
    RATE_CODE_10000_PER_SECOND("10,000 samples/sec"),
    RATE_CODE_50000_PER_SECOND("50,000 samples/sec"),
    RATE_CODE_100000_PER_SECOND("100,000 samples/sec"),
    RATE_CODE_MAX_RATE("RATE_CODE_MAX_RATE"),
    RATE_CODE_EVERY_6_MINUTES("Every 6 min"),
    RATE_CODE_EVERY_6_SECONDS("Every 6 sec");

    private final String value;
    /**
     * Keyed by ordinal, so the integer code for toEnum is the declaration position; inserting or
     * reordering constants shifts every later code.
     */
    private static final HashMap<Integer, EnumExperimentRate> map_rateToEnum = new HashMap<>();

    static {
        for (EnumExperimentRate i : values()) {
            map_rateToEnum.put(i.ordinal(), i);
        }
    }

    private EnumExperimentRate(String v) {value = v;}

    /**
     * Searches linearly on the label that toString returns, so fromValue(r.toString()) gives r
     * back; null or an unmatched label such as "Every 2 min" throws.
     */
    public static EnumExperimentRate fromValue(String v) throws IllegalArgumentException {
        if (v != null) {
            for (EnumExperimentRate i : values()) {
                if (i.value.equals(v)) {
                    return i;
                }
            }
        }

        throw new IllegalArgumentException("Invalid rate: " + v);
    }

    @Override
    public String toString() {return value;}

    /**
     * Codes 0 to 18 cover the 19 constants, so 4 gives RATE_CODE_EVERY_1_MINUTE; a negative or
     * larger code falls back to RATE_CODE_MANUAL instead of failing.
     */
    public static EnumExperimentRate toEnum(int selectedRate) {

        EnumExperimentRate result = map_rateToEnum.get(selectedRate);

        if (result == null) {
            result = EnumExperimentRate.RATE_CODE_MANUAL;
        }

        return result;
    }
}
