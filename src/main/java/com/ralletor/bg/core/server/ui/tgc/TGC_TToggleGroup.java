package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A class that displays different options as toggle buttons within a group.
 * Selection of one button deselects all others.
 */
public class TGC_TToggleGroup implements BG_IFreeable {

    /** iModel - the model. */
    private final TGF_IOptions iModel;
    /** iOptionName - the name of the option based on the model. */
    private final String iOptionName;

    /** iValues - the values for the different buttons. */
    private final Object[] iValues;
    /** iCaptions - the captions for the different buttons. */
    private final String[] iCaptions;
    /** iIcons - the icons for the different buttons. */
    private final Icon[] iIcons;
    /** iPublicCaps - the captions to show in the popup. */
    private final String[] iPublicCaps;

    /** iSource - the source for the options. */
    private TGC_TOptionSource iSource = TGC_TOptionSource.TICKET;

    /** iButtons - the toggle buttons. */
    private OverlayableButton[] iButtons;

    /** iPublishable - the tgf helper class. */
    private Publishable iPublishable;

    /**
     * Constructor, use this one when the captions are equal to the public
     * captions.
     * 
     * @param aModel the model holding the current values for the different
     *        options
     * @param aOptionName the name of the option in the model
     * @param aValues the values for the different buttons
     * @param aCaptions the captions for the different buttons
     */
    public TGC_TToggleGroup(TGF_IOptions aModel, String aOptionName,
            Object[] aValues, String[] aCaptions) {
        this(aModel, aOptionName, aValues, aCaptions, null, aCaptions);
    }

    /**
     * Constructor, use this one when you want to display icons only. The
     * popup shows the button indices as captions.
     * 
     * @param aModel the model holding the current values for the different
     *        options
     * @param aOptionName the name of the option in the model
     * @param aValues the values for the different buttons
     * @param aIcons the icons for the different buttons
     */
    public TGC_TToggleGroup(TGF_IOptions aModel, String aOptionName,
            Object[] aValues, Icon[] aIcons) {
        this(aModel, aOptionName, aValues, null, aIcons, null);
    }

    /**
     * Constructor, use this one when you want to display icons and give
     * captions for the popup.
     * 
     * @param aModel the model holding the current values for the different
     *        options
     * @param aOptionName the name of the option in the model
     * @param aValues the values for the different buttons
     * @param aIcons the icons for the different buttons
     * @param aPublicCaps the captions to show in the popup
     */
    public TGC_TToggleGroup(TGF_IOptions aModel, String aOptionName,
            Object[] aValues, Icon[] aIcons, String[] aPublicCaps) {
        this(aModel, aOptionName, aValues, null, aIcons, aPublicCaps);
    }

    /**
     * Constructor.
     * 
     * @param aModel the model holding the current values for the different
     *        options
     * @param aOptionName the name of the option in the model
     * @param aValues the values for the different buttons
     * @param aCaptions the captions for the different buttons
     * @param aIcons the icons for the different buttons
     * @param aPublicCaps the captions to show in the popup, one per value. If
     *        this is null, the button indices are used.
     */
    public TGC_TToggleGroup(TGF_IOptions aModel, String aOptionName,
            Object[] aValues, String[] aCaptions, Icon[] aIcons,
            String[] aPublicCaps) {

        iModel = aModel;
        iOptionName = aOptionName;
        iValues = aValues;
        iCaptions = aCaptions;
        iIcons = aIcons;
        iPublicCaps = aPublicCaps;

        // Create toggle buttons
        iButtons = new OverlayableButton[iValues.length];
        // The ButtonGroup makes selection exclusive. Selecting one button in update() therefore
        // clears the others, and the action handler finds at most one selected button.
        ButtonGroup group = new ButtonGroup();
        ActionHandler handler = new ActionHandler();
        for (int i = 0; i < iButtons.length; i++) {
            // When non-null, aCaptions and aIcons must be at least as long as aValues, since entry
            // i is read for button i.
            iButtons[i] = new OverlayableButton(iCaptions != null ? iCaptions[i]
                    : null, iIcons != null ? iIcons[i] : null);
            iButtons[i].setFocusPainted(false);
            iButtons[i].addActionListener(handler);
            group.add(iButtons[i]);
        }

        // Add publishable, which will add public parameter popup menu support
        iPublishable = new Publishable(this);
    }

    /**
     * Sets the source for the options.
     * 
     * @param aSource the source
     */
    public void setSource(TGC_TOptionSource aSource) {
        iSource = aSource;
    }

