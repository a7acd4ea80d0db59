/*
 * Lets the user edit a regular expression for a text component in a builder dialog and writes the
 * confirmed result back into an option. edit removes a recognised scheme prefix from the current
 * text and opens the dialog on the rest. It passes along the configured flags, the smart-name
 * model and any example text. On confirmation it puts a scheme back in front, stores the result
 * under the option name and calls update so the subclass can refresh. Each setter only affects
 * edits that start after it is called.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Text component editor that opens the regex builder dialog
 * and stores the resulting expression in an option.
 */
public abstract class TGC_TAbstractRegexEditor implements BG_ITextComponentEditor {
   private TGF_IOptions mOptions;
   private String mOptionName;
   private SN_TModel mSmartNameModel;
   private int mFlags = 0;
   /**
    * Prefixes recognised at the start of the edited text; null turns scheme handling off.
    */
   private String[] mSchemes;
   private TGC_IExampleTextProvider mExampleTextProvider;
   
   protected TGC_TAbstractRegexEditor(TGF_IOptions options, String optionName) {
      this(options, optionName, null);
   }
   
   protected TGC_TAbstractRegexEditor(TGF_IOptions options, String optionName, SN_TModel smartNameModel) {
      mOptions = options;
      mOptionName = optionName;
      mSmartNameModel = smartNameModel;
   }
   
   /**
    * Sets the template model.
    * @param model the model for template usage (SMART names, PPmanager).
    * @see TGF_IOptions
    */
   public void setTemplateModel(SN_TModel model) {
      mSmartNameModel = model;
   }
   
   public void setFlags(int flags) {
      mFlags = flags;
   }
   
   public void setSupportedSchemes(String[] schemes) {
      mSchemes = schemes;
   }
   
   public void setExampleTextProvider(TGC_IExampleTextProvider exampleTextProvider) {
      mExampleTextProvider = exampleTextProvider;
   }
   
   public void edit(JTextComponent textComponent, String s) {
      Window window = SwingUtilities.getWindowAncestor(textComponent);
      String value = s;
      String scheme = getScheme(s);
      if (scheme != null) {
         // Strips the matched prefix by the configured scheme's length, so "RE:abc" with scheme
         // "re:" leaves "abc", and a confirmed result is stored as "re:" plus the new expression.
         value = value.substring(scheme.length());
      }
      // With no prefix in the text, the first configured scheme becomes the default, so a
      // confirmed result gains a prefix whenever any scheme is configured.
      if (scheme == null && mSchemes != null && mSchemes.length > 0) {
         scheme = mSchemes[0];
      }
      BG_TRegexBuilderDialog dialog = new BG_TRegexBuilderDialog(window, mSmartNameModel);
      dialog.setFlags(mFlags);
      dialog.setRegex(value);
      if (mExampleTextProvider != null) {
         dialog.setExampleText(mExampleTextProvider.getExampleText());
         dialog.setMultilineExample(mExampleTextProvider.isMultilineExample());
      }
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      // Only a YES answer stores the regex and calls update; any other answer leaves the option
      // untouched.
      if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
         String regex = dialog.getRegex();
         if (scheme != null) {
            regex = scheme + regex;
         }
         mOptions.setOption(mOptionName, regex);
         update();
      }
   }
   
   /**
    * Override this method, so that your component changes according to the
    * changes caused by the Regex Builder.
    */
   protected abstract void update();
   
   private String getScheme(String s) {
      if (mSchemes == null) {
         return null;
      }
      for (String scheme : mSchemes) {
         // The match ignores case, and the length check keeps substring in range for short text.
         // Schemes are tried in array order, so the first one that matches wins.
         if (s.length() >= scheme.length() && s.substring(0, scheme.length()).equalsIgnoreCase(scheme)) {
            return scheme;
         }
      }
      return null;
   }
}
