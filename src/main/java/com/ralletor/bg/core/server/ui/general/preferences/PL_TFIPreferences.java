/*
 * Preference tab for the icon size and for which editor opens normalized and non-normalized PDFs.
 * The constructor reads FI_IconSize, FI_PDFScope and PdfEditor for the user from
 * PL_TPreferenceModel into the iPreferred fields, then uses them to fill a numeric field, two text
 * fields and two pairs of system/custom radio buttons. Icon size changes are tracked with a dirty
 * bit set by the change listener, while each editor choice is compared with its stored value only
 * inside Save. Save writes or clears each preference as needed, moves the iPreferred fields to
 * what was written and clears the dirty bits, so a second Save call writes nothing new.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Fi File Panel for PrefBox.
 *
 */
class PL_TFIPreferences extends JPanel
{
    /**
     * Bit in iDirtyFlags for the icon size, the only bit this class sets.
     */
    private static final int ICON_SIZE = 0x01;

    private BG_TUserInfo iUser;

    /**
     * Default used when the stored FI_IconSize is null.
     */
    private int iPreferredIconSize = 64;
    private String iPreferredNormalizedPdfEditor;
    /**
     * Null means no stored custom editor, which selects the system radio button.
     */
    private String iPreferredPdfEditor; // for non-normalized PDFs

    // current settings
    private BG_TNumericTextField iIconSize;
    private BG_TTextField iNormalizedPdfEditor;
    private BG_TRadioButton iNormalizedPdfSystemEditor, iNormalizedPdfCustomEditor;
    private BG_TTextField iPdfEditor;
    private BG_TRadioButton iPdfSystemEditor, iPdfCustomEditor;

    /**
     * Bit set of settings changed since the last Save; isDirty tests one bit and clearDirty resets
     * them all.
     */
    private int iDirtyFlags = 0x0;

