/*
 * Tests the firmware upgrade path over the remote controller's USB link. GduUpgradeManager sends a
 * frequency id and a reverse flag as frames the controller receives. The upload helper drives
 * UsbUpdateFile_Saga2 with a three-block temp file and routes every chunk through
 * sendFileDataByUsb. It records progress values and the final status, which the three upload tests
 * then compare. A silent controller and an over-long file name give the error outcomes.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.Update_Status;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_CB;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_Saga2;
import com.evralix.standin.RemoteControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControllerStandIn.UsbManagerShadow.class)
public class UsbUpgradeTest extends UsbLinkSetup {
    /**
     * JUnit creates a new instance for each test, so these start empty every time. fileName is the
     * prefix upload gives the temp file.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final AtomicReference<Update_Status> outcome = new AtomicReference<>();
    private String fileName = "firmware";

    @Test
    public void frequencyIdAndReverseGoToTheRemoteController() throws Exception {
        GduUpgradeManager upgrade = new GduUpgradeManager(context);
        // Before any connect there is no link, so sending file data returns false.
        assertFalse(upgrade.sendFileDataByUsb(new byte[]{1}, 1));
        connect();
        byte[] matchId = {1, 2, 3, 4, 5, 6, 7};
        upgrade.sendfrequencyID2Remote(matchId);
        upgrade.notifyRemoteReverse(true);
        GduFrame frequency = rc.awaitFrame(0x0A, 2000);
        // The controller must see command 0x0A carrying the seven id bytes unchanged.
        assertArrayEquals(matchId, frequency.frame_content);
        // Reverse true arrives as command 0x0B with the single byte 1.
        assertArrayEquals(new byte[]{1}, rc.awaitFrame(0x0B, 2000).frame_content);
    }

    /** Uploads a file of three blocks as an app does: out through USB. */
    private byte[] upload(boolean silenceAfterFirstBlock) throws Exception {
        connect();
        GduUpgradeManager upgrade = new GduUpgradeManager(context);
        // 3 × 278 = 834 bytes. Seed 7 keeps the content the same on every run.
        byte[] content = new byte[3 * 278];
        new Random(7).nextBytes(content);
        // The prefix sets the length of the temp file's name, which is how the overflow test
        // lengthens the name sent to the uploader.
        File file = File.createTempFile(fileName, ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        UsbUpdateFile_Saga2.getSingle().setUsbUpdateFileCb(new UsbUpdateFile_CB() {
            @Override
            public void sendData2Usb(byte[] data, int count) {
                // Every chunk the uploader produces goes through the manager, and each one must be
                // accepted by the link.
                assertTrue(upgrade.sendFileDataByUsb(data, count));
            }

            @Override
            public void update_start() {
            }

            @Override
            public void update_progress(float value) {
                progress.add(value);
                // With the flag set, the controller goes silent after the first progress report,
                // so no later block is acknowledged.
                rc.setSilent(silenceAfterFirstBlock);
            }

            @Override
            public void update_err(Update_Status status) {
                outcome.set(status);
            }

            @Override
            public void update_end(Update_Status status) {
                outcome.set(status);
            }
        });
        assertTrue(UsbUpdateFile_Saga2.getSingle().startUpdate(file.getPath(), "0123456789abcdef", false));
        // Either update_err or update_end ends the wait, whichever sets the outcome first.
        await(() -> outcome.get() != null);
        return content;
    }

    @Test
    public void uploadReportsProgressAndUploadOver() throws Exception {
        byte[] content = upload(false);
        assertEquals(Update_Status.UploadOver, outcome.get());
        // The exact sequence, including the repeated 99, is part of what is checked.
        assertEquals(List.of(66f, 99f, 99f, 100f), progress);
        // The controller must have received the whole file byte for byte.
        assertArrayEquals(content, rc.uploaded());
    }

    @Test
    public void uploadFailsWhenTheRemoteControllerStopsAnswering() throws Exception {
        upload(true);
        assertEquals(Update_Status.Err, outcome.get());
        // Only the first progress report arrives before the silence ends the upload with Err.
        assertEquals(List.of(66f), progress);
    }

    @Test
    public void uploadOfAFileWhoseNameOverflowsTheJsonPacketReportsTheJsonError() throws Exception {
        // 8 × 28 = 224 characters before the temp-file suffix, too long for the upload's JSON
        // packet.
        fileName = "firmware".repeat(28);
        upload(false);
        assertEquals(Update_Status.CreateJsonErr, outcome.get());
    }
}
