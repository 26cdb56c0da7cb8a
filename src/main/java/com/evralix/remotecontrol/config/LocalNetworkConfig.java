package com.evralix.remotecontrol.config;

import com.evralix.remotecontrol.model.GDUComment;

public class LocalNetworkConfig implements NetworkConfig {

    @Override
    public void configureAll() {
        configureHttp();
        configureUdp();
        configureFtp();
    }

    @Override
    public void configureHttp() {
        GDUComment.httpHost = "http://127.0.0.1:7068";
        // The paged URLs end at startPos= so the caller appends the start index, while the fixed
        // pic and video URLs already ask for position 1.
        GDUComment.urlPic = GDUComment.httpHost + "/uav.cgi?op=select&type=pic&startPos=1";
        GDUComment.urlPicPage = GDUComment.httpHost + "/uav.cgi?op=select&type=pic&startPos=";
        GDUComment.picDelete = GDUComment.httpHost + "/uav.cgi?op=delete&type=pic&name=";
        GDUComment.videoDelete = GDUComment.httpHost + "/uav.cgi?op=delete&type=video&name=";
        GDUComment.urlVideo = GDUComment.httpHost + "/uav.cgi?op=select&type=video&startPos=1";
        GDUComment.urlVideoPage = GDUComment.httpHost + "/uav.cgi?op=select&type=video&startPos=";
    }

    @Override
    public void configureUdp() {
        GDUComment.udpIp = "127.0.0.1";
        GDUComment.udpPort = 7088;
    }

    @Override
    public void configureFtp() {
        GDUComment.ftpIp = "127.0.0.1";
        GDUComment.ftpPort = 7008;
    }
}
