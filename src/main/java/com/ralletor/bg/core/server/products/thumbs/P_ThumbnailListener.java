package com.ralletor.bg.core.server.products.thumbs;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * The thumbnail proxy (the ThumbnailProduct) keeps track of the listeners, and will call thumbnail arrived on all of
 * them, when the actual thumbnail has arrived.
 * 
 * 
 */
public interface P_ThumbnailListener {

	/**
	 * Called when the thumbnail arrived from the ThumbnailProduct.
	 * <p>
	 * This might even be the ThumbnailProduct itself, if the thumbnail already exists at time the thumbnail was
	 * requested. If this is true the thumbnail is never removed again.
	 * <p>
	 * In case the thumbnail was created / retrieved by an external application, this listener has to revoke the thumbnail
	 * instance.
	 * 
	 * @param pThumbnail newly created or retrieved thumbnail. Never null.
	 */
	public void thumbnailArrived(P_Thumbnail pThumbnail);

	/**
	 * Called when the thumbnail, for which this listener was registered, was removed from the
	 * {@link com.ralletor.bg.core.server.products.thumbs.P_ThumbnailServerProduct}.
	 * <p>
	 * In case the thumbnail was retrieved by an external application, this listener has to revoke the thumbnail instance
	 * by itself.
	 * 
	 * Note, that this object is already removed form the thumbnail products list of listeners, before this method is
	 * called.
	 */
	public void thumbnailRemoved(BG_TURL pJobUrl);
}
