/*
 * A Swing panel lets the user choose where one output file goes: no file, the base file's name
 * with an edited extension, or any other file typed in or browsed to. Each control's listener goes
 * through setMode, setFName and the TextFieldWatcher commit. These write the "mode", "name" and
 * "ext" options, keyed by iOptionPrefix, into the parent's model. setExtValidity then asks the
 * file server whether the target exists and sets a state icon, and the parent rebuilds its bind
 * map. Only the seven-argument constructor builds the widgets and loads the saved options, in that
 * order, because initValues writes into the widgets.
 */
package com.ralletor.bg.core.io.jobsheet.js2grs.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class JS2GRS_TFileNamePanel extends JPanel {

	/**
	 * Mode values are stored as the "mode" option; any other value, including the initial -1,
	 * takes the default branch of setMode, which disables every control.
	 */
	public static final int MODE_NONE = 1;
	public static final int MODE_AS = 2;
	public static final int MODE_OTHER = 3;
	
	/**
	 * Index 0 is shown when the target is missing or cannot be checked, index 1 when fileExist
	 * reports true.
	 */
	public static final BG_TImageIcon[] STATE_ICON = new BG_TImageIcon[2];
	
	static {
		STATE_ICON[0] = new BG_TImageIcon("f_state_error");
		STATE_ICON[1] = new BG_TImageIcon("f_state_ok");
	}

	private JS2GRS_TOptionsPanel iParent;
	private JS2GRS_TOptionsModel iModel;
    
	/**
	 * Starting at -1 makes the first setMode call always count as a change, so the controls get
	 * enabled and the mode gets written.
	 */
	protected int iMode = -1;
	/**
	 * Full URL string of the chosen other file; getFName returns it in MODE_OTHER and in any
	 * unknown mode, or "" when null.
	 */
	protected String iPath = null;
	protected BG_TURL iBaseFileURL = null;
	/**
	 * Option keys are this prefix followed by "name", "ext" or "mode"; it stays null with the
	 * two-argument constructor, and putAttrs then writes nothing.
	 */
	protected String iOptionPrefix = null;
	/**
	 * Either "I" or "", derived from the base file's extension in initValues; it replaces a
	 * leading '?' in the extension field.
	 */
	protected String iExtPrefix = null;

	/**
	 * Last committed extension and file name, compared before committing so that Enter followed by
	 * focus loss, or an unchanged field, does not write the options again.
	 */
	protected String iSavedExt = "";
	protected String iSavedFName = "";
    
	protected FModeButtonListener iButtonListener = new FModeButtonListener();
	protected FileBrowseListener iBrowseListener = new FileBrowseListener();
	protected TextFieldWatcher iTextWatcher = new TextFieldWatcher();
	protected FModeMouseListener iMouseListener = new FModeMouseListener();
	
	protected JTextField iFilename_text = null;
	protected JTextField iExtension_text = null;
	protected JRadioButton iNone_button = null;
	protected JRadioButton iAs_button = null;
	protected JRadioButton iOther_button = null;
	protected JButton iBrowse_button = null;
	protected JLabel iExtValidity_label = null;

	/**
	 * Stores only the parent and its model; no widgets, border or option values are set up here.
	 */
	public JS2GRS_TFileNamePanel(JS2GRS_TOptionsPanel aParent)
	{
		iParent = aParent;
		iModel = (JS2GRS_TOptionsModel)aParent.getModel();
	}
	
	/**
	 * aExt and aDefaultMode are used only when the model has no saved "ext" or "mode" option;
	 * isWide chooses the label text of the As button.
	 */
	public JS2GRS_TFileNamePanel(JS2GRS_TOptionsPanel aParent, 
        String aTitle, boolean isWide, BG_TURL aBaseFileURL, 
        String aExt, String aOptionPrefix, int aDefaultMode)
	{
		iParent = aParent;
		iModel = (JS2GRS_TOptionsModel)aParent.getModel();

		iOptionPrefix = aOptionPrefix;
		iBaseFileURL = aBaseFileURL;
		setBorder(new javax.swing.border.TitledBorder(aTitle));
		initialize(isWide);
		initValues(aExt, aDefaultMode);
	}

	private void initialize(boolean isWide)
	{
		setLayout(new java.awt.GridBagLayout());

		iNone_button = new javax.swing.JRadioButton();
		iNone_button.setText(Loc.translate("JS2GRS.Files.File.None"));
		iNone_button.addActionListener(iButtonListener);
		// Grid layout: row 0 holds None across four columns; row 1 holds As, the extension field
		// and the validity icon; row 2 holds Other, the file name field spanning columns 1 and 2,
		// and Browse.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(iNone_button, gridBagConstraints);

		iAs_button = new javax.swing.JRadioButton();
        String aAs_string = isWide?"JS2GRS.Files.File.AsLW":"JS2GRS.Files.File.AsHC";
		iAs_button.setText(Loc.translate(aAs_string));
		iAs_button.addActionListener(iButtonListener);
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		add(iAs_button, gridBagConstraints1);

		iExtension_text = new javax.swing.JTextField();
		iExtension_text.setColumns(4);
		iExtension_text.setMargin(new java.awt.Insets(0, 2, 0, 2));
		// Enter and focus loss both commit the text through TextFieldWatcher; a mouse click on the
		// field switches to MODE_AS.
		iExtension_text.addActionListener(iTextWatcher);
		iExtension_text.addFocusListener(iTextWatcher);
		iExtension_text.addMouseListener(iMouseListener);
		java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints2.gridx = 2;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		add(iExtension_text, gridBagConstraints2);

		iExtValidity_label = new javax.swing.JLabel();
		java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints5.gridx = 3;
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
		add(iExtValidity_label, gridBagConstraints5);

		iOther_button = new javax.swing.JRadioButton();
		iOther_button.setText(Loc.translate("JS2GRS.Files.File.Other"));
		iOther_button.addActionListener(iButtonListener);
		java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		add(iOther_button, gridBagConstraints3);

		iFilename_text = new javax.swing.JTextField();
		iFilename_text.setMargin(new java.awt.Insets(0, 2, 0, 2));
		iFilename_text.addActionListener(iTextWatcher);
		iFilename_text.addFocusListener(iTextWatcher);
		iFilename_text.addMouseListener(iMouseListener);
		java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints4.gridx = 1;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.gridwidth = 2;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(iFilename_text, gridBagConstraints4);

		iBrowse_button = new javax.swing.JButton();
		iBrowse_button.setText(Loc.translate("JS2GRS.Files.File.Other.Browse"));
		iBrowse_button.addActionListener(iBrowseListener);
		iBrowse_button.addMouseListener(iMouseListener);
		java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.insets = new java.awt.Insets(2, 4, 2, 4);
		gridBagConstraints6.gridx = 3;
		gridBagConstraints6.gridy = 2;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
		add(iBrowse_button, gridBagConstraints6);

		// The group makes the three radio buttons mutually exclusive, so selecting one in
		// setModeAndShow clears the other two.
		javax.swing.ButtonGroup iFileMode_button_group = new javax.swing.ButtonGroup();
		iFileMode_button_group.add(iNone_button);
		iFileMode_button_group.add(iAs_button);
		iFileMode_button_group.add(iOther_button);
	}
	
	private void initValues(String aExt, int aDefaultMode)
	{
		// Saved options take priority over the constructor defaults; a missing option comes back
		// as null and falls back to aExt or aDefaultMode.
		String aFName = (String)iModel.getOption(iOptionPrefix + "name");
		String aExtension = (String)iModel.getOption(iOptionPrefix + "ext");
        BG_TUInt32 aIntegerMode = (BG_TUInt32)iModel.getOption(iOptionPrefix + "mode");
        int aFModeInt = aIntegerMode != null ? aIntegerMode.intValue() : aDefaultMode;
        String aFExtension = aExtension != null ? aExtension : aExt;
        String aBaseExt = iBaseFileURL.Extension();
		// The prefix is "I" when the base extension is longer than two characters and its second
		// character is 'i' or 'I'; for example "tif" gives "I", while "pdf" and "ti" give "".
		iExtPrefix = aBaseExt.length() > 2 && Character.toUpperCase(aBaseExt.charAt(1)) == 'I'? "I" : "";
        BG_TURL aBaseTURL = iBaseFileURL;
		iExtension_text.setText(aFExtension);
		
		// Enables the fields for the stored mode and selects its radio button before the file name
		// is filled in.
		setModeAndShow(aFModeInt);
		BG_TURL aTURL = null;
		BG_TURL aBaseDir = null;
		String aFilePart = null;
		// A saved name is parsed as a URL; if parsing fails, aTURL stays null and the browse start
		// point and icon are left unset. With no saved name, the base file's folder and the As
		// name are used instead.
		if (aFName != null && aFName.length() > 0) {
			try {
				aTURL = new BG_TURL(aFName);
			} catch (Exception ex) {
				aTURL = null;
			}
			if (aTURL != null) {
				aFilePart = aTURL.FileName();
				setFName(aTURL);
			}
		}
		else {
			aTURL = aBaseTURL;
			aFilePart = getTheAsName();
		}
		if (aTURL != null) {
			try {
				// Any failure while finding the parent folder or building the URL is only logged,
				// which leaves the validity icon without an image.
				aBaseDir = aTURL.Parent();
				iBrowseListener.setBrowseStartPoint(aBaseDir, aFilePart);
				setExtValidity(new BG_TURL(aBaseDir, aFilePart));
			}
			catch (Exception ex) {
				System.out.println("JS2GRS_TOptionsPanel .. ERROR: no base dir for " + aTURL.toString());
			}
		}
	}
	
	/**
	 * Resets only the path and the field; the model option and iSavedFName are left unchanged.
	 */
	public void clearFName()
	{
		iPath = null;
		iFilename_text.setText(null);
		iFilename_text.setToolTipText(null);
	}
    
	/**
	 * The field shows only the file name while iPath keeps the full URL. The tooltip shows the
	 * local path, or the URL string if LocalName throws. iSavedFName is updated so the watcher
	 * does not treat this text as a new edit.
	 */
	public void setFName(BG_TURL aTURL)
	{
		iPath = aTURL.toString();
		iFilename_text.setText(aTURL.FileName());		
		iSavedFName = iFilename_text.getText();
		try {
			iFilename_text.setToolTipText(aTURL.LocalName());
		}
		catch (Exception ex) {
			iFilename_text.setToolTipText(iPath);
		}
	}
	
	public String getFName()
	{
		// MODE_NONE yields "", MODE_AS builds the name next to the base file each time from the
		// current extension field, and other modes return the stored path.
		switch (iMode) {
		case MODE_NONE:
			return "";
		case MODE_AS:
			try {
				return new BG_TURL(iBaseFileURL.Parent(), getTheAsName()).toString();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached only when building the As URL throws; callers then get null instead of "".
			return null;
		default:
			return iPath != null? iPath : "";
		}
	}
	
	private void putFName(boolean aFNameSet)
	{
		// Passing false stores an empty name, which is how MODE_NONE and inactive panels clear the
		// option.
		iModel.setOption(iOptionPrefix + "name", aFNameSet? getFName() : "");
	}
    
	private void putMode()
	{
		// Writes the mode and also the name, so the stored name always follows the mode: "" for
		// MODE_NONE, otherwise getFName.
		iModel.setOption(iOptionPrefix + "mode", new BG_TUInt32(iMode));
		putFName(iMode != MODE_NONE);
	}
    
	private void putExtension()
	{
		iModel.setOption(iOptionPrefix + "ext", iExtension_text.getText());
	}
	
	public void putAttrs(boolean aIsActive)
	{
		// iMode > 0 excludes the initial -1. When the panel is inactive, only the name is blanked,
		// and the saved mode and extension remain for next time.
		if (aIsActive && iMode > 0) {
			putMode();
			putExtension();
		}
		else if (iOptionPrefix != null){
			putFName(false);
		}
	}
	
	public boolean imageActivated()
	{
		// True in MODE_AS when the name can be built and in MODE_OTHER once a path is set; always
		// false in MODE_NONE.
		return getFName().length() > 0;
	}
	
	// a leading '?' in the extension is replaced by the base file's extension prefix
	private String getTheAsExtension()
	{
		String aExten = iExtension_text.getText();
		// Example: with iExtPrefix "I", "?dx" becomes "Idx"; with an empty prefix it becomes "dx".
		// Text without a leading '?' is used as typed.
		if (aExten.length() != 0 && aExten.charAt(0) == '?') {
			aExten = iExtPrefix + aExten.substring(1);
		}
		return aExten;
	}
    
	private String getTheAsName()
	{
		// Joins the base URL's FilePart, a dot and the extension; for example "report", ".", "Idx"
		// gives "report.Idx".
		return iBaseFileURL.FilePart() + "." + getTheAsExtension();
	}
    
	private boolean fileExist(BG_TURL aTURL)
	{
		// Asks the file server for only the "Info" entry. A missing entry, a type other than 1, or
		// any exception counts as not existing.
		boolean aExists = false;
		try {
			Hashtable aInputTable = new Hashtable(1);
			aInputTable.put("Info", BG_TAnyNull.sInstance);
			BG_TFileInfo aFInfo = (BG_TFileInfo)Finder.getFileServer().Query(aTURL, aInputTable).get("Info");
			aExists = (aFInfo != null && aFInfo.GetType() == 1);
		} catch (Exception ex) {
			aExists = false;
		}
		return aExists;
	}
    
	private boolean folderExist(BG_TURL aTURL)
	{
		boolean aExists = false;
		try {
			Hashtable aInputTable = new Hashtable(1);
			aInputTable.put("Info", BG_TAnyNull.sInstance);
			BG_TFileInfo aFInfo = (BG_TFileInfo)Finder.getFileServer().Query(aTURL, aInputTable).get("Info");
			// Counts only type 0 as an existing folder; a missing entry makes GetType throw, and
			// the catch turns that into false.
			aExists = aFInfo.GetType() == 0;
		} catch (Exception ex) {
			aExists = false;
		}
		return aExists;
	}
		
	private void setExtValidity(BG_TURL aTURL)
	{
		try {
		// With a null argument the target comes from getFName, so the same check serves MODE_AS
		// and MODE_OTHER; an empty name shows the error icon.
		if (aTURL == null) {
            String aFName = getFName();
			if (aFName != null && aFName.length() > 0) {
				aTURL = new BG_TURL(aFName);
			}
		}
		if (aTURL != null) {
				try {
					iExtension_text.setToolTipText(aTURL.LocalName());
				}
				catch (Exception exx) {
					iExtension_text.setToolTipText(aTURL.toString2());
				}
				iExtValidity_label.setIcon(STATE_ICON[fileExist(aTURL)?1:0]);
		}
		else {
			iExtension_text.setToolTipText(null);
			iExtValidity_label.setIcon(STATE_ICON[0]);
		}
		}
		catch (Exception ex) {
			iExtension_text.setToolTipText(null);
			iExtValidity_label.setIcon(STATE_ICON[0]);
		}
	}

	protected void enableModeButtons(boolean aValue)
	{
		iNone_button.setEnabled(aValue);
		iAs_button.setEnabled(aValue);
		iOther_button.setEnabled(aValue);
	}

	protected boolean setMode(int aMode)
	{
        // Does nothing unless the mode really changes. The return value tells callers whether to
        // revalidate and rebuild the parent's bind map.
        boolean changed = (aMode != iMode);
		if (changed) {
			iMode = aMode;
			putMode();
			switch (iMode) {
			case MODE_NONE:
				iFilename_text.setEnabled(false);
				iExtension_text.setEnabled(false);
				iExtValidity_label.setEnabled(false);
                // Browse stays enabled in all three valid modes, because pressing it switches to
                // MODE_OTHER through FModeMouseListener.
                iBrowse_button.setEnabled(true);
                enableModeButtons(true);
				break;
			case MODE_OTHER:
                iFilename_text.setEnabled(true);
				iExtension_text.setEnabled(false);
                iExtValidity_label.setEnabled(true);
                iBrowse_button.setEnabled(true);
                enableModeButtons(true);
				break;
			case MODE_AS:
                iFilename_text.setEnabled(false);
				iExtension_text.setEnabled(true);
				iExtValidity_label.setEnabled(true);
                iBrowse_button.setEnabled(true);
                enableModeButtons(true);
				break;
			default:
                iFilename_text.setEnabled(false);
				// An unknown mode also clears the extension text, and getTheAsExtension then
				// returns "".
				iExtension_text.setText(null);
				iExtension_text.setEnabled(false);
				iExtValidity_label.setEnabled(false);
                iBrowse_button.setEnabled(false);
                enableModeButtons(false);
				break;
			}
		}			
        return changed;
	}

	/**
	 * Unlike setMode, this also selects the matching radio button, for changes that do not come
	 * from the buttons themselves. setSelected fires no ActionEvent, so FModeButtonListener is not
	 * re-entered.
	 */
	protected boolean setModeAndShow(int aMode)
	{
        boolean changed = setMode(aMode);
		switch (aMode) {
		case MODE_NONE:
			iNone_button.setSelected(true);
			break;
		case MODE_OTHER:
            iOther_button.setSelected(true);
			break;
		case MODE_AS:
			iAs_button.setSelected(true);
			break;
		default:
			break;
		}
        return changed;
	}

	/**
	 * Keeps one chooser for the panel's lifetime together with the folder and file name it opens
	 * at, which are updated after each approved selection.
	 */
	protected class FileBrowseListener implements ActionListener {
		
		protected BG_TURL iFileFolder = null;
        protected String iFileName = null;
		protected GenChooser iChooser = null;
		protected IResourceMgr iResourceMgr = null;
        protected boolean iVisible = false;
		
		public FileBrowseListener()
		{
			try {
				iResourceMgr = new FileResourceMgr(Finder.getHost());
				iChooser = new GenChooser(iResourceMgr);
				iChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				iChooser.setDialogTitle(Loc.translate("JS2GRS.Files.File.Other.Browse.FileSelect"));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        
        /**
         * A null argument keeps the earlier value, so either half can be updated alone.
         */
        public void setBrowseStartPoint(BG_TURL aStartPath, String aFileName)
        {
            if (aStartPath != null) {
                iFileFolder = aStartPath;
            }
            if (aFileName != null) {
                iFileName = aFileName;
            }
        }
        
        /**
         * Splits a full URL into its parent folder and file name; a failure is printed and the old
         * start point is kept.
         */
        public void setBrowseStartPoint(BG_TURL aStartPath)
        {
            try {
                setBrowseStartPoint(aStartPath.Parent(), aStartPath.FileName());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

		public void actionPerformed(ActionEvent ev)
		{
            // iVisible is checked and set under the lock, so a second activation while the dialog
            // is open returns at once; the finally block clears it even if the dialog throws.
            synchronized (this) {
                if (iVisible) {
                    return;
                }
                iVisible = true;
            }
            try {
                // The file is preselected only when its folder exists on the file server;
                // otherwise the chooser opens at its own default location.
                if (iFileFolder != null && folderExist(iFileFolder)) {
                    try {
                        FileResource aFileResource = new FileResource(new BG_TURL(iFileFolder, iFileName));
                        iChooser.setSelectedFile(aFileResource);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (iChooser.showDialog(iParent, Loc.translate("applications.caption.OK")) == JFileChooser.APPROVE_OPTION) {
                    FileResource aFileResource = (FileResource)iChooser.getSelectedFile();

                    BG_TURL aTURL = aFileResource.getURL();
                    // An approved file becomes the path and is written to the model. It also
                    // becomes the next start point, and then the icon and the parent's bind map
                    // are refreshed.
                    setFName(aTURL);
                    putFName(true);
                    setBrowseStartPoint(aTURL);
                    setExtValidity(null);
                    iParent.setBindMap(iParent.getImageMask());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                iVisible = false;
            }
		}
	}

    /**
     * Clicking the extension field, the file name field or Browse switches to the mode that
     * control belongs to and selects its radio button.
     */
    private class FModeMouseListener implements MouseListener {
    
    	public void mouseClicked(MouseEvent me)
    	{
            boolean changed = false;
            Object source = me.getSource();
    		if (source == iExtension_text) {
                changed = setModeAndShow(MODE_AS);
                iExtension_text.requestFocus();
			}
			else if (source == iFilename_text) {
                changed = setModeAndShow(MODE_OTHER);
                iFilename_text.requestFocus();
			}
			else if (source == iBrowse_button) {
                changed = setModeAndShow(MODE_OTHER);
			}
            if (changed) {
                setExtValidity(null);
                iParent.setBindMap(iParent.getImageMask());
            }
    	}
    
    	public void mousePressed(MouseEvent me)
    	{
    	}
    
    	/**
    	 * Release repeats the click handling, so a press that moves before release still switches
    	 * mode; after a normal click the second call finds no change and does nothing.
    	 */
    	public void mouseReleased(MouseEvent me)
    	{
    		mouseClicked(me);
    	}
    
    	public void mouseEntered(MouseEvent e)
    	{
    	}
    
    	public void mouseExited(MouseEvent e)
    	{
    	}
    }
    
    /**
     * The ButtonGroup has already selected the clicked button, so only setMode is needed here.
     */
    private class FModeButtonListener implements ActionListener {
    
    	public void actionPerformed(ActionEvent ae)
    	{
            boolean changed = false;
            Object source = ae.getSource();
    		if (source == iNone_button) {
				changed = setMode(MODE_NONE);
    		}
    		else if (source == iAs_button) {
				changed = setMode(MODE_AS);
    		}
    		else if (source == iOther_button) {
				changed = setMode(MODE_OTHER);
    		}
            if (changed) {
                setExtValidity(null);
                iParent.setBindMap(iParent.getImageMask());
            }
    	}
    }

    private class TextFieldWatcher implements ActionListener, FocusListener {
        
        public void actionPerformed(ActionEvent ev)
        {
			if (ev.getSource() == iExtension_text) {
				String aText = iExtension_text.getText();
				// One leading dot is dropped and the field is updated, so ".tif" is stored as
				// "tif".
				if (aText.length() > 0 && aText.charAt(0) == '.') {
					aText = aText.substring(1);
					iExtension_text.setText(aText);
				}
				if (iSavedExt.compareTo(aText) != 0) {
					iSavedExt = aText;
					putExtension();
					putFName(true);
					setExtValidity(null);
				}
			}
			else if (ev.getSource() == iFilename_text) {
				String aText = iFilename_text.getText();
				if (iSavedFName.compareTo(aText) != 0) {
					int aPos = aText.indexOf(':');
					if (aPos > 0) {
						if (aPos < aText.length() - 3 && aText.charAt(aPos+1) == '/' && aText.charAt(aPos+2) == '/') {
							try {
								setFName(new BG_TURL(aText));
							}
							catch (Exception exx) {
								System.out.println("JS2GRS_TOptionsPanel::TextFieldWatcher .. ERROR: invalid URL: " + aText);
								iFilename_text.requestFocus();
							}
						}
						else {
							try {
								setFName(BG_TURL.LocalToBG_TURL(aText));
							}
							catch (Exception exx) {
								System.out.println("JS2GRS_TOptionsPanel::TextFieldWatcher .. ERROR: invalid filespec: " + aText);
								iFilename_text.requestFocus();
							}
						}
					}
					else if (aText.indexOf("\\\\") == 0 ) {
						try {
							setFName(BG_TURL.LocalToBG_TURL(aText));
						}
						catch (Exception exx) {
							System.out.println("JS2GRS_TOptionsPanel::TextFieldWatcher .. ERROR: invalid UNC: " + aText);
							iFilename_text.requestFocus();
						}
					}
					else if (aText.length() > 0) {
						try {
							setFName(new BG_TURL(iBaseFileURL.Parent(), aText));
						}
						catch (Exception exx) {
							System.out.println("JS2GRS_TOptionsPanel::TextFieldWatcher .. ERROR: invalid rel.path: " + aText);
							iFilename_text.requestFocus();
						}
					}
					// On success setFName has replaced the field text with just the file name;
					// saving the current text keeps iSavedFName equal to what is shown, so the
					// focus loss after Enter does not commit again.
					aText = iFilename_text.getText();
					iSavedFName = aText;
					putFName(true);
					setExtValidity(null);
                    iParent.setBindMap(iParent.getImageMask());
				}
			}
        }
        
        public void focusGained(FocusEvent ev)
        {
        }
        
        public void focusLost(FocusEvent ev)
        {
            // Focus loss is replayed as an action event, so leaving a field commits its text
            // exactly as pressing Enter does.
            actionPerformed(new ActionEvent(ev.getSource(), java.awt.event.ActionEvent.ACTION_PERFORMED, ev.paramString()));
        }
    }
}
