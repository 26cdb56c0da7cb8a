/*
 * Turns each drone operation into one message on the GduCESocket: a command id, a target address
 * and a byte payload, plus an optional SocketCallBack for the reply. Every command goes through
 * send, which narrows the id to a byte. Payloads with several fields are concatenated by join in
 * parameter order. Besides the socket, the only state is the HolderControl thread that
 * beginControlHolder starts and that stopControlHolder or onDestory ends.
 */
package com.evralix.gdusocket;

import com.evralix.drone.FocusMotion;
import com.evralix.drone.FocusType;
import com.evralix.drone.GimbalType;
import com.evralix.drone.SwitchType;
import com.evralix.drone.ZoomMotion;
import com.evralix.gdusocket.ce.GduCESocket;
import com.evralix.gdusocket.util.HolderControl;
import com.evralix.remotecontrol.util.RonLog2File;
import com.evralix.util.DataUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The drone's commands. Each one is a command id and an address (1 system, 2 flight controller,
 * 3 gimbal and camera, 4 battery) with a payload built from its arguments, little-endian.
 */
public class GduCommunication {
    private static final byte SYSTEM = 0x01;
    private static final byte FLIGHT = 0x02;
    private static final byte GIMBAL = 0x03;
    private static final byte BATTERY = 0x04;

    /**
     * The one socket that every command and the holder thread use.
     */
    private final GduCESocket socket;
    private HolderControl holderControl;

    public GduCommunication(GduCESocket socket) {
        this.socket = socket;
    }

    private void send(SocketCallBack cb, int cmd, byte address, byte... data) {
        // The id is narrowed to a byte, so an id above 0x7F would go out as a negative byte value.
        socket.sendMsg(cb, (byte) cmd, address, data);
    }

