/*
 * Builds the options panel for a CMYK-to-CMYK conversion and binds Swing controls to option keys
 * of a CMYKConvert_TOptionsModel. At construction it asks the CMS proxy for CMYK destination
 * profiles, ICC and BG CMS rendering intents and process links. It keeps each of these as a value
 * list plus a display array of the same order, then creates the controls and lays them out. A
 * model listener and update() keep the controls consistent with each other. The UseLinkProfile
 * checkbox switches between picking a process link and picking source and destination profiles,
 * the destination profile decides which intent list is offered, and the chosen link's black
 * mapping mode limits the black conversion choices. launch() then writes the final profile and
 * link options into the model.
 */
package com.ralletor.bg.pack.lwbrix_addons.hifi.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CMYKConvert_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
  /**
   * Reacts to model option changes by name and ignores other names. Any exception, such as a
   * failed CMS call or a value of the wrong type, is printed and swallowed so the panel stays
   * usable.
   */
  public class ModelListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent event)
    {
      try {
        String propertyName = event.getPropertyName();
        if (propertyName == "DestinationProfile")
        {
          String destProfile = (String)event.getNewValue();
          // IsICCProcess returns a BG_TUInt32, and a result of 1 is treated as ICC, which selects
          // the ICC intent list.
          boolean newIsIccProfile = iCMS.IsICCProcess(destProfile).intValue() == 1;
          // Choices are replaced only when the profile kind flips, so picking another profile of
          // the same kind leaves the intent list and its selection alone.
          if (newIsIccProfile != iIsICCProfile)
          {
            if (newIsIccProfile)
              iCob_renderIntent.SetChoices(ivICCRenderingIntents, sICCRenderingIntents);
            else
              iCob_renderIntent.SetChoices(ivBGCMSRenderingIntents, sBGCMSRenderingIntents);
            // Cached so later events and UpdateUseProcLinks compare against, and offer the list
            // for, the current destination.
            iIsICCProfile = newIsIccProfile;
          }
        }
        else if (propertyName == "UseLinkProfile")
        {
          // A null value would fail unboxing in the call below and end in the catch.
          Boolean newValue = (Boolean)event.getNewValue();
          UpdateUseProcLinks(newValue);
        }
        else if (propertyName == "ProcessLink")
        {
          // Reapplies the selected link's black mapping mode to the black panel.
          ProcLinkChanged();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Three radio buttons for the ConvertObjects option, with values 1 to 3. They share no
   * ButtonGroup; update() makes the selection mirror the model, so exactly one is on when the
   * stored value is 1, 2 or 3, and none otherwise.
   */
  private class TConvertObjectsPanel extends JPanel {
    private CMYKConvert_TOptionsModel iModel;
    private JRadioButton iConvert3;
    private JRadioButton iConvert2;
    private JRadioButton iConvert1;

    public TConvertObjectsPanel(CMYKConvert_TOptionsModel model)
      throws Exception
    {
      super(new BorderLayout());

      iModel = model;

      iConvert1 = new JRadioButton(
        Loc.translate("CMYKConvert.panel.caption.ConvertLineworkOnly"));
      iConvert2 = new JRadioButton(
        Loc.translate("CMYKConvert.panel.caption.ConvertImagesOnly"));
      iConvert3 = new JRadioButton(
        Loc.translate("CMYKConvert.panel.caption.ConvertImagesAndLinework"));

      // One listener serves all three buttons and tells them apart by the event source.
      RBListener listener = new RBListener();
      iConvert3.addActionListener(listener);
      iConvert2.addActionListener(listener);
      iConvert1.addActionListener(listener);

      GridBagLayout gridbag = new GridBagLayout();
      JPanel panel = new JPanel(gridbag);
      add(panel);
      panel.setBorder(BorderFactory.createTitledBorder(
        Loc.translate("CMYKConvert.panel.caption.ConvertObjectsTitle")));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      // Each button sits at the left of its row at its natural size.
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets.right = 50;
      constraints.fill = GridBagConstraints.NONE;

      // Rows run 3, 2, 1 from the top, so the combined images-and-linework choice is listed first.
      constraints.gridx = 0; constraints.gridy = 0;
      gridbag.setConstraints(iConvert3, constraints);
      panel.add(iConvert3);

      constraints.gridy = 1;
      gridbag.setConstraints(iConvert2, constraints);
      panel.add(iConvert2);

      constraints.gridy = 2;
      gridbag.setConstraints(iConvert1, constraints);
      panel.add(iConvert1);
    }

    public void update()
    {
      // The option must hold a BG_TUInt32; any other type throws ClassCastException here.
      int conv = ((BG_TUInt32)iModel.getOption("ConvertObjects")).intValue();
      iConvert1.setSelected(conv == 1);
      iConvert2.setSelected(conv == 2);
      iConvert3.setSelected(conv == 3);
    }

    private class RBListener
      implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        JRadioButton button = (JRadioButton)event.getSource();
        int but = 0;
        if (button == iConvert1)
          but = 1;
        else if (button == iConvert2)
          but = 2;
        else if (button == iConvert3) {
          but = 3;
        }
        // Clicking a button that is already on turns it off in Swing; writing the value and
        // calling update() switches it back on.
        iModel.setOption("ConvertObjects", new BG_TUInt32(but));
        update();
      }
    }
  }

  /**
   * Same pattern as the objects panel, but for the ConvertBlack option, with buttons ordered 1, 2,
   * 3 from the top. It adds setProcLinkMode to restrict the choices by a process link's black
   * mapping mode.
   */
  private class TConvertBlackPanel extends JPanel 
  {
    public TConvertBlackPanel(CMYKConvert_TOptionsModel model)
      throws Exception
    {
      super(new BorderLayout());

      iModel = model;

      iConvert1 = new JRadioButton(
        Loc.translate("CMYKConvert.panel.caption.MapBlackOnBlack"));
      iConvert2 = new JRadioButton(
        Loc.translate("CMYKConvert.panel.caption.KeepGrayValues"));
      iConvert3 = new JRadioButton(
        Loc.translate("CMYKConvert.panel.caption.ConvertBlack"));

      RBListener listener = new RBListener();
      iConvert3.addActionListener(listener);
      iConvert2.addActionListener(listener);
      iConvert1.addActionListener(listener);

      GridBagLayout gridbag = new GridBagLayout();
      JPanel panel = new JPanel(gridbag);
      add(panel);
      panel.setBorder(BorderFactory.createTitledBorder(
        Loc.translate("CMYKConvert.panel.caption.ConvertBlackTitle")));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets.right = 50;
      constraints.fill = GridBagConstraints.NONE;

      constraints.gridx = 0; constraints.gridy = 0;
      gridbag.setConstraints(iConvert1, constraints);
      panel.add(iConvert1);

      constraints.gridy = 1;
      gridbag.setConstraints(iConvert2, constraints);
      panel.add(iConvert2);

      constraints.gridy = 2;
      gridbag.setConstraints(iConvert3, constraints);
      panel.add(iConvert3);
    }

    /**
     * Called with "" when profiles are used directly, and with the third slot of an iProcLinkDB
     * record when a link is chosen; those mode strings are the literals GetCMSData passes to
     * FindProcLinks. Any other mode leaves the buttons and the option untouched.
     */
    public void setProcLinkMode(String proclinkMode)
    {
      // Empty mode means no link constraint, so all three choices are open again.
      if (proclinkMode == "")
      {
        iConvert1.setEnabled(true);
        iConvert2.setEnabled(true);
        iConvert3.setEnabled(true);
        update();
      }
      else if (proclinkMode == "TCMS_DO_KMAP")
      {
    	// A link that maps black forces value 1 and locks all three buttons.
    	iModel.setOption("ConvertBlack", new BG_TUInt32(1));
        iConvert1.setEnabled(false);
        iConvert2.setEnabled(false);
        iConvert3.setEnabled(false);
        update();
      }
      else if ((proclinkMode == "TCMS_DONT_KMAP")||(proclinkMode == "TCMS_DONTCARE"))
      {
        // Value 1 is not allowed with these links, so a selected 1 becomes 2. Example:
        // ConvertBlack 1 with a TCMS_DONTCARE link ends as 2, with button 1 disabled.
        if (iConvert1.isSelected())
          iModel.setOption("ConvertBlack", new BG_TUInt32(2));
        iConvert1.setEnabled(false);
        iConvert2.setEnabled(true);
        iConvert3.setEnabled(true);
        update();
      }
    }

    public void update()
    {
      int conv = ((BG_TUInt32)iModel.getOption("ConvertBlack")).intValue();
      iConvert1.setSelected(conv == 1);
      iConvert2.setSelected(conv == 2);
      iConvert3.setSelected(conv == 3);
    }
    private CMYKConvert_TOptionsModel iModel;
    private JRadioButton iConvert3;
    private JRadioButton iConvert2;
    private JRadioButton iConvert1;
    private class RBListener
      implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        JRadioButton button = (JRadioButton)event.getSource();
        int but = 0;
        if (button == iConvert1)
          but = 1;
        else if (button == iConvert2)
          but = 2;
        else if (button == iConvert3)
          but = 3;
        // Same mapping as the objects listener, written to ConvertBlack.
        iModel.setOption("ConvertBlack", new BG_TUInt32(but));
        update();
      }
    }
  }


  private CMYKConvert_TOptionsModel iModel;
  private TConvertObjectsPanel iConvertObjectsPanel;
  private TConvertBlackPanel iConvertBlackPanel;
  private TGC_TCheckBox iChB_keepRegistrationColor;
  private TGC_TCheckBox iChB_flattenDocument;
  private TGC_TComboBox iCob_sourceProfile;
  private TGC_TComboBox iCob_destinationProfile;
  private TGC_TCheckBox iChB_useLinkProfile;
  private TGC_TCheckBox iChB_useSourceProfileFromFile;
  private TGC_TComboBox iCob_processLink;
  private TGC_TComboBox iCob_renderIntent;
  private JLabel lSourceProfile;
  private JLabel lDestinationProfile;
  private JLabel lProcessLink;
  private JLabel lRenderIntent;
  /**
   * Option values for both profile combos, sorted case-insensitively; sCMYKProfiles holds the
   * display text at the same index.
   */
  private SortVector ivCMYKProfiles;
  private String[] sCMYKProfiles;
  /**
   * Link names for the process-link combo; sProcessLinks holds their labels with a kind suffix,
   * and both follow iProcLinkDB's order.
   */
  private SortVector ivProcessLinks;
  private String[] sProcessLinks;
  /**
   * Whether the current destination profile is ICC, which decides the rendering-intent list.
   */
  private boolean iIsICCProfile;
  /**
   * Intent values and names from the CMS, paired by index, one pair for each engine kind.
   */
  private Vector ivICCRenderingIntents;
  private String[] sICCRenderingIntents;
  private Vector ivBGCMSRenderingIntents;
  private String[] sBGCMSRenderingIntents;
  private CMS_TProxy iCMS;
  // each entry: link name, link mode, black mapping mode
  private SortVector iProcLinkDB;

  public CMYKConvert_TOptionsPanel()
    throws Exception
  {
    // Order matters: the string database is loaded before any translate call, and GetCMSData runs
    // before the widgets because the combo constructors take its lists.
    super(new CMYKConvert_TOptionsModel());
    Loc.addDatabase("cmykconvert");

    iModel = ((CMYKConvert_TOptionsModel)getModel());
    ModelListener modelListener = new ModelListener();
    iModel.addPropertyChangeListener(modelListener);

    GetCMSData();

    // create all componenents
    iChB_useLinkProfile = new TGC_TCheckBox(iModel,
      Loc.translate("CMYKConvert.panel.caption.UseLinkProfile") + ":",
      "UseLinkProfile", false);
    // Starts with the link list, which UpdateUseProcLinks later keeps or empties depending on
    // UseLinkProfile.
    iCob_processLink = new TGC_TComboBox(iModel, "ProcessLink", ivProcessLinks,
        sProcessLinks);

    lSourceProfile = new JLabel(
      Loc.translate("CMYKConvert.panel.caption.SourceProfile") + ":");
    iCob_sourceProfile = new TGC_TComboBox(iModel, "SourceProfile", ivCMYKProfiles,
        sCMYKProfiles);
    lDestinationProfile = new JLabel(
      Loc.translate("CMYKConvert.panel.caption.DestinationProfile") + ":");
    iCob_destinationProfile = new TGC_TComboBox(iModel, "DestinationProfile",
        ivCMYKProfiles, sCMYKProfiles);

    // Starts as non-ICC, so the intent combo first gets the BG CMS list; update() later sets the
    // real kind.
    iIsICCProfile = false;
    lRenderIntent = new JLabel(
      Loc.translate("CMYKConvert.panel.caption.RenderIntent") + ":");
    iCob_renderIntent = new TGC_TComboBox(iModel, "RenderIntent",
      ivBGCMSRenderingIntents, sBGCMSRenderingIntents);
    iChB_useSourceProfileFromFile = new TGC_TCheckBox(iModel,
      Loc.translate("CMYKConvert.panel.caption.UseSourceProfileFromFile"),
      "UseSourceProfileFromFile", false);

    iConvertObjectsPanel = new TConvertObjectsPanel(iModel);
    iConvertBlackPanel = new TConvertBlackPanel(iModel);
    iChB_keepRegistrationColor = new TGC_TCheckBox(iModel,
      Loc.translate("CMYKConvert.panel.caption.KeepRegistrationColor"),
      "KeepRegistrationColor", false);

    iChB_flattenDocument = new TGC_TCheckBox(iModel,
      Loc.translate("CMYKConvert.panel.caption.FlattenDocument"),
      "Flatten", false);

    DoTheLayout();
    // The empty border adds 10 pixels of padding on each side.
    setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new EmptyBorder(10, 10, 10, 10)));
  }

  /**
   * Queries the CMS for process links of one kind and appends each as a three-element record to
   * iProcLinkDB, which must already exist. The not_used argument goes both into the query and into
   * the record's third slot. With removeDups, a name already in the database is skipped, so the
   * earlier record keeps its mode; otherwise duplicates are appended. A failed query prints the
   * error.
   */
  private void FindProcLinks(String mode, String not_used, boolean removeDups)
  {
    try
    {
      String sourceProfile = "";
      String destProfile = "";
      String keepBlacks = "";
      BG_TUInt32 cms_ND = new BG_TUInt32(1L);
      Vector procLinks = iCMS.GetListOfProcessLinks(mode, sourceProfile, destProfile, 
                                 not_used, keepBlacks, cms_ND, "");       
      for (int j = 0; j < procLinks.size(); j++) 
      {
        String link = (String)procLinks.elementAt(j);
        boolean bNewLink = true;
        // Linear scan over all records, stopping at the first name match.
        if (removeDups)
        {
          // skip links already collected
          for (int i = 0; ((bNewLink) && (i < iProcLinkDB.size())); i++)
          	if (link.equals((String)((Vector)iProcLinkDB.elementAt(i)).elementAt(0)))
          	  bNewLink = false;
        }
        if (bNewLink)
        {
          Vector v = new Vector(3);
          v.addElement(procLinks.elementAt(j));
          v.addElement(mode);
          v.addElement(not_used);
          iProcLinkDB.addElement(v);
        }          	
      }      
    }
    catch (Exception ex)
    {
      ex.printStackTrace(); 
    }
  }
  
  
  
  
  /**
   * Fills every list the combos use. On failure the profile and intent lists are reset to empty,
   * so the widgets built afterwards get non-null arrays.
   */
  private void GetCMSData()
  {
    try
    {
      iCMS = new CMS_TProxy(Finder.getHost());
      String srcProfName = null;
      // Asks for four-channel destination profiles whose channels are cyan, magenta, yellow and
      // black, all of process type.
      Vector destinationProfileCS = new Vector(4);
      destinationProfileCS.addElement("cyan");
      destinationProfileCS.addElement("magenta");
      destinationProfileCS.addElement("yellow");
      destinationProfileCS.addElement("black");
      Vector destinationProfileCSModel = new Vector(4);
      destinationProfileCSModel.addElement("process");
      destinationProfileCSModel.addElement("process");
      destinationProfileCSModel.addElement("process");
      destinationProfileCSModel.addElement("process");
      Vector profileNames = iCMS.GetListOfDestinationProfiles("",
        new BG_TUInt32(4), new BG_TUInt32(1), new BG_TUInt32(1), destinationProfileCS, 
        destinationProfileCSModel, new BG_TUInt32(1), "TCMS_ALL_PROFILES", "", "");        
      
      ivCMYKProfiles = new SortVector(new StringCompareCaseInsensitive());
      ivCMYKProfiles.addAll(profileNames);
      // The array is sized before sorting but filled after it, so the display text matches the
      // sorted values index by index.
      sCMYKProfiles = new String[ivCMYKProfiles.size()];
      ivCMYKProfiles.Sort();
      for (int i = 0; i < ivCMYKProfiles.size(); i++)
        sCMYKProfiles[i] = ((String)ivCMYKProfiles.elementAt(i));

      // Set first, so a failure in the later queries leaves an empty label array rather than null.
      sProcessLinks = new String[0];

      ivICCRenderingIntents = iCMS.GetICCMatches();
      Vector renderingNames = iCMS.GetICCMatchNames();
      sICCRenderingIntents = new String[renderingNames.size()];
      for (int i = 0; i < renderingNames.size(); i++)
        sICCRenderingIntents[i] = ((String)renderingNames.elementAt(i));

      ivBGCMSRenderingIntents = iCMS.GetBGCMSMatches();
      renderingNames = iCMS.GetBGCMSMatchNames();
      sBGCMSRenderingIntents = new String[renderingNames.size()];
      for (int i = 0; i < renderingNames.size(); i++)
        sBGCMSRenderingIntents[i] = ((String)renderingNames.elementAt(i));
        
      // Records sort by link name, case-insensitively, through TCMYKCOnvertCompare.
      iProcLinkDB = new SortVector(new TCMYKCOnvertCompare());
        
     String sep2sep = "sep2sep";
     // Order is significant. sep2sep links tagged DONT_KMAP and DO_KMAP are collected first, then
     // the DONTCARE query drops names already found, so a link keeps its specific black mode. gcr
     // and ucr links are added without that check.
     FindProcLinks(sep2sep, "TCMS_DONT_KMAP", false);
     FindProcLinks(sep2sep, "TCMS_DO_KMAP",  false);
     FindProcLinks(sep2sep, "TCMS_DONTCARE", true);
     String gcr = "gcr";
     FindProcLinks(gcr, "TCMS_DONTCARE", false);
     String ucr = "ucr";
     FindProcLinks(ucr, "TCMS_DONTCARE", false);
     
     iProcLinkDB.Sort();
     ivProcessLinks = new SortVector(new StringCompareCaseInsensitive());
     sProcessLinks = new String[iProcLinkDB.size()];
     

     // i and j advance together, so label, name and record share an index, which ProcLinkChanged
     // and launch rely on. Example: records b (sep2sep) and A (gcr) sort to A, b, and A gets the
     // non-sep2sep suffix while b gets the sep2sep one.
     for (int i = 0, j= 0; j < iProcLinkDB.size(); j++)
     {
       Vector procInfo = (Vector)iProcLinkDB.elementAt(j);
       ivProcessLinks.addElement((procInfo.elementAt(0)).toString());
       String processName = (String)procInfo.elementAt(0);
       // Identity comparison holds here because the record stores this very sep2sep string object.
       if (procInfo.elementAt(1) == sep2sep)
         processName += " (InkSwitch)";
       else
         processName += " (BlackSmith)"; 	
       sProcessLinks[i++] = processName;
     }
     ivProcessLinks.Sort();
    }
    catch (Exception ex)
    {
     ex.printStackTrace(); 
     ivCMYKProfiles = new SortVector(new StringCompareCaseInsensitive());
     sCMYKProfiles = new String[0];
     ivICCRenderingIntents = new Vector();
     sICCRenderingIntents = new String[0];
     ivBGCMSRenderingIntents = new Vector();
     sBGCMSRenderingIntents = new String[0];
    }
  }

  /**
   * Places a component at a row and column, spanning nbcolumns, using the shared constraints.
   * GridBagLayout copies the constraints when registering them, so callers can keep mutating one
   * object. Registration happens before add(), which passes no constraints and so keeps the
   * registered ones.
   */
  private void AddComponent(JPanel panel, GridBagLayout gridbag, GridBagConstraints constraints,
    Component component, int row, int column, int nbcolumns)
  {
    constraints.gridx = column;
    constraints.gridy = row;
    constraints.gridwidth = nbcolumns;
    gridbag.addLayoutComponent(component, constraints);
    panel.add(component);
  }

  /**
   * Builds three stacked groups with a filler below: the colour-management grid, the two
   * conversion radio panels side by side, and the two option checkboxes.
   */
  private void DoTheLayout()
  {
    JPanel gcm = new JPanel();
    gcm.setBorder(BorderFactory.createTitledBorder(
      Loc.translate("CMYKConvert.panel.caption.ColorManagement")));
    
    // create the profiles panel
    JPanel sources = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    sources.setLayout(gridbag);
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.anchor = GridBagConstraints.WEST;
    constraints.weighty = 1.0D;
    constraints.weightx = 1.0D;
    constraints.insets = new Insets(2, 0, 2, 0);
    // Combos stretch to the column width.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // Column 0 holds captions and checkboxes and column 1 the combos; the separator at row 1 and
    // the source-from-file checkbox at row 5 span both columns.
    AddComponent(sources, gridbag, constraints, iChB_useLinkProfile, 0, 0, 1);
    AddComponent(sources, gridbag, constraints, new JSeparator(), 1, 0, 2);    
    AddComponent(sources, gridbag, constraints, lSourceProfile, 2, 0, 1);
    AddComponent(sources, gridbag, constraints, lDestinationProfile, 3, 0, 1);
    AddComponent(sources, gridbag, constraints, lRenderIntent, 4, 0, 1);
    AddComponent(sources, gridbag, constraints, iChB_useSourceProfileFromFile, 5, 0, 2);

    
    AddComponent(sources, gridbag, constraints, iCob_processLink, 0, 1, 1);
    AddComponent(sources, gridbag, constraints, iCob_sourceProfile, 2, 1, 1);
    AddComponent(sources, gridbag, constraints, iCob_destinationProfile, 3, 1, 1);
    AddComponent(sources, gridbag, constraints, iCob_renderIntent, 4, 1, 1);

    // add the source panel to the gcm panel
    gridbag = new GridBagLayout();
    gcm.setLayout(gridbag);
    // The same constraints object is reused, so anchor WEST, weights of 1 and the 2-pixel vertical
    // insets carry over from the grid above.
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    // RELATIVE stacks each added component below the previous one in column 0.
    constraints.gridy = GridBagConstraints.RELATIVE;
    gridbag.addLayoutComponent(sources, constraints);
    gcm.add(sources);

    JPanel conversion = new JPanel();
    // One row of two columns, with 10 pixels between them.
    conversion.setLayout(new GridLayout(1, 2, 10, 0));
    conversion.add(iConvertObjectsPanel);
    conversion.add(iConvertBlackPanel);

    JPanel options = new JPanel();
    options.setLayout(new GridLayout(2, 1));
    options.add(iChB_keepRegistrationColor);
    options.add(iChB_flattenDocument);

    /* main panel */
    gridbag = new GridBagLayout();
    setLayout(gridbag);
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx = 0;
    constraints.gridy = GridBagConstraints.RELATIVE;
    gridbag.addLayoutComponent(gcm, constraints);
    add(gcm);
    gridbag.addLayoutComponent(conversion, constraints);
    add(conversion);
    gridbag.addLayoutComponent(options, constraints);
    add(options);

    JLabel filler = new JLabel();
    // With weights 1, 1, 1 and 99, the filler takes 99/102 of any extra height, which keeps the
    // groups near the top.
    constraints.weighty = 99.0D;
    gridbag.addLayoutComponent(filler, constraints);
    add(filler);
  }

    /**
     * Refreshes the panel from the model. It recomputes the ICC flag, turns a stored link record
     * back into its name, reapplies the link-mode state and then refreshes each control.
     */
    public void update()
    {
    	try {
    	  Object destProf = iModel.getOption("DestinationProfile");
    	  // Only a String destination is checked; otherwise the cached flag stays as it was.
    	  if (destProf instanceof String) {
    	    String destProfile = (String)destProf;
            iIsICCProfile = iCMS.IsICCProcess(destProfile).intValue() == 1;
          }
          Object procLink = iModel.getOption("ProcessLink");
          // launch() stores the whole link record; its first element, the name, is written back so
          // the link combo can match it.
          if (!(procLink instanceof String)) {
	         Vector v = (Vector) iModel.getOption("ProcessLink"); 
     			  iModel.setOption("ProcessLink", v.elementAt(0));
          }
          // Runs before the control updates so the combos already hold the right choice lists; the
          // option must be a Boolean.
          UpdateUseProcLinks (((Boolean)iModel.getOption("UseLinkProfile")).booleanValue());
          iChB_useLinkProfile.update();
          iCob_processLink.update();
          iCob_sourceProfile.update();
          iCob_destinationProfile.update();
          iCob_processLink.update();
          iCob_renderIntent.update();
          iChB_useSourceProfileFromFile.update();
          iConvertObjectsPanel.update();
          iConvertBlackPanel.update();
          iChB_keepRegistrationColor.update();
          iChB_flattenDocument.update();
        }
       catch (Exception e) {
         e.printStackTrace();
        }       
  }
  
  /**
   * With links on, only the link combo is active, the profile and intent combos are emptied, and
   * ProcLinkChanged applies the selected link's black mode. With links off, the link combo is
   * emptied, the profile lists come back, the intent list follows iIsICCProfile, and the black
   * panel is reopened with an empty mode.
   */
  public void UpdateUseProcLinks(boolean newValue)
  {
    try
    {
      if (newValue)
      { // Uncontrol the two profile
        iCob_processLink.setEnabled(true);
        iCob_processLink.SetChoices(ivProcessLinks, sProcessLinks);
        iCob_sourceProfile.SetChoices(new Vector(0), new String[0]);
        iCob_sourceProfile.setEnabled(false);
        iCob_destinationProfile.SetChoices(new Vector(0), new String[0]);
        iCob_destinationProfile.setEnabled(false);
        iCob_renderIntent.SetChoices(new Vector(0), new String[0]);
        iCob_renderIntent.setEnabled(false);
        iChB_useSourceProfileFromFile.setEnabled(false);
        // Runs after the link choices are set, so the selected index refers to the current list.
        ProcLinkChanged();
        iCob_sourceProfile.update();
        iCob_destinationProfile.update();
        iCob_renderIntent.update();
        iChB_useSourceProfileFromFile.update();
      }
      else
      { // Control the two profile
        iCob_processLink.SetChoices(new Vector(0), new String[0]);
        iCob_processLink.setEnabled(false);
        iCob_sourceProfile.SetChoices(ivCMYKProfiles, sCMYKProfiles);
        iCob_sourceProfile.setEnabled(true);
        iCob_destinationProfile.SetChoices(ivCMYKProfiles, sCMYKProfiles);
        iCob_destinationProfile.setEnabled(true);
        if (iIsICCProfile)
          iCob_renderIntent.SetChoices(ivICCRenderingIntents, sICCRenderingIntents);
        else
          iCob_renderIntent.SetChoices(ivBGCMSRenderingIntents, sBGCMSRenderingIntents);
        iChB_useSourceProfileFromFile.setEnabled(true);
        iCob_renderIntent.setEnabled(true);
        // Empty mode re-enables any black choices a link had locked.
        iConvertBlackPanel.setProcLinkMode("");
      }
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The combo index is used directly as an iProcLinkDB index, which relies on the labels being
   * built in record order. With no selection the index is -1, elementAt throws, and the exception
   * is printed, leaving the black panel as it was.
   */
  public void ProcLinkChanged()
  {
    try {
      iCob_processLink.getSelectedItem();
      int iSelIndex = iCob_processLink.getSelectedIndex();
      String procLinkMode = (String)((Vector)iProcLinkDB.elementAt(iSelIndex)).elementAt(2);
      iConvertBlackPanel.setProcLinkMode(procLinkMode);
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  public void launch() {
      // The option must be a Boolean; it is unboxed here.
      boolean bLinkProfile = ((Boolean)iModel.getOption("UseLinkProfile"));
      if (bLinkProfile)
      {
        // In link mode both profiles are cleared and ProcessLink receives the full record (name,
        // kind, black mode); update() later reduces it back to the name.
        iModel.setOption("DestinationProfile", "");
        iModel.setOption("SourceProfile", "");
        int iSelIndex = iCob_processLink.getSelectedIndex();
        // With nothing selected, ProcessLink keeps its previous value.
        if (iSelIndex >= 0)
        {
          Vector procInfo = (Vector)iProcLinkDB.elementAt(iSelIndex);
          iModel.setOption("ProcessLink", procInfo);
        }
      }
  }
  
   /**
    * Orders iProcLinkDB records by the case-insensitive text of their first element, the link
    * name. Other elements are ignored, so records with equal names compare as equal.
    */
   private class TCMYKCOnvertCompare
        extends StringCompareCaseInsensitive
    {
        public TCMYKCOnvertCompare()
        {}
        
        public boolean lessThan(java.lang.Object aLeft, java.lang.Object aRight)
        {
            return super.lessThan( ((Vector)aLeft).elementAt( 0).toString(),
                           ((Vector)aRight).elementAt( 0).toString());
        }
 
         public boolean lessThanOrEqual(java.lang.Object aLeft, java.lang.Object aRight)
        {
            return super.lessThanOrEqual( ((Vector)aLeft).elementAt( 0).toString(),
                           ((Vector)aRight).elementAt( 0).toString());
        }
    }

}
