/*
 * Supplies the shared Swing look-and-feel logic for a chooser over IResource entries. installUI
 * loads icons and localized strings, builds a BasicBranchModel, calls the subclass's
 * installComponents, then wires listeners and the ESC and F5 key bindings; uninstallUI removes
 * children and listeners again. The approve button's text, mnemonic and tooltip come from the
 * chooser's own setting when present, otherwise from its dialog type. One instance of each
 * navigation and selection action is created per delegate and handed out through getters. Icons
 * are cached twice: per type string in typeIcons, and per resource in the nested
 * BasicResourceView, whose getIcon falls back to the type-based lookups.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base class for UI delegates that handle gen. files. Contains
 * some methods and data that are shared by all UI delegates that handle
 * gen. files.
 */
public abstract class BasicGenChooserUI extends GenChooserUI {

	protected Icon directoryIcon = null;
	protected Icon fileIcon = null;
	protected Icon computerIcon = null;
	protected Icon hardDriveIcon = null;
	protected Icon notExistsHardDriveIcon = null;
	protected Icon floppyDriveIcon = null;
    /**
     * Shared cache for getFileIcon and getFolderIcon: file entries are keyed by the bare type and
     * folder entries by type plus "_closed", so a file type and a folder type with the same name
     * get separate slots; the capacity of 5 only sizes the initial table.
     */
    protected Hashtable typeIcons = new Hashtable(5);

	protected Icon newFolderIcon = null;
	protected Icon upFolderIcon = null;
	protected Icon homeFolderIcon = null;
	protected Icon listViewIcon = null;
	protected Icon detailsViewIcon = null;

	protected int saveButtonMnemonic = 0;
	protected int openButtonMnemonic = 0;
	protected int cancelButtonMnemonic = 0;
	protected int updateButtonMnemonic = 0;
	protected int helpButtonMnemonic = 0;

	protected String saveButtonText = null;
	protected String openButtonText = null;
	protected String cancelButtonText = null;
	protected String updateButtonText = null;
	protected String helpButtonText = null;

	/**
	 * These tooltip fields are static, so every loadStrings call on any delegate overwrites the
	 * values seen by all instances.
	 */
	protected static String saveButtonToolTipText = null;
	protected static String openButtonToolTipText = null;
	protected static String cancelButtonToolTipText = null;
	protected static String updateButtonToolTipText = null;
    protected static String helpButtonToolTipText = null;

    //The Action classes
	private Action approveSelectionAction = new ApproveSelectionAction();
	private Action cancelSelectionAction = new CancelSelectionAction();
	private Action updateAction = new UpdateAction();
	private Action newFolderAction = new NewFolderAction();
	private Action goHomeAction = new GoHomeAction();
	private Action changeToParentDirectoryAction =	new ChangeToParentDirectoryAction();

	/**
	 * Set in installUI and reset to null in uninstallUI; getFileChooser, the listeners and all
	 * actions read this field, so they rely on the delegate being installed.
	 */
	private GenChooser filechooser = null;

	private PropertyChangeListener propertyChangeListener = null;
	private AncestorListener ancestorListener = null;

	private AcceptAllResourceFilter acceptAllResourceFilter = new AcceptAllResourceFilter();

	/**
	 * Returned by BasicResourceView.getTypeDescription; these English defaults stay in effect
	 * unless a subclass assigns other text.
	 */
	protected String fileDescription = "Generic File";
	protected String directoryDescription = "Directory";

	protected BasicBranchModel model = null;
	
	/**
	 * A single view per delegate; clearIconCache forwards to it, and getFileView returns it
	 * whatever chooser is passed.
	 */
	public BasicResourceView fileView = new BasicResourceView();

	protected JPanel accessoryPanel = null;


	public abstract String getFileName();
	public abstract void setFileName(String fileName);

	public abstract String getDirectoryName();
	public abstract void setDirectoryName(String dirName);


    public abstract void ensureFileIsVisible(GenChooser fc, IResource f);
    public abstract void rescanCurrentDirectory(GenChooser fc);

