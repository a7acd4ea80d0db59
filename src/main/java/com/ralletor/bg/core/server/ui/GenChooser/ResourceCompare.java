/*
 * Orders IResource objects by their sorting names with String.compareTo; both arguments must be
 * IResource, or the casts fail.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.utl.Compare;

public class ResourceCompare
	    implements Compare {

  public boolean lessThan(Object a,Object b) {
    return ( ((IResource)a).getNameForSorting().compareTo(
        ((IResource)b).getNameForSorting()) < 0);
  }

  public boolean lessThanOrEqual(Object a,Object b) {
    return ( ((IResource)a).getNameForSorting().compareTo(
        ((IResource)b).getNameForSorting()) <= 0);
  }

}