    /**
     * Returns the source for the options.
     * 
     * @return the source
     */
    public TGC_TOptionSource getSource() {
        return iSource;
    }

    /**
     * Returns toggle buttons.
     * 
     * @return the toggle button
     */
    public JToggleButton[] getToggleButtons() {
        return iButtons;
    }

    /**
     * Sets whether public parameter support is allowed.
     * 
     * @param aAllow is it allowed
     */
    public void setAllowPublicParameterSupport(boolean aAllow) {
        iPublishable.setAllowPublicParameterSupport(aAllow);
    }

    /**
     * Returns boolean indicating if public parameter is supported.
     * 
     * @return as described
     */
    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    /**
     * Set the display name.
     * 
     * @param aName the name for the popup
     */
    public void setDisplayName(String aName) {
        iPublishable.setDisplayName(aName);
    }

    /**
     * Returns the display name for the popup.
     * 
     * @return the name
     */
    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    /**
     * Returns the option name, which is used to get the value from the model.
     * 
     * @return the name of the option
     */
    public String getOptionName() {
        return iOptionName;
    }

    /**
     * Returns the model.
     * 
     * @return the model
     */
    public TGF_IOptions getOptionsModel() {
        return iModel;
    }

    /**
     * Updates the control.
     */
    public void update() {
        Object value = iModel.getOption(iOptionName);
        // If the model value matches none of iValues, or is null, the first button is selected
        // instead. Because setSelected(true) is always called, the group never shows a blank
        // selection.
        int selectedIndex = 0; // Leave available 0 as the default in case
                               // something goes wrong
        for (int i = 0; i < iValues.length; i++) {
            if (iValues[i].equals(value)) {
                selectedIndex = i;
                break;
            }
        }
        iButtons[selectedIndex].setSelected(true);

        // Set overlay icons
        for (int i = 0; i < iButtons.length; i++) {
            // Only the selected button gets the source's overlay icon; all others get the empty
            // name. The buttons can only be clicked while the source is TICKET.
            iButtons[i].setOverlayIconName(iButtons[i].isSelected() ? iSource
                    .getIconName() : "");
            iButtons[i].setEnabled(iSource == TGC_TOptionSource.TICKET);
        }
    }

    // --------------------------------------------------------------------------------
    // BG_IFreeable
    // --------------------------------------------------------------------------------

