/*
 * Tracks one measurement chart through three file stages (base, color-converted and laid-out)
 * whose path strings this class never assigns itself. iIT8File always points at the latest stage
 * confirmed on disk. Each stage method asks CMSUtils to write the next file from the previous one
 * and throws if the file does not appear. createChart does nothing here. finalize removes the base
 * and color-converted files, and createUniqueFileName finds a free name pair by adding a numbered
 * suffix.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;

public class VerificationChart {
    protected  BG_TURL iIT8File;
    protected  CMSUtils iCMS;

    protected  String iBaseChart;
    protected  String iColorConvertedChart;
    protected  String iLayoutedChart;

    protected  VerificationChart(CMSUtils pCMS){
        iCMS = pCMS;
    }

    public BG_TURL getFile(){
        return iIT8File;
    }

    public void createChart() throws Exception{

    }

    /**
     * Converts the base chart into the color-converted file using a color strategy; on success
     * iIT8File moves to the converted file. Any failure reaches the caller as a plain Exception
     * carrying only the original message.
     */
    public void colorConvertChart(String pColorStrategy,
                                  boolean pApplyCMS,
                                  String pRecalibrationProfile,
                                  boolean pRemoveFiles) throws Exception{
        try{
            BG_TURL lBaseF = BG_TURL.FromString2(iBaseChart);
            File lBaseFF = new File(lBaseF.ToURI());
            BG_TURL lConvertedF = BG_TURL.FromString2(iColorConvertedChart);
            File lConvertedFF = new File(lConvertedF.ToURI());
            iCMS.colorConvertChart(pColorStrategy,
                                   pRecalibrationProfile,
                                   lBaseFF.toString(),
                                   lConvertedFF.toString(),
                                   pApplyCMS,
                                   pRemoveFiles);
            if(lConvertedFF.exists()){
                iIT8File = lConvertedF;
            } else {
                throw new Exception("The color converted chart could not be found");
            }
        } catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Same as the strategy overload, but the conversion is driven by explicit source and
     * destination profiles and a rendering intent.
     */
    public void colorConvertChart(String pSourceProfile,
                                  String pDestinationProfile,
                                  String pRenderingIntent,
                                  boolean pApplyCMS,
                                  String pRecalibrationProfile,
                                  boolean pRemoveFiles) throws Exception{
        try{
            BG_TURL lBaseF = BG_TURL.FromString2(iBaseChart);
            File lBaseFF = new File(lBaseF.ToURI());
            BG_TURL lConvertedF = BG_TURL.FromString2(iColorConvertedChart);
            File lConvertedFF = new File(lConvertedF.ToURI());
            iCMS.colorConvertChart(pSourceProfile,
                                   pDestinationProfile,
                                   pRenderingIntent,
                                   pRecalibrationProfile,
                                   lBaseFF.toString(),
                                   lConvertedFF.toString(),
                                   pApplyCMS,
                                   pRemoveFiles);
            if(lConvertedFF.exists()){
                iIT8File = lConvertedF;
            } else {
                throw new Exception("The color converted chart could not be found");
            }
        } catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Lays out the color-converted file into the laid-out file, so a colorConvertChart call must
     * have produced that file first. The strip must supply non-null layout parameters containing
     * both row and column counts.
     */
    public void addLayout(VerificationStrip pStrip, VerificationMeasuringDevice pMeasuringDevice) throws Exception{
        BG_TURL lLayoutedF = BG_TURL.FromString2(iLayoutedChart);
        File lLayoutedFF = new File(lLayoutedF.ToURI());
        BG_TURL lConvertedF = BG_TURL.FromString2(iColorConvertedChart);
        File lConvertedFF = new File(lConvertedF.ToURI());

        Hashtable lLayoutParams = pStrip.getLayoutParameters();
        // Rows go into the X count and columns into the Y count: a table with 2 rows and 12
        // columns passes X=2, Y=12.
        int lNbPatchesX = ((Integer)lLayoutParams.get(ProofServer.sStripPatchesRows)).intValue();
        int lNbPatchesY = ((Integer)lLayoutParams.get(ProofServer.sStripPatchesColumns)).intValue();
        int lNeedsBorders = 0;
        String lStripType = pStrip.getStripType();
        // Borders are requested (1) only when the device needs them and the strip type equals one
        // of the two named ProofServer strip types; every other case passes 0.
        if(pMeasuringDevice.needsBorders() && (lStripType.equals(ProofServer.sEskoStandard) || lStripType.equals(ProofServer.sEskoSolid))){
            lNeedsBorders = 1;
        }
        iCMS.addLayoutToChart(lConvertedFF.toString(),
                              lLayoutedFF.toString(),
                              lNbPatchesX,lNbPatchesY,lNeedsBorders,pMeasuringDevice.getDeviceNumber());
        if(lLayoutedFF.exists()){
            iIT8File = lLayoutedF;
        } else {
            throw new Exception("The color converted chart could not be found");
        }
    }

    /**
     * Only the base and color-converted files are deleted; the laid-out file is left on disk. Null
     * paths are skipped.
     */
    public void finalize() throws Throwable{
        if(iBaseChart != null){
            BG_TURL lBaseF = BG_TURL.FromString2(iBaseChart);
            File lBaseFF = new File(lBaseF.ToURI());
            if(lBaseFF.exists()){
                lBaseFF.delete();
            }
        }
        if(iColorConvertedChart != null){
            BG_TURL lConvertedF = BG_TURL.FromString2(iColorConvertedChart);
            File lConvertedFF = new File(lConvertedF.ToURI());
            if(lConvertedFF.exists()){
                lConvertedFF.delete();
            }
        }
        super.finalize();
    }

    /**
     * pPath is concatenated directly, so it needs its own trailing separator. With path "/w/",
     * name "chart" and extensions ".it8" and ".pdf", if either "/w/chart.it8" or "/w/chart.pdf"
     * exists, "_c001", "_c002" and so on are tried. The method returns only the first-extension
     * name.
     */
    public static String createUniqueFileName(
            String pPath,
            String pChartName,
		    String pExtension1,
		    String pExtension2) throws Exception{
        String lFileName1 = pPath + pChartName + pExtension1 ;
        String lFileName2 = pPath + pChartName + pExtension2;

        BG_TURL lFile1U = BG_TURL.FromString2(lFileName1);
        File lFile1 = new File(lFile1U.ToURI());

        BG_TURL lFile2U = BG_TURL.FromString2(lFileName2);
        File lFile2 = new File(lFile2U.ToURI());

        boolean lExisting = lFile1.exists() || lFile2.exists();

        int lCounter = 1;
        // Counters run from 1 to 1000, padded to three digits below 1000 ("_c007", "_c042") and
        // giving "_c1000" at the end. After the last try the loop stops and returns that candidate
        // whether or not it is free.
        while(lExisting && lCounter < 1001){
            String lCounterString;
            if(lCounter < 10){
                lCounterString = "_c00" + lCounter;
            } else if(lCounter < 100){
                lCounterString = "_c0" + lCounter;
            } else {
                lCounterString = "_c" + lCounter;
            }
            lFileName1 = pPath + pChartName + lCounterString + pExtension1 ;
            lFileName2 = pPath + pChartName + lCounterString + pExtension2 ;

            lCounter = lCounter +1;

            lFile1U = BG_TURL.FromString2(lFileName1);
            lFile1 = new File(lFile1U.ToURI());
            lFile2U = BG_TURL.FromString2(lFileName2);
            lFile2 = new File(lFile2U.ToURI());

            lExisting = lFile1.exists() || lFile2.exists();
        }
        return lFileName1;
    }

    /**
     * File part of the laid-out chart path; ProofServerVerificationStrip uses it as the rip output
     * FileName.
     */
    public String getStripNameToUse() throws BG_EHRSyntaxError{
        BG_TURL lFile = BG_TURL.FromString2(iLayoutedChart);
        return lFile.FilePart();
    }
}
