/*
 * Connection outcomes arrive as one of three kinds through the same method, so a receiver must
 * check for ConnAccessorySuccess before using the link.
 */
package com.evralix.remotecontrol.usb;

/**
 * Reports of AccessoryEngine. ConnAccessorySuccess is reported through onConnDeviceErr as well.
 */
public interface IAccessoryEngineCallBack {

    void onCreateLinkResult(int linkId, byte typeCode);

    void onDeviceDisconnected();

    void onConnDeviceErr(AccessoryConnType type);

    enum AccessoryConnType {
        OpenAccessoryErr,
        PutStreamIsNull,
        ConnAccessorySuccess
    }
}