    /**
     * reimplemented from BG_IFreeable.
     */
    @Override
    public void BGFree() {
        if (iPublishable != null) {
            // Calling this a second time does nothing, because iPublishable is null by then. After
            // this, the methods that delegate to iPublishable can no longer be used.
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    // --------------------------------------------------------------------------------
    // Publishable Support
    // --------------------------------------------------------------------------------

    /**
     * Creates an editor component for this control. Subclasses must override
     * this.
     * 
     * @param aModel the options model
     * @param aOptionName the option name to use
     * @return the new control
     */
    protected TGC_TToggleGroup createEditorComponent(TGF_IOptions aModel,
            String aOptionName) {
        // This check stops a subclass from silently getting a plain TGC_TToggleGroup as its
        // editor. Subclasses must override this method, or opening the editor throws.
        if (!getClass().equals(TGC_TToggleGroup.class)) {
            throw new RuntimeException("Wrong editor component for "
                    + getClass().getSimpleName()
                    + ". Please override createEditorComponent() for "
                    + getClass().getSimpleName());
        }
        // The editor shares the same value, caption, icon and public caption arrays, passed by
        // reference. It gets its own buttons and its own model.
        return new TGC_TToggleGroup(aModel, aOptionName, iValues, iCaptions,
                iIcons, iPublicCaps);
    }

    // --------------------------------------------------------------------------------
    // Inner class ActionHandler
    // --------------------------------------------------------------------------------

    /**
     * A class to handle actions on the toggle buttons.
     */
    private class ActionHandler implements ActionListener {
        /**
         * Handles the selection of the toggle buttons.
         * 
         * @param aEvent the event
         */
        @Override
        public void actionPerformed(ActionEvent aEvent) {
            // A button action always leaves one button selected through the ButtonGroup. Index 0
            // is only the fallback if the scan finds none, so the model always receives one of
            // iValues.
            int selectedIndex = 0;
            for (int i = 0; i < iButtons.length; i++) {
                if (iButtons[i].isSelected()) {
                    selectedIndex = i;
                    break;
                }
            }
            iModel.setOption(iOptionName, iValues[selectedIndex]);
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class OverlayableButton
    // --------------------------------------------------------------------------------

    /**
     * A class that extends JToggleButton, but allowing you to overlay the icon.
     */
    private static class OverlayableButton extends JToggleButton {
        /** iIconName - the name of the icon to overlay */
        private String iIconName = "";

        /**
         * Constructor.
         * 
         * @param aCaption the caption; could be null
         * @param aIcon the icon to draw; could be null
         */
        public OverlayableButton(String aCaption, Icon aIcon) {
            super(aCaption, aIcon);
        }

        /**
         * Sets the icon that will be overlaid in the buttons paint method.
         * 
         * @param aIconName the icon name
         */
        public void setOverlayIconName(String aIconName) {
            // The comparison is null-safe. A repaint only happens when the overlay name actually
            // changes, so repeated update() calls with the same source cause no repaints.
            if (!equals(iIconName, aIconName)) {
                iIconName = aIconName;
                repaint();
            }
        }

        /**
         * Reimplemented for overlaying icon.
         * 
         * @param aGraphics the graphics context
         */
        @Override
        public void paint(Graphics aGraphics) {
            super.paint(aGraphics);
            Dimension buttonSize = getSize();

            // Calculate position of icon overlay, which is in the lower right
            // corner
            BG_TImageIcon icon = BG_TImageIcon.LoadImageFor(iIconName);
            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            // The overlay sits in the lower-right corner with a 2 pixel inset. For example, a
            // 40x30 button with a 16x16 icon gives x = 22 and y = 12.
            int x = buttonSize.width - iconWidth - 2;
            int y = buttonSize.height - iconHeight - 2;

            // Paint icon overlay
            aGraphics.drawImage(icon.getImage(), x, y, null);
        }

        /**
         * Simple equals test.
         * 
         * @param aObject1 the first object to check for being equal; could be
         *        null
         * @param aObject2 the second object to check for being equal; could be
         *        null
         * @return true if equal
         */
        private static boolean equals(Object aObject1, Object aObject2) {
            if (aObject1 == null && aObject2 == null) {
                return true;
            }
            if (aObject1 == null || aObject2 == null) {
                return false;
            }
            return aObject1.equals(aObject2);
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class Publishable
    // --------------------------------------------------------------------------------

    /**
     * A class that implements partly that TGFS_IPublishable. It tells the toggle
     * group to create a popup menu for it. The actual makings of the popup menu
     * are taken care of in the superclass.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {
        /** iGroup - the group to handle */
        private TGC_TToggleGroup iGroup;

        /**
         * Constructor.
         * 
         * @param aGroup the controller
         */
        public Publishable(TGC_TToggleGroup aGroup) {
            // aValues must hold at least one entry, because the popup support is attached to the
            // first button. The outer constructor must therefore create iButtons before it creates
            // this object.
            super(aGroup.iButtons[0], false);
            iGroup = aGroup;
            activate();
        }

        // --------------------------------------------------------------------------------
        // Refelections
        // --------------------------------------------------------------------------------

        /**
         * reimplemented from TGFS_TAbstractPublishable.
         * 
         * @return the type info for the typed public parameter
         */
        @Override
        protected AT_ITypeInfo createTypeInfo() {
            Vector captions = new Vector();
            Vector values = new Vector();
            for (int i = 0; i < iGroup.iButtons.length; i++) {
                // Popup captions and values pair up by index. Without public captions, the indices
                // are shown, so three buttons give the captions "0", "1" and "2". When iPublicCaps
                // is non-null, it must be as long as iButtons.
                captions.add(iGroup.iPublicCaps == null ? String.valueOf(i)
                        : iGroup.iPublicCaps[i]);
                values.add(iGroup.iValues[i]);
            }
            return new AT_TPopupType(captions, values);
        }

        // --------------------------------------------------------------------------------
        // Mouse Listener Support
        // --------------------------------------------------------------------------------

        /**
         * reimplemented from TGFS_TAbstractPublishable.
         * 
         * @param aListener the mouse listener
         */
        @Override
        protected void addPublicParameterMouseListener(MouseListener aListener) {
            // The superclass registers the listener on the first button
            super.addPublicParameterMouseListener(aListener);

            // The loop starts at 1 because the superclass already registered the listener on
            // button 0. Starting at 0 would add it twice, and the popup would be triggered twice.
            for (int i = 1; i < iGroup.iButtons.length; i++) {
                iGroup.iButtons[i].addMouseListener(aListener);
            }
        }

        /**
         * reimplemented from TGFS_TAbstractPublishable.
         * 
         * @param aListener the mouse listener
         */
        @Override
        protected void removePublicParameterMouseListener(
                MouseListener aListener) {
            // First remove from all but the first button, then the first button
            for (int i = 1; i < iGroup.iButtons.length; i++) {
                // Removal mirrors registration: buttons 1 and up are handled here, and button 0 is
                // left to the superclass, which added it.
                iGroup.iButtons[i].removeMouseListener(aListener);
            }
            super.removePublicParameterMouseListener(aListener);
        }

        // --------------------------------------------------------------------------------
        // TGFS_TAbstractPublishable
        // --------------------------------------------------------------------------------

        /**
         * reimplemented from TGFS_IPublishable.
         * 
         * @return the name of the option
         */
        @Override
        public String getOptionName() {
            return iGroup.getOptionName();
        }

        /**
         * reimplemented from TGFS_IPublishable.
         * 
         * @return the model
         */
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            // If no options model is set, there is no public parameters model either.
            return iGroup.getOptionsModel() == null ? null : iGroup
                    .getOptionsModel().getPublicParametersModel();
        }

        /**
         * reimplemented from TGFS_TAbstractPublishable.
         * 
         * @return the editor used for this object
         */
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            // The editor works on its own simple model, seeded with the current value. Clicks in
            // the editor change that model, not the group's model.
            TGF_IOptions aModel = new TGF_TSimpleOptionsModel();
            aModel.setOption(getOptionName(), iGroup.getOptionsModel()
                    .getOption(getOptionName()));

            TGC_TToggleGroup editorComponent = iGroup.createEditorComponent(
                    aModel, getOptionName());
            // update() selects the button that matches the copied value before the panel is shown.
            editorComponent.update();

            PublicParamPanel panel = new PublicParamPanel(editorComponent);

            return new Editor(panel);
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class Editor
    // --------------------------------------------------------------------------------

    private static class Editor extends TGFS_TAbstractPublishableEditor {

        /**
         * Constructor.
         * 
         * @param aEditorComponent the editor component
         */
        public Editor(PublicParamPanel aEditorComponent) {
            super(aEditorComponent);
        }

        /**
         * reimplemented from super class.
         * 
         * @return the new value of the option
         */
        @Override
        protected Object launch() {
            PublicParamPanel panel = (PublicParamPanel) getEditorComponent();
            // This returns whatever value the editor's own model holds after the user has clicked
            // in the panel.
            return panel.iGroup.getOptionsModel().getOption(
                    panel.iGroup.getOptionName());
        }

        /**
         * reimplemented from super class.
         * 
         * @param aValue the new value
         */
        @Override
        protected void update(Object aValue) {
            PublicParamPanel panel = (PublicParamPanel) getEditorComponent();
            // This writes into the editor's model, then calls update() so the button selection and
            // overlays follow the new value.
            panel.iGroup.getOptionsModel().setOption(
                    panel.iGroup.getOptionName(), aValue);
            panel.iGroup.update();
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class PublicParamPanel
    // --------------------------------------------------------------------------------

    private static class PublicParamPanel extends JPanel {

        /** iGroup - the group to handle */
        private TGC_TToggleGroup iGroup;

        /**
         * Constructor.
         * 
         * @param aGroup the controller
         */
        private PublicParamPanel(TGC_TToggleGroup aGroup) {
            // The buttons are laid out as one column with one row per button and 2 pixel gaps
            // between them.
            super(new GridLayout(aGroup.getToggleButtons().length, 1, 2, 2));
            iGroup = aGroup;
            for (int i = 0; i < iGroup.iButtons.length; i++) {
                add(iGroup.iButtons[i]);
            }
        }

        /**
         * reimplemented for forwarding to underlying buttons.
         * 
         * @param aColor the color
         */
        @Override
        public void setBackground(Color aColor) {
            super.setBackground(aColor);
            // JPanel's constructor can call setBackground and setForeground while installing its
            // look-and-feel defaults. That happens before iGroup is assigned, so these overrides
            // must tolerate null.
            if (iGroup == null) {
                return;
            }
            for (int i = 0; i < iGroup.iButtons.length; i++) {
                iGroup.iButtons[i].setBackground(aColor);
            }
        }

        /**
         * reimplemented for forwarding to underlying buttons.
         * 
         * @param aColor the color
         */
        @Override
        public void setForeground(Color aColor) {
            super.setForeground(aColor);
            if (iGroup == null) {
                return;
            }
            for (int i = 0; i < iGroup.iButtons.length; i++) {
                iGroup.iButtons[i].setForeground(aColor);
            }
        }
    }
}
