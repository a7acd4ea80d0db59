/*
 * Edits a sort node in two parts: a general section for the sort key, order and an optional limit
 * on how many files to keep, and one card for each sorter type holding that type's own settings.
 * The cards are stacked in an overlay layout, and only the card whose ID matches iVisibleSorterId
 * is visible. setWFNode builds the cards once, loads the node's sorter into the matching card and
 * syncs the general controls. Changing the sort-by combo switches the visible card. On OK, the
 * visible card builds a new sorter that replaces the node's sorter, and the general section then
 * writes keep and order into it. setWFNode must run before notifyOK, because both depend on
 * iCanvasModel.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TComboBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TSort;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class WFE_TSortParamPanel extends WFE_TBSAbstractParamPanel
{
  private GeneralPanel iGeneralPanel;
  private WFE_TSort iCanvasModel;
  /**
   * Cards keyed by sorter ID; stays empty until the first setWFNode, then holds exactly the four
   * entries added in buildCardsPanel.
   */
  private HashMap<String, SorterPanel> iSorterPanels = new HashMap<String, SorterPanel>();
  /**
   * ID of the card currently shown; written by setWFNode and by the sort-by combo listener, and
   * read by notifyOK to choose which card builds the saved sorter.
   */
  private String iVisibleSorterId = WFE_TSort.SORTERS[0];

  /**
   * Only the general section is added here; the sorter cards are appended below it by
   * buildCardsPanel on the first setWFNode.
   */
  public WFE_TSortParamPanel()
  {
    iGeneralPanel = new GeneralPanel();

    BG_TPageBox panel = new BG_TPageBox();
    panel.add(iGeneralPanel);
    panel.add(BG_TParameterSeparator.createGradientSeparator());

    setLayout(new BG_TPageBoxLayout());
    add(panel);
  }

  public void setWFNode(WFE_TWFNode aWFNode)
  {
    super.setWFNode(aWFNode);
    // Cards are built after super.setWFNode and before anything is loaded, because fromSorter on
    // the smart-name card already needs a proxy provider.
    buildCardsPanel();
    iCanvasModel = (WFE_TSort)aWFNode;
    iGeneralPanel.setWFNode(iCanvasModel);
    // Round-trips the node's sorter through toXML/fromXML so the card is loaded from a fresh
    // instance of the same type rather than from the node's own sorter object.
    WFE_TSort.Sorter sorter = WFE_TSort.createSorter(iCanvasModel.getSorter().getID());
    sorter.fromXML(iCanvasModel.getSorter().toXML(null), null);
    iSorterPanels.get(iCanvasModel.getSorter().getID()).fromSorter(sorter);
    // The combo listener may already have switched cards during iGeneralPanel.setWFNode, but it
    // fires only when the selection changes, so the visibility loop is repeated here for the case
    // where it did not.
    iVisibleSorterId = iCanvasModel.getSorter().getID();

    // Make the selected panel visible, and the other invisible.
    for (Map.Entry<String, SorterPanel> nextSorter : iSorterPanels.entrySet())
    {
      String nextSorterId = nextSorter.getKey();
      nextSorter.getValue().setVisible(nextSorterId.equals(iVisibleSorterId));
    }
  }

  /**
   * Nothing needs undoing, because the node is only modified in notifyOK.
   */
  public boolean notifyCancel()
  {
    return true;
  }

  public boolean notifyOK()
  {
    // The sorter is replaced first because the general panel then writes keep and order through
    // getSorter; reversing these two steps would put those values on the sorter that is about to
    // be discarded.
    iCanvasModel.setSorter(iSorterPanels.get(iVisibleSorterId).toSorter());
    return iGeneralPanel.notifyOK();
  }

  public void dispose()
  {
    iGeneralPanel.dispose();
  }

  /**
   * Runs only once; later calls return at once because the map is already filled.
   */
  private void buildCardsPanel()
  {
    if (!iSorterPanels.isEmpty())
    {
      return;
    }

    // Manually create the cards, it only needs to be done once.
    FileNameSorterPanel fileNamePanel = new FileNameSorterPanel();
    fileNamePanel.setProxyProvider(getProxyProvider());
    fileNamePanel.fromSorter(WFE_TSort.createSorter("NameSorter"));

    WorkflowInputsSorterPanel workflowInputsPanel = new WorkflowInputsSorterPanel();
    workflowInputsPanel.setProxyProvider(getProxyProvider());
    workflowInputsPanel.fromSorter(WFE_TSort.createSorter("OrigInputSorter"));

    ModificationDateSorterPanel modificationDatePanel = new ModificationDateSorterPanel();
    modificationDatePanel.setProxyProvider(getProxyProvider());
    modificationDatePanel.fromSorter(WFE_TSort.createSorter("MDFSorter"));

    SmartNameSorterPanel smartNamePanel = new SmartNameSorterPanel();
    smartNamePanel.setProxyProvider(getProxyProvider());
    smartNamePanel.fromSorter(WFE_TSort.createSorter("SNSorter"));

    iSorterPanels.put("NameSorter", fileNamePanel);
    iSorterPanels.put("OrigInputSorter", workflowInputsPanel);
    iSorterPanels.put("MDFSorter", modificationDatePanel);
    iSorterPanels.put("SNSorter", smartNamePanel);

    BG_TInsetablePanel panel = new BG_TInsetablePanel();
    // The overlay layout stacks all four cards in the same area, so visibility alone decides which
    // one is seen.
    panel.setLayout(new BG_TOverlayLayout());
    panel.setOpaque(false);

    panel.add(fileNamePanel);
    panel.add(workflowInputsPanel);
    panel.add(modificationDatePanel);
    panel.add(smartNamePanel);

    add(panel);
  }

  /**
   * Edits the fields shared by every sorter type; it keeps its own reference to the node, set in
   * its setWFNode.
   */
  private class GeneralPanel extends WFE_TBSAbstractParamPanel
  {
    private BG_TComboBox<String> iSortByCombo;
    private BG_TComboBox<String> iOrderCombo;
    private BG_TCheckBox iKeepToggle;
    private BG_TFormattedTextField iKeepField;

    private WFE_TSort iCanvasModel;

    public GeneralPanel()
    {
      setOpaque(false);

      // Maps a raw combo value to a localized label, e.g. "A" is shown as the translation of
      // "wfui.sort.A"; the combos themselves keep the raw IDs, which are what get stored.
      BG_IFormatter<? super String> textFormatter = new BG_IFormatter<Object>() {
        public String getString(Object o)
        {
          return Loc.translate("wfui.sort." + o);
        }
      };

      iSortByCombo = new BG_TComboBox<String>(WFE_TSort.SORTERS);
      iSortByCombo.addItemListener(new SortItemHandler());
      iSortByCombo.setRenderer(new FormattedRenderer(iSortByCombo.getRenderer(), textFormatter, null));

      iOrderCombo = new BG_TComboBox<String>();
      iOrderCombo.addItem("A");
      iOrderCombo.addItem("D");
      iOrderCombo.setRenderer(new FormattedRenderer(iOrderCombo.getRenderer(), textFormatter, null));

      iKeepToggle = new BG_TCheckBox(Loc.translate("wfui.sort.keep"));

      // Accepts whole numbers of at least 1 only.
      BG_TDecimalRangeFormat decimalFormat = new BG_TDecimalRangeFormat();
      decimalFormat.setMinimumValue(1);
      decimalFormat.setMinimumFractionDigits(0);
      decimalFormat.setMaximumFractionDigits(0);
      decimalFormat.setParseIntegerOnly(true);
      iKeepField = new BG_TFormattedTextField(4, decimalFormat)
      {
        // Keeps the preferred height but allows unlimited width, so the field stretches
        // horizontally but not vertically in its box.
        public Dimension getMaximumSize()
        {
          Dimension result = super.getPreferredSize();
          result.width = Integer.MAX_VALUE;
          return result;
        }
      };

      iKeepToggle.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent event)
        {
          iKeepField.setEnabled(ItemEvent.SELECTED == event.getStateChange());
        }
      });

      BG_TParameterBox paramBox = new BG_TParameterBox();
      paramBox.add(iSortByCombo);
      paramBox.add(Box.createHorizontalStrut(5));
      paramBox.add(new JLabel(Loc.translate("wfui.sort.in")));
      paramBox.add(Box.createHorizontalStrut(5));
      paramBox.add(iOrderCombo);
      paramBox.add(Box.createHorizontalStrut(5));
      paramBox.add(new JLabel(Loc.translate("wfui.sort.order")));

      // Makes the visible gap between checkbox and field about 5 pixels: a right inset of 2 gives
      // a 3-pixel strut, and any inset of 5 or more gives 0.
      int adjustment = Math.max(0, 5 - iKeepToggle.getInsets().right);

      BG_TParameterBox paramBox2 = new BG_TParameterBox();
      paramBox2.add(iKeepToggle);
      paramBox2.add(Box.createHorizontalStrut(adjustment));
      paramBox2.add(iKeepField);
      paramBox2.add(Box.createHorizontalStrut(5));
      paramBox2.add(new JLabel(Loc.translate("wfui.sort.files")));

      BG_TParameterGroup group = new BG_TParameterGroup(true);

      setLayout(new BG_TPageBoxLayout());
      add(new BG_TParameterContainer(group, paramBox, new JLabel(Loc.translate("wfui.sort.by"))));
      add(new BG_TParameterContainer(group, paramBox2));
    }

    public boolean notifyCancel()
    {
      // Not interested.
      return true;
    }

    /**
     * Writes only keep and order; the sorter type itself was already chosen by the outer notifyOK.
     */
    public boolean notifyOK()
    {
      iCanvasModel.getSorter().setKeepEnabled(iKeepToggle.isSelected());
      iCanvasModel.getSorter().setKeepAmount(((Number)iKeepField.getValue()).intValue());
      iCanvasModel.getSorter().setOrder((String)iOrderCombo.getSelectedItem());
      return true;
    }

    public void dispose()
    {
      // Not interested.
    }

    public void setWFNode(WFE_TWFNode aWFNode)
    {
      iCanvasModel = (WFE_TSort)aWFNode;
      // May fire SortItemHandler, which switches the visible card to match this ID.
      iSortByCombo.setSelectedItem(iCanvasModel.getSorter().getID());
      iOrderCombo.setSelectedItem(iCanvasModel.getSorter().getOrder());
      iKeepToggle.setSelected(iCanvasModel.getSorter().isKeepEnabled());
      iKeepField.setValue(iCanvasModel.getSorter().getKeepAmount());
      // Set explicitly because the checkbox listener fires only when the selected state actually
      // changes.
      iKeepField.setEnabled(iCanvasModel.getSorter().isKeepEnabled());
    }

    /**
     * Runs for both the deselect and the select event of one change; the final SELECTED event
     * leaves the newly chosen ID in iVisibleSorterId.
     */
    private class SortItemHandler implements ItemListener
    {
      public void itemStateChanged(ItemEvent event)
      {
        iVisibleSorterId = (String)event.getItem();

        // Make the selected panel visible, and the other invisible.
        for (Map.Entry<String, SorterPanel> nextSorter : iSorterPanels.entrySet())
        {
          String nextSorterId = nextSorter.getKey();
          nextSorter.getValue().setVisible(nextSorterId.equals(iVisibleSorterId));
        }
      }
    }
  }

  /**
   * Base for the per-type cards; setProxyProvider must be called before either proxy getter is
   * used.
   */
  private abstract class SorterPanel extends BG_TInsetablePanel
  {
    private PL_TProxyProvider iProxyProvider;

    public void setProxyProvider(PL_TProxyProvider aProxyProvider)
    {
      iProxyProvider = aProxyProvider;
    }

    public T_TSmartNameMonitor getSmartNameMonitor() throws Exception
    {
      return iProxyProvider.getResource(T_TSmartNameMonitor.class);
    }

    /**
     * toSorter returns a newly built sorter from the card's controls; fromSorter loads a sorter of
     * the card's own concrete type.
     */
    protected abstract WFE_TSort.Sorter toSorter();
    protected abstract void fromSorter(WFE_TSort.Sorter aSorterStore);

    protected CFS_TProxy getConfigServerProxy()
      throws Exception
    {
      return iProxyProvider.getResource(CFS_TProxy.class);
    }
  }

  private class FileNameSorterPanel extends SorterPanel
  {
    private BG_TCheckBox iUseRegex;
    private BG_TCheckBox iSortNumerically;
    private BG_TCheckBox iRelaxedMatching;
    private BG_TTextField iRegex;
    private TextFieldPane iRegexPane;
    private BG_TInfoTextArea iRegexInfo;

    public FileNameSorterPanel()
    {
      super();

      setOpaque(false);

      iUseRegex = new BG_TCheckBox(Loc.translate("wfui.sort.regexp"));
      iSortNumerically = new BG_TCheckBox(Loc.translate("wfui.sort.regexp.numeric"));
      iRelaxedMatching = new BG_TCheckBox(Loc.translate("wfui.sort.regexp.relaxed"));

      iRegex = new BG_TTextField(15);

      JButton regexEditButton = new JButton(new EditRegexAction());
      regexEditButton.setText(Loc.translate("applications.caption.EDIT"));
      regexEditButton.setUI(new BG_TTextFieldButtonUI());
      iRegexPane = new TextFieldPane(iRegex);
      iRegexPane.addButton(regexEditButton);

      iUseRegex.addItemListener(new UseRegexItemHandler());

      iRegexInfo = new BG_TInfoTextArea(Loc.translate("wfui.sort.regexp.info"));

      BG_TParameterBox oddPaneBox = new BG_TParameterBox();
      oddPaneBox.add(iUseRegex);
      oddPaneBox.add(iRegexPane);

      // Indents the dependent controls so they line up with the checkbox text instead of the box
      // itself.
      int infoIndent = iUseRegex.getLeftTextMargin() - iUseRegex.getInsetableMarginInsets().left;

      BG_TPageBox evenPaneBox = new BG_TPageBox();
      BG_TParameterGroup group = new BG_TParameterGroup(true);
      evenPaneBox.add(new BG_TParameterContainer(group, iRegexInfo, null, 1));
      evenPaneBox.add(new BG_TParameterContainer(group, iSortNumerically));
      evenPaneBox.add(new BG_TParameterContainer(group, iRelaxedMatching));
      evenPaneBox.setBorder(new EmptyBorder(0, infoIndent, 0, 0));

      group = new BG_TParameterGroup(true);

      setLayout(new BG_TPageBoxLayout());
      add(new BG_TParameterContainer(group, oddPaneBox, null, 1));
      add(new BG_TParameterContainer(group, evenPaneBox, null, 1));
    }

    /**
     * Expects a NameSorter; the cast fails for any other sorter type.
     */
    public void fromSorter(WFE_TSort.Sorter aSorterStore)
    {
      WFE_TSort.NameSorter nameSorter = (WFE_TSort.NameSorter)aSorterStore;
      iRegex.setText(nameSorter.getRegexp());
      iUseRegex.setSelected(nameSorter.isRegexpEnabled());
      iSortNumerically.setSelected(nameSorter.isRegexpNumeric());
      iRelaxedMatching.setSelected(nameSorter.isRegexpRelaxed());
      // Called directly because setSelected fires the item listener only when the state changes.
      setRegexpComponentsEnabled(nameSorter.isRegexpEnabled());
    }

    protected WFE_TSort.Sorter toSorter()
    {
      WFE_TSort.NameSorter store = new WFE_TSort.NameSorter();
      // The regex text is kept even while regex use is switched off.
      store.setRegexp(iRegex.getText());
      store.setRegexpEnabled(iUseRegex.isSelected());
      store.setRegexpNumeric(iSortNumerically.isSelected());
      store.setRegexpRelaxed(iRelaxedMatching.isSelected());
      return store;
    }

    /**
     * Enables or disables all regex-dependent controls together; the pane passes the state on to
     * its text field and edit button.
     */
    private void setRegexpComponentsEnabled(boolean bVal)
    {
      iRegexPane.setEnabled(bVal);
      iRegexInfo.setEnabled(bVal);
      iSortNumerically.setEnabled(bVal);
      iRelaxedMatching.setEnabled(bVal);
    }

    private class UseRegexItemHandler implements ItemListener
    {
      public void itemStateChanged(ItemEvent itemEvent)
      {
        setRegexpComponentsEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
      }
    }

    /**
     * Opens the regex builder in EXTRACT mode, seeded with the current regex and with sample names
     * from the chain inputs, and copies the result back only when the dialog ends with YES.
     */
    private class EditRegexAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent e)
      {
        String regex = iRegex.getText();
        String sampleData = getExampleText();
        Window mainWindow = SwingUtilities.getWindowAncestor(iRegex);
        BG_TRegexBuilderDialog dlg = new BG_TRegexBuilderDialog(mainWindow);
        dlg.setMode(BG_TRegexBuilderDialog.Mode.EXTRACT);
        dlg.setRegex(regex);
        dlg.setExampleText(sampleData);
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
        if (BG_TOptionPane.Option.YES.equals(dlg.getOption()))
        {
          regex = dlg.getRegex();
          iRegex.setText(regex);
          iRegex.requestFocusInWindow();
        }
      }

      /**
       * Joins the input file names, each without its last extension, with newlines: "scan.01.pdf"
       * and "b" give "scan.01\nb". A name with no dot is kept whole, and no inputs give an empty
       * string.
       */
      public String getExampleText()
      {
        BG_TFileInfo[] fileInfos = getSWFTModel().getChainInputs();
        StringBuilder sampleData = new StringBuilder();

        for (BG_TFileInfo inFi : fileInfos)
        {
          if (sampleData.length() > 0)
          {
            sampleData.append("\n");
          }
          String name = inFi.GetURL().FileName();
          int dotPos = name.lastIndexOf(".");
          if (dotPos >= 0)
          {
            name = name.substring(0, dotPos);
          }
          sampleData.append(name);
        }
        return sampleData.toString();
      }
    }
  }

  /**
   * This sorter has no settings: fromSorter ignores its argument, and toSorter always returns a
   * new OrigInputSorter.
   */
  private class WorkflowInputsSorterPanel extends SorterPanel
  {
    public WorkflowInputsSorterPanel()
    {
      super();
      setOpaque(false);
    } // end constructor.

    protected void fromSorter(WFE_TSort.Sorter aSorterStore)
    {

    } // end fromSorter

    protected WFE_TSort.Sorter toSorter()
    {
      return new WFE_TSort.OrigInputSorter();
    } // end toSorter
  } // end WorkflowInputsSorterPanel

  /**
   * Like the inputs card, this one has no settings and always produces a new MDFSorter.
   */
  private class ModificationDateSorterPanel extends SorterPanel
  {
    public ModificationDateSorterPanel()
    {
      super();
      setOpaque(false);
    } // end constructor.

    protected void fromSorter(WFE_TSort.Sorter aSorterStore)
    {
    } // end fromSorter

    protected WFE_TSort.Sorter toSorter()
    {
      return new WFE_TSort.MDFSorter();
    } // end toSorter
  } // end ModificationDateSorterPanel

  /**
   * Controls are created lazily on the first fromSorter because they query the config server
   * through the proxy provider; buildCardsPanel calls fromSorter once at build time, so toSorter
   * never runs before the controls exist.
   */
  private class SmartNameSorterPanel extends SorterPanel
  {
    private JPanel iContentPanel;
    private SN_TComboBox iSNNameCombo;
    private BG_TCheckBox iSNNumericToggle;
    private BG_TCheckBox iSNRelaxedToggle;

    public SmartNameSorterPanel()
    {
      super();
      setOpaque(false);
    } // end constructor.

    protected WFE_TSort.Sorter toSorter()
    {
      WFE_TSort.SNSorter store = new WFE_TSort.SNSorter();
      String smartName = iSNNameCombo.GetSelectedSN();
      // With nothing selected, an empty name is stored instead of null.
      if (smartName == null)
        smartName = "";
      store.setSNName(smartName);
      store.setSNNumeric(iSNNumericToggle.isSelected());
      store.setSNRelaxed(iSNRelaxedToggle.isSelected());
      return store;
    } // end toSorter

    protected void fromSorter(WFE_TSort.Sorter aSorterStore)
    {
      if (iContentPanel == null)
      {
        buildContentPanel();
      } // end if

      // Load the data.
      WFE_TSort.SNSorter snSorter = (WFE_TSort.SNSorter)aSorterStore;
      String smartName = snSorter.getSNName();
      // A stored non-empty name is selected; otherwise the first available smart name becomes the
      // default, and an empty combo is left as it is.
      if ((smartName != null) && (smartName.length() > 0))
      {
        iSNNameCombo.SetSelectedSN(smartName);
      }
      else
      {
        if (iSNNameCombo.getItemCount() > 0)
        {
          // Set the first SN as default.
          iSNNameCombo.setSelectedIndex(0);
        }
      }
      iSNNumericToggle.setSelected(snSorter.isSNNumeric());
      iSNRelaxedToggle.setSelected(snSorter.isSNRelaxed());
    } // end fromSorter

    /**
     * If collecting the names fails, the error is printed and an empty model is used, so the card
     * is still built.
     */
    private void buildContentPanel()
    {
      T_TName templNames = null;
      try
      {
        templNames = createTName();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      } // end try/catch.

      if (templNames != null)
      {
        iSNNameCombo = new MySNComboBox(new SN_TModel(templNames));
      }
      else
      {
        iSNNameCombo = new MySNComboBox(new SN_TModel());
      } // end if/else.

      iSNNumericToggle = new BG_TCheckBox(Loc.translate("wfui.sort.regexp.numeric"));
      iSNRelaxedToggle = new BG_TCheckBox(Loc.translate("wfui.sort.regexp.relaxed"));
      TGC_TParameterGroup group = new TGC_TParameterGroup(true);

      iContentPanel = new BG_TPageBox();
      iContentPanel.add(new TGC_TParameterContainer(group, iSNNameCombo, Loc.translate("wfui.sort.sn"), true));
      iContentPanel.add(new TGC_TParameterContainer(group, iSNNumericToggle));
      iContentPanel.add(new TGC_TParameterContainer(group, iSNRelaxedToggle));

      setLayout(new BG_TPageBoxLayout());
      add(iContentPanel);
    } // end buildContentPanel

    private T_TName createTName()
      throws Exception
    {
      T_TName tname = new T_TName();

      // Collect the template smart names from the config server.
      CFS_TProxy cfsProxy = getConfigServerProxy();
      // The server tree name is lower-cased before it is passed to the name collection.
      String serverTreeName = cfsProxy.GetServerTreeName().toLowerCase();
      T_TNameUtilities.addAll(tname, getSmartNameMonitor(), cfsProxy, serverTreeName, "TemplateNames", "user", null, null, T_TName.sFilterSnort);

      return tname;
    } // end createTName

    private class MySNComboBox extends SN_TComboBox
    {
      public MySNComboBox(SN_TModel aModel)
      {
        super(aModel);
      } // end constructor.

      /**
       * Caps the preferred width at 250 pixels: a 400-pixel request becomes 250, while 180 stays
       * as it is.
       */
      public Dimension getPreferredSize()
      {
        Dimension dim = super.getPreferredSize();
        if (dim.width > 250)
        {
          dim.width = 250;
        }
        return dim;
      } // end getPreferredSize
    } // end MySNComboBox
  } // end SmartNameSorterPanel

  /**
   * Wraps another renderer and replaces its label text and tooltip through the given formatters; a
   * null formatter leaves the wrapped renderer's output unchanged, and every use in this panel
   * passes null for the tooltip formatter.
   */
  private class FormattedRenderer implements ListCellRenderer<String>
  {
    private ListCellRenderer<? super String> iDelegate;
    private BG_IFormatter<? super String> iTextFormatter, iTooltipFormatter;

    public FormattedRenderer(ListCellRenderer<? super String> aDelegate, BG_IFormatter<? super String> aTextFormatter, BG_IFormatter<? super String> aTooltipFormatter)
    {
      iDelegate = aDelegate;
      iTextFormatter = aTextFormatter;
      iTooltipFormatter = aTooltipFormatter;
    }

    public Component getListCellRendererComponent(JList<? extends String> aList, String aValue, int aIndex, boolean aSelected, boolean aHasFocus)
    {
      Component result = iDelegate.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aHasFocus);
      if ((result instanceof JLabel) && (iTextFormatter != null))
      {
        ((JLabel)result).setText(iTextFormatter.getString(aValue));
      }
      if ((result instanceof JComponent) && (iTooltipFormatter != null))
      {
        ((JComponent)result).setToolTipText(iTooltipFormatter.getString(aValue));
      }
      return result;
    }
  }

  private class TextFieldPane extends BG_TTextFieldPane
  {
    public TextFieldPane(JTextComponent aTextComponent)
    {
      super(aTextComponent);
    }
  
    /**
     * Swing's setEnabled does not pass to a container's children, so each child (the text field
     * and its edit button) is set here.
     */
    public void setEnabled(boolean aFlag)
    {
      // Apply the enabled state to all child components.
      Component components[] = getComponents();
      for (Component nextComponent : components)
      {
        nextComponent.setEnabled(aFlag);
      }

      // And do the usual stuff.
      super.setEnabled(aFlag);
    }
  }
}
