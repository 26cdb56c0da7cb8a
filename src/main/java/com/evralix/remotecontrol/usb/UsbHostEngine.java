/*
 * Runs a USB host link: connect looks up a device by vendor id, requests permission if needed,
 * opens it, claims its interfaces and picks endpoints by number. It then starts threads that relay
 * device data to local UDP ports: bulk data from IN endpoint 6 goes to port 7078, and status
 * frames from endpoint 8 or 4 are unpacked, with their payloads sent to port 3000. A timer sends a
 * header-only 0x85 frame every 40 ms, and sendData frames outgoing bytes as 0x84 packets. The
 * state field gates every loop and transfer, and handler messages 100 and 101 publish the link
 * change to global settings and a UsbSelectorServer.
 */
package com.evralix.remotecontrol.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

/**
 * getInstance keeps one instance in INSTANCE, but the constructor is public too, so other
 * instances share only the static lock with it.
 */
public class UsbHostEngine {
    private static final String TAG = "HostEngine";
    // Intent Action for granting a USB permission request
    private static final String ACTION_USB_PERMISSION = "com.evralix.device.USB_PERMISSION";

    private OnGDUUsbListener listener;

    // 全局操作锁
    private static Object lock = new Object();

    private BlockingQueue<byte[]> dataQueue;
    private byte[] smallBuffer = new byte[1024];

    /**
     * Filled by each bulk read in streamUsbData; up to 4096 bytes go out as one datagram.
     */
    private byte[] readBuffer = new byte[4096];

    /**
     * While set, connect skips findDevice and the init packet; disconnect and the permission
     * receiver clear it so the next connect searches again.
     */
    public UsbDevice device = null;

    private UsbInterface usbInterface;
    private UsbManager usbManager;

    private UsbDeviceConnection connection;
    /**
     * Set by openDevice from endpoint numbers (OUT 1, IN 6, IN 8 or 4 for status, IN 3); each
     * stays as it was if no claimed interface has that number.
     */
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint statusEndpoint;
    private UsbEndpoint auxInEndpoint;

    private Context context;
    /**
     * state equals con (0) while a device is open and disCon (1) otherwise; the read loop, status
     * thread, NTP timer, sendData and sendInitPacket all check it before using connection.
     */
    private int con = 0;
    private int disCon = 1;
    private int state = disCon;
    /**
     * Both are opened unbound on a background thread from the constructor, so they can still be
     * null just after construction; udpChannel carries bulk data to 7078 and statusChannel status
     * payloads to 3000.
     */
    private DatagramChannel udpChannel;
    private DatagramChannel statusChannel;
    private static UsbHostEngine INSTANCE;

    /**
     * Holds interface i at index i for claiming and releasing; interfaceCount says how many slots
     * are in use.
     */
    UsbInterface[] interfaces = new UsbInterface[5];
    private FileOutputStream fos = null;
    // 标志是否已经发起过USB权限申请
    private boolean isPermissionRequested = false;
    /**
     * The read thread ends when state leaves con, so each connect can start a new one; the status
     * thread loops without end once started.
     */
    private Thread readThread;
    private Thread statusThread;
    private UsbSelectorServer selectorServer;
    /**
     * Created once by connect; its task checks state on every tick, so it idles between
     * connections.
     */
    Timer timer = null;

