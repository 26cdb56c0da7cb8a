/*
 * Gives the 4K gimbal the GimbalEIW camera settings, on the link passed in.
 */
package com.evralix.api.gimbal;

import com.evralix.gdusocket.GduCommunication;

/**
 * The 4K gimbal; it uses the base camera settings unchanged.
 */
public class Gimbal4K extends GimbalEIW {

    public Gimbal4K(GduCommunication gduCommunication) {
        super(gduCommunication);
    }

}
