/*
 * Registers an AmlogicDisplay hardware item, bound to this service, when the service is
 * constructed.
 */
package com.norrelio.driver.amlogic;

import com.norrelio.driver.BaseDriverService;

public final class AmlogicDriverService extends BaseDriverService {
  public AmlogicDriverService() {
    super("AmlogicDriverService");
    super.addHardware(new AmlogicDisplay(this));
  }
}
