/*
 * Creates the RS232 driver service with exactly one NorreLioRS232 hardware object, id 0.
 */
package com.norrelio.driver.rs232;

import com.norrelio.driver.BaseDriverService;

/**
 * This the one service class that controls all the hardware components.
 */
public final class NorreLioRS232Service extends BaseDriverService
{

    public NorreLioRS232Service()
    {
        super("IAdeaRS232Service");
        super.addHardware(new NorreLioRS232(this, 0));

    }
}
