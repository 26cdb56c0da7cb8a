/*
 * Contract for uploading an update file over USB: start or stop an upload, move raw bytes,
 * register a callback and feed back reply status bytes.
 */
package com.evralix.remotecontrol.upload_tool;

public interface UsbUpdateFile {
	public boolean sendData(byte[] data, int offset, int count);

	public byte[] receiveData();

	boolean startUpdate(String pathLocal, String md5_Str, boolean isJson);// 开始升级

	void stopUpdate();

	public void setUsbUpdateFileCb(UsbUpdateFile_CB usbUpdateFileCb);

	public void setReplyStatus(byte... status);
}
