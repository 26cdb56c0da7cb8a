/*
 * Background thread that sends the latest orientation and pitch bytes through a GduCESocket about
 * every 200 ms until stopped. Other code feeds new values with update while the loop runs. Call
 * startThread only once, because a Thread cannot be started twice. stopThread sends an empty
 * payload with the same command bytes, resets pitch and orientation to 0x80, clears the run flag
 * and interrupts the sleep.
 */
package com.evralix.gdusocket.util;

import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.remotecontrol.util.RonLog;

/**
 * 倾角，左右摇杆发送消息给飞机的线程
 *
 */

public class HolderControl extends Thread {

    private boolean isRun;
    GduCESocket gduSocket;
    private byte rollValue;
    private byte pitchValue;
    private byte orientation;

    public HolderControl(GduCESocket gduSocket) {
        this.gduSocket = gduSocket;
    }

    public void startThread() {
        isRun = true;
        this.start();
    }

    public void stopThread() {
        gduSocket.sendMsg(new SocketCallBack() {
            @Override
            public void callBack(byte state, GduFrame bean) {
            }
        }, (byte) 45, (byte) 3, new byte[]{});
        pitchValue = (byte) 0x80;
        orientation = (byte) 0x80;
        isRun = false;
        this.interrupt();
    }

    public void update(byte rollValue, byte pitchValue, byte orientation) {
        this.rollValue = rollValue;
        this.pitchValue = pitchValue;
        this.orientation = orientation;
    }

    @Override
    public void run() {
        super.run();
        while (isRun) {

            // The payload is three bytes in order: 0x00, orientation, then pitch.
            gduSocket.sendMsg(null, (byte) 45, (byte) 3, new byte[]{0x00, orientation, pitchValue});
            RonLog.LogE("" + orientation + "," + pitchValue);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt during the sleep, as stopThread causes, sends one more empty
                // payload before the loop rechecks isRun.
                gduSocket.sendMsg(null, (byte) 45, (byte) 3, new byte[]{});
            }

        }
    }
}
