package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;

/**
 * This is just an interface to all environment variables used by the system
 */

class ICPro_SystemEnvirs {
	/**
	 * Return the 'pressync target smoothing mode'
	 * @returns the configured option, 0 if the environment var does not exist
	 */
	public static int getPressSyncTargetSmoothingOption() {
		String iIdentString = System.getenv("CURVEPILOT_PRESSSYNC_SMOOTHINGOPTION");
		if (iIdentString == null) {
			return 0;
		}
		// Only an unset variable yields 0. A value that is not a decimal int, such as "abc" or
		// "2.5", makes parseInt throw NumberFormatException to the caller.
		int iIdent = Integer.parseInt(iIdentString);
		return iIdent;
	}

	/**
	 * Return the 'advanced gray balance' options
	 * @returns the configured options, 0 if the environment var does not exist
	 */
	public static int getAdvancedGrayBalanceOptions() {
		String iIdentString = System.getenv("CURVEPILOT_GRAYBALANCE_ADV");
		if (iIdentString == null) {
			return 0;
		}
		// Same rule: an unset variable gives 0, and a non-integer value throws
		// NumberFormatException.
		int iIdent = Integer.parseInt(iIdentString);
		return iIdent;
	}

	/**
	 * Return the product version
	 * @returns a String
	 */
	public static String getProductVersion() {
		return BG_TBuildInfo.GetMajorVersion ();
	}

	/**
	 * Return the product version
	 * @returns a String
	 */
	public static String getProductVersionLong() {
		return BG_TBuildInfo.GetMajorVersion ();
	}

	/**
	 * Return the product release stage
	 * @returns a String
	 */
	public static String getProductReleaseStage() {
		return BG_TBuildInfo.GetReleaseStage ();
	}

	/**
	 * Return the path for the program data folder
	 * @return a String or null if the environment var does not exist
	 */
	public static String getProductProgFolderPath() {
		// The variable's name comes from BG_TBuildInfo.GetProductTreeName(); returns null when
		// that variable is unset.
		return System.getenv(BG_TBuildInfo.GetProductTreeName());
	}

	/**
	 * Return the path for the product data folder
	 * @return a String or null if the environment var does not exist
	 */
	public static String getProductDataFolderPath() {
		return System.getenv("BG_DATA_INTELLICURVE_V200");
	}

	/**
	 * Return the PressSync Reports path
	 * @return a String or null if the environment var does not exist
	 */
	public static String getPressSyncReportPath() {
		return System.getenv("CURVEPILOT_PRESSSYNC_REPORTPATH");
	}

}
