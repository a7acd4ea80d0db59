/*
 * Runs a single modal dialog where the user manages named monitor view presets stored on the
 * config server, and provides static helpers that read and write that storage. The config path
 * Resources/Monitor/UserPreferences holds a Hashtable from preset name to a Vector of saved
 * settings. Resources/Monitor/Defaults holds a Hashtable from a BG_TUserInfo to the name of that
 * user's startup preset. Callers get the dialog through getInstance, call showPresetsDialog, which
 * loads the names and blocks until the dialog hides, then read getSelectedViewName. Saving and
 * restoring the actual views goes through IUserPreferencesModel, and missing config nodes are
 * created by initCFSEntries when IsCFSError recognises the failure.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class UserPreferences extends javax.swing.JDialog implements javax.swing.event.ListSelectionListener
{
	/**
	 * Static initialisers run in textual order, so this block registers the "dialogs" database
	 * before the static translations below, and before any instance field translations, are looked
	 * up.
	 */
	static 
	{
		Loc.addDatabase("dialogs");
	}

	/**
	 * Returned by getPreferredSize, so pack() in Build always sizes the dialog to 320 by 270
	 * pixels.
	 */
	private static Dimension sStartUpsize = new Dimension(320, 270);

	public static BG_TImageIcon sIStartup = new BG_TImageIcon("preset_default_menu");
	public static BG_TImageIcon sIEmpty = new BG_TImageIcon("empty_22x16pix_menu");
	public static BG_TImageIcon sIBolleke = new BG_TImageIcon("bolleke_menu");

	/**
	 * Holds the only dialog; getInstance creates it on first use and reuses it afterwards.
	 */
	private static UserPreferences sInstance = null;

	/**
	 * The two built-in entries are always placed at the top of the preset list; they cannot be
	 * deleted or used as save names.
	 */
	public static String sSSystemDefault = Loc.translate("dialogs.preset.systemdefault");
	public static String sSSystemAll = Loc.translate("dialogs.preset.systemall");


	

	private BG_TUserInfo iCurrentUser;
	/**
	 * Set to "" when the dialog opens, to the chosen or just-saved name during use, and to null
	 * when the dialog closes without a restore.
	 */
	private String iNewViewName = null;
	/**
	 * Current user's startup preset name; it drives the startup icon in the list and disables the
	 * use-at-startup button when that entry is selected.
	 */
	private String iStartupName = null;

	private JButton iBOk = new JButton(Loc.translate("dialogs.button.ok"));
	private JButton iBCancel = new JButton(Loc.translate("dialogs.button.cancel"));
	private JButton iBDelete = new JButton(Loc.translate("dialogs.button.delete"));
	private JButton iBSaveCurrent = new JButton(Loc.translate("dialogs.button.savecurrentsettings"));
	private JButton iBUseAtStartup = new JButton(Loc.translate("dialogs.button.useatstartup"));
	private JPanel iPUserPreferences;
	private JList iLUserNames;

	/**
	 * Names shown in the list, shared by the button handlers and ShowSaveDialog, which checks it
	 * for duplicate names.
	 */
	private SortVector iPresetNames;
	private CFS_TProxy iCFS = null;
	private IUserPreferencesModel iModel;


	private MyButtonListener iMyButtonListener = new MyButtonListener();
	private MyListCellRenderer iMyListCellRenderer = new MyListCellRenderer();



	/**
	 * Later calls ignore aParent and aModel and only retitle the existing dialog, so the first
	 * caller's model stays in use. The parent window is cast to Frame, so the first parent must
	 * resolve to a Frame.
	 */
	public static UserPreferences getInstance(Component aParent, String aTitle, IUserPreferencesModel aModel) throws Exception
	{
		if (sInstance == null)
		{
			Window window = DialogUtil.getWindowForComponent(aParent);
			sInstance = new UserPreferences((Frame) window, aTitle, aModel);
		}
		else
		{
			sInstance.setTitle(aTitle);
		}
		return sInstance;
	}
	

	
	
	/**
	* Constructor
	*/
	private UserPreferences(Frame aParent, String aTitle, IUserPreferencesModel aModel) throws Exception
	{
		// The third argument makes the dialog modal, so show() in showPresetsDialog blocks the
		// caller until a button hides it.
		super(aParent, aTitle, true);
		
		iModel = aModel;
		iCurrentUser = iModel.GetUser();
		
		Build();
		// Closing the window does nothing by itself; the adapter below presses Cancel instead, so
		// closing clears the selected name exactly as Cancel does.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowCancelAdapter(iBCancel));		
	}

	
	
	public Dimension getPreferredSize()
	{
		return sStartUpsize;
	}



	/**
	 * Places the label in row 0, the list in row 1 at column 0 taking all spare space, the three
	 * preset buttons beside it in column 1, and the separator and OK/Cancel across both columns
	 * underneath. One listener instance serves all five buttons and tells them apart by source.
	 */
	public void Build()
	{
		BG_TGridPanel gp1 = new BG_TGridPanel(12, 1, true);
		BG_TGridPanel gp2 = new BG_TGridPanel(10, 2, true);

		iBUseAtStartup.setIcon(sIStartup);
		iBUseAtStartup.setHorizontalTextPosition(SwingConstants.LEFT);

		iBSaveCurrent.addActionListener(iMyButtonListener);
		iBDelete.addActionListener(iMyButtonListener);
		iBUseAtStartup.addActionListener(iMyButtonListener);
		iBOk.addActionListener(iMyButtonListener);
		iBCancel.addActionListener(iMyButtonListener);

		gp1.add(0, 0, iBSaveCurrent, 12, GridBagConstraints.HORIZONTAL);
		gp1.add(1, 0, iBUseAtStartup, 12, GridBagConstraints.HORIZONTAL);
		gp1.add(2, 0, iBDelete, 12, GridBagConstraints.HORIZONTAL);


		gp2.add(0, 0, iBOk, 10, GridBagConstraints.HORIZONTAL);
		gp2.add(0, 1, iBCancel, 10, GridBagConstraints.HORIZONTAL);


		iLUserNames = new JList();
		iLUserNames.setCellRenderer(iMyListCellRenderer);
		iLUserNames.addListSelectionListener(this);

		JScrollPane jScrollPane1 = new JScrollPane(iLUserNames);

		JLabel jLabel1 = new JLabel(Loc.translate("dialogs.caption.presets"));

		iPUserPreferences = new JPanel(new GridBagLayout());
		GridBagConstraints g1 = new GridBagConstraints();
		g1.insets = new Insets(1, 1, 1, 1);

		g1.gridx = 0;
		g1.gridy = 0;

		g1.fill = GridBagConstraints.HORIZONTAL;
		g1.anchor = GridBagConstraints.NORTHWEST;

		iPUserPreferences.add(jLabel1, g1);

		g1.gridy = 1;

		// Only the list cell gets both weights of 1.0, so resizing the dialog grows the list and
		// not the button column.
		g1.fill = GridBagConstraints.BOTH;

		g1.weightx = 1.0;
		g1.weighty = 1.0;

		iPUserPreferences.add(jScrollPane1, g1);

		// gridy stays 1, so the button panel sits to the right of the list in the same row.
		g1.gridx = 1;

		g1.fill = GridBagConstraints.HORIZONTAL;

		g1.weightx = 0.0;
		g1.weighty = 0.0;

		iPUserPreferences.add(gp1, g1);

		g1.gridx = 0;
		g1.gridy = 2;

		// gridwidth stays 2 for the remaining rows, so the separator and the OK/Cancel panel span
		// both columns.
		g1.gridwidth = 2;

		g1.weightx = 1.0;
		g1.weighty = 0.1;

		iPUserPreferences.add(new JSeparator(), g1);

		g1.gridy = 3;

		g1.weighty = 0.1;

		iPUserPreferences.add(gp2, g1);

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout(5, 5));
		contentPane.add("Center", iPUserPreferences);

		pack();
	}


	private class WindowCancelAdapter extends java.awt.event.WindowAdapter
	{
		JButton iCancelButton;

		WindowCancelAdapter(JButton aCancelButton)
		{
			iCancelButton = aCancelButton;
		}

		public void windowClosing(java.awt.event.WindowEvent e)
		{
			iCancelButton.doClick();
		}
	}

	/**
	 * Returns the dialog itself; SetParInvisible hides through it, which ends the modal show().
	 */
	JDialog CalcPar()
	{
		return this;
	}

	void SetParInvisible()
	{
		CalcPar().setVisible(false);
	}

	/**
	 * If the connection fails, an error is shown but the dialog still opens: GetPresetNames then
	 * falls back to only the two system entries. Selecting index 0, the system-all entry, fires
	 * valueChanged so the button states match before the dialog appears.
	 */
	public void showPresetsDialog()
	{
		try
		{
			iCFS = Finder.getConfigServer();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
		}

		iNewViewName = "";

		iPresetNames = GetPresetNames();
		iStartupName = GetStartupPresetsName(iCurrentUser);
		iLUserNames.setListData(iPresetNames);
		
		iLUserNames.setSelectedIndex(0);
		
		show();
		
	}


	public String getSelectedViewName()
	{
		return iNewViewName;
	}


	
	

	
	
	/**
	 * Delete is disabled for the two system entries, use-at-startup for the entry matching
	 * iStartupName (ignoring case), and OK whenever nothing is selected.
	 */
	public void valueChanged(javax.swing.event.ListSelectionEvent lse)
	{
		if (iLUserNames.getSelectedIndex() != -1)
		{
			String selection = (String) iLUserNames.getSelectedValue();
			
			if (selection.equals(sSSystemDefault) || selection.equals(sSSystemAll) )
			{
				iBDelete.setEnabled(false);
			}
			else
			{
				iBDelete.setEnabled(true);
			}

			if (selection.equalsIgnoreCase(iStartupName))
			{
				iBUseAtStartup.setEnabled(false);
			}
			else
			{
				iBUseAtStartup.setEnabled(true);
			}
			
			iBOk.setEnabled(true);
		}
		else
		{
			iBOk.setEnabled(false);
		}

	}

	/**
	 * Marks the startup preset with the sIStartup icon and gives every other row sIEmpty; the name
	 * comparison ignores case, like valueChanged.
	 */
	class MyListCellRenderer extends DefaultListCellRenderer
	{

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,boolean cellHasFocus)
		{
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			if (value.toString().equalsIgnoreCase(iStartupName))
			{
				setIcon(sIStartup);
				setText((value == null) ? "" : value.toString());
			}
			else
			{
				setIcon(sIEmpty);
				setText((value == null) ? "" : value.toString());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			// Shows the look-and-feel focus border only on the cell that has focus.
			setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

			return this;
		}

	}

	
	
	
	
	
	
	/**
	 * Reads the whole Defaults table, sets the current user's entry to aName and writes the table
	 * back, so a user keeps at most one startup preset. Selecting aName afterwards fires
	 * valueChanged, which now disables use-at-startup. Any failure only produces an error message,
	 * and iStartupName is updated before the write.
	 */
	private void setAsStartupSetting(String aName)
	{
		try
		{
			if (iCFS == null)
			{
				iCFS = Finder.getConfigServer();
			}

			Hashtable defaultViews = (Hashtable)iCFS.Get("/Resources/Monitor/Defaults");
			
			if (defaultViews == null)
			{
				defaultViews = new Hashtable();
			}
			
			if (defaultViews.containsKey(iCurrentUser))
			{
				defaultViews.remove(iCurrentUser);
			}
			defaultViews.put(iCurrentUser, aName);

			iStartupName = aName;

			iCFS.SetAt("/Resources/Monitor/Defaults", defaultViews);

			iLUserNames.setSelectedValue(aName, true);
		}
		catch (Exception e)
		{
			Msg.error(this, Loc.translate("dialogs.error.aproblemoccurredwhilesavingstartupsettings"));
		}
	}	

	
	
	/**
	 * Each branch handles one button and returns; the save branch is last and ends the method
	 * itself.
	 */
	class MyButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			JFrame parentFrame = (JFrame)javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JFrame.class,UserPreferences.this);
			String selection = null;

			JButton sourceButton = (JButton)ae.getSource();

			if (sourceButton == iBUseAtStartup)
			{
				selection = (String) iLUserNames.getSelectedValue();
				
				setAsStartupSetting(selection);
				return;
			}

			if (sourceButton == iBOk)
			{
				selection = (String) iLUserNames.getSelectedValue();
				
				// Matches only when this selection was saved during the current showing, because
				// iNewViewName starts as "" and is set by Save current. In that case the dialog
				// closes with a null result and no restore. Otherwise the name is stored and the
				// model restores it.
				if (iNewViewName.equals(selection))
				{
					iNewViewName = null;  
					SetParInvisible();
					return;
				}
				
				iNewViewName = selection;
				SetParInvisible();
				
				iModel.RestoreViews(iNewViewName);
				
				return;
			}

			if (sourceButton == iBCancel)
			{
				iNewViewName = null;  
				SetParInvisible();
				return;
			}

			// The two system entries and an empty selection are ignored. Only names present in the
			// stored table are confirmed and deleted; option 0 of the confirmation is OK.
			if (sourceButton == iBDelete)
			{
				selection = (String) iLUserNames.getSelectedValue();

				if (selection == null || selection.equals(sSSystemDefault))
				{
					return;
				}
				if (selection.equals(sSSystemAll))
				{
					return;
				}


				try
				{
					if (iCFS == null)
					{
						iCFS = Finder.getConfigServer();
					}

					Hashtable viewGroups = (Hashtable)iCFS.Get("/Resources/Monitor/UserPreferences");

					if (viewGroups != null)
					{
						if (viewGroups.containsKey(selection))
						{
							String[] options = {Loc.translate("dialogs.button.ok"),Loc.translate("dialogs.button.cancel")};
							

							int answer = JOptionPane.showOptionDialog(parentFrame,Loc.translate("dialogs.caption.areyousureyouwanttodelete",selection),
									Loc.translate("dialogs.button.delete"),JOptionPane.DEFAULT_OPTION,
									JOptionPane.WARNING_MESSAGE, null,options,options[0]);


							if (answer == 0)
							{
								viewGroups.remove(selection);
							}
							else
							{
								return;
							}
							
							try
							{
								// The whole table, minus the deleted name, is written back. Only
								// after that succeeds is the name removed from the list, so a
								// failed write leaves the list unchanged.
								iCFS.SetAt("/Resources/Monitor/UserPreferences", viewGroups);
								iLUserNames.clearSelection();

								if (iPresetNames.contains(selection))
								{
									iPresetNames.removeElement(selection);
									iLUserNames.setListData(iPresetNames);
								}
								
							}
							catch(Exception e)
							{
								e.printStackTrace();
								Msg.error(UserPreferences.this, Loc.translate("dialogs.error.aproblemoccuredwhiletryingtoremovethesettings",selection));
							}
						}
					}
				}
				catch(Exception ex)
				{
					Msg.error(UserPreferences.this,Loc.translate("dialogs.error.deletionofuserpreferencefailed",selection));
				}

				return;
			}

			// The selected name is offered as the default save name unless it is a system entry or
			// nothing is selected. A null result means the user cancelled. The model saves the
			// views before the name is added to the list and selected.
			if (sourceButton == iBSaveCurrent)
			{
				String newName;
				String selectedName = "";

				if (iLUserNames.getSelectedIndex() >= 0)
				{
					selectedName = (String) iLUserNames.getSelectedValue();

					if (selectedName.equalsIgnoreCase(sSSystemDefault) || selectedName.equalsIgnoreCase(sSSystemAll))
					{
						newName = ShowSaveDialog("");
					}
					else
					{
						newName = ShowSaveDialog(selectedName);
					}
				}
				else
				{
					newName = ShowSaveDialog("");
				}

				if (newName == null)
				{
					return;
				}

				if (newName.equals(sSSystemDefault))
				{
					Msg.error(UserPreferences.this,Loc.translate("dialogs.error.systemdefault"));
					return;
				}
				
				if (newName.equals(sSSystemAll))
				{
					Msg.error(UserPreferences.this,Loc.translate("dialogs.error.systemdefault"));
					return;
				}

				iModel.SaveViews(newName);
				iNewViewName = newName;

				if (!iPresetNames.contains(newName))
				{
					iPresetNames.addElement(newName);
					iLUserNames.setListData(iPresetNames);
				}

				iLUserNames.setSelectedValue(newName, true);
			}

		}
	}


	/**
	 * Returns the entered name, or null on Cancel. The loop always shows the prompt once, then
	 * repeats while the name is empty or already exists. An existing name is accepted only after
	 * Yes in the overwrite prompt; No shows the prompt again. Example: entering an existing
	 * "Night" and pressing Yes returns "Night", while a new "Day" leaves the loop through its
	 * condition.
	 */
	private String ShowSaveDialog(String aDefaultName)
	{
		boolean runOnce = true;
		String newName = aDefaultName;
		int optionSelected, overrideSelected;
		
		JFrame parentFrame =  (JFrame)javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JFrame.class, this);

		JLabel querryLabel =  new JLabel(Loc.translate("dialogs.caption.pleaseenteraname"));
		JTextField nameField = new JTextField();
		nameField.setText(aDefaultName);
		// Pre-selects the whole default text so typing replaces it; an empty default selects
		// nothing.
		nameField.setSelectionStart(0);
		nameField.setSelectionEnd(aDefaultName.length());

		JSeparator separator = new JSeparator();


		JPanel saveDialogPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagC = new GridBagConstraints();
		gridBagC.insets = new Insets(2, 2, 2, 2);

		gridBagC.gridx = 0;
		gridBagC.gridy = 0;
		gridBagC.fill = GridBagConstraints.HORIZONTAL;
		gridBagC.weightx = 1.0;

		saveDialogPanel.add(querryLabel, gridBagC);
		gridBagC.gridy = 1;
		saveDialogPanel.add(nameField, gridBagC);
		gridBagC.gridy = 2;
		saveDialogPanel.add(separator, gridBagC);

		Object[] myInputFields = {saveDialogPanel};


		String[] options = {Loc.translate("dialogs.button.ok"),Loc.translate("dialogs.button.cancel")};
		String[] overOptions = {Loc.translate("dialogs.button.yes"),Loc.translate("dialogs.button.no")};

		while (runOnce || iPresetNames.contains(newName) || newName.equals(""))
		{
			try
			{
				optionSelected = JOptionPane.showOptionDialog(parentFrame, myInputFields,Loc.translate("dialogs.button.savecurrentsettings"),
							JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);

				runOnce = false;

				// Any other result, such as closing the prompt window, leaves newName unchanged
				// and lets the loop condition decide whether to prompt again.
				if (optionSelected == 0)
				{
					newName = nameField.getText();

					if (iPresetNames.contains(newName))
					{
						overrideSelected = JOptionPane.showOptionDialog(parentFrame,Loc.translate("dialogs.caption.presetalreadyexistssureyouwanttooverride",newName),
																Loc.translate("dialogs.button.savecurrentsettings"),JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,
																null,overOptions,overOptions[0]);

						if (overrideSelected != 0)
						{
							continue;
						}

						// overwriting an existing preset was confirmed
						break;
					}
				}
				else if (optionSelected == 1)
				{
					newName = null;
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.error(this, Loc.translate("dialogs.error.couldnotopensaveasdialog",e.getMessage()));
			}
		}
		
		return newName;
	}  //ShowSaveDialog()



	/**
	 * Ensures the Resources node exists, then that Resources/Monitor has both a UserPreferences
	 * and a Defaults Hashtable. If Monitor itself is missing, it is created together with both
	 * tables. Errors that IsCFSError does not recognise only print and show a message.
	 */
	public static void initCFSEntries()
	{
		CFS_TProxy cfs = Finder.getConfigServer();

		try
		{
			try
			{
				// The value is not used; the Get only checks whether the node exists.
				BG_TTree resourceTree = (BG_TTree)cfs.Get("Resources");
			}		
			catch (BG_EException be)
			{
				if (IsCFSError(be))
				{
					cfs.SetAt("Resources", new BG_TTree());
				}
				else
				{
					be.printStackTrace();
					Msg.error(null, Loc.translate("dialogs.error.couldnotinitializeconfigsettings"));
				}
			}
		
		
			
			BG_TList monitorTree = null;
			
			try
			{
				monitorTree = cfs.KeysAt("Resources/Monitor");
				
				if (monitorTree.indexOf2("UserPreferences") == -1)
				{
					cfs.SetAt("Resources/Monitor/UserPreferences", new Hashtable());
				}
	
				if (monitorTree.indexOf2("Defaults") == -1)
				{
					cfs.SetAt("Resources/Monitor/Defaults", new Hashtable());
				}
			}		
			catch (BG_EException be)
			{
				if (IsCFSError(be))
				{
					cfs.SetAt("Resources/Monitor", new BG_TTree());
					cfs.SetAt("Resources/Monitor/Defaults", new Hashtable());
					cfs.SetAt("Resources/Monitor/UserPreferences", new Hashtable());
				}
				else
				{
					be.printStackTrace();
					Msg.error(null, Loc.translate("dialogs.error.couldnotinitializeconfigsettings"));
				}
			}
		}
		catch(Exception e)
		{
			Msg.error(null, Loc.translate("dialogs.error.couldnotinitializeconfigsettings"));
		}
	}


	/**
	 * Always returns the two system entries first, followed by the stored preset names sorted
	 * case-insensitively. For example, stored keys "beta" and "Alpha" yield system-all,
	 * system-default, Alpha, beta. If there is no connection, only the two system entries are
	 * returned.
	 */
	public static SortVector GetPresetNames()
	{
		SortVector presetNames = new SortVector(new StringCompareCaseInsensitive());
		CFS_TProxy cfs;
		
		try
		{
			cfs = Finder.getConfigServer();
		}
		catch(Exception e)
		{
			Msg.error(null, Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
			presetNames.insertElementAt(sSSystemAll, 0);
			presetNames.insertElementAt(sSSystemDefault, 1);
			return presetNames;
		}
	
		try
		{
			Hashtable viewGroups = (Hashtable)cfs.Get("/Resources/Monitor/UserPreferences");
	
			if (viewGroups != null)
			{
				Enumeration keys = viewGroups.keys();
	
				while(keys.hasMoreElements())
				{
					presetNames.addElement(keys.nextElement());
				}
			}
		}
		catch (BG_EException be)
		{
			// A missing path or unset value creates the default config nodes; the list then holds
			// only the system entries.
			if (IsCFSError(be))
			{
				initCFSEntries();
			}
			else
			{
				be.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		//presetNames contains all user-saved keys
		presetNames.Sort();
		presetNames.insertElementAt(sSSystemAll, 0);
		presetNames.insertElementAt(sSSystemDefault, 1);
		return presetNames;
	}  //GetPresetNames()


	/**
	 * Returns the Vector stored under aViewName, or null when there is no connection, the name is
	 * not stored, or the read fails.
	 */
	public static Vector GetPresets(String aViewName)
	{
		CFS_TProxy cfs;
		Vector presetSaved = null;

		try
		{
			cfs = Finder.getConfigServer();
		}
		catch(Exception e)
		{
			Msg.error(null, Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
			return presetSaved;
		}
		
		try
		{
			Hashtable viewGroups = (Hashtable)cfs.Get("Resources/Monitor/UserPreferences");

			if (viewGroups.containsKey(aViewName))
			{
				presetSaved = (Vector)viewGroups.get(aViewName);
			}
		}
		catch (BG_EException be)
		{
			if (IsCFSError(be))
			{
				initCFSEntries();
			}
			else
			{
				be.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return presetSaved;
	}


	/**
	 * Looks the user up by BG_TUserInfo key in the Defaults table and returns null when the user
	 * has no entry or the read fails.
	 */
	public static String GetStartupPresetsName(BG_TUserInfo aCurrentUser)
	{
		String startupSetting = null;
		CFS_TProxy cfs;

		try
		{
			cfs = Finder.getConfigServer();
		}
		catch(Exception e)
		{
			Msg.error(null, Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
			return startupSetting;
		}
		
		
		try
		{
			Hashtable startupViews = (Hashtable)cfs.Get("Resources/Monitor/Defaults");

			if (startupViews != null)
			{
				if (startupViews.containsKey(aCurrentUser))
				{
					startupSetting = (String)startupViews.get(aCurrentUser);
				}
			}
		}
		catch (BG_EException be)
		{
			if (IsCFSError(be))
			{
				initCFSEntries();
			}
			else
			{
				be.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return startupSetting;
	}




	/**
	 * Reads the whole preset table, adds or replaces aViewName, and writes the table back. If the
	 * write fails because the path is missing, the nodes are created and the write is retried
	 * once; other errors reach the outer catch, which shows an error.
	 */
	public static void SavePreset(Vector aPresetVector, String aViewName)
	{
		CFS_TProxy cfs;

		try
		{
			cfs = Finder.getConfigServer();
		}
		catch(Exception e)
		{
			Msg.error(null, Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
			return;
		}
		
		
		
		Object userPresets = null;

		try
		{
			userPresets = (Hashtable)cfs.Get("Resources/Monitor/UserPreferences");

			if (userPresets != null)
			{
				((Hashtable)userPresets).put(aViewName, aPresetVector);
			}
			else
			{
				userPresets = new Hashtable();
				((Hashtable)userPresets).put(aViewName, aPresetVector);
			}

			try
			{
				cfs.SetAt("Resources/Monitor/UserPreferences", (Hashtable)userPresets);
			}
			catch (BG_EException be)
			{
				if (IsCFSError(be))
				{
					initCFSEntries();
					cfs.SetAt("Resources/Monitor/UserPreferences", (Hashtable)userPresets);
				}
				else
				{
					throw be;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Msg.error(null, Loc.translate("dialogs.error.couldnotsavesettings"));
		}

	}
	
		
	/**
	 * Only the two config server subclasses for a missing path node or an unset value count as
	 * recoverable; callers then create the entries with initCFSEntries.
	 */
	private static boolean IsCFSError(BG_EException be)
	{
		String className = be.GetSubClassName();
		
		if (className.equals("CFS_EIllegalPath"))
		{
			// Path does not exists (at least one node in it)
			return true;
		}
		else if (className.equals("CFS_EValueNotSet"))
		{
			return true;
		}

		return false;
	}
	
	
}  //class UserPreferences
