/*
 * Sends waypoint routes and electronic-fence points to the drone and turns its replies into
 * listener callbacks. Upload methods turn each coordinate into an int of degrees times 1E7, first
 * passing it through GPSTranslateGuide.gcj2wgs unless the WithWGS variant is used. They send the
 * points through GduMapCommunication and register cyclic callbacks for ids 0x73 (route state) and
 * 0x76 (fence state) on the shared GduCommunication. Each reply becomes a message code posted to
 * mHandler, whose handleMessage calls the matching listener method. Both state callbacks keep the
 * previous state byte, so a repeated state is reported only once.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evralix.api.Util.GPSTranslateGuide;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.GduMapCommunication;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.map.LatLng;
import com.evralix.map.PathPlanBean;
import com.evralix.map.TrackPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 无人机地图相关操作以及状态获取
 * 1、电子围栏
 * 2、航线规划
 */

public class GduMapManager {
    /**
     * Sends route and fence commands; built in the constructor on the socket from
     * GduSocketManager.
     */
    private GduMapCommunication mGduMapCommunication;
    /**
     * Shared link used to add and remove cyclic ack callbacks by frame id.
     */
    private GduCommunication mGduCommunication;
    private GduDroneApi mGduDroneApi;

    /**
     * Message codes for mHandler, each matched by one case in handleMessage. All values are
     * distinct, which the switch needs; the hex ones are 51, 52 and 71.
     */
    private final int UPLOAD_PATH_OK = 2; //轨迹点上传成功
    private final int UPLOAD_PATH_FAILE = 3; //轨迹点上传失败
    private final int ROUTE_PLANE_DOING = 4; //飞她任务执行中
    private final int ROUTE_PLANE_PAUSE = 5; //飞她任务暂停
    private final int ROUTE_PLANE_RESTART_SUCCEED = 0x33; //飞她任务重飞成功
    private final int ROUTE_PLANE_RESTART_FAILED = 0x34; //飞她任务重飞失败
    private final int ROUTE_PLANE_COMPLETE = 6; //飞她任务执行完成
    private final int ROUTE_PLANE_FAILE = 7; //飞行任务执行失败
    private final int ROUTE_PLANE_STOP_FAILED = 0x47; //停止任务
    private final int START_ROUTE = 8; //任务开始
    private final int NO_ROUTE = 9; //未加载飞行任务
    private final int IN_WALL = 10; //进入电子围栏
    private final int OUT_WALL = 11; //飞出电子围栏
    private final int CLEAR_WALL = 12; //清除电子围栏
    private final int EXIT_WALL = 13; //退出电子围栏
    private final int INVALID_WALL = 14; //围栏非法
    private final int SHOW_NO_FLY_ZONE = 15; //显示禁飞区
    private final int ROTATE_MAP = 16; //旋转地图
    private final int CLOSE_MAP = 17; //关闭地图
    private final int UPLOAD_FENCE_OK = 18; //围栏上传成功
    private final int UPLOAD_FENCE_FAILE = 19; //围栏上传失败

    private Handler mHandler;
    private List<PathPlanBean> mUploadList;
    /**
     * Last list given to a fence upload; stateWall compares the drone's reported count with its
     * size. The reference is kept, not a copy.
     */
    private List<LatLng> mErLatLngList;
    private OnRoutePlanListener mOnRoutePlanListener;
    private OnElectronicFenceListener mOnElectronicFenceListener;
    /**
     * Last route state byte from a 0x73 frame. The start value -1 matches no state, so the first
     * frame is always reported.
     */
    private byte mPreState = -1;
    /**
     * True from a successful fence upload until an invalid-fence report clears it.
     */
    private boolean fenceUploaded;


    public GduMapManager() {
        GduSocketManager gduSocketManager = GduSocketManager.getInstance();
        mGduMapCommunication = new GduMapCommunication(gduSocketManager.getGduCESocket());
        mGduDroneApi = GduDroneApi.getInstance();
        mGduCommunication = mGduDroneApi.getGduCommunication();
        // The no-argument Handler binds to the Looper of the calling thread, so build this manager
        // on a thread that has one; all listener calls run there.
        initHandler();
    }

    public void setOnRoutePlanListener(OnRoutePlanListener onRoutePlanListener) {
        mOnRoutePlanListener = onRoutePlanListener;
    }

    public void setOnElectronicFenceListener(OnElectronicFenceListener onElectronicFenceListener) {
        mOnElectronicFenceListener = onElectronicFenceListener;
    }

