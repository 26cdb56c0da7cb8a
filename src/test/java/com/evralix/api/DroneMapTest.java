package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.map.LatLng;
import com.evralix.map.TrackPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DroneMapTest extends StandInTestBase {
    /**
     * Copy-on-write, so the await loops can read the log while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The same three points feed every route and fence upload, in both the WGS and the plain form.
     */
    private final List<LatLng> points = Arrays.asList(new LatLng(22.5, 113.9), new LatLng(22.6, 113.9),
            new LatLng(22.6, 114.0));
    private GduMapManager map;

    @Before
    public void listen() {
        // A fresh manager for each test, with both listeners recording into events, so every test
        // starts from an empty log.
        map = new GduMapManager();
        map.setOnRoutePlanListener(recorder(GduMapManager.OnRoutePlanListener.class));
        map.setOnElectronicFenceListener(recorder(GduMapManager.OnElectronicFenceListener.class));
    }

    /** A listener that notes each call as its name and first argument. */
    private <T> T recorder(Class<T> type) {
        // Every interface method is recorded the same way; returning null suits the void callbacks
        // these listeners declare.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // A no-argument callback records its bare name, while onRoutePlanUploadFailed(0x1001)
            // records "onRoutePlanUploadFailed 4097", because string concatenation prints the int
            // in decimal.
            events.add(method.getName() + (args == null ? "" : " " + args[0]));
            return null;
        }));
    }

    private void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    @Test
    public void routeRunsThroughItsStatesEachReportedOncePerChange() {
        // One refusal still ends in success here, while four refusals in the next test end in
        // failure, and both runs leave four 0x71 frames received.
        drone.refuse(0x71, 1);
        map.uploadRoutePlanPointsWithWGS(points);
        awaitEvent("onRoutePlanUploadSucceed");
        assertEquals(4, count(0x71));
        map.startRoutePlan();
        awaitEvent("onRoutePlanning");
        map.pauseRoutePlan();
        awaitEvent("onRoutePlanPaused");
        map.restartRoutePlan();
        awaitEvent("onRoutePlanFinished");
        // Restarting gives onRoutePlanRestart followed by a second onRoutePlanning, and each state
        // appears once per change, with no repeats from status polling.
        assertEquals(Arrays.asList("onRoutePlanUploadSucceed", "onRoutePlanStartSucceed", "onRoutePlanning",
                "onRoutePlanPaused", "onRoutePlanRestart", "onRoutePlanning", "onRoutePlanFinished"), events);

        events.clear();
        // A second run uses the non-WGS upload and ends with stop instead of finish.
        map.uploadRoutePlanPoints(points);
        awaitEvent("onRoutePlanUploadSucceed");
        map.startRoutePlan();
        awaitEvent("onRoutePlanning");
        map.stopRoutePlan();
        awaitEvent("onNoRoutePlan");
        // awaitSent compares the whole content, so the 0x72 frame must carry exactly the single
        // byte 4.
        awaitSent(0x72, 4);
    }

    @Test
    public void routeUploadFailsWhenTheDroneRefusesOrHoldsFewerPoints() {
        drone.refuse(0x71, 4);
        map.uploadRoutePlanPoints(points);
        // The expected entry is built the same way the recorder builds it, so the code shows as
        // 4097.
        awaitEvent("onRoutePlanUploadFailed " + 0x1001);
        assertEquals(4, count(0x71));

        // The drone now holds only 2 of the 3 points, so the upload must not count as a success.
        drone.setRouteCapacity(2);
        List<TrackPoint> track = new ArrayList<>();
        for (LatLng point : points) {
            TrackPoint trackPoint = new TrackPoint();
            trackPoint.latitude = point.latitude;
            trackPoint.longitude = point.longitude;
            trackPoint.height = 35.5f;
            track.add(trackPoint);
        }
        map.uploadRoutePlanPointList(track);
        // Exactly two entries, which must be identical: the same callback with the same argument.
        await(() -> events.size() == 2);
        assertEquals(events.get(0), events.get(1));
        assertEquals(2, GlobalVariableTest.updatePlanPoints);
        // At least one 0x71 frame must carry these two bytes at content offsets 9 and 10.
        assertTrue(drone.received().stream().anyMatch(frame -> frame.frame_cmd == 0x71
                && frame.frame_content[9] == 0x63 && frame.frame_content[10] == 0x01));
    }

    @Test
    public void fenceReportsEachStateOnceAndCloses() {
        map.uploadElectronicFencePoint(points);
        awaitEvent("onInFence");
        // Waits past any repeated state reports, so a second onInFence would show up in the counts
        // below.
        idle(1100);
        map.closeElectronicFence();
        awaitEvent("onClearFence");
        map.uploadElectronicFencePointWithWGS(points);
        await(() -> Collections.frequency(events, "onInFence") == 2);
        // Gives a duplicate report time to arrive before counting; six entries means nothing
        // beyond these four kinds was reported.
        idle(600);
        assertEquals(2, Collections.frequency(events, "onElectronicFenceUploadSucceed"));
        assertEquals(2, Collections.frequency(events, "onInFence"));
        assertEquals(1, Collections.frequency(events, "onExitFence"));
        assertEquals(1, Collections.frequency(events, "onClearFence"));
        assertEquals(6, events.size());
    }

    @Test
    public void invalidFenceStateAfterAnUploadIsReportedOnceAndCleared() {
        map.uploadElectronicFencePoint(points);
        awaitEvent("onElectronicFenceUploadSucceed");
        for (int i = 0; i < 5; i++) {
            // The same 0x76 state is sent five times; only its first arrival may produce
            // onInvalidFence.
            drone.sendFrame(0x76, 0x02, (byte) 4, (byte) 2);
        }
        awaitEvent("onInvalidFence");
        // With no content given, awaitSent waits for a 0x75 frame whose content is empty.
        awaitSent(0x75);
        idle(600);
        assertEquals(1, Collections.frequency(events, "onInvalidFence"));
    }
}
