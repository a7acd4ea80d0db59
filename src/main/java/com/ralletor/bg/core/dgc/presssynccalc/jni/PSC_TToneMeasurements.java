/*
 * Holds one set of tone measurements: a paper value, a solid value and an array of patch values,
 * all set through the constructor and replaceable afterwards by the setters.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TToneMeasurements {

  private double mPaper;

  private double mSolid;

  private PSC_TTonePatch[] mPatchValues;

  public PSC_TToneMeasurements(double paper, double solid, PSC_TTonePatch[] toneMeasurementValues) {
    setPaper(paper);
    setSolid(solid);
    setPatchValues(toneMeasurementValues);
  }

  public void setPaper(double paper) {
    mPaper = paper;
  }

  public double getPaper() {
    return mPaper;
  }

  public void setSolid(double solid) {
    mSolid = solid;
  }

  public double getSolid() {
    return mSolid;
  }

  /**
   * Keeps the caller's array itself rather than a copy, so later changes to that array show
   * through getPatchValues.
   */
  public void setPatchValues(PSC_TTonePatch[] patchValues) {
    this.mPatchValues = patchValues;
  }

  public PSC_TTonePatch[] getPatchValues() {
    return mPatchValues;
  }

}
