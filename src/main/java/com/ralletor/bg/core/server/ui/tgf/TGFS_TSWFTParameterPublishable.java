/*
 * Adapts a workflow parameter to TGFS_IPublishable so it can be published as a public parameter
 * and shown in a table. The given public parameters model is wrapped in an adapter for the
 * "WorkFlowParameters" group, and createPublicParameter asks it for an AT_TPublicParameter named
 * after the workflow parameter with a single string type. A text-field Editor is used both as cell
 * renderer and as cell editor, each created lazily on first request and then cached as separate
 * instances.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;

import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class TGFS_TSWFTParameterPublishable implements TGFS_IPublishable
{
    // Constants:
    static final String sDefaultGroupID = Loc.translate( "tgf.wfp.wfparams");

    // Members:
    private final TGFS_TSWFTParameter           iWorkflowParameter;
    private String                              iDisplayName = null;
    private final TGFS_TPublicParametersModel   iParameterModel;
    private TGFS_TAbstractPublishableEditor        iEditor = null;
    private TGFS_TAbstractPublishableEditor        iRenderer = null;

    // --------------------------------------------------------------
    // Implement TGFS_IPublishable
    // --------------------------------------------------------------
    
    public TGFS_TSWFTParameterPublishable(  TGFS_TSWFTParameter iWf,
                                            final TGFS_TPublicParametersModel parModel)
    {
        super();
        iWorkflowParameter = iWf;
        // The caller's model is not used directly; every call goes through this adapter.
        iParameterModel    = new TGFS_TPublicParametersModelAdapter( 
                                                     parModel, 
                                                     "WorkFlowParameters", 
                                                     sDefaultGroupID, 
                                                     null, 
                                                     sDefaultGroupID);
    }

    @Override
    public String getOptionName()
    {
        return(iWorkflowParameter.getName());
    }
    
    @Override
    public String getDisplayName()
    {
        // Falls back to the workflow parameter's name until setDisplayName stores a non-null name.
        if ( iDisplayName != null )
            return iDisplayName;
        else
            return iWorkflowParameter.getName();
    }

    @Override
    public void setDisplayName( String iName )
    {
        iDisplayName = iName;
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        return(iParameterModel);
    }
    
    @Override
    public AT_TPublicParameter createPublicParameter()
    {
        AT_TPublicParameter retval = null;
        
        TGFS_TPublicParametersModel pm = getPublicParametersModel();
        if ( pm != null )
        {
            // The display name is null only when the parameter name is, so the fallback to
            // getOptionName() then gives the same value.
            retval = pm.createPublicParameter(   getOptionName(),
                                                 ( getDisplayName() != null) ?
                                                 ( getDisplayName()) :
                                                 ( getOptionName() ) );
            // Raw Vector holding exactly one fresh string type from getTypeInfo().
            Vector ti = new Vector(1);
            ti.add(getTypeInfo());
            retval.setTypeInfos(ti);
        }
        
        return(retval);
    }
    
    // Make instance of the editor and prepare set up
    private TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
        JTextField t = new JTextField(); // An editable text component
    
        // Create an instance of local class Editor
        return(new Editor(t));
    }

    // Get a cell renderer
    @Override
    public TableCellRenderer getPublicParamRenderer()
    {
        // The renderer and the editor are separate Editor instances, each with its own JTextField,
        // so painting cells does not disturb an edit in progress.
        if ( iRenderer == null )
            iRenderer = getPublishableEditor();

        return iRenderer;
    }
        
    // Get a cell editor
    @Override
    public TableCellEditor getPublicParamEditor()
    {
        if ( iEditor == null )
            iEditor = getPublishableEditor();

        return iEditor;
    }

    @Override
    public boolean getAllowPublicParameterSupport()
    {
        return(true);
    }
        
    /**
     * The flag cannot be turned off: getAllowPublicParameterSupport() returns true whatever is
     * passed here.
     */
    @Override
    public void setAllowPublicParameterSupport( boolean b )
    {
        // nothing to do
    }

    @Override
    public AT_ITypeInfo getTypeInfo()
    {
        return(new AT_TSimpleType( AT_TSimpleType.Type.String) );
    }

    //-------------------------------------------------------------------
    // Local Class Editor used as renderer as well as editor
    //-------------------------------------------------------------------
    private static class Editor extends TGFS_TAbstractPublishableEditor
    {

        public Editor( JTextField aTextField )
        {
            super(aTextField);
        }

        @Override
        protected Object launch()
        {
            // The edited value is the raw text of the field, always a String.
            return(((JTextField)getEditorComponent()).getText());
        }

        /**
         * String.valueOf turns a null value into the text "null" rather than an empty field.
         */
        @Override
        protected void update( Object aValue )
        {
            ((JTextField)getEditorComponent()).setText(String.valueOf(aValue));
        }
    }
}
