/*
 * A Swing dialog for creating and editing a smart name. An options model holds the name, scope,
 * type, description, visibility and tags, and a definition panel holds the definition for the
 * chosen type. A listener on the model passes scope and type changes to the panel and re-resolves
 * it. On Save, the model options are merged into the panel's definition, stamped, and then updated
 * or added through the proxy, or passed to a save dialog when the name is blank. The static entry
 * points open the dialog modally (returning the saved name), with an observer, or as a
 * side-by-side pair for comparison.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditorObserver;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNDefinitionPanel.Type;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

// -----------------------------------------------------------------------------
public class PL_TSNEditDialog extends BG_TOptionDialog
{
// -----------------------------------------------------------------------------
	/*
	 * Localization databases used by this dialog.
	 */
	static
	{
		// Runs once at class load, so every later Loc.translate call in this class can find its
		// keys.
		Loc.addDatabase("smartnames");
		Loc.addDatabase("templates");
	}

// -----------------------------------------------------------------------------
	public static PL_TSNName edit (Window owner, PL_TSNName sn, PL_TSNProxy proxy)
	{
		// setVisible blocks until the dialog closes, so getSmartName returns the name stored by
		// yes(), or null after a cancel or an unfinished save.
		PL_TSNEditDialog dialog = new PL_TSNEditDialog(owner, sn, proxy, null);
		dialog.setModal(true);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

		return dialog.getSmartName();
	}
	
