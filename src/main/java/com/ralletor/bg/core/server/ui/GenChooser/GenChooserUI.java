/*
 * A Swing ComponentUI delegate that declares what a chooser's look and feel must supply for a
 * given GenChooser: default filter, view and texts, plus hooks to rescan the current directory and
 * reveal a resource.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import javax.swing.plaf.ComponentUI;

public abstract class GenChooserUI extends ComponentUI
{

    public GenChooserUI()
    {
    }

    public abstract ResourceFilter getAcceptAllResourceFilter(GenChooser chooser);

    public abstract ResourceView getFileView(GenChooser chooser);

    public abstract String getApproveButtonText(GenChooser chooser);

    public abstract String getDialogTitle(GenChooser chooser);

    public abstract void rescanCurrentDirectory(GenChooser chooser);

    public abstract void ensureFileIsVisible(GenChooser chooser, IResource resource);
}
