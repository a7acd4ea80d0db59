/*
 * Edits where the text and XML notification outputs are written, plus two flags for the XML
 * output, and stores them in the config server. Each of the two tabs has a pair of radio buttons,
 * a file URL field and a directory URL field; the selected button enables one field and disables
 * the other. RecallConfigPanel loads the Text and XML subtrees and the JNotify properties into
 * these widgets, then clears the changed flag. Every listener sets that flag. Consolidate writes
 * the widgets back only when the flag is set and the user confirms. The URL of the field that is
 * not selected is kept under a key ending in "_cand", so it is not lost when the user switches
 * buttons.
 */
package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
* Plug-in for Notification Engine TextNotif.
*/
public class CFS_TTextNotif extends CFS_TDefaultDummyPlugIn
{
	/**
	 * Constants.
	 */
	private static final String CFS_NOTIFICATION_FILE_PATH = "/Resources/Notification/File";

	/**
	 * Node holding the two "1"/"0" flags that say whether messages and parameters are included in
	 * XML output.
	 */
	private static final String CFS_JNOTIFY_PROPERTIES_PATH = "/Servers/JNotify/Properties";

	private static final String sText = "Text";

	private static final String sXML = "XML";

	private static final String sFile = "File";

	private static final String sLocation = "Location";

	/**
	 * Suffix added to File or Location to store the URL of the non-selected field, for example
	 * "File_cand".
	 */
	private static final String sCand = "_cand";

	private static final String sMsgs = "ntf.xml.msgs";

	private static final String sParams = "ntf.xml.params";

	/**
	 * sTxt and sXml are row indexes into iButtons and iUrls, one row per tab.
	 */
	private static final short sTxt = 0;

	private static final short sXml = 1;

