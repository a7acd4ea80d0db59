package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.json.BG_TJsonPathBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

/**
 * The JsonPath builder editor class spawns a dialog to edit the JsonPath for the
 * text component that has the focus. It also handles publishing if the text
 * component is publishable.
 */
public abstract class TGC_TAbstractJsonPathEditor implements BG_ITextComponentEditor {
	//--------------------------------------------------------------------------

	private TGF_IOptions mOptions;

	/** Name of the option to get the JsonPath from. */
	private String mOptionName;

	/** Smart name model to be used in JsonPath builder. */
	private SN_TModel mSmartNameModel;

	/** Boolean indicating if the 'siblings' checkbox should be selected initially or not. */
	private boolean mSelectSiblings = false;

	/** Files to analyze. <code>null</code> if no file chooser should be shown. */
	private BG_TFileInfo[] mInputs;

	/** Example input suggested. */
	private BG_TFileInfo mExampleInput;

	/** Example file contents. */
	private String mExampleJson;

	/** Supported schemes. */
	private String[] mSchemes;

	//--------------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param options The options model.
	 * @param optionName The name of the option to get the JsonPath from.
	 */
	protected TGC_TAbstractJsonPathEditor(TGF_IOptions options, String optionName) {
		this(options, optionName, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param options The options model.
	 * @param optionName The name of the option to get the JsonPath from.
	 * @param smartNameModel Smart name model to be used in JsonPath builder.
	 */
	protected TGC_TAbstractJsonPathEditor(TGF_IOptions options, String optionName, SN_TModel smartNameModel) {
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
	 * Set the initial selection for the 'select siblings' checkbox in the
	 * builder.
	 * 
	 * @param selectSiblings If <code>true</code> the 'select siblings'
	 *            checkbox will be selected initially. If <code>false</code>
	 *            it won't.
	 */
	public void setSelectSiblingsSelected(boolean selectSiblings) {
		this.mSelectSiblings = selectSiblings;
	}

	//--------------------------------------------------------------------------

	/**
	 * Set the input file to be used in the JsonPath builder.
	 * 
	 * @param inputs The selected files that can be used
	 */
	public void setInputs(BG_TFileInfo[] inputs) {
		this.mInputs = inputs;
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

	public void edit(JTextComponent textComponent, String scheme) {
		Window parent = SwingUtilities.getWindowAncestor(textComponent);

		// Check if file chooser needs to be shown
		BG_TFileInfo[] files = mInputs;
		// With no inputs there is no chooser and no file is read, so the builder falls back to the
		// last example JSON.
		if (files == null) {
			files = new BG_TFileInfo[0];
		}

		String json = null;
		// A single input is read directly without asking the user.
		if (files.length == 1) {
			json = getExampleDocument(parent, files[0]);
		}
		else if (files.length > 1) {
			// Show file chooser
			FileChooserDialog chooser = new FileChooserDialog(parent, files, mExampleInput);
			chooser.setModal(true);
			chooser.setVisible(true);
			// Cancelling the chooser abandons the whole edit. No builder opens, and neither the
			// option nor the stored example JSON changes.
			if (chooser.getOption() != BG_TOptionPane.Option.YES) {
				return;
			}

			// Get chosen file
			BG_TFileInfo chosenFile = chooser.getChosenFile();
			// With no row selected, the chooser returns null, and the last example JSON is used
			// instead.
			if (chosenFile != null) {
				// Remember for next time
				mExampleInput = chosenFile;

				// Get document from file
				json = getExampleDocument(parent, chosenFile);
			}
		}

		// Check if a chosen JSON example should be used
		if (json == null) {
			// Use the last example JSON we have
			json = mExampleJson;
		}

		//remove scheme from path before passing it to the builder
		String path = scheme;
		// The scheme argument holds the whole current text. A matched prefix is stripped
		// case-insensitively, but it is re-added with the casing from mSchemes. With mSchemes
		// {"json:"}, the text "JSON:$.a" gives the path "$.a" and is saved as "json:" plus the
		// result.
		String prefix = getScheme(scheme);
		if (prefix != null) {
			path = path.substring(prefix.length());
		}

		//set prefix, the first by default
		if ((prefix == null) && (mSchemes != null) && (mSchemes.length > 0)) {
			// When nothing matched, the first supported scheme is still prepended on save. With
			// mSchemes[0] = "json:", a bare "$.a" comes back as "json:$.a".
			prefix = mSchemes[0];
		}

		BG_TJsonPathBuilderDialog dlg = new BG_TJsonPathBuilderDialog(parent, mSmartNameModel);
		dlg.setSelectSiblingsSelected(mSelectSiblings);
		dlg.setJson(json);
		dlg.setJsonPath(path);

		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);

		if (BG_TOptionPane.Option.YES.equals(dlg.getOption())) {
			path = dlg.getJsonPath();

			//if a scheme existed, then add it to the final path
			if (prefix != null) {
				path = prefix + path;
			}

			// The option is stored before update() so that the refreshed UI reads the new path.
			mOptions.setOption(mOptionName, path);

			update();
		}

		// Store JSON
		mExampleJson = dlg.getJson();
	}

	//--------------------------------------------------------------------------

	/**
	 * Update UI after JsonPath has been changed.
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
	 * @param theJsonPath the path that begins with a (possible) scheme (themeID)
	 * @return the path prefix / themeID, or null.
	 */
	private String getScheme(String theJsonPath) {
		String myFoundScheme = null;

		if (mSchemes != null) {
			for (String myScheme : mSchemes) {
				// The first match in array order wins. With {"a", "ab"}, the text "abc" yields
				// "a", so longer schemes must come before their prefixes. The length check keeps
				// substring within bounds.
				if ((theJsonPath.length() >= myScheme.length()) &&
						theJsonPath.substring(0, myScheme.length()).equalsIgnoreCase(myScheme)) {
					myFoundScheme = myScheme;
					break;
				}
			}
		}

		return myFoundScheme;
	}

	//--------------------------------------------------------------------------

	/**
	 * Try to retrieve the document to be used as sample json.
	 * 
	 * @param parent The parent window.
	 * @param chosenFile The chosen file.
	 * @return The document contents or null if it fails.
	 */
	private String getExampleDocument(Window parent, BG_TFileInfo chosenFile) {
		String document = null;

		//load the content of the file
		try {
			//check size and possible abort overhead of reading
			if (chosenFile.GetSize() > (300 * 1024)) { //300KB
				// The limit is 300 * 1024 = 307200 bytes. Larger files are reported and not read,
				// and null makes the caller fall back to the last example JSON.
				Msg.err(parent, Loc.translate("json.message.loadfile", chosenFile.GetURL().FileName()),
						Loc.translate("json.info.filetoobig", 300));

				return null;
			}

			//retrieve contents using a application client dependent implementation
			document = NTF_TTextFileReader.readTextFile(Finder.getHost(), chosenFile.GetURL());
		}
		catch (Exception err) {
			// Any failure, including from the host read, is reported to the user and yields null.
			err.printStackTrace();
			Msg.err(parent, Loc.translate("json.message.loadfile", chosenFile.GetURL().FileName()),
					Loc.translate("json.info.copycontents"));
		}

		return document;
	}

	//--------------------------------------------------------------------------

	/**
	 * A dialog based file chooser.
	 * 
	 * It allows a file to be selected from a list of possible files.
	 */
	private static class FileChooserDialog extends BG_TOptionDialog {
		//--------------------------------------------------------------------------
		// Data
		//--------------------------------------------------------------------------

		/** The files to choose from. */
		private BG_TFileInfo[] iFiles;

		/** The list of files to choose from. */
		private BG_TListTable<BG_TFileInfo> iListOfFiles;

		//--------------------------------------------------------------------------
		// Constructors
		//--------------------------------------------------------------------------

		/**
		 * Constructor.
		 */
		public FileChooserDialog(Window parent, BG_TFileInfo[] files, BG_TFileInfo selected) {
			super(parent);

			iFiles = files;
			setTitle(Loc.translate("applications.caption.SELECT"));

			// Build UI
			build(selected);
		}

		//--------------------------------------------------------------------------

		public BG_TFileInfo getChosenFile() {
			// This returns null when no row is selected.
			if (iListOfFiles.getSelectedRow() != -1) {
				return iFiles[iListOfFiles.getSelectedRow()];
			}

			return null;
		}

		//--------------------------------------------------------------------------
		// Private methods
		//--------------------------------------------------------------------------

		private void build(BG_TFileInfo selected) {
			FilesModel model = new FilesModel(iFiles);
			iListOfFiles = new BG_TListTable<BG_TFileInfo>(model);
			iListOfFiles.setColumnCount(1);
			iListOfFiles.setVisibleRowCount(10);
			iListOfFiles.setColumnName(0, Loc.translate("tgc.col.JSON_INPUT"));
			iListOfFiles.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new FileFormatter()));
			iListOfFiles.getColumnModel().getColumn(0).setPreferredWidth(100);
			iListOfFiles.setSortable(0, false);
			iListOfFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The first row is preselected so that Select works without a click. It is replaced
			// below when the previous choice is still listed.
			iListOfFiles.getSelectionModel().setSelectionInterval(0, 0);

			// Set content
			setContent(new BG_TScrollPane(iListOfFiles));

			// Wire buttons
			getYesButton().setVisible(true);
			getYesButton().setText(Loc.translate("applications.caption.SELECT"));
			getCancelButton().setVisible(true);

			pack();
			setLocationRelativeTo(null);
			// The minimum size is taken after pack so the dialog cannot shrink below its packed
			// layout.
			setMinimumSize(getPreferredSize());

			// Select file if it is being displayed
			int row = model.indexOf(selected);
			// indexOf compares with equals. A previous choice that is missing from the list leaves
			// the first row selected.
			if (row >= 0) {
				row = iListOfFiles.convertToView(row);
				if (row >= 0) {
					iListOfFiles.setRowSelectionInterval(row, row);
					iListOfFiles.ensureRowIsVisible(row);
				}
			}

			iListOfFiles.addMouseListener(new MouseHandler());
		}

		//--------------------------------------------------------------------------
		// Private classes
		//--------------------------------------------------------------------------

		private class MouseHandler extends MouseAdapter {
			@Override
			public void mouseClicked(MouseEvent aInputEvent) {
				super.mouseClicked(aInputEvent);

				// A left double-click acts like Select, but only while the Select button is
				// enabled.
				if (getYesButton().isEnabled()
						&& (aInputEvent.getClickCount() == 2)
						&& (aInputEvent.getButton() == MouseEvent.BUTTON1)) {
					yes();
				}
			}
		}

		//--------------------------------------------------------------------------

		private class FilesModel extends AbstractTableModel {
			private BG_TFileInfo[] iFiles;

			public FilesModel(BG_TFileInfo[] files) {
				iFiles = files;
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public int getRowCount() {
				return iFiles.length;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				return iFiles[rowIndex];
			}

			public int indexOf(BG_TFileInfo file) {
				return Arrays.asList(iFiles).indexOf(file);
			}
		}

		//--------------------------------------------------------------------------

		private class FileFormatter implements BG_IFormatter<BG_TFileInfo> {
			@Override
			public String getString(BG_TFileInfo aValue) {
				// Return the file URL text
				return aValue.GetURL().toString2();
			}
		}

		//--------------------------------------------------------------------------
	}

	//--------------------------------------------------------------------------
}
