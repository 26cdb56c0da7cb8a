/*
 * Collects firmware versions for the gimbal, the flight controller, the image transmission module
 * and the battery of one aircraft type, returns them to a listener in a FirmwareInfo, and caches
 * each value in shared preferences. getFirmwareInfo first records the gimbal version from global
 * state, which happens synchronously, and then requests the flight controller version. Each parse
 * step posts a message to a Handler, and that message starts the next request. The chain runs
 * flight controller, then image transmission, then battery, then the listener. Parse steps post
 * their message even when the reply code is non-zero or the frame is too short, so such replies do
 * not stop the chain; fields that were not filled keep their FirmwareInfo defaults.
 */
package com.evralix.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evralix.drone.FirmwareInfo;
import com.evralix.drone.FirmwareType;
import com.evralix.drone.PlanType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.SPUtils;
import com.evralix.remotecontrol.util.RonLog2File;

public class GduFirmwareManager {


    /**
     * Message codes naming the step that has just finished; the Handler maps each one to the next
     * step.
     */
    public final int FC_VERSION_GOT = 1;
    public final int BATTERY_VERSION_GOT = 2;
    public final int AP12_VERSION_GOT = 3;
    private Context mContext;
    private GduDroneApi mGduDroneApi;
    private GduCommunication mGduCommunication;
    private OnGetFirmwareListener mOnGetFirmwareListener;
    private FirmwareInfo mFirmwareInfo;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this manager, and every chain step and the final listener call run on that
     * thread.
     */
    private Handler mHandler;
    private PlanType mCurrentFlyType;

