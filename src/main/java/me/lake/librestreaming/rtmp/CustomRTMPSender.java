/*
 * Opens the connection on one background thread and drains the shared packet queue on another.
 * Each drained packet is formatted and written with a timestamp measured from stream start.
 * Results reach the listener as connect, send-error, disconnect and reconnect callbacks. A
 * successful reconnect resends the video and audio headers, and the push loop already running
 * carries on.
 */
package me.lake.librestreaming.rtmp;

import android.util.Log;

import me.lake.librestreaming.model.LiveType;
import me.lake.librestreaming.model.MediaType;
import me.lake.librestreaming.model.Packet;

/**
 * Sends through a native RtmpClient handle, where 0 means no open connection. Each call that
 * uses the handle, and close, holds the sender's lock, so the handle is never closed under a
 * write.
 */
public class CustomRTMPSender extends ARTMPSender implements IRTMPSender {
    private byte[] audioHeader;
    private long rtmpHandle = 0;

    public CustomRTMPSender() {
        // Fixes the formatter's platform type for every packet this sender builds.
        packer.setLiveType(LiveType.WEIBO_LIVE);
    }

    @Override
    public void connectRTMP(String rtmpUrl) {
        this.connectRTMP(rtmpUrl, false);
    }

    @Override
    public void connectRTMP(final String rtmpUrl, final boolean reconnected) {
        this.rtmpUrl = rtmpUrl;
        Log.d("test", "test connectRTMP reconnect: " + reconnected);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A handle left open by send errors is closed before it is replaced.
                synchronized (CustomRTMPSender.this) {
                    if (rtmpHandle != 0) {
                        RtmpClient.close(rtmpHandle);
                        rtmpHandle = 0;
                    }
                }
                rtmpHandle = RtmpClient.open(CustomRTMPSender.this.rtmpUrl, true);
                frameRateCounter.reset();
                final boolean failed = rtmpHandle == 0;
                if (!failed) {
                    connected = true;
                }
                CustomRTMPSender.this.reconnected = reconnected;
                // With no listener set, the thread returns before startPush or the header resend,
                // so a listener has to be registered before connecting for pushing to begin.
                if (listener == null) {
                    return;
                }
                if (!reconnected) {
                    if (connected) {
                        startPush();
                        listener.onConnectSucceed();
                    } else {
                        listener.onConnectFailed();
                    }
                } else {
                    if (connected) {
                        reconnectCount = 0;
                        sendVideoHeader();
                        sendAudioHeader();
                        listener.onReConnect(true);
                    }
                }
            }
        }).start();
    }

    @Override
    public void startPush() {
        pushing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // poll does not wait, so on an empty queue the loop goes straight to its next try;
                // packets taken while disconnected are dropped.
                while (pushing) {
                    Packet mediaData = packetQueue.poll();
                    if (mediaData == null) continue;
                    if (connected) {
                        int streamTimeMillis = 0;
                        // The first packet written gets timestamp 0 and fixes the start time; a
                        // packet 1500 ms later is written at 1500. The start is not reset on
                        // reconnect, so timestamps keep counting across it.
                        if (startTimeMillis == 0) {
                            startTimeMillis = System.currentTimeMillis();
                        } else {
                            streamTimeMillis = (int) (System.currentTimeMillis() - startTimeMillis);
                        }
                        byte[] cvtData;
                        if (mediaData.type == MediaType.VIDEO_TYPE.getKey()) {
                            cvtData = packer.formatVideoPacket(mediaData.data);
                        } else {
                            // The first audio packet is kept whole as the header to resend after a
                            // reconnect, and it is still sent through stripHeader like any other.
                            if (audioHeader == null) {
                                audioHeader = mediaData.data;
                            }
                            cvtData = packer.stripHeader(mediaData.data);
                        }

                        // Stays -1 when the handle is 0, so a write attempted without a connection
                        // counts as a send error.
                        int status = -1;
                        if (cvtData != null && cvtData.length > 0) {
                            synchronized (CustomRTMPSender.this) {
                                if (rtmpHandle != 0) {
                                    status = RtmpClient.write(rtmpHandle, cvtData, cvtData.length, mediaData.type, streamTimeMillis);
                                }
                            }
                            if (status == 0) {
                                sendErrorCount = 0;
                                if (mediaData.type == MediaType.VIDEO_TYPE.getKey()) {
                                    videoSpeedCounter.gain(cvtData.length);
                                    frameRateCounter.count();
                                } else {
                                    audioSpeedCounter.gain(cvtData.length);
                                }
                            } else {
                                sendErrorCount++;
                                // With MAX_SEND_ERRORS at 10, the 11th consecutive failure marks
                                // the sender disconnected, which hands recovery to the reconnect
                                // timer. onSendError then reports 0 for that packet.
                                if (sendErrorCount > MAX_SEND_ERRORS) {
                                    sendErrorCount = 0;
                                    connected = false;
                                    if (listener != null) listener.onDisconnect();
                                }

                                if(listener != null)listener.onSendError(sendErrorCount);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void reConnect() {
        this.connectRTMP(this.rtmpUrl, true);
    }

    @Override
    public void stopPush() {
        pushing = false;
    }

    @Override
    public synchronized void close() {
        super.close();
        stopPush();
        // The handle is closed even when send errors have already cleared connected.
        connected = false;
        if (rtmpHandle != 0) {
            RtmpClient.close(rtmpHandle);
            rtmpHandle = 0;
        }
    }

    @Override
    protected synchronized void sendVideoHeader() {
        byte[] header = packer.buildHeader(this.spsAndPps);
        if (rtmpHandle != 0 && header != null && header.length > 0) {
            RtmpClient.write(rtmpHandle, header, header.length, MediaType.VIDEO_TYPE.getKey(), 0);
            needHeader = false;
        }
    }

    /**
     * Resends the audio header kept by the push loop; it does nothing until one has been seen.
     */
    private synchronized void sendAudioHeader() {
        if (rtmpHandle != 0 && audioHeader != null && audioHeader.length > 0) {
            RtmpClient.write(rtmpHandle, audioHeader, audioHeader.length, MediaType.AUDIO_TYPE.getKey(), 0);
        }
    }

}
