/*
 * Tracks and drives the zoom of one gimbal model on top of GimbalEIW. The constructor registers a
 * periodic callback for command byte -94, which stores the zoom level from each frame in lastSize
 * for getcurrentZoomValue to read. zoom, focus and setZoomValue send commands and map each reply
 * code onto the caller's listener. onDestroy removes the periodic callback again after the
 * superclass cleanup has run.
 */
package com.evralix.api.gimbal;

import com.evralix.api.GduSettingManager;
import com.evralix.drone.FocusMotion;
import com.evralix.drone.FocusType;
import com.evralix.drone.GimbalType;
import com.evralix.drone.ZoomMotion;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;

public class GimbalZoom10x extends GimbalEIW {
    private Integer[] mZoom10xEVValues = {18, 15, 0, 11, 14};
    private Integer[] mZoom10xISOValues = {0, 1, 2, 3, 4, 5, 6};
    private Integer[] mZoom10xWBValues = {0, 1, 2, 3, 4};
    private GduSettingManager.OnSettingListener mOnSettingListener;
    /**
     * Starts at -1.0F, so getcurrentZoomValue returns -1 until the first -94 frame with content
     * arrives.
     */
    float lastSize = -1.0F;

    public GimbalZoom10x(GduCommunication gduCommunication) {
        super(gduCommunication);
        initZoomListener(gduCommunication);
    }

    public int getcurrentZoomValue() {
        // The cast truncates toward zero, so a stored 7.0F is returned as 7.
        return (int) this.lastSize;
    }

    private void initZoomListener(GduCommunication gduCommunication) {
        // The -94 key must match the one passed to removeCycleACKCB in onDestroy, or this callback
        // stays registered.
        gduCommunication.addCycleACKCB((byte) -94, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                // Frames without content are ignored, and the previous level stays in place.
                if ((bean == null) || (bean.frame_content == null)) {
                    return;
                }
                // byte 3 carries the zoom level as an unsigned byte
                float rawSize = bean.frame_content[3];
                float size = rawSize;
                // Java bytes are signed, so levels from 128 to 255 arrive negative, and adding 256
                // restores them: for example, -6 becomes 250.
                if (rawSize < 0.0F) {
                    size = rawSize + 256.0F;
                }
                // An unchanged level returns early, and either way lastSize ends up holding the
                // latest reading.
                if (GimbalZoom10x.this.lastSize == size) {
                    return;
                }
                GimbalZoom10x.this.lastSize = size;
            }
        });
    }

    public void zoom(ZoomMotion zoomMotion, final GduSettingManager.OnSettingListener onSettingListener) {
        // The callback reports to this call's own listener, so a later zoom or focus call does not
        // take over the reply of an earlier pending zoom.
        this.mOnSettingListener = onSettingListener;
        this.mGduCommunication.zoom(zoomMotion, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                // Only failure is reported. A successful zoom produces no listener call.
                if (code != 0 && onSettingListener != null) {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    public void focus(FocusType focusType, FocusMotion focusMotion, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mOnSettingListener = onSettingListener;
        this.mGduCommunication.focus(focusType, focusMotion, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                // Unlike zoom, focus also reports success, and it always passes the byte 0 rather
                // than the received code.
                if (code == 0) {
                    if (onSettingListener != null) {
                        onSettingListener.onSetSucceed((byte) 0);
                    }
                } else if (onSettingListener != null) {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    public void setZoomValue(int zoom, final GduSettingManager.OnSettingListener onSettingListener) {
        // The level is clamped to 0..10 before sending, so 15 is sent as 10 and -3 as 0.
        if (zoom > 10) {
            zoom = 10;
        } else if (zoom < 0) {
            zoom = 0;
        }
        if (this.mGduCommunication != null) {
            this.mGduCommunication.setZoom(GimbalType.ByrdT_10X_Zoom, zoom, new SocketCallBack() {
                public void callBack(byte code, GduFrame bean) {
                    if (code == 0) {
                        if (onSettingListener != null) {
                            onSettingListener.onSetSucceed(code);
                        }
                    } else if (onSettingListener != null) {
                        onSettingListener.onSetFailed();
                    }
                }
            });
            // Returning here keeps the failure branch below for the case where no communication
            // object exists.
            return;
        }
        // With no communication object, the listener hears of the failure at once, on the calling
        // thread, and no command is sent.
        if (onSettingListener != null) {
            onSettingListener.onSetFailed();
        }
    }

    public void onDestroy() {
        // Superclass cleanup runs first, and then the -94 periodic callback is removed so it stops
        // updating lastSize.
        super.onDestroy();
        if (this.mGduCommunication != null) {
            this.mGduCommunication.removeCycleACKCB((byte) -94);
        }
    }
}