    /**
     * Returns no listener here, so addListeners registers only the model; subclasses override this
     * to react to chooser property changes.
     */
    public PropertyChangeListener createPropertyChangeListener(GenChooser fc) {
		return null;
	}

	/**
	 * The argument is ignored; the chooser is bound only when installUI runs.
	 */
	public BasicGenChooserUI(GenChooser b) {
	}

	/**
	 * The order matters: filechooser and accessoryPanel are set first so installComponents and the
	 * listeners can reach them through the getters, and the model must exist before addListeners
	 * registers it as a property change listener.
	 */
	public void installUI(JComponent c) {
		accessoryPanel = new JPanel(new BorderLayout());

		filechooser = (GenChooser) c;

		loadIcons();
		loadStrings();

		createModel(filechooser);

		installComponents(filechooser);

		addListeners(filechooser);
	}

	public void uninstallUI(JComponent c) {
		// Listeners are removed while filechooser is still set, since uninstallListeners is handed
		// that field; the fields are cleared only afterwards.
		filechooser.removeAll();
		uninstallListeners(filechooser);

		if (accessoryPanel != null)
			accessoryPanel.removeAll();

		filechooser = null;
		accessoryPanel = null;
	}

	protected void uninstallListeners(GenChooser fc) {
		if (propertyChangeListener != null) {
			fc.removePropertyChangeListener(propertyChangeListener);
		}

		// The model was registered unconditionally in addListeners, so it is removed
		// unconditionally here.
		fc.removePropertyChangeListener(model);

		//unregister Keyboard Actions we initiated
		fc.unregisterKeyboardAction(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));

