/*
 * Edits the output targets for text and XML notifications, each on its own tab, plus two XML
 * include flags, and moves them between the config server and the GUI. RecallConfigPanel reads the
 * notification file tree and the JNotify properties into the widgets, and Consolidate writes them
 * back after confirmation. Each tab chooses either a file or a directory, and the value of the
 * mode not chosen is kept under a key with the _cand suffix, so it survives a mode switch. All
 * listeners set one shared changed flag, which decides whether Consolidate saves. The panel must
 * be built before a recall or save, since both use the widgets it creates.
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

public class CFS_TTextNotif extends CFS_TDefaultDummyPlugIn
{

  /**
   * Node whose Text and XML subtrees Consolidate replaces in one write.
   */
  private static final String CFS_NOTIFICATION_FILE_PATH = "/Resources/Notification/File";
  /**
   * Parent path of the two include flags; each flag is written at its own child path.
   */
  private static final String CFS_JNOTIFY_PROPERTIES_PATH = "/Servers/JNotify/Properties";
 
  private static final String sText      = "Text";
  private static final String sXML       = "XML";
  private static final String sFile      = "File";
  private static final String sLocation  = "Location";
  /**
   * Marks the key of the mode not chosen; e.g. with the file mode chosen the directory value is
   * stored as Location_cand.
   */
  private static final String sCand      = "_cand";
  private static final String sMsgs      = "ntf.xml.msgs";
  private static final String sParams    = "ntf.xml.params";

  /**
   * First index of iBtns and iUrls: 0 for the text tab, 1 for the XML tab.
   */
  private static final short sTxt = 0;
  private static final short sXml = 1;

  private JPanel iPanel;
  /**
   * Indexed [tab][mode]: mode 0 is the file radio with action command A, mode 1 the directory
   * radio with command C.
   */
  private JRadioButton iBtns[][];
  /**
   * Same indexing as iBtns: [tab][0] is the file field, [tab][1] the directory field.
   */
  private BG_TBG_TURL    iUrls[][];
  /**
   * Created only while the XML tab is built, so they are null until GetConfigPanel has run.
   */
  private JCheckBox iMsgs, iParams;
  /**
   * Set by every listener and cleared after a load or a successful save; Consolidate saves only
   * while it is set.
   */
  private boolean iChanged = false;

  /**
   * Loads the localization database before the constructor translates its caption; failures are
   * only printed.
   */
  static
  {
    try
    {
      Loc.addDatabase("cfstxtntf");
    }
    catch(Exception ignored)
    {
      ignored.printStackTrace();
    }
  }

  @Override
  public String GetLicense()
  {
    return "flnotif";
  }

  /**
   * Constructor.
   */

  public CFS_TTextNotif()
  {
    super(Loc.translate("cfstxtntf.cap.TXTConfig"));
    // Two tabs by two modes; CreatePan fills in the widgets themselves.
    iBtns = new JRadioButton[2][2];
    iUrls = new BG_TBG_TURL[2][2];

  }

  /**
   * Gets the configuration edit panel for GUI access.
   * @return The JPanel object for the edit panel.
   */

  @Override
  public javax.swing.JPanel GetConfigPanel()
  {
    if (iPanel == null)
      iPanel = CreateConfigPanel();

    return iPanel;
  }

  /**
   * Loads the notification settings from the config server into the panel.
   */
  @Override
  public void RecallConfigPanel(JPanel pPan)
  {
   
     
    
    // Any exception is printed, and widgets not reached by then keep their previous values.
    try
    {
      CFS_TProxy lProxy = Finder.getConfigServer();
      
      BG_TTree lTree = (BG_TTree)lProxy.Get(CFS_NOTIFICATION_FILE_PATH);
      BG_TTree lTxtTree = lTree.GetChild(sText);
      BG_TTree lXmlTree = lTree.GetChild(sXML);
      Model2GUI( sTxt, lTxtTree);
      Model2GUI( sXml, lXmlTree);
      // Uses iMsgs and iParams, so the XML tab must already exist.
      Model2GUI_2((BG_TTree)lProxy.Get(CFS_JNOTIFY_PROPERTIES_PATH));
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
    
    // Runs even after a failure, so the loaded values, and any change events raised while the
    // fields were filled, do not count as edits.
    ClearChanged();
  }

  /**
   * Performs model adaptation; i.e. transfers data from the plug-in GUI to the model.
   */
  public String Consolidate() throws Exception
  {
    String lErrMsg = null;
    // Saves only when something changed and the confirmation dialog does not return 1; otherwise
    // nothing is written and the flag is left as it is.
    if (IsChanged() && Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save"), new Object[0]) != 1)
      try
      {
        BG_TTree lTree   = new BG_TTree(2),
                    lTxtTree = GUI2Model(sTxt),
                    lXmlTree = GUI2Model(sXml);
        lTree.Add(sText, lTxtTree);
        lTree.Add(sXML,  lXmlTree);
        CFS_TProxy lProxy = Finder.getConfigServer();
        lProxy.SetAt(CFS_NOTIFICATION_FILE_PATH, lTree);
        
    	// save ntf.xml.msgs & ntf.xml.params in Config Server
    	BG_TTree lJNotifyPropertiesTree = GUI2Model_2();
    	// Each include flag goes to its own path, e.g. /Servers/JNotify/Properties/ntf.xml.msgs,
    	// rather than one tree being written to the Properties node.
    	String[] mapKeys = lJNotifyPropertiesTree.GetChildrenList();
    	for (int i = 0; i < mapKeys.length; i++)
        {
    		String key = mapKeys[i];
    	    Object value = lJNotifyPropertiesTree.GetDataOfChild(key, 47);
    		String path = CFS_JNOTIFY_PROPERTIES_PATH + "/" + key;
    		lProxy.SetAt(path, value);
        }
        // Reached only when every write succeeds; after an exception the flag stays set and the
        // panel still counts as changed.
        ClearChanged();
      }
      catch (Exception e)
      {
      	e.printStackTrace();
      }
        return lErrMsg;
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

  /**
   * Builds one tab for pDat and records its radios and fields in iBtns and iUrls; for the XML tab
   * it also creates the two include checkboxes. Rows: 0 explanation, 1 file radio, 2 file field, 3
   * directory radio, 4 directory field, then for XML the checkboxes at 5 and 6, with a glue row
   * last.
   */
  private JPanel CreatePan(short pDat)
  {
    GridBagLayout      lLay = new GridBagLayout();
    GridBagConstraints lGbc = new GridBagConstraints();
    
    final JPanel      lPan = new JPanel(lLay);
    lPan.setOpaque(false);

    lPan.setBorder(new EmptyBorder(10,10,0,10));

    JLabel lExp = new JLabel(Loc.translate("cfstxtntf.cap.expl"));
    // The group makes the two modes exclusive; AL1 then enables only the field of the chosen mode.
    ButtonGroup lBtnGrp = new ButtonGroup();

    iBtns[pDat][0] = new JRadioButton(Loc.translate("cfstxtntf.cap.app"));
    iBtns[pDat][0].setOpaque(false);
    iBtns[pDat][0].setActionCommand("A");
    iBtns[pDat][1] = new JRadioButton(Loc.translate("cfstxtntf.cap.cre"));
    iBtns[pDat][1].setOpaque(false);
    iBtns[pDat][1].setActionCommand("C");
    AL1       lAL1 = new AL1(pDat);
    OL1       lOL1 = new OL1(pDat);

    for (int i = 0; i < iBtns[pDat].length; i++)
    {
      iBtns[pDat][i].addActionListener(lAL1);
      lBtnGrp.add(iBtns[pDat][i]);
    }

    JLabel lFile = new JLabel(Loc.translate("cfstxtntf.cap.fil")),
    lDir  = new JLabel(Loc.translate("cfstxtntf.cap.dir"));

    iUrls[pDat][0] = new BG_TBG_TURL(false);
    iUrls[pDat][0].SetBrowseMode(0);
    // Edits in either field reach OL1, which only sets the changed flag.
    iUrls[pDat][0].AddOutputSpecChangeListener(lOL1);
    iUrls[pDat][1] = new BG_TBG_TURL(false);
    iUrls[pDat][1].SetBrowseMode(1);
    iUrls[pDat][1].AddOutputSpecChangeListener(lOL1);

    JPanel lPa1 = new JPanel(new BorderLayout(3, 0));
    lPa1.setOpaque(false);
    lPa1.add("West",   lFile);
    lPa1.add("Center", iUrls[pDat][0]);
    JPanel lPa2 = new JPanel(new BorderLayout(3, 0));
    lPa2.setOpaque(false);
    lPa2.add("West",   lDir);
    lPa2.add("Center", iUrls[pDat][1]);

    
    if (pDat == sXml)
    {
	    AL2 al2 = new AL2();
	    iMsgs = new JCheckBox(Loc.translate("cfstxtntf.cap.inclmsgs"));
	    iMsgs.setOpaque(false);

	    iParams = new JCheckBox(Loc.translate("cfstxtntf.cap.inclparams"));
	    iParams.setOpaque(false);

	    iMsgs.addActionListener(al2);
	    iParams.addActionListener(al2);
    }

    // One constraints object is reused for every row; GridBagLayout keeps a copy at each
    // setConstraints or add, so later changes to lGbc leave rows already placed untouched.
    lGbc.anchor = GridBagConstraints.WEST;
    lGbc.weightx = 1;
    lGbc.insets.top++;

    lGbc.gridx = 0;
    lGbc.gridy = 0;
    lLay.setConstraints(lExp, lGbc);
    lPan.add(lExp);

    lGbc.gridy = 1;
    lLay.setConstraints(iBtns[pDat][0], lGbc);
    lPan.add(iBtns[pDat][0]);

    lGbc.gridy = 3;
    lLay.setConstraints(iBtns[pDat][1], lGbc);
    lPan.add(iBtns[pDat][1]);
    // Indents the two field rows by 15 pixels under their radios and lets them stretch; both
    // settings are undone after row 4.
    lGbc.insets.left += 15;
    lGbc.fill = GridBagConstraints.HORIZONTAL;

    lGbc.gridy = 2;
    lLay.setConstraints(lPa1, lGbc);
    lPan.add(lPa1);
    lGbc.gridy = 4;
    lLay.setConstraints(lPa2, lGbc);
    lPan.add(lPa2);
    lGbc.insets.left -= 15;
    lGbc.fill = GridBagConstraints.NONE;

    int rows = 0;
    
    if (pDat == sXml)
    {    
	    // The extra 20 pixels separate the checkboxes from the directory row and apply only to the
	    // first checkbox.
	    lGbc.insets.top += 20;
	    lGbc.gridy = 5;
	    lLay.setConstraints(iMsgs, lGbc);
	    lPan.add(iMsgs);
	    rows++;
	    
	    lGbc.insets.top -= 20;
	    lGbc.gridy = 6;
	    lLay.setConstraints(iParams, lGbc);
	    lPan.add(iParams);
	    rows++;
    }
    // The glue takes all spare vertical space, keeping the rows at the top: row 5 on the text tab,
    // row 7 on the XML tab.
    lGbc.gridy = 5 + rows;
    lGbc.weighty = 1;
    lGbc.fill = GridBagConstraints.BOTH;
    lPan.add(Box.createGlue(), lGbc);
    return lPan;
  }

  private JPanel CreateConfigPanel()
  {
    // The text tab is built before the XML tab; only the XML call creates iMsgs and iParams.
    JPanel lPan1 = CreatePan(sTxt);
    JPanel lPan2 = CreatePan(sXml);
    BG_TTabbedPane lPes = new BG_TTabbedPane();
    lPes.addTab(Loc.translate("cfstxtntf.tab.txt"), null, lPan1);
    lPes.addTab(Loc.translate("cfstxtntf.tab.xml"), null, lPan2);
    JPanel lPa2 = new JPanel(new BorderLayout());
    lPa2.setOpaque(false);
    lPa2.add("Center", lPes);
    return lPa2;
  }

  private void Model2GUI_2(BG_TTree pTree)
  {
    String lHlp;

    lHlp = (String)pTree.GetDataOfChild(sMsgs, 47);
    // Only the string "1" selects a box; "0", any other value or a missing key (null) leaves it
    // clear.
    boolean lMsgs = "1".equals(lHlp);
    iMsgs.setSelected(lMsgs);

    lHlp = (String)pTree.GetDataOfChild(sParams, 47);
    boolean lParams = "1".equals(lHlp);
    iParams.setSelected(lParams);
  }
  
  /**
   * @return a tree which stores the relevant notification properties as Key/Value pairs
   */
  private BG_TTree GUI2Model_2()
  {
    BG_TTree lProps = new BG_TTree(2);
    // Stores each box as "1" or "0", the form Model2GUI_2 reads back.
    String lValue = iMsgs.isSelected() ? "1" : "0"; 
    lProps.Add(sMsgs, new BG_TTree(lValue));
    lValue = iParams.isSelected() ? "1" : "0"; 
    lProps.Add(sParams, new BG_TTree(lValue));
    return lProps;
  }

  /**
   * Fills one tab from its tree. A plain key marks the chosen mode, and a _cand key is read only
   * when its plain key is missing. Example: File=X and Location_cand=Y select the file radio, show
   * X and Y, and enable only the file field; Location=Z with File_cand=W selects the directory
   * radio and still shows W.
   */
  private void Model2GUI(short pDat, BG_TTree pTree)
  {
    BG_TURL lApsFil = null,
        lApsUrl = null;
    Object lObj;
    // Values that are not BG_TURL are ignored, as if the key were missing.
    if (null != (lObj = pTree.GetDataOfChild(sFile, 47)))
    {
      if (lObj instanceof BG_TURL)
        lApsFil = (BG_TURL)lObj;
    }
    if (null != (lObj = pTree.GetDataOfChild(sLocation, 47)))
    {
      if (lObj instanceof BG_TURL)
        lApsUrl = (BG_TURL)lObj;
    }

    BG_TURL lFilCand = null;
    BG_TURL lUrlCand = null;
    if (lApsFil == null && null != (lObj = pTree.GetDataOfChild(sFile + sCand,
        47)))
    {
      if (lObj instanceof BG_TURL)
        lFilCand = (BG_TURL)lObj;
    }
    if (lApsUrl == null && null != (lObj = pTree.GetDataOfChild(sLocation + sCand,
        47)))
    {
      if (lObj instanceof BG_TURL)
        lUrlCand = (BG_TURL)lObj;
    }

    // Defaults to the directory mode; only an applied File value switches to the file mode.
    int      lAct = 1;
    boolean lMod = false;

    if (lApsFil != null)
    {
      lAct = 0;
      lMod = true;
    }
    if (lApsFil == null && lFilCand != null)
    {
      lApsFil = lFilCand;
    }
    if (lApsUrl == null && lUrlCand != null)
    {
      lApsUrl = lUrlCand;
    }
    try
    {
      // If splitting the file value into parent and name throws, the field is reset instead of the
      // load being cut short.
      if (lApsFil != null)
        iUrls[pDat][0].update(lApsFil.Parent(),
        lApsFil.FileName());
      else
        iUrls[pDat][0].Reset();
    }
    catch (Throwable t)
    {
      iUrls[pDat][0].Reset();
    }
    if (lApsUrl != null)
      iUrls[pDat][1].update(lApsUrl, "");
    else
      iUrls[pDat][1].Reset();
    // Sets the radio and field states directly, since setSelected fires no ActionEvent and AL1
    // does not run.
    iBtns[pDat][lAct].setSelected(true);
    iUrls[pDat][0].setEnabled(lMod);
    iUrls[pDat][1].setEnabled(!lMod);
  }

  /**
   * Inverse of Model2GUI: the field of the chosen mode goes under its plain key, the other under
   * its _cand key. A field whose value cannot be read is left out, so with the file radio chosen
   * and an unreadable directory field the tree holds only File.
   */
  private BG_TTree GUI2Model(short pDat)
  {
    BG_TTree    lTree    = new BG_TTree(2);
    BG_TTree    lFilTree = null,
                   lUrlTree = null;
    BG_TURL lUrl;
    try
    {
      lUrl = iUrls[pDat][0].GetBG_TURL();
      lFilTree = new BG_TTree(lUrl);
    }
    catch (Throwable t)
    {
    }

    try
    {
      lUrl = iUrls[pDat][1].GetBG_TURL();
      lUrlTree = new BG_TTree(lUrl);
    }
    catch (Throwable t)
    {
    }

    if (iBtns[pDat][0].isSelected()) // Applied
    {
      if (lFilTree != null)
        lTree.Add(sFile, lFilTree);
      if (lUrlTree != null)
        lTree.Add(sLocation + sCand, lUrlTree);
    }
    else                        // Candidate
    {
      if (lFilTree != null)
        lTree.Add(sFile + sCand, lFilTree);
      if (lUrlTree != null)
        lTree.Add(sLocation, lUrlTree);
    }

    return lTree;
  }

  private class AL1 implements ActionListener
  {
    AL1(short pTyp)
    {
      iTyp = pTyp;
    }
    public void actionPerformed(ActionEvent e)
    {
      FlagChanged();
      // Command A comes from the file radio and enables the file field while disabling the
      // directory field; C does the reverse.
      boolean lRB1 = e.getActionCommand().equals("A");
      iUrls[iTyp][0].setEnabled(lRB1);
      iUrls[iTyp][1].setEnabled(!lRB1);
    }
    private short iTyp;
  }

  private class AL2 implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // Any click on an include checkbox counts as a change.
      FlagChanged();
    }
  }
  
  private class OL1 implements BG_IBG_TURLChangeListener
  {
    OL1(short pTyp)
    {
      iTyp = pTyp;
    }
    @Override
    public void OutputSpecChanged(BG_TURL pMsgURL, String pFile)
    {
      // Any edit to either field counts as a change; the reported URL and file name are not used.
      FlagChanged();
    }

    private short iTyp;
  }
}
