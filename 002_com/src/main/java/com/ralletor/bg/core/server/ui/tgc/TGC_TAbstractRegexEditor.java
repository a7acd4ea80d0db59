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
 * The regex builder editor class spawns a dialog to edit the regex for the text
 * component that has the focus. It also handles publishing if the text
 * component is publishable.
 */
public abstract class TGC_TAbstractRegexEditor implements BG_ITextComponentEditor {
	//--------------------------------------------------------------------------

	/** The options model. */
	private TGF_IOptions mOptions;

	/** Name of the option to get the regex from. */
	private String mOptionName;

	/** Smart name model to be used in regex builder. */
	private SN_TModel mSmartNameModel;

	/** The flags passed to the regex builder dialog. */
	private int mFlags = 0;

	/** Supported schemes. */
	private String[] mSchemes;

	/** The example text provider. */
	private TGC_IExampleTextProvider mExampleTextProvider;

	//--------------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param options The options model.
	 * @param optionName The name of the option to get the regex from.
	 */
	protected TGC_TAbstractRegexEditor(TGF_IOptions options, String optionName) {
		this(options, optionName, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param options The options model.
	 * @param optionName The name of the option to get the regex from.
	 * @param smartNameModel Smart name model to be used in regex builder.
	 */
	protected TGC_TAbstractRegexEditor(TGF_IOptions options, String optionName, SN_TModel smartNameModel) {
		// Create instance
		this.mOptions = options;
		this.mOptionName = optionName;
		this.mSmartNameModel = smartNameModel;
	}

	//--------------------------------------------------------------------------

	/**
	 * Set the smart name model to use in the builder.
	 * 
	 * @param smartNameModel The smart name model that should be used.
	 */
	public void setTemplateModel(SN_TModel smartNameModel) {
		this.mSmartNameModel = smartNameModel;
	}

	//--------------------------------------------------------------------------

	/**
	 * Set the flags for the regex builder dialog.
	 * 
	 * @param flags The regex compilation flags.
	 */
	public void setFlags(int flags) {
		this.mFlags = flags;
	}

	//--------------------------------------------------------------------------

	/**
	 * Set the supported schemes.
	 * 
	 * @param schemes The supported schemes.
	 */
	public void setSupportedSchemes(String[] schemes) {
		this.mSchemes = schemes;
	}

	//--------------------------------------------------------------------------

	/**
	 * Set the example text provider.
	 * 
	 * @param exampleTextProvider The example text provider.
	 */
	public void setExampleTextProvider(TGC_IExampleTextProvider exampleTextProvider) {
		this.mExampleTextProvider = exampleTextProvider;
	}

	//--------------------------------------------------------------------------

	public void edit(JTextComponent textComponent, String scheme) {
		Window parent = SwingUtilities.getWindowAncestor(textComponent);

		// Remove scheme from path before passing it to the builder
		String path = scheme;
		// The scheme argument holds the whole current text. A matched prefix is stripped
		// case-insensitively and re-added below with the casing from mSchemes.
		String prefix = getScheme(scheme);
		if (prefix != null) {
			path = path.substring(prefix.length());
		}

		// Set prefix, the first by default
		if ((prefix == null) && (mSchemes != null) && (mSchemes.length > 0)) {
			// When nothing matched, the first supported scheme is still prepended on save. With
			// mSchemes[0] = "re:", the text "a+" is saved as "re:" plus the edited regex.
			prefix = mSchemes[0];
		}

		// Create dialog
		BG_TRegexBuilderDialog dlg = new BG_TRegexBuilderDialog(parent, mSmartNameModel);
		dlg.setFlags(mFlags);

		dlg.setRegex(path);

		// Check if there is an example text provider and set the text and the multi-line flag
		if (mExampleTextProvider != null) {
			// Example text and the multi-line setting are set only when a provider exists.
			// Otherwise the dialog keeps its own defaults.
			dlg.setExampleText(mExampleTextProvider.getExampleText());
			dlg.setMultilineExample(mExampleTextProvider.isMultilineExample());
		}

		// Size and locate dialog
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);

		// Check for ok
		if (BG_TOptionPane.Option.YES.equals(dlg.getOption())) {
			path = dlg.getRegex();

			// If a scheme existed, then add it to the final path
			if (prefix != null) {
				path = prefix + path;
			}

			// The option is stored before update() so that the refreshed UI reads the new regex.
			// Cancelling changes nothing.
			mOptions.setOption(mOptionName, path);

			update();
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Update UI after regex has been changed.
	 */
	protected abstract void update();

	//--------------------------------------------------------------------------

	/**
	 * Tries to determine the path prefix (themeID) from the given path's beginning.
	 * 
	 * Not critical if we get the wrong prefix; we will pass the path even if no scheme is found
	 * defined in the path, but the etxmf file should contain the same scheme (otherwise:
	 * incompatible scheme error). Also returns null if {@link #mSchemes} is not set.
	 * 
	 * Comparison is NOT case-sensitive.
	 * 
	 * @param thePath the path that begins with a (possible) scheme (themeID)
	 * @return the path prefix / themeID, or null.
	 */
	private String getScheme(String thePath) {
		String myFoundScheme = null;

		if (mSchemes != null) {
			for (String myScheme : mSchemes) {
				// The first match in array order wins, so a scheme that is a prefix of another
				// must come after it. The length check keeps substring within bounds.
				if ((thePath.length() >= myScheme.length()) &&
						thePath.substring(0, myScheme.length()).equalsIgnoreCase(myScheme)) {
					myFoundScheme = myScheme;
					break;
				}
			}
		}

		return myFoundScheme;
	}

	//--------------------------------------------------------------------------
}
