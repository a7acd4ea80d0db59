package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract base class for a config server plug-in which creates a tab
 * to configure a database, its connection and its storage location.
 */
public abstract class DB_TCFG extends CFS_TDefaultDummyPlugIn // abstract
{
	// implements abstract CFS_IPlugIn.GetLicense()
	//
	@Override
	public String GetLicense()
	{
		return null;
	} // GetLicense

	// dirty flag
	//
	private boolean iChanged = false;

	/*
	 * Set dirty flag.
	 */
	protected void FlagChanged()
	{
		iChanged = true;
	} // FlagChanged

	/*
	 * Clear dirty flag.
	 */
	protected void ClearChanged()
	{
		iChanged = false;
	} // ClearChanged

	/*
	 * Returns true if dirty.
	 */
	protected boolean IsChanged()
	{
		return iChanged;
	} // IsChanged


	// tab contents
	//
	protected JButton iSyncBtn;
	protected JPanel iPanel;

	// assigned resource
	//
	protected String iResourceLocation;
	private String iResource;

	// all supported DBMS objects
	//
	private BG_TTree iSupportedDBMSModel;

	// all available DBMS objects, regardless whether actually supported
	//
	private BG_TTree iDBMSModel;

	// GUI fields storing values
	//
	private JTextField iDB;
	private JComboBox iType;
	private JTextField iFold;
	private JTextField iHost;
	private JTextField iPort;
	private JTextField iUser;
	private JPasswordField iPw;

	// GUI component lists to switch visibility depending on DBMS type
	//
	private ArrayList<Component> iStoreComponents = new ArrayList<Component>();
	private ArrayList<Component> iDBSrvComponents = new ArrayList<Component>();

	// flag indicating whether this tool runs on the config server host
	//
	private boolean iRunningOnMaster = false;

	/*
	 * To be used only by classes derived from DB_TCFG.
	 *
	 * @param aResourceLocation Resource reference for the main database configuration
	 * @param aCaptionKey Tab caption key
	 */
	protected DB_TCFG(String aResourceLocation, String aCaptionKey)
	{
		super(Loc.translate(aCaptionKey));

		// Install the resource location
		//
		iResourceLocation = aResourceLocation;

		// Read (data) resource, supported and available DBMS lists
		//
		try
		{
			CFS_TProxy server = Finder.getConfigServer();

			server.BranchAt("Resources");
			server.BranchAt("Resources/Databases");

			// iResource: this indirection string points to a particular database resource
			//
			iResource = (String)server.Get(iResourceLocation);

			// go to the database resource
			//
			server.BranchAt(iResource);

			// read supported DBMSs into tree model
			//
			iSupportedDBMSModel = (BG_TTree)server.Get("Resources/DBMSSupported");

			// read available DBMSs into tree model
			//
			iDBMSModel = (BG_TTree)server.Get("Resources/DBMS");

			// determine local host
			//
			String localhost = "?";
			try
			{
				localhost = InetAddress.getLocalHost().getHostName();
			}
			catch (Throwable aTh)
			{}

			// check whether this machine is the config server host
			//
			iRunningOnMaster = Finder.getHost().equalsIgnoreCase(localhost);
		}

		catch (Throwable aTh)
		{
			aTh.printStackTrace();
		}
	} // DB_TCFG


	// implements abstract CFS_IPlugIn.BGFree()
	//
	@Override
	public void BGFree()
	{
		iSyncBtn = null;
		iPanel = null;

		iFold = null;
		iHost = null;
		iPort = null;
		iType = null;
		iDB = null;
		iUser = null;
		iPw = null;

		super.BGFree();
	} // BGFree

	// will construct the iPanel if not available throughout this plugin's lifecycle
	//
	// implements abstract CFS_IPlugIn.GetConfigPanel()
	//
	public JPanel GetConfigPanel()
	{
		if (iPanel == null)
		{
			iPanel = CreateConfigPanel();
		}
		return iPanel;
	} // GetConfigPanel

	/*
	 * Returns true if the dbms is an embedded or file based database,
	 * identified by a boolean child "HostIsDir" in its DBMS description.
	 *
	 * @param aDbms DBMS name
	 * @return True if the dbms is an embedded or file based database
	 */
	private boolean IsEmbeddedDBMS(String aDbms)
	{
		boolean hostIsDir = false;

		// if the argument is null simply return the default
		//
		if (aDbms != null)
		{
			// find the node with the matching dbms
			//
			BG_TTree dbms = iDBMSModel.GetChild(aDbms);

			// if found, check whether an embedded DBMS
			//
			if (dbms != null)
			{
				Object data = dbms.GetDataOfChild("HostIsDir", BG_TTree.sCFSSeparator);

				// only a Boolean is accepted; with no data assumes not an embedded dbms
				//
				if ((data != null) && (data instanceof Boolean))
					hostIsDir = ((Boolean)data).booleanValue();
			}
		}

		return hostIsDir;
	} // IsEmbeddedDBMS

