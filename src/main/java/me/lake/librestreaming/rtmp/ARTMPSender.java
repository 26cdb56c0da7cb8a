/*
 * Shared base for RTMP senders. sendVideoData and sendAudioData wrap encoded data in Packets on a
 * bounded queue, which a subclass's push loop drains. The base also keeps the connection flags,
 * per-media speed counters, a frame-rate counter and the SPS/PPS list used for video headers. Its
 * one-second timer calls the subclass's reConnect while pushing is on but connected is off;
 * onDestroy cancels that timer.
 */
package me.lake.librestreaming.rtmp;

import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import me.lake.librestreaming.model.MediaType;
import me.lake.librestreaming.model.Packet;
import me.lake.librestreaming.stats.FrameRateCounter;
import me.lake.librestreaming.stats.SpeedCounter;

public abstract class ARTMPSender implements IRTMPSender {

    /**
     * Producers check isFull and then offer, which drops the packet when another producer filled
     * the queue meanwhile (add on a full LinkedBlockingDeque throws rather than blocking).
     */
    protected static final int MAX_QUEUE_SIZE = 9000;
    protected PacketFormatter packer;
    /**
     * Checked by sendVideoData so that the header goes out before video is queued while connected;
     * subclasses clear it once a header is written.
     */
    protected boolean needHeader = true;

    protected boolean connected;
    protected BlockingQueue<Packet> packetQueue;

    protected OnRTMPSenderListener listener;
    protected int sendErrorCount;
    /**
     * Counts timer ticks spent disconnected; past MAX_RECONNECT_COUNT, retries stop.
     */
    protected int reconnectCount;

    protected String rtmpUrl;
    /**
     * Cleared when retries run out. connectByUser and close set it back to true, which lets the
     * timer call reConnect again.
     */
    boolean reconnectAllowed = true;

    protected static final int SPEED_WINDOW = 3000;
    protected static final int MAX_RECONNECT_COUNT = 10;
    protected static final int MAX_SEND_ERRORS = 10;

    protected SpeedCounter videoSpeedCounter;
    protected SpeedCounter audioSpeedCounter;
    protected FrameRateCounter frameRateCounter;

    protected List<byte[]> spsAndPps;
    protected Timer reconnectTimer;

    /**
     * Zero means not started yet. The push loop stamps the first packet's time here and measures
     * timestamps from it.
     */
    protected long startTimeMillis = 0;
    protected boolean pushing;
    protected boolean reconnected;

    public ARTMPSender() {
        packer = new PacketFormatter();
        packetQueue = new LinkedBlockingDeque<Packet>(MAX_QUEUE_SIZE);
        videoSpeedCounter = new SpeedCounter(SPEED_WINDOW);
        audioSpeedCounter = new SpeedCounter(SPEED_WINDOW);
        frameRateCounter = new FrameRateCounter();
        startReconnectTimer();
    }

    @Override
    public void sendVideoData(byte[] data, int length) {
        // A full queue drops the frame instead of blocking the encoder.
        if (isFull()) return;
        if (needHeader && connected) {
            sendVideoHeader();
        }

        if (connected) {
            // Copies exactly length bytes into a fresh array, so the queued packet does not depend
            // on the caller's buffer afterwards.
            byte[] cvtData = new byte[length];
            Packet packet = new Packet();
            System.arraycopy(data, 0, cvtData, 0, length);
            packet.data = cvtData;
            packet.type = MediaType.VIDEO_TYPE.getKey();
            packetQueue.offer(packet);
        }
    }

    protected abstract void sendVideoHeader();

    protected abstract void reConnect();

    @Override
    public void sendAudioData(byte[] data, int length) {
        // Audio queues the caller's array itself rather than a copy.
        if (isFull()) return;

        if (connected) {
            Packet packet = new Packet();
            packet.data = data;
            packet.type = MediaType.AUDIO_TYPE.getKey();
            packetQueue.offer(packet);
        }
    }

    @Override
    public float getSendFrameRate() {
        return frameRateCounter.getFrameRate();
    }

    @Override
    public int getTotalSpeed() {
        return getVideoSpeed() + getAudioSpeed();
    }

    @Override
    public int getVideoSpeed() {
        return videoSpeedCounter.getSpeed();
    }

    @Override
    public int getAudioSpeed() {
        return audioSpeedCounter.getSpeed();
    }

    @Override
    public void setSpsAndPps(List<byte[]> spsAndPps) {
        this.spsAndPps = spsAndPps;
    }

    @Override
    public void close() {
        reconnectAllowed = true;
    }

    @Override
    public void onDestroy() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    @Override
    public void setOnRTMPSenderListener(OnRTMPSenderListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeOnRTMPSenderListener() {
        listener = null;
    }

    protected boolean isFull() {
        if (packetQueue.size() >= MAX_QUEUE_SIZE) {
            return true;
        }
        return false;
    }

    protected void startReconnectTimer() {
        reconnectTimer = new Timer();
        // Runs every 1000 ms, after a first delay of 1000 ms, on the Timer's own thread, and
        // shares its flags with the sender's other threads. With MAX_RECONNECT_COUNT at 10, the
        // 11th disconnected tick resets the count, stops retries and reports onReConnect(false).
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!connected && pushing) {
                    reconnectCount++;
                    if (reconnectCount > MAX_RECONNECT_COUNT) {
                        reconnectCount = 0;
                        reconnectAllowed = false;
                        // The listener may have been removed meanwhile.
                        if (listener != null) listener.onReConnect(false);
                    } else if (reconnectAllowed) {
                        reConnect();
                    }
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void connectByUser() {
        reconnectAllowed = true;
    }

    /**
     * Logs every byte as a signed decimal, comma-separated, under the tag test.
     */
    public void logData(byte[] data, String mark) {
        StringBuilder sb = new StringBuilder();
        for (byte d : data) {
            sb.append(d).append(",");
        }
        Log.d("test", "test " + mark + " " + sb.toString());
    }
}
