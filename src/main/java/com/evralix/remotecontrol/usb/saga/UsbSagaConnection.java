/*
 * Connects a USB accessory to the local UDP proxy in both directions. The constructor registers
 * the permission receiver and starts the proxy. connectIfAvailable or a permission grant then
 * reaches connectAccessory, which checks the model and the permission before starting the open
 * thread. That thread opens the accessory, sets running, starts the read and heartbeat threads,
 * and then writes queued frames until it is interrupted or a write fails, after which it calls
 * releaseStreams. The read thread finds frame heads in a RingBuffer, sends image packets to the
 * proxy's image port and passes other packets to SagaDispatcher. Datagrams from the proxy are
 * packed by SagaEncoder and queued. running is the stop flag shared by all three loops.
 */
package com.evralix.remotecontrol.usb.saga;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.config.UavStaticVar;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.util.RonLog2File;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bridges a USB accessory with model "AR8020" to the UDP proxy. The open thread runs the queue
 * writer loop, readThread runs readRunnable, and heartbeatThread queues keep-alive frames.
 */
public class UsbSagaConnection {

    private Context context;

    private UsbManager usbManager;

    private UsbAccessory accessory;

    private ParcelFileDescriptor fileDescriptor;

    private FileOutputStream outputStream;

    private FileInputStream inputStream;

    private OnGDUUsbListener listener;
    //利用阻塞队列，添加数据的时候线程不会阻塞，消费的时候如果没有数据，会出现线程阻塞
    private LinkedBlockingQueue<byte[]> writeQueue;

    private byte[] readBuffer;

    private Thread readThread;

    private Thread openThread;

    private Thread heartbeatThread;

    /**
     * Shared across the open, read and heartbeat threads; releaseStreams sets it to false, which
     * ends all three loops.
     */
    private boolean running;

    /**
     * Set to true when a permission request is sent, and cleared only by the grant callback; while
     * it is true, connectIfAvailable and connectAccessory return early.
     */
    private boolean permissionPending;  //权限是否需要弹框

    private SagaEncoder encoder;

    private SagaDispatcher dispatcher;

    private UsbPermissionReceiver permissionReceiver;

    private UdpProxyServer proxyServer;

    /** 接收Socket的数据，进行SagaUSB封装 */
    private UdpProxyServer.DataCallback proxyCallback = new UdpProxyServer.DataCallback() {

        @Override
        public void onData(byte[] bytes, int length) {
            // Each datagram from the proxy is packed into one frame before it is queued, and this
            // runs on the proxy's poll thread.
            byte[] data = encoder.pack(bytes, length);
            enqueue(data);
        }
    };

    /** 数据写入 */
    private void enqueue(byte[] data) {
        // Frames are dropped while running is false, so UDP traffic that arrives before the
        // accessory is open never reaches the queue.
        if (running) {
            writeQueue.offer(data);
        }
    }


    private UsbPermissionReceiver.UsbEventListener permissionCallback = new UsbPermissionReceiver.UsbEventListener() {

        @Override
        public void onPermissionGranted() {
            UsbAccessory[] usbAccessoriesArray = usbManager.getAccessoryList();
            RonLog2File.getSingle().saveData("获取到权限的反馈，开始连接:" + (usbAccessoriesArray == null));
            // permissionPending is cleared before connectAccessory is called, because that method
            // returns early while it is true.
            permissionPending = false;
            if ((usbAccessoriesArray != null) && (usbAccessoriesArray.length > 0)) {
                // Only the first accessory is tried, and connectAccessory still rejects it unless
                // its model is AR8020.
                connectAccessory(usbAccessoriesArray[0]);
            }
        }

        //执行destroy操作
        @Override
        public void onAccessoryDetached() {
            destroy();
        }
    };

    //进行连接的具体操作类
    private Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            fileDescriptor = usbManager.openAccessory(accessory);
            // When opening fails, running stays false and fileDescriptor stays null, so a later
            // connectIfAvailable can try again.
            if (fileDescriptor == null) {
                RonLog2File.getSingle().saveData("打开openAccessory usbAccessory 失败");
                return;
            }
            inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
            if ((outputStream == null) || (inputStream == null)) {
                RonLog2File.getSingle().saveData("mFileOutputStream mFileInputStream 失败");
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileDescriptor = null;
                return;
            }
            // running must be true before the read and heartbeat threads start, since their loops
            // exit at once while it is false.
            running = true;
            RonLog2File.getSingle().saveData("开始工作==002：" + running +","+hashCode());
            if (readThread == null || !readThread.isAlive()) {
                readThread = new Thread(readRunnable);
                readThread.start();
            }

