/*
 * Answers output-license questions by building key strings and passing them to checkLicense, which
 * a subclass supplies. No license data is held here. The size check puts both the requested size
 * and each tier long side first, then tries the tiers in list order until one key is granted.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

abstract class ImagingAccess
{

	/**
	 * "jpeg" uses the "tiff" key. Unlike hasSizeLicense, a null prefix throws here.
	 */
	public boolean hasUnlimitedSizeLicense(String prefix)
	{
		if (prefix.equalsIgnoreCase("jpeg"))
		{
			prefix = "tiff";
		}
		String key= "iepm" + prefix + "output";
		return checkLicense(key);
	}

	/**
	 * Example with prefix "cdi" and a 22 x 18 request: the tiers become 30x25, 24x20, 21x20 and
	 * 17x12. The request fits the first tier within the 0.5 margin, so "iepmcdi2530" is tried,
	 * built from the unswapped list, and "iepmcdi2420" is tried next if that is denied. Any
	 * exception, such as a null prefix, gives false.
	 */
	@SuppressWarnings("all")
	public boolean hasSizeLicense(String prefix, double widthInch, double heightInch) 
	{
		boolean outputAllowed = false;
		try
		{
			if (prefix.equalsIgnoreCase("len"))
			{
				prefix = "cdi";
			}

			//swap
			if (widthInch < heightInch)
			{
				double swap = widthInch;
				widthInch = heightInch;
				heightInch = swap;
			}

			int[] widthList = {25, 24, 21, 17};
			int[] heightList = {30, 20, 20, 12};
			assert(widthList.length == heightList.length);
			int[] decimalsw = widthList.clone();
			int[] decimalsh = heightList.clone();
			//compare with imposed size
			for (int i = 0; i < decimalsw.length; i++)
			{
				if (decimalsw[i] < decimalsh[i])
				{
					int swap = decimalsw[i];
					decimalsw[i] = decimalsh[i];
					decimalsh[i] = swap;
				}
			}
			//check license;
			for (int i = 0; i < decimalsw.length; i++)
			{
				if (!outputAllowed)
				{
					if (widthInch < decimalsw[i] + 0.5 && heightInch < decimalsh[i] + 0.5)
					{
						String licenseCheck = "iepm"+prefix+Integer.toString(widthList[i])+Integer.toString(heightList[i]);
						outputAllowed = checkLicense(licenseCheck);
					}
				}
			}
		}
		catch(Exception e)
		{

		}
		return outputAllowed;
	}

	public boolean sizeLicenseExists(String prefix) 
	{
		boolean outputAllowed = false;
		if (prefix.equalsIgnoreCase("len"))
		{
			outputAllowed = true;
		}
		return outputAllowed;
	}

	abstract boolean checkLicense(String license);

}
