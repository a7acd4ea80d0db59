package com.ralletor.bg.core.server.products.thumbs;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Used to identify a thumbnail at the proxy.
 * 
 * 
 */
public class P_ThumbnailRequest {

	private BG_TURL iJobUrl = null;

	private BG_TURL iFile = null;

	private int iPageIndex = -1;

	private int iHeight = 0;

	private double iFactor = 0;

	/**
	 * @param pJobUrl can be used to remove the thumbnail request when the job is removed.
	 * @param pFile for which the requests is made.
	 * @param pPageIndex for which the request is made.
	 * @param pHeight of the request. If the height is negative, it means the whole width or height of the thumbnail has
	 *            to be used. The resulting height depends on the factor.
	 * @param pFactor if the thumbnail page cannot be retrieved at the given height, the height of the thumbnail has to
	 *            be scaled using the factor.
	 */
	public P_ThumbnailRequest(	BG_TURL pJobUrl,
								BG_TURL pFile,
								int pPageIndex,
								int pHeight,
								double pFactor) {
		super();

		iJobUrl = pJobUrl;
		iFile = pFile;
		iPageIndex = pPageIndex;
		iHeight = pHeight;
		iFactor = pFactor;
	}

	/**
	 * Copies job, file, height and factor; only the page differs. This pairs with equals(request,
	 * page).
	 */
	public P_ThumbnailRequest(P_ThumbnailRequest pResource, int pPageIndex) {
		this(pResource.iJobUrl, pResource.iFile, pPageIndex, pResource.iHeight, pResource.iFactor);
	}

	public String toString() {
		// hashCode is built from this string, and iJobUrl is left out of both, so requests from
		// different jobs for the same page are equal. Every negative height prints nothing, as
		// does every factor <= 0. Such requests share a hash, but equals still tells them apart.
		return iFile + "?pageIndex=" + iPageIndex + (iHeight >= 0 ? "&height=" + iHeight : "") + (iFactor > 0 ? "&factor=" + iFactor : "");
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public boolean equals(Object pValue) {

		// The other request's iFile must be non-null, or this throws NullPointerException.
		if (pValue == null || pValue instanceof P_ThumbnailRequest == false) { return false; }

		P_ThumbnailRequest requestValue = (P_ThumbnailRequest) pValue;

		// first check the most complex to compare first and then work up to the most simple one
		// factors are equal or unequal, no relation between them

		// compare the BG_TURL. They have been compared using their unique key before,
		// but this only happens infrequently, thats why we hava a redundancy
		if (requestValue.iFile.equals(iFile) == false) { return false; }

		// compare page index (positive values, check is cheap)
		if (requestValue.iPageIndex != iPageIndex) { return false; }

		// compare height (positive values, check is cheap)
		if (requestValue.iHeight != iHeight) { return false; }

		// compare the scaling factor ?? ===> if the height has been used as criteria before, this one too
		if (requestValue.iFactor != iFactor) { return false; }

		return true;
	}

	/**
	 * Slightly different from the regular equals method so the Hashtable in iPendingList of P_ThumbnailServerProduct
	 * class works properly with multiple page downloads. {@link com.ralletor.bg.core.server.products.thumbs.P_ThumbnailServerProduct}.
	 * 
	 * See {@link #equals(Object) equals} method for information about requirements tobe equal.
	 * 
	 * @param pValue the request to compare this request with
	 * @param pPageIndex the page index to compare with the page index of this request
	 */
	public boolean equals(P_ThumbnailRequest pValue, int pPageIndex) {

		// first check the most complex to compare first and then work up to the most simple one
		// factors are equal or unequal, no relation between them

		// compare the filename. They have been compared using their unique key before,
		// but this only happens infrequently, thats why we hava a redundancy
		if (pValue.iFile.equals(iFile) == false) { return false; }

		// compare page index (positive values, check is cheap)
		if (pPageIndex != iPageIndex) { return false; }

		// if there is a height, compare it too
		if (iHeight >= 0 && pValue.iHeight != iHeight) { return false; }

		// compare the scaling factor ?? ===> if the height has been used as criteria before, this one too
		if (pValue.iFactor != iFactor) { return false; }

		// Reached when file, the given page and factor agree. Height is checked only if this
		// request's height is non-negative; a negative height matches any height, unlike
		// equals(Object). The page of pValue is ignored.
		return true;
	}

	public BG_TURL getJobUrl() {
		return iJobUrl;
	}

	public BG_TURL getFile() {
		return iFile;
	}

	public int getPageIndex() {
		return iPageIndex;
	}

	public int getHeight() {
		return iHeight;
	}

	/**
	 * Changing the height changes toString and hashCode. If this request is a hash key, its entry
	 * can no longer be found under the new hash.
	 */
	public void setHeight(int pValue) {
		iHeight = pValue;
	}

	public double getFactor() {
		return iFactor;
	}
}
