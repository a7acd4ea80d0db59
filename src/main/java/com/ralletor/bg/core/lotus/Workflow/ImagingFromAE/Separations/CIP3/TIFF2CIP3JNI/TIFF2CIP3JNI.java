/*
 * Gives Java callers one static entry point to a native routine that writes a CIP3 file from TIFF
 * separations. CreateCIP3File first loads the native library once, then passes every argument
 * unchanged to the native method and returns its integer result. Each 2-D array holds one row per
 * sheet.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.TIFF2CIP3JNI;

/* JNI wrapper for the TIFF2CIP3 library used for generating CIP3 files from tiff separations */

public class TIFF2CIP3JNI
{
	/**
	 * The result the native call returns on success; callers compare against it.
	 */
	public static final int kResultOK = 0x1;

	private TIFF2CIP3JNI(){};

	private static boolean sDLLLoaded = false;

	public static int CreateCIP3File(String aOutputName,
							  		String aCompression,
							  		String aEncoding,
							  		String[][] aFrontTIFFSeparationNames,
							  		String[][] aFrontTIFFSeparationPaths,
							  		String[][] aBackTIFFSeparationNames,
							  		String[][] aBackTIFFSeparationPaths,
							  		String[][] aRequiredInputParameterKeys,
							  		String[][] aRequiredInputParameterValues,
							  		String[][] aOptionalInputParameterKeys,
							  		Object[][] aOptionalInputParameterValues) throws Exception
	{
		LoadLibrary();
		return CreateCIP3FileNative(aOutputName, aCompression, aEncoding, aFrontTIFFSeparationNames, aFrontTIFFSeparationPaths, aBackTIFFSeparationNames, aBackTIFFSeparationPaths, aRequiredInputParameterKeys, aRequiredInputParameterValues, aOptionalInputParameterKeys, aOptionalInputParameterValues);
	}

	private static void LoadLibrary() throws Exception
	{
		if (sDLLLoaded) return;

		synchronized(TIFF2CIP3JNI.class)
		{
			// Checked again under the lock so that two threads that both passed the first check
			// load only once.
			if (sDLLLoaded) return;

			try
			{
				System.loadLibrary("TIFF2CIP3JNI");
				sDLLLoaded = true;
			}
			catch (Throwable e)
			{
				// Left false so that a later call tries to load again.
				sDLLLoaded = false;
				e.printStackTrace();
				// Any failure, including a link error, becomes a checked Exception that does not
				// keep the cause.
				throw new Exception("Unable to load library '" + "TIFF2CIP3JNI" + "'");
			}
		}
	}

	private static native int CreateCIP3FileNative(String aOutputName,
									 				String aCompression,
									 				String aEncoding,
									 				String[][] aFrontTIFFSeparationNames,
									 				String[][] aFrontTIFFSeparationPaths,
									 				String[][] aBackTIFFSeparationNames,
									 				String[][] aBackTIFFSeparationPaths,
									 				String[][] aRequiredInputParameterKeys,
									 				String[][] aRequiredInputParameterValues,
									 				String[][] aOptionalInputParameterKeys,
									 				Object[][] aOptionalInputParameterValues);
}
