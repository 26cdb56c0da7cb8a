/*
 * Relays bytes between local UDP sockets and the USB side. start launches a thread that opens a
 * non-blocking DatagramChannel on the local host's port 3004, registers it with a Selector and
 * loops until running is false, handing each received datagram to the DataCallback. In the other
 * direction, sendData, which is called directly or through dataListener, sends bytes to the
 * GlobalVariable ports on the local host and splits image data into datagrams of 4096 bytes. stop
 * clears running, then interrupts and joins the thread.
 */
package com.evralix.remotecontrol.usb.saga;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.util.RonLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/*
    UDP服务转发类，将APK的Socket通信接口 由Saga协议分层进行处理自己的逻辑
*/
@SuppressWarnings("all")
public class UdpProxyServer {

    /**
     * Opened by openChannel on the poll thread and read by sendData from other threads; until it
     * is set, sendData returns without sending.
     */
    private DatagramChannel channel;

    private Selector selector;

    /**
     * Loop condition for runSelectLoop; the constructor and start set it to true, and stop sets it
     * to false.
     */
    private boolean running;

    private Thread thread;

    /**
     * One buffer is reused for every datagram, so DatagramChannel.receive cuts a larger datagram
     * down to its first 4096 bytes.
     */
    private ByteBuffer receiveBuffer;

    /** Runnable，执行select操作，用于等待连接和接收数据*/
    private Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // If opening or binding fails, the error is logged and the thread ends without
                // entering the select loop.
                openChannel();
            } catch (IOException e) {
                e.printStackTrace();
                RonLog.LogE("LocalProxyServer:"+e.toString());
                return;
            }

            runSelectLoop(selector);
            // Frees port 3004 for the next proxy.
            try {
                selector.close();
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * running starts as true so that a thread launched by start enters its loop; the receive
     * buffer is allocated only once, here.
     */
    public UdpProxyServer() {
        receiveBuffer = ByteBuffer.allocate(4096);
        running = true;
    }

    /**
     * 启动代理服务
     */
    public void start() {
        running = true;

        // Only one poll thread runs at a time; a call made while the thread is alive just sets
        // running again.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(pollRunnable);
            thread.start();
        }
    }

    /**
     * 结束代理服务
     */
    public void stop() {
        running = false;
        if (thread != null && thread.isAlive()) {
            // Interrupting a thread blocked in select() makes select() return, so the loop sees
            // running == false and exits. Waiting for it frees port 3004 before a start binds it.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    /**
     * 发送数据到APP
     */
    public void sendData(byte[] data, int len,boolean isImg){
        // channel is null until the poll thread has opened it, so anything sent before then is
        // dropped.
        if (channel==null){
            return;
        }
        try {
            if(isImg){
                // The datagram count is len / 4096 rounded up. For len 10000 the count is 1 + 2 =
                // 3, and the chunks are 4096, 4096 and 1808 bytes; len 0 gives a count of 0, and
                // nothing is sent.
                int count = len % 4096 == 0 ? 0 : 1;
                count += len / 4096;
                 for (int i = 0; i < count; i++) {
                     //计算发送数据的长度
                     int sendLen = 4096;
                     //如果最后一帧不够完整数据量，就直接剪切
                     if (4096 * i + sendLen > len) {
                         sendLen = len - 4096 * i;
                     }
                     // Each chunk wraps the slice of data that starts at 4096 * i without copying
                     // it, and image chunks go to UDP_SOCKET_IMG_PORT on the local host.
                     channel.send(ByteBuffer.wrap(data, 4096 * i,sendLen),
                             new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_IMG_PORT));
                 }
            }else {
                // Non-image data goes out as a single datagram of len bytes to UDP_SOCKET_PORT.
                channel.send(ByteBuffer.wrap(data, 0, len),
                        new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_PORT));
            }

        } catch (IOException e) {
            // The exception leaves the chunk loop, so any image chunks after a failed send are not
            // sent.
            e.printStackTrace();
        }
    }

    /**
     * 开启通道
     * @throws IOException
     */
    private void openChannel() throws IOException {
        selector = Selector.open();
        channel = DatagramChannel.open();
        channel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 3004));
        // A channel must be non-blocking before it is registered with a Selector; registration
        // otherwise throws IllegalBlockingModeException.
        channel.configureBlocking(false);
        // The port is attached to the key so that runSelectLoop can pass it on to onReadable,
        // which acts only on 3004.
        channel.register(selector, SelectionKey.OP_READ, Integer.valueOf(3004));
    }

    /** 开启select轮询*/
    private void runSelectLoop(Selector selector) {
        while (running) {
            try {
                // 获取可读或可写的通道的数量
                int select = selector.select();
                // A return of 0, as after an interrupt or a wakeup, sends control back to the
                // running check.
                if (select == 0) {
                    continue;
                }
                if (!selector.isOpen()) {
                    break;
                }
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = selectedKeys.iterator();

                // running is also checked here, so a stop during a batch ends it early.
                while (iterator.hasNext() && running) {
                    SelectionKey key = iterator.next();
                    //由于各种偶然的发生情况 可能存在attachment未创建, 直接跳过或移除
                    if (key == null || key.attachment() == null) {
                        if (key != null) {
                            key.cancel();
                        }
                        iterator.remove();
                        continue;
                    }
                    // The attachment is the Integer set in openChannel.
                    int serverPort = ((Integer) key.attachment()).intValue();
                    try {
                        // isValid is checked first because isReadable throws CancelledKeyException
                        // on a cancelled key.
                        if (key.isValid() && key.isReadable()) {
                            onReadable(key, serverPort);
                        }
                        if (key.isValid() && key.isWritable()) {
                            key.interestOps(SelectionKey.OP_READ);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        //当对方发生异常断开时, 添加关闭
                        key.cancel();
                    }
                    // The selector never clears its selected-key set by itself, so a handled key
                    // must be removed here or it stays in the set.
                    iterator.remove();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 有可读事件发生 */
    public void onReadable(SelectionKey key, int serverPort) {
        RonLog.LogE("readDataFromSocket=========收到数据了："+serverPort);
        // Only the port-3004 channel is handled; keys with any other attachment are ignored.
        if (serverPort == 3004) {
            try {
                // UDP
                receivePacket(key, serverPort);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 接收数据包并回调 */
    private void receivePacket(SelectionKey key, int serverPort) throws IOException {
        // clear resets the position, so after receive the position equals the datagram length
        // passed to the callback.
        receiveBuffer.clear();
        DatagramChannel datagramChannel = (DatagramChannel) key.channel();
        datagramChannel.receive(receiveBuffer);
        if (dataCallback != null) {
            // The callback gets the backing array, which the next receive overwrites, so it must
            // use or copy the bytes before it returns.
            dataCallback.onData(receiveBuffer.array(), receiveBuffer.position());
        }
    }

    /** 数据回调 */
    public interface DataCallback {
        void onData(byte[] bytes, int length);
    }

    /**
     * UsbSagaConnection.register sets this only after start, so it can be null at first, and
     * receivePacket then drops the datagram.
     */
    private DataCallback dataCallback;

    /** 设置数据回调 */
    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    /**
     * Listener handed to SagaDispatcher that forwards its data as one non-image datagram to
     * UDP_SOCKET_PORT.
     */
    public SagaDispatcher.DataListener dataListener=new SagaDispatcher.DataListener() {
        @Override
        public void onDataReceived(byte[] data, int len) {
            sendData(data, len,false);
        }
    };


}
