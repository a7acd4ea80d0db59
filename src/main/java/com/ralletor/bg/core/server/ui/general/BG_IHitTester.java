package com.ralletor.bg.core.server.ui.general;

import java.awt.Point;

/**
 * Instances of this interface may be used to specify a hot point on
 * GUI elements.
 * <p>
 * Hot points allow user interaction with GUI components, which are not
 * rectangular or irregular shaped.
 */
public interface BG_IHitTester {
  /**
   * Is called to determine whether the given point hits the hot point area.
   *
   * @param lPoint the point to test
   * @return true, if the specified point is inside the hot point
   *         area, else false.
   */
  boolean contains(Point lPoint);
}
