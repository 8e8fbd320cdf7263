package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight, a device the emulator has not got: does nothing.
 */
public class Light
{
	public static void setLightOff()
	{
	}
}
