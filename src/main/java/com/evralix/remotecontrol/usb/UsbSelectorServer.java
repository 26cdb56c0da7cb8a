/*
 * Local socket hub for the USB engines: a manager thread opens a selector, registers a
 * non-blocking TCP listener on UavConstants.LOCAL_HTTP_PORT and UDP channels bound to local ports
 * 3004 and 9000, then runs the event loop. Each key carries a port as its attachment, and
 * dispatchRead routes by it: datagrams on 3004 go to the engine's sendData, those on 9000 are read
 * and dropped, and TCP client data is read and discarded until the client closes. sendTo sends
 * outward from the 9000 or 3004 channel, and stop ends the loop and closes the channels.
 */
package com.evralix.remotecontrol.usb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * USB Selector服务器类，用于处理USB设备数据传输
 * 支持与UsbHostEngine和UsbAccessoryEngine两种引擎交互
 * 通过Selector机制管理多个Channel的IO操作
 */
public class UsbSelectorServer {
    // Selector对象，用于多路复用IO操作
    private Selector selector;
    private UsbHostEngine engine;        // USB主机引擎实例
    private UsbAccessoryEngine sink;     // USB配件引擎实例
    private DatagramChannel udpChannel1;  // UDP通道1（端口3004）
    private DatagramChannel udpChannel;   // UDP通道（端口9000）
    private ServerSocketChannel serverSocketChannel;  // TCP服务器套接字通道
    /**
     * Reused for every datagram, only on the selector thread; a datagram longer than 4096 bytes
     * loses its tail.
     */
    private ByteBuffer rcv;               // 接收缓冲区
    /**
     * Chooses which engine receiveDatagram feeds; set by whichever constructor was used.
     */
    private boolean toHostEngine = true;   // 数据转发目标标志
    private HashMap<Integer, byte[]> mSaveBytesMap = new HashMap<Integer, byte[]>();
    /**
     * Keys are 7088 for the 3004 channel, 9000 for the 9000 channel, and each TCP client's remote
     * port; stop closes every value.
     */
    private Map<Integer, AbstractSelectableChannel> channelMap;  // 通道映射表
    private Thread thread;                 // 管理线程
    /**
     * Checked by the event loop before each select and each key; stop clears it.
     */
    private boolean started;               // 运行标志

    /**
     * 与UsbHostEngine交互的构造函数
     * @param engine USB主机引擎实例
     * @throws UnknownHostException 主机解析异常
     */
    public UsbSelectorServer(UsbHostEngine engine) throws UnknownHostException {
        this.engine = engine;
        this.toHostEngine = true;
        this.channelMap = new HashMap();
        this.rcv = ByteBuffer.allocate(4096);
        // Set before the thread starts so the loop runs on its first check.
        this.started = true;
        this.thread = new Thread(this.manager);
        this.thread.start();
    }

    /**
     * 与UsbAccessoryEngine交互的构造函数
     * @param accessoryEngine USB配件引擎实例
     * @throws UnknownHostException 主机解析异常
     */
    public UsbSelectorServer(UsbAccessoryEngine accessoryEngine) throws UnknownHostException {
        // Same setup as the host constructor, but engine stays null, so only sink receives
        // datagrams.
        this.sink = accessoryEngine;
        this.toHostEngine = false;
        this.channelMap = new HashMap();
        this.rcv = ByteBuffer.allocate(4096);
        this.started = true;
        this.thread = new Thread(this.manager);
        this.thread.start();
    }

