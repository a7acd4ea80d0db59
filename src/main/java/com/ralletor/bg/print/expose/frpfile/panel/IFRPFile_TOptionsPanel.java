package com.ralletor.bg.print.expose.frpfile.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpSetterGeneralPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed options panel over the GRS and IMP2GRS models; subclasses supply the output panel.
 */
public abstract class IFRPFile_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener
{
  // Constructor
  public IFRPFile_TOptionsPanel(IFRPFile_TOptionsModel theModel)
    {
    // Send the model to the super class
    super(theModel);

    // Grab our model for convenience
    iModel = theModel;

    // Listen to the GRS and IMP2GRS models
    iGRSModel = (FRPGen_TExpOptionsModel)iModel.GetGRSModel();
    // Turn on events for the "Dotshape" option so changes reach propertyChange and forceDotshape.
    iGRSModel.setFireEvent("Dotshape", true);
    iGRSModel.addPropertyChangeListener(this);
    iModel.getIMP2GRSModel().addPropertyChangeListener(this);


    // Load the translation databases
    Loc.addDatabase("FRPGen");
    Loc.addDatabase("tgc");
    Loc.addDatabase("imposesm");

    // Create the panels
    iGeneralPanel = new FRPGen_TExpSetterGeneralPanel(iGRSModel);
    iAdvancedPanel = new FRPGen_TExpAdvancedPanel(iGRSModel);
    iInksPanel = new TGC_InkPanel(iModel.getInkSelection(),"InkSelection", true, true, true, false);

    // plugin dependencies
    iInksPanel.addPlugin(getModel().GetIMPPlugIn());

    // initial settings
    iInksPanel.setInksFromInputs(true);
    iInksPanel.setInkEditable(true);
    iInksPanel.setScreeningEditable(true);
    iInksPanel.setInkTypeEditable(false);
    iInksPanel.setOptionsVisible(true, false, false, true);
    iInksPanel.setHideTechsOptionDefault(true);
    iInksPanel.setMarkChanged(true);

    iInksPanel.setIsLicensed(true);

    iSheetsPanel = new TGC_TSheetsPanel(iModel.getIMP2GRSModel());
    iMockUpPanel = new TGC_TMockUpPanel(iModel.getIMP2GRSModel());
    iTilingPanel = new TGC_TIMPTilingPanel(iModel.getIMP2GRSModel());
    iMergePanel = new TGC_TMergePanel(iGRSModel);
    iPreRipPanel = new TGC_TPreRipPanel(iGRSModel);

    // Called from the constructor, so a subclass's createOutputPanel runs before that subclass's
    // own fields are initialised.
    iOutputPanel = createOutputPanel(iModel);

    // Create tabbed pane
    iTabGroup = new JTabbedPane();

    // Organize...
    layoutOnPanel();
    }

  // Create a tab
  private JPanel addTab(String theTitle, JPanel theTabPanel)
    {
    // Create a border panel
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.setOpaque(false);

    // Set opaque false for tab to get rid of Window style tabs
    theTabPanel.setOpaque(false);

    // Add JPanel to border panel
    panel.add(BorderLayout.CENTER,theTabPanel);

    // Add to tabbed pane
    iTabGroup.addTab(theTitle,panel);

    return panel;
    }

  /**
   * Runs during construction; it must not rely on subclass fields.
   */
  protected abstract FRPGen_TExpOutputPanel createOutputPanel(IFRPFile_TOptionsModel theModel);

  /**
   * Tab order sets the indices used by sMergeTabIndex; titles come from the Loc databases loaded
   * in the constructor.
   */
  private void layoutOnPanel()
    {
    // Add the setter panel
    addTab(Loc.translate("tgc.tab.general"), iGeneralPanel);

    // Add the ink & proof panel
    addTab(Loc.translate("tgc.tab.inks"), iInksPanel);

    // Add the advanced panel
    addTab(Loc.translate("tgc.tab.advanced"), iAdvancedPanel);

    // Add the merge panel
    addTab(TGC_TMergePanel.CaptionForTab(), iMergePanel);

    // Add the sheet panel
    addTab(TGC_TSheetsPanel.CaptionForTab(), iSheetsPanel);

    // Add the mock-up panel
    addTab(TGC_TMockUpPanel.CaptionForTab(), iMockUpPanel);

    // Add the tiling panel
    addTab(TGC_TIMPTilingPanel.CaptionForTab(), iTilingPanel);

    // Add the pre-rip panel
    addTab(TGC_TPreRipPanel.CaptionForTab(), iPreRipPanel);

    // Add the output panel
    addTab(( Loc.translate("tgc.tab.output")) , iOutputPanel);

    // We want the tabs filling up the panel
    setLayout(new BorderLayout());
    add(BorderLayout.CENTER,iTabGroup);
    }