    /**
     * Constructor.
     *
     * @param pUser BG_TUserInfo
     */
    PL_TFIPreferences(BG_TUserInfo pUser)
    {
        super();
        this.setOpaque(false);
        this.setBorder(BG_TBorderFactory.createDefaultTabBorder());

        iUser = pUser;
        // A stored value that is not an Integer makes this cast throw ClassCastException and ends
        // construction.
        Object value = PL_TPreferenceModel.getInstance().GetPreference(pUser, "FI_IconSize");
        if (value != null)
        {
            iPreferredIconSize = (Integer)value;
        }
        else
        System.out.println("PL_TFIPreferences: val in config server for FI_IconSize is null");

        // FI_PDFScope holds the custom editor path for normalized PDFs; when absent, the field
        // stays null and the system radio is chosen below.
        value = PL_TPreferenceModel.getInstance().GetPreference(pUser, "FI_PDFScope");
        if (value != null)
            iPreferredNormalizedPdfEditor = (String)value;

        value = PL_TPreferenceModel.getInstance().GetPreference(pUser, "PdfEditor");
        if (value != null)
            iPreferredPdfEditor = (String)value;

        // create components

        iIconSize = new BG_TNumericTextField(4);
        // If setValue below notifies this listener, the value it sees already equals
        // iPreferredIconSize, so the dirty bit stays clear.
        iIconSize.addChangeListener(new IconSizeChangeHandler());
        iIconSize.setFloat(false);
        // The field holds whole numbers from 10 to 200.
        iIconSize.setMax(200);
        iIconSize.setMin(10);
        iIconSize.setValue(iPreferredIconSize);

        iNormalizedPdfEditor = new BG_TTextField(30);

        iNormalizedPdfEditor.setText(iPreferredNormalizedPdfEditor);

        // Typing in the path field selects the custom radio button.
        iNormalizedPdfEditor.addKeyListener(new NormalizedPdfKeyHandler());

        BG_TButton pdfBrowseNormalizedButton = new BG_TButton(Loc.translate("pref.but.browse"));
        pdfBrowseNormalizedButton.addActionListener(new NormalizedPdfBrowseHandler());

        iNormalizedPdfSystemEditor = new BG_TRadioButton(Loc.translate("pref.fi.system"));
        iNormalizedPdfSystemEditor.setOpaque(false);
        iNormalizedPdfCustomEditor = new BG_TRadioButton(Loc.translate("pref.fi.custom"));
        iNormalizedPdfCustomEditor.setOpaque(false);

        ButtonGroup pdfScopeGroup = new ButtonGroup();
        pdfScopeGroup.add(iNormalizedPdfSystemEditor);
        pdfScopeGroup.add(iNormalizedPdfCustomEditor);

        // The radio choice depends only on whether a value is stored: null selects system, and any
        // stored string, even an empty one, selects custom.
        if (iPreferredNormalizedPdfEditor == null)
            iNormalizedPdfSystemEditor.setSelected(true);
        else
            iNormalizedPdfCustomEditor.setSelected(true);

        iPdfEditor = new BG_TTextField(30);

        iPdfEditor.setText(iPreferredPdfEditor);

        iPdfEditor.addKeyListener(new PdfKeyHandler());

        BG_TButton pdfBrowsePdfButton = new BG_TButton(Loc.translate("pref.but.browse"));
        pdfBrowsePdfButton.addActionListener(new PdfBrowseHandler());

        iPdfSystemEditor = new BG_TRadioButton(Loc.translate("pref.fi.system"));
        iPdfSystemEditor.setOpaque(false);
        iPdfCustomEditor = new BG_TRadioButton(Loc.translate("pref.fi.custom"));
        iPdfCustomEditor.setOpaque(false);
        ButtonGroup pdfEditorGroup = new ButtonGroup();
        pdfEditorGroup.add(iPdfSystemEditor);
        pdfEditorGroup.add(iPdfCustomEditor);

        if (iPreferredPdfEditor == null)
            iPdfSystemEditor.setSelected(true);
        else
            iPdfCustomEditor.setSelected(true);

        // layout
        BG_TLineBox iconSizeBox = new BG_TLineBox();
        iconSizeBox.add(iIconSize);
        iconSizeBox.add(new JLabel(" "+Loc.translate("p.pix")));

        BG_TLineBox pdfScopeSystemBox = new BG_TLineBox();
        // The 13-pixel strut indents each radio row under its section label.
        pdfScopeSystemBox.add(Box.createHorizontalStrut(13));
        pdfScopeSystemBox.add(iNormalizedPdfSystemEditor);

        BG_TLineBox pdfScopeCustomBox = new BG_TLineBox();
        pdfScopeCustomBox.add(Box.createHorizontalStrut(13));
        pdfScopeCustomBox.add(iNormalizedPdfCustomEditor);
        pdfScopeCustomBox.add(iNormalizedPdfEditor);
        pdfScopeCustomBox.add(new JLabel(" "));
        pdfScopeCustomBox.add(pdfBrowseNormalizedButton);

        BG_TPageBox pdfScopeBox = new BG_TPageBox();
        pdfScopeBox.add(new JLabel(Loc.translate("pref.fi.pdfscope")), "Horizontal");
        pdfScopeBox.add(Box.createVerticalStrut(5));
        pdfScopeBox.add(pdfScopeSystemBox, "Horizontal");
        pdfScopeBox.add(pdfScopeCustomBox, "Horizontal");

        BG_TLineBox pdfEditorSystemBox = new BG_TLineBox();
        pdfEditorSystemBox.add(Box.createHorizontalStrut(13));
        pdfEditorSystemBox.add(iPdfSystemEditor);

        BG_TLineBox pdfEditorCustomBox = new BG_TLineBox();
        pdfEditorCustomBox.add(Box.createHorizontalStrut(13));
        pdfEditorCustomBox.add(iPdfCustomEditor);
        pdfEditorCustomBox.add(iPdfEditor);
        pdfEditorCustomBox.add(new JLabel(" "));
        pdfEditorCustomBox.add(pdfBrowsePdfButton);

        BG_TPageBox pdfEditorBox = new BG_TPageBox();
        pdfEditorBox.add(new JLabel(Loc.translate("pref.fi.pdfeditor")), "Horizontal");
        pdfEditorBox.add(Box.createVerticalStrut(5));
        pdfEditorBox.add(pdfEditorSystemBox, "Horizontal");
        pdfEditorBox.add(pdfEditorCustomBox, "Horizontal");

        // Pairs the icon size field and its pixel unit with the "p.iconsize" label as one
        // parameter row.
        BG_TParameterContainer iconSizeContainer = new BG_TParameterContainer(null, iconSizeBox, new JLabel(Loc.translate("p.iconsize")));

        // add
        this.setLayout(new BG_TPageBoxLayout());
        this.add(iconSizeContainer, "Horizontal");
        this.add(Box.createVerticalStrut(23));
        this.add(pdfScopeBox, "Horizontal");
        this.add(Box.createVerticalStrut(23));
        this.add(pdfEditorBox, "Horizontal");
    }

