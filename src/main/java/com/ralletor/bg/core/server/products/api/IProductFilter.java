/*
 * Serializable filter holding a quick-search string and a Jid value, each with a getter and a
 * setter.
 */
package com.ralletor.bg.core.server.products.api;

import java.io.Serializable;

public interface IProductFilter extends Serializable {

	public String getQuickSearch();
	public void setQuickSearch(String pQuickSearch);

	public String getJid();
	public void setJid(String pJid);

}
