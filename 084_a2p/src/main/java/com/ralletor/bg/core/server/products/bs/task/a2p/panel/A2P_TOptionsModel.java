package com.ralletor.bg.core.server.products.bs.task.a2p.panel;

import com.ralletor.bg.core.server.products.bs.task.a2p.A2P_TOptionNames;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * The model for the task options.
 * 
 */

public class A2P_TOptionsModel extends TGF_TAbstractOptionsModel
{

    /**
     * Returns whether the public parameters should be displayed or not.
     * 
     * @return whether the public parameters should be displayed or not.
     */
    public boolean getAllowPublicParameters()
    {
        // Always true, so the public parameters are always shown for this task.
        return true;
    } // end getAllowPublicParameters()

    /**
     * Checks if the output section should be disabled.
     * 
     * @return whether the output section should be disabled or not.
     */
    public boolean IsOutputSectionDisabled()
    {
        // Always true, so the output section is always disabled for this task.
        return true;
    } // end IsOutputSectionDisabled()

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getOption(final String p_oName)
    {
        // Gives null for an option that has not been set; update() relies on that to spot missing
        // values.
        return getOptions().get(p_oName);
    } // end getOption()

    /**
     * {@inheritDoc}
     */
    @Override
    public Object setOption(final String p_oName, final Object p_oValue)
    {
        return getOptions().put(p_oName, p_oValue);
    } // end setOption()

    /**
     * Sets default values for options that are not yet set.
     */
    public void update()
    {
        

        // Only missing options get a default and values already set are kept. A stored value that
        // is not a Boolean makes this cast throw ClassCastException.
        if ((Boolean) getOption(A2P_TOptionNames.sCreateCustomer) == null) {
            setOption(A2P_TOptionNames.sCreateCustomer, Boolean.FALSE);
        }
        
        // Defaults the customer ID to an empty string so later reads get a String rather than
        // null.
        if ((String) getOption(A2P_TOptionNames.sCusID) == null) {
            setOption(A2P_TOptionNames.sCusID, "");
        }
        
    } // end update()

    /**
     * Adds the item to the panel.
     * 
     * @param p_oParent
     *        the parent where the component should be added.
     * @param p_oComponent
     *        the component that should be added.
     * @param p_oConstraints
     *        the constraints for the component.
     * @param p_oInsets
     *        the insets to use.
     * @param p_iX
     *        the x pos.
     * @param p_iY
     *        the y pos.
     */
    void addItem(final Container p_oParent, final JComponent p_oComponent,
            final GridBagConstraints p_oConstraints, final Insets p_oInsets,
            final int p_iX, final int p_iY)
    {
        // A width of 0 is GridBagConstraints.REMAINDER, so the component ends its row.
        addItem(p_oParent, p_oComponent, p_oConstraints, p_oInsets, p_iX, p_iY,
                0);
    } // end addItem()

    /**
     * Adds the item to the panel.
     * 
     * @param p_oParent
     *        the parent where the component should be added.
     * @param p_oComponent
     *        the component that should be added.
     * @param p_oConstraints
     *        the constraints for the component.
     * @param p_oInsets
     *        the insets to use.
     * @param p_iX
     *        the x pos.
     * @param p_iY
     *        the y pos.
     * @param p_iWidth
     *        the width to allocate.
     */
    void addItem(final Container p_oParent, final JComponent p_oComponent,
            final GridBagConstraints p_oConstraints, final Insets p_oInsets,
            final int p_iX, final int p_iY, final int p_iWidth)
    {
        // Left-aligns the component within its cell by default.
        addItem(p_oParent, p_oComponent, p_oConstraints, p_oInsets, p_iX, p_iY,
                p_iWidth, GridBagConstraints.WEST);
    } // end addItem()

    /**
     * Adds the item to the panel.
     * 
     * @param p_oParent
     *        the parent where the component should be added.
     * @param p_oComponent
     *        the component that should be added.
     * @param p_oConstraints
     *        the constraints for the component.
     * @param p_oInsets
     *        the insets to use.
     * @param p_iX
     *        the x pos.
     * @param p_iY
     *        the y pos.
     * @param p_iWidth
     *        the width to allocate.
     * @param p_iAnchor
     *        anchor direction.
     */
    void addItem(final Container p_oParent, final JComponent p_oComponent,
            final GridBagConstraints p_oConstraints, final Insets p_oInsets,
            final int p_iX, final int p_iY, final int p_iWidth,
            final int p_iAnchor)
    {
        // By default the component keeps its preferred size and does not stretch to fill its cell.
        addItem(p_oParent, p_oComponent, p_oConstraints, p_oInsets, p_iX, p_iY,
                p_iWidth, p_iAnchor, GridBagConstraints.NONE);
    } // end addItem()

    /**
     * Adds the item to the panel.
     * 
     * @param p_oParent
     *        the parent where the component should be added.
     * @param p_oComponent
     *        the component that should be added.
     * @param p_oConstraints
     *        the constraints for the component.
     * @param p_oInsets
     *        the insets to use.
     * @param p_iX
     *        the x pos.
     * @param p_iY
     *        the y pos.
     * @param p_iWidth
     *        the width to allocate.
     * @param p_iAnchor
     *        anchor direction.
     * @param p_iFill
     *        the fill mode.
     */
    void addItem(final Container p_oParent, final JComponent p_oComponent,
            final GridBagConstraints p_oConstraints, final Insets p_oInsets,
            final int p_iX, final int p_iY, final int p_iWidth,
            final int p_iAnchor, final int p_iFill)
    {
        // Only these six fields are overwritten. Other fields of the shared constraints object,
        // such as weightx or gridheight, keep whatever the caller last set.
        p_oConstraints.insets = p_oInsets;
        p_oConstraints.gridx = p_iX;
        p_oConstraints.gridy = p_iY;
        p_oConstraints.gridwidth = p_iWidth;
        p_oConstraints.anchor = p_iAnchor;
        p_oConstraints.fill = p_iFill;

        // add component
        ((GridBagLayout) p_oParent.getLayout()).setConstraints(p_oComponent,
                p_oConstraints);
        // The parent must use a GridBagLayout or the cast throws ClassCastException.
        // setConstraints stores a copy, so callers can reuse one constraints object for every
        // item.
        p_oParent.add(p_oComponent);
    } // end addItem()

}
