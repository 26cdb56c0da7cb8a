/*
 * Gathers firmware and hardware upgrade requests behind one object. Most methods forward their
 * arguments and caller-supplied SocketCallBack unchanged, either to the GduCommunication taken
 * from the GduDroneApi singleton at construction or to the GduRCManager singleton fetched with the
 * stored context on each call. Only the upgradeGimbal methods adapt the socket reply, turning it
 * into an OnUpgradeListener success or failure.
 */
package com.evralix.api;

import android.content.Context;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.remotecontrol.main.GduRCManager;

/**
 * des：升级管理类
 */
public class GduUpgradeManager {

    private GduDroneApi mGduDroneApi;
    private GduCommunication mGduCommunication;
    /**
     * Kept only so that GduRCManager.getInstance can be called with it for each remote-controller
     * request.
     */
    private Context mContext;

    public GduUpgradeManager(Context context) {
        this.mContext = context;
        mGduDroneApi = GduDroneApi.getInstance();
        mGduCommunication = mGduDroneApi.getGduCommunication();
    }

    /**
     * Forwards the buffer and length to GduRCManager and returns its result unchanged.
     */
    public boolean sendFileDataByUsb(byte[] sends, int length) {
        return GduRCManager.getInstance(mContext).sendFileDataByUsb(sends, length);
    }


    public void notifyRemoteReverse(boolean isReverse) {
        GduRCManager.getInstance(mContext).notifyRemoteReverse(isReverse);
    }

    public void sendfrequencyID2Remote(byte[] matchId) {
        GduRCManager.getInstance(mContext).sendfrequencyID2Remote(matchId);
    }

    /**
     * 启动飞控的升级
     */
    public void sendUpdateFM(final byte versionCodeBig, final byte versionCodeSmall, final byte[] MD5Code, final SocketCallBack socketCallBack) {
        mGduCommunication.sendUpdateFM(versionCodeBig, versionCodeSmall, MD5Code, socketCallBack);
    }

    /**
     * 电池升级
     */
    public void updateBattery(final SocketCallBack socketCallBack) {
        mGduCommunication.updateBattery(socketCallBack);
    }

    public void updateBattery(final SocketCallBack socketCallBack, final byte[] md5Code) {
        mGduCommunication.updateBattery(socketCallBack, md5Code);
    }

    /**
     * 云台升级
     */
    public void updateHolder(final SocketCallBack socketCallBack) {
        mGduCommunication.updateHolder(socketCallBack);
    }

    public void updateHolder(final SocketCallBack socketCallBack, final byte[] md5Code) {
        mGduCommunication.updateHolder(socketCallBack, md5Code);
    }

    /**
     * Success is reported only when the state is 0 and a frame came back. The md5 is passed to
     * updateHolder after the callback.
     */
    public void upgradeGimbal(byte[] md5, final OnUpgradeListener onUpgradeListener) {
        mGduCommunication.updateHolder(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0 && bean != null) {
                    onUpgradeListener.onUpgradeSucceed();
                } else {
                    onUpgradeListener.onUpgradeFailed();
                }
            }
        }, md5);
    }

    /**
     * Applies the same adaptation as the md5 form, using the updateHolder overload without a
     * checksum.
     */
    public void upgradeGimbal(final OnUpgradeListener onUpgradeListener) {
        mGduCommunication.updateHolder(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0 && bean != null) {
                    onUpgradeListener.onUpgradeSucceed();
                } else {
                    onUpgradeListener.onUpgradeFailed();
                }
            }
        });
    }

    /**
     * 设置图片质量
     */
    public void setImgSet(byte downWidth, byte updateWidth, final SocketCallBack socketCallBack) {
        mGduCommunication.setImgSet(downWidth, updateWidth, socketCallBack);
    }

    /**
     * 飞行器OTA 升级启动升级
     */
    public void sendUpdateOTA(long version, final SocketCallBack socketCallBack) {
        mGduCommunication.sendUpdateOTA(version, socketCallBack);
    }

    public void sendUpdateOTA(long version, byte[] md5, final SocketCallBack socketCallBack) {
        mGduCommunication.sendUpdateOTA(version, md5, socketCallBack);
    }

    public void updateAp12(final SocketCallBack socketCallBack, String name, String md5) {
        mGduCommunication.updateAp12(socketCallBack, name, md5);
    }

    /**
     * Listener for the upgradeGimbal methods; failure carries no reason.
     */
    public interface OnUpgradeListener{

        void onUpgradeSucceed();

        void onUpgradeFailed();
    }

    public void sendFrequencyID(byte[] id, SocketCallBack callBack) {
        mGduCommunication.sendFrequencyID(id, callBack);
    }

    public void notifyPlaneReverse(SocketCallBack callBack) {
        mGduCommunication.notifyPlaneReverse(callBack);
    }
}
