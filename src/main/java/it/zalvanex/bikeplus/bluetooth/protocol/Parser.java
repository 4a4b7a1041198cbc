/*
 * Checks a status frame, cuts it at fixed offsets into hex fields, scales speed and distances by a
 * tenth and hands everything to DataModel.instance().setData in a single call.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import com.pelvano.utilities.MathUtils;

import it.zalvanex.bikeplus.bluetooth.utils.CRCUtils;
import it.zalvanex.bikeplus.model.DataModel;

/**
 * Reads one 57-character status frame of the bike into DataModel. Numbers are upper-case hex, the
 * signed ones two's complement of their width; a frame whose CRC fails is dropped.
 */
public class Parser {

    private static final int FRAME_LENGTH = 57;
    private static final int CRC_INDEX = 56;

    public void parseMessages(String frame) {
        // Length is checked first, so charAt and every substring below stay in range; longer
        // frames are accepted.
        if (frame.length() < FRAME_LENGTH || frame.charAt(0) != '$' || !CRCUtils.checkCRC(frame, CRC_INDEX)) {
            return;
        }
        int soc = hex(frame, 1, 3);
        int slope = MathUtils.convertNegativeNumber(frame.substring(3, 5));
        // Four digits in tenths: "01A4" is 420, so 42.0.
        float speed = hex(frame, 5, 9) / 10f;
        float partialKm = hex(frame, 9, 13) / 10f;
        int cyclistPower = hex(frame, 13, 17);
        int motorPower = MathUtils.convertNegativeNumber(frame.substring(17, 21));
        int temperature = MathUtils.convertNegativeNumber(frame.substring(21, 23));
        float totalKm = hex(frame, 23, 29) / 10f;
        int mode = hex(frame, 29, 30);
        int commandFeedback1 = hex(frame, 30, 34);
        // Five digits, unlike its neighbours.
        int commandFeedback2 = hex(frame, 34, 39);
        int commandFeedback3 = hex(frame, 39, 41);
        // Characters 41 to 48 are passed on as text; of these, only 41 to 46 are decoded into
        // fault bits.
        String faultsString = frame.substring(41, 49);
        boolean[] faults1 = bits(hex(frame, 41, 45), 16);
        boolean[] faults2 = bits(hex(frame, 45, 47), 8);

        // The arguments follow setData's parameter order, not the frame's: commandFeedback1 comes
        // before the fault arrays and the other two feedbacks after them.
        DataModel.instance().setData(soc, slope, speed, partialKm, cyclistPower, motorPower, temperature, totalKm, mode,
                commandFeedback1, faults1, faults2, commandFeedback2, commandFeedback3, faultsString);
    }

    private static int hex(String frame, int start, int end) {
        // A non-hex character makes parseInt throw NumberFormatException, which leaves
        // parseMessages before setData is called.
        return Integer.parseInt(frame.substring(start, end), 16);
    }

    private static boolean[] bits(int value, int count) {
        boolean[] result = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Least significant bit first: "0005" gives true at indexes 0 and 2.
            result[i] = ((value >> i) & 1) == 1;
        }
        return result;
    }
}
