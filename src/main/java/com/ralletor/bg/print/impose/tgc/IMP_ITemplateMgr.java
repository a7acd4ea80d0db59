package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;

/**
 * Specifies operations that need to be supported by the <I>Template Manager</I> objects
 *  used in combination with the <I>Template Chooser</I> objects.
 *
 */
public interface IMP_ITemplateMgr extends IResourceMgr {

    ////////////////////////// PUBLIC INTERFACE ///////////////////////////////////////

    public IResource[] getCentralTemplates() throws Exception;

    /**
     * The combo box renderer shows the full URL for templates this returns false for, and only the
     * name without extension for the rest.
     */
    public boolean isCentralTemplate(BG_TURL url);

    public IResource getCentralTemplateLocation();

    public IResource getTemplateResource (BG_TURL url, String name) throws Exception;

    public IResource getTemplateResource (BG_TURL url, String name, float maxFmtVersion) throws Exception;

}
