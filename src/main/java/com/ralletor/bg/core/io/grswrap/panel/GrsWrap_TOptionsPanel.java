/*
 * Builds the GRS wrapper's options panel on top of the shared base panel. It adds a "Bundle" check
 * box bound to the model, a separations tab, and an ink tab with a three-choice overprint combo
 * box. The check box decides which of the tabs at index 1 and 2 is enabled, and updateTabs re-runs
 * on each toggle and each update(). The overprint selection is stored in the model as a BG_TUInt32
 * under "GRSOverprint" and read back by updateScreens(). initialize() must run before update(),
 * because updateTabs reads the check box.
 */
package com.ralletor.bg.core.io.grswrap.panel;

import com.ralletor.bg.core.io.grswrap.basepanel.Any2GRS_TOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class GrsWrap_TOptionsPanel extends Any2GRS_TOptionsPanel {
  protected int iInksGRSOverprint = 0;
  protected JComboBox iComboBoxGRSOverprint;
  protected TGC_TCheckBox iMultipleInputs;
  protected JPanel iSeparationsTab;
  protected GrsWrap_TSeparationsPanel iSeparationsTabPanel;

	static {
		Loc.addDatabase("grswrap");
	}


	/**Default constructor
	 * @throws Exception
	 */
	public GrsWrap_TOptionsPanel() throws Exception {
		this(new GrsWrap_TOptionsModel());
	}

	/**
	 * Constructor
	 */
	public GrsWrap_TOptionsPanel(GrsWrap_TOptionsModel p_grswrap_model)
		throws Exception {
		super(p_grswrap_model);
	}
  
  /**
   * The check box is tied to the model's "Bundle" option and placed at the top of the panel; its
   * listener keeps the tab states in step with it.
   */
  public void initialize(){
    super.initialize();

    iMultipleInputs = 
      new TGC_TCheckBox(getModel(),
      Loc.translate("GrsWrap.MultipleInputs"),
      "Bundle");
    add(iMultipleInputs,BorderLayout.NORTH);
    
    iMultipleInputs.addItemListener(new MultipleSelectionListener());
  }

  /**
   * The separations panel is refreshed only if buildTabs has already created it, and the tab
   * states are recomputed last, from the refreshed check box.
   */
  public void update(){
    super.update();
    iMultipleInputs.update();
    if (iSeparationsTabPanel!=null)
      iSeparationsTabPanel.update();
    updateTabs();
  }

  /**
   * Reacts only to events from the Bundle check box and recomputes which tabs are usable.
   */
  private class MultipleSelectionListener implements ItemListener{
    public void itemStateChanged(ItemEvent e){
      if (e.getItemSelectable()==iMultipleInputs){
        if (iMultipleInputs!=null){
          updateTabs();
        }
      }
    }
  }
  
  protected void panelSpecifics(){
		iInkPanel.setMaxNrInks(10); //Max 10 inks for GrsWrap
  }
  
  /**
   * Lays out three rows: the base ink tab spanning both columns and taking all extra space, then a
   * horizontal separator, then the overprint label and combo box side by side.
   */
  protected JPanel makeInkTab()
	{
		JPanel inkPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints;

		//Base ink tab
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		inkPanel.add(super.makeInkTab(true), gridBagConstraints);

		//Separator
		JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		inkPanel.add(separator, gridBagConstraints);

		//Label ink overprint options
		JLabel labelOverprint = new JLabel();
		labelOverprint.setText(Loc.translate("GrsWrap.Inks.Overprint"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		inkPanel.add(labelOverprint, gridBagConstraints);

		//Combo box ink overprint options
		iComboBoxGRSOverprint = new JComboBox(new OverprintComboBoxModel());
		iComboBoxGRSOverprint.setRenderer(
			new OverprintListCellRenderer(iComboBoxGRSOverprint));
		// The combo box is made 4 pixels wider than its computed preferred width.
		iComboBoxGRSOverprint.setPreferredSize(
			new Dimension(
				4 + iComboBoxGRSOverprint.getPreferredSize().width,
				iComboBoxGRSOverprint.getPreferredSize().height));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		inkPanel.add(iComboBoxGRSOverprint, gridBagConstraints);

		return inkPanel;
	}
  
  /**
   * The separations tab is built here, and sortTabs then appends it after the tabs added by the
   * base class.
   */
  protected void buildTabs() {
    super.buildTabs();

    iSeparationsTabPanel = new GrsWrap_TSeparationsPanel(getModel());
    iSeparationsTab = makeTabPanel(iSeparationsTabPanel);
  }

  protected void sortTabs(JTabbedPane tabs){
    super.sortTabs(tabs);

    tabs.addTab(Loc.translate("GrsWrap.Separations"),iSeparationsTab);
  }

  /**
   * With the check box selected, tab 1 is disabled and tab 2 enabled, and the reverse when it is
   * cleared. If the disabled tab was showing, the selection moves to the other tab.
   */
  protected void updateTabs(){
    if (iMultipleInputs.isSelected()){
      iTabbedPane.setEnabledAt(1,false);
      iTabbedPane.setEnabledAt(2,true);
      if (iTabbedPane.getSelectedIndex()==1)
        iTabbedPane.setSelectedIndex(2);
    } else {
      iTabbedPane.setEnabledAt(1,true);
      iTabbedPane.setEnabledAt(2,false);
      if (iTabbedPane.getSelectedIndex()==2)
        iTabbedPane.setSelectedIndex(1);
    }
  }

	/**
	 * If "GRSOverprint" is unset, the previous index (initially 0) is kept. Selecting that index
	 * calls the combo model's setSelectedItem, which writes the value back to the model, so the
	 * option is always set after this runs.
	 */
	protected void updateScreens() {
		super.updateScreens();
    
		BG_TUInt32 io_grs_overprint =
			(BG_TUInt32) getModel().getOption("GRSOverprint");
		if (io_grs_overprint != null)
			iInksGRSOverprint = io_grs_overprint.intValue();
		iComboBoxGRSOverprint.setSelectedIndex(iInksGRSOverprint);
	}


	/**
	 * Supplies the three overprint choices as Hashtables holding a "title" and an "image". Each
	 * table is built once and cached, so setSelectedItem can map a chosen table back to its index.
	 */
	private class OverprintComboBoxModel
		extends AbstractListModel
		implements ComboBoxModel {
		// the value of the selected combo box item (used by implementation of ComboBoxModel)
		private Object iCurrentValue;
		private BG_TImageIcon[] iImages;
		private String[] iTitles;
		private Hashtable[] iCache;

		private final int iArrSize = 3;

		public OverprintComboBoxModel() {
			super();
			iImages = new BG_TImageIcon[iArrSize];
			iTitles = new String[iArrSize];
			iImages[0] = new BG_TImageIcon("overprint_opaque");
			iImages[1] = new BG_TImageIcon("overprint_barco");
			iImages[2] = new BG_TImageIcon("overprint_postscript");
			iTitles[0] = Loc.translate("GrsWrap.Inks.Overprint.Opaque");
			iTitles[1] = Loc.translate("GrsWrap.Inks.Overprint.Darken");
			iTitles[2] = Loc.translate("GrsWrap.Inks.Overprint.PS");
			iCache = new Hashtable[iArrSize];
		}

		/**
		 * The chosen item is compared with each cached entry by Hashtable content equality; for
		 * example, picking the "Darken" entry sets index 1 and stores BG_TUInt32(1). If nothing
		 * matches, the previous index is stored again.
		 */
		public void setSelectedItem(Object anItem) {
			iCurrentValue = anItem;
			for (int i = 0; i < iArrSize; i++)
				if (anItem.equals(iCache[i]))
					iInksGRSOverprint = i;
			getModel().setOption(
				"GRSOverprint",
				new BG_TUInt32(iInksGRSOverprint));
		}

		public Object getSelectedItem() {
			return iCurrentValue;
		}

		public int getSize() {
			return iArrSize;
		}

		/**
		 * The entry for an index is created on first request and reused afterwards.
		 */
		public Object getElementAt(int index) {
			if (iCache[index] != null)
				return iCache[index];
			Hashtable value = new Hashtable();
			value.put("title", iTitles[index]);
			value.put("image", iImages[index]);
			iCache[index] = value;
			return value;
		}
	}

	
	class OverprintListCellRenderer extends JLabel implements ListCellRenderer {
		JComboBox iComboBox;

		public OverprintListCellRenderer(JComboBox comboBox) {
			iComboBox = comboBox;
			setOpaque(true);
		}

		public Component getListCellRendererComponent(
			JList aList,
			Object aValue,
			int aIndex,
			boolean aIsSelected,
			boolean aCellHasFocus) {
			Hashtable value = (Hashtable) aValue;
			// An index of -1 is the combo box's closed display area; under the CDE/Motif look and
			// feel that area is drawn transparent.
			if (UIManager
				.getLookAndFeel()
				.getName()
				.equals("CDE/Motif")
				&& (aIndex == -1))
				setOpaque(false);
			else
				setOpaque(true);
			// A null value renders as an empty label with no icon.
			if (aValue != null) {
				if (aIsSelected) {
					setBackground(
						UIManager.getColor("ComboBox.selectionBackground"));
					setForeground(
						UIManager.getColor("ComboBox.selectionForeground"));
				} else {
					setBackground(UIManager.getColor("ComboBox.background"));
					setForeground(UIManager.getColor("ComboBox.foreground"));
				}
				setIcon((BG_TImageIcon) value.get("image"));
				setText((String) value.get("title"));
			} else {
				setText("");
				setIcon(null);
			}
			return this;
		}
	}
}
