/*
 * Binds a single named option in a TGF_IOptions model to a set of mutually exclusive
 * BG_TRadioButton buttons, one per value, without laying them out. Clicking a button writes that
 * button's value into the model, and update() reads the model back into the selection. A nested
 * Publishable registers the group as a public parameter, describing it as a popup of captions and
 * values. For editing, it copies the current option into a fresh model, builds a second group over
 * that copy, and hands it to an Editor inside a PublicParamPanel.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Offers the same functionality as the TGC_TRadioGroup, only it uses BG_TRadioButton.
 * A group of radiobuttons which are used to set an option.
 *
 */
public class TGC_TRadioGroup2 implements BG_IFreeable
{
    private TGF_IOptions iModel;
    /**
     * Parallel to iValues and iCaps: button i shows caption i and stands for value i.
     */
    private JRadioButton[] iRadioButtons;
    private String iOptionName;
    private Object[] iValues;
    private String[] iCaps;
    private Publishable iPublishable;

    /**
     * aValues must hold at least one entry, because Publishable takes the first button, and aCaps
     * needs at least as many entries as aValues. build must run before Publishable is created,
     * since Publishable reads iRadioButtons.
     */
    public TGC_TRadioGroup2(TGF_IOptions aModel, String aOptionName, Object[] aValues, String[] aCaps)
    {
        iModel = aModel;
        iCaps = aCaps;
        build(aOptionName, aValues, aCaps);
        iPublishable = new Publishable(this);
    }

    /**
     * The buttons belong to no container here; callers lay them out, or PublicParamPanel does for
     * the editor.
     */
    public JRadioButton[] GetRadioButtons()
    {
        return iRadioButtons;
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean aAllow) {
        iPublishable.setAllowPublicParameterSupport(aAllow);
    }

    public void setDisplayName(String aDisplayName) {
        iPublishable.setDisplayName(aDisplayName);
    }

    public String getOptionName() {
        return iOptionName;
    }

    public TGF_IOptions getOptionsModel()
    {
        return iModel;
    }

    /**
     * Picks the first value equal to the model's option, falling back to index 0 when none
     * matches. For example, with values {"A","B","C"} and option "B", button 1 is selected. An
     * option of "Z" or null selects button 0. Every entry in iValues must be non-null, since
     * equals is called on it.
     */
    public void update()
    {
        Object value = iModel.getOption(iOptionName);
        // Select appropriate radiobutton
        int sel = 0;
        for (int i = 0; i < iValues.length; i++)
        {
            if (iValues[i].equals(value))
            {
                sel = i;
                break;
            }
        }
        iRadioButtons[sel].setSelected(true);
    }