	/*
	 * To be overruled by classes extending DB_TCFG.
	 *
	 * @return parent panel with this Resources' UI added as a tab if applicable
	 */
	protected abstract JPanel CreateConfigPanel();

	/*
	 * Creates a panel with all GUI components needed for configuration.
	 *
	 * @return panel with this Resources' UI
	 */
	protected JPanel CreateDefaultPanel()
	{
		JLabel lbHost;
		JLabel lbPort;
		JLabel l7;
		JLabel l1;
		JLabel l2;
		JLabel l3;
		JLabel l4;

		// query all supported DBMSs from the tree model
		//
		String[] list;

		if (iSupportedDBMSModel != null)
			list = iSupportedDBMSModel.GetChildrenList();
		else
			list = new String[0];

		lbHost = new JLabel(Loc.translate("cfshis.cap.host"));
		lbPort = new JLabel(Loc.translate("cfshis.cap.port"));
		l7 = new JLabel(Loc.translate("cfshis.cap.type"));
		l2 = new JLabel(Loc.translate("cfshis.cap.db"));
		l3 = new JLabel(Loc.translate("cfshis.cap.user"));
		l4 = new JLabel(Loc.translate("cfshis.cap.pw"));
		l1 = new JLabel(Loc.translate("cfshis.cap.dir"));

		// add a button to let the user pick a directory only if we run on the config server host
		//
		JButton dirbtn = null;

		if (iRunningOnMaster == true)
		{
			dirbtn = new JButton(Loc.translate("cfshis.btn.browse"));
			dirbtn.addActionListener(new BrowseActionListener());
		}

		iType = new JComboBox(list);

		// switch the visible fields when the DBMS type changes
		//
		iType.addActionListener(new DBMSTypeActionListener());

		iDB = new JTextField();
		iHost = new JTextField();
		iPort = new JTextField(5);
		iUser = new JTextField();
		iPw = new JPasswordField();

		iFold = new JTextField();

		iSyncBtn = new JButton(Loc.translate("cfshis.cap.restart"));

		// now install the event mechanism to flag changes
		//
		FieldChangeListener tdl = new FieldChangeListener();

		iFold.getDocument().addDocumentListener(tdl);
		iHost.getDocument().addDocumentListener(tdl);
		iPort.getDocument().addDocumentListener(tdl);
		iDB.getDocument().addDocumentListener(tdl);
		iUser.getDocument().addDocumentListener(tdl);
		iPw.getDocument().addDocumentListener(tdl);

		// add the components
		GridBagLayout gb = new GridBagLayout();

		JPanel p1 = new JPanel(gb);

		p1.setOpaque(false);

		GridBagConstraints c = new GridBagConstraints();

		c.insets.right = 5;

		// start on top of the first row
		//
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;

		p1.add(l2, c);

		c.gridy++;

		c.insets.top = 30;
		p1.add(l7, c);

		c.gridy++;
		c.insets.top = 5;
		p1.add(lbHost, c);

		c.gridy++;
		p1.add(lbPort, c);

		iDBSrvComponents.add(lbHost);
		iDBSrvComponents.add(lbPort);

		c.gridy++;
		p1.add(l1, c);

		iStoreComponents.add(l1);

		c.gridy++;
		p1.add(l3, c);
		c.gridy++;
		p1.add(l4, c);

		// a second column to the right
		//
		c.gridx = 1;
		c.gridy = 0;

		c.insets.top = 0;
		c.insets.right = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		p1.add(iDB, c);

		c.gridy++;

		c.insets.top = 30;
		c.fill = GridBagConstraints.NONE;
		p1.add(iType, c);

		c.gridy++;
		c.insets.top = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		p1.add(iHost, c);

		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		p1.add(iPort, c);

		iDBSrvComponents.add(iHost);
		iDBSrvComponents.add(iPort);

		// add either the plain folder field or the folder field with a browse button
		//
		Component tmp;

		if (dirbtn != null)
		{
			dirbtn.setUI(new BG_TTextFieldButtonUI());
			BG_TTextFieldPane pane = new BG_TTextFieldPane(iFold);
			pane.addButton(dirbtn);

			tmp = pane;
		}
		else
		{
			tmp = iFold;
		}

		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		p1.add(tmp, c);
		iStoreComponents.add(tmp);

		c.gridy++;
		p1.add(iUser, c);
		c.gridy++;
		p1.add(iPw, c);

		c.gridy++;
		c.weighty = 0.0;
		c.insets.top = 30;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		p1.add(iSyncBtn, c);

		// finally comes glue to occupy all remaining space
		//
		c.gridy++;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		p1.add(Box.createGlue(), c);

		p1.setBorder(new EmptyBorder(13, 13, 13, 13));

		return p1;
	} // CreateDefaultPanel

