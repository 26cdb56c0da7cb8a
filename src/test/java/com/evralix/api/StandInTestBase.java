package com.evralix.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evralix.api.gimbal.Gimbal;
import com.evralix.config.GduConfig;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.standin.DroneStandIn;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Links the SDK to a drone stand-in over Wi-Fi before each test and waits on the main looper.
 */
public abstract class StandInTestBase {
    /**
     * Failure values start with this word, which is what succeeds checks for.
     */
    static final String FAILED = "failed";

    protected DroneStandIn drone;
    protected GduDroneApi api;

    @Before
    public void connect() throws Exception {
        drone = new DroneStandIn(7088);
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        GduConfig.BaseDirectory = Files.createTempDirectory("evralix").toString();
        GlobalVariable.gimbalType = GimbalType.O2Plan;
        // Cleared so that the wait below sees a version delivered by this connection, not one left
        // over from an earlier test.
        GlobalVariable.gimbelVersion = 0;
        api = GduDroneApi.getInstance();
        api.init();
        api.connectWifi();
        await(() -> api.isDroneConnected() && GlobalVariable.gimbelVersion != 0);
    }

    @After
    public void close() {
        api.onDestroy();
        drone.close();
    }

    /** Runs the main looper (and its clock) until done, for at most 20 s. */
    static void await(BooleanSupplier done) {
        // The limit is real time, not looper time; on expiry the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /**
     * Each pass advances the looper clock by 100 ms but sleeps only 10 ms, so looper time runs up
     * to ten times faster than the wall clock; idle(600) makes at most about 60 passes, or about 6
     * s of looper time. The do-while runs at least once, even for 0.
     */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short in silence.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The value a listener got: its data on success, FAILED or "failed code" otherwise. */
    @SuppressWarnings("rawtypes")
    static class Answer implements GduSettingManager.OnSettingListener, GduControlManager.OnControlListener {
        /**
         * Volatile, because a callback thread writes it while await reads it on the test thread.
         */
        volatile Object value;

        public void onSetSucceed(Object data) {
            value = data;
        }

        public void onSetFailed() {
            value = FAILED;
        }

        public void onControlSucceed(Object object) {
            value = object;
        }

        public void onControlFailed(int code) {
            // For example, code 3 gives "failed 3".
            value = FAILED + " " + code;
        }
    }

    static Object answer(Consumer<Answer> call) {
        Answer answer = new Answer();
        call.accept(answer);
        // A success callback that passes null leaves value null, so this wait runs until the 20 s
        // limit.
        await(() -> answer.value != null);
        return answer.value;
    }

    static void succeeds(Consumer<Answer> call) {
        Object value = answer(call);
        // The value itself is the assertion message, so a failure shows its code.
        assertTrue(String.valueOf(value), !String.valueOf(value).startsWith(FAILED));
    }

    int count(int cmd) {
        // The cast to byte lets commands above 0x7F match the signed frame_cmd; 0x84, for example,
        // becomes -124.
        return (int) drone.received().stream().filter(frame -> frame.frame_cmd == (byte) cmd).count();
    }

    /** Waits until the drone got this command with this content. */
    void awaitSent(int cmd, int... content) {
        // Each int is narrowed to a byte the same way; with no content given, only frames with
        // empty content match.
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            bytes[i] = (byte) content[i];
        }
        await(() -> drone.received().stream().anyMatch(
                frame -> frame.frame_cmd == (byte) cmd && Arrays.equals(frame.frame_content, bytes)));
    }

    /** The gimbal the SDK gives for a drone of this plan with this gimbal. */
    Gimbal gimbal(PlanType planType, GimbalType gimbalType) {
        // The plan type and current gimbal are both set before getGimbal runs, so the result
        // reflects both.
        api.setCurrentGimbal(gimbalType);
        GduSettingManager settings = new GduSettingManager();
        GlobalVariable.planType = planType;
        return settings.getGimbal();
    }
}
