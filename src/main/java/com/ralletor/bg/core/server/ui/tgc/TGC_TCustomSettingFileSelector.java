package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TCustomSettingsType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Combo box that lists the custom settings files found in a sub folder of a share.
 * 
 * The minimum constructor asks for the model of the parameters, the parameter
 * name, the share name and the sub folder. The second constructor also asks for
 * the extension of the settings files. The third constructor also asks for a list
 * of "pre-installed" settings file names. These files may or may not exist.
 */
public class TGC_TCustomSettingFileSelector extends BG_TComboBox<String> implements BG_IFreeable, BG_IInsetable {

	private Vector<String> iFiles;
	private BG_TURL iCachedUrl;
	private String iOptionName, iShareName, iSubFolder, iExt;
	private TGF_IOptions iModel;
	private boolean bShowMessage = true;
	private Vector<String> iInitialFiles;
	private Publishable iPublishable;

	/**
	 * Create a new TGC_TCustomSettingFileSelector. This calls the next 
	 * constructor with the provided parameters and the default value for the
	 * file type.
	 * @param model The model to use.
	 * @param option The option to use within the given model.
	 * @param shareName The name of the share to use
	 * @param subFolder The sub folder.
	 */
	public TGC_TCustomSettingFileSelector(TGF_IOptions model, String option, String shareName, String subFolder) {
		// The default extension ".*" makes the file filter "*" + ".*" = "*.*", and getURL appends
		// ".*" to the selected name.
		this(model, option, shareName, subFolder, ".*", null);
	}

	/**
	 * Create a new TGC_TCustomSettingFileSelector. This calls the next 
	 * constructor with the provided parameters and an empty set of initial
	 * (fixed) files.
	 * @param model The model to use.
	 * @param option The option to use within the given model.
	 * @param shareName The name of the share to use
	 * @param subFolder The sub folder.
	 * @param ext The extension of the files.
	 */
	public TGC_TCustomSettingFileSelector(TGF_IOptions model, String option, String shareName, String subFolder, String ext) {
		this(model, option, shareName, subFolder, ext, null);
	}

	/**
	 * Create a new TGC_TCustomSettingFileSelector. This is the normal 
	 * constructor. All parameters you can pass should be passed via a constructor.
	 * @param model The model to use.
	 * @param option The option to use within the given model.
	 * @param shareName The name of the share to use
	 * @param subFolder The sub folder.
	 * @param ext The extension of the files.
	 * @param initialFiles  Note that you can define a set of initial, default
	 * files. These are displayed, but may not exist.
	 */
	public TGC_TCustomSettingFileSelector(TGF_IOptions model, String option, String shareName, String subFolder, String ext, Vector<String> initialFiles) {
		this(model, option, shareName, subFolder, ext, initialFiles, false);
	}

	/**
	 * When boolNotRelevant is true, the public parameter popup handler and the context menu are
	 * not installed. The public constructors always pass false.
	 */
	TGC_TCustomSettingFileSelector(TGF_IOptions model, String option, String shareName, String subFolder, String ext, Vector<String> initialFiles, boolean boolNotRelevant) {
		super();
		iOptionName = option;
		iModel = model;
		iShareName = shareName;
		iSubFolder = subFolder;
		iExt = ext;
		iInitialFiles = initialFiles;
		bShowMessage = true;
		// The combo box model is filled by Recall() before Publishable is created, so the list
		// exists before public parameter support is attached.
		setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
		// Pressing F5 while the combo box has focus reloads the file list from the file server.
		registerKeyboardAction(new ActionHandler(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), WHEN_FOCUSED);
		Recall();
		iPublishable = new Publishable(this);
		if(!boolNotRelevant){
			addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
			setComponentPopupMenu(new ComponentPopupMenu());
		}
	}

	/**
	 * Get the name of the option to manipulate.
	 * @return The name of the option.
	 */
	public String getOptionName() {
		return iOptionName;
	}

