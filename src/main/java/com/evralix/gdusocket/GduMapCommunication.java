/*
 * Uploads route waypoints and boundary points to the aircraft over the shared GduCESocket, one
 * frame per point, and also sends the related control and clear commands. Each upload runs on its
 * own thread. That thread sends a point, then blocks on the caller's callback object until the
 * reply notifies it or 8 s pass, and it moves to the next point only after a success reply. Both
 * uploads keep their position and failure count in the same two instance fields, so an instance
 * can run one upload at a time. The final outcome goes back to the caller through that same
 * callback, on the upload thread.
 */
package com.evralix.gdusocket;

import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.map.PathPlanBean;
import com.evralix.util.DataUtil;

import java.util.List;

public class GduMapCommunication {
    private GduCESocket socket;

    public GduMapCommunication(GduCESocket socket) {
        this.socket = socket;
    }

    /**
     * Builds a 13-byte frame: the point number counted from 1, longitude and latitude as 4-byte
     * ints, the height times ten as a short (15 is sent as 150, and products past 32767 wrap),
     * then the total point count as a short.
     */
    private void updateOnePathPlan(byte indexPath, PathPlanBean bean,short size, SocketCallBack socketCallBack) {
        byte index = 0;
        byte[] dataLong = DataUtil.int2byte(bean.longitude);
        byte[] dataLat = DataUtil.int2byte(bean.latitude);
        byte[] data = new byte[13];
        data[index++] = (byte) (indexPath+1);
        System.arraycopy(dataLong, 0, data, index, dataLong.length);
        index += 4;
        System.arraycopy(dataLat, 0, data, index, dataLat.length);
        index += 4;
        System.arraycopy(DataUtil.short2byte((short) (bean.height * 10)), 0, data, index, 2);
        index += 2;
        //路线点总数
        System.arraycopy(DataUtil.short2byte(size), 0, data, index, 2);
        index += 2;
        socket.sendMsg(socketCallBack, (byte) 0x71, (byte) 0x02, data);
    }
    /**
     * Position of the next point to send; the reply callbacks write it and the upload loop reads
     * it.
     */
    int index=0;
    /**
     * Failure replies in a row; each success resets it to zero.
     */
    int errTime=0;
    /**
     * An empty list skips the loop and reports success at once. Sending stops after four failure
     * replies in a row, because the loop runs only while errTime is at most 3. A wait that times
     * out with no reply changes neither counter, so the same point is sent again.
     */
    public void updatePlanPath(final List<PathPlanBean> paths, final SocketCallBack socketCallBack) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                errTime=0;
                index=0;
                while (errTime<=3&&index<paths.size()) {
                    PathPlanBean bean = paths.get(index);
                    // An acknowledgement moves on from the point it answers, so a late one for a
                    // point already resent does not skip the next point.
                    final int point = index;
                    // Held from the send to the wait, so a quick reply cannot notify before the wait.
                    synchronized (socketCallBack) {
                    updateOnePathPlan((byte) index ,bean,(short)paths.size(), new SocketCallBack() {
                        @Override
                        public void callBack(byte isOK, GduFrame bean) {
                            // Reply code 0 counts as success; any other code is a failure, and the
                            // same point is sent again on the next pass.
                            if (isOK == 0) {
                                errTime=0;
                                index = point + 1;
                            } else
                            {
                                errTime++;
                            }
                            synchronized (socketCallBack) {
                                socketCallBack.notify();
                            }
                        }
                    });
                        try {
                            // wait releases the lock, which lets the reply callback take it and
                            // notify.
                            socketCallBack.wait(8000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // errTime at most 3 means every point was acknowledged, so the caller gets 0;
                // after the fourth failure in a row it gets -2, with a null frame either way.
                if(errTime<=3){
                    socketCallBack.callBack((byte) 0,null);
                }else {
                    socketCallBack.callBack((byte) -2,null);
                }
            }
        };
        thread.start();

    }

    /**
     * Sends the single command byte once, with no retry; the reply goes straight to the caller's
     * callback.
     */
    public void controlPathPlan(byte cmdType, SocketCallBack socketCallBack) {
        socket.sendMsg(socketCallBack, (byte) 0x72, (byte) 0x02, new byte[]{cmdType});
    }

    /**
     * Builds a 10-byte frame: the point index counted from 0 (not 1 as for route points), the
     * point count cast to one byte, then longitude and latitude as 4-byte ints; no height is sent.
     */
    private void updateOneWallPoint(byte index, byte size,PathPlanBean bean, SocketCallBack socketCallBack) {

        byte[] dataLong = DataUtil.int2byte(bean.longitude);
        byte[] dataLat = DataUtil.int2byte(bean.latitude);
        byte[] data = new byte[10];
        data[0] = index;
        data[1] = size;
        System.arraycopy(dataLong, 0, data, 2, dataLong.length);
        System.arraycopy(dataLat, 0, data, 6, dataLat.length);
        socket.sendMsg(socketCallBack, (byte) 0x74, (byte) 0x02, data);
    }

    /**
     * Uses the same send, wait and retry loop and the same result codes as updatePlanPath, and
     * shares its index and errTime fields.
     */
    public void updateWallPoints(final List<PathPlanBean> paths, final SocketCallBack socketCallBack) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                errTime=0;
                index=0;
                while (errTime<=3&&index<paths.size()) {
                    PathPlanBean bean = paths.get(index);
                    // An acknowledgement moves on from the point it answers, so a late one for a
                    // point already resent does not skip the next point.
                    final int point = index;
                    // Held from the send to the wait, so a quick reply cannot notify before the wait.
                    synchronized (socketCallBack) {
                    updateOneWallPoint((byte) index,(byte)paths.size(),bean, new SocketCallBack() {
                        @Override
                        public void callBack(byte isOK, GduFrame bean) {
                            if (isOK == 0) {
                                errTime=0;
                                index = point + 1;
                            } else
                            {
                                errTime++;
                            }
                            synchronized (socketCallBack) {
                                socketCallBack.notify();
                            }
                        }
                    });
                        try {
                            socketCallBack.wait(8000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(errTime<=3){
                    socketCallBack.callBack((byte) 0,null);
                }else {
                    socketCallBack.callBack((byte) -2,null);
                }
            }
        };
        thread.start();

    }


    /**
     * Sends the command with no payload bytes.
     */
    public void clearWallPoint(SocketCallBack socketCallBack) {
        socket.sendMsg(socketCallBack, (byte) 0x75, (byte) 0x02);
    }
}
