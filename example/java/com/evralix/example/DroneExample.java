/*
 * Runs the SDK start-up sequence a client app follows against a DroneStandIn on this machine, and
 * prints each step. Three CountDownLatches turn the SDK's callbacks into bounded waits. The
 * connect listener releases connected. The first exception update that follows known drone info
 * releases informed. The custom command's callback releases replied. The calls go in a fixed
 * order: point the SDK at the loopback address, init, register the listeners, connect, wait, send
 * one custom command, then destroy the SDK before closing the DroneStandIn. Each await gives up
 * after five seconds and the run carries on.
 */
package com.evralix.example;

import com.evralix.api.GduDroneApi;
import com.evralix.api.GduInfoManager;
import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.api.listener.OnGduInfoListener;
import com.evralix.config.GduConfig;
import com.evralix.drone.DroneException;
import com.evralix.drone.DroneInfo;
import com.evralix.standin.DroneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's start as an app does it, against the drone stand-in:
 * mvn test -Dtest=DroneExample
 */
@RunWith(RobolectricTestRunner.class)
public class DroneExample {

    @Test
    public void run() throws Exception {
        DroneStandIn drone = new DroneStandIn(7088);
        // The reply registered here for id 0x7E is what the customCommunicate call near the end
        // prints.
        drone.setReply(0x7E, (byte) 0x2A);
        // Set before init and connectWifi, so the SDK already has this address when it connects.
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";

        GduDroneApi api = GduDroneApi.getInstance();
        api.init();
        CountDownLatch connected = new CountDownLatch(1);
        api.setOnDroneConnectListener(new OnDroneConnectListener() {
            @Override
            public void onConnectSucc() {
                System.out.println("connected to the drone");
                connected.countDown();
            }

            @Override
            public void onDisConnect() {
                System.out.println("drone lost");
            }

            @Override
            public void onConnectMore() {
                System.out.println("another controller is linked to the drone");
            }
        });
        CountDownLatch informed = new CountDownLatch(1);
        GduInfoManager infoManager = GduInfoManager.getInstance(api);
        infoManager.setGduInfoListener(new OnGduInfoListener() {
            @Override
            public void onInfoUpdate(DroneInfo droneInfo) {
                // Info updates can arrive before the serial number is known, so nothing is printed
                // while it is null. Nothing is printed either once the exception update has
                // released the latch.
                if (informed.getCount() > 0 && droneInfo.getSN() != null) {
                    System.out.println("drone info: SN " + droneInfo.getSN() + ", satellites "
                            + droneInfo.getSatellite_drone() + ", plan " + droneInfo.getPlanType());
                }
            }

            @Override
            public void onExceptionUpdate(DroneException droneException) {
                // Drone info must exist first, so the latch is released only after a status frame
                // has been seen.
                if (informed.getCount() > 0 && infoManager.getDroneInfo() != null) {
                    System.out.println("drone exceptions: GPS " + droneException.GPS_EXCEPTION
                            + ", IMU " + droneException.IMU_EXCEPTION + ", gimbal " + droneException.GIMBAL_SYS_EXCEPTION);
                    informed.countDown();
                }
            }
        });

        api.connectWifi();
        // The await result is combined with isDroneConnected, so a timeout prints false instead of
        // failing the run.
        System.out.println("connected: " + (connected.await(5, TimeUnit.SECONDS) && api.isDroneConnected()));
        informed.await(5, TimeUnit.SECONDS);

        CountDownLatch replied = new CountDownLatch(1);
        api.customCommunicate((code, bean) -> {
            // The bean may be null, so its frame content is printed only when a bean is present.
            System.out.println("custom command 0x7E: status " + code + ", content "
                    + (bean == null ? null : Arrays.toString(bean.frame_content)));
            replied.countDown();
        }, (byte) 0x7E, (byte) 0x02, (byte) 1);
        replied.await(5, TimeUnit.SECONDS);

        api.onDestroy();
        drone.close();
        System.out.println("SDK " + api.getVersion() + " destroyed");
    }
}
