/*
 * Holds the color and ink settings a verification strip needs from a proof job. Every public
 * constructor first runs the private one, which turns the job's ink tables and the proofer's
 * parallel name lists into Ink vectors. Each public constructor then records one of two setups: a
 * color strategy, optionally with an emulation strategy, or an explicit source profile,
 * destination profile and rendering intent. Callers read the values through getters.
 * normalizeForGenChart is the only method that changes state after construction.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.Ink;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;

import java.text.Normalizer;
import java.util.Hashtable;
import java.util.Vector;

public class VerificationInputJobParameters
{
  private String iJobFileName;
  private Vector<Ink> iJobInkSet;
  private Vector<Ink> iProoferInkSet;
  private boolean iApplyCMS;
  private boolean iColorStrategyIsUsed;
  private String iColorStrategy;
  private boolean iEmulationStrategyIsUsed;
  private String iEmulationStrategy;
  private String iSourceProfile;
  private String iDestinationProfile;
  private String iRenderingIntent;
  private String iRecalibrationProfile;

  /**
   * Plain color strategy setup: emulation is flagged off and its strategy is set to an empty
   * string, not null.
   */
  public VerificationInputJobParameters(String teamWorkJobName, Vector<Hashtable<String, Object>> teamWorkJobInkSet, Hashtable<String, Vector<String>> prooferInkSet, String colorStrategy, boolean applyCMS, String recalibrationProfile)
  {
    this(teamWorkJobName, teamWorkJobInkSet, prooferInkSet, applyCMS, recalibrationProfile);
    this.iColorStrategyIsUsed = true;
    this.iColorStrategy = colorStrategy;
    this.iEmulationStrategyIsUsed = false;
    this.iEmulationStrategy = "";
  }

  public VerificationInputJobParameters(String teamWorkJobName, Vector<Hashtable<String, Object>> teamWorkJobInkSet, Hashtable<String, Vector<String>> prooferInkSet, String colorStrategy, String emulationStrategy, boolean applyCMS, String recalibrationProfile)
  {
    this(teamWorkJobName, teamWorkJobInkSet, prooferInkSet, applyCMS, recalibrationProfile);
    this.iColorStrategyIsUsed = true;
    this.iColorStrategy = colorStrategy;
    this.iEmulationStrategyIsUsed = true;
    this.iEmulationStrategy = emulationStrategy;
  }

  /**
   * Explicit profile setup: both strategy fields are set to empty strings, so their getters return
   * "" rather than null here. The profile values are stored as passed.
   */
  public VerificationInputJobParameters(String teamWorkJobName, Vector<Hashtable<String, Object>> teamWorkJobInkSet, Hashtable<String, Vector<String>> prooferInkSet, String sourceProfile, String destinationProfile, String renderingIntent, boolean applyCMS, String recalibrationProfile)
  {
    this(teamWorkJobName, teamWorkJobInkSet, prooferInkSet, applyCMS, recalibrationProfile);
    this.iColorStrategyIsUsed = false;
    this.iSourceProfile = sourceProfile;
    this.iDestinationProfile = destinationProfile;
    this.iRenderingIntent = renderingIntent;
    this.iColorStrategy = "";
    this.iEmulationStrategyIsUsed = false;
    this.iEmulationStrategy = "";
  }

  public String getJobFileName()
  {
    return this.iJobFileName;
  }

  public boolean getApplyCMS() {
    return this.iApplyCMS;
  }

  /**
   * Tells which getters hold meaningful values. When true, the strategy getters apply, and the
   * source, destination and rendering intent stay null. When false, those three apply.
   */
  public boolean isColorStrategyUsed() {
    return this.iColorStrategyIsUsed;
  }

  public String getColorStrategy() {
    return this.iColorStrategy;
  }

  public boolean isEmulationStrategyUsed() {
    return this.iEmulationStrategyIsUsed;
  }
  public String getEmulationStrategy() {
    return this.iEmulationStrategy;
  }

  public String getSourceProfile() {
    return this.iSourceProfile;
  }

  public String getDestinationProfile() {
    return this.iDestinationProfile;
  }

  public String getRenderingIntent() {
    return this.iRenderingIntent;
  }

  public String getRecalibrationProfile() {
    return this.iRecalibrationProfile;
  }

  /**
   * Counts the proofer's supported inks, not the job's inks.
   */
  public int getNumberOfOutputInks() {
    return this.iProoferInkSet.size();
  }

  public Vector<Ink> getJobInks() {
    return this.iJobInkSet;
  }

  // Decomposes accented characters and drops everything outside ASCII
  public void normalizeForGenChart()
  {
    // Example: a stored name Café_1 becomes Cafe_1, because NFD splits é into e plus a combining
    // accent, and the filter then removes the accent.
    iJobFileName = Normalizer.normalize(iJobFileName,Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
  }
  private VerificationInputJobParameters(String teamWorkJobName, Vector<Hashtable<String, Object>> teamWorkJobInkSet, Hashtable<String, Vector<String>> prooferInkSet, boolean applyCMS, String recalibrationProfile)
  {
    // Each percent sign becomes an underscore, so a job named A%B is held as A_B. The name must
    // not be null.
    this.iJobFileName = teamWorkJobName.replaceAll("%", "_");
    this.iJobInkSet = convertToInkList(teamWorkJobInkSet);
    this.iProoferInkSet = convertToInkList(prooferInkSet);
    this.iApplyCMS = applyCMS;
    this.iRecalibrationProfile = recalibrationProfile;
  }

  /**
   * Each table yields one Ink built from its colorBookEntry, colorBook and colorType values, kept
   * in the job's order. An empty vector gives an empty list.
   */
  private static Vector<Ink> convertToInkList(Vector<Hashtable<String, Object>> teamWorkJobInkSet) {
    Vector inkSet = new Vector();
    for (int ii = 0; ii < teamWorkJobInkSet.size(); ii++) {
      Hashtable inkProperties = (Hashtable)teamWorkJobInkSet.get(ii);
      inkSet.add(new Ink((String)inkProperties.get("colorBookEntry"), (String)inkProperties.get("colorBook"), (String)inkProperties.get("colorType")));
    }

    return inkSet;
  }

  /**
   * The INKNAMES and BOOKNAMES vectors are read as parallel lists, with index i of each forming
   * one Ink. Both keys must be present, and bookNames must hold at least as many entries as
   * inkNames.
   */
  private static Vector<Ink> convertToInkList(Hashtable<String, Vector<String>> prooferInkSet) {
    Vector inkSet = new Vector();
    Vector inkNames = (Vector)prooferInkSet.get(ProofWorkflow.INKNAMES);
    Vector bookNames = (Vector)prooferInkSet.get(ProofWorkflow.BOOKNAMES);
    for (int ii = 0; ii < inkNames.size(); ii++) {
      inkSet.add(new Ink((String)inkNames.get(ii), (String)bookNames.get(ii)));
    }

    return inkSet;
  }
}
