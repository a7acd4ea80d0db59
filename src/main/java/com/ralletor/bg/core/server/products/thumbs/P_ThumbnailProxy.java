package com.ralletor.bg.core.server.products.thumbs;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Component which might implement a thumbnail proxy. It is assumed, that an asynchronous creation of the thumbnail has
 * to be done.
 * 
 */
public interface P_ThumbnailProxy {

	/**
	 * May return before the thumbnail is created. The finished thumbnail reaches registered
	 * listeners through thumbnailArrived.
	 */
	public P_Thumbnail getThumbnail(	BG_TURL pJobUrl,
										BG_TURL pFileUrl,
										int pPageIndex,
										int pHeight,
										double pFactor);
	/**
	 * The proxy has to keep the listeners in a listener list.
	 * <p>
	 * If the listener was already added, the proxy might ignore this addition.
	 * 
	 * @param pListener
	 */
	public void addThumbnailListener(P_ThumbnailListener pListener);

	/**
	 * Remove a previous added listener from the listener list of this proxy.
	 * 
	 * @param pListener
	 */
	public void removeThumbnailListener(P_ThumbnailListener pListener);
}
