/*
 * Concrete driver class that adds nothing to MitSerialDriverService.
 */
package com.norrelio.driver;

import com.norrelio.driver.mit.MitSerialDriverService;

public class MIT extends MitSerialDriverService
{
}
