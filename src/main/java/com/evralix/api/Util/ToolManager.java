/*
 * Static helpers that turn drone data into app values. They convert limit frames into heights and
 * distances in metres, turn the self-check words in GlobalVariable into a DroneException of
 * per-subsystem flags, and format milliseconds as a timestamp string. The two PD distance
 * converters return their argument unchanged. The class keeps no state of its own, and
 * getDroneException reads whatever GlobalVariable holds at call time.
 */
package com.evralix.api.Util;

import com.evralix.drone.DroneException;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ToolManager {
    public static int PDRealDidstance2FakeDistance(int distancemeter) {
       return distancemeter;
    }
    public static int PDFakeDistance2RealDistance(int Fakedistancemeter){
        return Fakedistancemeter;
    }
    /**
     * byte Parameter 1 limitType
     *Byte Parameter 2-5 Maximum height limit, cm unit
     *Byte Parameter 6-9 Maximum distance limit, cm unit
     * @param limitType
     * @return
     */
    public static int getLimitHeightOrDistance(byte state,GduFrame bean,int limitType){
        // limitType 1 gives the distance and 2 the height. Any other limitType, a state other than
        // 0, or content of 4 bytes or fewer gives -1. The cm values are divided by 100 and
        // truncated, so 12345 cm gives 123 m.
        int height=-1,distance=-1;
        if(state==0&&bean.frame_content.length>4){
            height= DataUtil.byte2IntLowBefore(bean.frame_content,1)/100;
            distance=DataUtil.byte2IntLowBefore(bean.frame_content,5)/100;
            if(limitType==1) return distance;
            if(limitType==2)  return height;
            else return -1;
        }
       return -1;
    }

    /**
     * Returns {height, distance} in metres, or {0, 0} when state is not 0 or the content is too
     * short.
     */
    public static int[] getLimitHeightOrDistance(byte state,GduFrame bean){
        int height=-1,distance=-1;
        // A new int array starts as {0, 0}, which is why failure gives zeros here while the
        // three-argument overload gives -1.
        int[]  limitDistances=new int[2];
        if(state==0&&bean.frame_content.length>4){
            height= DataUtil.byte2IntLowBefore(bean.frame_content,1)/100;
            distance=DataUtil.byte2IntLowBefore(bean.frame_content,5)/100;
            limitDistances[0]=height;
            limitDistances[1]=distance;
        }
        return limitDistances;
    }
    public static DroneException getDroneException(){
        DroneException droneException=new DroneException();
        // Each element is one bit of CheckSelfResult, and a 1 sets the matching flag. Several bits
        // can feed one flag, and one bit can feed several.
        byte[] bit= DataUtil.int2Bit(GlobalVariable.CheckSelfResult);

        // Bits 23 and 24 also set isEnvironmentAbnormal below, so either of them raises both flags
        // together.
        if(bit[1]==1||bit[12]==1||bit[23]==1||bit[24]==1){
            droneException.MAGNETOMETER_EXCEPTION=true;
        }else{
            droneException.MAGNETOMETER_EXCEPTION=false;
        }

        if(bit[23]==1||bit[24]==1){
            droneException.isEnvironmentAbnormal=true;
        }else{
            droneException.isEnvironmentAbnormal=false;
        }
        if(bit[8]==1||bit[25]==1){
            droneException.BAROMETER_EXCEPTION=true;
        }else{
            droneException.BAROMETER_EXCEPTION=false;
        }
        if(bit[6]==1){
            droneException.OPTICAL_EXCEPTION=true;
        }else{
            droneException.OPTICAL_EXCEPTION=false;
        }
        if(bit[7]==1||bit[14]==1||bit[15]==1||bit[16]==1){
            droneException.ULTRASONIC_EXCEPTION=true;
        }else{
            droneException.ULTRASONIC_EXCEPTION=false;
        }
        if(bit[10]==1||bit[17]==1||bit[18]==1){
            droneException.IMU_EXCEPTION=true;
        }else{
            droneException.IMU_EXCEPTION=false;
        }
        if(bit[4]==1){
            droneException.GPS_EXCEPTION=true;
        }else{
            droneException.GPS_EXCEPTION=false;
        }
        // A second status word, read with getBit rather than int2Bit. Only its elements 0 and 2
        // are used.
        byte[] bit_C= DataUtil.getBit(GlobalVariable.CheckSelfResult_C);
        if(bit_C[0]==1){
            droneException.VISION_SYS_EXCEPTION=true;
        }else{
            droneException.VISION_SYS_EXCEPTION=false;
        }
        // The gimbal flag comes from HolderIsErr rather than from a bit, and only the value 2 sets
        // it.
        if (GlobalVariable.HolderIsErr==2){
            droneException.GIMBAL_SYS_EXCEPTION=true;
        }else{
            droneException.GIMBAL_SYS_EXCEPTION=false;
        }
        if(bit_C[2]==1){
            droneException.SMART_BATTERY_SYS_EXCEPTION=true;
        } else{
            droneException.SMART_BATTERY_SYS_EXCEPTION=false;
        }

        if(bit[5]==1){
            droneException.FORBIDEN_ZONE_EXCEPTION=true;
        }else{
            droneException.FORBIDEN_ZONE_EXCEPTION=false;
        }

        // Copied as it stands, not derived from any bit.
        droneException.HadNearWarnZone=GlobalVariable.HadNearWarnZone;

        return  droneException;

    }
    public static String getTime(long millis){
    // The pattern gives eight date digits, an underscore, then hours, minutes, seconds and three
    // millisecond digits with no separators. A formatter created per call is never shared between
    // threads.
    SimpleDateFormat sdr = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.CHINA);
        sdr.setTimeZone(TimeZone.getTimeZone("GTM"));
        return sdr.format(new Date(millis));
}

}
