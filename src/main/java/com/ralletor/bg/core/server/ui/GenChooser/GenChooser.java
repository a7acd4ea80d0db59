package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class GenChooser extends JComponent implements Accessible
{
	private static Hashtable<String, String> sGenChooserUITable 	= new Hashtable<String, String>();
	/**
	 * Shared by all choosers. It stays null until the first dialog closes, and until then dialogs
	 * are packed.
	 */
	private static Dimension				 sPreferredSize			= null;
	// ===================================================
	// =================== Static ========================
	// ===================================================
	static 
	{
        // Keys must match LookAndFeel.getID() exactly. Several look and feels share one UI class;
        // Metal and Aqua both use the Windows UI.
        sGenChooserUITable.put("Basic",    "com.ralletor.bg.core.server.ui.GenChooser.BasicGenChooserUI");
        sGenChooserUITable.put("Windows",  "com.ralletor.bg.core.server.ui.GenChooser.WindowsGenChooserUI");
        sGenChooserUITable.put("Metal",    "com.ralletor.bg.core.server.ui.GenChooser.WindowsGenChooserUI");
        sGenChooserUITable.put("Platinum", "com.ralletor.bg.core.server.ui.GenChooser.MacGenChooserUI");
        sGenChooserUITable.put("MacOS",    "com.ralletor.bg.core.server.ui.GenChooser.MacGenChooserUI");
        sGenChooserUITable.put("Mac",      "com.ralletor.bg.core.server.ui.GenChooser.MacGenChooserUI");
        sGenChooserUITable.put("Aqua",     "com.ralletor.bg.core.server.ui.GenChooser.WindowsGenChooserUI");
    } 
	
	// ===================================================
	// ==================== Public =======================
	// ===================================================
    // DIALOG TYPES
    public static final int OPEN_DIALOG = 0;
    public static final int SAVE_DIALOG = 1;
    public static final int CUSTOM_DIALOG = 2;
    
    public static final int CANCEL_OPTION = 1;
    public static final int APPROVE_OPTION = 0;
    public static final int ERROR_OPTION = 0;

    // selection types (files only, dirs only, both)
    public static final int FILES_ONLY = 0;
    public static final int DIRECTORIES_ONLY = 1;
    public static final int FILES_AND_DIRECTORIES = 2;

    // Action commands fired on approve and cancel
    public static final String CANCEL_SELECTION = "CancelSelection";
    public static final String APPROVE_SELECTION = "ApproveSelection";

    public static final String APPROVE_BUTTON_MNEMONIC_CHANGED_PROPERTY = "ApproveButtonMnemonicChangedProperty";
    public static final String APPROVE_BUTTON_TEXT_CHANGED_PROPERTY = "ApproveButtonTextChangedProperty";
    public static final String APPROVE_BUTTON_TOOL_TIP_TEXT_CHANGED_PROPERTY = "ApproveButtonToolTipTextChangedProperty";

    public static final String DIRECTORY_CHANGED_PROPERTY = "directoryChanged";
    /**
     * Selected file changed property, fired when the selected file has changed.
     */
    public static final String SELECTED_FILE_CHANGED_PROPERTY = APPROVE_SELECTION;

    /**
     * Selected files changed property, fired when the list of selected files has changed.
     */
    public static final String SELECTED_FILES_CHANGED_PROPERTY = "SelectedFilesChanged";
    /**
     * Fired when the multi-selection property changes.
     */
    public static final String MULTI_SELECTION_ENABLED_CHANGED_PROPERTY = "msechp";
    /**
     * Access to the FileSystemView has changed. (resourceMgr)
     */
    public static final String FILE_SYSTEM_VIEW_CHANGED_PROPERTY = "ResourceMgrChanged";
    /**
     * Access to the FileView has changed. (new FileView was set)
     */
    public static final String FILE_VIEW_CHANGED_PROPERTY = "fileViewChanged";
    /**
     * The hide showing property changed. (changed show file hidden)
     */
    public static final String FILE_HIDING_CHANGED_PROPERTY = "FileHidingChanged";
    /**
     * The fileFilter property changed.
     */
    public static final String FILE_FILTER_CHANGED_PROPERTY = "fileFilterChanged";
    /**
     * The fileSelectionMode property changed.
     */
    public static final String FILE_SELECTION_MODE_CHANGED_PROPERTY = "fileSelectionChanged";
    /**
     * The accessory property changed.
     */
    public static final String ACCESSORY_CHANGED_PROPERTY = "AccessoryChangedProperty";
    /**
     * The use of the AcceptAll filter changed.
     */
    private static final String ACCEPT_ALL_FILE_FILTER_USED_CHANGED_PROPERTY = "AcceptAllFileFilterUsedChanged";
    /**
     * The dialog type changed (custom, save, load) .
     */
    public static final String DIALOG_TYPE_CHANGED_PROPERTY = "DialogTypeChangedProperty";
    /**
     * changed fileFilters.
     */
    public static final String CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY = "ChoosableFileFilterChangedProperty";

    private String dialogTitle = null;
    private String approveButtonText = null;
    private String approveButtonToolTipText = null;
    private int approveButtonMnemonic = 0;
    private Vector<ResourceFilter> filters = new Vector<ResourceFilter>(5);
    private JDialog dialog = null;
    private int dialogType = OPEN_DIALOG;
    /**
     * Starts as CANCEL_OPTION. showDialog resets it to CANCEL_OPTION before showing, and
     * approveSelection and cancelSelection change it.
     */
    private int returnValue = CANCEL_OPTION;
    private JComponent accessory = null;
    private ResourceView fileView = null;
    /**
     * Filled by updateUI from the installed UI. It serves as the fallback for answers the custom
     * fileView leaves null.
     */
    private ResourceView uiFileView = null;
    private boolean useFileHiding = true;
    private int fileSelectionMode = FILES_ONLY;
    private boolean multiSelectionEnabled = false;
    private boolean useAcceptAllFileFilter = true;
    private ResourceFilter fileFilter = null;
    private IResourceMgr fileSystemView = null;
    private IResource currentDirectory = null;
    private IResource selectedFile = null;
    /**
     * Null means nothing has been selected. getSelectedFiles turns that into an empty array.
     */
    private IResource[] selectedFiles;
    /**
     * Optional vetoes consulted by approveSelection and cancelSelection. Null means always allow.
     */
    private AbstractWatcher iApproveWatcher = null;
    private AbstractWatcher iCancelWatcher = null;
    
    
    public GenChooser(IResourceMgr iGenMgr)
    {
    	super();
    	init(iGenMgr);
    	// Runs again now that updateUI has installed the UI and uiFileView. During init,
    	// isTraversable could only ask fileView or fall back to isDirectory. If the resource is
    	// unchanged and not null, the call returns at once.
    	setCurrentDirectory(iGenMgr.getCurrentResource());
    }

    protected void init(IResourceMgr d2FileSystemView) {
		// setFileSystemView also moves to the manager's current resource. That happens before any
		// UI exists, so it must not depend on getUI().
		setFileSystemView(d2FileSystemView);

	/*
	 * Sets the UI used by this object to the UI delivered by the
	 * currently installed LookAndFeel.
	 */
	updateUI();

    	// The accept-all filter comes from the UI, so this must follow updateUI. Before that,
    	// getAcceptAllFileFilter returns null.
    	if (isAcceptAllFileFilterUsed()) 
    		setFileFilter(getAcceptAllFileFilter());
    }
    
    /**
     * sets the watcher to do the approving.
     * @param iNewWatcher
     */
    public void setApproveWatcher(AbstractWatcher iNewWatcher)
    {
    	iApproveWatcher = iNewWatcher;
    }
    
    public AbstractWatcher getApproveWatcher()
    {
    	return iApproveWatcher;
    }
    
    public void setCancelWatcher(AbstractWatcher iCancelWatcher)
    {
    	this.iCancelWatcher = iCancelWatcher; 
    }
    
    public AbstractWatcher getCancelWatcher()
    {
    	return iCancelWatcher;
    }

    /**
     * Returns the selected file. This can be set either by the programmer via
     * <code>setSelectedFile<code> or by a user action, such as either
     * typing the filename into the UI or selecting the
     * file from a list in the UI.
     *
     * @see #setSelectedFile
     * @return the selected file
     */
    public IResource getSelectedFile() {
	return selectedFile;
    }
    
    public IResource getSelectedResource() {
    	return selectedFile;
        }
    /**
     * This bypasses the directory move, the visibility request and the change event that
     * setSelectedFile performs.
     */
    public void ForceSelectedFile(IResource iFile) {
    	selectedFile = iFile;
    }

    /**
     * Sets the selected file. If the file's parent directory is
     * not the current directory, changes the current directory
     * to be the file's parent directory.
     *
     * @beaninfo
     *   preferred: true
     *       bound: true
     *
     * @see #getSelectedFile
     *
     * @param file the selected file.
     */
    public void setSelectedFile(IResource file) {
	IResource oldValue = selectedFile;
	selectedFile = file;

	if(selectedFile != null) {
	    // Selecting a resource in another directory moves the chooser there, and the move fires
	    // its own directory event before the selection event.
	    IResource dir = getFileSystemView().getParentDirectory(file);
	    if (dir != null && !dir.equals(getCurrentDirectory())) {
		setCurrentDirectory(dir);
		// setCurrentDirectory always clears selectedFile, so the selection has to be set again
		// after the directory moves.
		selectedFile = file;
	    }
	    ensureFileIsVisible(selectedFile);
	}
	firePropertyChange(SELECTED_FILE_CHANGED_PROPERTY, oldValue, selectedFile);
    }
    
    /**
     * Returns a list of selected files if the dialog is set to allow
     * multi-selection. This can be set either by the
     * programmer via <code>setSelectedFiles<code> or by a
     * user action, such as selecting multiple
     * files from a list in the UI.
     *
     * @see #setSelectedFiles
     * @return a list of selected files.
     */
    public IResource[] getSelectedFiles() {
	if(selectedFiles == null) {
	    return new IResource[0];
	} else {
	    // Callers get a copy, so changing it does not affect the chooser. An unset selection comes
	    // back as an empty array, never null.
	    return selectedFiles.clone();
	}
    }
    
    /**
     * The array is stored as given, with no event and no directory move. Later getSelectedFiles
     * calls return copies of it.
     */
    public void forceSelectedFiles(IResource[] iNewFiles)
    {
    	selectedFiles = iNewFiles;
    }

    /**
     * Sets the list of selected files if the dialog is set to
     * allow multi-selection. If the list of selected files changes,
     * the <code>PropertyChangeEvent<code> SELECTED_FILES_CHANGED_PROPERTY
     * is fired. Also has the side effect
     * of changing the current directory, to be consistent with
     * setSelectedFile(IResource).
     *
     * @beaninfo
     *        bound: true
     *  description: The list of selected files if the chooser is in multiple selection mode.
     *
     * @see #getSelectedFiles()
     *
     * @param selectedFiles the resources to be selected
     */
    public void setSelectedFiles(IResource[] selectedFiles) {
	IResource[] oldValue = this.selectedFiles;
	this.selectedFiles	 = selectedFiles;
	if (selectedFiles != null && selectedFiles.length > 0) {
	    // Only the first resource decides the directory. The others are taken as given.
	    IResource fileDir = getFileSystemView().getParentDirectory(selectedFiles[0]);
	    if (fileDir != null && !fileDir.equals(getCurrentDirectory())) {
		setCurrentDirectory(fileDir);
		// This restores the argument after the directory change, keeping the same order of steps
		// as setSelectedFile.
		this.selectedFiles = selectedFiles;
	    }
	}
	firePropertyChange(SELECTED_FILES_CHANGED_PROPERTY, oldValue, this.selectedFiles);
    }

    /**
     * Returns the current directory.
     *
     * @return the current directory
     * @see #setCurrentDirectory
     */
    public IResource getCurrentDirectory() {
	return currentDirectory;
    }

    /**
     * Sets the current directory. Passing in <code>null<code> sets the
     * chooser to the current resource of the resource manager.
     *
     * If the resource passed in as <code>currentDirectory<code> is not
     * traversable, it will walk up the parent tree
     * until it finds a traversable directory, or hits the root.
     * If the resource is not below a root, the current resource of
     * the resource manager is used.
     *
     * @beaninfo
     *   preferred: true
     *       bound: true
     * @see #getCurrentDirectory
     *
     * @param dir the current directory to point to
     */
    public void setCurrentDirectory(IResource dir) {
        // No change, return.
    	if (currentDirectory == dir && dir != null)
    		return;
    	
    	IResource oldValue = currentDirectory;
    	if (!(dir == null))
    	{
    		int stop = 0;
    		IResource temp = dir;
    		// First pass checks only that dir sits below a root. A parent chain that reaches null
    		// before any root means dir is outside the manager's tree.
    		while (stop == 0 && !getFileSystemView().isRoot(temp))
    		{
    			temp = getFileSystemView().getParentDirectory(temp);
    			if (temp == null)
    			{
    				stop = 1;
    			}
    		}
    		if (stop == 1)
    		{
				// Passing null lets the resource manager choose its own current resource, which is
				// then read back as the new directory.
				getFileSystemView().setCurrentResource(null);
		        currentDirectory = getFileSystemView().getCurrentResource();
		        selectedFile = null;
    		}
    		else
    		{
    			IResource richtDir = dir;
    			IResource oldir = null;
    			stop = 0;
    			// Climbs to the nearest traversable ancestor. It stops at a root, or when
    			// getParentDirectory hands back the same object it was given, which would
    			// otherwise loop forever.
    			while (stop == 0 && !isTraversable(richtDir) && (oldir != richtDir) && !getFileSystemView().isRoot(richtDir))
    			{
    				oldir = richtDir;
    				richtDir = getFileSystemView().getParentDirectory(richtDir);
    				if (richtDir == null)
    					stop = 1;
    			}
    			if (stop == 1)
    			{
    				getFileSystemView().setCurrentResource(null);
			        currentDirectory = getFileSystemView().getCurrentResource();
			        selectedFile = null;
    			}
    			else
    			{
			        // normal stuff
			        getFileSystemView().setCurrentResource(richtDir);
			        currentDirectory = richtDir;
			        selectedFile = null;
    			}
    		}
    	}
    	else
    	{
	        getFileSystemView().setCurrentResource(null);
	        currentDirectory = getFileSystemView().getCurrentResource();
	        selectedFile = null;
    	}
    	firePropertyChange(DIRECTORY_CHANGED_PROPERTY, oldValue, currentDirectory);
    }

    /**
     * Changes the directory to be set to the parent of the current directory.
     */
    public void changeToParentDirectory() {
	selectedFile = null;
	setCurrentDirectory(getFileSystemView().getParentDirectory(getCurrentDirectory()));
    }

    /**
     * Tells the UI to rescan its files list from the current directory.
     */
    public void rescanCurrentDirectory() {
	getUI().rescanCurrentDirectory(this);
    }

    /**
     * Makes sure that the specified file is viewable, and
     * not hidden.
     *
     * @param f a File object
     */
    public void ensureFileIsVisible(IResource f) {
	getUI().ensureFileIsVisible(this, f);
    }

    /**
     * Brings up an open dialog. Note that the parent component
     * can be <code>null<code>.
     *
     * @param parent the parent Component of the dialog, can be <code>null</code>
     * @return the return state of the file chooser on popdown:
     * <ul>
     * <li>CANCEL_OPTION
     * <li>APPROVE_OPTION
     * </ul>
     * @see #showDialog
     */
    public int showOpenDialog(Component parent) {
	setDialogType(OPEN_DIALOG);
	return showDialog(parent, null);
    }

    /**
     * Brings up a save dialog. Note that the parent component
     * can be <code>null<code>.
     *
     * @param parent the parent Component of the dialog,
     *  can be <code>null</code>
     * @return the return state of the file chooser on popdown:
     * <ul>
     * <li>CANCEL_OPTION
     * <li>APPROVE_OPTION
     * </ul>
     * @see #showDialog
     */
    public int showSaveDialog(Component parent) {
	setDialogType(SAVE_DIALOG);
	return showDialog(parent, null);
    }

    /**
     * Pops up a custom dialog with a custom approve button. Parent component
     * of the dialog can be <code>null<code>. The <code>approveButtonText<code> (like 'Open' or 'Save')
     * parameter determines the appearance of the button.
     *
     * @param parent the parent Component of the dialog,
     *     can be <code>null</code>
     * @param approveButtonText the text of the approve button; if not <code>null</code>,
     *      the dialog type becomes <code>CUSTOM_DIALOG</code>.
     * @return the return state of the file chooser on popdown:
     * <ul>
     * <li>CANCEL_OPTION
     * <li>APPROVE_OPTION
     * </ul>
     */
    public int showDialog(Component parent, String approveButtonText) {
	Window window = null;
	if (approveButtonText != null) {
	    setApproveButtonText(approveButtonText);
	    setDialogType(CUSTOM_DIALOG);
	}

	window = null;
	if (parent == null) {
	    // no owner window
	} else if (parent instanceof Window) {
	    window = (Window)parent;
	} else {
	    window = SwingUtilities.getWindowAncestor(parent);
	}

	String title = null;
	// An explicit title wins. Otherwise the UI supplies one for the current dialog type.
	if (getDialogTitle() != null)
		title = dialogTitle;
	else
		title = getUI().getDialogTitle(this);

	dialog = null;
	if (window instanceof Dialog) {
	    dialog = new JDialog((Dialog) window, title, true);
	} else {
	    // A null window is cast to Frame as well, which picks the JDialog constructor with no
	    // owner.
	    dialog = new JDialog((Frame)  window, title, true);
	}
	
	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new java.awt.BorderLayout());
	// The chooser itself becomes the dialog's content. Adding it here takes it out of any earlier
	// parent, so the same chooser can be shown again.
	contentPane.add(this, java.awt.BorderLayout.CENTER);
	
	    if (sPreferredSize != null)
	    	dialog.setSize(sPreferredSize);
		else
			dialog.pack();

	BG_TSwingUtilities.setWindowLocationRelativeTo(dialog, null);

	// Rescan happens before setVisible because setVisible does not return until the dialog closes.
	rescanCurrentDirectory();

	returnValue = CANCEL_OPTION;
	// The dialog is modal, so this blocks until approveSelection or cancelSelection hides it.
	dialog.setVisible(true);
	// The size the user left is kept in a static field. The next dialog from any chooser opens at
	// that size, and only the first one is packed.
	sPreferredSize = dialog.getSize();
	dialog.dispose();
	// dialog is non-null only while it is showing. setDialogTitle, approveSelection,
	// cancelSelection and NewFolderDialog's owner all depend on that.
	dialog = null;
	// returnValue is reset before showing. If the window is closed without approve or cancel,
	// this returns CANCEL_OPTION.
	return returnValue;
    }

    /**
     * Returns the type of this dialog.  The default is
     * <code>OPEN_DIALOG<code>.
     *
     * @return the type of dialog to be displayed:
     * <ul>
     * <li>OPEN_DIALOG
     * <li>SAVE_DIALOG
     * <li>CUSTOM_DIALOG
     * <ul>
     * @see #setDialogType
     */  
    public int getDialogType() {
	return dialogType;
    }

    /**
     * Sets the type of this dialog.  Use <code>OPEN_DIALOG<code> when you
     * want to bring up a dialog that the user can use to open a file.
     * Use <code>SAVE_DIALOG<code> when you want to bring up a
     * dialog that the user can use to save a file.
     * Use <code>CUSTOM_DIALOG<code> when you want to bring up a
     * dialog with a custom approve button.
     * The default is <code>OPEN_DIALOG<code>.
     * <p>
     * Note: any call to <code>setApproveButtonText<code> with non-null text will set
     * dialogType to be <code>CUSTOM_DIALOG<code>.
     *
     * @see #showDialog
     * @see #showOpenDialog
     * @see #showSaveDialog
     * @beaninfo
     *   preferred: true
     * description: The type of standard dialog to show.
     *
     * @param dialogType the type of dialog to be displayed:
     *
     */
    public void setDialogType(int dialogType) {
	// Besides skipping no-op changes, this early return ends the calls back and forth between
	// setDialogType and setApproveButtonText.
	if (this.dialogType == dialogType) {
	    return;
	}
	if(!(dialogType == OPEN_DIALOG || dialogType == SAVE_DIALOG || dialogType == CUSTOM_DIALOG)) {
	    throw new IllegalArgumentException("Incorrect Dialog Type: " + dialogType);
	}
	int oldValue = this.dialogType;
	this.dialogType = dialogType;
	// Standard dialogs use the look and feel's approve text, so any custom text is dropped.
	if(dialogType == OPEN_DIALOG || dialogType == SAVE_DIALOG) {
	    setApproveButtonText(null);
	}
	firePropertyChange(DIALOG_TYPE_CHANGED_PROPERTY, oldValue, dialogType);
    }

    /**
     * Sets the string that goes in the dialog's title bar.
     *
     * @beaninfo
     *   preferred: true
     * description: The title of the dialog window.
     */
    public void setDialogTitle(String dialogTitle) {
    	// Not a bound property, so no event fires. An open dialog is retitled at once.
    	this.dialogTitle = dialogTitle;
    	if(dialog != null) {
    		dialog.setTitle(dialogTitle);
    	}
    }

    /**
     * Gets the string that goes in the dialog's title bar.
     *
     * @see #setDialogTitle
     */
    public String getDialogTitle() {
	return dialogTitle;
    }

    /**
     * Sets the tooltip text for the approve button.
     *
     * @beaninfo
     *   preferred: true
     * description: Text that goes in the tooltip for the approve button.
     *       bound: true
     */
    public void setApproveButtonToolTipText(String toolTipText) {
	if (approveButtonToolTipText == toolTipText) {
	    return;
	}
	String oldValue = approveButtonToolTipText;
	approveButtonToolTipText = toolTipText;
	// Setting a tooltip also switches the chooser to CUSTOM_DIALOG, just as setting the approve
	// text does.
	setDialogType(CUSTOM_DIALOG);
	firePropertyChange(APPROVE_BUTTON_TOOL_TIP_TEXT_CHANGED_PROPERTY, oldValue, approveButtonToolTipText);
    }

    /**
     * Gets the tooltip text used for the approve button.
     *
     * @see #setApproveButtonToolTipText
     */
    public String getApproveButtonToolTipText() {
	return approveButtonToolTipText;
    }

    /**
     * Gets the text used in the approve button. Null (default)
     * means the default used by the look and feel is used.
     *
     * @see #setApproveButtonText
     */
    public String getApproveButtonText() {
	return approveButtonText;
    }

    /**
     * Returns the mnemonic to activate the approve button.
     */
    public int getApproveButtonMnemonic() {
	return approveButtonMnemonic;
    }

    /*
     * @see #setApproveButtonMnemonic
     * @see #setApproveButtonText
     */
    public void setApproveButtonMnemonic(int mnemonic) {
	if(approveButtonMnemonic == mnemonic) {
	    return;
	}
	int oldValue = approveButtonMnemonic;
	approveButtonMnemonic = mnemonic;
	firePropertyChange(APPROVE_BUTTON_MNEMONIC_CHANGED_PROPERTY, oldValue, approveButtonMnemonic);
    }

    /*
     * Lower-case letters are converted to their upper-case key codes.
     *
     * @see #setApproveButtonMnemonic
     * @see #setApproveButtonText
     */
    public void setApproveButtonMnemonic(char mnemonic) {
	int vk = (int) mnemonic;
	// Only ASCII lower-case letters are shifted. For example, 'a' is 97, minus 32 gives 65, the
	// code of 'A'. Every other char is passed through unchanged.
	if(vk >= 'a' && vk <='z') {
	    vk -= ('a' - 'A');
	}
	setApproveButtonMnemonic(vk);
    }

    /**
     * Sets the text used in the approve button. Null (default) means
     * the default used by the look and feel is used.
     * <p>
     * Note: Any call to this method with non-null text will set dialogType to be CUSTOM_DIALOG.
     *
     * @beaninfo
     *   preferred: true
     * description: Text that goes in the approve button.
     *
     * @see #getApproveButtonText
     * @see #setApproveButtonMnemonic(char)
     */
    public void setApproveButtonText(String approveButtonText) {
	// Comparison is by reference, so an equal but distinct String still counts as a change and
	// forces CUSTOM_DIALOG.
	if (this.approveButtonText == approveButtonText) {
	    return;
	}
	String oldValue = this.approveButtonText;
	this.approveButtonText = approveButtonText;
	if (approveButtonText != null)
	    setDialogType(CUSTOM_DIALOG);
	firePropertyChange(APPROVE_BUTTON_TEXT_CHANGED_PROPERTY, oldValue, approveButtonText);
    }

    /**
     * Gets the list of user choosable file filters.
     *
     * @return a <code>ResourceFilter</code> array containing all the <code>ResourceFilter</code>s
     *   in the user choosable list.
     * @see #addChoosableFileFilter
     * @see #removeChoosableFileFilter
     * @see #resetChoosableFileFilters
     */
    public ResourceFilter[] getChoosableFileFilters() {
	ResourceFilter[] filterArray = new ResourceFilter[filters.size()];
	filters.copyInto(filterArray);
	return filterArray;
    }

    /**
     * Adds a filter to the list of user choosable file filters
     * and makes it the current file filter.
     *
     * @see #getChoosableFileFilters
     * @param filter the <code>ResourceFilter</code> to add to the choosable file filter list
     * */
    public void addChoosableFileFilter(ResourceFilter filter) {
	if(filter != null && !filters.contains(filter)) {
	    // The snapshot is a separate array, so old and new values differ by identity and the
	    // listeners see both lists.
	    ResourceFilter[] oldValue = getChoosableFileFilters();
	    filters.addElement(filter);
	    firePropertyChange(CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, oldValue, getChoosableFileFilters());
	}
	// Runs even when the filter was already listed or is null. A null argument therefore clears
	// the current filter without changing the list.
	setFileFilter(filter);
    }

    /**
     * Removes a filter from the list of user choosable file filters. Returns
     * true if the file filter was removed.
     *
     * @see #addChoosableFileFilter
     * @see #getChoosableFileFilters
     * @param f the file filter to be removed
     * @return true if the file filter was removed
     */
    public boolean removeChoosableFileFilter(ResourceFilter f) {
	if(filters.contains(f)) {
	    // The current filter is cleared before removal, so it never points at a filter that is no
	    // longer choosable.
	    if (getFileFilter() == f)
	    	setFileFilter(null);
	    ResourceFilter[] oldValue = getChoosableFileFilters();
	    filters.removeElement(f);
	    firePropertyChange(CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, oldValue, getChoosableFileFilters());
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Resets the choosable file filter list to its starting state. Normally,
     * this removes all added file filters while leaving the
     * <code>AcceptAll<code> file filter.
     *
     * @see #addChoosableFileFilter
     */
    public void resetChoosableFileFilters() {
	ResourceFilter[] oldValue = getChoosableFileFilters();
	// Clearing the current filter first keeps it from referring to a removed entry. Re-adding
	// accept-all then makes it current again and fires its own list event before the one below.
	setFileFilter(null);
	filters.removeAllElements();
	if(isAcceptAllFileFilterUsed()) {
	    addChoosableFileFilter(getAcceptAllFileFilter());
	}
	firePropertyChange(CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, oldValue, getChoosableFileFilters());
    }

    /**
     * Returns the <code>AcceptAll</code> file filter provided by the UI,
     * or null if there is no UI.
     */
    public ResourceFilter getAcceptAllFileFilter() {
	ResourceFilter filter = null;
	// Without an installed UI there is no accept-all filter, and null is returned.
	if(getUI() != null) {
	    filter = getUI().getAcceptAllResourceFilter(this);
	}
	return filter;
    }

    /**
     * Returns whether the <code>AcceptAll<code> ResourceFilter is used.
     * @return true if the <code>AcceptAll</code> ResourceFilter is used
     * @see #setAcceptAllFileFilterUsed
     */
    private boolean isAcceptAllFileFilterUsed() {
	return useAcceptAllFileFilter;
    }

    /**
     * Determines whether the <code>AcceptAll<code> ResourceFilter is used
     * as an actual choice of choosable filters.  
     * The default is that the <code>AcceptAll<code> ResourceFilter is used.
     *
     * @param b <code>true</code> if the <code>AcceptAll</code> ResourceFilter will be used
     * @beaninfo
     *       bound: true
     *   preferred: true
     * description: Sets whether the AcceptAll ResourceFilter is used as an choosable filter.
     * @see #getAcceptAllFileFilter
     */
    public void setAcceptAllFileFilterUsed(boolean b) {
	boolean old = useAcceptAllFileFilter;
	useAcceptAllFileFilter = b;
	if(!b) {
	    removeChoosableFileFilter(getAcceptAllFileFilter());
	} else {
	    // Removing before adding moves accept-all to the end of the list and makes it the current
	    // filter. With no UI both calls get null: nothing is added, and the current filter is
	    // cleared.
	    removeChoosableFileFilter(getAcceptAllFileFilter());
	    addChoosableFileFilter(getAcceptAllFileFilter());
	}
	firePropertyChange(ACCEPT_ALL_FILE_FILTER_USED_CHANGED_PROPERTY, old, useAcceptAllFileFilter);
    }

    /**
     * Returns the accessory component.
     *
     * @return this GenChooser's accessory component, or null
     * @see #setAccessory
     */
    public JComponent getAccessory() {
	return accessory;
    }

    /**
     * Sets the accessory component. It can be used for anything
     * that the programmer wishes, such as extra custom chooser controls.
     * <p>
     * Note: if there was a previous accessory, you should unregister
     * any listeners that the accessory might have registered with the
     * file chooser.
     *
     * @beaninfo
     *       bound: true
     *   preferred: true
     * description: The accessory comp to be displayed.
     *
     * @see #getAccessory
     */
    public void setAccessory(JComponent newAccessory) {
	JComponent oldValue = accessory;
	accessory = newAccessory;
	firePropertyChange(ACCESSORY_CHANGED_PROPERTY, oldValue, accessory);
    }

    /**
     * Sets the file selection mode (files only, directories only, or both).
     * The value is not validated.
     *
     * @see #getFileSelectionMode
     */
    public void setFileSelectionMode(int mode) {
	// The mode is not checked. A value outside the three constants makes both
	// isFileSelectionEnabled and isDirectorySelectionEnabled return false.
	if(fileSelectionMode == mode) {
	    return;
	}

	int oldValue = fileSelectionMode;
	fileSelectionMode = mode;
	firePropertyChange(FILE_SELECTION_MODE_CHANGED_PROPERTY, oldValue, fileSelectionMode);
    }

    /**
     * Returns the current file-selection mode.
     * The default is <code>FILES_ONLY<code>.
     *
     * @see #setFileSelectionMode
     * @return the type of files to be displayed:
     * <ul>
     * <li>FILES_ONLY
     * <li>DIRECTORIES_ONLY
     * <li>FILES_AND_DIRECTORIES
     *
     * </ul>
     */
    public int getFileSelectionMode() {
	return fileSelectionMode;
    }

    /**
     * Convenience call that determines if files are selectable based on the
     * current file selection mode.
     *
     * @see #setFileSelectionMode
     * @see #getFileSelectionMode
     * @return true if files are selectable.
     */
    public boolean isFileSelectionEnabled() {
	return ((fileSelectionMode == FILES_ONLY) || (fileSelectionMode == FILES_AND_DIRECTORIES));
    }

    /**
     * Convenience call that determines if directories are selectable based 
     * on the current file selection mode.
     *
     * @see #setFileSelectionMode
     * @see #getFileSelectionMode
     * @return true if directories are selectable.
     */
    public boolean isDirectorySelectionEnabled() {
	return ((fileSelectionMode == DIRECTORIES_ONLY) || (fileSelectionMode == FILES_AND_DIRECTORIES));
    }

    /**
     * Sets the file chooser to allow multiple file selections.
     *
     * @beaninfo
     *       bound: true
     *   preferred: true
     * description: Sets multiple file selection mode.
     *
     * @param b <code>true</code> if multiple files may be selected
     * @see #isMultiSelectionEnabled
     */
    public void setMultiSelectionEnabled(boolean b) {
	if(multiSelectionEnabled == b) {
	    return;
	}
	boolean oldValue = multiSelectionEnabled;
	multiSelectionEnabled = b;
	firePropertyChange(MULTI_SELECTION_ENABLED_CHANGED_PROPERTY, oldValue, multiSelectionEnabled);
    }

    /**
     * Returns true if multiple file selection is enabled.
     *
     * @see #setMultiSelectionEnabled
     * @return true if multiple files can be selected.
     */
    public boolean isMultiSelectionEnabled() {
	return multiSelectionEnabled;
    }

    /**
     * Returns true if hidden files are not shown in the file chooser; otherwise,
     * returns false.
     *
     * @return the status of the file hiding property
     * @see #setFileHidingEnabled
     */
    public boolean isFileHidingEnabled() {
	return useFileHiding;
    }

    /**
     * Sets file hiding on or off. If true, hidden files are not shown
     * in the file chooser.
     *
     * @beaninfo
     *   preferred: true
     *       bound: true
     * description: Sets file hiding on or off.
     *
     * @param b the boolean value that determines whether file hiding is
     *     turned on
     * @see #isFileHidingEnabled
     */
    public void setFileHidingEnabled(boolean b) {
	boolean oldValue = useFileHiding;
	useFileHiding = b;
	firePropertyChange(FILE_HIDING_CHANGED_PROPERTY, oldValue, useFileHiding);
    }

    /**
     * Sets the current file filter. The file filter is used by the
     * file chooser to filter out files from the user's view.
     *
     * @beaninfo
     *   preferred: true
     *       bound: true
     * description: Sets the File Filter used to filter resource display.
     *
     * @param filter the new current file filter to use
     * @see #getFileFilter
     */
    public void setFileFilter(ResourceFilter filter) {
    	ResourceFilter oldValue = fileFilter;
	    fileFilter = filter;
	    // A selection the new filter rejects is dropped, which fires a selected-file change. A
	    // null filter keeps the selection.
	    if (selectedFile != null && fileFilter != null && !fileFilter.accept(selectedFile))
	    	setSelectedFile(null);
	    firePropertyChange(FILE_FILTER_CHANGED_PROPERTY, oldValue, fileFilter);
    }

    /**
     * Returns the currently selected resource filter.
     *
     * @return the currently selected resource filter
     * @see #setFileFilter
     */
    public ResourceFilter getFileFilter() {
	return fileFilter;
    }
    
    /**
     * Sets a custom ResourceView to customize the appearance of the GUI. For example,
     * you can customize the icon of a resource and change the name of the directory.
     * <p>
     * Where it returns null, the view delivered by the UI is used.
     * <p>
     *
     * @see ResourceView
     *
     * @beaninfo
     *   preferred: true
     *       bound: true
     * description: Sets the resource view used to display filenames.
     *
     * @see #getFileView
     */
    public void setFileView(ResourceView fileView) {
	ResourceView oldValue = this.fileView;
	this.fileView = fileView;
	firePropertyChange(FILE_VIEW_CHANGED_PROPERTY, oldValue, fileView);
    }

    /**
     * Returns the current file view used by this file chooser.
     *
     * @see #setFileView
     * @return the ResourceView for this file chooser
     */
    public ResourceView getFileView() {
	return fileView;
    }

    /**
     * Returns the File name of the specified file object. 
     *
     * @see ResourceView#getName
     * @see #setFileView
     *
     * @return the Filename associated with file
     */
    public String getName(IResource f) {
	// The custom fileView wins. The UI's view is consulted only where that gives null, and the
	// result is null when neither answers. The other view helpers below follow the same order.
	String filename = null;
	if (getFileView() != null)
		filename = getFileView().getName(f);
	if ((filename == null) && (uiFileView != null) )
		filename = uiFileView.getName(f);
	return filename;
    }

    /**
     * Returns the localized name of the specified file object. 
     *
     * @see ResourceView#getLocalizedName
     * @see #setFileView
     *
     * @return the localized name associated with file
     */
    public String getLocalizedName(IResource f) {
	String localizedname = null;
	if (getFileView() != null)
		localizedname = getFileView().getLocalizedName(f);
	if ((localizedname == null) && (uiFileView != null) )
		localizedname = uiFileView.getLocalizedName(f);
	return localizedname;
    }

    /**
     * Returns the FilePath of the specified file object. 
     *
     * @see ResourceView#getPath
     * @see #setFileView
     *
     * @return the FilePath associated with file
     */
    public String getPath(IResource f) {
	String filePath = null;
	if (getFileView() != null)
		filePath = getFileView().getPath(f);
	if ((filePath == null) && (uiFileView != null) )
		filePath = uiFileView.getPath(f);
	return filePath;
    }

    /**
     * Returns the localized FilePath of the specified file object. 
     *
     * @see ResourceView#getLocalizedPath
     * @see #setFileView
     *
     * @return the FilePath associated with file
     */
    public String getLocalizedPath(IResource f) {
	String filePath = null;
	if (getFileView() != null)
		filePath = getFileView().getLocalizedPath(f);
	if ((filePath == null) && (uiFileView != null) )
		filePath = uiFileView.getLocalizedPath(f);
	return filePath;
    }

    /**
     * Returns the File description of the specified file object.
     *
     * @see ResourceView#getDescription
     * @see #setFileView
     *
     * @return the File description associated with file
     */
    public String getDescription(IResource f) {
	String description = null;
	if (getFileView() != null)
		description = getFileView().getDescription(f);
	if ((description == null) && (uiFileView != null) )
		description = uiFileView.getDescription(f);
	return description;
    }

    /**
     * Returns the File type Description (Kind) of the specified file object.
     *    
     * @see ResourceView#getTypeDescription
     * @see #setFileView
     *
     * @return "Resource Kind"
     */
    public String getTypeDescription(IResource f) {
	String description = null;
	if (getFileView() != null)
		description = getFileView().getTypeDescription(f);
	if ((description == null) && (uiFileView != null) )
		description = uiFileView.getTypeDescription(f);
	return description;
    }

    /**
     * Returns the File Icon of the specified file object.
     *
     * @see ResourceView#getIcon
     * @see #setFileView
     *
     * @return the File icon associated with file
     */
    public Icon getIcon(IResource f) {
	Icon icon = null;
	if (getFileView() != null)
		icon = getFileView().getIcon(f);
	if ((icon == null) && (uiFileView != null) )
		icon = uiFileView.getIcon(f);
	return icon;
    }

    /**
     * Returns true if the file (directory) can be visited. 
     * Returns false if the directory cannot be traversed. 
     *
     * @see ResourceView#isTraversable
     * @see #setFileView
     * @return true if the file/directory can be traversed, otherwise false
     */
    public boolean isTraversable(IResource f) {
	Boolean traversable = null;
	if (getFileView() != null)
		traversable = getFileView().isTraversable(f);
	if ((traversable == null) && (uiFileView != null) )
		traversable = uiFileView.isTraversable(f);
	// With no answer from either view, a resource is traversable exactly when it is a directory. A
	// null resource is never traversable.
	if ((traversable == null) && (f != null)) {
	    if (f.isDirectory())
	    	traversable = Boolean.TRUE; 
	    else
	    	traversable = Boolean.FALSE;
	} else if (traversable == null) {
	    return false;
	}
	return (traversable.booleanValue());
    }

    /**
     * Returns true if the file should be displayed. 
     *
     * @see #setFileFilter
     *
     * @return true if the file is displayed
     * @param f the File
     */
    public boolean accept(IResource f) {
	boolean shown = true;
	// With no current filter, every resource is shown.
	if(fileFilter != null) {
	    shown = fileFilter.accept(f);
	}
	return shown;
    }

    /**
     * Sets the resource manager that the GenChooser uses for accessing
     * resources, and moves to its current resource.
     * @param fsv  the new IResourceMgr to use to access resources
     * @see #getFileSystemView
     */
    public void setFileSystemView(IResourceMgr fsv) {
	IResourceMgr oldValue = fileSystemView;
	fileSystemView = fsv;
	firePropertyChange(FILE_SYSTEM_VIEW_CHANGED_PROPERTY, oldValue, fileSystemView);
        // fsv must not be null, since it is dereferenced here. Listeners hear about the new
        // manager before the directory moves.
        setCurrentDirectory(fsv.getCurrentResource());
    }

    /**
     * Returns the file system view.
     *
     * @see #setFileSystemView
     * @return the IResourceMgr object that is used to access the file system
     */
    public IResourceMgr getFileSystemView() {
	return fileSystemView;
    }
    
    /**
     * Refreshes the filesystemview
     *
     */
    public void refreshFileSystemView() {
    	try
    	{
    		getFileSystemView().refresh();
			// The old value is null, so this event fires even though the manager object itself is
			// unchanged.
			firePropertyChange(FILE_SYSTEM_VIEW_CHANGED_PROPERTY, null, fileSystemView);
			// Clearing currentDirectory first defeats the same-directory early return in
			// setCurrentDirectory, so the refreshed manager's resource is applied and a change
			// event fires.
			currentDirectory = null;
			this.setCurrentDirectory(getFileSystemView().getCurrentResource());
    	}
    	catch (Exception e)
    	{
    		// Any failure in refresh or in the directory reset is printed and swallowed. The
    		// chooser keeps whatever state it had reached.
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns the ResourceMgr object that is used to access the file system.
     *
     * @see #setFileSystemView
     * @return the IResourceMgr object that is used to access the file system
     */
    public IResourceMgr getResourceMgr() {
    	return fileSystemView;
    }

    /**
     * Called by the UI when the user hits the Approve button.
     * This can also be called by the programmer.
     * If an approve watcher is set and refuses, nothing happens.
     * Otherwise this method causes an action event to fire
     * with the command string equal to 
     * <code>APPROVE_SELECTION<code>.
     *
     * @see #APPROVE_SELECTION
     */
    public void approveSelection() {
    	boolean canApprove = true;
    	// A watcher that returns false vetoes the approve. The dialog stays open, returnValue is
    	// unchanged and no action event fires.
    	if (iApproveWatcher != null)
    		canApprove = iApproveWatcher.watch();
    	if (!canApprove)
    		return;
    		
	// returnValue is set before the dialog is hidden, so showDialog reads the approved state once
	// setVisible returns.
	returnValue = APPROVE_OPTION;
	if(dialog != null) {
	    dialog.setVisible(false);
	}
	fireActionPerformed(APPROVE_SELECTION);
    }

    /**
     * Called by the UI when the user hits the Cancel button.
     * This can also be called by the programmer.
     * If a cancel watcher is set and refuses, nothing happens.
     * Otherwise this method causes an action event to fire
     * with the command string equal to 
     * <code>CANCEL_SELECTION<code>.
     *
     * @see #CANCEL_SELECTION
     */
    public void cancelSelection() {
    	boolean canCancel = true;
    	// A watcher that returns false vetoes the cancel, exactly as the approve watcher does in
    	// approveSelection.
    	if (iCancelWatcher != null)
    		canCancel = iCancelWatcher.watch();
    	if (!canCancel)
    		return;
    		
	returnValue = CANCEL_OPTION;
	if(dialog != null) {
	    dialog.setVisible(false);
	}
	fireActionPerformed(CANCEL_SELECTION);
    }

    /**
     * Adds an ActionListener to the file chooser.
     *
     * @param l  the listener to be added
     *
     * @see #approveSelection
     * @see #cancelSelection
     */
    public void addActionListener(ActionListener l) {
	listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes an ActionListener from the file chooser.
     *
     * @param l  the listener to be removed
     *
     * @see #addActionListener
     */
    public void removeActionListener(ActionListener l) {
	listenerList.remove(ActionListener.class, l);
    }
    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.  The event instance 
     * is lazily created using the <code>command<code> parameter. 
     *
     * @see javax.swing.event.EventListenerList
     */ 
    protected void fireActionPerformed(String command) {
	Object[] listeners = listenerList.getListenerList();
	ActionEvent e = null;
        // The listener list stores class and listener in pairs, so the loop steps by two from the
        // end and notifies the last-added listener first. A single event is built lazily and
        // shared by all listeners.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
		if (e == null) {
		    e = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,command);
		}
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }
    }
    
    private Class<?> getUIClassForLookAndFeel() 
    {
    	LookAndFeel currentLAF = UIManager.getLookAndFeel();
    	// Keys are LookAndFeel.getID() values. An ID missing from sGenChooserUITable uses the
    	// Windows UI class, as Metal and Aqua do (the Basic one is abstract).
    	String uiClassKey = sGenChooserUITable.get(currentLAF.getID());
    	if (uiClassKey == null)
    		uiClassKey = sGenChooserUITable.get("Windows");
    	Class<?> uiClass 	= null;
    	try
    	{
    		uiClass = uiClassKey != null ? Class.forName(uiClassKey) : null;
    	}
    	catch (ClassNotFoundException e)
    	{
    		e.printStackTrace();
    	}
    	return uiClass;
    }
    
    private ComponentUI getUIForLookAndFeel()
    {
    	Class<?> cls = getUIClassForLookAndFeel();
    	Object ui = null;
    	if (cls == null) 
    	{
    		System.err.println("no ComponentUI class for: " + this);
    	} 
    	else 
    	{
    		try 
    		{
    			// The UI class is located by name, so it must declare a public static
    			// createUI(JComponent). Any failure is printed and yields a null UI.
    			Method m = cls.getMethod("createUI", new Class[]{JComponent.class});
    			ui = m.invoke(null, new Object[]{this});
    		}
    		catch (NoSuchMethodException e) 
    		{
    			System.err.println("static createUI() method not found in " + cls);
    		} 
    		catch (Exception e) 
    		{
    			System.err.println("createUI() failed for " + this + " " + e);
    		}
    	}
    	return (ComponentUI)ui;
    }

    /**
     * Resets the UI property to a value from the current look and feel.
     */
    @Override
    public void updateUI() 
    {
    	// The UI class is chosen from sGenChooserUITable by the current look and feel's ID, or the
    	// Windows entry when the ID is missing. getUI() is dereferenced right after, so that class
    	// must provide createUI.
    	setUI(getUIForLookAndFeel());
    	// Only after this is set do the get...(IResource) view helpers and isTraversable fall back
    	// to the UI's view.
    	uiFileView = getUI().getFileView(this);
    	if (isAcceptAllFileFilterUsed()) 
	    	addChoosableFileFilter(getAcceptAllFileFilter());
    }

    /**
     * Returns a string that specifies the name of the l&f class
     * that renders this component.
     *
     * @return "GenChooserUI"
     *
     * @see JComponent#getUIClassID
     * @see javax.swing.UIDefaults#getUI
     */
    @Override
    public String getUIClassID() {
    	return "GenChooserUI";
    }

    @Override
    public GenChooserUI getUI() {
	return (GenChooserUI) ui;
    }
    
	public String getFolderName(IResource iDir)
	{
		// Blocks until the user closes the modal dialog. The result is the typed name, or null on
		// cancel or when the window is closed.
		return new NewFolderDialog(getFileSystemView().getDefaultNewFolder(), iDir).getNewFolderName();
	}
	class NewFolderDialog extends BG_TOptionDialog 
	{
		private String iName;

		private BG_TTextField iNewFolder;

		NewFolderDialog(String iFolderName, IResource iDir) {
			// The owner is the chooser's dialog, which is null unless the chooser is currently
			// showing.
			super(GenChooser.this.dialog, Loc.translate("applications.genchooser.newfolder"));

			setModal(true);
			setDefaultCloseOperation(BG_TOptionDialog.DISPOSE_ON_CLOSE);

			iNewFolder = new BG_TTextField();
			if (iFolderName != null)
				iNewFolder.setText(iFolderName);

			BG_TParameterGroup tParGroupName 	= new BG_TParameterGroup(true);
			BG_TParameterGroup tParGroupResourceType = new BG_TParameterGroup(true);

			JPanel tContentPage = new BG_TPageBox();

			tContentPage.add(new BG_TParameterContainer(tParGroupResourceType, new JLabel(Loc.translate("applications.genchooser.currentfolder"))));
			// iDir must not be null, since its localized path is displayed here.
			tContentPage.add(new BG_TParameterContainer(tParGroupResourceType, BG_TDetailsPane.createValueComponent(iDir.getLocalizedPath())));
			tContentPage.add(Box.createVerticalStrut(13));
			tContentPage.add(new BG_TParameterContainer(tParGroupName, iNewFolder, new JLabel(Loc.translate("applications.genchooser.name")), 1));
			setContent(tContentPage);

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			// The packed size becomes the minimum, so the dialog cannot be shrunk below its
			// laid-out content.
			setMinimumSize(getSize());
		}

		public String getNewFolderName() {
			setLocationRelativeTo(null);
			setVisible(true);
			return iName;
		}

		public String getResult() {
			return iName;
		}

		@Override
		public void yes() {
			// The name is read when the user confirms. cancel clears it, so getNewFolderName
			// returns null after a cancel.
			iName = iNewFolder.getText();
			super.yes();
		}

		@Override
		public void cancel() {
			iName = null;
			super.cancel();
		}
	}
}
