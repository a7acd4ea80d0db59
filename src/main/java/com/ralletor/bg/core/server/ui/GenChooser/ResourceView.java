/*
 * Abstract source of names, paths, descriptions, an icon and traversability for a resource, with
 * plain and localized forms of name and path.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import javax.swing.Icon;

public abstract class ResourceView {
  public abstract String getName(IResource f);
  public abstract String getLocalizedName(IResource f);
  public abstract String getPath(IResource f);
  public abstract String getLocalizedPath(IResource f);
  public abstract String getDescription(IResource f);
  public abstract String getTypeDescription(IResource f);
  public abstract Icon getIcon(IResource f);
  public abstract Boolean isTraversable(IResource f);
}
