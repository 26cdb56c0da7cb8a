/*
 * Sends camera and gimbal commands over the inherited mGduCommunication link and reports each
 * asynchronous reply to a GduSettingManager.OnSettingListener. Most replies go through the
 * inherited dealCallback. getCameraArgs instead decodes the reply payload into a GimbalBean by
 * mapping single index bytes through mGimbalParamManager. setPreViewDpi also writes the
 * process-wide GlobalVariable.ppsspsIndex when the device accepts the change.
 */
package com.evralix.api.gimbal;

import com.evralix.api.GduSettingManager;
import com.evralix.api._enum.EvValue_o2;
import com.evralix.drone.GduSD;
import com.evralix.drone.PreviewResolution;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

public class Gimbalo2 extends GimbalEIW {

    public Gimbalo2(GduCommunication gduCommunication) {
        super(gduCommunication);
    }

    @Override
    public void setPreViewDpi(final PreviewResolution preViewDpi, final GduSettingManager.OnSettingListener listener) {
        mGduCommunication.setPreVideoSize((byte)preViewDpi.getKey(), new SocketCallBack() {

            @Override
            public void callBack(byte commandCode, GduFrame bean) {
                // A command code of 0 counts as success, and only then is the global index
                // changed.
                if (commandCode == 0){
                    // Key 1 is stored as 101, and any other key is stored as its byte cast.
                    if (preViewDpi.getKey() == 1){
                        GlobalVariable.ppsspsIndex = 101;
                    }else {
                        GlobalVariable.ppsspsIndex = (byte)preViewDpi.getKey();
                    }
                }
                // This runs on both success and failure, after the index update, so the listener
                // always gets a reply.
                dealCallback(commandCode, bean, listener);
            }
        });
    }

    @Override
    public void getCameraArgs(final GduSettingManager.OnSettingListener onSettingListener) {

        mGduCommunication.getCameraArgs(new SocketCallBack() {
            @Override
            public void callBack(byte commandCode, GduFrame bean) {
                // A non-zero code or a null frame is reported as onSetFailed.
                if (commandCode == 0 && bean != null) {
                    GimbalBean gimbalBean = new GimbalBean();
                    // The highest offset read below is 10, so at least 11 bytes are required and
                    // offset 0 is skipped. A shorter or null payload still yields onSetSucceed
                    // with an unpopulated GimbalBean.
                    if(bean.frame_content !=null && bean.frame_content.length> 10){
                        gimbalBean.setEvValue(mGimbalParamManager.getEV_o2Byindex(bean.frame_content[1]));
                        gimbalBean.setWb_value(mGimbalParamManager.getWB_ValueByIndex(bean.frame_content[2]));
                        gimbalBean.setIso_value(mGimbalParamManager.getISOByIndex(bean.frame_content[3]));
                        gimbalBean.setVideoDpi(mGimbalParamManager.getVideoDpiByIndex(bean.frame_content[4]));
                        gimbalBean.setPreViewDpi(mGimbalParamManager.getPreVeiwByIndex(bean.frame_content[5]));

                        GduSD gduSD = new GduSD();
                        // The two-byte values at offsets 6–7 and 8–9 are scaled by 10, so for
                        // example a raw 300 becomes 3000.
                        gduSD.setTotalCardSum(DataUtil.byte2short(bean.frame_content,6) * 10);
                        gduSD.setUsedCardSum(DataUtil.byte2short(bean.frame_content,8) * 10);
                        gimbalBean.setGduSD(gduSD);
                        gimbalBean.setPhotoDpi(mGimbalParamManager.getPhotoDpiByIndex(bean.frame_content[10]));
                    }
                    if (onSettingListener != null) {
                        onSettingListener.onSetSucceed(gimbalBean);
                    }
                }else {
                    if (onSettingListener != null) {
                        onSettingListener.onSetFailed();
                    }
                }

            }
        });
    }


    public void setEV_o2(EvValue_o2 value,final GduSettingManager.OnSettingListener onSettingListener) {
        // Passes the fixed selector byte 1 and the value's index cast to byte, which truncates
        // indices above 127.
        mGduCommunication.setCamera_EVWBISO((byte)1,(byte)value.getIndex(),new SocketCallBack() {
            @Override
            public void callBack(byte commandCode, GduFrame bean) {
                dealCallback(commandCode, bean, onSettingListener);
            }
        });
    }



    public void takePhoto_Scale(final GduSettingManager.OnSettingListener onSettingListener) {
        mGduCommunication.changeScalePhotosALG(new SocketCallBack() {
            @Override
            public void callBack(byte commandCode, GduFrame bean) {
                dealCallback(commandCode, bean, onSettingListener);
            }
        });
    }

    public void takePhoto_continuous(byte num, final GduSettingManager.OnSettingListener onSettingListener) {

        // Sends the fixed first byte 1 and forwards num unchanged.
        mGduCommunication.takePhoto((byte) 1, num, new SocketCallBack() {
            @Override
            public void callBack(byte commandCode, GduFrame bean) {
                dealCallback(commandCode, bean, onSettingListener);
            }
        });
    }

}
