/*
 * Binds a set of radio buttons to one option of a TGF_IOptions model, pairing each value with the
 * caption at the same index. Clicking a button writes its value to the model through
 * ActionHandler, while update() reads the model and selects the matching button, so callers invoke
 * update() after the model changes elsewhere. The nested Publishable exposes the caption/value
 * pairs as a popup type and builds an editor: a second group bound to a private simple options
 * model seeded with the current value and laid out in PublicParamPanel. Each button's context menu
 * offers copy-name and copy-value actions for the option.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

public class TGC_TRadioGroup2 implements BG_IFreeable
{
    private TGF_IOptions iModel;
    private JRadioButton[] iRadioButtons;
    private String iOptionName;
    /**
     * Option values, index-aligned with iRadioButtons and iCaps; elements must be non-null because
     * update() calls equals on them.
     */
    private Object[] iValues;
    /**
     * Captions; must hold at least as many entries as iValues, since the constructor reads caps[i]
     * for every value index.
     */
    private String[] iCaps;
    private Publishable iPublishable;

    public TGC_TRadioGroup2(TGF_IOptions model, String option, Object[] values, String[] caps )
    {
        iModel = model;
        iCaps = caps;
        iOptionName = option;
        iValues = values;

        // One button per value; the values array length, not caps.length, bounds every loop over
        // the buttons.
        iRadioButtons = new JRadioButton[values.length];
        ButtonGroup group = new ButtonGroup();
        ActionHandler handler = new ActionHandler();
        // The Publishable constructor reads element 0 of this array, so an empty values array
        // throws ArrayIndexOutOfBoundsException here.
        iPublishable = new Publishable(this);

        for (int i=0; i<iRadioButtons.length; i++)
        {
            iRadioButtons[i] = new BG_TRadioButton(caps[i]);
            iRadioButtons[i].setContentAreaFilled(false);
            iRadioButtons[i].addActionListener(handler);
            // Every button forwards property changes to the same publishable, so all of them share
            // one public-parameter state.
            iRadioButtons[i].addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
            iRadioButtons[i].setComponentPopupMenu(new ComponentPopupMenu());

            // The ButtonGroup keeps at most one button selected, which ActionHandler and update()
            // rely on when they scan for a single index.
            group.add(iRadioButtons[i]);
        }
    }

    public JRadioButton[] getRadioButtons()
    {
        return iRadioButtons;
    }

    /** @deprecated Use getRadioButtons() instead */
    @Deprecated
    public JRadioButton[] GetRadioButtons()
    {
        return iRadioButtons;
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

    public String getOptionName()
    {
        return iOptionName;
    }

    public TGF_IOptions getOptionsModel()
    {
        return iModel;
    }

    /**
     * Works in the opposite direction to ActionHandler by finding the first value equal to the
     * model's option. For example, values {A, B, C} with option B give i = 1; an unknown or null
     * option leaves i = 3, which then selects the first button.
     */
    public void update()
    {
        Object o = iModel.getOption(iOptionName);
        int i=0;
        for (i=0; i<iValues.length; i++)
            if (iValues[i].equals(o))
                break;
        // Fall back to the first button when the option value is unknown
        if (i == iValues.length)
            i = 0;
        iRadioButtons[i].setSelected(true);
    }

    /**
     * Deactivates and drops the publishable; the public-parameter delegates above dereference it,
     * so they must not be called after this.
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
     * Clones this group for the public-parameter editor with the same values and captions; the
     * exact-class check makes every subclass override this rather than get a plain
     * TGC_TRadioGroup2 copy.
     */
    protected TGC_TRadioGroup2 createEditorComponent(TGF_IOptions model, String optionName)
    {
        if (!getClass().equals(TGC_TRadioGroup2.class))
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());

        return new TGC_TRadioGroup2(model, optionName, iValues, iCaps);
    }

    private class ActionHandler implements ActionListener
    {
        /**
         * Because the group allows only one selection, the first selected index found is the
         * chosen one, and the value at that same index is written under iOptionName.
         */
        public void actionPerformed(ActionEvent e)
        {
            int i;
            for (i=0; i<iRadioButtons.length; i++)
                  if (iRadioButtons[i].isSelected())
                      break;
            // Fall back to the first value when no button is selected
            if (i == iRadioButtons.length)
                i = 0;
            iModel.setOption(iOptionName, iValues[i]);
        }
    }

    private class ComponentPopupMenu extends JPopupMenu
    {
        public void show(Component invoker, int x, int y)
        {
            // The menu is rebuilt on every show so its two copy entries do not accumulate across
            // openings.
            removeAll();
            add(new TGFS_TCopyParameterNameAction(iModel, iOptionName));
            add(new TGFS_TCopyParameterValueAction(iModel, iOptionName));
            super.show(invoker, x, y);
        }
    }

    private static class Publishable extends TGFS_TAbstractPublishable
    {
        //--- Publishable methods->
        public Publishable(TGC_TRadioGroup2 group)
        {
            super(group.iRadioButtons[0], false, false);
            iGroup = group;
            // Activation happens at construction; BGFree undoes it with deactivate(false).
            activate();
        }

        protected AT_ITypeInfo createTypeInfo()
        {
            // Builds parallel lists of button text and value at the same index. For example,
            // captions {Low, High} with values {1, 2} give a popup showing Low and High that
            // yields 1 or 2.
            Vector v1 = new Vector();
            Vector v2 = new Vector();
            for (int i=0; i<iGroup.iRadioButtons.length; i++)
            {
                v1.add(iGroup.iRadioButtons[i].getText());
                v2.add(iGroup.iValues[i]);
            }

            return new AT_TPopupType(v1, v2);
        }

        @Override
        public String getOptionName()
        {
            return iGroup.getOptionName();
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return iGroup.getOptionsModel() == null ? null : iGroup.getOptionsModel().getPublicParametersModel();
        }
        //<--- Publishable methods-

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            // The editor works on a private TGF_TSimpleOptionsModel seeded with the live value, so
            // choices made in the editor change only this copy.
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            model.setOption(getOptionName(), iGroup.getOptionsModel().getOption(getOptionName()));
            TGC_TRadioGroup2 group = iGroup.createEditorComponent(model, getOptionName());
            // Selects the button matching the seeded value before the panel is shown.
            group.update();
            PublicParamPanel panel = new PublicParamPanel(group);
            return new Editor(panel);
        }

        private TGC_TRadioGroup2 iGroup;
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(PublicParamPanel comp)
        {
            super(comp);
        }

        protected Object launch()
        {
            PublicParamPanel panel = (PublicParamPanel)getEditorComponent();
            // Reads the editor's own model, which reflects whichever editor button was chosen
            // last.
            return panel.iGroup.getOptionsModel().getOption(panel.iGroup.getOptionName());
        }

        protected void update(Object value)
        {
            PublicParamPanel panel = (PublicParamPanel)getEditorComponent();
            // Stores the value and then calls update() so the editor's buttons show it.
            panel.iGroup.getOptionsModel().setOption(panel.iGroup.getOptionName(), value);
            panel.iGroup.update();
        }
    }

    private static class PublicParamPanel extends JPanel
    {
        private PublicParamPanel(TGC_TRadioGroup2 group)
        {
            // Uses one column with a row per button and 2-pixel gaps; adding the buttons moves
            // them into this panel, since a Swing component has a single parent.
            super(new GridLayout(group.getRadioButtons().length, 1, 2, 2));
            iGroup = group;

            for (int i=0; i<iGroup.iRadioButtons.length; i++)
                this.add(iGroup.iRadioButtons[i]);
        }

        @Override
        public void setBackground(Color bg)
        {
            super.setBackground(bg);

            // iGroup is still null when JPanel's own constructor installs look-and-feel colours
            // through these setters, so the button loop is skipped then.
            if(iGroup == null)
                return;

            for (int i=0; i<iGroup.iRadioButtons.length; i++)
                iGroup.iRadioButtons[i].setBackground(bg);
        }

        @Override
        public void setForeground(Color fg)
        {
            super.setForeground(fg);

            if(iGroup == null)
                return;

            // Foreground is passed on the same way so caption text follows the panel's colour.
            for (int i=0; i<iGroup.iRadioButtons.length; i++)
                iGroup.iRadioButtons[i].setForeground(fg);
        }

        private TGC_TRadioGroup2 iGroup;
    }
}
