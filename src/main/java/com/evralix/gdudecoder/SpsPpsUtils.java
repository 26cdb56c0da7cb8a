/*
 * Supplies built-in codec parameter sets and frame sizes for a few resolution codes. getSpsAndPPS
 * splits the code's array into a start-code-prefixed SPS and PPS, and getVideoW and getVideoH give
 * the width and height for the same code.
 */
package com.evralix.gdudecoder;

import java.util.ArrayList;
import java.util.List;

public class SpsPpsUtils {

    byte[] paramsType0;
    byte[] paramsType1;
    byte[] paramsType2;
    byte[] paramsType3;
    byte[] paramsType4;
    byte[] paramsType101;

    public SpsPpsUtils() {
        initParams();
    }

    /**
     * Arrays range from 17 to 20 bytes, so getSpsAndPPS splits them relative to their end.
     */
    private void initParams(){
        paramsType0 = new byte[]{
                0x67, 0x42, (byte) 0x80, 0x0D, (byte) 0xDA, 0x05, 0x07, (byte) 0xE8, 0x06, (byte) 0xD0, (byte) 0xA1, 0x35, 0x04, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2
        };

        paramsType1 = new byte[]{
                0x67, 0x42, (byte) 0x80, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xF6, (byte) 0x80, 0x6D, 0x0A, 0x13, 0x50, 0x04, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2
        };
        paramsType101 = new byte[]{
                0x67, 0x42, (byte) 0x80, 0x1E, (byte) 0xDA, 0x03, 0x20, (byte) 0xEF, (byte) 0xE2, 0x20, 0x1B, 0x42, (byte) 0x84, (byte) 0xD4, 0x04, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2
        };
        paramsType2 = new byte[]{
                0x67, 0x42, (byte) 0x80, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE8, 0x06, (byte) 0xD0, (byte) 0xA1, 0x35, 0x04, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2
        };

        paramsType3 = new byte[]{
                0x67, 0x42, (byte) 0x80, 0x28, (byte) 0xDA, 0x01, (byte) 0xE0, 0x08, (byte) 0x9F, (byte) 0x96, 0x01, (byte) 0xB4, 0x28, 0x4D, 0x40, 0x04, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2
        };

        paramsType4 = new byte[]{
                0x67, 0x42, (byte) 0x80, 0x16, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, (byte) 0x80, 0x6D, 0x0A, 0x13, 0x50, 0x04, 0x68, (byte) 0xCE, 0x06, (byte) 0xE2
         };

    }


    public List<byte[]> getSpsAndPPS(byte videoResolution){
        List<byte[]> listSpsAndPps;
        byte[] spsAndPps = null;
        listSpsAndPps = new ArrayList<>(2);
        // Code 101 falls into default, which only breaks; any unlisted code leaves spsAndPps null
        // and the length read below throws NullPointerException.
        switch(videoResolution){
            case 0 : spsAndPps = paramsType0;
                break;
            case 1 : spsAndPps = paramsType1;
                break;
            case 2: spsAndPps = paramsType2;
                break;
            case 3 : spsAndPps = paramsType3;
                break;
            case 4: spsAndPps = paramsType4;
                break;
            case 101: spsAndPps = paramsType101;
            default:
                break;
        }

        // SPS is every byte but the last five behind a 00 00 00 01 start code; code 0's 17 bytes
        // give a 16-byte array.
        int spsLen = spsAndPps.length - 5;
        byte[] sps = new byte[4 + spsLen];
        sps[0] = 0;
        sps[1] = 0;
        sps[2] = 0;
        sps[3] = 1;
        System.arraycopy(spsAndPps, 0, sps, 4, spsLen);

        // PPS is the last four bytes behind a start code, giving 8 bytes; the byte between the two
        // parts goes into neither.
        int ppsLen = 4;
        byte[] pps = new byte[4 + ppsLen];
        pps[0] = 0;
        pps[1] = 0;
        pps[2] = 0;
        pps[3] = 1;
        System.arraycopy(spsAndPps, spsAndPps.length - ppsLen, pps, 4, ppsLen);

        listSpsAndPps.add(sps);
        listSpsAndPps.add(pps);
        return listSpsAndPps;
    }

    /**
     * Codes 0, 1, 3 and 4 give 320, 640, 1920 and 640; code 2, 101 and unlisted codes keep 1280.
     */
    public int getVideoW(byte videoResolution) {
        int width = 1280;

        switch(videoResolution){
            case 0 : width = 320;
                break;
            case 1 : width = 640;
                break;
            case 3 : width = 1920;
                break;
            case 4 : width = 640;
                break;
            default:
                break;
        }

        return width;
    }

    /**
     * Pairs with getVideoW: 320x240, 640x480, 1920x1080, 640x360, otherwise 1280x720.
     */
    public int getVideoH(byte videoResolution){
        int height = 720;
        switch(videoResolution){
            case 0 : height = 240;
                break;
            case 1 : height = 480;
                break;
            case 3 : height = 1080;
                break;
            case 4 : height = 360;
                break;
            default:
                break;
        }

        return height;
    }



}
