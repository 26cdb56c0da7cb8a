/*
 * Abstract Gimbal subclass whose only addition is an empty onDestroy hook for subclasses.
 */
package com.evralix.api.gimbal;

import com.evralix.gdusocket.GduCommunication;

public abstract class GimbalEIW extends Gimbal {

	public GimbalEIW(GduCommunication gduCommunication) {
		super(gduCommunication);
	}
	
	protected void onDestroy(){
	}

}
