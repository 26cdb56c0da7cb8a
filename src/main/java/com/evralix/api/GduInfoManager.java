/*
 * Relays drone status from the CE socket to any number of registered listeners, caches the latest
 * DroneInfo, and forwards low-battery countdown frames to one separate listener. The constructor
 * takes the socket from the given GduDroneApi and registers a cyclic ack callback for frame id
 * 0x5b. It then installs a data listener that sends each DroneInfo through callBackDroneInfo.
 * There, every listener gets the info together with the current DroneException, and the info is
 * stored for getDroneInfo. onDestroy drops the listener list, unregisters the 0x5b callback and
 * clears the singleton, so the next getInstance starts again.
 */
package com.evralix.api;

import com.evralix.api.Util.NoFlyUtil;
import com.evralix.api.Util.ToolManager;
import com.evralix.api.listener.OnGduInfoListener;
import com.evralix.api.listener.OnLowBatteryReturnListener;
import com.evralix.drone.DroneException;
import com.evralix.drone.DroneInfo;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.map.NoFlyZoneBean;
import com.evralix.map.OnNearbyNoflyListener;

import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class GduInfoManager {
    /**
     * The one shared instance, created lazily by getInstance and set back to null by onDestroy.
     */
    private static GduInfoManager mGduInfoManager;
    private GduDroneApi mGduDroneApi;
    private List<OnGduInfoListener> mOnGduInfoListenerList; //存储监听无人机各种状态回传
    private GduCESocket mGduCESocket;
    /**
     * Last DroneInfo the socket delivered; null until the first data callback arrives.
     */
    private DroneInfo mDroneInfo;
    /**
     * Single receiver of low-battery countdowns; setting it again replaces the earlier one.
     */
    private OnLowBatteryReturnListener mOnLowBatteryReturnListener;

    /**
     * The argument is used only on the first call after start or onDestroy; later calls return the
     * existing instance unchanged.
     */
    public static GduInfoManager getInstance(GduDroneApi gduDroneApi) {
        if (mGduInfoManager == null) {
            mGduInfoManager = new GduInfoManager(gduDroneApi);
        }
        return mGduInfoManager;
    }


    private GduInfoManager(GduDroneApi gduDroneApi) {
        // initListener uses mGduCESocket, which is only set here, so the first getInstance needs a
        // non-null api.
        if (gduDroneApi != null) {
            this.mGduDroneApi = gduDroneApi;
            this.mGduCESocket = gduDroneApi.getGduCESocket();
        }
        // Created before initListener, since the socket callback iterates it. A copy-on-write list
        // lets listeners be added or removed while the socket thread iterates it.
        mOnGduInfoListenerList = new CopyOnWriteArrayList<>();
        initLowBatteryReturn();
        initListener();
    }

    public void getNearbyNofly(final double lat, final double lon, final InputStream inputStream, final OnNearbyNoflyListener listener) {
        // Each call starts a new thread, so the listener is called on that thread and not on the
        // caller's.
        new Thread() {
            @Override
            public void run() {
                super.run();
                NoFlyUtil noFlyUtil = new NoFlyUtil();
                List<NoFlyZoneBean> list = noFlyUtil.getNearbyNofly(inputStream,lat,lon);
                if (listener!= null){
                    listener.onGetNearbyNofly(list);
                }
            }
        }.start();
    }



    //添加无人机信息回传接口
    public void setGduInfoListener(OnGduInfoListener onGduInfoListener) {
        // Duplicates are not filtered, so a listener added twice gets each update twice.
        this.mOnGduInfoListenerList.add(onGduInfoListener);
    }

    //设置返航提示
    public void setOnLowBatteryReturnListener(OnLowBatteryReturnListener onLowBatteryReturnListener) {
        mOnLowBatteryReturnListener = onLowBatteryReturnListener;
    }
    //初始化低电量返航
    private void initLowBatteryReturn() {
        if(mGduDroneApi != null){
            // lowBatteryReturnCallback then runs for every cyclic 0x5b frame until onDestroy
            // removes it.
            mGduDroneApi.getGduCommunication().addCycleACKCB((byte) 0x5b,lowBatteryReturnCallback);
        }
    }
    private SocketCallBack lowBatteryReturnCallback = new SocketCallBack() {
        @Override
        public void callBack(byte id, GduFrame bean) {
            // The countdown is passed on only when satellite_drone is below 50, droneFlyState is
            // not 1 and backState is not 2.
            if(GlobalVariable.satellite_drone >= 50){
                return;
            }
            if(GlobalVariable.droneFlyState == 1 || GlobalVariable.backState == 2){
                return;
            }
            // The first content byte is sign-extended: a byte of 0xF0 gives -16, not 240.
            int countNum = bean.frame_content[0];
            if(mOnLowBatteryReturnListener != null){
                mOnLowBatteryReturnListener.onReciprocal(countNum);
            }
        }
    };







    //删除插槽
    public void removeGduInfoListener() {
        for (OnGduInfoListener onGduInfoListener : mOnGduInfoListenerList) {
            onGduInfoListener = null;
        }
        // After this the list is null, so callBackDroneInfo skips delivery through its null check.
        mOnGduInfoListenerList.clear();
        mOnGduInfoListenerList = null;
    }

    //删除指定插槽
    public void removeGduInfoListener(OnGduInfoListener gduInfoListener) {
        if (mOnGduInfoListenerList.contains(gduInfoListener)) {
            // List.remove drops only the first match, so a listener added twice stays registered
            // once.
            this.mOnGduInfoListenerList.remove(gduInfoListener);
            gduInfoListener = null;
        }
    }

    //初始化监听
    private void initListener() {
        // Each DroneInfo is handed to callBackDroneInfo on whichever thread the socket calls this
        // from.
        mGduCESocket.setOnDataReceivedListener(new IGduSocket.OnDataReceivedListener() {
            @Override
            public void onDataReceived(DroneInfo droneInfo) {
                callBackDroneInfo(droneInfo);
            }
        });
    }

    //回调
    private synchronized void callBackDroneInfo(final DroneInfo droneInfo) {
        // Synchronized, so two deliveries never interleave listener calls or the mDroneInfo write.
        // The exception is fetched once per update and given to every listener.
        if (mOnGduInfoListenerList != null) {
            DroneException droneException = ToolManager.getDroneException();
            for (OnGduInfoListener onGduInfoListener : mOnGduInfoListenerList) {
                if (onGduInfoListener != null) {
                    onGduInfoListener.onInfoUpdate(droneInfo);
                    onGduInfoListener.onExceptionUpdate(droneException);
                }
            }
        }
        // Stored even when no listener is registered, so getDroneInfo still sees the latest value.
        this.mDroneInfo = droneInfo;
    }

    public void onDestroy(){
        removeGduInfoListener();
        if(mGduDroneApi != null){
            mGduDroneApi.getGduCommunication().removeCycleACKCB((byte) 0x5b);
        }
        // The next getInstance builds a new manager, with its list and callbacks registered again.
        mGduInfoManager = null;
    }

    public DroneInfo getDroneInfo() {
        return mDroneInfo;
    }
}
