/*
 * A Swing text field bound to one named option of an options model: it shows the stored value,
 * optionally converted by a Format, and writes the parsed text back on every change. Changes flow
 * from the change listener to Save, which calls getModelString to turn the displayed text into a
 * model value, stores it, and then calls update to re-render from the model. A select provider
 * adds a button that opens a table dialog whose rows a background worker loads. XPath, JSONPath
 * and regex editors get edit buttons whose captions and visibility follow the text's scheme
 * prefix. A publishable wrapper exposes the option as a public parameter and edits it through a
 * detached copy of the field.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class TGC_TTemplateTextField extends SN_TTextField implements BG_IFreeable {
   /**
    * Model and option key read by update and written by Save, the select dialog and the scheme
    * editors.
    */
   private final TGF_IOptions iModel;
   private final String iOption;
   private TemplateTextFieldListener iTemplateTextFieldListener;
   /**
    * Listens to the document only while setSupportedSchemes has received a non-empty scheme list,
    * so button captions follow typing only in that state.
    */
   private DocumentHandler iDocumentHandler;
   private final SN_TButton iSNButton;
   private final SN_TModel iSNModel;
   /**
    * Null when the full constructor got aAllowPublic false; every accessor that uses it checks for
    * null first.
    */
   private Publishable iPublishable;
   private TGC_TTemplateTextField.SelectProvider iSelectProvider;
   private JButton iSelectProviderButton;
   /**
    * When null, text is shown and stored unchanged; otherwise update formats model values for
    * display and getModelString parses them back.
    */
   private Format iFormat;
   /**
    * Kept so that XPath and JSONPath editors installed later receive the same inputs as those
    * already installed.
    */
   private BG_TFileInfo[] iInputs;
   /**
    * Switches the select dialog to multiple-row selection with comma-joined values, and turns off
    * both the RPC type info and the restricted values when publishing.
    */
   private boolean iMultiValue = false;
   /**
    * When true, empty text skips the Format in both directions and stays empty.
    */
   private boolean iAllowEmpty = true;
   private AT_ITypeInfo iTypeInfo;

   /**
    * Format that maps between stored option values and the labels a formatter gives the provider's
    * options, so the field can show a label while the model holds the option value; for example,
    * value "2" with label "Medium" displays as "Medium" and parses back to "2".
    */
   public static class SelectProviderFormatAdapter<T> extends Format {
      private TGC_TTemplateTextField.SelectProvider<T> mDelegate;
      private BG_IFormatter<? super T> mFormatter;

      public SelectProviderFormatAdapter(TGC_TTemplateTextField.SelectProvider<T> delegate, BG_IFormatter<? super T> formatter) {
         this.mDelegate = delegate;
         this.mFormatter = formatter;
      }

      @Override
      public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
         // Only String arguments are accepted; any other type fails this cast with a
         // ClassCastException.
         String value = (String) obj;
         if (value.isEmpty()) {
            return toAppendTo;
         }
         // Text that contains templates is not an option value, so it is shown as is rather than
         // looked up.
         if (SmartName.ContainsTemplates(value)) {
            toAppendTo.append(value);
            return toAppendTo;
         }
         // Queries the provider's values again on every call and takes the first option whose
         // value matches.
         for (T option : mDelegate.getValues()) {
            String optionValue = mDelegate.getOptionValue(option);
            if (value.equals(optionValue)) {
               toAppendTo.append(mFormatter.getString(option));
               return toAppendTo;
            }
         }
         // A stored value that matches no option appends nothing, so it is displayed as empty
         // text.
         return toAppendTo;
      }

      @Override
      public Object parseObject(String source, ParsePosition pos) {
         // Returning null without moving pos makes Format.parseObject(String) throw
         // ParseException, which getModelString turns into a fallback to the stored value.
         if (source == null || source.isEmpty()) {
            return null;
         }
         if (SmartName.ContainsTemplates(source)) {
            // Moving the index to the end marks the whole source as consumed, which
            // Format.parseObject(String) requires for success.
            pos.setIndex(source.length());
            return source;
         }
         for (T option : mDelegate.getValues()) {
            String optionDisplay = mFormatter.getString(option);
            if (source.equals(optionDisplay)) {
               String optionValue = mDelegate.getOptionValue(option);
               pos.setIndex(source.length());
               return optionValue;
            }
         }
         return null;
      }
   }

   /**
    * Defaults to a multiline field that has public parameter support and no SN button.
    */
   public TGC_TTemplateTextField(TGF_IOptions model, String option, SN_TModel snModel) {
      this(model, option, snModel, true);
   }

   public TGC_TTemplateTextField(
           TGF_IOptions aModel, String aOption, SN_TModel aSNModel, boolean aMultiline) {
      this(aMultiline, aModel, aOption, aSNModel, null, true);
   }

   @Deprecated
   public TGC_TTemplateTextField(
           boolean aMultiline,
           TGF_IOptions aModel,
           String aOption,
           SN_TModel aSNModel,
           SN_TButton aSNButton) {
      this(aMultiline, aModel, aOption, aSNModel, aSNButton, true);
   }

   /**
    * The provider is set after construction so that setSelectProvider can add its button to the
    * already built scroll pane.
    */
   public TGC_TTemplateTextField(
           TGF_IOptions aModel,
           String aOption,
           SN_TModel aSNModel,
           boolean aMultiline,
           SelectProvider<?> aProvider) {
      this(aMultiline, aModel, aOption, aSNModel, null, true);
      setSelectProvider(aProvider);
   }

   @Deprecated
   public TGC_TTemplateTextField(
           boolean aMultiline,
           TGF_IOptions aModel,
           String aOption,
           SN_TModel aSNModel,
           SN_TButton aSNButton,
           boolean aAllowPublic) {
      // The super call builds the text component and scroll pane that the steps below use.
      super(aSNModel, aMultiline);
      iOption = aOption;
      iSNModel = aSNModel;
      iModel = aModel;
      iSNButton = aSNButton;
      // Default type info used by Publishable.createTypeInfo whenever no single-value RPC provider
      // applies; setTypeInfo replaces it.
      iTypeInfo = new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
      if (iSNButton != null) {
         iSNButton.RegisterTextField(this);
      }

      // Created here but attached only in setSupportedSchemes.
      iDocumentHandler = new DocumentHandler();
      iTemplateTextFieldListener = new TemplateTextFieldListener();
      // From here on every text change is saved straight into the model.
      AddChangeListener(iTemplateTextFieldListener);

      if (aAllowPublic) {
         iPublishable = new Publishable(this);
         this.addPropertyChangeListener(
                 new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
      }

      // The copy-value item acts on the original model and option, not on any copy made later.
      AddPopupMenuItem(new JMenuItem(new TGFS_TCopyParameterValueAction(aModel, aOption)), true);
      this.setSmartNameEditor(SN_TDlg.getDefaultEditor());
   }

   public String getOptionName() {
      return iOption;
   }

   public TGF_IOptions getModel() {
      return iModel;
   }

   /**
    * Reports false when public parameters were disabled at construction.
    */
   public boolean getAllowPublicParameterSupport() {
      return iPublishable == null ? false : iPublishable.getAllowPublicParameterSupport();
   }

   public String getDisplayName() {
      return iPublishable == null ? null : iPublishable.getDisplayName();
   }

   public TGC_TTemplateTextField.SelectProvider<?> getSelectProvider() {
      return iSelectProvider;
   }

   public void setAllowPublicParameterSupport(boolean aAllow) {
      if (iPublishable != null) {
         iPublishable.setAllowPublicParameterSupport(aAllow);
      }
   }

   public void setAllowEmpty(boolean aAllow) {
      iAllowEmpty = aAllow;
   }

   public boolean getAllowEmpty() {
      return iAllowEmpty;
   }

   public void setDisplayName(String aDisplayName) {
      if (iPublishable != null) {
         iPublishable.setDisplayName(aDisplayName);
      }
   }

   /**
    * Pushes the inputs to the XPath and JSONPath editors already installed; regex editors take no
    * inputs.
    */
   public void setInputs(BG_TFileInfo[] aInputs) {
      iInputs = aInputs;
      for (BG_ITextComponentEditor editor : getTextComponentEditors()) {
         if (editor instanceof XPathEditor) {
            XPathEditor xpathEditor = (XPathEditor) editor;
            xpathEditor.setInputs(aInputs);
         } else if (editor instanceof JsonPathEditor) {
            JsonPathEditor xpathEditor = (JsonPathEditor) editor;
            xpathEditor.setInputs(aInputs);
         }
      }
   }

   public AT_ITypeInfo getTypeInfo() {
      return iTypeInfo;
   }

   public void setTypeInfo(AT_ITypeInfo aTypeInfo) {
      iTypeInfo = aTypeInfo;
   }

   /**
    * The button is created only once and kept while providers are swapped; its handler reads
    * iSelectProvider at click time, so it always uses the current provider. Passing null removes
    * the button.
    */
   public void setSelectProvider(TGC_TTemplateTextField.SelectProvider<?> aSelectProvider) {
      iSelectProvider = aSelectProvider;
      if (iSelectProvider != null) {
         if (iSelectProviderButton == null) {
            JButton aButton =
                    new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
            aButton.setUI(new BG_TIconButtonUI());
            aButton.setFocusable(false);
            getScrollPane().addButton(aButton);
            iSelectProviderButton = aButton;

            // The listener is added only together with a new button, so repeated calls do not
            // stack handlers.
            aButton.addActionListener(new SelectActionHandler());
         }
      } else if (iSelectProviderButton != null) {
         getScrollPane().removeButton(iSelectProviderButton);
         iSelectProviderButton = null;
      }
   }

   public JButton getSelectProviderButton() {
      return iSelectProviderButton;
   }

   public void setFormat(Format aFormat) {
      iFormat = aFormat;
   }

   public Format getFormat() {
      return iFormat;
   }

   /**
    * Each installed scheme editor is narrowed to its own scheme when the list contains it, and to
    * null otherwise.
    */
   @Override
   public void setSupportedSchemes(String[] aSchemes) {
      for (var editor : getTextComponentEditors()) {
         if (editor instanceof TGC_TAbstractXPathEditor) {
            TGC_TAbstractXPathEditor xPathEditor = (TGC_TAbstractXPathEditor) editor;
            // For example, schemes {"xpath:", "regex:"} give the XPath editor {"xpath:"}, the
            // regex editor {"regex:"} and a JSONPath editor null.
            if (aSchemes != null && Arrays.asList(aSchemes).contains("xpath:")) {
               xPathEditor.setSupportedSchemes(new String[] {"xpath:"});
            } else {
               xPathEditor.setSupportedSchemes(null);
            }
         } else if (editor instanceof TGC_TAbstractJsonPathEditor) {
            TGC_TAbstractJsonPathEditor jsonPathEditor = (TGC_TAbstractJsonPathEditor) editor;
            if (aSchemes != null && Arrays.asList(aSchemes).contains("jsonpath:")) {
               jsonPathEditor.setSupportedSchemes(new String[] {"jsonpath:"});
            } else {
               jsonPathEditor.setSupportedSchemes(null);
            }
         } else if (editor instanceof TGC_TAbstractRegexEditor) {
            TGC_TAbstractRegexEditor regexEditor = (TGC_TAbstractRegexEditor) editor;
            if (aSchemes != null && Arrays.asList(aSchemes).contains("regex:")) {
               regexEditor.setSupportedSchemes(new String[] {"regex:"});
            } else {
               regexEditor.setSupportedSchemes(null);
            }
         }
      }

      // Removing before adding keeps the handler registered at most once across repeated calls;
      // with null or empty schemes it stays detached.
      getDocument().removeDocumentListener(iDocumentHandler);
      if (aSchemes != null && aSchemes.length > 0) {
         getDocument().addDocumentListener(iDocumentHandler);
      }

      // The superclass has to store the schemes first, because updateEditButtons reads them
      // through getSupportedSchemes.
      super.setSupportedSchemes(aSchemes);
      updateEditButtons();
   }

   /**
    * Registers an XPath editor under the key "xpath", narrowed the same way setSupportedSchemes
    * narrows it, then shows its button and refreshes the captions.
    */
   public void installXPathEditor() {
      XPathEditor aEditor = new XPathEditor();
      // Passes the inputs stored so far, which are null if setInputs was never called.
      aEditor.setInputs(iInputs);

      String[] schemes = getSupportedSchemes();

      if (schemes != null && Arrays.asList(schemes).contains("xpath:")) {
         aEditor.setSupportedSchemes(new String[] {"xpath:"});
      }

      setTextComponentEditor("xpath", aEditor);
      var button = getEditButton("xpath");
      button.setVisible(true);
      updateEditButtons();
   }

   /**
    * Removes only this class's own XPathEditor and leaves any other editor registered under
    * "xpath" in place.
    */
   public void uninstallXPathEditor() {
      if (getTextComponentEditor("xpath") instanceof XPathEditor) {
         getEditButton("xpath").setVisible(false);
         setTextComponentEditor("xpath", null);
      }
   }

   /**
    * Returns null when nothing is registered, and fails the cast if the registered editor is not a
    * TGC_TAbstractXPathEditor.
    */
   public TGC_TAbstractXPathEditor getXPathEditor() {
      return (TGC_TAbstractXPathEditor) getTextComponentEditor("xpath");
   }

   public void installJsonPathEditor() {
      JsonPathEditor aEditor = new JsonPathEditor();
      aEditor.setInputs(iInputs);

      String[] schemes = getSupportedSchemes();

      if (schemes != null && Arrays.asList(schemes).contains("jsonpath:")) {
         aEditor.setSupportedSchemes(new String[] {"jsonpath:"});
      }

      setTextComponentEditor("jsonpath", aEditor);
      var button = getEditButton("jsonpath");
      button.setVisible(true);
      updateEditButtons();
   }

   public void uninstallJsonPathEditor() {
      if (getTextComponentEditor("jsonpath") instanceof JsonPathEditor) {
         getEditButton("jsonpath").setVisible(false);
         setTextComponentEditor("jsonpath", null);
      }
   }

   /**
    * Like installXPathEditor, but regex editors receive no inputs.
    */
   public void installRegexEditor() {
      RegexEditor aEditor = new RegexEditor();

      String[] schemes = getSupportedSchemes();

      if (schemes != null && Arrays.asList(schemes).contains("regex:")) {
         aEditor.setSupportedSchemes(new String[] {"regex:"});
      }

      setTextComponentEditor("regex", aEditor);
      var button = getEditButton("regex");
      button.setVisible(true);
      updateEditButtons();
   }

   public void uninstallRegexPathEditor() {
      if (getTextComponentEditor("regex") instanceof RegexEditor) {
         getEditButton("regex").setVisible(false);
         setTextComponentEditor("regex", null);
      }
   }

   public TGC_TAbstractRegexEditor getRegexEditor() {
      return (TGC_TAbstractRegexEditor) getTextComponentEditor("regex");
   }

   public void update() {
      // Assumes the model holds a String or null for this option; anything else fails the cast.
      update((String) iModel.getOption(iOption));
   }

   /**
    * Null clears the field. Scheme-prefixed values are shown raw. Other values pass through the
    * Format, except empty ones while empties are allowed.
    */
   public void update(String aValue) {
      if (aValue == null) {
         setText("");
         return;
      }

      String displayValue = aValue;
      if (iFormat != null && !hasScheme(displayValue)) {
         // With iAllowEmpty false, an empty value is still formatted; the select adapter turns it
         // into empty text.
         if (!iAllowEmpty || !displayValue.isEmpty()) {
            displayValue = iFormat.format(aValue);
         }
      }
      setText(displayValue);
   }

   /**
    * Reverses update by parsing the displayed text back into a model value, for example "Medium"
    * gives "2". Text that does not parse, such as "Mediu", falls back to the value already stored,
    * so Save leaves the model as it was and update restores the old display.
    */
   @Override
   public String getModelString() {
      String displayValue = super.getModelString();

      if (displayValue != null && iFormat != null && !hasScheme(displayValue)) {
         // Returns early because parsing empty text would fail and fall back to the stored value,
         // which would stop the user from clearing the field.
         if (iAllowEmpty && displayValue.isEmpty()) {
            return "";
         }

         try {
            displayValue = (String) iFormat.parseObject(displayValue);

            if (displayValue == null) {
               displayValue = (String) iModel.getOption(iOption);
            }
         } catch (ParseException e) {
            displayValue = (String) iModel.getOption(iOption);
         }
      }
      // Callers such as the multi-value select handler call isEmpty on the result, so null is
      // normalised to the empty string.
      if (displayValue == null) {
         displayValue = "";
      }
      return displayValue;
   }

   /**
    * Stores the parsed text, then re-renders from the model so the display shows the formatted
    * form of what was kept.
    */
   public void Save() {
      String newValue = getModelString();
      if (newValue != null) {
         iModel.setOption(iOption, newValue);
         update();
      }
   }

   public void setMultiValue(boolean aMultiValue) {
      iMultiValue = aMultiValue;
   }

   public boolean isMultiValue() {
      return iMultiValue;
   }

   /**
    * Keeps the select button enabled in step with the field.
    */
   @Override
   public void setEnabled(boolean aEnabled) {
      super.setEnabled(aEnabled);
      if (iSelectProviderButton != null) {
         iSelectProviderButton.setEnabled(aEnabled);
      }
   }

   /**
    * Stops publishing and detaches the change listener, so later edits no longer reach the model;
    * the null checks make a second call do nothing. The document handler and select button stay
    * attached.
    */
   @Override
   public void BGFree() {
      if (iPublishable != null) {
         iPublishable.deactivate(false);
         iPublishable = null;
      }
      if (iTemplateTextFieldListener != null) {
         RemoveChangeListener(iTemplateTextFieldListener);
         iTemplateTextFieldListener = null;
      }
   }

   @Deprecated
   protected TGC_TTemplateTextField createEditorComponent() {
      // Copies the current value into a fresh simple model, so the returned field edits a detached
      // copy and leaves the real option untouched.
      TGF_IOptions options = new TGF_TSimpleOptionsModel();
      options.setOption(getOptionName(), iModel.getOption(getOptionName()));
      return createEditorComponent(options, getOptionName());
   }

   protected TGC_TTemplateTextField createEditorComponent(TGF_IOptions options, String option) {
      // Subclasses must override this, because the copy below is always a plain
      // TGC_TTemplateTextField and would lose their behaviour.
      if (!this.getClass().equals(TGC_TTemplateTextField.class)) {
         throw new RuntimeException(
                 "Wrong editor component for "
                         + this.getClass().getSimpleName()
                         + ". Please override "
                         + "createEditorComponent() for "
                         + this.getClass().getSimpleName());
      }

      // Builds the copy through the full constructor with public parameter support on, reusing
      // this field's SN model and SN button.
      TGC_TTemplateTextField aEditor =
              new TGC_TTemplateTextField(!isMultiline(), options, option, iSNModel, iSNButton, true);
      aEditor.setAllowEmpty(getAllowEmpty());
      aEditor.setAllowURLPolicy(getAllowURLPolicy());
      // XPath schemes supports inputs
      if (getTextComponentEditor() instanceof XPathEditor) {
         aEditor.installXPathEditor();
      }

      // Runs after the XPath install so that setSupportedSchemes also narrows the new editor and
      // attaches the copy's document handler.
      aEditor.setSupportedSchemes(getSupportedSchemes());
      aEditor.setSelectProvider(iSelectProvider);
      aEditor.setTypeInfo(getTypeInfo());
      aEditor.setFormat(iFormat);
      aEditor.DefineIllegalCharacters(getIllegalCharacters());

      return aEditor;
   }

   /**
    * Publishes the provider's options as display/value pairs in provider order, formatting each
    * display through iFormat when one is set. The default is the index of the first option whose
    * value equals the current text, so values "a", "b", "c" with text "b" give default 1; when
    * nothing matches, no default is set.
    */
   private void addRestrictedValues(AT_TPublicParameter aParameter) {
      if (iSelectProvider != null) {
         Vector<AT_TRestrictedValue> restrictedValues = new Vector<AT_TRestrictedValue>();
         for (Object option : iSelectProvider.getValues()) {
            String optionValue = iSelectProvider.getOptionValue(option);
            String optionDisplay = optionValue;

            if (iFormat != null) {
               optionDisplay = iFormat.format(optionValue);
            }

            restrictedValues.add(new AT_TRestrictedValue(optionDisplay, optionValue));
         }

         aParameter.setRestrictedValues(restrictedValues);

         String value = getModelString();

         if (value != null) {
            // Calls getValues a second time and relies on it returning the options in the same
            // order as the loop above.
            Object[] options = iSelectProvider.getValues();
            for (int i = 0; i < options.length; i++) {
               if (value.equals(iSelectProvider.getOptionValue(options[i]))) {
                  aParameter.setDefault(i);
                  break;
               }
            }
         }
      }
   }

   /**
    * Finds the first supported scheme the text starts with and sets each installed editor's button
    * from it. No scheme list: every button reads Edit and visibility is left as it is. No prefix:
    * each button shows its scheme name and is visible, so the user can start one. A prefix: only
    * that scheme's button shows, reading Edit.
    */
   private void updateEditButtons() {
      try {
         Document document = getDocument();
         String text = document.getText(0, document.getLength());
         String matched = null;
         String[] schemes = getSupportedSchemes();

         if (schemes != null) {
            for (String scheme : schemes) {
               // Scheme order decides the match when prefixes overlap.
               if (text.startsWith(scheme)) {
                  matched = scheme;
                  break;
               }
            }
         }

         if (schemes == null) {
            if (getTextComponentEditor("xpath") != null) {
               getEditButton("xpath").setText(Loc.translate("applications.caption.EDIT"));
            }
            if (getTextComponentEditor("jsonpath") != null) {
               getEditButton("jsonpath").setText(Loc.translate("applications.caption.EDIT"));
            }
            if (getTextComponentEditor("regex") != null) {
               getEditButton("regex").setText(Loc.translate("applications.caption.EDIT"));
            }
         } else if (matched == null) {
            if (getTextComponentEditor("xpath") != null) {
               getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
               getEditButton("xpath").setVisible(true);
            }
            if (getTextComponentEditor("jsonpath") != null) {
               getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
               getEditButton("jsonpath").setVisible(true);
            }
            if (getTextComponentEditor("regex") != null) {
               getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
               getEditButton("regex").setVisible(true);
            }
         } else if ("xpath:".equals(matched)) {
            if (getTextComponentEditor("xpath") != null) {
               getEditButton("xpath").setText(Loc.translate("applications.caption.EDIT"));
               getEditButton("xpath").setVisible(true);
            }
            if (getTextComponentEditor("jsonpath") != null) {
               getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
               getEditButton("jsonpath").setVisible(false);
            }
            if (getTextComponentEditor("regex") != null) {
               getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
               getEditButton("regex").setVisible(false);
            }
         } else if ("jsonpath:".equals(matched)) {
            if (getTextComponentEditor("xpath") != null) {
               getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
               getEditButton("xpath").setVisible(false);
            }
            if (getTextComponentEditor("jsonpath") != null) {
               getEditButton("jsonpath").setText(Loc.translate("applications.caption.EDIT"));
               getEditButton("jsonpath").setVisible(true);
            }
            if (getTextComponentEditor("regex") != null) {
               getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
               getEditButton("regex").setVisible(false);
            }
         } else if ("regex:".equals(matched)) {
            if (getTextComponentEditor("xpath") != null) {
               getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
               getEditButton("xpath").setVisible(false);
            }
            if (getTextComponentEditor("jsonpath") != null) {
               getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
               getEditButton("jsonpath").setVisible(false);
            }
            if (getTextComponentEditor("regex") != null) {
               getEditButton("regex").setText(Loc.translate("applications.caption.EDIT"));
               getEditButton("regex").setVisible(true);
            }
         }
      } catch (BadLocationException e) {
         e.printStackTrace();
      }
   }

   /**
    * Quotes a value for the comma-joined multi-value list, CSV style: inner quotes are doubled and
    * values containing a comma or quote are wrapped in quotes. For example, a,b becomes "a,b", and
    * say "x" becomes "say ""x""".
    */
   private String escape(String value) {
      String newValue = value.replace("\"", "\"\"");
      if (newValue.contains("\"") || newValue.contains(",")) {
         newValue = '"' + newValue + '"';
      }
      return newValue;
   }

   /**
    * True only for non-empty text that starts with a supported scheme; such values bypass the
    * Format both in update and in getModelString.
    */
   private boolean hasScheme(String value) {
      if (value == null || value.isEmpty()) {
         return false;
      }
      String[] schemes = getSupportedSchemes();

      if (schemes == null || schemes.length == 0) {
         return false;
      }

      for (String scheme : schemes) {
         if (value.startsWith(scheme)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Publishable editor backed by a detached copy of the field. launch saves the copy's text into
    * the copy's private model and returns it; update writes a value into that model, or with null
    * leaves the model as it is, and always re-renders the copy.
    */
   private static class Editor extends TGFS_TAbstractPublishableEditor {
      private TGC_TTemplateTextField iTemplateTextField;

      public Editor(TGC_TTemplateTextField aTemplateTextField, JComponent aComponent) {
         super(aComponent);
         iTemplateTextField = aTemplateTextField;
      }

      @Override
      protected Object launch() {
         TGC_TTemplateTextField field = iTemplateTextField;
         field.Save();
         TGF_IOptions model = field.iModel;
         return model.getOption(field.getOptionName());
      }

      @Override
      protected void update(Object aValue) {
         TGC_TTemplateTextField field = iTemplateTextField;
         if (aValue != null) {
            TGF_IOptions model = field.getModel();
            model.setOption(field.getOptionName(), aValue);
         }
         field.update();
      }
   }

   /**
    * Exposes the field as a public parameter. A single-value RPC provider becomes an RPC type; a
    * single-value, non-RPC provider that asks for it becomes restricted values; in every other
    * case the field's own type info is used.
    */
   private static class Publishable extends TGFS_TAbstractPublishable {
      private Publishable(TGC_TTemplateTextField aComponent) {
         super(aComponent, true, false);
      }

      @Override
      protected AT_ITypeInfo createTypeInfo() {
         TGC_TTemplateTextField field = (TGC_TTemplateTextField) getComponent();
         if (!field.isMultiValue()) {
            SelectProvider<?> provider = field.getSelectProvider();
            if (provider != null && provider.isRPC()) {
               AT_TRPCType typeInfo =
                       new AT_TRPCType(provider.getRPCServer(), provider.getRPCMethod());
               Hashtable<String, Object> params = provider.getRPCParameters();
               if (params != null) {
                  typeInfo.setParameters(params);
               }
               typeInfo.setSmart(true);

               // Localized providers declare a list of lists of strings as the result; all others
               // declare a flat list of strings.
               typeInfo.setResultType(
                       provider.isLocalized()
                               ? AT_TRPCType.TResultType.ListOfListOfStrings
                               : AT_TRPCType.TResultType.ListOfStrings);
               typeInfo.setAddNone(provider.isAddNone());
               return typeInfo;
            }
         }
         return field.getTypeInfo();
      }

      @Override
      public AT_TPublicParameter createPublicParameter() {
         TGC_TTemplateTextField field = (TGC_TTemplateTextField) getComponent();
         SelectProvider<?> selectProvider = field.getSelectProvider();
         // RPC providers describe their choices through the RPC type info, so restricted values
         // are added only for non-RPC providers.
         return createPublicParameter(
                 !field.isMultiValue()
                         && selectProvider != null
                         && !selectProvider.isRPC()
                         && selectProvider.isAddRestrictedValues());
      }

      protected AT_TPublicParameter createPublicParameter(boolean aAddRestrictedValues) {
         TGC_TTemplateTextField field = (TGC_TTemplateTextField) getComponent();

         AT_TPublicParameter parameter = super.createPublicParameter();
         if (aAddRestrictedValues) {
            field.addRestrictedValues(parameter);
         }

         return parameter;
      }

      @Override
      public String getOptionName() {
         TGC_TTemplateTextField field = (TGC_TTemplateTextField) getComponent();
         return field.getOptionName();
      }

      @Override
      public TGFS_TPublicParametersModel getPublicParametersModel() {
         TGC_TTemplateTextField field = (TGC_TTemplateTextField) getComponent();
         return field.getModel() == null ? null : field.getModel().getPublicParametersModel();
      }

      @Override
      protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
         // Edits a copy seeded with the current value, and builds it through createEditorComponent
         // so subclasses supply their own component type.
         TGC_TTemplateTextField field = (TGC_TTemplateTextField) getComponent();
         TGF_IOptions model = new TGF_TSimpleOptionsModel();
         model.setOption(getOptionName(), field.iModel.getOption(getOptionName()));

         TGC_TTemplateTextField aComponent = field.createEditorComponent(model, getOptionName());

         // Loads the seeded value into the copy's text before showing it.
         aComponent.update();
         JPanel panel = new JPanel(new BorderLayout());
         // A multiline copy fills the panel; a single-line copy is placed at the top, so it keeps
         // its preferred height.
         if (aComponent.isMultiline()) {
            panel.add(aComponent.GetScrollPane(), BorderLayout.CENTER);
         } else {
            panel.add(aComponent.GetScrollPane(), BorderLayout.PAGE_START);
         }

         return new Editor(aComponent, panel);
      }
   }

   /**
    * Saves on every change notification, so the model follows the text without an explicit commit.
    */
   private class TemplateTextFieldListener implements SN_ITextFieldListener {
      @Override
      public void Change() {
         Save();
      }
   }

   /**
    * Source of choices for the select button. getValues supplies the rows, the attribute names and
    * formatters the columns, and getOptionValue the string stored in the model; the RPC members
    * describe the same choice list as an RPC call for public parameters. The dialog calls
    * getValues on a worker thread, while the format adapter and addRestrictedValues call it on the
    * calling thread.
    */
   public interface SelectProvider<T> {
      String getMessage();

      String[] getAttributeNames();

      T[] getValues();

      BG_IFormatter<? super T>[] getAttributeFormatters();

      String getOptionValue(T value);

      boolean isRPC();

      String getRPCServer();

      String getRPCMethod();

      Hashtable<String, Object> getRPCParameters();

      boolean isAddRestrictedValues();

      boolean isAddNone();

      boolean isLocalized();
   }

   /**
    * Opens the selection dialog, which is filled asynchronously, and writes the chosen option
    * values into the model.
    */
   private class SelectActionHandler implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent aEvent) {
         // Commits the pending text first, so the current value used below for preselection and
         // appending is up to date.
         commitEdit();

         Window parent = SwingUtilities.getWindowAncestor(TGC_TTemplateTextField.this);
         final String[] attributeNames = iSelectProvider.getAttributeNames();
         int selectionMode =
                 iMultiValue
                         ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                         : ListSelectionModel.SINGLE_SELECTION;

         BG_TTableSelectionDialog<Object> dialog =
                 new BG_TTableSelectionDialog<Object>(parent, Arrays.asList(attributeNames), null);
         dialog.setTitle(Loc.translate("applications.title.SELECT"));
         dialog.getTable().setSelectionMode(selectionMode);

         dialog.setMessage(iSelectProvider.getMessage());

         dialog.getThrobber().setVisible(true);
         dialog.pack();
         dialog.setLocationRelativeTo(null);

         // The worker starts before the dialog is shown, so values load while the throbber spins;
         // the selection is read right after setVisible returns.
         new RetrieveValuesWorker(iSelectProvider, dialog).execute();
         dialog.setVisible(true);

         List<Object> selectedValues = dialog.getSelectedValues();

         if (!iMultiValue) {
            Object selectedValue = null;

            // Only exactly one selected row counts; zero rows leave the model unchanged.
            if (selectedValues != null && selectedValues.size() == 1) {
               selectedValue = selectedValues.get(0);
            }

            if (selectedValue != null) {
               String optionValue = iSelectProvider.getOptionValue(selectedValue);

               // Stores the raw option value; update then formats it for display.
               iModel.setOption(iOption, optionValue);
               update();
               requestFocusInWindow();
            }
         } else {
            if (selectedValues != null) {
               // Selected values are appended to the existing text instead of replacing it. For
               // example, existing "a" plus selections b and c,d gives a,b,"c,d".
               String oldValue = getModelString();

               for (Object option : selectedValues) {
                  String optionValue = iSelectProvider.getOptionValue(option);
                  String newValue = escape(optionValue);

                  if (!oldValue.isEmpty()) {
                     oldValue += ",";
                  }

                  oldValue += newValue;
               }

               if (oldValue != null) {
                  iModel.setOption(iOption, oldValue);
                  update();
                  requestFocusInWindow();
               }
            }
         }
      }
   }

   /**
    * Loads the provider's values off the event thread. done runs on the event thread, where it
    * hides the throbber, sets the column formatters and rows, and in single-value mode preselects
    * the option matching the current text. On failure the trace is printed and the dialog stays
    * without rows.
    */
   private class RetrieveValuesWorker extends SwingWorker<Object[], Void> {
      /**
       * Shadows the outer field with the provider captured when the button was clicked.
       */
      private TGC_TTemplateTextField.SelectProvider iSelectProvider;
      private BG_TTableSelectionDialog<Object> iDialog;

      public RetrieveValuesWorker(
              TGC_TTemplateTextField.SelectProvider<?> aSelectProvider,
              BG_TTableSelectionDialog<Object> aDialog) {
         iSelectProvider = aSelectProvider;
         iDialog = aDialog;
      }

      @Override
      protected Object[] doInBackground() throws Exception {
         return iSelectProvider.getValues();
      }

      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      protected void done() {
         iDialog.getThrobber().setVisible(false);
         if (isCancelled()) {
            return;
         }
         try {
            Object[] options = get();
            BG_IFormatter[] formatters = iSelectProvider.getAttributeFormatters();
            iDialog.setColumnFormatters(Arrays.asList(formatters));

            List<Object> selectedValues = new ArrayList<Object>();

            // Multi-value mode preselects nothing, because the current text may hold several
            // comma-joined values.
            if (!iMultiValue) {
               String currentValue = getModelString();

               for (Object option : options) {
                  if (currentValue.equals(iSelectProvider.getOptionValue(option))) {
                     selectedValues.add(option);
                     break;
                  }
               }
            }

            iDialog.setValues(Arrays.asList(options));
            iDialog.setSelectedValues(selectedValues);
         } catch (InterruptedException e) {
            e.printStackTrace();
         } catch (ExecutionException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Refreshes the edit buttons on every document change, so typing or deleting a scheme prefix
    * switches the captions at once.
    */
   private class DocumentHandler implements DocumentListener {
      @Override
      public void insertUpdate(DocumentEvent e) {
         updateEditButtons();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
         updateEditButtons();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
         updateEditButtons();
      }
   }

   /**
    * Bound to the outer field's model, option and SN model. update re-reads the model after the
    * editor has stored its result, and returns focus to the field.
    */
   private class XPathEditor extends TGC_TAbstractXPathEditor {
      public XPathEditor() {
         super(iModel, iOption, iSNModel);
      }

      @Override
      protected void update() {
         TGC_TTemplateTextField.this.update();
         TGC_TTemplateTextField.this.requestFocusInWindow();
      }
   }

   /**
    * Same binding as XPathEditor, for JSONPath expressions.
    */
   private class JsonPathEditor extends TGC_TAbstractJsonPathEditor {
      public JsonPathEditor() {
         super(iModel, iOption, iSNModel);
      }

      @Override
      protected void update() {
         TGC_TTemplateTextField.this.update();
         TGC_TTemplateTextField.this.requestFocusInWindow();
      }
   }

   /**
    * Same binding as XPathEditor, for regular expressions.
    */
   private class RegexEditor extends TGC_TAbstractRegexEditor {
      public RegexEditor() {
         super(iModel, iOption, iSNModel);
      }

      @Override
      protected void update() {
         TGC_TTemplateTextField.this.update();
         TGC_TTemplateTextField.this.requestFocusInWindow();
      }
   }
}