    /**
     * Deactivates and drops the publishable. The public-parameter getters and setters above call
     * through iPublishable, so they must not be used after this.
     */
    public void BGFree()
    {
        if (iPublishable != null)
        {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    /**
     * Builds a second group over aOptionsModel that shares this group's value and caption arrays.
     * It refuses to run on a subclass, so a subclass cannot silently get a plain TGC_TRadioGroup2
     * as its editor; such a subclass must override this method.
     */
    protected TGC_TRadioGroup2 createEditorComponent(TGF_IOptions aOptionsModel, String aOptionName)
    {
        // Only allow instantiating the base class
        if (!getClass().equals(TGC_TRadioGroup2.class))
        {
            throw new RuntimeException(
                    "Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for "
                            + getClass().getSimpleName());
        }

        return new TGC_TRadioGroup2(aOptionsModel, aOptionName, iValues, iCaps);
    }

    private void build(String aOptionName,
               Object[] aValues,
               String[] aCaps)
    {
        iOptionName = aOptionName;
        iValues = aValues;

        // ButtonGroup makes the buttons mutually exclusive. One shared ActionHandler serves all of
        // them, because it finds the selected button by scanning the whole array.
        iRadioButtons = new JRadioButton[aValues.length];
        ButtonGroup bg = new ButtonGroup();

        ActionHandler ah = new ActionHandler();

        for (int i = 0; i < iRadioButtons.length; i++)
        {
            iRadioButtons[i] = new BG_TRadioButton(aCaps[i]);
            iRadioButtons[i].setContentAreaFilled(false);
            iRadioButtons[i].addActionListener(ah);
            bg.add(iRadioButtons[i]);
        }
    }

    private class ActionHandler implements ActionListener
    {
        /**
         * Maps the selected button back to its value by index and writes it to the model. If no
         * button reports selected, value 0 is written.
         */
        public void actionPerformed(ActionEvent aE)
        {
            int sel = 0;
            for (int i = 0; i < iRadioButtons.length; i++)
            {
                if (iRadioButtons[i].isSelected())
                {
                    sel = i;
                    break;
                }
            }
            iModel.setOption(iOptionName, iValues[sel]);
        }
    }

    /**
     * Publishes the group through its first button, which is the component handed to the
     * superclass. activate() is called once the group reference is stored.
     */
    private static class Publishable extends TGFS_TAbstractPublishable
    {
        private TGC_TRadioGroup2 iGroup;

        public Publishable(TGC_TRadioGroup2 aGroup)
        {
            super(aGroup.iRadioButtons[0], false);
            iGroup = aGroup;
            activate();
        }

        /**
         * Captions come from the buttons' current text, so they match what is displayed, paired by
         * index with iValues.
         */
        protected AT_ITypeInfo createTypeInfo()
        {
            Vector<String> captions = new Vector<String>();
            Vector<Object> values = new Vector<Object>();
            for (int i = 0; i < iGroup.iRadioButtons.length; i++)
            {
                captions.add(iGroup.iRadioButtons[i].getText());
                values.add(iGroup.iValues[i]);
            }
            return new AT_TPopupType(captions, values);
        }

        protected void addPublicParameterMouseListener(MouseListener aListener)
        {
            super.addPublicParameterMouseListener(aListener);
            // Starts at index 1 because button 0 is the component handed to the superclass, and
            // the super call has already covered it.
            for (int i = 1; i < iGroup.iRadioButtons.length; i++)
            {
                iGroup.iRadioButtons[i].addMouseListener(aListener);
            }
        }

        protected void removePublicParameterMouseListener(MouseListener aListener)
        {
            // Mirrors the add order: the other buttons are detached first, then the superclass
            // removes the listener from button 0.
            for (int i = 1; i < iGroup.iRadioButtons.length; i++)
            {
                iGroup.iRadioButtons[i].removeMouseListener(aListener);
            }
            super.removePublicParameterMouseListener(aListener);
        }

        public String getOptionName()
        {
            return iGroup.getOptionName();
        }

        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            // Yields null when the group has no options model, instead of failing.
            return (iGroup.getOptionsModel() == null ? null : iGroup.getOptionsModel().getPublicParametersModel());
        }

        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            // Only the one option is copied into a standalone model, so editing never touches the
            // live model until the editor's result is applied elsewhere. update() then makes the
            // new buttons reflect that copied value.
            TGF_IOptions optionsModel = new TGF_TSimpleOptionsModel();
            optionsModel.setOption(getOptionName(), iGroup.getOptionsModel().getOption(getOptionName()));

            TGC_TRadioGroup2 component = iGroup.createEditorComponent(optionsModel, getOptionName());
            component.update();
            PublicParamPanel panel = new PublicParamPanel(component);
            return new Editor(panel);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(PublicParamPanel aEditorComponent)
        {
            super(aEditorComponent);
        }

        /**
         * Returns the value currently chosen in the editor's own copied model.
         */
        protected Object launch()
        {
            PublicParamPanel preferences = (PublicParamPanel) getEditorComponent();
            return preferences.iGroup.getOptionsModel().getOption(preferences.iGroup.getOptionName());
        }

        /**
         * Writes the value into the editor's model and re-syncs the buttons. Without update(), the
         * displayed selection would lag behind the model.
         */
        protected void update(Object aValue)
        {
            PublicParamPanel preferences = (PublicParamPanel) getEditorComponent();
            preferences.iGroup.getOptionsModel().setOption(preferences.iGroup.getOptionName(), aValue);
            preferences.iGroup.update();
        }
    }

    private static class PublicParamPanel extends JPanel
    {
        private TGC_TRadioGroup2 iGroup;

        private PublicParamPanel(TGC_TRadioGroup2 aGroup)
        {
            // One column, with one row per button and 2-pixel gaps between them.
            super(new GridLayout(aGroup.GetRadioButtons().length, 1, 2, 2));
            iGroup = aGroup;
            for (int i = 0; i < iGroup.iRadioButtons.length; i++)
            {
                add(iGroup.iRadioButtons[i]);
            }
        }

        public void setBackground(Color aBG)
        {
            super.setBackground(aBG);
            // The JPanel constructor can call setBackground and setForeground before iGroup is
            // assigned, hence the null guard in both.
            if (iGroup == null)
            {
                return;
            }

            for (int i = 0; i < iGroup.iRadioButtons.length; i++)
            {
                iGroup.iRadioButtons[i].setBackground(aBG);
            }
        }

        public void setForeground(Color aFG)
        {
            super.setForeground(aFG);

            if (iGroup == null)
            {
                return;
            }

            for (int i = 0; i < iGroup.iRadioButtons.length; i++)
            {
                iGroup.iRadioButtons[i].setForeground(aFG);
            }
        }
    }
}
