/*
 * Stand-in for the wheel itself, a device that cannot be had here. It keeps the wheel's state,
 * streams a 57-character status frame about every 200 ms over the Bluetooth link it is attached
 * to, reads the 41-byte command packets the app sends and answers each as the protocol says.
 * Tests set its state and read what it received.
 */
package stubs.bike;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BikeStandIn {

    /** Feedback 2 before any command has an answer: not 0, not a PIN. */
    public static final int NO_ANSWER = 0xFFFFF;
    private static final int FRAME_MILLIS = 200;
    private static final int PACKET_LENGTH = 41;

    // The wheel's state
    public volatile String pin = "";
    public volatile String name = "";
    public volatile boolean nameRegistered = false;
    public volatile boolean serverRegistered = false;
    public volatile int mode = 1;
    public volatile int soc = 80;
    public volatile int slope = 0;
    public volatile int speedTenths = 0;
    public volatile int partialKmTenths = 0;
    public volatile int totalKmTenths = 1234;
    public volatile int cyclistPower = 0;
    public volatile int motorPower = 0;
    public volatile int temperature = 25;
    public volatile int faults1 = 0;
    public volatile int faults2 = 0;
    public volatile int feedback1 = 0;
    public volatile int feedback2 = NO_ANSWER;
    public volatile int feedback3 = 0;
    public volatile int[] lastValues = null;
    public volatile int lastValuesType = -1;
    /** The code of a command the wheel receives but does not act on, as when it is too busy. */
    public volatile String unanswered = null;

    /** Every command received, as its code and payload ("AU1234"). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private volatile Link link = null;
    private int modeBeforeLock = 1;
    private final Runnable onLinkDropped;

    /** onLinkDropped runs when the wheel drops the link by itself, as after a factory reset. */
    public BikeStandIn(Runnable onLinkDropped) {
        this.onLinkDropped = onLinkDropped;
    }

    /** Starts talking over a new link, ending any earlier one. */
    public synchronized void attach(OutputStream toApp, InputStream fromApp) {
        detach();
        link = new Link(toApp, fromApp);
        link.start();
    }

    public synchronized void detach() {
        if (link != null) {
            link.running = false;
            link = null;
        }
    }

    public boolean isLinked() {
        return link != null;
    }

    /** Registered on the wheel with this PIN and name, and on the server. */
    public void register(String pin, String name) {
        this.pin = pin;
        this.name = name;
        nameRegistered = true;
        serverRegistered = true;
    }

    public boolean hasReceived(String command) {
        return received.contains(command);
    }

    public String frame() {
        int allFaults2 = (faults2 & ~3) | (nameRegistered ? 1 : 0) | (serverRegistered ? 2 : 0);
        String body = String.format("$%02X%02X%04X%04X%04X%04X%02X%06X%X%04X%05X%02X%04X%02X00000000*",
                soc, slope & 0xFF, speedTenths, partialKmTenths, cyclistPower, motorPower & 0xFFFF,
                temperature & 0xFF, totalKmTenths, mode, feedback1, feedback2, feedback3, faults1, allFaults2);
        int crc = 0;
        for (int i = 0; i < body.length() - 1; i++) {
            crc ^= body.charAt(i);
        }
        return body + (char) crc;
    }

    synchronized void answer(String command) {
        received.add(command);
        String code = command.length() >= 2 ? command.substring(0, 2) : command;
        String payload = command.substring(code.length());
        if (code.equals(unanswered)) {
            return;
        }
        switch (code) {
            case "RP":
                pin = payload;
                feedback2 = Integer.parseInt(payload);
                break;
            case "RN":
                name = payload;
                nameRegistered = true;
                feedback2 = 1;
                break;
            case "SR":
                serverRegistered = true;
                feedback2 = 0;
                break;
            case "AU":
                feedback2 = payload.equals(pin) ? 0 : 1;
                break;
            case "LR":
                feedback1 = Integer.parseInt(payload, 16);
                break;
            case "LK":
                if (mode != 9) {
                    modeBeforeLock = mode;
                }
                mode = 9;
                break;
            case "UL":
                mode = modeBeforeLock;
                break;
            case "XL":
                feedback1 = 0;
                break;
            case "MD":
                mode = Integer.parseInt(payload, 16);
                break;
            case "SV":
                feedback3 = 21;
                break;
            case "NM":
                feedback3 = 0;
                break;
            case "VA":
                lastValuesType = Integer.parseInt(payload.substring(0, 2), 16);
                int[] values = new int[(payload.length() - 2) / 3];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.parseInt(payload.substring(2 + 3 * i, 5 + 3 * i), 16);
                }
                lastValues = values;
                feedback3 = 0;
                break;
            case "FR":
                pin = "";
                name = "";
                nameRegistered = false;
                serverRegistered = false;
                feedback2 = NO_ANSWER;
                detach();
                onLinkDropped.run();
                break;
            default:
                break;
        }
    }

    /** One link: a thread that streams frames, and one that reads the commands. */
    private class Link extends Thread {
        volatile boolean running = true;
        private final OutputStream toApp;
        private final InputStream fromApp;

        Link(OutputStream toApp, InputStream fromApp) {
            super("bike-frames");
            setDaemon(true);
            this.toApp = toApp;
            this.fromApp = fromApp;
        }

        @Override
        public void run() {
            Thread reader = new Thread("bike-commands") {
                @Override
                public void run() {
                    readCommands();
                }
            };
            reader.setDaemon(true);
            reader.start();
            try {
                while (running) {
                    toApp.write(frame().getBytes("US-ASCII"));
                    toApp.flush();
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (Exception e) {
                running = false;
            }
        }

        private void readCommands() {
            byte[] packet = new byte[PACKET_LENGTH];
            try {
                while (running) {
                    int read = 0;
                    while (read < PACKET_LENGTH) {
                        int n = fromApp.read(packet, read, PACKET_LENGTH - read);
                        if (n < 0) {
                            running = false;
                            return;
                        }
                        read += n;
                    }
                    int end = 0;
                    while (end < PACKET_LENGTH && packet[end] != 0) {
                        end++;
                    }
                    if (running && packet[0] == '#') {
                        answer(new String(packet, 1, end - 1, "US-ASCII"));
                    }
                }
            } catch (IOException e) {
                // The app's sending thread ended: the link is over
                running = false;
            }
        }
    }
}