// -----------------------------------------------------------------------------
	public static void edit (Window owner, PL_TSNName sn, PL_TSNProxy proxy, PL_ISNEditDialogObserver observer)
	{
		// Returns as soon as the dialog is shown; results reach the caller only through the
		// observer's editingStopped or editingCanceled.
		PL_TSNEditDialog dialog = new PL_TSNEditDialog(owner, sn, proxy, observer);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
// -----------------------------------------------------------------------------
	public static void compare(Window parent, PL_TSNName sn, PL_TSNName externalSn, PL_TSNProxy proxy, PL_ISNEditDialogObserver observer)
	{
		// Both dialogs are centred and then pushed apart horizontally. Both report the same editor
		// events to the single observer.
		PL_TSNEditDialog dialog1 = new PL_TSNEditDialog(parent, sn, proxy, observer);
		
		dialog1.setLocationRelativeTo(null);
		
		int pos = 10;
		// getPreferredSize is fixed at 600 wide, so offset is 10 + 300 = 310: the first dialog
		// moves 310 px left and the second 310 px right.
		int offset = pos+dialog1.getPreferredSize().width/2;
		
		dialog1.setLocation( dialog1.getLocation().x - offset, dialog1.getLocation().y);

		PL_TSNEditDialog dialog2 = new PL_TSNEditDialog(parent, externalSn, proxy, observer);

		dialog2.setLocationRelativeTo(null);
		// The imported copy cannot be saved from its own dialog; only its Cancel stays active.
		dialog2.getYesButton().setEnabled(false);
		dialog2.setTitle( Loc.translate("smartnames.title.IMPORTED_SMARTNAME", dialog2.getTitle()) );		
		
		dialog2.setLocation( dialog2.getLocation().x + offset, dialog2.getLocation().y);

		// The imported dialog is made visible before the local one.
		dialog2.setVisible(true);
		dialog1.setVisible(true);
	}
	
// -----------------------------------------------------------------------------
	@Override
	public Dimension getPreferredSize()
	{
		// The fixed 600x700 size sets the packed size in initialize, the minimum size derived from
		// it, and the spacing in compare.
		return new Dimension(600,700);
	}

// -----------------------------------------------------------------------------
	@Override
	public void yes ()
	{
		// Commits the window's pending edits before getDefinition reads the model and panel.
		BG_TSwingUtilities.commitWindow(this);
		
		Map<String, Object> definition = getDefinition();

		// ModificationDate and LastSavedDate come from separate Date objects, so they can differ
		// by a few milliseconds.
		definition.put("ModificationDate", new Date());			// save modification date
		definition.put("ModifiedBy", UserInfo.Who().toString2());
		definition.put("LastSavedDate", new Date());
		
		// UserInfo comes from the model option copied into the map by getDefinition. Its encoded
		// form is both the lookup key and the stored name.
		String userInfo = (String) definition.get("UserInfo");
		String encoded = PL_TSNStringUtils.encode(userInfo);
		
		PL_TSNName sn = new PL_TSNName(getScope(), false, encoded, definition);
		
		// A non-blank name is saved directly. A null, empty or whitespace-only name falls through
		// to the save dialog instead.
		if (userInfo != null && userInfo.trim().length()>0)
		{
			try
			{
				// An existing entry under the same encoded name is updated, keeping its CloudSync
				// value; otherwise the name is added as new.
				PL_TSNName storedSn = iProxy.getSmartName(encoded);
				
				if (storedSn != null)
				{
					/*
					 * Read the CloudSync property from the stored smartname and set this value for the edited smartname. 
					 */
					Date lastSyncTime = null;
					// A missing or non-Date CloudSync value, or any error while reading it, is
					// swallowed, and the edited name is saved without that key.
					try
					{
						lastSyncTime = (Date) storedSn.getDefinition().get("CloudSync");
					}
					catch(Exception ex)
					{;}
					
					if (lastSyncTime != null)
						sn.updateDefinition("CloudSync", lastSyncTime);
					
					iProxy.updateSmartName(storedSn, sn);
				}
				else
					iProxy.addSmartName(sn);
			}
			catch (BG_EUARException e)
			{
				// On a proxy error the message is shown and the dialog stays open: iSmartName is
				// unchanged and the observer is not called.
				BG_EUARException.Msg(this,e);
				return;
			}
		}
		else
		{
			// The save dialog returns null when the user does not complete it. The edit dialog
			// then stays open.
			sn = PL_TSNSaveDialog.save(this, sn, iProxy);
			
			if (sn==null)
				return;
		}
		
		// iSmartName is assigned only here, after a successful save, and this is what the modal
		// edit returns. The observer hears of it before super.yes closes the window.
		iSmartName = sn;
		iUserName = userInfo;
		
		if (iObserver!=null)
			iObserver.editingStopped(iSmartName);
		
		super.yes();
	}

// -----------------------------------------------------------------------------
	@Override
	public void cancel()
	{
		// iSmartName is left untouched, so a modal edit cancelled even after a Save As still
		// returns null.
		if (iObserver!=null)
			iObserver.editingCanceled();
		
		super.cancel();
	}

// -----------------------------------------------------------------------------
	private PL_TSNName getSmartName ()
	{
		return iSmartName;
	}
	
// -----------------------------------------------------------------------------
	private PL_TSNEditDialog (Window owner, PL_TSNName name, PL_TSNProxy proxy, PL_ISNEditDialogObserver observer)
	{
		// A placeholder title; setSmartName replaces it with the name when there is one.
		super(owner, Loc.translate("p.name.UNTITLED"));
		
		initialize(name, proxy, observer);
	}

// -----------------------------------------------------------------------------
	private void initialize (PL_TSNName name, PL_TSNProxy proxy, PL_ISNEditDialogObserver observer)
	{
		// The order matters. The model must exist before build binds the combo boxes to it. build
		// creates iEditor, which setSmartName then fills. The template is fetched only after the
		// scope option reflects the edited name. The change listener is attached last, so the
		// setOption calls during loading do not trigger it.
		iModel = new OptionsModel();
		iProxy = proxy;
		iObserver = observer;
		
		build(name);
		setSmartName(name);
		
		update();
		
		String scope = getScope();
		iTemplate = iProxy.getTemplateForScope(scope);

		iEditor.setSmartNameEditor(new SmartNameEditor());
		iEditor.setTemplate(iTemplate);
		iEditor.resolve();
		iModel.addOptionChangeListener(new OptionChangeHandler());
		
		// The platform menu shortcut plus R (Ctrl+R or Cmd+R) triggers ResolveAction anywhere in
		// the window.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "resolve");
		
		getRootPane().getActionMap().put("resolve", new ResolveAction());
		
		// The packed size becomes the minimum, so the dialog can grow but not shrink below its
		// initial layout.
		pack();
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
	}	
		
// -----------------------------------------------------------------------------
	private String getScope ()
	{
		return (String) iModel.getOption("Scope");
	}

// -----------------------------------------------------------------------------
	private Map<String,Object> getDefinition ()
	{
		// The model options are written into the panel's definition map. Visibility is stored only
		// when it is not "1", and Tags only when non-empty. An absent key therefore means the
		// default, which setSmartName mirrors when loading.
		Map<String,Object> definition = iEditor.getDefinition();
		definition.put("Category", iModel.getOption("Scope"));
		definition.put("UserInfo", iModel.getOption("UserInfo"));
        definition.put("UserDescription", iModel.getOption("UserDescription"));
		
		String visibility = (String)iModel.getOption("Visibility");
		if (!"1".equals(visibility))
			definition.put("Visibility", visibility);

		Vector<String> tags = (Vector<String>) iModel.getOption("Tags");
		
        if (tags!=null && !tags.isEmpty())
        {
            definition.put("Tags", tags);
        }
        
		return definition;
	}
	
// -----------------------------------------------------------------------------
	private void build (PL_TSNName name)
	{
		// Each scope gets its own label key, e.g. "Global" is translated via
		// "smartnames.scope.Global".
		Vector<String> scopes = new Vector<String>(iProxy.getScopes());
		String[] scopeLabels = new String[scopes.size()];
		
		for (int i=0;i<scopes.size();i++)
		{
			scopeLabels[i] = Loc.translate("smartnames.scope." + scopes.get(i));
		}
		
		iScope = new TGC_TComboBox(iModel, "Scope", scopes, scopeLabels);
		iScope.setMaximumRowCount(scopes.size());
		
		// The edited name's current type decides which older types are offered. DBaseType, XMPType
		// and XMLType appear only if the name already has that type. DBaseJType appears if the
		// name has it, or if neither FlexInfo permission is granted. A null name gives a null
		// type, which matches none of these.
		PL_TSNDefinitionPanel.Type type = name==null?null:PL_TSNDefinitionPanel.typeOf(name.getDefinition());
		
		Vector<PL_TSNDefinitionPanel.Type> types = new Vector<PL_TSNDefinitionPanel.Type>();
		Vector<String> labels = new Vector<String>();

		if (PL_TSNDefinitionPanel.Type.DBaseType.equals(type))
		{
			types.add(PL_TSNDefinitionPanel.Type.DBaseType);
			labels.add(Loc.translate("smartnames.action.query"));
		}
		
        if (PL_TSNDefinitionPanel.Type.DBaseJType.equals(type) || ((!(BG_TPerm.FlexInfo("aesaas"))) && (!(BG_TPerm.FlexInfo("aeps2")))))
        {
            types.add(PL_TSNDefinitionPanel.Type.DBaseJType);
            labels.add(Loc.translate("sn.ac.queryj"));
        }
        
		types.add(PL_TSNDefinitionPanel.Type.StringType);							// String type
		labels.add(Loc.translate("smartnames.action.stringextract"));
		
		types.add(PL_TSNDefinitionPanel.Type.ScopeType);							// System variable
		labels.add(Loc.translate("sn.ac.sysval"));
		
		types.add(PL_TSNDefinitionPanel.Type.ScriptType);
		labels.add(Loc.translate("sn.ac.script"));

		types.add(PL_TSNDefinitionPanel.Type.XMPQueryType);
		labels.add(Loc.translate("sn.ac.xmpquery"));

		types.add(PL_TSNDefinitionPanel.Type.XMLQueryType);
		labels.add(Loc.translate("sn.ac.xmlquery"));

		if (PL_TSNDefinitionPanel.Type.XMPType.equals(type))
		{
			types.add(PL_TSNDefinitionPanel.Type.XMPType);
			labels.add(Loc.translate("sn.ac.xmp"));
		}

		if (PL_TSNDefinitionPanel.Type.XMLType.equals(type))
		{
			types.add(PL_TSNDefinitionPanel.Type.XMLType);
			labels.add(Loc.translate("sn.ac.xml"));
		}
		
		types.add(PL_TSNDefinitionPanel.Type.ConditionalType);					// Conditional expression
		labels.add(Loc.translate("sn.ac.conditional"));
	
		types.add(PL_TSNDefinitionPanel.Type.CSVType);							// CSV extraction
		labels.add(Loc.translate("smartnames.action.CSV_EXTRACT"));
		
		iEditor = new PL_TSNDefinitionPanel(Finder.getConfigServer());
		
		// types and labels are filled in step, so index i of each describes the same entry in the
		// combo box.
		String[] labelsArray = new String[labels.size()];
		labels.toArray(labelsArray);
		
		iType = new TGC_TComboBox(iModel, "SNType", types, labelsArray);	// SmartName type
		iType.setMaximumRowCount(types.size());
		
		TGC_TParameterGroup	group = new TGC_TParameterGroup(false);
		String		label;
		
		label = Loc.translate("applications.colon");		
		
		JPanel panel = new JPanel();
		
		panel.setBorder(new EmptyBorder(0, 23, 0, 23));
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		panel.add(new TGC_TParameterContainer(group,
				iType, Loc.translate("smartnames.caption.type") + label, true));
		
		panel.add(new TGC_TParameterContainer(group, 
				iScope, Loc.translate("smartnames.caption.scope") + label, true));
				
		// The formatting button uses an action supplied by the definition panel, so its enabled
		// state and behaviour follow the panel.
		BG_TButton formattingOptionsButton = new BG_TButton(iEditor.getFormattingOptionsAction());
		
		JPanel	subpanel;
		
		subpanel = new JPanel(new BorderLayout(0,5));
		
		subpanel.add(panel,"North");
		subpanel.add(iEditor,"Center");
		
		setContent(subpanel);
		
		addActionButton(new BG_TButton(new SaveAsAction()));
		addActionButton(formattingOptionsButton);

		// The Yes button serves as Save and runs yes().
		getYesButton().setText(Loc.translate("applications.caption.SAVE"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
	}
	
// -----------------------------------------------------------------------------
	private void setSmartName (PL_TSNName name)
	{
		// The model's UserInfo gets the formatted name, but iUserName, which sets the title, is
		// overridden by the definition's own UserInfo when present. Visibility is set only to "0"
		// and Tags only when present, so otherwise the model keeps its current values, which after
		// a Save As are the previous ones. A null name changes only the title.
		if (name != null)
		{
			iUserName = PL_TSNFormatters.formatName(name);
			iModel.setOption("UserInfo", iUserName);
			
			String scope = name.getScope();

			if (scope!=null)
				iModel.setOption("Scope", scope);

			Map<String,Object> definition = name.getDefinition();
			
			if (definition!=null)
			{
				PL_TSNDefinitionPanel.Type type = PL_TSNDefinitionPanel.typeOf(definition);
				iModel.setOption("SNType", type);
			}

			if (definition != null)
			{
				iEditor.setDefinition(definition);
				
				String userInfo = (String) definition.get("UserInfo");
				
				
				if (userInfo != null)
					iUserName = userInfo;
                
                String userDescription = (String) definition.get("UserDescription");

                if (userDescription != null)
                    iModel.setOption("UserDescription", userDescription);
			}
			
			if (definition != null && "0".equals((String) definition.get("Visibility")))
				iModel.setOption("Visibility", "0");
			
			if (definition != null)
			{
				Vector<String> tags = (Vector<String>) definition.get("Tags");
		        
		        if (tags != null)
		        {
		            iModel.setOption("Tags", tags);
		        }
			}
			
			if (iUserName != null && !iUserName.isEmpty())
				setTitle(iUserName);
			else
				setTitle(Loc.translate("p.name.UNTITLED"));
		}
		else
		{
			setTitle(Loc.translate("p.name.UNTITLED"));
		}
	}
	
// -----------------------------------------------------------------------------
	private void update ()
	{
		// Refreshes both combo boxes from the model values that setSmartName may have just
		// changed.
		iScope.update();
		iType.update();
	}
	
// -----------------------------------------------------------------------------
	private T_TName iTemplate;
	private TGC_TComboBox iScope;
	private OptionsModel iModel;
	private TGC_TComboBox iType;
	private PL_TSNDefinitionPanel iEditor;
	private PL_ISNEditDialogObserver iObserver;
	private PL_TSNProxy iProxy;
	private String iUserName;
	private PL_TSNName iSmartName;
	
// ---------------------------------------------------------------------------
	private class OptionsModel extends PL_TSNOptionsModel
	{
	// -----------------------------------------------------------------------------
	// constructor
	// -----------------------------------------------------------------------------
		public OptionsModel()
		{
			// Defaults for a new name. A Visibility of "1" is left out of the saved definition by
			// getDefinition.
			setOption("Server", "TNServer");
			setOption("Type", "Name");
			setOption("Method", "extr");
			setOption("UserInfo", "");
            setOption("UserDescription", "");
			setOption("Visibility", "1");
			setOption("Scope", "Global");
			setOption("SNType", PL_TSNDefinitionPanel.Type.StringType);
		}
	}
	
// -----------------------------------------------------------------------------
	private class SmartNameEditor implements SN_ISmartNameEditor
	{
	
	// -----------------------------------------------------------------------------
		public boolean isEditable (SN_TModel model)
		{
			return true;
		}

	// -----------------------------------------------------------------------------
		public boolean isSmartNameEditable (String name, SN_TModel model)
		{
			// A referenced smart name counts as editable only if the proxy knows it and it is
			// user-defined.
			PL_TSNName sn = iProxy.getSmartName(name);
			
			if (sn==null)
				return false;
			
			if (!sn.isUserDefined())
				return false;

			return true;
		}
		
	// -----------------------------------------------------------------------------
		public void editSmartName (Window owner, String name, SN_TModel model, SN_ISmartNameEditorObserver observer)
		{
			// The owner passed in is replaced by this dialog's owner. The nested editor opens
			// offset by insets.top on both axes from this dialog, with no observer attached.
			owner = getOwner();
			PL_TSNName sn = iProxy.getSmartName(name);
			Insets insets = getInsets();
			Point location = getLocation();
			location.translate(insets.top, insets.top);
			
			PL_TSNEditDialog dialog = new PL_TSNEditDialog(owner, sn, iProxy, null);
			dialog.setLocation(location);
			dialog.setVisible(true);
		}
	}

// -----------------------------------------------------------------------------
	private class SaveAsAction extends AbstractAction
	{		
	// -----------------------------------------------------------------------------
		public SaveAsAction()
		{
			super(Loc.translate("applications.caption.SAVE_AS"));
		}

	// -----------------------------------------------------------------------------
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Unlike yes(), Save As always goes through the save dialog, adds no LastSavedDate and
			// does not commit the window first. On success the dialog reloads the returned name
			// and stays open, but iSmartName is not set.
			String userInfo = (String) iModel.getOption("UserInfo");
			String encoded = PL_TSNStringUtils.encode(userInfo);
			Map<String, Object> definition = getDefinition();

			definition.put("ModificationDate", new Date());			// save modification date
			definition.put("ModifiedBy", UserInfo.Who().toString2());			
			
			PL_TSNName sn = new PL_TSNName(getScope(), false, encoded, definition);
			PL_TSNName newSmartName = PL_TSNSaveDialog.save(PL_TSNEditDialog.this, sn, iProxy);
			
			if (newSmartName != null)
				setSmartName(newSmartName);
		}
	
	}

// -----------------------------------------------------------------------------
	private class ResolveAction extends AbstractAction
	{
	// -----------------------------------------------------------------------------
		public void actionPerformed (ActionEvent e)
		{
			// The focus owner is remembered and asked to take focus again after the commit, so the
			// user's place is kept while resolving.
			Component comp = getFocusOwner();
			
			BG_TSwingUtilities.commitWindow(PL_TSNEditDialog.this);
			
			if (comp != null)
				comp.requestFocusInWindow();
			
			iEditor.resolve();
		}
	}
	
// -----------------------------------------------------------------------------
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
	// -----------------------------------------------------------------------------
		public void optionChange(TGF_TOptionChangeEvent event)
		{
			// A Scope change fetches the template for the new scope, and an SNType change switches
			// the panel's type; either way the panel is then resolved again. Exceptions are
			// printed and swallowed so they do not reach the model that fired the event.
			try
			{
				String id = event.getOptionName();

				if (id!=null)
				{
					if (id.equals("Scope"))
					{
						String scope = getScope();
							iTemplate = iProxy.getTemplateForScope(scope);
							iEditor.setTemplate(iTemplate);
							iEditor.resolve();
					}
					else if (id.equals("SNType"))
					{
						PL_TSNDefinitionPanel.Type type = (PL_TSNDefinitionPanel.Type) event.getNewValue();
						iEditor.setType(type);
						iEditor.resolve();
					}
				}
				
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
