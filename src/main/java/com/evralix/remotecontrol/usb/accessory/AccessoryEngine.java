/*
 * Connects an Android USB accessory to local sockets. It gets permission for the first listed
 * accessory and opens it. A writer thread then drains a queue of outgoing frames to the accessory,
 * and it starts a reader thread that sorts incoming frames by type. Each frame built here starts
 * with 0xFF 0x55, then a two-byte length counting every byte after the first four, then a type
 * byte. The senders only build a frame and enqueue it, so they may be called from any thread.
 * Incoming 0x81 replies fill the static channel ids, which the send paths and SocketRouter use to
 * pick where data goes.
 */
package com.evralix.remotecontrol.usb.accessory;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.ByteConverter;
import com.evralix.remotecontrol.usb.IAccessoryEngineCallBack;
import com.evralix.remotecontrol.util.RonLog;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AccessoryEngine {
    private Context context;
    private UsbManager usbManager;

    /**
     * Set only by refreshAccessory; while it is null, connectAccessory does nothing.
     */
    private UsbAccessory accessory = null;
    private ParcelFileDescriptor accessoryDescriptor;
    private FileDescriptor fileDescriptor;
    private FileInputStream inStream;
    private FileOutputStream outStream;

    /**
     * Governs both the reader and writer loops. Only connectAccessory sets it true, when it starts
     * the writer, and shutdown sets it false.
     */
    private boolean running = false;

    private Thread readThread;
    private Thread writeThread;
    /**
     * Each read overwrites this buffer from index 0, and the reader takes its fields at fixed
     * offsets: byte 4 is the message type, byte 5 the link type, and 6..9 a channel id.
     */
    private byte[] receiveBuffer;
    private byte[] frameBuffer;

    private int receivedLength = 0;

    /**
     * Compared with byte 5 of a 0x81 reply to choose which static channel id the reply's id goes
     * into.
     */
    public final byte typeCode21 = 0x15;
    public final byte typeCode11 = 0x0B;
    public final byte typeCode31 = 0x1F;
    public final byte typeCode41 = 0x29;
    public final byte typeCode51 = 0x33;

    /**
     * These ids stay 0 until the matching 0x81 reply arrives. SocketRouter reads channelId21, 31
     * and 41 directly from its own thread, and sendResetCommand sets channelId31 to -1.
     */
    public static int channelId21 = 0;
    public static int channelId11 = 0;
    public static int channelId41 = 0;
    public static int channelId31 = 0;
    public static int channelId51 = 0;

    private IAccessoryEngineCallBack callBack;
    private static final String USB_PERMISSION_ACTION = "com.evralix.o2.USB_PERMISSION";
    private static final String ACCESSORY_DETACHED_ACTION = "android.hardware.usb.action.USB_ACCESSORY_DETACHED";
    private SocketRouter router;
    /**
     * True from the permission request until the permission broadcast is handled, so repeated
     * connect attempts neither register the receiver twice nor send a second request.
     */
    private boolean permissionPending;
    private byte[] sendBuffer;
    /**
     * A LinkedBlockingQueue built without a capacity, so offer does not fail for lack of room. The
     * writer thread is its only consumer, so frames go out in the order they were queued.
     */
    private BlockingQueue<byte[]> outQueue;
    /**
     * Volatile because the heartbeat thread reads it while other threads write it.
     */
    public static volatile boolean stopped;
    public Thread heartbeatThread;

    /**
     * Runs until the static stopped flag is set or the thread is interrupted. Nothing is sent until
     * a 0x81 reply of typeCode11 has given channelId11 a positive value.
     */
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // An interrupt, from stopHeartbeat or shutdown, ends the loop as stopped does.
            while (!stopped) {
                // Waits silently until the link reply for typeCode11 supplies a positive channel
                // id.
                if (channelId11 > 0) {
                    sendPayload(new byte[]{0, 0, 0, 0}, 4, channelId11);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };
    private int receiveCount;
    private int spareLength;
    private int spareCounter;

    /**
     * Buffers are sized 100 KiB for receiving, 4 KiB for sending and 12 KiB for frames. Building
     * the SocketRouter starts its selector thread right away.
     */
    public AccessoryEngine(Context context, UsbManager usbManager, IAccessoryEngineCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        this.usbManager = usbManager;
        outQueue = new LinkedBlockingQueue<byte[]>();
        receiveBuffer = new byte[1024 * 100];
        sendBuffer = new byte[1024 * 4];
        frameBuffer = new byte[3 * 1024 * 4];
        try {
            router = new SocketRouter(this);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent is not read. Only the first entry of the UsbManager list is used, and a null list
     * leaves the engine unchanged.
     */
    public void refreshAccessory(Intent intent) {
        if (usbManager.getAccessoryList() != null) {
            accessory = usbManager.getAccessoryList()[0];
            connectAccessory();
        }
    }

    public SocketRouter getRouter() {
        return router;
    }

    /**
     * Clears stopped so that a heartbeat thread started after a shutdown can loop again. With
     * permission, it starts the writer thread unless one is still alive. Without permission, it
     * asks for it, and permissionReceiver calls back here once permission is granted.
     */
    private void connectAccessory() {
        stopped = false;
        if (accessory != null) {
            if (usbManager.hasPermission(accessory)) {
                if (writeThread == null || !writeThread.isAlive()) {
                    running = true;
                    writeThread = new Thread(accessoryTask);
                    writeThread.start();
                }
            } else {
                if (permissionPending) {
                    return;
                }
                permissionPending = true;
                // The receiver is registered before the request is sent, so the result broadcast
                // cannot arrive while nothing is listening.
                context.registerReceiver(permissionReceiver, new IntentFilter(USB_PERMISSION_ACTION));
                Intent intent = new Intent(USB_PERMISSION_ACTION);
                PendingIntent requestIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                usbManager.requestPermission(accessory, requestIntent);
            }
        }
    }

    /**
     * Unregisters itself first, because connectAccessory registers it again for each new request.
     * A denial ends the attempt, and the pending flag is cleared either way.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AccessoryEngine.this.context.unregisterReceiver(permissionReceiver);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted) {
                connectAccessory();
            }
            permissionPending = false;
        }
    };

    /**
     * Only the datagram's valid bytes (getLength) are framed, on channelId21. UdpRelay's receive
     * thread calls this for each packet.
     */
    public void forwardPacket(DatagramPacket packet) {
        sendPayload(packet.getData(), packet.getLength(), channelId21);
    }

    /**
     * Starts a thread only while the field is null. stopHeartbeat clears the field, and shutdown
     * does not.
     */
    public void startHeartbeat() {
        if (heartbeatThread == null) {
            heartbeatThread = new Thread(heartbeatTask);
            heartbeatThread.start();
        }
    }

    public void sendHeartbeat() {
        if (channelId11 > 0) {
            sendPayload(new byte[]{0, 0, 0, 0}, 4, channelId11);
        }
    }

    /**
     * After the loop is interrupted, one last 4-byte zero frame goes out on channelId11, if that
     * id is known.
     */
    public void stopHeartbeat() {
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
        if (channelId11 > 0) {
            sendPayload(new byte[]{0, 0, 0, 0}, 4, channelId11);
        }
    }

    /**
     * Clearing running lets both loops exit at their next check. The interrupt wakes the writer
     * out of its two-second poll.
     */
    public void shutdown() {
        running = false;
        if (readThread != null) {
            readThread.interrupt();
        }
        if (writeThread != null) {
            writeThread.interrupt();
        }
        if (heartbeatThread != null) {
            stopped = true;
            heartbeatThread.interrupt();
        }
    }

    /**
     * router.stop blocks until the router thread has closed its sockets.
     */
    public void close() {
        shutdown();
        router.stop();
    }

    /**
     * Both frames go through the single writer queue, so the reset frame reaches the accessory
     * before 0xFF 0x53.
     */
    public void sendStopCommand() {
        sendResetCommand();
        enqueue(new byte[]{(byte) 0xFF, 0x53});
    }

    /**
     * A bare two-byte frame with no length field. Until a new 0x81 reply for typeCode31 arrives,
     * channelId31 is -1, and that value goes out in sendPayload calls for that channel.
     */
    public void sendResetCommand() {
        enqueue(new byte[]{(byte) 0xFF, 0x54});
        channelId31 = -1;
    }

    /**
     * Layout of the 13 bytes: 0..1 header, 2..3 length 13-4=9, 4 type 0x01, 5 sub-type 0x00, 6..9
     * four fixed bytes, 10..11 value, 12 directive.
     */
    public void sendPrimaryCommand(byte directive, short value) {
        byte[] payload = new byte[13];
        int cursor = 0;
        payload[cursor++] = (byte) 0xFF;
        payload[cursor++] = 0x55;
        System.arraycopy(ByteConverter.shortToBytes((short) (payload.length - 4)), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = 0x01;
        payload[cursor++] = 0x00;
        payload[cursor++] = (byte) 0xC0;
        payload[cursor++] = (byte) 0xA8;
        payload[cursor++] = 0x01;
        payload[cursor++] = 0x40;
        System.arraycopy(ByteConverter.shortToBytes(value), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = directive;

        enqueue(payload);
    }

    /**
     * Same 13-byte layout as sendPrimaryCommand; only byte 5 differs, 0x01 here.
     */
    public void sendSecondaryCommand(byte directive, short value) {
        byte[] payload = new byte[13];
        int cursor = 0;
        payload[cursor++] = (byte) 0xFF;
        payload[cursor++] = 0x55;
        System.arraycopy(ByteConverter.shortToBytes((short) (payload.length - 4)), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = 0x01;
        payload[cursor++] = 0x01;
        payload[cursor++] = (byte) 0xC0;
        payload[cursor++] = (byte) 0xA8;
        payload[cursor++] = 0x01;
        payload[cursor++] = 0x40;
        System.arraycopy(ByteConverter.shortToBytes(value), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = directive;

        enqueue(payload);
    }

    /**
     * Three zero bytes on channelId11 give a 12-byte frame whose length field is 8.
     */
    public void sendIdleFrame() {
        sendPayload(new byte[3], 3, channelId11);
    }

    /**
     * The boolean from offer is ignored.
     */
    public void enqueue(byte[] message) {
        if (!outQueue.offer(message)) {
        }
    }

    /**
     * Layout: 0..1 header, 2..3 length (inputLength+5), 4 type 0x02, 5..8 channel id, 9 onward the
     * payload. For example, a 4-byte heartbeat gives a 13-byte frame with length 9. Only the first
     * inputLength bytes are copied into a new array, so the caller may reuse its buffer. An
     * inputLength above 32762 wraps the short length field.
     */
    public void sendPayload(byte[] input, int inputLength, int channelId) {
        byte[] payload = new byte[9 + inputLength];
        int cursor = 0;
        payload[cursor++] = (byte) 0xFF;
        payload[cursor++] = 0x55;
        System.arraycopy(ByteConverter.shortToBytes((short) (payload.length - 4)), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = 0x02;
        System.arraycopy(ByteConverter.intToBytes(channelId), 0, payload, cursor, 4);
        cursor += 4;
        System.arraycopy(input, 0, payload, cursor, inputLength);
        if (!outQueue.offer(payload)) {
        }
    }

    /**
     * A 9-byte frame: length field 5, type 0x04, value at 5..8.
     */
    public void sendIntCommand(int value) {
        byte[] payload = new byte[9];
        int cursor = 0;
        payload[cursor++] = (byte) 0xFF;
        payload[cursor++] = 0x55;
        System.arraycopy(ByteConverter.shortToBytes((short) (payload.length - 4)), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = 0x04;
        System.arraycopy(ByteConverter.intToBytes(value), 0, payload, cursor, 4);
        cursor += 4;

        if (!outQueue.offer(payload)) {
        }
    }

    /**
     * Same layout as sendIntCommand, but the four bytes carry channelId11, and the frame goes
     * through enqueue.
     */
    public void sendStatusRequest() {
        byte[] payload = new byte[9];
        int cursor = 0;
        payload[cursor++] = (byte) 0xFF;
        payload[cursor++] = 0x55;
        System.arraycopy(ByteConverter.shortToBytes((short) (payload.length - 4)), 0, payload, cursor, 2);
        cursor += 2;
        payload[cursor++] = 0x04;
        System.arraycopy(ByteConverter.intToBytes(channelId11), 0, payload, cursor, 4);
        enqueue(payload);
    }

    /**
     * Treats each read as one whole frame at fixed offsets; no bytes carry over from one read to
     * the next.
     */
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            receiveCount = 0;
            try {
                while (running) {
                    // Blocks until the accessory delivers data. An IOException or the end of the
                    // stream ends the loop and is reported as a disconnect.
                    receivedLength = inStream.read(receiveBuffer);
                    if (receivedLength < 0) {
                        throw new EOFException();
                    }
                    RonLog.LogE("USB==RECEIVER length;" + receivedLength);

                    // Only 0x81 and 0x03 have an effect; 0x91 and all other types are passed over.
                    switch (receiveBuffer[4]) {
                        case (byte) 0x91:
                            if (receiveBuffer[5] == 1) {
                            }
                            break;
                        case (byte) 0x81:// create socket link
                            // The channel id occupies bytes 6..9, so a reply needs at least 10
                            // bytes.
                            if (receivedLength < 10) {
                                break;
                            }
                            if (receiveBuffer[5] == typeCode21) {
                                channelId21 = ByteConverter.readInt(receiveBuffer, 6);
                            } else if (receiveBuffer[5] == typeCode11) {
                                channelId11 = ByteConverter.readInt(receiveBuffer, 6);
                                // The first heartbeat goes out at once, without waiting for the
                                // heartbeat thread's next one-second tick.
                                sendHeartbeat();
                            } else if (receiveBuffer[5] == typeCode31) {
                                channelId31 = ByteConverter.readInt(receiveBuffer, 6);
                            } else if (receiveBuffer[5] == typeCode41) {
                                channelId41 = ByteConverter.readInt(receiveBuffer, 6);
                            } else if (receiveBuffer[5] == typeCode51) {
                                channelId51 = ByteConverter.readInt(receiveBuffer, 6);
                            }


                            // The callback fires even when byte 5 matches no type code, with the
                            // raw id and type.
                            if (callBack != null) {
                                callBack.onCreateLinkResult(ByteConverter.readInt(receiveBuffer, 6), receiveBuffer[5]);
                            }
                            break;
                        case (byte) 0x03:// data forward .
                            // The 9-byte header is 4 bytes of prefix and length, the type, and the
                            // channel at 5..8; data starts at 9.
                            if (receivedLength < 9) {
                                break;
                            }
                            int receivedChannel = ByteConverter.readInt(receiveBuffer, 5);
                            RonLog.LogE("USB==RECEIVER:" + receivedChannel + ",length;" + receivedLength);
                            // Data for channels 21 and 41 is forwarded whole. SocketRouter sends
                            // through its image socket only when the port is 9000.
                            if (receivedChannel == channelId21 || receivedChannel == channelId41) {
                                router.sendUdp(receiveBuffer, 9, receivedLength - 9, GlobalVariable.UDP_SOCKET_PORT);
                            } else if (receivedChannel == channelId11) {
                                // The length field counts the type and the channel id, so 5 is
                                // subtracted. For example, a field of 105 gives 100 data bytes,
                                // accepted only if the read returned at least 109 bytes.
                                int length = ByteConverter.readShort(receiveBuffer, 2) - 5;
                                if (length < 0 || length > receivedLength - 9) {
                                    break;
                                }
                                router.sendUdp(receiveBuffer, 9, length, GlobalVariable.UDP_SOCKET_IMG_PORT);
                            } else if (receivedChannel == channelId31) {
                                // After the same bounds check, the data goes to parseStream, which
                                // buffers it across calls until a complete marker-ended frame is
                                // present.
                                short length = ByteConverter.readShort(receiveBuffer, 2);
                                if (length - 5 < 0 || length - 5 > receivedLength - 9) {
                                    break;
                                }
                                router.parseStream(receiveBuffer, 9, length - 5, channelId31);
                            } else if (receivedChannel == channelId51) {
                            }
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (callBack != null) {
                    callBack.onDeviceDisconnected();
                }
            }
        }
    };

    /**
     * Runs on the writer thread. It opens the accessory, wraps one descriptor in both streams,
     * reports success through onConnDeviceErr with ConnAccessorySuccess, starts the reader, and
     * then writes queued frames.
     */
    private Runnable accessoryTask = new Runnable() {
        @Override
        public void run() {
            accessoryDescriptor = usbManager.openAccessory(accessory);
            if (accessoryDescriptor == null) {
                if (callBack != null) {
                    callBack.onConnDeviceErr(IAccessoryEngineCallBack.AccessoryConnType.OpenAccessoryErr);
                }
                return;
            }
            fileDescriptor = accessoryDescriptor.getFileDescriptor();
            inStream = new FileInputStream(fileDescriptor);
            outStream = new FileOutputStream(fileDescriptor);
            if (inStream == null || outStream == null) {
                if (callBack != null) {
                    callBack.onConnDeviceErr(IAccessoryEngineCallBack.AccessoryConnType.PutStreamIsNull);
                }
                return;
            }
            if (callBack != null) {
                callBack.onConnDeviceErr(IAccessoryEngineCallBack.AccessoryConnType.ConnAccessorySuccess);
            }

            if (readThread == null || !readThread.isAlive()) {
                readThread = new Thread(readerTask);
                readThread.start();
            }

            byte[] buffer;
            try {
                while (running) {
                    // The two-second timeout lets the loop see running go false even when nothing
                    // is queued.
                    buffer = outQueue.poll(2000, TimeUnit.MILLISECONDS);
                    RonLog.LogE("usb===send:" + (buffer == null));
                    if (buffer == null) {
                        continue;
                    }

                    // Each queued array goes out in one write, followed by a flush, so frames are
                    // not merged in the stream buffer.
                    outStream.write(buffer);
                    outStream.flush();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    outStream.close();
                    inStream.close();
                    accessoryDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Acts only on the detach action; any other intent is ignored.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && (ACCESSORY_DETACHED_ACTION).equals(intent.getAction())) {
                callBack.onDeviceDisconnected();
            }
        }
    };

    /**
     * Sends the bytes of a fixed ASCII string, encoded with the platform default charset, on
     * channelId31.
     */
    public void sendPingFrame() {
        String data = "eeeeeeeeeeeeeeeeeeeeeee";
        sendPayload(data.getBytes(), data.getBytes().length, channelId31);
    }

}
