/*
 * Edits the external-image options of a shared options model through a Swing panel. Check boxes
 * and combo boxes write BG_TUInt32 values straight back with setOption. A search-directory table
 * mirrors the "SearchDirectories" vector. Two lazily built modal dialogs edit the
 * "PathTranslation" and "FileTranslation" vectors through table models that write every committed
 * cell edit into the model at once. The constructor builds the widgets, loads template names into
 * the smart-name model and sets the embed-all label. update() refills the widgets from the model,
 * and setOptionsEnabled() greys out whatever the current option values make irrelevant.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_TNode;
import com.ralletor.bg.core.server.ui.fileselector.FS_TTreeCellRenderer;
import com.ralletor.bg.core.server.ui.fileselector.FS_TTreeModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_IModelListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * One ButtonListener, CheckBoxListener and ComboBoxListener instance each serve every control of
 * their kind and dispatch on the event source, so a new control only needs its own branch in the
 * matching listener. BGFree detaches the smart-name listener when the panel is discarded.
 */
public class PSIn_TExternalImagesPanel extends JPanel implements BG_IFreeable {
	/**
	 * Source and sink for every option shown here: values are read with getOption and cast to
	 * BG_TUInt32 for flags and indexes, or to Vector for the directory and translation lists.
	 */
	private     TGF_TAbstractOptionsModel   iModel;
	private     JCheckBox                   iCB_LinkExternalImages;
	private     JCheckBox                   iCB_FailIfNotFound;
	private     JCheckBox                   iCB_STCOptimiseDCS;
	private     JCheckBox                   iCB_UsePreConverted;
	private     JCheckBox                   iCB_EmbedAllImages;
	private     JLabel                      iL_EmbedAllImages;

	private     JLabel                      iL_ReuseImages;
	private     JComboBox						iCoB_ReuseImages;
	private     JLabel                      iL_UseMasks;
	private     JComboBox						iCoB_UseMasks;
	private     JLabel                      iL_SearchDirectories;

	private     JTable						iT_SearchDirectories;
	private     JScrollPane 				iSP_SearchDirectories;
	
	private     JButton						iB_AddDirectory;
	private     JButton						iB_RemoveDirectory;

	private     JButton						iB_PathTranslation;

	private     JTable						iT_PathTranslation;
	private     JScrollPane 				iSP_PathTranslation;
	private     JDialog                     iD_pathTranslation;
	private     JButton						iB_pathTranslationOk;
	private     JButton						iB_pathTranslationCancel;
	
	private     JButton						iB_FileTranslation;
	
	private     JTable						iT_FileTranslation;
	private     JScrollPane 				iSP_FileTranslation;
	private     JDialog                     iD_fileTranslation;
	private     JButton						iB_fileTranslationOk;
	private     JButton						iB_fileTranslationCancel;

	private     JDialog                     iD_directorySelector;
	private     JTree						iTr_directorySelector;
	private     JButton						iB_directorySelectorOk;
	private     JButton						iB_directorySelectorCancel;

	private     JDialog                     iD_fileSelector;
	private     JTree						iTr_fileSelector;
	private     JButton						iB_fileSelectorOk;
	private     JButton						iB_fileSelectorCancel;

	private     TableModel					iPathTranslation_tableModel;
	private     TableModel					iFileTranslation_tableModel;

	/**
	 * Smart-name model shared by the search-directory renderer, the cell editor's text field and
	 * the smart-name button; SetJID and allowTemplate push template names into it.
	 */
	private     SNModel			        iSNModel           = null;
	private		SN_TButton					iSNButton;
	/**
	 * Current job id and the job parameters fetched for it; SetJID merges those parameters into
	 * the template name and strips the previous job's parameters out again.
	 */
	private     String						iJID               = null;
	private     J_TJobParamWrapper []	    iCurrentJobParams  = null;

	/**
	 * Row storage for the two translation tables, one Object[] per row; the table models read
	 * these fields on every call, so clear() swaps in a new vector simply by reassigning them.
	 */
	private     Vector                      iFileTranslation_tableData      = new Vector();
	private     Vector                      iPathTranslation_tableData      = new Vector();

	/**
	 * Int mirrors of the model options: 1 means the matching check box is selected, and for the
	 * two combo boxes the value is the selected index.
	 */
	private     int                         iExternalImages_LinkExternalImages;
	private     int                         iExternalImages_FailIfNotFound;
	private     int                         iExternalImages_STCOptimiseDCS;
	private     int                         iExternalImages_UsePreConverted;
	private     int                         iExternalImages_ReuseImages;
	private     int                         iExternalImages_UseMasks;
	private     int                         iExternalImages_EmbedAllImages;


	/**
	 * Both flags start true and are not reassigned here; isCellEditable returns them for every row
	 * below the matching row counter.
	 */
	private     boolean                     iPathTranslationEditable    = true;
	private     boolean                     iFileTranslationEditable    = true;
	/**
	 * Lazy-build flags: the first button press builds a dialog and attaches listeners to its OK
	 * and Cancel buttons, and later presses only show it again. Without them, the shared listener
	 * would be added once more on every opening and each click would be handled several times.
	 */
	private     boolean                     iPathTranslationInitialized = false;
	private     boolean                     iFileTranslationInitialized = false;
	private     boolean	                    iDirectorySelectorInitialized = false;
	private     boolean	                    iFileSelectorInitialized      = false;
	/**
	 * Number of rows in the matching translation table, counting the trailing blank row; row
	 * counter-1 is that blank row, and editing it appends a new blank row. The counter starts at 1
	 * because clear() seeds one blank row.
	 */
	private     int                         iPathTranslationRow         = 1;
	private     int                         iFileTranslationRow         = 1;


	private     ButtonListener				iB_listener  = new ButtonListener();
	private     CheckBoxListener			iCB_listener = new CheckBoxListener();
	private     ComboBoxListener			iCoB_listener = new ComboBoxListener();
	private     SNModelListener             iSNModelListener = new SNModelListener();

    /**
     * Created on first request by getSearchDirsTableCellEditor, so the table's String editor and
     * the smart-name button registration share one instance and one text field.
     */
    private     SearchDirsTableCellEditor   iSearchDirsTableCellEditor = null;


	/**
	 * Column headers are translated once, when the class loads, and reused by every table model
	 * instance.
	 */
	private static   String[]           iFileTranslation_columnNames = {
		Loc.translate("psin.externalimages.caption.T_FileTranslation_FromFile"),
		Loc.translate("psin.externalimages.caption.T_FileTranslation_ToFile")};

	private static   String[]           iPathTranslation_columnNames = {
		Loc.translate("psin.externalimages.caption.T_PathTranslation_FromPlatform"),
		Loc.translate("psin.externalimages.caption.T_PathTranslation_FromFile"),
		Loc.translate("psin.externalimages.caption.T_PathTranslation_ToFile")};

	/**
	 * Platform names in index order: PathTranslation rows store the index as a BG_TUInt32.
	 * update() maps index to name, and PathTableModel maps name back to index. The editor combo in
	 * the path dialog lists the same four names in the same order.
	 */
	private static   String[]           sFromPlatform = {"NT", "Mac", "Unix", "VMS"};
	private static   Hashtable          sH            = new Hashtable(1);
	static { sH.put("Info", ""); }
	
	static {
	    Loc.addDatabase("psin");
	}

	/**
	 * Order matters here: iSNModel must exist before initialize() because the search table
	 * renderer, the cell editor and the smart-name button all take it. initializeValues() needs it
	 * too, and setOptionsVisible() needs the label built by initialize(). The widgets keep their
	 * defaults until update() is called.
	 */
	public PSIn_TExternalImagesPanel(TGF_TAbstractOptionsModel model) {
		super();
		iModel = model;

		// The listener only reacts to "ForceFlatten" changes, which can switch the whole panel on
		// or off.
		iModel.addPropertyChangeListener(new ModelListener());

		iSNModel  = new SNModel();
		iSNModel.addSNModelListener(iSNModelListener);

		initialize();
		initializeValues();
		setOptionsVisible();
	}

