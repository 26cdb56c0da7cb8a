package com.evralix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the drone's media HTTP server (a device, not rebuilt here): serves uav.cgi on
 * loopback. op=select&type=pic|video&startPos=N answers page N (from 1) of the files its caller
 * added, as data items (path, size, thumb, title, created) with totalPage and currentPage;
 * op=delete&type=..&name=.. removes that file and answers {"Result":"OK"}, or {"Result":"FAIL"}
 * when there is no such file.
 */
public class MediaServerStandIn {
    private final HttpServer server;
    private final int pageSize;
    private final Map<String, List<JSONObject>> files = new HashMap<>();

    /** Port 0 picks a free port; see getPort. */
    public MediaServerStandIn(int port, int pageSize) throws IOException {
        this.pageSize = pageSize;
        files.put("pic", new ArrayList<>());
        files.put("video", new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/uav.cgi", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds a file of type "pic" or "video"; created is the time it was added. */
    public synchronized void addFile(String type, String title, long size) throws JSONException {
        JSONObject file = new JSONObject();
        file.put("path", "/" + type + "/" + title);
        file.put("size", String.valueOf(size));
        file.put("thumb", "/" + type + "/thumb/" + title);
        file.put("title", title);
        file.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        files.get(type).add(file);
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        synchronized (this) {
            List<JSONObject> list = files.get(query.get("type"));
            try {
                if (list == null) {
                    body = null;
                } else if ("select".equals(query.get("op"))) {
                    body = select(list, Integer.parseInt(query.get("startPos")));
                } else if ("delete".equals(query.get("op"))) {
                    body = delete(list, query.get("name"));
                } else {
                    body = null;
                }
            } catch (JSONException | NumberFormatException e) {
                body = null;
            }
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String select(List<JSONObject> list, int page) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(list.size(), page * pageSize); i++) {
            data.put(list.get(i));
        }
        return new JSONObject()
                .put("data", data)
                .put("totalPage", (list.size() + pageSize - 1) / pageSize)
                .put("currentPage", page)
                .toString();
    }

    private String delete(List<JSONObject> list, String name) throws JSONException {
        for (JSONObject file : list) {
            if (file.getString("title").equals(name)) {
                list.remove(file);
                return new JSONObject().put("Result", "OK").toString();
            }
        }
        return new JSONObject().put("Result", "FAIL").toString();
    }
}
