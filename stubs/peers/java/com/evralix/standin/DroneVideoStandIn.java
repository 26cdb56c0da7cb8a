package com.evralix.standin;

import com.evralix.gdusocketmodel.GlobalVariable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in for the drone's camera stream (a device, not rebuilt here), started and stopped by
 * DroneStandIn. While started it sends 25 frames a second of a small H.264 stream it builds itself
 * to 127.0.0.1 on GlobalVariable.UDP_SOCKET_IMG_PORT: SPS, PPS and an IDR slice every GOP frames,
 * non-IDR slices between, cut into datagrams of 1 to 4096 bytes at arbitrary points. Each slice
 * carries its frame number (see nal); none decodes to a picture.
 */
public class DroneVideoStandIn {
    public static final int SPS = 0x67;
    public static final int PPS = 0x68;
    public static final int IDR = 0x65;
    public static final int NON_IDR = 0x41;
    public static final int GOP = 10;

    private volatile Thread thread;

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::sendLoop, "drone-video-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        thread = null;
    }

    /**
     * One NAL unit of size bytes: the 00 00 00 01 start code, the header byte, the frame number in
     * two bytes of seven bits each with the high bit set, then filler, so no start code appears
     * inside.
     */
    public static byte[] nal(int header, int frame, int size) {
        byte[] nal = new byte[size];
        Arrays.fill(nal, 5, size, (byte) 0xAA);
        nal[3] = 1;
        nal[4] = (byte) header;
        nal[5] = (byte) (0x80 | frame >> 7 & 0x7F);
        nal[6] = (byte) (0x80 | frame & 0x7F);
        return nal;
    }

    private void sendLoop() {
        Random random = new Random(1);
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int cut = 1 + random.nextInt(4096);
        InetSocketAddress sdk = new InetSocketAddress(InetAddress.getLoopbackAddress(),
                GlobalVariable.UDP_SOCKET_IMG_PORT);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int frame = 0; thread == Thread.currentThread(); frame++) {
                if (frame % GOP == 0) {
                    pending.write(nal(SPS, frame, 12));
                    pending.write(nal(PPS, frame, 8));
                    pending.write(nal(IDR, frame, 9000));
                } else {
                    pending.write(nal(NON_IDR, frame, 300 + frame * 997 % 3000));
                }
                byte[] stream = pending.toByteArray();
                int offset = 0;
                while (stream.length - offset >= cut) {
                    socket.send(new DatagramPacket(stream, offset, cut, sdk));
                    offset += cut;
                    cut = 1 + random.nextInt(4096);
                }
                pending.reset();
                pending.write(stream, offset, stream.length - offset);
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
