/*
 * Holds the process-wide SDK entry point, which wires a remote-controller manager, a socket
 * manager, its communication channel and a video decoder together, and reports drone link changes
 * to registered listeners. init must run before most other calls. It builds the collaborators in
 * initData and then hooks their callbacks in initListener. After that, USB plug events,
 * connectUSB2 or connectWifi start a socket connection. When the controller's USB opens, the
 * socket is pointed at a loopback address and a port chosen by controller type. On connect the
 * drone time is synchronised and listeners are told; on disconnect the decoder stops. Connection
 * state is shared with the socket layer through static GlobalVariable fields, and onDestroy tears
 * everything down and drops the singleton.
 */
package com.evralix.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evralix.api.RoutePlanning.RoutePlanManager;
import com.evralix.api.listener.OnDroneConnectListener;
import com.evralix.config.GduConfig;
import com.evralix.drone.GimbalType;
import com.evralix.gdudecoder.GduDecoder;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.GduSocketManager;
import com.evralix.gdusocket.OutPutDroneInfoFileHelper;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.main.IRCManager;
import com.evralix.remotecontrol.util.RonLog2File;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * sdk核心（连接 解码）
 * Activity onResume()
 * Activity onPause()
 * Activity onDestroy()
 * A fragment must have a complete lifecycle
 */
public final class GduDroneApi {

    /**
     * Created lazily by getInstance; onDestroy sets it back to null, so the next getInstance
     * builds a fresh object and starts VDR logging again.
     */
    private static GduDroneApi mGduDroneApi;
    private GduSocketManager mGduSocketManager;
    /**
     * Reset to false whenever a live drone link is lost.
     */
    protected boolean isGduPreViewReady;
    private Context mContext;
    private GduRCManager mGduRCManager;
    private GduDecoder mGduDecoder;
    private GduCommunication mGduCommunication;
    /**
     * Created in init, so setOnDroneConnectListener needs init to have run first; a second init
     * replaces the list and forgets listeners added earlier.
     */
    private List<OnDroneConnectListener> mOnDroneConnectListenerList;
    private boolean isUsbConnected;//记录USB连接状态
    /**
     * Set true by onConnect and false by onDisConnect or onConnectMore; it gates reconnecting in
     * usbHadConnected and suppresses repeated disconnect callbacks.
     */
    private boolean isDroneConnected;//记录飞机连接状态
    /**
     * True only between the end of init and onDestroy, so USB insert events that arrive before
     * init are ignored.
     */
    private boolean apiHadCreated;
    /**
     * Non-null while a receiver is registered; registerSomething uses it to avoid registering
     * twice.
     */
    private GduUsbReceiver gduUsbReceiver;//接收usb插拔
    private RoutePlanManager routePlanManager;

    /**
     * 获取航点飞行管理类
     *
     * @return
     */
    public RoutePlanManager getRoutePlanManager() {
        // Built on first call from the communication and RC manager present at that moment; a
        // later init does not rebuild it, and the RC manager is null if init had no context.
        if (routePlanManager == null) {
            routePlanManager = new RoutePlanManager(getGduCommunication(), mGduRCManager);
        }
        return routePlanManager;
    }


    /**
     * 设置SDK内部保存路径路径
     *
     * @param path 保存路径
     */
    public void setSDKSavePath(String path) {
        // Writes a static config field, so the path applies to every user of GduConfig, not only
        // this instance.
        GduConfig.BaseDirectory = path;
    }

    public static GduDroneApi getInstance() {
        // Constructing the instance starts the VDR log thread, so the first call after start-up or
        // after onDestroy has that side effect.
        if (mGduDroneApi == null) {
            mGduDroneApi = new GduDroneApi();
        }
        return mGduDroneApi;
    }

    protected void usbHadConnected(Context context, boolean isConn) {
        if (isConn) { // USB插入了
            // Reconnects only after init and only while no drone link is up, so repeated insert
            // events during a live connection do nothing.
            if (apiHadCreated && !isDroneConnected) {//判断是否创建好实例
                connectUSB2();
            }

        } else {
            // Unplugging only releases the link; the managers stay in place so that a later insert
            // can call connectUSB2 again.
            releaseResource();//释放所有资源
        }
    }

    private GduDroneApi() {
        OutPutDroneInfoFileHelper.getInstance().Start_VDRLOG_Thread();//开始存储VDR日志
    }