	static
	{
		try
		{
			// Runs at class load, so the database is registered before the constructor's translate
			// call; a failure is only printed.
			Loc.addDatabase("cfstxtntf");
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * License of the plug-in.
	 */
	public String GetLicense()
	{
		return "flnotif";
	}

	private JPanel iPanel;

	/**
	 * In each row, index 0 is the button with command "A" and index 1 the button with "C". In
	 * iUrls, index 0 is the file field and 1 the directory field. CreatePan fills both arrays.
	 */
	private JRadioButton iButtons[][];

	private BG_TBG_TURL iUrls[][];

	/**
	 * Created only by CreatePan(sXml), so Model2GUI_2 and GUI2Model_2 need GetConfigPanel to have
	 * run first.
	 */
	private JCheckBox iMsgs;

	private JCheckBox iParams;

	private boolean iChanged = false;

	public CFS_TTextNotif()
	{
		super(Loc.translate("cfstxtntf.cap.TXTConfig"), new BG_TImageIcon("Config_Notifications"));
		iButtons = new JRadioButton[2][2];
		iUrls = new BG_TBG_TURL[2][2];
	}

	/**
	 * JPanel for data entry.
	 */
	public JPanel GetConfigPanel()
	{
		if (iPanel == null)
		{
			// Built once, so the widget arrays stay bound to the components that are actually
			// shown.
			iPanel = createConfigPanel();
		}
		return iPanel;
	}

	/**
	 * Called each time the config panel is displayed. The implementation should
	 * ask the config server for the current config and feed the panel
	 * accordingly.
	 */
	public void RecallConfigPanel(JPanel pPanel)
	{
		try
		{
			CFS_TProxy configserver = Finder.getConfigServer();
			// Any exception while fetching or feeding is printed, and the remaining steps are
			// skipped.
			BG_TTree notifNode = (BG_TTree) configserver.Get(CFS_NOTIFICATION_FILE_PATH);
			BG_TTree subNodeText = notifNode.GetChild(sText);
			BG_TTree subNodeXML = notifNode.GetChild(sXML);

			Model2GUI(sTxt, subNodeText);
			Model2GUI(sXml, subNodeXML);

			Model2GUI_2((BG_TTree) configserver.Get(CFS_JNOTIFY_PROPERTIES_PATH));
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
		// Cleared even after a failed load, so the state on screen counts as unchanged.
		ClearChanged();
	}

	/**
	 * Called each time the config panel is left. If the panel was changed and
	 * the user confirms, the entries are transfered to the config server.
	 * Always returns null.
	 */
	public String Consolidate() throws Exception
	{
		String result = null;
		if (IsChanged())
		{
			// Saving goes ahead for every answer from Msg.yesno other than 1.
			if (!(Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save")) == (1)))
			{
				try
				{
					BG_TTree node = new BG_TTree(2);
					BG_TTree subNodeText;
					BG_TTree subNodeXML;

					subNodeText = GUI2Model(sTxt);
					node.Add(sText, subNodeText);

					subNodeXML = GUI2Model(sXml);
					node.Add(sXML, subNodeXML);

					CFS_TProxy configserver = Finder.getConfigServer();
					// A single SetAt replaces the whole notification file node with the new Text
					// and XML subtrees.
					configserver.SetAt(CFS_NOTIFICATION_FILE_PATH, node);
					BG_TTree jnotifynode = GUI2Model_2();
					String[] allChildrens = jnotifynode.GetChildrenList();
					for (int i = 0; i < allChildrens.length; i++)
					{
						// Each JNotify flag is set at its own child path, so only these two keys
						// are written under the properties node.
						configserver.SetAt(CFS_JNOTIFY_PROPERTIES_PATH + "/" + allChildrens[i], jnotifynode.GetDataOfChild(allChildrens[i], 47));
					}

					// Reached only if every write succeeded; on failure the exception is printed
					// and rethrown, and the flag stays set.
					ClearChanged();
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
					throw ee;
				}
			}
		}
		// result is never assigned, so the method returns null.
		return result;
	}

	protected void FlagChanged()
	{
		iChanged = true;
	}

	protected void ClearChanged()
	{
		iChanged = false;
	}

	protected boolean IsChanged()
	{
		return iChanged;
	}

	private JPanel CreatePan(short pTyp)
	{
		// Rows are: 0 explanation, 1 button A, 2 file field, 3 button C, 4 directory field. The
		// XML tab adds check boxes at rows 5 and 6. Glue at row 5+nb takes the spare height, so it
		// sits at row 5 on the text tab and row 7 on the XML tab.
		GridBagLayout lay = new GridBagLayout();

		GridBagConstraints g = new GridBagConstraints();
		JPanel pan = new JPanel(lay);
		pan.setOpaque(false);
		pan.setBorder(new EmptyBorder(10, 10, 0, 10));
		JLabel explLabel = new JLabel(Loc.translate("cfstxtntf.cap.expl"));

		// Each tab gets its own group, so the two buttons are exclusive within a tab but
		// independent across tabs.
		ButtonGroup gr = new ButtonGroup();
		iButtons[pTyp][0] = new JRadioButton(Loc.translate("cfstxtntf.cap.app"));
		iButtons[pTyp][0].setOpaque(false);
		iButtons[pTyp][0].setActionCommand("A");
		iButtons[pTyp][1] = new JRadioButton(Loc.translate("cfstxtntf.cap.cre"));
		iButtons[pTyp][1].setOpaque(false);
		iButtons[pTyp][1].setActionCommand("C");
		ActionListener typeListener = new TypeActionListener(pTyp);
		UrlChangeListener urlListener = new UrlChangeListener(pTyp);
		for (int i = 0; i < iButtons[pTyp].length; i++)
		{
			iButtons[pTyp][i].addActionListener(typeListener);
			gr.add(iButtons[pTyp][i]);
		}

		JLabel fileLabel = new JLabel(Loc.translate("cfstxtntf.cap.fil"));
		JLabel dirLabel = new JLabel(Loc.translate("cfstxtntf.cap.dir"));
		iUrls[pTyp][0] = new BG_TBG_TURL(false);
		iUrls[pTyp][0].SetBrowseMode(0);
		iUrls[pTyp][0].AddOutputSpecChangeListener(urlListener);
		iUrls[pTyp][1] = new BG_TBG_TURL(false);
		iUrls[pTyp][1].SetBrowseMode(1);
		iUrls[pTyp][1].AddOutputSpecChangeListener(urlListener);
		JPanel filePanel = new JPanel(new BorderLayout(3, 0));
		filePanel.setOpaque(false);
		filePanel.add("West", fileLabel);
		filePanel.add("Center", iUrls[pTyp][0]);
		JPanel dirPanel = new JPanel(new BorderLayout(3, 0));
		dirPanel.setOpaque(false);
		dirPanel.add("West", dirLabel);
		dirPanel.add("Center", iUrls[pTyp][1]);

		if (pTyp == sXml)
		{
			CheckBoxActionListener ac = new CheckBoxActionListener();
			iMsgs = new JCheckBox(Loc.translate("cfstxtntf.cap.inclmsgs"));
			iMsgs.setOpaque(false);
			iParams = new JCheckBox(Loc.translate("cfstxtntf.cap.inclparams"));
			iParams.setOpaque(false);
			iMsgs.addActionListener(ac);
			iParams.addActionListener(ac);
		}

		// Each radio button is followed by its indented URL field
		g.anchor = GridBagConstraints.WEST;
		g.weightx = 1;
		// Gives every row a top inset one larger than the default.
		g.insets.top++;
		g.gridx = 0;
		g.gridy = 0;
		lay.setConstraints(explLabel, g);
		pan.add(explLabel);
		g.gridy = 1;
		lay.setConstraints(iButtons[pTyp][0], g);
		pan.add(iButtons[pTyp][0]);
		g.gridy = 3;
		lay.setConstraints(iButtons[pTyp][1], g);
		pan.add(iButtons[pTyp][1]);
		g.anchor = GridBagConstraints.WEST;
		// Indents the URL fields under their buttons, then undoes it for later rows.
		g.insets.left += 15;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridy = 2;
		lay.setConstraints(filePanel, g);
		pan.add(filePanel);
		g.gridy = 4;
		lay.setConstraints(dirPanel, g);
		pan.add(dirPanel);
		g.insets.left -= 15;
		g.fill = GridBagConstraints.NONE;

		int nb = 0;
		if (pTyp == sXml)
		{
			// The extra 20 pixels apply only above the first check box.
			g.insets.top += 20;
			g.gridy = 5;
			lay.setConstraints(iMsgs, g);
			pan.add(iMsgs);
			nb++;
			g.insets.top -= 20;
			g.gridy = 6;
			lay.setConstraints(iParams, g);
			pan.add(iParams);
			nb++;
		}

		g.gridy = 5 + nb;
		g.weighty = 1;
		g.fill = GridBagConstraints.BOTH;
		pan.add(Box.createGlue(), g);

		return pan;
	}

	private JPanel createConfigPanel()
	{
		JPanel pan = CreatePan(sTxt);
		JPanel pan2 = CreatePan(sXml);
		BG_TTabbedPane tt = new BG_TTabbedPane();
		tt.addTab(Loc.translate("cfstxtntf.tab.txt"), null, pan);
		tt.addTab(Loc.translate("cfstxtntf.tab.xml"), null, pan2);

		JPanel multiTabPan = new JPanel(new BorderLayout());
		multiTabPan.setOpaque(false);
		multiTabPan.add("Center", tt);
		return multiTabPan;

	}

	private void Model2GUI_2(BG_TTree node)
	{
		String msgs = (String) node.GetDataOfChild(sMsgs, 47);
		// Any value other than the string "1", including a missing child, leaves the box
		// unchecked.
		boolean selected = ("1".equals(msgs));
		iMsgs.setSelected(selected);
		String params = (String) node.GetDataOfChild(sParams, 47);
		selected = ("1".equals(params));
		iParams.setSelected(selected);
	}

	private BG_TTree GUI2Model_2()
	{
		BG_TTree node = new BG_TTree(2);
		String msgs = iMsgs.isSelected() ? "1" : "0";
		// Stored as "1"/"0" string leaves, the form that Model2GUI_2 reads back.
		node.Add(sMsgs, new BG_TTree(msgs));
		String params = iParams.isSelected() ? "1" : "0";
		node.Add(sParams, new BG_TTree(params));
		return node;
	}

	/**
	 * Private methods.
	 */

	private void Model2GUI(short pTyp, BG_TTree pData)
	{
		BG_TURL file = null;
		BG_TURL location = null;
		// A plain File or Location entry is the active choice. The "_cand" entry is read only when
		// the plain one is missing.
		Object data = pData.GetDataOfChild(sFile, 47);

		if (data instanceof BG_TURL)
		{
			file = (BG_TURL) data;
		}
		data = pData.GetDataOfChild(sLocation, 47);

		if (data instanceof BG_TURL)
		{
			location = (BG_TURL) data;
		}

		BG_TURL fileCand = null;
		if (file == null)
		{
			data = pData.GetDataOfChild(sFile + sCand, 47);
			if (data instanceof BG_TURL)
			{
				fileCand = (BG_TURL) data;
			}
		}
		BG_TURL locationCand = null;
		if (location == null)
		{
			data = pData.GetDataOfChild(sLocation + sCand, 47);
			if (data instanceof BG_TURL)
			{
				locationCand = (BG_TURL) data;
			}
		}

		// Button A is selected and the file field enabled only when a plain File exists; otherwise
		// button C is selected and the directory field enabled, even without a location. Example:
		// a tree holding Location and File_cand gives i=1 and sel=false, so the file field shows
		// the candidate but is disabled, and the directory field shows the location.
		int i = 1;
		boolean sel = false;
		if (file != null)
		{
			sel = true;
			i = 0;
		}

		if (file == null && fileCand != null)
		{
			file = fileCand;
		}

		if (location == null && locationCand != null)
		{
			location = locationCand;
		}

		try
		{
			if (file != null)
			{
				// The file URL is split into parent and name; any exception leaves the field reset
				// instead.
				iUrls[pTyp][0].update(file.Parent(), file.FileName());
			}
			else
			{
				iUrls[pTyp][0].Reset();
			}
		}
		catch (Exception e)
		{
			iUrls[pTyp][0].Reset();
		}
		if (location != null)
		{
			// A directory is passed with an empty file name.
			iUrls[pTyp][1].update(location, "");
		}
		else
		{
			iUrls[pTyp][1].Reset();
		}
		iButtons[pTyp][i].setSelected(true);
		iUrls[pTyp][0].setEnabled(sel);
		iUrls[pTyp][1].setEnabled(!sel);
	}

	private BG_TTree GUI2Model(short pTyp)
	{
		// The selected field's URL goes under the plain key and the other under the "_cand" key. A
		// field whose GetBG_TURL throws is left out. Example: with button A and both fields valid,
		// the result holds File and Location_cand.
		BG_TTree node = new BG_TTree(2);

		BG_TTree subNode1 = null;
		BG_TTree subNode2 = null;
		try
		{
			BG_TURL fileUrl = iUrls[pTyp][0].GetBG_TURL();
			subNode1 = new BG_TTree(fileUrl);
		}
		catch (Exception e)
		{
		}
		try
		{
			BG_TURL dirUrl = iUrls[pTyp][1].GetBG_TURL();
			subNode2 = new BG_TTree(dirUrl);
		}
		catch (Exception e)
		{
		}
		if (iButtons[pTyp][0].isSelected())
		{
			if (subNode1 != null)
			{
				node.Add(sFile, subNode1);
			}
			if (subNode2 != null)
			{
				node.Add(sLocation + sCand, subNode2);
			}
		}
		else
		{
			if (subNode1 != null)
			{
				node.Add(sFile + sCand, subNode1);
			}
			if (subNode2 != null)
			{
				node.Add(sLocation, subNode2);
			}
		}
		return node;
	}

	private class UrlChangeListener implements BG_IBG_TURLChangeListener
	{
		private short iTyp;

		UrlChangeListener(short pTyp)
		{
			iTyp = pTyp;
		}

		/**
		 * Any URL edit in either tab marks the panel as changed.
		 */
		public void OutputSpecChanged(BG_TURL url, String spec)
		{
			FlagChanged();
		}

	}

	private class CheckBoxActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			FlagChanged();
		}

	}

	private class TypeActionListener implements ActionListener
	{
		private short iTyp;

		TypeActionListener(short pTyp)
		{
			iTyp = pTyp;
		}

		/**
		 * In the tab given by iTyp, command "A" enables the file field and any other command
		 * enables the directory field.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			FlagChanged();
			boolean isApa = ev.getActionCommand().equals("A");
			iUrls[iTyp][0].setEnabled(isApa);
			iUrls[iTyp][1].setEnabled(!isApa);
		}

	}

}
