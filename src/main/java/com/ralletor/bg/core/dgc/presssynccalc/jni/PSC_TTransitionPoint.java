/*
 * Holds a transition point as an x tone value and a y print value, and can produce a copy of
 * itself.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TTransitionPoint implements Cloneable {
  double mTransitionPointX;
  double mTransitionPointY;

  /**
   * The dot-gain argument becomes the x value returned by getToneValue, and the print argument the
   * y value.
   */
  public PSC_TTransitionPoint(double transitionPointDotGain, double transitionPointPrint) {
    mTransitionPointX = transitionPointDotGain;
    mTransitionPointY = transitionPointPrint;
  }

  public double getToneValue() {
    return mTransitionPointX;
  }

  public double getPrint() {
    return mTransitionPointY;
  }

  @Override
  public PSC_TTransitionPoint clone() throws CloneNotSupportedException {
    // A plain field copy is enough because both fields are primitive doubles.
    PSC_TTransitionPoint tmpObject = (PSC_TTransitionPoint) super.clone();

    return tmpObject;
  }

}
