/*
 * Interprets a hex string as a signed two's-complement number, four bits per digit.
 */
package it.pelvano.utilities;

public class MathUtils {

    // MATH CONSTANTS
    public static final float KILOMETERS_TO_MILES_FACTOR = 0.621F;

    public static int convertNegativeNumber(String data) {
        long res = Long.parseLong(data, 16);

        // A top digit of 8 or more means negative: "FF" parses to 255, then becomes -(256 - 255) =
        // -1.
        if (Integer.parseInt(data.substring(0, 1), 16) >= 8) {
            res = -((long) Math.pow(2, data.length() * 4) - res);
        }
        return (int) res;
    }
}
