/*
 * Parses a binary stream of no-fly zones into NoFlyZoneBean objects and returns those whose centre
 * lies within 100 km of a given point. getNearbyNofly parses first, appending every record to
 * mNoFlyZoneList, then filters that list with Location.distanceBetween.
 */
package com.evralix.api.Util;

import android.location.Location;

import com.evralix.map.NoFlyZoneBean;
import com.evralix.util.ByteUtilsLowBefore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NoFlyUtil {

    private final int RANGE = 100000;
    /**
     * Zones accumulate here across calls; nothing in this class clears the list, so each
     * getNearbyNofly call appends the stream's zones again before filtering.
     */
    private List<NoFlyZoneBean>mNoFlyZoneList;

    public NoFlyUtil(){
        mNoFlyZoneList = new ArrayList<>();
    }
    public List<NoFlyZoneBean> getNearbyNofly(InputStream inputStream,double lat, double lon) {
        parseData(inputStream);
        return filterNearbyNofly(lat,lon);
    }

    private List<NoFlyZoneBean> filterNearbyNofly(double lat, double lon){

        List<NoFlyZoneBean> showFly = new ArrayList<>();
        float[] results = new float[1];

        if(mNoFlyZoneList != null) {
            for (NoFlyZoneBean flyZoneBean : mNoFlyZoneList) {

                Location.distanceBetween(flyZoneBean.getLatitude(), flyZoneBean.getLongitude(),
                        lat, lon, results);
                // Distance is measured to the zone centre and the radius is not used, so a centre
                // 99,999 m away is kept and one at exactly 100,000 m is not.
                if (results[0] < RANGE/*meter*/)
                    showFly.add(flyZoneBean);
            }
        }

        return showFly;
    }

    private void parseData(InputStream is){
        try {
            // The whole stream is read into one buffer sized by available(), and the stream is
            // closed here, so it cannot be reused afterwards.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();

            int i = 0;
            // The layout is a 4-byte record count followed by that many records, each starting
            // with a tag byte.
            int num = ByteUtilsLowBefore.byte2Int(bytes, i);
            i = 4;
            for (int j = 0; j < num; j++) {
                // A 0x03 record carries 18 bytes after the tag: latitude and longitude (4 each),
                // radius (2), start and end time (4 each). Any other tag carries only the first 10
                // bytes.
                if (bytes[i] == (byte) 0x03) {
                    i++;
                    // Coordinates are stored as integers scaled by 10^7, so 225000000 becomes 22.5
                    // degrees.
                    double lat = ByteUtilsLowBefore.byte2Int(bytes, i) / Math.pow(10, 7);
                    i += 4;
                    double lon = ByteUtilsLowBefore.byte2Int(bytes, i) / Math.pow(10, 7);
                    i += 4;
                    short radius = ByteUtilsLowBefore.byte2short(bytes, i);
                    i += 2;
                    // Masking with 0xFFFFFFFFL reads the four bytes as unsigned, so -1 becomes
                    // 4294967295.
                    long startTime = ByteUtilsLowBefore.byte2Int(bytes, i) & 0xFFFFFFFFL;
                    i += 4;
                    long endTime = ByteUtilsLowBefore.byte2Int(bytes, i) & 0xFFFFFFFFL;
                    i += 4;
                    mNoFlyZoneList.add(new NoFlyZoneBean(lat, lon, radius, startTime, endTime));
                } else {
                    i++;
                    double lat = ByteUtilsLowBefore.byte2Int(bytes, i) / Math.pow(10, 7);
                    i += 4;
                    double lon = ByteUtilsLowBefore.byte2Int(bytes, i) / Math.pow(10, 7);
                    i += 4;
                    short radius = ByteUtilsLowBefore.byte2short(bytes, i);
                    i += 2;
                    mNoFlyZoneList.add(new NoFlyZoneBean(lat, lon, radius));
                }
            }
        }catch (Exception e){
            // Any failure, such as a count larger than the data, stops parsing, and zones added
            // before it stay in the list.
            e.printStackTrace();
        }
    }
}
