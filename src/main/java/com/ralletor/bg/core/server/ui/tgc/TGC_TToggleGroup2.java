package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * A class that groups a number of toggle buttons. Only one can be selected at a
 * time. It is possible to offer the user a popup menu to select a parameter
 * that contains the selected value. If this functionality is desired call
 * setAllowPublicParameterSupport(true).
 */
public class TGC_TToggleGroup2 extends JPanel implements BG_IFreeable,
        BG_IInsetable {

    /** iModel - the model */
    private TGF_IOptions iModel;
    /** iOptionName - name of the option to display and change */
    private String iOptionName;
    /** iValues - values for the toggle buttons */
    private Object[] iValues;
    /** iIcons - icons for the toggle buttons */
    private Icon[] iIcons;
    /** iCaptions - captions for the toggle buttons */
    private String[] iCaptions;
    /** iToolTips - the tooltips for the toggle buttons */
    private String[] iToolTips;
    /** iPublishable - a bridge to the public models */
    private Publishable iPublishable;
    /** iButtons - the toggle buttons */
    private JToggleButton[] iButtons;

    /**
     * Constructor without tooltips. A light version of
     * {@link #TGC_TToggleGroup2(TGF_IOptions, String, Object[], Icon[], String[], String[])}.
     * No tooltips are set.
     * 
     * @param aModel the model
     * @param aOptionName name of the option to display and change based on the
     *        model
     * @param aValues values for the toggle buttons
     * @param aIcons icons for the toggle buttons
     * @param aCaptions captions for the toggle buttons
     */
    public TGC_TToggleGroup2(TGF_IOptions aModel, String aOptionName,
            Object[] aValues, Icon[] aIcons, String[] aCaptions) {
        this(aModel, aOptionName, aValues, aIcons, aCaptions, null);
    }

    /**
     * Constructor with tooltips.
     * 
     * @param aModel the model
     * @param aOptionName name of the option to display and change based on the
     *        model
     * @param aValues values for the toggle buttons
     * @param aIcons icons for the toggle buttons
     * @param aCaptions captions for the toggle buttons
     * @param aToolTips the tool tips for the toggle buttons; this array could
     *        be null in which case no tool tips are set
     */
    public TGC_TToggleGroup2(TGF_IOptions aModel, String aOptionName,
            Object[] aValues, Icon[] aIcons, String[] aCaptions,
            String[] aToolTips) {
        super();
        iModel = aModel;
        iOptionName = aOptionName;
        iValues = aValues;
        iIcons = aIcons;
        iCaptions = aCaptions;
        iToolTips = aToolTips;
        // This is created before the buttons exist. It only stores the component, and it reads the
        // option name, model and captions through the component later.
        iPublishable = new Publishable(this);

        setOpaque(false);

        // Create the buttons
        iButtons = new JToggleButton[aValues.length];
        for (int i = 0; i < iButtons.length; i++) {
            // Create button and set look
            JToggleButton button = new BG_TToggleButton(iIcons[i]);
            // The buttons and the toolbar inherit the group's popup menu, so a right-click
            // anywhere on the control shows the copy actions.
            button.setInheritsPopupMenu(true);
            button.setFocusPainted(false);
            button.setOpaque(false);
            button.setFocusable(false);

            // Set tooltip
            if (iToolTips != null) {
                button.setToolTipText(iToolTips[i]);
            }

            // Set margin
            if (BG_TSystem.MAC_OS_X) {
                button.putClientProperty("JButton.buttonType", "segmented");
                // Segment positions follow the button order. A group with a single button gets
                // only "first".
                if (i == 0) {
                    button.putClientProperty("JButton.segmentPosition", "first");
                } else if (i == iButtons.length - 1) {
                    button.putClientProperty("JButton.segmentPosition", "last");
                } else {
                    button.putClientProperty("JButton.segmentPosition", "middle");
                }
            } else {
                // Reset the margin before measuring the preferred size
                button.setMargin(new Insets(0, 0, 0, 0));
                // Make the button height match the height of a text field
                int margin = (new JTextField().getPreferredSize().height
                        - button.getPreferredSize().height + 1) / 2;
                button.setMargin(new Insets(margin, margin, margin, margin));
            }

            iButtons[i] = button;
        }

        // Create and config the toolbar to host the buttons
        JToolBar bar = new JToolBar();
        bar.setInheritsPopupMenu(true);
        bar.setOpaque(false);
        bar.setFloatable(false);
        bar.setRollover(true);
        bar.setFocusable(false);
        bar.setBorder(BorderFactory.createEmptyBorder());

        // Add buttons to toolbar
        for (int i = 0; i < iButtons.length; i++) {
            bar.add(iButtons[i]);
        }

        // Adjust the toolbar border on mac os x
        if (BG_TSystem.MAC_OS_X) {
            // On Mac OS X the toolbar is pulled 2 pixels outward at the top, left and bottom.
            bar.setBorder(BorderFactory.createEmptyBorder(-2, -2, -2, 0));
        }

        // Register handler for all toggle buttons, respectivly buttons in the
        // group of toggle buttons
        ButtonGroup group = new ButtonGroup();
        ToggleButtonActionHandler handler = new ToggleButtonActionHandler();
        for (int i = 0; i < iButtons.length; i++) {
            JToggleButton button = iButtons[i];
            group.add(button);
            button.addActionListener(handler);
        }

        // Add a listener for public parameters to update the popup menu
        // accordingly if the model changes
        addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(
                iPublishable));
        setComponentPopupMenu(new ComponentPopupMenu());

        // Set own layout and add toolbar. The glue is there to fill the
        // remaining space with transparency.
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        add(bar);
        add(Box.createHorizontalGlue());
    }

    /**
     * Sets the display name for the parameter that is shown in the popup if the
     * user shows a menu for this object.
     * 
     * @param aName the name for the popup
     */
    public void setDisplayName(String aName) {
        iPublishable.setDisplayName(aName);
    }

    /**
     * Sets the icon at the given index to the given icon.
     * 
     * @param aIcon the new icon
     * @param aIndex index of the button to change
     * @throws RuntimeException if the index has no button registered
     *         (ArrayIndexOutOfBounds)
     */
    public void setIconAt(Icon aIcon, int aIndex) {
        iButtons[aIndex].setIcon(aIcon);
    }

    /**
     * reimplemented from JPanel
     * 
     * @param aEnabled the new enabled state
     */
    @Override
    public void setEnabled(boolean aEnabled) {
        // Only the buttons change state. super.setEnabled is not called, so the panel's own
        // enabled flag stays as it was.
        for (JToggleButton button : iButtons) {
            button.setEnabled(aEnabled);
        }
    }

    // --------------------------------------------------------------------------------
    // BG_IInsetable
    // --------------------------------------------------------------------------------

    /**
     * reimplemented from BG_IInsetable
     * 
     * @return the left margin
     */
    public Insets getInsetableMarginInsets() {
        // On Mac OS X there is a 3 pixel left inset; on other systems this returns null.
        return BG_TSystem.MAC_OS_X ? new Insets(0, 3, 0, 0) : null;
    }

    // --------------------------------------------------------------------------------
    // TGFS_IPublishable Support
    // --------------------------------------------------------------------------------

    /**
     * Sets whether public parameter support is allowed.
     * 
     * @param aAllow is it allowed
     */
    public void setAllowPublicParameterSupport(boolean aAllow) {
        iPublishable.setAllowPublicParameterSupport(aAllow);
    }

    /**
     * Updates the control.
     */
    public void update() {
        Object value = iModel.getOption(iOptionName);
        int selectedIndex = -1;
        for (int i = 0; i < iValues.length; i++) {
            if (iValues[i].equals(value)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex >= 0) {
            iButtons[selectedIndex].setSelected(true);
        } else {
            // A model value that is null or matches none of iValues selects the first button.
            iButtons[0].setSelected(true);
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
            // Calling this a second time does nothing, because iPublishable is null by then.
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class ToggleButtonActionHandler
    // --------------------------------------------------------------------------------

    /**
     * Inner class used to handle selection changes in the toggle buttons.
     */
    private class ToggleButtonActionHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent aEvent) {
            // If no button is selected, the model is left untouched, so it only ever receives one
            // of iValues.
            int selectedIndex = -1;
            for (int i = 0; i < iButtons.length; i++) {
                if (iButtons[i].isSelected()) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex >= 0) {
                iModel.setOption(iOptionName, iValues[selectedIndex]);
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class ComponentPopupMenu
    // --------------------------------------------------------------------------------

    /**
     * A class to show the TGC_TToggleGroup2 popup menu. During the show() the
     * items are cleared and the copy name and copy value actions are added
     * again.
     */
    private class ComponentPopupMenu extends JPopupMenu {
        /**
         * Reimplemented for updating the contents of the popup.
         * 
         * @param aInvoker the invoker
         * @param aX the x position on the screen
         * @param aY the y position on the screen
         * @see JPopupMenu#show(Component, int, int)
         */
        @Override
        public void show(Component aInvoker, int aX, int aY) {
            // clear items
            removeAll();
            // rebuild the copy actions
            add(new TGFS_TCopyParameterNameAction(iModel, iOptionName));
            // The popup is rebuilt on every show, so the items never pile up across openings. Each
            // show creates new copy actions for the current model and option name.
            add(new TGFS_TCopyParameterValueAction(iModel, iOptionName));
            super.show(aInvoker, aX, aY);
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class Publishable
    // --------------------------------------------------------------------------------

    /**
     * A class that delivers the interfaces methods from
     * {@link com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable} to which need
     * access to this classes functionality but is actually not meant to be used
     * by other classes directly. This class works in the background to support
     * public parameters and access to the public parameters model.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {
        /**
         * Constructor using the given component.
         * 
         * @param aComponent the control
         */
        public Publishable(TGC_TToggleGroup2 aComponent) {
            super(aComponent, true, false);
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
            TGC_TToggleGroup2 ctrl = ((TGC_TToggleGroup2) getComponent());
            return ctrl.getTypeInfo();
        }

        // --------------------------------------------------------------------------------
        // TGFS_IPublishable
        // --------------------------------------------------------------------------------

        /**
         * reimplemented from TGFS_IPublishable.
         * 
         * @see com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable#getOptionName()
         */
        @Override
        public String getOptionName() {
            TGC_TToggleGroup2 ctrl = ((TGC_TToggleGroup2) getComponent());
            return ctrl.getOptionName();
        }

        /**
         * reimplemented from TGFS_IPublishable.
         * 
         * @see com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable#getPublicParametersModel()
         */
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TToggleGroup2 ctrl = ((TGC_TToggleGroup2) getComponent());
            // If no options model is set, there is no public parameters model either.
            return ctrl.getOptionsModel() == null ? null : ctrl
                    .getOptionsModel().getPublicParametersModel();
        }

        // --------------------------------------------------------------------------------
        // TGFS_TAbstractPublishable
        // --------------------------------------------------------------------------------

        /**
         * reimplemented from TGFS_TAbstractPublishable.
         * 
         * @return the editor used for this object
         */
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TToggleGroup2 ctrl = ((TGC_TToggleGroup2) getComponent());
            TGF_IOptions aModel = new TGF_TSimpleOptionsModel();
            aModel.setOption(getOptionName(), ctrl.getOptionsModel()
                    .getOption(getOptionName()));

            // The editor is a new group on a separate simple model, seeded with the current value.
            // It shares the value, icon, caption and tooltip arrays by reference.
            TGC_TToggleGroup2 editorComponent = new TGC_TToggleGroup2(aModel,
                    getOptionName(), ctrl.iValues, ctrl.iIcons, ctrl.iCaptions,
                    ctrl.iToolTips);

            return new PublishableEditor(editorComponent);
        }
    }

    // --------------------------------------------------------------------------------
    // Inner class PublishableEditor
    // --------------------------------------------------------------------------------

    /**
     * The editor that was used in public parameter following the model of the
     * {@link TGC_TToggleGroup2}
     */
    private static class PublishableEditor extends
            TGFS_TAbstractPublishableEditor {
        /**
         * Constructor for the editor for the public parameters specially for the
         * TGC_TToggleGroup2.
         * 
         * @param aEditorComponent the control
         */
        public PublishableEditor(TGC_TToggleGroup2 aEditorComponent) {
            super(aEditorComponent);
        }

        /**
         * reimplemented from TGFS_TAbstractPublishableEditor.
         * 
         * @return the new value option
         */
        @Override
        protected Object launch() {
            TGC_TToggleGroup2 comp = (TGC_TToggleGroup2) getEditorComponent();
            return comp.getOptionsModel().getOption(comp.getOptionName());
        }

        /**
         * reimplemented from TGFS_TAbstractPublishableEditor.
         * 
         * @param aValue the results of the editor
         */
        @Override
        protected void update(Object aValue) {
            TGC_TToggleGroup2 comp = (TGC_TToggleGroup2) getEditorComponent();
            // This writes into the editor's model, then calls update() so the selected button
            // matches the new value.
            comp.getOptionsModel().setOption(comp.getOptionName(), aValue);
            comp.update();
        }
    }

    private String getOptionName() {
        return iOptionName;
    }

    private TGF_IOptions getOptionsModel() {
        return iModel;
    }

    private AT_ITypeInfo getTypeInfo() {
        // Captions and values are paired by index. iCaptions must be non-null and as long as
        // iValues, or the popup entries no longer line up with the values.
        Vector captions = new Vector(Arrays.asList(iCaptions));
        Vector values = new Vector(Arrays.asList(iValues));
        return new AT_TPopupType(captions, values);
    }
}
