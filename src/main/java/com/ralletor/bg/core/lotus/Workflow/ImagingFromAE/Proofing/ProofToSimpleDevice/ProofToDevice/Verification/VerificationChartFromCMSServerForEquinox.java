/*
 * Chart variant whose base file is written by a CMSUtils call given the chart's call description
 * and a color strategy stored at construction. createChart points iIT8File at the base file when
 * it exists and throws otherwise, so the color conversion and layout steps of VerificationChart
 * can follow only after it succeeds.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

public class VerificationChartFromCMSServerForEquinox extends VerificationChartFromCMSServer {
    private String iColorStrategy;

    public VerificationChartFromCMSServerForEquinox(
            Chart pChart,
            CMSUtils pCMS,
            BG_TURL pWorkingDir,
            String pMeasuringDevice,
            String pColorStrategy,
            String pJobFileName) throws Exception{
        super(pChart,pCMS,pWorkingDir,pMeasuringDevice,pJobFileName);
        iColorStrategy = pColorStrategy;
    }

    @Override
    public void createChart() throws Exception{
        BG_TURL lBaseF = BG_TURL.FromString2(iBaseChart);
        File lBaseFF = new File(lBaseF.ToURI());

        iCMS.createEskoEquinoxCGatsFile(lBaseFF.toString(),iChart.CMSCallDescription(),iColorStrategy);

        if(lBaseFF.exists()){
            iIT8File = lBaseF;
        } else {
            throw new Exception("Creating the base chart failed");
        }
    }

}
