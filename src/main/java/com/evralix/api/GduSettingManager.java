/*
 * Wraps the drone communication channel in asynchronous settings calls. Each public method sends
 * one command through the shared GduCommunication and turns the callback state into an
 * OnSettingListener success or failure. Most setters go through dealCallback, which reports 0 on
 * success. Getters decode fields from the reply frame, and three of them go through getCameraArgs,
 * which picks a byte of the camera-argument frame by selector. The instance keeps the last
 * confirmed height and distance limits so that changing one limit can resend the other. It also
 * reads and writes process-wide values in GlobalVariable, such as the hand mode, the back height,
 * the pps/sps index, and the plan and gimbal types from which getGimbal builds a wrapper.
 */
package com.evralix.api;

import com.evralix.api.Util.ToolManager;
import com.evralix.api.gimbal.Gimbal;
import com.evralix.api.gimbal.Gimbal4K;
import com.evralix.api.gimbal.GimbalEnWei;
import com.evralix.api.gimbal.GimbalGtir800;
import com.evralix.api.gimbal.GimbalZoom10x;
import com.evralix.api.gimbal.GimbalZoom30x;
import com.evralix.api.gimbal.Gimbalo2;
import com.evralix.drone.ControlHand;
import com.evralix.drone.GduSD;
import com.evralix.drone.PhotoResolution;
import com.evralix.drone.PlanType;
import com.evralix.drone.PreviewResolution;
import com.evralix.drone.VideoSize;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

/**
 * des：设置管理类
 */
public class GduSettingManager {

    private GduDroneApi mGduDroneApi;
    /**
     * Selectors passed to ToolManager.getLimitHeightOrDistance to choose which limit to take from
     * the reply; getLimitHeight uses 2 and getLimitDistance uses 1.
     */
    private static final int LIMIT_DISTANCE = 1;
    private static final int LIMIT_HEIGHT = 2;
    /**
     * Selectors for getCameraArgs naming which field of the camera-argument frame to decode; they
     * are only compared in its switch and are never sent.
     */
    private static final int PREVIEW_SIZE = 16;
    private static final int VIDEO_SIZE = 17;
    private static final int PICTURE_SIZE = 18;
    private static final int STORAGE_SIZE = 19;
    /**
     * Video-size codes as they appear in byte 4 of the camera-argument frame; getVideoSize gives
     * its own result only for 0, 2 and 7.
     */
    private static final int P4K_30 = 7;//4K 30帧
    private static final int P4K_25 = 6;//4K 25帧
    private static final int P2K_30 = 5;//2K 30帧
    private static final int P2K_25 = 4;//2K 25帧
    private static final int P1080_60 = 3;//1080 60帧
    private static final int P1080_30 = 2;//1080 30帧
    private static final int P720_60 = 1;//720 60帧
    private static final int P720_30 = 0;//720 30帧
    /**
     * Last limits in metres, seeded with 120 and 1000 and updated only when a setter's reply has
     * state 0. A setter that changes one limit resends the other from these fields, and
     * setDroneLimitSwitch resends both when limits are switched back on.
     */
    private int mCurrentLimitHeight = 120;
    private int mCurrentLimitDistance = 1000;
    private OnSettingListener mOnSettingListener;
    private GduCommunication mGduCommunication;


    /**
     * Takes the communication channel from the GduDroneApi singleton once, so the singleton must
     * already provide it when the manager is built.
     */
    public GduSettingManager() {
        mGduDroneApi = GduDroneApi.getInstance();
        mGduCommunication = mGduDroneApi.getGduCommunication();
    }

    /**
     * Callback for every request: onSetSucceed gets the decoded value for getters and 0 for
     * setters handled by dealCallback, and onSetFailed carries no reason.
     */
    public interface OnSettingListener<T> {
        void onSetSucceed(T data);

        void onSetFailed();
    }