	/*
	 * Utility function to allow derived classes to setup a simple tabbed pane.
	 *
	 * @return tabbed panel with all GUI needed for configuration
	 */
	protected JTabbedPane CreateDefaultTabPane()
	{
		JPanel pan = CreateDefaultPanel();
		JTabbedPane tabPane = new JTabbedPane();

		tabPane.addTab(Loc.translate("cfshis.tab.set"), null, pan);

		return tabPane;
	} // CreateDefaultTabPane

	// implements abstract CFS_IPlugIn.RecallConfigPanel()
	//
	public void RecallConfigPanel(JPanel aPanel)
	{
		BG_TTree tree;

		try
		{
			CFS_TProxy connector = Finder.getConfigServer();
			tree = (BG_TTree)connector.Get(iResource);

			Object von;

			von = tree.GetDataOfChild("database", BG_TTree.sCFSSeparator);
			iDB.setText((String)von);

			String dbms = (String)tree.GetDataOfChild("dbms", BG_TTree.sCFSSeparator);

			iType.setSelectedItem(dbms);

			// the host holds a directory for embedded DBMSs, a host name otherwise
			//
			if (IsEmbeddedDBMS(dbms) == true)
			{
				von = tree.GetDataOfChild("host", BG_TTree.sCFSSeparator);
				iFold.setText((String)von);
			}
			else
			{
				von = tree.GetDataOfChild("host", BG_TTree.sCFSSeparator);
				iHost.setText((String)von);
			}

			von = tree.GetDataOfChild("port", BG_TTree.sCFSSeparator);
			iPort.setText((String)von);

			von = tree.GetDataOfChild("user", BG_TTree.sCFSSeparator);
			iUser.setText((String)von);

			// the password is either a plain string or a bit-inverted data block
			//
			von = tree.GetDataOfChild("password", BG_TTree.sCFSSeparator);

			String password = "";

			if (von instanceof String)
			{
				password = (String)von;
			}
			else if (von instanceof BG_TDataBlock)
			{
				password = DataBlock2Str((BG_TDataBlock)von);
			}

			iPw.setText(password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ClearChanged();
	} // RecallConfigPanel

	// implements abstract CFS_IPlugIn.Consolidate()
	//
	public String Consolidate() throws Exception
	{
		BG_TTree tree;

		String answer = null;

		// save only if changed and the user did not decline
		//
		if (IsChanged() && Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save")) != Msg.NO)
		{
			try
			{
				CFS_TProxy connector = Finder.getConfigServer();

				tree = new BG_TTree(6);

				tree.Add("database", new BG_TTree(iDB.getText()));

				String dbms = (String)iType.getSelectedItem();
				tree.Add("dbms", new BG_TTree(dbms));

				String str;

				if (IsEmbeddedDBMS(dbms) == true)
					str = iFold.getText();
				else
					str = iHost.getText();

				tree.Add("host", new BG_TTree(str));

				tree.Add("port", new BG_TTree(iPort.getText()));
				tree.Add("user", new BG_TTree(iUser.getText()));

				// store the password bit-inverted in a data block, matching the read side
				//
				BG_TDataBlock enc = Str2DataBlock(new String(iPw.getPassword()));

				tree.Add("password", new BG_TTree(enc));

				// ..now replace the tree at the target resource
				//
				connector.SetAt(iResource, tree);

				ClearChanged();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw e;
			}
		}

		return answer;
	} // Consolidate

	/*
	 * Utility function to convert a datablock to string.
	 * Uses UTF8 conversion.
	 *
	 * @param aDataBlock Source datablock
	 * @return inverted (!) string representation
	 */
	protected static String DataBlock2Str(BG_TDataBlock aDataBlock)
	{
		String str = null;

		try
		{
			str = new String(aDataBlock.GetData(), 0, aDataBlock.GetSize(), "UTF8");
		}
		catch (Exception e)
		{}

		// now invert all bits to retrieve the original string
		//
		char[] chs = new char[str.length()];

		str.getChars(0, chs.length, chs, 0);
		for (int i = 0; i < chs.length; i++)
			chs[i] = (char)(~(short)chs[i] & 0xffff);

		return new String(chs);
	} // DataBlock2Str

	/*
	 * Utility function to convert a string to datablock.
	 * Uses UTF8 conversion.
	 *
	 * @param aStr Source string
	 * @return equivalent (!) datablock using inverted bits
	 */
	protected static BG_TDataBlock Str2DataBlock(String aStr)
	{
		char[] chs = new char[aStr.length()];

		aStr.getChars(0, chs.length, chs, 0);
		for (int i = 0; i < chs.length; i++)
		{
			chs[i] = (char)(~(short)chs[i] & 0xffff);
		}

		byte[] b = null;

		try
		{
			b = new String(chs).getBytes("UTF8");
		}
		catch (Exception e)
		{}
		return new BG_TDataBlock(b);
	} // Str2DataBlock

	/*
	 * Utility function to restart a server.
	 * Sends the stop message if the server is running, then the start message.
	 * The start message is optional and may be null.
	 *
	 * @param aServerName Server name to be restarted
	 * @param aStopMsg Stop message name
	 * @param aStartMsg Start message name
	 * @throws Exception upon any error
	 */
	protected void RestartServer(String aServerName, String aStopMsg, String aStartMsg) throws Exception
	{
		Hashtable<String, Object> msg = new Hashtable<String, Object>(5);
		BGM_TProxy bgm = new BGM_TProxy(Finder.getHost());

		// check whether the server is currently running
		//
		boolean serverAvailable = bgm.IsRunning(aServerName);
		bgm.CancelConnection();

		bgm = null;

		if (serverAvailable == true)
		{
			BGM_TClient mc = new BGM_TClient(Finder.getHost(), aServerName);

			// stop the running server
			//
			msg.clear();
			msg.put("M", aStopMsg);
			mc.RPC(msg);
			mc.CancelConnection();
			mc = null;
		}

		try
		{
			BGM_TClient mc = new BGM_TClient(Finder.getHost(), aServerName);

			// send the start message, if any
			//
			if (aStartMsg != null)
			{
				msg.clear();
				msg.put("M", aStartMsg);
				mc.RPC(msg);
			}
			mc.CancelConnection();
			mc = null;

			// confirm success
			//
			Msg.info(iPanel, Loc.translate("cfshis.cap.dbok"));
		}

		catch (Exception e)
		{
			String ins = e.getMessage();

			if (ins == null)
				ins = e.toString();

			e.printStackTrace();
			Msg.error(iPanel, "cfshis.exc.db", ins);
		}
	} // RestartServer

	private class FieldChangeListener implements DocumentListener
	{
		// implements DocumentListener.changedUpdate()
		//
		public void changedUpdate(DocumentEvent aE)
		{
			Do(aE);
		} // changedUpdate

		// implements DocumentListener.insertUpdate()
		//
		public void insertUpdate(DocumentEvent aE)
		{
			Do(aE);
		} // insertUpdate

		// implements DocumentListener.removeUpdate()
		//
		public void removeUpdate(DocumentEvent aE)
		{
			Do(aE);
		} // removeUpdate

		private void Do(DocumentEvent aE)
		{
			FlagChanged();
		} // Do

	} // FieldChangeListener

	private class BrowseActionListener implements ActionListener
	{

		// implements ActionListener.actionPerformed()
		//
		public void actionPerformed(ActionEvent aE)
		{
			// let the user pick the storage directory
			//
			JFileChooser fc = new JFileChooser();

			// localized approve button, directories only
			//
			fc.setApproveButtonText(Loc.translate("applications.caption.OK"));
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);

			// set the meaning of this dialog
			//
			fc.setDialogTitle(Loc.translate("cfshis.tit.dlgstore"));

			// the dialog parent is the window containing the panel
			//
			Component c = (Component)SwingUtilities.getAncestorOfClass(Window.class, iPanel);

			if (fc.showOpenDialog(c) == JFileChooser.APPROVE_OPTION)
			{
				// get single selection response from the file chooser
				//
				File folder = fc.getSelectedFile();

				if (folder != null)
					iFold.setText(folder.toString());
			}
		} // actionPerformed

	} // BrowseActionListener

	private class DBMSTypeActionListener implements ActionListener
	{
		// implements ActionListener.actionPerformed()
		//
		public void actionPerformed(ActionEvent aE)
		{
			boolean hostIsDir = IsEmbeddedDBMS((String)iType.getSelectedItem());

			// show either the server fields or the storage fields
			//
			Component c;

			for (Iterator it = iDBSrvComponents.iterator(); it.hasNext();)
			{
				c = (Component)it.next();
				c.setVisible(!hostIsDir);
			}

			for (Iterator it = iStoreComponents.iterator(); it.hasNext();)
			{
				c = (Component)it.next();
				c.setVisible(hostIsDir);
			}

			FlagChanged();
		} // actionPerformed

	} // DBMSTypeActionListener

} // DB_TCFG