  /**
   * checkOptions runs after every panel update, and separate inks is enabled only while merging is
   * on.
   */
  public void update()
    {
    try
      {
      // The setter panel is updated first, depending on whether screening is available
      if (iModel.hasScreening())
        iGeneralPanel.update();
      else
        iGeneralPanel.unscreenedUpdate();

      // Update the rest
      iAdvancedPanel.update();
      iInksPanel.update();

      iMergePanel.update();
      iPreRipPanel.update();
      iOutputPanel.update();
      iSheetsPanel.update();
      iTilingPanel.update();
      iMockUpPanel.update();

      // Disable the mock-up panel if trim boxes not selected.
      checkOptions();

      // Merge tab needs to be removed or added.
      boolean merging = iGRSModel.mergingEnabled();
      // The tab is found by its caption, so this must be the caption used in layoutOnPanel;
      // indexOfTab returns -1 when the tab is absent.
      int mergingTab = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());

      // We need to add it back at its original position.
      if (merging && mergingTab < 0)
        {
        // Reinserts the wrapper panel made by addTab, so padding and transparency are kept;
        // sMergeTabIndex 3 matches the merge tab's place after general, inks and advanced in
        // layoutOnPanel, and the merge tab is the only one ever removed.
        iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", sMergeTabIndex);
        }

      // If it is already there, we need to remove it
      if (!merging && mergingTab >= 0)
        {
        iTabGroup.removeTabAt(mergingTab);
        }

      // The 'separate inks' option follows the merging state
      iInksPanel.setSeparateInksEnabled(merging);

      // And finally, disable the screen distortion option here.
      iGeneralPanel.enableDistFromFile(false);
      }
    catch (TGC_EDispatcherNotRunning e)
      {
      e.printStackTrace();
      Msg.error(this, e.getMnemonic(), e.getDispatcherNode(), e.getInfoPort());
      }
    catch (TGC_EFripInfoException e)
      {
      e.printStackTrace();
      Msg.error(this, e.getMnemonic(), e.getKey(), e.getReason());
      }
    catch (Throwable e)
      {
      e.printStackTrace();
      Msg.error(this, e.toString());
      }
    }

  @Override
  public void propertyChange(PropertyChangeEvent pce)
    {
    String property = pce.getPropertyName();

    try
      {
      if (property.equals("LayerSelection"))
        {
        checkOptions();
        }
      else
        {
        if (property.equals("Dotshape"))
          forceDotshape();
        }
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }
 
  // Disable the mock-up panel if trim boxes not selected.
  private void checkOptions()
    {
    // The mock-up tab is never removed, so tabNum is expected to be valid; a -1 here would make
    // setEnabledAt throw.
    int tabNum = iTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
    iTabGroup.setEnabledAt(tabNum, iModel.getIMP2GRSModel().isTrimBoxesSelected());
    }

  // Force the ink panel's dotshape from the "Dotshape" option; "job" leaves it editable.
  private void forceDotshape()
    {
    String dotshape = (String)iGRSModel.getOption("Dotshape");

    // A null option leaves the ink panel unchanged.
    if (dotshape != null)
      {
      // "job" matches in any case; it clears the ink panel's dotshape and leaves it editable,
      // while any other value is forced and locked.
      if (dotshape.equalsIgnoreCase("job"))
        {
        iInksPanel.setDotshape("");
        iInksPanel.setDotShapeEditable(true);
        }
      else
        {
        iInksPanel.setDotshape(dotshape);
        iInksPanel.setDotShapeEditable(false);
        }
      }
    }

  public void launch()
    {
    // Panels are launched in this order; an exception stops the rest and is only printed.
    try
      {
      iGeneralPanel.launch();
      iAdvancedPanel.launch();
      // The inks panel is saved rather than launched.
      iInksPanel.save();
      iMergePanel.launch();
      iPreRipPanel.launch();
      iOutputPanel.launch();
      iSheetsPanel.launch();
      iTilingPanel.launch();
      iMockUpPanel.launch();

      // Warn when there are several inputs and the ink selection is not '*'

      boolean manual = false;
      // Only an exact "*" counts; a null or other value gets the warning when there are several
      // inputs.
      if ("*".equals(iGRSModel.getOption("InkSelection")))
        {
        manual = true;
        }

      if (getModel().getInputs().length > 1 && !manual)
        {
        Msg.warning(this, Loc.translate("frpgen.general.caption.WarningMessage"));
        }
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }

    }

  protected FRPGen_TExpOutputPanel iOutputPanel;

  protected JTabbedPane iTabGroup;
  protected FRPGen_TExpSetterGeneralPanel iGeneralPanel;

  protected FRPGen_TExpAdvancedPanel iAdvancedPanel;
  protected TGC_InkPanel iInksPanel;
  protected TGC_TMergePanel iMergePanel;
  protected TGC_TPreRipPanel iPreRipPanel;
  protected TGC_TIMPTilingPanel iTilingPanel;
  protected TGC_TSheetsPanel iSheetsPanel;
  protected TGC_TMockUpPanel iMockUpPanel;

  private IFRPFile_TOptionsModel iModel;
  private FRPGen_TExpOptionsModel iGRSModel;

  // Index at which the merge tab is reinserted
  private static int sMergeTabIndex = 3;
  }
