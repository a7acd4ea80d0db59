/*
 * Binds one option of an options model to a combo box whose values may be smart names, meaning
 * strings that contain templates, and wraps it in a transparent panel. The widget starts editable,
 * with a smart-name text field as the combo editor. A one-way switch to non-editable mode appends
 * a separator and a "select smart name" action entry, which opens a template dialog. Choices come
 * from fixed, index-aligned value and display arrays, or from a data provider that can be loaded
 * on a background worker. A publishable object exposes the option as a public parameter, with type
 * info derived from the provider or the choices. A context menu rebuilt on each show offers copy,
 * file upload and download, and open actions.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TFileDownloader;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TEditSmartNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IDataProviderObserver;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Holds the option model, the option name and the current choice arrays, and routes value changes
 * through an inner TGC_TComboBox. Most setters delegate either to that combo or to the smart-name
 * editor iEditor.
 */
public class TGC_TSmartCombo extends JPanel implements BG_IFreeable, BG_IInsetable
{
	protected TGF_IOptions iModel;
	private String iOptionName;
	protected TGC_TComboBox iCombo;
	/**
	 * Raw choice values, index-aligned with iChoicesLoc. Separator and action entries are only
	 * ever added to copies, so these arrays stay free of them.
	 */
	private Vector<?> iChoicesModel;
	private String[] iChoicesLoc;
	private T_TName iTemplate;
	/**
	 * Smart-name text editor created by build(). It is kept while a unit editor is installed so
	 * that setUnitFormat(null) can put it back.
	 */
	private TCellEditor iEditor;
	private SN_ISmartNameEditor iSNEditor;
	private TGC_IFileEditor iFileEditor;
	private TGC_IFileTransferHandler iFileTransferHandler;

	/**
	 * Captured from the combo before build() installs iEditor, so setEditable(false) can restore
	 * the combo's own renderer and editor.
	 */
	private ListCellRenderer iDefaultRenderer;
	private ComboBoxEditor iDefaultEditor;
	/**
	 * Both stay null until setUnitFormat is called with a non-null format.
	 */
	private TUnitCellRenderer iUnitRenderer;
	private TUnitCellEditor iUnitEditor;

	private SN_TModel iSNModel;
	private TAbstractDataProvider iDataProvider;
	/**
	 * Assigned in the constructor, either reflectively or through createPublishable(). BGFree sets
	 * it to null again.
	 */
	protected TGFS_TAbstractPublishable iPublishable;

	/**
	 * Starts with empty choices and then fills them synchronously from the provider through
	 * setDataProvider, which calls getChoices(true).
	 */
	public TGC_TSmartCombo( TGF_IOptions aModel, String aOptionName, TAbstractDataProvider aProvider, T_TName aTemplate )
	{
		this( aModel, aOptionName, new Vector(0), new String[] {}, aTemplate );
		
		setDataProvider( aProvider );
	}
	
	public TGC_TSmartCombo( TGF_IOptions aModel, String aOptionName, Vector aChoicesModel, String[] aChoicesLoc, T_TName aTemplate )
	{
		this( aModel, aOptionName, aChoicesModel, aChoicesLoc, aTemplate, null );
	}
	
	/**
	 * The steps run in a fixed order. The smart-name model exists before the combo is told it
	 * contains smart names. The default renderer and editor are captured before build() replaces
	 * them. The publishable is created after build(), because its popup handler is attached to
	 * iEditor.
	 */
	public TGC_TSmartCombo( TGF_IOptions aModel, String aOptionName, Vector aChoicesModel, String[] aChoicesLoc, T_TName aTemplate, Class aPublishableClass ) 
	{
		if( aTemplate == null ) {
			// A null template is rejected up front because iSNModel is bound to it here and again
			// on every update().
			throw new IllegalArgumentException( "templ" );
		}
		
		setOpaque( false );

		iModel = aModel;
		iOptionName = aOptionName;
		iTemplate = aTemplate;
		iChoicesModel = aChoicesModel;
		iChoicesLoc = aChoicesLoc;

		iSNModel = new SN_TModel();
		// URLs are disallowed in smart names handled by this model.
		iSNModel.SetURLAllowed( false );
		iSNModel.SetTName( iTemplate );
		iCombo = new TGC_TComboBox( aModel, aOptionName, aChoicesModel, aChoicesLoc, null, false );
		iCombo.setContainsSmartNames( iSNModel );
		iDefaultRenderer = iCombo.getRenderer();
		iDefaultEditor = iCombo.getEditor();
		
		build();

		// aPublishableClass needs a public constructor that takes a single TGC_TSmartCombo. Any
		// reflection failure is printed and swallowed, and the code falls through to
		// createPublishable().
		if( aPublishableClass != null ) {
			try {
				Class[] paramTypes = new Class[1];
				paramTypes[ 0 ] = TGC_TSmartCombo.class;
				Constructor constructor = aPublishableClass.getConstructor( paramTypes );
				
				Object[] args = new Object[1];
				args[ 0 ] = this;
				iPublishable = (TGFS_TAbstractPublishable) constructor.newInstance( args );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		if( iPublishable == null ) {
			iPublishable = createPublishable();
		}
		
		iEditor.addPropertyChangeListener( "popup", new TGFS_TPublicParameterPopupMenuChangeHandler( iPublishable ) );
		iEditor.AddPopupMenuItem( new JMenuItem( new TGFS_TCopyParameterValueAction( aModel, aOptionName ) ), true );

		// Ctrl+Space on the focused combo opens the same template dialog as the action entry.
		iCombo.getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, InputEvent.CTRL_MASK ), "showTemplateDialog" );
		iCombo.getActionMap().put( "showTemplateDialog", new ShowTemplateDialogAction() );
		// Applied last because setSmartNameEditor writes into iEditor, which exists only after
		// build().
		setSmartNameEditor( SN_TDlg.getDefaultEditor() );
	}

	/**
	 * The default combo editor also receives the smart-name editor when it is an SN_TTextField, so
	 * it already has it if setEditable(false) reinstalls it.
	 */
	private void setSmartNameEditor( SN_ISmartNameEditor aSNEditor )
	{
		iSNEditor = aSNEditor;
		iEditor.setSmartNameEditor( iSNEditor );
		if( iDefaultEditor instanceof SN_TTextField ) {
			((SN_TTextField)iDefaultEditor).setSmartNameEditor( iSNEditor );
		}
	}

	public void setFileEditor( TGC_IFileEditor aFileEditor )
	{
		iFileEditor = aFileEditor;
	}

