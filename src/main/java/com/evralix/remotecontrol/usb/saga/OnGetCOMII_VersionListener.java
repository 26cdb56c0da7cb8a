/*
 * Receives the COMII version text that SagaDispatcher decodes from a version answer.
 */
package com.evralix.remotecontrol.usb.saga;

public interface OnGetCOMII_VersionListener {

    void onGetCOMII_Version(String version);
}
