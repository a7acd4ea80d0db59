/*
 * Abstract base for panels that load and return a smart name definition map. The no-argument
 * getDefinition calls getDefinition(false), so only subclasses decide how onlyTagsChanged narrows
 * the result.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;

import java.util.Hashtable;
import java.util.Map;

import javax.swing.JPanel;

abstract class PL_TSNPanel extends JPanel
{
    public abstract void setTemplate(T_TName template);
    public abstract void setSmartNameEditor(SN_ISmartNameEditor snEditor);
    public abstract void setDefinition(Map<String, Object> definition);
    public abstract Hashtable<String, Object> getDefinition(boolean onlyTagsChanged);
    public Hashtable<String, Object> getDefinition()
    {
        return getDefinition(false);
    }
}
