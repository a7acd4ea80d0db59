/*
 * Extends the ticket-to-JDF conversion for separation output. After the base conversion, it reads
 * "OutputIntentFromFile" to choose between the PDF's own ICC profile and a supplied one. It then
 * resolves "SourceProfile" to a cached ICC file and sets it as the destination profile. Missing or
 * invalid values throw ImagingException.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.task.ImagingFromAETask;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class SeparationsTask extends ImagingFromAETask
{
	public SeparationsTask(PM_TResourcePool resourcePool, PM_TManager manager)
	{
		super(resourcePool, manager);
	}

	protected BG_TURL ticket2JDFFromSeparations(BG_TURL url, boolean flag) throws Exception
	{
		BG_TURL jdf = ticket2JDFFromAE(url, flag);

		setInfoForGraphicsXMP(true);


		String outputIntentValue = resolve("OutputIntentFromFile");

		if (outputIntentValue != null)
		{
			addLogging(Category_PdfObjects, String.format("%-30s: %S", "Output Intent From File", outputIntentValue + "\n"));
			// Only "true" or "false", in any case, are accepted. The source profile is still
			// resolved and required in both cases.
			if (outputIntentValue.equalsIgnoreCase("true")) 
			{
				iJDFProcess.setPDFICCProfileUsage("UsePDL");
			} 
			else if (outputIntentValue.equalsIgnoreCase("false")) 
			{
				iJDFProcess.setPDFICCProfileUsage("UseSupplied");
			} 
			else 
			{			
				throw new ImagingException("Imaging.InvalidOutputIntent", smartNameInfo("OutputIntentFromFile"));
			}

			CMS_TProxy cms = null;

			try 
			{
				// The proxy comes from a shared pool, and the finally block returns it even when a
				// check below throws.
				cms = iPMResourcePool.borrowCMSProxy();

				String outputColorSpaceValue = resolve("SourceProfile");

				{
					if (!StringUtils.isEmpty(outputColorSpaceValue)) 
					{
						CMSUtils utils = new CMSUtils(cms);
						// The profile name must be among the press profiles the CMS reports.
						if (!containsIgnoreCase(utils.getPressProfiles(), outputColorSpaceValue)) 
						{
							throw new ImagingException("Imaging.InvalidSourceProfile", outputColorSpaceValue);
						}
						String path = cms.GetCachedICCProcessPath(outputColorSpaceValue);
						if (!StringUtils.isEmpty(path)) 
						{
							BG_TURL url2;
							// A path starting with two backslashes is a UNC network path and is
							// converted through a file URI. Any other path goes through the local
							// conversion.
							if (!path.startsWith("\\\\")) 
							{
								url2 = BG_TURL.LocalToBG_TURL(path);
							} 
							else 
							{
								url2 = BG_TURL.FromURI(new File(path).toURI());
							}

							// write to job log
							addLogging(Category_PdfObjects, String.format("%-30s: %S", "Output Color Profile", url2 + "\n"));
							// fill in the real path into JDF
							iJDFProcess.setPDFDestinationProfile(url2);
						} 
						else 
						{
							throw new ImagingException("Imaging.InvalidOutputColorProfile", smartNameInfo("SourceProfile"));
						}
					} 
					else 
					{
						throw new ImagingException("Imaging.NoOutputColorProfile");
					}
				}
			} 
			finally 
			{
				if (cms != null) 
				{
					iPMResourcePool.returnCMSProxy(cms);
				}
			}
		} 
		else 
		{
			throw new ImagingException("Imaging.NoOutputIntent");
		}
		return jdf;
	}
}
