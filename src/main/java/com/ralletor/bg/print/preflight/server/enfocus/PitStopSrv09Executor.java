package com.ralletor.bg.print.preflight.server.enfocus;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Enumeration;

public class PitStopSrv09Executor extends PitStopSrv4Executor {
	/**
	 * Constructs the command line to launch the PitStop launcher
	 */
	protected String constructCommandLine(BG_TURL[] aParams) throws Exception {
		inputFile = aParams[0];
		reportType = getReportType();

		String reporttype = getReportUnit();

		reportFile = getLogFile(getReportURL(), reportType);
		outputFile = getOutputFile(aParams);
		// the execLocation is the pitstop library as given as init parameter
		BG_TURL execLocation = getExecLocation();
		// the profile
		BG_TURL profile = getProfileURL();
		// the actions
		BG_TList actions = getActionURLs();

		// construct the command line
		StringBuffer b = new StringBuffer(512);
		b.append(System.getProperty("user.dir")+"\\..\\bin_ix86\\pitstoplauncher09.exe");

		if (execLocation!=null) {
			b.append(" --library=");
			b.append(execLocation);
		}

		if (profile!=null) {
			b.append(" --profile=");
			b.append( profile);
		}

		if (actions!=null) {
			// append actions
			for (Enumeration e = actions.elements(); e.hasMoreElements(); ) {
				BG_TURL action = (BG_TURL)e.nextElement();
				b.append(" --action=");
				b.append(action.toString());
			}
		}
		b.append(" --input=");
		b.append(aParams[0]); // The first input parameter is the input file

		b.append(" --report=");
		b.append(reportFile);

		if (reporttype!=null && reporttype.length()>0) {
			b.append(" --units=");
			b.append(reporttype);
		}
		if (reportType!=null && reportType.length()>0) {
			b.append(" --reporttype=");
			b.append(reportType);
		}

		b.append(" --language=");
		b.append(getLangParameter());

		if (outputFile!=null) {
			b.append(" --output=");
			b.append(outputFile);
		}
		return b.toString();
	}

}
