/*
 * Keeps one static command queue for the bike link: the public methods append code strings or a
 * SendValuesStructure, and a Timer takes one entry per tick and hands its packet to
 * BikePlusModel.mService.sendBT. Nothing is sent until enableCommunication(true); entries queued
 * before then wait. All state is static, so every caller shares one queue.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.SendValuesStructure;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queues the commands for the bike and, while communication is enabled, sends the head of the
 * queue about every 100 ms as one 41-byte packet: '#', the two-letter code, its ASCII payload and
 * zero bytes up to 41.
 */
public class Commander {

    /**
     * Public and writable; GenericBluetoothBroadcastReceiver compares disconnected devices against
     * it.
     */
    public static String MAC_ADDRESS = "";

    private static final int PACKET_LENGTH = 41;
    private static final int MILLIS_BETWEEN_COMMANDS = 100;

    // Each entry is the code with its payload, or a SendValuesStructure for VA
    private static final LinkedList<Object> queue = new LinkedList<Object>();
    private static Timer sender = null;
    /**
     * -1 until requestBikeLock is first called.
     */
    private static int lastValueOfMinutesToLock = -1;

    public static synchronized void enableCommunication(boolean enable) {
        if (enable && sender == null) {
            // A cancelled Timer cannot be scheduled again, so a new one is made on each enable and
            // the field is nulled on disable; a repeated enable or disable does nothing, and
            // disabling keeps the queued entries.
            sender = new Timer();
            // The first send runs at once; schedule then waits 100 ms after each run, so the ticks
            // are fixed-delay and can drift.
            sender.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendHeadOfQueue();
                }
            }, 0, MILLIS_BETWEEN_COMMANDS);
        } else if (!enable && sender != null) {
            sender.cancel();
            sender = null;
        }
    }

    public static void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    private static void sendHeadOfQueue() {
        Object command;
        synchronized (queue) {
            // With no service the entry stays queued for a later tick.
            if (BikePlusModel.mService == null || queue.isEmpty()) {
                return;
            }
            command = queue.poll();
        }
        // Sent outside the lock, so a slow sendBT does not hold up callers that enqueue.
        BikePlusModel.mService.sendBT(packetOf(command));
    }

    static byte[] packetOf(Object command) {
        String text;
        if (command instanceof SendValuesStructure) {
            SendValuesStructure structure = (SendValuesStructure) command;
            // For type 1 and values {10, 255}, the text is "VA01" + "00A" + "0FF".
            StringBuilder builder = new StringBuilder(String.format("VA%02X", structure.getType()));
            for (int value : structure.getValues()) {
                builder.append(String.format("%03X", value));
            }
            text = builder.toString();
        } else {
            text = (String) command;
        }
        // getBytes uses the default charset; copyOf pads with zero bytes up to 41 and cuts
        // anything longer, so "#AL" becomes 3 bytes and 38 zeros.
        return Arrays.copyOf(("#" + text).getBytes(), PACKET_LENGTH);
    }

    private static void enqueue(Object command) {
        synchronized (queue) {
            queue.add(command);
        }
    }

    public static void sayAppAlive() {
        enqueue("AL");
    }

    public static void registerPin(String pin) {
        enqueue("RP" + pin);
    }

    public static void registerBikeName(String name) {
        enqueue("RN" + name);
    }

    public static void sendPinForAuthentication(String pin) {
        enqueue("AU" + pin);
    }

    public static void tellsTheBikeThatIsServerRegistered() {
        enqueue("SR");
    }

    public static void requestBikeLock(int minutes) {
        lastValueOfMinutesToLock = minutes;
        // Four hex digits: 90 minutes goes out as "LR005A".
        enqueue(String.format("LR%04X", minutes));
    }

    public static int getLastValueOfMinutesToLock() {
        return lastValueOfMinutesToLock;
    }

    public static void lockBike() {
        enqueue("LK");
    }

    public static void unlockBike() {
        enqueue("UL");
    }

    public static void exitServiceFromLock() {
        enqueue("XL");
    }

    public static void changeBikeMode(int mode) {
        // No padding: mode 10 goes out as "MDA".
        enqueue(String.format("MD%X", mode));
    }

    public static void enterService() {
        enqueue("SV");
    }

    public static void enterNormalMode() {
        enqueue("NM");
    }

    public static void sendValuesEffective(int type, int[] values) {
        enqueue(new SendValuesStructure(type, values));
    }

    public static void factoryReset() {
        enqueue("FR");
    }
}
