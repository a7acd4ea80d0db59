/*
 * Builds the options panel for an XML-creating task. It has a large monospaced template text area
 * and two checkboxes, and the text area holds smart-name placeholders marked by "<<" and "/>>".
 * The components are built lazily on the first update() and refreshed from the model on each call.
 * Values are stored under the keys "XML", "ESCAPE_SMARTNAME_VALUES" and "VALIDATE_XML". A popup
 * menu action inserts an XML declaration at the selection and then calls Save on the text field.
 */
package com.ralletor.bg.core.server.workflowtasks.createxml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFieldDocument;
import com.ralletor.bg.core.server.ui.general.xml.BG_TTextColorizer;
import com.ralletor.bg.core.server.ui.general.xml.BG_TXMLColorizer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JMenuItem;

public final class WF_TCreateXMLOptionsPanel extends TGF_TAbstractOptionsPanel {

    /**
     * Start marker of a smart-name placeholder, applied to the text field in initialize.
     */
    public static final String SMARTNAME_XML_DELIMITER_BEGIN = "<<";

    /**
     * End marker paired with SMARTNAME_XML_DELIMITER_BEGIN.
     */
    public static final String SMARTNAME_XML_DELIMITER_END = "/>>";
    private static final String PARAMETER_KEY_XML = "XML";
    private static final String PARAMETER_KEY_ESCAPE_SMARTNAME_VALUES = "ESCAPE_SMARTNAME_VALUES";
    private static final String PARAMETER_KEY_VALIDATE_XML = "VALIDATE_XML";

    static {
        Loc.addDatabase("workflowtasks");
    }

    private boolean                     mInitialized = false;
    private SN_TModel                   mSmartNamesModel;
    private TGC_TTemplateTextField      mXmlTextField;
    private TGC_TCheckBox               mEscapeSmartNamesToggle;
    private TGC_TCheckBox               mValidateXmlToggle;
    private InsertXMLDeclarationAction  mInsertXMLDeclarationAction;

    public boolean isPackable() {
        return true;
    }

    public void update() {
        // There is no try/catch here: an exception from initialize reaches the caller and leaves
        // mInitialized false, so the next call retries.
        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }

        mXmlTextField.update();
        mEscapeSmartNamesToggle.update();
        mValidateXmlToggle.update();
    }

    private void initialize() {
        // Created first because the popup menu item added below wraps this action.
        mInsertXMLDeclarationAction = new InsertXMLDeclarationAction();

        // The smart-name model is built from the options model's template names, and the text
        // field uses it for placeholders.
        mSmartNamesModel = new SN_TModel( getModel().getTemplateNames() );

        char[] tIllegalCharacters = new char[0];

        mXmlTextField = new TGC_TTemplateTextField(getModel(), PARAMETER_KEY_XML, mSmartNamesModel, false);
        mXmlTextField.AllowURLAlways();
        mXmlTextField.DefineIllegalCharacters(tIllegalCharacters);
        // The preferred size is 80 columns by 25 rows. The font below is monospaced at the panel's
        // own font size.
        mXmlTextField.setColumns(80);
        mXmlTextField.setRows(25);
        mXmlTextField.setFont(new Font(BG_TSwingUtilities.getMonospacedFontName(), Font.PLAIN, getFont().getSize()));
        mXmlTextField.setTabWidth(4);
        // Placeholders are recognised between these two markers rather than the field's defaults.
        mXmlTextField.setTemplateBegin(SMARTNAME_XML_DELIMITER_BEGIN);
        mXmlTextField.setTemplateEnd(SMARTNAME_XML_DELIMITER_END);
        mXmlTextField.AddPopupMenuItem( new JMenuItem( mInsertXMLDeclarationAction ), true );

        // add syntax highlighting
        BG_TXMLColorizer tXmlColorizer = new BG_TXMLColorizer(mXmlTextField);
        // The protected ranges are fetched from the document on every query, so the offsets follow
        // edits. The cast requires the field's document to be an SN_TTextFieldDocument.
        tXmlColorizer.setUnmodifiable(new BG_TTextColorizer.Unmodifiable() {
            public Collection<int[]> getUnmodifiableParts() {
                return ( (SN_TTextFieldDocument) mXmlTextField.getDocument() ).getSmartNameOffsetsAndLengths();
            }
        });
        // Registered as a document listener, so highlighting reacts to each text change.
        mXmlTextField.getDocument().addDocumentListener(tXmlColorizer);

        TGC_TTemplateTextFieldContainer tXmlTextFieldContainer  = new TGC_TTemplateTextFieldContainer(mXmlTextField);

        // Unlike the copy/move panel, these checkboxes are built without a default-value argument.
        mEscapeSmartNamesToggle = new TGC_TCheckBox( getModel(), Loc.translate("createxml.label.escapesmartnames"), PARAMETER_KEY_ESCAPE_SMARTNAME_VALUES );
        mValidateXmlToggle = new TGC_TCheckBox( getModel(), Loc.translate("createxml.label.tasksfailswhenoutputxmlnotvalid"), PARAMETER_KEY_VALIDATE_XML );

        TGC_TParameterGroup     tAdvancedParametersGroup = new TGC_TParameterGroup(true);
        TGC_TParameterContainer tEscapeSmartNamesContainer = new TGC_TParameterContainer( tAdvancedParametersGroup, mEscapeSmartNamesToggle );
        TGC_TParameterContainer tValidateXmlContainer = new TGC_TParameterContainer( tAdvancedParametersGroup, mValidateXmlToggle );

        setBorder( BG_TBorderFactory.createDefaultTitledBorder( null ) );

        // Top-down order: 4-pixel strut, text area container, 10-pixel gap, then the two
        // checkboxes that share one parameter group.
        setLayout(new BG_TPageBoxLayout());
        add( Box.createVerticalStrut( 4 ) );
        add( tXmlTextFieldContainer );
        add( Box.createVerticalStrut( 10 ) );
        add( tEscapeSmartNamesContainer );
        add( tValidateXmlContainer );
    }


    /**
     * Non-static so it can reach mXmlTextField of the enclosing panel.
     */
    private class InsertXMLDeclarationAction extends AbstractAction {

        public InsertXMLDeclarationAction() {
            putValue(AbstractAction.NAME, Loc.translate("createxml.popup.insertxmldeclaration"));
        }

        @Override
        public void actionPerformed(ActionEvent iActionEvent) {
            // replaceSelection inserts at the caret, replacing any selected text, and Save is then
            // called on the field.
            mXmlTextField.replaceSelection( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
            mXmlTextField.Save();
        }
    }

}
