package com.evralix.remotecontrol.config;

import com.evralix.remotecontrol.model.GDUComment;
import com.evralix.remotecontrol.model.GDUConstants;
import com.evralix.remotecontrol.usb.UavConstants;

public class WifiNetworkConfig implements NetworkConfig {

    @Override
    public void configureAll() {
        configureHttp();
        configureUdp();
        configureFtp();
    }

    @Override
    public void configureHttp() {
        GDUComment.httpHost = "http://192.168.1.1";
        // Unlike the local profile, these URLs are literals rather than built from httpHost, so
        // changing httpHost alone would not move them.
        GDUComment.urlPic = "http://192.168.1.1/uav.cgi?op=select&type=pic&startPos=1";
        GDUComment.urlPicPage = GDUConstants.WIFI_URL_PIC_PAGE;
        GDUComment.picDelete = GDUConstants.WIFI_PIC_DELETE;
        GDUComment.videoDelete = GDUConstants.WIFI_VIDEO_DELETE;
        GDUComment.urlVideo = "http://192.168.1.1/uav.cgi?op=select&type=video&startPos=1";
        GDUComment.urlVideoPage = GDUConstants.WIFI_URL_VIDEO_PAGE;
    }

    @Override
    public void configureUdp() {
        GDUComment.udpIp = "192.168.1.1";
        GDUComment.udpPort = 7088;
    }

    @Override
    public void configureFtp() {
        GDUComment.ftpIp = "192.168.1.1";
        GDUComment.ftpPort = UavConstants.FTP_PORT;
    }
}
