/*
 * Lists and deletes photo and video files on a drone by sending HTTP GET requests to its uav.cgi
 * endpoint. Each public method picks the host from the global connection type and builds the query
 * string from the media type. It then starts a new thread, which calls NetUtils.sendGet and parses
 * the JSON reply. Results come back through listener callbacks on that background thread, not on
 * the caller's thread, and errors are reported with the code -1.
 */
package com.evralix.api;

import android.util.Log;

import com.evralix.api.Util.NetUtils;
import com.evralix.config.GduConfig;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.multimedia.MultiMediaItemBean;
import com.evralix.multimedia.MultimediaType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GduMultimediaManager {

    /**
     * Callbacks run on the worker thread started by queryMultiMediaByType, so listeners that touch
     * the UI must switch threads themselves.
     */
    public interface OnMultiMediaQueryListener {
        void onQuerySucceed(List<MultiMediaItemBean> multiMediaList, int totalPage, int pageId);

        void onQueryFailed(int error);
    }

    /**
     * @param type    媒体类型
     * @param page    需要请求的页码
     * @param onMultiMediaQueryListener
     */
    public void queryMultiMediaByType(final MultimediaType type, int page, final OnMultiMediaQueryListener onMultiMediaQueryListener) {
         // url is assigned exactly once on each branch, so it stays effectively final and the
         // anonymous Runnable below can capture it.
         String url;
        // A USB link to the remote reaches the device through the loopback port; every other link
        // uses the drone's Wi-Fi address from GduConfig.DRONE_WIFI_IP.
        if (GlobalVariable.connType == ConnType.MGP03_RC_USB){
            if (type == MultimediaType.VIDEO) {
                // page is passed through unchanged as startPos, with no range check.
                url = "http://127.0.0.1:7068/uav.cgi?op=select&type=video&startPos=" + page;
            } else {
                url = "http://127.0.0.1:7068/uav.cgi?op=select&type=pic&startPos=" + page;
            }
        }else {
            if (type == MultimediaType.VIDEO) {
                url = "http://" + GduConfig.DRONE_WIFI_IP + "/uav.cgi?op=select&type=video&startPos=" + page;
            } else {
                url = "http://" + GduConfig.DRONE_WIFI_IP + "/uav.cgi?op=select&type=pic&startPos=" + page;
            }
        }
        Log.d("test","test url: "+url);

        // The blocking network call runs off the calling thread. Each call starts its own thread,
        // so replies to overlapping queries can arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryMultiMedia(url, onMultiMediaQueryListener);
            }
        }).start();


    }

    private void queryMultiMedia(final String url, final OnMultiMediaQueryListener onMultiMediaQueryListener) {

        try {
            String result = NetUtils.sendGet(url);
            Log.d("test","test url result: "+result);
            // A null reply is reported as a success with a null list and -1 for both page numbers,
            // so onQuerySucceed must accept a null list.
            if (result == null) {
                onMultiMediaQueryListener.onQuerySucceed(null, -1, -1);
                return;
            }

            List<MultiMediaItemBean> datas = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // The 17-character pattern matches the 8-digit date and the 9-digit time taken from
            // the title. The formatter is created per call, so it is never shared between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

            int totalPage = jsonObject.getInt("totalPage");
            int currentPage = jsonObject.getInt("currentPage");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject data = jsonArray.getJSONObject(i);

                String path = data.getString("path");
                String size = data.getString("size");
                String thum = data.getString("thumb");
                String title = data.getString("title");
                String created = data.getString("created");

                // title is expected as <prefix>_<yyyyMMdd>_<HHmmssSSS>.<ext>
                String[] timeArray = title.split("_");

                // For a title shaped like P_yyyyMMdd_HHmmssSSS.jpg, this joins parts 1 and 2 and
                // drops the extension. A title with fewer than two underscores throws, and the
                // catch below then fails the whole page.
                String timeStr = timeArray[1] + timeArray[2].split("\\.")[0];

                // Parsing uses the device's default time zone, and the result is stored as epoch
                // milliseconds.
                Date lastModifyDate = formatter.parse(timeStr);
                long lastModifyTime = lastModifyDate.getTime();

                MultiMediaItemBean multiMediaItemBean = new MultiMediaItemBean();
                multiMediaItemBean.path = path;
                multiMediaItemBean.lastModified = lastModifyTime;
                // Keeps only the text before the first dot of created, for display.
                multiMediaItemBean.lastModified_Str = created.split("\\.")[0];
                multiMediaItemBean.type = 1;
                multiMediaItemBean.coverPath = thum;
                multiMediaItemBean.name = title;
                multiMediaItemBean.size = size;
                datas.add(multiMediaItemBean);
            }

            onMultiMediaQueryListener.onQuerySucceed(datas, totalPage, currentPage);
        } catch (Exception e) {
            // Any missing key, bad JSON, or malformed title ends up here, and the listener gets a
            // single onQueryFailed(-1) with no partial list.
            e.printStackTrace();
            onMultiMediaQueryListener.onQueryFailed(-1);
        }
    }

    public interface OnMultiMediaDeleteListener {

        void onDeleteSucceed();

        void onDeleteFailed(int code);
    }


    /**
     *
     * @param multimediaType 媒体类型
     * @param name  文件名称
     * @param onMultiMediaDeleteListener
     *
     * result    删除媒体
     * */
    public void deleteMultimediaByType(MultimediaType multimediaType, String name, final OnMultiMediaDeleteListener onMultiMediaDeleteListener) {
        String url;
        if (GlobalVariable.connType == ConnType.MGP03_RC_USB){
            if (multimediaType == MultimediaType.VIDEO) {
                url = "http://127.0.0.1:7068/uav.cgi?op=delete&type=video&name=" + name;
            } else {
                url = "http://127.0.0.1:7068/uav.cgi?op=delete&type=pic&name=" + name;
            }
        }else {
            if (multimediaType == MultimediaType.VIDEO) {
                url = "http://" + GduConfig.DRONE_WIFI_IP + "/uav.cgi?op=delete&type=video&name=" + name;
            } else {
                url = "http://" + GduConfig.DRONE_WIFI_IP + "/uav.cgi?op=delete&type=pic&name=" + name;
            }
        }

        // Same threading as the query path: the delete result arrives on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteMultimedia(url, onMultiMediaDeleteListener);
            }
        }).start();
    }

    private void deleteMultimedia(final String url, final OnMultiMediaDeleteListener onMultiMediaDeleteListener) {
        try {
            String result = NetUtils.sendGet(url);
            if (result == null) {
                // Unlike a query, a null reply to a delete is treated as a failure.
                onMultiMediaDeleteListener.onDeleteFailed(-1);
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            // getString throws JSONException if Result is absent, which lands in the catch. Only
            // the exact, case-sensitive value OK counts as success.
            String resultStr = jsonObject.getString("Result");
            if (resultStr != null && resultStr.equals("OK")) {
                onMultiMediaDeleteListener.onDeleteSucceed();
            } else {
                onMultiMediaDeleteListener.onDeleteFailed(-1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onMultiMediaDeleteListener.onDeleteFailed(-1);
        }
    }
}
