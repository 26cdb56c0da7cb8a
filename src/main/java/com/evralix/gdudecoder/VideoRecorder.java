/*
 * Queues H.264 frames from callers and has one background thread append them to a file until
 * stopped.
 */
package com.evralix.gdudecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the frames it is given, in order, to path/name as a raw H.264 stream. One writer thread
 * does all file work; an instance records once.
 */
public class VideoRecorder {

    private String path;
    private String name;
    private LinkedBlockingQueue<FrameData> frames = new LinkedBlockingQueue<>();
    /**
     * Volatile because addFrame and stop run on callers' threads while the writer thread reads it.
     */
    private volatile boolean recording;
    private Thread writeThread;

    public void setOutput(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public void start() {
        // writeThread is never cleared, so after one recording every later start returns here.
        if (writeThread != null) {
            return;
        }
        recording = true;
        writeThread = new Thread(writeTask);
        writeThread.start();
    }

    public void addFrame(FrameData frame) {
        // Frames offered before start, after stop, or after a write failure are dropped.
        if (recording && frame != null && frame.data != null) {
            frames.offer(frame);
        }
    }

    /**
     * Frames already queued are still written before the file is closed.
     */
    public void stop() {
        recording = false;
    }

    private Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            // path and name are read here, so setOutput must come before start.
            File dir = new File(path);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                while (recording || !frames.isEmpty()) {
                    // The 100 ms timeout lets the loop notice stop within a tenth of a second when
                    // no frames arrive.
                    FrameData frame = frames.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        out.write(frame.data, 0, frame.length);
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                // After an I/O failure this refuses any further addFrame calls and discards
                // whatever was still queued.
                recording = false;
                frames.clear();
            }
        }
    };
}