            //开启心跳线程
            if (heartbeatThread == null || !heartbeatThread.isAlive()) {
                heartbeatThread = new Thread(heartbeatRunnable);
                heartbeatThread.start();
            }

            if (listener != null) {
                listener.openUsbModel();
            }

            //清空待发送队列
            writeQueue.clear();

            while (running) {
                byte[] sendData = null;
                try {
                    //这个地方会进行阻塞
                    sendData = writeQueue.poll(2000, TimeUnit.MILLISECONDS);
                    if (sendData == null) {
                        continue;
                    }
                    // A frame that is polled while the stream is missing or invalid is not
                    // requeued; the loop sleeps 100 ms and takes the next frame.
                    if ((outputStream != null) && (outputStream.getFD().valid())) {
                        outputStream.write(sendData);
                        outputStream.flush();
                    } else {
                        RonLog2File.getSingle().saveData("mFileOutputStream is Err");
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    RonLog2File.getSingle().saveData("write thread 被打断");
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    RonLog2File.getSingle().saveData("write thread 写数据出现异常:"+hashCode()+","+e.toString());
                    break;
                }
            }
            // This thread runs the cleanup for the whole connection, which stops the read and
            // heartbeat threads and closes the streams.
            releaseStreams();
        }
    };

    /** 解析从USB读取到的数据 */

    private Runnable readRunnable=new Runnable() {
        @Override
        public void run() {
            // The capacity is ten reads of readBuffer. When the unparsed bytes plus a new read
            // would exceed it, RingBuffer.write empties the buffer before writing.
            RingBuffer ringBuffer = new RingBuffer(40960);//这个40960用于寻找一整条数据
            // The proxy's listener is set each time the read thread starts, so the packets
            // dispatched below reach UDP_SOCKET_PORT through that listener.
            dispatcher.setDataListener(proxyServer.dataListener);
            // Frame head 0xFF 0x5A and image-frame head 0xFF 0xA5 0x5A 0xFF, passed to findMatch as
            // its first and second pattern.
            byte[] frameHead = new byte[]{-0x01, 0x5A};
            byte[] imageHead = new byte[]{-0x01, -0x5B, 0x5A, -0x01};
            byte matchKind;
            FileOutputStream dumpStream = null;

            // In the test environment, every raw byte read from USB is also copied to a dump file.
            if(UavStaticVar.isOpenTextEnvironment){
                try {
                    dumpStream = new FileOutputStream("/mnt/sdcard/gdu/test.txt");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            while (running) {
                try {
                    int readSize = 0;//此次读过来的大小
                    if ((inputStream != null) && (inputStream.getFD().valid())) {
                        // The read blocks until the accessory sends data and fills at most 4096
                        // bytes.
                        readSize = inputStream.read(UsbSagaConnection.this.readBuffer);
                        if (readSize < 0) {
                            // End of stream: the write loop then sees running false and releases
                            // the connection.
                            running = false;
                            break;
                        }
                        if(UavStaticVar.isOpenTextEnvironment&&dumpStream!=null) {
                            dumpStream.write(UsbSagaConnection.this.readBuffer, 0, readSize);
                        }
                        ringBuffer.write(UsbSagaConnection.this.readBuffer, readSize);
                        // findMatch moves readPos onto the earliest frame head; with no match, it
                        // keeps only the last bytes, which may hold a split head.
                        matchKind = ringBuffer.findMatch(frameHead, imageHead);//获取到不定长的有效数据的实际获取到Point
                        // MATCH_FIRST is 1 and MATCH_SECOND is 2, so any match is greater than
                        // NO_MATCH (0), and matchKind tells parsePacket which head was found. The
                        // inner loop parses every complete frame in the buffer before the next
                        // read.
                        while (matchKind > ringBuffer.NO_MATCH) {
                            SagaPacket packet = dispatcher.parsePacket(ringBuffer,matchKind);//packet==null则表明只找到丢失了帧头的数据，不能完整的解析一条完整的命令
                            if (packet == null) {//丢掉这部分数据
                                System.out.println("发现长度不够0-0");
                                // Search stops until the next read adds more bytes.
                                break;
                            }
                            //检索到一帧的有效数据了
                            if(packet.isImg){//图片数据直接发送，不需要其他操作
                                // Image payloads skip the dispatcher and go out as UDP datagrams
                                // of at most 4096 bytes.
                                proxyServer.sendData(packet.payload,packet.msgLength,true);//图片数据 直接提交走 图片端口
                            }else {
                                dispatcher.dispatch(packet);//其他的数据交由dispatcher做消息分发
                            }
                            matchKind = ringBuffer.findMatch(frameHead, imageHead);
                        }
                        continue;
                    }
                    // With no usable input stream, the loop sleeps 100 ms instead of spinning.
                    Thread.sleep(100L);
                } catch (IOException e) {
                    // An IOException is logged, and the loop continues for as long as running is
                    // true.
                    e.printStackTrace();
                    RonLog2File.getSingle().saveData("SagaUsb==ReadRun1:" + e.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    RonLog2File.getSingle().saveData("SagaUsb==ReadRun2:" + e.toString());
                }
            }
            if (dumpStream != null) {
                try {
                    dumpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            RonLog2File.getSingle().saveData("SagaUsb==IsOver:" + running);
        }
    };

    /** 心跳 */
    private final int HEARTBEAT_INTERVAL_MS = 20;   //心跳的时间间隔，单位ms

    private int heartbeatCounter;

    private Runnable heartbeatRunnable = new Runnable() {

        @Override
        public void run() {
            byte[] heartbeatFrame = encoder.buildHeartbeatFrame();
            byte[] periodicFrame = encoder.buildPeriodicFrame();
            while (running) {
                // contains compares arrays by identity, and the same heartbeatFrame instance is
                // offered every time, so at most one heartbeat waits in the queue.
                if (!writeQueue.contains(heartbeatFrame)) {
                    writeQueue.offer(heartbeatFrame);
                }
                //每50次心跳之后额外发送一次periodicFrame
                heartbeatCounter++;
                // The counter must exceed 50, so a periodic frame is queued once every 51 passes,
                // which is about 51 × 20 = 1020 ms plus queue delays.
                if (heartbeatCounter > 50) {
                    if (!writeQueue.contains(periodicFrame)) {
                        writeQueue.offer(periodicFrame);
                    }
                    heartbeatCounter = 0;
                }
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt from releaseStreams only cuts the sleep short; the loop then
                    // ends because running is already false.
                    e.printStackTrace();
                }
            }
        }
    };

    public UsbSagaConnection(Context context) {
        this.context = context;
        this.permissionReceiver = new UsbPermissionReceiver();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The queue is bounded at 128 frames; offer returns false when it is full, and that frame
        // is silently dropped.
        this.writeQueue = new LinkedBlockingQueue<byte[]>(128);

        this.readBuffer = new byte[4096];

        //SagaEncoder 用于组包为一个数据帧
        this.encoder = new SagaEncoder();
        this.dispatcher = new SagaDispatcher();

        this.proxyServer = new UdpProxyServer();

        // The receiver and the UDP proxy are live as soon as the object is built, before any
        // accessory is connected.
        register();
    }

    public void setListener(OnGDUUsbListener listener) {
        this.listener = listener;
    }

    public void connectIfAvailable() {
        // Skips the work while a link is running or a permission dialog is pending.
        if (running || permissionPending) {
            return;
        }
        UsbAccessory[] usbAccessoriesArray = usbManager.getAccessoryList();
        if ((usbAccessoriesArray != null) && (usbAccessoriesArray.length > 0)) {
            connectAccessory(usbAccessoriesArray[0]);
        }
    }

    public void register() {
        permissionReceiver.setListener(permissionCallback);
        IntentFilter filter = new IntentFilter(permissionReceiver.ACTION_USB_PERMISSION);
        context.registerReceiver(permissionReceiver, filter);

        // The proxy starts before its callback is set, so a datagram that arrives in between is
        // ignored by receivePacket.
        proxyServer.start();  // 开启UDP代理服务
        proxyServer.setDataCallback(proxyCallback);  // 添加数据接收回调
    }

    public void unregister() {
        context.unregisterReceiver(permissionReceiver);
        proxyServer.stop();
    }

    /**
     * synchronized so that the broadcast callback and connectIfAvailable cannot both pass the
     * checks and start two open threads.
     */
    private synchronized void connectAccessory(UsbAccessory usbAccessory) {
        if (usbAccessory == null) {
            return;
        }
        // A non-null fileDescriptor means an accessory is already open; it is cleared only by
        // releaseStreams or by a failed open.
        if ((fileDescriptor != null) || (permissionPending)) {
            return;
        }
        if (!usbAccessory.getModel().equals("AR8020")) {
            return;
        }
        this.accessory = usbAccessory;
        if (!usbManager.hasPermission(usbAccessory)) {
            // The system answers the request with a broadcast of ACTION_USB_PERMISSION, which
            // permissionReceiver handles.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(permissionReceiver.ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(usbAccessory, pendingIntent);

            permissionPending = true;
            return;
        }
        RonLog2File.getSingle().saveData("开始工作========：" + running);
        //在openThread中执行openRunnable
        if (openThread == null || !openThread.isAlive()) {
            openThread = new Thread(openRunnable);
            openThread.start();
        }

    }

    /**
     * Unregisters the receiver, stops the proxy and interrupts the open thread. If that thread is
     * blocked in poll, it breaks out and runs releaseStreams.
     */
    public void destroy() {
        RonLog2File.getSingle().saveData("主动调用onDesotry====");
        unregister();  // 取消注册
        // 结束打开Usb的线程
        if (openThread != null && openThread.isAlive()) {
            openThread.interrupt(); //打断线程等待状态
            openThread = null;
        }

    }

    /**
     * Called by the write thread once its loop ends. It sets running to false first so that the
     * read and heartbeat loops stop, then interrupts those threads and closes the streams and the
     * descriptor.
     */
    public synchronized void releaseStreams() {
        running = false;
        // 读数据线程
        if (readThread != null && readThread.isAlive()) {
            readThread.interrupt();
            readThread = null;
        }
        // 心跳线程
        if (heartbeatThread != null && heartbeatThread.isAlive()) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
        // 流
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileInputStream;" + running);

        }

        if (outputStream != null) {
            try {
                outputStream.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileOutputStream;" + running);
        }

        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
                RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;" + e.toString());
            }
            fileDescriptor = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;" + running);
        }
        // Together with fileDescriptor being null, this lets connectAccessory open the accessory
        // again.
        accessory = null;

        if (listener != null) {
            // Mirrors the openUsbModel call made when the link opened.
            listener.closeUsbModel();
        }

    }


    /** 请求等待硬件返回COMII版本 */
    public void requestVersion(OnGetCOMII_VersionListener listener) {
        // The listener is set before the request is queued so that the dispatcher can deliver the
        // reply.
        dispatcher.setVersionListener(listener);//添加返回结果的监听
        byte[] data = encoder.buildVersionRequest();
        // offer does not check running; a request made while the link is closed is cleared when
        // the link opens.
        writeQueue.offer(data);//请求串口版本号
    }

    public void sendRaw(byte[] data) {
        byte[] frame = encoder.packRaw(data);
        // 发送
        writeQueue.offer(frame);
    }

    /** 请求状态 */
    public void requestState(OnStateListener listener) {
        // The listener is set before the request is queued so that SagaDispatcher has it when the
        // state reply is parsed.
        dispatcher.setStateListener(listener);
        byte[] state = encoder.buildStateRequest();
        writeQueue.offer(state);
    }

    /** 发送标志帧 */
    public void sendFlag(boolean needFollow) {
        byte[] data = encoder.buildFlagFrame();
        writeQueue.offer(data);
    }

    /**
     * Writes straight to the stream on the caller's thread instead of through writeQueue,
     * returning false when no stream is open or the write throws.
     */
    public boolean sendCommand(byte[] data, int length) {

        byte[] frame = encoder.packCommand(SagaEncoder.CMD_FILE, data, length);
        try {
            if (outputStream == null) {
                return false;
            }
            outputStream.write(frame);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same direct write as sendCommand, but it frames the data with encoder.pack, as proxyCallback
     * does for queued data.
     */
    public boolean writeFrame(byte[] data, int length) {
        byte[] frame = encoder.pack(data, length);
        try {
            if (outputStream == null) {
                return false;
            }
            outputStream.write(frame);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
