/*
 * Declares natives for a packer that one overload builds from resource paths plus a pack path and
 * the other from a file path plus an unpack directory. It does not extend CCurveJni_TCurveReader,
 * so these natives resolve only once that class's library-loading static block has run.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

/**
 * JNI Java class for the Packer class of CCurve library
 */

public class CCurveJni_TPacker {
	public native static long NewCCurvePacker(long lib, String[] paths, String packPath);

	public native static long NewCCurvePacker(long lib, String filePath, String unpackToDir);

	public native static int Pack(long lib, long packer);

	public native static int Unpack(long lib, long packer, int overwrite);

	public native static String[] ListAllResourcesInPack(long lib, long packer);

	public native static String[] ListMissingResources(long lib, long packer);

	public native static String[] ListExistingResources(long lib, long packer);

	public native static int KillCCurvePacker(long lib, long packer);
}
