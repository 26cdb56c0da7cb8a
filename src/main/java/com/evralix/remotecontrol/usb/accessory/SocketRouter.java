/*
 * Runs one thread that relays between local sockets and the USB accessory through AccessoryEngine.
 * It listens for TCP on LOCAL_HTTP_PORT and for UDP on ports 3008 and 9000. Each selection key
 * carries its local port as attachment, and dispatch uses that port to choose a path. TCP data,
 * connects and closes go out on channelId31 as packets with an 8-byte header, and datagrams go out
 * on channelId21 or channelId41. In the other direction, the engine's reader thread calls sendUdp
 * and parseStream; parseStream splits a marker-ended byte stream back into writes to each TCP
 * connection. Both threads use channelMap.
 */
package com.evralix.remotecontrol.usb.accessory;

import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.remotecontrol.usb.UavConstants;
import com.evralix.remotecontrol.util.RonLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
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

public class SocketRouter {
    private boolean running;
    private AccessoryEngine owner;
    private Thread loopThread;
    private ServerSocketChannel serverChannel;
    private DatagramChannel videoChannel;
    private DatagramChannel imageChannel;
    /**
     * TCP client channels are keyed by their remote port, the same number sent as the connection
     * id. The two UDP channels are also stored here, so the cleanup after the loop closes them
     * too.
     */
    private Map<Integer, AbstractSelectableChannel> channelMap;
    /**
     * Reused for every datagram. This is safe to pass on because sendPayload copies the bytes
     * before returning.
     */
    private ByteBuffer readBuffer;
    /**
     * Created lazily at 20 KiB. streamLength bytes are valid; parsePos marks the start of the next
     * unparsed frame, and frameEnd is the index of the last marker byte, or 0 when none has been
     * found.
     */
    private byte[] streamBuffer;
    private byte[] scratchBuffer;
    private int streamLength;
    private int frameEnd;
    private int parsePos;
    /**
     * Running total of bytes written into TCP channels by parseStream.
     */
    private int bytesWritten;
    /** Selector for the loop */
    private Selector selector;

    private int spareCounter;

    /**
     * Sockets are bound later, on the loop thread, so until then sendUdp finds the UDP channels
     * null and sends nothing.
     */
    public SocketRouter(AccessoryEngine engine) throws UnknownHostException {
        this.owner = engine;
        channelMap = new HashMap<Integer, AbstractSelectableChannel>();
        readBuffer = ByteBuffer.allocate(1024 * 4);
        running = true;
        loopThread = new Thread(setupTask);
        loopThread.start();
    }

