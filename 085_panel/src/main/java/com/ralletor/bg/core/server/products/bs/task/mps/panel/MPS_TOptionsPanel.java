/*
 * A Swing panel for editing the two status options: a combo box filled with product milestone
 * definitions fetched from the server, and a template text field for notes. The constructor builds
 * the model and widgets and then lays them out. update() copies model values into the widgets, and
 * launch() copies widget values back into the model. The status combo can also be published as a
 * string public parameter. Its allowed values are the combo's definitions, and it is edited
 * through a separate combo bound to its own options model.
 */
package com.ralletor.bg.core.server.products.bs.task.mps.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

public class MPS_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    private MPS_TOptionsModel iModel;
    private T_TName iTName;

    private TGC_TLabel iStatusL;
    private StatusCombo iStatus;

    private TGC_TLabel iCommentsL;
    private TGC_TTemplateText iComments;


    public MPS_TOptionsPanel()
    {
        super( new MPS_TOptionsModel() );
        // The cast relies on getModel() returning the MPS_TOptionsModel passed to super.
        iModel = (MPS_TOptionsModel)getModel();

        // The databases are added before the Loc.translate calls below look up the label keys.
        Loc.addDatabase( "mps_panel" );
        Loc.addDatabase( "msnames" );

        iStatusL = new TGC_TLabel( Loc.translate( "mps.label.Status" ) );
        // If fetching the definitions fails, the combo receives null. Its selection is bound to
        // OPT_STATUS_VALUE.
        iStatus = new StatusCombo( getProductStatusNames(), iModel, iModel.OPT_STATUS_VALUE );
        iStatusL.setLabelFor(iStatus);

        iCommentsL = new TGC_TLabel( Loc.translate( "mps.label.Comments" ) );
        iComments = new TGC_TTemplateText( false, iModel, iModel.OPT_STATUS_NOTES );
        // Build and set the T-name
        iTName = buildTName();
        iComments.setTemplate(iTName);
        char[] charArray = new char[0];
        iComments.setIllegalCharacterSet( charArray );
        iComments.AllowURLAlways();

        iCommentsL.setLabelFor(iComments);

        layoutOnPanel();
    }


    /**
     * Returns null when creating the proxy or the call throws. The exception is printed and not
     * rethrown.
     */
    private MS_TNameWrapper[] getProductStatusNames()
    {
        MS_TNameWrapper[] result = null;
        MS_TProxy proxy = null;

        try {
            proxy = new MS_TProxy( Finder.getHost() );
            // 2 selects the product milestone definitions
            result = proxy.GetMilestoneDefinitions( (short)2 );
        } catch( Exception e ) {
            e.printStackTrace();
        }

        // Runs after the catch, so a proxy that was created has its connection cancelled even when
        // the call failed.
        if( proxy != null ) {
            proxy.CancelConnection();
        }

        return result;
    }


    private void layoutOnPanel()
    {

        setLayout( new GridBagLayout() );

        GridBagConstraints gbc = new GridBagConstraints();
        Insets fourBY = new Insets( 2, 2, 2, 2 );
        // Same as fourBY except for a top inset of 4 instead of 2; it is used only for the
        // comments label.
        Insets fourBNoY = new Insets( 4, 2, 2, 2 );

        // Labels go in column 0 and widgets in column 1. leftY and rightY count rows for each
        // column separately, so each label shares a row with its widget.
        int leftX = 0;
        int rightX = 1;
        int leftY = 0;
        int rightY = 0;

        // Status and Comments
        iModel.addItem( this, iStatusL, gbc, fourBY, leftX, leftY++, 1 );
        // The comments label sits in row 1, anchored to the top left.
        iModel.addItem( this, iCommentsL, gbc, fourBNoY, leftX, leftY++, 1,  /* NORTHWEST */ 18 , 0  );
        // Width 0 (REMAINDER) makes the combo the last cell of row 0.
        iModel.addItem( this, iStatus, gbc, fourBY, rightX, rightY++, 0,  /* WEST */ 17, /* NONE */ 0 );
        // Weights are set only now. Earlier items already got their own copies of the constraints,
        // so only the comments field takes up the panel's extra space.
        gbc.weightx = gbc.weighty = 1;
        iModel.addItem( this, iComments, gbc, fourBY, rightX, rightY++, 0,  /* CENTER */ 10, /* BOTH */ 1 );

    }


    /**
      * Builds the template name filled from the config server's tree.
      */
    private static T_TName buildTName() {
        T_TName tname = new T_TName();
        try {
            CFS_TProxy cfs_proxy = Finder.getConfigServer();
            String serverTreePath = cfs_proxy.GetServerTreeName().toLowerCase();
            T_TCFS.FillTempl(tname, cfs_proxy, serverTreePath, null, null, null);
        } catch( Throwable thr ) {
            thr.printStackTrace();
        }

        return tname;
    }



    public void update()
    {
        // Model to widgets. The combo casts the status option to String.
        iStatus.update();
        iComments.update();
    }


    public void launch()
    {
        // Widgets to model; the reverse of update().
        iStatus.launch();
        iComments.launch();
    }


    //**************************************************************************
    //******************** INNER CLASSES ***************************************
    //**************************************************************************

    private static class StatusCombo extends SD_TComboBox
    {
        private TGF_IOptions iOptionsModel;
        private String iOptionName;


        private StatusCombo( MS_TNameWrapper[] productStatusNames, TGF_IOptions optionsModel,
                             String optionName )
        {
            super( productStatusNames );

            iOptionsModel = optionsModel;
            iOptionName = optionName;

            new MPS_TOptionsPanel.StatusCombo.Publishable( this );
        }


        private String getOptionName() {
            return iOptionName;
        }


        private TGF_IOptions getOptionsModel() {
            return iOptionsModel;
        }


         /**
          * The option must hold a String or null, or the cast throws ClassCastException.
          */
         private void update() {
            setSelectedName( (String)iOptionsModel.getOption( getOptionName() ) );
        }


        private void launch() {
            iOptionsModel.setOption( getOptionName(), getSelectedName() );
        }


        //**********************************************************************
        //******************** INNER CLASSES ***********************************
        //**********************************************************************

        private static class Publishable extends TGFS_TAbstractPublishable
        {
            public Publishable( MPS_TOptionsPanel.StatusCombo statusSelector )
            {
                super( statusSelector );
            }


            /**
             * With two definitions, the parameter gets a Vector of two restricted values, each
             * built from a display name and a name. With null or no definitions, the parameter
             * returned by super is left as it is.
             */
            @Override
            public AT_TPublicParameter createPublicParameter()
            {
                AT_TPublicParameter parameter = super.createPublicParameter();
                MS_TNameWrapper[] names =
                    ((MPS_TOptionsPanel.StatusCombo)getComponent()).getDefinitions();

                if( (names != null) && (names.length > 0) ) {
                    Vector values = new Vector( names.length );
                    for( int i = 0; i < names.length; i++ ) {
                        values.add( new AT_TRestrictedValue( names[i].getDisplayName(), names[i].getName() ) );
                    }
                    parameter.setRestrictedValues( values );
                }

                return parameter;
            }


            /**
             * The parameter is a plain string, matching the selected name stored by launch().
             */
            protected AT_ITypeInfo createTypeInfo()
            {
                return new AT_TSimpleType( AT_TSimpleType.Type.String );
            }


            public String getOptionName()
            {
                return ((MPS_TOptionsPanel.StatusCombo)getComponent()).getOptionName();
            }


            /**
             * Returns null when the combo has no options model.
             */
            public TGFS_TPublicParametersModel getPublicParametersModel()
            {
                MPS_TOptionsPanel.StatusCombo panel = (MPS_TOptionsPanel.StatusCombo)getComponent();
                return (panel.getOptionsModel() == null) ?
                    null : panel.getOptionsModel().getPublicParametersModel();
            }


            /**
             * Builds a new combo with the same definitions and option name, bound to a new
             * TGF_TSimpleOptionsModel. Edits made through the editor therefore go to that model
             * and not to the panel's model.
             */
            protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
                MPS_TOptionsPanel.StatusCombo component = (MPS_TOptionsPanel.StatusCombo)getComponent();
                MPS_TOptionsPanel.StatusCombo editor = new MPS_TOptionsPanel.StatusCombo( component.getDefinitions(), new TGF_TSimpleOptionsModel(), component.getOptionName() );
                return new MPS_TOptionsPanel.StatusCombo.Editor( editor );
            }
        }


        private static class Editor extends TGFS_TAbstractPublishableEditor
        {
            public Editor( MPS_TOptionsPanel.StatusCombo editor ) {
                super( editor );
            }


            /**
             * Copies the selection into the editor's own model and reads it back, so the result is
             * the selected name stored under the option name.
             */
            protected Object launch() {
                MPS_TOptionsPanel.StatusCombo editor = (MPS_TOptionsPanel.StatusCombo)getEditorComponent();
                editor.launch();
                return editor.getOptionsModel().getOption( editor.getOptionName() );
            }


            /**
             * Stores the value in the editor's model and then selects it in the combo. It must be
             * a String or null, because StatusCombo.update casts it.
             */
            protected void update( Object parameter ) {
                MPS_TOptionsPanel.StatusCombo editor = (MPS_TOptionsPanel.StatusCombo)getEditorComponent();
                editor.getOptionsModel().setOption( editor.getOptionName(), parameter );
                editor.update();
            }
        }
    }
}