		// Clearing the field keeps a later install from removing a stale listener object.
		fc.removeAncestorListener(ancestorListener);
		ancestorListener = null;
	}


	protected void loadIcons() {
		directoryIcon = UIManager.getIcon("Tree.closedIcon");
		fileIcon = UIManager.getIcon("FileView.fileIcon");
		computerIcon = UIManager.getIcon("FileView.computerIcon");
		hardDriveIcon = UIManager.getIcon("FileView.hardDriveIcon");
        // Wraps the hard drive icon so roots whose exists() is false show it crossed out; getIcon
        // picks between the two.
        notExistsHardDriveIcon = new NotExistsIcon(hardDriveIcon);
		floppyDriveIcon = UIManager.getIcon("FileView.floppyDriveIcon");

		newFolderIcon = UIManager.getIcon("FileChooser.newFolderIcon");
		upFolderIcon = UIManager.getIcon("FileChooser.upFolderIcon");
		homeFolderIcon = UIManager.getIcon("FileChooser.homeFolderIcon");
		detailsViewIcon = UIManager.getIcon("FileChooser.detailsViewIcon");
		listViewIcon = UIManager.getIcon("FileChooser.listViewIcon");
	}

	/**
	 * For the given type find the aprop. icon of type 'TYPE-file'.
	 * Falls back to the default file icon; results are cached per type.
	 */
	protected Icon getFileIcon(String type)
	{
        // Hashtable rejects null keys, so type must be non-null. Example: type "xml" looks up the
        // image "xml-file"; if it is not found, the default fileIcon is stored under "xml", so
        // later calls skip the image lookup.
        Icon icon = (Icon) typeIcons.get(type);
        //If the icon for this type was already searched, then return it
        if (icon == null) {
            BG_TImageIcon tImageIcon = new BG_TImageIcon(type + "-file");
    		icon = tImageIcon.isFound() ? (Icon) tImageIcon : fileIcon;
            typeIcons.put(type, icon);
        }
		return icon;
	}

	/**
	 * For the given type find the aprop. icon of type 'TYPE_closed-folder'.
	 * Falls back to the default directory icon; results are cached per type.
	 */
	protected Icon getFolderIcon(String type)
	{
        // Example: type "xml" becomes key "xml_closed" and image name "xml_closed-folder"; a miss
        // caches the default directory icon under that key.
        String typeKey = type + "_closed";
        Icon icon = (Icon) typeIcons.get(typeKey);
        if (icon == null) {
            BG_TImageIcon tImageIcon = new BG_TImageIcon(typeKey + "-folder");
            if (tImageIcon.isFound()) {
                icon = (Icon) tImageIcon;
    		} else {
    			icon = directoryIcon;
            }
            typeIcons.put(typeKey, icon);
        }
		return icon;
	}

	protected void loadStrings() {
		// Button captions come from the Loc translation keys, not from UIManager.
		saveButtonText = Loc.translate("applications.caption.SAVE");
		openButtonText = Loc.translate("applications.caption.OPEN");
		cancelButtonText = Loc.translate("applications.caption.CANCEL");
		updateButtonText = Loc.translate("applications.genchooser.caption.Update");
		helpButtonText = Loc.translate("applications.HELP");
		
        UIManager.getString("FileChooser.newFolderErrorText");
        UIManager.getString("FileChooser.newFolderErrorSeparator");

		UIManager.getString("FileChooser.fileDescriptionText");
		UIManager.getString("FileChooser.directoryDescriptionText");


		// The tooltips are static, so these assignments apply to every delegate at once.
		saveButtonToolTipText = Loc.translate("applications.tooltip.SAVE");
		openButtonToolTipText = Loc.translate("applications.tooltip.OPEN");
		cancelButtonToolTipText =  Loc.translate("applications.genchooser.tooltip.Abort");
		updateButtonToolTipText =  Loc.translate("applications.genchooser.tooltip.Update");
		helpButtonToolTipText =  Loc.translate("applications.genchooser.tooltip.Help");
	}

	protected void createModel(GenChooser fc) {
		model = new BasicBranchModel(fc);
	}

    /**
     * @return current model
     */
    public BasicBranchModel getModel() {
        return model;
    }
    
	protected void addListeners(GenChooser fc) {

		// Listen for property changes
		propertyChangeListener = createPropertyChangeListener(fc);
		if (propertyChangeListener != null) {
			fc.addPropertyChangeListener(propertyChangeListener);
		}
		fc.addPropertyChangeListener(model);
		// When the chooser is added to a shown hierarchy, focus moves to the approve button; with
		// the base getApproveButton returning null this does nothing unless a subclass overrides
		// it.
		ancestorListener = new AncestorListener() {
				public void ancestorAdded(AncestorEvent e) {
					JButton approveButton = getApproveButton(getFileChooser());
					if (approveButton != null)
						approveButton.requestFocus();
				}
				public void ancestorRemoved(AncestorEvent e) {
				}
				public void ancestorMoved(AncestorEvent e) {
				}
			};
		fc.addAncestorListener(ancestorListener);

		//ESCAPE => cancel the chooser
		Action cancelKeyActionListener = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					getFileChooser().cancelSelection();
				}

				// Makes the ESC binding inert while the chooser itself is disabled.
				public boolean isEnabled() {
					return getFileChooser().isEnabled();
				}
			};

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires the key whenever focus is anywhere inside the
		// chooser, not only on the chooser itself.
		fc.registerKeyboardAction(
			cancelKeyActionListener,
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		//F5 => refresh the resource view
	    Action rescanAction = new AbstractAction() {
	        public void actionPerformed(ActionEvent evt) {
	          getFileChooser().refreshFileSystemView();
	        }
	      };
	    fc.registerKeyboardAction(
	    	      rescanAction,
	    	      KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
	    	      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Returns the approve button; none by default.
	 */
	protected JButton getApproveButton(GenChooser fc) {
		return null;
	}

	public GenChooser getFileChooser() {
		return filechooser;
	}

	public JPanel getAccessoryPanel() {
		return accessoryPanel;
	}

	/**
	 * Only the per-resource cache in fileView is cleared; the per-type entries in typeIcons are
	 * kept.
	 */
	public void clearIconCache() {
		fileView.clearIconCache();
	}

	public ListSelectionListener createListSelectionListener(GenChooser fc) {
		return new SelectionListener();
	}

	/**
	 * Double click opens a traversable entry, otherwise approves the selection.
	 */
	protected class DoubleClickListener extends MouseAdapter {
		/**
		 * The list whose cells are hit-tested and whose model supplies the clicked IResource.
		 */
		JList list;

		public DoubleClickListener(JList list) {
			this.list = list;
		}

		/**
		 * Reacts only to a left-button double click. locationToIndex returns -1 on an empty list,
		 * which the index check skips.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0) {
					IResource f = (IResource) list.getModel().getElementAt(index);
					if (getFileChooser().isTraversable(f)) {
						// Clearing the selection first makes the SelectionListener see an empty
						// selection, which in single-selection mode sets the selected file to null
						// before the directory changes.
						list.clearSelection();
						getFileChooser().setCurrentDirectory(f);
					} else {
						getFileChooser().approveSelection();
					}
				}
			}
		}
	}

	protected MouseListener createDoubleClickListener(GenChooser fc, JList list) {
		return new DoubleClickListener(list);
	}

	protected class SelectionListener implements ListSelectionListener {
		/**
		 * Events with getValueIsAdjusting true are skipped, so only the final selection after a
		 * drag or key repeat is reported.
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				JList list = (JList) e.getSource();

				if (getFileChooser().isMultiSelectionEnabled()) {
					Object[] objects = list.getSelectedValues();

					if (objects == null) {
						getFileChooser().setSelectedFiles(null);
					}
					else {
						Vector vector = new Vector();
						for (int i = 0; i < objects.length; i++) {
							IResource f = (IResource) objects[i];
							// A traversable entry is kept only when directory selection is
							// enabled; plain entries are always kept.
							if(getFileChooser().isDirectorySelectionEnabled() || !getFileChooser().isTraversable(f))
								vector.addElement(f);
						}
						// If nothing passes the filter, setSelectedFiles is not called and the
						// chooser keeps its previous selection.
						if(vector.size() > 0) {
                            IResource[] files = new IResource[vector.size()];
                            vector.toArray(files);
							getFileChooser().setSelectedFiles(files);
						}
					}
				} else {
					// In single-selection mode a traversable directory with directory selection
					// off leaves the selected file unchanged, while an empty selection clears it.
					IResource f  = (IResource) list.getSelectedValue();

					if (f != null &&
						(getFileChooser().isDirectorySelectionEnabled()
					 	|| !getFileChooser().isTraversable(f))) {
						getFileChooser().setSelectedFile(f);
					}

					//set the selected file to null => no file was selected
					if(f == null)
						getFileChooser().setSelectedFile(f);
				}
			}
		}
	}

	public ResourceFilter getAcceptAllResourceFilter(GenChooser fc) {
		return acceptAllResourceFilter;
	}
	public ResourceView getFileView(GenChooser fc) {
		return fileView;
	}

	public String getDialogTitle(GenChooser fc) {
        // The title equals the approve button text, for example the translated open caption in an
        // open dialog.
        return getApproveButtonText(fc);
	}

	public abstract void installComponents(GenChooser fc);
	public abstract void uninstallComponents(GenChooser fc);

	// dialog type 0 = open dialog, 1 = save dialog
	public int getApproveButtonMnemonic(GenChooser fc) {
        // Reads the installed chooser rather than the fc argument. The open and save mnemonic
        // fields start at 0 and loadStrings does not change them; any other dialog type defers to
        // the chooser's own mnemonic.
        if (getFileChooser().getDialogType() == 0) {
			return openButtonMnemonic;
        } else if (getFileChooser().getDialogType() == 1) {
			return saveButtonMnemonic;
		}
		return getFileChooser().getApproveButtonMnemonic();
	}

	public String getApproveButtonText(GenChooser fc) {
		// An explicit text set on the chooser wins; otherwise the dialog type picks the caption,
		// and any other type yields null.
		String buttonText = fc.getApproveButtonText();

		if (buttonText != null) {
			return buttonText;
		}
        if (fc.getDialogType() == 0) {
			return openButtonText;
        } else if (fc.getDialogType() == 1) {
			return saveButtonText;
		}

		return null;
	}

	public String getApproveButtonToolTipText(GenChooser fc) {
		// Same precedence as the button text: an explicit chooser tooltip, then the static open or
		// save tooltip, else null.
		String tooltipText = fc.getApproveButtonToolTipText();

		if (tooltipText != null) {
			return tooltipText;
		}
        else if (fc.getDialogType() == 0) {
			return openButtonToolTipText;
        } else if (getFileChooser().getDialogType() == 1) {
			return saveButtonToolTipText;
		}
		return null;
	}

	public Action getNewFolderAction() {
		return newFolderAction;
	}

	public Action getGoHomeAction() {
		return goHomeAction;
	}

	public Action getChangeToParentDirectoryAction() {
		return changeToParentDirectoryAction;
	}

	public Action getApproveSelectionAction() {
		return approveSelectionAction;
	}

	public Action getCancelSelectionAction() {
		return cancelSelectionAction;
	}

	public Action getUpdateAction() {
		return updateAction;
	}


    /**
     * Decorates another icon at the same size by painting it and then a red cross over it.
     */
    protected class NotExistsIcon implements Icon {

        private Icon iIcon;

        public NotExistsIcon(Icon iIcon) {
            this.iIcon = iIcon;
        }

        public int getIconHeight() {
            return iIcon.getIconHeight();
        }

        public int getIconWidth() {
            return iIcon.getIconWidth();
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            iIcon.paintIcon(c, g, x, y);
            g.setColor(Color.red);
            // The -1 keeps both diagonals inside the icon: a 16x16 icon at (0,0) gets lines from
            // (0,0) to (15,15) and from (15,0) to (0,15).
            g.drawLine(x, y, x + getIconWidth() - 1, y + getIconHeight() - 1);
            g.drawLine(x + getIconWidth() - 1, y, x, y + getIconHeight() - 1);
        }
        
    }
    
	protected class NewFolderAction extends AbstractAction {
		protected NewFolderAction() {
			super("New Folder");
		}

		/**
		 * Checks isEnabled itself, since actionPerformed can be called directly without going
		 * through a button.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!isEnabled()) {
				return;
			}

			GenChooser fc = getFileChooser();
			IResource currentDirectory = fc.getSelectedResource();
			//no selection or a leaf => use the current directory
			if (currentDirectory == null || currentDirectory.isLeaf()) {
				currentDirectory = fc.getCurrentDirectory();
			}

			if (currentDirectory == null) {
				return;
			}

			// A null folder name ends the action with no change.
			String folderName = fc.getFolderName(currentDirectory);
			if (folderName != null) {
				IResource newFolder = null;
				try {
					newFolder = fc.getFileSystemView().createNewFolder(
											currentDirectory,
											folderName);
				} catch (Exception ex) {
					//FileSystemError
					ex.printStackTrace();
					// The error dialog is owned by the window containing the event source, or by
					// none when the source is not a Component.
					Window window = null;
					if (e.getSource() instanceof Component) {
						window = SwingUtilities.windowForComponent((Component) e.getSource());
					}
					Msg.error(window, Loc.translate("applications.genchooser.err.NEWFOLDER", ex.getMessage()));
					return;
				}

				// After creation the listing is rescanned, the selection cleared, and the chooser
				// moves into the new folder.
				fc.rescanCurrentDirectory();
				fc.setSelectedFile(null);
				fc.setCurrentDirectory(newFolder);
			}
		}
	}

	protected class GoHomeAction extends AbstractAction {
		protected GoHomeAction() {
			super("Go Home");
		}

		public void actionPerformed(ActionEvent e) {
			// Passes null; which directory results is decided by GenChooser.setCurrentDirectory.
			getFileChooser().setCurrentDirectory(null);
		}
	}

	protected class ChangeToParentDirectoryAction extends AbstractAction {
		protected ChangeToParentDirectoryAction() {
			super("Go Up");
		}

		public void actionPerformed(ActionEvent e) {
			// Delegates the upward move entirely to the chooser.
			getFileChooser().changeToParentDirectory();
		}
	}

	/**
	 * Turns the text typed in the file name field into selected resources and approves them, or
	 * navigates when a directory is entered.
	 */
	protected class ApproveSelectionAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			String fileName = getFileName();
			IResourceMgr fsv = getFileChooser().getFileSystemView();
			IResource currentDirectory = getFileChooser().getCurrentDirectory();

			Vector vector = null;

			//Analyse the character input of the user
			if (fileName != null) {
				// Surrounding blanks are trimmed before parsing, so input of only spaces yields an
				// empty list and falls through to the current-directory branch.
				fileName = fileName.trim();
				vector =  parseFileName(fileName);
			}

			//comp. the whole FileObjects for each fileName
			if (vector != null && vector.size() > 0) {
				// Without multi-selection only the first parsed name is used; for example, the
				// input "a" "b" parses to two names, but only "a" is resolved.
				int counter = 1;
				if (getFileChooser().isMultiSelectionEnabled()) {
					counter = vector.size();
				}

				Vector fileVector = new Vector(counter);

				//created the FileObject for every File
				for(int i = 0; i < counter; i++) {
					IResource selectedFile =  fsv.createFileObject((String) vector.elementAt(i));

					if (selectedFile != null) {
						//if the user has "found" a directory, but the
						//fileChooser prohibits directory selection, we take this file
						//as the new current directory
						if(selectedFile.isDirectory() && (getFileChooser().isTraversable(selectedFile) && !getFileChooser().isDirectorySelectionEnabled())) {
							// Entering a traversable directory while directory selection is off
							// navigates into it and ends the action without approving, skipping
							// any later names.
							getFileChooser().setCurrentDirectory(selectedFile);
							return;
						} else if ((!selectedFile.isDirectory() && getFileChooser().isFileSelectionEnabled()) ||
								    (selectedFile.isDirectory() && getFileChooser().isDirectorySelectionEnabled())) {
							fileVector.addElement(selectedFile);
						}
					}
				}

				if(fileVector.size() > 0) {
                    IResource[] files = new IResource[fileVector.size()];
                    fileVector.toArray(files);
					// The first accepted resource becomes the selected file and all of them the
					// selected files, both forced, before approveSelection runs.
					getFileChooser().ForceSelectedFile((IResource) fileVector.elementAt(0));
					getFileChooser().forceSelectedFiles(files);
					getFileChooser().approveSelection();
				}
			}
			else {
				// With no usable input, the current directory is approved only when directory
				// selection is on; otherwise nothing happens.
				if (currentDirectory != null && getFileChooser().isDirectorySelectionEnabled()) {
					getFileChooser().setSelectedFile(currentDirectory);
					getFileChooser().approveSelection();
				}
			}
		}

		/**
		 * Splits on double quotes, trims each token and drops empty ones. Example: "a.txt" "b.txt"
		 * gives tokens a.txt, a blank, and b.txt, which becomes [a.txt, b.txt]; unquoted my file
		 * gives [my file].
		 */
		private Vector<String> parseFileName(String fileName) {
			Vector<String> vector = new Vector<String>();
			StringTokenizer token = new StringTokenizer(fileName, "\"");

			String nextName = null;

			while (token.hasMoreTokens()) {
				nextName = token.nextToken().trim();
				if (nextName.length() > 0) {
					vector.addElement(nextName);
				}
			}
			return vector;
		}
	}

	protected class CancelSelectionAction extends AbstractAction {
		/**
		 * Shares its effect with the ESC binding registered in addListeners.
		 */
		public void actionPerformed(ActionEvent e) {
			getFileChooser().cancelSelection();
		}
	}

	protected class UpdateAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			// Resolves the text in the directory name field to a resource, makes it current, and
			// then rescans so the listing reflects the resource's present contents.
			getFileChooser().setCurrentDirectory(
               getFileChooser().getFileSystemView().createFileObject(getDirectoryName()));
			getFileChooser().rescanCurrentDirectory();
		}
	}

	/**
	 * Accepts every resource; its description comes from the standard accept-all text in
	 * UIManager.
	 */
	protected class AcceptAllResourceFilter extends ResourceFilter {
		public AcceptAllResourceFilter() {
		}

		public boolean accept(IResource f) {
			return true;
		}

		public String getDescription() {
			return UIManager.getString("FileChooser.acceptAllFileFilterText");
		}
	}

	/**
	 * BasicResourceView: provides names, descriptions and cached icons for IResource objects
	 */
	public class BasicResourceView extends ResourceView {
		/**
		 * Keyed by IResource, so hits depend on that type's equals and hashCode; clearIconCache
		 * swaps in a new table instead of emptying this one.
		 */
		protected Hashtable iconCache = new Hashtable();

		public void clearIconCache() {
			iconCache = new Hashtable();
		}

        /**
         * A null resource yields null; an empty name falls back to the path, which gives entries
         * such as roots a visible label.
         */
        public String getName(IResource f) {
			String filename = null;
			if (f != null) {
				filename = f.getName();
				if (filename.equals("")) {
					filename = f.getPath();
				}
			}
			return filename;
		}

        /**
         * Same fallback as getName, using the localized name and path.
         */
        public String getLocalizedName(IResource f) {
			String filename = null;
			if (f != null) {
				filename = f.getLocalizedName();
				if (filename.equals("")) {
					filename = f.getLocalizedPath();
				}
			}
			return filename;
		}

        public String getPath(IResource f) {
            String filename = null;
            if (f != null) {
                filename = f.getPath();
            }
            return filename;
        }

        public String getLocalizedPath(IResource f) {
            String filename = null;
            if (f != null) {
                filename = f.getLocalizedPath();
            }
            return filename;
        }

        public String getDescription(IResource f) {
            // Uses the plain name, without the path fallback applied by getName.
            return f.getName();
		}

        public String getTypeDescription(IResource f) {
			// Only two descriptions exist: directory or generic file, taken from the outer
			// delegate's fields.
			if (f.isDirectory()) {
				return directoryDescription;
			}
			return fileDescription;
		}

      public Icon getCachedIcon(IResource f) {
        return (Icon) iconCache.get(f);
      }

      public void cacheIcon(IResource f, Icon i) {
        // Null resources and null icons are never stored.
        if(f != null && i != null) iconCache.put(f, i);
      }

        /**
         * Resolution order: cached icon first; root directories get the hard drive icon or its
         * crossed-out variant by exists(); other directories get the per-type folder icon;
         * everything else the per-type file icon. The result is cached, so exists() is not checked
         * again until clearIconCache runs.
         */
        public Icon getIcon(IResource f) {
			Icon icon = getCachedIcon(f);
			if (icon != null) {
				return icon;
			}

			if (f != null && f.isDirectory()) {
				if (getFileChooser().getFileSystemView().isRoot(f)) {
                    if (f.exists()) {
                        icon = hardDriveIcon;
                    } else {
                        icon = notExistsHardDriveIcon;
                    }
                } else {
                    icon = getFolderIcon(f.getType());
                }
			}
			else {
                icon = getFileIcon(f.getType());
			}
			cacheIcon(f, icon);
			return icon;
		}

        public Boolean isTraversable(IResource f) {
            // Every directory counts as traversable and nothing else does.
            return f.isDirectory() ? Boolean.TRUE : Boolean.FALSE;
		}
        
        /**
		 * isHidden ?
		 * 
		 * @param resource the IResource to be tested
		 * @return Boolean object: true if the name starts with ".", false otherwise
		 */
        public Boolean isHidden(IResource resource) {
            // Example: ".cache" gives TRUE, while "cache", an empty name and a null name give
            // FALSE.
            final String name = resource.getName();
            return (name != null && name.length() > 0 && name.charAt(0) == '.') ? Boolean.TRUE : Boolean.FALSE;
        }

	}
}
