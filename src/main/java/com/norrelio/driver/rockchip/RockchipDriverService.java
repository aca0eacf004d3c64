/*
 * Driver service that registers one HDMI display device with hardware id 0.
 */
package com.norrelio.driver.rockchip;

import com.norrelio.driver.BaseDriverService;

public final class RockchipDriverService extends BaseDriverService {	
	public RockchipDriverService() { 
		super("RockchipDriverService");
		super.addHardware(new RockchipDisplay(this,0));
	}
}
