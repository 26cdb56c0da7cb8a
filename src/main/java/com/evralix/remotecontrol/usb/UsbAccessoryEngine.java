/*
 * Drives a USB accessory link: it obtains permission, opens the accessory and runs worker threads
 * that loop while state is STATE_OPEN. Most outbound packets, built with a 10-byte FF 5A header by
 * buildPacket, go on outgoingQueue, and the connect thread writes them out; two timers keep
 * queuing status polls. Inbound bytes flow from readRunnable through ringBuffer and parseRunnable
 * into parseArlinkStream, which with feedArlinkByte splits short frames (checked, then decoded by
 * dispatchCommand) from long frames (relayed by UDP to local port 7078). closeAccessory sets state
 * closed and tears everything down, and EventHandler reports connect (101) and disconnect (100) to
 * the listener.
 */
package com.evralix.remotecontrol.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evralix.config.UavStaticVar;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.util.RonLog2File;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbAccessoryEngine{

    private static final String TAG = "ArtosynAccessoryEngine";
    /**
     * The same action string is used for the receiver's filter and the PendingIntent in
     * connectAccessory, so the permission reply reaches mPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.evralix.device.USB_PERMISSION";

    private UsbManager mUsbManager;

    Context context;
    int STATE_OPEN = 0;
    private int STATE_CLOSED = 1;
    /**
     * Every worker loop runs only while this equals STATE_OPEN; connectRunnable sets it open and
     * closeAccessory sets it closed, which ends each loop at its next check.
     */
    int state = STATE_CLOSED;

    /**
     * Relays long-frame bodies to local UDP port 7078; opened in non-blocking mode by the
     * constructor's background thread, so it is null until that thread has run.
     */
    private  DatagramChannel relayChannel;
    /**
     * Sends the 'U' to 0xF0 frames that forwardFrames extracts to port
     * GlobalVariable.UDP_SOCKET_PORT on the local host.
     */
    private DatagramChannel sendChannel;
    private FileOutputStream logStream = null;
    /**
     * Set while a permission request is outstanding so repeated connectAccessory calls do not
     * register the receiver twice; cleared when the reply arrives.
     */
    private boolean permissionPending = false;

    private Thread readThread;
    private Thread connectThread;
    private Thread workerThread;
    /**
     * Created on each connect event in EventHandler and stopped in closeAccessory.
     */
    private UsbSelectorServer relay;

    public UsbAccessory accessory = null;

    /**
     * Packets waiting to be written by connectRunnable's send loop; filled by the command builders
     * and the polling timers.
     */
    BlockingQueue<byte[]> outgoingQueue;
    /**
     * Drained by queueRunnable, which passes each array to forwardFrames.
     */
    private BlockingQueue<byte[]> incomingQueue;

    private ParcelFileDescriptor mParcelFileDescriptor;
    private FileDescriptor mFileDescriptor;
    private FileInputStream accessoryInput = null;
    private FileOutputStream accessoryOutput;
    /**
     * inputReady and outputReady are raised by connectRunnable once both streams exist and lowered
     * by closeAccessory before the streams are nulled; the read and write paths test them together
     * with the descriptor's validity.
     */
    private boolean inputReady = false;
    private boolean outputReady = false;

    private static final int FRAME_TYPE_SHORT = 0;
    private static final int FRAME_TYPE_LONG = 1;
    private static final int STATE_SEARCH = 0;
    private static final int STATE_HEADER = 1;
    private static final int STATE_LENGTH = 2;
    private static final int STATE_READY = 3;
    /**
     * Long header: 4 magic bytes plus fixed fields, with the body length little-endian in bytes 12
     * and 13; two checksum bytes follow, filling the 16-byte header array.
     */
    private static final int LONG_HEADER_SIZE = 14;
    /**
     * Short header: FF 5A, command id (2 bytes), two one-byte parameters, body length
     * little-endian (2 bytes), the same layout buildPacket writes.
     */
    private static final int SHORT_HEADER_SIZE = 8;
    private static final int LONG_TAIL_SIZE = 16;
    /**
     * Short header plus its two checksum bytes; also the fixed header size of every packet
     * buildPacket makes.
     */
    private static final int CHECKSUM_HEADER_SIZE = 10;
    /**
     * Bodies longer than this, or of length zero, are dropped by parseArlinkStream; the bound also
     * keeps bodies well inside rxBuffer.data.
     */
    private static final int MAX_PAYLOAD = 16384;

    /**
     * Both magics start with FF, so one leading FF can begin either kind of frame; feedArlinkByte
     * tests the short one only while at most two bytes are held.
     */
    private byte[] SHORT_MAGIC = new byte[]{(byte) 0xFF, (byte) 0x5A};
    private byte[] LONG_MAGIC = new byte[]{(byte) 0xFF, (byte) 0xA5, (byte) 0x5A, (byte) 0xFF};

    /**
     * Header parser state, kept across parseArlinkStream calls so a frame may span several
     * 2048-byte chunks.
     */
    RxBuffer rxBuffer = new RxBuffer();
    /**
     * State for forwardFrames, kept across calls so a 'U' frame can be split between payloads.
     */
    FrameBuffer frameBuffer = new FrameBuffer();
    /**
     * Scratch array for one accessory read: up to 20480 bytes per call.
     */
    byte[] readBuffer = new byte[4096 * 5];

    /**
     * Producer side of ringBuffer: copies whatever the accessory returns into it until the state
     * leaves STATE_OPEN.
     */
    private Runnable readRunnable = new Runnable() {

        @Override
        public void run() {

            while (state == STATE_OPEN) {
                try {
                    int len = 0;

                    // Reads only when both stream and descriptor are usable; FileInputStream.read
                    // blocks until bytes arrive and returns -1 at end of stream.
                    if (accessoryInput != null && inputReady && mFileDescriptor != null && mFileDescriptor.valid()) {
                        len = accessoryInput.read(readBuffer);
                    } else {
                        // Not ready yet: wait 100 ms, leaving len at 0 so the error branch below
                        // logs it.
                        Thread.sleep(100);
                    }
                    // Logs the count of every pass, including the 0 from a pass that was not
                    // ready.
                    RonLog2File.getSingle().saveData("================" + len);
                    if (len > 0) {
                        // RingBuffer.write stores at most the free space; bytes beyond that are
                        // not kept.
                        ringBuffer.write(readBuffer, len);
                    } else {
                        Log.e("ArtosynPlayerError", "Read from AR8020 ERROR, len is: " + len);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }
    };

    /**
     * Consumer side of ringBuffer: moves fixed 2048-byte chunks into the frame parser, so bytes
     * stay buffered until a full chunk is available.
     */
    private Runnable parseRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                byte[] data = new byte[2048];

                while (state == STATE_OPEN) {

                    // A chunk is taken only when more than 2049 bytes are buffered, e.g. with 2100
                    // bytes one chunk is parsed and 52 wait for more input; the 2 ms sleep keeps
                    // the loop from spinning.
                    if (ringBuffer.available() > 2049) {
                        ringBuffer.read(data, 2048);
                        parseArlinkStream(data, 2048);
                    }
                    Thread.sleep(2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private Thread parseThread;

    /**
     * Feeds arrays from incomingQueue into forwardFrames while the engine is open.
     */
    private Runnable queueRunnable = new Runnable() {

        @Override
        public void run() {
            while (state == STATE_OPEN) {

                try {
                    byte[] data = null;
                    // The 2 s timeout lets the loop notice a closed state even when nothing
                    // arrives.
                    data = incomingQueue.poll(2000, TimeUnit.MILLISECONDS);

                    if (data != null) {
                        forwardFrames(data, data.length);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on connectThread: opens the accessory, starts the reader and parser, then becomes the
     * writer that drains outgoingQueue until the state closes or an error occurs.
     */
    private Runnable connectRunnable = new Runnable() {

        @Override
        public void run() {

            // Returns without changing state when the accessory cannot be opened, so a later
            // connectAccessory call may retry once this thread has ended.
            mParcelFileDescriptor = mUsbManager.openAccessory(accessory);
            if (mParcelFileDescriptor == null) {
                Log.d(TAG, "mParcelFileDescriptor is null");
                return;
            }
            mFileDescriptor = mParcelFileDescriptor.getFileDescriptor();
            if (mFileDescriptor == null) {
                Log.d(TAG, "mFileDescriptor is null");
                return;
            }

            // Both streams wrap the same descriptor taken from the ParcelFileDescriptor.
            accessoryInput = new FileInputStream(mFileDescriptor);
            accessoryOutput = new FileOutputStream(mFileDescriptor);

            outputReady = true;
            inputReady = true;
            // state must be open before the parse and read threads start, because their loops exit
            // at once while it is closed.
            state = STATE_OPEN;
            startParseThread();

            //通知连接正常
            eventHandler.obtainMessage(101).sendToTarget();

            // Starts a reader only when no earlier one is still alive.
            if (readThread == null || !readThread.isAlive()) {
                readThread = new Thread(readRunnable);
                readThread.start();
            }

            while (state == STATE_OPEN) {
                try {
                    byte[] message = null;
                    // Polling with a 2 s timeout lets the loop recheck state; a null result only
                    // logs.
                    message = outgoingQueue.poll(2000, TimeUnit.MILLISECONDS);
                    if (message == null) {
                        RonLog2File.getSingle().saveData("send data by usb:" + (message == null));
                        Log.e(TAG, "Data is null");

                    } else {

                        RonLog2File.getSingle().saveData("send data by usb:" + bytesToHex(message,message.length));


                        if(message.length > 15) {


                        }
                        // Writes and flushes one whole packet at a time; if the stream or
                        // descriptor is not usable the packet is discarded and a note is logged.
                        if (accessoryOutput != null && outputReady && mFileDescriptor != null && mFileDescriptor.valid()) {
                            accessoryOutput.write(message);
                            accessoryOutput.flush();
                        }else{
                            RonLog2File.getSingle().saveData("发现，usb通道有异常====");
                        }
                    }
                } catch (InterruptedException ex) {
                    RonLog2File.getSingle().saveData(ex.toString());
                    ex.printStackTrace();
                    // An interrupt, such as the one closeAccessory sends to connectThread, ends
                    // the loop.
                    break;
                }catch (Exception ex){
                    RonLog2File.getSingle().saveData(ex.toString());
                    // Any other failure, for example an IOException from write, also ends the loop
                    // and falls through to closeAccessory.
                    break;
                }

            }
            RonLog2File.getSingle().saveData("出现异常，关闭了通道===" + state);
            // When the loop ended because closeAccessory interrupted it, accessory was set to null
            // before the interrupt, so this call returns at its first check.
            closeAccessory();
        }
    };

    /**
     * Static, so the locked blocks in startFastPolling, startSlowPolling and sendData are
     * serialised across every engine instance.
     */
    private static Object sendLock = new Object();
    /**
     * Both timers are created in connectAccessory only when null and are cancelled and nulled in
     * closeAccessory, so a reconnect starts fresh ones.
     */
    Timer ctrlTimer = null;
    Timer statusTimer = null;

    /**
     * Delivers connect (101) and disconnect (100) events on the thread whose Looper it was bound
     * to in the constructor.
     */
    private EventHandler eventHandler = null;


    /**
     * Handles the reply to requestPermission; registered by connectAccessory just before the
     * request.
     */
    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // Unregisters itself on the first reply, matching the single registration made per
            // request.
            UsbAccessoryEngine.this.context.unregisterReceiver(mPermissionReceiver);

            // On a grant connectAccessory runs again and now passes the permission check; a denial
            // only clears permissionPending, so the next call asks again.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connectAccessory();
            }
            permissionPending = false;
        }
    };

    /**
     * Holds raw accessory bytes between readRunnable and parseRunnable; guarded by bufferLock.
     */
    private RingBuffer ringBuffer = new RingBuffer();
    /**
     * Static lock, shared by the read and write of every RingBuffer instance.
     */
    private static Object bufferLock = new Object();

    public static final int CHANNEL_CTRL = 0;
    public static final int CHANNEL_DATA = 1;

    /**
     * Tested and set by FileSendRunnable so a second test send is refused while one is marked as
     * running.
     */
    boolean fileSending = false;
    int packetSize = 288;
    /**
     * Path of the file FileSendRunnable checks before scheduling the test send.
     */
    String testFilePath = Environment.getExternalStorageDirectory() + "/gdu/test.mp4";

    /**
     * Creates the queues and handler immediately; the UDP channels are opened asynchronously on a
     * separate thread.
     */
    public UsbAccessoryEngine(Context context) {

        this.context = context;

        // The no-argument Handler constructor binds to the calling thread's Looper, so the engine
        // must be built on a thread that has one, such as the main thread.
        this.eventHandler = new EventHandler();

        this.outgoingQueue = new LinkedBlockingQueue<byte[]>();
        this.incomingQueue = new LinkedBlockingQueue<byte[]>();

        // Get USB manager
        mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        // If opening a channel fails, the exception is printed and any channel not yet opened
        // stays null.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    relayChannel = DatagramChannel.open();
                    relayChannel.configureBlocking(false);
                    sendChannel = DatagramChannel.open();
                    sendChannel.configureBlocking(false);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronized so concurrent callers cannot both start a permission request or a connect
     * thread.
     */
    public synchronized void connectAccessory() {

        // Already open: nothing to do.
        if (this.accessory != null && this.state == STATE_OPEN) {

            return;
        }

        // UsbManager returns null when no accessory is attached, and the call ends without
        // touching state.
        if (mUsbManager.getAccessoryList() == null) {
            return;
        }

        // Only the first listed accessory is used.
        this.accessory = mUsbManager.getAccessoryList()[0];

        if (accessory == null) {
            return;
        }

        // Without permission, asks the system once and returns; the receiver calls back into this
        // method when the user answers.
        if (!mUsbManager.hasPermission(this.accessory)) {

            if (permissionPending) {
                return;
            }
            permissionPending = true;
            this.context.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            mUsbManager.requestPermission(this.accessory, mPermissionIntent);

            return;
        }

        if( connectThread != null ){

            RonLog2File.getSingle().saveData("isAlive-->" + connectThread.isAlive() + "  state----->" + connectThread.getState());
        }

        // A live connectThread means a connection is in progress or open, so no second one starts.
        if (connectThread != null && connectThread.isAlive()) {

        } else {

            RonLog2File.getSingle().saveData("开始连接=======:" + mUsbManager.getAccessoryList().length);

            // Polling timers start before the connect thread, but their tasks queue packets only
            // once state becomes open.
            if (ctrlTimer == null) {
                startFastPolling();
            }

            if (statusTimer == null) {
                startSlowPolling();
            }

            // A fresh Thread is needed each time because a finished Thread cannot be restarted.
            connectThread = new Thread(connectRunnable);
            connectThread.start();
        }
    }

    /**
     * The listener must be set before the accessory connects or disconnects, since EventHandler
     * calls it without a null check; the exception would be caught there and the rest of that
     * event skipped.
     */
    public void setUsbListener(OnGDUUsbListener usbListener) {
        this.usbListener = usbListener;
    }

    public void clearUsbListener() {
        usbListener = null;
    }

    private OnGDUUsbListener usbListener;

    /**
     * Starts a parse thread only when none is alive; closeAccessory interrupts and nulls it, so
     * the next connect starts a new one.
     */
    private void startParseThread() {

        if (parseThread != null && parseThread.isAlive()) {

            return;
        }

        parseThread = new Thread(parseRunnable);
        parseThread.start();
    }

    /**
     * Extracts frames that begin with 'U' (0x55), carry a length byte and end with 0xF0, and sends
     * each one as a UDP datagram to the local host. State lives in frameBuffer, so a frame cut off
     * at the end of one call continues in the next.
     */
    private void forwardFrames(byte[] data, int size) {

        int index = 0;
        FrameState frame = frameBuffer.state;
        int recvPos1;
        int recvPos2;
        byte b;

        recvPos1 = 0;
        recvPos2 = 0;
        while (size > 0) {
            // receiving data
            b = data[index++];
            size--;
            // active is 1 once startFrame has seen the 'U' start byte.
            if (frame.active == 1) {
                if (frame.position == 1) {
                    // A length byte of 0 or, being signed, 0x80 to 0xFF cannot start a frame; the
                    // frame is dropped and this byte is given back to be scanned again by
                    // startFrame.
                    if (b <= 0) {
                        frame.active = 0;
                        index--;
                        size++;
                        continue;
                    } else {
                        // frameLength counts the whole frame: for a length byte of 2 it is 6, so
                        // the byte at index 5 must be 0xF0. The largest, 127, gives 131 bytes,
                        // inside the 1024-byte buffer.
                        frame.frameLength = b + 4;
                    }
                }
                frameBuffer.data[frame.position++] = b;
                if (frame.position == frame.frameLength) {

                    // check frame
                    if (frameBuffer.data[frame.position - 1] == (byte) 0xF0) {
                        // Copies the frame out of frameBuffer, which is reused for the next frame.
                        byte[] vcData = new byte[frame.frameLength];

                        System.arraycopy(frameBuffer.data, 0, vcData, 0, frame.frameLength);

                        try {
                            // Each complete frame is one datagram to
                            // GlobalVariable.UDP_SOCKET_PORT on the local host; a send failure is
                            // printed and the frame is lost.
                            sendChannel.send(ByteBuffer.wrap(vcData, 0, vcData.length), new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_PORT));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        frame.position = 0;
                        frame.active = 0;

                    } else {
                        // invalid frame end: rescan the bytes after the start marker
                        byte[] temp = new byte[size + frame.frameLength - 1];

                        // Bytes 1 onward of the rejected frame are placed before the unread input,
                        // so a 'U' inside them can start a new frame; e.g. 'U' 02 41 55 07 33
                        // becomes 02 41 55 07 33 plus the rest, rescanned from 02.
                        System.arraycopy(frameBuffer.data, 1, temp, 0, frame.frameLength - 1);
                        System.arraycopy(data, index, temp, frame.frameLength - 1, size);

                        data = temp;
                        index = 0;
                        // The rebuilt array is now the whole input, so index and size restart from
                        // it.
                        size = size + frame.frameLength - 1;
                        frame.position = 0;
                        frame.active = 0;
                    }
                }
            } else {
                startFrame(b);
            }
        } //end of while
    }

    /**
     * Begins a frame only on 'U' (0x55); any other byte outside a frame is ignored.
     */
    private void startFrame(byte val) {
        if (val == 'U') {
            frameBuffer.data[0] = val;
            frameBuffer.state.position = 1;
            frameBuffer.state.active = 1;
        }
    }

    /**
     * Until a header is ready each byte goes to feedArlinkByte; after that the next bodyLength
     * bytes are collected in rxBuffer.data. A short frame is dispatched only when its body
     * checksum matches; a long frame's body is relayed to UDP port 7078.
     */
    private void parseArlinkStream(byte[] data, int len) {

        ParseState parse = rxBuffer.parser;
        int pos = 0;

        while (len > 0) {
            byte b = data[pos++];
            len--;

            if (parse.ready == 1) {
                // A zero or oversized length is only seen on the first byte after the header; that
                // byte is discarded and header search resumes with the following byte.
                if (parse.bodyLength > MAX_PAYLOAD || parse.bodyLength == 0) {
                    parse.bodyPos = 0;
                    parse.pending = 0;
                    parse.ready = 0;

                    continue;
                }

                rxBuffer.data[parse.bodyPos++] = b;

                if (parse.bodyPos == parse.bodyLength) {
                    if (parse.headerType == FRAME_TYPE_SHORT) {
                        int checksum = 0;
                        int signByte;
                        // 16-bit sum of the body bytes as unsigned values, e.g. body 10 20 gives
                        // 0x0030, to compare with header bytes 8 and 9 read little-endian.
                        for (int i = 0; i < parse.bodyLength; i++) {

                            signByte = 0;

                            signByte = rxBuffer.data[i] & 0xFF;
                            checksum += signByte;  // keep the results in int
                            checksum &= 0xffff; // then cut the results from int to short
                        }

                        if (checksum == parse.expectedChecksum) {
                            // Rebuilds the packet as the 10-byte header followed by the body, the
                            // layout dispatchCommand indexes into.
                            byte[] cmdPacket = new byte[parse.bodyLength + CHECKSUM_HEADER_SIZE];
                            // header still holds the 10 bytes just parsed, because feedArlinkByte
                            // reset only headerCount and is not called while the body is
                            // collected.
                            System.arraycopy(rxBuffer.parser.header, 0, cmdPacket, 0, CHECKSUM_HEADER_SIZE);
                            System.arraycopy(rxBuffer.data, 0, cmdPacket, CHECKSUM_HEADER_SIZE, parse.bodyLength);

                            dispatchCommand(cmdPacket, cmdPacket.length);
                        }
                    } else if (parse.headerType == FRAME_TYPE_LONG) {

                        // Long bodies are dropped while relayChannel is still null.
                        if (relayChannel != null) {
                            try {

                                // Bodies over 4096 bytes go out as several datagrams, e.g. 10000
                                // bytes as 4096, 4096 and 1808, advancing by the count each send
                                // reports.
                                if (parse.bodyLength > 4096) {

                                    int sendTotel = parse.bodyLength;
                                    int offSet = 0;

                                    while (sendTotel > 0) {

                                        if (sendTotel > 4096) {
                                            int sendByte = relayChannel.send(ByteBuffer.wrap(rxBuffer.data, offSet, 4096), new InetSocketAddress(InetAddress.getLocalHost(), 7078));
                                            offSet += sendByte;
                                            sendTotel -= sendByte;
                                        } else {
                                            relayChannel.send(ByteBuffer.wrap(rxBuffer.data, offSet, sendTotel), new InetSocketAddress(InetAddress.getLocalHost(), 7078));
                                            sendTotel = 0;
                                        }
                                    }

                                } else {
                                    // Bodies up to 4096 bytes go out as a single datagram.
                                    relayChannel.send(ByteBuffer.wrap(rxBuffer.data, 0, parse.bodyLength), new InetSocketAddress(InetAddress.getLocalHost(), 7078));
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Clears the body state so the next byte restarts header search; stage and
                    // headerCount were already reset by feedArlinkByte when the header became
                    // ready.
                    parse.bodyPos = 0;
                    parse.pending = 0;
                    parse.ready = 0;
                }
            } else {
                feedArlinkByte(b);
            }
        } //end of while (len > 0)
    }

    /**
     * close USB stream when remove the USB device
     */
    public void closeAccessory() {
        Log.e(TAG, "Detecting the usb remove ");

        // A second call, for example from connectRunnable after this method interrupted it,
        // returns here because accessory is already null.
        if (accessory == null) {

            return;
        }

        RonLog2File.getSingle().saveData("closeAccessory");
        // Setting state first makes every worker loop stop at its next check and makes the timer
        // tasks and send methods stop queuing.
        this.state = STATE_CLOSED;

        if (ctrlTimer != null) {

            ctrlTimer.cancel();
            ctrlTimer = null;
        }

        if (statusTimer != null) {

            statusTimer.cancel();
            statusTimer = null;
        }

        // The interrupt wakes parseRunnable from its sleep, and since its try encloses the loop
        // the thread ends.
        if (parseThread != null && parseThread.isAlive()) {

            parseThread.interrupt();
            parseThread = null;
        }

        this.accessory = null;
        // Posts the disconnect event; EventHandler handles it later on its own Looper thread.
        this.eventHandler.obtainMessage(100).sendToTarget();

        if (accessoryOutput != null) {

            try {
                accessoryOutput.flush();
                accessoryOutput.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                accessoryOutput.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // The ready flags drop with the streams, so the read and write checks fail from here
            // on.
            outputReady = false;
            accessoryOutput = null;
        }

        if (accessoryInput != null) {

            try {
                accessoryInput.reset();
                accessoryInput.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                accessoryInput.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            inputReady = false;
            accessoryInput = null;
        }

        // connectThread, if waiting in outgoingQueue.poll, gets InterruptedException and leaves
        // its loop.
        if (connectThread != null) {

            connectThread.interrupt();
            connectThread = null;
        }

        if (workerThread != null && workerThread.isAlive()) {

            workerThread.interrupt();
            workerThread = null;
        }

        // relay is stopped but not nulled; EventHandler replaces it on the next connect.
        if (relay != null) {
            relay.stop();
        }

        try {
            if (logStream != null) {
                logStream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        logStream = null;

        // The ParcelFileDescriptor from openAccessory is closed after both streams.
        if (mParcelFileDescriptor != null) {
            try {
                mParcelFileDescriptor.close();
                RonLog2File.getSingle().saveData("关闭==mParcelFileDescriptor");
            } catch (IOException ex) {
                ex.printStackTrace();

                RonLog2File.getSingle().saveData("关闭==mParcelFileDescriptor==" + ex.toString());
            }
            mParcelFileDescriptor = null;
        }

        System.gc();

        accessory = null;
    }

    /**
     * Acts on a short packet (10-byte header, then body) from parseArlinkStream; exceptions end
     * the call silently in the empty catch.
     */
    private void dispatchCommand(byte[] data, int size) {

        try {
            if (state == STATE_OPEN) {

                if (size < CHECKSUM_HEADER_SIZE) {
                    return;
                }

                // Command id is little-endian in bytes 2 and 3: bytes 82 00 give 0x0082.
                int cmd = (data[3] & 0xff) << 8;
                cmd += (data[2] & 0xff);

                switch (cmd) {

                    // 0x0082 is the id startSlowPolling queues each second: body bytes 0 to 8
                    // (packet bytes 10 to 18) are stored in GlobalVariable, the quality and energy
                    // values as unsigned.
                    case 0x0082: // ground-end link status
                        GlobalVariable.arlink_dataValid = data[10];
                        GlobalVariable.arlink_linkStatus = data[11];
                        GlobalVariable.arlink_imgStatus = data[12];

                        //Signal
                        GlobalVariable.arlink_grdSignalQuality = data[13] & 0xff;
                        GlobalVariable.arlink_skySignalQuality = data[14] & 0xff;

                        //Signal Strength
                        GlobalVariable.arlink_grdAEnergy = data[15] & 0xff;
                        GlobalVariable.arlink_grdBEnergy = data[16] & 0xff;
                        GlobalVariable.arlink_skyAEnergy = data[17] & 0xff;
                        GlobalVariable.arlink_skyBEnergy = data[18] & 0xff;
                        break;

                    // Same pattern with body bytes 0 to 5.
                    case 0x0083: // sky-end link status

                        GlobalVariable.arlink_dh_dataValid = data[10];
                        GlobalVariable.arlink_dh_linkStatus = data[11];
                        GlobalVariable.arlink_dh_imgStatus = data[12];

                        //Signal
                        GlobalVariable.arlink_dh_skySignalQuality = data[13] & 0xff;

                        //Signal Strength
                        GlobalVariable.arlink_dh_skyAEnergy = data[14] & 0xff;
                        GlobalVariable.arlink_dh_skyBEnergy = data[15] & 0xff;

                        break;

                    // 0x0085, the id startFastPolling queues every 100 ms, and 0x0087 share this
                    // path: their payload is fed into forwardFrames.
                    case 0x0085:

                    case 0x0087:

                        if (size > CHECKSUM_HEADER_SIZE) {
                            // Rechecks the short magic FF 5A before trusting the length field.
                            if (data[0] != (byte) 0xff || data[1] != (byte) 0x5a) {

                                RonLog2File.getSingle().saveData("校验数据失败===张三的数据");

                                break;
                            }

                            // dataLength is the little-endian length from bytes 6 and 7 and must
                            // be positive and below size; for a packet from parseArlinkStream it
                            // equals the body length.
                            int dataLength = ((data[7] & 0xff) << 8) + (data[6] & 0xff);
                            if (dataLength > 0 && dataLength < size) {
                                byte[] realData = new byte[dataLength];

                                System.arraycopy(data, CHECKSUM_HEADER_SIZE, realData, 0, dataLength);

                                forwardFrames(realData, realData.length);
                            }
                        }

                        break;
                }
            } else {
                // Packets arriving while closed are dropped after a 10 ms pause.
                Thread.sleep(10);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Header state machine. SEARCH keeps a sliding window of bytes that still match the long magic
     * FF A5 5A FF, or for the first two bytes the short magic FF 5A. A byte that breaks both drops
     * the oldest bytes of the window until it is empty or starts the long magic. HEADER collects
     * the rest of the fixed header and reads the body length, and LENGTH collects the two checksum
     * bytes. Returns 1 when a header becomes ready.
     */
    private int feedArlinkByte(byte b) {
        // ret is 1 only on the byte that completes a valid header; parseArlinkStream tests
        // parse.ready instead.
        int ret = 0;

        switch (rxBuffer.parser.stage) {
            case STATE_SEARCH:

                // Keeps the write below within the 16-byte header array by restarting the window.
                if (rxBuffer.parser.headerCount >= LONG_MAGIC.length) {
                    Log.e(TAG, "ERROR in ArlinkRxProtocolHEADER !!!!!");

                    rxBuffer.parser.headerCount = 0;
                }

                rxBuffer.parser.header[rxBuffer.parser.headerCount++] = b;

                boolean search = false;

                // Example: FF A5 keeps matching the long magic; FF 5A fails it but matches the
                // short one at count 2.
                search = matchesPrefix(rxBuffer.parser.header, LONG_MAGIC, rxBuffer.parser.headerCount);

                if (!search && rxBuffer.parser.headerCount <= SHORT_MAGIC.length) {
                    search = matchesPrefix(rxBuffer.parser.header, SHORT_MAGIC, rxBuffer.parser.headerCount);
                }

                if (!search) {

                    // Dropping until the window starts the long magic again lets a short magic
                    // that follows be seen at count 2.
                    do {
                        // Shifts the window left by one. Example: window FF FF fails both magics,
                        // shifts to FF, which matches the long prefix, so that FF can still start
                        // a frame.
                        for (int i = 1; i < rxBuffer.parser.headerCount; i++) {
                            rxBuffer.parser.header[i - 1] = rxBuffer.parser.header[i];
                        }

                        rxBuffer.parser.headerCount--;
                    } while (rxBuffer.parser.headerCount > 0 && !matchesPrefix(rxBuffer.parser.header, LONG_MAGIC, rxBuffer.parser.headerCount));

                    break;
                }

                // A full long magic switches to header collection; the short magic counts only at
                // exactly two bytes.
                if (rxBuffer.parser.headerCount == LONG_MAGIC.length && matchesPrefix(rxBuffer.parser.header, LONG_MAGIC, rxBuffer.parser.headerCount)) {
                    rxBuffer.parser.stage = STATE_HEADER;
                    rxBuffer.parser.flags = 0x00;

                    rxBuffer.parser.headerType = FRAME_TYPE_LONG;
                } else if (rxBuffer.parser.headerCount == SHORT_MAGIC.length && matchesPrefix(rxBuffer.parser.header, SHORT_MAGIC, rxBuffer.parser.headerCount)) {
                    rxBuffer.parser.stage = STATE_HEADER;
                    rxBuffer.parser.flags = 0x00;

                    rxBuffer.parser.headerType = FRAME_TYPE_SHORT;
                }
                break;

            case STATE_HEADER:
                // The magic bytes stay at the front of header, so the indexes below count from the
                // start of the frame.
                rxBuffer.parser.header[rxBuffer.parser.headerCount++] = b;

                if (rxBuffer.parser.headerType == FRAME_TYPE_SHORT) {

                    if (rxBuffer.parser.headerCount == SHORT_HEADER_SIZE) {
                        rxBuffer.parser.stage = STATE_LENGTH;
                        // At 8 bytes the short header is complete: body length from bytes 6 and 7,
                        // e.g. 2C 01 gives 300.
                        rxBuffer.parser.bodyLength = (rxBuffer.parser.header[rxBuffer.parser.headerCount - 1] & 0xff) << 8;
                        rxBuffer.parser.bodyLength = rxBuffer.parser.bodyLength + (rxBuffer.parser.header[rxBuffer.parser.headerCount - 2] & 0xff);

                        int length = rxBuffer.parser.bodyLength;
                        int type = rxBuffer.parser.header[rxBuffer.parser.headerCount - 3] & 0xff;
                        int id = rxBuffer.parser.header[rxBuffer.parser.headerCount - 4] & 0xff;

                        // Rejects short headers with length above 600 or parameter byte 4 or 5
                        // above 1. The window is cleared, so bytes already taken are not
                        // rescanned.
                        if (!(length <= 600 && type <= 1 && id <= 1)) {
                            rxBuffer.parser.stage = STATE_SEARCH;
                            rxBuffer.parser.headerCount = 0;
                        }
                    }

                } else if (rxBuffer.parser.headerType == FRAME_TYPE_LONG) {

                    // At 14 bytes the long header is complete and its length comes from bytes 12
                    // and 13.
                    if (rxBuffer.parser.headerCount == LONG_HEADER_SIZE) {
                        rxBuffer.parser.stage = STATE_LENGTH;
                        rxBuffer.parser.bodyLength = (rxBuffer.parser.header[rxBuffer.parser.headerCount - 1] & 0xff) << 8;
                        rxBuffer.parser.bodyLength = rxBuffer.parser.bodyLength + (rxBuffer.parser.header[rxBuffer.parser.headerCount - 2] & 0xff);
                    }

                } else {
                    Log.e(TAG, "ERROR in ArlinkRxProtocolDataLen !!!!!");
                }

                break;

            case STATE_LENGTH:
                rxBuffer.parser.header[rxBuffer.parser.headerCount++] = b;

                if (rxBuffer.parser.headerType == FRAME_TYPE_SHORT) {

                    // Short frame: the 10th byte completes the header, with the checksum
                    // little-endian in bytes 8 and 9; ready makes parseArlinkStream collect the
                    // body, and search restarts after it.
                    if (rxBuffer.parser.headerCount == CHECKSUM_HEADER_SIZE) {
                        rxBuffer.parser.expectedChecksum = (rxBuffer.parser.header[rxBuffer.parser.headerCount - 1] & 0xff) << 8;
                        rxBuffer.parser.expectedChecksum += (rxBuffer.parser.header[rxBuffer.parser.headerCount - 2] & 0xff);

                        ret = 1;

                        rxBuffer.parser.ready = 1;
                        rxBuffer.parser.bodyPos = 0;
                        rxBuffer.parser.stage = STATE_SEARCH;
                        rxBuffer.parser.headerCount = 0;
                    }

                } else if (rxBuffer.parser.headerType == FRAME_TYPE_LONG) {

                    // Long frame: bytes 14 and 15 hold the little-endian checksum of header bytes
                    // 0 to 13.
                    if (rxBuffer.parser.headerCount == LONG_HEADER_SIZE + 2) {
                        rxBuffer.parser.expectedChecksum = (rxBuffer.parser.header[rxBuffer.parser.headerCount - 1] & 0xff) << 8;
                        rxBuffer.parser.expectedChecksum += (rxBuffer.parser.header[rxBuffer.parser.headerCount - 2] & 0xff);


                        //Checksum verification
                        int checksum = 0;
                        // header.length - 2 is 14, so the sum covers the magic and all fixed
                        // fields but not the checksum bytes.
                        for (int i = 0; i < rxBuffer.parser.header.length - 2; i++) {

                            int curByte = rxBuffer.parser.header[i] & 0xFF;

                            checksum += curByte;
                            checksum &= 0xFFFF;
                        }

                        // On a mismatch no body is collected and the bytes that follow are
                        // searched for a new magic.
                        if (checksum == rxBuffer.parser.expectedChecksum) {
                            ret = 1;

                            rxBuffer.parser.ready = 1;
                            rxBuffer.parser.bodyPos = 0;

                        } else {
                            Log.e(TAG, "ERROR in ArlinkRxProtocolCheckSum 0 !!!!!");
                        }

                        rxBuffer.parser.stage = STATE_SEARCH;
                        rxBuffer.parser.headerCount = 0;
                    }

                } else {
                    Log.e(TAG, "ERROR in ArlinkRxProtocolCheckSum !!!!!");
                }
                break;

            // Any unknown stage resets the parser to search.
            default:
                rxBuffer.parser.stage = STATE_SEARCH;
                rxBuffer.parser.headerCount = 0;
                break;
        }

        return ret;
    }

    /**
     * Queues a 0x0085 request every 100 ms, first after 14 ms; ticks while not open queue nothing.
     */
    private void startFastPolling() {
        ctrlTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                int cmd = 0x0085;

                byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, null, 0);
                try {
                    if (STATE_OPEN == state) {
                        synchronized (sendLock) {
                            outgoingQueue.offer(data);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        ctrlTimer.schedule(task, 14, 100);
    }

    /**
     * Queues a 0x0082 request every second on the same terms; dispatchCommand decodes incoming
     * 0x0082 packets into GlobalVariable.
     */
    private void startSlowPolling() {
        statusTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                int cmd = 0x0082;

                byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, null, 0);
                try {
                    if (STATE_OPEN == state) {
                        synchronized (sendLock) {
                            outgoingQueue.offer(data);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        statusTimer.schedule(task, 14, 1000);
    }

    /**
     * length is the payload size, so exactly length bytes of data are copied and the packet is
     * length + 10 bytes long. Nothing is queued unless the engine is open.
     */
    public void sendData(final byte[] data, final int length) {

        // Command 0x0084 with parameters 1 and 0.
        byte[] cmdPacket = buildPacket(0x0084, (byte) 1, (byte) 0, data, length);
        try {
            if (STATE_OPEN == state) {
                synchronized (sendLock) {

                    // Pads the packet with zeros to a multiple of 4: a 5-byte payload gives 15
                    // bytes, padded to 16; a 2-byte payload gives 12 and is sent as is. The length
                    // field still states the payload size.
                    if (cmdPacket.length % 4 != 0) {

                        int lenWithPadding = cmdPacket.length + (4 - cmdPacket.length % 4);
                        byte[] dataWithPadding = new byte[lenWithPadding];

                        Arrays.fill(dataWithPadding, (byte) 0x00);
                        System.arraycopy(cmdPacket, 0, dataWithPadding, 0, cmdPacket.length);

                        outgoingQueue.offer(dataWithPadding);
                    } else {

                        outgoingQueue.offer(cmdPacket);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats the first maxSize bytes as uppercase two-digit hex, each followed by a space, e.g.
     * 0A FF gives "0A FF "; maxSize must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int maxSize) {

        StringBuilder decHex = new StringBuilder();
        String temp;
        for (int i = 0; i < maxSize; i++) {
            temp = Integer.toHexString(0xff & bytes[i]);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            decHex.append(temp.toUpperCase()).append(" ");
        }
        return decHex.toString();
    }

    /**
     * Builds a short packet: FF 5A, cmd little-endian, param1, param2, payloadSize little-endian,
     * 16-bit payload checksum little-endian, then the payload; its length is payloadSize + 10.
     */
    final byte[] buildPacket( int cmd, byte param1, byte param2, byte[] payload, int payloadSize ){

        byte[] cmdBuffer = new byte[payloadSize + 10];
        int i;
        int checksum = 0;
        cmdBuffer[0] = (byte)0xFF;
        cmdBuffer[1] = (byte)0x5A;

        cmdBuffer[2] = (byte)(cmd & 0xFF);
        cmdBuffer[3] = (byte)((cmd>>8) & 0xFF);

        cmdBuffer[4] = param1;
        cmdBuffer[5] = param2;

        // Only the low 16 bits of payloadSize go in the header: 70000 is written as 4464 (0x1170).
        cmdBuffer[6] = (byte)(payloadSize & 0xFF);
        cmdBuffer[7] = (byte)((payloadSize>>8) & 0xFF);

        // A null payload with a nonzero size still yields a packet of that size with a zero body
        // and zero checksum.
        if( payload == null || payloadSize == 0 ){
            cmdBuffer[8] = cmdBuffer[9] = 0x00;
        }else{

            // payload must hold at least payloadSize bytes. Example: payload 01 02 sums to 3,
            // stored as 03 00.
            for( i=0; i<payloadSize; i++ ){                         /*计算校验和*/
                checksum += payload[i] & 0xFF;
                cmdBuffer[10 + i] = payload[i];
            }

            checksum = checksum & 0xFFFF;

            cmdBuffer[8] = (byte)(checksum & 0xFF);
            cmdBuffer[9] = (byte)((checksum>>8) & 0xFF);
        }

        return cmdBuffer;
    }

    /**
     * True when the first len bytes of data equal those of prefix; len 0 gives true, and len must
     * not exceed either array's length.
     */
    private boolean matchesPrefix(byte[] data, byte[] prefix, int len) {
        int i;
        for (i = 0; i < len && data[i] == prefix[i]; i++)
            ;
        if (i == len)
            return true;
        return false;
    }

    /**
     * Checks a short packet: magic FF 5A, a declared payload that fits in len - 10 bytes, and a
     * matching checksum. Trailing bytes beyond the payload are allowed, so a packet from sendData
     * padded from 15 to 16 bytes still passes.
     */
    private boolean isValidCommand(byte[] data, int len) {

        int checksum = 0;
        int i;
        int payloadLength;
        Log.e(TAG, "Check is Ctrl Data Command !");

        if (len < 10) {
            return false;
        }

        if (data[0] == (byte) 0xFF && data[1] == (byte) 0x5A ) {

            payloadLength = ((data[7] & 0xFF) << 8) + (data[6] & 0xFF);

            if (payloadLength <= (len - 10)) {
                for (i = 0; i < payloadLength; i++) {
                    checksum += data[10 + i] & 0xFF;
                    checksum &= 0xFFFF;
                }

                // Compares the low and high checksum bytes with bytes 8 and 9 as buildPacket
                // stores them.
                if (((byte) (checksum & 0xFF) == data[8]) && ((byte) ((checksum >> 8) & 0xFF) == data[9])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts only 0 or 1, returning -1 otherwise; sends command 0x0022 with a one-byte payload
     * and returns 0 whether or not the engine was open to queue it.
     */
    public int setMode(int value) {
        int result = -1;
        int cmd = 0x0022;
        byte[] payload = new byte[8];
        Arrays.fill(payload, (byte) 0x00);

        if (value == 0) {
            payload[0] = (byte) 0x00;
        } else if (value == 1) {
            payload[0] = (byte) 0x01;
        } else {
            return result;
        }

        // Only payload[0] is copied, as the size argument is 1.
        byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, payload, 1);
        try {
            if (STATE_OPEN == state) {
                outgoingQueue.offer(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }
    /**
     * Sends command 0x0067 with the first 7 bytes of GlobalVariable.matchID; returns -1 if it is
     * null, else 0 even when nothing is queued.
     */
    public int sendMatchId() {
        int result = -1;
        int cmd = 0x0067;

        if(GlobalVariable.matchID == null){
            Log.e(TAG, "matchID is NULL!");
            return result;
        }

        // matchID must hold at least 7 bytes, because buildPacket reads them outside the try.
        byte[] data = buildPacket( cmd, (byte)1, (byte)0, GlobalVariable.matchID, 7 );

        try{
            if( STATE_OPEN == state ){
                outgoingQueue.offer( data );
            }
        }catch( Exception ex ){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Queues command 0x0000 with no payload while open; always returns 0.
     */
    public int sendPing() {
        int result = 0;
        int cmd = 0x0000;
        byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, null, 0);
        try {
            if (STATE_OPEN == state) {
                outgoingQueue.offer(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Queues command 0x0019 with no payload while open; always returns 0.
     */
    public int requestStatus() {
        int result = 0;
        int cmd = 0x0019;
        byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, null, 0);
        try {
            if (STATE_OPEN == state) {
                outgoingQueue.offer(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Queues command 0x006F with the one-byte payload 02 while open; always returns 0.
     */
    public int setLinkMode2() {
        int result = -1;
        int cmd = 0x006F;
        byte[] payload = new byte[1];
        payload[0] = 0x02;
        byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, payload, 1);
        try {
            if (STATE_OPEN == state) {
                outgoingQueue.offer(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * As setLinkMode2 but with payload byte 00.
     */
    public int setLinkMode0() {
        int result = -1;
        int cmd = 0x006F;
        byte[] payload = new byte[1];
        payload[0] = 0x00;
        byte[] data = buildPacket(cmd, (byte) 1, (byte) 0, payload, 1);
        try {
            if (STATE_OPEN == state) {
                outgoingQueue.offer(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Runs FileSendRunnable on a new thread, so its checks and toasts happen off the caller's
     * thread.
     */
    public void startTestFileSend() {

        new Thread(new FileSendRunnable(this)).start();
    }

    /**
     * Writes straight to the accessory from the caller's thread instead of through outgoingQueue,
     * without checking state. length is used as the payload size. Returns false when the stream
     * is null or the write throws.
     */
    public boolean sendUsbData(byte[] data,int length ){

            // Command 0x0090, giving a packet of length + 12 bytes.
            byte[] fullData = buildPacketLong( 0x0090, (byte)1, (byte)0, data, length);

        try{
                if (accessoryOutput == null) {
                    return false;
                }
                accessoryOutput.write( fullData );
                accessoryOutput.flush();

                return true;

            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
    }


    /**
     * Same header and checksum as buildPacket, but the buffer has two more bytes after the payload
     * that are never written and stay zero.
     */
    private byte[] buildPacketLong( int cmd, byte param1, byte param2, byte[] payload, int payloadSize ){

        byte[] cmdBuffer = new byte[payloadSize + 12];
        int i;
        int checksum = 0;
        cmdBuffer[0] = (byte)0xFF;
        cmdBuffer[1] = (byte)0x5A;

        cmdBuffer[2] = (byte)(cmd & 0xFF);
        cmdBuffer[3] = (byte)((cmd>>8) & 0xFF);

        cmdBuffer[4] = param1;
        cmdBuffer[5] = param2;

        cmdBuffer[6] = (byte)(payloadSize & 0xFF);
        cmdBuffer[7] = (byte)((payloadSize>>8) & 0xFF);

        if( payload == null || payloadSize == 0 ){
            cmdBuffer[8] = cmdBuffer[9] = 0x00;
        }else{

            for( i=0; i<payloadSize; i++ ){                         /*计算校验和*/
                checksum += payload[i] & 0xFF;
                cmdBuffer[10 + i] = payload[i];
            }

            checksum = checksum & 0xFFFF;

            cmdBuffer[8] = (byte)(checksum & 0xFF);
            cmdBuffer[9] = (byte)((checksum>>8) & 0xFF);
        }

        return cmdBuffer;
    }

    /**
     * Fixed-size circular byte buffer; readPos and writePos alone are equal both when empty and
     * when full, so the empty and full flags tell those cases apart.
     */
    class RingBuffer {

        /**
         * 409600 bytes, i.e. 20 full reads of readBuffer.
         */
        private int CAPACITY = 409600;
        private byte[] data;
        private int readPos;
        private int writePos;

        private boolean empty;
        private boolean full;

        public RingBuffer() {
            this.data = new byte[CAPACITY];
            this.readPos = 0;
            this.writePos = 0;

            this.empty = true;
            this.full = false;
        }

        /**
         * Copies up to size bytes into container and returns the count; when size is not less than
         * what is held, it takes everything and marks the buffer empty.
         */
        public int read(byte[] container, int size) {

            synchronized (bufferLock) {
                int readCnt = 0;
                int availble = available();
                if (size < 1 || this.empty) {
                    return 0;
                }

                if (availble > size) {
                    readCnt = size;
                    this.empty = false;
                } else {
                    readCnt = availble;
                    this.empty = true;
                }

                if (this.full) {
                    this.full = false;
                }

                // writePos above readPos means the data is one contiguous run.
                if (writePos > readPos) {
                    System.arraycopy(data, readPos, container, 0, readCnt);
                    readPos = readPos + readCnt;
                } else {
                    // Otherwise the data may wrap: e.g. readPos 409000 and writePos 500 hold 1100
                    // bytes; a read of 2048 copies 600 from the end and 500 from the start, and
                    // readPos becomes 500.
                    if (readCnt > (CAPACITY - readPos)) {
                        System.arraycopy(data, readPos, container, 0, (CAPACITY - readPos));
                        System.arraycopy(data, 0, container, CAPACITY - readPos, readCnt - (CAPACITY - readPos));
                    } else {
                        System.arraycopy(data, readPos, container, 0, readCnt);
                    }

                    readPos = (readPos + readCnt) >= CAPACITY ? readPos + readCnt - CAPACITY : readPos + readCnt;
                }
                return readCnt;
            }
        }

        /**
         * Stores up to size bytes and returns the count; if the free space is not larger than size
         * it stores only what fits and marks the buffer full. Writing while full stores nothing
         * and returns 0.
         */
        public int write(byte[] container, int size) {
            synchronized (bufferLock) {
                int writeCnt = 0;
                int availble = available();

                if (size < 1 || this.full) {
                    full = true;
                    return 0;
                }

                if ((CAPACITY - availble) > size) {
                    writeCnt = size;
                    this.full = false;
                } else {
                    writeCnt = CAPACITY - availble;
                    this.full = true;
                }

                if (this.empty) {
                    this.empty = false;
                }

                // Example: writePos 409500, readPos 1000, 300 bytes: 100 go to the end, 200 to the
                // start, and writePos becomes 200.
                if (writePos >= readPos) {
                    if ((CAPACITY - writePos) >= writeCnt) {
                        System.arraycopy(container, 0, data, writePos, writeCnt);
                        writePos = (writePos + writeCnt) >= CAPACITY ? 0 : writePos + writeCnt;
                    } else {
                        System.arraycopy(container, 0, data, writePos, CAPACITY - writePos);
                        System.arraycopy(container, CAPACITY - writePos, data, 0, writeCnt - (CAPACITY - writePos));
                        writePos = writePos + writeCnt - CAPACITY;
                    }
                } else {
                    // writePos below readPos: the free space is one run between them, so a single
                    // copy is enough.
                    System.arraycopy(container, 0, data, writePos, writeCnt);
                    writePos = (writePos + writeCnt) >= CAPACITY ? writePos + writeCnt - CAPACITY : writePos + writeCnt;
                }

                return writeCnt;
            }
        }

        /**
         * Bytes held, decided by the flags first and then the positions, e.g. readPos 1000 and
         * writePos 3000 give 2000.
         */
        public int available() {
            if (this.empty) {
                return 0;
            }
            if (this.full) {
                return CAPACITY;
            }

            if (writePos >= readPos) {
                return writePos - readPos;
            } else {
                return CAPACITY - (readPos - writePos);
            }
        }
    }

    /**
     * Holds one 'U' frame being assembled by forwardFrames; 1024 bytes exceeds the 131-byte
     * largest frame.
     */
    class FrameBuffer {
        FrameState state;
        byte[] data;

        FrameBuffer() {
            state = new FrameState();
            data = new byte[0x00000400];
        }
    }

    /**
     * Holds the parser state and the body being collected; data is 2 << 16 = 131072 bytes, larger
     * than any body that passes MAX_PAYLOAD.
     */
    class RxBuffer {
        ParseState parser;
        byte[] data;

        RxBuffer() {
            parser = new ParseState();
            data = new byte[2 << 16];
        }

        private boolean prefixMatches(byte[] data, byte[] prefix, int len) {
            int i;
            for (i = 0; i < len && data[i] == prefix[i]; i++)
                ;
            if (i == len)
                return true;
            return false;
        }
    }

    /**
     * Progress of the current 'U' frame: active is 1 while inside a frame, position counts bytes
     * stored, frameLength is the expected total.
     */
    class FrameState {
        int active;
        int sequence;
        int retries;
        int frameLength;
        int position;

        FrameState() {
            active = 0;
            sequence = 0;
            retries = 0;
            frameLength = 0;
            position = 0;
        }
    }

    /**
     * stage is one of STATE_SEARCH, STATE_HEADER or STATE_LENGTH and headerCount the number of
     * bytes in header; ready is 1 while a body is being collected, with bodyPos the bytes stored
     * so far out of bodyLength.
     */
    class ParseState {
        int ready;
        int pending;
        int flags;
        int headerCount;
        int stage;
        byte[] header;
        int headerType;
        int bodyLength;
        int bodyPos;
        int expectedChecksum;

        ParseState() {
            ready = 0;
            pending = 0;
            flags = 0;
            headerCount = 0;
            stage = STATE_SEARCH;
            // 16 bytes: the long header of 14 plus its two checksum bytes.
            header = new byte[16];
            headerType = FRAME_TYPE_SHORT;
            bodyLength = 0;
            bodyPos = 0;
            expectedChecksum = 0;
        }
    }

    /**
     * Runs on the Looper it was bound to; GlobalVariable.RC_usb_hadConn is set to 1 after connect
     * and 0 after disconnect.
     */
    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.what) {
                    case 100:
                        GlobalVariable.RC_usb_hadConn = 0;

                        usbListener.closeUsbModel();
                        // The toast appears only when UavStaticVar.isOpenTextEnvironment is set.
                        if (UavStaticVar.isOpenTextEnvironment) {
                            Toast disconnectedToast = Toast.makeText(context, "Accessory USB 断开连接！", Toast.LENGTH_SHORT);
                            disconnectedToast.setGravity(Gravity.BOTTOM, 0, 0);
                            disconnectedToast.show();
                        }
                        break;

                    case 101:
                        GlobalVariable.RC_usb_hadConn = 1;

                        usbListener.openUsbModel();
                        if (UavStaticVar.isOpenTextEnvironment) {
                            Toast connectedToast = Toast.makeText(context, "Accessory USB 已连接！", Toast.LENGTH_SHORT);
                            connectedToast.setGravity(Gravity.BOTTOM, 0, 0);
                            connectedToast.show();
                        }

                        try {
                            // A new UsbSelectorServer is made for each connection and given this
                            // engine.
                            relay = new UsbSelectorServer(UsbAccessoryEngine.this);
                        } catch (UnknownHostException ex) {
                            ex.printStackTrace();
                        }
                        break;

                    case 102:
                        // Shows msg.arg1 in the toast text.
                        Toast sizeErrorToast = Toast.makeText(context, "接收数据大小错误！" + msg.arg1, Toast.LENGTH_SHORT);
                        sizeErrorToast.setGravity(Gravity.BOTTOM, 0, 0);
                        sizeErrorToast.show();
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
