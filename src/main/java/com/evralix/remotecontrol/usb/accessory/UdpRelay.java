package com.evralix.remotecontrol.usb.accessory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Receives datagrams on UDP port 3008 and forwards each to the engine on channel 21. Sends go to
 * 127.0.0.1.
 */
public class UdpRelay {
    private DatagramSocket socket;
    private DatagramPacket packet;
    private AccessoryEngine engine;
    private InetAddress localAddress;
    private boolean running;
    private Thread receiveThread;
    private byte[] buffer;

    public UdpRelay(AccessoryEngine engine) throws UnknownHostException, SocketException {
        this.engine = engine;
        this.localAddress = InetAddress.getByName("127.0.0.1");
        openSocket();
        running = true;
        receiveThread = new Thread(receiveTask);
        receiveThread.start();
    }

    private Runnable receiveTask = new Runnable() {
        @Override
        public void run() {
            while (running) {
                try {
                    // One packet and buffer are reused for every receive, so forwardPacket must
                    // finish with the data before the next call.
                    socket.receive(packet);
                    engine.forwardPacket(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /* Send the given bytes to a local UDP port */
    public void sendPacket(byte[] buffer, int start, int length, int port) {
        DatagramPacket outgoing = new DatagramPacket(buffer, start, length, localAddress, port);
        try {
            socket.send(outgoing);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openSocket() throws SocketException {
        buffer = new byte[1024 * 4];
        packet = new DatagramPacket(buffer, buffer.length);
        try {
            // Uses the same port number that SocketRouter's video socket binds. If binding fails,
            // the constructor throws.
            socket = new DatagramSocket(3008);
        } catch (SocketException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Interrupt does not unblock DatagramSocket.receive, so the socket is closed, which ends the
     * receive and frees the port.
     */
    public void stop() {
        running = false;
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        socket.close();
    }
}
