/*
 * File chooser filter that accepts files by extension from a list, shows directories only when
 * allowPathChange is set, and reports a fixed description.
 */
package com.ralletor.bg.core.dgc.editor;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class ICPro_TFileFilter extends FileFilter
{
    private Vector<String> iExtensions;

    private String iDescription;

    private boolean iAllowPathChange;

    /**
     * The two-argument constructors pass false, so directories are hidden from the chooser.
     */
    public ICPro_TFileFilter(Vector<String> extensions, String description) {
	this(extensions, description, false);
    }

    public ICPro_TFileFilter(String extension, String description) {
	this(extension, description, false);
    }

    public ICPro_TFileFilter(Vector<String> extensions, String description,
	    boolean allowPathChange) {
	iExtensions = extensions;
	iDescription = description;
	iAllowPathChange = allowPathChange;
    }

    public ICPro_TFileFilter(String extension, String description,
	    boolean allowPathChange) {
	iExtensions = new Vector<String>(1);
	iExtensions.add(extension);
	iDescription = description;
	iAllowPathChange = allowPathChange;
    }

    public boolean accept(File f) {
	boolean accept = false;
	int i;

	/* Accept directories if path changes are allowed. */
	if (f.isDirectory())
	    return iAllowPathChange;

	/* Accept any file whose extension matches our list. */
	String s = f.getName().toLowerCase();
	if (s != null) {
	    // The extension is whatever follows the last dot, compared with equals against the
	    // lowercased name. For example, "Curve.DGC" matches the entry "dgc" but never "DGC", and a
	    // name without a dot is rejected.
	    i = s.lastIndexOf('.');
	    if (i >= 0) {
		String extension = s.substring(i + 1);
		for (i = 0; i < iExtensions.size(); i++) {
		    if (iExtensions.elementAt(i).equals(extension)) {
			accept = true;
			break;
		    }
		}
	    }
	}
	return accept;
    }

    public String getDescription() {
	return iDescription;
    }

}