    private static byte[] join(byte[]... parts) {
        // Sums the lengths first so the buffer ends exactly full and array() holds no trailing
        // zeros. Null parts count as empty, so join({1,2}, null, {3}) gives {1,2,3}.
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            if (part != null) {
                buffer.put(part);
            }
        }
        return buffer.array();
    }

    private static byte bool(boolean value) {
        // true becomes 1 and false becomes 0, the form every on/off field below uses.
        return (byte) (value ? 1 : 0);
    }

    // ---------------------------------------------------------------- core

    public void reSetInetAdd(String ip, int port) {
        socket.setTarget(ip, port);
    }

    public void setSaveLog(boolean isSave) {
        // Switches the RonLog2File instance from getSingle, so the setting is not limited to this
        // object.
        RonLog2File.getSingle().setSave(isSave);
    }

    public void addCycleACKCB(byte cmdId, SocketCallBack cb) {
        // Registered by command id; removeCycleACKCB takes the same id to drop it.
        socket.addCycleACKCB(cmdId, cb);
    }

    public void removeCycleACKCB(byte cmdId) {
        socket.removeCycleACKCB(cmdId);
    }

    /**
     * Sends the phone's time: seconds since 1970 (int) and its offset from UTC in minutes (short).
     */
    public void synTime(SocketCallBack cb) {
        // The payload is the seconds, then the offset. getOffset includes daylight saving at this
        // instant. For example, a zone at UTC+8 gives 28800000 ms, which is sent as 480. Any part
        // below a whole minute is dropped toward zero.
        long now = System.currentTimeMillis();
        short offset = (short) (java.util.TimeZone.getDefault().getOffset(now) / 60000);
        send(cb, 0x02, SYSTEM, join(DataUtil.int2byte((int) (now / 1000)), DataUtil.short2byte(offset)));
    }

    public void onDestory() {
        // Only the holder thread is stopped; the socket is left as it is.
        stopControlHolder();
    }

    public void igonoreHolderKeyImg() {
        // Sent with no callback and no payload.
        send(null, 0x06, SYSTEM);
    }

    // ---------------------------------------------------------------- flight

    public void oneKeyFly(SocketCallBack cb) {
        send(cb, 0x10, FLIGHT);
    }

    public void sendCheckNorth(byte start, SocketCallBack cb) {
        // start goes out unchanged as the only byte.
        send(cb, 0x11, FLIGHT, start);
    }

    public void verticalLanding(SocketCallBack cb) {
        send(cb, 0x12, FLIGHT);
    }

    public void oneKeyBack(SocketCallBack cb) {
        send(cb, 0x13, FLIGHT);
    }

    public void oneKeyLockDrone(SocketCallBack cb) {
        send(cb, 0x14, FLIGHT);
    }

    public void obstacleALG(boolean open, SwitchType switchType, SocketCallBack cb) {
        // A two-byte payload; for example, opening vision avoidance sends {1, 1}.
        send(cb, 0x15, FLIGHT, bool(open), (byte) switchType.getKey());
    }

    public void setRCControlHand(SocketCallBack cb, byte hand) {
        send(cb, 0x16, FLIGHT, hand);
    }

    public void getRCSet(SocketCallBack cb) {
        send(cb, 0x17, FLIGHT);
    }

    public void setDroneLimitValue(int heightCm, int distanceCm, SocketCallBack cb) {
        // Height comes before distance, each encoded by DataUtil.int2byte.
        send(cb, 0x18, FLIGHT, join(DataUtil.int2byte(heightCm), DataUtil.int2byte(distanceCm)));
    }

    public void getDroneLimitArgs(SocketCallBack cb) {
        send(cb, 0x19, FLIGHT);
    }

    public void setDroneBackHeight(short tenths, SocketCallBack cb) {
        // As a short, tenths cannot exceed 32767.
        send(cb, 0x1A, FLIGHT, DataUtil.short2byte(tenths));
    }

    // ---------------------------------------------------------------- camera and gimbal

    public void switchCameraRecordModel(boolean isPhoto, SocketCallBack cb) {
        // isPhoto true sends 1 and false sends 0.
        send(cb, 0x20, GIMBAL, bool(isPhoto));
    }

    public void beginOrPausePreCamera(boolean isPause, SocketCallBack cb) {
        send(cb, 0x21, GIMBAL, bool(isPause));
    }

    public void changeHolder(byte speed, byte direction) {
        // Sent without a callback; speed comes before direction.
        send(null, 0x22, GIMBAL, speed, direction);
    }

    public void setHolderAngle(byte pitch, short yaw, SocketCallBack cb) {
        // One pitch byte, followed by the yaw as short2byte encodes it.
        send(cb, 0x23, GIMBAL, join(new byte[]{pitch}, DataUtil.short2byte(yaw)));
    }

    public void takePhoto(byte mode, byte count, SocketCallBack cb) {
        // Without an interval this uses id 0x24; the overload below, which has one, uses 0x25.
        send(cb, 0x24, GIMBAL, mode, count);
    }

    public void takePhoto(byte mode, byte count, byte intervalTenths, SocketCallBack cb) {
        send(cb, 0x25, GIMBAL, mode, count, intervalTenths);
    }

    public void recordVideo(byte action, byte type, SocketCallBack cb) {
        // action, then type, both unchanged.
        send(cb, 0x26, GIMBAL, action, type);
    }

    public void holderBack2Center(SocketCallBack cb) {
        send(cb, 0x27, GIMBAL);
    }

    public void calibrationRcHolderControler(SocketCallBack cb) {
        send(cb, 0x28, GIMBAL);
    }

    public void setPreVideoSize(byte key, SocketCallBack cb) {
        // The three size setters each send a single code byte. PreviewResolution, VideoSize and
        // PhotoResolution keys all fit in it.
        send(cb, 0x29, GIMBAL, key);
    }

    public void setRecordSize(byte key, SocketCallBack cb) {
        send(cb, 0x2A, GIMBAL, key);
    }

    public void setPhotoSize(byte key, SocketCallBack cb) {
        send(cb, 0x2B, GIMBAL, key);
    }

    public void getCameraArgs(SocketCallBack cb) {
        send(cb, 0x2C, GIMBAL);
    }

    public void setCamera_EVWBISO(byte which, byte index, SocketCallBack cb) {
        // which selects the setting and index gives its value; both go out unchanged.
        send(cb, 0x2E, GIMBAL, which, index);
    }

    public void changeScalePhotosALG(SocketCallBack cb) {
        send(cb, 0x2F, GIMBAL);
    }

    public void clearMedia(SocketCallBack cb) {
        send(cb, 0x30, GIMBAL);
    }

    public void setAPP_ADBFunction(byte on, SocketCallBack cb) {
        // Addressed to the system, not the gimbal, despite its place among the camera commands.
        send(cb, 0x05, SYSTEM, on);
    }

    /**
     * Starts the holder thread on the first call; later calls only update its values.
     */
    public synchronized void beginControlHolder(byte roll, byte pitch, byte yaw) {
        // Both holder methods lock this object, so a start cannot interleave with a stop. The
        // thread gets the same socket as all the commands.
        if (holderControl == null) {
            holderControl = new HolderControl(socket);
            holderControl.startThread();
        }
        holderControl.update(roll, pitch, yaw);
    }

    public synchronized void stopControlHolder() {
        if (holderControl != null) {
            holderControl.stopThread();
            // Cleared so that the next beginControlHolder starts a new thread.
            holderControl = null;
        }
    }

    public void openGimbal(SocketCallBack cb) {
        // openGimbal, closeGimbal and their FPV forms carry no payload.
        send(cb, 0x32, GIMBAL);
    }

    public void closeGimbal(SocketCallBack cb) {
        send(cb, 0x33, GIMBAL);
    }

    public void openGimbalFPV(SocketCallBack cb) {
        send(cb, 0x34, GIMBAL);
    }

    public void closeGimbalFPV(SocketCallBack cb) {
        send(cb, 0x35, GIMBAL);
    }

    public void setGimbalTime(SocketCallBack cb) {
        // Seconds since 1970 only, without the zone offset that synTime adds.
        send(cb, 0x36, GIMBAL, DataUtil.int2byte((int) (System.currentTimeMillis() / 1000)));
    }

    public void zoom(ZoomMotion zoomMotion, SocketCallBack cb) {
        send(cb, 0x40, GIMBAL, (byte) zoomMotion.getKey());
    }

    public void focus(FocusType focusType, FocusMotion focusMotion, SocketCallBack cb) {
        send(cb, 0x41, GIMBAL, (byte) focusType.getKey(), (byte) focusMotion.getKey());
    }

    public void setZoom(GimbalType gimbalType, int zoom, SocketCallBack cb) {
        // The first byte is the GimbalType ordinal, so ByrdT_10X_Zoom sends 2. The zoom int
        // follows it.
        send(cb, 0x42, GIMBAL, join(new byte[]{(byte) gimbalType.ordinal()}, DataUtil.int2byte(zoom)));
    }

    public void setVideoCompressFormat(int format, SocketCallBack cb) {
        // These int setters keep only the low 8 bits, so 300 would go out as 44.
        send(cb, 0x43, GIMBAL, (byte) format);
    }

    public void setRecordResolution(int resolution, SocketCallBack cb) {
        send(cb, 0x44, GIMBAL, (byte) resolution);
    }

    public void setPhotoResolution(int resolution, SocketCallBack cb) {
        send(cb, 0x45, GIMBAL, (byte) resolution);
    }

    public void setAntiFlicker(int value, SocketCallBack cb) {
        send(cb, 0x46, GIMBAL, (byte) value);
    }

    public void setAntiFog(int value, SocketCallBack cb) {
        send(cb, 0x47, GIMBAL, (byte) value);
    }

    public void setDisplayColor(int value, SocketCallBack cb) {
        send(cb, 0x48, GIMBAL, (byte) value);
    }

    public void setAntiShake(boolean open, SocketCallBack cb) {
        send(cb, 0x49, GIMBAL, bool(open));
    }

    // ---------------------------------------------------------------- infrared gimbal

    public void setImgMode(byte mode, SocketCallBack cb) {
        // Each infrared setter sends its one byte argument unchanged to the gimbal address.
        send(cb, 0x50, GIMBAL, mode);
    }

    public void setInfraredVideoFps(SocketCallBack cb, byte fps) {
        send(cb, 0x51, GIMBAL, fps);
    }

    public void setLightingAlgorithm(SocketCallBack cb, byte type) {
        send(cb, 0x52, GIMBAL, type);
    }

    public void setAmplification(SocketCallBack cb, byte times) {
        send(cb, 0x53, GIMBAL, times);
    }

    public void setColor(SocketCallBack cb, byte mode) {
        send(cb, 0x54, GIMBAL, mode);
    }

    public void setOverlay(SocketCallBack cb, byte lay) {
        send(cb, 0x56, GIMBAL, lay);
    }

    public void setTempSwitch(SocketCallBack cb, boolean on) {
        send(cb, 0x57, GIMBAL, bool(on));
    }

    public void setThermometryPointType(SocketCallBack cb, byte type) {
        send(cb, 0x58, GIMBAL, type);
    }

    public void setThermometryType(SocketCallBack cb, byte type) {
        send(cb, 0x59, GIMBAL, type);
    }

    public void setShutterAutoOnOff(SocketCallBack cb, byte type) {
        send(cb, 0x5A, GIMBAL, type);
    }

    public void updateIrFirmware(SocketCallBack cb, byte type) {
        send(cb, 0x5C, GIMBAL, type);
    }

    public void setLuminosity(SocketCallBack cb, byte rank) {
        send(cb, 0x5D, GIMBAL, rank);
    }

    public void setContrast(SocketCallBack cb, byte rank) {
        send(cb, 0x5E, GIMBAL, rank);
    }

    public void setPointPosition(SocketCallBack cb, short x, short y) {
        // x, then y, each encoded by short2byte.
        send(cb, 0x5F, GIMBAL, join(DataUtil.short2byte(x), DataUtil.short2byte(y)));
    }

    public void setRectangle(SocketCallBack cb, short width, short height, short centerX, short centerY) {
        // Size first, then centre: width, height, centerX, centerY.
        send(cb, 0x60, GIMBAL, join(DataUtil.short2byte(width), DataUtil.short2byte(height),
                DataUtil.short2byte(centerX), DataUtil.short2byte(centerY)));
    }

    public void setFocalDistance(SocketCallBack cb, byte type, byte function) {
        send(cb, 0x61, GIMBAL, type, function);
    }

    public void setPicSaveType(SocketCallBack cb, byte saveMode) {
        send(cb, 0x62, GIMBAL, saveMode);
    }

    public void setVideoSaveType(SocketCallBack cb, byte saveMode) {
        send(cb, 0x63, GIMBAL, saveMode);
    }

    public void setShutterMakeup(SocketCallBack cb) {
        send(cb, 0x64, GIMBAL);
    }

    public void setSceneMakeUp(SocketCallBack cb) {
        send(cb, 0x65, GIMBAL);
    }

    public void getCloundInfo(SocketCallBack cb) {
        send(cb, 0x66, GIMBAL);
    }

    public void getCameraInfo(SocketCallBack cb) {
        send(cb, 0x67, GIMBAL);
    }

    public void setTakePhoto(SocketCallBack cb, byte mode, byte interval, byte num) {
        // Here interval comes before num, unlike takePhoto, where the count comes before the
        // interval.
        send(cb, 0x68, GIMBAL, mode, interval, num);
    }

    // ---------------------------------------------------------------- firmware and upgrade

    public void getVersions(SocketCallBack cb) {
        send(cb, 0x03, SYSTEM);
    }

    public void getAp12Version(SocketCallBack cb) {
        send(cb, 0x04, SYSTEM);
    }

    public void getBatterInfo(SocketCallBack cb) {
        // Apart from updateBattery, the only command here sent to the battery address.
        send(cb, 0x1B, BATTERY);
    }

    public void sendUpdateFM(byte big, byte small, byte[] md5, SocketCallBack cb) {
        // big, small, then the md5 bytes. A null md5 leaves a two-byte payload.
        send(cb, 0x07, SYSTEM, join(new byte[]{big, small}, md5));
    }

    public void updateBattery(SocketCallBack cb) {
        // Delegates with a null md5, which the overload turns into an empty payload.
        updateBattery(cb, null);
    }

    public void updateBattery(SocketCallBack cb, byte[] md5) {
        send(cb, 0x1C, BATTERY, md5 == null ? new byte[0] : md5);
    }

    public void updateHolder(SocketCallBack cb) {
        updateHolder(cb, null);
    }

    public void updateHolder(SocketCallBack cb, byte[] md5) {
        // Handles null the same way as updateBattery, but sends to the gimbal address.
        send(cb, 0x31, GIMBAL, md5 == null ? new byte[0] : md5);
    }

    public void setImgSet(byte down, byte up, SocketCallBack cb) {
        // down comes before up in the payload.
        send(cb, 0x0C, SYSTEM, down, up);
    }

    public void sendUpdateOTA(long version, SocketCallBack cb) {
        sendUpdateOTA(version, null, cb);
    }

    public void sendUpdateOTA(long version, byte[] md5, SocketCallBack cb) {
        // Built explicitly as 8 little-endian bytes, so version 1 becomes 01 followed by seven
        // zero bytes. join leaves out a null md5.
        byte[] versionBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(version).array();
        send(cb, 0x08, SYSTEM, join(versionBytes, md5));
    }

    /**
     * The name, a 0 byte, then the MD5 text.
     */
    public void updateAp12(SocketCallBack cb, String name, String md5) {
        // A null name or md5 throws before anything is sent, and characters outside ASCII become
        // '?'. For example, name "a.bin" with md5 "ff" gives an eight-byte payload.
        send(cb, 0x09, SYSTEM, join(name.getBytes(StandardCharsets.US_ASCII), new byte[1],
                md5.getBytes(StandardCharsets.US_ASCII)));
    }

    public void sendFrequencyID(byte[] id, SocketCallBack cb) {
        // The id array is sent exactly as passed.
        send(cb, 0x0A, SYSTEM, id);
    }

    public void notifyPlaneReverse(SocketCallBack cb) {
        send(cb, 0x0B, SYSTEM);
    }
}
