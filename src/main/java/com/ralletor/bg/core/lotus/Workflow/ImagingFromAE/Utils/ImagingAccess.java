/*
 * Maps technology names and output formats to license feature names and passes each one to the
 * abstract checkLicense, which subclasses implement. The public methods build feature names by
 * concatenating fixed prefixes, format names and suffixes, and return the answer of checkLicense.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

abstract class ImagingAccess
{
	abstract boolean checkLicense(String name);

	/**
	 * Names are matched ignoring case. A name that matches none of the three branches returns true
	 * without any license check.
	 */
	public boolean isTechnologySupported(String name)
	{
		boolean valid = true;
		final String suffixWspm	= "wspm";
		final String suffixCrss	= "crss";
		final String suffixQoptics	= "qoptics";
		final String prefixRss = "rss";
		final String prefixPcw = "pcw";
		final String prefixCrc = "crc";

		if(name.equalsIgnoreCase("Crystal"))
		{
			String feature = prefixCrc + "00";
			valid = checkLicense(prefixRss + feature + suffixWspm);
		}
		else if (name.equalsIgnoreCase("CrystalS"))
		{
			String feature = prefixCrc + "00";
			valid = checkLicense(prefixRss + feature + suffixCrss);
		}
		else if (name.equalsIgnoreCase("QCells"))
		{
			String feature = prefixCrc + "00";
			valid = checkLicense(prefixPcw + suffixQoptics);
		}
		return valid;
	}

	/**
	 * jpeg is checked against the tiff license and lenx/llen against len. For example "JPEG" asks
	 * for "iepmtiffoutput".
	 */
	public boolean hasUnlimitedSizeLicense(String format)
	{
		String nFormat = format;
		if (format.equalsIgnoreCase("jpeg"))
			nFormat = "tiff";
		else if (format.equalsIgnoreCase("lenx") || format.equalsIgnoreCase("llen"))
			nFormat = "len";
		return checkLicense("iepm" + nFormat + "output");
	}

	/**
	 * Len formats check the cdi feature. After the swap, the larger image dimension is compared to
	 * the larger bound of each pair, with 0.5 tolerance. The feature name uses the pair in its
	 * original order. Example, 18 x 22: the dimensions swap to 22 and 18. Pair 25/30 sorts to
	 * 30/25 and fits, so "iepm<format>2530" is checked. If that is refused, pair 24/20 fits next.
	 * The loop stops at the first license granted.
	 */
	public boolean hasSizeLicense(String format, double leftImageWidth, double topImageWidth)
	{
		boolean valid = false;
		try
		{
			String nFormat = format;
			if (format.equalsIgnoreCase("len") || format.equalsIgnoreCase("lenx") || format.equalsIgnoreCase("llen"))
				nFormat = "cdi"; // len formats use the cdi license
			// make leftImageWidth the larger of the two sizes
			if (leftImageWidth < topImageWidth)
			{
				double temp = leftImageWidth;
				leftImageWidth = topImageWidth;
				topImageWidth = temp;
			}
			int []p1 = {25,24,21,17};
			int []p2 = {30,20,20,12};
			assert (p1.length == p2.length);
			int []sortedP1 = p1.clone();
			int []sortedP2 = p2.clone();

			// sort p1 & p2 so that p1 >= p2!!
			for (int i = 0; i <sortedP1.length; i++)
			{
				if (sortedP1[i] < sortedP2[i])
				{
					int temp = sortedP1[i];
					sortedP1[i] = sortedP2[i];
					sortedP2[i] = temp;
				}
			}	
			for (int i = 0; i < sortedP1.length && !valid; i++)
			{	
				double sortedNumber1 = (double)sortedP1[i];
				double sortedNumber2 = (double)sortedP2[i];
				// both sizes must fit within the licensed format
				if (leftImageWidth < (sortedNumber1+.5) && topImageWidth < (sortedNumber2+.5))
				{
					String feature = "iepm" + nFormat + Integer.toString(p1[i]) + Integer.toString(p2[i]);
					valid = checkLicense(feature);
				}
			}
		}
		catch (Exception e)
		{
		}
		return valid;
	}

	/**
	 * Only the len, lenx and llen formats report that a size license exists.
	 */
	public boolean sizeLicenseExists(String format)
	{
		boolean exists = false;
		if (format.equalsIgnoreCase("lenx") || format.equalsIgnoreCase("llen") || format.equalsIgnoreCase("len"))
			exists = true;
		return exists;
	}
}
