/*
 * Builds and drives a Swing panel of advanced options for one device: a hold-in-queue control, a
 * yellow ruling selector with a step adjustment, a free-text extra options field, a pages group
 * and a CT resampling selector, each built around the options model or its merge model.
 * Construction creates the widgets and lays them out in one column. update first checks, through
 * the config server, that the device's Fast Rip node has a KernelVersion item, and only then
 * refreshes the controls from the model. The combo listener, the field listener and launch write
 * user choices back into the model as options, and update does nothing until the model has a
 * device.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_THoldInRipQ;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPagesGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FRPGen_TExpAdvancedPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  protected Hashtable                   iExposeMergeOptions;
  protected FRPGen_TExpOptionsModel     iOptionsModel;
  protected TGC_TPagesGroup             iPagesPanel;
  protected TGC_TCheckBox               iForeignToggle;
  protected TGC_TCheckBox               iCopyDotToggle;
  protected JPanel                      iDummyPanel;
  protected JPanel                      iCopyDotPanel;
  protected TGC_THoldInRipQ             iHoldInRipQueue;
  protected JTextField                  iMacro;
  protected ExtraOptionsPanel           iExtraOptions;
  protected TGC_TComboBox               iYellowMoire;
  protected TGC_TLabel                  iYellowMoireLabel;
  protected JPanel                      iYMPanel;
  protected TGC_TComboBox               iYMSteps;
  protected TGC_TComboBox               iYMStochSteps;
  protected JPanel                      iYM;
  protected TGC_TComboBox               iCTResamplingCombo;
  protected JPanel                      iCTResamplingPanel;

  /**
   * These pieces are joined in update into a config server path: for device dev the path is
   * Devices/Instances/dev/Rip/Config/FastRip, and KernelVersion is the child looked up under it.
   */
  protected static final String         sSep                   = "/";
  protected static final String         sDevicesInstancesKey   = "Devices/Instances/";
  protected static final String         sFastRip               = "Rip/Config/FastRip";
  protected static final String         sKernelVersion         = "KernelVersion";

  protected Vector<String>              sYM;
  /**
   * These are the stored values of the yellow ruling combo, matched by position with the three
   * translated captions built in init; the value chosen decides which step panel, if any, is
   * shown.
   */
  protected final static String[]       sSYMLoc                = { "0", "1", "2" };
  protected Vector<String>              sYMLoc;
  /**
   * Display labels and the values stored for them pair by index, so choosing -7% stores -1 under
   * YMSteps.
   */
  protected static final String[]       sSYMSteps              = { "-15%", "-7%", "7%", "15%" };
  protected Vector<String>              sYMSteps;
  protected static final String[]       sSYMStepsLoc           = { "-2", "-1", "1", "2" };
  protected Vector<String>              sYMStepsLoc;
  /**
   * The stochastic variant adds a middle entry, where 0% stores 0; 0 is also the default used when
   * YMSteps is unset in stochastic mode.
   */
  protected static final String[]       sSYMStochSteps         = { "-15%", "-7%", "0%", "7%", "15%" };
  protected Vector<String>              sYMStochSteps;
  protected static final String[]       sSYMStochStepsLoc      = { "-2", "-1", "0", "1", "2" };
  protected Vector<String>              sYMStochStepsLoc;

  /**
   * Each entry is both the stored CTResampling value and the suffix of its translation key in
   * init.
   */
  protected final static String[]       sCTResamplingLoc           = { "not", "highest", "automatic", "output" };

  /**
   * These two constants serve both as yellow ruling option values and as the CardLayout card
   * names: card 0 holds the step combo and card 1 the stochastic combo. So option value 1 shows
   * card 0, and option value 2 shows card 1.
   */
  protected static final String         sSteps                 = "0";
  protected static final String         sStochSteps            = "1";

  /**
   * The yellow ruling row is shown by default.
   */
  public FRPGen_TExpAdvancedPanel(FRPGen_TExpOptionsModel theOptionsModel)
  {
    init(theOptionsModel, true);
  }

  public FRPGen_TExpAdvancedPanel(FRPGen_TExpOptionsModel theOptionsModel, boolean showYellowMoire)
  {
    init(theOptionsModel, showYellowMoire);
  }

  /**
   * All widgets must exist before layoutOnPanel adds them, so layout runs last. theOptionsModel
   * must not be null, because the plug-in and merge model are read from it at once.
   */
  private void init(FRPGen_TExpOptionsModel theOptionsModel, boolean showYellowMoire)
  {
    iOptionsModel =  theOptionsModel;

    setOpaque(false);
    iPagesPanel = new TGC_TPagesGroup(iOptionsModel);
    iPagesPanel.addPlugIn(iOptionsModel.GetGrxPlugIn());
    iHoldInRipQueue = new TGC_THoldInRipQ(iOptionsModel.getMergeModel());
    iMacro = new JTextField(5);
    iMacro.setEditable(false);
    iExtraOptions = new ExtraOptionsPanel();
    String[] pSYMDesc = new String[]{ Loc.translate("frpgen.advanced.caption.DoNotChangeYRuling"),
                                      Loc.translate("frpgen.advanced.caption.DoChangeYRuling"),
                                      Loc.translate("frpgen.advanced.caption.DoChangeYRulingStochastic")
    };
    sYM = new Vector<String>();
    for (int i=0; i<pSYMDesc.length; i++) { sYM.add(pSYMDesc[i]); }
    sYMLoc = new Vector<String>();
    for (int i=0; i<sSYMLoc.length; i++) { sYMLoc.add(sSYMLoc[i]); }
    // The three captions are what the user sees, while the plain values 0, 1 and 2 are what the
    // combo associates with the YellowMoire option.
    iYellowMoire = new TGC_TComboBox(iOptionsModel.getMergeModel(),"YellowMoire", sYMLoc, pSYMDesc);
    iYellowMoire.setOpaque(false);
    // The listener keeps the step panel and the YMSteps option in line with each new selection.
    iYellowMoire.addActionListener(new YMListener());
    iYellowMoireLabel = new TGC_TLabel(Loc.translate("frpgen.advanced.caption.YellowRuling")+":");
    iYellowMoireLabel.setLabelFor(iYellowMoire);
    sYMSteps = new Vector<String>();
    for (int i=0; i<sSYMSteps.length; i++) { sYMSteps.add(sSYMSteps[i]); }
    sYMStepsLoc = new Vector<String>();
    for (int i=0; i<sSYMStepsLoc.length; i++) { sYMStepsLoc.add(sSYMStepsLoc[i]); }
    iYMSteps = new TGC_TComboBox(iOptionsModel.getMergeModel(),"YMSteps", sYMStepsLoc, sSYMSteps);
    iYMSteps.setDisplayName(Loc.translate("frpgen.advanced.caption.YellowRulingAdjustment"));
    sYMStochSteps = new Vector<String>();
    for (int i=0; i<sSYMStochSteps.length; i++) { sYMStochSteps.add(sSYMStochSteps[i]); }
    sYMStochStepsLoc = new Vector<String>();
    for (int i=0; i<sSYMStochStepsLoc.length; i++) { sYMStochStepsLoc.add(sSYMStochStepsLoc[i]); }
    // Both step combos are built on the same YMSteps option; only the one whose card is showing is
    // used at a time.
    iYMStochSteps = new TGC_TComboBox(iOptionsModel.getMergeModel(),"YMSteps", sYMStochStepsLoc, sSYMStochSteps);
    // The two step combos share one slot and are swapped by card name, sSteps or sStochSteps.
    iYMPanel = new JPanel(new CardLayout());
    iYMPanel.setOpaque(false);
    iYMPanel.add(iYMSteps,sSteps);
    iYMPanel.add(iYMStochSteps,sStochSteps);
    iYM = new JPanel();
    iYM.setOpaque(false);
    iYM.add(iYellowMoireLabel);
    iYM.add(iYellowMoire);
    iYM.add(iYMPanel);

    // Stored values and translated captions are built side by side, so index i of each refers to
    // the same choice. The translation key is the fixed prefix followed by the value, for example
    // the prefix plus automatic.
    Vector items = new Vector();
    String[] displayStrings = new String[sCTResamplingLoc.length];
    for(int i=0; i < sCTResamplingLoc.length; ++i){
      String item = sCTResamplingLoc[i];
      items.add(item);
      displayStrings[i] = Loc.translate("frpgen.advanced.ctresamling." + item);
    }
    iCTResamplingCombo = new TGC_TComboBox(iOptionsModel.getMergeModel(), "CTResampling", items, displayStrings);
    TGC_TLabel CTResamplingLabel = new TGC_TLabel(Loc.translate("frpgen.advanced.caption.CTResampling") + ":");
    CTResamplingLabel.setLabelFor(iCTResamplingCombo);
    iCTResamplingPanel = new JPanel();
    iCTResamplingPanel.setOpaque(false);
    iCTResamplingPanel.setLayout(new BoxLayout(iCTResamplingPanel, BoxLayout.LINE_AXIS));
    iCTResamplingPanel.add(CTResamplingLabel);
    iCTResamplingPanel.add(Box.createHorizontalStrut(5));
    iCTResamplingPanel.add(iCTResamplingCombo);

    layoutOnPanel(showYellowMoire);
    TGFS_TDBG.Type(2," FRPGen_TExpAdvancedPanel: Construction done.");
  }

  /**
   * One GridBagConstraints object is reused for every row. Settings such as weightx 1.0, the
   * NORTHWEST anchor and, when the yellow ruling row is present, its 5-pixel insets carry over to
   * the rows below unless reset.
   */
  protected void layoutOnPanel(boolean showYellowMoire)
  {
    GridBagLayout gb = new GridBagLayout();
    this.setLayout(gb);

    GridBagConstraints rgbc = new GridBagConstraints();
    rgbc.gridy = 0; rgbc.gridx = 0; rgbc.weightx=1.0;
    rgbc.anchor = GridBagConstraints.NORTHWEST;
    gb.setConstraints(iHoldInRipQueue,rgbc);
    add(iHoldInRipQueue);

    // When this row is skipped, the later rows still keep their fixed gridy values 2 to 5.
    if(showYellowMoire){
      rgbc.gridy = 1; rgbc.gridx = 0; rgbc.weightx=1.0; rgbc.gridwidth=1;
      rgbc.insets = new Insets(5,0,5,5);
      rgbc.fill = GridBagConstraints.NONE;
      gb.setConstraints(iYM,rgbc);
      add(iYM);
    }

    rgbc.gridy = 2; rgbc.gridx = 0; rgbc.gridheight=1;
    rgbc.fill = GridBagConstraints.NONE;
    gb.setConstraints(iExtraOptions,rgbc);
    add(iExtraOptions);

    rgbc.gridy = 3; rgbc.gridx = 0; rgbc.fill = GridBagConstraints.HORIZONTAL;
    gb.setConstraints(iPagesPanel,rgbc);
    add(iPagesPanel);

    rgbc.gridy = 4; rgbc.gridx = 0; rgbc.gridheight=1;
    rgbc.fill = GridBagConstraints.NONE;
    gb.setConstraints(iCTResamplingPanel,rgbc);
    add(iCTResamplingPanel);

    // empty panel taking up the remaining height
    rgbc.gridy = 5; rgbc.gridx = 0; rgbc.weighty = 300;
    rgbc.fill = GridBagConstraints.VERTICAL;
    JPanel looks_n_feels = new JPanel();
    looks_n_feels.setOpaque(false);
    gb.setConstraints(looks_n_feels,rgbc);
    add(looks_n_feels);

    // extra panel to fill out rest of the area
    rgbc.gridx = 1; rgbc.weightx=100; rgbc.fill=GridBagConstraints.NONE;
    JPanel filler = new JPanel();
    filler.setOpaque(false);
    gb.setConstraints(filler,rgbc);
    add(filler);
  }

  /**
   * Any failure in the config server check is raised as an exception before a single control is
   * changed, so the controls only refresh once the Fast Rip node has been confirmed.
   */
  public void update() throws TGC_EFripInfoException
  {
    TGFS_TDBG.Type(2," FRPGen_TExpAdvancedPanel: Update started.");

    String pDev = iOptionsModel.getDevice();
    if (pDev == null)
    {
      /* if the device is not set yet, do nothing */
      return;
    }

    // For device P1, the key built here is Devices/Instances/P1/Rip/Config/FastRip.
    CFS_TProxy lConfigServer = Finder.getConfigServer();
    StringBuffer tmpSB = new StringBuffer(80);
    tmpSB.append(sDevicesInstancesKey).append(pDev).append(sSep).append(sFastRip);
    String lKey = tmpSB.toString();

    try
    {
      /** check if we can find the item with the Kernel Version.
       * if we can't then an exception will be thrown.
       *     */
      BG_TTree pTree = (BG_TTree)(lConfigServer.Get(lKey));
      // A missing KernelVersion child is treated like a failed lookup, with the item's full path
      // used as the error key.
      String lItemKey = (String)pTree.GetDataOfChild(sKernelVersion, 47);
      if(lItemKey == null)
      {
        throw new TGC_EFripInfoException(
            lKey + sSep + sKernelVersion, "Could not find item");
      }
    }
    catch (BG_EException pExc)
    {
      /**  an exception was thrown... we need to check what kind of exception
       *  to throw a user readable error message like:
           - Could not connect to dispatcher foo at port 851 aka
           - Could not find Fast Rip information node in ConfigServer.
      */

      pExc.printStackTrace();

      // Only the dispatcher-not-running subclass gets its own exception, carrying the node name
      // and port read from the exception's data table; every other config server error is wrapped
      // again with its text.
      if (pExc.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
      {
        Hashtable lErrorData = (Hashtable)pExc.GetData();
        String lDefaultRipNode = (String)lErrorData.get("RipNodeName");
        String lDefaultRipPort = (String)lErrorData.get("InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(lKey, lDefaultRipNode, lDefaultRipPort);
      }

      throw new TGC_EFripInfoException(lKey, pExc.toString());
    }
    catch(TGC_EFripInfoException e)
    {
      e.printStackTrace();
      throw e;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new TGC_EFripInfoException(lKey, e.toString());
    }

    /** at this point all relevant Fast Rip information has been retrieved
          successfully and we can start updating the components with all this
          information so the user can work with it */
    iHoldInRipQueue.update();
    iExtraOptions.update();
    if(iPagesPanel != null){
      iPagesPanel.update();
    }

    String lYM = "";
    String lYMStep = "";
    Object pObj;

    pObj = iOptionsModel.getOption("YellowMoire");
    Object pObjStep = iOptionsModel.getOption("YMSteps");
    // An unset YellowMoire option is read as 0, which hides the step panel.
    if (pObj == null) { pObj=sSteps; }
    lYM = (String)pObj;
    if (lYM.equalsIgnoreCase(sSteps))
    {
      iYMPanel.setVisible(false);
    }
    else
    {
      iYMPanel.setVisible(true);
    }
    // Value 1 shows card 0, the step combo, and defaults YMSteps to -2, the -15% entry, when it is
    // unset.
    if (lYM.equalsIgnoreCase(sStochSteps))
    {
      ((CardLayout)iYMPanel.getLayout()).show(iYMPanel,sSteps);
      if (pObjStep == null) { pObjStep="-2"; }
      lYMStep = (String)pObjStep;
      iYMSteps.setSelectedItem(lYMStep);
    }
    // Value 2 shows the stochastic card with a default of 0, the 0% entry. A value other than 0, 1
    // or 2 leaves the panel visible with whichever card was shown last.
    if (lYM.equalsIgnoreCase("2"))
    {
      ((CardLayout)iYMPanel.getLayout()).show(iYMPanel,sStochSteps);
      if (pObjStep == null) { pObjStep="0"; }
      lYMStep = (String)pObjStep;
      iYMStochSteps.setSelectedItem(lYMStep);
    }
    iYellowMoire.setSelectedItem(lYM);

    iCTResamplingCombo.update();

    TGFS_TDBG.Type(2," FRPGen_TExpAdvancedPanel: Update done.");
  }

  /**
   * The model gets the default page selection only when there is no pages group. After that, the
   * extra options text is pushed into the model.
   */
  public void launch()
  {
    if ( (iPagesPanel == null) &&
         (iOptionsModel != null) )
    {
      iOptionsModel.setPageSelection(AT_IOptionNames.sDefaultPageSelection);
    }
    iExtraOptions.launch();
  }

  /**
   * Holds a caption and a 50-column text field that mirror the ExtraOptions option. Pressing Enter
   * in the field, or a call to launch, writes the text back.
   */
  class ExtraOptionsPanel extends JPanel
  {
    private static final long serialVersionUID = 1L;

    protected JLabel iExtra = new JLabel(Loc.translate("frpgen.advanced.caption.ExtraOptions"));
    protected JTextField iField = new JTextField(50);
    protected boolean iShow;

    public ExtraOptionsPanel()
    {
      iField.addActionListener(new FieldListener());

      this.setLayout(new GridBagLayout());
      this.add(iExtra);
      this.add(iField);

      GridBagConstraints rgbc = new GridBagConstraints();
      rgbc.gridx=0;rgbc.gridy=0;
      rgbc.insets = new Insets(4,0,0,0);
      rgbc.fill = GridBagConstraints.NONE;
      rgbc.anchor = GridBagConstraints.NORTHWEST;
      rgbc.weightx = 0.0;
      ((GridBagLayout)this.getLayout()).addLayoutComponent(iExtra, rgbc);
      rgbc.gridx=1;rgbc.weightx = 10.0;
      rgbc.insets = new Insets(4,4,0,4);
      rgbc.fill = GridBagConstraints.HORIZONTAL;
      ((GridBagLayout)this.getLayout()).addLayoutComponent(iField, rgbc);
    }

    /**
     * Visibility follows isVisibleExtra, and the panel is hidden if that call throws. If extras
     * are not to be shown but the option already holds text, the panel stays visible with the
     * field read-only and its text painted in the caption's background colour, so the value keeps
     * its place without being readable. An empty option hides the panel.
     */
    public void update()
    {
      try
      {
        iShow = iOptionsModel.isVisibleExtra();
      }
      catch(Exception e)
      {
        iShow = false;
        e.printStackTrace();
      }

      try
      {
        setVisible(iShow);

        if(iShow)
        {
          setVisible(iShow);
          iField.setForeground(iExtra.getForeground());
          iField.setEditable(true);
          // The field text is loaded from the model only in the shown case; the hidden cases keep
          // whatever text the field already had.
          iField.setText(iOptionsModel.getOption("ExtraOptions").toString());
        }
        else
        {
          if(iOptionsModel.getOption("ExtraOptions").toString().equals(""))
          {
            setVisible(iShow);
          }
          else
          {
            setVisible(true);
            iField.setForeground(iExtra.getBackground());
            iField.setEditable(false);
          }
        }
      }
      catch(NullPointerException f) // thrown when the options model or the option is null
      {
        // Here a shown field becomes editable again, but its text is not reloaded.
        if(iShow)
        {
          setVisible(iShow);
          iField.setForeground(iExtra.getForeground());
          iField.setEditable(true);
        }
        else
        {
          setVisible(false);
        }
      }
    }

    public void launch()
    {
      // An empty field never clears the option here; only Enter in an empty field writes an empty
      // string.
      if(!iField.getText().equals("")) iOptionsModel.setOption("ExtraOptions",iField.getText());
    }

    class FieldListener implements ActionListener
    {
      public void actionPerformed(ActionEvent e)
      {
        iOptionsModel.setOption("ExtraOptions", iField.getText());
      }
    }
  }

  /**
   * Runs on each action of the yellow ruling combo. Value 0 hides the step panel and leaves
   * YMSteps untouched. Values 1 and 2 show their card, reselect the stored YMSteps or a default
   * (-2 or 0) and write that combo's current selection back to YMSteps. YellowMoire itself is
   * written last.
   */
  protected class YMListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      String pObjYellowMoire = null;
      Object pObjYellowMoireObj = iYellowMoire.getSelectedItem();
      // A cleared selection writes nothing to the model.
      if (pObjYellowMoireObj == null) { return; }
      pObjYellowMoire = (String)pObjYellowMoireObj;
      if (pObjYellowMoire.equalsIgnoreCase(sSteps))
      {
        iYMPanel.setVisible(false);
      }
      else
      {
        iYMPanel.setVisible(true);
        Object pObjStep = iOptionsModel.getOption("YMSteps");
        if (pObjYellowMoire.equalsIgnoreCase(sStochSteps))
        {
          ((CardLayout)iYMPanel.getLayout()).show(iYMPanel,sSteps);
          if (pObjStep == null) { iYMSteps.setSelectedItem("-2"); }
          else { iYMSteps.setSelectedItem((String)pObjStep); }
          iOptionsModel.setOption("YMSteps", iYMSteps.getSelectedItem());
        }
        else if (pObjYellowMoire.equalsIgnoreCase("2"))
        {
          ((CardLayout)iYMPanel.getLayout()).show(iYMPanel,sStochSteps);
          if (pObjStep == null) { iYMStochSteps.setSelectedItem("0"); }
          else { iYMStochSteps.setSelectedItem((String)pObjStep); }
          iOptionsModel.setOption("YMSteps", iYMStochSteps.getSelectedItem());
        }
      }
      iOptionsModel.setOption("YellowMoire", pObjYellowMoireObj);
    }

  }
}
