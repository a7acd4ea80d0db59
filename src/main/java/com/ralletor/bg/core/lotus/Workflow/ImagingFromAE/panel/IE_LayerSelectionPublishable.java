package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TLayerSelectionType;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Implementation of a publishable parameter for a <code>IE_OptionsModel</code> object.
 */
public class IE_LayerSelectionPublishable extends TGFS_TAbstractPublishable
{
    /**
     * The model this interface refers to.
     */
    private IE_OptionsModel iModel;

    /**
     * Mnemonic definitions: Display name.
     */
    private static String sDisplayName = Loc.translate( "ie.layers.label.LayerSelection" );
    
    /**
     * Constructor for <i>Publishable</i> with the provided model.
     *
     * @param aComponent component of visual presentation of this option. This component must return
     *        a valid <code>JPopupMenu</code> with the <code>getComponentPopupMenu()</code> method.
     * @param aModel      <code>IE<i>T</i>Model</code> object related to this option. This will be
     *                    used within processing requests done by this option.
     */
    public IE_LayerSelectionPublishable( JComponent aComponent,
    IE_OptionsModel aModel )
    {
        // The same base flags as the ink selection publishable.
        super( aComponent, false, true );
        iModel = aModel;
        // Reuse the component's existing popup menu so its entries are kept. A new empty menu is
        // created only when none is set.
        JPopupMenu menu = aComponent.getComponentPopupMenu();
        if ( menu == null )
        {
            menu = new JPopupMenu();
        }
        // The handler gets the same menu instance that is then set on the component.
        aComponent.addPropertyChangeListener(
        new TGFS_TPublicParameterPopupMenuChangeHandler( this, menu ) );
        aComponent.setComponentPopupMenu( menu );
    }

    /**
     * Create a new typeInfo object for publishing. This will be used to store the value of this
     * option into the predecessor tickets.
     *
     * @return Type info for the structure containing the parameters for this option.
     */
    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
        // Unlike the ink selection type, this type takes no arguments and does not depend on the
        // model.
        return new AT_TLayerSelectionType();
    }

    /**
     * Get the option name.
     *
     * @return <i>option name</i>
     */
    @Override
    public String getOptionName()
    {
        // A fixed identifier, kept apart from the translated display name.
        return "LayerSelection";
    }

    /**
     * Get a display name fot the option.
     *
     * @return Human readable name of the option.
     */
    @Override
    public String getDisplayName()
    {
        // Translated once when the class is loaded.
        return sDisplayName;
    }

    /**
     * Gets the public parameters model. Needed to set the tooltip.
     * Can be null, in which case no dynamic tooltips will be added!
     *
     * @return public parameters model
     */
    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        // A null model gives no public parameters model and no dynamic tooltips.
        return iModel != null ? iModel.getPublicParametersModel() : null;
    }

    /**
     * Return a publishable editor. Needs to be a class derived from TGFS_TAbstractPublishableEditor
     * which is handling the real popup dialog to get the values the user wants to select from.
     *
     * @return return an object to be used as the publishable parameter.
     */
    @Override
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
        // No editor is provided for this option.
        return null;
    }

}