	/**
	 * Get the options model containing the option.
	 * @return The options model containing the option.
	 */
	public TGF_IOptions getOptionsModel() {
		return iModel;
	}

	/**
	 * Get the name of the share used.
	 * @return The name of the share used.
	 */
	public String getShareName() {
		return iShareName;
	}

	/**
	 * Get the sub folder under the share in which the files will be loaded.
	 * @return The name of the sub folder.
	 */
	public String getSubFolder() {
		return iSubFolder;
	}

	/**
	 * Get the extension that is used to check the contents.
	 * @return The extension
	 */
	public String getExtension() {
		return iExt;
	}

	/**
	 * Get the vector that contains the initial files (the one's that always should be displayed).
	 * This is an internal referenced vector! So it may be updated.
	 * @return The initial files.
	 */
	public Vector<String> getInitialFiles() {
		// getContents copies these names into the list only when it rebuilds the list, so later
		// changes appear after the next refresh().
		return iInitialFiles;
	}

	/**
	 * Get the current URL of the folder used.
	 * @return The current URL of the folder used.
	 */
	public BG_TURL getFolderURL() {
		// The URL is cached after the first successful lookup and is never cleared, not even by
		// refresh(). A failed lookup leaves it null, so the next call tries again.
		if (iCachedUrl == null) {
			try {
				CFS_TProxy cfs = Finder.getConfigServer();
				// The share name is resolved through the server tree to a resource name, whose
				// RootDirectory is expanded. The sub folder is then appended as a child.
				iCachedUrl = ((BG_TURL) cfs.Expand("Resources/" + (String) cfs.Get("Resources/" + cfs.GetServerTreeName() + "/Resources/" + iShareName) + "/RootDirectory")).Child(iSubFolder);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return iCachedUrl;
	}

	/**
	 * Get the URL of the current selected settings file
	 * @return The URL of the current settings file. 
	 */
	public BG_TURL getURL() {
		String sel = (String) getModel().getSelectedItem();
		// An empty selection stands for "no file", so there is no URL for it.
		if (sel == null || sel.length() == 0) return null;				
		BG_TURL url = getFolderURL();
		// The list holds names without the extension, so iExt is added back. For example, "night"
		// with ".xml" gives the child "night.xml".
		return (url != null) ? url.Child(sel + iExt) : null;
	}

	/**
	 * Get whether a message must be shown to the user if something goes wrong.
	 * @return <code>true</code> if a message must be shown to the user 
	 * if something goes wrong. <code>false</code> otherwise.
	 */
	public boolean isShowMessage() {
		return bShowMessage;
	}

	/**
	 * Queries if public parameters are allowed for this GUI component.
	 * @return <code>true</code> if public parameters are allowed, <code>false</code> otherwise.
	 */
	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	/**
	 * Get the Display name of the public parameter.
	 * @return The display name, <code>null</code> if public parameters are not allowed.
	 */
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	/**
	 * Set whether public parameters are allowed.
	 * @param allowed <code>true</code> to allow public parameter support, <code>false</code> otherwise.
	 */
	public void setAllowPublicParameterSupport(boolean allowed) {
		iPublishable.setAllowPublicParameterSupport(allowed);
	}

	/**
	 * Set the displayed public parameter name to the given name.
	 * @param displayName The new displayed name.
	 */
	public void setDisplayName(String displayName) {
		iPublishable.setDisplayName(displayName);
	}

	/**
	 * Set whether a message must be shown to the user if something goes wrong.
	 * @param show Whether a message must be shown.
	 */
	public void showMessage(boolean show) {
		bShowMessage = show;
	}

	/**
	 * Update the whole component.
	 */
	public void update() {
		// A BG_TAnyNull value maps to the empty entry.
		Object option = iModel.getOption(iOptionName);
		if (option instanceof BG_TAnyNull) {
			option = "";
		}
		// A value that is not in the list, including null, is replaced by the empty selection. The
		// warning shows the original value, or "" for null.
		if (((DefaultComboBoxModel<?>) getModel()).getIndexOf(option) < 0) {
			String value = (option != null) ? option.toString() : "";
			option = "";
			if (bShowMessage) {
				Msg.warning(this, "tgc.msg.CUST_NONEXISTING", new Object[] {
					value
				});
			}
		}
		getModel().setSelectedItem(option);
		// With messages off (as in the public parameter editor), the corrected selection is
		// written back, so the model does not keep a value that is not listed.
		if (bShowMessage == false) {
			iModel.setOption(iOptionName, getModel().getSelectedItem());
		}									
	}

	/**
	 * Reload the list of files from the file server and update the selection from the model.
	 */
	public void refresh() {
		// The cached list is dropped first so that Recall() reloads it. update() then restores the
		// model's selection on the new combo box model.
		clearContents();
		Recall();
		update();
	}

	/**
	 * Get the minimum size needed.
	 * @return The minimum size needed to display everything.
	 */
	public Dimension getMinimumSize() {
		Dimension ps = super.getPreferredSize();
		// The preferred height is kept but the width is fixed at 40, so layouts can shrink the box
		// below its preferred width.
		ps.width = 40;
		return ps;
	}

	/**
	 * Free this component by deactivating its public parameter support, if present.
	 */
	public void BGFree() {
		// A second call does nothing, because iPublishable is then null.
		if (iPublishable != null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	/** Fill the combo box model with the initial files and the files found in the share folder. */
	void Recall() {
		// The new model replaces the old one and loses the previous selection. Callers follow with
		// update() to select the model's value again.
		setModel(new DefaultComboBoxModel<String>(getContents()));
	}

	/**
	 * Create an editor version of this component.
	 * @param model The model to use within the editor.
	 * @param option The name of the option to use within the editor.
	 * @return The editor version of this component.
	 */
	protected TGC_TCustomSettingFileSelector createEditorComponent(TGF_IOptions model, String option) {
		// The check is on the exact class, because this method builds the base class. A subclass
		// that does not override it fails here.
		if (getClass().equals(TGC_TCustomSettingFileSelector.class)) {
			return new TGC_TCustomSettingFileSelector(model, option, getShareName(), getSubFolder(), getExtension(), getInitialFiles());
		}
		else {
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		}
	}

	/**
	 * Gets called if the user selected another item in the selection box.
	 */
	@Override
	protected void selectedItemChanged() {
		// A null selection is never written to the options model.
		if (getModel().getSelectedItem() != null) {
			iModel.setOption(iOptionName, getModel().getSelectedItem());
		}
		super.selectedItemChanged();
	}

	private void clearContents() {
		iFiles = null;
	}

	private Vector<String> getContents() {
		if (iFiles == null) {
			// Initial files come first and are listed even if they do not exist. Duplicates with
			// names found on the server are not removed.
			iFiles = new Vector<String>();
			if (iInitialFiles != null) {
				for (int counter = 0; counter < iInitialFiles.size(); counter++) {
					iFiles.addElement(iInitialFiles.elementAt(counter));
				}
			}
			try {
				FS_TProxy fs = Finder.getFileServer();
				addItems(iFiles, fs, getFolderURL(), "*" + iExt);
			}
			catch(Exception e) {
				e.printStackTrace();
				// If listing throws and the list is still empty, a single "" entry is added so the
				// box has its "no file" item. Names added before the failure are kept.
				if (iFiles.size() < 1) {
					iFiles = new Vector<String>(1);
					iFiles.addElement("");
				}
			}
		}
		return iFiles;
	}

	private static void addItems(Vector<String> items, FS_TProxy fileServer, BG_TURL base, String ext) throws Exception {
		// A missing folder URL or file server adds nothing and raises no error, so in that case
		// the list may stay empty with no "" entry.
		if (base == null || fileServer == null) return;
		// The filter is "*" + iExt, for example "*.xml".
		BG_TList files = fileServer.Children(base, "*", ext, false, 2);
		int counter = 0;
		while (counter < files.size()) {
			BG_TFileInfo filei = (BG_TFileInfo) files.elementAt(counter);
			// Only the file part of each URL is listed; getURL rebuilds the full URL from it.
			items.addElement(filei.GetURL().FilePart());
			counter++;
		}
	}

	/**
	 * Class associated to the copy Parameter Name and Copy Parameter Value popup menu.
	 */
	private class ComponentPopupMenu extends JPopupMenu {
		/**
		 * Override the show menu to add the copy Parameter Name and Copy Parameter Value menu items.
		 */
		public void show(Component invoker, int x, int y) {
			// first remove possible previously added menu items.
			removeAll();
			// The menu is rebuilt on every show, so the items do not pile up and always use the
			// current model and option.
			add(new TGFS_TCopyParameterNameAction(iModel, iOptionName));
			add(new TGFS_TCopyParameterValueAction(iModel, iOptionName));
			super.show(invoker, x, y);
		}
	}

	/**
	 * Refreshes the list of files when the refresh key is pressed.
	 */
	private class ActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	}

	/**
	 * Public parameter support for a TGC_TCustomSettingFileSelector.
	 */
	private static class Publishable extends TGFS_TAbstractPublishable {
		/**
		 * Create a new Publishable object.
		 * @param component The component to create the Publishable object for.
		 */
		public Publishable(TGC_TCustomSettingFileSelector component) {
			super(component, true, false);
		}

		/**
		 * Create the type info object for the connected component.
		 * @return The create type info object.
		 */
		protected AT_ITypeInfo createTypeInfo() {
			TGC_TCustomSettingFileSelector component = (TGC_TCustomSettingFileSelector) getComponent();
			return new AT_TCustomSettingsType(component.getShareName(), component.getSubFolder(), component.getExtension(), component.getInitialFiles());
		}

		/**
		 * Get the option name.
		 * @return The Option name.
		 */
		public String getOptionName() {
			return ((TGC_TCustomSettingFileSelector) getComponent()).getOptionName();
		}

		/**
		 * Get the public parameter model.
		 * @return the public parameter model.
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TCustomSettingFileSelector component = (TGC_TCustomSettingFileSelector) getComponent();
			return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
		}

		/**
		 * Get the editor associated to this Publishable
		 * @return the editor.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TCustomSettingFileSelector component = (TGC_TCustomSettingFileSelector) getComponent();
			// The editor works on a copy model that holds only this option, so edits do not reach
			// the component's own model.
			TGF_IOptions componentModel = new TGF_TSimpleOptionsModel();
			componentModel.setOption(getOptionName(), component.getOptionsModel().getOption(getOptionName()));
			TGC_TCustomSettingFileSelector editor = component.createEditorComponent(componentModel, getOptionName());
			// With messages off, a value that is not listed is silently replaced by "" in the copy
			// model and not reported.
			editor.showMessage(false);
			editor.update();
			return new Editor(editor);
		}
	}

	/**
	 * Editor for the public parameter value of a TGC_TCustomSettingFileSelector.
	 */
	private static class Editor extends TGFS_TAbstractPublishableEditor {
		public Editor(TGC_TCustomSettingFileSelector component) {
			super(component);
		}

		protected Object launch() {
			TGC_TCustomSettingFileSelector component = (TGC_TCustomSettingFileSelector) getEditorComponent();
			// The value comes from the copy model, which selectedItemChanged keeps equal to the
			// selection.
			return component.getOptionsModel().getOption(component.getOptionName());
		}

		protected void update(Object value) {
			TGC_TCustomSettingFileSelector component = (TGC_TCustomSettingFileSelector) getEditorComponent();
			component.getOptionsModel().setOption(component.getOptionName(), value);
		}
	}
}
