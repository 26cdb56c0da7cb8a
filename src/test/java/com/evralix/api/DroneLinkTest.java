package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.config.GduConfig;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.standin.DroneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private DroneStandIn drone;
    private GduDroneApi api;
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(100);

    @Before
    public void connect() throws Exception {
        drone = new DroneStandIn(7088);
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        api = GduDroneApi.getInstance();
        api.init();
        api.setOnDroneConnectListener(new OnDroneConnectListener() {
            @Override
            public void onConnectSucc() {
                events.add("connect");
            }

            @Override
            public void onDisConnect() {
                events.add("disconnect");
            }

            @Override
            public void onConnectMore() {
                events.add("more");
            }
        });
        api.connectWifi();
        assertEquals("connect", events.poll(5, TimeUnit.SECONDS));
    }

    @After
    public void close() {
        api.onDestroy();
        drone.close();
    }

    static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(8, TimeUnit.SECONDS);
    }

    @Test
    public void connectsWithTimeSyncFirstAndNoticesSilenceOnce() throws Exception {
        assertTrue(api.isDroneConnected());
        assertNotNull(drone.awaitFrame(0x02, 2000));
        assertEquals(0x02, drone.received().get(0).frame_cmd);

        java.io.File log = new java.io.File(GduConfig.BaseDirectory, "RonLog.txt");
        long logged = log.length();
        api.isRecordLog2SD(true);
        drone.setSilent(true);
        assertEquals("disconnect", poll(events));
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
        assertTrue(!api.isDroneConnected());
        api.isRecordLog2SD(false);
        String lines = new String(java.nio.file.Files.readAllBytes(log.toPath())).substring((int) logged);
        assertTrue(lines.contains("onDisConnect===:true"));

        drone.setSilent(false);
        assertEquals("connect", poll(events));
        drone.setControllers(2);
        assertEquals("more", poll(events));
        assertTrue(!api.isDroneConnected());
    }

    @Test
    public void customCommandGetsItsReplyOrFailsWhenUnanswered() throws Exception {
        BlockingQueue<Object[]> replies = new ArrayBlockingQueue<>(4);
        drone.setReply(0x7E, (byte) 9, (byte) 8);
        api.customCommunicate((code, bean) -> replies.add(new Object[]{code, bean}), (byte) 0x7E, (byte) 0x02, (byte) 1, (byte) 2);
        Object[] reply = poll(replies);
        assertEquals((byte) 0, reply[0]);
        assertArrayEquals(new byte[]{0, 9, 8}, ((GduFrame) reply[1]).frame_content);
        assertArrayEquals(new byte[]{1, 2}, drone.awaitFrame(0x7E, 1000).frame_content);

        drone.setSilent(true);
        api.customCommunicate((code, bean) -> replies.add(new Object[]{code, bean}), (byte) 0x7E, (byte) 0x02);
        reply = poll(replies);
        assertTrue((byte) reply[0] != 0);
        assertNull(reply[1]);
    }

    @Test
    public void wifiLinkOutlivesABatteryBroadcastOnBattery() throws Exception {
        GlobalVariable.connType = ConnType.MGP03_NONE; // no USB link left by another test
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.registerSomething(activity);
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(Looper.getMainLooper()).idle();

        BlockingQueue<Byte> codes = new ArrayBlockingQueue<>(4);
        api.customCommunicate((code, bean) -> codes.add(code), (byte) 0x7E, (byte) 0x02);
        assertEquals(Byte.valueOf((byte) 0), poll(codes));
        assertTrue(api.isDroneConnected());
        assertTrue(events.isEmpty());
        api.unregisterSomethiong(activity);
        api.registerSomething(activity);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        api.unregisterSomethiong(activity);
    }

    @Test
    public void cycleFramesReachTheirCallbackUntilRemoved() throws Exception {
        BlockingQueue<Byte> frames = new ArrayBlockingQueue<>(4);
        api.addCycleACKCB((byte) 0x6F, (code, bean) -> frames.add(bean.frame_content[1]));
        drone.sendFrame(0x6F, 0x02, (byte) 0, (byte) 42);
        assertEquals(Byte.valueOf((byte) 42), poll(frames));

        api.removeCycleACKCB((byte) 0x6F);
        drone.sendFrame(0x6F, 0x02, (byte) 0, (byte) 43);
        assertNull(frames.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void infoListenerGetsEachStatusAndLowBatteryCountdownHasItsDrops() throws Exception {
        BlockingQueue<Object> infos = new ArrayBlockingQueue<>(100);
        GduInfoManager manager = GduInfoManager.getInstance(api);
        com.evralix.api.listener.OnGduInfoListener listener = new com.evralix.api.listener.OnGduInfoListener() {
            @Override
            public void onInfoUpdate(com.evralix.drone.DroneInfo droneInfo) {
                infos.add(droneInfo);
            }

            @Override
            public void onExceptionUpdate(com.evralix.drone.DroneException droneException) {
                infos.add(droneException);
            }
        };
        manager.setGduInfoListener(listener);
        manager.setGduInfoListener(new com.evralix.api.listener.OnGduInfoListener() { // removes itself on its first update
            @Override
            public void onInfoUpdate(com.evralix.drone.DroneInfo droneInfo) {
                manager.removeGduInfoListener(this);
            }

            @Override
            public void onExceptionUpdate(com.evralix.drone.DroneException droneException) {
            }
        });
        Object info = null;
        for (int i = 0; i < 10 && (info == null || ((com.evralix.drone.DroneInfo) info).getSN() == null); i++) {
            info = poll(infos);
            assertTrue(poll(infos) instanceof com.evralix.drone.DroneException);
        }
        assertEquals(DroneStandIn.SN, ((com.evralix.drone.DroneInfo) info).getSN());
        assertEquals(12, ((com.evralix.drone.DroneInfo) info).getSatellite_drone());

        BlockingQueue<Integer> countdown = new ArrayBlockingQueue<>(4);
        manager.setOnLowBatteryReturnListener(countdown::add);
        drone.sendFrame(0x5b, 0x04, (byte) 10);
        assertEquals(Integer.valueOf(10), poll(countdown));
        drone.setSatellites(50);
        while (GlobalVariable.satellite_drone != 50) {
            Thread.sleep(50);
        }
        drone.sendFrame(0x5b, 0x04, (byte) 9);
        assertNull(countdown.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(DroneStandIn.SN, manager.getDroneInfo().getSN());

        manager.onDestroy();
        infos.clear();
        assertNull(infos.poll(1500, TimeUnit.MILLISECONDS));
        drone.sendFrame(0x5b, 0x04, (byte) 8);
        assertNull(countdown.poll(300, TimeUnit.MILLISECONDS));
        GduInfoManager.getInstance(api).setGduInfoListener(listener);
        assertNotNull(poll(infos));
        GduInfoManager.getInstance(api).onDestroy();
    }

    @Test
    public void flightRecordGrowsByWholeRecordsInAFileNamedWithTheSn() throws Exception {
        // A restart within the recorder's 500 ms sleep keeps the file it had open, which may lie in
        // an earlier test's folder; a restart after a pause opens a new file in this folder.
        api.onDestroy();
        Thread.sleep(1000);
        api = GduDroneApi.getInstance();
        api.init();
        api.connectWifi();
        java.io.File folder = new java.io.File(GduConfig.BaseDirectory + "/" + GduConfig.DroneFlogFile);
        java.io.File record = null;
        for (int i = 0; i < 50 && record == null; i++) {
            Thread.sleep(100);
            java.io.File[] files = folder.listFiles((dir, name) -> name.startsWith("Android_" + DroneStandIn.SN)
                    && System.currentTimeMillis() - new java.io.File(dir, name).lastModified() < 1000);
            record = files == null || files.length == 0 ? null : files[0];
        }
        assertNotNull(record);
        long before = record.length();
        Thread.sleep(1200);
        byte[] bytes = java.nio.file.Files.readAllBytes(record.toPath());
        assertTrue(bytes.length > before);
        assertEquals(0, (bytes.length - before) % 98);
        int start = (int) before;
        assertEquals(0x0A, bytes[start]);
        assertEquals(0x62, bytes[start + 1]);
        byte sum = 0;
        for (int i = start; i < start + 97; i++) {
            sum += bytes[i];
        }
        assertEquals(sum, bytes[start + 97]);
    }
}
