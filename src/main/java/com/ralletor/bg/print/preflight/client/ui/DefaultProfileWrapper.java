package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;

/**
 * Default implementation of the profile wrapper
 */
public class DefaultProfileWrapper implements ProfileWrapper {

	private BG_TURL m_url;
	/**
	 * Counts the trailing path segments, from the end, that are kept as a prefix in the combo
	 * text; 0 keeps none.
	 */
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

	/**
	 * Helper to convert a URL to a string in gui format.
	 * 
	 * @param url
	 *            url to convert.
	 * 
	 * @return String in gui format .
	 */
	static String URL2GUI(BG_TURL url) {
		if (url == null)
			return null;
		StringBuffer buf = new StringBuffer(80);
		buf.append(url.GetProtocol());
		buf.append("://");
		buf.append(url.GetHost());
		buf.append("/");
		buf.append(url.GetPath());

		return buf.toString();
	}

	public String toString() {

		return getURLToGUI();
	}

	private String getPath() {

		String localPath = m_url.PathName();
		int lastIndex = localPath.length();

		if (lastIndex > 0) {
			lastIndex--;
			// Each pass moves lastIndex back to the previous '/'. For "a/b/c" with depth 2 it goes
			// from 4 to 3 to 1, which gives "b/c" and then "b/c/". With too few slashes lastIndex
			// reaches -1 and the whole path is kept.
			for (int depth = m_depth; depth > 0; depth--) {
				lastIndex = localPath.lastIndexOf('/', lastIndex - 1);
			}
			localPath = localPath.substring(lastIndex + 1);
		}

		if (localPath.length() > 0) {
			localPath = localPath + '/';
		}
		return localPath;
	}

	public String getComboListValue() {

		try {
			String name = getAsFileResource().getName();
			String localPathAndName = getPath() + name;
			// The text is cut at the last dot, so the prefix "b/c/" and the name "x.kfp" give
			// "b/c/x". With no dot the text is returned unchanged.
			int index = localPathAndName.lastIndexOf('.');

			if (index >= 0) {
				return localPathAndName.substring(0, index);
			} else {
				return localPathAndName;
			}

		} catch (Exception e) {
			return getURLToGUI();
		}

	}

	public String getURLToGUI() {

		return URL2GUI(m_url);
	}

}