    //**************************************************************
    //* Listeners
    //**************************************************************
    private class NormalizedPdfBrowseHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The chosen path replaces the field's text, and the custom radio is selected because
            // a browsed path only counts under the custom choice.
            String path = BGUtilities.SelectApplication(SwingUtilities.getWindowAncestor(PL_TFIPreferences.this));
            iNormalizedPdfEditor.setText(path);

            // also select the custom radio button
            iNormalizedPdfCustomEditor.setSelected(true);
        }
    }

    private class NormalizedPdfKeyHandler extends KeyAdapter
    {
        @Override
        public void keyTyped(KeyEvent e)
        {
            // Any typed character switches to custom, since editing a path means that path should
            // be used.
            iNormalizedPdfCustomEditor.setSelected(true);
        }
    }

    private class PdfBrowseHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String path = BGUtilities.SelectApplication(SwingUtilities.getWindowAncestor(PL_TFIPreferences.this));
            iPdfEditor.setText(path);

            // also select the custom radio button
            iPdfCustomEditor.setSelected(true);
        }
    }

    private class PdfKeyHandler extends KeyAdapter
    {
        @Override
        public void keyTyped(KeyEvent e)
        {
            iPdfCustomEditor.setSelected(true);
        }
    }

    private class IconSizeChangeHandler implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            // Reads the field's value as a Number and cuts it to int; only a value different from
            // the current one sets the dirty bit and updates iPreferredIconSize.
            int value = ((Number)((BG_TNumericTextField)e.getSource()).getValue()).intValue();
            if (value != iPreferredIconSize)
            {
                iPreferredIconSize = value;
                iDirtyFlags |= ICON_SIZE;
            }
        }
    }

    //**************************************************************
    //* Public Functionality
    //**************************************************************
    /**
     * Saves the current settings.
     *
     * @throws Exception
     */
    void Save() throws Exception
    {
        // The icon size is written only if it changed since the last Save.
        if (isDirty(ICON_SIZE))
            PL_TPreferenceModel.getInstance().SavePreference(iUser, "FI_IconSize", iPreferredIconSize);

        // pdf scope
        if (iNormalizedPdfSystemEditor.isSelected() && iPreferredNormalizedPdfEditor != null)
        {
            System.out.println("clearing pdfscope pref");
            PL_TPreferenceModel.getInstance().ClearPreference(iUser, "FI_PDFScope");
            iPreferredNormalizedPdfEditor = null;
        }
        else if (iNormalizedPdfCustomEditor.isSelected())
        {
            String editor = iNormalizedPdfEditor.getText();
            // getText gives a non-null string, so comparing against a null stored value counts as
            // a change; an empty field with nothing stored saves "".
            if (!editor.equals(iPreferredNormalizedPdfEditor))
            {
                System.out.println("saving pdfscope pref : "+editor);
                PL_TPreferenceModel.getInstance().SavePreference(iUser, "FI_PDFScope", editor);
                iPreferredNormalizedPdfEditor = editor;
            }
        }

        // pdf
        if (iPdfSystemEditor.isSelected() && iPreferredPdfEditor != null)
        {
            // Same rule as for FI_PDFScope, applied to the PdfEditor preference for non-normalized
            // PDFs.
            System.out.println("clearing preferred pdf editor");
            PL_TPreferenceModel.getInstance().ClearPreference(iUser, "PdfEditor");
            iPreferredPdfEditor = null;
        }
        else if (iPdfCustomEditor.isSelected())
        {
            String editor = iPdfEditor.getText();
            if (!editor.equals(iPreferredPdfEditor))
            {
                System.out.println("saving preferred pdf editor : "+editor);
                PL_TPreferenceModel.getInstance().SavePreference(iUser, "PdfEditor", editor);
                iPreferredPdfEditor = editor;
            }
        }
        // Reached only if every write above succeeded; when one throws, the exception leaves Save
        // with the dirty bit still set, so a later Save writes the icon size again.
        clearDirty();
    }

    //**************************************************************
    //* Dirty Flags
    //**************************************************************
    private boolean isDirty(int pType)
    {
        // For example, flags 0x1 masked with ICON_SIZE gives 1, which is non-zero, so the icon
        // size counts as dirty.
        return (iDirtyFlags & pType) != 0;
    }

    private void clearDirty()
    {
        iDirtyFlags = 0x0;
    }
}
