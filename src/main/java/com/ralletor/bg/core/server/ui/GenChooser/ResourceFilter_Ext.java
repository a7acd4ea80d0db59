/*
 * Accepts directories and resources whose names end with a given extension, ignoring case, and
 * describes itself with a pattern or supplied text.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

public class ResourceFilter_Ext
    extends ResourceFilter {

  String iExt;
  String iDescription;

  /**
   * For ext "txt", iExt becomes ".txt" and the description "*.txt".
   */
  public ResourceFilter_Ext(String ext) {
	StringBuffer buf = new StringBuffer(".");
	buf.append(ext);
	iExt = buf.toString().toLowerCase();
	buf.insert(0,"*");
	iDescription = buf.toString();
  }

  public ResourceFilter_Ext(String ext,String des) {
	StringBuffer buf = new StringBuffer(".");
	buf.append(ext);
	iExt = buf.toString().toLowerCase();
	iDescription = des;
  }

  public boolean accept(IResource f) {
		if( f != null ) {
			// Directories always pass; a null resource is accepted too.
			boolean extension_ok = f.isDirectory() | f.getName().toLowerCase().endsWith( iExt );
      return extension_ok;
    }
    return true;
  }

  public String getDescription() {
    return iDescription;
  }
}
