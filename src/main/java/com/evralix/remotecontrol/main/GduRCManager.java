package com.evralix.remotecontrol.main;

import android.content.Context;

import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;

/**
 * Process-wide manager of the remote-control USB link. The link handling is not written yet:
 * the connection methods do nothing and no data is sent.
 */
public class GduRCManager implements IRCManager {

    private static GduRCManager instance;

    private Context context;

    private OnRCManagerListener listener;

    private GduRCManager(Context context) {
        this.context = context;
    }

    public static synchronized GduRCManager getInstance(Context context) {
        if (instance == null) {
            instance = new GduRCManager(context);
        }
        return instance;
    }

    public void setOnRCManagerListener(OnRCManagerListener listener) {
        this.listener = listener;
    }

    public void startCheck() {
    }

    public void startCheck2() {
    }

    public void closeConnect() {
    }

    public void onDestroy() {
    }

    public void getCOMII_Version(OnGetCOMII_VersionListener listener) {
    }

    /**
     * Returns false: nothing is sent yet.
     */
    public boolean sendFileDataByUsb(byte[] data, int length) {
        return false;
    }

    public void notifyRemoteReverse(boolean isReverse) {
    }

    public void sendfrequencyID2Remote(byte[] matchId) {
    }
}