    /**
     * Reads the server tree name, looks up "Resources/<name>/TemplateNames", and for each child
     * fetches a string through GetDataOfChild with the key 47 used here. It then loads the tree at
     * "/Resources/<that string>". With two children the result holds two trees in GetChildrenList
     * order. It returns null when the TemplateNames node is absent or any lookup throws.
     */
    private static BG_TTree[] ReadTemplateNamesFromCFG() {
        BG_TTree [] rc = null;

		try {
			CFS_TProxy      cfp = Finder.getConfigServer();
			String          n   = cfp.GetServerTreeName();
			BG_TTree        tn1 = (BG_TTree) cfp.Get("Resources/" + n + "/TemplateNames");
			if (tn1 != null) {
				String []   names = tn1.GetChildrenList();
				rc = new BG_TTree[names.length];
				for (int i = 0; i < names.length; i++) {
					String  n1 = (String) tn1.GetDataOfChild(names[i], 47);
					rc[i] = (BG_TTree) cfp.Get("/Resources/" + n1);
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		    rc = null;
		}
		return(rc);
    }

	/**
	 * Lays the controls out on a four-column GridBag, with row incremented after each line.
	 * Embed-all box on row 0, its info label on row 1, STC box 2, pre-converted 3, link 4,
	 * fail-if-not-found 5, reuse combo 6, masks combo 7. The search table spans rows 8 to 10 in
	 * columns 1 and 2, with add, remove and smart-name buttons in column 3 on rows 8, 9 and 10,
	 * and the translation buttons on row 11.
	 */
	private void initialize() {

		// General settings
		setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
		setLayout(new java.awt.GridBagLayout());
        int row = 0;
		
		iCB_EmbedAllImages = new JCheckBox();
		iCB_EmbedAllImages.setText(Loc.translate("psin.externalimages.caption.CB_EmbedAllImages"));
		iCB_EmbedAllImages.addItemListener(iCB_listener);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(0, 4, 1, 4);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(iCB_EmbedAllImages, gridBagConstraints);
        row++;

		iL_EmbedAllImages = new JLabel();
		iL_EmbedAllImages.setIcon(new BG_TImageIcon("get_info_small"));
		// The "640" text is only a placeholder; setOptionsVisible() replaces this text with the
		// configured size before the constructor returns.
		iL_EmbedAllImages.setText(Loc.translate("psin.externalimages.caption.EmbedAllImages1", "640"));
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new java.awt.Insets(0, 20, 4, 4);
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = row;
		gridBagConstraints1.gridwidth = 4;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		add(iL_EmbedAllImages, gridBagConstraints1);
        row++;

		iCB_STCOptimiseDCS = new JCheckBox();
		iCB_STCOptimiseDCS.setText(Loc.translate("psin.externalimages.caption.CB_STCOptimiseDCS"));
		iCB_STCOptimiseDCS.addItemListener(iCB_listener);
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = row;
		gridBagConstraints2.gridwidth = 4;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		add(iCB_STCOptimiseDCS, gridBagConstraints2);
        row++;
		
		iCB_UsePreConverted = new JCheckBox();
		iCB_UsePreConverted.setText(Loc.translate("psin.externalimages.caption.CB_UsePreConverted"));
		iCB_UsePreConverted.addItemListener(iCB_listener);
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = row;
		gridBagConstraints3.gridwidth = 4;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		add(iCB_UsePreConverted, gridBagConstraints3);
        row++;

		iCB_LinkExternalImages = new JCheckBox();
		iCB_LinkExternalImages.setText(Loc.translate("psin.externalimages.caption.CB_LinkExternalImages"));
		// Selected before the item listener is attached, so this default fires no event and writes
		// nothing to the model.
		iCB_LinkExternalImages.setSelected(true);
		iCB_LinkExternalImages.addItemListener(iCB_listener);
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = row;
		gridBagConstraints4.gridwidth = 4;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		add(iCB_LinkExternalImages, gridBagConstraints4);
        row++;

		iCB_FailIfNotFound = new JCheckBox();
		iCB_FailIfNotFound.setText(Loc.translate("psin.externalimages.caption.CB_FailIfNotFound"));
		iCB_FailIfNotFound.addItemListener(iCB_listener);
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = row;
		gridBagConstraints5.gridwidth = 4;
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
		add(iCB_FailIfNotFound, gridBagConstraints5);
        row++;

		iL_ReuseImages = new JLabel();
		iL_ReuseImages.setText(Loc.translate("psin.externalimages.caption.L_ReuseImages"));
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.insets = new java.awt.Insets(4, 4, 4, 4);
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = row;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
		add(iL_ReuseImages, gridBagConstraints6);

		iCoB_ReuseImages = new javax.swing.JComboBox();
		// The combo index is stored as the option value, so the order of addItem calls defines the
		// meaning: 0 for the first entry, 1 for the second.
		iCoB_ReuseImages.addItem(Loc.translate("psin.externalimages.caption.CoB_ReuseImages_ForceOriginal"));
		iCoB_ReuseImages.addItem(Loc.translate("psin.externalimages.caption.CoB_ReuseImages_UseBg"));
		iCoB_ReuseImages.addActionListener(iCoB_listener);
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.insets = new java.awt.Insets(4, 4, 4, 4);
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = row;
		gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(iCoB_ReuseImages, gridBagConstraints7);
        row++;

		iL_UseMasks = new JLabel();
		iL_UseMasks.setText(Loc.translate("psin.externalimages.caption.L_UseMasks"));
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.insets = new java.awt.Insets(4, 4, 4, 4);
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = row;
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
		add(iL_UseMasks, gridBagConstraints8);

		iCoB_UseMasks = new javax.swing.JComboBox();
		// Five entries give UseMasks values 0 to 4; update() passes the model value to
		// setSelectedIndex, so the stored value must be in that range.
		iCoB_UseMasks.addItem(Loc.translate("psin.externalimages.caption.CoB_UseMasks_PsMask"));
		iCoB_UseMasks.addItem(Loc.translate("psin.externalimages.caption.CoB_UseMasks_ExternalMaskIfAnyPsMaskOtherwise"));
		iCoB_UseMasks.addItem(Loc.translate("psin.externalimages.caption.CoB_UseMasks_ExternalMaskIfAnyNoMaskOtherwise"));
		iCoB_UseMasks.addItem(Loc.translate("psin.externalimages.caption.CoB_UseMasks_NoMasks"));
		iCoB_UseMasks.addItem(Loc.translate("psin.externalimages.caption.CoB_UseMasks_JoinedExternalAndPsMasks"));
		iCoB_UseMasks.addActionListener(iCoB_listener);
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.insets = new java.awt.Insets(4, 4, 4, 4);
		gridBagConstraints9.gridx = 1;
		gridBagConstraints9.gridy = row;
		gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(iCoB_UseMasks, gridBagConstraints9);
        row++;

		iL_SearchDirectories = new JLabel();
		iL_SearchDirectories.setText(Loc.translate("psin.externalimages.caption.L_SearchDirectories"));
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.insets = new java.awt.Insets(4, 4, 0, 4);
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = row;
		gridBagConstraints10.anchor = java.awt.GridBagConstraints.WEST;
		add(iL_SearchDirectories, gridBagConstraints10);

		// Built after iSNModel exists because the table's renderer and editor are both bound to
		// it.
		iT_SearchDirectories = createSearchDirTable();
		iSP_SearchDirectories = new JScrollPane(iT_SearchDirectories);
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.insets = new java.awt.Insets(1, 4, 4, 4);
		gridBagConstraints11.gridx = 1;
		gridBagConstraints11.gridy = row;
		gridBagConstraints11.gridwidth = 2;
		gridBagConstraints11.gridheight = 3;
		gridBagConstraints11.weightx = 1.0;
		gridBagConstraints11.weighty = 1.0;
		gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
		add(iSP_SearchDirectories, gridBagConstraints11);

		iB_AddDirectory = new JButton();
		iB_AddDirectory.setIcon(new BG_TImageIcon("folder_add"));
		iB_AddDirectory.addActionListener(iB_listener);
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints12.gridx = 3;
		gridBagConstraints12.gridy = row;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints12.fill   = java.awt.GridBagConstraints.HORIZONTAL;
		add(iB_AddDirectory, gridBagConstraints12);
        row++;

		iB_RemoveDirectory = new JButton();
		iB_RemoveDirectory.setIcon(new BG_TImageIcon("folder_remove"));
		iB_RemoveDirectory.addActionListener(iB_listener);
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints13.gridx = 3;
		gridBagConstraints13.gridy = row;
		gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints13.fill   = java.awt.GridBagConstraints.HORIZONTAL;
		add(iB_RemoveDirectory, gridBagConstraints13);
        row++;

		// getSearchDirsTableCellEditor() returns the editor already installed on the table by
		// createSearchDirTable, so the button feeds the same field that edits table cells.
		iSNButton = new SN_TButton(iSNModel, false);
		iSNButton.RegisterTextField(getSearchDirsTableCellEditor().getSNEditorComponent());//external button->specific field
		iSNButton.addActionListener(iB_listener);
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.insets = new java.awt.Insets(0, 4, 4, 4);
		gridBagConstraints14.gridx = 3;
		gridBagConstraints14.gridy = row;
		gridBagConstraints14.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints14.fill   = java.awt.GridBagConstraints.HORIZONTAL;
		add(iSNButton, gridBagConstraints14);
        row++;

		JPanel p = createTranslationBtnsPanel();
		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.insets = new java.awt.Insets(4, 4, 4, 4);
		gridBagConstraints15.gridx = 0;
		gridBagConstraints15.gridy = row;
		gridBagConstraints15.gridwidth = 4;
		gridBagConstraints15.anchor = java.awt.GridBagConstraints.WEST;
		add(p, gridBagConstraints15);

		// The translation tables must exist before update() calls clear(), which fires
		// tableChanged on both.
		initializeTmp();
	}

    /**
     * Creates the dialog buttons and the translation tables up front, while the dialogs themselves
     * are built on first use. The tables start with empty row vectors until clear() seeds a blank
     * row.
     */
    private void initializeTmp() {
		iB_pathTranslationOk     = new JButton(Loc.translate("psin.externalimages.caption.OK"));
		iB_pathTranslationCancel = new JButton(Loc.translate("psin.externalimages.caption.Cancel"));
		iB_fileTranslationOk     = new JButton(Loc.translate("psin.externalimages.caption.OK"));
		iB_fileTranslationCancel = new JButton(Loc.translate("psin.externalimages.caption.Cancel"));

		iB_directorySelectorOk     = new JButton(Loc.translate("psin.externalimages.caption.OK"));
		iB_directorySelectorCancel = new JButton(Loc.translate("psin.externalimages.caption.Cancel"));

		iB_fileSelectorOk     = new JButton(Loc.translate("psin.externalimages.caption.OK"));
		iB_fileSelectorCancel = new JButton(Loc.translate("psin.externalimages.caption.Cancel"));

		iPathTranslation_tableModel = new PathTableModel();
		iFileTranslation_tableModel = new FileTableModel();

		iT_PathTranslation = new JTable(iPathTranslation_tableModel);
		iSP_PathTranslation = new JScrollPane(iT_PathTranslation);

		iT_FileTranslation = new JTable(iFileTranslation_tableModel);
		iSP_FileTranslation = new JScrollPane(iT_FileTranslation);
    }
    
    /**
     * Defines every template tree read from configuration into one T_TName and hands it to the
     * smart-name model; with no trees an empty T_TName is still set. Any exception is only
     * printed.
     */
    private void initializeValues() {
        try {
			T_TName name = new T_TName();
			BG_TTree [] trees = ReadTemplateNamesFromCFG();
			if (trees != null) {
				for (int i = 0; i < trees.length; i++) {
				    name.Define(trees[i]);
				}
			}
			allowTemplate(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Multiple interval selection lets Remove or Delete clear several directories at once. The
     * String renderer and editor apply to the only column because SearchDirsTableModel reports
     * String.class.
     */
    private JTable createSearchDirTable() {
    	JTable   rc = new JTable(new SearchDirsTableModel());
		rc.setRowSelectionAllowed(true);
		rc.setColumnSelectionAllowed(false);
		rc.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		rc.setDefaultRenderer(String.class, new SN_TTableCellRenderer(iSNModel));
        rc.setDefaultEditor(String.class, getSearchDirsTableCellEditor());

	  	// The Delete binding is added to the table's own action and input maps, so Delete clears
	  	// the selected directories while focus is inside the table.
	  	DeleteAction action = new DeleteAction();
		ActionMap   aActionMap = rc.getActionMap();
		aActionMap.put("delete", action);
		
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key active when focus is in the table or in
		// a component inside it, such as the open cell editor.
		InputMap iInputMap = rc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		iInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

		rc.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, iInputMap);
		rc.setActionMap(aActionMap);
		return(rc);
    }
    
	/**
	 * The first call comes from createSearchDirTable and the second from initialize; both get the
	 * same instance.
	 */
	private    SearchDirsTableCellEditor getSearchDirsTableCellEditor() {
	    if (iSearchDirsTableCellEditor == null) {
	    	SN_TTextField   f = new SN_TTextField(iSNModel, true);
	    	iSearchDirsTableCellEditor = new SearchDirsTableCellEditor(f);
	    }
	    return(iSearchDirsTableCellEditor);
	}

	/**
	 * A 1x2 GridLayout with 5 px gaps gives the two translation buttons equal width.
	 */
	private JPanel createTranslationBtnsPanel() {
        JPanel rc = new JPanel();
        
        rc.setLayout(new java.awt.GridLayout(1, 2, 5, 5));
        iB_PathTranslation = new JButton();
		iB_PathTranslation.setText(Loc.translate("psin.externalimages.caption.B_PathTranslation"));
		iB_PathTranslation.addActionListener(iB_listener);
		rc.add(iB_PathTranslation);
		iB_FileTranslation = new JButton();
		iB_FileTranslation.setText(Loc.translate("psin.externalimages.caption.B_FileTranslation"));
		iB_FileTranslation.addActionListener(iB_listener);
		rc.add(iB_FileTranslation);

		return(rc);
	}

	/**
	 * Reads MaxSizeInternalImage for this server tree and falls back to "640" when the value is
	 * null or the lookup throws. The label shows EmbedAllImages1 with that size while
	 * EmbedAllImages is 0, and EmbedAllImages2 otherwise. It runs from the constructor, from
	 * update(), and whenever the embed-all box toggles.
	 */
	public void setOptionsVisible() {
		String  maxSize;

		try {
			CFS_TProxy  cfp     = Finder.getConfigServer();
			String      sName   =  cfp.GetServerTreeName();

			maxSize = (String) cfp.Get("Resources/" + sName + "/Brix/MaxSizeInternalImage");
			if (maxSize == null) {
			    maxSize = "640";
			}
		} catch (Exception e) {
		    e.printStackTrace();
			maxSize = "640";
		}

		String msg1 = Loc.translate("psin.externalimages.caption.EmbedAllImages1",
		    maxSize);
		String msg2 = Loc.translate("psin.externalimages.caption.EmbedAllImages2");

		iL_EmbedAllImages.setText(iExternalImages_EmbedAllImages == 0 ? msg1 : msg2);
	}

    /**
     * Full refresh from the model. ConvertCT is set first, then the tables are cleared, the flags
     * are read, and the widgets and tables are filled. setOptionsVisible() and setOptionsEnabled()
     * run afterwards even when filling stops early on an exception or the model has no options.
     */
    public void update() {
        try {
        	// When the logon server's FlexInfo check for this key returns false, ConvertCT is set
        	// to 1 before anything else is read.
        	if(!Finder.getLogonServer().FlexInfo("flnimsup"))
				iModel.setOption("ConvertCT", new BG_TUInt32(1L));
			if(iModel.getOptions()!=null){
				// Clearing first gives a fresh eight-row directory model and single blank
				// translation rows, so entries from a previously shown job cannot remain below the
				// new ones.
				clear();
				iExternalImages_LinkExternalImages = ((BG_TUInt32)iModel.getOption("LinkExternalImages")).intValue();
				iExternalImages_FailIfNotFound     = ((BG_TUInt32)iModel.getOption("FailIfNotFound")).intValue();
				// A missing option makes the cast result null and intValue throw
				// NullPointerException, which is caught here to apply a default: 1 for
				// UsePreConverted and STCOptimiseDCS, 0 for ForceInternalCT.
				try {
					iExternalImages_UsePreConverted = ((BG_TUInt32)iModel.getOption("UsePreConverted")).intValue();
				} catch (NullPointerException npe) {
					iExternalImages_UsePreConverted = new BG_TUInt32(1L).intValue();
				}
				try {
					iExternalImages_STCOptimiseDCS = ((BG_TUInt32)iModel.getOption("STCOptimiseDCS")).intValue();
				} catch (NullPointerException npe) {
					iExternalImages_STCOptimiseDCS = new BG_TUInt32(1L).intValue();
				}
				iExternalImages_ReuseImages         = ((BG_TUInt32)iModel.getOption("ReuseImages")).intValue();
				iExternalImages_UseMasks           = ((BG_TUInt32)iModel.getOption("UseMasks")).intValue();
				try {
					iExternalImages_EmbedAllImages = ((BG_TUInt32)iModel.getOption("ForceInternalCT")).intValue();
				} catch (NullPointerException npe) {
					iExternalImages_EmbedAllImages = new BG_TUInt32(0L).intValue();
				}

				Vector searchDirectories = (Vector)iModel.getOption("SearchDirectories");
				Vector pathTranslations  = (Vector)iModel.getOption("PathTranslation");//rows of (platform, source, destination)
				Vector fileTranslations = (Vector)iModel.getOption("FileTranslation"); //rows of (source, dest)

				// setSelected fires CheckBoxListener when the state changes, which writes the same
				// value back to the model and, for the link box, sets the dependent controls'
				// enabled state.
				iCB_LinkExternalImages.setSelected(iExternalImages_LinkExternalImages == 1);
				iCB_FailIfNotFound.setSelected(iExternalImages_FailIfNotFound == 1);
				iCB_UsePreConverted.setSelected(iExternalImages_UsePreConverted == 1);
				iCB_STCOptimiseDCS.setSelected(iExternalImages_STCOptimiseDCS == 1);
				iCB_EmbedAllImages.setSelected(iExternalImages_EmbedAllImages == 1);

				iCoB_ReuseImages.setSelectedIndex(iExternalImages_ReuseImages);
				iCoB_UseMasks.setSelectedIndex(iExternalImages_UseMasks);

				if (searchDirectories != null && searchDirectories.size() > 0) {
					int dir = 0;
					TableModel t = iT_SearchDirectories.getModel();
					// BG_TURL entries are shown through toString2 and strings as they are; null or
					// empty entries are skipped, so dir counts only shown rows. Each write goes
					// through SearchDirsTableModel, which also stores the string back into the
					// option vector. With eight directories, writing row 7 appends a ninth blank
					// row.
					for (Iterator it = searchDirectories.iterator(); it.hasNext(); ) {
						Object oDir = it.next();
						String sDir = (oDir instanceof BG_TURL) ? ((BG_TURL) oDir).toString2() : (String) oDir;
						if (sDir == null || sDir.equals("")) continue;
						t.setValueAt(sDir, dir++, 0);
					}
				}

				if (pathTranslations != null && pathTranslations.size() > 0) {
					iPathTranslationRow = 1;
					// Each stored row is [BG_TUInt32 platform index, from, to], and the index must
					// be 0 to 3 to name an entry of sFromPlatform. Writing column 0 of the blank
					// last row appends a new blank row, so two stored rows end up as three table
					// rows with the counter at 3.
					for (int row = 0; row < pathTranslations.size(); row++) {
						Vector v = (Vector)pathTranslations.elementAt(row);
						int i = ((BG_TUInt32)v.elementAt(0)).intValue();
						iPathTranslation_tableModel.setValueAt(sFromPlatform[i], row, 0);
						iPathTranslation_tableModel.setValueAt(v.elementAt(1), row, 1);
						iPathTranslation_tableModel.setValueAt(v.elementAt(2), row, 2);
					}
				}

				if (fileTranslations != null && fileTranslations.size() > 0) {
					iFileTranslationRow = 1;
					int dest = 0;
					// Rows with an empty source are skipped and dest compacts the rest: stored
					// rows ["a", u1], ["", x], ["b", u2] land on table rows 0 and 1. Writing
					// column 0 while column 1 is still blank first stores a blank pair at index
					// dest. The column 1 write then fills that pair with the source and a BG_TURL
					// rebuilt from the text.
					for (int row = 0; row < fileTranslations.size(); row++) {
						Vector v = (Vector)fileTranslations.elementAt(row);
						if (! ((String)v.elementAt(0)).equals("")) {
							iFileTranslation_tableModel.setValueAt(v.elementAt(0), dest, 0);
							// The target must be a BG_TURL here and is shown with toString, the
							// same form the file selector writes back, while search directories
							// use toString2.
							iFileTranslation_tableModel.setValueAt(((BG_TURL)v.elementAt(1)).toString(), dest, 1);
							dest++;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		setOptionsVisible();
		setOptionsEnabled();
	}

	/**
	 * Works in two stages. First, for the psin options model, the whole group is enabled when
	 * ForceFlatten is non-zero or the input file type is not 5: type 5 with ForceFlatten 0
	 * disables everything, and type 5 with ForceFlatten 1 enables it. Second, when
	 * LinkExternalImages is not 1, everything except the four check boxes is disabled. The
	 * embed-all box is not touched here.
	 */
	public void setOptionsEnabled() {
		if (iModel  == null) return;/** reject calls before update **/
		boolean bEnable = true;
		if (iModel instanceof psin_toptionsmodel) {
			// These fallbacks, also used when either lookup throws, make bEnable true.
			int  iPsInputType = 4;
			int  iForceFlatten   = 0;

			try {
				iPsInputType = ((psin_toptionsmodel)iModel).getInputFileType();
				iForceFlatten   = ((BG_TUInt32)iModel.getOption("ForceFlatten")).intValue();
			} catch (Exception e) {
				iPsInputType    = 4;
			    iForceFlatten   = new BG_TUInt32(0L).intValue();
			}
			bEnable = (iForceFlatten != 0) || (iPsInputType != 5);
		}

		iCB_LinkExternalImages.setEnabled(bEnable);
		iCB_FailIfNotFound.setEnabled(bEnable);
		iCB_STCOptimiseDCS.setEnabled(bEnable);
		iCB_UsePreConverted.setEnabled(bEnable);

		iL_ReuseImages.setEnabled(bEnable);
		iCoB_ReuseImages.setEnabled(bEnable);
		iL_UseMasks.setEnabled(bEnable);
		iCoB_UseMasks.setEnabled(bEnable);

		iL_SearchDirectories.setEnabled(bEnable);
		iSP_SearchDirectories.setEnabled(bEnable);

		iB_AddDirectory.setEnabled(bEnable);
		iSNButton.setEnabled(bEnable);
		iB_RemoveDirectory.setEnabled(bEnable);

		iB_PathTranslation.setEnabled(bEnable);
		iB_FileTranslation.setEnabled(bEnable);

		iT_SearchDirectories.setEnabled(bEnable);

		if (! bEnable) return;

		// The link flag is read from the model rather than from the check box, so it reflects
		// values written by other code as well.
		iExternalImages_LinkExternalImages = ((BG_TUInt32)iModel.getOption("LinkExternalImages")).intValue();

		if(iExternalImages_LinkExternalImages != 1) {
			iCB_FailIfNotFound.setEnabled(false);
			iL_ReuseImages.setEnabled(false);
			iCoB_ReuseImages.setEnabled(false);
			iL_UseMasks.setEnabled(false);
			iCoB_UseMasks.setEnabled(false);

			iL_SearchDirectories.setEnabled(false);
			iSP_SearchDirectories.setEnabled(false);

			iB_AddDirectory.setEnabled(false);
			iSNButton.setEnabled(false);
			iB_RemoveDirectory.setEnabled(false);

			iB_PathTranslation.setEnabled(false);
			iB_FileTranslation.setEnabled(false);

			iT_SearchDirectories.setEnabled(false);
		}

        // The Remove button's state is set last, from the count of non-empty directory rows.
        SearchDirsTableModel m = (SearchDirsTableModel) iT_SearchDirectories.getModel();
        iB_RemoveDirectory.setEnabled(m.getActualRowCount() > 0);
	}


	/**
	 * Resets all three tables without touching the options model. The new SearchDirsTableModel
	 * fills its eight blank rows directly, and the translation rows are written straight into the
	 * arrays rather than through setValueAt. The blank path row gets platform "NT" and empty
	 * paths; the blank file row gets two empty strings.
	 */
	public void clear() {
		iT_SearchDirectories.setModel(new SearchDirsTableModel());
		iPathTranslation_tableData = new Vector();
		iPathTranslation_tableData.addElement(new Object[3]);
		iPathTranslationRow = 1;
		iT_PathTranslation.tableChanged(new TableModelEvent(iPathTranslation_tableModel));

		((Object[])iPathTranslation_tableData.elementAt(iPathTranslationRow-1))[0] = sFromPlatform[0];
		for(int column = 1; column < 3 ; column++){
			((Object[])iPathTranslation_tableData.elementAt(iPathTranslationRow-1))[column] = "";
		}

		iFileTranslation_tableData = new Vector();
		iFileTranslation_tableData.addElement(new Object[2]);
		iFileTranslationRow = 1;
		iT_FileTranslation.tableChanged(new TableModelEvent(iFileTranslation_tableModel));

		((Object[])iFileTranslation_tableData.elementAt(iFileTranslationRow-1))[0] = "";
		((Object[])iFileTranslation_tableData.elementAt(iFileTranslationRow-1))[1] = "";
	}

	/**
	 * Drops PathTranslation rows in which any of the three elements is null or an empty string,
	 * then stores the vector back. The i-- makes the row shifted into position i be checked as
	 * well. Rows [ok, blank, blank, ok] are checked at 0, 1, 1, 1 and end as two rows.
	 */
	public void launch() {
		Vector v = (Vector)iModel.getOption("PathTranslation");
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				Vector v1 = (Vector) v.elementAt(i);
				Object o00 = v1.elementAt(0);
				Object o01 = v1.elementAt(1);
				Object o02 = v1.elementAt(2);
				if ((o00 == null || o00.equals("")) ||
					(o01 == null || o01.equals("")) ||
					(o02 == null || o02.equals(""))) {
					v.removeElementAt(i);
					i--;
				}
			}
			iModel.setOption("PathTranslation", v);
		}
	}

	/**
	 * Nulls the smart-name model and button, so SetJID, allowTemplate, GetSmartNameButton and
	 * GetTemplateChooser must not be used afterwards.
	 */
	public  void        BGFree()                       { if (iSNModel != null) iSNModel.removeSNModelListener(iSNModelListener); iSNModelListener = null; iSNModel  = null; iSNButton.BGFree(); iSNButton = null; }
	public  JButton     GetSmartNameButton()           { return(iSNButton);            }
	public  SN_TDlg     GetTemplateChooser()           { return(iSNButton.GetSNDlg()); }
	public  void        allowTemplate(T_TName name)    { iSNModel.SetTName(name); }
	/**
	 * Does nothing when the id is unchanged, both null or equal. Otherwise the template name is
	 * taken first, the old job's parameters are removed from it while iCurrentJobParams still
	 * holds them, and the new parameters are fetched. A fetch failure shows an error and leaves no
	 * parameters. Whatever parameters remain are merged in and the name is pushed back to the
	 * smart-name model.
	 */
	public  void        SetJID(String s) {
        if (s == null && iJID == null) return;
        if (s != null && iJID   != null && s.equals(iJID)) return;

		T_TName name = iSNModel.GetTName();
		iJID    = s;
		if (iCurrentJobParams != null) J_TProxy.UnJPFromTName(iCurrentJobParams, name);
		if (iJID == null) iCurrentJobParams = null;
		else {
            try {
                iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
            } catch (Exception e) {
                e.printStackTrace();
				Msg.error(this, Loc.translate("cp.err.jobparams", e.getMessage()));
				iCurrentJobParams = null;
            }
		}
		if (iCurrentJobParams != null) J_TProxy.JP2TName(iCurrentJobParams, name);
		iSNModel.SetTName(name);
	}

	/**
	 * Writes into the row just past the count of non-empty rows, which relies on arrange() keeping
	 * filled rows packed at the top. With rows "a", "b", "" the count is 2 and the new directory
	 * goes to row 2. A null or empty string is ignored.
	 */
	public void addSearchDirectories(String sDir) {
		SearchDirsTableModel t = (SearchDirsTableModel)iT_SearchDirectories.getModel();
		int row = t.getActualRowCount();
		if (sDir != null && ! sDir.equals(""))
			t.setValueAt(sDir, row,0);
		repaint();
	}

	/**
	 * Appends to the text already in that row, with an empty cell treated as "". A cell "/data/"
	 * plus "x/" becomes "/data/x/".
	 */
	public void addSearchDirectories(int row, String sDir) {
		TableModel t = iT_SearchDirectories.getModel();
		String sCurrentEntry = (String)t.getValueAt(row, 0);
		if (sCurrentEntry == null)
			sCurrentEntry = "";
		if (sDir != null) {
			sCurrentEntry += sDir;
		}
		t.setValueAt(sCurrentEntry, row,0);
		repaint();
	}

    private class DeleteAction extends AbstractAction {
    	public void actionPerformed(ActionEvent e) {
		    deleteSearchDirectories();
    	}
    }

    /**
     * Clears each selected non-empty row through the table model, which also removes the entry
     * from the option vector and moves the later entries up. With rows 1 and 3 selected, clearing
     * row 1 moves old row 3 to row 2, so the loop then clears row 2. arrange() then packs whatever
     * gaps remain.
     */
    private void deleteSearchDirectories() {
    	int rows[] = iT_SearchDirectories.getSelectedRows();
    	TableModel m = iT_SearchDirectories.getModel();
    	for (int i = 0; i < rows.length; i++) {
    		int rowIndex = rows[i];
    		String currEntry = (String)m.getValueAt(rowIndex, 0);
			if (! currEntry.equals("")) {
        		m.setValueAt("", rowIndex, 0);
				// clearing a row shifts the following rows up by one
				for (int j = i+1; j < rows.length; j++)
					if (rows[j] > rows[i])
						rows[j]--;
			}
    	}
    	iT_SearchDirectories.clearSelection();
    	arrange();
    	repaint();
    }

    /**
     * Moves non-empty entries up over blank rows through the table model, so every move is also
     * written through to the options model. Rows ["", "a", "", "b"] become ["a", "b", "", ""]: at
     * i=0, "a" moves up and i becomes 1, then "b" moves to row 1.
     */
    private void arrange() {
    	TableModel t = iT_SearchDirectories.getModel();
		for (int i = 0; i < t.getRowCount(); i++) {
			String   a = (String) t.getValueAt(i, 0);
			if (a == null || a.equals("")) {
				for (int j = i+1; j < t.getRowCount(); j++) {
			    	String   b = (String) t.getValueAt(j, 0);
					if (b != null && !b.equals("")) {
				    	t.setValueAt(b, i, 0);
						t.setValueAt("", j, 0);
						i++;
					}
			    }
		    }
	    }
    }

    /**
     * One-column model over a vector of strings that starts with eight blank rows and grows by one
     * blank row whenever its last row gets a value. Editable rows are the non-empty ones plus one,
     * so with two entries rows 0 to 2 can be edited.
     */
    private class SearchDirsTableModel extends AbstractTableModel {
    	private Vector<String>   iData = new Vector<String>();

    	public SearchDirsTableModel() {
    		for (int i = 0; i < 8; i++) iData.addElement(new String(""));
    	}
    	public int         getColumnCount()                    { return 1;            }
    	public int         getRowCount()                       { return iData.size(); }
    	/**
    	 * Counts non-empty rows anywhere in the table, not only a leading run.
    	 */
    	public int         getActualRowCount() {
    	    int rc = 0;
    	    for (int i = 0; i < getRowCount(); i++) {
    	        if (getValueAt(i,0) != null && ! getValueAt(i,0).equals("")) rc++;
    	    }
    	    return(rc);
    	}
    	public Object      getValueAt(int r, int col)          { return iData.elementAt(r); }
    	/**
    	 * Writes the cell, then syncs the SearchDirectories option at index r. An empty value
    	 * removes entry r when it exists, rewrites the remaining entries into rows 0 onward, and
    	 * blanks every row from the vector size to the end. A non-empty value replaces entry r, or
    	 * is appended to the end of the vector when r is past its size.
    	 */
    	public void        setValueAt(Object o, int r, int c)  {
    		if (iModel == null) return;

    		iData.setElementAt((String) o, r);
            iB_RemoveDirectory.setEnabled(true);
    		if (iData.elementAt(r).equals("") || iData.elementAt(r) == null) {
    		    Vector vDirs = (Vector)iModel.getOption("SearchDirectories");
    			if (r < vDirs.size()) {
    				vDirs.removeElementAt(r);
    				iModel.setOption("SearchDirectories", vDirs);
    				if (vDirs.size() > 0) {
						int dir = 0;
						for (Iterator it = vDirs.iterator(); it.hasNext(); ) {
							Object oDir = it.next();
							String sDir = (oDir instanceof BG_TURL) ? ((BG_TURL) oDir).toString2() : (String) oDir;
							if (sDir == null || sDir.equals("")) continue;
							setValueAt(sDir, dir++, 0);
						}
						// These recursive calls pass "" for rows at or past the vector size, so
						// they take the empty branch without removing anything.
						for (int i = vDirs.size(); i < getRowCount(); i++)
							setValueAt("", i, 0);
    				}
    			}
	            iB_RemoveDirectory.setEnabled(getActualRowCount() != 0);
    			repaint();
    		} else {
	    		Vector vDirs = (Vector)iModel.getOption("SearchDirectories");
				String sDir = (o instanceof BG_TURL) ? ((BG_TURL) o).toString2() : (String) o;
    			if (r < vDirs.size()) {
					vDirs.setElementAt(sDir, r);
				} else {
					vDirs.addElement(sDir);
				}
				iModel.setOption("SearchDirectories", vDirs);

		    	// Writing the last row appends a blank row and fires tableChanged, so an eight-row
		    	// table becomes nine rows after row 7 is filled.
		    	if (r == (getRowCount()-1)) {
					  iData.addElement(new String(""));
                      iT_SearchDirectories.tableChanged(new TableModelEvent(this));
				}
	            iB_RemoveDirectory.setEnabled(getActualRowCount() != 0);
    		}
    	}
    	public String      getColumnName(int col)              { return("");   }
		public Class       getColumnClass(int col)             { return String.class; }
    	public  boolean     isCellEditable(int r, int c)       { return r < 1 + getActualRowCount(); }
    }

    /**
     * Path rows are Object[3] of platform name, source path and destination path. setValueAt
     * writes the cell and then syncs PathTranslation row r as [BG_TUInt32 index, from, to]. A
     * blank platform removes row r from the option instead. A new option row is appended when r is
     * past the vector size, and only column c is copied into it.
     */
    private class PathTableModel extends AbstractTableModel {
    	public    int      getColumnCount()                    { return iPathTranslation_columnNames.length; }
    	public    int      getRowCount()                       { return iPathTranslation_tableData.size();   }
    	public    Object   getValueAt(int r, int c)            { return (((Object[])iPathTranslation_tableData.elementAt(r))[c]);  }
    	public    void     setValueAt(Object   o, int r, int c){
    		if (iModel == null) return;

    		((Object[])iPathTranslation_tableData.elementAt(r))[c] = o;
    		if( ((Object[])iPathTranslation_tableData.elementAt(r))[0].equals("") ||
    		((Object[])iPathTranslation_tableData.elementAt(r))[0] == null ){
    			Vector vPathTrans = (Vector)iModel.getOption("PathTranslation");
    			if(r < vPathTrans.size()){
    				vPathTrans.removeElementAt(r);
    				iModel.setOption("PathTranslation", vPathTrans);
    			}
    			return;
    		}

    		Vector vPathTrans = (Vector)iModel.getOption("PathTranslation");
			Vector vect;
			if(r < vPathTrans.size())
				vect = (Vector)vPathTrans.elementAt(r);
			else {
				vect = new Vector();
				vect.addElement(new BG_TUInt32(0L));
				vect.addElement(new String(""));
				vect.addElement(new String(""));

				vPathTrans.addElement(vect);
			}

    		// Linear name lookup; "Unix" gives 2, and a name not in sFromPlatform falls back to 0.
    		if(c == 0) {
    			String s = (String)((Object[])iPathTranslation_tableData.elementAt(r))[0];
    			int i = 0;
    			for(int in = 0; in < sFromPlatform.length ; in++){
    				if(sFromPlatform[in].equals(s)){
    					i = in;
    					break;
    				}
    			}
				vect.setElementAt(new BG_TUInt32(i), 0);
    		}
    		else if(c == 1)
				vect.setElementAt(((Object[])iPathTranslation_tableData.elementAt(r))[1], 1);
			else if(c == 2)
				vect.setElementAt(((Object[])iPathTranslation_tableData.elementAt(r))[2], 2);

			vPathTrans.setElementAt(vect, r);
			iModel.setOption("PathTranslation", vPathTrans);

			// Only an edit of the trailing blank row appends a new blank row, pre-filled with "NT"
			// and empty paths, and refreshes the table.
			if(r == (iPathTranslationRow-1)){

				iPathTranslationRow++;
				iPathTranslation_tableData.addElement(new Object[3]);

				((Object[])iPathTranslation_tableData.elementAt(iPathTranslationRow-1))[0] = sFromPlatform[0];
				for(int column = 1; column < 3 ; column++){
					((Object[])iPathTranslation_tableData.elementAt(iPathTranslationRow-1))[column] = "";
				}

				iT_PathTranslation.tableChanged(new TableModelEvent(iPathTranslation_tableModel));
			}
    	}
    	public    String   getColumnName(int col)              { return(iPathTranslation_columnNames[col]); }
		/**
		 * The column class comes from the value in row 0, or String when that cell is null.
		 */
		public    Class    getColumnClass(int col)             { return getValueAt(0, col) == null ? String.class : getValueAt(0, col).getClass(); }
    	public    boolean  isCellEditable(int r, int c)        {
    		if(r < iPathTranslationRow) return iPathTranslationEditable;
    		else return false;
    	}
    }

    /**
     * File rows are source text and target text, stored in the option as [String, BG_TURL]. While
     * either cell is blank, a blank pair is stored at row r, replacing or appending, and nothing
     * else happens. update() skips such pairs because their source is empty. A complete row is
     * copied in, with the target converted to BG_TURL.
     */
    private class FileTableModel extends AbstractTableModel {
    	public   int       getColumnCount()                    { return iFileTranslation_columnNames.length;   }
    	public   int       getRowCount()                       { return iFileTranslation_tableData.size();     }
    	public   Object    getValueAt(int r, int c)            { return (((Object[])iFileTranslation_tableData.elementAt(r))[c]);  }
    	public   void      setValueAt(Object   o, int r, int c){

    		if (iModel == null) return;

    		((Object[])iFileTranslation_tableData.elementAt(r))[c] = o;
    		if( ((Object[])iFileTranslation_tableData.elementAt(r))[0].equals("") ||
    		((Object[])iFileTranslation_tableData.elementAt(r))[1].equals("")) {
    			Vector vFileTrans = (Vector)iModel.getOption("FileTranslation");
    			Vector vect = new Vector();
				vect.addElement(new String(""));
				vect.addElement(new String(""));
    			if(r < vFileTrans.size())
    				vFileTrans.setElementAt(vect, r);
    			else
    				vFileTrans.addElement(vect);

    			iModel.setOption("FileTranslation", vFileTrans);
    			return;
    		}

    		Vector vFileTrans = (Vector)iModel.getOption("FileTranslation");
    		Vector vect;
			if(r < vFileTrans.size())
				vect = (Vector)vFileTrans.elementAt(r);
			else {
				vect = new Vector();
				vect.addElement(new String(""));
				vect.addElement(new String(""));
				vFileTrans.addElement(vect);
			}

			vect.setElementAt(((Object[])iFileTranslation_tableData.elementAt(r))[0], 0);
			// When the BG_TURL constructor throws, a warning is shown and element 1 keeps its
			// previous value, "" for a newly added row.
			try {
				vect.setElementAt(new BG_TURL((String)((Object[])iFileTranslation_tableData.elementAt(r))[1]), 1);
			} catch (Exception nsde) {
				JOptionPane.showMessageDialog (null,
								Loc.translate("psin.externalimages.caption.T_FileTranslation_Error"),
								"Warning",
								JOptionPane.WARNING_MESSAGE);
			}
			vFileTrans.setElementAt(vect, r);
			iModel.setOption("FileTranslation", vFileTrans);

			if(r == iFileTranslationRow-1){

				iFileTranslationRow++;
				iFileTranslation_tableData.addElement(new Object[3]);

				for(int column = 0; column < 2 ; column++){
					((Object[])iFileTranslation_tableData.elementAt(iFileTranslationRow-1))[column] = "";
				}

				iT_FileTranslation.tableChanged(new TableModelEvent(iFileTranslation_tableModel));
			}
    	}
    	public   String    getColumnName(int col)                { return(iFileTranslation_columnNames[col]);     }
		public   Class     getColumnClass(int col)               { return getValueAt(0, col) == null ? String.class : getValueAt(0, col).getClass(); }
	    public   boolean   isCellEditable(int r, int c)          {
    		if(r < iFileTranslationRow) return iFileTranslationEditable;
    		else return false;
    	}
    }

	/**
	 * Only ForceFlatten changes re-run setOptionsEnabled; other property changes are ignored here.
	 */
	private class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
	  			if ("ForceFlatten".equals(e.getPropertyName())) setOptionsEnabled();
		}
	}

	/**
	 * Handles every button of the panel and of its dialogs by comparing the event source. Dialog
	 * OK and Cancel buttons only get this listener when their dialog is first built.
	 */
	private class  ButtonListener  implements ActionListener {
		public void actionPerformed(ActionEvent ae) {

	  		if (iModel == null) return;

	  		Object src = ae.getSource();

	  		if(src == iB_AddDirectory) {

	  			// The dialog is modal, so setVisible(true) blocks until it is hidden and the busy
	  			// state switched on here is only turned off after the dialog closes.
	  			BGUtilities.setGlobalBusyOn(PSIn_TExternalImagesPanel.this);
	  			if (! iDirectorySelectorInitialized) {
		  			iDirectorySelectorInitialized = true;
		  			// When the panel has no JFrame ancestor the dialog gets a null owner and the
		  			// centring step below is skipped.
		  			JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, PSIn_TExternalImagesPanel.this);
					iD_directorySelector = new JDialog(parent, "Directory Selector", true);
			    	JPanel bg = new JPanel(new BorderLayout(2,2));
			    	bg.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
			    	BG_TGridPanel btnPanel = new BG_TGridPanel(10, 2, true);
			    	JPanel treePanel = new JPanel(new BorderLayout(2,2));
			    	iD_directorySelector.getContentPane().setLayout(new BorderLayout(2,2));
			    	iD_directorySelector.getContentPane().add(bg, BorderLayout.CENTER);
			    	bg.add(btnPanel, BorderLayout.SOUTH);
			    	bg.add(treePanel, BorderLayout.CENTER);
			    	iB_directorySelectorOk.addActionListener(iB_listener);
			    	iB_directorySelectorCancel.addActionListener(iB_listener);
					btnPanel.add(0, 0, iB_directorySelectorOk, 13, 2);
					btnPanel.add(0, 1, iB_directorySelectorCancel, 13, 2);

					// The directory tree overrides filterNode to return isLeaf for each node; the
					// file selector uses FS_TTreeModel without this override.
					final FS_TTreeModel model = new FS_TTreeModel(Finder.getHost()) {
						public boolean filterNode(FS_TNode node) {
							return node.isLeaf();
						}
					};

					iTr_directorySelector = new JTree(model);
					iTr_directorySelector.setShowsRootHandles(true);
					iTr_directorySelector.setRootVisible(false);
				    iTr_directorySelector.setCellRenderer(new FS_TTreeCellRenderer());
			        JScrollPane scroll  = new JScrollPane(iTr_directorySelector);
				    treePanel.add(scroll);

			    	// Closing only hides the dialog, because the same dialog object is kept in its
			    	// field and shown again on the next press.
			    	iD_directorySelector.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					iD_directorySelector.addWindowListener(new WindowAdapter() {
				    	public void windowClosing(WindowEvent e) {
							iD_directorySelector.setVisible(false);
						}
	            	});

	            	iD_directorySelector.addKeyListener(new KeyListener() {
						public void keyPressed(KeyEvent e) {}
						public void keyTyped (KeyEvent e) {}
						public void keyReleased(KeyEvent e) {
							// F5 reloads the tree from the host and then restores the selection
							// path taken before the reload.
							if (e.getKeyCode() == KeyEvent.VK_F5) {
								BGUtilities.setGlobalBusyOn(PSIn_TExternalImagesPanel.this);
								TreePath path = iTr_directorySelector.getSelectionPath();
                                model.refresh();
								if(path != null)
                                	iTr_directorySelector.setSelectionPath(path);
								BGUtilities.setGlobalBusyOff(PSIn_TExternalImagesPanel.this);
				        	}
						}
	            	});

					iD_directorySelector.pack();
			        // Fixed 250x400 size after pack. Centring: a parent at (100,100) of size
			        // 800x600 gives x = 100 + 400 - 125 = 375 and y = 100 + 300 - 200 = 200.
			        // Negative results are clamped to 0.
			        iD_directorySelector.setSize(new Dimension(250, 400));

					if (parent != null) {
						Point   startPoint = parent.getLocation();
						Dimension d  = parent.getSize();
						Dimension d1 = iD_directorySelector.getSize();
						int x = startPoint.x + d.width/2 - d1.width/2;
						int y = startPoint.y + d.height/2 - d1.height/2;
						if (x < 0) x = 0;
						if (y < 0) y = 0;
						iD_directorySelector.setLocation(x, y);
					}
	  			} //end if (! iDirectorySelectorInitialized)
				iD_directorySelector.setVisible(true);
				BGUtilities.setGlobalBusyOff(PSIn_TExternalImagesPanel.this);
	  		} else if (src == iB_RemoveDirectory) {
	  			deleteSearchDirectories();
                SearchDirsTableModel m = (SearchDirsTableModel) iT_SearchDirectories.getModel();
                iB_RemoveDirectory.setEnabled(m.getActualRowCount() != 0);
	  		} else if (src == iSNButton) {
	  		    // Makes the next inserted smart name go into a new row instead of being added to
	  		    // the selected rows.
	  		    iSNModelListener.setNewText();
	  		} else if (src == iB_directorySelectorOk) {
				// Set directories
				TreePath [] path = iTr_directorySelector.getSelectionPaths();
    			if (path != null) {
				    for (int i= 0; i < path.length; i++) {
				        BG_TURL url = ((FS_TNode)path[i].getLastPathComponent()).getURL();
				        addSearchDirectories(url.toString2());
				    }
				}
	  			iD_directorySelector.setVisible(false);
	  			iTr_directorySelector.clearSelection();
	  		} else if (src == iB_directorySelectorCancel) {
	  			iD_directorySelector.setVisible(false);
	  		} else if (src == iB_PathTranslation) {

	  			if ( ! iPathTranslationInitialized) {
		  			iPathTranslationInitialized = true;

		  			JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, PSIn_TExternalImagesPanel.this);
					iD_pathTranslation = new JDialog(parent, "Path Translation", true);
			    	JPanel bg = new JPanel(new BorderLayout(2,2));
			    	bg.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
			    	BG_TGridPanel btnPanel = new BG_TGridPanel(10, 2, true);
			    	JPanel tPanePanel = new JPanel(new BorderLayout(2,2));
			    	iD_pathTranslation.getContentPane().setLayout(new BorderLayout(2,2));
			    	iD_pathTranslation.getContentPane().add(bg, BorderLayout.CENTER);
			    	bg.add(btnPanel, BorderLayout.SOUTH);
			    	bg.add(tPanePanel, BorderLayout.CENTER);
			    	iB_pathTranslationOk.addActionListener(iB_listener);
			    	iB_pathTranslationCancel.addActionListener(iB_listener);
					btnPanel.add(0, 0, iB_pathTranslationOk, 13, 2);
					btnPanel.add(0, 1, iB_pathTranslationCancel, 13, 2);

			    	iT_PathTranslation.setRowSelectionAllowed(false);
			    	iT_PathTranslation.setColumnSelectionAllowed(false);
			    	// The combo lists the names in sFromPlatform order, so the index lookup in
			    	// PathTableModel matches what was picked.
			    	TableColumn col = iT_PathTranslation.getColumnModel().getColumn(0);
					JComboBox oss = new JComboBox();
			    	oss.addItem("NT"); oss.addItem("Mac"); oss.addItem("Unix"); oss.addItem("VMS");
					col.setCellEditor(new DefaultCellEditor(oss));

				    // The tables built in initializeTmp are placed in the dialog once and reused
				    // on every opening.
				    tPanePanel.add(iSP_PathTranslation);

			    	iD_pathTranslation.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					iD_pathTranslation.addWindowListener(new WindowAdapter() {
				    	public void windowClosing(WindowEvent e) {
							iD_pathTranslation.setVisible(false);
						}
	            	});

					iD_pathTranslation.pack();
			        iD_pathTranslation.setSize(new Dimension(400, 400));
					if (parent != null) {
						Point   startPoint = parent.getLocation();
						Dimension d  = parent.getSize();
						Dimension d1 = iD_pathTranslation.getSize();
						int x = startPoint.x + d.width/2 - d1.width/2;
						int y = startPoint.y + d.height/2 - d1.height/2;
						if (x < 0) x = 0;
						if (y < 0) y = 0;
						iD_pathTranslation.setLocation(x, y);
					}
	  			}
				iD_pathTranslation.setVisible(true);
	  		} else if (src == iB_pathTranslationCancel) {
	  			// Cancel only hides the dialog: cells already committed were written to the model
	  			// by the table model, and a cell still open in its editor stays uncommitted.
	  			iD_pathTranslation.setVisible(false);
	  		} else if (src == iB_pathTranslationOk) {
				// editingStopped commits a cell still open in its editor through setValueAt before
				// the dialog is hidden.
				iT_PathTranslation.editingStopped(new ChangeEvent(this));
                iD_pathTranslation.setVisible(false);
             } else if (src == iB_FileTranslation) {

	  			if ( ! iFileTranslationInitialized) {
		  			iFileTranslationInitialized = true;

		  			JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, PSIn_TExternalImagesPanel.this);
					iD_fileTranslation = new JDialog(parent, "file Translation", true);
			    	JPanel bg = new JPanel(new BorderLayout(2,2));
			    	bg.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
			    	BG_TGridPanel btnPanel = new BG_TGridPanel(10, 2, true);
			    	JPanel tPanePanel = new JPanel(new BorderLayout(2,2));
			    	iD_fileTranslation.getContentPane().setLayout(new BorderLayout(2,2));
			    	iD_fileTranslation.getContentPane().add(bg, BorderLayout.CENTER);
			    	bg.add(btnPanel, BorderLayout.SOUTH);
			    	bg.add(tPanePanel, BorderLayout.CENTER);
			    	iB_fileTranslationOk.addActionListener(iB_listener);
					btnPanel.add(0, 0, iB_fileTranslationOk, 13, 2);
			    	iB_fileTranslationCancel.addActionListener(iB_listener);
					btnPanel.add(0, 1, iB_fileTranslationCancel, 13, 2);

			    	iT_FileTranslation.setRowSelectionAllowed(false);
			    	iT_FileTranslation.setColumnSelectionAllowed(false);

				    tPanePanel.add(iSP_FileTranslation);

			    	iD_fileTranslation.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					iD_fileTranslation.addWindowListener(new WindowAdapter() {
				    	public void windowClosing(WindowEvent e) {
							iD_fileTranslation.setVisible(false);
						}
	            	});

					// popup trigger on the target column opens the file chooser
					iT_FileTranslation.addMouseListener(new MouseListener(){
										public void mouseClicked(MouseEvent mouseEvent){}
										public void mouseEntered(MouseEvent mouseEvent){}
										public void mouseExited(MouseEvent mouseEvent){}
										public void mousePressed(MouseEvent mouseEvent){
											if (mouseEvent.isPopupTrigger()) {
												if (iT_FileTranslation.getSelectedColumn() == 1) showSelectFileDialog();
											}
										}
										public void mouseReleased(MouseEvent mouseEvent){
											if ((mouseEvent.isPopupTrigger())&&(iT_FileTranslation.getSelectedColumn() == 1)) {
												showSelectFileDialog();
											}
										}
							});

					iD_fileTranslation.pack();
			        iD_fileTranslation.setSize(new Dimension(400, 400));

					if (parent != null) {
						Point   startPoint = parent.getLocation();
						Dimension d  = parent.getSize();
						Dimension d1 = iD_fileTranslation.getSize();
						int x = startPoint.x + d.width/2 - d1.width/2;
						int y = startPoint.y + d.height/2 - d1.height/2;
						if (x < 0) x = 0;
						if (y < 0) y = 0;
						iD_fileTranslation.setLocation(x, y);
					}
	  			}
				iD_fileTranslation.setVisible(true);
	  		} else if (src == iB_fileSelectorOk) {
	  			// set selected file
				TreePath path = iTr_fileSelector.getSelectionPath();
    			if (path != null) {
				    BG_TURL url = ((FS_TNode)path.getLastPathComponent()).getURL();
        				if (iT_FileTranslation.getSelectedRow() != -1)
						    iFileTranslation_tableModel.setValueAt(url.toString(), iT_FileTranslation.getSelectedRow(), 1);
				}
	  			iD_fileSelector.setVisible(false);
	  			iTr_fileSelector.clearSelection();
	  		} else if (src == iB_fileSelectorCancel) {
	  			iD_fileSelector.setVisible(false);
	  		} else if (src == iB_fileTranslationCancel) {
	  			iD_fileTranslation.setVisible(false);
	  		} else if (src == iB_fileTranslationOk) {
				iT_FileTranslation.editingStopped(new ChangeEvent(this));
	  			iD_fileTranslation.setVisible(false);
	  		}
		}
	}

	/**
	 * Each box stores selected as 1 and unselected as 0 under its option key; the embed-all box
	 * uses "ForceInternalCT" and refreshes the size label. The link box also toggles its dependent
	 * controls directly, like the second stage of setOptionsEnabled, and Remove additionally needs
	 * at least one non-empty row.
	 */
	private class CheckBoxListener implements ItemListener {
		public void itemStateChanged(ItemEvent ie) {

			if (iModel == null) return;

	  			ItemSelectable source = ie.getItemSelectable();
	  			if (source == iCB_LinkExternalImages) {
					boolean selected = iCB_LinkExternalImages.isSelected();
					iExternalImages_LinkExternalImages = (selected ? 1 : 0);
					iModel.setOption("LinkExternalImages", new BG_TUInt32(iExternalImages_LinkExternalImages));

					SearchDirsTableModel m = (SearchDirsTableModel) iT_SearchDirectories.getModel();

					iCB_FailIfNotFound.setEnabled(selected);
					iL_ReuseImages.setEnabled(selected);
					iCoB_ReuseImages.setEnabled(selected);
					iL_UseMasks.setEnabled(selected);
					iCoB_UseMasks.setEnabled(selected);
					iL_SearchDirectories.setEnabled(selected);
					iSP_SearchDirectories.setEnabled(selected);
					iB_AddDirectory.setEnabled(selected);
					iSNButton.setEnabled(selected);
					iB_RemoveDirectory.setEnabled(selected && m.getActualRowCount() > 0);
					iB_PathTranslation.setEnabled(selected);
					iB_FileTranslation.setEnabled(selected);
					iT_SearchDirectories.setEnabled(selected);
					repaint();
				} else if (source == iCB_FailIfNotFound) {
					iExternalImages_FailIfNotFound = (iCB_FailIfNotFound.isSelected() ? 1 : 0);
					iModel.setOption("FailIfNotFound", new BG_TUInt32(iExternalImages_FailIfNotFound));
				} else if (source == iCB_UsePreConverted) {
					iExternalImages_UsePreConverted = (iCB_UsePreConverted.isSelected() ? 1 : 0);
					iModel.setOption("UsePreConverted", new BG_TUInt32(iExternalImages_UsePreConverted));
				} else if (source == iCB_STCOptimiseDCS) {
					iExternalImages_STCOptimiseDCS = (iCB_STCOptimiseDCS.isSelected() ? 1 : 0);
					iModel.setOption("STCOptimiseDCS", new BG_TUInt32(iExternalImages_STCOptimiseDCS));
				} else if (source == iCB_EmbedAllImages) {
					iExternalImages_EmbedAllImages = (iCB_EmbedAllImages.isSelected() ? 1 : 0);
					iModel.setOption("ForceInternalCT", new BG_TUInt32(iExternalImages_EmbedAllImages));
					setOptionsVisible();
				}
			}
	}

	/**
	 * Stores the selected index itself as the option value, so the entry order set in initialize()
	 * is the stored encoding.
	 */
	private class ComboBoxListener implements ActionListener{
		 public void actionPerformed(ActionEvent ae){
	  		if (iModel == null) return;

			Object source = ae.getSource();
			if(source == iCoB_ReuseImages){
				iExternalImages_ReuseImages = iCoB_ReuseImages.getSelectedIndex();
				iModel.setOption("ReuseImages", new BG_TUInt32(iExternalImages_ReuseImages));
			}
			else if(source == iCoB_UseMasks){
				iExternalImages_UseMasks = iCoB_UseMasks.getSelectedIndex();
				iModel.setOption("UseMasks", new BG_TUInt32(iExternalImages_UseMasks));
			}
		}
	}

	/**
	 * Builds the file-selector dialog on first use and shows it modally. A double-click on a node
	 * writes its URL into column 1 of the selected translation row and closes the dialog. If that
	 * write throws, the dialog stays open.
	 */
	public void showSelectFileDialog() {
		BGUtilities.setGlobalBusyOn(PSIn_TExternalImagesPanel.this);
		if (! iFileSelectorInitialized) {
			iFileSelectorInitialized = true;
			JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
					PSIn_TExternalImagesPanel.this);
			iD_fileSelector = new JDialog(parent, "File Selector", true);
	    	JPanel bg = new JPanel(new BorderLayout(2,2));
	    	bg.setBorder(new javax.swing.border.EmptyBorder(5, 5, 5, 5));
     		BG_TGridPanel btnPanel = new BG_TGridPanel(10, 2, true);
	    	JPanel treePanel = new JPanel(new BorderLayout(2,2));
	    	iD_fileSelector.getContentPane().setLayout(new BorderLayout(2,2));
	    	iD_fileSelector.getContentPane().add(bg, BorderLayout.CENTER);
	    	bg.add(btnPanel, BorderLayout.SOUTH);
	    	bg.add(treePanel, BorderLayout.CENTER);
			iB_fileSelectorOk.addActionListener(iB_listener);
				iB_fileSelectorCancel.addActionListener(iB_listener);
				btnPanel.add(0, 0, iB_fileSelectorOk, 13, 2);
				btnPanel.add(0, 1, iB_fileSelectorCancel, 13, 2);

				final FS_TTreeModel fileTreeModel = new FS_TTreeModel(
						Finder.getHost());
				iTr_fileSelector = new JTree(fileTreeModel);
				iTr_fileSelector.setShowsRootHandles(true);
				iTr_fileSelector.setRootVisible(false);
			    iTr_fileSelector.setCellRenderer(new FS_TTreeCellRenderer());
		        JScrollPane scroll  = new JScrollPane(iTr_fileSelector);
			    treePanel.add(scroll);

		    	iD_fileSelector.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				iD_fileSelector.addWindowListener(new WindowAdapter() {
			    	public void windowClosing(WindowEvent e) {
						iD_fileSelector.setVisible(false);
					}
            	});

            	iD_fileSelector.addKeyListener(new KeyListener() {
					public void keyPressed(KeyEvent e) {}
					public void keyTyped (KeyEvent e) {}
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_F5) {
							BGUtilities.setGlobalBusyOn(PSIn_TExternalImagesPanel.this);
							TreePath path = iTr_fileSelector.getSelectionPath();
							fileTreeModel.refresh();
							if(path != null)
								iTr_fileSelector.setSelectionPath(path);
				        	BGUtilities.setGlobalBusyOff(PSIn_TExternalImagesPanel.this);
						}
					}
            	});

				iTr_fileSelector.addMouseListener(new MouseListener(){
					public void mouseClicked(MouseEvent mouseEvent){

						if (mouseEvent.getClickCount() == 2) {
							TreePath path = iTr_fileSelector
									.getSelectionPath();
							if (path != null) {
								BG_TURL url = ((FS_TNode) path
										.getLastPathComponent()).getURL();
								// Without a selected translation row the dialog closes and nothing
								// is written.
								if (iT_FileTranslation.getSelectedRow() != -1){
						    		try{
									    iFileTranslation_tableModel.setValueAt(
									    	   url.toString(),
									    	   iT_FileTranslation.getSelectedRow(), 1);
							    		iT_FileTranslation.tableChanged(new TableModelEvent(iFileTranslation_tableModel));
							    	} catch (Exception nse){
							    		return;
							    	}
						    	}
								iD_fileSelector.setVisible(false);
                                iTr_fileSelector.clearSelection();
							}
						}
					}
					public void mouseEntered(MouseEvent mouseEvent){}
					public void mouseExited(MouseEvent mouseEvent){}
					public void mousePressed(MouseEvent mouseEvent){}
					public void mouseReleased(MouseEvent mouseEvent){}
				});

		        iD_fileSelector.pack();
		        iD_fileSelector.setSize(new Dimension(250, 400));

				if (parent != null) {
					Point startPoint = parent.getLocation();
					Dimension d = parent.getSize();
					Dimension d1 = iD_fileSelector.getSize();
					int x = startPoint.x + d.width / 2
							- d1.width / 2;
					int y = startPoint.y + d.height / 2
							- d1.height / 2;
					if (x < 0)
						x = 0;
					if (y < 0)
						y = 0;
					iD_fileSelector.setLocation(x, y);
				}
			} //end if (! iFileSelectorInitialized)
			iD_fileSelector.setVisible(true);
        	BGUtilities.setGlobalBusyOff(PSIn_TExternalImagesPanel.this);
    }

    /**
     * Returns when the SearchDirectories option or the name is null. With newText set, or no
     * selected rows, the name becomes a new row. Otherwise it is appended to each selected row's
     * text, but only while no cell is being edited.
     */
    private void addSmartNameToSearchDirectories(String name, String prevText, boolean newText) {
		Vector vSearchDirs = (Vector)iModel.getOption("SearchDirectories");
		if (vSearchDirs == null) return;
		if (name == null) return;
		if (newText) addSearchDirectories(name);
		else {
			int[] selRows = iT_SearchDirectories.getSelectedRows();
			if (selRows.length == 0)
				addSearchDirectories(name);
			else {
				if (!iT_SearchDirectories.isEditing()) {
					for (int i = 0; i < selRows.length; i++) {
						addSearchDirectories(selRows[i], name);
					}
				}
			}
		}
    }

	/**
	 * Both overrides only forward to SN_TModel; the panel uses them to attach and detach
	 * SNModelListener.
	 */
	private class SNModel extends SN_TModel {
        public void addSNModelListener(SN_IModelListener l) {
            super.addSNModelListener(l);
        }
        public void removeSNModelListener(SN_IModelListener l) {
            super.removeSNModelListener(l);
        }
	}
	/**
	 * Only SmartNameInserted acts. The inserted string gets a trailing "/" and backslashes become
	 * forward slashes, so "C:\img" becomes "C:/img/". A string equal to the previous insertion is
	 * ignored, and newText is reset after each handled insertion.
	 */
	private class SNModelListener implements SN_IModelListener {
        private    boolean   newText       = false;
        private    String    iPrevText     = null;

        public void setNewText() {
            newText   = true;
            iPrevText = null;
        }
		public void SmartNameSelected(SmartName sn) {}
		public void TNameChanged(T_TName tn) {}
		public void URLAllowed(boolean allow) {}
		public void SmartNameInserted(SmartName sn, int mod) {
            String    newStr = sn.getModelString();

			if (!newStr.endsWith("/")) newStr += "/";
            newStr = newStr.replace('\\', '/');
            if (newStr == null && iPrevText != null) return;
            if (newStr != null && newStr.equals(iPrevText)) return;
            try {
                addSmartNameToSearchDirectories(newStr, iPrevText, newText);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Remembering the last string makes the same smart name inserted twice in a row be
            // added only once.
            iPrevText = newStr;
            newText   = false;
		}
	}

    /**
     *
     * custom cell editor for search dir table
     *
     */

    private class SearchDirsTableCellEditor extends DefaultCellEditor{

    	/**
    	 * The smart-name field is the visible editor; the plain JTextField passed to super is
    	 * never shown, but its delegate holds the value the table reads back.
    	 */
    	private  SN_TTextField    iSNTxtField;



    	/**
    	 * The caret listener copies the smart-name field's model string into the delegate on every
    	 * caret move, so the value committed to the table is that model string rather than the
    	 * displayed text.
    	 */
    	public SearchDirsTableCellEditor(SN_TTextField snTxtField) {
    		super(new JTextField());
    		this.iSNTxtField = snTxtField;
    		iSNTxtField.addCaretListener(
    			new CaretListener() {
    				public void caretUpdate(CaretEvent e) {
    					delegate.setValue(iSNTxtField.getModelString());
    				}
    			}
    		);
    	}

    	/**
    	 * super primes the delegate with the cell value. The same text is then loaded into the
    	 * smart-name field, which is sized like the hidden text field and returned as the
    	 * component the table shows.
    	 */
    	public Component getTableCellEditorComponent(
					JTable table, Object value, boolean isSelected, int row, int column){

	   		super.getTableCellEditorComponent(table, value, isSelected, row, column);
	   		iSNTxtField.setText((String) value);
	   		iSNTxtField.setBorder(new EmptyBorder(0,3,0,3));
	   		iSNTxtField.setPreferredSize((editorComponent).getPreferredSize());

	   		return iSNTxtField;
    	}

    	/**
    	 * initialize() registers this field with the smart-name button, so button insertions land
    	 * in the table's editor.
    	 */
    	public SN_TTextField getSNEditorComponent(){
    		return iSNTxtField;
    	}
    }


}
