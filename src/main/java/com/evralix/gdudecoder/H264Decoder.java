/*
 * Receives H.264 packets over UDP and decodes them with a MediaCodec that renders onto a Surface.
 * The socket callback copies each accepted packet into a FrameData and offers it to a bounded
 * queue, which a separate decode thread polls to feed the codec, drain output and hand frames to
 * an optional VideoRecorder. Flags such as keyFrameSeen, paused, codecReady and releaseRequested
 * are shared between the callback, the decode thread and the public methods. initWithSurface must
 * create the codec before any frame is decoded. startReceive and startDecode start the two
 * threads, and requestRelease or stopDecoding make the decode thread release the codec.
 */
package com.evralix.gdudecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.evralix.drone.PlanType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocket.cs.CBUdpSocket;
import com.evralix.library.UdpSocket;
import com.evralix.remotecontrol.util.RonLog;
import com.evralix.remotecontrol.util.RonLog2File;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class H264Decoder {

    /**
     * Filled by udpCallback on the socket's thread and drained by decodeFrame on the decode
     * thread; requestRelease also puts an empty frame here.
     */
    private BlockingQueue<FrameData> frameQueue;
    private MediaCodec.BufferInfo bufferInfo;
    private int inputIndex;
    private int outputIndex;

    private VideoRecorder recorder;

    private Surface surface;

    private boolean skipRender;

    private MediaCodec codec;
    private boolean active;
    private OnDecoderListener listener;
    private byte[] extraData;
    private boolean pendingFlag;
    /**
     * Volatile loop condition of the decode thread; once it is false the loop exits and
     * releaseCodec runs.
     */
    private volatile boolean decoding;
    private boolean initialized;
    private Thread receiveThread;
    private Thread decodeThread;
    /**
     * Set by configureCodec and cleared by requestRelease; the decode thread only feeds frames
     * while it is true.
     */
    private boolean codecReady;
    /**
     * Makes the decode thread run releaseCodec on its next pass, so the codec is released on the
     * thread that uses it.
     */
    private boolean releaseRequested;
    private boolean paused;

    private GduCommunication communication;
    /**
     * Set by the first IDR frame after start, pause or resume; until then non-key frames are
     * dropped both in the callback and in decodeFrame.
     */
    private boolean keyFrameSeen;
    private UdpSocket udpSocket;
    private int frameCounter;

    public H264Decoder(GduCommunication communication) {
        frameQueue = new LinkedBlockingQueue<>(100);
        bufferInfo = new MediaCodec.BufferInfo();
        this.communication = communication;
        frameCounter = 0;

    }

    /**
     * 起动接收线程
     *
     */
    public void startReceive()
    {
        // stopDecoding clears initialized, so receiving can be started again after a stop.
        if(initialized == false)
        {
            initialized = true;
            receiveThread = new Thread(udpStartTask);
            receiveThread.start();
        }
        else
        {
            RonLog.LogE("gdu Decoder init  err::: had init");
        }
    }

    /**
     * 起动解码线程
     */
    public void startDecode()
    {
        // Only one decode thread may run; a second call while decoding only logs.
        if(decoding == false)
        {
            decoding = true;
            decodeThread = new Thread(decodeTask);
            decodeThread.start();
        }
        else
        {
            RonLog.LogE("gdu Decoder begin  err::: isDecoding");
        }
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public boolean hasCodec() {
        return codec != null;
    }

    /**
     * The surface is stored first so configureCodec renders to it; an IOException from creation
     * leaves codec null, so hasCodec stays false.
     */
    public void initWithSurface(final int width,final int height, final byte[] sps, final byte[] pps, Surface surface)
    {
        this.surface = surface;

        if (codec != null) {//已经被创建了
            reconfigure(width,height,sps,pps);
            RonLog.LogE("initSurfaceView had created");
            return;
        }

        try {
            codec = MediaCodec.createDecoderByType("video/avc");
            configureCodec(width,height,sps,pps);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean reconfigure(final int width,final int height, final byte[] sps, final byte[] pps){

        if (codec == null) {
            return false;
        } else {
            // Reconfigures only while the receive thread is still alive and returns false
            // otherwise; stopping first puts the codec back into a state that accepts configure.
            if(receiveThread != null && receiveThread.isAlive())
            {
                codec.stop();
                configureCodec(width,height,sps,pps);
                return true;
            }
            else {
                return false;
            }

        }

    }

    /**
     * Precondition: codec is non-null and surface has been set. The listener sees sps and pps
     * before configuration, and csd-0/csd-1 give the decoder its parameter sets.
     */
    public void configureCodec(int width,int height,byte[] sps, byte[] pps){
        if (listener != null)
            listener.onSpsPpsGot(sps, pps);

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        // One byte per pixel, e.g. 1280x720 allows 921600-byte input buffers.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        codec.configure(format, surface, null, 0);

        codec.start();
        // Starting clears any pending release and sets codecReady, which lets the decode thread
        // begin feeding.
        releaseRequested = false;
        codecReady = true;

    }



    /**
     * A call while a recorder already exists is ignored, so path and name apply only to the first
     * recording.
     */
    public void startRecording(String path, String name) {
        if (recorder == null) {
            recorder = new VideoRecorder();
            recorder.setOutput(path,name);
            recorder.start();
            return;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }

    // mediacodec本身是同步的，所以需要给释放线程发送一个信号，通知它释放mediacodec
    public void requestRelease() {
        // The decode thread sees releaseRequested on its next pass; codecReady stays false until
        // configureCodec runs again.
        codecReady = false;
        releaseRequested = true;
        // 往frameQueue里面放一个空帧，以保证在锁定的情况也能解码线程也能继续执行到删除步骤。
        frameQueue.offer(new FrameData());
    }

    public void setPending(boolean paused) {

        this.pendingFlag = true;
    }


    /**
     * 停止接收和解码
     */
    public void stopDecoding(){
        // The decode loop exits after its current poll or sleep and then releases the codec.
        decoding = false;
        initialized = false;
        if (udpSocket != null){
            udpSocket.stop();
            udpSocket = null;
        }

    }

    /**
     * 当前缓冲区大小,使用debug
     * @return
     */
    public int getReceivedCount(){
        if (udpSocket != null) {
            return udpSocket.getReceiverData();
        }
        return -1;
    }

    public void resume() {
        paused = false;
        // Clearing the queue and keyFrameSeen makes decoding restart at the next IDR frame, since
        // later slices depend on earlier frames.
        frameQueue.clear();
        keyFrameSeen = false;
        if (udpSocket != null) {
            udpSocket.onResume();
        }
    }

    public void pause() {
        // The queue is cleared only when a socket exists; paused, set last, makes the callback
        // drop packets and the decode loop sleep.
        keyFrameSeen = false;
        if (udpSocket != null) {
            udpSocket.onPause();
            frameQueue.clear();
        }
        paused = true;
    }

    /**
     * Tries stop and release up to three times, sleeping 100 ms after each IllegalStateException;
     * if all three fail it releases without stopping and drops the reference.
     */
    private synchronized void releaseCodec() {
        if (codec == null) return;
        for (int i = 0; i < 3; i++) {
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                    // With the flag cleared and codec null, the decode loop sleeps until a new
                    // codec is created.
                    releaseRequested = false;
                    return;
                }
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (codec != null) {
            codec.release();
        }
        codec = null;
    }


    private void decodeFrame() throws InterruptedException, IllegalStateException {
        // Waits up to one second; a timeout, or no codec, goes to the else branch below.
        FrameData frameData = frameQueue.poll(1000, TimeUnit.MILLISECONDS);
        if (frameData != null && codec != null){
            byte[] data = frameData.data;
            // The empty frame queued by requestRelease has null data and ends here, which is how
            // that call unblocks the poll.
            if (data == null) return;
            if (!keyFrameSeen) {
                // The NAL unit type is the low five bits of the byte after the four-byte start
                // code; type 5 is an IDR slice.
                boolean isKeyFrame = (data[4] & 0x1F) == 5;
                if (!isKeyFrame) return;
                else keyFrameSeen = true;
            }

            // Waits at most 50 microseconds; if no input buffer is free the frame is dropped, not
            // retried.
            inputIndex = codec.dequeueInputBuffer(50);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);

                inputBuffer.clear();
                // 把NALs拷贝到inputBuffer中
                inputBuffer.put(data, 0, frameData.length);
                // 开始解码,pts给一个定值
                codec.queueInputBuffer(inputIndex, 0, frameData.length, 10, 0);

                // While recording, the frame goes to the recorder, so its data must stay intact.
                // Read once, since stopRecording may clear the field on another thread.
                VideoRecorder current = recorder;
                if(current != null){
                    current.addFrame(frameData);
                }
                else{
                    // Without a recorder the bytes are no longer needed once copied into the
                    // codec.
                    frameData.data = null;
                    frameData = null;
                }

                // 释放输出的缓冲
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);

                skipRender = false;

                // Renders each ready output buffer to the surface and sleeps 20 ms after each; the
                // first negative status ends the loop.
                while (outputIndex > -1){
                    switch (outputIndex) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            break;
                        default:
                            if (skipRender) {
                                codec.releaseOutputBuffer(outputIndex, false);
                            } else {
                                try {
                                    codec.releaseOutputBuffer(outputIndex, true);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }

                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10);

                    skipRender = false;
                    Thread.sleep(20);
                }

            }
        }
        else
        {
            // With no frames arriving each poll times out after one second, so frameCounter hits
            // 2, 4, 6 and a request is sent about every two seconds while connected.
            frameCounter++;
            // 没有取到帧时，每隔一次轮询主动请求图传画面
            if(frameCounter % 2 == 0 && GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess)
            {
                communication.beginOrPausePreCamera(false, null);
            }

        }
    }


    /**
     * Runs on the receive thread: creates and starts the socket once, after which packets arrive
     * through dataCB; two plan types first set drone type 3.
     */
    private Runnable udpStartTask = new Runnable() {
        @Override
        public void run() {
            if(udpSocket == null) {
                udpSocket = new UdpSocket();
                if (GlobalVariable.planType == PlanType.O2Plan_ByrdT ||
                        GlobalVariable.planType == PlanType.O2Plan_Gek) {
                    udpSocket.droneType((byte) 3);
                }

                udpSocket.start(udpCallback, GlobalVariable.UDP_SOCKET_IMG_PORT);
            }

        }
    };

    /**
     * Each pass releases the codec on request, decodes one frame when ready and not paused, or
     * sleeps 500 ms; a per-frame IllegalStateException is logged and the loop continues, while an
     * interrupt ends it.
     */
    private Runnable decodeTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (decoding) {
                    if (codec != null) {
                        if (releaseRequested) {
                            releaseCodec();
                        } else if (codecReady && !paused) {
                            try {
                                decodeFrame();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Thread.sleep(500);
                        }
                    } else {
                        // Without a codec it calls the file logger and waits for initWithSurface
                        // to create one.
                        RonLog2File.getSingle().saveData("");
                        Thread.sleep(500);
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            releaseCodec();
        }
    };

    private CBUdpSocket udpCallback = new CBUdpSocket() {
        @Override
        public void dataCB(byte[] data,int reallen) {
            if (paused) return;

            if(listener != null)
            {
                // The listener receives every packet that arrives while not paused, before any
                // validation.
                listener.onH264Got(data,reallen);
            }

            // Five bytes are needed to read the NAL type at index 4, and reallen must fit in data
            // for the copy below.
            if (data == null || reallen < 5 || reallen > data.length) return;

            FrameData output = new FrameData();

            // A fresh array of exactly reallen bytes, so the queued frame doesn't share the
            // callback's buffer.
            output.data = new byte[reallen];

            if(data != null)
            {
                System.arraycopy(data, 0, output.data, 0, reallen);
            }

            // Only non-IDR (1) and IDR (5) slices are queued; every other NAL type is dropped
            // here.
            switch (data[4] & 0x1f) {
                case 1:
                    output.isKeyFrame = false;
                    break;
                case 5:
                    output.isKeyFrame = true;
                    break;
                default:
                    return;
            }

            if (!keyFrameSeen) {
                if (output.isKeyFrame) keyFrameSeen = true;
                else return;
            }

            output.length = reallen;
            // offer drops the frame when 100 frames are already queued.
            frameQueue.offer(output);
        }
        @Override
        public void stateChange(byte state) {//UDP连接状态

        }
    };


    /**
     * 清除 active 标志（该标志没有被使用）
     */
    public void deactivate(){
        active = false;
    }

    public void setListener(OnDecoderListener listener) {
        this.listener = listener;
    }

}
