/*
 * Edits one option of a TGF_IOptions model as an output destination made of a folder and a name,
 * stored as a plain BG_TURL or, in smart mode, as a string. The embedded Chooser reports each
 * folder/name edit through outputSpecChanged, which joins the two parts and writes the result into
 * the model. update() goes the other way: it reads the option, splits it into folder and name (or
 * passes a scheme-prefixed spec through whole) and pushes that into the chooser. A nested
 * Publishable exposes the option as a public parameter and builds an Editor on a separate
 * one-option model. Optional XPath and JSON-path editors attach to the folder field, and a
 * document listener keeps their buttons' captions and visibility in step with the scheme typed
 * there.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class TGC_TSmartDestinationSelector extends BG_TLineBox implements BG_IFreeable {

	/**
	 * Connects the component to the public-parameter support; the smart flag and file regex it
	 * holds decide the type info it reports.
	 */
	private static class Publishable extends TGFS_TAbstractPublishable {
		private boolean iSmart = false;
		private String iFileRegex = "";

		@SuppressWarnings("deprecation")
		public Publishable(TGC_TSmartDestinationSelector anEditor) {
			super(anEditor, true, false);
		}

		public void setSmart(boolean aSmart) { iSmart = aSmart; }

		public String getFileRegex() { return iFileRegex; }
		public void setFileRegex(String aFileRegex) { iFileRegex = aFileRegex; }

		@Override
		protected AT_ITypeInfo createTypeInfo() {
			AT_TURLType typeModel = new AT_TURLType();
			typeModel.setFileRegex(iFileRegex);
			typeModel.setSmart(iSmart);
			return typeModel;
		}

		@Override
		public String getOptionName() {
			return ((TGC_TSmartDestinationSelector)getComponent()).getOptionName();
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TSmartDestinationSelector sd = (TGC_TSmartDestinationSelector) getComponent();
			// Returns null instead of failing when the component was built without a model.
			return sd.getModel() == null ? null : sd.getModel().getPublicParametersModel();
		}

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			// The editor works on a one-entry TGF_TSimpleOptionsModel seeded with the current
			// option value, so the dialog component reads and writes that model rather than this
			// component's model; comp.update() then loads the value into its fields.
			TGC_TSmartDestinationSelector anEditor = (TGC_TSmartDestinationSelector) getComponent();
			TGF_IOptions model = new TGF_TSimpleOptionsModel();
			model.setOption( getOptionName(), anEditor.iModel.getOption( getOptionName() ) );
			// createEditorComponent throws for any subclass that does not override it.
			TGC_TSmartDestinationSelector comp = anEditor.createEditorComponent( model, getOptionName() );
			comp.update();
			return new Editor(comp);
		}
	}

	private static class Editor extends TGFS_TAbstractPublishableEditor {
		public Editor(TGC_TSmartDestinationSelector anEditor) {
			super(anEditor);
		}

		@Override
		protected Object launch() {
			// Committing first validates text still being typed and pushes it into the model, so
			// the option read back reflects what is on screen.
			TGC_TSmartDestinationSelector editor = (TGC_TSmartDestinationSelector) getEditorComponent();
			editor.commitEdit();
			return editor.getModel().getOption(editor.getOptionName());
		}

		@Override
		protected void update(Object value) {
			TGC_TSmartDestinationSelector editor = (TGC_TSmartDestinationSelector) getEditorComponent();
			// The value is written into the editor's model before update() so the fields are
			// refreshed from the new value.
			editor.getModel().setOption(editor.getOptionName(), value);
			editor.update();
		}
	}

	private Chooser iChooser;
	private final String iOptionName;
	private final TGF_IOptions iModel;
	private DocumentHandler iDocumentHandler;
	private Publishable iPublishable;
	/**
	 * Kept so that XPath or JSON-path editors installed later receive the same inputs as editors
	 * already installed.
	 */
	private BG_TFileInfo[] iInputs;

	public TGC_TSmartDestinationSelector( TGF_IOptions aModel, String anOptionName ) {
		this( aModel, anOptionName, true, true );
	}

	public TGC_TSmartDestinationSelector( TGF_IOptions aModel, String anOptionName, boolean isGFN ) {
		this( aModel, anOptionName, false, isGFN );
	}

	/**
	 * The listener registered here is the only path by which chooser edits reach the model. The
	 * document handler is created but is attached only by setSupportedSchemes.
	 */
	public TGC_TSmartDestinationSelector( TGF_IOptions aModel, String anOptionName, boolean isSmart, boolean isGFN ) {
		iOptionName = anOptionName;
		iModel = aModel;
		iChooser = new Chooser(isSmart, isGFN);
		iChooser.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener() {
			public void OutputSpecChanged(BG_TURL aFolder, String aName) throws Exception {
				outputSpecChanged(aFolder, aName);
			}
		});
		add( iChooser, "Horizontal" );
		iDocumentHandler = new DocumentHandler();

		iPublishable = new Publishable(this);
		iPublishable.setSmart(isSmart);

		// The folder field may be absent; URL character limits and the copy-name/copy-value popup
		// items are added only when it exists.
		SN_TTextField t = iChooser.getOutputDirectoryField();
		if ( t != null ) {
			t.DefineIllegalCharacters( SN_TTextField.ILLEGAL_CHARACTERS_URL );
			t.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler( iPublishable ));
			t.AddPopupMenuItem( new JMenuItem( new TGFS_TCopyParameterNameAction( iModel, iOptionName)), true);
			t.AddPopupMenuItem( new JMenuItem( new TGFS_TCopyParameterValueAction( iModel, iOptionName)), false);
		}

		iChooser.setSmartNameEditor( SN_TDlg.getDefaultEditor() );

	}

	@Deprecated
	public void SetJID( String aJID ) {
		iChooser.SetJID(aJID);
	}

	public void setEditable( boolean b ) {
		iChooser.setEditable(b);
	}

	/**
	 * Enabling is applied to both the box and the chooser, since the chooser's fields are separate
	 * components.
	 */
	public void setEnabled( boolean b ) {
		super.setEnabled( b );
		iChooser.setEnabled(b);
	}

	public void setColumns( int n ) {
		iChooser.setColumns(n);
	}

	/**
	 * Set the placeholder text of both the folder and the name field.
	 *
	 * @param aPlaceholderText  The placeholder text to set.
	 */
	public void setPlaceholderText(String aPlaceholderText) {
		iChooser.setOutputNamePlaceholderText(aPlaceholderText);
		iChooser.setOutputDirPlaceholderText(aPlaceholderText);
	}

	public String getFileRegex() {
		return iPublishable.getFileRegex();
	}
	
	public void setFileRegex(String aFileRegex) {
		iPublishable.setFileRegex(aFileRegex);
	}

	@Deprecated
	public void setBrowseMode( int iModeFlag ) {
		iChooser.SetBrowseMode( iModeFlag );
	}

	public void setBrowseMode( BG_TBG_TURL.BrowseMode aBrowseMode ) {
		iChooser.setBrowseMode(aBrowseMode);
	}

	public BG_TBG_TURL.BrowseMode getBrowseMode() {
		return iChooser.getBrowseMode();
	}

	public void setResourceMgr( IResourceMgr iResourceMgr ) {
		iChooser.SetResourceMgr(iResourceMgr);
	}

	public void setBrowseStartPoint( BG_TURL aFolder, String aName ) {
		iChooser.SetBrowseStartPoint(aFolder, aName);
	}

	public void addFilter( ResourceFilter filter ) {
		iChooser.AddFilter(filter);
	}

	public void setSelectedFilter( ResourceFilter filter ) {
		iChooser.setSelectedFilter(filter);
	}

	public void setAcceptAllFileFilterUsed( boolean use ) {
		iChooser.setAcceptAllFileFilterUsed(use);
	}

	//---- Publishable implementation -------------------------------------------
	public boolean getAllowPublicParameterSupport() { return iPublishable.getAllowPublicParameterSupport(); }

	public String getDisplayName() { return iPublishable.getDisplayName(); }
	public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport) { iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport); }
	public void setDisplayName(String aDisplayName) { iPublishable.setDisplayName(aDisplayName); }

	public String getOptionName() { return iOptionName; }
	public TGF_IOptions getModel() { return iModel; }
	//------------------------------------------------------------------------

	public void setTemplate(T_TName aTName)
	{
		try {
			iChooser.allowTemplate(aTName);
			SN_TTextField t = iChooser.getOutputDirectoryField();
			if ( t != null ) {
				for ( BG_ITextComponentEditor ce : (List<BG_ITextComponentEditor>) (List) t.getTextComponentEditors() ) {
					if ( ce instanceof XPathEditor ) {
						((XPathEditor)ce).setTemplateModel( iChooser.getSNModel() );
					} else
					if ( ce instanceof JsonPathEditor ) {
						((JsonPathEditor)ce).setTemplateModel( iChooser.getSNModel() );
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the inputs for editors installed later and passes them to editors already installed.
	 */
	public void setInputs(BG_TFileInfo[] aInputs) {
		iInputs = aInputs;

		SN_TTextField t = iChooser.getOutputDirectoryField();
		if ( t != null ) {
			for ( BG_ITextComponentEditor ce : (List<BG_ITextComponentEditor>) (List) t.getTextComponentEditors() ) {
				if ( ce instanceof XPathEditor ) {
					((XPathEditor)ce).setInputs(aInputs);
				} else
					if ( ce instanceof JsonPathEditor ) {
						((JsonPathEditor)ce).setInputs(aInputs);
					}
			}
		}
	}

	/**
	 * The handler is removed first so that repeated calls never register it twice. It is re-added
	 * only for a non-empty array, so with null or no schemes, typing no longer updates the edit
	 * buttons; one refresh runs either way.
	 */
	public void setSupportedSchemes(String[] aSchemes) {
		SN_TTextField t = iChooser.getOutputDirectoryField();
		if ( t != null ) {
			t.getDocument().removeDocumentListener(iDocumentHandler);
			if(aSchemes != null && aSchemes.length > 0) {
				t.getDocument().addDocumentListener(iDocumentHandler);
			}
			t.setSupportedSchemes(aSchemes);
			updateEditButton();
		}
	}

	public String[] getSupportedSchemes() {
		SN_TTextField t = iChooser.getOutputDirectoryField();
		if(t == null) {
			return null;
		}
		return t.getSupportedSchemes();
	}

	/**
	 * Creates an XPath editor bound to this option and shows its button. The browse button is
	 * removed and re-added only if it was in the scroll pane, which re-adds it after the newly
	 * shown edit button.
	 */
	public void installXPathEditor() {
		XPathEditor ce = new XPathEditor();
		ce.setInputs(iInputs);
		iChooser.getOutputDirectoryField().setTextComponentEditor("xpath", ce);
		iChooser.getOutputDirectoryField().getEditButton("xpath").setVisible( true );
		if (iChooser.getOutputDirectoryField().getScrollPane().removeButton(iChooser.GetBrowseButton())) {
			iChooser.getOutputDirectoryField().getScrollPane().addButton(iChooser.GetBrowseButton());
		}
		updateEditButton();
	}

	/**
	 * Clears the "xpath" slot only when it holds this class's XPathEditor, so any other editor
	 * registered under that key is left alone.
	 */
	public void uninstallXPathEditor() {
		SN_TTextField t = iChooser.getOutputDirectoryField();
		if ( t.getTextComponentEditor("xpath") instanceof XPathEditor ) {
			t.getEditButton("xpath").setVisible( false );
			t.setTextComponentEditor( "xpath", null );
		}
	}

	/**
	 * Same steps as installXPathEditor, for the "jsonpath" key.
	 */
	public void installJsonPathEditor() {
		JsonPathEditor ce = new JsonPathEditor();
		ce.setInputs(iInputs);
		iChooser.getOutputDirectoryField().setTextComponentEditor("jsonpath", ce);
		iChooser.getOutputDirectoryField().getEditButton("jsonpath").setVisible( true );
		if (iChooser.getOutputDirectoryField().getScrollPane().removeButton(iChooser.GetBrowseButton())) {
			iChooser.getOutputDirectoryField().getScrollPane().addButton(iChooser.GetBrowseButton());
		}
		updateEditButton();
	}

	public void uninstallJsonPathEditor() {
		SN_TTextField t = iChooser.getOutputDirectoryField();
		if ( t.getTextComponentEditor("jsonpath") instanceof JsonPathEditor ) {
			t.getEditButton("jsonpath").setVisible( false );
			t.setTextComponentEditor( "jsonpath", null );
		}
	}

	public boolean getAllowRelative() {
		return iChooser.getAllowRelative();
	}

	/**
	 * Reflects the chooser's current template permission, which setTemplate can change after
	 * construction.
	 */
	public boolean isSmart() {
		return iChooser.getAllowTemplate();
	}

	/**
	 * Reloads the chooser from the model. In smart mode the option may be a String or a BG_TURL:
	 * the String cast is tried first, then the BG_TURL cast, and if both fail the first
	 * ClassCastException is rethrown. Outside smart mode the option must be a BG_TURL or null, and
	 * null gives "".
	 */
	public void update() {
		String spec;
		if ( isSmart() ) {
			try {
				spec = (String)iModel.getOption( iOptionName );
			} catch ( ClassCastException e ) {
				try {
					spec = ((BG_TURL)iModel.getOption( iOptionName )).toString2();
				} catch ( ClassCastException cce ) {
					throw e;
				}
			}
		} else {
			BG_TURL url = (BG_TURL)iModel.getOption( iOptionName );
			spec = url == null ? "" : url.toString2();
		}

		// The first supported scheme that the spec starts with wins; for example, with schemes
		// {"xpath:"}, the spec "xpath:/a/b" is matched and then passed whole as the name with a
		// null folder instead of being split.
		String scheme = null;
		if ( spec != null ) {
			String[] schemes = getSupportedSchemes();
			if( schemes != null ) {
				for( String s: schemes ) {
					if(spec.startsWith(s)) {
						scheme = s;
						break;
					}
				}
			}
		}

		if ( scheme != null ) {
			iChooser.update(null, spec);
		} else {
			FileSpec fileSpec = split(spec);
			iChooser.update(fileSpec.getFolder(), fileSpec.getName());
		}
	}

	public void commitEdit() {
		iChooser.ValidateText();
	}

	/**
	 * After the first call the publishable is null, so later calls do nothing.
	 */
	public void BGFree() {
		if ( iPublishable != null ) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	/**
	 * The guard exists because this method always builds the base class. The copy is made with the
	 * two-argument constructor (smart and GFN both true) and carries over the template, browse
	 * mode and every filter.
	 */
	protected TGC_TSmartDestinationSelector createEditorComponent(TGF_IOptions aModel, String aOptionName ) {
		if ( !getClass().equals(TGC_TSmartDestinationSelector.class) ) {
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName() );
		}
		TGC_TSmartDestinationSelector result = new TGC_TSmartDestinationSelector( aModel, aOptionName );
		result.setTemplate( iChooser.getSNModel().GetTName() );
		result.setBrowseMode( getBrowseMode() );
		for ( ResourceFilter filter : (List<ResourceFilter>) (List) iChooser.getFilters() )
			result.addFilter( filter );
		return result;
	}

	/**
	 * Reads the full folder-field text and finds the first supported scheme it starts with. With
	 * no match, each installed editor's button shows its own caption and is visible. "xpath:"
	 * turns the XPath button into an Edit button and hides the JSON one; "jsonpath:" does the
	 * mirror image. Any other matched scheme leaves the buttons unchanged.
	 */
	private void updateEditButton() {
		try {
			SN_TTextField t = iChooser.getOutputDirectoryField();
			Document doc = t.getDocument();
			String name = doc.getText( 0, doc.getLength() );
			String selectedScheme = null;
			String[] schemes = getSupportedSchemes();
			if( schemes != null ) {
				for( String s: schemes ) {
					if(name.startsWith(s)) {
						selectedScheme = s;
						break;
					}
				}
			}
			if ( selectedScheme == null ) {
				if ( t.getTextComponentEditor( "xpath" ) != null ) {
					t.getEditButton( "xpath" ).setText( Loc.translate("applications.caption.XPATH") );
					t.getEditButton( "xpath" ).setVisible( true );
				}
				if ( t.getTextComponentEditor( "jsonpath" ) != null ) {
					t.getEditButton( "jsonpath" ).setText( Loc.translate("applications.caption.JSONPATH") );
					t.getEditButton( "jsonpath" ).setVisible( true );
				}
			} else {
				if ( "xpath:".equals( selectedScheme ) ) {
					if ( t.getTextComponentEditor( "xpath" ) != null ) {
						t.getEditButton( "xpath" ).setText( Loc.translate("applications.caption.EDIT") );
						t.getEditButton( "xpath" ).setVisible( true );
					}
					if ( t.getTextComponentEditor( "jsonpath" ) != null ) {
						t.getEditButton( "jsonpath" ).setText( Loc.translate("applications.caption.JSONPATH") );
						t.getEditButton( "jsonpath" ).setVisible( false );
					}
				} else if ( "jsonpath:".equals( selectedScheme ) ) {
					if ( t.getTextComponentEditor( "xpath" ) != null ) {
						t.getEditButton( "xpath" ).setText( Loc.translate("applications.caption.XPATH") );
						t.getEditButton( "xpath" ).setVisible( false );
					}
					if ( t.getTextComponentEditor( "jsonpath" ) != null ) {
						t.getEditButton( "jsonpath" ).setText( Loc.translate("applications.caption.EDIT") );
						t.getEditButton( "jsonpath" ).setVisible( true );
					}
				}
			}
		} catch ( BadLocationException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins folder and name with exactly one slash: a folder whose text is "/out" plus "a.txt"
	 * gives "/out/a.txt", and "/out/" gives the same result. A null folder gives just the name,
	 * and both null give "". Outside smart mode, a spec that fails to parse is printed and the
	 * model keeps its old value.
	 */
	private void outputSpecChanged(BG_TURL aFolder, String aName) {
		String outputSpec = "";
		if ( aFolder != null ) {
			outputSpec = aFolder.toString2();
			if ( !outputSpec.endsWith("/") ) outputSpec += "/";
		}
		if ( aName != null ) {
			outputSpec += aName;
		}
		if ( isSmart() ) {
			iModel.setOption( iOptionName, outputSpec );
		} else {
			BG_TURL temp = null;
			try {
				temp = BG_TURL.FromString2( outputSpec );
				iModel.setOption( iOptionName, temp );
			} catch (BG_EHRSyntaxError err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Any change to the folder field's text recomputes the edit-button state.
	 */
	private class DocumentHandler implements DocumentListener {

		public void insertUpdate(DocumentEvent e) {
			updateEditButton();
		}

		public void removeUpdate(DocumentEvent e) {
			updateEditButton();
		}

		public void changedUpdate(DocumentEvent e) {
			updateEditButton();
		}
	}

	/**
	 * Edits the same option through the chooser's smart-name model and accepts only "xpath:"
	 * specs; after it applies a change, the selector reloads from the model and takes back focus.
	 */
	private class XPathEditor extends TGC_TAbstractXPathEditor
	{
		public XPathEditor()
		{
			super( TGC_TSmartDestinationSelector.this.iModel, TGC_TSmartDestinationSelector.this.iOptionName, TGC_TSmartDestinationSelector.this.iChooser.getSNModel() );
			setSupportedSchemes(new String[] { "xpath:" });
		}

		@Override
		protected void update() {
			TGC_TSmartDestinationSelector.this.update();
			TGC_TSmartDestinationSelector.this.requestFocusInWindow();
		}
	}

	/**
	 * Counterpart of XPathEditor for "jsonpath:" specs.
	 */
	private class JsonPathEditor extends TGC_TAbstractJsonPathEditor
	{
		public JsonPathEditor()
		{
			super( TGC_TSmartDestinationSelector.this.iModel, TGC_TSmartDestinationSelector.this.iOptionName, TGC_TSmartDestinationSelector.this.iChooser.getSNModel() );
			setSupportedSchemes(new String[] { "jsonpath:" });
		}

		@Override
		protected void update() {
			TGC_TSmartDestinationSelector.this.update();
			TGC_TSmartDestinationSelector.this.requestFocusInWindow();
		}
	}

	/**
	 * Fixed folder/name pair returned by split.
	 */
	private static class FileSpec {
		private BG_TURL iFolder;
		private String iName;

		private FileSpec(BG_TURL anURL, String aName) {
			iFolder = anURL;
			iName = aName;
		}

		public BG_TURL getFolder() { return iFolder; }
		public String getName() { return iName; }
	}

	/**
	 * Splits at the last '/' before the first '<', so "/out/<Name>.txt" gives folder "/out/" and
	 * name "<Name>.txt", and "/out/a<x>/b" gives "/out/" and "a<x>/b". A spec starting with '<'
	 * has no folder. Without '<', the whole spec is the folder and the name is "". If there is no
	 * '/' before the '<', as in "ab<x>", the folder is "ab" and the name is "<x>".
	 */
	private FileSpec split(String aPath) {
		if (aPath == null) {
			return new FileSpec(null, "");
		}
		int inp = aPath.indexOf('<');
		String folder = null;
		String name = null;
		if (inp > 0) {
			folder = aPath.substring(0, inp);
			int pathEnd = folder.lastIndexOf('/');
			if (pathEnd >= 0) {
				folder = folder.substring(0, pathEnd + 1);
				inp = pathEnd + 1;
			}
			name = aPath.substring(inp);
		} else if (inp == 0) {
			name = aPath;
		} else {
			folder = aPath;
			name = "";
		}
		// With a blank or missing folder, the whole spec becomes the name with no folder.
		if (folder == null || folder.trim().isEmpty()) {
			return new FileSpec(null, aPath);
		}
		try {
			BG_TURL anURL = BG_TURL.FromString2(folder);
			// If the folder is not an existing directory, its last segment moves into the name:
			// the parent URL becomes the folder, and the URL's file name, joined by '/' to any
			// name, becomes the name.
			if (isValidFolder(anURL)) {
				return new FileSpec(anURL, name);
			}
			BG_TURL parent = anURL.Parent();
			String oldParentName = anURL.FileName();
			if (name != null && !name.isEmpty()) {
				oldParentName += "/" + name;
			}
			return new FileSpec(parent, oldParentName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new FileSpec(null, aPath);
	}

	/**
	 * Asks the file server for the "Info" entry of the URL. Any failure, such as an unreachable
	 * server, a missing entry or a wrong type, counts as not a folder.
	 */
	private static boolean isValidFolder(BG_TURL anURL) {
		boolean valid = false;
		try {
			FS_TProxy fileServer = Finder.getFileServer();
			Hashtable params = new Hashtable(1);
			params.put("Info", "");
			// type 0 denotes a directory
			valid = ((BG_TFileInfo) fileServer.Query(anURL, params).get("Info")).GetType() == 0;
		} catch (Exception e) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Starts in FILES_ONLY browse mode. Mouse listeners are also attached to the folder and file
	 * subcomponents, so a listener added to the chooser hears clicks on its fields too; removal
	 * detaches from all three.
	 */
	private static class Chooser extends BG_TBG_TURL {
		public Chooser(boolean aSmart, boolean aGFN) {
			super(aGFN, false, aSmart, false, true);
			setBrowseMode(BrowseMode.FILES_ONLY);
		}
		@Override
		public synchronized void addMouseListener(MouseListener aListener) {
			super.addMouseListener(aListener);
			addFolderMouseListener(aListener);
			addFileMouseListener(aListener);
		}
		@Override
		public synchronized void removeMouseListener(MouseListener aListener) {
			removeFolderMouseListener(aListener);
			removeFileMouseListener(aListener);
			super.removeMouseListener(aListener);
		}
	}

}
