/*
 * Driver service that registers one lights device with hardware id 0.
 */
package com.norrelio.driver.lights;

import com.norrelio.driver.BaseDriverService;

public final class NorreLioLightsService extends BaseDriverService {
	public NorreLioLightsService() { 
		super("NorreLioLightsService");
		super.addHardware(new NorreLioLights(this,0));
	}
}