    /**
     * Built with the default Handler constructor in the engine's constructor, so messages run on
     * that thread's looper: 100 marks the link down, 101 marks it up and starts a
     * UsbSelectorServer, 102 shows a size error carrying arg1.
     */
    class UsbMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 100:
                        // Falls back to the Wi-Fi connection type before the toast is shown.
                        GlobalVariable.RC_usb_hadConn = 0;
                        GlobalVariable.connType = ConnType.MGP03_WIFI;
                        Toast disconnectedToast = Toast.makeText(context, "AR8020 USB 断开连接！", Toast.LENGTH_SHORT);
                        disconnectedToast.setGravity(Gravity.BOTTOM, 0, 0);
                        disconnectedToast.show();
                        break;
                    case 101:
                        GlobalVariable.RC_usb_hadConn = 1;
                        GlobalVariable.connType = ConnType.MGP03_RC_USB;
                        Toast connectedToast = Toast.makeText(context, "AR8020 USB 已连接！", Toast.LENGTH_SHORT);
                        connectedToast.setGravity(Gravity.BOTTOM, 0, 0);
                        connectedToast.show();
                        // listener must already be set here; openUsbModel is called before the
                        // selector server exists.
                        listener.openUsbModel();
                        try {
                            // Each 101 builds a new server, which binds local UDP 3004 and 9000
                            // and feeds datagrams from 3004 into sendData.
                            selectorServer = new UsbSelectorServer(UsbHostEngine.this);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 102:
                        Toast sizeErrorToast = Toast.makeText(context, "接收数据大小错误！"+ msg.arg1, Toast.LENGTH_SHORT);
                        sizeErrorToast.setGravity(Gravity.BOTTOM, 0, 0);
                        sizeErrorToast.show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private UsbMessageHandler messageHandler = null;

    /**
     * USB权限广播接收器
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Registered by findDevice only when a permission request goes out, and unregistered on
        // its first broadcast, so each request gets one answer.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 取消注册广播接收
            UsbHostEngine.this.context.unregisterReceiver(mUsbReceiver);
            // 获取权限请求结果
            UsbDevice grantedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Counts as granted only if the extra says so and the manager confirms permission for
            // the device named in the intent.
            boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    && grantedDevice != null && usbManager != null && usbManager.hasPermission(grantedDevice);
            // Cleared after a grant or a denial, so that the next connect runs findDevice and
            // sendInitPacket again instead of only starting threads.
            device = null;  // 清空设备引用，使connect重新查找设备
            // On a first connect the read thread found no connection and returned at once, so this
            // connect runs findDevice with permission in hand, opens the device and starts a fresh
            // read thread.
            if (permissionGranted) {
                connect();
            }
            // 重置权限申请标记
            isPermissionRequested = false;
        }
    };

    /**
     * 获取UsbHostEngine单例实例
     * @param context 上下文
     * @return UsbHostEngine实例
     */
    public static UsbHostEngine getInstance(Context context) {
        // The first context passed in is kept; later calls return the same instance and ignore
        // their context.
        if (INSTANCE == null) {
            INSTANCE = new UsbHostEngine(context);
        }
        return INSTANCE;
    }

    /**
     * 设置USB监听器
     */
    public void setListener(OnGDUUsbListener listener) {
        this.listener = listener;
    }

    /**
     * 构造函数，初始化USB相关资源
     * @param context 上下文
     */
    public UsbHostEngine(Context context) {
        this.context = context;
        device = null;
        // Handler binds to the calling thread's looper, so the engine must be constructed on a
        // thread that has one, such as the main thread.
        messageHandler = new UsbMessageHandler();

        // 获取UsbManager服务
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        // 异步打开UDP通道
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Opening runs off the calling thread; streamUsbData checks udpChannel for null,
                // so bulk data read before it exists is dropped.
                try {
                    // 打开第一个UDP通道并设置为非阻塞模式
                    udpChannel = DatagramChannel.open();
                    udpChannel.configureBlocking(false);
                    // 打开第二个UDP通道并设置为非阻塞模式
                    statusChannel = DatagramChannel.open();
                    statusChannel.configureBlocking(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // 生成当前时间戳和录制文件路径
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String time = sdf.format(new Date());
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SavedFile_" + time + ".264";
    }

    /**
     * 连接USB设备并启动数据读取线程
     */
    public void connect() {
        // With a device already set, the lookup and init packet are skipped and only the thread
        // checks below run.
        if (device == null) {
            Log.e(TAG, "------connect to Device------");
            findDevice();  // 查找USB设备
            // Sends only if findDevice got as far as opening the device; while permission is
            // pending state is still disCon and nothing goes out.
            sendInitPacket();  // 发送设备初始化包
        }

        // 启动USB数据读取线程（如果尚未启动）
        if (readThread == null || !readThread.isAlive()) {
            // Started whenever the previous read thread has ended; with no open connection it
            // returns at once, so a later connect can start another.
            readThread = new Thread(this.readLoopTask);
            readThread.start();
            // The timer and status thread are started once and keep running across disconnects,
            // each waiting on state.
            if(timer == null) {
                startTimerGetNtp();  // 启动定时获取NTP线程
            }
            // One status thread serves every connection, like the timer.
            if(statusThread == null) {
                startRcMsgThread();  // 启动USB接收msg线程
            }
        }
    }

    /**
     * 断开USB连接，释放资源
     */
    public void disconnect() {
        Log.e(TAG, "Detecting the usb remove "+state+"    "+ interfaceCount);
        // Locks on the engine; only the first disconnect after an open does the teardown, and
        // later calls find state already at disCon.
        synchronized (this) {
            if (con == state) {
                // 发送断开连接消息
                Message msg = messageHandler.obtainMessage();
                // Posted before the teardown; the handler applies it on its own thread afterwards.
                msg.what = 100;
                messageHandler.sendMessage(msg);

                // Setting disCon ends the read loop and pauses status reads and timer sends at
                // their next state check.
                state = disCon;  // 更新连接状态
                // 释放所有USB接口
                for (int i = 0; i < interfaceCount; i++) {
                    Log.e(TAG,"Detecting the usb remove   check "+i);
                    if (connection != null) {
                        // Releases only slots 0 to interfaceCount-1, the ones openDevice filled.
                        boolean flag = connection.releaseInterface(interfaces[i]);
                        Log.e(TAG,"releaseInterface result is:"+flag);
                    }
                }

                // 清空接口引用
                for (int i = 0; i < interfaceCount; i++) {
                    interfaces[i] = null;
                }

                // 关闭USB连接
                if (connection != null) {
                    connection.close();
                }
                connection = null;
                // A cleared device makes the next connect search again and resend the init packet.
                device = null;

                // listener must be non-null here; it is set by setListener. selectorServer is null
                // until message 101 has been handled.
                listener.closeUsbModel();  // 通知监听器
                if (selectorServer != null) {
                    selectorServer.stop();  // 停止USB选择器服务
                }

                // 关闭文件输出流
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fos = null;
            }
        }
    }

    /**
     * USB数据读取循环任务
     */
    private Runnable readLoopTask = new Runnable() {
        public void run() {
            streamUsbData();
        }
    };

    /**
     * 从USB设备读取数据并转发到Socket
     */
    private void streamUsbData() {
        int rcvbytes = 0;
        int returnval = 0;
        int read_len = 0;

        // Returns at once when no device has been opened, as while permission is pending.
        if (this.connection == null) {
            Log.e(TAG, "mDeviceConnection == null");
            return;
        }

        // 持续读取USB数据
        while (con == state) {
            // The 300 ms timeout bounds how long a change of state goes unseen when the device
            // sends nothing.
            try {
                // 从IN端点读取数据，超时时间300ms
                read_len = this.connection.bulkTransfer(this.inEndpoint, this.readBuffer, this.readBuffer.length, 300);
                // 如果输入流长度>0，则转发到本地Socket
                if (read_len > 0) {
                    // 通过UDP通道发送数据到本地7078端口
                    if (udpChannel != null) {
                        // Each read becomes one datagram of exactly read_len bytes to the local
                        // host; a zero or negative result, such as a timeout, sends nothing.
                        udpChannel.send(ByteBuffer.wrap(readBuffer, 0, read_len), new InetSocketAddress(InetAddress.getLocalHost(), 7078));
                    }
                }
            } catch (Exception e) {
                // Errors are logged and the loop goes on with the next read.
                e.printStackTrace();
                Log.e(TAG, "Capture usb stream error!!!");
            }
        }
    }

    /**
     * 查找USB设备
     */
    private void findDevice() {
        // Fetches the manager again; a null result returns before any device is set or opened.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }

        Log.i(TAG, "usb设备1：" + usbManager.toString());

        // 获取所有USB设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.i(TAG, "usb设备：" + deviceList.size());

        // 遍历设备列表，查找目标厂商的设备
        for (UsbDevice usbDevice : deviceList.values()) {
            // A device whose vendor id is one of these five values is a candidate; later
            // candidates overwrite device, so with several attached the last one in map order is
            // used, and one without permission stops the scan.
            if (usbDevice.getVendorId() == 0 || usbDevice.getVendorId() == 1204 || usbDevice.getVendorId() == 2385 || usbDevice.getVendorId() == 1155 || usbDevice.getVendorId() == 43690) {
                device = usbDevice;  // 找到目标设备

                // 检查是否已有权限
                if (!usbManager.hasPermission(device)) {
                    // 避免重复申请权限
                    if (isPermissionRequested) {
                        // While a request is pending the scan ends here with device already set,
                        // so connect skips findDevice until mUsbReceiver clears it.
                        return;
                    }
                    // mUsbReceiver clears this once the answer arrives.
                    isPermissionRequested = true;

                    // 注册权限广播接收器
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // Registered before the request so the answer broadcast is received; onReceive
                    // removes it again.
                    context.registerReceiver(mUsbReceiver, filter);

                    // 创建权限请求的PendingIntent
                    Intent permissionRequest = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                    // The explicit package keeps the permission broadcast inside this app.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, 0);
                    usbManager.requestPermission(device, permissionIntent);
                    // Returns without opening; the receiver's call to connect opens the device
                    // once permission is granted.
                    return;
                } else {
                    Log.i(TAG, "找到设备");
                }
            }
        }

        // 打开设备
        openDevice();
    }

    /**
     * Number of interface slots the last openDevice filled; disconnect releases that many.
     */
    private int interfaceCount = 0;

    /**
     * 打开USB设备并初始化端点
     */
    private void openDevice() {
        if (this.device == null) {
            Log.i(TAG, "没有找到设备");
            return;
        }

        // 获取接口数量
        this.interfaceCount = this.device.getInterfaceCount();
        if (this.interfaceCount < 1) {
            return;
        }

        // 遍历所有接口
        for (int i = 0; i < this.interfaceCount; i++) {
            this.interfaces[i] = this.device.getInterface(i);
        }

        if (this.interfaces[0] == null) {
            Log.i(TAG, "没有找到接口");
            return;
        }

        // 检查是否有权限
        if (this.usbManager.hasPermission(this.device)) {
            UsbDeviceConnection conn = this.usbManager.openDevice(this.device);
            if (conn == null) {
                return;
            }
            this.connection = conn;
            // Marked connected before interfaces are claimed; sendInitPacket, called right after
            // findDevice returns on the same thread, sees the endpoints already set.
            state = con;  // 更新连接状态

            // 发送连接成功消息
            Message message = messageHandler.obtainMessage();
            message.what = 101;
            // Message 101 is handled later on the handler's thread, where the selector server is
            // created.
            messageHandler.sendMessage(message);

            // 占用所有接口
            for (int i = 0; i < this.interfaceCount; i++) {
                // Passing true forces the claim; an interface that fails to claim contributes no
                // endpoints.
                if (this.connection.claimInterface(this.interfaces[i], true)) {
                    int numEndpoints = this.interfaces[i].getEndpointCount();

                    // 遍历所有端点，找到IN和OUT端点
                    for (int j = 0; j < numEndpoints; j++) {
                        UsbEndpoint endpoint = this.interfaces[i].getEndpoint(j);

                        // Endpoints are matched by number only, across all interfaces; a later
                        // interface with the same number replaces an earlier match.
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            // IN端点（数据接收）
                            if (endpoint.getEndpointNumber() == 6) {
                                Log.e(TAG, "epIn -----------------");
                                this.inEndpoint = endpoint;
                            }
                            else if(endpoint.getEndpointNumber() == 8 || endpoint.getEndpointNumber() == 4){ //status data
                                this.statusEndpoint = endpoint;
                            }
                            else if(endpoint.getEndpointNumber() == 3){
                                this.auxInEndpoint = endpoint;
                                Log.e("Ar8020Control","##############   Endpotint 0x83");
                            }
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            // OUT端点（数据发送）
                            if (endpoint.getEndpointNumber() == 1) {
                                this.outEndpoint = endpoint;
                            }
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "没有权限");
        }
    }

    /**
     * Command codes sit in bytes 2 and 3 of a frame; the status thread accepts replies carrying
     * either one.
     */
    private static final int COMMAND_NTP = 0x85;  // Client发起ntp校准请求
    private static final int COMMAND_RC_MSG = 0x87;  // RC->Client接收状态
    /**
     * 启动定时获取NTP的定时器
     */
    private void startTimerGetNtp() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Each tick builds a fresh 10-byte frame with no payload: FF 5A 85 00 01 00 00 00
                // 00 00.
                byte cmdID = 1;
                byte index = 0;
                int len = -1;
                byte[] sendByte = buildPacket(COMMAND_NTP, cmdID, index, null, 0);

                try {
                    // Skipped while disconnected, so no frame goes out between connections.
                    if (UsbHostEngine.this.con == UsbHostEngine.this.state) {
                        synchronized(UsbHostEngine.lock) {
                            // Holding the static lock keeps this frame and a sendData transfer
                            // from running at the same time; the timeout is 1000 ms.
                            len = connection.bulkTransfer(outEndpoint, sendByte, sendByte.length, 1000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // First run after 14 ms, then every 40 ms, about 25 frames a second.
        timer.schedule(task, 14L, 40L);
    }

    /**
     * Reused by every status read, all on the status thread.
     */
    private byte[] statusBuffer = new byte[512];

    /**
     * 启动USB接收msg线程
     */
    private void startRcMsgThread() {
        statusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int len = -1;

                // An exception is logged and ends only the current read, not the status thread.
                while (true) {
                    try {
                        // Polls every 10 ms while disconnected or until openDevice has found a
                        // status endpoint.
                        if (con != state || statusEndpoint==null) { //connection is down
                            Thread.sleep(10);
                            continue;
                        }

                        //Read packet from usb
                        len = connection.bulkTransfer(statusEndpoint, statusBuffer, statusBuffer.length, 200);
                        // A timeout or error gives a negative length, which is dropped here along
                        // with any read shorter than the 10-byte header.
                        if(len<COMMAND_HEAD_LEN) continue;

                        //Parse data
                        int cmdType = 0xFF00 & (statusBuffer[3]<<8) | (0xFF & statusBuffer[2]);
                        switch (cmdType) {
                            case COMMAND_NTP:
                            case COMMAND_RC_MSG: {
                                // Needs at least one payload byte and the FF 5A start that
                                // buildPacket writes, which read as -1 and 90 as signed bytes.
                                if (len>COMMAND_HEAD_LEN && (statusBuffer[0]==-1 && statusBuffer[1]==90)) {
                                    // Bytes 6 and 7 give the payload size, little-endian like the
                                    // command.
                                    int recvSize = 0xFF00 & (statusBuffer[7]<<8) | (0xFF & statusBuffer[6]);   // payloadSize

                                    //接收到完整
                                    if (recvSize > 0 && recvSize <= len - COMMAND_HEAD_LEN) {
                                        // The declared size must fit in what was read: with len
                                        // 30, a size of 20 is accepted and 25 is dropped.
                                        byte[] sendMsg = new byte[recvSize];
                                        System.arraycopy(statusBuffer, COMMAND_HEAD_LEN, sendMsg, 0, sendMsg.length);
                                        // A piece is 4 bytes plus the count in its byte 1; a
                                        // payload longer than that holds more than one piece.
                                        if(sendMsg.length -4 > sendMsg[1]) {//有分包数据
                                            byte[] tempMsg = sendMsg;
                                            // Stops at the first piece not starting with 85 or
                                            // shorter than two bytes, and the rest of the payload
                                            // is dropped. Byte 1 counts unsigned, up to 255.
                                            while(tempMsg.length>1 && tempMsg[0]==85) {
                                                // Example: a 12-byte payload with 85 at bytes 0 and
                                                // 6 and a count of 2 after each yields a 6-byte
                                                // piece, then a second 6-byte piece, and the empty
                                                // remainder ends the loop.
                                                int tempSize = 4 + (tempMsg[1] & 0xFF);
                                                if(tempMsg.length < tempSize)
                                                {
                                                    Log.e(TAG, "丢弃残缺包");
                                                    break;
                                                }

                                                byte[] innerMsg = new byte[tempSize];
                                                System.arraycopy(tempMsg, 0, innerMsg, 0, tempSize);
                                                // Each piece goes out as its own datagram to local
                                                // port 3000.
                                                statusChannel.send(ByteBuffer.wrap(innerMsg, 0, tempSize), new InetSocketAddress(InetAddress.getLocalHost(), 3000));

                                                //处理剩余的msg
                                                byte[] nextMsg = new byte[tempMsg.length-tempSize];
                                                System.arraycopy(tempMsg, tempSize, nextMsg, 0, nextMsg.length);
                                                tempMsg = nextMsg;
                                            }
                                        }
                                        else if (statusChannel != null) {
                                            //转发到本地3000端口
                                            statusChannel.send(ByteBuffer.wrap(sendMsg, 0, sendMsg.length),new InetSocketAddress(InetAddress.getLocalHost(), 3000));
                                        }
                                    }
                                }
                            }break;
                            default: break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        statusThread.start();
    }

    /**
     * 发送数据到USB设备
     * @param data 要发送的数据
     * @param len 数据长度
     */
    public void sendData(byte[] data, int len) {
        // Wraps the caller's first len bytes as command 0x84 with cmdId 1 and action 0; the frame
        // is built even when disconnected but sent only while connected.
        byte[] sendByte = buildPacket(0x84, (byte)1, (byte)0, data, len);

        try {
            if (con == state) {
                synchronized(lock) {
                    // 确保数据长度是4的倍数
                    if (!(sendByte.length % 4 == 0)) {
                        // Pads with zeros to a multiple of 4: len 5 gives a 15-byte frame sent as
                        // 16 bytes, while the length field still says 5.
                        int newLen = sendByte.length + (4 - sendByte.length % 4);
                        byte[] newBuffer = new byte[newLen];
                        Arrays.fill(newBuffer, (byte)0);
                        System.arraycopy(sendByte, 0, newBuffer, 0, sendByte.length);
                        connection.bulkTransfer(outEndpoint, newBuffer, newBuffer.length, 1000);
                    } else {
                        connection.bulkTransfer(outEndpoint, sendByte, sendByte.length, 1000);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将字节转换为十六进制字符串
     * @param msg 字节数组
     * @param size 要转换的数组大小
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] msg, int size) {
        // Each of the first size bytes becomes two uppercase hex digits and a space; {0x0A, 0xFF}
        // gives "0A FF " with a trailing space, and size must not exceed msg.length.
        String temp = "";
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < size; i++) {
            temp = Integer.toHexString(msg[i] & 255);
            if (temp.length() == 1) {
                temp = '0' + temp;
            }
            temp = temp.toUpperCase();
            sb.append(temp).append(" ");
        }
        return sb.toString();
    }

    /**
     * Header layout: FF 5A, command low and high, cmdId, action, payload size low and high,
     * checksum low and high.
     */
    private static final int COMMAND_HEAD_LEN = 10;  // 数据包头部长度

    /**
     * 构建USB数据包
     * @param command 命令类型
     * @param cmdId 命令ID
     * @param action 动作
     * @param jsonBuf JSON数据缓冲区
     * @param jsonBytes JSON数据字节数
     * @return 构建好的数据包
     */
    private byte[] buildPacket(int command, byte cmdId, byte action, byte[] jsonBuf, int jsonBytes) {
        // The length field keeps only the low 16 bits of jsonBytes, and jsonBuf must hold at least
        // jsonBytes bytes.
        int totalLen = COMMAND_HEAD_LEN + jsonBytes;
        byte[] packet = new byte[totalLen];
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0x5A;
        packet[2] = (byte)(command & 0xFF);       // cmd low byte
        packet[3] = (byte)(command >> 8 & 0xFF);  // cmd high byte
        packet[4] = cmdId;                        // cmdId
        packet[5] = action;                       // action
        packet[6] = (byte)(jsonBytes & 0xFF);      // payload低
        packet[7] = (byte)(jsonBytes >> 8 & 0xFF); // payload高

        // With no buffer or a zero length the checksum is 0; a null buffer with a positive length
        // leaves the payload as zeros.
        if (jsonBuf != null && jsonBytes != 0) {
            int sum = 0;

            // 计算校验和并填充payload
            for (int i = 0; i < jsonBytes; i++) {
                // The checksum is the sum of unsigned payload bytes kept to 16 bits: payload 01 FF
                // sums to 256, stored as 00 01.
                sum += jsonBuf[i] & 255;
                packet[COMMAND_HEAD_LEN + i] = jsonBuf[i];
            }

            sum &= 0xFFFF;
            packet[8] = (byte)(sum & 0xFF);       // sum低
            packet[9] = (byte)(sum >> 8 & 0xFF);   // sum高
        } else {
            packet[8] = 0;
            packet[9] = 0;
        }

        return packet;
    }

    /**
     * 发送USB设备初始化包
     */
    private void sendInitPacket() {
        int nlen = -1;
        // 初始化包数据
        int[] data = new int[]{68, 0, 0, 0, 0, 0, 0, 0};

        // Eight raw bytes with no FF 5A header, the first one 68.
        byte[] buffer = new byte[8];
        Arrays.fill(buffer, (byte)0);

        // 填充缓冲区
        for (int i = 0; i < data.length; i++) {
            buffer[i] = (byte)data[i];
        }

        try {
            // Sent only when openDevice succeeded during this connect.
            if (con == state) {
                nlen = this.connection.bulkTransfer(this.outEndpoint, buffer, buffer.length, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
