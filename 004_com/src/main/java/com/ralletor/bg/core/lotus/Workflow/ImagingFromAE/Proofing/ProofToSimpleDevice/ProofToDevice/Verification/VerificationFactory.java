/*
 * Builds the verification strip for a proof job from its attribute table. It gets the proof server
 * for the job's workflow and checks that the server offers the requested measuring device and
 * strip type. It then wraps the device as inline or plain and packs the job's color and ink
 * settings into a VerificationInputJobParameters. The strip type key picks an Esko, Fogra or TIF
 * strip class. Esko strips first get an ASCII-only job name, and some of them require CMS.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class VerificationFactory
{
  /**
   * Reads MeasuringDevice, StripType, ProofWorkflow and ApplyCMS from inputJobAttributes, plus
   * either ColorStrategy or the three explicit profile keys. Each failed check stops it with an
   * ImagingException that carries a message key and, for the first two checks, the rejected value.
   */
  public static VerificationStrip createVerificationStrip(Hashtable<String, Object> inputJobAttributes, Vector<Hashtable<String, Object>> jobInks, ProofWorkflowManager proofWorkflowManager, CMSUtils cmsUtils, BG_TURL settingsTURL, String teamworkJobName, Double actualPlateSize, String userName)
    throws ImagingException,
    Exception
  {
    String measuringDevice = (String)inputJobAttributes.get("MeasuringDevice");
    String chartKey = (String)inputJobAttributes.get("StripType");
    String proofWorkflowConfigFile = (String)inputJobAttributes.get("ProofWorkflow");
    VerificationStrip verificationStrip = null;

    ProofServer proofServer = proofWorkflowManager.getProofServer(proofWorkflowConfigFile);
    Vector<String> measuringDevices = proofServer.getMeasuringDevices();
    // A server that reports no devices rejects every request, the same way as an unknown device
    // name. Vector.contains matches by equals, so the name must match exactly.
    if ((measuringDevices == null) || (!measuringDevices.contains(measuringDevice)))
    {
      throw new ImagingException("Imaging.Verification.InvalidMeasuringDevice", measuringDevice);
    }


    // The strip list is looked up for one device, so this check can only run after the device has
    // passed the check above.
    Vector<String> strips = proofServer.getStrips(measuringDevice);
    if ((strips == null) || (!strips.contains(chartKey)))
    {
      throw new ImagingException("Imaging.Verification.InvalidStrip", chartKey);
    }

    ProofWorkflow proofWorkflow = proofServer.getProofWorkflow(proofWorkflowConfigFile);
    VerificationMeasuringDevice verificationMeasuringDevice;
    // An inline device needs workflow support and gets the ECH header for its device and chart
    // pair. A plain device is wrapped with only its name and server.
    if (proofServer.isInlineDevice(measuringDevice)) {
      if (!proofWorkflow.supportsInlineDevices()) {
        throw new ImagingException("Imaging.Verification.InlineDeviceNotSupportedByWorkflow");
      }
      // Even when the workflow allows inline devices, the ILS20 model also needs support for old
      // inline devices.
      if ((!proofWorkflow.supportsOldInlineDevices()) && (measuringDevice.equalsIgnoreCase(ProofServer.sSpectroProofer_ILS20))) {
        throw new ImagingException("Imaging.Verification.OldInlineDeviceNotSupportedByWorkflow");
      }
      String ech = proofServer.getECHHeader(measuringDevice, chartKey);
      verificationMeasuringDevice = new VerificationMeasuringDeviceInline(measuringDevice, proofServer, ech);
    } else {
      verificationMeasuringDevice = new VerificationMeasuringDevice(measuringDevice, proofServer);
    }

    boolean applyCMS = ((Boolean)inputJobAttributes.get("ApplyCMS")).booleanValue();
    Hashtable supportedInks = proofWorkflow.getSupportedInks();
    String recalibrationProfile = proofWorkflow.getRecalibration();

    // This stays false unless ColorStrategy is given. A job set up with explicit profiles can
    // therefore never pass the Equinox check below.
    boolean equinoxListCompatible = false;
    VerificationInputJobParameters verificationInputJobParameters;
    if (inputJobAttributes.containsKey("ColorStrategy")) {
      String colorStrategy = (String)inputJobAttributes.get("ColorStrategy");
      equinoxListCompatible = cmsUtils.isEquinoxProfile(cmsUtils.getSourceProfileForStrategy(colorStrategy));
      boolean emulation = false;
      String emulationStrategy = null;
      // Emulation attributes are read only on the color strategy path. If EmulationProof is true
      // and EmulationColorStrategy is null or empty, the job is rejected rather than built without
      // an emulation strategy.
      if (inputJobAttributes.containsKey("EmulationProof")) {
        emulation = ((Boolean)inputJobAttributes.get("EmulationProof")).booleanValue();
        if (emulation) {
          emulationStrategy = (String)inputJobAttributes.get("EmulationColorStrategy");
          if (StringUtils.isEmpty(emulationStrategy)) {
            throw new ImagingException("Imaging.NoEmulationStrategy");
          }

        }

      }

      if (emulation)
        verificationInputJobParameters = new VerificationInputJobParameters(teamworkJobName, jobInks, supportedInks, colorStrategy, emulationStrategy, applyCMS, recalibrationProfile);
      else
        verificationInputJobParameters = new VerificationInputJobParameters(teamworkJobName, jobInks, supportedInks, colorStrategy, applyCMS, recalibrationProfile);
    }
    else
    {
      // Hashtable.get returns null for absent keys, and any such null is passed on unchanged.
      String sourceProfile = (String)inputJobAttributes.get("SourceProfile");
      String destinationProfile = (String)inputJobAttributes.get("DestinationProfile");
      String renderingIntent = (String)inputJobAttributes.get("RenderingIntent");
      verificationInputJobParameters = new VerificationInputJobParameters(teamworkJobName, jobInks, supportedInks, sourceProfile, destinationProfile, renderingIntent, applyCMS, recalibrationProfile);
    }

    // The job name is normalized before any Esko strip is built, so each Esko strip sees the
    // ASCII-only name. An Esko key that matches none of the three sub-types leaves the result
    // null.
    if (ProofServer.isEskoStrip(chartKey)) {
      verificationInputJobParameters.normalizeForGenChart();

      if (ProofServer.isEskoStandardStrip(chartKey)) {
        verificationStrip = new EskoStandardVerificationStrip(verificationMeasuringDevice, verificationInputJobParameters, cmsUtils, settingsTURL, userName);
      }
      else if (ProofServer.isEskoSolidStrip(chartKey)) {
        // Solid strips require CMS. Standard Esko strips are built whatever applyCMS is.
        if (!applyCMS) {
          throw new ImagingException("Imaging.Verification.AlwaysApplyCMS");
        }
        verificationStrip = new EskoSolidVerificationStrip(verificationMeasuringDevice, verificationInputJobParameters, cmsUtils, settingsTURL, userName);
      }
      else if (ProofServer.isEskoEquinoxStrip(chartKey)) {
        if (!applyCMS) {
          throw new ImagingException("Imaging.Verification.AlwaysApplyCMSEquinox");
        }
        // Example: a job with ApplyCMS true but no ColorStrategy reaches this line with
        // equinoxListCompatible still false, so it fails with EquinoxNotSupported.
        if (!equinoxListCompatible) {
          throw new ImagingException("Imaging.Verification.EquinoxNotSupported");
        }
        verificationStrip = new EskoEquinoxVerificationStrip(verificationMeasuringDevice, verificationInputJobParameters, cmsUtils, settingsTURL, userName);
      }
    }
    else if (ProofServer.isFograStrip(chartKey)) {
      // Fogra and TIF strips also receive the server, chart key, workflow manager and actual plate
      // size. Their job name keeps any non-ASCII characters.
      verificationStrip = new ProofServerFograVerificationStrip(verificationInputJobParameters, proofServer, verificationMeasuringDevice, chartKey, proofWorkflowManager, cmsUtils, settingsTURL, userName, actualPlateSize);
    }
    else if (ProofServer.isTifStrip(chartKey)) {
      verificationStrip = new ProofServerTifVerificationStrip(verificationInputJobParameters, proofServer, verificationMeasuringDevice, chartKey, proofWorkflowManager, cmsUtils, settingsTURL, userName, actualPlateSize);
    }

    // The result is null, with no exception, when chartKey belongs to none of the Esko, Fogra or
    // TIF families.
    return verificationStrip;
  }
}