    /**
     * 请在项目中注册该广播，在Activity或Fragment中的onDestory方法中释放
     */
    public void registerSomething(Activity activity) {
        if (gduUsbReceiver != null) {
            return;
        }
        gduUsbReceiver = new GduUsbReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast: the system delivers it once at
        // registration and again on each battery state change, which includes plugging or
        // unplugging a cable.
        IntentFilter batteryfilter = new IntentFilter();
        batteryfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(gduUsbReceiver, batteryfilter);
    }


    /**
     * The receiver's worker is stopped and the field cleared, so a later registerSomething on this
     * instance registers a new receiver.
     */
    public void unregisterSomethiong(Activity activity) {
        if (gduUsbReceiver != null) {
            // Unregistering first means no broadcast reaches the receiver after its worker is
            // stopped.
            activity.unregisterReceiver(gduUsbReceiver);
            gduUsbReceiver.onDestory();
            gduUsbReceiver = null;
        }
    }


    /**
     * 创建连接
     *
     * @param context 如使用USB方式连接，此处context不必传null
     */
    public void init(Context context) {
        this.mContext = context;
        // A fresh list on each init, so listeners added before a repeated init are dropped.
        this.mOnDroneConnectListenerList = new ArrayList<OnDroneConnectListener>();
        // initData must run before initListener, because initListener sets callbacks on the socket
        // manager and RC manager that initData creates.
        initData();
        initListener();
        // Set last, so a USB insert event that arrives during setup cannot start connectUSB2 on
        // half-built managers.
        apiHadCreated = true;
    }


    /**
     * 是否记录日志至SD卡
     *
     * @param isOpen true记录 false不记录
     */
    public void isRecordLog2SD(boolean isOpen) {
        // Before init the communication object is null and the setting is silently ignored.
        if (mGduCommunication != null)
            mGduCommunication.setSaveLog(isOpen);
    }


    /**
     * 创建连接
     * U盾情况下建议使用该方法
     */
    public void init() {
        // With a null context no remote-controller manager is created, so connectUSB and
        // connectUSB2 cannot be used after this overload.
        init(null);
    }


    /**
     * 监听飞机连接状态（支持多个监听同时设置）
     */
    public void setOnDroneConnectListener(OnDroneConnectListener onDroneConnectListener) {
        mOnDroneConnectListenerList.add(onDroneConnectListener);
    }

    /**
     * 将连接监听删除
     *
     * @param onDroneConnectListener
     */
    public void removeOnDroneConnListener(OnDroneConnectListener onDroneConnectListener) {
        // add does not check for duplicates, and remove drops only the first occurrence, so a
        // listener added twice needs two removals.
        if (mOnDroneConnectListenerList != null && mOnDroneConnectListenerList.contains(onDroneConnectListener)) {
            mOnDroneConnectListenerList.remove(onDroneConnectListener);
        }
    }

    /**
     * 用户自定义发送数据
     *
     * @param socketCallBack 结果回调
     * @param cmd
     * @param address
     * @param data
     */
    public void customCommunicate(SocketCallBack socketCallBack, byte cmd, byte address, byte... data) {
        // Goes straight to the CE socket owned by the socket manager, so it requires init and
        // fails after onDestroy has cleared the manager.
        mGduSocketManager.getGduCESocket().sendMsg(socketCallBack, cmd, address, data);
    }

    /**
     * 添加循环类型的ACK回调
     *
     * @param in_cmd        指令
     * @param socketCallBack
     */
    public void addCycleACKCB(byte in_cmd, SocketCallBack socketCallBack) {
        mGduCommunication.addCycleACKCB(in_cmd, socketCallBack);
    }

    /**
     * 删除循环类型的ACK回调
     */
    public void removeCycleACKCB(byte in_cmd) {
        mGduCommunication.removeCycleACKCB(in_cmd);
    }


    protected GduDecoder getGduDecoder() {
        return mGduDecoder;
    }

    protected GduCommunication getGduCommunication() {
        return mGduCommunication;
    }

    protected GduCESocket getGduCESocket() {
        if (mGduSocketManager != null && mGduSocketManager.getGduCESocket() != null) {
            return mGduSocketManager.getGduCESocket();
        }
        return null;
    }

