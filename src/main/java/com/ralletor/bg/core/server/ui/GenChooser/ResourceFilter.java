/*
 * Abstract test of which resources to accept, with a description for display.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

public abstract class ResourceFilter {
  public abstract boolean accept(IResource f);
  public abstract String getDescription();
}
