package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;

public class DefaultProfileWrapper implements ProfileWrapper {
	private BG_TURL m_url;
	int m_depth;

	public DefaultProfileWrapper(BG_TURL url, int depth) {
		m_url = url;
		m_depth = depth;
	}

	public BG_TURL getURL() {
		return m_url;
	}

	public IResource getAsFileResource() throws Exception {
		return new FileResource(m_url);
	}

	@Override
	public String toString() {
		return getURLToGUI();
	}

	/**
	 * Keeps the last m_depth segments of the path, each followed by '/'. With depth 1 and PathName
	 * "/p/q/r" the result is "r/"; with depth 0 it is "".
	 */
	private String getPath() {
		String s = m_url.PathName();
		int l = s.length();
		if (l > 0) {
			l--;
			int i = m_depth;
			while (i > 0) {
				l = s.lastIndexOf('/', l-1);
				i--;
			}
			s = s.substring(l+1);
		} 
		if (s.length() > 0)
			s += '/';
		return s;
	}

	public String getComboListValue() {
		try {
			String profilename = getAsFileResource().getName();
			String toDisplay = getPath() + profilename;
			// remove extension
			int l = toDisplay.lastIndexOf('.');
			if (l >= 0)
				toDisplay = toDisplay.substring(0, l);
			return toDisplay;
		} catch (Exception e) {
			return getURLToGUI();
		}
	}
	
	public String getURLToGUI() {
		return URL2GUI(m_url);		
	}

	static String URL2GUI(BG_TURL url) {
		if (url == null)
			return null;
		StringBuffer res = new StringBuffer(80);
		res.append(url.GetProtocol());
		res.append("://");
		res.append(url.GetHost());
		res.append("/");
		res.append(url.GetPath());
		return res.toString();
	}
}
