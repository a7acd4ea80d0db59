/*
 * Modal dialog that gathers a list of resource names and a destination path, then packs them into
 * one file through a native packer and shows a report. Add, Remove and Remove All edit the list
 * model, and whenever the entry at index 0 changes, updateDestFileSpec rewrites the leaf of the
 * destination path to match it. Browse, Enter in the text field and Pack itself normalise the
 * destination with replaceExtension. After every edit, Update recomputes which buttons are
 * enabled, and Pack is enabled only when the list is non-empty and isValidFileSpec accepts the
 * destination. Each setVisible(true) empties the list and restores the last used pack directory
 * from preferences.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ICPro_TPackDialog extends JDialog {
	
	private ICPro_TApplWindow iApplParent;
	/**
	 * Created anew on each Pack press; null until the first one.
	 */
	private ICPro_TPackerHandle iFilePacker = null;
	/**
	 * File chooser used by Add; only the leaf names of its selected files enter the list.
	 */
	private ICPro_TOpenFile iAddFilesDialog;
	private JFileChooser iBrowseDialog;
	private JList<String> iResourcesList;
	/**
	 * Holds leaf names only, in the order added, and keeps duplicates. Entry 0 drives the
	 * destination file name.
	 */
	private DefaultListModel<String> iResourcesModel;
	private JButton iAddButton;
	private JButton iRemoveButton;
	private JButton iRemoveAllButton;
	/**
	 * Destination, either a directory or a full file path; its leaf is rewritten as the list's
	 * first entry changes.
	 */
	private JTextField iPackedFileNameEdit;
	private JButton iBrowseButton;
	private JButton iCancelButton;
	private JButton iPackButton;
	
	/**
	 * Modal, so showing it blocks the caller until it is hidden.
	 */
	public ICPro_TPackDialog(ICPro_TApplWindow pParent) {
		super(pParent, Loc.translate("dgceditor.title.PACK"), true);
		iApplParent = pParent;

		iAddFilesDialog = ICPro_TOpenFile.CreateOpenFileInstance(iApplParent.GetLibraryHandle().GetRootDir(), 2, pParent.GetFeaturesManager());
		setLocation(300, 200);
		setSize(400, 300);
		
		iBrowseDialog = new JFileChooser();
		iBrowseDialog.setMultiSelectionEnabled(false);
		iBrowseDialog.setDialogTitle(Loc.translate("dgceditor.title.SELECT_DEST_FILE"));
		iBrowseDialog.addChoosableFileFilter(new ICPro_TFileFilter("icpack", "Packed Files (*.icpack)", true));
		iBrowseDialog.setApproveButtonText(Loc.translate("dgceditor.label.OK"));
		
		iResourcesModel = new DefaultListModel<String>();
		iResourcesList = new JList<String>(iResourcesModel);
		// Multiple intervals so Remove can delete any set of rows at once.
		iResourcesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		iResourcesList.addListSelectionListener(new FilesListSelectionListener());
		
		iAddButton = new JButton(Loc.translate("dgceditor.label.ADD"));
		iAddButton.addActionListener(new AddListener());
		
		iRemoveButton = new JButton(Loc.translate("dgceditor.label.REMOVE"));
		iRemoveButton.addActionListener(new RemoveListener());
		
		iRemoveAllButton = new JButton(Loc.translate("dgceditor.label.REMOVE_ALL"));
		iRemoveAllButton.addActionListener(new RemoveAllListener());
		
		iPackedFileNameEdit = new JTextField("");			
		TextFieldListener llistener = new TextFieldListener();
		// Fires only on Enter, not on every keystroke, so typed text is normalised and checked at
		// that point.
		iPackedFileNameEdit.addActionListener(llistener);
		
		iBrowseButton = new JButton(Loc.translate("dgceditor.label.BROWSE"));
		iBrowseButton.addActionListener(new BrowseListener());
		
		iCancelButton = new JButton(Loc.translate("dgceditor.label.CANCEL"));
		iCancelButton.addActionListener(new CancelListener());
		
		iPackButton = new JButton(Loc.translate("dgceditor.label.OK"));
		iPackButton.addActionListener(new PackListener());
		
		// Give OK and Cancel the same preferred width: the narrower one takes the wider one's
		// width, e.g. Cancel at 80 and OK at 60 leaves both at 80. The height is taken from Cancel
		// in either branch.
		int lCancelPrefSizeX = iCancelButton.getPreferredSize().width;
		int lPackPrefSizeX   = iPackButton.getPreferredSize().width;
		int lCancelPrefSizeY = iCancelButton.getPreferredSize().height;
		int lPackPrefSizeY   = iCancelButton.getPreferredSize().height;
		if (lCancelPrefSizeX > lPackPrefSizeX) {
			iPackButton.setPreferredSize(new Dimension(lCancelPrefSizeX, lCancelPrefSizeY));
		}
		else {
			iCancelButton.setPreferredSize(new Dimension(lPackPrefSizeX, lPackPrefSizeY));
		}
		// Layout needs every component built first; Update then runs with an empty list, so Pack,
		// Remove and Remove All start disabled.
		LayoutOnPanel();
		Update();
	}	
	
	/**
	 * Top panel: a label across, then the scrolling list to the left of the stacked Add, Remove
	 * and Remove All buttons, then the destination label, the text field with Browse beside it,
	 * and a separator. The bottom panel holds OK and Cancel.
	 */
	private void LayoutOnPanel() {
		JPanel lTopPanel = new JPanel(new GridBagLayout());
		lTopPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		JScrollPane lScrollPane = new JScrollPane();
		lScrollPane.getViewport().add(iResourcesList);
		
		JSeparator lSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		lSeparator.setMinimumSize(lSeparator.getPreferredSize()); //keep the separator from collapsing
		
		GridBagConstraints lFullRow = new GridBagConstraints();
		lFullRow.gridwidth = GridBagConstraints.REMAINDER;
		lFullRow.anchor = GridBagConstraints.WEST;
		
		GridBagConstraints lLastFull = new GridBagConstraints();
		lLastFull.fill = GridBagConstraints.BOTH;
		lLastFull.weighty = 1.0;
		lLastFull.weightx = 1.0;
		// Three rows tall so the list sits beside the three buttons, each of which ends its row
		// with REMAINDER.
		lLastFull.gridheight = 3;
		lLastFull.insets = new Insets(0, 0, 5, 0);
		
		GridBagConstraints lLastPartial = new GridBagConstraints();
		lLastPartial.fill = GridBagConstraints.BOTH;
		
		GridBagConstraints lLastLeftAlignment = new GridBagConstraints();
		lLastLeftAlignment.gridwidth = GridBagConstraints.REMAINDER;
		lLastLeftAlignment.fill = GridBagConstraints.HORIZONTAL;
		lLastLeftAlignment.anchor = GridBagConstraints.NORTH;
		lLastLeftAlignment.insets = new Insets(0, 5, 5, 0);
		
		GridBagConstraints lLeftAlignment = (GridBagConstraints)lLastLeftAlignment.clone();
		lLeftAlignment.insets = new Insets(0, 5, 0, 0);
		
		GridBagConstraints lLastLeftAlignmentWithSpace = (GridBagConstraints)lLastLeftAlignment.clone();
		lLastLeftAlignmentWithSpace.insets = new Insets(8, 0, 0, 0);
		
		lTopPanel.add(new JLabel(Loc.translate("dgceditor.label.ICPRO_FILES")), lFullRow);
		lTopPanel.add(lScrollPane, lLastFull);
		lTopPanel.add(iAddButton, lLastLeftAlignment);
		lTopPanel.add(iRemoveButton, lLastLeftAlignment);
		lTopPanel.add(iRemoveAllButton, lLastLeftAlignment);
		lTopPanel.add(new JLabel(Loc.translate("dgceditor.label.DESTINATION_FILE")), lFullRow);
		// Starts a new row in the list's column, so the field takes that column's width and Browse
		// lines up under the buttons.
		lTopPanel.add(iPackedFileNameEdit, lLastPartial);
		lTopPanel.add(iBrowseButton, lLeftAlignment);
		lTopPanel.add(lSeparator, lLastLeftAlignmentWithSpace);
		
		JPanel lBottomPanel = new JPanel(new GridBagLayout());
		lBottomPanel.setBorder(new EmptyBorder(0, 8, 8, 8));
		
		GridBagConstraints lCenterOk = new GridBagConstraints();
		lCenterOk.fill = GridBagConstraints.HORIZONTAL;
		lCenterOk.insets = new Insets(0, 0, 0, 5);
		
		GridBagConstraints lCenterCancel = new GridBagConstraints();
		lCenterCancel.fill = GridBagConstraints.HORIZONTAL;
		lCenterCancel.gridwidth = GridBagConstraints.REMAINDER;
		lBottomPanel.add(iPackButton, lCenterOk);
		lBottomPanel.add(iCancelButton, lCenterCancel);
		
		this.getContentPane().setLayout(new GridBagLayout());
		
		GridBagConstraints lTopConstraints = new GridBagConstraints();
		lTopConstraints.gridwidth = GridBagConstraints.REMAINDER;
		lTopConstraints.fill = GridBagConstraints.BOTH;
		lTopConstraints.weightx = 1.0;
		lTopConstraints.weighty = 1.0;
		
		GridBagConstraints lBottomConstraints = new GridBagConstraints();
		lBottomConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// The button panel keeps its preferred size and hugs the right edge, while the top panel
		// takes all extra space.
		lBottomConstraints.anchor = GridBagConstraints.EAST;
		
		getContentPane().add(lTopPanel, lTopConstraints);
		getContentPane().add(lBottomPanel, lBottomConstraints);
	}
	
	
	/**
	 * Enables Remove only for a non-empty selection, Remove All for any entries, and Pack only
	 * with entries and a valid destination. The destination is checked only when the list is
	 * non-empty, so its warnings cannot pop up while the list is empty.
	 */
	private void Update() {
		if (!iResourcesModel.isEmpty()) {
			if (iResourcesList.getSelectedIndices().length > 0) {
				iRemoveButton.setEnabled(true);
			}
			else {
				iRemoveButton.setEnabled(false);
			}
			iRemoveAllButton.setEnabled(true);
			if (isValidFileSpec(iPackedFileNameEdit.getText())) {
				iPackButton.setEnabled(true);
			}
			else {
				iPackButton.setEnabled(false);
			}
		}
		else {
			iPackButton.setEnabled(false);
			iRemoveButton.setEnabled(false);
			iRemoveAllButton.setEnabled(false);
		}
	}
	
	/**
	 * Every showing starts fresh: previous entries are dropped and the destination is reset to the
	 * directory stored by the last Pack press that got past the directory check.
	 */
	public void setVisible(boolean b) {
		if (b) {
			iResourcesModel.clear();
			//start from the destination directory used the last time
			String lLastDir = (String)iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sLastUsedPackDir);
			iPackedFileNameEdit.setText(lLastDir);
			Update();
		}
		
		// Hiding also goes through here but leaves the list and destination as they are.
		super.setVisible(b);
	}
	
	
	/**
	 * Accepts a path whose folder exists: the path itself if it is a directory, else its parent.
	 * Empty or all-space text warns and fails. A bare name that is not a directory, such as out,
	 * has no parent, so new File(null) throws NullPointerException, which is caught and reported
	 * as invalid without a warning. Because Update calls this, its warnings can appear after any
	 * list edit.
	 */
	private boolean isValidFileSpec(String pFileSpec) {
		if ((pFileSpec.compareTo("") == 0) || (pFileSpec.matches("[ ]+"))) {
			Msg.warning(this,"dgceditor.pack.WARNING_DESTINFILE");
			return false;
		}
		File lDestFile = null;
		try {
			lDestFile = new File(pFileSpec);
			if (!lDestFile.isDirectory()) {
				lDestFile = new File(lDestFile.getParent());
			}
			if (!lDestFile.exists()) {
				Msg.warning(this,"dgceditor.pack.WARNING_DESTINFOLDER");
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Keeps the destination in step with the list's first entry. A directory destination gets the
	 * new entry's packed name appended. A file destination is renamed, or cut back to its folder
	 * when the new name is null, but only while its leaf equals the old entry's packed name, case
	 * ignored. On the first Add the old name is null, so a file destination is kept as it is.
	 */
	private void updateDestFileSpec(String pOldFileName, String pNewFileName) {
		File lCurrentFileSpec = new File(iPackedFileNameEdit.getText());
		//map both names to their packed file names
		String lTempOldFileSpec = replaceExtension(pOldFileName);
		String lTempNewFileSpec = replaceExtension(pNewFileName);
		// modify the filename component of the full pathname according to our new base filename
		if (lCurrentFileSpec.isDirectory()) {
			if (lTempNewFileSpec != null) {
				lCurrentFileSpec = new File(lCurrentFileSpec, lTempNewFileSpec);
			}
		}
		else {
			if (lTempNewFileSpec != null) {
				if (lCurrentFileSpec.getName().equalsIgnoreCase(lTempOldFileSpec)) {
					lCurrentFileSpec = new File(lCurrentFileSpec.getParent(), lTempNewFileSpec);
				}
			}
			else {
				if (lCurrentFileSpec.getName().equalsIgnoreCase(lTempOldFileSpec)) {
					lCurrentFileSpec = new File(lCurrentFileSpec.getParent());
				}
			}
		}
		iPackedFileNameEdit.setText(lCurrentFileSpec.toString());
	}
	
	
	/**
	 * Maps a name to its packed form. Null and existing directories pass through unchanged; other
	 * results are rebuilt as parent, separator and leaf, with an empty parent when there is none.
	 */
	private String replaceExtension (String pFileName) {
		if (pFileName == null) {
			return pFileName;
		}
		File lFileSpec = new File(pFileName);
		if (lFileSpec.isDirectory()) {
			return pFileName;
		}
		
		String lPackedExtension = ICPro_TApplWindow.sICPackExtension;
		String lParent = lFileSpec.getParent();
		if (lParent == null) {
			lParent = new String("");
		}
		String lLeaf = lFileSpec.getName();
		String lBaseFileName;
		int indexOfExt = lLeaf.lastIndexOf('.');
		// Greater than zero, so a leaf such as .hidden counts as having no extension and gets the
		// packed extension appended.
		if (indexOfExt > 0) {
			String lExtension = lLeaf.substring(indexOfExt);
			//already a packed file: keep its name
			if (lExtension.equalsIgnoreCase(lPackedExtension)) {
				return lParent + File.separator + lLeaf;
			}
			else if (lExtension.equalsIgnoreCase(ICPro_TApplWindow.sDgcExtension)
					|| lExtension.equalsIgnoreCase(ICPro_TApplWindow.sICProExtension)
					|| lExtension.equalsIgnoreCase(ICPro_TApplWindow.sScrDgcExtension)) {
				// One of the three listed source extensions is swapped for the packed one; any
				// other extension is kept and the packed one is appended after it.
				lBaseFileName = lLeaf.substring(0, indexOfExt);
				return lParent + File.separator + lBaseFileName + lPackedExtension;
			}
		}
		return lParent + File.separator + lLeaf + lPackedExtension;
	}
	
	class FilesListSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent pEvent) {
			// getFirstIndex is the start of the range that changed, not of the current selection.
			if (pEvent.getFirstIndex() < 0) {
				iRemoveButton.setEnabled(false);
			}
			else {
				iRemoveButton.setEnabled(true);
			}
		}
	}
	
	
	class AddListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			if (iAddFilesDialog.showOpenDialog(ICPro_TPackDialog.this) == JFileChooser.APPROVE_OPTION) {
				File[] lSelectedFiles = iAddFilesDialog.getSelectedFiles();
				for (int j = 0; j < lSelectedFiles.length; j++) {
					// Checked on every pass but true only for the first file of an add into an
					// empty list, so exactly that file names the destination.
					if (iResourcesModel.isEmpty()) {
						//we are about to add our first element --> update our destination filespec
						updateDestFileSpec(null, lSelectedFiles[j].getName());
					}
					// Only the leaf name is stored; the folder part of the selection is dropped.
					String lSelection = lSelectedFiles[j].getName();
					iResourcesModel.addElement(lSelection);
				}
				Update();
			}
		}
	}
	
	
	class RemoveListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			String lOldElementAtZero = null;
			String lNewElementAtZero = null;
			int[] lSelectedIndices = iResourcesList.getSelectedIndices();
			//remove from the highest index down so the remaining indices stay valid
			for (int i = lSelectedIndices.length - 1; i >= 0; i--) {
				// Index 0 is the lowest and so is removed last; its value is kept before it goes,
				// since it names the destination.
				if (lSelectedIndices[i] == 0) {
					lOldElementAtZero = iResourcesModel.elementAt(0);
				}
				iResourcesModel.remove(lSelectedIndices[i]);
			}
			//if element 0 has been removed, update filespec
			if (lOldElementAtZero != null) {
				// If the list is now empty, the new name stays null and the destination is cut
				// back to its folder.
				if (!iResourcesModel.isEmpty()) {
					lNewElementAtZero = iResourcesModel.elementAt(0);
				}
				updateDestFileSpec(lOldElementAtZero, lNewElementAtZero);
			}
			Update();
		}
	}
	
	
	class RemoveAllListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			// Needs at least one entry; Update disables this button on an empty list, which keeps
			// elementAt(0) in range. The destination is adjusted before clearing, while entry 0
			// still exists.
			String lOldElementAtZero = iResourcesModel.elementAt(0);
			updateDestFileSpec(lOldElementAtZero, null);
			iResourcesModel.clear();
			Update();
		}
	}
	
	
	class BrowseListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			//preset the file selection dialog from the current destination
			String lCurrentFile = iPackedFileNameEdit.getText();
			File lCurrentPath = new File(lCurrentFile);
			// A directory opens the chooser there; a file path preselects that file.
			if (lCurrentPath.isDirectory()) {
				iBrowseDialog.setCurrentDirectory(lCurrentPath);
			}
			else {
				iBrowseDialog.setSelectedFile(lCurrentPath);
			}
			
			if (iBrowseDialog.showOpenDialog(ICPro_TPackDialog.this) == JFileChooser.APPROVE_OPTION) {
				File lNewPath = iBrowseDialog.getSelectedFile();
				if (lNewPath != null) {
					// The chosen path is normalised to the packed extension before it is shown.
					iPackedFileNameEdit.setText(replaceExtension(lNewPath.toString()));
				}
				// Runs only on approve; a cancelled chooser leaves everything as it was.
				Update();
			}
		}
	}
	
	
	class TextFieldListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			File lCurrentPath = new File(iPackedFileNameEdit.getText());
			// Directories are left as typed so Pack can reject them with its own message.
			if (!lCurrentPath.isDirectory()) {
				iPackedFileNameEdit.setText(replaceExtension(iPackedFileNameEdit.getText()));
			}
			Update();
		}
	}
	
	
	class CancelListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			setVisible(false);
		}
	}
	
	
	/**
	 * Checks the destination, asks before overwriting, builds a text report from the packer's
	 * lists of packed and missing resources, then packs. Success shows the report in a modal info
	 * dialog and hides this one; failure shows an error and leaves the dialog open for another
	 * try.
	 */
	class PackListener implements ActionListener {
		public void actionPerformed(ActionEvent pEvent) {
			String lSelectedIconName = iPackedFileNameEdit.getText();
			
			File lSelectedFile = new File(lSelectedIconName);
			if (lSelectedFile.isDirectory()) {
				Msg.warning(ICPro_TPackDialog.this,"dgceditor.pack.ERR_SPECIFYFILENAME");
				return;
			}
			
			// The folder is stored before the overwrite question and before packing, so it is
			// remembered even if the user backs out or packing fails.
			iApplParent.GetPreferencesManager().setPreference(ICPro_TPreferencesManager.sLastUsedPackDir, lSelectedFile.getParent());
			String lOutputFileSpec = replaceExtension(lSelectedIconName);
			// The field now shows the normalised name, and that text is what the packer receives.
			iPackedFileNameEdit.setText(lOutputFileSpec);
			
			File lFileToBeCreated = new File(lOutputFileSpec);
			boolean lOverwrite = true;
			if (lFileToBeCreated.exists()) {
				JPanel lInfoPanel = new JPanel();
				JLabel lInfoText  = new JLabel(Loc.translate("dgceditor.pack.MSG_FILEALREADYEXISTS", lOutputFileSpec));
				lInfoPanel.add(lInfoText);
				JFrame lFrame = new JFrame();
				//the option pane takes its icon from its parent frame
				lFrame.setIconImage(new BG_TImageIcon("dgc_small").getImage());
				int lAns = JOptionPane.showConfirmDialog(lFrame, lInfoPanel, Loc.translate("dgceditor.message.dgc.OVERWRITE_FILE"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Only Yes counts as consent to overwrite. Closing the dialog counts as No.
				lOverwrite = (lAns == JOptionPane.YES_OPTION) ? true : false;
				if (!lOverwrite) {
					//user does not want to overwrite file, let him select a different name
					iPackedFileNameEdit.requestFocus();
					// Only a backslash is looked for, so a path using another separator gets no
					// preselection, only focus.
					int i = lOutputFileSpec.lastIndexOf('\\');
					if (i >= 0) {
						//preselect filename without pathname component
						iPackedFileNameEdit.select(i+1, lOutputFileSpec.length());
					}
					return;
				}
			}
			
			//read file list and build the pack report

			Object[] lRes = iResourcesModel.toArray();
		    // Copy the model's entries into a String array for the packer.
		    String[] lInputResnames = new String[lRes.length];
		    for (int i = 0; i < lRes.length; i++) {
		    	lInputResnames[i] = (String)lRes[i];
		    }
		    // Built from the leaf names and the normalised destination; listing and packing all go
		    // through this one instance.
		    iFilePacker = new ICPro_TPackerHandle(iApplParent.GetLibraryHandle(), lInputResnames, iPackedFileNameEdit.getText());
			String[] lPackedResnames  = iFilePacker.ListAllResourcesInPack();
			String[] lMissingResnames = iFilePacker.ListMissingResources();
			StringBuffer lTmpContent = new StringBuffer("\n" + Loc.translate("dgceditor.pack.MSG_INFO_PACK") + "\n\n");
			// Either list may be null or empty, in which case its entries are left out; the
			// missing section also brings its own heading.
			if ((lPackedResnames != null) && (lPackedResnames.length > 0)) {
				for (int i = 0; i < lPackedResnames.length; i++) {
					lTmpContent.append("        " + lPackedResnames[i] + "\n");
				}
			}
			if ((lMissingResnames != null) && (lMissingResnames.length > 0)) {
				lTmpContent.append("\n" + Loc.translate("dgceditor.pack.MSG_PACK_FILENOTFOUND") + "\n\n");
				for (int i = 0; i < lMissingResnames.length; i++) {
					lTmpContent.append("        " + lMissingResnames[i] + "\n");
				}
			}
			
			// Zero means success; any other value is treated as failure.
			int lReturnValue = iFilePacker.Pack();
			if (lReturnValue == 0) {
				//set top line indicating end of successful operation
				lTmpContent.insert(0, Loc.translate("dgceditor.pack.MSG_PACK_SUCCESS", iPackedFileNameEdit.getText()) + "\n");
				//show output window containing the bufferized info output
				ICPro_TPackInfoDialog lLogWindow = new ICPro_TPackInfoDialog(iApplParent, Loc.translate("dgceditor.title.PACK_INFO"), lTmpContent);
				// Placed 150 right and 100 down from this dialog. The info dialog is modal, so
				// this dialog is hidden only after the report is closed.
				lLogWindow.setLocation(getLocation().x + 150, getLocation().y + 100);
				lLogWindow.setVisible(true);
				setVisible(false);
			}
			else {
				Msg.error(ICPro_TPackDialog.this,"dgceditor.pack.ERR_COULDNOTPACK", iPackedFileNameEdit.getText());
			}
		}
	}
}
