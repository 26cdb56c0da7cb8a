/*
 * Describes one file to send to the drone and turns it into a JSON string. toJson reads the name
 * and length from the local file when that file exists. It picks a default drone path when none
 * was set. It returns null when no name is known or a JSON put fails.
 */
package com.evralix.gdusocketmodel;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFile_Bean {

    public String pathLocal;//本地路径
    private String pathDrone;//飞机路径

    private String name;
    public String md5_Str;
    private int length;

    public int id;

    public boolean isJson;

    public String toJson() {

        // pathLocal must be non-null, since new File throws NullPointerException on null.
        File file = new File(pathLocal);
        // If the file is missing, name and length keep the values from any earlier call.
        if (file.exists() && file.isFile()) {
            name = file.getName();
            length = (int) file.length();
        }

        JSONObject json = new JSONObject();

        // A path set through setPathDrone skips this choice, and a chosen default is stored, so
        // later calls reuse it.
        if(TextUtils.isEmpty(pathDrone)){
            // Without the file there is no name to choose the drone path by, and no JSON.
            if (name == null) {
                return null;
            }
            if (name.endsWith("")) {
                pathDrone = "/usr/share/data/adsp/";
            } else if (name.endsWith("")) {
                pathDrone = "/home/linaro/AERIAL/";
            } else {
                pathDrone = "/home/linaro/ota_package/";
            }
        }

        try {
            json.put("name", name);
            json.put("", md5_Str);
            json.put("length", length);
            json.put("path", pathDrone);
            json.put("", id);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    public void setPathDrone(String pathDrone) {
        this.pathDrone = pathDrone;
    }

}
