/*
 * Uses RemoteControllerStandIn's UsbManagerShadow to test the api's USB paths end to end.
 * connectUSB2 reaches the drone. connectUSB stays silent until a controller is plugged in. Battery
 * broadcasts unplug and replug the link. Firmware info follows the controller's plan type and
 * version. A last test checks that UdpProxyServer can restart and frees port 3004 when stopped.
 * The context, drone, rc, api and counters come from UsbLinkSetup.
 */
package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.evralix.drone.FirmwareInfo;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.main.IRCManager;
import com.evralix.remotecontrol.usb.saga.UdpProxyServer;
import com.evralix.standin.DroneStandIn;
import com.evralix.standin.RemoteControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControllerStandIn.UsbManagerShadow.class)
public class UsbRemoteControllerTest extends UsbLinkSetup {

    @Test
    public void connectUsb2ReachesTheDroneThroughTheRemoteController() throws Exception {
        connect();
        commandGetsItsReply();
        // The drone must receive a frame with command 0x27 within 1000 ms.
        assertNotNull(drone.awaitFrame(0x27, 1000));
        // Calling equals on DroneStandIn.SN avoids a null pointer, since setUp clears
        // GlobalVariable.SN.
        await(() -> DroneStandIn.SN.equals(GlobalVariable.SN));
    }

    @Test
    public void connectUsbPollsUntilTheRemoteControllerIsPluggedIn() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        GduRCManager.getInstance(context).setOnRCManagerListener(new IRCManager.OnRCManagerListener() {
            @Override
            public void onUsbOpen(RCUSBType usbType) {
                events.add("open " + usbType);
            }

            @Override
            public void onUsbClose() {
                events.add("close");
            }

            @Override
            public void onAOACheck(String model) {
                events.add("check " + model);
            }
        });
        // connectUSB is called with nothing plugged in. For the next 1200 ms of real time, with
        // the looper still running, it must raise no listener event.
        api.connectUSB();
        long end = System.currentTimeMillis() + 1200;
        await(() -> System.currentTimeMillis() > end);
        assertTrue(events.isEmpty());

        rc.plugIn();
        await(() -> events.size() >= 2);
        // The first two events must be the AOA check and then the open, with these exact strings.
        assertEquals(List.of("check AR8020", "open RC_KUXINWEI"), events.subList(0, 2));
        api.releaseResource();
        await(() -> events.contains("close"));
    }

    @Test
    public void unpluggingClosesTheLinkAndPowerBackReconnects() {
        // A set-up Activity gives registerSomething a live component, so the battery broadcasts
        // below are received.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.registerSomething(activity);
        connect();

        // EXTRA_PLUGGED 0 reports no power source. The link must then close and report exactly one
        // disconnect.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        await(() -> !api.isUsbConnected() && disconnects.get() == 1);
        assertFalse(api.isDroneConnected());

        // BATTERY_PLUGGED_USB brings the link back, which the connect counter shows by reaching 2.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        await(() -> connects.get() == 2);
        assertTrue(api.isUsbConnected());
    }

    @Test
    public void firmwareOnByrdTTakesAp12FromTheRemoteControllersVersion() {
        // The plan type is set on the controller before connecting. The await below shows the api
        // copied it into GlobalVariable.planType.
        rc.setPlanType(PlanType.O2Plan_ByrdT.getKey());
        connect();
        await(() -> GlobalVariable.planType == PlanType.O2Plan_ByrdT);
        AtomicReference<FirmwareInfo> info = new AtomicReference<>();
        new GduFirmwareManager(context).getFirmwareInfo(info::set, PlanType.O2Plan_ByrdT);
        await(() -> info.get() != null);
        // With the controller's default version, the Ap12 version reads "12.7".
        assertEquals("12.7", info.get().getAp12Version());

        rc.setVersion("V12");
        // info is cleared so the await waits for the second callback and not the first result.
        info.set(null);
        new GduFirmwareManager(context).getFirmwareInfo(info::set, PlanType.O2Plan_ByrdT);
        await(() -> info.get() != null);
        // After rc.setVersion("V12"), a fresh query must report battery version 105.
        assertEquals(105, info.get().getBatteryVersion());
    }

    /** Sends this text to port 3004 until the proxy has passed it on. */
    private static void sendUntilPassed(DatagramSocket app, String text, List<String> passed) {
        // The text is sent again on every poll, roughly every 10 ms, because the proxy may not be
        // bound yet or a datagram may be lost. The loop stops once the callback has recorded it.
        // The texts are ASCII, so character count equals byte count.
        await(() -> {
            try {
                app.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLocalHost(), 3004));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return passed.contains(text);
        });
    }

    @Test
    public void sagaProxyServesAgainAfterAStopAndStartAndFreesPort3004WhenStopped() throws Exception {
        UdpProxyServer proxy = new UdpProxyServer();
        List<String> passed = new CopyOnWriteArrayList<>();
        // The callback decodes only the first length bytes, so buffer reuse cannot add stale
        // bytes.
        proxy.setDataCallback((bytes, length) -> passed.add(new String(bytes, 0, length)));
        try (DatagramSocket app = new DatagramSocket()) {
            proxy.start();
            sendUntilPassed(app, "first", passed);
            // Stop and start on the same object must leave it serving again, which the second send
            // proves.
            proxy.stop();
            proxy.start();
            sendUntilPassed(app, "second", passed);
        }
        proxy.stop();
        // Binding a fresh socket to port 3004 succeeds only if the stopped proxy released it.
        // Otherwise the constructor throws and the test fails.
        new DatagramSocket(new InetSocketAddress(InetAddress.getLocalHost(), 3004)).close();
    }
}
