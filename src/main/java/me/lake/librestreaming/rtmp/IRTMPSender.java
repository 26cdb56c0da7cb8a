/*
 * Contract between the streaming pipeline and an RTMP sender: connect, feed video and audio, read
 * send statistics, and start, stop and close. OnRTMPSenderListener carries connection outcomes
 * back, and the two-argument connectRTMP marks whether an attempt is a reconnect.
 */
package me.lake.librestreaming.rtmp;

import java.util.List;

public interface IRTMPSender {

    void connectRTMP(String rtmpUrl);

    void connectRTMP(String rtmpUrl, boolean reconnect);

    void connectByUser();

    void setSpsAndPps(List<byte[]> spsAndPps);

    void sendVideoData(byte[] data, int length);

    void sendAudioData(byte[] data, int length);

    float getSendFrameRate();

    int getTotalSpeed();

    int getVideoSpeed();

    int getAudioSpeed();

    void startPush();

    void stopPush();

    void close();

    void onDestroy();

    void setOnRTMPSenderListener(OnRTMPSenderListener listener);

    void removeOnRTMPSenderListener();

    interface OnRTMPSenderListener {
        void onConnectSucceed();

        void onConnectFailed();

        void onSendError(int count);

        void onDisconnect();

        void onReConnect(boolean reconnected);
    }
}
