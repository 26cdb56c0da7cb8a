package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evralix.api._enum.EvValue;
import com.evralix.api._enum.EvValue_o2;
import com.evralix.api._enum.ISO_Value;
import com.evralix.api._enum.PhotoDpi;
import com.evralix.api._enum.VideoDpi;
import com.evralix.api._enum.WB_Value;
import com.evralix.api.gimbal.Gimbal;
import com.evralix.api.gimbal.Gimbal4K;
import com.evralix.api.gimbal.GimbalBean;
import com.evralix.api.gimbal.GimbalEnWei;
import com.evralix.api.gimbal.GimbalGtir800;
import com.evralix.api.gimbal.GimbalZoom10x;
import com.evralix.api.gimbal.GimbalZoom30x;
import com.evralix.api.gimbal.Gimbalo2;
import com.evralix.api.listener.OnRecordListener;
import com.evralix.drone.CalibrationState;
import com.evralix.drone.CameraMode;
import com.evralix.drone.ControlHand;
import com.evralix.drone.FirmwareInfo;
import com.evralix.drone.FocusMotion;
import com.evralix.drone.FocusType;
import com.evralix.drone.GduSD;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PhotoResolution;
import com.evralix.drone.PlanType;
import com.evralix.drone.PreviewResolution;
import com.evralix.drone.SwitchType;
import com.evralix.drone.VideoSize;
import com.evralix.drone.ZoomMotion;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DroneCommandsTest extends StandInTestBase {

    @Test
    public void controlManagerTakesPicturesAndSendsFlightAndGimbalCommands() {
        GduControlManager control = new GduControlManager();
        drone.refuse(0x21, 1);
        assertEquals(FAILED + " " + ErrorCode.PREVIEW_OPEN_FAILED, answer(control::takePicture));
        assertEquals((byte) 0, answer(control::takePicture));
        awaitSent(0x21, 0);
        awaitSent(36, 0, 1);
        int previews = count(0x21);
        GduControlManager streaming = new GduControlManager();
        GlobalVariable.isOpenVideoStream = true;
        assertEquals((byte) 0, answer(streaming::takePicture));
        assertEquals(2, count(36));
        assertEquals(previews, count(0x21));

        assertEquals((byte) 0, answer(a -> control.setCameraMode(CameraMode.VIDEO, a)));
        awaitSent(0x20, 0);
        control.oneKeyFly();
        control.oneKeyLand();
        control.oneKeyBack();
        control.oneKeyLock();
        control.riseHolder((byte) 10);
        control.downHolder((byte) 10);
        control.fixedHolder();
        for (int cmd : new int[]{0x10, 0x12, 0x13, 0x14}) {
            awaitSent(cmd);
        }
        awaitSent(0x22, 10, -128);
        awaitSent(0x22, -10, -128);
        awaitSent(0x22, -128, -128);
        assertEquals((byte) 0, answer(a -> control.setGimbalPitchAngle(-30, a)));
        awaitSent(0x23, -30, 0xE8, 0x03);
        assertEquals((byte) 0, answer(control::backHolderToCenter));
        assertEquals((byte) 0, answer(control::calibrationRcHolderControler));
        assertEquals(true, answer(a -> control.toggleObstacleALG(true, SwitchType.SWITCH_VISION, a)));
    }

    @Test
    public void recordingReportsStartProgressEndAndCardErrors() {
        GduControlManager control = new GduControlManager();
        List<String> events = new CopyOnWriteArrayList<>();
        control.setOnRecordListener(new OnRecordListener() {
            public void onRecordStart(String name) {
                events.add("start");
            }

            public void onRecording(short time) {
                events.add("recording");
            }

            public void onRecordEnd(String name) {
                events.add("end");
            }

            public void onRecordError(int errorCode) {
                events.add("error " + errorCode);
            }
        });
        control.takeVideo();
        await(() -> events.contains("recording"));
        control.stopVideo();
        await(() -> events.contains("end"));
        assertEquals("start", events.get(0));
        assertTrue(events.stream().noneMatch(event -> event.startsWith("error")));

        events.clear();
        drone.setCard(1500, 1500);
        control.takeVideo();
        await(() -> events.size() == 3);
        assertTrue(events.containsAll(Arrays.asList("start", "error " + ErrorCode.MEMORY_IS_FULL, "end")));

        events.clear();
        drone.setCard(0, 0);
        control.takeVideo();
        await(() -> events.contains("error " + ErrorCode.NO_SD_CODE));

        drone.refuse(38, 1);
        control.takeVideo();
        await(() -> events.contains("error " + ErrorCode.RECORD_OPEN_FAILED));
        events.clear();
        control.takeVideo();
        await(() -> events.contains("start"));
    }

    @Test
    public void settingManagerSetsAndReadsBackTheDroneSettings() {
        GduSettingManager settings = new GduSettingManager();
        assertEquals(0, answer(a -> settings.setControlHand(ControlHand.HAND_JAPAN, a)));
        assertEquals(ControlHand.HAND_JAPAN, answer(a -> settings.getControlHand(a)));
        assertEquals(0, answer(a -> settings.setResolution(PreviewResolution.SD_MODE, a)));
        assertEquals(101, GlobalVariable.ppsspsIndex);
        assertEquals(PreviewResolution.SD_MODE, answer(settings::getResolution));
        assertEquals(0, answer(a -> settings.setVideoSize(VideoSize.P4K_30, a)));
        assertEquals(VideoSize.P4K_30, answer(settings::getVideoSize));
        assertEquals(0, answer(a -> settings.setPhotoResolutionRatio(PhotoResolution.P3840_2160, a)));
        assertEquals(PhotoResolution.P3840_2160, answer(settings::getPhotoResolutionRatio));
        GduSD sd = (GduSD) answer(settings::getStorage);
        assertEquals(15000, sd.getTotalCardSum());
        assertEquals(3000, sd.getUsedCardSum());
        assertEquals(0, answer(settings::clearStorage));
        assertEquals(0, ((GduSD) answer(settings::getStorage)).getUsedCardSum());
        assertEquals(0, answer(a -> settings.switchADB(true, a)));
        awaitSent(0x05, 1);
        assertEquals(0, answer(a -> settings.setReturnHeight(40, a)));
        awaitSent(0x1A, 0x90, 0x01);
        await(() -> settings.getReturnHeight() == 40);

        assertTrue(gimbal(PlanType.O2Plan_Plus, GimbalType.ByrdT_30X_Zoom) instanceof Gimbalo2);
        Class<?>[] byrdT = {null, Gimbal4K.class, GimbalZoom10x.class, GimbalZoom30x.class,
                GimbalGtir800.class, GimbalEnWei.class};
        for (GimbalType type : GimbalType.values()) {
            Gimbal gimbal = gimbal(PlanType.O2Plan_ByrdT, type);
            assertEquals(byrdT[type.ordinal()], gimbal == null ? null : gimbal.getClass());
        }
    }

    @Test
    public void limitsAreCachedOnlyAfterTheDroneAcceptsThem() {
        GduSettingManager settings = new GduSettingManager();
        assertEquals(120, answer(settings::getLimitHeight));
        assertEquals(0, answer(a -> settings.setLimitHeightAndDistance(100, 500, a)));
        assertArrayEquals(new int[]{100, 500}, (int[]) answer(a -> settings.getLimitHeightAndDistance(a)));
        drone.refuse(0x18, 1);
        assertEquals(FAILED, answer(a -> settings.setLimitHeight(50, a)));
        assertEquals(0, answer(a -> settings.setLimitDistance(800, a)));
        assertEquals(100, answer(settings::getLimitHeight));
        assertEquals(800, answer(settings::getLimitDistance));
        assertEquals(0, answer(a -> settings.setDroneLimitSwitch(false, a)));
        assertEquals(2000, answer(settings::getLimitHeight));
        assertEquals(0, answer(a -> settings.setDroneLimitSwitch(true, a)));
        assertArrayEquals(new int[]{100, 800}, (int[]) answer(a -> settings.getLimitHeightAndDistance(a)));
    }

    @Test
    public void cameraArgsDecodeWhatTheGimbalWasSetTo() {
        Gimbal gimbal = gimbal(PlanType.O2Plan_ByrdT, GimbalType.ByrdT_4k);
        assertEquals(0, answer(a -> gimbal.setEV(EvValue.Ev4, a)));
        assertEquals(0, answer(a -> gimbal.setWB(WB_Value.wb_sunlight, a)));
        assertEquals(0, answer(a -> gimbal.setISO(ISO_Value.ISO_400, a)));
        assertEquals(0, answer(a -> gimbal.setVideoDpi(VideoDpi.dpi_720P_60, a)));
        assertEquals(0, answer(a -> gimbal.setPhotoDpi(PhotoDpi.dpi_4208x3120, a)));
        assertEquals(FAILED, answer(a -> gimbal.setPreViewDpi(PreviewResolution.FHD_MODE, a)));
        drone.setCard(3200, 1000);
        GimbalBean bean = (GimbalBean) answer(gimbal::getCameraArgs);
        assertEquals(EvValue.Ev4, bean.getEvValue());
        assertEquals(WB_Value.wb_sunlight, bean.getWb_value());
        assertEquals(ISO_Value.ISO_400, bean.getIso_value());
        assertEquals(VideoDpi.dpi_720P_60, bean.getVideoDpi());
        assertEquals(PhotoDpi.dpi_4208x3120, bean.getPhotoDpi());
        assertEquals(PreviewResolution.HD_MODE, bean.getPreViewDpi());
        assertEquals(32000, bean.getGduSD().getTotalCardSum());
        assertEquals(10000, bean.getGduSD().getUsedCardSum());
        drone.refuse(0x2C, 1);
        assertEquals(FAILED, answer(gimbal::getCameraArgs));

        Gimbalo2 o2 = (Gimbalo2) gimbal(PlanType.O2Plan_5_8G, GimbalType.O2Plan);
        assertEquals(0, answer(a -> o2.setEV_o2(EvValue_o2.ev_1, a)));
        assertEquals(0, answer(a -> o2.setPreViewDpi(PreviewResolution.SMOOTH_MODE, a)));
        GimbalBean o2Bean = (GimbalBean) answer(o2::getCameraArgs);
        assertEquals(EvValue_o2.ev_1, o2Bean.getEvValue());
        assertEquals(PreviewResolution.SMOOTH_MODE, o2Bean.getPreViewDpi());
        assertEquals(0, answer(o2::takePhoto_Scale));
        assertEquals(0, answer(a -> o2.takePhoto_continuous((byte) 3, a)));
        awaitSent(36, 1, 3);
        drone.setCameraReplyLength(4);
        assertEquals("ev:null,wb:null,iso:null,photo:null,video:null,sd:null,sdUsed:null",
                answer(o2::getCameraArgs).toString());
    }

    @Test
    public void gimbalMovesWithinTheRangesOfItsKind() {
        Gimbal gimbal = gimbal(PlanType.O2Plan_ByrdT, GimbalType.ByrdT_4k);
        gimbal.adjustGimal((short) 300, (short) 0);
        awaitSent(45, 0, 1, -1);
        gimbal.stopGimal();
        awaitSent(45);
        assertEquals(FAILED + " 521", answer(a -> gimbal.setGimbalYawAngle((short) 31, a)));
        assertEquals((byte) 0, answer(a -> gimbal.setGimbalYawAngle((short) -30, a)));
        awaitSent(0x23, 0x7F, -30, -1);
        api.setCurrentGimbal(GimbalType.ByrdT_30X_Zoom);
        assertEquals((byte) 0, answer(a -> gimbal.setGimbalYawAngle((short) 270, a)));
        assertEquals(FAILED + " 521", answer(a -> gimbal.setGimbalPitchAngle((byte) -121, a)));
        assertEquals((byte) 0, answer(a -> gimbal.setGimbalPitchAngle((byte) -120, a)));
    }

    @Test
    public void zoomFocusAndTheOtherGimbalKindsCommands() {
        GimbalZoom10x zoom10 = (GimbalZoom10x) gimbal(PlanType.O2Plan_ByrdT, GimbalType.ByrdT_10X_Zoom);
        assertEquals(-1, zoom10.getcurrentZoomValue());
        assertEquals((byte) 0, answer(a -> zoom10.setZoomValue(15, a)));
        await(() -> zoom10.getcurrentZoomValue() == 10);
        zoom10.zoom(ZoomMotion.ZOOM_OUT, new Answer());
        await(() -> zoom10.getcurrentZoomValue() == 9);
        drone.refuse(0x40, 1);
        zoom10.zoom(ZoomMotion.ZOOM_OUT, null);
        assertEquals((byte) 0, answer(a -> zoom10.focus(FocusType.MANUAL_FOCUS, FocusMotion.FOCUS_NEAR, a)));

        GimbalZoom30x zoom30 = (GimbalZoom30x) gimbal(PlanType.O2Plan_ByrdT, GimbalType.ByrdT_30X_Zoom);
        GimbalGtir800 infrared = (GimbalGtir800) gimbal(PlanType.O2Plan_ByrdT, GimbalType.ByrdT_GTIR800);
        GimbalEnWei enWei = (GimbalEnWei) gimbal(PlanType.O2Plan_ByrdT, GimbalType.ByrdT_EnWei_Zoom);
        List<Consumer<Answer>> calls = Arrays.asList(a -> zoom30.setZoomValue(3, a),
                a -> zoom30.setVideoCompressFormat(1, a), a -> zoom30.setRecordResolution(1, a),
                a -> zoom30.setPhotoResolution(1, a), a -> zoom30.setAntiFlicker(1, a),
                a -> zoom30.setAntiFog(1, a), a -> zoom30.setDisplayColor(1, a), a -> zoom30.setAntiShake(true, a),
                a -> infrared.setImgMode((byte) 1, a), a -> infrared.setInfraredVideoFps(a, (byte) 9),
                a -> infrared.setLightingAlgorithm(a, (byte) 1), a -> infrared.setAmplification(a, (byte) 2),
                a -> infrared.setColor(a, (byte) 1), a -> infrared.setOverlay(a, (byte) 1),
                a -> infrared.setTempSwitch(a, true), a -> infrared.setThermometryPointType(a, (byte) 1),
                a -> infrared.setThermometryType(a, (byte) 1), a -> infrared.setShutterAutoOnOff(a, (byte) 1),
                a -> infrared.updateIrFirmware(a, (byte) 1), a -> infrared.setLuminosity(a, (byte) 3),
                a -> infrared.setContrast(a, (byte) 3), a -> infrared.setPointPosition(a, (short) 10, (short) 20),
                a -> infrared.setRectangle(a, (short) 1, (short) 2, (short) 3, (short) 4),
                a -> infrared.setFocalDistance(a, (byte) 1, (byte) 2), a -> infrared.setPicSaveType(a, (byte) 1),
                a -> infrared.setVideoSaveType(a, (byte) 1), a -> infrared.setShutterMakeup(a),
                a -> infrared.setSceneMakeUp(a), a -> infrared.getCameraInfo(a),
                a -> infrared.setTakePhoto(a, (byte) 1, (byte) 2, (byte) 3),
                enWei::openGimbal, enWei::closeGimbal, enWei::openGimbalFPV, enWei::closeGimbalFPV,
                enWei::setGimbalTime, a -> enWei.setTakePicturePeriodTime(1.5f, a), enWei::takeSinglePicture,
                enWei::takePicture, enWei::stopPicture);
        for (Consumer<Answer> call : calls) {
            succeeds(call);
        }
        awaitSent(0x25, 4, 0, 15);
        assertEquals(0x66, ((GduFrame) answer(infrared::getCloundInfo)).frame_cmd);
    }

    @Test
    public void firmwareVersionsAreReadAndCachedOnA58GPlan() {
        Context context = RuntimeEnvironment.getApplication();
        GduFirmwareManager firmware = new GduFirmwareManager(context);
        FirmwareInfo[] got = new FirmwareInfo[1];
        firmware.getFirmwareInfo(info -> got[0] = info, PlanType.O2Plan_5_8G);
        await(() -> got[0] != null);
        assertEquals("1.05", got[0].getFcVersion());
        assertEquals(20190521L, got[0].getOtaVersion());
        assertEquals("3.12", got[0].getAp12Version());
        assertEquals(105, got[0].getBatteryVersion());
        assertEquals(7, got[0].getBatteryCode());
        assertEquals(101, got[0].getGimbalVersion());
        SharedPreferences cache = context.getSharedPreferences("evralix_sdk", Context.MODE_PRIVATE);
        String[][] cached = {{"fly", "1.05"}, {"ota", "20190521"}, {"ap12", "3.12"}, {"battery", "105"},
                {"battery_code", "7"}, {"cloud", "101"}};
        for (String[] entry : cached) {
            assertEquals(entry[1], cache.getString("fly_type_5_8G_" + entry[0], null));
        }
    }

    @Test
    public void upgradeCommandsReachTheDroneAndReportItsAnswer() {
        GduUpgradeManager upgrade = new GduUpgradeManager(RuntimeEnvironment.getApplication());
        List<Byte> codes = new CopyOnWriteArrayList<>();
        SocketCallBack callBack = (code, bean) -> codes.add(code);
        byte[] md5 = {1, 2, 3, 4};
        upgrade.sendUpdateFM((byte) 1, (byte) 5, md5, callBack);
        upgrade.updateBattery(callBack);
        upgrade.updateBattery(callBack, md5);
        upgrade.updateHolder(callBack);
        upgrade.updateHolder(callBack, md5);
        upgrade.setImgSet((byte) 2, (byte) 3, callBack);
        upgrade.sendUpdateOTA(7L, callBack);
        upgrade.sendUpdateOTA(7L, md5, callBack);
        upgrade.updateAp12(callBack, "a", "b");
        upgrade.sendFrequencyID(new byte[]{9, 8}, callBack);
        upgrade.notifyPlaneReverse(callBack);
        await(() -> codes.size() == 11);
        assertTrue(codes.stream().allMatch(code -> code == 0));
        awaitSent(0x07, 1, 5, 1, 2, 3, 4);

        List<Boolean> results = new CopyOnWriteArrayList<>();
        GduUpgradeManager.OnUpgradeListener listener = new GduUpgradeManager.OnUpgradeListener() {
            public void onUpgradeSucceed() {
                results.add(true);
            }

            public void onUpgradeFailed() {
                results.add(false);
            }
        };
        upgrade.upgradeGimbal(md5, listener);
        await(() -> results.size() == 1);
        drone.refuse(0x31, 1);
        upgrade.upgradeGimbal(listener);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void compassCalibrationWalksThroughXyAndZAndEndsItself() {
        CalibrationGeomagneticManager calibration = new CalibrationGeomagneticManager();
        List<CalibrationState> states = new CopyOnWriteArrayList<>();
        calibration.setOnCalibrateGeomagneticListener(states::add);
        calibration.startCalibrate();
        await(() -> states.contains(CalibrationState.XY_CALIBRATING));
        calibration.stopCalibrate();
        awaitSent(17, 0);
        idle(1200);
        assertEquals(Arrays.asList(CalibrationState.XY_CALIBRATE_START, CalibrationState.XY_CALIBRATING), states);

        states.clear();
        calibration.startCalibrate();
        await(() -> states.contains(CalibrationState.Z_CALIBRATED));
        assertEquals(Arrays.asList(CalibrationState.XY_CALIBRATE_START, CalibrationState.XY_CALIBRATING,
                CalibrationState.XY_CALIBRATE_END, CalibrationState.Z_CALIBRATE_START,
                CalibrationState.Z_CALIBRATING, CalibrationState.Z_CALIBRATED), states);
        idle(100);
        int ignores = count(0x06);
        assertTrue(ignores > 0);
        drone.sendFrame(17, 0x02, (byte) 2, (byte) 2);
        idle(700);
        assertEquals(6, states.size());
        assertEquals(ignores, count(0x06));
    }
}