    /**
     * select blocks until a key is ready or the selector is woken. A return of 0, as after an
     * interrupt, just rechecks running.
     */
    private void runSelectLoop(Selector selector) {
        while (running) {
            try {
                int size = selector.select();
                RonLog.LogW("eeeeeeeeeeeeeeeee:" + size);
                if (size == 0) {
                    continue;
                }
                if (!selector.isOpen()) {
                    break;
                }

                Set<SelectionKey> selectedKeys = selector.selectedKeys();

                Iterator<SelectionKey> selectedIterator = selectedKeys.iterator();
                while (selectedIterator.hasNext() && running) {
                    SelectionKey currentKey = selectedIterator.next();
                    if (currentKey == null || currentKey.attachment() == null) {
                        // cancell this key
                        if (currentKey != null) {
                            currentKey.cancel();
                        }
                        selectedIterator.remove();
                        continue;
                    }
                    // The attachment is the port given at registration: LOCAL_HTTP_PORT for the
                    // server socket and accepted clients, and 3008 or 9000 for the UDP sockets.
                    int port = ((Integer) currentKey.attachment()).intValue();
                    try {
                        if (currentKey.isValid() && currentKey.isAcceptable()) {
                            // 新建一个连接
                            acceptConnection(selector, currentKey, port);
                        }

                        if (currentKey.isValid() && currentKey.isReadable()) {
                            // 读取TCP包
                            dispatchKey(currentKey, port);
                        }

                        if (currentKey.isValid() && currentKey.isWritable()) {
                            // Drops write interest, so the key goes back to signalling reads only.
                            currentKey.interestOps(SelectionKey.OP_READ);
                        }
                    } catch (Exception e) {
                        // A failure on one key cancels only that key; the remaining selected keys
                        // are still handled.
                        e.printStackTrace();
                        currentKey.cancel();
                    }
                    // The selector never clears its selected set by itself. Without this removal,
                    // the same key would be handled again after the next select.
                    selectedIterator.remove();
                }
            } catch (IOException e) {
                // A failed select is logged, and the loop tries again while running is true.
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens the selector and every socket on the loop thread, then runs the select loop on that
     * same thread. All of them bind to the address that InetAddress.getLocalHost returns.
     */
    private Runnable setupTask = new Runnable() {

        public void run() {
            try {
                // init the selector
                selector = Selector.open();
                // 开启基于TCP的ServerSocket
                serverChannel = ServerSocketChannel.open();
                ServerSocket serverSocket = serverChannel.socket();
                // set reuseAddress to true
                serverSocket.setReuseAddress(true);
                // bind socket on the local host
                SocketAddress sa = new InetSocketAddress(
                        InetAddress.getLocalHost(),
                        UavConstants.LOCAL_HTTP_PORT);
                // bind port
                serverSocket.bind(sa);
                // set non-blocking mode
                serverChannel.configureBlocking(false);
                // 将该ServerSocketChannel通道绑定到selector上
                serverChannel.register(selector, SelectionKey.OP_ACCEPT,
                        UavConstants.LOCAL_HTTP_PORT);

                // open udp channel
                videoChannel = DatagramChannel.open();
                videoChannel.socket().bind(
                        new InetSocketAddress(InetAddress.getLocalHost(),
                                3008));
                videoChannel.configureBlocking(false);
                videoChannel.register(selector, SelectionKey.OP_READ,
                        3008);
                // Stored under key 7088 rather than its bound port 3008; the close loop at the end
                // still reaches it.
                channelMap.put(7088, videoChannel);
                imageChannel = DatagramChannel.open();
                imageChannel.socket().bind(
                        new InetSocketAddress(InetAddress.getLocalHost(),
                                9000));
                imageChannel.configureBlocking(false);
                imageChannel.register(selector, SelectionKey.OP_READ,
                        9000);
                channelMap.put(9000, imageChannel);
            } catch (IOException e) {
                e.printStackTrace();
                // A router that could not open all its sockets does not run; the ports it bound
                // are freed below.
                running = false;
            }
            // After a setup failure, running is false, so the loop body never runs and a null
            // selector is not touched.
            runSelectLoop(selector);
            // Frees ports 7068, 3008 and 9000 and the connections for the next router.
            try {
                if (selector != null) {
                    selector.close();
                }
                if (serverChannel != null) {
                    serverChannel.close();
                }
                for (AbstractSelectableChannel channel : channelMap.values()) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Routes by the attached local port: 3008 and 9000 are datagrams, and every other port is
     * taken to be an accepted TCP client.
     */
    private void dispatchKey(SelectionKey key, int port) {
        try {
            if (port == 3008) {
                // 通过UDP
                readDatagram(key, port);
            } else if (port == 9000) {
                readDatagram(key, port);
            } else {
                // 通过TCP
                readTcp(key, port);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /* Forward data received over USB to a local UDP port */
    public void sendUdp(byte[] buffer, int start, int length, int port) {
        try {
            // The socket is chosen by destination port: 9000 goes out through the image channel,
            // and any other port through the video channel, so the source port differs between the
            // two.
            if (port == 9000) {
                if (imageChannel != null) {
                    imageChannel.send(ByteBuffer.wrap(buffer, start, length),
                            new InetSocketAddress(InetAddress.getLocalHost(), port));
                }
            } else {
                if (videoChannel != null) {
                    videoChannel.send(ByteBuffer.wrap(buffer, start, length),
                            new InetSocketAddress(InetAddress.getLocalHost(), port));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readDatagram(SelectionKey key, int port) throws IOException {
        // 讲Buffer清空准备接受
        readBuffer.clear();
        // 接受
        DatagramChannel channel = (DatagramChannel) key.channel();
        // For a non-blocking channel, receive leaves the datagram's size in readBuffer's position.
        channel.receive(readBuffer);
        // 手机端传递过来的
        if (port == 9000) {
            // Datagrams from port 9000 go out on channelId41 and those from 3008 on channelId21;
            // these are the channels the engine's reader sends back to UDP.
            owner.sendPayload(readBuffer.array(), readBuffer.position(),
                    AccessoryEngine.channelId41);
        } else {
            owner.sendPayload(readBuffer.array(), readBuffer.position(),
                    AccessoryEngine.channelId21);
        }

    }

    private void readTcp(SelectionKey key, int localPort) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // 获取从TCP包里面获取SocketChannel
        SocketChannel channel = (SocketChannel) key.channel();
        Socket socket = channel.socket();
        // The client's remote port identifies the connection in notices and in channelMap. It is
        // taken before the read so the close notice has it too.
        int remotePort = socket.getPort();
        // 读取数据
        int read = -1;
        try {
            read = channel.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A read of 0 or -1, or a failed read such as a reset, is handled as a close. Each read
        // takes at most 1024 bytes, which matches buildPacket's 1024-byte data area.
        if (read > 0) {
            // 写入到USB
            byte[] forwardPacket = buildPacket((byte) 0x03, socket.getPort(),
                    80, buffer.array(), read);
            // buildPacket always returns a 1032-byte array, so every chunk goes out as a 1032-byte
            // payload; the size field at bytes 6..7 gives the real data length.
            if (forwardPacket != null) {
                owner.sendPayload(forwardPacket, forwardPacket.length,
                        AccessoryEngine.channelId31);
            }
        } else {
            sendDisconnectNotice(UavConstants.LOCAL_HTTP_PORT, remotePort);
            closeChannel(key, remotePort);
        }
    }

    /**
     * The map entry is looked up by remote port and the key's own channel is closed as well.
     * Closing a channel that is already closed has no further effect.
     */
    private void closeChannel(SelectionKey key, int remotePort) throws IOException {
        if (channelMap.containsKey(remotePort)) {
            channelMap.get(remotePort).close();
            channelMap.remove(remotePort);
        }
        key.cancel();
        if (key.channel() != null) {
            key.channel().close();
        }
    }

    /**
     * 创建连接,接受手机TCP的连接
     */
    private void acceptConnection(Selector selector, SelectionKey key, int port) throws IOException {
        // 接受手机端连接过来的
        SocketChannel channel = ((ServerSocketChannel) key.channel()).accept();
        // 当有手机进来的时候,当前channel就不空了
        if (channel != null) {
            // 非阻塞模式
            channel.configureBlocking(false);
            // 为手机的新建立的连接注册到 selector中
            channel.register(selector, SelectionKey.OP_READ, port);
            // 发送连接通知
            sendConnectNotice(port, channel);
            // 将手机TCP连接存入,HashMap 方便后续使用(因为手机可以有多个连接)
            if (!channelMap.containsKey(channel.socket().getPort())) {
                // A second connection whose remote port is already a key keeps the first entry, so
                // only that one is reachable from parseStream.
                channelMap.put(channel.socket().getPort(), channel);
            }
        }
    }

    /**
     * A connect notice is packet type 0x00 with no data, sent only for the HTTP listener port.
     */
    private void sendConnectNotice(int localPort, SocketChannel channel) {
        byte[] packet = null;
        if (localPort == UavConstants.LOCAL_HTTP_PORT) {
            // 建立连接
            packet = buildPacket((byte) 0x00, channel.socket().getPort(), 80,
                    null, 0);
        }
        if (packet != null) {
            owner.sendPayload(packet, packet.length,
                    AccessoryEngine.channelId31);
        }
    }

    /**
     * A disconnect notice is packet type 0x02 with no data, carrying the client port and 80.
     */
    private void sendDisconnectNotice(int localPort, int remotePort) {
        if (localPort == UavConstants.LOCAL_HTTP_PORT) {
            byte[] packet = buildPacket((byte) 0x02, remotePort, 80, null, 0);
            owner.sendPayload(packet, packet.length,
                    AccessoryEngine.channelId31);
        }
    }

    /**
     * Appends the chunk, cuts off up to 10 frames, and moves any leftover bytes to the front.
     * Fields read from each frame: byte 1 type, 4..5 connection id, 6..7 data length, data from 8,
     * and the frame ends with a six-byte marker. Every call returns with parsePos and frameEnd at
     * 0.
     */
    public void parseStream(byte[] buffer, int offset, int length, int channelId) throws IOException {
        if (streamBuffer == null) {
            streamBuffer = new byte[1024 * 20];
            scratchBuffer = new byte[1024 * 20];
            streamLength = 0;
            frameEnd = 0;
            parsePos = 0;
        }
        // Rejects a range that falls outside buffer, and any negative length or offset.
        if (length < 0 || offset < 0 || offset > buffer.length - length) {
            return;
        }
        if (streamLength + length <= streamBuffer.length) {
            System.arraycopy(buffer, offset, streamBuffer, streamLength, length);
            streamLength += length;
        } else {
            // If the chunk does not fit, everything buffered is discarded along with the chunk,
            // and parsing restarts from an empty buffer.
            streamLength = 0;
            return;
        }
        // At most 10 frames are handled per call; any further complete frames wait for the next
        // call.
        for (int frameCount = 0; frameCount < 10; frameCount++) {
            // Starting at parsePos+5 keeps i-5 within the buffer, since a six-byte marker ends no
            // earlier than that.
            int i = parsePos + 5;
            // a frame ends with the marker bytes 11 22 33 44 55 66
            for (; i < streamLength; i++) {
                if (streamBuffer[i] == 0x66
                        && (streamBuffer[i - 1] & 0xFF) == 0x55
                        && streamBuffer[i - 2] == 0x44
                        && streamBuffer[i - 3] == 0x33
                        && streamBuffer[i - 4] == 0x22
                        && (streamBuffer[i - 5] & 0xFF) == 0x11) {
                    frameEnd = i;
                    break;
                }
            }
            // No marker end can sit at index 0, so 0 reliably means no complete frame is buffered.
            if (frameEnd == 0)
                break;
            // 第二个字节是包类型
            int relativeOffset = parsePos;
            // If the 8-byte header is not all buffered before streamLength, the frame is skipped
            // up to its marker.
            if (relativeOffset + 8 > streamLength) {
                parsePos = frameEnd + 1;
                frameEnd = 0;
                continue;
            }
            int tcpChannelId = ByteUtilsLowBefore
                    .byte2short(streamBuffer, relativeOffset + 4);
            // The mask makes the id 0..65535 so it matches the port numbers used as map keys.
            tcpChannelId &= 0xFFFF;
            short dataLength = ByteUtilsLowBefore
                    .byte2short(streamBuffer, relativeOffset + 6);
            SocketChannel channel;
            // Type 0x02 closes and forgets the connection, and 0x03 writes its data; any other
            // type is only skipped past.
            switch (streamBuffer[1 + relativeOffset]) {
                case 0x02:
                    channel = (SocketChannel) channelMap.get(tcpChannelId);
                    if (channel != null && channel.isOpen()) {
                        channel.socket().close();
                        channel.close();
                        channel = null;
                    }
                    channelMap.remove(tcpChannelId);
                    break;
                case 0x03:
                    channel = (SocketChannel) channelMap.get(tcpChannelId);
                    if (channel != null && channel.isOpen()) {
                    }
                    // Writes only when the declared length is non-negative and fully buffered,
                    // and writes it whole: the channel is non-blocking and may take only part.
                    if (channel != null && dataLength >= 0
                            && relativeOffset + 8 + dataLength <= streamLength) {
                        ByteBuffer data = ByteBuffer.wrap(
                                streamBuffer,
                                relativeOffset + 8,
                                dataLength);
                        while (data.hasRemaining()) {
                            bytesWritten += channel.write(data);
                        }
                    }
                    break;
            }
            // The next frame starts right after the last marker byte.
            parsePos = frameEnd + 1;
            frameEnd = 0;
        }
        // Compacts through scratchBuffer. For example, with streamLength 40 and parsePos 26, the
        // 14 bytes left over move to index 0 and streamLength becomes 14.
        if (parsePos > 0) {
            int remaining = streamLength - parsePos;
            System.arraycopy(streamBuffer, parsePos, scratchBuffer, 0, remaining);
            System.arraycopy(scratchBuffer, 0, streamBuffer, 0, remaining);
            parsePos = 0;
            streamLength = remaining;
        }
    }

    /**
     * Each 16-bit field is written low byte first: a port of 50000 (0xC350) is stored as 0x50,
     * 0xC3. The header takes 8 bytes and leaves 1024 for data, so a non-null data array needs size
     * at most 1024 or arraycopy throws.
     */
    private byte[] buildPacket(byte type, int localPort, int remotePort, byte[] data, int size) {
        byte[] packet = new byte[1032];
        int i = 0;
        packet[i++] = 0;
        packet[i++] = type;

        packet[i++] = (byte) (localPort & 0xFF);
        packet[i++] = (byte) ((localPort >>> 8) & 0xFF);

        packet[i++] = (byte) (remotePort & 0xFF);
        packet[i++] = (byte) ((remotePort >>> 8) & 0xFF);

        packet[i++] = (byte) (size & 0xFF);
        packet[i++] = (byte) ((size >>> 8) & 0xFF);

        if (data != null) {
            System.arraycopy(data, 0, packet, i, size);
        }

        return packet;
    }

    /**
     * Interrupting a thread blocked in select wakes the selector, so the loop sees running is
     * false. Returns once the loop thread has closed its sockets.
     */
    public void stop() {
        running = false;
        if (loopThread != null) {
            loopThread.interrupt();
            try {
                // Waits for the loop thread's cleanup; if the calling thread is interrupted, the
                // wait ends early.
                loopThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
