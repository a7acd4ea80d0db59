/*
 * Maps a filter's favorite flag to and from the boolean converter interface, casting each given
 * object to PL_TFilter.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;

/**
 * TFavoriteConverter for the Favorite State of a the Filter.
 */
class PL_TFavoriteConverter implements BG_IBooleanConverter {
	@Override
	public Boolean getBoolean(Object pObject) {
		// Stays null for a null object, so callers receive null rather than false.
		Boolean result = null;
		if (pObject != null) {
			result = ((PL_TFilter) pObject).isFavorite();
		}
		return result;
	}

	public void setBoolean(Object pObject, Boolean pNew) {
		// A null object is skipped, so nothing is set.
		if (pObject != null) {
			((PL_TFilter) pObject).setFavorite(pNew);
		}
	}
}
