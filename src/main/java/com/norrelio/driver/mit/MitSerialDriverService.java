/*
 * Driver service that registers a single serial display hardware when constructed.
 */
package com.norrelio.driver.mit;

import com.norrelio.driver.BaseDriverService;

public class MitSerialDriverService extends BaseDriverService {

	public MitSerialDriverService() {
		super("MitSerialDriverService");
		super.addHardware(new MitSerialDisplay(this));
	}

}