	public void setFileTransferHandler( TGC_IFileTransferHandler aFileTransferHandler )
	{
		iFileTransferHandler = aFileTransferHandler;
	}

	/**
	 * Called from the constructor. An override therefore runs before any subclass field
	 * initializers have executed.
	 */
	protected Publishable createPublishable() {
		return new Publishable( this );
	}
	
	/**
	 * Only the switch from editable to non-editable is supported. Passing the current state
	 * returns at once, and asking for editable on a non-editable combo throws. The switch can
	 * happen at most once, so the listeners and popup menu below are never added twice.
	 */
	public void setEditable( boolean aEditable )
	{
		if( aEditable == iCombo.isEditable() ) {
			return;
		}
		if( aEditable ) {
			throw new UnsupportedOperationException( "Changing back to an editable combobox is not supported." );
		}

		iCombo.setEditable( false );
		iCombo.setRenderer( iDefaultRenderer );
		iCombo.setEditor( iDefaultEditor );

		iCombo.setContainsSmartNames( iSNModel );

		// Runs after setEditable(false) because updateComboChoices checks isEditable() to decide
		// whether to append the separator and action entries.
		updateComboChoices();
		
		iCombo.addActionListener( new ActionHandler() );
		iCombo.addPropertyChangeListener( new TGFS_TPublicParameterPopupMenuChangeHandler( iPublishable ) );

		ComponentPopupMenu menu = new ComponentPopupMenu();
		iCombo.setComponentPopupMenu( menu );
	}

	public boolean isEditable()
	{
		return iCombo.isEditable();
	}
	
	public void setCaseSensitive( boolean aBoolean )
	{
		iCombo.setCaseSensitive( aBoolean );
	}

	/**
	 * Sets the width on both editors so that switching between them keeps the same column count.
	 */
	public void setColumns( int aColumns )
	{
		iEditor.setColumns( aColumns );
		if( iUnitEditor != null ) {
			iUnitEditor.setColumns( aColumns );
		}
	}

	public void setMaximumRowCount( int aRowCount )
	{
		iCombo.setMaximumRowCount( aRowCount );
	}

	/**
	 * The button goes into the scroll pane of the smart-name editor, not into a unit editor's
	 * pane.
	 */
	public void addButton( Component l )
	{
		iEditor.GetScrollPane().addButton( l );
	}
	
	public void setPlaceholderText( String aPlaceholderText )
	{
		iCombo.setPlaceholderText( aPlaceholderText );
	}
	
	public void setEmptyListText( String aEmptyListText )
	{
		iCombo.setEmptyListText( aEmptyListText );
	}
	
	public void setLoadingText( String aLoadingText )
	{
		iCombo.setLoadingText( aLoadingText );
	}
	
	public void setLoading( boolean isLoading )
	{
		iCombo.setLoading( isLoading );
	}
	
	public void setAutoSelectAllowed( boolean isAutoSelectAllowed ) 
	{
		iCombo.setAutoSelectAllowed( isAutoSelectAllowed );
	}
	
	public void setUnavailableChoiceAllowed( boolean aAllowed )
	{
		iCombo.setUnavailableChoiceAllowed( aAllowed );
	}
	
	public boolean isUnavailableChoiceAllowed()
	{
		return iCombo.isUnavailableChoiceAllowed();
	}
	
	public boolean isUnavailableChoiceSelected()
	{
		return iCombo.isUnavailableChoiceSelected();
	}
	
	/**
	 * The publishable delegates below require iPublishable, which BGFree sets to null.
	 */
	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport( boolean aAllowPublishing )
	{
		iPublishable.setAllowPublicParameterSupport( aAllowPublishing );
	}
	
	public void setDisplayName(String aDisplayName)
	{
		iPublishable.setDisplayName( aDisplayName );
	}

	/**
	 * Deactivates the publishable, frees the combo and drops the model and editor references. Most
	 * methods cannot be used afterwards. DataProviderWorker.done and the editors' setItem check
	 * iCombo for null to handle this state.
	 */
	public void BGFree()
	{
		if( iPublishable != null ) {
			iPublishable.deactivate( false );
			iPublishable = null;
		}
		iSNModel = null;
		iEditor = null;
		if( iCombo != null ) {
			iCombo.BGFree();
			iCombo = null;
		}
	}
	
	public String getOptionName()
	{
		return iCombo.getOptionName();
	}

	public TGF_IOptions getOptionsModel()
	{
		return iModel;
	}

	public TGC_TComboBox getCombo()
	{
		return iCombo;
	}
	