    /**
     * 初始化监听
     */
    private void initListener() {

        // 不传context时没有遥控器管理类
        if (mGduRCManager != null) {
            // Only installed when init had a context, because only then does initData create the
            // RC manager.
            mGduRCManager.setOnRCManagerListener(new IRCManager.OnRCManagerListener() {
                @Override
                public void onUsbOpen(RCUSBType usbType) {
                    /**
                     * usb已连接，连接飞机
                     */
                    isUsbConnected = true;
                    String ip;
                    int port;
                    // Each controller type selects its own loopback port; any type not listed
                    // falls through to the last port.
                    if (usbType == RCUSBType.RC_KUXINWEI) {
                        ip = "127.0.0.1";
                        port = 3004;
                    } else if (usbType == RCUSBType.RC_O2PLUS_OLD) {
                        ip = "127.0.0.1";
                        port = 3008;
                    } else {
                        ip = "127.0.0.1";
                        port = 7088;
                    }

                    // The communication channel and the socket manager are both repointed before
                    // startConnect, so the first connect attempt already uses the new address and
                    // port.
                    mGduCommunication.reSetInetAdd(ip, port);
                    mGduSocketManager.reInitIp(ip);
                    mGduSocketManager.reInitPort(port);
                    GlobalVariable.RC_usb_hadConn = 1;
                    // With connType set to MGP03_RC_USB, a later releaseResource marks the
                    // socket's USB link as broken.
                    GlobalVariable.connType = ConnType.MGP03_RC_USB;
                    mGduSocketManager.startConnect();
                }

                @Override
                public void onUsbClose() {
                    // Only clears the flags; it does not stop the socket, and the drone link state
                    // is left to the socket's own disconnect callback.
                    isUsbConnected = false;
                    GlobalVariable.RC_usb_hadConn = 0;
                    GlobalVariable.connType = ConnType.MGP03_NONE;
                }

                @Override
                public void onAOACheck(String model) {

                }
            });
        }

        mGduSocketManager.setConnectCallBack(new IGduSocket.OnConnectListener() {
            @Override
            public void onConnect() {
                // Set before the time sync and the listener calls, so a listener that queries
                // isDroneConnected inside onConnectSucc already sees true.
                isDroneConnected = true;
                GduDroneApi.this.
                        synTime();//先时间同步，后面处理其它逻辑
                for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
                    onDroneConnectListener.onConnectSucc();
                }

            }

            @Override
            public void onDisConnect() {

                RonLog2File.getSingle().saveData("GduDroneApi====:onDisConnect===:" + isDroneConnected);
                // Only the first disconnect after a connect is reported; for example, two
                // onDisConnect calls in a row stop the decoder and notify listeners once.
                if (!isDroneConnected) {
                    return;
                }
                isGduPreViewReady = false;
                isDroneConnected = false;
                if (mGduDecoder != null)
                    mGduDecoder.stopDecoder();
                for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
                    onDroneConnectListener.onDisConnect();
                }
            }

            @Override
            public void onConnectDelay(boolean isMore) {

            }

            @Override
            public void onConnectMore() {
                // Clears the flag without stopping the decoder or calling onDisConnect on
                // listeners, so a later socket onDisConnect returns early at the isDroneConnected
                // check.
                isDroneConnected = false;
                for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
                    onDroneConnectListener.onConnectMore();
                }
            }
        });
    }

    /**
     * 释放资源<br>
     */
    public void releaseResource() {
        // Marks the socket's USB link as broken when the link runs through the remote controller;
        // a Wi-Fi link stays up. connectUSB2 clears this flag before searching for the controller
        // again.
        GlobalVariable.arlink_linkStatus = 0;
        GlobalVariableTest.addDataQueueErrAndSize = 0;

        if (getGduCESocket() != null && GlobalVariable.connType == ConnType.MGP03_RC_USB) {
            getGduCESocket().setUsbHadBreak(true);
        }

        if (mGduRCManager != null) {
            // Closes the controller connection but keeps the manager object, so connectUSB2 can
            // reuse it.
            mGduRCManager.closeConnect();
        }
    }

    private void initData() {
        // Without a context, mGduRCManager stays null and every RC-related path is skipped or
        // unusable.
        if (mContext != null)
            mGduRCManager = GduRCManager.getInstance(mContext);
        mGduSocketManager = GduSocketManager.getInstance();
        mGduCommunication = mGduSocketManager.getCommunication();
        // Each init creates a new decoder bound to the communication object in use at that time.
        mGduDecoder = new GduDecoder(mGduCommunication);
    }

    /**
     * 查询飞机是否连接
     *
     * @return
     */
    public boolean isDroneConnected() {
        return isDroneConnected;
    }

    /**
     * 查询USB是否连接
     *
     * @return
     */
    public boolean isUsbConnected() {
        return isUsbConnected;
    }

    private void checkPermission() {
        // Hands the decoder the digest of the app's signing certificate; sha1 returns null when
        // the lookup fails, and that null is passed on unchanged.
        mGduDecoder.setSha1Values(sha1(mContext));
    }

    //--------------------------------------------------------------------
    // 唯一识别码
    //--------------------------------------------------------------------
    public static byte[] sha1(Context context) {
        try {
            // get sha1
            //获取当前应用app的数字签名，然后计算出数字签名的sha1特征值
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                String appendString = Integer.toHexString(0xFF & publicKey[i]).toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();

            return publicKey;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送消息，时间同步
     */
    private void synTime() {
        // The callback ignores the reply, so a failed time sync is not reported to anyone.
        mGduCommunication.synTime(new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame bean) {

            }
        });
    }

    /**
     * 连接遥控器
     */
    public void connectUSB() {
        // Requires that init had a context; otherwise mGduRCManager is null.
        mGduRCManager.startCheck();
    }

    /**
     * 连接遥控器
     * 检索遥控器
     */
    public void connectUSB2() {
        RonLog2File.getSingle().saveData("connectUSB2 ===被调用");
        if (getGduCESocket() != null) {
            // Clears the USB-break flag that releaseResource set, before the controller search
            // starts, so the socket will accept the new USB link.
            getGduCESocket().setUsbHadBreak(false);
        }
        mGduRCManager.startCheck2();
    }

    /**
     * 设置云台类型
     *
     * @param gimbalType 云台类型
     */
    public void setCurrentGimbal(GimbalType gimbalType) {
        GlobalVariable.gimbalType = gimbalType;
    }

    /**
     * 通过WIFI连接飞机
     */
    public void connectWifi() {
        // Only the IP is reset; the port set by an earlier USB connection, such as the loopback
        // port picked in onUsbOpen, is not changed here.
        mGduSocketManager.reInitIp(GduConfig.DRONE_WIFI_IP);
        mGduSocketManager.startConnect();
    }


    /**
     * 依赖Activity生命周期
     */
    public void onResume() {
        if (mGduDecoder != null)
            mGduDecoder.onResume();
    }


    /**
     * 依赖Activity生命周期
     */
    public void onPause() {
        if (mGduDecoder != null)
            mGduDecoder.onPause();
    }


    /**
     * 依赖Activity生命周期
     */

    public void onDestroy() {

        // Global connection state is cleared before any object is torn down.
        GlobalVariable.connStateEnum = ConnStateEnum.Conn_None;//断开连接
        if (mGduDecoder != null) {
            mGduDecoder.stop();
            mGduDecoder = null;
        }

        // Listeners are cleared before stopConnect, so any disconnect callback raised during
        // teardown iterates an empty list and reaches no caller.
        removeListener();

        if (mGduRCManager != null) {
            mGduRCManager.closeConnect();
            mGduRCManager.onDestroy();
            mGduRCManager = null;
        }

        if (mGduSocketManager != null) {
            mGduSocketManager.stopConnect();
            mGduSocketManager.onDestroy();
            mGduSocketManager = null;
        }

        if (mGduCommunication != null) {
            mGduCommunication.onDestory();
            mGduCommunication = null;
        }
        // Only stops the receiver's worker; it stays registered with the activity and the field
        // stays set, so unregisterSomethiong is still needed.
        if (gduUsbReceiver != null) {
            gduUsbReceiver.onDestory();
        }
        // The next getInstance builds a new object; objects that stored the old instance, such as
        // a firmware manager, keep pointing at it.
        mGduDroneApi = null;
        apiHadCreated = false;
        OutPutDroneInfoFileHelper.getInstance().End_VDRLOG_Run();//停止存储VDR日志
    }

    /**
     * 所有连接监听移除
     */
    private void removeListener() {
        for (OnDroneConnectListener onDroneConnectListener : mOnDroneConnectListenerList) {
            onDroneConnectListener = null;
        }
        // After clear, a new init is needed before listeners can be added again, because init
        // creates the list.
        mOnDroneConnectListenerList.clear();
    }

    /**
     * 获取SDK版本号
     *
     * @return
     */
    public String getVersion() {
        return "V1.1.3";
    }
}