    /**
     * 管理线程，初始化Selector和通道
     */
    private Runnable manager = new Runnable() {
        public void run() {
            try {
                // 打开Selector
                UsbSelectorServer.this.selector = Selector.open();

                // 粗略流程：
                // 1. 创建ServerSocketChannel
                UsbSelectorServer.this.serverSocketChannel = ServerSocketChannel.open();
                // Address reuse lets the listener bind a port a previous server has just closed.
                UsbSelectorServer.this.serverSocketChannel.socket().setReuseAddress(true);
                UsbSelectorServer.this.serverSocketChannel.configureBlocking(false);
                // Registered before binding; accept events come only once the bind at the end
                // succeeds.
                UsbSelectorServer.this.serverSocketChannel.register(UsbSelectorServer.this.selector, SelectionKey.OP_ACCEPT, UavConstants.LOCAL_HTTP_PORT);

                // 2. 创建UDP通道（端口3004）
                UsbSelectorServer.this.udpChannel1 = DatagramChannel.open();
                UsbSelectorServer.this.udpChannel1.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 3004));
                UsbSelectorServer.this.udpChannel1.configureBlocking(false);
                UsbSelectorServer.this.udpChannel1.register(UsbSelectorServer.this.selector, SelectionKey.OP_READ, 3004);
                UsbSelectorServer.this.channelMap.put(7088, UsbSelectorServer.this.udpChannel1);

                // 3. 创建UDP通道（端口9000）
                UsbSelectorServer.this.udpChannel = DatagramChannel.open();
                UsbSelectorServer.this.udpChannel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 9000));
                UsbSelectorServer.this.udpChannel.configureBlocking(false);
                UsbSelectorServer.this.udpChannel.register(UsbSelectorServer.this.selector, SelectionKey.OP_READ, 9000);
                UsbSelectorServer.this.channelMap.put(9000, UsbSelectorServer.this.udpChannel);

                // 4. The TCP listener is bound last, so a port 7068 already taken leaves the UDP
                // channels open.
                UsbSelectorServer.this.serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), UavConstants.LOCAL_HTTP_PORT));
            } catch (IOException e) {
                // An IOException skips the remaining setup steps, and the loop still starts with
                // whatever was registered.
                e.printStackTrace();
            }

            // 启动Selector循环
            UsbSelectorServer.this.runSelectorLoop(UsbSelectorServer.this.selector);
        }
    };

    /**
     * Selector事件循环
     * @param selector Selector实例
     */
    private void runSelectorLoop(Selector selector) {
        while (this.started) {
            try {
                // 等待事件
                int n = selector.select();

                // select blocks until a key is ready; stop's interrupt makes it return zero, and
                // this path loops back to the started check.
                if(n==0){
                    continue;
                }
                // 检查Selector是否已关闭
                if (selector.isOpen()) {
                    // 处理所有就绪的事件
                    Set keys = selector.selectedKeys();
                    Iterator iterator = keys.iterator();

                    // started is checked per key so stop ends processing partway through a batch.
                    while (iterator.hasNext() && this.started) {
                        SelectionKey key = (SelectionKey) iterator.next();
                        // Every key registered here has an Integer port attachment; a key without
                        // one is cancelled.
                        if (key != null && key.attachment() != null) {
                            int curSocketPort = (Integer) key.attachment();

                            try {
                                // 处理连接接受事件
                                if (key.isValid() && key.isAcceptable()) {
                                    this.acceptConnection(selector, key, curSocketPort);
                                }

                                // 处理读事件
                                if (key.isValid() && key.isReadable()) {
                                    this.dispatchRead(key, curSocketPort);
                                }

                                // 处理写事件
                                if (key.isValid() && key.isWritable()) {
                                    // Keys here register only for accept or read; a writable key
                                    // is set back to read interest.
                                    key.interestOps(SelectionKey.OP_READ);
                                }
                            } catch (Exception e) {
                                // A failure on one key cancels only that key; the loop goes on
                                // with the rest.
                                e.printStackTrace();
                                key.cancel();
                            }

                            // 移除已处理的key
                            iterator.remove();
                        } else {
                            if (key != null) {
                                key.cancel();
                            }
                            iterator.remove();
                        }
                    }
                } else {
                    // A closed selector ends the thread.
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理读事件
     * @param key Selector Key
     * @param port 端口号
     */
    private void dispatchRead(SelectionKey key, int port) {
        try {
            // Routing uses the attachment, not the channel type, so any port other than 3004 or
            // 9000 is handled as TCP.
            if (port == 3004) {
                // 处理端口3004的UDP数据
                this.receiveDatagram(key, 3004);
            } else if (port == 9000) {
                // 处理端口9000的UDP数据
                this.receiveDatagram(key, 9000);
            } else {
                // 处理TCP数据
                this.readTcp(key, port);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送数据到指定端口
     * @param data 要发送的数据
     * @param offset 偏移量
     * @param length 数据长度
     * @param port 目标端口
     */
    public void sendTo(final byte[] data, final int offset, final int length, final int port) {
        // Port 9000 goes out through the channel bound to 9000, any other port through the 3004
        // channel, so a receiver sees 3004 as the source; both send to the local host.
        try {
            // 根据端口选择通道发送数据
            if (port == 9000) {
                if (this.udpChannel != null) {
                    this.udpChannel.send(ByteBuffer.wrap(data, offset, length), new InetSocketAddress(InetAddress.getLocalHost(), port));
                }
            } else if (this.udpChannel1 != null) {
                this.udpChannel1.send(ByteBuffer.wrap(data, offset, length), new InetSocketAddress(InetAddress.getLocalHost(), port));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 接收UDP数据包
     * @param key Selector Key
     * @param port 端口号
     * @throws IOException IO异常
     */
    private void receiveDatagram(SelectionKey key, int port) throws IOException {
        // 接收数据到缓冲区
        this.rcv.clear();
        DatagramChannel channel = (DatagramChannel) key.channel();
        // receive fills rcv from position 0, so the position afterwards is the datagram length;
        // with none waiting it returns null and the position stays 0.
        InetSocketAddress socketAddress = (InetSocketAddress) channel.receive(this.rcv);

        // 非9000端口的数据转发到引擎
        if (port != 9000) {
            // Passes the backing array and the received length; UsbHostEngine.sendData copies
            // these bytes into a new frame before this buffer is reused.
            if (this.toHostEngine) {
                // 发送到主机引擎
                this.engine.sendData(this.rcv.array(), this.rcv.position());
            } else {
                // 发送到配件引擎
                this.sink.sendData(this.rcv.array(), this.rcv.position());
            }
        }
    }

    /**
     * 读取TCP数据
     * @param key Selector Key
     * @param port 端口号
     * @throws IOException IO异常
     */
    private void readTcp(SelectionKey key, int port) throws IOException {
        // A fresh 1024-byte buffer per read; the data is not used further, and the read serves
        // only to detect closing.
        ByteBuffer readBuffer = ByteBuffer.allocate(1024);
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // The client's remote port, the same number acceptConnection used as its map key.
        int clientPort = socketChannel.socket().getPort();

        int read = socketChannel.read(readBuffer);

        // 连接已关闭，清理资源
        if (read <= 0) {
            // A read of 0 is handled like end of stream (-1), so the client channel is closed in
            // both cases.
            this.closeChannel(key, clientPort);
        }
    }

    /**
     * 关闭通道并清理资源
     * @param key Selector Key
     * @param port 端口号
     * @throws IOException IO异常
     */
    private void closeChannel(SelectionKey key, int port) throws IOException {
        // Only this key's own channel is taken out of the map; another entry under the same
        // number (the UDP channels or an earlier client) stays.
        if (this.channelMap.get(port) == key.channel()) {
            this.channelMap.get(port).close();
            this.channelMap.remove(port);
        }
        // The key is cancelled and its channel closed even when the map held a different channel
        // under that port.
        key.cancel();
        if (key.channel() != null) {
            key.channel().close();
        }
    }

    /**
     * 接受TCP连接
     * @param selector Selector
     * @param key Selector Key
     * @param port 端口号
     * @throws IOException IO异常
     */
    private void acceptConnection(Selector selector, SelectionKey key, int port) throws IOException {
        ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
        // accept returns null when no connection is pending, and that case is skipped.
        SocketChannel channel = serverChannel.accept();

        if (channel != null) {
            channel.configureBlocking(false);
            // The attachment is the listening port, so client reads route to readTcp.
            channel.register(selector, SelectionKey.OP_READ, port);
            this.registerClient(port, channel);

            // Keyed by the client's remote port; a second client on a port already in the map is
            // served but not stored.
            if (!this.channelMap.containsKey(channel.socket().getPort())) {
                this.channelMap.put(channel.socket().getPort(), channel);
            }
        }

    }

    /**
     * 注册客户端（预留方法）
     * @param port 端口号
     * @param channel Socket通道
     */
    private void registerClient(int port, SocketChannel channel) {
    }

    /**
     * 停止服务器
     */
    public void stop() {
        // Clearing started and interrupting the thread let a blocked select return and the loop
        // exit.
        this.started = false;
        if (this.thread != null) {
            this.thread.interrupt();
        }
        try {
            // channelMap still holds both UDP channels, so the 3004 channel is closed twice; the
            // second close has no effect.
            this.selector.close();
            this.serverSocketChannel.close();
            this.udpChannel1.close();
            for (AbstractSelectableChannel channel : this.channelMap.values()) {
                channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
