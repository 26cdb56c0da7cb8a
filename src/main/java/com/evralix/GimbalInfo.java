/*
 * Holds one gimbal reading (yaw, roll and pitch angles as shorts, a status byte, a version number
 * and an SD flag) in plain fields with accessors that store any value as given, without checks.
 */
package com.evralix;

public class GimbalInfo 
{
	private short yawAngle;
	private short rollAngle;
	private short pitchAngle;
	private byte status;
	private double version;
	/**
	 * Read through isHadSD; it is false until setHadSD is called.
	 */
	private boolean hadSD;
	public short getYawAngle() 
	{
		return yawAngle;
	}
	public void setYawAngle(short yawAngle) 
	{
		this.yawAngle = yawAngle;
	}
	public short getRollAngle() 
	{
		return rollAngle;
	}
	public void setRollAngle(short rollAngle) 
	{
		this.rollAngle = rollAngle;
	}
	public short getPitchAngle() 
	{
		return pitchAngle;
	}
	public void setPitchAngle(short pitchAngle) 
	{
		this.pitchAngle = pitchAngle;
	}
	public byte getStatus() 
	{
		return status;
	}
	public double getVersion() 
	{
		return version;
	}
	public void setVersion(double version) 
	{
		this.version = version;
	}
	public boolean isHadSD() 
	{
		return hadSD;
	}
	public void setHadSD(boolean hadSD) 
	{
		this.hadSD = hadSD;
	}
	
}
