/*
 * Tracks the zoom level the camera reports and forwards picture and video settings for a
 * GimbalEIW-based gimbal. The constructor installs a periodic callback for command byte -94, and
 * what it does depends on the process-wide GlobalVariable.gimbalType and GlobalVariable.isPhoto.
 * That callback may switch the camera's record mode, and it keeps the latest scaled zoom level in
 * lastSize. setZoomValue clamps a zoom level and sends it. The remaining setters pass an index or
 * flag straight to the same-named GduCommunication method and route the reply through the
 * inherited dealCallback.
 */
package com.evralix.api.gimbal;

import com.evralix.api.GduSettingManager;
import com.evralix.drone.GimbalType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;

public class GimbalZoom30x extends GimbalEIW {
    private Integer[] mZoom30xEVValues = {19, 21, 18, 15, 0, 11, 14, 20};
    private Integer[] mZoom30xISOValues = {0, 1, 2, 3, 4, 5, 6, 8, 9};
    private Integer[] mZoom30xWBValues = {0, 7, 8, 9, 10};
    /**
     * Holds Java's default 0.0F until the first usable frame arrives, and only the -94 callback
     * writes it.
     */
    private float lastSize;

    public GimbalZoom30x(GduCommunication gduCommunication) {
        super(gduCommunication);
        initZoomListener(gduCommunication);
    }

    private void initZoomListener(GduCommunication gduCommunication) {
        gduCommunication.addCycleACKCB((byte) -94, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                if ((bean == null) || (bean.frame_content == null)) {
                    return;
                }
                // With the 30X type selected and isPhoto set, a frame whose first byte is 13 and
                // fifth byte is 0 triggers switchCameraRecordModel with a null callback, so no
                // result of that switch is reported. This check runs before the zoom byte is read
                // and does not stop the rest of the handler.
                if ((GlobalVariable.gimbalType == GimbalType.ByrdT_30X_Zoom) && (bean.frame_content[0] == 13) && (GlobalVariable.isPhoto) && (bean.frame_content[4] == 0)) {
                    GimbalZoom30x.this.mGduCommunication.switchCameraRecordModel(true, null);
                }
                // byte 3 carries the zoom level as an unsigned byte
                float rawSize = bean.frame_content[3];
                float size = rawSize;
                if (rawSize < 0.0F) {
                    size = rawSize + 256.0F;
                }
                // For the 30X type a level of 0 is dropped: raw byte 0 returns here and lastSize
                // keeps its previous value. Other types do not return here.
                if ((size == 0.0F) && (GlobalVariable.gimbalType == GimbalType.ByrdT_30X_Zoom)) {
                    return;
                }
                float zoomSize = size;
                if (GlobalVariable.gimbalType == GimbalType.ByrdT_30X_Zoom) {
                    // The 30X type scales the raw level by 0.2, so raw 50 gives 10.0 and raw -6,
                    // read as 250, gives 50.0. Other types keep the raw value.
                    zoomSize = (float) (size * 0.2D);
                }
                // A stored -1.0F counts as no previous reading and is simply overwritten, with no
                // comparison.
                if (GimbalZoom30x.this.lastSize == -1.0F) {
                    GimbalZoom30x.this.lastSize = zoomSize;
                } else {
                    if (GimbalZoom30x.this.lastSize != zoomSize) {
                        GimbalZoom30x.this.lastSize = zoomSize;
                        // The label is formatted per type: raw 26 on the 30X type gives "5.2X", a
                        // 7.0 level on the 10X type gives "7X" after truncation, and any other
                        // type keeps the empty string.
                        String value = "";
                        if (GlobalVariable.gimbalType == GimbalType.ByrdT_30X_Zoom) {
                            value = zoomSize + "X";
                        } else if (GlobalVariable.gimbalType == GimbalType.ByrdT_10X_Zoom) {
                            value = (int) zoomSize + "X";
                        }
                        return;
                    }
                    return;
                }
            }
        });
    }

    /**
     * Uses the same clamping as GimbalZoom10x.setZoomValue, limiting values to 0..10 so that 12 is
     * sent as 10, and the command is tagged with GimbalType.ByrdT_10X_Zoom rather than the 30X
     * type.
     */
    public void setZoomValue(int zoom, final GduSettingManager.OnSettingListener onSettingListener) {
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
            return;
        }
        // With no communication object, the listener hears of the failure at once, on the calling
        // thread.
        if (onSettingListener != null) {
            onSettingListener.onSetFailed();
        }
    }

    /**
     * This setter and the ones after it forward their argument unchanged, with no range check in
     * this class, and each returns before its reply is handled.
     */
    public void setVideoCompressFormat(int index, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setVideoCompressFormat(index, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }

    public void setRecordResolution(int index, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setRecordResolution(index, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }

    public void setPhotoResolution(int index, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setPhotoResolution(index, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }

    public void setAntiFlicker(int index, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setAntiFlicker(index, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }

    public void setAntiFog(int index, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setAntiFog(index, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }

    public void setDisplayColor(int index, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setDisplayColor(index, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }

    /**
     * setAntiShake is the only setter in this class that takes a boolean, and
     * GduCommunication.setAntiShake decides how it is encoded.
     */
    public void setAntiShake(boolean isOn, final GduSettingManager.OnSettingListener onSettingListener) {
        this.mGduCommunication.setAntiShake(isOn, new SocketCallBack() {
            public void callBack(byte code, GduFrame bean) {
                GimbalZoom30x.this.dealCallback(code, bean, onSettingListener);
            }
        });
    }
}
