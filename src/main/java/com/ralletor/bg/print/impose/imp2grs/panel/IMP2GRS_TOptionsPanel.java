/*
 * Builds a three-tab options panel over one shared model that is handed to every sub-panel: sheets
 * and impose proof, mock-up, and tiling. The panel listens to the model, and a LayerSelection,
 * ImposeProof or Tile change re-evaluates which tabs are enabled. The mock-up tab is enabled only
 * while trim boxes are selected, and the tiling tab only while impose proof is off. Calls to
 * update and launch are forwarded to the three sub-panels in a fixed order, and failures are
 * printed rather than rethrown.
 */
package com.ralletor.bg.print.impose.imp2grs.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TImposeProofOptionsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class IMP2GRS_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener
{
  protected JTabbedPane iTabGroup;
  protected TGC_TImposeProofOptionsPanel iSheetsPanel;
  protected TGC_TIMPTilingPanel iTilingPanel;
  protected TGC_TMockUpPanel iMockUpPanel;

  /**
   * Field initializers run right after the super constructor, so this cast picks up the model
   * created in the constructor below; the listener registration and sub-panel creation depend on
   * it being set.
   */
  private IMP2GRS_TOptionsModel iModel = (IMP2GRS_TOptionsModel) getModel();

  public IMP2GRS_TOptionsPanel()
  {
    super(new IMP2GRS_TOptionsModel());
    iModel.addPropertyChangeListener(this);

    Loc.addDatabase("tgc");
    
    // The same model object fills all three model parameters.
    iSheetsPanel = new TGC_TImposeProofOptionsPanel(iModel, iModel, iModel, true);
    iMockUpPanel = new TGC_TMockUpPanel(iModel);
    iTilingPanel = new TGC_TIMPTilingPanel(iModel);
    iTabGroup = new JTabbedPane();

    // Layout has to come after the sub-panels are created, because it places them into the tabs.
    layoutOnPanel();
  }

  /*
   * Put the components on the panel
   */
  private void layoutOnPanel()
  {
    JPanel p;

    p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    p.add("Center", iSheetsPanel);
    iTabGroup.addTab(TGC_TSheetsPanel.CaptionForTab(), p);

    p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    p.add("Center", iMockUpPanel);
    iTabGroup.addTab(TGC_TMockUpPanel.CaptionForTab(), p);

    p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    p.add("Center", iTilingPanel);
    
    iTabGroup.addTab(TGC_TIMPTilingPanel.CaptionForTab(), p);

    setLayout(new BorderLayout());
    add("Center", iTabGroup);
  }

  public void update()
  {
    try
    {
      // Because all three calls share one try, a failure in an earlier sub-panel skips the later
      // ones, and the error is only printed.
      iSheetsPanel.update();
      iTilingPanel.update();
      iMockUpPanel.update();
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  public void launch()
  {
    try
    {
      iSheetsPanel.launch();
      iTilingPanel.launch();
      iMockUpPanel.launch();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    String propName = event.getPropertyName();

    try
    {
      if (propName.equals("LayerSelection"))
        checkOptions();
      else if (propName.equals("ImposeProof"))
        checkOptions();
      else if (propName.equals("Tile"))
        checkOptions();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public boolean isPackable()
  {
    return true;
  }

  private void checkOptions()
  {
    int mockupIndex;
    int tilingIndex;

    // Tabs are looked up by caption, so these indexes depend on the same captions that
    // layoutOnPanel used when adding the tabs.
    mockupIndex = iTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
    iTabGroup.setEnabledAt(mockupIndex, iModel.isTrimBoxesSelected());

    // A missing ImposeProof option is treated as false, which leaves the tiling tab enabled.
    Boolean impose = (Boolean) iModel.getImposeProofOption("ImposeProof");
    if (impose == null)
      impose = Boolean.FALSE;
    tilingIndex = iTabGroup.indexOfTab(TGC_TIMPTilingPanel.CaptionForTab());
    iTabGroup.setEnabledAt(tilingIndex, !impose.booleanValue());
  }

}
