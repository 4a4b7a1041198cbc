/*
 * Checks the Bluetooth protocol without a wheel. Frames built by BikeStandIn.frame() are parsed
 * into the DataModel singleton, and the commands Commander queues are captured by SentPackets,
 * which is set as BikePlusModel.mService. Coverage runs from the XOR checksum and signed fields to
 * dropped frames, sending spaced by ticks, and holding back or clearing the queue.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.bluetooth.BluetoothDevice;

import com.pridavan.flyklysmartwheel.AppTestHost;

import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.bluetooth.utils.CRCUtils;
import it.zalvanex.bikeplus.model.BikePlusModel;
import it.zalvanex.bikeplus.model.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import stubs.bike.BikeStandIn;

public class ProtocolTest extends AppTestHost {

    /** The service's sending end: what Commander hands it. */
    private static class SentPackets implements BluetoothServiceInterface {
        /**
         * Synchronized because packets arrive on Commander's sending thread while the test thread
         * polls the size.
         */
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

        @Override public int sendBT(byte[] packet) {
            // Every packet must be exactly 41 bytes; the zero padding is stripped before
            // recording, so the list holds "#MD2".
            assertEquals(41, packet.length);
            sent.add(new String(packet).replace("\0", ""));
            return 28;
        }
        @Override public int btConnect() { return 0; }
        @Override public int btDisconnect() { return 0; }
        @Override public int startDiscovery() { return 0; }
        @Override public int stopDiscovery() { return 0; }
        @Override public Set<BluetoothDevice> getPairedDevices() { return null; }
        @Override public int connectDevice() { return 0; }
        @Override public void connectDevice(String macAddress, String name) { }
        @Override public int disconnectDevice() { return 0; }
        @Override public int startTransmission() { return 0; }
        @Override public void setView(Handler h) { }
        @Override public int getServiceStatus() { return 22; }
        @Override public void resetServiceStatus() { }
        @Override public int sendMessage(String message) { return 0; }
        @Override public byte[] readStream() { return null; }
    }

    @Test
    public void theCrcIsTheXorOfTheCharactersBeforeIt() {
        // '$' ^ 'A' ^ 'B' is the checksum over the first three characters, as a one-character
        // string.
        assertEquals(String.valueOf((char) ('$' ^ 'A' ^ 'B')), CRCUtils.getCRC("$AB", 3));
        String good = new BikeStandIn(null).frame();
        // A frame is 57 characters: "$", 54 hex digits and "*" make the 56 the checksum covers,
        // and character 56 is the checksum itself. Flipping its low bit must fail the check.
        assertTrue(CRCUtils.checkCRC(good, 56));
        assertFalse(CRCUtils.checkCRC(good.substring(0, 56) + (char) (good.charAt(56) ^ 1), 56));
    }

    @Test
    public void aGoodFrameReachesTheModel() {
        BikeStandIn standIn = new BikeStandIn(null);
        // 0x50 goes out as "50" and comes back as getSoc() 80; tenths fields come back divided by
        // ten, so 153 reads as 15.3.
        standIn.soc = 0x50;
        standIn.speedTenths = 153;
        standIn.partialKmTenths = 25;
        standIn.cyclistPower = 180;
        standIn.totalKmTenths = 1234;
        standIn.mode = 2;
        standIn.feedback1 = 900;
        standIn.feedback2 = 4321;
        standIn.feedback3 = 21;
        // faults1 goes out as "2004" and faults2 as "80"; each set bit becomes true at its index
        // in the arrays.
        standIn.faults1 = (1 << 2) | (1 << 13);
        standIn.faults2 = 1 << 7;
        new Parser().parseMessages(standIn.frame());

        DataModel model = DataModel.instance();
        assertEquals(80, model.getSoc());
        assertEquals(15.3f, model.getBikespeed(), 0.001f);
        assertEquals(2.5f, model.getPartialkm(), 0.001f);
        assertEquals(180, model.getCyclistpower());
        assertEquals(123.4f, model.getTotalkm(), 0.001f);
        assertEquals(2, model.getMode());
        assertEquals(900, model.getCommandfeedback1());
        assertEquals(4321, model.getCommandFeedback2());
        assertEquals(21, model.getCommandFeedback3());
        assertTrue(model.getFaults1()[2] && model.getFaults1()[13] && !model.getFaults1()[3]);
        assertTrue(model.getFaults2()[7] && !model.getFaults2()[0]);
        assertEquals("20048000", model.getFaultsString());
    }

    @Test
    public void signedValuesAreTwosComplementOfTheirWidth() {
        BikeStandIn standIn = new BikeStandIn(null);
        standIn.slope = -1;
        standIn.motorPower = -100;
        standIn.temperature = -10;
        new Parser().parseMessages(standIn.frame());
        assertEquals(-1f, DataModel.instance().getSlope(), 0f);
        assertEquals(-100, DataModel.instance().getMotopower());
        assertEquals(-10, DataModel.instance().getTemperature());
        assertEquals(-1, com.pelvano.utilities.MathUtils.convertNegativeNumber("FFFFFFFF"));
        assertEquals(Integer.MIN_VALUE, it.pelvano.utilities.MathUtils.convertNegativeNumber("80000000"));
    }

    @Test
    public void aDamagedFrameIsDropped() {
        BikeStandIn standIn = new BikeStandIn(null);
        standIn.soc = 0x50;
        String frame = standIn.frame();
        // Characters 1 and 2 carry soc. Changing "50" to "51" breaks the checksum, and a soc of 0
        // shows the frame was not applied, where 0x51 would give 81.
        new Parser().parseMessages(frame.substring(0, 2) + "1" + frame.substring(3));
        assertEquals(0, DataModel.instance().getSoc());
    }

    @Test
    public void commandsAreSentOneEachTickAsPaddedPackets() {
        SentPackets service = new SentPackets();
        BikePlusModel.mService = service;
        // 1800 is 0x708, sent as "#LR0708"; the three commands are queued before communication is
        // enabled and go out in that order.
        Commander.requestBikeLock(1800);
        Commander.changeBikeMode(2);
        // Type 2 becomes "02" and each value three hex digits: 20 "014", 44 "02C", 11 "00B", 96
        // "060", then six "000".
        Commander.sendValuesEffective(2, new int[] {20, 44, 11, 96, 0, 0, 0, 0, 0, 0});
        Commander.enableCommunication(true);
        long start = System.currentTimeMillis();
        while (service.sent.size() < 3) {
            sleep(10);
        }
        // Three packets taking at least 150 ms shows they are spaced out rather than sent in one
        // burst.
        assertTrue(System.currentTimeMillis() - start >= 150);
        assertEquals(Arrays.asList("#LR0708", "#MD2", "#VA02" + "014" + "02C" + "00B" + "060" + "000000000000000000"), service.sent);
        assertEquals(1800, Commander.getLastValueOfMinutesToLock());
        // packetOf prefixes "#" and pads with zero bytes to the 41 that sendBT checks.
        assertArrayEquals(Arrays.copyOf("#AU1234".getBytes(), 41), Commander.packetOf("AU1234"));
    }

    @Test
    public void nothingIsSentWhileCommunicationIsOffOrAfterTheQueueIsCleared() {
        SentPackets service = new SentPackets();
        BikePlusModel.mService = service;
        Commander.lockBike();
        // With communication not enabled, the queued lock is held back for the whole wait.
        sleep(250);
        assertTrue(service.sent.isEmpty());
        // Clearing drops the lock, so enabling sends nothing; once communication is disabled
        // again, the unlock is held back too.
        Commander.clearQueue();
        Commander.enableCommunication(true);
        sleep(250);
        Commander.enableCommunication(false);
        Commander.unlockBike();
        sleep(250);
        assertTrue(service.sent.isEmpty());
    }
}
