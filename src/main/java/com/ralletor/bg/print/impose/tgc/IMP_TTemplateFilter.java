package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;

/**
 * Base class for template filters. The filter always
 * accepts folders.
 */
public abstract class IMP_TTemplateFilter extends ResourceFilter {
    
      /**
	 * Gets the type the filter is looking for; accepted file names end with it.
	 */
	public abstract String getType();

	/**
	 * Gets the minimum version of a template required for it to be accepted.
     * By default the filter is only returning 0.0
	 */
	public float getMinVersion() {
		// 0.0 accepts any template whose version is not negative.
		return 0.0f;
	}
	
	/**
	 * Returns <code>true</code> if the template is a folder or if the template
	 * ends with the type of the filter .
	 */
	public boolean accept(IResource res) {
		if (res != null) {
			boolean folder = res.isDirectory();
			// The name is lowercased first, so getType() must return lowercase to match, e.g.
			// "ItX" never matches.
			boolean type = res.getName().toLowerCase().endsWith(getType());
			return (folder || type);
		} else {
			return false;
		}
	}
}