    /**
     * 设置遥控器的拨杆模式
     */
    public void setControlHand(final ControlHand controlHand, final OnSettingListener onSettingListener) {
        // The hand mode is sent as the enum's key narrowed to a byte.
        mGduCommunication.setRCControlHand(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        }, (byte) controlHand.getKey());
    }

    /**
     * 获取遥控器的拨杆模式
     */
    public void getControlHand(final OnSettingListener<ControlHand> onSettingListener) {
        mGduCommunication.getRCSet(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                // Only the state is checked before frame_content[1] is read, so a reply with state
                // 0 must carry a frame.
                if (state == 0) {
                    // Codes 1, 2 and 3 update the global hand mode. Any other value leaves
                    // GlobalVariable.controlHand as it was, and that old value is still reported
                    // as success.
                    switch (bean.frame_content[1]) {
                        case 1://美模式
                            GlobalVariable.controlHand = ControlHand.HAND_AMERICA;
                            break;
                        case 2://日模式
                            GlobalVariable.controlHand = ControlHand.HAND_JAPAN;
                            break;
                        case 3://中模式
                            GlobalVariable.controlHand = ControlHand.HAND_CHINA;
                            break;
                        default:
                            break;
                    }
                    onSettingListener.onSetSucceed(GlobalVariable.controlHand);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    /**
     * 设置无人机限制高度和距离的开关 如果是关的话，则设置200000和2000000 如果是开的话  则设置上之前的高度和距离
     */
    public void setDroneLimitSwitch(boolean isOpen, final OnSettingListener onSettingListener) {
        // Switching off sends the fixed values 200000 and 2000000. Switching on resends the stored
        // limits scaled by 100, so 120 m becomes 12000. The stored fields are not changed here.
        int limitHeight;
        int limitDistance;
        if (!isOpen) {
            limitHeight = 200000;
            limitDistance = 2000000;
        } else {
            limitHeight = (mCurrentLimitHeight) * 100;
            //distance不使用PD的距离计算公式
            limitDistance = (mCurrentLimitDistance) * 100;
        }

        mGduCommunication.setDroneLimitValue(limitHeight, limitDistance, new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 设置无人机限制高度 默认120米
     */
    public void setLimitHeight(final int limitHeight, final OnSettingListener onSettingListener) {
        // Height and distance travel in one command, so the distance is resent from the stored
        // field. For example, height 150 with a stored distance of 1000 sends 15000 and 100000.
        mGduCommunication.setDroneLimitValue(limitHeight * 100, mCurrentLimitDistance * 100, new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0) {
                    // The stored height changes only after the drone confirms, so a failed request
                    // keeps the previous value for later calls.
                    mCurrentLimitHeight = limitHeight;
                }
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 同时设置无人机限制高度和距离
     */
    public void setLimitHeightAndDistance(final int limitHeight, final int limitDistance, final OnSettingListener onSettingListener) {
        mGduCommunication.setDroneLimitValue(limitHeight * 100, limitDistance * 100, new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0) {
                    mCurrentLimitHeight = limitHeight;
                    mCurrentLimitDistance = limitDistance;
                }
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 获取无人机高度限制
     */
    public void getLimitHeight(final OnSettingListener onSettingListener) {
        getLimitHeightAndDistance(LIMIT_HEIGHT, onSettingListener);
    }

    /**
     * 获取无人机限制高度或距离
     */
    private void getLimitHeightAndDistance(final int limitType, final OnSettingListener onSettingListener) {
        mGduCommunication.getDroneLimitArgs(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0) {
                    // The selector picks height or distance out of the frame. The value is then
                    // passed through PDFakeDistance2RealDistance before it reaches the listener,
                    // for both selectors.
                    int value = ToolManager.getLimitHeightOrDistance(state, bean, limitType);
                    int realValue = ToolManager.PDFakeDistance2RealDistance(value);
                    onSettingListener.onSetSucceed(realValue);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    /**
     * 获取无人机限制高度和距离
     */
    public void getLimitHeightAndDistance(final OnSettingListener<int[]> onSettingListener) {
        mGduCommunication.getDroneLimitArgs(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0) {
                    // The pair is passed on as ToolManager returns it, without the
                    // PDFakeDistance2RealDistance step used by the selector form.
                    int[] data = ToolManager.getLimitHeightOrDistance(state, bean);
                    onSettingListener.onSetSucceed(data);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }


    /**
     * 设置无人机限制距离
     */
    public void setLimitDistance(final int limitDistance, final OnSettingListener onSettingListener) {
        // The distance is scaled by 100 and converted with PDFakeDistance2RealDistance before
        // sending. On success, mCurrentLimitDistance keeps the plain argument.
        int setDistance = ToolManager.PDFakeDistance2RealDistance(limitDistance * 100);
        mGduCommunication.setDroneLimitValue(mCurrentLimitHeight * 100, setDistance, new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                if (state == 0) {
                    mCurrentLimitDistance = limitDistance;
                }
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 获取无人机限制距离
     */
    public void getLimitDistance(final OnSettingListener onSettingListener) {
        getLimitHeightAndDistance(LIMIT_DISTANCE, onSettingListener);
    }

    /**
     * 设置返航高度
     */
    public void setReturnHeight(final int returnHeight, final OnSettingListener onSettingListener) {
        // The height is sent in tenths, so 50 becomes 500. The product is cast to short, so values
        // above 3276 wrap around.
        mGduCommunication.setDroneBackHeight((short) (returnHeight * 10), new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 获取返航高度
     */
    public int getReturnHeight() {
        // Reads the cached global instead of asking the drone, with integer division, so 505 gives
        // 50.
        return GlobalVariable.backHeight / 10;
    }

    /**
     * 设置分辨率  流畅模式  标清模式  高清模式  全高清模式
     */
    public void setResolution(final PreviewResolution previewResolution, final OnSettingListener onSettingListener) {
        mGduCommunication.setPreVideoSize((byte) previewResolution.getKey(), new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                // The pps/sps index changes only on success, so a failed switch keeps the previous
                // index; any key other than 1 is stored as itself.
                if (state == 0) {
                    //key为1时使用单独的ppssps索引
                    if (previewResolution.getKey() == 1) {
                        GlobalVariable.ppsspsIndex = 101;
                    } else {
                        GlobalVariable.ppsspsIndex = (byte) previewResolution.getKey();
                    }
                }
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 获取分辨率
     */
    public void getResolution(final OnSettingListener onSettingListener) {
        getCameraArgs(PREVIEW_SIZE, onSettingListener);
    }


    /**
     * 设置视频分辨率
     */
    public void setVideoSize(final VideoSize videoSize, final OnSettingListener onSettingListener) {
        mGduCommunication.setRecordSize((byte) videoSize.getKey(), new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        });
    }


    /**
     * Shared reply check for setters: success needs state 0 and a non-null frame and reports 0,
     * while anything else calls onSetFailed. The listener is used without a null check.
     */
    private synchronized void dealCallback(byte state, GduFrame bean, final OnSettingListener onSettingListener) {
        if (state == 0 && bean != null) {
            onSettingListener.onSetSucceed(0);
        } else {
            onSettingListener.onSetFailed();
        }
    }

    /**
     * 获取视频分辨率 720/30 1080/30 4K/30
     */
    public void getVideoSize(final OnSettingListener onSettingListener) {
        getCameraArgs(VIDEO_SIZE, onSettingListener);
    }


    /**
     * 设置照片的分辨率
     */
    public void setPhotoResolutionRatio(PhotoResolution photoResolution, final OnSettingListener onSettingListener) {
        mGduCommunication.setPhotoSize((byte) photoResolution.getKey(), new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 获取照片的分辨率比
     */
    public void getPhotoResolutionRatio(final OnSettingListener onSettingListener) {
        getCameraArgs(PICTURE_SIZE, onSettingListener);
    }

    private void getCameraArgs(final int cameraType, final OnSettingListener onSettingListener) {
        mGduCommunication.getCameraArgs(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                // The length must exceed 10 because the highest index read is 10. Failed, null or
                // shorter replies all go to onSetFailed.
                if (state == 0 && bean != null && bean.frame_content.length > 10) {
                    switch (cameraType) {
                        case PREVIEW_SIZE:
                            onSettingListener.onSetSucceed(getPreviewResolution(bean.frame_content[5]));
                            break;
                        case VIDEO_SIZE:
                            onSettingListener.onSetSucceed(getVideoSize(bean.frame_content[4]));
                            break;
                        case PICTURE_SIZE:
                            onSettingListener.onSetSucceed(getPhotoResolution(bean.frame_content[10]));
                            break;
                        case STORAGE_SIZE:
                            // Used and total capacity are shorts at offsets 8 and 6, each
                            // multiplied by 10 before being stored.
                            GduSD gduSD = new GduSD();
                            gduSD.setUsedCardSum(DataUtil.byte2short(bean.frame_content, 8) * 10);
                            gduSD.setTotalCardSum(DataUtil.byte2short(bean.frame_content, 6) * 10);
                            onSettingListener.onSetSucceed(gduSD);
                            break;
                        // The only callers pass one of the four selectors, so this branch calls
                        // neither listener method.
                        default:
                            break;
                    }

                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    /**
     * Maps byte 5 to a preview mode; unknown codes fall back to HD_MODE, the same result as code
     * 2.
     */
    private PreviewResolution getPreviewResolution(int type) {
        switch (type) {
            case 0:
                return PreviewResolution.SMOOTH_MODE;
            case 1:
                return PreviewResolution.SD_MODE;
            case 2:
                return PreviewResolution.HD_MODE;
            case 3:
                return PreviewResolution.FHD_MODE;
            default:
                return PreviewResolution.HD_MODE;
        }
    }

    /**
     * Maps byte 10 to a photo size; codes other than 0 and 1 give P1920_1080.
     */
    private PhotoResolution getPhotoResolution(int type) {
        switch (type) {
            case 0:
                return PhotoResolution.P4208_3120;
            case 1:
                return PhotoResolution.P3840_2160;
            case 2:
                return PhotoResolution.P1920_1080;
            default:
                return PhotoResolution.P1920_1080;
        }
    }

    /**
     * Every code other than 0, 2 and 7, including the 60 fps and 2K codes, returns P1080_30.
     */
    private VideoSize getVideoSize(int type) {
        switch (type) {
            case P720_30:
                return VideoSize.P720_30;
            case P1080_30:
                return VideoSize.P1080_30;
            case P4K_30:
                return VideoSize.P4K_30;
            default:
                return VideoSize.P1080_30;
        }
    }

    /**
     * 获取SD卡存储
     */
    public void getStorage(final OnSettingListener onSettingListener) {
        getCameraArgs(STORAGE_SIZE, onSettingListener);
    }


    /**
     * 清空内存卡
     */
    public void clearStorage(final OnSettingListener onSettingListener) {
        mGduCommunication.clearMedia(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        });
    }

    /**
     * 开启或者关闭无人机的ADB功能
     */
    public void switchADB(boolean isOpen, final OnSettingListener onSettingListener) {
        // The switch is sent as 0x01 for on and 0x00 for off.
        byte type;
        if (isOpen) {
            type = 0x01;
        } else {
            type = 0x00;
        }
        mGduCommunication.setAPP_ADBFunction(type, new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
                dealCallback(state, bean, onSettingListener);
            }
        });
    }


    /**
     * 获取云台对象
     */
    public Gimbal getGimbal() {
        // Any plan other than O2Plan_ByrdT gets a Gimbalo2, and for that plan the global gimbal
        // type picks the wrapper. A new wrapper sharing this manager's channel is built on each
        // call.
        if (GlobalVariable.planType != PlanType.O2Plan_ByrdT) {
            return new Gimbalo2(mGduCommunication);
        } else {
            switch (GlobalVariable.gimbalType) {
                case ByrdT_4k:
                    return new Gimbal4K(mGduCommunication);
                case ByrdT_10X_Zoom:
                    return new GimbalZoom10x(mGduCommunication);
                case ByrdT_30X_Zoom:
                    return new GimbalZoom30x(mGduCommunication);
                case ByrdT_GTIR800:
                    return new GimbalGtir800(mGduCommunication);
                case ByrdT_EnWei_Zoom:
                    return new GimbalEnWei(mGduCommunication);
            }
        }
        // Reached only for a ByrdT plan whose gimbal type has no case above, so callers must
        // handle null.
        return null;
    }
}
