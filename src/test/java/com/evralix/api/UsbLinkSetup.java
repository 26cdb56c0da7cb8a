/*
 * Shared fixture for the USB tests. Before each test it builds a fresh application context, a
 * DroneStandIn, and a RemoteControllerStandIn in front of it. It then initialises the GduDroneApi
 * singleton with a listener that counts connects and disconnects. Subclasses use connect,
 * commandGetsItsReply, recordingInto and await, all of which poll through the main looper.
 * tearDown shuts the api down before the objects it talks to and restores a global the tests
 * change.
 */
package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.standin.DroneStandIn;
import com.evralix.standin.RemoteControllerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** A drone behind the remote-controller stand-in, and an app that has called init(context). */
abstract class UsbLinkSetup {
    Context context;
    DroneStandIn drone;
    RemoteControllerStandIn rc;
    GduDroneApi api;
    /**
     * Atomic counters, so the await loop reads the increments whatever thread runs the listener
     * callbacks.
     */
    final AtomicInteger connects = new AtomicInteger();
    final AtomicInteger disconnects = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Clearing the global serial keeps a value left by an earlier test from satisfying a
        // serial check in this one.
        GlobalVariable.SN = null;
        context = RuntimeEnvironment.getApplication();
        drone = new DroneStandIn(0);
        rc = new RemoteControllerStandIn(context, drone);
        // The api is a singleton shared across tests, which is why every test calls init here and
        // onDestroy in tearDown.
        api = GduDroneApi.getInstance();
        api.init(context);
        api.setOnDroneConnectListener(new OnDroneConnectListener() {
            @Override
            public void onConnectSucc() {
                connects.incrementAndGet();
            }

            @Override
            public void onDisConnect() {
                disconnects.incrementAndGet();
            }

            @Override
            public void onConnectMore() {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The api is torn down before the remote controller and drone objects it talks to are
        // closed.
        api.onDestroy();
        rc.close();
        drone.close();
        // Tests such as the ByrdT firmware test change this global, and it would otherwise leak
        // into the next test.
        GlobalVariable.planType = PlanType.O2Plan_5_8G;
    }

    /** Plugs the remote controller in, connects as connectUSB2 does and waits for the drone. */
    void connect() {
        rc.plugIn();
        api.connectUSB2();
        // Waits for exactly one connect, so connect() works once per test. A second call would
        // time out, because the count would already be 1 and would move past it.
        await(() -> connects.get() == 1);
        assertTrue(api.isUsbConnected());
    }

    /** Sends a drone command as an app does and waits for its reply. */
    static void commandGetsItsReply() {
        AtomicReference<String> result = new AtomicReference<>();
        // result stays null until one callback fires. The final assertion then shows the failure
        // code if the command failed.
        new GduControlManager().backHolderToCenter(new GduControlManager.OnControlListener() {
            @Override
            public void onControlSucceed(Object object) {
                result.set("succeed");
            }

            @Override
            public void onControlFailed(int code) {
                result.set("failed " + code);
            }
        });
        await(() -> result.get() != null);
        assertEquals("succeed", result.get());
    }

    /** A USB engine listener that adds "open" and "close" to these events. */
    static OnGDUUsbListener recordingInto(List<String> events) {
        return new OnGDUUsbListener() {
            @Override
            public void openUsbModel() {
                events.add("open");
            }

            @Override
            public void closeUsbModel() {
                events.add("close");
            }
        };
    }

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Ten seconds of real time. After that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the main looper by 10 ms runs posted and delayed handlers. The real sleep
            // that follows lets background threads make progress too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
