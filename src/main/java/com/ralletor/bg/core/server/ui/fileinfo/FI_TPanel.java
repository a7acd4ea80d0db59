/*
 * Shows information about one file in a Swing panel: a list of tab names drives a CardLayout of
 * tab panels, with an optional thumbnail column, an optional file-selector column, unit and
 * resolution drop-downs, and a footer. The constructor loads the shared plug-in table first, then
 * builds the layout, instantiates the tab classes for the data's type, and restores the last tab,
 * unit and resolution. Those choices are kept in the system properties "SelectedTab",
 * "fileinfo_units" and "fileinfo_resolution", so later panels in the same JVM reopen with them.
 * Icon-retrieval callbacks from the data refresh the thumbnail list or hide its column, and BGFree
 * removes that listener.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TThickSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FI_TPanel extends JPanel implements FI_IData.IconRetrieverListener, BG_IFreeable
{

	/**
	 * Key in the delegate's plug-in table whose vector lists the fallback tab classes; initialize
	 * moves that entry out of sPlugIns into sDefTabClasses.
	 */
	private static final String sDefaultInfoPlugIn = "__DEF__";

	/**
	 * Shown under a thumbnail whose icon is still a BG_TImageIcon.EmptyIcon, in place of the
	 * icon's label.
	 */
	private static final String sRetrieving = Loc.translate("fi.retrieving");

	
	/**
	 * Fallback thumbnail cell width in pixels; build also uses it to size the tab list: a minimum
	 * of 90 when the list is narrower than this, or a fixed cell width of 70 when there are no
	 * tabs.
	 */
	static final int sDefaultIconCellWidth = 80;


	/**
	 * Shared by all instances and filled once by initialize; null when the delegate lists no
	 * default entry.
	 */
	private static Vector sDefTabClasses;
	private static Hashtable sPlugIns; // key = data type, value = Vector of tab class names
	
	private FI_IData iData;
	private FI_IDelegate iDelegate;
	private TabListModel iTabListModel;
	private IconListModel iIconListModel;
	private JPanel iTabPanel;
	private JList     iTabList;
	private JLabel iLDataType;
	
	/**
	 * Created only when the data reports icons at build time; iThumbnailsSplit is set in the same
	 * case.
	 */
	private JPanel iThumbnailsPanel = null; // panel for the icons: null by default
	private BG_TSplitPane iThumbnailsSplit = null;
	
	/**
	 * Stays -1 unless build creates a thumbnail list, then holds that list's fixed cell width.
	 */
	private int iIconCellWidth = -1;

	/**
	 * The three file-selector fields exist only when built with aAddFileSelector; setFileSelector
	 * and getFileSelectorDividerLocation need them.
	 */
	private JPanel iFileSelectorPanel = null;
	private JPanel iFileSelectorPlaceholder = null;
	private JSplitPane iFileSelectorSplit = null;
	
	private JPanel iDataTypePanel;
	
	
	/**
	 * Unit and resolution controls exist only when built with aShowControls; each popup menu is
	 * built lazily on the first click.
	 */
	private JButton iCBUnits = null;
	private JPopupMenu iPUnitMenu = null;
	private MMAction iMMAc;
	private InchAction iInchAc;

	private JButton iCBRes = null;
	private JPopupMenu iPResMenu = null;
	private PPMMAction iPPMMAc;
	private PPIAction iPPIAc;



	/**
	 * The order matters: initialize must run before build because constructList reads sPlugIns,
	 * and the restore calls need the actions and tabs that build creates. The selection listener
	 * is added last, so updateSelectedTab is called directly to show the restored card.
	 */
	public FI_TPanel (final FI_IData aData, final FI_IDelegate aDelegate, final boolean aShowControls, final boolean aAddFileSelector)
	{
		iDelegate = aDelegate;

		initialize(iDelegate);

		iData = aData;
		iData.addIconRetrieverListener(this);

		build(aShowControls, aAddFileSelector);

		restoreSelectedTab();
		restoreUnit();
		restoreResolution();

		initDistanceFractionDigits();

		updateSelectedTab();

		iTabList.addListSelectionListener(new LSL());
	}

	
	// Implements FI_IData.IconRetrieverListener
	public void IconRetrieved (final int aIndex)
	{
		// Forwards to the list model so only the cell at aIndex is repainted.
		if (iIconListModel != null)
			iIconListModel.IconRetrieved(aIndex);
	}


	public void NoIconFound (final int aIndex)
	{
		// Hides the thumbnail column; on macOS without a file selector, the data-type panel, whose
		// border was built with no left edge, gets a full table border.
		iThumbnailsSplit.setLeftComponentVisible(false);
		if (BG_TSystem.MAC_OS_X && iFileSelectorPanel == null)
			iDataTypePanel.setBorder(BG_TBorderFactory.createTableBorder());
		
		// Tells the thumbnail list that rows 0 to aIndex are gone.
		if (iIconListModel != null)
			iIconListModel.NoIcons(aIndex);
	}


	// Implement BG_IFreeable
	
	public void BGFree ()
	{
		// Unregisters this panel so the data no longer calls back into it.
		iData.removeIconRetrieveListener(this);
	}


	/**
	 * Replaces whatever the placeholder held and sets the divider in pixels; usable only when the
	 * panel was built with a file selector.
	 */
	public void setFileSelector (final Component aFileSelector, final int aNoPropDividerSize)
	{	
		iFileSelectorPlaceholder.removeAll();
		iFileSelectorPlaceholder.add(aFileSelector, BorderLayout.CENTER);
		iFileSelectorSplit.setDividerLocation(aNoPropDividerSize);
	}

	
	public int getFileSelectorDividerLocation ()
	{
		
		return iFileSelectorSplit.getDividerLocation();
	}


	/**
	 * The list elements are tab names, so this returns the shown tab's name or null.
	 */
	public Object getSelectedDataType ()
	{
		return iTabList.getSelectedValue();
	}


	/**
	 * Selects by tab name and scrolls to it; the selection listener then switches the card and
	 * stores the choice.
	 */
	public void setSelectedDataType (final Object aDataType)
	{
		iTabList.setSelectedValue(aDataType, true);
	}


	int getIconCellWidth ()
	{
		
		return iIconCellWidth;
	}



	private void build (final boolean aShowControls, final boolean aAddFileSelector) 
	{
		// Each tab panel is added to the CardLayout under the tab's name, the same string the tab
		// list shows, so updateSelectedTab can show a card by the selected value.
		iTabListModel = new TabListModel();
		iIconListModel = new IconListModel();
		iTabPanel = new JPanel(new CardLayout());

		if (aShowControls)
		{
			iMMAc = new MMAction();
			iInchAc = new InchAction();
			// Each button acts as a drop-down: its text shows the current choice and its popup
			// opens just below it.
			iCBUnits = new JButton(BG_TImageIcon.LoadImageFor("arrow_down_w5"));
			iCBUnits.setFocusPainted(false);
			// Starts as millimetres; restoreUnit later sets the real choice.
			iCBUnits.setText((String) iMMAc.getValue(Action.NAME));
			iCBUnits.addActionListener(new ActionListener() {
				public void actionPerformed (final ActionEvent e) {
					if (iPUnitMenu == null)
					{
						iPUnitMenu = new JPopupMenu();
						iPUnitMenu.add(iMMAc);
						iPUnitMenu.add(iInchAc);
					}
					iPUnitMenu.show(iCBUnits, 0, iCBUnits.getHeight());
				}
			});
			// On macOS the client properties give a small textured button; elsewhere it is flat,
			// with no border, margin or filled background.
			if (BG_TSystem.MAC_OS_X)
			{
				iCBUnits.putClientProperty("JButton.buttonType", "textured");
				iCBUnits.putClientProperty("JComponent.sizeVariant", "mini");
			}
			else
			{
				iCBUnits.setContentAreaFilled(false);
				iCBUnits.setMargin(new Insets(0, 0, 0, 0));
				iCBUnits.setBorderPainted(false);
				iCBUnits.setBorder(null);
			}

			iPPMMAc = new PPMMAction();
			iPPIAc = new PPIAction();
			iCBRes = new JButton(BG_TImageIcon.LoadImageFor("arrow_down_w5"));
			iCBRes.setFocusPainted(false);
			iCBRes.setText((String) iPPMMAc.getValue(Action.NAME));
			iCBRes.addActionListener(new ActionListener() {
				public void actionPerformed (final ActionEvent e) {
					if (iPResMenu == null)
					{
						iPResMenu = new JPopupMenu();
						iPResMenu.add(iPPMMAc);
						iPResMenu.add(iPPIAc);
					}
					iPResMenu.show(iCBRes, 0, iCBRes.getHeight());
				}
			});
			if (BG_TSystem.MAC_OS_X)
			{
				iCBRes.putClientProperty("JButton.buttonType", "textured");
				iCBRes.putClientProperty("JComponent.sizeVariant", "mini");
			}
			else
			{
				iCBRes.setContentAreaFilled(false);
				iCBRes.setMargin(new Insets(0, 0, 0, 0));
				iCBRes.setBorderPainted(false);
				iCBRes.setBorder(null);
			}
		}

		// Present only for proxy data: opens a dialog on the production file's data and reports
		// any failure through the delegate with the exception message.
		BG_TButton bProdInfo = null;
		if (iData.IsProxy())
		{
			bProdInfo = new BG_TButton(Loc.translate("fs.but.info"));
			bProdInfo.addActionListener(new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					try
					{
						FI_IData data_prod = iData.getProductionFileData();
						// The dialog's owner is the nearest Frame above this panel in the
						// component tree.
						Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, FI_TPanel.this);
						BG_TURL url = iData.getProductionFileURL();
						FI_TDialog.ShowInfo(
							frame, true, data_prod, iDelegate, false,
							Loc.translate("fi.infodlg.prodfileinfo", (url == null) ? "Unknown" : url.FileName()));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						iDelegate.error(
							FI_TPanel.this,
							Loc.translate("fs.err.noinfo", "", ex.getMessage()));
					}
				}
			});
		}

		BG_TButton bPrint = null;
		if (iData.PrintEnabled())
		{
			bPrint = new BG_TButton(Loc.translate("fs.but.print"));
			bPrint.addActionListener(new PrintListener());
		}
		
		// These constraints are reused for every footer cell and their Insets object is changed in
		// place, so a margin set for one cell carries into the cells added after it.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10, 0, 0, 0);
		
		// Footer panel: XMP information, production file information and print button (if supported)
		JPanel footerPanel = null;
		// A footer appears when at least one of XMP, proxy or print is available.
		if (iData.XMPEnabled() || iData.IsProxy() || bPrint != null)
		{
			footerPanel = new JPanel(new GridBagLayout());

			// Row 0 is a separator across all four columns; its minimum size is pinned to its
			// preferred size so GridBag does not collapse it.
			c.gridy = 0;
			c.gridx = 0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 1.0;
			c.gridwidth = 4;
			c.fill = GridBagConstraints.HORIZONTAL;
			JSeparator js = new JSeparator();
			footerPanel.add(js, c);
			js.setMinimumSize(js.getPreferredSize());
			c.gridy++;
			c.gridwidth = 1;
			c.weighty = 1.0;
			
			// Row 1 columns: 0 XMP badge, 1 production-file label, 2 info button, 3 print button.
			if (iData.IsProxy())
			{
				c.gridx = 1;
				c.weightx = 1.0;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.EAST;
				BG_TURL url = iData.getProductionFileURL();
				JLabel label = new JLabel(Loc.translate("fs.lab.prodfile", (url == null) ? "Unknown" : url.FileName()));
				c.insets.right = 10;
				footerPanel.add(label, c);
	
				c.weightx = 0.0;
				c.insets.right = 0;
				c.gridx = 2;
				footerPanel.add(bProdInfo, c);
			}
			
			if (bPrint != null)
			{
				c.gridx = 3;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.EAST;
				c.weightx = 0.0;
				c.insets.left = 6;
				footerPanel.add(bPrint, c);
			}
			
			if (iData.XMPEnabled())
			{
				c.gridx = 0;
				c.weightx = 1.0;
				c.gridwidth = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.NONE;
				JPanel xmpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
				xmpPanel.add(new JLabel(BG_TImageIcon.LoadImageFor("xmp_powered_by.png")));
				BG_TURL url = iData.getFileURL();
				if (url != null)
				{
					BG_TButton bXMPSource = new BG_TButton(Loc.translate("fi.src.btn.viewsrc"));
					bXMPSource.addActionListener(new XMPSourceListener(iData.getDataProvider(), url));
					xmpPanel.add(bXMPSource);
				}
				
				footerPanel.add(xmpPanel, c);
			}
		}
		
		// The file-selector column has a title row over a placeholder that setFileSelector fills
		// later.
		if (aAddFileSelector)
		{
			iFileSelectorPanel = new JPanel(new GridBagLayout());
			GridBagConstraints fsc = new GridBagConstraints();
			fsc.gridx = 0;
			fsc.gridy = 0;
			fsc.weightx = 1.0;
			fsc.fill = GridBagConstraints.HORIZONTAL;
			if (BG_TSystem.MAC_OS_X)
			{
				JPanel titlePanel = new JPanel(new BorderLayout());
				titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xc0, 0xc0, 0xc0)));
				String t = Loc.translate("fileinfo.file");
				// The macOS title uses the translated string without its last character.
				t = t.substring(0, t.length() - 1);
				JLabel l = new JLabel(t);
				l.setHorizontalAlignment(JLabel.CENTER);
				l.putClientProperty("JComponent.sizeVariant", "small");
				titlePanel.add(l, BorderLayout.CENTER);
				iFileSelectorPanel.add(titlePanel, fsc);
				iFileSelectorPanel.setBorder(
					BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x8e, 0x8e, 0x8e)),
						BorderFactory.createMatteBorder(0, 1, 1, 0, new Color(0xbe, 0xbe, 0xbe))
					)
				);
			}
			else
			{
				iFileSelectorPanel.add(new JLabel(Loc.translate("fileinfo.file")), fsc);
			}
			fsc.gridy = 1;
			fsc.weighty = 1.0;
			fsc.fill = GridBagConstraints.BOTH;
			iFileSelectorPlaceholder = new JPanel(new BorderLayout());
			iFileSelectorPanel.add(iFileSelectorPlaceholder, fsc);
		}
		
			
		// The thumbnail column is built only if the data reports icons now; getSize reads
		// iData.getIconCount.
		int defaultCellWidth = sDefaultIconCellWidth;
		if (iIconListModel.getSize() > 0)
		{
			JList iconList = new JList(iIconListModel);
			JScrollPane iconScrollPane = new JScrollPane();
			iconScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			if (BG_TSystem.MAC_OS_X)
				iconScrollPane.setBorder(BorderFactory.createEmptyBorder());
			else
			{
				Color lightGray = UIManager.getColor("Panel.background");
				iconList.setBackground(lightGray);
				iconScrollPane.getViewport().setBackground(lightGray);
			}
			// Cell size follows the size of the first thumbnail
			int fixedCellHeight = 100; // default height
			// Cell size follows the first icon: width plus 16 for the renderer's 8-pixel border on
			// each side, height plus 30 for the label text. With a 64x48 icon and five icons and a
			// 15-pixel scrollbar, the cells are 95x78; with two icons, 80x78.
			if (iData.getIcon(0) != null)
			{
				if (iData.getIconCount() > 3) // leave room for a vertical scrollbar
				{
					defaultCellWidth = iData.getIcon(0).getIconWidth() + 16 /* borders */
						+ (int) iconScrollPane.getVerticalScrollBar().getPreferredSize().getWidth()
					;
					fixedCellHeight = iData.getIcon(0).getIconHeight() + 30;
				}
				else
				{
					defaultCellWidth = iData.getIcon(0).getIconWidth() + 16; // + borders
					fixedCellHeight = iData.getIcon(0).getIconHeight() + 30;
				}
			}
			iconList.setFixedCellWidth(defaultCellWidth);
			iconList.setFixedCellHeight(fixedCellHeight);

			iconScrollPane.getViewport().setView(iconList);

			// Kept for getIconCellWidth.
			iIconCellWidth = defaultCellWidth;

			iconList.setCellRenderer(new IconListCellRenderer());
			iThumbnailsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints thumbnailsC = new GridBagConstraints();
			thumbnailsC.gridx = 0;
			thumbnailsC.gridy = 0;
			thumbnailsC.weightx = 1.0;
			thumbnailsC.fill = GridBagConstraints.HORIZONTAL;
			if (BG_TSystem.MAC_OS_X)
			{
				JPanel titlePanel = new JPanel(new BorderLayout());
				titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xc0, 0xc0, 0xc0)));
				String t = Loc.translate("fi.thumbnails");
				t = t.substring(0, t.length() - 1);
				JLabel l = new JLabel(t);
				l.setHorizontalAlignment(JLabel.CENTER);
				l.putClientProperty("JComponent.sizeVariant", "small");
				titlePanel.add(l, BorderLayout.CENTER);
				iThumbnailsPanel.add(titlePanel, thumbnailsC);
				iThumbnailsPanel.setBorder(
					BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x8e, 0x8e, 0x8e)),
						BorderFactory.createMatteBorder(0, aAddFileSelector ? 0 : 1, 1, 0, new Color(0xbe, 0xbe, 0xbe))
					)
				);
			}
			else
			{
				iThumbnailsPanel.add(new JLabel(Loc.translate("fi.thumbnails")), thumbnailsC);
			}
			thumbnailsC.gridy = 1;
			thumbnailsC.weighty = 1.0;
			thumbnailsC.fill = GridBagConstraints.BOTH;
			iThumbnailsPanel.add(iconScrollPane, thumbnailsC);
			// Pins the minimum width to the preferred width so the split panes cannot squeeze the
			// column narrower than its cells; the minimum height is left unchanged.
			iconScrollPane.setMinimumSize(new Dimension(iconScrollPane.getPreferredSize().width, iconScrollPane.getMinimumSize().height));
		}
			
		// Its selection drives the CardLayout through LSL.
		iTabList = new JList(iTabListModel);
		iTabList.setCellRenderer(new BG_TComboBoxRenderer());
		JScrollPane tabScrollPane = new JScrollPane(iTabList);
		if (BG_TSystem.MAC_OS_X)
			tabScrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		iDataTypePanel = new JPanel(new GridBagLayout());
		GridBagConstraints dataTypeC = new GridBagConstraints();
		dataTypeC.gridx = 0;
		dataTypeC.gridy = 0;
		dataTypeC.weightx = 1.0;
		dataTypeC.fill = GridBagConstraints.HORIZONTAL;
		if (BG_TSystem.MAC_OS_X)
		{
			JPanel titlePanel = new JPanel(new BorderLayout());
			titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xc0, 0xc0, 0xc0)));
			String t = Loc.translate("fi.datatype");
			t = t.substring(0, t.length() - 1);
			JLabel l = new JLabel(t);
			l.setHorizontalAlignment(JLabel.CENTER);
			l.putClientProperty("JComponent.sizeVariant", "small");
			titlePanel.add(l, BorderLayout.CENTER);
			iDataTypePanel.add(titlePanel, dataTypeC);
			iDataTypePanel.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x8e, 0x8e, 0x8e)),
					BorderFactory.createMatteBorder(0, (iThumbnailsPanel == null) ? 1 : 0, 1, 1, new Color(0xbe, 0xbe, 0xbe))
				)
			);
		}
		else
		{
			iDataTypePanel.add(new JLabel(Loc.translate("fi.datatype")), dataTypeC);
		}
		dataTypeC.gridy = 1;
		dataTypeC.weighty = 1.0;
		dataTypeC.fill = GridBagConstraints.BOTH;
		iDataTypePanel.add(tabScrollPane, dataTypeC);

		iLDataType = new JLabel();

		JPanel dataPanel = new JPanel(new GridBagLayout());
		JPanel dataTitlePanel = new JPanel(new GridBagLayout());
		GridBagConstraints dataTitleC = new GridBagConstraints();
		dataTitleC.weightx = 1.0;
		dataTitleC.fill = GridBagConstraints.HORIZONTAL;
		dataTitlePanel.add(iLDataType, dataTitleC);
		// The units panel holds the units label and button, a vertical separator, then the
		// resolution label and button. Outside macOS it sits right of the type label in the data
		// title row; on macOS it goes above the whole split, aligned to the line end.
		JPanel unitsPanel = null;
		if (iCBUnits != null)
		{
			unitsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints unitsC = new GridBagConstraints(); 
			unitsPanel.add(new JLabel(Loc.translate("fi.lab.units")), unitsC);
			unitsC.insets.left = 5;
			unitsPanel.add(iCBUnits, unitsC);
			unitsC.insets.top = 3;
			unitsC.insets.bottom = 3;
			unitsC.fill = GridBagConstraints.VERTICAL;
			JSeparator jsUnits = new JSeparator(JSeparator.VERTICAL);
			unitsPanel.add(jsUnits, unitsC);
			jsUnits.setMinimumSize(jsUnits.getPreferredSize());
			unitsC.insets.top = 0;
			unitsC.insets.bottom = 0;
			unitsC.fill = GridBagConstraints.NONE;
			unitsPanel.add(new JLabel(Loc.translate("fi.lab.res")), unitsC);
			unitsPanel.add(iCBRes, unitsC);
			
			if (!BG_TSystem.MAC_OS_X)
			{
				dataTitleC.weightx = 0.0;
				dataTitleC.fill = GridBagConstraints.NONE;
				dataTitlePanel.add(unitsPanel, dataTitleC);
			}
		}
		
		GridBagConstraints dataC = new GridBagConstraints();

		dataC.gridx = 0;
		dataC.gridy = 0;
		dataC.weightx = 1.0;
		// On macOS the title row with the type label is not added, so the tab panel takes row 0.
		if (!BG_TSystem.MAC_OS_X)
		{
			dataC.fill = GridBagConstraints.HORIZONTAL;
			dataPanel.add(dataTitlePanel, dataC);
	
			dataC.gridy++;
		}
			
		dataC.weighty = 1.0;
		dataC.fill = GridBagConstraints.BOTH;
		dataPanel.add(iTabPanel, dataC);

		BG_TSplitPane splitPane = null;
		// With thumbnails the nesting is thumbnails | (data types | data); the outer pane is kept
		// in iThumbnailsSplit so NoIconFound can hide its left side. Without thumbnails a single
		// split holds data types | data.
		if (iThumbnailsPanel != null)
		{
			JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, iDataTypePanel, dataPanel);
			if (BG_TSystem.MAC_OS_X)
				splitPane2.setUI(new BG_TThickSplitPaneUI());
			splitPane2.setBorder(null);
			splitPane2.setContinuousLayout(true);

			splitPane = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT, iThumbnailsPanel, splitPane2);
			if (BG_TSystem.MAC_OS_X)
				splitPane.setUI(new BG_TZeroWidthSplitPaneUI(new Color(0xb4, 0xb4, 0xb4)));
			splitPane.setBorder(null);
			splitPane.setContinuousLayout(true);
			iThumbnailsSplit = splitPane;
		}
		else
		{
			splitPane = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT, iDataTypePanel, dataPanel);
			if (BG_TSystem.MAC_OS_X)
				splitPane.setUI(new BG_TThickSplitPaneUI());
			splitPane.setBorder(null);
			splitPane.setContinuousLayout(true);
		}
		
		iFileSelectorSplit = null;
		// The file-selector column, when present, wraps the whole split as its right side.
		if (iFileSelectorPanel  != null)
		{
			iFileSelectorSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, iFileSelectorPanel, splitPane);
			if (BG_TSystem.MAC_OS_X)
				iFileSelectorSplit.setUI(new BG_TZeroWidthSplitPaneUI(new Color(0xb4, 0xb4, 0xb4)));
			iFileSelectorSplit.setBorder(null);
			iFileSelectorSplit.setContinuousLayout(true);
		}

		setBorder(new EmptyBorder(5, 10, 5, 10));
		setLayout(new GridBagLayout());
		GridBagConstraints panelC = new GridBagConstraints();
		panelC.gridx = 0;
		panelC.gridy = 0;
		panelC.weightx = 1.0;

		if (unitsPanel != null && BG_TSystem.MAC_OS_X)
		{
			panelC.anchor = GridBagConstraints.LINE_END;
			add(unitsPanel, panelC);

			panelC.gridy++;
		}
		
		panelC.weighty = 1.0;
		panelC.fill = GridBagConstraints.BOTH;
		// Leaves 6 pixels between the central area and the footer.
		panelC.insets.bottom= 6;
		
		if (iFileSelectorSplit == null)
			add(splitPane, panelC);
		else
			add(iFileSelectorSplit, panelC);
		
		if (footerPanel != null)
		{
			panelC.weighty = 0.0;
			panelC.fill = GridBagConstraints.HORIZONTAL;
			panelC.gridy++;
			add(footerPanel, panelC);
		}
		
		// Tabs are created only after the layout exists, since constructList adds their panels to
		// iTabPanel.
		constructList(iData);
		
		// Minimum tab-list width is its preferred width plus 10, but at least 90: preferred 60
		// gives 90 and preferred 120 gives 130. The first tab by name is selected, and
		// restoreSelectedTab may change that.
		if (iTabListModel.getSize() > 0)
		{
			Dimension d = tabScrollPane.getPreferredSize();

			if (d.width < sDefaultIconCellWidth)
			{
				d.width = sDefaultIconCellWidth + 10;
			}
			else
			{
				d.width += 10;
			}
			tabScrollPane.setMinimumSize(d);
			iTabList.setSelectedIndex(0);
		}
		else	
			iTabList.setFixedCellWidth(sDefaultIconCellWidth - 10);
	}


	private void constructList (final FI_IData aData)
	{
		// Looks up the tab class names for the data's type; when the type has no entry and
		// defaults exist, the default list is used instead.
		Vector tabClassNames = (Vector) sPlugIns.get(aData.getType());

		Iterator tabIter = null;
		if (tabClassNames != null)
			tabIter = tabClassNames.iterator();

		if (
			(tabClassNames == null) &&
			(sDefTabClasses != null && !sDefTabClasses.equals(tabClassNames))
		)
			tabIter = sDefTabClasses.iterator();

		if (tabIter != null)
		{
			while (tabIter.hasNext()) 
			{
				String tabClassName = (String) tabIter.next();
				// Null entries in the class-name list are skipped.
				if (tabClassName != null)
				{
					try 
					{
						// Each tab is created by class name and given the provider and delegate
						// before SetData; a tab is kept only if SetData returns true. Any
						// Throwable is printed and just that tab is skipped, so the remaining
						// classes are still tried.
						FI_ITab tabInstance = FI_TClassLoader.InstantiateTab(tabClassName);
						tabInstance.setDataProvider(aData.getDataProvider());
						tabInstance.setDelegate(iDelegate);
						if (tabInstance.SetData(aData))
						{
							iTabListModel.AddTab(tabInstance);
							// The card key is the tab's name, matching the name the list shows.
							iTabPanel.add(tabInstance.getPanel(), tabInstance.getName());
						}
					} 
					catch (Throwable e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Runs once per class: after sPlugIns is set, later calls return at once. The delegate's table
	 * is copied, so removing the default entry leaves the delegate's own table unchanged.
	 */
	private static synchronized void initialize (final FI_IDelegate aDelegate)
	{
		if (sPlugIns != null) return;

		try
		{
			Hashtable entries = aDelegate.getPlugIns();
			if (entries != null)
			{
				sPlugIns = new Hashtable(entries);
				sDefTabClasses = (Vector) sPlugIns.remove(sDefaultInfoPlugIn);
			}
		}
		catch (FI_EDelegateException e)
		{ 
			if (e.getMessage() != null) System.out.println(e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			// Guarantees a non-null table even after an exception or a null result, so
			// constructList can call get and the delegate is not asked again.
			if (sPlugIns == null)
				sPlugIns = new Hashtable(1);
		}
	}


	/**
	 * Pushes the unit code to every tab; does nothing before the model exists.
	 */
	private void setUnit (final int aUnit)
	{
		int i;
		
		if (iTabListModel != null)
			for (i = 0; i < iTabListModel.getSize(); i++)
				iTabListModel.getTabAt(i).SetUnit(aUnit);
	}


	private void setResolution (final int aUnit)
	{
		int i;
		
		if (iTabListModel != null)
			for (i = 0; i < iTabListModel.getSize(); i++)
				iTabListModel.getTabAt(i).SetResolution(aUnit);
	}


	/**
	 * Applies the digit count to every tab; called with the delegate's preferred precision.
	 */
	void setDistanceFractionDigits (final int aDigits)
	{
		int i;
		
		if (iTabListModel != null)
			for (i = 0; i < iTabListModel.getSize(); i++)
				(iTabListModel.getTabAt(i)).setDistanceFractionDigits(aDigits);
	}


	private void updateSelectedTab ()
	{
		// Shows the card named by the selection and puts that name into the localized title label.
		String type = (String) iTabList.getSelectedValue();

		CardLayout cl = (CardLayout)(iTabPanel.getLayout());
		cl.show(iTabPanel, type);

		iLDataType.setText(Loc.translate("fi.type", type));
	}

	
	/**
	 * Stores the selected tab name in a JVM-wide property, so the next panel opens on the same
	 * tab; any exception is printed and ignored.
	 */
	private void storeSelectedTab () 
	{
		String selectedTab = (String) iTabList.getSelectedValue();
		try
		{
			System.setProperty("SelectedTab", selectedTab);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}


	private void restoreSelectedTab ()
	{
		String selectedTab = null;

		try
		{
			selectedTab = System.getProperty("SelectedTab");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		// The stored tab is applied only if a tab with exactly that name exists here; otherwise
		// the first tab stays selected.
		if (
			selectedTab != null &&
			iTabListModel != null &&
			iTabListModel.getIndexOf(selectedTab) != -1)
			iTabList.setSelectedIndex(iTabListModel.getIndexOf(selectedTab));
	}
	

	/**
	 * The lookup order is the system property, then the delegate's preference, then "mm". Any
	 * value other than "mm" or the localized millimetre name the actions store selects inches.
	 * Without controls both actions are null and nothing is applied.
	 */
	private void restoreUnit ()
	{
		String unit = "mm";

		try
		{
			// The property's value replaces the "mm" default; getProperty returns null when it is
			// unset, which falls through to the delegate.
			unit = System.getProperty("fileinfo_units");
		}
		catch (Throwable e)
		{
			unit = null;
			e.printStackTrace();
		}

		if (unit == null)
			unit = iDelegate.getPreferredDistanceUnit();

		if (unit == null)
			unit = "mm";

		// The actions store their localized name, so the localized millimetre name is mapped back
		// to "mm".
		if (unit.equals(FI_IData.IOB_TLocMUnits[FI_IData.IOB_cMM]))
			unit = "mm";

		// Calling the action directly updates the button text, every tab and the stored property,
		// just as a menu click would.
		if (unit.equals("mm") && iMMAc != null)
			iMMAc.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "mm"));
		else if (iInchAc != null)
			iInchAc.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "inch"));
	}
	
	/**
	 * Same order as restoreUnit: system property, delegate, then "ppmm". Any value other than
	 * "ppmm" or the localized ppmm name the actions store selects ppi.
	 */
	private void restoreResolution ()
	{
		String unit = "ppmm";

		try
		{
			// As in restoreUnit, an unset property yields null, so the delegate's preference comes
			// next.
			unit = System.getProperty("fileinfo_resolution");
		}
		catch (Throwable e)
		{
			unit = null;
			e.printStackTrace();
		}

		if (unit == null)
			unit = iDelegate.getPreferredResolutionUnit();

		if (unit == null)
			unit = "ppmm";

		// The stored value is the localized ppmm name written by PPMMAction, so it is mapped back
		// to "ppmm".
		if (unit.equals(FI_IData.IOB_TLocMUnitsPerPix[FI_IData.IOB_cMM]))
			unit = "ppmm";

		if (unit.equals("ppmm") && iPPMMAc != null)
			iPPMMAc.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ppmm"));
		else if (iPPIAc != null)
			iPPIAc.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ppi"));
	}
	

	/**
	 * Applied only when the delegate returns a precision; otherwise the tabs keep their own
	 * setting.
	 */
	private void initDistanceFractionDigits ()
	{
		Integer prec = iDelegate.getPreferredDistancePrecision();
		if (prec != null)
			setDistanceFractionDigits(prec.intValue());
	}

	
	/**
	 * Keeps the tabs sorted by name, ignoring case, and exposes only their names as list elements.
	 */
	static class TabListModel extends AbstractListModel 
	{
		SortVector iTabs; // SortVector of FI_ITabs
	
	
		public TabListModel()
		{
			iTabs = new SortVector(new TabCompare());
		}
		
		
		// Implements ListModel	
		public int getSize ()
		{
			return iTabs.size();
		}
		
		
		public Object getElementAt (final int aIndex)
		{
			return ((FI_ITab) iTabs.get(aIndex)).getName();
		}
		
		
		/**
		 * Linear search by exact, case-sensitive name; returns the first match or -1.
		 */
		public int getIndexOf (final String aPanelName)
		{
			int i;
			for (i = 0; i < iTabs.size(); i++)
				if (((FI_ITab) iTabs.get(i)).getName().equals(aPanelName)) return i;
	
			return -1;
		}
	
	
		public FI_ITab getTabAt (final int aIndex)
		{
			return (FI_ITab) iTabs.get(aIndex);
		}
	
		
		/**
		 * Appends, re-sorts the whole vector, then reports the tab's new index. With "Color" and
		 * "Image" present, adding "General" puts it at index 1 and fires an interval of 1 to 1.
		 */
		public void AddTab (final FI_ITab aTab)
		{
			iTabs.add(aTab);
			iTabs.Sort();
			int lIndex = iTabs.indexOf(aTab);
			this.fireIntervalAdded(this, lIndex, lIndex);
		}
	
	
		/**
		 * Empties the model and fires a removal starting at 0.
		 */
		public void clear ()
		{
			int size = iTabs.size();
			iTabs.clear();
			this.fireIntervalRemoved(this, 0, size);
		}
	}


	/**
	 * Orders tabs by name, ignoring case; used by the SortVector in TabListModel.
	 */
	private static class TabCompare implements Compare
	
	{
		public boolean lessThan (final Object aOne, final Object aTwo)
		{
			return ((FI_ITab) aOne).getName().compareToIgnoreCase(((FI_ITab) aTwo).getName()) < 0;
		}
	
	
		public boolean lessThanOrEqual (final Object aOne, final Object aTwo)
		{
			return ((FI_ITab) aOne).getName().compareToIgnoreCase(((FI_ITab) aTwo).getName()) <= 0;
		}
	}
	

	/**
	 * A live view of iData's icons; each element is a two-item Vector of icon and label that
	 * IconListCellRenderer unpacks.
	 */
	private class IconListModel extends AbstractListModel
	{
		public Object getElementAt (final int aIndex)
		{
			Vector vec = new Vector(2);
			vec.add(iData.getIcon(aIndex));
			vec.add(iData.getIconLabel(aIndex));
			return vec;
		}

	
		public int getSize ()
		{
			return iData.getIconCount();
		}

	
		public void IconRetrieved (final int aIndex)
		{
			fireContentsChanged(this, aIndex, aIndex);
		}

	
		/**
		 * Fires a removal of rows 0 to aSize; called when the data reports that no icon was found.
		 */
		public void NoIcons (final int aSize)
		{
			fireIntervalRemoved(this, 0, aSize);
		}
	}


	/**
	 * Named with the localized millimetre label; running it sets the button text, sends IOB_cMM to
	 * every tab and stores the name in "fileinfo_units", where restoreUnit later reads it.
	 */
	private class MMAction extends AbstractAction 
	{
		MMAction () 
		{
			super(FI_IData.IOB_TLocMUnits[FI_IData.IOB_cMM]);
		}
		
		
		public void actionPerformed (final ActionEvent e) 
		{
			String name = (String) getValue(Action.NAME);
			iCBUnits.setText(name);
			int unit = FI_IData.IOB_cMM;
			
			setUnit(unit);
			System.setProperty("fileinfo_units", name);
		}
	}

	
	/**
	 * Same steps as MMAction, but sends IOB_cInch and stores the localized inch name.
	 */
	private class InchAction extends AbstractAction 
	{
		InchAction () 
		{
			super(FI_IData.IOB_TLocMUnits[FI_IData.IOB_cInch]);
		}
		
		
		public void actionPerformed (final ActionEvent e) 
		{
			String name = (String) getValue(Action.NAME);
			iCBUnits.setText(name);
			int unit = FI_IData.IOB_cInch;
			
			setUnit(unit);
			System.setProperty("fileinfo_units", name);
		}
	}
	
	
	/**
	 * Named with the localized per-millimetre resolution label; it sends IOB_cMM to every tab and
	 * stores the name in "fileinfo_resolution".
	 */
	private class PPMMAction extends AbstractAction 
	{
		PPMMAction () 
		{
			super(FI_IData.IOB_TLocMUnitsPerPix[FI_IData.IOB_cMM]);
		}
		
		
		public void actionPerformed (final ActionEvent e) 
		{
			String name = (String) getValue(Action.NAME);
			iCBRes.setText(name);
			int resUnit = FI_IData.IOB_cMM;
			
			setResolution(resUnit);
			System.setProperty("fileinfo_resolution", name);
		}
	}


	/**
	 * Same steps as PPMMAction with IOB_cInch; restoreResolution selects this one for any stored
	 * value other than ppmm.
	 */
	private class PPIAction extends AbstractAction 
	{
		PPIAction () 
		{
			super(FI_IData.IOB_TLocMUnitsPerPix[FI_IData.IOB_cInch]);
		}
		
		
		public void actionPerformed (final ActionEvent e) 
		{
			String name = (String) getValue(Action.NAME);
			iCBRes.setText(name);
			int resUnit = FI_IData.IOB_cInch;
			
			setResolution(resUnit);
			System.setProperty("fileinfo_resolution", name);
		}
	}


	/**
	 * Copies the tabs in list order, sorted by name, into an array and hands them to the delegate
	 * with the data; a delegate exception is reported using its cause's text.
	 */
	private class PrintListener implements ActionListener
	{
		public void actionPerformed (final ActionEvent aEvent)
		{
			int size = iTabListModel.getSize();
			FI_ITab[] tabs = new FI_ITab[size];
			int i;
			for (i = 0; i < size; i++)
				tabs[i] = iTabListModel.getTabAt(i);
			
			try
			{
				iDelegate.print(tabs, iData, aEvent);
			}
			catch (FI_EDelegateException ex)
			{
				ex.printStackTrace();
				iDelegate.error(FI_TPanel.this, ex.getCause().toString());
			}
		}
	}


	/**
	 * Holds the provider and file URL captured when the footer was built; the source dialog's
	 * owner is the Dialog containing the clicked button.
	 */
	private static class XMPSourceListener implements ActionListener
	{
		private FI_IDataProvider iDataProvider;
		private BG_TURL iFileURL;


		public XMPSourceListener (final FI_IDataProvider aDataProvider, final BG_TURL aFileURL)
		{
			iDataProvider = aDataProvider;
			iFileURL = aFileURL;
		}


		public void actionPerformed (final ActionEvent aEvent)
		{
			Dialog dlg = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, (Component) aEvent.getSource());
			FI_TXMPSourceDlg xmpDlg = new FI_TXMPSourceDlg(dlg, iDataProvider, iFileURL);
			xmpDlg.setVisible(true);
		}
	}


	/**
	 * Paints with the panel background so thumbnails match the surrounding panel.
	 */
	private static class IconListCellRenderer extends DefaultListCellRenderer
	{

		public IconListCellRenderer ()
		{
			Color lightGray = UIManager.getColor("Panel.background");			
			setBackground(lightGray);
		}


		public Component getListCellRendererComponent (
			final JList l, final Object v, final int idx,
			final boolean s, final boolean f)
		{
			// A new label is built for every cell and the selection and focus flags are ignored. A
			// Vector value shows its icon above its text, with the 8-pixel border that build's
			// extra 16 pixels of width allow for; any other value shows its toString text.
			JLabel ret = new JLabel();
			if (v != null) 
			{
				if (v instanceof Vector)
				{
					Vector vec = (Vector) v;
					// A placeholder EmptyIcon means the thumbnail is still loading, so the
					// "retrieving" text replaces the label.
					if (((Icon) vec.elementAt(0)) instanceof BG_TImageIcon.EmptyIcon)
						ret.setText(sRetrieving);
					else
						ret.setText((String) vec.elementAt(1));
					ret.setIcon((Icon) vec.elementAt(0));
					
					ret.setVerticalTextPosition(JLabel.BOTTOM);
					ret.setHorizontalTextPosition(JLabel.CENTER);
					ret.setBorder(new EmptyBorder(8,8,8,8));
				}
				else
				{
					ret.setText(v.toString());
				}
			}
			return ret;
		}
	}


	private class LSL implements ListSelectionListener
	{
		public void valueChanged (final ListSelectionEvent aEvent)
		{
			// Skips intermediate events while the selection is still changing, so the card switch
			// and property write happen once per final choice.
			if (aEvent.getValueIsAdjusting()) 
			{
				return;
			}
				
			updateSelectedTab();
			storeSelectedTab();
		}
	}

}
