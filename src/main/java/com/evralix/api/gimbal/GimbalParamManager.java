/*
 * Maps integer codes to camera-setting enum constants. The public lookups scan each enum's
 * values() in declaration order and return the first constant whose index equals the argument, or
 * whose key does in the case of PreviewResolution. When nothing matches they return a fixed
 * default, so an unknown code never yields null. The two private methods instead hard-code a
 * switch from small codes to ISO and EV constants. No state is kept, so one instance can serve any
 * number of callers.
 */
package com.evralix.api.gimbal;

import com.evralix.api._enum.EvValue;
import com.evralix.api._enum.EvValue_o2;
import com.evralix.api._enum.ISO_Value;
import com.evralix.api._enum.PhotoDpi;
import com.evralix.api._enum.VideoDpi;
import com.evralix.api._enum.WB_Value;
import com.evralix.drone.PreviewResolution;

public class GimbalParamManager {
    /**
     * Linear scan over the enum, so if two constants reported the same index, the one declared
     * earlier would win.
     */
    public PhotoDpi getPhotoDpiByIndex(int index) {
        for (PhotoDpi photoDpi : PhotoDpi.values()) {
            if (photoDpi.getIndex() == index) {
                return photoDpi;
            }
        }
        // An unmatched code such as -1 yields this default rather than null, so the result alone
        // cannot tell an unknown code apart from the real code of dpi_1920x1080.
        return PhotoDpi.dpi_1920x1080;
    }

    /**
     * Same scan as getPhotoDpiByIndex, so an unmatched code gives ISO_auto and cannot be told
     * apart from the real code of ISO_auto.
     */
    public ISO_Value getISOByIndex(int index) {
        for (ISO_Value isoValue : ISO_Value.values()) {
            if (isoValue.getIndex() == index) {
                return isoValue;
            }
        }
        return ISO_Value.ISO_auto;
    }

    /**
     * EvValue_o2 and EvValue are separate enums with their own getIndex, so a code must be looked
     * up in the enum it was taken from, either here or in getEVByindex.
     */
    public EvValue_o2 getEV_o2Byindex(int index) {
        for (EvValue_o2 evValue : EvValue_o2.values()) {
            if (evValue.getIndex() == index) {
                return evValue;
            }
        }
        return EvValue_o2.ev0;
    }

    public EvValue getEVByindex(int index) {
        for (EvValue evValue : EvValue.values()) {
            if (evValue.getIndex() == index) {
                return evValue;
            }
        }
        return EvValue.Ev0;
    }

    /**
     * This is the only lookup here that matches on getKey instead of getIndex.
     */
    public PreviewResolution getPreVeiwByIndex(int index) {
        for (PreviewResolution previewResolution : PreviewResolution.values()) {
            if (previewResolution.getKey() == index) {
                return previewResolution;
            }
        }
        return PreviewResolution.HD_MODE;
    }

    public VideoDpi getVideoDpiByIndex(int index) {
        for (VideoDpi videoDpi : VideoDpi.values()) {
            if (videoDpi.getIndex() == index) {
                return videoDpi;
            }
        }
        return VideoDpi.dpi_1080P_30;
    }

    public WB_Value getWB_ValueByIndex(int index) {
        for (WB_Value wbValue : WB_Value.values()) {
            if (wbValue.getIndex() == index) {
                return wbValue;
            }
        }
        return WB_Value.wb_auto;
    }

    /**
     * Hard-coded alternative to getISOByIndex in which codes 1 to 9 do not follow ascending ISO
     * order: for example, 7 gives ISO_50 and 8 gives ISO_6400. Code 0, negative codes and codes
     * above 9 all give ISO_auto.
     */
    private ISO_Value getISOByIndex2(int index) {
        // Every case returns, so no break is needed and nothing falls through to the next case.
        switch (index) {
            case 1:
                return ISO_Value.ISO_100;
            case 2:
                return ISO_Value.ISO_200;
            case 3:
                return ISO_Value.ISO_400;
            case 4:
                return ISO_Value.ISO_800;
            case 5:
                return ISO_Value.ISO_1600;
            case 6:
                return ISO_Value.ISO_3200;
            case 7:
                return ISO_Value.ISO_50;
            case 8:
                return ISO_Value.ISO_6400;
            case 9:
                return ISO_Value.ISO_12800;
        }
        return ISO_Value.ISO_auto;
    }

    /**
     * Codes 1 to 39 each map to one EvValue constant in no numeric pattern: for example, 19 gives
     * Ev_Auto, while 20 and 21 give Ev3 and Ev_3.
     */
    private EvValue getEvValueByIndex(int index) {
        switch (index) {
            case 1:
                return EvValue.Ev_12;
            case 2:
                return EvValue.EV_8;
            case 3:
                return EvValue.Ev_4;
            case 4:
                return EvValue.Ev4;
            case 5:
                return EvValue.Ev8;
            case 6:
                return EvValue.Ev12;
            case 7:
                return EvValue.EvP3;
            case 8:
                return EvValue.EvP7;
            case 9:
                return EvValue.Ev_P3;
            case 10:
                return EvValue.Ev_P7;
            case 11:
                return EvValue.Ev1;
            case 12:
                return EvValue.Ev1P3;
            case 13:
                return EvValue.Ev1P7;
            case 14:
                return EvValue.Ev2;
            case 15:
                return EvValue.Ev_1;
            case 16:
                return EvValue.Ev_1P3;
            case 17:
                return EvValue.Ev_1P7;
            case 18:
                return EvValue.Ev_2;
            case 19:
                return EvValue.Ev_Auto;
            case 20:
                return EvValue.Ev3;
            case 21:
                return EvValue.Ev_3;
            case 22:
                return EvValue.Ev_2P75;
            case 23:
                return EvValue.Ev_2P5;
            case 24:
                return EvValue.Ev_2P25;
            case 25:
                return EvValue.Ev_1P75;
            case 26:
                return EvValue.Ev_1P5;
            case 27:
                return EvValue.Ev_1P25;
            case 28:
                return EvValue.Ev_P75;
            case 29:
                return EvValue.Ev_P5;
            case 30:
                return EvValue.Ev_P25;
            case 31:
                return EvValue.EvP25;
            case 32:
                return EvValue.EvP5;
            case 33:
                return EvValue.EvP75;
            case 34:
                return EvValue.Ev1P25;
            case 35:
                return EvValue.Ev1P5;
            case 36:
                return EvValue.Ev1P75;
            case 37:
                return EvValue.Ev2P25;
            case 38:
                return EvValue.Ev2P5;
            case 39:
                return EvValue.Ev2P75;
        }

        // Ev0 is reached only by falling out of the switch, so code 0, negative codes and codes
        // above 39 all mean Ev0, not Ev_Auto.
        return EvValue.Ev0;
    }
}
