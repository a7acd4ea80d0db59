/*
 * A titled panel that lets the user choose between all pages and a page range, bound to two option
 * keys of a TGF_IOptions model. The radio group stores 0 or 1 under the first key, and a filtered
 * text field edits the range under the second key. The field is enabled only while the range radio
 * button is selected. That state is re-applied on every radio click and at the end of update(),
 * after both controls have re-read the model. An optional hint sits under the field, and a
 * stretching pad row at the bottom keeps the rows at the top.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class FV_TRangePanel extends JPanel
{
    private final TGF_IOptions iModel;

    private TGC_TRadioGroup2 iRadios;
    private RangeField iRangeField;

    public FV_TRangePanel(TGF_IOptions pModel, String pAllPagesField, String pRangeField, String pAllPagesLabelString, String pPageRangeLabelString, String pTitleString) {
        // Passes a null hint, so no hint row is added and the range field keeps its larger bottom
        // inset of 8.
        this(pModel, pAllPagesField, pRangeField, pAllPagesLabelString, pPageRangeLabelString, pTitleString, null);
    }

    // pHintString may be null
    public FV_TRangePanel(TGF_IOptions pModel, String pAllPagesField, String pRangeField, String pAllPagesLabelString, String pPageRangeLabelString, String pTitleString, String pHintString) {
        super(new GridBagLayout());
        iModel = pModel;

        setBorder(new TitledBorder(" "+Loc.translate(pTitleString)+" "));

        // 0 = all pages, 1 = page range
        Object[] radioValues = { new BG_TUInt32(0L), new BG_TUInt32(1L) };
        String[] radioStrings = { Loc.translate(pAllPagesLabelString), Loc.translate(pPageRangeLabelString) };
        // Values and labels pair by index: button 0 is "all pages" (0) and button 1 is "page
        // range" (1). checkOptions relies on index 1 being the range button.
        iRadios = new TGC_TRadioGroup2(iModel, pAllPagesField, radioValues, radioStrings);

        iRangeField = new RangeField(iModel, pRangeField);

        // Each add uses row++ so the rows stack in order. With a hint the rows are 0 to 3 and the
        // pad goes in row 4; without one the pad goes in row 3.
        int row = 0;

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1,4,1,4);
        c.gridx = 0; c.gridy = row++; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        add(iRadios.GetRadioButtons()[0], c);

        c = new GridBagConstraints();
        c.insets = new Insets(1,4,1,4);
        c.gridx = 0; c.gridy = row++; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        add(iRadios.GetRadioButtons()[1], c);

        c = new GridBagConstraints();
        // The left inset of 24 indents the field under the radio buttons. The bottom inset shrinks
        // from 8 to 2 when a hint row follows directly below.
        c.insets = new Insets(1,24,(pHintString!=null)?2:8,4);
        c.gridx = 0; c.gridy = row++; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        add(iRangeField, c);

        if (pHintString != null)
        {
            JTextArea hint = new JTextArea();
            hint.setText(Loc.translate(pHintString));
            hint.setEditable(false);
            // With no background of its own, the read-only text area takes on its parent's
            // background and reads as a label.
            hint.setBackground(null);
            hint.setLineWrap(true);
            hint.setWrapStyleWord(true);

            c = new GridBagConstraints();
            c.insets = new Insets(0,26,4,4);
            c.gridx = 0; c.gridy = row++; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
            add(hint, c);
        }

        JPanel pad = new JPanel();
        c = new GridBagConstraints();
        c.insets = new Insets(0,0,0,0);
        // The pad is the only row with weighty 1, so it absorbs all spare height and the rows
        // above stay packed at the top.
        c.gridx = 0; c.gridy = row++; c.weighty = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.VERTICAL;
        add(pad, c);

        // A single listener instance serves both buttons because either click has the same effect:
        // re-evaluate which button is selected.
        OnRadioClicked onRadioClicked = new OnRadioClicked();
        iRadios.GetRadioButtons()[0].addActionListener(onRadioClicked);
        iRadios.GetRadioButtons()[1].addActionListener(onRadioClicked);
    }

    /**
     * The controls are refreshed before checkOptions so the enabled state is derived from the
     * freshly loaded selection, not the previous one.
     */
    void update()
    {
        iRadios.update();
        iRangeField.update();
        checkOptions();
    }

    void launch()
    {
        iRangeField.launch();
    }

    void setDisplayNameAllPages(String pDispName)
    {
        iRadios.setDisplayName(pDispName);
    }

    void setDisplayNamePageRange(String pDispName)
    {
        iRangeField.setDisplayName(pDispName);
    }

    /**
     * The field is enabled exactly when button 1 (page range) is selected. Any other state,
     * including both unselected, disables it.
     */
    private void checkOptions()
    {
        iRangeField.setEnabled(iRadios.GetRadioButtons()[1].isSelected());
    }

    private class OnRadioClicked implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            checkOptions();
        }
    }

    private static class RangeField extends TGC_TTextField
    {
        public RangeField(TGF_IOptions pContainer, String pOptionKey) {
            super(pContainer, pOptionKey);
            // Replacing the document routes every insertion, whether typed or pasted, through the
            // RangeDocument filter.
            setDocument(new RangeDocument());
        }

        /**
         * Builds another RangeField, so the editor copy gets its own filtering document as well.
         */
        protected TGC_TTextField createEditorComponent(TGF_IOptions pContainer, String pOptionKey) {
            return new RangeField(pContainer, pOptionKey);
        }

        // accepts digits, and ',' or '-' only right after a digit
        private static class RangeDocument extends PlainDocument
        {
            /**
             * Keeps every digit, and keeps ',' or '-' only when the character just before it is a
             * digit. For the first inserted character that is the character already in the
             * document before pOffset; for later ones it is the previous character of pStr,
             * whether or not that one was kept. Inserting "1--2" at offset 0 yields "1-2", "-5" at
             * offset 0 yields "5", and "a,1" yields "1" because ',' follows 'a'.
             */
            public void insertString(int pOffset, String pStr, AttributeSet pAttrSet) throws BadLocationException
            {
                if (pStr == null) return;
                StringBuffer newStr = new StringBuffer();
                char[] chars = pStr.toCharArray();
                for (int i=0; i<chars.length; i++)
                {
                    char c = chars[i];
                    if (Character.isDigit(c))
                    {
                        newStr.append(c);
                    }
                    else if ((c == ',' || c == '-') && (pOffset > 0 || i > 0))
                    {
                        // The pOffset > 0 || i > 0 guard above ensures that getText is only called
                        // with pOffset-1 at 0 or more when i is 0.
                        if (Character.isDigit((i == 0)?getText(pOffset-1, 1).charAt(0):chars[i-1]))
                            newStr.append(c);
                    }
                }
                super.insertString(pOffset, newStr.toString(), pAttrSet);
            }
        }
    }
}
