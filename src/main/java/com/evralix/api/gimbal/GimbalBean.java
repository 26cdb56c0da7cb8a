/*
 * Holds the camera settings and SD card figures decoded from one camera-args reply by
 * Gimbal.getCameraArgs, with plain getters and setters and a one-line toString for logging.
 */
package com.evralix.api.gimbal;

import com.evralix.api._enum.EvValue;
import com.evralix.api._enum.EvValue_o2;
import com.evralix.api._enum.ISO_Value;
import com.evralix.api._enum.PhotoDpi;
import com.evralix.api._enum.VideoDpi;
import com.evralix.api._enum.WB_Value;
import com.evralix.drone.GduSD;
import com.evralix.drone.PreviewResolution;

public class GimbalBean {
	/**
	 * Typed as Object because it may hold either an EvValue or an EvValue_o2; toString checks for
	 * EvValue and casts any other non-null value to EvValue_o2.
	 */
	private Object evValue;
	private ISO_Value iso_value;
	private WB_Value wb_value;
	private VideoDpi videoDpi;
	private PhotoDpi photoDpi;
	/**
	 * Total and used card sums as set by getCameraArgs, which has already multiplied each by 10.
	 */
	private GduSD gduSD;
	private PreviewResolution preViewDpi;

	/**
	 * A field that is not set, as in a bean from a short frame, is printed as null. preViewDpi is
	 * not printed.
	 */
	@Override
	public String toString() {
		// Fields are joined as name:value pairs separated by commas, in the order ev, wb, iso,
		// photo, video, sd, sdUsed.
		StringBuffer stringBuffer = new StringBuffer();
		if(evValue instanceof EvValue){
			stringBuffer.append("ev:" + (((EvValue) evValue).getValue()));
		}else{
			stringBuffer.append("ev:" + (evValue == null ? null : ((EvValue_o2) evValue).getValue()));

		}
		stringBuffer.append(",wb:" + (wb_value == null ? null : wb_value.getValue()));
		stringBuffer.append(",iso:" + (iso_value == null ? null : iso_value.getValue()));
		stringBuffer.append(",photo:" + (photoDpi == null ? null : photoDpi.getValue()));
		stringBuffer.append(",video:" + (videoDpi == null ? null : videoDpi.getValue()));
		stringBuffer.append(",sd:" + (gduSD == null ? null : gduSD.getTotalCardSum()));
		stringBuffer.append(",sdUsed:" + (gduSD == null ? null : gduSD.getUsedCardSum()));
		return stringBuffer.toString();
	}

	public PreviewResolution getPreViewDpi() {
		return preViewDpi;
	}

	public void setPreViewDpi(PreviewResolution preViewDpi) {
		this.preViewDpi = preViewDpi;
	}

	public Object getEvValue() {
		return evValue;
	}

	public void setEvValue(Object evValue) {
		this.evValue = evValue;
	}

	public ISO_Value getIso_value() {
		return iso_value;
	}

	public void setIso_value(ISO_Value iso_value) {
		this.iso_value = iso_value;
	}

	public WB_Value getWb_value() {
		return wb_value;
	}

	public void setWb_value(WB_Value wb_value) {
		this.wb_value = wb_value;
	}

	public VideoDpi getVideoDpi() {
		return videoDpi;
	}

	public void setVideoDpi(VideoDpi videoDpi) {
		this.videoDpi = videoDpi;
	}

	public PhotoDpi getPhotoDpi() {
		return photoDpi;
	}

	public void setPhotoDpi(PhotoDpi photoDpi) {
		this.photoDpi = photoDpi;
	}

	public GduSD getGduSD() {
		return gduSD;
	}

	public void setGduSD(GduSD gduSD) {
		this.gduSD= gduSD;
	}

}