    public GduFirmwareManager(Context context) {
        this.mContext = context;
        mGduDroneApi = GduDroneApi.getInstance();
        // Captured once at construction, so GduDroneApi must already be initialised; otherwise the
        // communication is null and getFirmwareInfo fails when it sends the first request.
        mGduCommunication = mGduDroneApi.getGduCommunication();
        initHandler();
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FC_VERSION_GOT:
                        getAP12Version();
                        break;
                    case BATTERY_VERSION_GOT:
                        // The listener and FirmwareInfo are stored per request, so starting a new
                        // request before this message arrives replaces both.
                        mOnGetFirmwareListener.onFirmwareGot(mFirmwareInfo);
                        break;
                    case AP12_VERSION_GOT:
                        getBatteryVersion();
                        break;
                }
            }
        };
    }

    public void getFirmwareInfo(OnGetFirmwareListener onGetFirmwareListener, PlanType planType) {
        this.mOnGetFirmwareListener = onGetFirmwareListener;
        this.mCurrentFlyType = planType;
        // A fresh FirmwareInfo for each request, so no values carry over from an earlier run.
        this.mFirmwareInfo = new FirmwareInfo();
        getGimbalVersion();
        getFlyVersion();
    }

    private void getGimbalVersion() {
        // Gimbal types not listed in this switch leave the gimbal version unset and uncached.
        switch (GlobalVariable.gimbalType) {
            case ByrdT_4k:
                cacheCloud(FirmwareType.GIMBAL_4K_FIRMWARE);
                break;
            case ByrdT_10X_Zoom:
                cacheCloud(FirmwareType.GIMBAL_10X_FIRMWARE);
                break;
            case ByrdT_30X_Zoom:
                cacheCloud(FirmwareType.GIMBAL_30X_FIRMWARE);
                break;
            case ByrdT_GTIR800:
                cacheCloud(FirmwareType.GIMBAL_GTIR800_FIRMWARE);
                break;
            case O2Plan:
                cacheCloud(FirmwareType.CLOUD_FIRMWARE);
                break;
        }
    }

    private void cacheCloud(FirmwareType gimbalType) {
        // Zero means no gimbal version is known yet, so nothing is stored or cached.
        if (GlobalVariable.gimbelVersion != 0) {
            mFirmwareInfo.setGimbalVersion(GlobalVariable.gimbelVersion);
            cacheFlyVersion(gimbalType.getEnValue(), GlobalVariable.gimbelVersion + "");
        }
    }

    /**
     * 获取飞行系统版本信息
     */
    private void getFlyVersion() {
        mGduCommunication.getVersions(new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame bean) {
                parseFlyVersion(code, bean);
            }
        });
    }

    private void getBatteryVersion() {
        mGduCommunication.getBatterInfo(new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame bean) {
                parseBatteryVersion(code, bean);
            }
        });
    }

    private void getAP12Version() {
        // For the O2Plan 5.8G and Plus types the version is read from the drone over the socket;
        // every other type asks the remote controller over its COM link.
        if (GlobalVariable.planType == PlanType.O2Plan_5_8G || GlobalVariable.planType == PlanType.O2Plan_Plus) {
            mGduCommunication.getAp12Version(new SocketCallBack() {
                @Override
                public void callBack(byte code, GduFrame bean) {
                    parseAP12(code, bean);
                }
            });
        } else {
            GduRCManager.getInstance(mContext).getCOMII_Version(new OnGetCOMII_VersionListener() {
                @Override
                public void onGetCOMII_Version(String version) {
                    parseAP12(version);
                }
            });
        }

    }

    /**
     * 解析指令
     *
     * @param code
     * @param bean
     */
    private void parseFlyVersion(byte code, GduFrame bean) {
        if (code == 0 && bean != null && bean.frame_content != null) {
            // Requires a first byte of 0 and at least 11 bytes; otherwise nothing is recorded, but
            // the next step still runs.
            if (bean.frame_content[0] == 0 && bean.frame_content.length > 10) {
                // The bytes are read as signed values; for example, byte 9 = 2 and byte 10 = 5
                // give 2 + 0.05 = "2.05", while byte 10 = 10 gives "2.1", because float formatting
                // drops the trailing zero.
                int bigVersion = bean.frame_content[9];
                int smallVersion = bean.frame_content[10];
                String planeVersion;
                if (smallVersion < 10) {
                    planeVersion = String.valueOf(bigVersion + smallVersion / 100f);
                } else {
                    planeVersion = String.valueOf(bigVersion + smallVersion / 100f);
                }
                mFirmwareInfo.setFcVersion(planeVersion);
                // The OTA version is decoded by ByteUtilsLowBefore.byte2long starting at offset 1,
                // ahead of the version pair at bytes 9 and 10.
                long planeOTAVersion = ByteUtilsLowBefore.byte2long(bean.frame_content, 1);
                mFirmwareInfo.setOtaVersion(planeOTAVersion);
                cacheFlyVersion(FirmwareType.FLY_FIRMWARE.getEnValue(), planeVersion);
                cacheFlyVersion(FirmwareType.OTA_FIRMWARE.getEnValue(), planeOTAVersion + "");
            }
        }

        Message message = new Message();
        message.what = FC_VERSION_GOT;
        mHandler.sendMessage(message);
    }

    private void parseAP12(String version) {
        String RcVersion;
        String curLocalVersion_ap12 = "";
        String[] versionArray;//版本号分割数组
        if (version == null || version.isEmpty()) {
        } else {
            // For example, "X V1.R2.3" gives the token "V1.R2.3" and the parts V1, R2 and 3;
            // dropping the first character of the second part gives "2.3". The token needs at
            // least three dot-separated parts and a non-empty second part.
            versionArray = version.split(" ");
            if (versionArray.length > 1) {
                RcVersion = versionArray[1];
                Log.e("devlog", "RcVersion-->" + RcVersion);
                String[] RcVersionArray = RcVersion.split("\\.");
                curLocalVersion_ap12 = RcVersionArray[1].substring(1) + "." + RcVersionArray[2];
                mFirmwareInfo.setAp12Version(curLocalVersion_ap12);
                cacheFlyVersion(FirmwareType.AP12_FIRMWARE.getEnValue(), curLocalVersion_ap12);
            } else {
                // A malformed string is only logged; the message below still advances the chain.
                RonLog2File.getSingle().saveData("解析图传版本号错误" + version);
            }
        }
        Message message = new Message();
        message.what = AP12_VERSION_GOT;
        mHandler.sendMessage(message);
    }

    private void parseAP12(byte code, GduFrame bean) {

        String curLocalVersion_ap12 = "";
        if (code == 0 && bean != null && bean.frame_content != null) {
            if (bean.frame_content.length >= 3) {
                // Bytes 1 and 2 are joined as signed decimals; for example, content {0, 3, 7}
                // gives "3.7".
                curLocalVersion_ap12 = bean.frame_content[1] + "." + bean.frame_content[2];
                mFirmwareInfo.setAp12Version(curLocalVersion_ap12);
                cacheFlyVersion(FirmwareType.AP12_FIRMWARE.getEnValue(), curLocalVersion_ap12);
            }
        }

        Message message = new Message();
        message.what = AP12_VERSION_GOT;
        mHandler.sendMessage(message);
    }

    private void parseBatteryVersion(byte code, GduFrame bean) {
        if (code == 0 && bean != null && bean.frame_content != null) {
            // Only a frame of exactly 10 bytes is parsed: the version comes from offset 1 and the
            // factory code from byte 9, which is also stored globally.
            if (bean.frame_content.length == 10) {
                int batteryVersion = ByteUtilsLowBefore.byte2Int(bean.frame_content, 1);
                GlobalVariable.factoryCode = bean.frame_content[9];
                mFirmwareInfo.setBatteryVersion(batteryVersion);
                mFirmwareInfo.setBatteryCode(GlobalVariable.factoryCode);
                cacheFlyVersion(FirmwareType.BATTER_FIRMWARE.getEnValue(), batteryVersion + "");
                cacheFlyVersion("battery_code", GlobalVariable.factoryCode + "");
            }
        }
        Message message = new Message();
        message.what = BATTERY_VERSION_GOT;
        mHandler.sendMessage(message);
    }

    private void cacheFlyVersion(String key, String value) {
        // Keys take the form fly_type_<plan value>_<firmware key>, so mCurrentFlyType must be
        // non-null; getFirmwareInfo sets it before any cache call.
        String codeKey = getVersionKey("fly_type", mCurrentFlyType.getKey(), key);
        SPUtils.put(mContext, codeKey, value);
    }

    public static String getVersionKey(String fromType, int planeType, String firmwareType) {
        // Maps the integer plan key back to its PlanType and uses that type's value, so cached
        // entries for different aircraft types never share a key.
        return fromType + "_" + PlanType.get(planeType).getValue() + "_" + firmwareType;
    }

    public interface OnGetFirmwareListener {
        void onFirmwareGot(FirmwareInfo firmwareInfo);
    }


}
