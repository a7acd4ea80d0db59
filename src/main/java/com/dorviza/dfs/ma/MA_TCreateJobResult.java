/*
 * Holds the outcome of creating a job as fourteen final values, ten strings and four File objects,
 * which the constructor stores once and the getters return unchanged. Nothing is validated, so any
 * argument may be null and the matching getter then returns null.
 */
package com.dorviza.dfs.ma;

import java.io.File;

public final class MA_TCreateJobResult
{
	/**
	 * All fields are final and none is reassigned after construction, so a result never changes
	 * once built.
	 */
	private final String mHostId;
	private final String mJobName;
	private final File mWorkingDirectory;
	private final String mCdiFileName;
	private final String mParFileName;
	private final String mAcmFileName;
	private final String mJdfFileName;
	private final String mCgfFileName;
	private final File mHtmImagesDirectory;
	private final String mHtmFileName;
	private final String mXmlFileName;
	private final String mXmlRedirKey;
	private final File mPreviewImage;
	private final File mIMaskFile;

	/**
	 * Constructs a new <code>MA_TCreateJobResult</code>
	 */
	public MA_TCreateJobResult(String hostId, String jobName, File workingDirectory, String cdiFileName,
			String parFileName, String acmFileName, String jdfFileName, String cgfFileName, File htmImagesDirectory,
			String htmFileName, String xmlFileName, String xmlRedirKey, File previewImage, File iMaskFile)
	{
		// Each argument is stored as given without copying; String and java.io.File are both
		// immutable, so sharing them cannot change this object.
		mHostId = hostId;
		mJobName = jobName;
		mWorkingDirectory = workingDirectory;
		mCdiFileName = cdiFileName;
		mParFileName = parFileName;
		mAcmFileName = acmFileName;
		mJdfFileName = jdfFileName;
		mCgfFileName = cgfFileName;
		mHtmImagesDirectory = htmImagesDirectory;
		mHtmFileName = htmFileName;
		mXmlFileName = xmlFileName;
		mXmlRedirKey = xmlRedirKey;
		mPreviewImage = previewImage;
		mIMaskFile = iMaskFile;
	}

	public String getHostId()
	{
		return mHostId;
	}

	public String getJobName()
	{
		return mJobName;
	}

	public File getWorkingDirectory()
	{
		return mWorkingDirectory;
	}

	public String getCdiFileName()
	{
		return mCdiFileName;
	}

	public String getParFileName()
	{
		return mParFileName;
	}

	public String getAcmFileName()
	{
		return mAcmFileName;
	}

	public String getJdfFileName()
	{
		return mJdfFileName;
	}

	public String getCgfFileName()
	{
		return mCgfFileName;
	}

	public File getHtmImagesDirectory()
	{
		return mHtmImagesDirectory;
	}

	public String getHtmFileName()
	{
		return mHtmFileName;
	}

	public String getXmlFileName()
	{
		return mXmlFileName;
	}

	public String getXmlRedirKey()
	{
		return mXmlRedirKey;
	}

	public File getPreviewImage()
	{
		return mPreviewImage;
	}

	public File getIMaskFile()
	{
		return mIMaskFile;
	}
}
