/*
 * Carries the drone status that listeners receive through onInfoUpdate. It is a plain holder: each
 * field is read back exactly as its setter stored it, with no checks or conversion.
 */
package com.evralix.drone;

/**
 * Drone status as last reported by the status frames.
 */
public class DroneInfo {
    /**
     * Stays null until set. DroneExample ignores updates until it is present.
     */
    private String SN;
    /**
     * Numeric fields read 0 until their first update, so a 0 cannot be told apart from a value not
     * yet reported.
     */
    private int satellite_drone;
    private int droneFlyState;
    private int backState;
    private int backHeight;
    private int CheckSelfResult;
    /**
     * Kept as a byte beside the int CheckSelfResult. Neither one is interpreted here.
     */
    private byte CheckSelfResult_C;
    private byte HolderIsErr;
    /**
     * DroneException has a flag with the same name.
     */
    private boolean HadNearWarnZone;
    private int gimbelVersion;
    private boolean isOpenVideoStream;
    private boolean isPhoto;
    /**
     * Null until set. PlanType.get also returns null for an unknown key, so callers must allow for
     * a null model.
     */
    private PlanType planType;

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public int getSatellite_drone() {
        return satellite_drone;
    }

    public void setSatellite_drone(int satellite_drone) {
        this.satellite_drone = satellite_drone;
    }

    public int getDroneFlyState() {
        return droneFlyState;
    }

    public void setDroneFlyState(int droneFlyState) {
        this.droneFlyState = droneFlyState;
    }

    public int getBackState() {
        return backState;
    }

    public void setBackState(int backState) {
        this.backState = backState;
    }

    public int getBackHeight() {
        return backHeight;
    }

    public void setBackHeight(int backHeight) {
        this.backHeight = backHeight;
    }

    public int getCheckSelfResult() {
        return CheckSelfResult;
    }

    public void setCheckSelfResult(int checkSelfResult) {
        CheckSelfResult = checkSelfResult;
    }

    public byte getCheckSelfResult_C() {
        return CheckSelfResult_C;
    }

    public void setCheckSelfResult_C(byte checkSelfResult_C) {
        CheckSelfResult_C = checkSelfResult_C;
    }

    public byte getHolderIsErr() {
        return HolderIsErr;
    }

    public void setHolderIsErr(byte holderIsErr) {
        HolderIsErr = holderIsErr;
    }

    public boolean isHadNearWarnZone() {
        return HadNearWarnZone;
    }

    public void setHadNearWarnZone(boolean hadNearWarnZone) {
        HadNearWarnZone = hadNearWarnZone;
    }

    public int getGimbelVersion() {
        return gimbelVersion;
    }

    public void setGimbelVersion(int gimbelVersion) {
        this.gimbelVersion = gimbelVersion;
    }

    /**
     * Boolean getters use the is prefix while their setters drop it, for example isOpenVideoStream
     * and setOpenVideoStream.
     */
    public boolean isOpenVideoStream() {
        return isOpenVideoStream;
    }

    public void setOpenVideoStream(boolean openVideoStream) {
        isOpenVideoStream = openVideoStream;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    public void setPhoto(boolean photo) {
        isPhoto = photo;
    }

    public PlanType getPlanType() {
        return planType;
    }

    public void setPlanType(PlanType planType) {
        this.planType = planType;
    }
}
