/*
 * Static accessors return fixed build metadata strings, and main joins several of them into one
 * line and prints it to standard output.
 */
package com.ralletor.bg.core.server.bgtypes;

public abstract class BG_TBuildInfo
{

	/**
	 * The private constructor and abstract modifier prevent instances; every method is static.
	 */
	private BG_TBuildInfo()
	{
	}

	public static String GetMajorVersion()
	{
		return "18.0.1"; //$NON-NLS-1$
	}

	public static String GetBuildNumber()
	{
		return "1209"; //$NON-NLS-1$
	}

	public static String GetReleaseStage()
	{
		return ""; //$NON-NLS-1$
	}

	public static String GetProductTreeName()
	{
		return "BG_PROG_FASTSERVER_V180"; //$NON-NLS-1$
	}

	public static String GetDate()
	{
		return "Feb 14 2019"; //$NON-NLS-1$
	}

	public static String GetTime()
	{
		return "20:39:05"; //$NON-NLS-1$
	}

	public static void main( String args[] )
	{
		String answer;

		// The release stage is appended directly after the product tree name with no space, and
		// the major version comes last.
		answer = GetBuildNumber() + " " + GetProductTreeName() //$NON-NLS-1$
				+ GetReleaseStage() + " " + GetDate() //$NON-NLS-1$
				+ " " + GetMajorVersion(); //$NON-NLS-1$

		System.out.println( answer );
	}

}
