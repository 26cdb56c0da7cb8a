/*
 * Collects the version of each firmware part in one object.
 */
package com.evralix.drone;

/**
 * Firmware versions collected by GduFirmwareManager; a version not read stays at its default.
 */
public class FirmwareInfo {
    /**
     * An int. DroneInfo keeps its own gimbelVersion, and the two are not linked here.
     */
    private int gimbalVersion;
    /**
     * A 0 or null here can therefore also mean the version has not been read yet.
     */
    private String fcVersion;
    /**
     * A long, the same width as the 8-byte little-endian version that
     * GduCommunication.sendUpdateOTA sends.
     */
    private long otaVersion;
    private String ap12Version;
    private int batteryVersion;
    private byte batteryCode;

    public int getGimbalVersion() {
        return gimbalVersion;
    }

    public void setGimbalVersion(int gimbalVersion) {
        this.gimbalVersion = gimbalVersion;
    }

    public String getFcVersion() {
        return fcVersion;
    }

    public void setFcVersion(String fcVersion) {
        this.fcVersion = fcVersion;
    }

    public long getOtaVersion() {
        return otaVersion;
    }

    public void setOtaVersion(long otaVersion) {
        this.otaVersion = otaVersion;
    }

    public String getAp12Version() {
        return ap12Version;
    }

    public void setAp12Version(String ap12Version) {
        this.ap12Version = ap12Version;
    }

    public int getBatteryVersion() {
        return batteryVersion;
    }

    public void setBatteryVersion(int batteryVersion) {
        this.batteryVersion = batteryVersion;
    }

    public byte getBatteryCode() {
        return batteryCode;
    }

    public void setBatteryCode(byte batteryCode) {
        this.batteryCode = batteryCode;
    }
}