    //获取错误码
    public int getErrorCode() {
        // Checked in this order: DRONE_NOT_CONNECT when not connected, UNKNOWN_ERROR when
        // satellite_drone is between 5 and 50 inclusive, otherwise GPS_WEEK.
        if (GlobalVariable.connStateEnum != ConnStateEnum.Conn_Sucess) {
            return ErrorCode.DRONE_NOT_CONNECT;
        }
        // Example: satellite_drone 12 gives UNKNOWN_ERROR, while 3 or 60 gives GPS_WEEK.
        if (GlobalVariable.satellite_drone <= 50 && GlobalVariable.satellite_drone >= 5) {
            return ErrorCode.UNKNOWN_ERROR;
        }
        return ErrorCode.GPS_WEEK;
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Listeners are called without null checks: route codes need mOnRoutePlanListener
                // and fence codes need mOnElectronicFenceListener. ROTATE_MAP does nothing.
                switch (msg.what) {
                    case UPLOAD_PATH_OK: //轨迹点上传成功
                        mOnRoutePlanListener.onRoutePlanUploadSucceed();
                        break;
                    case UPLOAD_PATH_FAILE: //轨迹点上传失败
                        mOnRoutePlanListener.onRoutePlanUploadFailed(getErrorCode());
                        break;
                    case ROUTE_PLANE_DOING: //正在规划航线
                        mOnRoutePlanListener.onRoutePlanning();
                        break;
                    case ROUTE_PLANE_PAUSE: //暂停飞行任务
                        mOnRoutePlanListener.onRoutePlanPaused();
                        break;
                    case ROUTE_PLANE_RESTART_SUCCEED: //任务重飞成功
                        mOnRoutePlanListener.onRoutePlanRestart();
                        break;
                    // A refused restart is reported as a route failure with an error code.
                    case ROUTE_PLANE_RESTART_FAILED: //任务重飞失败
                        mOnRoutePlanListener.onRoutePlanFailed(getErrorCode());
                        break;
                    case ROUTE_PLANE_COMPLETE: //航线规划完成
                        mOnRoutePlanListener.onRoutePlanFinished();
                        break;
                    // A refused stop and a failed route both reach onRoutePlanFailed.
                    case ROUTE_PLANE_STOP_FAILED: //停止任务
                    case ROUTE_PLANE_FAILE: //航线规划失败
                        mOnRoutePlanListener.onRoutePlanFailed(getErrorCode());
                        break;
                    case START_ROUTE: //航线开始执行
                        mOnRoutePlanListener.onRoutePlanStartSucceed();
                        break;
                    case NO_ROUTE: //无人机未加载规划路线
                        mOnRoutePlanListener.onNoRoutePlan();
                        break;
                    case IN_WALL:
                        mOnElectronicFenceListener.onInFence();
                        break;
                    case OUT_WALL:
                        mOnElectronicFenceListener.onOutFence();
                        break;
                    case CLEAR_WALL:
                        mOnElectronicFenceListener.onClearFence();
                        break;
                    case EXIT_WALL:
                        mOnElectronicFenceListener.onExitFence();
                        break;
                    case INVALID_WALL:
                        mOnElectronicFenceListener.onInvalidFence();
                        break;
                    case ROTATE_MAP:
                        break;
                    case CLOSE_MAP:
                        // Closing the fence is reported as onExitFence, the same callback as an
                        // EXIT_WALL state.
                        mOnElectronicFenceListener.onExitFence();
                        break;
                    case UPLOAD_FENCE_OK:
                        mOnElectronicFenceListener.onElectronicFenceUploadSucceed();
                        break;
                    case UPLOAD_FENCE_FAILE:
                        mOnElectronicFenceListener.onElectronicFenceUploadFailed();
                        break;
                }
            }
        };
    }

    /**
     * 上传航线,约3秒后回调航线上传状态
     */
    public void uploadRoutePlanPointList(final List<TrackPoint> points) {
        final List<PathPlanBean> uploadList = new ArrayList<>();
        // points must be non-null here, unlike the LatLng variants, which send an empty list for
        // null.
        for (TrackPoint trackPoint : points) {
            PathPlanBean pathPlanBean = new PathPlanBean();
            // gcj2wgs takes longitude first. The int cast truncates toward zero: a converted
            // latitude of 22.54312349 becomes 225431234. Longitudes up to 180 give 1800000000,
            // inside the int range.
            LatLng latLng = GPSTranslateGuide.gcj2wgs(trackPoint.longitude, trackPoint.latitude);
            pathPlanBean.longitude = (int) (latLng.longitude * 1E7);
            pathPlanBean.latitude = (int) (latLng.latitude * 1E7);
            // Height comes from each track point; the two LatLng variants always send 20.
            pathPlanBean.height = trackPoint.height;
            uploadList.add(pathPlanBean);
        }
        uploadPoints(uploadList);
    }

    public void uploadRoutePlanPoints(final List<LatLng> geoPoints) {
        final List<PathPlanBean> uploadList = new ArrayList<>();
        // A null list still produces an upload, with zero points.
        if (geoPoints != null){
            for (LatLng latLng : geoPoints) {
                PathPlanBean pathPlanBean = new PathPlanBean();
                LatLng wgsLatLng = GPSTranslateGuide.gcj2wgs(latLng.longitude, latLng.latitude);
                pathPlanBean.longitude = (int) (wgsLatLng.longitude * 1E7);
                pathPlanBean.latitude = (int) (wgsLatLng.latitude * 1E7);
                pathPlanBean.height = 20;
                uploadList.add(pathPlanBean);
            }
        }
        uploadPoints(uploadList);
    }

    public void uploadRoutePlanPointsWithWGS(final List<LatLng> geoPoints) {
        final List<PathPlanBean> uploadList = new ArrayList<>();
        if (geoPoints != null){
            for (LatLng latLng : geoPoints) {
                PathPlanBean pathPlanBean = new PathPlanBean();
                // Coordinates are scaled as given, with no gcj2wgs step.
                pathPlanBean.longitude = (int) (latLng.longitude * 1E7);
                pathPlanBean.latitude = (int) (latLng.latitude * 1E7);
                pathPlanBean.height = 20;
                uploadList.add(pathPlanBean);
            }
        }
        uploadPoints(uploadList);
    }

    private void uploadPoints(final List<PathPlanBean> uploadList){
        /**
         * 接收路线规划状态
         */
        mGduCommunication.addCycleACKCB((byte) 0x73, stateRoutePlan);
        mGduMapCommunication.updatePlanPath(uploadList, new SocketCallBack() {
            @Override
            public void callBack(byte id, GduFrame bean) {
                // Id 0 only means the upload was accepted. Success is decided 3 seconds later by
                // comparing GlobalVariableTest.updatePlanPoints with the points sent: with 5 sent,
                // a count of 5 posts UPLOAD_PATH_OK and 4 posts UPLOAD_PATH_FAILE.
                if (id == (byte) 0x00) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (GlobalVariableTest.updatePlanPoints == uploadList.size()){
                                mHandler.sendEmptyMessage(UPLOAD_PATH_OK);
                            }else {
                                mHandler.sendEmptyMessage(UPLOAD_PATH_FAILE);
                            }
                        }
                    },3000);
                } else {
                    // Any non-zero id reports failure at once, without the delay.
                    mHandler.sendEmptyMessage(UPLOAD_PATH_FAILE);
                }
            }
        });
    }

    /**
     * 开始航线规划
     */
    public void startRoutePlan() {
        //type  0停止 1开始 2停止该航点 3继续航飞行  4飞向初始点
        mGduMapCommunication.controlPathPlan((byte) 0x01, new SocketCallBack() {
            @Override
            public void callBack(byte id, GduFrame bean) {
                // The message defaults to failure and becomes START_ROUTE only when id is 0 and a
                // frame came back.
                Message message = new Message();
                message.what = ROUTE_PLANE_FAILE;
                if (id == (byte) 0x00) {
                    if (bean != null) {
                        message.what = START_ROUTE;
                    }
                }
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * 停止航线规划
     */
    public void stopRoutePlan() {
        // When connected, sends type 0 and then type 4 without waiting, and no outcome is reported
        // because endFlightRoute does nothing. When not connected, only a stop failure is posted.
        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            mGduMapCommunication.controlPathPlan((byte) 0x00, endFlightRoute);
            mGduMapCommunication.controlPathPlan((byte) 0x04, endFlightRoute);
        } else {
            mHandler.obtainMessage(ROUTE_PLANE_STOP_FAILED).sendToTarget();
        }
    }

    /**
     * 暂停航线规划
     */
    public void pauseRoutePlan() {
        // The reply is ignored here; a pause reaches the listener only as state 2 in a 0x73 frame.
        mGduMapCommunication.controlPathPlan((byte) 0x02, new SocketCallBack() {
            @Override
            public void callBack(byte id, GduFrame bean) {

            }
        });
    }

    /**
     * 继续航线规划
     */
    public void restartRoutePlan() {
        mGduMapCommunication.controlPathPlan((byte) 0x03, new SocketCallBack() {
            @Override
            public void callBack(byte id, GduFrame bean) {
                Message message = new Message();
                message.what = ROUTE_PLANE_RESTART_FAILED;
                // Needs both id 0 and a non-null frame; anything else posts
                // ROUTE_PLANE_RESTART_FAILED.
                if (id == (byte) 0x00 && bean != null) {
                    message.what = ROUTE_PLANE_RESTART_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    //继续航线回调
    private SocketCallBack goOnRoute = new SocketCallBack() {
        @Override
        public void callBack(byte id, GduFrame bean) {
        }
    };

    //飞向终点回调
    private SocketCallBack endFlightRoute = new SocketCallBack() {
        // The stop replies are not acted on.
        @Override
        public void callBack(byte id, GduFrame bean) {
        }
    };

    /**
     * id = [0x73] 回调
     * 航线状态查询
     */
    private SocketCallBack stateRoutePlan = new SocketCallBack() {
        @Override
        public void callBack(byte id, GduFrame bean) {
            // Runs for every 0x73 frame while registered. States 0 to 2 are reported only on a
            // change: frames 1, 1, 2, 1 give DOING, PAUSE, DOING.
            Log.d("test","test sateRoutePlane " + bean.frame_content[0]);
            switch (bean.frame_content[0]) {
                case 0x00: //无路线
                    if (mPreState != 0x00) {
                        mPreState = 0x00;
                        mHandler.sendEmptyMessage(NO_ROUTE);
                    }
                    break;
                case 0x01: //执行中
                    if (mPreState != 0x01) {
                        mPreState = 0x01;
                        mHandler.sendEmptyMessage(ROUTE_PLANE_DOING);
                    }
                    break;
                case 0x02: //暂停中
                    if (mPreState != 0x02) {
                        mPreState = 0x02;
                        mHandler.sendEmptyMessage(ROUTE_PLANE_PAUSE);
                    }
                    break;
                case 0x03: //成功
                    if (mPreState != 0x03) {
                        // States 3 and 4 also unregister 0x73, so no further route states arrive
                        // until the next upload registers it again.
                        mGduCommunication.removeCycleACKCB((byte) 0x73);
                        mHandler.sendEmptyMessage(ROUTE_PLANE_COMPLETE);
                    }
                    break;
                case 0x04: //失败
                    if (mPreState != 0x04) {
                        mGduCommunication.removeCycleACKCB((byte) 0x73);
                        mHandler.sendEmptyMessage(ROUTE_PLANE_FAILE);
                    }
                    break;
            }
            // Stored after the switch, including bytes outside 0 to 4, which report nothing but
            // make the next known state count as a change.
            mPreState = bean.frame_content[0];
        }
    };

    /**
     * 上传电子围栏
     */
    public void uploadElectronicFencePointWithWGS(List<LatLng> erLatLngList){
        // The fence sets no height; only longitude and latitude are scaled by 1E7.
        mErLatLngList = erLatLngList;
        List<PathPlanBean> uploadList = new ArrayList<>();
        for (LatLng tempPoint : erLatLngList) {
            PathPlanBean pathPlanBean = new PathPlanBean();
            pathPlanBean.longitude = (int) (tempPoint.longitude * 1E7);
            pathPlanBean.latitude = (int) (tempPoint.latitude * 1E7);
            uploadList.add(pathPlanBean);
        }

        updateWallPoints(uploadList);
    }
    public void uploadElectronicFencePoint(List<LatLng> erLatLngList) {
        mErLatLngList = erLatLngList;
        List<PathPlanBean> uploadList = new ArrayList<>();
        // Same as the WGS variant, except that each point first goes through gcj2wgs, longitude
        // first.
        for (int i = 0; i < erLatLngList.size(); i++) {
            PathPlanBean pathPlanBean = new PathPlanBean();
            LatLng wgsLatLng = GPSTranslateGuide.gcj2wgs(erLatLngList.get(i).longitude, erLatLngList.get(i).latitude);
            pathPlanBean.longitude = (int) (wgsLatLng.longitude * 1E7);
            pathPlanBean.latitude = (int) (wgsLatLng.latitude * 1E7);
            uploadList.add(pathPlanBean);
        }

        updateWallPoints(uploadList);
    }

    private void updateWallPoints(final List<PathPlanBean> uploadList){
        // Registered before sending, so stateWall sees fence states after the upload; unlike 0x73,
        // nothing in this class removes it.
        mGduCommunication.addCycleACKCB((byte) 0x76, stateWall);
        mGduMapCommunication.updateWallPoints(uploadList, new SocketCallBack() {
            @Override
            public void callBack(byte id, GduFrame bean) {
                if (id == (byte) 0x00) {
                    // Set before posting UPLOAD_FENCE_OK, so a later state 4 frame can be checked
                    // against mErLatLngList.
                    fenceUploaded = true;
                    mHandler.sendEmptyMessage(UPLOAD_FENCE_OK);//上传成功
                } else {
                    mHandler.sendEmptyMessage(UPLOAD_FENCE_FAILE);//上传失败
                }
            }
        });
    }

    /**
     * 关闭（清除）电子围栏
     */
    public void closeElectronicFence() {
        // When not connected, CLOSE_MAP is posted at once. When connected, it is posted only if
        // the clear reply has id 0, and a non-zero id reports nothing.
        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            mGduMapCommunication.clearWallPoint(new SocketCallBack() {
                @Override
                public void callBack(byte id, GduFrame bean) {
                    if (id == (byte) 0x00) {
                        mHandler.obtainMessage(CLOSE_MAP).sendToTarget();
                    }
                }
            });
        } else {
            mHandler.obtainMessage(CLOSE_MAP).sendToTarget();
        }
    }


    /**
     * Id=[0x76]回调
     * 电子围栏回调
     */
    private byte preStateWall = -1;
    /**
     * preStateWall starts at -1, so the first fence state is always reported. States 0 to 3 each
     * post their code only when they differ from the previous byte.
     */
    private SocketCallBack stateWall = new SocketCallBack() {
        @Override
        public void callBack(byte id, GduFrame bean) {
            switch (bean.frame_content[0]) {
                case 0x00: //进入围栏
                    if (preStateWall != 0x00) {
                        mHandler.sendEmptyMessage(IN_WALL);
                    }
                    break;
                case 0x01: //飞出围栏
                    if (preStateWall != 0x01) {
                        mHandler.sendEmptyMessage(OUT_WALL);
                    }
                    break;
                case 0x02: //清除围栏
                    if (preStateWall != 0x02) {
                        mHandler.sendEmptyMessage(CLEAR_WALL);
                    }
                    break;
                case 0x03: //退出围栏
                    if (preStateWall != 0x03) {
                        mHandler.sendEmptyMessage(EXIT_WALL);
                    }
                    break;
                case 0x04: //非法围栏
                    // This report needs fenceUploaded, set by a successful fence upload, and
                    // compares frame_content[1] with the size of the last list passed to a fence
                    // upload. fenceUploaded is cleared after one report, so it fires at most once
                    // per upload.
                    if (fenceUploaded) {
                        // Example: after uploading 4 points, a reported count of 3 posts
                        // INVALID_WALL and clears the fence on the drone, while 4 posts nothing
                        // and leaves the flag set.
                        if (bean.frame_content[1] != mErLatLngList.size()) {
                            mHandler.sendEmptyMessage(INVALID_WALL);
                            mGduMapCommunication.clearWallPoint(new SocketCallBack() {
                                @Override
                                public void callBack(byte id, GduFrame bean) {
                                }
                            });
                            fenceUploaded = false;
                        }
                    }
                    break;
            }
            // Recorded for every frame, including state 4 and unknown bytes.
            preStateWall = bean.frame_content[0];
        }
    };

    /**
     * Every method is called from mHandler on its Looper thread, and only after this listener is
     * set.
     */
    public interface OnRoutePlanListener {
        void onRoutePlanUploadSucceed();//航线上传成功

        /**
         * The error code is computed by getErrorCode when the message is handled, not when the
         * reply arrived.
         */
        void onRoutePlanUploadFailed(int errorCode);//上传航线失败

        void onNoRoutePlan();//无人机未加载航线

        void onRoutePlanStartSucceed();//开始执行飞向航线

        void onRoutePlanPaused();//暂停航线

        void onRoutePlanRestart();//继续执行飞向航线

        void onRoutePlanFailed(int errorCode);//航线规划失败

        void onRoutePlanning();//航线执行中

        void onRoutePlanFinished();//航线飞行成功
    }

    /**
     * Called from mHandler like the route listener; onExitFence covers both an EXIT_WALL state and
     * closeElectronicFence.
     */
    public interface OnElectronicFenceListener {
        void onElectronicFenceUploadSucceed();//上传电子围栏成功

        void onElectronicFenceUploadFailed();//上传电子围栏失败

        void onInFence();//进入电子围栏

        void onOutFence();//飞出电子围栏

        void onClearFence();//清除电子围栏

        void onExitFence();//退出电子围栏

        void onInvalidFence();//非法电子围栏
    }
}
