/*
 * Presents externally configured JDBC database connections as a Swing tree. The root node, built
 * by the public constructor, reads every entry under one config-server branch and adds one child
 * node per stored entry, each holding its settings as a BG_TTree. Selecting a node calls
 * RecallConfigPanel, which flips a card panel owned by the root between an image card and a shared
 * TPanel form; for a child it first reloads that entry into the form. Listeners in the form flag
 * the shown node as changed, and Consolidate copies the form back, compares it with the stored
 * copy and writes it after confirmation. After a save or rename, a WFTasks service is asked over
 * RPC to reinitialize; the form's test button sends the current values to the same service.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class DB_TExtDB extends DefaultMutableTreeNode implements CFS_IPlugIn,BG_IFreeable
{
	/**
	 * Config-server path under which each connection is stored as a branch named after its node's
	 * user object, e.g. Resources/DatabasesExternal/db_2.
	 */
	private static final String sCFSRoot="Resources/DatabasesExternal";
	/**
	 * Combo entry added after the supported drivers; choosing it shows free driver-class and jar
	 * fields instead of the URL hint.
	 */
	private static final String sOther="Other";
	/**
	 * Keys of the child nodes inside one instance's BG_TTree, written by GUI2Tree and read by
	 * Tree2GUI and TestConnection.
	 */
	private static final String sJdbcType="jdbctype";
	private static final String sJdbcDriver="jdbcdriver"; 
	private static final String sJdbcJar="jdbcjar"; 
	private static final String sJdbcUrl="jdbcurl";
	/**
	 * Card names for the root's image card and the instance form inside the CardLayout panel.
	 */
	private static final String sRootPanel="R",sInstPanel="I";
	/**
	 * iIsRoot is set only by the public constructor; children keep false and ask their parent for
	 * the panel. iChanged is set by form listeners and cleared after each load or consolidation.
	 */
	private boolean iIsRoot=false, iChanged=false;
	/**
	 * Built lazily by the root in GetConfigPanel and shared by all children; BGFree drops it so
	 * the next call rebuilds it.
	 */
	private JPanel iPanel;
	/**
	 * Instance data of a child node, replaced from the config server on each selection when a
	 * stored entry exists.
	 */
	private BG_TTree iData;

	/**
	 * Runs once at class initialization, before any constructor, so the cfshis keys are registered
	 * before the first translate call; a failure is only printed.
	 */
	static 
	{
		try
		{
			Loc.addDatabase("cfshis"); //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	/**
	 * Root constructor: calls BranchAt on the root path (a failure is printed and ignored), then
	 * loads the stored entries as children.
	 */
	public DB_TExtDB()
	{
		super(Loc.translate("cfshis.cap.extdb"),true); //$NON-NLS-1$
		iIsRoot=true;
		CFS_TProxy lConfigServer=Finder.getConfigServer();
		try
		{
			lConfigServer.BranchAt(sCFSRoot);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		MakeInstances(lConfigServer);
	}

	/**
	 * Used for child nodes; iIsRoot stays false, so these nodes save, rename and remove their own
	 * entry. Every caller here passes false for lAllowsChildren.
	 */
	protected DB_TExtDB(Object lUserObject, boolean lAllowsChildren)
	{
		super(lUserObject,lAllowsChildren);
	}

	private void SetData(BG_TTree iDataNew)
	{
		iData=iDataNew;
	}

	/** FlagChanged,ClearChanged,IsChanged - for changed flags management */
	void FlagChanged() {iChanged=true;}
	void ClearChanged() {iChanged=false;}
	boolean IsChanged() {return iChanged;}

	@Override
	public String GetLicense()
	{
		return "aeintdbase"; //$NON-NLS-1$
	}

	/**
	 * With the panel dropped, GetConfigPanel rebuilds the card panel and rereads the driver list
	 * on its next call.
	 */
	@Override
	public void BGFree()
	{
		iPanel=null;
	}

	/**
		If data of the instance changed and differs from what is stored in CFS - ask the user
		and save it; if the user declines and nothing was stored yet, the node is removed.
		The root node never has anything to save.
	 */
	@Override
	public String Consolidate() throws Exception
	{
		String yResult=null;
		// The root returns at once and leaves its flag untouched.
		if (iIsRoot) return(yResult);
		if (IsChanged())
		{
			// The form is copied into iData first so the comparison sees the current edits.
			GUI2Model();
			CFS_TProxy lConfigServer=Finder.getConfigServer();
			String lName=(String)getUserObject();
			// Null when no entry is stored, as for a node made by CreateChild and never saved.
			BG_TTree lSaved=FetchInstance(lConfigServer,lName);
			// When form data equals the stored copy there is no prompt and nothing is written; the
			// flag is just cleared.
			boolean iSigSent=!CFS_TUtl.IsSimpleSame(iData,lSaved);
			if (iSigSent)
			{
				// Only No discards the edits. Every other answer saves.
				if (Msg.yesno(GetConfigPanel(),Loc.translate("cfsedt.msg.Confirm_save"))!=Msg.NO) //$NON-NLS-1$
				{
					// save
					if (!SaveInstance(lConfigServer,lName,iData))
						throw new Exception("Saving "+lName+" failed."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					// forget
					if (lSaved==null) CFS_TUtl.RemoveNodeAndSignal(this);
				}
			}
		}
		// Reached on every path that does not throw, including a discard; a failed save throws
		// first and leaves the flag set.
		ClearChanged();
		return(yResult);
	}

	/** create instance  */
	@Override
	public CFS_IPlugIn CreateChild() throws Exception
	{
		// Only the root creates children; other nodes return null.
		if (!iIsRoot) return(null);
		CFS_IPlugIn yResult=null;
		int iLen=this.getChildCount();
		// Tries names from child count plus two upward until no child uses one; e.g. children db_1
		// and db_3 give count 2, so db_4 is tried first and is free.
		int iIdx=iLen+2;
		while (true)
		{
			String cSuggested="db_"+iIdx; //$NON-NLS-1$
			boolean cUsed=false;
			// Stops at the first match; the cast expects every child to be a DB_TExtDB.
			for (Enumeration<?> cEnum=this.children();!cUsed && cEnum.hasMoreElements();)
				cUsed=cSuggested.equals(((DB_TExtDB)cEnum.nextElement()).getUserObject());
			if (!cUsed)
			{
				// The new node starts with an empty tree and the changed flag set, so the next
				// Consolidate runs its save check.
				DB_TExtDB lNew=new DB_TExtDB(cSuggested,false);
				lNew.SetData(new BG_TTree());
				lNew.FlagChanged();
				// Inserted after all existing children.
				this.insert(lNew,iLen);
				yResult=lNew;
				break;
			}
			else
				iIdx++;
		}
		return(yResult);
	}

	/** remove instance */
	@Override
	public boolean RemoveFromParent() throws Exception
	{
		if (iIsRoot) return(false);
		// The node leaves the tree before its entry is deleted, so it is gone even if the delete
		// reports failure.
		removeFromParent();
		CFS_TProxy lConfigServer=Finder.getConfigServer();
		String lName=(String)getUserObject();
		FetchInstance(lConfigServer,lName);
		// The result comes from RemoveInstance and is also true when no entry was ever stored.
		return(RemoveInstance(lConfigServer,lName));
	}

	/** renamed */
	@Override
	public boolean Rename(String inName) throws Exception
	{
		if (iIsRoot) return(false);
		// An empty name is rejected; the same name counts as success without touching the server.
		if (inName.length()<=0) return(false);
		String lOldName=(String)getUserObject();
		if (lOldName.equals(inName)) return(true);
		// Lets the form put the new name into an empty URL field before the form is copied into
		// iData, so the stored record carries it.
		WhenNewNameProposed(inName);
		GUI2Model();
		CFS_TProxy lConfigServer=Finder.getConfigServer();
		// Throws when the new name already has an entry; setUserObject below then never runs and
		// the node keeps its old name.
		RenameInstance(lConfigServer,lOldName,inName,iData);
		setUserObject(inName);
		return(true);
	}

	@Override
	public Object CopyTo() throws Exception
	{
		return(this);
	}

	@Override
	public boolean PasteFrom(Object inWhere) throws Exception
	{
		return(false);
	}

	public void RecallConfigPanel(JPanel inPanel) 
	{
		// The cast requires the panel from GetConfigPanel, whose layout is a CardLayout.
		CardLayout cardLayout=(CardLayout)inPanel.getLayout();
		if (iIsRoot) cardLayout.show(inPanel,sRootPanel);
		else
		{
			Model2GUI();
			cardLayout.show(inPanel,sInstPanel);
		}
		// Cleared last because filling the fields in Model2GUI fires the form's listeners, which
		// set the flag.
		ClearChanged();
	}

	public JPanel GetConfigPanel()
	{
		JPanel yPanel=null;
		if (iIsRoot)
		{
			if (iPanel==null)
			{
				// The driver list is read once per panel build and shared by every child's form.
				BG_TTree lInfo=FetchJDBCDrivers(Finder.getConfigServer());
				JPanel lRoot=CFS_TUtl.CreatePanelWithCenteredImage("backstage"); //$NON-NLS-1$
				TPanel lInst=new TPanel(lInfo);
				iPanel=new JPanel(new CardLayout());
				iPanel.setOpaque(false);
				iPanel.add(sRootPanel,lRoot);
				iPanel.add(sInstPanel,lInst);
			}
			yPanel=iPanel;
		}
		else
			yPanel=((DB_TExtDB)this.getParent()).GetConfigPanel();
		return(yPanel);
	}

	/** 
		Get data for this node from CFS and refill GUI (called on selection)
	 */
	private void Model2GUI()
	{
		CFS_TProxy lConfigServer=Finder.getConfigServer();
		String lName=(String)getUserObject();
		BG_TTree lInfo=FetchInstance(lConfigServer,lName);
		// With nothing stored, the current data stays, e.g. the empty tree of a new unsaved node.
		if (lInfo!=null) iData=lInfo;
		TPanel lPanel=FindTPanel(GetConfigPanel());
		if (lPanel!=null)
		{
			// The form's listeners flag changes on the node set here.
			lPanel.SetCurr(this);
			lPanel.Tree2GUI(iData);
			ClearChanged();
		}
	}

	/** fill the instance data from the GUI */
	private void GUI2Model()
	{
		// Missing data is replaced by an empty tree before the form writes into it.
		if (iData==null) iData=new BG_TTree();
		FindTPanel(GetConfigPanel()).GUI2Tree(iData);
	}

	/** lets the panel fill default values for a newly proposed name */
	private void WhenNewNameProposed(String inName)
	{
		FindTPanel(GetConfigPanel()).WhenNewNameProposed(inName);
	}

	/*
	 * SPECIALIZED MANAGEMENT FOR LOCAL CONFIG RECORDS
	 */
	/** create child nodes for the instances stored in CFS */
	private void MakeInstances(CFS_TProxy inConfigServer)
	{
		BG_TTree lInfo=FetchInstances(inConfigServer);
		if (lInfo!=null)
		{
			String[] vNames=lInfo.GetChildrenList();
			// Index t keeps the stored order; each entry has its own try, so a failure is printed
			// and the loop goes on.
			for (int t=0;t<vNames.length;t++)
			{
				try
				{
					BG_TTree lData=lInfo.GetChild(vNames[t]);
					DB_TExtDB lBIOne=new DB_TExtDB(vNames[t],false);
					lBIOne.SetData(lData);
					this.insert(lBIOne,t);
				}
				catch (Throwable tt)
				{
					tt.printStackTrace();
				}
			}
		}
	}

	/** fetch all instances */
	private BG_TTree FetchInstances(CFS_TProxy inConfigServer)
	{
		BG_TTree yResult=null;
		try
		{
			// Null on any failure; MakeInstances then adds no children.
			yResult=(BG_TTree)inConfigServer.Get(sCFSRoot);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return(yResult);
	}

	/** fetch one instance, null if not stored */
	private BG_TTree FetchInstance(CFS_TProxy inConfigServer,String inName)
	{
		BG_TTree yResult=null;
		try
		{
			// All errors are swallowed, so an unreachable server and a missing entry both yield
			// null.
			yResult=(BG_TTree)inConfigServer.Get(sCFSRoot+"/"+inName); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
		}
		return(yResult);
	}

	/** 
		Save one instance and re-init WFTasks
	 */
	private boolean SaveInstance(CFS_TProxy inConfigServer,String inName,BG_TTree inData) {
		boolean yResult=false;
		try {
			// Writes the whole tree at the instance path.
			inConfigServer.SetAt(sCFSRoot+"/"+inName,inData); //$NON-NLS-1$
			yResult=true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Reinitialization is requested even when the write failed; the result reports only the
		// write.
		ReInitWFTasks();
		return(yResult);
	}

	/** remove one instance */
	private boolean RemoveInstance(CFS_TProxy inConfigServer,String inName)
	{
		boolean yResult=true;
		try
		{
			// Returns true when the delete succeeds or the server reports the value as not set;
			// any other failure gives false.
			inConfigServer.Delete(sCFSRoot+"/"+inName); //$NON-NLS-1$
		}
		catch (BG_EException mm)
		{
			/* a value that is not set is not an error */
			if (!"CFS_EValueNotSet".equals(mm.GetSubClassName())) //$NON-NLS-1$
			{
				yResult=false;
				mm.printStackTrace();
			}
		}
		catch (Throwable t)
		{
			yResult=false;
			t.printStackTrace();
		}
		return(yResult);
	}

	/** 
		rename one instance - delete the old CFS entry and store the data under the new name
	 */
	private boolean RenameInstance(CFS_TProxy inConfigServer,String inFrom,String inTo,BG_TTree iData) throws Exception
	{
		// Checked before anything is deleted, so a taken name leaves the old entry in place.
		if (FetchInstance(inConfigServer,inTo)!=null)
			throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE",inTo)); //$NON-NLS-1$

		boolean yResult=true;
		try
		{
			inConfigServer.Delete(sCFSRoot+"/"+inFrom); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			yResult=false;
		}
		// Only after the old entry is deleted is the new branch created and filled; failures of
		// those two calls propagate to Rename.
		if (yResult==true)
		{
			String vPath=sCFSRoot+"/"+inTo; //$NON-NLS-1$
			inConfigServer.BranchAt(vPath);
			inConfigServer.SetAt(vPath,iData);
		}
		// Runs whether or not the delete succeeded.
		ReInitWFTasks();
		return(yResult);
	}

	/** build JDBC drivers info - related nodes from reources/java/jdbcs plus "Other" - 
		filtered for the supported ones
	 */
	private BG_TTree FetchJDBCDrivers(CFS_TProxy inConfigServer)
	{
		BG_TTree yResult=null;
		try
		{
			yResult=(BG_TTree)inConfigServer.Get("Resources/Java/JDBCS"); //$NON-NLS-1$
			// Drops every driver whose child sup is not "1"; e.g. drivers a with sup 1 and b with
			// sup 0 leave only a. The loop walks an array of names taken before any removal.
			String[] vChildren=yResult.GetChildrenList();
			for (int t=0;t<vChildren.length;t++)
			{
				BG_TTree lChild=yResult.GetChild(vChildren[t]);
				if (!"1".equals(lChild.GetDataOfChild("sup",BG_TTree.sCFSSeparator))) yResult.Remove(vChildren[t]); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// If reading failed, the list holds only the Other entry added below.
		if (yResult==null) yResult=new BG_TTree();

		BG_TTree lOther=new BG_TTree();
		// Other carries no data; RecallCombo recognises it by name instead of looking it up.
		yResult.Add(sOther,lOther);

		return(yResult);
	}

	/** find the instance panel among the components of the card panel */
	private static TPanel FindTPanel(JPanel inRoot)
	{
		TPanel yResult=null;
		Component[] vFields=inRoot.getComponents();
		// Returns the first direct child that is a TPanel, or null when there is none.
		for (int t=0;yResult==null && t<vFields.length;t++)
			if (vFields[t] instanceof TPanel) yResult=(TPanel)vFields[t];
		return(yResult);
	}

	/** Internal panel - tool panel for driver instances */
	protected static class TPanel extends JPanel
	{
		/**
		 * Node whose data the form shows, set by Model2GUI; every listener flags changes on it.
		 */
		private DB_TExtDB iCurr;
		private BG_TTree iJDBCDrivers;
		private JComboBox iType;
		private JTextField iDriver;
		private BG_TBG_TURL iJar;
		private JTextField iUrl;
		private JTextArea iUrlInfo;
		/**
		 * iLst1 is visible only for Other and iLst2 only for the listed drivers; RecallCombo
		 * toggles both.
		 */
		private ArrayList<JComponent> iLst1=new ArrayList<JComponent>(10),iLst2=new ArrayList<JComponent>(10);

		/** tool panel for driver instances */
		TPanel(BG_TTree inJDBCDrivers)
		{
			super(new GridBagLayout());
			setOpaque(false);
			iJDBCDrivers=inJDBCDrivers;
			// Combo entries are the supported driver names plus Other.
			DefaultComboBoxModel cbModel=new DefaultComboBoxModel(iJDBCDrivers.GetChildrenList());
			iType=new JComboBox(cbModel);
			iDriver=new JTextField(60);
			iJar=new BG_TBG_TURL(false,false,false,false);
			iUrl=new JTextField(60);

			// One listener shared by the URL, driver and jar fields, since all three only flag a
			// change.
			TDL1 lTDL1=new TDL1();
			iUrl.getDocument().addDocumentListener(lTDL1);
			iDriver.getDocument().addDocumentListener(lTDL1);
			iJar.AddOutputSpecChangeListener(lTDL1);
			// The combo has its own listener because it also switches which fields are visible.
			iType.addActionListener(new AL2());

			JButton lTest=new JButton(Loc.translate("cfsnex.lab.tst")); //$NON-NLS-1$
			lTest.addActionListener(new AL1());

			// labels
			JLabel lSTypeT=new JLabel(Loc.translate("cfshis.extdb.typ")); //$NON-NLS-1$
			JLabel lSDriverT=new JLabel(Loc.translate("cfshis.extdb.driv")); //$NON-NLS-1$
			JLabel lSJarT=new JLabel(Loc.translate("cfshis.extdb.jar")); //$NON-NLS-1$
			JLabel lSUrlT=new JLabel(Loc.translate("cfshis.extdb.url")); //$NON-NLS-1$
			// Starting hint text; RecallCombo appends the chosen driver's URL template.
			iUrlInfo=new JTextArea(Loc.translate("cfshis.extdb.ex")); //$NON-NLS-1$
			iUrlInfo.setOpaque(false);
			iUrlInfo.setEditable(false);
			iUrlInfo.setFocusable(false);
			iUrlInfo.putClientProperty("JComponent.sizeVariant","small"); //$NON-NLS-1$ //$NON-NLS-2$
			iUrlInfo.setLineWrap(true);
			iUrlInfo.setWrapStyleWord(true);
			iUrlInfo.setBorder(new EmptyBorder(0,0,0,0));

			iLst1.add(lSDriverT);
			iLst1.add(iDriver);
			iLst1.add(lSJarT);
			iLst1.add(iJar);

			iLst2.add(iUrlInfo);

			// Column 0 holds right-aligned labels for rows 0 to 3.
			GridBagConstraints c=new GridBagConstraints();
			c.insets.right=5;
			c.anchor=GridBagConstraints.EAST;
			c.gridy=0;
			this.add(lSTypeT,c);
			c.insets.top=5;
			c.gridy=1;
			this.add(lSDriverT,c);
			c.gridy=2;
			this.add(lSJarT,c);
			c.gridy=3;
			this.add(lSUrlT,c);

			// Column 1 holds the fields, stretched from row 1; row 4 is the hint, row 5 the test
			// button, and row 6 glue spanning both columns takes spare height so the rows stay at
			// the top.
			c=new GridBagConstraints();
			c.gridx=1;
			c.anchor=GridBagConstraints.WEST;
			c.gridy=0;
			this.add(iType,c);
			c.weightx=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.insets.top=5;
			c.gridy=1;
			this.add(iDriver,c);
			c.gridy=2;
			this.add(iJar,c);
			c.gridy=3;
			this.add(iUrl,c);
			c.gridy=4;
			this.add(iUrlInfo,c);
			c.fill=GridBagConstraints.NONE;
			c.insets.top=30;
			c.anchor=GridBagConstraints.EAST;
			c.gridy=5;
			this.add(lTest,c);
			c.fill=GridBagConstraints.BOTH;
			c.gridwidth=2;
			c.weighty=1;
			c.gridx=0;
			c.gridy=6;
			this.add(Box.createGlue(),c);
		}

		/** GUI state managements */
		void SetCurr(DB_TExtDB inNew)
		{
			iCurr=inNew;
		}

		/** user created new one, and named-it - use the name as URL if none is set */
		void WhenNewNameProposed(String inName)
		{
			// Only an empty URL is replaced.
			if (iUrl.getText().length()<=0) iUrl.setText(inName);
		}

		/**  data transfers */
		void Tree2GUI(BG_TTree inData)
		{
			// Missing keys leave empty strings; an exception partway keeps the values read so far.
			String lDefUrl="",lDefDriver="",lDefType="",lDefJar=""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			try
			{
				BG_TTree lTmp=null;
				lTmp=inData.GetChild(sJdbcType,BG_TTree.sCFSSeparator);
				if (lTmp!=null) lDefType=(String)lTmp.GetData();
				lTmp=inData.GetChild(sJdbcUrl,BG_TTree.sCFSSeparator);
				if (lTmp!=null) lDefUrl=(String)lTmp.GetData();
				lTmp=inData.GetChild(sJdbcDriver,BG_TTree.sCFSSeparator);
				if (lTmp!=null) lDefDriver=(String)lTmp.GetData();
				lTmp=inData.GetChild(sJdbcJar,BG_TTree.sCFSSeparator);
				if (lTmp!=null) lDefJar=(String)lTmp.GetData();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			// For a non-editable JComboBox a value not in the list, such as the empty default,
			// leaves the previous selection in place.
			iType.setSelectedItem(lDefType);
			iDriver.setText(lDefDriver);
			iJar.setOutputDir(lDefJar);
			iUrl.setText(lDefUrl);
			// Refreshes field visibility and the hint for the loaded type.
			RecallCombo();
		}

		void GUI2Tree(BG_TTree inData)
		{
			String lName,lDriver=null,lJar=null,lUrl;
			BG_TURL lTmp1=null;
			lName=(String)iType.getSelectedItem();
			// Driver and jar are read only for Other; for a listed driver both stay null, so their
			// keys are removed below.
			if (sOther.equals(lName))
			{
				lDriver=iDriver.getText();
				try
				{
					lTmp1=iJar.GetBG_TURL();
				}
				catch (Throwable t)
				{
				}
			}
			// A failed jar lookup leaves lTmp1 null, which also removes the jar key.
			lJar=(lTmp1!=null)?lTmp1.toString2():null;
			lUrl=iUrl.getText();


			BG_TTree lTree=inData.GetChild(sJdbcType,BG_TTree.sCFSSeparator);
			// Each key is updated in place when present, else added; type and URL are always
			// written, even empty. E.g. Other with empty driver and a jar set removes jdbcdriver
			// and writes jdbcjar.
			if (lTree==null) inData.Add(sJdbcType,new BG_TTree(lName));
			else lTree.SetData(lName);
			if (lDriver!=null && lDriver.length()>0)
			{
				lTree=inData.GetChild(sJdbcDriver,BG_TTree.sCFSSeparator);
				if (lTree==null) inData.Add(sJdbcDriver,new BG_TTree(lDriver));
				else lTree.SetData(lDriver);
			}
			else inData.Remove(sJdbcDriver);
			if (lJar==null) inData.Remove(sJdbcJar);
			else
			{
				lTree=inData.GetChild(sJdbcJar,BG_TTree.sCFSSeparator);
				if (lTree==null) inData.Add(sJdbcJar,new BG_TTree(lJar));
				else lTree.SetData(lJar);
			}
			lTree=inData.GetChild(sJdbcUrl,BG_TTree.sCFSSeparator);
			if (lTree==null) inData.Add(sJdbcUrl,new BG_TTree(lUrl));
			else lTree.SetData(lUrl);
		}

		/** Recall combo selection */
		private void RecallCombo()
		{
			boolean lIsOther=false;
			String lName=(String)iType.getSelectedItem();
			if (sOther.equals(lName))
				lIsOther=true;
			else
			{
				// The hint is the localized prefix plus the driver's url template, with @host@,
				// @port@, @database@, @user@ and @password@ shown as <host> and the like.
				String lUrlInfo=Loc.translate("cfshis.extdb.ex"); //$NON-NLS-1$
				try
				{
					BG_TTree lData=iJDBCDrivers.GetChild(lName);
					if (lData!=null)
					{
						String lUrlInfo0=(String)lData.GetDataOfChild("url",BG_TTree.sCFSSeparator); //$NON-NLS-1$
						if (lUrlInfo0!=null) lUrlInfo+=" "+lUrlInfo0. //$NON-NLS-1$
							replace("@host@","<host>"). //$NON-NLS-1$ //$NON-NLS-2$
							replace("@port@","<port>"). //$NON-NLS-1$ //$NON-NLS-2$
							replace("@database@","<database>"). //$NON-NLS-1$ //$NON-NLS-2$
							replace("@user@","<user>"). //$NON-NLS-1$ //$NON-NLS-2$
							replace("@password@","<password>") //$NON-NLS-1$ //$NON-NLS-2$
							;
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				iUrlInfo.setText(lUrlInfo);
			}
			// Other shows the driver and jar rows and hides the hint; any other type does the
			// reverse, and the hint text is left as is for Other.
			for (JComponent one:iLst1)
				one.setVisible(lIsOther);
			for (JComponent one:iLst2)
				one.setVisible(!lIsOther);
		}

		/** test button - tests the connection of the current instance */
		private class AL1 implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inWhat)
			{
				// Nothing happens when no node has been shown yet.
				if (iCurr!=null) iCurr.TestConnection();
			}
		}

		/** type combo - flags change and updates the shown fields */
		private class AL2 implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent inWhat)
			{
				// Fires for programmatic selection too; RecallConfigPanel clears the flag after
				// loading.
				iCurr.FlagChanged();
				RecallCombo();
			}
		}

		/** document listener - flags change */
		private class TDL1 implements DocumentListener,BG_IBG_TURLChangeListener
		{
			public void changedUpdate(DocumentEvent e)
			{
				Do(e);
			}

			public void insertUpdate(DocumentEvent e)
			{
				Do(e);
			}

			public void removeUpdate(DocumentEvent e)
			{
				Do(e);
			}

			private void Do(DocumentEvent e)
			{
				// Every edit, including text set by Tree2GUI, flags the shown node.
				iCurr.FlagChanged();
			}

			public void OutputSpecChanged(BG_TURL sender,String inNew)
			{
				iCurr.FlagChanged();
			}
		}
	}

	/* RPC test connection */
	private void TestConnection()
	{
		BGM_TClient lClt=null;
		JPanel lPanel=GetConfigPanel();
		String lUrl=null;
		try
		{
			BGUtilities.setGlobalBusyOn(lPanel);
			// The form is copied into iData first so the test uses unsaved edits; this also
			// updates iData in memory.
			GUI2Model();
			String lType=(String)iData.GetDataOfChild(sJdbcType,BG_TTree.sCFSSeparator); 
			String lDriver=(String)iData.GetDataOfChild(sJdbcDriver,BG_TTree.sCFSSeparator); 
			String lJar=(String)iData.GetDataOfChild(sJdbcJar,BG_TTree.sCFSSeparator); 
			lUrl=(String)iData.GetDataOfChild(sJdbcUrl,BG_TTree.sCFSSeparator); 
			// With a blank URL nothing is sent and no message appears.
			if (lUrl!=null && lUrl.trim().length()>0)
			{
				System.out.println("testing connection"); //$NON-NLS-1$
				lClt=new BGM_TClient(Finder.getHost(),"WFTasks"); //$NON-NLS-1$
				// The method name goes under M, type under P1 and URL under P4; driver and jar are
				// sent only when present, which for a listed driver they are not after GUI2Tree.
				Hashtable<Object,Object> lRequest=new Hashtable<Object,Object>(5);
				lRequest.put("M","TstDBConn"); //$NON-NLS-1$ //$NON-NLS-2$
				lRequest.put("P1",lType); //$NON-NLS-1$
				if (lDriver!=null) lRequest.put("P2",lDriver); //$NON-NLS-1$
				if (lJar!=null) lRequest.put("P3",lJar); //$NON-NLS-1$
				lRequest.put("P4",lUrl); //$NON-NLS-1$
				Object lResponse=lClt.RPC(30000,lRequest);
				// Only Boolean.TRUE counts as success; any other response is shown via toString,
				// and a null response throws into the catch below.
				if (Boolean.TRUE.equals(lResponse))
					Msg.info(lPanel,"Connection OK."); //$NON-NLS-1$
				else
					Msg.error(lPanel,"cfshis.extdb.err1",lUrl,lResponse.toString()); //$NON-NLS-1$
			}
		}
		catch (Throwable tt)
		{
			tt.printStackTrace();
			Msg.error(lPanel,"cfshis.extdb.err2",lUrl,tt); //$NON-NLS-1$
		}
		finally
		{
			// The connection is cancelled and the busy state cleared on every path, including
			// failures.
			if (lClt!=null) lClt.CancelConnection();
			lClt=null;
			BGUtilities.setGlobalBusyOff(lPanel);
		}
	}

	/**
	 	After CFS changes - notify WFTasks
	 */
	private void ReInitWFTasks()
	{
		// Called after saves and renames; errors are only printed and the response is ignored.
		// GetConfigPanel builds the panel if none exists.
		BGM_TClient lClt=null;
		JPanel lPanel=GetConfigPanel();
		try
		{
			BGUtilities.setGlobalBusyOn(lPanel);
			lClt=new BGM_TClient(Finder.getHost(),"WFTasks"); //$NON-NLS-1$
			Hashtable<Object,Object> lRequest=new Hashtable<Object,Object>(5);
			lRequest.put("M","ridbch"); //$NON-NLS-1$ //$NON-NLS-2$
			lClt.RPC(30000,lRequest);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (lClt!=null) lClt.CancelConnection();
			lClt=null;
			BGUtilities.setGlobalBusyOff(lPanel);
		}
	}
}
