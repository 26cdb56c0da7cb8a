/*
 * Lazily creates one process-wide manager that owns a single GduCESocket and a GduCommunication
 * built on that same socket, so both always use one UDP link. The constructor only creates the
 * socket aimed at the default address; nothing is opened until startConnect. reInitIp and
 * reInitPort only store values, which the next startConnect copies into the socket. stopConnect
 * closes the link but keeps the manager, while onDestroy also releases the singleton.
 */
package com.evralix.gdusocket;

import com.evralix.config.GduConfig;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.ce.IGduSocket;
import com.evralix.remotecontrol.util.RonLog2File;

import java.io.IOException;

/**
 * Owns the socket to the drone and the GduCommunication that speaks through it.
 */
public class GduSocketManager {
    /** The drone's UDP port. */
    public static final int DRONE_PORT = 7088;

    private static GduSocketManager instance;
    private final GduCESocket gduCESocket;
    private final GduCommunication communication;
    private String ip = GduConfig.DRONE_WIFI_IP;
    private int port = DRONE_PORT;

    private GduSocketManager() {
        gduCESocket = new GduCESocket(ip, port);
        communication = new GduCommunication(gduCESocket);
    }

    public static synchronized GduSocketManager getInstance() {
        if (instance == null) {
            instance = new GduSocketManager();
        }
        return instance;
    }

    public GduCommunication getCommunication() {
        return communication;
    }

    public GduCESocket getGduCESocket() {
        return gduCESocket;
    }

    /**
     * Stored only; the socket's target changes at the next startConnect, even if the socket is
     * already open.
     */
    public void reInitIp(String ip) {
        this.ip = ip;
    }

    public void reInitPort(int port) {
        this.port = port;
    }

    public void setConnectCallBack(IGduSocket.OnConnectListener onConnectListener) {
        gduCESocket.setOnConnectListener(onConnectListener);
    }

    /**
     * Points the socket at the address last given and opens it if it is not open.
     */
    public void startConnect() {
        gduCESocket.setTarget(ip, port);
        try {
            gduCESocket.start();
        } catch (IOException e) {
            // A failed bind is only logged; the socket stays closed, so startConnect can be called
            // again later.
            RonLog2File.getSingle().saveData("GduSocketManager startConnect failed: " + e.getMessage());
        }
    }

    public void stopConnect() {
        gduCESocket.stop();
    }

    /**
     * Closes the link and lets the next getInstance build a new manager.
     */
    public void onDestroy() {
        gduCESocket.stop();
        synchronized (GduSocketManager.class) {
            // Clears the singleton only if it is still this manager, so destroying an old manager
            // cannot drop a newer one.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
