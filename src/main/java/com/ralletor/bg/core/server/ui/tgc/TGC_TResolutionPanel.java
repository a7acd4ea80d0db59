/*
 * Shows a resolution combo box with a unit label beside it. Items are stored as ppi Doubles and
 * displayed converted to the current user's preferred resolution unit. The unit is read once from
 * the preference model at construction and shared by the label, the renderer and the published
 * type info. The inner combo's own public-parameter support is switched off so the panel's
 * Publishable handles it, forwarding mouse listeners to the combo and its children and building an
 * editor panel from a copy of the option and the ResolutionUnit option. The list stays empty until
 * update() is called with a device name.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class TGC_TResolutionPanel extends JPanel implements ItemListener, BG_IFreeable
{
    private TGF_IOptions iOptionsModel;

    private String iPreferredResolutionUnit;
    private JLabel iResUnit;
    public TGC_TResolutionsComboBox iResCombo;
    private Publishable iPublishable;

    public static String CaptionForLabel()
    {
        return Loc.translate("tgc.caption.RESOLUTION");
    }

    public TGC_TResolutionPanel(TGF_IOptions model)
    {
        this("Resolution", model);
    }

    public TGC_TResolutionPanel(String name, TGF_IOptions model)
    {
        super();
        iOptionsModel = model;
        // The RESOLUTION_UNIT preference for the current user is cast to String, so a preference
        // of any other type throws ClassCastException.
        iPreferredResolutionUnit  = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        // The leading space separates the unit text from the combo when the label sits in the East
        // slot.
        iResUnit = new JLabel(" "+iPreferredResolutionUnit);

        ResolutionsRenderer renderer = new ResolutionsRenderer();
        renderer.setUnit(iPreferredResolutionUnit);

        // Create resolution combobox
        iResCombo = new TGC_TResolutionsComboBox(name, model);
        iResCombo.setRenderer(renderer);
        // Only the panel publishes this option, so the combo and the panel never both register a
        // publishable for it.
        iResCombo.setAllowPublicParameterSupport(false);
        setLayout(new BorderLayout());
        add("Center", iResCombo);
        add("East", iResUnit);
        setOpaque(false);

        // Change the preferred width of combobox
        FontMetrics fm = iResCombo.getFontMetrics(getFont());
        Dimension dim = iResCombo.getPreferredSize();
        dim.width = fm.stringWidth("aaaaaaaaaaaaaaa");
        iResCombo.setPreferredSize(dim);

        iPublishable = new Publishable(this);
    }

    /**
     * Pairs each raw ppi Double from the combo model with a caption made of the converted number
     * plus the unit; the popup still yields the raw ppi value, and a non-Double element throws
     * ClassCastException.
     */
    private AT_ITypeInfo getTypeInfo()
    {
        Vector objects = ((TGC_TResolutionsComboBoxModel)iResCombo.getModel()).iObjects;
        Vector captions = new Vector();
        for(Iterator iter = objects.iterator(); iter.hasNext();)
        {
            captions.add(UTL_TUnits.convertPixelValue(((Double)iter.next()).doubleValue(), "ppi", iPreferredResolutionUnit) + " " + iPreferredResolutionUnit);
        }

        return new AT_TPopupType(captions, objects);
    }

    /**
     * Deactivates and drops the panel's publishable; the public-parameter delegates below must not
     * be called afterwards.
     */
    public void BGFree()
    {
        if(iPublishable != null)
        {
            // Deactivate the publishable if it exists.
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    /**
     * Builds the editor copy from the option name and a separate model; the exact-class check
     * makes every subclass override this instead of silently producing a plain panel.
     */
    protected TGC_TResolutionPanel createEditorComponent(TGF_IOptions model, String optionName)
    {
        if (!getClass().equals(TGC_TResolutionPanel.class))
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());

        return new TGC_TResolutionPanel(optionName, model);
    }

    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean allow)
    {
        iPublishable.setAllowPublicParameterSupport(allow);
    }

    public void setDisplayName(String displayName)
    {
        iPublishable.setDisplayName(displayName);
    }

    /**
     * Delegates to the combo, which reloads the list only when the device changes and then
     * re-selects the option value; load failures propagate as TGC_EFripInfoException.
     */
    public void update(String deviceName) throws TGC_EFripInfoException
    {
        iResCombo.update(deviceName);
    }

    public void disableForResubmitPanel()
    {
        iResUnit.setEnabled(false);
    }

    public String getOptionName()
    {
        return iResCombo.getOptionName();
    }

    public TGF_IOptions getOptionsModel()
    {
        return iResCombo.getOptionsModel();
    }

    /**
     * The name must parse as a number, or Double.valueOf throws NumberFormatException; "300"
     * becomes 300.0, which equals a Double item in the list, so setSelectedItem can match it.
     */
    public void selectResolution(String resName)
    {
        Double res = Double.valueOf(resName);
        iResCombo.setSelectedItem(res);
    }

    public void enableResolution(boolean flag)
    {
        iResCombo.setEnabled(flag);
    }

    /**
     * Resets the renderer to the preferred unit, records that unit under the ResolutionUnit
     * option, and repaints so the visible items use it.
     */
    public void itemStateChanged(ItemEvent e) {
        ((ResolutionsRenderer)iResCombo.getRenderer()).setUnit(iPreferredResolutionUnit);
        iOptionsModel.setOption("ResolutionUnit", iPreferredResolutionUnit);
        iResCombo.repaint();
    }



    //*************************************************************************************************
    //****************************************  INNER CLASSES  ****************************************
    //*************************************************************************************************

    private static class ResolutionsRenderer extends JLabel implements ListCellRenderer
    {
        /** No focus border */
        protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);


        public ResolutionsRenderer()
        {
            super();
            setOpaque(false);
            setBorder(noFocusBorder);
        }


        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // Selected rows turn opaque to show the list's selection colours; other rows stay
            // transparent so the list background shows through.
            if (isSelected)
            {
                setOpaque(true);
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setOpaque(false);
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setFont(list.getFont());

            // An Icon is shown as an icon, and a Double is converted from ppi to iUnit for display
            // only while the stored item stays in ppi; any other value, null included, shows 0.0.
            if (value instanceof Icon)
                setIcon((Icon)value);
            else if (value instanceof Double)
                setText(Double.toString(UTL_TUnits.convertPixelValue(((Double)value).doubleValue(), "ppi", iUnit)));
            else
                setText("0.0");

            // The same label instance serves every cell, which is why each call resets opacity,
            // colours and font.
            return this;
        }

        public void setUnit(String unit)
        {
            iUnit = unit;
        }

        private String iUnit = "ppi"; // by default we set it to ppi
    }

    private static class Publishable extends TGFS_TAbstractPublishable
    {
        //--- Publishable methods->
        public Publishable(TGC_TResolutionPanel panel)
        {
            // Here the panel itself is the publishable's component, so the methods below cast
            // getComponent() back to TGC_TResolutionPanel.
            super(panel);
        }

        protected AT_ITypeInfo createTypeInfo()
        {
            return ((TGC_TResolutionPanel)getComponent()).getTypeInfo();
        }

        /**
         * Mouse events over the combo and its child components go to those components rather than
         * to the panel, so the listener is added to each of them as well.
         */
        protected void addPublicParameterMouseListener(MouseListener listener)
        {
            super.addPublicParameterMouseListener(listener);
            TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getComponent();
            panel.iResCombo.addMouseListener(listener);
            Component[] comp = panel.iResCombo.getComponents();
            for(int i = 0; i < comp.length; ++i)
            {
                comp[i].addMouseListener(listener);
            }
        }
        /**
         * Removes the listener in reverse order of adding it: children first, then the combo, then
         * the base registration.
         */
        protected void removePublicParameterMouseListener(MouseListener listener)
        {
            TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getComponent();
            Component[] comp = panel.iResCombo.getComponents();
            for(int i = 0; i < comp.length; ++i)
            {
                comp[i].removeMouseListener(listener);
            }
            panel.iResCombo.removeMouseListener(listener);
            super.removePublicParameterMouseListener(listener);
        }

        public String getOptionName()
        {
            return ((TGC_TResolutionPanel)getComponent()).getOptionName();
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getComponent();
            return panel.getOptionsModel() == null ? null : panel.getOptionsModel().getPublicParametersModel();
        }
        //<--- Publishable methods-

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getComponent();
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            // Copies both the option and ResolutionUnit into a private model, so the editor panel
            // starts from the live values without writing to the live model.
            model.setOption(panel.getOptionName(), panel.getOptionsModel().getOption(panel.getOptionName()));
            model.setOption("ResolutionUnit", panel.getOptionsModel().getOption("ResolutionUnit"));

            TGC_TResolutionPanel editor = panel.createEditorComponent(model, getOptionName());
            // Silences the not-valid warning for the editor copy, so loading it shows no message
            // when the option value is missing from the list.
            editor.iResCombo.setVerbose(false);
            // The editor reuses the live combo's device so that it lists the same resolutions.
            String deviceName = panel.iResCombo.iDevice;
            try
            {
                editor.update(deviceName);
            }
            catch(TGC_EFripInfoException e)
            {
                // A load failure is only printed; the editor is still returned, and its list may
                // be empty.
                e.printStackTrace();
            }
            return new Editor(editor, deviceName);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TResolutionPanel comp, String deviceName)
        {
            super(comp);
            iDevice = deviceName;
        }

        protected Object launch()
        {
            TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getEditorComponent();
            // Returns whatever the editor's own model holds under the option name.
            return panel.getOptionsModel().getOption(panel.getOptionName());
        }

        protected void update(Object value)
        {
            TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getEditorComponent();
            // Stores the value, then re-runs update with the remembered device so the combo
            // selects it; a load failure is reported through Msg.error instead of being thrown.
            panel.getOptionsModel().setOption(panel.getOptionName(), value);
            try
            {
                panel.update(iDevice);
            }
            catch (TGC_EFripInfoException e)
            {
                Msg.error(panel, e.getMessage(), e);
            }
        }
        private String iDevice;
    }
}
