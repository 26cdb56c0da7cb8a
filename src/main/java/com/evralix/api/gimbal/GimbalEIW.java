package com.evralix.api.gimbal;

import com.evralix.gdusocket.GduCommunication;

public abstract class GimbalEIW extends Gimbal {

	public GimbalEIW(GduCommunication mGduSocket) {
		super(mGduSocket);
	}
	
	/**
	 * Empty hook that subclasses override to release what they hold.
	 */
	protected void onDestroy(){
	}

}
