/*
 * Declares load, add, modify and remove for PublicParameterSettings keyed by a string name, plus
 * backup to a File and restore from a URL.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;
import com.ralletor.bg.core.server.products.bs.session.ProductException.PublicParameterSettingsNotFound;

import java.io.File;

public interface PublicParameterSettingsManager {

	public PublicParameterSettings loadPublicParameterSettings(String name) throws PublicParameterSettingsNotFound;
	/**
	 * Add declares no checked exception, while load, modify and remove declare
	 * PublicParameterSettingsNotFound.
	 */
	public PublicParameterSettings addPublicParameterSettings(PublicParameterSettings ppsp);
	public PublicParameterSettings modifyPublicParameterSettings(PublicParameterSettings ppsp) throws PublicParameterSettingsNotFound;
	public void removePublicParameterSettings(String name) throws PublicParameterSettingsNotFound;
	
	public File backupPublicParameterSettings(PublicParameterSettings publicParamaterSettings, BG_TURL targeturl, String username);
	/**
	 * Restore declares plain Exception, so callers must catch broadly.
	 */
	public PublicParameterSettings restorePublicParameterSettings(BG_TURL tempurl, String targetprodid) throws Exception;
}