	/**
	 * In editable mode the right inset of the active editor's scroll pane is added to the width.
	 * That pane belongs to the unit editor if one is set, and to iEditor otherwise. For example, a
	 * preferred width of 120 and a right inset of 3 give 123.
	 */
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		if( isEditable()) {
			Insets insets = (iUnitEditor == null ? iEditor.GetScrollPane() : iUnitEditor.GetScrollPane() ).getInsets();
			dim.width += insets.right;
		}
		return dim;
	}
	
	public void setEnabled( boolean aEnabled )
	{
		super.setEnabled( aEnabled );
		iCombo.setEnabled( aEnabled );
	}

	public void setAutoCompleteAllowed( boolean aAllowed )
	{
		iCombo.setAutoCompleteAllowed( aAllowed );
	}
	
	public boolean isAutoCompleteAllowed()
	{
		return iCombo.isAutoCompleteAllowed();
	}

	/**
	 * A non-null format builds a fresh renderer and editor on each call. The renderer wraps the
	 * default renderer, and the editor takes its column count from whichever editor is currently
	 * active. A null format drops the unit objects and reinstalls iEditor, not iDefaultEditor.
	 */
	public void setUnitFormat( SN_TUnitFormat aUnitFormat ) 
	{
		if( aUnitFormat != null ) {
			int columns = ( iUnitEditor == null ? iEditor.getColumns() : iUnitEditor.getColumns() );
			iUnitRenderer = new TUnitCellRenderer( iDefaultRenderer, aUnitFormat );
			iUnitEditor = new TUnitCellEditor( iSNModel, aUnitFormat );
			iUnitEditor.setColumns( columns );
			// Wired the same way as iEditor in the constructor, so the unit editor gets the same
			// popup handling and copy item.
			iUnitEditor.addPropertyChangeListener( "popup", new TGFS_TPublicParameterPopupMenuChangeHandler( iPublishable ) );
			iUnitEditor.AddPopupMenuItem( new JMenuItem( new TGFS_TCopyParameterValueAction( iModel, iOptionName ) ), true );

			iCombo.setRenderer( iUnitRenderer );
			iCombo.setEditor( iUnitEditor );
		} else {
			if( iUnitEditor != null ) {
				iUnitEditor = null;
				iUnitRenderer = null;
			}
			iCombo.setRenderer( iDefaultRenderer );
			iCombo.setEditor( iEditor );
		}
	}

	public void setUnits( String aUnit1, String aUnit2, String aFullScaleUnit )
	{
		// All three units must be non-null. If any one is null, unit formatting is removed.
		if( aUnit1 != null && aUnit2 != null && aFullScaleUnit != null ) {
			setUnitFormat( new SN_TUnitFormat( aUnit1, aUnit2, aFullScaleUnit ) );
		} else {
			setUnitFormat( null );
		}
	}
	
	public void setInputs( BG_TFileInfo[] aInputs )
	{
		iEditor.setInputs( aInputs );
	}
	
	public void setSupportedSchemes( String[] aValues )
	{
		iEditor.setSupportedSchemes( aValues );
	}

	public TGC_TAbstractXPathEditor getXPathEditor()
	{
		return iEditor.getXPathEditor();
	}
	
	public void installXPathEditor()
	{
		iEditor.installXPathEditor();
	}

	public void uninstallXPathEditor()
	{
		iEditor.uninstallXPathEditor();
	}
	
	/**
	 * Only in editable mode, the editor's current item is pushed into the combo model as the
	 * selection. Any exception is printed and swallowed, so callers such as Editor.launch carry on
	 * with the previous value.
	 */
	public void commitEdit()
	{
		try {
			if( isEditable() ) {
				ComboBoxEditor e = getCombo().getEditor();
				if( e != null ) {
					Object item = e.getItem();
					getCombo().getModel().setSelectedItem( item );
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public void update()
	{
		// The template is re-applied to the smart-name model first, because setSNTemplate only
		// stores it.
		iSNModel.SetTName( iTemplate );
		// In non-editable mode the choices are rebuilt, so a smart-name entry for the current
		// option value is added or dropped before the combo refreshes.
		if( !iCombo.isEditable() ) {
			updateComboChoices();
		}
		iCombo.update();
	}

	public void setSNTemplate( T_TName aTemplate )
	{
		iTemplate = aTemplate;
	}
	
	public void setIllegalCharacterSet( char[] aChars )
	{
		iEditor.DefineIllegalCharacters( aChars );
	}
	
	/**
	 * Both arrays are expected to be index-aligned. aChoicesLoc must be non-null in non-editable
	 * mode, because updateComboChoices wraps it with Arrays.asList.
	 */
	public void setChoices( Vector aChoicesModel, String[] aChoicesLoc )
	{
		iChoicesModel = aChoicesModel;
		iChoicesLoc = aChoicesLoc;

		updateComboChoices();
	}
	
	public void setDataProvider( TAbstractDataProvider aDataProvider )
	{
		iDataProvider = aDataProvider;
		// A null provider is stored, but the existing choices are left untouched.
		if( iDataProvider != null ) {
			iChoicesModel = iDataProvider.getChoices( true );
			iChoicesLoc = iDataProvider.getLocalizedChoices( true );
			// Without localized strings, display texts are derived from the values, with the
			// any-null marker shown as an empty string. For example, the values [any-null, 5] give
			// ["", "5"].
			if( iChoicesLoc == null ) {
				iChoicesLoc = new String[ iChoicesModel.size() ];
				for( int i=0; i<iChoicesModel.size(); i++ ) {
					Object choice = iChoicesModel.get( i );
					iChoicesLoc[ i ] = BG_TAnyNull.sInstance.equals( choice ) ? "" : String.valueOf( choice );
				}
			}

			updateComboChoices();
		}
	}
	
	/**
	 * Shows the loading state right away. The worker then loads the provider off the event thread
	 * and installs it in done().
	 */
	public void setDataProviderAsync( TAbstractDataProvider aDataProvider, TGF_IDataProviderObserver aObserver )
	{
		setLoading( true );
		(new DataProviderWorker( aDataProvider, aObserver )).execute();
	}
	
	public TAbstractDataProvider getDataProvider()
	{
		return iDataProvider;
	}

	// Reloads the choices from the data provider and updates the combo.
	public void updateChoices()
	{
		// Works like setDataProvider, except that it passes false instead of true to the provider
		// and does nothing when no provider is set.
		if( iDataProvider != null ) {
			iChoicesModel = iDataProvider.getChoices( false );
			iChoicesLoc = iDataProvider.getLocalizedChoices( false );
			if( iChoicesLoc == null ) {
				iChoicesLoc = new String[ iChoicesModel.size() ];
				for( int i=0; i<iChoicesModel.size(); i++ ) {
					Object choice = iChoicesModel.get( i );
					iChoicesLoc[ i ] = BG_TAnyNull.sInstance.equals( choice ) ? "" : String.valueOf( choice );
				}
			}

			updateComboChoices();
		}
	}

	public Insets getInsetableMarginInsets()
	{
		return iCombo.getInsetableMarginInsets();
	}
	
	public int getBaseline( int width, int height )
	{
		// A non-negative combo baseline is shifted down by this panel's top inset. A negative
		// value means the combo has no baseline, so the panel's default is used instead.
		int baseline = iCombo.getBaseline( width, height );
		
		if( baseline >= 0 ) {
			return baseline + getInsets().top;
		}
		
		return super.getBaseline( width, height );
	}
	
	/**
	 * Non-editable mode works on copies. After the plain choices it appends a separator, but only
	 * if there were choices. If the current option value contains templates, it then adds that
	 * value, a separator and the action entry; otherwise only the action entry. Display texts are
	 * null at separator positions. For example, values [a,b] with the plain option value "x"
	 * become [a, b, sep, action] with display [A, B, null, select text]. The action entry is
	 * therefore always last, which ActionHandler relies on.
	 */
	private void updateComboChoices()
	{
		Vector iChoices = iChoicesModel;
		String[] iDisplay = iChoicesLoc;
		
		if( !iCombo.isEditable() ) {
			Vector display = new Vector( Arrays.asList( iDisplay ) );
			Vector choices = new Vector( iChoices );
			boolean addSeparator = !choices.isEmpty();
			if( addSeparator ) {
				display.add( null );
				choices.add( TGC_TComboBox.sSeparator );
			}
			// first get the existing value to check if it is a smartname
			String tName = (String)this.iModel.getOption( iOptionName );
			if( tName != null && SmartName.ContainsTemplates( tName ) ) {
				display.add( tName );
				display.add( null );
				display.add( Loc.translate( "tgc.men.selectsmartname" ) );
				choices.add( tName );
				choices.add( TGC_TComboBox.sSeparator );
				choices.add( TGC_TComboBox.sAction );
			} else {
				display.add( Loc.translate( "tgc.men.selectsmartname" ) );
				choices.add( TGC_TComboBox.sAction );
			}
			String[] displayArray = new String[ display.size() ];
			display.toArray( displayArray );
			iCombo.SetChoices( choices, displayArray );
		} else {
			// Editable mode passes the arrays through unchanged.
			iCombo.SetChoices( iChoices, iDisplay );
		}
	}

	/**
	 * An RPC provider yields an RPC type built from its server, method and parameters, with a
	 * list-of-lists result when the provider is localized. Editable mode yields smart text.
	 * Otherwise the result is a popup type built from the choices.
	 */
	private AT_ITypeInfo getTypeInfo()
	{
		TAbstractDataProvider provider = getDataProvider();
		if( provider != null && provider.isRPC() ) {
			AT_TRPCType type = new AT_TRPCType( provider.getRPCServer(), provider.getRPCMethod() );
			Hashtable parameters = provider.getRPCParameters();
			if( parameters != null ) {
				type.setParameters( parameters );
			}
			type.setSmart( true );
			type.setResultType( provider.isLocalized() ? AT_TRPCType.TResultType.ListOfListOfStrings : AT_TRPCType.TResultType.ListOfStrings );
			type.setAddNone( provider.isAddNone() );
			return type;
		}
		if( isEditable() ) {
			return new AT_TSimpleType( AT_TSimpleType.Type.SmartText );
		}
		// popup type with the choices, without separators and the action item
		Vector display = new Vector();
		Vector choices = new Vector();
		for( int i=0; i<iChoicesModel.size(); i++ ) {
			Object choice = iChoicesModel.get( i );
			// Separator and action markers are skipped in both vectors together, so values and
			// display texts stay index-aligned.
			if( !TGC_TComboBox.sSeparator.equals( choice ) && !TGC_TComboBox.sAction.equals( choice ) ) {
				choices.add( choice );
				display.add( iChoicesLoc[ i ] );
			}
		}
		AT_TPopupType type = new AT_TPopupType( (String[])display.toArray( new String[0] ), choices );
		type.setSmart( true );
		return type;
	}

	/**
	 * Installs the smart-name editor and makes the combo editable. The panel uses a single grid
	 * cell, with the combo anchored west, filling horizontally and taking all extra width.
	 */
	private void build()
	{
		iEditor = new TCellEditor( iSNModel );
		iCombo.setEditable( true );
		iCombo.setEditor( iEditor );
		iCombo.setLoc2Mod( true );

		setLayout( new GridBagLayout() );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		add( iCombo, gbc );
	}
	
	/**
	 * getChoices is the only required method. The defaults mean no localized texts, no RPC,
	 * restricted values added to public parameters, and no "none" entry.
	 */
	public static abstract class TAbstractDataProvider
	{
		public abstract Vector<?> getChoices( boolean aFullySynchronize );
		
		//
		// Redefine the refresh method to refresh the contents of
		// the provider (for example when it is a dynamic set of files).
		//
		public void refresh() {
		}
		
		//
		// Redefine these method to provide localization info
		//
		public String[] getLocalizedChoices( boolean aFullySynchronize ) {
			return null;
		}

		//
		// true indicates that the data shall be displayed with the localized data
		//
		public boolean isLocalized() {
			return false;		
		}
		
		//
		// Redefine these methods to provide rpc info
		//
		public boolean isRPC() {
			return false;
		}
		
		public String getRPCServer() {
			return null;
		}
		
		public String getRPCMethod() {
			return null;
		}
		
		public Hashtable<String, Object> getRPCParameters() {
			return null;
		}
		
		public boolean isAddRestrictedValues() {
			return true;
		}
		
		public boolean isAddNone() {
			return false;
		}
		
	}
	
	/**
	 * Loads the provider in the background. It keeps its own iDataProvider, which hides the outer
	 * field, and done() passes it to setDataProvider.
	 */
	private class DataProviderWorker extends javax.swing.SwingWorker<Void, Void> 
 	{
 		private TAbstractDataProvider iDataProvider;
 		private TGF_IDataProviderObserver iObserver;
 		
 		public DataProviderWorker( TAbstractDataProvider aDataProvider, TGF_IDataProviderObserver aObserver ) {
 			iDataProvider = aDataProvider;
 			iObserver = aObserver;
 		}
 		
		protected Void doInBackground() 
			throws Exception
		{
			long start = System.currentTimeMillis();

			// The results are not kept here. done() queries the provider again on the event thread
			// through setDataProvider.
			if( iDataProvider != null ) {
				iDataProvider.getChoices( true );
				iDataProvider.getLocalizedChoices( true );
			}
			// The loading state stays visible for at least 500 ms. A fetch that takes 120 ms
			// sleeps a further 380 ms, and one that takes 700 ms does not sleep. A null provider
			// simply waits the full 500 ms.
			long elapsedTime = System.currentTimeMillis() - start;
			int minWaitTime = 500;
			if( elapsedTime < minWaitTime ) {
				Thread.sleep( minWaitTime - elapsedTime );
			}
			return null;
		}
		
		protected void done() 
		{
			// If BGFree ran while loading, the result is dropped.
			if( iCombo == null ) {
				return;
			}
			// Runs on the event thread: clear loading, install the provider, refresh, then notify
			// the observer last so it sees the updated choices.
			setLoading( false );

			setDataProvider( iDataProvider );
	         update();
	         
	         if( iObserver != null ) {
	        	 iObserver.dataUpdate( iDataProvider );
	         }
		}
 	};
	
	/**
	 * The smart-name text field acts as the combo editor. The combo receives its scroll pane as
	 * the editor component and reads the model string as the item.
	 */
	private class TCellEditor extends SN_TTextField implements ComboBoxEditor
	{
		private BG_TTextPaneScrollPane iScroll;
		private BG_TFileInfo[] iInputs;

		private DocumentHandler iDocumentHandler = new DocumentHandler();

		public TCellEditor( SN_TModel aSNModel )
		{
			super( aSNModel, true );
			
			iScroll = GetScrollPane();
			InputMap inputMap = iScroll.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			// The up and down keys, including the keypad ones, are mapped to "nop" in both the
			// scroll pane's ancestor map and the field's own map. This replaces any earlier
			// binding for those keys in these maps.
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "nop" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_KP_DOWN, 0 ), "nop" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "nop" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_KP_UP, 0 ), "nop" );
			
			inputMap = getInputMap(); 
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "nop" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_KP_DOWN, 0 ), "nop" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "nop" );
			inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_KP_UP, 0 ), "nop" );
			
			if( !BG_TSystem.MAC_OS_X ) {
				Insets margin = (Insets)UIManager.get( "TextField.margin" );
				// The bottom margin is reduced by 2 on platforms other than macOS. For example, a
				// margin of (2,2,2,2) becomes (2,2,0,2).
				Insets padding = new Insets( margin.top, margin.left, margin.bottom - 2, margin.right );
				setBorder( new EmptyBorder( padding ) ); //Must keep padding narrow for combo
			}
			
			// The combo enables or disables the scroll pane, so the new state is copied onto the
			// text field itself.
			iScroll.addPropertyChangeListener( "enabled", new PropertyChangeListener() {
				public void propertyChange( PropertyChangeEvent aEvent ) {
					if( "enabled".equals( aEvent.getPropertyName() ) && aEvent.getNewValue() instanceof Boolean ) {
						setEnabled( (Boolean) aEvent.getNewValue() );
					}
				}
			});
		}
		
		public Component getEditorComponent()
		{
			return iScroll;
		}
		
		public Object getItem() 
		{
			// The model string is returned, not the displayed text.
			return getModelString();
		}
		
		public void setItem( Object aItem ) 
		{
			String sItem = null;
			// Values are converted to display text by the combo. After BGFree, when iCombo is
			// null, a plain string is used instead, with null and the any-null marker both shown
			// as "".
			if( iCombo != null ) {
				sItem = iCombo.Mod2Loc( aItem );
			} else {
				if( aItem != null ) {
					sItem = BG_TAnyNull.sInstance.equals( aItem ) ? "" : aItem.toString();
				} else {
					sItem = "";
				}
			}
			setText( sItem );	
			
			// Move the scrollbar back to the first part of the string...
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					iScroll.getViewport().setViewPosition( new java.awt.Point( 0, 0 ) );
				}
			});			
		}
		
		public void selectAll()
		{
			// Placing the caret at 0 and then moving it to the document length selects all the
			// text and leaves the caret at the end.
			setCaretPosition ( 0 );
			moveCaretPosition ( getDocument().getLength() );
		}
		
		/**
		 * Because listeners are never registered, pressing Enter in this editor fires no combo
		 * action events.
		 */
		public void addActionListener( ActionListener l )
		{
			// action listeners are ignored
		}
		
		public void removeActionListener( ActionListener l )
		{
		}

		public void setInputs( BG_TFileInfo[] aInputs )
		{
			// The inputs are kept for a later installXPathEditor and also passed to any XPath
			// editor already registered.
			iInputs = aInputs;

			List<BG_ITextComponentEditor> allEditors = getTextComponentEditors();
			for( BG_ITextComponentEditor xEditor : allEditors ) {
				if( xEditor instanceof TGC_TAbstractXPathEditor ) {
					((TGC_TAbstractXPathEditor)xEditor).setInputs( aInputs );
				}
			}
		}

		@Override
		public void setSupportedSchemes( String[] aValues )
		{
			List<BG_ITextComponentEditor> allEditors = getTextComponentEditors();
			for( BG_ITextComponentEditor xEditor : allEditors ) {
				if( xEditor instanceof TGC_TAbstractXPathEditor ) {
					// An XPath editor only ever receives the "xpath:" scheme, and only when that
					// scheme is listed; otherwise it receives null.
					if( aValues != null && Arrays.asList( aValues ).contains( "xpath:" ) ) {
						((TGC_TAbstractXPathEditor)xEditor).setSupportedSchemes( new String[]{ "xpath:" } );
					} else {
						((TGC_TAbstractXPathEditor)xEditor).setSupportedSchemes( null );
					}
				}
			}

			// The listener is removed first so it is never added twice. It is added back only when
			// at least one scheme is given.
			getDocument().removeDocumentListener( iDocumentHandler );
			if( aValues != null && aValues.length > 0 ) {
				getDocument().addDocumentListener( iDocumentHandler );
			}

			super.setSupportedSchemes( aValues );
			updateEditButtons();
		}

		/**
		 * Casts the field's current text component editor, which must be a
		 * TGC_TAbstractXPathEditor.
		 */
		public TGC_TAbstractXPathEditor getXPathEditor()
		{
			return ((TGC_TAbstractXPathEditor)getTextComponentEditor());
		}

		public void installXPathEditor()
		{
			// Each call builds a new editor under the key "xpath". It takes the stored inputs and
			// gets the "xpath:" scheme only if the field currently supports it.
			XPathEditor xPathEditor = new XPathEditor();
			xPathEditor.setInputs( iInputs );
			String[] schemes = getSupportedSchemes();
			if( schemes != null && Arrays.asList( schemes ).contains( "xpath:" ) ) {
				xPathEditor.setSupportedSchemes( new String[]{ "xpath:" } );
			}
			setTextComponentEditor( "xpath", xPathEditor );
			getEditButton( "xpath" ).setVisible( true );
			updateEditButtons();
		}

		public void uninstallXPathEditor()
		{
			// Only an editor installed by installXPathEditor is removed. A foreign editor under
			// the same key is left in place.
			if( getTextComponentEditor( "xpath" ) instanceof XPathEditor ) {
				getEditButton( "xpath" ).setVisible( false );
				setTextComponentEditor( "xpath", null );
			}
		}

		/**
		 * Finds the first supported scheme that the text starts with and relabels the xpath
		 * button. With no schemes at all, the label is EDIT. If no scheme matches, the label is
		 * XPATH and the button is shown. If "xpath:" matches, the label is EDIT and the button is
		 * shown. A match on any other scheme leaves the button as it is. For example, with
		 * ["xpath:","file:"], the text "xpath:/a" gives EDIT, "abc" gives XPATH, and "file:x"
		 * changes nothing.
		 */
		private void updateEditButtons()
		{
			// first get the text
			try {
				String text = getDocument().getText( 0, getDocument().getLength() );

				// then check against the supported schemes
				String scheme = null;
				String[] schemes = getSupportedSchemes();
				if( schemes != null ) {	
					for( String check : schemes ) {
						if( text.startsWith( check ) ) {
							scheme = check;
							break;
						}
					}
				}
				
				// now do we have to display something?
				if( schemes == null ) {
					// no scheme support - display new name
					if( getTextComponentEditor( "xpath" ) != null ) {
						getEditButton( "xpath" ).setText( Loc.translate( "applications.caption.EDIT" ) );
					}
				} else {
					if( scheme == null ) {
						if( getTextComponentEditor( "xpath" ) != null ) {
							getEditButton( "xpath" ).setText( Loc.translate( "applications.caption.XPATH" ) );
							getEditButton( "xpath" ).setVisible( true );
						}
					} else if( "xpath:".equals( scheme ) ) {
						if( getTextComponentEditor( "xpath" ) != null ) {
							getEditButton( "xpath" ).setText( Loc.translate( "applications.caption.EDIT" ) );
							getEditButton( "xpath" ).setVisible( true );
						}
					}
				}
			} catch( BadLocationException e ) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Every document edit relabels the edit buttons. This listener is attached only while
		 * schemes are set.
		 */
		private class DocumentHandler implements DocumentListener
		{
			public void insertUpdate( DocumentEvent aEvent )
			{
				updateEditButtons();
			}
			
			public void removeUpdate( DocumentEvent aEvent )
			{
				updateEditButtons();
			}
			
			public void changedUpdate( DocumentEvent aEvent )
			{
				updateEditButtons();
			}
		}

		/**
		 * Bound to the outer option and smart-name model. Its update refreshes the whole smart
		 * combo.
		 */
		private class XPathEditor extends TGC_TAbstractXPathEditor
		{
			public XPathEditor()
			{
				super( TGC_TSmartCombo.this.iModel, TGC_TSmartCombo.this.iOptionName, TGC_TSmartCombo.this.iSNModel );
			}

			@Override
			protected void update()
			{
				TGC_TSmartCombo.this.update();
			}
		}
	}

	/**
	 * A formatted field that applies the unit format and serves as the combo editor when units are
	 * set. Its border uses the full text-field margin.
	 */
	private class TUnitCellEditor extends SN_TFormattedTextField implements ComboBoxEditor 
	{
		private JScrollPane iScroll;

		public TUnitCellEditor( SN_TModel aSNModel, SN_TUnitFormat aFormat )
		{
			super( aSNModel, true, aFormat );
			iScroll = GetScrollPane();
			if( !BG_TSystem.MAC_OS_X ) {
				setBorder( new EmptyBorder( (Insets)UIManager.get( "TextField.margin" ) ) );
			}
			
			iScroll.addPropertyChangeListener( "enabled", new PropertyChangeListener() {
				public void propertyChange( PropertyChangeEvent aEvent ) {
					if( "enabled".equals( aEvent.getPropertyName() ) && aEvent.getNewValue() instanceof Boolean ) {
						setEnabled( (Boolean) aEvent.getNewValue() );
					}
				}
			});
		}

		public Component getEditorComponent()
		{
			return iScroll;
		}

		public Object getItem() 
		{
			// The pending text is committed first, so the value returned includes what was just
			// typed.
			commitEdit();
			return getValue();
		}
		
		public void setItem( Object aItem ) 
		{
			String sItem = null;
			// Same display conversion as TCellEditor, but after BGFree only null maps to "". The
			// any-null marker is not treated specially here.
			if( iCombo != null ) {
				sItem = iCombo.Mod2Loc( aItem );
			} else {
				sItem = ( aItem != null ? aItem.toString() : "" );
			}
			setValue( sItem );

			// Move the scrollbar back to the first part of the string...
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					iScroll.getViewport().setViewPosition( new java.awt.Point( 0, 0 ) );
				}
			});
			}
		
		/**
		 * Left empty, so a select-all request from the combo leaves the text selection as it is.
		 */
		public void selectAll() 
		{
		}

		public void addActionListener( ActionListener l )
		{
			// action listeners are ignored
		}

		public void removeActionListener( ActionListener l )
		{
		}
	}

	/**
	 * Passes unit-formatted values to the wrapped default renderer. Null values are passed through
	 * unformatted.
	 */
	private class TUnitCellRenderer implements ListCellRenderer
	{
		private ListCellRenderer iDelegate;
		private SN_TUnitFormat iUnitFormat;

		public TUnitCellRenderer( ListCellRenderer aDelegate, SN_TUnitFormat aUnitFormat )
		{
			iDelegate = aDelegate;
			iUnitFormat = aUnitFormat;
		}

		public Component getListCellRendererComponent( JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus ) 
		{
			Object value = aValue;
			if( iUnitFormat != null && value != null ) {
				value = iUnitFormat.format( value );
			}
			
			return iDelegate.getListCellRendererComponent( aList, value, aIndex, aIsSelected, aCellHasFocus );
		}
	}

	/**
	 * Rebuilt on every show, so the entries always match the current option value and the handlers
	 * that are set.
	 */
	private class ComponentPopupMenu extends JPopupMenu
	{
		public ComponentPopupMenu()
		{
		}

		public void show( Component aInvoker, int aX, int aY )
		{
			removeAll();

			// Smart-name editing comes first, and only when a smart-name editor exists and the
			// current value is a smart name.
			if( iSNEditor != null && TGFS_TEditSmartNameAction.isSmartNameValue( iModel, getOptionName() ) ) {
				Window ancestorWindow = SwingUtilities.getWindowAncestor( TGC_TSmartCombo.this );
				add( new TGFS_TEditSmartNameAction( ancestorWindow, iModel, getOptionName(), iSNModel, iSNEditor ) );
				addSeparator();
			}

			add( new TGFS_TCopyParameterValueAction( iModel, getOptionName() ) );
			// Upload is offered whenever a transfer handler is set, but download only when the
			// value is not a smart name.
			if( iFileTransferHandler != null ) {
				addSeparator();
				if( !TGFS_TEditSmartNameAction.isSmartNameValue( iModel, getOptionName() ) ) {
					add( new JMenuItem( new DownloadFileAction() ) );
				}
				add( new JMenuItem( new UploadFileAction() ) );
			}
			// Open and open-with need a file editor and a value that is not a smart name.
			if( iFileEditor != null && !TGFS_TEditSmartNameAction.isSmartNameValue( iModel, getOptionName() ) ) {
				addSeparator();
				FileSelector fileSelector = new FileSelector();
				add( new JMenuItem( new OpenFileAction( fileSelector ) ) );
				add( BG_TOpenWithMenu.GetOpenWithMenu( fileSelector ) );
			}

			super.show( aInvoker, aX, aY );
		}
	}

	/**
	 * Lets the user pick a local file through a modal load dialog and uploads it to the handler's
	 * destination folder. On success it reloads the provider's choices.
	 */
	private class UploadFileAction extends AbstractAction
	{
		public UploadFileAction() {
			putValue( NAME, Loc.translate( "tgc.menuitem.upload" ) );
		}
		
		public void actionPerformed( ActionEvent aEvent ) {
			// get parent window
			Window ancestorWindow = SwingUtilities.getWindowAncestor( TGC_TSmartCombo.this );

			// first select the file 
			File folder = BGUtilities.getDownloadsFolder();

			StringBuilder filterExtensions = null;
			// Builds a pattern such as "*.pdf;*.txt" from the extensions [pdf, txt]. The pattern
			// is passed as the initial file name, and only on Windows.
			if( BG_TSystem.WINDOWS ) { // apply extension filter only on Windows
				List<String> extensions = iFileTransferHandler.getAllowedExtensions();
				if( extensions != null && ! extensions.isEmpty() ) {
					filterExtensions = new StringBuilder();
					for( String extension : extensions ) {
						if( filterExtensions.length() > 0 ) {
							filterExtensions.append( ";" );
						}
						filterExtensions.append( "*" ).append( "." ).append( extension );
					}
				}
			}

			FileDialog dialog = null;

			// The ancestor window must be a Dialog, or else it is cast to Frame.
			if( ancestorWindow instanceof Dialog ) {
				dialog = new FileDialog( ( Dialog ) ancestorWindow, Loc.translate( "applications.upload.title" ), FileDialog.LOAD );
			} else {
				dialog = new FileDialog( ( Frame ) ancestorWindow, Loc.translate( "applications.upload.title" ), FileDialog.LOAD );
			}
			dialog.setDirectory( folder.getAbsolutePath() );

			dialog.setFilenameFilter( ( dir, name ) -> iFileTransferHandler.accept( dir, name ) );
			if( filterExtensions != null ) {
				dialog.setFile( filterExtensions.toString() );
			}
			
			dialog.setModal(true);
			dialog.setVisible( true );

			String name = dialog.getFile();
			// A null file name means the dialog was cancelled.
			if( name == null ) {
				return;
			}
			String dir  = dialog.getDirectory() ;

			// The chosen file is checked against the handler again after the dialog closes. A
			// rejected file is logged and not uploaded.
			if( !iFileTransferHandler.accept( new File( dir ), name ) ) {
				System.out.println( "The file to upload " + new File( dir, name) + " is not accepted by the transfer handler." );
				return;
			}

			File fileToUpload = new File( dir, name );
			BG_TFileUploader uploader = new BG_TFileUploader( ancestorWindow, Finder.getHost() );
			uploader.setDestinationFolder( iFileTransferHandler.getDestinationFolder() );
			File[] newFile = uploader.uploadFiles( new File[]{ fileToUpload } );
			// The new file becomes selectable only when the upload returns a result and a provider
			// exists. The provider is refreshed, the choices are reloaded, and the combo is
			// updated, in that order.
			if( newFile != null && iDataProvider != null ) {
				iDataProvider.refresh();

				updateChoices();
				update();
			}
		}
	}

	private class DownloadFileAction extends AbstractAction
	{
		public DownloadFileAction() {
			putValue( NAME, Loc.translate( "applications.fileselector.popup.SaveToDownloadsFolder" ) );
		}

		/**
		 * Only a String option value is downloaded. The handler maps it to a URL, and the file is
		 * fetched asynchronously into the downloads folder.
		 */
		public void actionPerformed( ActionEvent aEvent ) {
			Object fileToDown = iModel.getOption( iOptionName );
			if( fileToDown instanceof String ) {
				BG_TURL downloadURL = iFileTransferHandler.getFile( (String)fileToDown );

				File destinationFolder = BGUtilities.getDownloadsFolder();
				Window ancestorWindow = SwingUtilities.getWindowAncestor( TGC_TSmartCombo.this );
				BG_TFileDownloader downloader = new BG_TFileDownloader( ancestorWindow, Finder.getHost() );
				downloader.setDestinationFolder( destinationFolder );
				try {
					downloader.downloadFileAsync( downloadURL );
				} catch( Exception e ) {
					e.printStackTrace();
					String file = downloadURL.FileName();
					Msg.err( TGC_TSmartCombo.this, Loc.translate( "tgc.message.failedtodownloadfile", file ), e.getLocalizedMessage() );
				}
			}
		}
	}

	private static class OpenFileAction extends AbstractAction
	{
		private BG_TOpenWithMenu.BG_IFileSelector iFileSelector;

		public OpenFileAction( BG_TOpenWithMenu.BG_IFileSelector aFileSelector ) {
			putValue( NAME, Loc.translate( "applications.caption.OPEN" ) );
			iFileSelector = aFileSelector;
		}

		public void actionPerformed( ActionEvent aEvent ) {
			BG_TURL[] urls = iFileSelector.GetFiles();
			// Opens a file only when the selector yields exactly one URL. Failures are printed and
			// otherwise ignored.
			if( urls != null && urls.length == 1 ) {
				try {
					BGUtilities.OpenURL( urls[ 0 ], Finder.getFileServer() );
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}

	private class FileSelector implements BG_TOpenWithMenu.BG_IFileSelector
	{
		/**
		 * Resolves a String option value to one URL through the file editor. For any other value
		 * it returns null, so OpenFileAction does nothing.
		 */
		public BG_TURL[] GetFiles()
		{
			Object file = iModel.getOption( iOptionName );
			if( file instanceof String ) {
				BG_TURL url = iFileEditor.getFile( (String)file );
				return new BG_TURL[]{ url };
			}
			return null;
		}
	}

	private class ShowTemplateDialogAction extends AbstractAction
	{
		public void actionPerformed( ActionEvent aEvent )
		{
			showTemplateDialog();
		}
	}

	/**
	 * Closes the combo popup first, then shows a modal dialog centred on the screen. If the user
	 * cancels, the dialog returns no smart name and nothing changes.
	 */
	private void showTemplateDialog()
	{
		iCombo.setPopupVisible( false );
		Window ancestorWindow = SwingUtilities.getWindowAncestor( TGC_TSmartCombo.this );
		SN_TDlg dlg = new SN_TDlg( ancestorWindow, true, iSNModel );

		dlg.pack();
		dlg.setLocationRelativeTo( null );
		dlg.setTitle( Loc.translate( "tgc.title.selectsmartname" ) );
		dlg.getYesButton().setText( Loc.translate( "applications.caption.SELECT" ) );
		dlg.setVisible(true);
		SmartName tName = dlg.getSmartName();
		if( tName != null ) {
			// The choice list is rebuilt with the chosen name in the same layout as
			// updateComboChoices. For example, [a] becomes [a, sep, name, sep, action].
			Vector choices = new Vector( iChoicesModel );
			Vector disp = new Vector( Arrays.asList( iChoicesLoc ) );
			boolean addSeparator = !choices.isEmpty();
			if( addSeparator ) { 
				choices.add( TGC_TComboBox.sSeparator );
				disp.add( null );
			}
			choices.add( tName.getModelString() );
			choices.add( TGC_TComboBox.sSeparator );
			choices.add( TGC_TComboBox.sAction );
			disp.add( tName.getModelString() );
			disp.add( null );
			disp.add( Loc.translate( "tgc.men.selectsmartname" ) );
			String[] sDisp = new String[ disp.size() ];
			disp.toArray( sDisp );
			iCombo.SetChoices( choices, sDisp );
			// The choices are set before the option, so the combo's list already holds the new
			// value when it updates.
			iModel.setOption( getOptionName(), tName.getModelString() );
			iCombo.update();
		}
	}

	private class ActionHandler implements ActionListener
	{
		public void actionPerformed( ActionEvent aEvent )
		{
			if( isEditable() ) {
				// no action when in edit mode
				return;
			}
			
			// show smartname dialog whenever the last item is selected
			if( (iCombo.getSelectedIndex() == iCombo.getModel().getSize() - 1) && iCombo.getModel().getSize() > 0 ) {
				iCombo.update();
				showTemplateDialog();
			}
		}
	}
	
	/**
	 * Publishes the smart combo's option as a public parameter. It casts its component back to
	 * TGC_TSmartCombo to read the option name, type info and models.
	 */
	protected static class Publishable extends TGFS_TAbstractPublishable
	{

		public Publishable( TGC_TSmartCombo aDelegate )
		{
			super( aDelegate );
		}

		public String getOptionName()
		{
			return ((TGC_TSmartCombo)getComponent()).getOptionName();
		}
		
		protected AT_ITypeInfo createTypeInfo()
		{
			return ((TGC_TSmartCombo)getComponent()).getTypeInfo();
		}
		
		public AT_TPublicParameter createPublicParameter()
		{
			TGC_TSmartCombo combo = (TGC_TSmartCombo)getComponent();
			TAbstractDataProvider provider = combo.getDataProvider();
			
			// Restricted values are added only in editable mode, and only with no provider or a
			// non-RPC provider that allows them. For example, an editable combo with an RPC
			// provider gets none.
			return createPublicParameter( combo.isEditable() && ( provider == null || ( !provider.isRPC() && provider.isAddRestrictedValues() ) ) );
		}

		protected AT_TPublicParameter createPublicParameter( boolean aAddRestricted )
		{
			TGC_TSmartCombo combo = (TGC_TSmartCombo)getComponent();

			AT_TPublicParameter param = super.createPublicParameter();
			if( aAddRestricted ) {
				combo.iCombo.addRestrictedValues( param );
			}

			return param;
		}
		
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TSmartCombo smartCombo = (TGC_TSmartCombo)getComponent();
			// Returns null when the combo has no options model.
			return smartCombo.getOptionsModel() == null ? null :  smartCombo.getOptionsModel().getPublicParametersModel();
		}
		
		/**
		 * The current value is copied into a fresh simple model. The editor component then works
		 * on that copy, and the source model changes only when Editor.update writes back.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_TSmartCombo source = (TGC_TSmartCombo)getComponent();
			TGF_IOptions model = new TGF_TSimpleOptionsModel();
			model.setOption( getOptionName(), source.getOptionsModel().getOption( getOptionName() ) ); 

			TGC_TSmartCombo component = source.createEditorComponent( model, source );
			component.update();
			return new Editor( component );
		}
	}
	
	protected TGC_TSmartCombo  createEditorComponent( TGF_IOptions aOptionModel, TGC_TSmartCombo aSource )
	{
		// The class check is exact, so every subclass must override this method. The copy shares
		// the choice arrays and template of the source but has no data provider.
		if( !getClass().equals( TGC_TSmartCombo.class ) ) {
			throw new RuntimeException( "Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName() );
		}
		TGC_TSmartCombo component = new TGC_TSmartCombo( aOptionModel, aSource.getOptionName(), aSource.iChoicesModel, aSource.iChoicesLoc, aSource.iTemplate );
		component.setEditable( aSource.isEditable() );
		return component;
	}

	/**
	 * launch commits any pending text and then reads the option from the editor component's model.
	 * update writes the value into that model and refreshes the component.
	 */
	private static class Editor extends TGFS_TAbstractPublishableEditor
	{
		
		public Editor( TGC_TSmartCombo aComponent )
		{
			super( aComponent );
		}
		
		protected Object launch()
		{
			TGC_TSmartCombo combo = (TGC_TSmartCombo)getEditorComponent();
			combo.commitEdit();
			return combo.getOptionsModel().getOption( combo.getOptionName() );
		}
		
		protected void update( Object aValue )
		{
			TGC_TSmartCombo combo = (TGC_TSmartCombo)getEditorComponent();
			combo.getOptionsModel().setOption( combo.getOptionName(), aValue );
			combo.update();
		}
		
	};
	
	/**
	* Registers an action on the editor component of the combo, if that is a JComponent.
	*/
	protected void RegisterAction( KeyStroke aKeyStroke, String aInputMapAndActionKey, AbstractAction aAction ) {
		// Uses whichever editor is installed at the time of the call. A binding does not carry
		// over to an editor installed later, for example by setUnitFormat.
		Component iEdit = iCombo.getEditor().getEditorComponent();
		if( iEdit instanceof JComponent ) {
			JComponent jc = (JComponent)iEdit;

			jc.getInputMap( JComponent.WHEN_FOCUSED ).put( aKeyStroke, aInputMapAndActionKey );
			jc.getActionMap().put( aInputMapAndActionKey, aAction );
		}
	}

}
