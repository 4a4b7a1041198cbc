package com.pelvano.utilities;

public class MathUtils {

    public static final float KILOMETERS_TO_MILES_FACTOR = 0.621f;

    /**
     * @param data hex string number
     * @return signed decimal value of the hex string (two's complement)
     */
    public static int convertNegativeNumber(String data) {
        long res = Long.parseLong(data, 16);
        // Example: "FF" parses to 255 and its first digit F is at least 8, so 255 - 2^8 = -1. "7F"
        // stays 127.
        if (Integer.parseInt(data.substring(0, 1), 16) >= 8) {
            res = -((long) Math.pow(2, data.length() * 4) - res);
        }
        return (int) res;
    }

}
