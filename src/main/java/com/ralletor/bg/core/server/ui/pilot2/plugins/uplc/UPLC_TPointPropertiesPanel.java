package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * default properties panel to edit all default point properties such
 * as name, description for now.
 */
public class UPLC_TPointPropertiesPanel extends JPanel
{
    /**
     * When set, setPoint() leaves the fields alone, so a copy does not take the source point's
     * name and description.
     */
    private boolean iDuplicate;
    //
    private BG_TTextField iName = null;
    private BG_TTextField iDescription = null;
    
    public UPLC_TPointPropertiesPanel()
    {
        build();
    }

    
    /**
     * Call this before setPoint() for the flag to take effect.
     */
    public void setDuplicate(boolean aState)
    {
        iDuplicate = aState; 
    }

    
    public void setPoint(BUC_TPoint aPoint)
    {
        // A null point, or a copy, leaves whatever text the fields already hold.
        if ((aPoint != null) && (iDuplicate == false))
        {
            iName.setText(aPoint.getName());
            iDescription.setText(aPoint.getDescription());
        }
    }


    public String getPointName()
    {
        return iName.getText();
    }

    
    public String getPointDescription()
    {
        return iDescription.getText();
    }


    public boolean isValidPointName()
    {
        // An empty name warns the user and puts focus on the name field, so the caller only needs
        // to stop when this returns false.
        if ((iName.getText() != null) && !iName.getText().isEmpty())
        {
            return true;
        }
        else
        {
            Msg.warning(this, "upl.point.name.notfilledin.message");
            iName.requestFocusInWindow();
            return false;
        }
    }


    /**
     * return the maximum size of this panel, needed for the vertical box layout to calculate
     * the max. layout size.
     * 
     * @return the maximum size of this panel
     */
    @Override
    public Dimension getMaximumSize()
    {
        // Uses the preferred height with unlimited width, so the vertical BoxLayout stretches the
        // panel sideways but never taller.
        Dimension theResult = super.getPreferredSize();
        theResult.width = Integer.MAX_VALUE;
        return theResult;
    }


    /**
     * build the properties panel
     */
    private void build()
    {
        BG_TParameterGroup theParameterGroup = new BG_TParameterGroup(true);
        //
        iName = new BG_TTextField(30);
        // setPoint() also triggers this listener, so listeners hear about names that are loaded as
        // well as names that are typed.
        iName.getDocument().addDocumentListener(new NameChangeHandler());
        iDescription = new BG_TTextField(30);

        //
        this.setOpaque(false);
        // make some margin left and right of the properties panel
        this.setBorder(new EmptyBorder(0, 24, 0, 23));
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        
        this.add(new BG_TParameterContainer(theParameterGroup, iName, new JLabel(Loc.translate("upl.point.name")), 1));
        this.add(new BG_TParameterContainer(theParameterGroup, iDescription, new JLabel(Loc.translate("upl.point.description")), 1));
    }

    
    /**
     * handler monitoring the editing of the point name. Every time the point name is changed
     * the {@link #firePropertyChange(String, Object, Object)} is fired with property name equals to "pointName".
     * The old property value is always <code>null</code>, the new value is the current point name.
     */
    private class NameChangeHandler implements DocumentListener
    {
        @Override
        public void removeUpdate(DocumentEvent e)
        {
            firePointNameChange();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            firePointNameChange();
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            firePointNameChange();
        }
        
        private void firePointNameChange()
        {
            // Because the old value is null, the event is sent on every change, even when the text
            // is the same.
            UPLC_TPointPropertiesPanel.this.firePropertyChange("pointName", null, iName.getText());
        }
    }
}
