/*
 * Builds a modal dialog where the user assembles a ticket's public parameters, as groups of plain
 * parameters and presets, from publishables listed on the left and edited as rows on the right.
 * Edits go straight into the shared TGFS_TTicketPublicParametersModel, and a copy of its root
 * taken on opening is put back on cancel. The editor keeps a flat list of row components in which
 * each group row is followed by its own parameter rows, in model order, and the insert, move,
 * remove and disclosure code relies on that order. After parameter changes, predicates, condition
 * icons and highlights are recomputed, and the editor's selection can be mirrored into the
 * left-hand tables.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TGradientBorder;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IPredicateConverter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TPredicateConverter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog whose Yes leaves in place the edits already written into the shared model and whose
 * Cancel puts the saved root back; it is application-modal, so other windows of the application
 * are blocked until it closes.
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
class TGFS_TPublicParametersDialog extends BG_TOptionDialog
{
    // Model shared with the main window's options model; the editor inserts, moves and removes
    // nodes in it directly, so its contents change while the dialog is still open, not only when
    // Yes is pressed.
    private TGFS_TTicketPublicParametersModel mPublicParametersModel;
    // Used only by the preview action, which builds its panel builder from it on first use.
    private PL_TProxyProvider mProxyProvider;
    
    // Search text that, together with the selected group IDs, forms the filter of the publishables
    // table; every document change rebuilds the filter.
    private BG_TSearchField mPublishablesFilter;
    // One row per distinct default group ID among the listed publishables, built once in the
    // constructor.
    private PublishablesGroupTableModel mPublishableGroupsListModel;
    // Stays null when the group policy hides the group list; each use checks for null first, and
    // then the filter receives null group IDs.
    private BG_TTable mPublishableGroupsList;
    // Publishables that allow public parameters and have a parameter model; shared by the
    // publishables table, the group model, the editor and its parameter panels, which is why
    // editor changes call fireTableDataChanged on it.
    private TGFS_TPublishableListModel mPublishablesListModel;
    private TGFS_TPublishablesTable mPublishablesTable;
    private PublicParametersEditor mPublicParametersEditor;
    private TGFS_TMain mMain;
    private TGFS_TSWFTHandler mHandler;
    // May be null, in which case no Preview button is added.
    private TGFS_TDataInputModel mDataInputModel;
    private JButton mAddGroupButton;
    private JButton mAddPresetButton;

    // Root put back into the model by cancel; taken before build so it reflects the state when the
    // dialog opened.
    private AT_TPublicParameterGroup mRestoreRoot;

    // Enforced both as the window's minimum size and by ensureMinimumSize after packing.
    private static final Dimension MINIMUM_SIZE = new Dimension(800, 500);
    
    // The models must exist before build, which reads the group row count to decide whether to
    // show the group list, and the restore copy must be taken before the editor can change
    // anything.
    public TGFS_TPublicParametersDialog(Window owner, TGFS_TMain main, TGFS_TSWFTHandler handler)
    {
        super(owner);
        setModalityType(ModalityType.APPLICATION_MODAL);

        setTitle(Loc.translate("tgf.tit.ManagePublicParameters"));
        
        mMain = main;
        mHandler = handler;
        mProxyProvider = main.GetProxyProvider();
        mDataInputModel = mMain.getDataInput();
        mPublicParametersModel = mMain.getOptionsModel().getPublicParametersModel();
        // Only publishables passing getPublishables reach the list model, so later code may call
        // getPublicParametersModel on any element without a null check.
        mPublishablesListModel = new TGFS_TPublishableListModel(getPublishables());
        mPublishableGroupsListModel = new PublishablesGroupTableModel(mPublishablesListModel);
        mRestoreRoot = (AT_TPublicParameterGroup) UTL_TObjectCopier.Copy(mPublicParametersModel.getRoot());
        
        build();
        
        // After packing and centring, ensureMinimumSize grows any dimension that ended up below
        // MINIMUM_SIZE.
        setMinimumSize(MINIMUM_SIZE);
        BG_TSwingUtilities.packScrollableWindow(this);
        setLocationRelativeTo(null);
        ensureMinimumSize();
    }
    
    // commitWindow runs before the superclass handles Yes, while the dialog's components are still
    // open; the model already holds the editor's changes, so nothing else is copied back here.
    @Override
    public void yes()
    {
        BG_TSwingUtilities.commitWindow(this);
        super.yes();
    }
    
    // The editor wrote its changes into mPublicParametersModel as they happened, so without
    // restoring the saved root they would survive a cancel.
    @Override
    public void cancel()
    {
        restorePublicParameters();
        super.cancel();
    }
    
    // Creates the filter, tables, editor and buttons, wires their listeners and then hands off to
    // configureLayout; the order matters where noted below.
    private void build()
    {
        mPublishablesFilter = new BG_TSearchField();
        // Fixed width of 130 pixels at the field's natural height; preferred, minimum and maximum
        // sizes are equal, so the surrounding layout can neither stretch nor shrink it.
        mPublishablesFilter.setPreferredSize(new Dimension(130, 
                mPublishablesFilter.getPreferredSize().height));
        mPublishablesFilter.setMinimumSize(mPublishablesFilter.getPreferredSize());
        mPublishablesFilter.setMaximumSize(mPublishablesFilter.getPreferredSize());
        mPublishablesFilter.getDocument().addDocumentListener(new SearchFieldDocumentHandler());
        
        mPublishablesTable = new TGFS_TPublishablesTable(mPublishablesListModel);
        // Drag export is turned on while the table's own drop target is switched off, so rows can
        // leave the table for the editor but nothing can be dropped onto the table.
        mPublishablesTable.setDragEnabled(true);
        mPublishablesTable.getDropTarget().setActive(false);
        // A double click adds the table's selected publishables to the editor.
        mPublishablesTable.addMouseListener(new PublishablesTableMouseHandler());
       
        // The group list is built only when the policy is Always, or WhenNeeded with more than one
        // group; with WhenNeeded and a single group, mPublishableGroupsList stays null and the
        // filter receives null group IDs.
        if ((mPublicParametersModel.getShowPublishableGroupPolicy() == 
            TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always) ||
             (mPublicParametersModel.getShowPublishableGroupPolicy() == 
             TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.WhenNeeded && 
             mPublishableGroupsListModel.getRowCount() > 1))
        {
            mPublishableGroupsList = new BG_TTable(mPublishableGroupsListModel);
        
            mPublishableGroupsList.putClientProperty("paintInactiveSelectionBackground", 
                    Boolean.TRUE);
            // Single-column list, so no header is shown; rows are 6 pixels taller than the
            // default.
            mPublishableGroupsList.setTableHeader(null);
            mPublishableGroupsList.setRowHeight(mPublishableGroupsList.getRowHeight() + 6);
            mPublishableGroupsList.getColumnModel().getColumn(0).setCellRenderer(
                    new PublishablesGroupTableCellRenderer());
            // Several groups can be selected at once; each selected group's ID goes into the
            // filter.
            mPublishableGroupsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // Registered before the initial selection below, so selecting the first row already
            // triggers updatePublishablesFilter.
            mPublishableGroupsList.getSelectionModel().addListSelectionListener(
                    new PublishableGroupsListSelectionHandler());
            // Preferred viewport of 200 pixels by twenty rows; configureLayout copies this size
            // onto the scroll pane.
            mPublishableGroupsList.setPreferredScrollableViewportSize(
                    new Dimension(200, 20 * mPublishableGroupsList.getRowHeight()));
            // Starts with the first row selected, which is the group with the lowest ID since the
            // model is sorted by ID.
            if(mPublishableGroupsListModel.getRowCount() >= 1)
                mPublishableGroupsList.getSelectionModel().setSelectionInterval(0, 0);
        }
        
        SelectionHandler selectionHandler = new SelectionHandler();
        mPublicParametersEditor = new PublicParametersEditor(mPublishablesListModel, 
                mPublicParametersModel);
        mPublicParametersEditor.setFillsViewportHeight(true);
        // Must be set before setRoot: createParameterPanel hands this action to each preset panel
        // when the row is built, so rows created earlier would not get it, while the popup action
        // set below is read only when a popup opens.
        mPublicParametersEditor.setShowPresetParameterInAvailablePublicParametersAction(
                new ShowPresetParameterInAvailablePublicParametersAction());
        // Builds one row per existing group and parameter, leaving the model unchanged.
        mPublicParametersEditor.setRoot(mPublicParametersModel.getRoot());
        mPublicParametersEditor.setShowInAvailablePublicParametersAction(
                new ShowInAvailablePublicParametersAction());
        mPublicParametersEditor.addPropertyChangeListener("selectedParameters", selectionHandler);
        
        mAddGroupButton = new BG_TButton(new AddPublicParameterGroupAction());
        mAddPresetButton = new BG_TButton(new AddPublicParameterPresetAction());
        
        // Shows the base dialog's Yes and Cancel buttons.
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        
        configureLayout();
    }
    
    // Left side: caption and search field above a split of the optional group list and the
    // publishables table; right side: the scrolled editor above a footer with the add buttons;
    // both sides sit in a horizontal split that fills the dialog content.
    private void configureLayout()
    {
        JLabel availableIDsLabel = new JLabel(Loc.translate("tgf.tit.AvailablePublicParameters"));
        // On macOS the caption is drawn in grey and the top panel gets a gradient border;
        // elsewhere only padding is added.
        if(BG_TSystem.MAC_OS_X)
            availableIDsLabel.setForeground(new Color(0x5c,0x5c,0x5c));
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout(5, 0));
        topPanel.add(availableIDsLabel, BorderLayout.CENTER);
        topPanel.add(mPublishablesFilter, BorderLayout.LINE_END);
        
        if (BG_TSystem.MAC_OS_X)
        {
            topPanel.setBorder(new CompoundBorder(new BG_TGradientBorder(),
                    BorderFactory.createEmptyBorder(0, 6, 0, 4)));
        }
        else
        {
            topPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        }

        final JSplitPane topSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        topSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        topSplitPane.setBorder(BorderFactory.createEmptyBorder());
        // Without a group list the split pane gets only its right component, the publishables
        // table.
        if (mPublishableGroupsList != null)
        {
            BG_TScrollPane publishableGroupsScrollPane = new BG_TScrollPane(mPublishableGroupsList,
                    BG_TScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, BG_TScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            publishableGroupsScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                    BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR));
            // On platforms other than macOS a divider border from BG_TTheme is added inside the
            // top matte line.
            if (!BG_TSystem.MAC_OS_X)
            {
                Border divider = BG_TTheme.createZeroWidthDividerBorder(4);
                publishableGroupsScrollPane.setBorder(BorderFactory.createCompoundBorder(
                        publishableGroupsScrollPane.getBorder(), divider));
            }
            publishableGroupsScrollPane
                    .setPreferredSize(mPublishableGroupsList.getPreferredScrollableViewportSize());
            topSplitPane.setLeftComponent(publishableGroupsScrollPane);
        }
        // The table's preferred viewport is twenty rows tall, but its scroll pane below asks for
        // only 150 by 150 pixels, which is the size the split pane sees.
        mPublishablesTable.setPreferredScrollableViewportSize(new Dimension(200, 20 * mPublishablesTable.getRowHeight()));
        
        BG_TScrollPane publishablesScrollPane = new BG_TScrollPane(mPublishablesTable);
        publishablesScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR));
        publishablesScrollPane.setPreferredSize(new Dimension(150, 150));
        topSplitPane.setRightComponent(publishablesScrollPane);
        
        final JPanel availableIDsPanel = new JPanel();
        availableIDsPanel.setLayout(new BorderLayout());
        availableIDsPanel.add(topPanel, BorderLayout.NORTH);
        availableIDsPanel.add(topSplitPane, BorderLayout.CENTER);
        if (!BG_TSystem.MAC_OS_X)
        {
            availableIDsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(4));
        }
        
        // No horizontal scrollbar; the vertical one stays shown even when all rows fit, so the
        // width left for the rows does not change as rows come and go.
        BG_TScrollPane scrollPane = new BG_TScrollPane(mPublicParametersEditor);
        scrollPane.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(BG_TScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setBorder(null);
        
        JPanel footerPanel = new JPanel();
        footerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        // Horizontal glue after the two buttons keeps them at the left edge.
        footerPanel.setLayout(new BoxLayout(footerPanel, BoxLayout.LINE_AXIS));
        footerPanel.add(mAddGroupButton);
        footerPanel.add(mAddPresetButton);
        footerPanel.add(Box.createHorizontalGlue());

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.PAGE_AXIS));
        rightPanel.add(scrollPane);
        rightPanel.add(footerPanel);
        
        // Continuous layout is on, so both sides are laid out again while the divider is being
        // dragged.
        JSplitPane centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
                availableIDsPanel, rightPanel);
        centerSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        centerSplitPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR));
                
        // PreviewDialogAction reads the data input model's data as BG_TFileInfo[], so the button
        // exists only when that model is present.
        if (mDataInputModel != null)
        {
            addActionButton(new BG_TButton(new PreviewDialogAction()));
        }
        
        JPanel framePanel = new JPanel();
        framePanel.setLayout(new BorderLayout());
        framePanel.setOpaque(false);
        framePanel.add(centerSplitPane, BorderLayout.CENTER);
        
        setContent(framePanel);
        // The content panel provides its own borders, so the dialog's content insets are zero.
        setContentInsets(new Insets(0, 0, 0, 0));
    }
    
    // Grows only the dimensions below the minimum: a packed 700 by 450 window becomes 800 by 500,
    // a 900 by 450 one becomes 900 by 500, and a window already at least 800 by 500 is left alone.
    private void ensureMinimumSize()
    {
        Dimension size = getSize();
        
        if (size.height < MINIMUM_SIZE.height || size.width < MINIMUM_SIZE.width)
        {
            setSize(new Dimension(Math.max(size.width, MINIMUM_SIZE.width), 
                    Math.max(size.height, MINIMUM_SIZE.height)));
        }
    }
    
    // Builds a new filter on each call and hands it to the table; groupIDs is null when the group
    // list is absent and an empty array when the list exists but nothing is selected.
    private void updatePublishablesFilter()
    {
        String[] groupIDs = getSelectedPublishableGroupIDs();
        TGFS_TPublishableFilter filter = new TGFS_TPublishableFilter(
                mPublishablesFilter.getText(), groupIDs);
        mPublishablesTable.setFilter(filter);
    }
    
    // Reads each selected row's PublishablesGroup from column 0 and collects its ID, in the order
    // getSelectedRows returns the rows.
    private String[] getSelectedPublishableGroupIDs()
    {
        String[] publishablesGroupIDs = null;
        if (mPublishableGroupsList != null)
        {
            int[] selectedRows = mPublishableGroupsList.getSelectedRows();
            publishablesGroupIDs = new String[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++)
            {
                int row = selectedRows[i];
                publishablesGroupIDs[i] = ((PublishablesGroup)mPublishableGroupsListModel.getValueAt(
                        row, 0)).getID();
            }
        }
        return publishablesGroupIDs;
    }
    
    // Keeps only publishables that allow public parameter support and have a parameter model;
    // other code in this dialog dereferences getPublicParametersModel on list elements without
    // checking for null.
    private Vector<TGFS_IPublishable> getPublishables()
    {
        Vector<TGFS_IPublishable> publishables = new Vector<>();
        for(TGFS_IPublishable publishable : mPublicParametersModel.getRegisteredPublishables())
        {
            TGFS_TPublicParametersModel parameterModel = publishable.getPublicParametersModel();
            
            if (publishable.getAllowPublicParameterSupport() && parameterModel != null)
                publishables.add(publishable);
        }
        return publishables;
    }
    
    // Only the model's root is replaced; the editor rows are not rebuilt, since cancel closes the
    // dialog right afterwards.
    private void restorePublicParameters()
    {
        mPublicParametersModel.setRoot(mRestoreRoot);
    }

    // Deferred to a later event so the scroll uses the row's bounds after pending layout rather
    // than the empty bounds of a row just added; the rectangle, at the row's own origin and
    // preferred size, asks for the whole row.
    private static void scrollRectToVisibleLater(final JComponent inComponent, final Rectangle inRectangle)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run() {
            	inComponent.scrollRectToVisible(inRectangle);
            }
        });
    }
    
    // Runs a predicate converter whose rule converter records the attribute of each rule it is
    // called with and returns the rule unchanged, so the predicate is only read; the converted
    // result is discarded and the collected attribute names are returned, an empty set when no
    // rule is met.
    private static Set<String> getAttributes(BG_IPredicate inPredicate)
    {
        final HashSet<String> attributes = new HashSet<>();
        BG_TPredicateConverter converter = new BG_TPredicateConverter();
        converter.setConverter(BG_IRule.class, new BG_IRuleConverter()
        {
            @Override
            public BG_IRule convert(BG_IRule rule, String attribute)
            {
                attributes.add(attribute);
                return rule;
            }
        });
        converter.convert(inPredicate);
        return attributes;
    }
    
    // The values vector starts empty; each parameter later dropped into the preset appends one
    // value to every restricted value, so each setting's values stay aligned with the preset's
    // option names.
    private static AT_TRestrictedValue createRestrictedValuePlaceHolder(String name)
    {
        AT_TRestrictedValue value = new AT_TRestrictedValue();
        value.setName(name);
        value.setValues(new Vector<Object>());
        return value;
    }
    
    // Popup action: takes the editor's current selection and selects the matching groups and
    // publishables on the left, where a selected group stands for its direct child parameters.
    private class ShowInAvailablePublicParametersAction extends AbstractAction
    {
        public ShowInAvailablePublicParametersAction()
        {
            putValue(Action.NAME, Loc.translate("tgf.menuitem.ShowInAvailablePublicParameters"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A new SelectionHandler is made per call; it holds no fields of its own and works
            // only on the dialog's fields.
            List<Object> selectedParameters = mPublicParametersEditor.getSelectedParameters();
            SelectionHandler helper = new SelectionHandler();
            helper.updatePublishablesSelection(selectedParameters);
        }
    }
    
    // Finds the popup menu that holds the clicked item and reads the publishable stored on it
    // under the "publishable" client property; events from anything but a menu item, or popups
    // without that property, do nothing.
    private class ShowPresetParameterInAvailablePublicParametersAction extends AbstractAction
    {
        public ShowPresetParameterInAvailablePublicParametersAction()
        {
            putValue(Action.NAME, Loc.translate("tgf.menuitem.ShowInAvailablePublicParameters"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            if (src instanceof JMenuItem)
            {
                JPopupMenu popup = (JPopupMenu)SwingUtilities.getAncestorOfClass(JPopupMenu.class, 
                        (JMenuItem)src);
                if (popup != null)
                {
                    TGFS_IPublishable publishable = (TGFS_IPublishable)popup.getClientProperty(
                            "publishable");
                    if (publishable != null)
                    {
                        SelectionHandler helper = new SelectionHandler();
                        List<Object> selectedParameters = new ArrayList<>();
                        selectedParameters.add(publishable);
                        helper.updatePublishablesSelection(selectedParameters);
                    }
                }
            }
        }
    }
    
    // Preview button action: the panel builder is created on first use and reused, while its
    // inputs and the current ticket are read afresh on every click.
    private class PreviewDialogAction extends AbstractAction
    {
        private TGFS_TSimplePanelBuilder mSimplePanelBuilder;
        
        public PreviewDialogAction()
        {
            putValue(Action.NAME, Loc.translate("tgf.button.PREVIEW"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (mSimplePanelBuilder == null)
                mSimplePanelBuilder = createSimplePanelBuilder(mProxyProvider, mHandler);
                
            mSimplePanelBuilder.setInputs((BG_TFileInfo[]) mDataInputModel.getData());
            AT_TTicket ticket = mMain.getOptionsModel().getCurrentTicket();
            PublicParametersPreviewDialog dlg = new PublicParametersPreviewDialog(
                    TGFS_TPublicParametersDialog.this, mSimplePanelBuilder, ticket);
            dlg.setVisible(true);
        }

        /**
         * With a handler, the builder's default SWFTPP helper factory is wrapped in a
         * TGFS_TMemorySWFTHelperFactory that also receives the handler; without one the default
         * factory is kept.
         */
        private TGFS_TSimplePanelBuilder createSimplePanelBuilder(PL_TProxyProvider inProxyProvider,
                TGFS_TSWFTHandler inInputHandler)
        {
            TGFS_TSimplePanelBuilder builder = TGFS_TSimplePanelBuilder.createDefaultBuilder(
                    inProxyProvider);
            if (inInputHandler != null)
            {
                AT_ISWFTPPHelperFactory defaultFactory = builder.getSWFTPPHelperFactory();
                builder.setSWFTPPHelperFactory(new TGFS_TMemorySWFTHelperFactory(defaultFactory,
                        inInputHandler));
            }
            return builder;
        }
    }
    
    // Each click adds a new group with the translated default name, so several groups may share
    // the same name.
    private class AddPublicParameterGroupAction extends AbstractAction
    {
        private AddPublicParameterGroupAction()
        {
            super(Loc.translate("tgf.cap.AddPublicParameterGroup"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            mPublicParametersEditor.addGroup(Loc.translate("tgf.pubparam.groupname"));
        }
    }
    
    // Adds a preset to the last group, creating a group first when there is none.
    private class AddPublicParameterPresetAction extends AbstractAction
    {
        private AddPublicParameterPresetAction()
        {
            super(Loc.translate("tgf.cap.AddPublicParameterPreset"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            mPublicParametersEditor.addPreset();
        }
    }
    
    // Only left double clicks count; the first click of the pair has already selected the row, so
    // the table's selection is what gets added.
    private class PublishablesTableMouseHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
            {
                Vector<TGFS_IPublishable> selectedPublishables = mPublishablesTable.getSelectedPublishables();
                mPublicParametersEditor.addPublishables(selectedPublishables);
            }
        }
    }
    
    // Each change of the group selection, including the programmatic ones made by
    // SelectionHandler, rebuilds the publishables filter.
    private class PublishableGroupsListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent inE)
        {
            updatePublishablesFilter();
        }
    }
    
    // Mirrors editor items into the two left-hand tables: groups are selected first, each
    // selection change refiltering the publishables table, and only then are publishable rows
    // selected through convertToView, so their view indices match the final filter.
    private class SelectionHandler implements PropertyChangeListener
    {
        @Override
		@SuppressWarnings("unchecked")
        public void propertyChange(PropertyChangeEvent inEvt)
        {
            // Clearing the group selection fires the group list listener and refilters the table
            // before any new rows are selected.
            if ("selectedPublishables".equals(inEvt.getPropertyName()))
            {
                if (mPublishableGroupsList != null)
                    mPublishableGroupsList.clearSelection();
                mPublishablesTable.getSelectionModel().clearSelection();
                List<TGFS_IPublishable> selectedPublishables = 
                        (List<TGFS_IPublishable>)inEvt.getNewValue();
                
                // For each publishable, the group row matching its default group ID is added to
                // the selection.
                if (mPublishableGroupsList != null)
                {
                    for (int i = 0; i < selectedPublishables.size(); i++)
                    {
                        int modelRow = getGroupModelIndex(selectedPublishables.get(i));
                        if (modelRow >= 0)
                            mPublishableGroupsList.getSelectionModel().addSelectionInterval(modelRow, 
                                    modelRow);
                    }
                }
                
                // Each publishable's unique parameter name is located in the list model and its
                // current view row is added to the table selection.
                for (int i = 0; i < selectedPublishables.size(); i++)
                {
                    TGFS_IPublishable publishable = selectedPublishables.get(i);
                    
                    String uniqueParameterName = 
                            publishable.getPublicParametersModel().getUniqueParameterName(
                                    publishable.getOptionName());
                    int modelRow = getPublishableModelIndex(uniqueParameterName);
                    if (modelRow >= 0)
                    {
                        int row = mPublishablesTable.convertToView(modelRow);
                        mPublishablesTable.getSelectionModel().addSelectionInterval(row, row);
                    }
                }
            }
        }

        /**
         * Accepts AT_TPublicParameter, AT_TPublicParameterGroup and TGFS_IPublishable items and
         * ignores any other type; an empty list only clears both tables. For example, a group
         * whose two parameters carry option names "w" and "h" selects the groups of "w" and "h",
         * then their two publishable rows.
         */
        public void updatePublishablesSelection(List<Object> inItems)
        {
            if (mPublishableGroupsList != null)
                mPublishableGroupsList.clearSelection();
            mPublishablesTable.getSelectionModel().clearSelection();
            if (inItems.isEmpty())
                return;
            List<String> parameterNames = new ArrayList<>();
            for (Object selectionItem : inItems)
            {
                if (selectionItem instanceof AT_TPublicParameter)
                {
                    AT_TPublicParameter parameter = (AT_TPublicParameter) selectionItem;
                    Vector<String> optionNames = null;

                    // Parameters without option names are skipped.
                    if (parameter.getOptionNames() == null || parameter.getOptionNames().isEmpty())
                        continue;
                    else
                        optionNames = parameter.getOptionNames();
 
                    // A preset may carry several option names; each one selects its group and is
                    // queued for the table.
                    for (String uniqueParameterName : optionNames)
                    {
                        selectGroup(uniqueParameterName);
                        parameterNames.add(uniqueParameterName);
                    }
                }
                else if (selectionItem instanceof AT_TPublicParameterGroup)
                {
                    AT_TPublicParameterGroup parameterGroup = (AT_TPublicParameterGroup) selectionItem;
                    // Only the group's direct children are read, and children that are not
                    // AT_TPublicParameter are skipped.
                    Vector<Object> children = parameterGroup.getChildren();
                    for (int i = 0; i < children.size(); i++)
                    {
                        if (children.get(i) instanceof AT_TPublicParameter)
                        {
                            AT_TPublicParameter parameter = (AT_TPublicParameter) children.get(i);
                            Vector<String> optionNames = null;

                            if (parameter.getOptionNames() == null || parameter.getOptionNames().isEmpty())
                                continue;
                            else
                                optionNames = parameter.getOptionNames();

                            for (String uniqueParameterName : optionNames)
                            {
                                selectGroup(uniqueParameterName);
                                parameterNames.add(uniqueParameterName);
                            }
                        }
                    }
                }
                else if (selectionItem instanceof TGFS_IPublishable)
                {
                    TGFS_IPublishable publishable = (TGFS_IPublishable) selectionItem;
                    String uniqueParameterName = publishable.getPublicParametersModel()
                            .getUniqueParameterName(publishable.getOptionName());
                    
                    selectGroup(uniqueParameterName);
                    parameterNames.add(uniqueParameterName);
                }
            }
            
            // Publishable rows are selected only after all groups have been selected, because each
            // group selection change installs a new filter, which could change the table's view
            // rows.
            for(String parameterName : parameterNames)
                selectPublishable(parameterName);
        }

        /**
         * Linear search over the full list model; a name that matches no publishable leaves the
         * selection unchanged.
         */
        private void selectPublishable(String inUniqueName)
        {
            // First locate our corresponding Table row
            int modelRow = getPublishableModelIndex(inUniqueName);
            if (modelRow < 0)
                return;
            
            // Now select it.
            int row = mPublishablesTable.convertToView(modelRow);
            mPublishablesTable.getSelectionModel().addSelectionInterval(row, row);
        }

        /**
         * Does nothing when the group list is absent or the name's publishable has no matching
         * group row.
         */
        private void selectGroup(String inUniqueName)
        {
            if (mPublishableGroupsList != null)
            {
                // First locate the group
                int modelRow = getPublishableGroupModelIndex(inUniqueName);
                if (modelRow < 0)
                    return;

                // Now select the group
                mPublishableGroupsList.getSelectionModel().addSelectionInterval(modelRow, modelRow);
            }
        }
        
        /**
         * Maps a unique parameter name to its publishable and then to that publishable's default
         * group row; -1 when either lookup fails.
         */
        private int getPublishableGroupModelIndex(String inID)
        {
            int modelRow = -1;
            
            int modelIndex = getPublishableModelIndex(inID);
            if (modelIndex < 0)
                return -1;

            TGFS_IPublishable element = mPublishablesListModel.getElementAt(modelIndex);
            
            modelRow = getGroupModelIndex(element);
            
            return modelRow;
        }

        /**
         * Returns the model index of the first publishable whose unique parameter name equals
         * inUniqueName, or -1; the loop ends as soon as element stays non-null after a match.
         * inUniqueName must not be null.
         */
        private int getPublishableModelIndex(String inUniqueName)
        {
            // Locate the publishable with this unique parameter name
            TGFS_IPublishable element = null;
            int modelIndex = -1;
            for (int i = 0; element == null && i < mPublishablesListModel.getSize(); ++i)
            {
                element = mPublishablesListModel.getElementAt(i); 
                String uniqueName = element.getPublicParametersModel().getUniqueParameterName(
                        element.getOptionName());
                if (inUniqueName.equals(uniqueName))
                    modelIndex = i;
                else
                    element = null;
            }
            
            return modelIndex;
        }

        /**
         * Returns the first group row whose ID equals the publishable's default group ID, or -1,
         * for example for a publishable whose default group ID is null, which the group model
         * skipped.
         */
        private int getGroupModelIndex(TGFS_IPublishable element)
        {
            int modelRow = -1;
            
            for (int i = 0; modelRow < 0 && i < mPublishableGroupsListModel.getRowCount(); ++i)
            {
                PublishablesGroup group = (PublishablesGroup) mPublishableGroupsListModel.getValueAt(i, 0); 
                String groupID = group.getID();
                if (groupID.equals(element.getPublicParametersModel().getDefaultGroupID()))
                    modelRow = i;
            }
            return modelRow;
        }
    } 
    
    // Insertions, removals and attribute changes all rebuild the filter, so the table follows each
    // keystroke.
    private class SearchFieldDocumentHandler implements DocumentListener
    {
        @Override
        public void changedUpdate(DocumentEvent e)
        {
            updatePublishablesFilter();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            updatePublishablesFilter();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            updatePublishablesFilter();
        }
    }
    
    // Selection state lives in the rows themselves; this model only keeps the lead and anchor rows
    // and notifies listeners. Callers batch changes by setting valueIsAdjusting to true, which
    // suppresses events, and back to false in a finally block, which sends one event.
    private static class RowSelectionModel
    {
        /**
         * The lead is where keyboard navigation continues from; the anchor is the fixed end of a
         * shift-extended range. Both are set to null after removals and by clearSelection.
         */
        private DisclosableParameterRow mLeadRow;
        private DisclosableParameterRow mAnchorRow;
        private boolean mValueIsAdjusting;
        private List<ChangeListener> mSelectionChangeListeners = new ArrayList<>();

        public RowSelectionModel()
        {
        }

        public void setLeadRow(DisclosableParameterRow inRow)
        {
            mLeadRow = inRow;
        }

        public DisclosableParameterRow getLeadRow()
        {
            return mLeadRow;
        }

        public void setAnchorRow(DisclosableParameterRow inRow)
        {
            mAnchorRow = inRow;
        }

        public DisclosableParameterRow getAnchorRow()
        {
            return mAnchorRow;
        }

        /**
         * There is no nesting count: any call with false ends batching and fires an event, even if
         * nothing changed, so inner code must not switch adjusting off on behalf of an outer
         * caller.
         */
        public void setValueIsAdjusting(boolean inAdjusting)
        {
            mValueIsAdjusting = inAdjusting;
            if (!mValueIsAdjusting)
                fireSelectionChangeEvent(new ChangeEvent(this));
        }

        public boolean getValueIsAdjusting()
        {
            return mValueIsAdjusting;
        }

        /**
         * Outside a batch this fires an event even when the row already had that state, since the
         * row's own setSelected returns early but this method does not check.
         */
        public void setSelected(DisclosableParameterRow inRow, boolean inSelected)
        {
            inRow.setSelected(inSelected);
            if (!mValueIsAdjusting)
                fireSelectionChangeEvent(new ChangeEvent(this));
        }

        public boolean isSelected(DisclosableParameterRow inRow)
        {
            return inRow.isSelected();
        }

        public void addSelectionChangeListener(ChangeListener inListener)
        {
            mSelectionChangeListeners.add(inListener);
        }

        /**
         * Listeners are called in the order they were added.
         */
        public void fireSelectionChangeEvent(ChangeEvent inEvent)
        {
            for (ChangeListener listener : mSelectionChangeListeners)
                listener.stateChanged(inEvent);
        }
    }
    
	// Right-hand editor whose direct children are all DisclosableParameterRow instances, cast
	// freely throughout. A row whose getContent() is null is taken as a group row, since
	// createGroupPanel sets no content while createParameterPanel sets one in both its branches;
	// removal and disclosure walk forward from a group until the next such row.
	@SuppressWarnings({"rawtypes", "serial"})
    private static class PublicParametersEditor extends BG_TScrollablePanel
    {
        private TGFS_TPublishableListModel mPublishablesListModel;
        private TGFS_TTicketPublicParametersModel mPublicParametersModel;
        private AT_TPublicParameterGroup mRoot;
        private TGFS_TPublicParameterIconProvider mIconProvider;
        private GroupDisclosureChangedHandler mGroupDisclosureChangedHandler;
        private ParameterDisclosureChangedHandler mParameterDisclosureChangedHandler;
        // Preset row under the pointer during a drag; when set, a drop merges into that preset
        // instead of inserting at mInsertionIndex.
        private DisclosableParameterRow mTargetPresetRow;
        // Child index before which dropped rows are inserted, or -1 when no insertion point is
        // shown; the line is painted below child mInsertionIndex - 1.
        private int mInsertionIndex = -1;
        // Drag image and its pointer offset, built in DragStartHandler and handed out by
        // DragSourceHandler.
        private Point mVisualLocation;
        private Icon mVisualRepresentation;
        // True from exportAsDrag until exportDone; blocks a second drag start and the selection
        // change on mouse release.
        private boolean mDragging;
        private MouseHandler mSelectionHandler;
        private RowSelectionModel mSelectionModel;
        private Action mShowInAvailablePublicParametersAction;
        
        private Action mShowPresetParameterInAvailablePublicParametersAction;

        // Sets up the layout, drag and drop, mouse selection and keyboard bindings; the rows
        // themselves come later through setRoot and the add methods.
        public PublicParametersEditor(TGFS_TPublishableListModel inPublishableListModel, 
                TGFS_TTicketPublicParametersModel inModel)
        {
            // Must be focusable so mouse presses can move focus here and the key bindings below
            // can fire.
            setFocusable(true);

            mSelectionModel = new RowSelectionModel();
            
            mPublishablesListModel = inPublishableListModel;
            mPublicParametersModel = inModel;
            mIconProvider = new TGFS_TPublicParameterIconProvider();
            mGroupDisclosureChangedHandler = new GroupDisclosureChangedHandler();
            mParameterDisclosureChangedHandler = new ParameterDisclosureChangedHandler();
            mSelectionHandler = new MouseHandler();
            
            BG_TPageBoxLayout layout = new BG_TPageBoxLayout(6);
            layout.setCacheSizeRequirements(true);
            setLayout(layout);
            
            setBorder(new EmptyBorder(5, 5, 5, 5));
            // One drop target serves both row moves inside the editor and publishables dragged
            // from the table.
            setDropTarget(new DropTarget(this, new DropTargetHandler()));
            setTransferHandler(new DragSourceHandler());
            
            DragStartHandler startDragHandler = new DragStartHandler();
            addMouseListener(mSelectionHandler);
            addMouseListener(startDragHandler);
            addMouseMotionListener(startDragHandler);
            addSelectionChangeListener(new SelectionChangeHandler());
            
            // Bindings in this map fire while focus is anywhere inside the editor; a focused text
            // field's own bindings are tried first, so Delete inside a title field edits text
            // instead of removing rows.
            InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = getActionMap();
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
            
            // On macOS, Command+Backspace also removes the selected rows.
            if (BG_TSystem.MAC_OS_X)
            {
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "delete");
            }
            
            // The menu shortcut key is Ctrl on most platforms and Command on macOS; Shift with the
            // arrow keys extends the selection.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit()
                                                                                    .getMenuShortcutKeyMask()),
                                                                                    Actions.SELECT_ALL);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), Actions.SELECT_PREVIOUS_ROW);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK), Actions.SELECT_PREVIOUS_ROW_EXTEND);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), Actions.SELECT_NEXT_ROW);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK), Actions.SELECT_NEXT_ROW_EXTEND);
            
            actionMap.put("delete", new RemoveAction());
            actionMap.put(Actions.SELECT_ALL, new Actions(Actions.SELECT_ALL));
            actionMap.put(Actions.SELECT_PREVIOUS_ROW, new Actions(Actions.SELECT_PREVIOUS_ROW)); 
            actionMap.put(Actions.SELECT_PREVIOUS_ROW_EXTEND, new Actions(Actions.SELECT_PREVIOUS_ROW_EXTEND));
            actionMap.put(Actions.SELECT_NEXT_ROW, new Actions(Actions.SELECT_NEXT_ROW));
            actionMap.put(Actions.SELECT_NEXT_ROW_EXTEND, new Actions(Actions.SELECT_NEXT_ROW_EXTEND));
        }
        
        public void setShowInAvailablePublicParametersAction(Action inAction)
        {
            mShowInAvailablePublicParametersAction = inAction;
        }

        public void setShowPresetParameterInAvailablePublicParametersAction(Action inAction)
        {
            mShowPresetParameterInAvailablePublicParametersAction = inAction;
        }
        
        // Expects every child of inRoot to be a group and every child of a group to be an
        // AT_TPublicParameter, as the casts fail otherwise; rows are appended without touching the
        // model or removing existing rows.
        public void setRoot(AT_TPublicParameterGroup inRoot)
        {
            mRoot = inRoot;
            
            for(Iterator<?> it = mRoot.getChildren().iterator(); it.hasNext();)
            {
                AT_TPublicParameterGroup parameterGroup = (AT_TPublicParameterGroup)it.next();
                addGroup(parameterGroup);
            }
        }
        
        public AT_TPublicParameterGroup getRoot()
        {
            return mRoot;
        }
        
        // Inserts the group at the end of the root and appends its row at the end of the panel,
        // which keeps rows and model in the same order; the new group becomes the only selected
        // row and the lead and anchor.
        public void addGroup(String inName)
        {
            // Called outside a batch, so each row's deselection fires its own change event.
            clearSelection();
            
            AT_TPublicParameterGroup parameterGroup = new AT_TPublicParameterGroup(inName);
            mPublicParametersModel.insertNodeInto(parameterGroup, mRoot, mRoot.getChildren().size());
            
            DisclosableParameterRow component = addGroup(parameterGroup);
            revalidate();
            repaint();
            
            // Deferred so the scroll happens once the new row has been laid out.
            scrollRectToVisibleLater(component, new Rectangle(component.getPreferredSize()));
            
            mSelectionModel.setSelected(component, true);
            mSelectionModel.setLeadRow(component);
            mSelectionModel.setAnchorRow(component);
        }
        
        // The preset goes into the last group; its row is appended at the end of the panel, which
        // is right after that group's rows because the last group's rows come last.
        public void addPreset()
        {
            AT_TPublicParameterGroup root = getRoot();
            if(root.getChildren().isEmpty())
                addGroup(Loc.translate("tgf.pubparam.groupname"));
            
            clearSelection();
            
            // First find the parent (last "rootish" group added to the root element
            DisclosableParameterRow parentComponent = null;
            // Scanning backwards, the first row holding a group is the last group; disclosing it
            // makes its existing parameter rows visible next to the new one.
            Component[] components = getComponents();
            for(int i = components.length - 1; i >= 0; --i)
            {
                DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                if(component.getParameter() instanceof AT_TPublicParameterGroup)
                {
                    parentComponent = component;
                    break;
                }
            }
            if (parentComponent != null)
                parentComponent.setDisclosed(true);
            
            // Now, we add a Preset parameter to the root's last child group
            root = getRoot();
            // The root's last child and the last group row found above are the same group, since
            // rows follow model order.
            AT_TPublicParameterGroup parent = (AT_TPublicParameterGroup)root.getChildren().lastElement();
            Vector<AT_TRestrictedValue> restrictedValues = new Vector<>();
            // One placeholder setting, named by a translated text given the number 1, and default
            // index 0 pointing at it; nothing here adds option or display names, and
            // createParameterPanel builds a plain row only for exactly one of each, otherwise the
            // preset kind.
            restrictedValues.add(createRestrictedValuePlaceHolder(
                    Loc.translate("tgf.pubparam.predefinedsettingname", Integer.valueOf(1))));
            AT_TPublicParameter parameter = new AT_TPublicParameter();
            parameter.setRestrictedValues(restrictedValues);
            parameter.setDisplayName(Loc.translate("tgf.pubparam.Preset"));
            parameter.setDefault(0);
            int count = parent.getChildren().size();
            mPublicParametersModel.insertNodeInto(parameter, parent, count);
            
            DisclosableParameterRow panel = createParameterPanel(parameter);
            panel.setDisclosed(true);
            add(panel, getComponentCount());
            revalidate();
            repaint();
            scrollRectToVisibleLater(panel, new Rectangle(panel.getPreferredSize()));

            mSelectionModel.setSelected(panel, true);
            mSelectionModel.setLeadRow(panel);
            mSelectionModel.setAnchorRow(panel);
        }
        
        // Adds one parameter per publishable to the last group, creating a group named after the
        // first publishable's default group when none exists. The whole change is one selection
        // batch: afterwards the new rows are the only selected rows, the last one is lead and
        // anchor, and a single change event reaches the listeners. An empty list returns before
        // anything changes.
        public void addPublishables(List<TGFS_IPublishable> inPublishables)
        {
            if(inPublishables.isEmpty())
                return;
            mSelectionModel.setValueIsAdjusting(true);
            try
            {
                // Inside the batch, so clearing sends no events of its own.
                clearSelection();
               
                // If no groups exist, add the default group
                AT_TPublicParameterGroup root = getRoot();
                if(root.getChildren().isEmpty())
                {
                    // The new group is named after the default group of the first publishable.
                    TGFS_IPublishable firstPublishable = inPublishables.get(0);
                    AT_TPublicParameterGroup parameterGroup = new AT_TPublicParameterGroup(
                            firstPublishable.getPublicParametersModel().getDefaultGroupName());
                    // The group goes into the model first and then its still empty row into the
                    // panel, keeping both in the same order.
                    mPublicParametersModel.insertNodeInto(parameterGroup, mRoot, mRoot.getChildren().size());
            
                    addGroup(parameterGroup);
                }
                
                // Now find the parent (last "rootish" group added to the root element
                DisclosableParameterRow parentComponent = null;
                Component[] components = getComponents();
                for(int i = components.length - 1; i >= 0; --i)
                {
                    DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                    if(component.getParameter() instanceof AT_TPublicParameterGroup)
                    {
                        parentComponent = component;
                        break;
                    }
                }
                // Disclosing the group shows its rows, including the new ones appended after it.
                if (parentComponent != null)
                    parentComponent.setDisclosed(true);
                
                // Now, we add every publishable's corresponding parameter to the root's last child
                root = getRoot();
                AT_TPublicParameterGroup parent = (AT_TPublicParameterGroup)root.getChildren().lastElement();
                for(Iterator<TGFS_IPublishable> it = inPublishables.iterator(); it.hasNext();)
                {
                    TGFS_IPublishable publishable = it.next();
                    AT_TPublicParameter parameter = publishable.createPublicParameter();
                    // A publishable that yields no parameter is skipped and gets no row.
                    if(parameter == null)
                        continue;
                    int count = parent.getChildren().size();
                    mPublicParametersModel.insertNodeInto(parameter, parent, count);
                    
                    DisclosableParameterRow panel = createParameterPanel(parameter);
                    add(panel, getComponentCount());
                    // Each row gets its own revalidate and deferred scroll, while a single repaint
                    // follows the loop.
                    revalidate();
                    scrollRectToVisibleLater(panel, new Rectangle(panel.getPreferredSize()));
                    
                    mSelectionModel.setSelected(panel, true);
                    mSelectionModel.setLeadRow(panel);
                    mSelectionModel.setAnchorRow(panel);
                }
                repaint();
                // Notifies the publishables table that the parameter tree behind its list has
                // changed.
                mPublishablesListModel.fireTableDataChanged();
            }
            finally
            {
                // Ends the batch and sends the single selection event, which recomputes
                // highlights.
                mSelectionModel.setValueIsAdjusting(false);
            }
            
        }
        
        public RowSelectionModel getSelectionModel()
        {
            return mSelectionModel;
        }
        
        // Returns the group and parameter objects of the selected rows in row order, groups and
        // parameters mixed.
        public List<Object> getSelectedParameters()
        {
            List<Object> parameters = new ArrayList<>();
            Component[] components = getComponents();
            for (int i = 0, c = components.length; i < c; ++i)
            {
                DisclosableParameterRow row = (DisclosableParameterRow)components[i];
                if (row.isSelected())
                {
                    parameters.add(row.getParameter());
                }
            }
            return parameters;
        }
        
        public void addSelectionChangeListener(ChangeListener inListener)
        {
            mSelectionModel.addSelectionChangeListener(inListener);
        }
        
        // Deselects every row, each firing an event unless the caller has a batch open, and resets
        // lead and anchor to null.
        public void clearSelection()
        {
            Component[] components = getComponents();
            for (int i = 0, c = components.length; i < c; ++i)
            {
                DisclosableParameterRow row = (DisclosableParameterRow)components[i];
                mSelectionModel.setSelected(row, false);
            }
            mSelectionModel.setLeadRow(null);
            mSelectionModel.setAnchorRow(null);
        }
        
        // Swing paints a component before its children, so the insertion line and the drop hint
        // are drawn under the rows; the line sits in the gap below a row, where no row covers it.
        @Override
        protected void paintComponent(Graphics inGraphics)
        {
            super.paintComponent(inGraphics);
            
            paintInsertionLine(inGraphics);
            paintDropZone(inGraphics);
        }

        // Nothing is drawn for index -1 or 0; for index 3 a black bar 2 pixels tall spans the full
        // width, starting 2 pixels below the bottom of child 2.
        private void paintInsertionLine(Graphics inGraphics)
        {
            if(mInsertionIndex == -1 || mInsertionIndex <= 0)
                return;
            
            Rectangle r = getComponents()[mInsertionIndex - 1].getBounds();
            int y = r.y + r.height + 2;
            
            inGraphics.setColor(Color.BLACK);
            inGraphics.fillRect(0, y, getWidth(), 2);
        }
        
        // Drawn only while the editor has at most one row, for example a single empty group; the
        // hint text sits centred inside a grey rounded bar.
        private void paintDropZone(Graphics inGraphics)
        {
            if(getComponents().length > 1)
                return;
            String msg = Loc.translate("tgf.pubparam.DragPublicParametersHere");
            Graphics g = inGraphics.create();
            try
            {
                // Outside macOS the text uses the look and feel's "Viewport.font" in bold at 12
                // points.
                if(!BG_TSystem.MAC_OS_X)
                    g.setFont(UIManager.getFont("Viewport.font").deriveFont(Font.BOLD, 12.0f));
                FontMetrics fm = g.getFontMetrics();
                int width = fm.stringWidth(msg);
                int ascent = fm.getMaxAscent();
                int descent = fm.getMaxDescent();
                // Centres the text: with width 400 and a text width of 100, x is 150; with height
                // 300, ascent 12 and descent 4, the baseline y is 150 - 2 + 6 = 154.
                int x = getSize().width / 2 - width / 2;
                int y = getSize().height / 2 - descent / 2 + ascent / 2;
               
                // A second graphics copy carries the antialiasing hint for the bar only and is
                // disposed before the text is drawn with g.
                Graphics2D g2 = (Graphics2D)g.create();
                try
                {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    
                    // Shifts by half a pixel when BG_TSystem.QUARTZ_RENDERING is set, before the
                    // antialiased fill.
                    if(BG_TSystem.QUARTZ_RENDERING)
                        g2.translate(-.5, -.5);

                    // The bar extends 15 pixels past the text on each side, is 30 pixels tall
                    // around the vertical centre, and its arc of 30 makes both ends fully round.
                    RoundRectangle2D.Double rr = new RoundRectangle2D.Double(x-15, 
                            getSize().height/2 - 15, width+30.0, 30.0, 30.0, 30.0);
                    if(BG_TSystem.MAC_OS_X)
                        g2.setColor(new Color(0xB3,0xB3,0xB3));
                    else
                        g2.setColor(new Color(0xCC,0xCC,0xCC));
                    g2.fill(rr);
                }
                finally
                {
                    g2.dispose();
                }
                // The desktop text rendering hints, when the toolkit provides them, are applied to
                // g for the text only.
                @SuppressWarnings("unchecked")
                Map<RenderingHints.Key, ?> hints = 
                        (Map<RenderingHints.Key, ?>)Toolkit.getDefaultToolkit().getDesktopProperty(
                                "awt.font.desktophints");
                if(hints != null)
                    ((Graphics2D)g).addRenderingHints(hints);
               
                if(BG_TSystem.MAC_OS_X)
                    g.setColor(Color.WHITE);
                else
                    g.setColor(Color.GRAY);
                g.drawString(msg, x, y);
            }
            finally
            {
                g.dispose();
            }
        }
        
        // Appends the group's row followed by one row per child, which keeps the
        // group-then-parameters order; the model is not changed, so callers that create a new
        // group insert it into the model themselves.
        private DisclosableParameterRow addGroup(AT_TPublicParameterGroup inGroup)
        {
            DisclosableParameterRow component = createGroupPanel(inGroup);
            add(component);

            for (Iterator<?> it = inGroup.getChildren().iterator(); it.hasNext();)
            {
                AT_TPublicParameter parameter = (AT_TPublicParameter) it.next();
                DisclosableParameterRow parameterPanel = createParameterPanel(parameter);
                add(parameterPanel);
            }
            return component;
        }

        // The condition icon shows whether the group has a visible-if or an enabled-if predicate;
        // groups start disclosed, and their remove button removes the group together with its
        // parameter rows.
        private DisclosableParameterRow createGroupPanel(AT_TPublicParameterGroup inGroup)
        {
            int conditionCount = inGroup.getVisibleIfPredicate() != null || inGroup.getEnabledIfPredicate() != null ? 1 : 0;
            
            EditableTitle title = new EditableTitle();
            title.setParameter(inGroup);
            title.setIcon(BG_TImageIcon.LoadImageFor("public_title"));
            title.setTitle(inGroup.getName());
            
            final JButton conditionsButton = title.getEditConditionsButton();
            conditionsButton.setIcon(conditionCount != 0 ?
                 BG_TImageIcon.LoadImageFor("public_depended_1") :
            	 BG_TImageIcon.LoadImageFor("public_depended_0"));
            
            DisclosableParameterRow component = new DisclosableParameterRow();
            component.setParameter(inGroup);
            component.setDisclosed(true);
            component.setTitleComponent(title);
            // Applied after the title is installed so the title's labels and buttons get the small
            // size variant too.
            putClientPropertyRecursively(component, "JComponent.sizeVariant", "small");
            // Collapsing or expanding the group hides or shows the parameter rows that follow it.
            component.addPropertyChangeListener("disclosed", mGroupDisclosureChangedHandler);

            JButton removeButton = component.getRemoveButton();
            removeButton.addActionListener(new RemoveRowHandler(component));
            
            conditionsButton.addActionListener(new EditConditionalAvailabilityOptionsForRow(component));
            
            return component;
        }

        // A parameter with exactly one option name and exactly one display name gets a plain row;
        // anything else, such as two option names or no display name, gets a preset row with an
        // editable title and a TGFS_TPublicParameterPresetPanel.
        private DisclosableParameterRow createParameterPanel(AT_TPublicParameter inParameter)
        {
            boolean isPreset = inParameter.getOptionNames().size() != 1 || 
                inParameter.getDisplayNames().size() != 1;
            if(isPreset)
            {
                // If there is no name for this preset, use a generic name.
                String presetName = inParameter.getDisplayName() != null ? inParameter.getDisplayName() : 
                    Loc.translate("tgf.pubparam.Preset");
                
                int conditionCount = inParameter.getVisibleIfPredicate() != null || inParameter.getEnabledIfPredicate() != null ? 1 : 0;
                
                EditableTitle title = new EditableTitle();
                title.setParameter(inParameter);
                title.setIcon(BG_TImageIcon.LoadImageFor("public_preset"));
                title.setTitle(presetName);
                
                final JButton conditionsButton = title.getEditConditionsButton();
                conditionsButton.setIcon(conditionCount != 0 ?
                	BG_TImageIcon.LoadImageFor("public_depended_1") :
                	BG_TImageIcon.LoadImageFor("public_depended_0"));
                
                TGFS_TPublicParameterPresetPanel parameterPanel = new TGFS_TPublicParameterPresetPanel(
                    mPublishablesListModel, mPublicParametersModel);
                // The preset panel receives the dialog's show-in-available action here, at
                // creation, so that action must be set before rows are built.
                parameterPanel.setShowPresetParameterInAvailablePublicParametersAction(
                    mShowPresetParameterInAvailablePublicParametersAction);
                parameterPanel.setParameter(inParameter);
                DisclosableParameterRow component = new DisclosableParameterRow();
                component.setParameter(inParameter);
                component.setTitleComponent(title);                
                component.setContent(parameterPanel);
                
                putClientPropertyRecursively(component, "JComponent.sizeVariant", "small");
                // When the preset panel renames an option, predicates naming the old option are
                // rewritten to the new one.
                parameterPanel.addPropertyChangeListener("optionName", new PresetOptionNameChangedHandler());
                component.addPropertyChangeListener("disclosed", mParameterDisclosureChangedHandler);
                
                JButton removeButton = component.getRemoveButton();
                removeButton.addActionListener(new RemoveRowHandler(component));
            
                conditionsButton.addActionListener(new EditConditionalAvailabilityOptionsForRow(component));
            
                // Refresh the preset panel whenever the title's display name changes.
                title.addPropertyChangeListener("displayName", new PresetDisplayNameChangedHandler(
                    parameterPanel));                
                
                return component;
            }
            else
            {
                String name = inParameter.getDisplayName();
                int conditionCount = inParameter.getVisibleIfPredicate() != null || inParameter.getEnabledIfPredicate() != null ? 1 : 0;
                
                EditableTitle title = new EditableTitle();
                title.setParameter(inParameter);
                // Plain parameter titles can't be renamed: the pencil button is hidden and its
                // action disabled, which also keeps rename out of the popup and the double click.
                title.setTitleEditable(false);
                title.setIcon(mIconProvider.getIcon(inParameter));
                title.setTitle(name);
                
                final JButton conditionsButton = title.getEditConditionsButton();
                conditionsButton.setIcon(conditionCount != 0 ?
                		BG_TImageIcon.LoadImageFor("public_depended_1") :
                		BG_TImageIcon.LoadImageFor("public_depended_0"));
                
                TGFS_TPublicParameterPanel parameterPanel = new TGFS_TPublicParameterPanel(
                    mPublishablesListModel);
                parameterPanel.setParameter(inParameter);
                DisclosableParameterRow component = new DisclosableParameterRow();
                component.setParameter(inParameter);
                component.setTitleComponent(title);
                component.setContent(parameterPanel);
                
                putClientPropertyRecursively(component, "JComponent.sizeVariant", "small");
                component.addPropertyChangeListener("disclosed", mParameterDisclosureChangedHandler);
                
                JButton removeButton = component.getRemoveButton();
                removeButton.addActionListener(new RemoveRowHandler(component));
                
                conditionsButton.addActionListener(new EditConditionalAvailabilityOptionsForRow(component));
                
                // Edits in a plain parameter's panel rerun parametersChanged.
                parameterPanel.addPropertyChangeListener("parameter", new ParameterValueChangedHandler());
                
                return component;
            }
        }

        // Returns the row of the preset panel under the point, or null when the point is not
        // inside a preset panel's content; over a preset's title the result is null, so a drop
        // there inserts rather than merges.
        private DisclosableParameterRow getPresetRowAt(Point inP)
        {
            Component component = SwingUtilities.getDeepestComponentAt(this, inP.x, inP.y);
            TGFS_TPublicParameterPresetPanel presetPanel = 
                (TGFS_TPublicParameterPresetPanel)SwingUtilities.getAncestorOfClass(
                        TGFS_TPublicParameterPresetPanel.class, component);
            if(presetPanel == null)
                return null;
            return (DisclosableParameterRow)SwingUtilities.getAncestorOfClass(
                    DisclosableParameterRow.class, presetPanel);
        }

        // Returns the index of the first visible child whose vertical middle lies below the point,
        // or the child count when the point is past all of them; hidden rows of collapsed groups
        // are skipped. For rows spanning y 0 to 40 and 46 to 86, a point at y 30 gives index 1.
        private int getInsertionIndex(Point inP)
        {
            int index = -1;
            
            Component[] components = getComponents();
            for(int i = 0; i < components.length; ++i)
            {
                Component component = components[i];
                if(!component.isVisible())
                    continue;
                Rectangle b = component.getBounds();
                // A point above a row's middle inserts before that row, so the insertion line
                // snaps to the nearer gap.
                if(b.y + b.height / 2 > inP.y)
                {
                    index = i;
                    break;
                }
            }
            
            if(index == -1)
                index = components.length;
            
            return index;
        }
        
        // Sets the property on children before the parent, covering the whole subtree;
        // "JComponent.sizeVariant" is read by look and feels that support size variants, such as
        // the macOS Aqua one.
        private void putClientPropertyRecursively(JComponent inComponent, String inKey, Object inValue)
        {
            Component[] components = inComponent.getComponents();
            for(int i = 0; i < components.length; ++i)
            {
                Component component = components[i];
                if(component instanceof JComponent)
                    putClientPropertyRecursively((JComponent)component, inKey, inValue);
            }
            inComponent.putClientProperty(inKey, inValue);
        }
        
        // Indices into the current child order, ascending; they serve as drag data and so refer to
        // the rows as they stood when the drag began.
        private List<Integer> getSelectedRowsList()
        {
            List<Integer> list = new ArrayList<>();
            Component[] components = getComponents();
            for(int i = 0; i < components.length; ++i)
            {
                if(((DisclosableParameterRow)components[i]).isSelected())
                    list.add(Integer.valueOf(i));
            }
            return list;
        }
        
        private List<DisclosableParameterRow> getSelectedRowComponents()
        {
            List<DisclosableParameterRow> list = new ArrayList<>();
            Component[] components = getComponents();
            for(int i = 0; i < components.length; ++i)
            {
                DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                if(component.isSelected())
                    list.add(component);
            }
            return list;
        }
        
        // Runs a TGFS_TCleanupPredicateConverter, built from templates of the current groups, over
        // every row's predicates.
        private void updatePredicates()
        {
            BG_TTemplate[] templates = TGFS_TPredicateUtilities.getTemplates(getRoot().getChildren());
            
            BG_TPredicateConverter cleanupConverter = new BG_TPredicateConverter();
            cleanupConverter.setConverter(BG_IRule.class, new TGFS_TCleanupPredicateConverter(
            	templates));
            
            updatePredicates(cleanupConverter);
        }
        
        // A rule converter that renames comparisons on inOldName; with a null inNewName those
        // comparisons are dropped.
        private void updatePredicatesAttributeName(String inOldName, String inNewName)
        {
            BG_TPredicateConverter conv = new BG_TPredicateConverter();
            conv.setConverter(BG_IRule.class, new RenameAttributeConverter(inOldName, inNewName));
            updatePredicates(conv);
        }
        
        // Converts the visible-if and enabled-if predicates of every row; a setter is called only
        // when the converter returns a different object, and a null result clears that predicate.
        private void updatePredicates(BG_TPredicateConverter inConverter)
        {
            Component[] components = getComponents();
            for(int i = 0; i < components.length; ++i)
            {
                Object parameter = ((DisclosableParameterRow)components[i]).getParameter();
                if(parameter instanceof AT_TPublicParameter)
                {
                    AT_TPublicParameter param = (AT_TPublicParameter)parameter;
                    
                    BG_IPredicate oldVisibleIfPredicate = param.getVisibleIfPredicate();
                    if(oldVisibleIfPredicate != null)
                    {
                        BG_IPredicate newVisibleIfPredicate = inConverter.convert(
                                oldVisibleIfPredicate);
                        if(newVisibleIfPredicate != oldVisibleIfPredicate)
                            param.setVisibleIfPredicate(newVisibleIfPredicate);
                    }
                    
                    BG_IPredicate oldEnabledIfPredicate = param.getEnabledIfPredicate();
                    if(oldEnabledIfPredicate != null)
                    {
                        BG_IPredicate newEnabledIfPredicate = inConverter.convert(
                                oldEnabledIfPredicate);
                        if(newEnabledIfPredicate != oldEnabledIfPredicate)
                            param.setEnabledIfPredicate(newEnabledIfPredicate);
                    }
                }
                else if(parameter instanceof AT_TPublicParameterGroup)
                {
                    AT_TPublicParameterGroup group = (AT_TPublicParameterGroup)parameter;
                    
                    BG_IPredicate oldVisibleIfPredicate = group.getVisibleIfPredicate();
                    if(oldVisibleIfPredicate != null)
                    {
                        BG_IPredicate newVisibleIfPredicate = inConverter.convert(
                                oldVisibleIfPredicate);
                        if(newVisibleIfPredicate != oldVisibleIfPredicate)
                            group.setVisibleIfPredicate(newVisibleIfPredicate);
                    }
                    
                    BG_IPredicate oldEnabledIfPredicate = group.getEnabledIfPredicate();
                    if(oldEnabledIfPredicate != null)
                    {
                        BG_IPredicate newEnabledIfPredicate = inConverter.convert(
                                oldEnabledIfPredicate);
                        if(newEnabledIfPredicate != oldEnabledIfPredicate)
                            group.setEnabledIfPredicate(newEnabledIfPredicate);
                    }
                }
            }
        }
        
        // Recomputes each row's condition icon: "public_depended_1" when either predicate is set,
        // "public_depended_0" otherwise.
        private void updateConditionButtons()
        {
            // check all components and account for visible and enabled predicates to activate/not activate the button.
            Component[] components = getComponents();
            for (int i = 0, c = components.length; i < c; ++i)
            {
                DisclosableParameterRow component = (DisclosableParameterRow) components[i];
                Object parameter = component.getParameter();
                BG_IPredicate visiblePredicate = null;
                BG_IPredicate enabledPredicate = null;
                
                if (parameter instanceof AT_TPublicParameterGroup)
                {
                    visiblePredicate = ((AT_TPublicParameterGroup) parameter).getVisibleIfPredicate();
                    enabledPredicate = ((AT_TPublicParameterGroup) parameter).getEnabledIfPredicate();
                }
                else if (parameter instanceof AT_TPublicParameter)
                {
                    visiblePredicate = ((AT_TPublicParameter) parameter).getVisibleIfPredicate();
                    enabledPredicate = ((AT_TPublicParameter) parameter).getEnabledIfPredicate();
                }
                
                // Now set the status of the conditions button ...
                boolean hasConditions = visiblePredicate != null || enabledPredicate != null;
                
                EditableTitle title = (EditableTitle) component.getTitleComponent();
                JButton conditionsButton = title.getEditConditionsButton();
                conditionsButton.setIcon(hasConditions ?
                    BG_TImageIcon.LoadImageFor("public_depended_1") :
                    BG_TImageIcon.LoadImageFor("public_depended_0"));
            }
        }

        /**
         * Updates the current highlights of the view by looking at the current predicates 
         * and selection state.
         */
        private void updateHighlights()
        {
            // Determine if one and only one row is selected ...
            DisclosableParameterRow component = null;
            // Exactly one selected row is needed; a second selected row ends the scan with no row
            // as highlight source.
            Component[] components = getComponents();
            for (int i = 0; i < components.length; ++i)
            {
                DisclosableParameterRow row = (DisclosableParameterRow) components[i];
                if (row.isSelected())
                {
                    // More than one selected row: nothing is highlighted
                    if (component != null)
                    {
                        component = null;
                        break;
                    }
                    component = row;
                }
            }
            
            // Collect all attributes the selected row depends on
            Set<String> parameters = new HashSet<>();
            
            // Collects the attribute names used by the selected row's predicates; without a single
            // selected row the set stays empty and the parameter rows lose their highlight.
            if (component != null)
            {
                Object parameter = component.getParameter();
                if (parameter instanceof AT_TPublicParameterGroup)
                {
                    BG_IPredicate visiblePredicate = ((AT_TPublicParameterGroup) parameter).getVisibleIfPredicate();
                    if (visiblePredicate != null)
                        parameters.addAll(getAttributes(visiblePredicate));
                    BG_IPredicate enabledPredicate = ((AT_TPublicParameterGroup) parameter).getEnabledIfPredicate();
                    if (enabledPredicate != null)
                        parameters.addAll(getAttributes(enabledPredicate));
                }
                else if (parameter instanceof AT_TPublicParameter)
                {
                    BG_IPredicate visiblePredicate = ((AT_TPublicParameter) parameter).getVisibleIfPredicate();
                    if (visiblePredicate != null)
                        parameters.addAll(getAttributes(visiblePredicate));
                    BG_IPredicate enabledPredicate = ((AT_TPublicParameter) parameter).getEnabledIfPredicate();
                    if (enabledPredicate != null)
                        parameters.addAll(getAttributes(enabledPredicate));
                }
            }
            
            // Now, let's adjust the highlight status of all components ...
            for (int i = 0; i < components.length; ++i)
            {
                DisclosableParameterRow row = (DisclosableParameterRow) components[i];
                Object parameter = row.getParameter();
                
                // Parameter rows are highlighted when their first option name is among the
                // collected attributes, and group rows keep their state. For example, if the
                // selected row's visible-if compares attribute "mode", a row whose option names
                // start with "mode" is highlighted.
                if (parameter instanceof AT_TPublicParameter)
                {
                    Vector<String> names = ((AT_TPublicParameter) parameter).getOptionNames();
                    String name = null;
                    if (!names.isEmpty())
                        name = names.get(0); /* get the first one */
                    if (parameters.contains(name))
                        row.setHighlight(true);
                    else
                        row.setHighlight(false);
                }
            }
        }
        
        // Returns the row containing the point, or null over gaps and the editor's border.
        private DisclosableParameterRow getRowComponentAt(Point inP)
        {
            Component deepestComponent = SwingUtilities.getDeepestComponentAt(this, inP.x, inP.y);
            return (DisclosableParameterRow) SwingUtilities.getAncestorOfClass(
                DisclosableParameterRow.class, deepestComponent);
        }
        
        private EditableTitle getEditableTitleAt(Point inP)
        {
            Component deepestComponent = SwingUtilities.getDeepestComponentAt(this, inP.x, inP.y);
            return (EditableTitle) SwingUtilities.getAncestorOfClass(EditableTitle.class,
                deepestComponent);
        }
        
        // Removes the parameter rows after the group row up to the next group row or the end, each
        // with its model node, then the group row and its node. With rows G1, a, b, G2, removing
        // G1 removes a and b and stops at G2.
        private void removeGroup(DisclosableParameterRow inComponent)
        {
            Component[] components = getComponents();
            int index = Arrays.asList(components).indexOf(inComponent);
            if(index >= 0)
            {
                for(int i = index + 1; i < components.length; ++i)
                {
                    DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                    // The first row without content is the next group's row.
                    if(component.getContent() == null)
                        break;
                    Object parameter = component.getParameter();
                    remove(component);
                    if(parameter != null)
                        mPublicParametersModel.removeNodeFromParent(parameter);
                }
            }
            Object parameter = inComponent.getParameter();
            remove(inComponent);
            if(parameter != null)
                mPublicParametersModel.removeNodeFromParent(parameter);
            mPublishablesListModel.fireTableDataChanged();
        }
        
        // Removes the row and its parameter from the model; the publishables table is then told
        // its data changed.
        private void removeParameterRow(DisclosableParameterRow inComponent)
        {
            Object parameter = inComponent.getParameter();
            remove(inComponent);
            if(parameter != null)
                mPublicParametersModel.removeNodeFromParent(parameter);
            mPublishablesListModel.fireTableDataChanged();
        }
        
        // Predicates are cleaned first so the condition icons and highlights that follow see the
        // cleaned predicates.
        private void parametersChanged()
        {
            // Remove all predicates that make no sense.
            updatePredicates();
            
            // Update the Edit conditions buttons
            updateConditionButtons();
            
            // Update highlights
            updateHighlights();
        }
         
        // Each end of a selection batch, and each unbatched row selection change, recomputes
        // highlights.
        private class SelectionChangeHandler implements ChangeListener
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                updateHighlights();
            }
        }
        
        // Starts a row drag once the pointer, with the left button held, has moved more than the
        // platform drag threshold from the press point on either axis, and only when rows are
        // selected.
        private class DragStartHandler extends MouseAdapter
        {
            private int mDragThreshold;
            private MouseEvent mMousePressedEvent;

            @Override
            public void mousePressed(MouseEvent e)
            {
                // Read on every press, so a changed system setting applies from the next drag on.
                mDragThreshold = DragSource.getDragThreshold();
                mMousePressedEvent = e;
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                if (mDragging)
                    return;

                if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != InputEvent.BUTTON1_DOWN_MASK)
                    return;

                // Collect known selected rows
                List<Integer> rows = getSelectedRowsList();
                if (rows.isEmpty())
                    return;
                
                // For example, with a threshold of 5, moving from a press at (10, 10) to (14, 16)
                // starts the drag because dy is 6.
                int dx = Math.abs(e.getX() - mMousePressedEvent.getX());
                int dy = Math.abs(e.getY() - mMousePressedEvent.getY());
                if (dx > mDragThreshold || dy > mDragThreshold)
                {
                    JComponent c = (JComponent)e.getSource();
                    TransferHandler handler = getTransferHandler();
                    Component[] components = getComponents();
                    Rectangle bounds = null;
                    // The image covers the union of the selected rows' bounds; the rows list is
                    // non-empty here, so bounds gets set.
                    for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();)
                    {
                        Rectangle bof = components[iter.next().intValue()].getBounds();
                        if (bounds == null)
                            bounds = bof;
                        else
                            bounds = bounds.union(bof);
                    }
                    BufferedImage ghostyImage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = (Graphics2D)ghostyImage.getGraphics();
                    for(Iterator<Integer> it = rows.iterator(); it.hasNext();)
                    {
                        Component component = components[it.next().intValue()];
                        int yOffset = component.getBounds().y - bounds.y; 
                        // Each row is painted at its offset from the top of the union, so gaps and
                        // unselected rows between selected ones stay transparent.
                        g.translate(0, yOffset);
                        component.paint(g);
                        g.translate(0, -yOffset);
                    }
                    // On macOS, DST_IN with a source alpha of 0x80 scales every pixel's alpha by
                    // about 0.5, making the image half transparent.
                    if(BG_TSystem.MAC_OS_X)
                    {
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 
                                1.0f));
                        g.setColor(new Color(0xFF, 0xFF, 0xFF, 0x80));
                        g.fillRect(0, 0, bounds.width, bounds.height);
                    }
                    mVisualRepresentation = new ImageIcon(ghostyImage);
                    // The pointer's offset from the image's top-left corner; on macOS it is
                    // converted from the event source into the editor and negated.
                    mVisualLocation = new Point(e.getPoint());
                    mVisualLocation.x -= bounds.x;
                    mVisualLocation.y -= bounds.y;
                    
                    if(BG_TSystem.MAC_OS_X)
                    {
                        SwingUtilities.convertPoint(c, mVisualLocation, 
                            PublicParametersEditor.this);
                        mVisualLocation.x = -mVisualLocation.x;
                        mVisualLocation.y = -mVisualLocation.y;
                    }
                    // A new event with the editor as source and coordinates taken from the screen
                    // position is handed to exportAsDrag.
                    Point p = new Point(e.getLocationOnScreen());
                    SwingUtilities.convertPointFromScreen(p, PublicParametersEditor.this);
                    MouseEvent event = new MouseEvent(PublicParametersEditor.this, 
                            e.getID(), e.getWhen(), e.getModifiers() | e.getModifiersEx(), p.x, p.y, e.getClickCount(), 
                            e.isPopupTrigger(), e.getButton());
                    
                    // Set before exportAsDrag so the release handler leaves the selection alone
                    // and further drag events return early until exportDone.
                    mDragging = true;
                    handler.exportAsDrag(PublicParametersEditor.this, event, 
                            TransferHandler.MOVE);
                }
            }
        }
        
        // Exports only MOVE, with the selected row indices as data; the drop side reads them back
        // in the same editor.
        private class DragSourceHandler extends BG_TTransferHandler
        {
            @Override
            public int getSourceActions(JComponent inComponent)
            {
                return MOVE;
            }
            
            @Override
            protected Transferable createTransferable(JComponent inComponent)
            {
                return new TransferableRows(getSelectedRowsList());
            }
            
            public Point getVisualLocation()
            {
                return new Point(mVisualLocation);
            }
            
            @Override
            public Icon getVisualRepresentation(Transferable inTransferable)
            {
                return mVisualRepresentation;
            }
            
            /**
             * Clears the drag flag and repaints; the insertion line is cleared by the drop or
             * drag-exit handlers.
             */
            @Override
            protected void exportDone(JComponent inSource, Transferable inTransferable,
                int inAction)
            {
                mDragging = false;
                repaint();                
            }
        }
        
        // Bound to a row's own remove button, so it removes that row, and for a group all its
        // parameter rows, whatever the selection is.
        private class RemoveRowHandler implements ActionListener
        {
            private DisclosableParameterRow mComponent;
            
            public RemoveRowHandler(DisclosableParameterRow inComponent)
            {
                mComponent = inComponent;
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if(mComponent.getParameter() instanceof AT_TPublicParameterGroup)
                    removeGroup(mComponent);
                else
                    removeParameterRow(mComponent);
                revalidate();
                // Lead and anchor may point at removed rows, so both are cleared.
                mSelectionModel.setLeadRow(null);
                mSelectionModel.setAnchorRow(null);
                repaint();
                parametersChanged();
                
            }
        }
        
        // Selection by mouse. A plain left press on an already selected row leaves the selection
        // for the release, so a multi-row selection can be dragged, and a release without a drag
        // then reduces the selection to that row; other presses change the selection at once.
        private class MouseHandler extends MouseAdapter
        {
            private boolean mUpdatedSelectionInMousePressed;
        
            @Override
            public void mousePressed(MouseEvent e)
            {
                requestFocusInWindow();
                
                // Toggling uses the menu shortcut modifier and does not apply to the right button.
                boolean toggle = (e.getModifiers() & Toolkit.getDefaultToolkit().
                                           getMenuShortcutKeyMask()) != 0 && !SwingUtilities.isRightMouseButton(e);
                boolean leftMouseButtonPressed = SwingUtilities.isLeftMouseButton(e);
                DisclosableParameterRow clickedRow = getRowComponentAt(e.getPoint());
                boolean whatIsSelected = clickedRow != null && clickedRow.isSelected();
                // A plain left press on an already selected row keeps the selection until
                // the mouse is released, so that a drag can start
                mUpdatedSelectionInMousePressed = false;
                // A right press on an unselected row selects it first, so the popup acts on it; a
                // right press on a selected row keeps the existing selection.
                if (!whatIsSelected || toggle || !leftMouseButtonPressed)
                {
                    adjustSelection(e);
                    mUpdatedSelectionInMousePressed = true;
                }
                // Popup triggers are checked on both press and release because platforms raise
                // them on different events.
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }
            
            /**
             * Example: with rows A and B selected, pressing on B and releasing without moving
             * leaves only B selected, while dragging from B moves both.
             */
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // We apply selection if we updated nothing in mouse pressed and
                // we never dragged ...
                if (!mDragging && !mUpdatedSelectionInMousePressed)
                    adjustSelection(e);
                    
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }
            
            @Override
			public void mouseClicked(MouseEvent e)
            {
                // A left double click on an editable title starts renaming; plain parameter titles
                // have the action disabled, so nothing happens there.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
                {
                    EditableTitle editableTitle = getEditableTitleAt(e.getPoint());
                    if (editableTitle != null)
                    {
                        Action editTitleAction = editableTitle.getEditTitleAction();
                        if (editTitleAction != null && editTitleAction.isEnabled())
                            editTitleAction.actionPerformed(
                                new ActionEvent(editableTitle, ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            }

            /**
             * Only rows with an EditableTitle get a popup; rename is offered only when enabled,
             * and the conditions item applies to all selected rows, not only the clicked one.
             */
            private void showPopup(MouseEvent inE)
            {
                DisclosableParameterRow row = getRowComponentAt(inE.getPoint());
                if (row == null)
                    return;
                    
                Component titleComponent = row.getTitleComponent();
                if (titleComponent instanceof EditableTitle)
                {
                    Action editTitleAction = ((EditableTitle) titleComponent).getEditTitleAction();
                    JPopupMenu popup = new JPopupMenu();
                    if (editTitleAction.isEnabled())
                    {
                        popup.add(editTitleAction);
                        popup.addSeparator();
                    }
                        
                    popup.add(new EditConditionalAvailabilityOptions(row));
                    popup.addSeparator();
                    
                    popup.add(mShowInAvailablePublicParametersAction);

                    popup.show(PublicParametersEditor.this, inE.getPoint().x, inE.getPoint().y);
                }
            }

            /**
             * Applies a press or release as toggle, range or plain selection inside one batch,
             * then makes the clicked row, or null for empty space, both lead and anchor.
             */
            private void adjustSelection(MouseEvent inE)
            {
                mSelectionModel.setValueIsAdjusting(true);
                try
                {
                    DisclosableParameterRow row = getRowComponentAt(inE.getPoint());
                    boolean toggle = (inE.getModifiers() & Toolkit.getDefaultToolkit()
                                                                          .getMenuShortcutKeyMask()) != 0 && !SwingUtilities.isRightMouseButton(inE);
                    boolean range = inE.isShiftDown();
                    
                    // Flips only the clicked row; a click on empty space changes nothing.
                    if (toggle)
                    {
                        Component[] components = getComponents();
                        for (int i = 0, c = components.length; i < c; ++i)
                        {
                            DisclosableParameterRow current = (DisclosableParameterRow)components[i];
                            if (current == row)
                                mSelectionModel.setSelected(current, !mSelectionModel.isSelected(current));
                        }
                    }
                    else if (range)
                    {
                        // With anchor and clicked row being the same, nothing changes.
                        DisclosableParameterRow anchor = mSelectionModel.getAnchorRow();
                        if (anchor != row)
                        {
                            // state flips each time the walk reaches the anchor or the clicked
                            // row, so the rows between them, plus both ends, are selected. With
                            // anchor at row 1 and a shift click on row 3 of five rows, rows 1 to 3
                            // end up selected and rows 0 and 4 cleared; hidden rows keep their
                            // previous state.
                            boolean state = false;
                            Component[] components = getComponents();
                            for (int i = 0, c = components.length; i < c; ++i)
                            {
                                DisclosableParameterRow current = (DisclosableParameterRow)components[i];

                                boolean changeState = false;
                                boolean stateToSet = state;

                                // With a click on empty space no row changes state, so each
                                // visible row is deselected.
                                if (row != null && (current == row || current == anchor))
                                    changeState = true;

                                if (changeState)
                                    stateToSet = true;

                                // Only update the selection if the current row is visible ...
                                if (current.isVisible())
                                {
                                    mSelectionModel.setSelected(current, stateToSet);
                                }
                                if (changeState)
                                    state = !state;
                            }
                        }
                    }
                    else
                    {
                        // 502 is AWT's MOUSE_RELEASED ID: on release the selection collapses to
                        // the clicked row when it was already selected, or is cleared for a click
                        // on empty space; a release on an unselected row was already handled at
                        // press.
                        if (502 == inE.getID())
                        {
                            if (row == null || row.isSelected())
                            {
                                Component[] components = getComponents();
                                for (int i = 0, c = components.length; i < c; ++i)
                                {
                                    DisclosableParameterRow current = (DisclosableParameterRow)components[i];
                                    if (current == row)
                                        mSelectionModel.setSelected(current, true);
                                    else
                                        mSelectionModel.setSelected(current, false);
                                }
                            }
                        }
                        else
                        {
                            // If pressed on an already selected row, we just don't update right away, we'll see on release ...
                            if (row != null && row.isSelected())
                            {
                                mUpdatedSelectionInMousePressed = false;
                            }
                            else
                            {
                                Component[] components = getComponents();
                                for (int i = 0, c = components.length; i < c; ++i)
                                {
                                    DisclosableParameterRow current = (DisclosableParameterRow)components[i];
                                    if (current == row)
                                        mSelectionModel.setSelected(current, true);
                                    else
                                        mSelectionModel.setSelected(current, false);
                                }
                            }
                        }
                    }

                    mSelectionModel.setLeadRow(row);
                    mSelectionModel.setAnchorRow(row);
                    repaint();
                }
                finally
                {
                    mSelectionModel.setValueIsAdjusting(false);
                }
            }
        }
        
        // Shows or hides the parameter rows that follow the group up to the next group row; hidden
        // rows are deselected so keyboard and remove actions do not act on rows the user cannot
        // see.
        private class GroupDisclosureChangedHandler implements PropertyChangeListener
        {
            @Override
			public void propertyChange(PropertyChangeEvent inE)
            {
                DisclosableParameterRow root = (DisclosableParameterRow)inE.getSource();
                boolean disclosed = ((Boolean)inE.getNewValue()).booleanValue();
                Component[] components = getComponents();
                int index = Arrays.asList(components).indexOf(root);
                if(index < 0)
                    return;
                for(int i = index + 1; i < components.length; ++i)
                {
                    DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                    // A row without content starts the next group, where the walk ends.
                    if(component.getContent() == null)
                        return;
                    component.setVisible(disclosed);
                    if (!disclosed)
                        mSelectionModel.setSelected(component, false);
                }
            }
        }
        
        // When a parameter row is disclosed, it is scrolled into view after layout has given it
        // its new height.
        private class ParameterDisclosureChangedHandler implements PropertyChangeListener
        {
        	@Override
            public void propertyChange(PropertyChangeEvent inE)
            {
        		boolean disclosed = ((Boolean)inE.getNewValue()).booleanValue();
                if(disclosed)
                {
                    final DisclosableParameterRow component = (DisclosableParameterRow)inE.getSource();
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
						public void run()
                        {
                            component.scrollRectToVisible(
                                    new Rectangle(component.getPreferredSize()));
                        }
                    });
                }
            }
        }
        
        @SuppressWarnings("unchecked")
        private class DropTargetHandler implements DropTargetListener
        {
        	@Override
            public void dropActionChanged(DropTargetDragEvent inE)
            {
            }
            
            @Override
            public void dragEnter(DropTargetDragEvent inE)
            {
            }
            
            /**
             * Clears the insertion line when the drag leaves the editor.
             */
            @Override
            public void dragExit(DropTargetEvent inE)
            {
                mInsertionIndex = -1;
                repaint();
            }
            
            /**
             * Over a preset panel the drop will merge into that preset and the insertion line is
             * hidden; elsewhere the insertion index follows the pointer, with a repaint only when
             * it changes.
             */
            @Override
            public void dragOver(DropTargetDragEvent inE)
            {
                DisclosableParameterRow component = getPresetRowAt(inE.getLocation());
                if (component != null)
                {
                    mTargetPresetRow = component;
                    if (mInsertionIndex != -1)
                    {
                        mInsertionIndex = -1;
                        repaint();
                    }
                }
                else
                {
                    mTargetPresetRow = null;
                    int insertionIndex = getInsertionIndex(inE.getLocation());
                    if(mInsertionIndex != insertionIndex)
                    {
                        mInsertionIndex = insertionIndex;
                        repaint();
                    }
                }
            }
            
            /**
             * Handles rows moved inside the editor and publishables dragged from the table; the
             * outer finally resets the drag state and regains focus whether the drop was accepted,
             * rejected or failed.
             */
            @Override
            public void drop(DropTargetDropEvent inE)
            {
                try
                {
                    Transferable transferable = inE.getTransferable();
                    if(transferable == null)
                    {
                        inE.rejectDrop();
                        return;
                    }
                    
                    // Rejected when dragOver found neither an insertion point nor a target preset.
                    if (mInsertionIndex == -1 && mTargetPresetRow == null)
                    {
                        inE.rejectDrop();
                        return;
                    }
                    try
                    {
                        if(transferable.isDataFlavorSupported(TransferableRows.DATA_FLAVOR))
                        {
                            List<Integer> rows = (List<Integer>)transferable.getTransferData(
                                TransferableRows.DATA_FLAVOR);
                            
                            if(rows.isEmpty())
                            {
                                inE.rejectDrop();
                                return;
                            }
                            Component[] components = getComponents();

                            // Classifies the dragged rows; the loop stops once both kinds have
                            // been seen.
                            boolean containsGroups = false;
                            boolean containsPresets = false;
                            for (Iterator<Integer> iter = rows.iterator(); iter.hasNext() && 
                                    (!containsGroups || !containsPresets);)
                            {
                                int row = iter.next().intValue();
                                DisclosableParameterRow component = (DisclosableParameterRow) components[row];
                                if (component.getParameter() instanceof AT_TPublicParameterGroup)
                                    containsGroups = true;
                                if (component.getContent() instanceof TGFS_TPublicParameterPresetPanel)
                                    containsPresets = true;
                            }
                            
                            // If any group is among the dragged rows only group rows move, their
                            // parameters coming along with them; otherwise only parameter rows
                            // move.
                            List<DisclosableParameterRow> transferredComponents = 
                                new ArrayList<>(rows.size());
                            List<Integer> indexes = new ArrayList<>();
                            for(Iterator<Integer> it = rows.iterator(); it.hasNext();)
                            {
                                int row = it.next().intValue();
                                DisclosableParameterRow component = (DisclosableParameterRow)components[row];
                                Object parameter = component.getParameter();
                                if(containsGroups)
                                {
                                    if(parameter instanceof AT_TPublicParameterGroup)
                                    {
                                        transferredComponents.add(component);
                                        indexes.add(Integer.valueOf(row));
                                    }
                                }
                                else
                                {
                                    if(parameter instanceof AT_TPublicParameter)
                                    {
                                        transferredComponents.add(component);
                                        indexes.add(Integer.valueOf(row));
                                    }                  
                                }
                            }
                           
                            // Dropping onto a preset: reject groups and presets, since
                            // you can't drop a preset into a preset.
                            if (mTargetPresetRow != null)
                            {
                                // A preset accepts only plain parameters.
                                if (containsPresets || containsGroups)
                                {
                                    inE.rejectDrop();
                                    return;
                                }
                                else
                                {
                                    AT_TPublicParameter targetParameter = 
                                        (AT_TPublicParameter)mTargetPresetRow.getParameter();
                                    // When the preset had no display names before, the first
                                    // display name is replaced below by the preset's title:
                                    // dropping "Width" on an empty preset titled "Size" gives
                                    // display names ["Size"].
                                    boolean empty = targetParameter.getDisplayNames().isEmpty();
                                    boolean added = false;
                                    for (DisclosableParameterRow sourceRow : transferredComponents)
                                    {
                                        AT_TPublicParameter sourceParameter = 
                                            (AT_TPublicParameter)sourceRow.getParameter();
                                       
                                        // Add this parameter to our preset parameter.
                                        targetParameter.getOptionNames().addAll(sourceParameter.getOptionNames());
                                        // Option names, display name and type infos are appended,
                                        // and each preset setting gets an empty value for the new
                                        // option, keeping values aligned with option names.
                                        targetParameter.getDisplayNames().add(sourceParameter.getDisplayName());
                                        targetParameter.getTypeInfos().addAll(sourceParameter.getTypeInfos());
                                        Vector<AT_TRestrictedValue> restrictedValues =
                                            (Vector<AT_TRestrictedValue>) (Vector) targetParameter.getRestrictedValues();
                                        for (AT_TRestrictedValue restrictedValue : restrictedValues)
                                        {
                                            Vector<Object> values = restrictedValue.getValues();
                                            values.add(""); /* add a dummy value you can refill later */
                                        }
                                        
                                        // The source parameter leaves its group and its row leaves
                                        // the editor, since it now lives inside the preset.
                                        mPublicParametersModel.removeNodeFromParent(sourceParameter);
                                        remove(sourceRow);
                       
                                        added = true;
                                    }
                                    if (added)
                                    {
                                        if(empty)
                                        {
                                            List<String> displayNames = targetParameter.getDisplayNames();
                                            String parameterTitle = ((EditableTitle)mTargetPresetRow.getTitleComponent()).getTitle();
                                            displayNames.set(0, parameterTitle);
                                        }
                                        ((TGFS_TPublicParameterPresetPanel)mTargetPresetRow.getContent()).setParameter(
                                            targetParameter);
                                        mTargetPresetRow.setDisclosed(true);
                                        mPublicParametersModel.updateNode(targetParameter);
                                        mPublishablesListModel.fireTableDataChanged();
                                        parametersChanged();
                                        
                                        inE.acceptDrop(inE.getDropAction());
                                        inE.dropComplete(true);
                                        return;
                                    }
                                }
                            }
                            else if(containsGroups)
                            {
                                // index is the number of group rows before the insertion point,
                                // which is the target position among the root's children.
                                int targetIndex = mInsertionIndex;
                                int index = 0;
                                for(int i = 0; i < targetIndex; ++i)
                                {
                                    if(((DisclosableParameterRow)components[i]).getParameter() instanceof AT_TPublicParameterGroup)
                                        index++;
                                }
                                
                                // Groups are processed from the highest row down, so removing one
                                // group's rows leaves the snapshot indices of the groups still to
                                // be processed valid.
                                List<Integer> sortedIndexes = new ArrayList<>(indexes);
                                Collections.sort(sortedIndexes);
                                Collections.reverse(sortedIndexes);
                                List<DisclosableParameterRow> rowsToInsert = new ArrayList<>(
                                        sortedIndexes.size());
                                List<AT_TPublicParameterGroup> rootsToInsert = new ArrayList<>(
                                        sortedIndexes.size());
                                for(Iterator<Integer> it = sortedIndexes.iterator(); it.hasNext();)
                                {
                                    int row = it.next().intValue();
                                    AT_TPublicParameterGroup parameter = (AT_TPublicParameterGroup)((DisclosableParameterRow)components[row]).getParameter();
                                    int removedIndex = mPublicParametersModel.getIndexOfChild(mRoot, parameter);
                                    mPublicParametersModel.removeNodeFromParent(parameter);

                                    int rowCount = parameter.getChildren().size();
                                    // A group's rows are the group row plus one row per child,
                                    // kept contiguous by the row order; they are collected from
                                    // last to first.
                                    for(int i = row + rowCount; i >= row; --i)
                                    {
                                        DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                                        remove(i);
                                        rowsToInsert.add(component);
                                    }
                                    rootsToInsert.add(parameter);
                                    
                                    // A group removed from before the target position shifts that
                                    // position down by one.
                                    if(removedIndex != -1 && removedIndex < index)
                                        index--;
                                }
                                
                                // The panel index for the target position counts one row per
                                // preceding group plus its children.
                                int rowIndex = 0;
                                List<?> children = mRoot.getChildren();
                                for(int i = 0; i < index; ++i)
                                {
                                    rowIndex++;
                                    rowIndex += ((AT_TPublicParameterGroup)children.get(i)).getChildren().size();
                                }
                                // Inserting each group and each row at the same position reverses
                                // the collected order back to the original one. Example: rows G0,
                                // a, G1, b, G2 with G0 dropped before G2 give index 2, lowered to
                                // 1 by the removal, a row index of 2, and the result G1, b, G0, a,
                                // G2.
                                for(Iterator<AT_TPublicParameterGroup> it = rootsToInsert.iterator(); it.hasNext();)
                                    mPublicParametersModel.insertNodeInto(it.next(), mRoot, index);
                                for(Iterator<DisclosableParameterRow> it = rowsToInsert.iterator(); it.hasNext();)
                                    add(it.next(), rowIndex);
                            }
                            else
                            {
                                // Walks the rows before the insertion point: the last group seen
                                // becomes the parent and index counts the parameter rows after it.
                                // For rows G0, a, b, G1, c and a drop at the end, the parent is G1
                                // and index is 1.
                                int targetIndex = mInsertionIndex;
                                int index = -1;
                                AT_TPublicParameterGroup parent = null;
                                for(int i = 0; i < targetIndex; ++i)
                                {
                                    DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                                    Object parameter = component.getParameter();
                                    if(parameter instanceof AT_TPublicParameterGroup)
                                    {
                                        parent = (AT_TPublicParameterGroup)parameter;
                                        index = 0;
                                    }
                                    else
                                        index++;
                                }
                                // A drop before the first group has no parent group and is
                                // rejected.
                                if(parent == null)
                                {
                                    inE.rejectDrop();
                                    return;
                                }
                                
                                // Processed from the highest row down so the snapshot indices stay
                                // valid for removal.
                                List<Integer> sortedIndexes = new ArrayList<>(indexes);
                                Collections.sort(sortedIndexes);
                                Collections.reverse(sortedIndexes);
                                List<DisclosableParameterRow> rowsToInsert = new ArrayList<>(
                                        sortedIndexes.size());
                                List<AT_TPublicParameter> parametersToInsert = new ArrayList<>(
                                        sortedIndexes.size());
                                for(Iterator<Integer> it = sortedIndexes.iterator(); it.hasNext();)
                                {
                                    int row = it.next().intValue();
                                    DisclosableParameterRow component = (DisclosableParameterRow)components[row];
                                    AT_TPublicParameter parameter = (AT_TPublicParameter)component.getParameter();
                                    int removedIndex = mPublicParametersModel.getIndexOfChild(parent, parameter);
                                    mPublicParametersModel.removeNodeFromParent(parameter);
                                    remove(row);
                                    parametersToInsert.add(parameter);
                                    rowsToInsert.add(component);
                                    
                                    // Removed rows above the insertion point move it up by one; a
                                    // removedIndex below index lowers index, while a removedIndex
                                    // of -1 leaves it unchanged.
                                    if(row < targetIndex)
                                        targetIndex--;
                                    if(removedIndex != -1 && removedIndex < index)
                                        index--;
                                }
                                
                                // Same-position inserts restore the original order. Moving a from
                                // rows G0, a, b, G1, c to the end: the target drops from 5 to 4, a
                                // is inserted into G1 at index 1, and the rows become G0, b, G1,
                                // c, a.
                                for(int i = 0; i < rowsToInsert.size(); ++i)
                                {
                                    AT_TPublicParameter parameter = parametersToInsert.get(i);
                                    DisclosableParameterRow component = rowsToInsert.get(i);
                                    mPublicParametersModel.insertNodeInto(parameter, parent, index);
                                    add(component, targetIndex);
                                }
                            }
                            revalidate();
                            repaint();
                        }
                        else if (transferable.isDataFlavorSupported(TGFS_TTransferablePublishables.PUBLISHABLES_FLAVOR))
                        {
                            Vector<TGFS_IPublishable> transferredComponents = (Vector<TGFS_IPublishable>) transferable.
                                getTransferData(TGFS_TTransferablePublishables.PUBLISHABLES_FLAVOR);
                            
                            if(transferredComponents.isEmpty())
                            {
                                inE.rejectDrop();
                                return;
                            }
                            
                            if (mTargetPresetRow != null)
                            {
                                AT_TPublicParameter targetParameter = 
                                    (AT_TPublicParameter)mTargetPresetRow.getParameter();
                                boolean empty = targetParameter.getDisplayNames().isEmpty();
                                boolean added = false;
                                for (TGFS_IPublishable sourcePublishable : transferredComponents)
                                {
                                    // Publishables without a public parameter editor are skipped,
                                    // since the value for the preset settings is read from that
                                    // editor.
                                    if (sourcePublishable.getPublicParamEditor() == null)
                                        continue;
                                    
                                    // Add this parameter to our preset parameter.
                                    String uniqueParameterName = 
                                        sourcePublishable.getPublicParametersModel().
                                        getUniqueParameterName(sourcePublishable.getOptionName());
                                    targetParameter.getOptionNames().add(uniqueParameterName);
                                    targetParameter.getDisplayNames().add(sourcePublishable.getDisplayName());
                                    targetParameter.getTypeInfos().add(sourcePublishable.getTypeInfo());
                                    
                                    // Fetch restrictions from the publishable ...
                                    Object value = sourcePublishable.getPublicParamEditor().getCellEditorValue();
                                    // The publishable's current editor value becomes the new
                                    // option's value in each preset setting.
                                    Vector<AT_TRestrictedValue> restrictedValues =
                                        (Vector<AT_TRestrictedValue>) (Vector) targetParameter.getRestrictedValues();
                                    for (AT_TRestrictedValue restrictedValue : restrictedValues)
                                    {
                                        Vector<Object> values = restrictedValue.getValues();
                                        values.add(value);
                                    }
                                    
                                    added = true;
                                }
                                if (added)
                                {
                                    if(empty)
                                    {
                                        List<String> displayNames = targetParameter.getDisplayNames();
                                        String parameterTitle = ((EditableTitle)mTargetPresetRow.getTitleComponent()).getTitle();
                                        displayNames.set(0, parameterTitle);
                                    }
                                    ((TGFS_TPublicParameterPresetPanel)mTargetPresetRow.getContent()).setParameter(
                                        targetParameter);
                                    mTargetPresetRow.setDisclosed(true);
                                    mPublicParametersModel.updateNode(targetParameter);
                                    mPublishablesListModel.fireTableDataChanged();
                                    parametersChanged();
                                    
                                    inE.acceptDrop(inE.getDropAction());
                                    inE.dropComplete(true);
                                    return;
                                }
                            }
                            else
                            {
                                // Publishables that create no parameter are skipped.
                                List<AT_TPublicParameter> parameters = 
                                    new ArrayList<>(transferredComponents.size());
                                for (TGFS_IPublishable publishable : transferredComponents)
                                {
                                    AT_TPublicParameter parameter = publishable.createPublicParameter();
                                    if(parameter != null)
                                        parameters.add(parameter);
                                }
                               
                                revalidate();
                                repaint();
                                
                                int targetIndex = mInsertionIndex;
                                DisclosableParameterRow parentComponent = null;
                                AT_TPublicParameterGroup parent = null;
                                int index = -1;
                                Component[] components = getComponents();
                                for(int i = 0; i < targetIndex; ++i)
                                {
                                    DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                                    Object parameter = component.getParameter();
                                    if(parameter instanceof AT_TPublicParameterGroup)
                                    {
                                        parentComponent = component;
                                        parent = (AT_TPublicParameterGroup)parameter;
                                        index = 0;
                                    }
                                    else
                                        index++;
                                }
                                // With no group before the insertion point a default group is
                                // added; in an empty editor that group is row 0, so the new rows
                                // go right after it, at position 0 in the group.
                                if(parent == null)
                                {
                                    addGroup(Loc.translate("tgf.pubparam.groupname"));
                                    parentComponent = (DisclosableParameterRow)getComponents()[0];
                                    parent = (AT_TPublicParameterGroup)parentComponent.getParameter();
                                    targetIndex++;
                                    index = 0;
                                }
                                
                                // The selection changes below form one batch: all rows are
                                // cleared, then the new rows are selected in order, the last
                                // becoming lead and anchor.
                                mSelectionModel.setValueIsAdjusting(true);
                                try
                                {
                                    components = getComponents();
                                    for (int i = 0, c = components.length; i < c; ++i)
                                    {
                                        DisclosableParameterRow component = (DisclosableParameterRow)components[i];
                                        mSelectionModel.setSelected(component, false);
                                    }

                                    for(Iterator<AT_TPublicParameter> it = parameters.iterator(); it.hasNext();)
                                    {
                                        AT_TPublicParameter parameter = it.next();
                                        // Each parameter goes into the parent at the next index
                                        // and its row to the next panel position, so the dropped
                                        // order is kept.
                                        mPublicParametersModel.insertNodeInto(parameter, parent, index++);
                                        DisclosableParameterRow component = createParameterPanel(parameter);
                                        add(component, targetIndex);
                                        targetIndex++;

                                        mSelectionModel.setSelected(component, true);
                                        mSelectionModel.setLeadRow(component);
                                        mSelectionModel.setAnchorRow(component);
                                    }
                                    mPublishablesListModel.fireTableDataChanged();
                                    // Disclosing the parent shows the new rows if the group was
                                    // collapsed.
                                    if(parentComponent != null)
                                        parentComponent.setDisclosed(true);
                                }
                                finally
                                {
                                    mSelectionModel.setValueIsAdjusting(false);
                                }
                            }
                        }
                        // Reached by each branch above that did not return early, including a
                        // preset merge that added nothing.
                        inE.acceptDrop(inE.getDropAction());
                        inE.dropComplete(true);
                    }
                    catch(Exception e)
                    {
                        // Any exception while reading or applying the drop is printed and the drop
                        // rejected; changes already applied stay.
                        e.printStackTrace();
                        inE.rejectDrop();
                    }
                }
                finally
                {
                    // Runs after the early returns above as well.
                    mInsertionIndex = -1;
                    mTargetPresetRow = null;
                    revalidate();
                    repaint();
                    requestFocusInWindow();
                }
            }
        }
        
        // Reruns predicate cleanup, icons and highlights when a plain parameter's panel reports a
        // change.
        private class ParameterValueChangedHandler implements PropertyChangeListener
        {
        	@Override
            public void propertyChange(PropertyChangeEvent inE)
            {
            	parametersChanged();
            }
        }
        // Fired by the title after it commits a rename of the preset.
        private class PresetDisplayNameChangedHandler implements PropertyChangeListener
        {
            private TGFS_TPublicParameterPresetPanel mPresetPanel;

            public PresetDisplayNameChangedHandler(TGFS_TPublicParameterPresetPanel inPresetPanel)
            {
                super();
                
                mPresetPanel = inPresetPanel;
            }

        	@Override
            public void propertyChange(PropertyChangeEvent inE)
            {
                // Re-apply the parameter so the preset panel regenerates its table model
        	    mPresetPanel.setParameter(mPresetPanel.getParameter());
            }
        }        
        
        // Keeps conditions pointing at a preset option after the preset panel renames it, then
        // refreshes icons and highlights; the cleanup converter is not run here.
        private class PresetOptionNameChangedHandler implements PropertyChangeListener
        {
            @Override
            public void propertyChange(PropertyChangeEvent inE) {
                String oldOptionName = (String) inE.getOldValue();
                String newOptionName = (String) inE.getNewValue();

                updatePredicatesAttributeName(oldOptionName, newOptionName);
                updateConditionButtons();
                updateHighlights();
            }
        }
        
        // Rewrites comparison predicates on the old attribute and returns any other predicate as
        // is; a matching comparison becomes one on the new attribute, or null when the new name is
        // null. predicate.getAttribute() must not be null here.
        private static class RenameAttributeConverter implements BG_IPredicateConverter
        {
            private String mOldAttributeName;
            private String mNewAttributeName;
            
            public RenameAttributeConverter(String inOldAttributeName, String inNewAttributeName)
            {
                mOldAttributeName = inOldAttributeName;
                mNewAttributeName = inNewAttributeName;
            }
            
            @Override
			public BG_IPredicate convert(BG_IPredicate inPredicate)
            {
                if(!(inPredicate instanceof BG_TComparisonPredicate))
                    return inPredicate;
                BG_TComparisonPredicate predicate = (BG_TComparisonPredicate)inPredicate;
                if(predicate.getAttribute().equals(mOldAttributeName))
                {
                    if(mNewAttributeName == null)
                        return null;
                    return predicate.withAttribute(mNewAttributeName);
                }
                return inPredicate;
            }
        }
        
        // Bound to Delete: removes each selected row, and a selected group removes its parameter
        // rows as well.
        private class RemoveAction extends AbstractAction
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                List<DisclosableParameterRow> selectedRows = getSelectedRowComponents();
                List<Object> processedItems = new ArrayList<>();
                
                // For each selected 'item', find the corresponding panel and remove them ...
                for (Iterator<DisclosableParameterRow> iter = selectedRows.iterator(); iter.hasNext();)
                {
                    DisclosableParameterRow component = iter.next();
                    Object parameter = component.getParameter();
                     
                    // Selected rows come in row order, so a group precedes its children; children
                    // recorded when their group was removed are skipped instead of being removed a
                    // second time.
                    if (processedItems.contains(parameter))
                        continue;
                    
                    if(parameter instanceof AT_TPublicParameterGroup)
                    {
                        processedItems.addAll(((AT_TPublicParameterGroup)parameter).getChildren());
                        removeGroup(component);
                    }
                    else
                        removeParameterRow(component);
                }
                revalidate();
                mSelectionModel.setLeadRow(null);
                mSelectionModel.setAnchorRow(null);
                repaint();
                parametersChanged();
            }
        }
        
        // Popup action: the dialog starts from the clicked row's predicates and its result is
        // written to each selected row; with more than one selected row the dialog shows a message
        // with the count.
        private class EditConditionalAvailabilityOptions extends AbstractAction
        {
            private DisclosableParameterRow mRow;
            
            public EditConditionalAvailabilityOptions(DisclosableParameterRow inRow)
            {
                putValue(Action.NAME, Loc.translate("tgf.menuitem.ConditionalAvailability"));
                mRow = inRow;
            }

            @Override
            public void actionPerformed(ActionEvent inE)
            {
                Object parameter = mRow.getParameter();
                BG_IPredicate visibleIfPredicate = null;
                BG_IPredicate enabledIfPredicate = null;
                if(parameter instanceof AT_TPublicParameterGroup) 
                {
                   visibleIfPredicate = ((AT_TPublicParameterGroup)parameter).getVisibleIfPredicate();
                   enabledIfPredicate = ((AT_TPublicParameterGroup)parameter).getEnabledIfPredicate();
                }
                else if(parameter instanceof AT_TPublicParameter)
                {
                   visibleIfPredicate = ((AT_TPublicParameter)parameter).getVisibleIfPredicate();
                   enabledIfPredicate = ((AT_TPublicParameter)parameter).getEnabledIfPredicate();
                }
                
                // The edited predicates are applied to all selected rows.
                List<DisclosableParameterRow> components = getSelectedRowComponents();
                
                String message = null;
                if (components.size() > 1)
                    message = Loc.translate("tgf.message.EditConditionForMultipleParameters", 
                            components.size());
                
                // The predicate dialog is given the root's list of groups.
                Vector<Object> parameters = mRoot.getChildren();
                Window owner = SwingUtilities.getWindowAncestor(PublicParametersEditor.this);
                TGFS_TPublicParameterPredicateDialog dlg = new TGFS_TPublicParameterPredicateDialog(
                        owner, (List) parameters);
                dlg.setMessage(message);
                dlg.setVisibleIfPredicate(visibleIfPredicate);
                dlg.setEnabledIfPredicate(enabledIfPredicate);
                dlg.setLocationRelativeTo(null);
                dlg.setVisible(true);
                // The option is read after setVisible returns; any option other than YES leaves
                // the predicates unchanged.
                if(BG_TOptionPane.Option.YES.equals(dlg.getOption()))
                {
                    Component[] c = getComponents();
                    
                    for (int i = 0; i < c.length; ++i)
                    {
                        DisclosableParameterRow component = (DisclosableParameterRow)c[i];
                        if (component.isSelected())
                        {
                            Object p = component.getParameter();
                            
                            // Apply requested predicate
                            if(p instanceof AT_TPublicParameterGroup)
                            {
                                ((AT_TPublicParameterGroup)p).setVisibleIfPredicate(dlg.getVisibleIfPredicate());
                                ((AT_TPublicParameterGroup)p).setEnabledIfPredicate(dlg.getEnabledIfPredicate());
                            }
                            else if(p instanceof AT_TPublicParameter)
                            {
                                ((AT_TPublicParameter)p).setVisibleIfPredicate(dlg.getVisibleIfPredicate());
                                ((AT_TPublicParameter)p).setEnabledIfPredicate(dlg.getEnabledIfPredicate());
                            }
                        }
                    }
                    
                    parametersChanged();
                }
            }
        }
        
        // Bound to the condition button in a row's title: edits and writes back only that row's
        // predicates.
        private class EditConditionalAvailabilityOptionsForRow extends AbstractAction
        {
            private DisclosableParameterRow mRow;
            
            public EditConditionalAvailabilityOptionsForRow(DisclosableParameterRow inRow)
            {
                mRow = inRow;
                putValue(Action.NAME, Loc.translate("tgf.menuitem.ConditionalAvailability"));
            }

            @Override
            public void actionPerformed(ActionEvent inE)
            {
                Object parameter = mRow.getParameter();
                BG_IPredicate visibleIfPredicate = null;
                BG_IPredicate enabledIfPredicate = null;
                if(parameter instanceof AT_TPublicParameterGroup) 
                {
                   visibleIfPredicate = ((AT_TPublicParameterGroup)parameter).getVisibleIfPredicate();
                   enabledIfPredicate = ((AT_TPublicParameterGroup)parameter).getEnabledIfPredicate();
                }
                else if(parameter instanceof AT_TPublicParameter)
                {
                   visibleIfPredicate = ((AT_TPublicParameter)parameter).getVisibleIfPredicate();
                   enabledIfPredicate = ((AT_TPublicParameter)parameter).getEnabledIfPredicate();
                }
                
                // Only the predicates of this row are edited, regardless of the selection.
                
                Vector<Object> parameters = mRoot.getChildren();
                Window owner = SwingUtilities.getWindowAncestor(PublicParametersEditor.this);
                TGFS_TPublicParameterPredicateDialog dlg = new TGFS_TPublicParameterPredicateDialog(
                        owner, (List) parameters);
                dlg.setVisibleIfPredicate(visibleIfPredicate);
                dlg.setEnabledIfPredicate(enabledIfPredicate);
                dlg.setLocationRelativeTo(null);
                dlg.setVisible(true);
                if(BG_TOptionPane.Option.YES.equals(dlg.getOption()))
                {
                    // Apply requested predicate
                    if(parameter instanceof AT_TPublicParameterGroup)
                    {
                        ((AT_TPublicParameterGroup)parameter).setVisibleIfPredicate(dlg.getVisibleIfPredicate());
                        ((AT_TPublicParameterGroup)parameter).setEnabledIfPredicate(dlg.getEnabledIfPredicate());
                    }
                    else if(parameter instanceof AT_TPublicParameter)
                    {
                        ((AT_TPublicParameter)parameter).setVisibleIfPredicate(dlg.getVisibleIfPredicate());
                        ((AT_TPublicParameter)parameter).setEnabledIfPredicate(dlg.getEnabledIfPredicate());
                    }
                 
                    parametersChanged();
                }
            }
        }
        
        // Keyboard selection actions for the editor rows
        private static class Actions extends AbstractAction
        {
            /**
             * Selection modes for changeSelection.
             */
            private static final int CHANGE_LEAD = 0;
            private static final int CHANGE_SELECTION = 1;
            private static final int EXTEND_SELECTION = 2;
            
            // Strings used for key bindings

            /**
                * Select All items in the list
                */
            private static final String SELECT_ALL = "selectAll";

            /**
                * Move the selection to the previous item
                */
            private static final String SELECT_PREVIOUS_ROW = "selectPreviousRow";
            
            /**
                * Extend the selection to the previous item
                */
            private static final String SELECT_PREVIOUS_ROW_EXTEND = "selectPreviousRowExtendSelection";
                
            private static final String SELECT_PREVIOUS_ROW_CHANGE_LEAD = "selectPreviousRowChangeLead";
            
            /**
                * Move the selection to the next item
                */
            private static final String SELECT_NEXT_ROW = "selectNextRow";
            
            /**
                * Extend the selection to the next item
                */
            private static final String SELECT_NEXT_ROW_EXTEND = "selectNextRowExtendSelection";

            public Actions(String name) {
                super(name);
            }
    
            /**
             * Dispatches to the selection method matching this action's name.
             * @param evt the event
             */
            public void actionPerformed(ActionEvent evt)
            {
                // The name is compared by identity, which works because each instance is built
                // with one of these constants and getValue returns that same string.
                String key = (String) getValue(Action.NAME);
                // Actions run from key bindings get the component that owns the binding as source,
                // which here is the editor.
                PublicParametersEditor parent = (PublicParametersEditor) evt.getSource();
                
                if (key == SELECT_ALL)
                    selectAll(parent);
                else if (key == SELECT_NEXT_ROW)
                    changeSelection(parent, CHANGE_SELECTION, getNextIndex(parent, 1));
                else if (key == SELECT_NEXT_ROW_EXTEND)
                    changeSelection(parent, EXTEND_SELECTION, getNextIndex(parent, 1));
                else if (key == SELECT_PREVIOUS_ROW)
                    changeSelection(parent, CHANGE_SELECTION, getNextIndex(parent, -1));
                else if (key == SELECT_PREVIOUS_ROW_EXTEND)
                    changeSelection(parent, EXTEND_SELECTION, getNextIndex(parent, -1));
            }

            /**
             * Returns the next visible row after the lead in the given direction, or the lead
             * itself at the edge; without a lead it returns the first or last visible row, and -1
             * when no row is visible. With rows G shown, a and b hidden, G2 shown and lead G,
             * moving down gives 3.
             */
            private static int getNextIndex(PublicParametersEditor parent, int inDirection)
            {                
                DisclosableParameterRow leadRow = parent.getSelectionModel().getLeadRow();
                Component[] components = parent.getComponents();
                
                if (leadRow != null)
                {
                    int leadRowIndex = Arrays.asList(components).indexOf(leadRow);
                    if (inDirection > 0)
                    {
                        // Hidden rows, such as those of a collapsed group, are skipped.
                        for (int i = leadRowIndex; i < components.length - 1; ++i)
                        {
                            if (components[i + 1].isVisible())
                                return i + 1;
                        }
                        return leadRowIndex;
                    }
                    else 
                    {
                        for (int i = leadRowIndex; i > 0; --i)
                        {
                            if (components[i - 1].isVisible())
                                return i - 1;
                        }
                        return leadRowIndex;
                    }
                }
                else
                {
                    if (inDirection > 0)
                    {
                        for (int i = 0; i < components.length; ++i)
                        {
                            if (components[i].isVisible())
                                return i;
                        }
                        return -1;
                    }
                    else 
                    {
                        for (int i = parent.getComponentCount() - 1; i >= 0; --i)
                        {
                            if (components[i].isVisible())
                                return i;
                        }
                        return -1;
                    }
                }
            }

            /**
             * An index below 0 does nothing.
             */
            private static void changeSelection(PublicParametersEditor parent, int type, int index)
            {
                if(index < 0)
                    return;
                switch (type)
                {
                    // Selects only the target row and moves both lead and anchor there.
                    case CHANGE_SELECTION :
                    {                        
                        RowSelectionModel model = parent.getSelectionModel();
                        model.setValueIsAdjusting(true);
                        try 
                        {
                            Component[] components = parent.getComponents();
                            
                            for (int i = 0; i < components.length; ++i)
                                model.setSelected(((DisclosableParameterRow) components[i]), i == index);
                            
                            model.setAnchorRow(((DisclosableParameterRow) components[index]));
                            model.setLeadRow(((DisclosableParameterRow) components[index]));
                            
                            parent.repaint();
                        }
                        finally
                        {
                            model.setValueIsAdjusting(false);
                        }
                        break;
                    }
                   
                    // Selects the visible rows between the anchor and the target; the anchor stays
                    // and the lead moves. With the anchor on row 2, pressing Shift+Down twice
                    // selects rows 2 to 3 and then rows 2 to 4; without an anchor only the target
                    // row is selected.
                    case EXTEND_SELECTION :
                    {
                        RowSelectionModel model = parent.getSelectionModel();
                        model.setValueIsAdjusting(true);
                        try
                        {
                            Component[] components = parent.getComponents();
                            List<Component> list = Arrays.asList(components);
                            int leadIndex = list.indexOf(model.getAnchorRow());
                            if(leadIndex == -1)
                                leadIndex = index;
                            int from = Math.min(leadIndex, index);
                            int to = Math.max(leadIndex, index);
                            
                            for(int i = 0; i < components.length; ++i)
                            {
                                DisclosableParameterRow row = (DisclosableParameterRow)components[i];
                                model.setSelected(row, i >= from && i <= to && row.isVisible());
                            }
                            model.setAnchorRow(((DisclosableParameterRow) components[leadIndex]));
                            model.setLeadRow(((DisclosableParameterRow) components[index]));
                            parent.repaint();
                        }
                        finally
                        {
                            model.setValueIsAdjusting(false);
                        }
                        break;
                    }
                }
            }

            /**
             * Selects every row, hidden ones included, in one batch; lead and anchor are left as
             * they were.
             */
            private static void selectAll(PublicParametersEditor parent)
            {
                RowSelectionModel model = parent.getSelectionModel();
                model.setValueIsAdjusting(true);
                try
                {
                    Component[] components = parent.getComponents();
                    for(int i = 0; i < components.length; ++i)
                    {
                        DisclosableParameterRow row = (DisclosableParameterRow)components[i];
                        model.setSelected(row, true);
                    }
                    parent.repaint();
                }
                finally
                {
                    model.setValueIsAdjusting(false);
                }
            }
        } // End class Actions
    }
    
    // Title bar content: an icon, a card panel switching between a bold label and a text field, a
    // rename button and a condition button. Enter or leaving the field commits the new name, and
    // Escape reverts it.
    private static class EditableTitle extends JPanel
    {
        private static final String FIXED_TITLE = "StaticTitlePanel";
        private static final String EDITABLE_TITLE = "EditTitlePanel";
        
        private JLabel mIcon;
        private JLabel mLabel;
        private JTextField mTitle;
        private JButton mEditTitleButton;
        private JButton mEditConditionsButton;
        private JPanel mCardPanel;
        private CardLayout mCardLayout;
        private Object mParameter;
        private EditTitleAction mEditTitleAction;
        
        public EditableTitle()
        {
            setOpaque(false);
            mIcon = new JLabel();
            mIcon.setOpaque(false);
            mLabel = new JLabel();
            mLabel.setInheritsPopupMenu(true);
            // Bold 14-point version of the label's font.
            mLabel.setFont(new Font(mLabel.getFont().getName(), Font.BOLD, 14));
            mLabel.setOpaque(false);
            mTitle = new JTextField();
            mEditTitleAction = new EditTitleAction();
            mEditTitleButton = new JButton(mEditTitleAction);
            mEditTitleButton.setUI(new BG_TIconButtonUI());
            mEditTitleButton.setIcon(BG_TImageIcon.LoadImageFor("pencil-in-blue-circle"));
            mEditTitleButton.setText(null);
            mEditConditionsButton = new JButton();
            mEditConditionsButton.setUI(new BG_TIconButtonUI());
            mEditConditionsButton.setIcon(BG_TImageIcon.LoadImageFor("public_depended_0"));
            mEditConditionsButton.setText(null);
            
            mCardLayout = new CardLayout();
            mCardPanel = new JPanel(mCardLayout);
            mCardPanel.setOpaque(false);
            mCardPanel.setInheritsPopupMenu(true);
            mCardPanel.add(mLabel, FIXED_TITLE);
            mCardPanel.add(mTitle, EDITABLE_TITLE);
            
            BG_TLineBoxLayout layout = new BG_TLineBoxLayout();
            layout.setCacheSizeRequirements(true);
            setLayout(layout);
            add(mIcon);
            add(Box.createHorizontalStrut(4));
            add(mCardPanel, "Horizontal");
            add(Box.createHorizontalStrut(4));
            add(mEditTitleButton);
            add(Box.createHorizontalStrut(4));
            add(mEditConditionsButton);
            
            // Enter, focus loss and Escape are the three ways out of editing.
            mTitle.addActionListener(new TitleActionHandler());
            mTitle.addFocusListener(new TitleFocusLostHandler());
            mTitle.addKeyListener(new TitleKeyPressedHandler());
        }
  
        public void setParameter(Object inParameter)
        {
            mParameter = inParameter;
        }
        
        public void setIcon(Icon inIcon)
        {
            mIcon.setIcon(inIcon);
        }
        
        /**
         * Hides the rename button and disables the action that the double click and the popup
         * check.
         */
        public void setTitleEditable(boolean inTitleEditable)
        {
            mEditTitleButton.setVisible(inTitleEditable);
            mEditTitleAction.setEnabled(inTitleEditable);
        }
        
        /**
         * Group names appear in curly quotation marks on the label while the field holds the bare
         * text; setParameter must run first, since the parameter's type decides the quoting.
         */
        public void setTitle(String inTitle)
        {
            String label;
            if(mParameter instanceof AT_TPublicParameterGroup)
                label = "\u201C" + inTitle + "\u201D";
            else
                label = inTitle;
            mLabel.setText(label);
            mTitle.setText(inTitle);
        }
        
        /**
         * Reads the field, so a group's title comes back without the quotation marks.
         */
        public String getTitle()
        {
            return mTitle.getText();
        }
        
        public Action getEditTitleAction()
        {
            return mEditTitleAction;
        }
        
        public JButton getEditConditionsButton()
        {
        	return mEditConditionsButton;
        }
        
        /**
         * Reloads both label and field from the parameter, discarding text typed but not
         * committed, and returns to the label card; without a parameter or with the rename button
         * hidden it blanks the icon and texts instead.
         */
        private void update()
        {   
            if (mParameter != null && mEditTitleButton.isVisible())
            {   
                if (mParameter instanceof AT_TPublicParameterGroup)
                {   
                    String name = ((AT_TPublicParameterGroup) mParameter).getName();
                    mLabel.setText("\u201C" + name + "\u201D");
                    mTitle.setText(name);
                }   
                else
                if (mParameter instanceof AT_TPublicParameter)
                {   
                    AT_TPublicParameter parameter = (AT_TPublicParameter) mParameter;
                    
                    // A preset without a display name shows the translated generic name.
                    String name = parameter.getDisplayName() != null ? parameter.getDisplayName() :
                        Loc.translate("tgf.pubparam.Preset");
                    mLabel.setText(name);
                    mTitle.setText(name);
                }   
            }   
            else
            {   
                mIcon.setIcon(null);
                mLabel.setText("");
                mTitle.setText("");
                mEditTitleButton.setVisible(false);
            }
            mCardLayout.show(mCardPanel, FIXED_TITLE);
            validate();
        }
        
        /**
         * Switches to the text field with its whole content selected, ready to be replaced.
         */
        private class EditTitleAction extends AbstractAction
        {
            EditTitleAction()
            {
                putValue(Action.NAME, Loc.translate("applications.caption.RENAME"));
            }
            
            @Override
            public void actionPerformed(ActionEvent inE)
            {
                mCardLayout.show(mCardPanel, EDITABLE_TITLE);
                mTitle.requestFocusInWindow();
                mTitle.selectAll();
            }
        }
        
        /**
         * An empty entry leaves the parameter's name unchanged and only switches back to the
         * label.
         */
        private class TitleActionHandler implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent inE)
            {
                if(mTitle.getText().length() > 0)
                {
                    String newValue = mTitle.getText();
                    // Groups take the text as their name, parameters as their display name; the
                    // event has a null old value, which makes Swing fire it even when the name did
                    // not change.
                    if(mParameter != null)
                    {
                        if(mParameter instanceof AT_TPublicParameterGroup)
                            ((AT_TPublicParameterGroup)mParameter).setName(newValue);
                        else if(mParameter instanceof AT_TPublicParameter)
                            ((AT_TPublicParameter)mParameter).setDisplayName(newValue);
                        // Trigger edited event, so that the model knows that some fields changed
                        firePropertyChange("displayName", null, newValue);
                    }
                    update();
                }
                mCardLayout.show(mCardPanel, FIXED_TITLE);
            }
        }
        
        /**
         * postActionEvent runs TitleActionHandler, so leaving the field commits the same way as
         * pressing Enter.
         */
        private class TitleFocusLostHandler extends FocusAdapter
        {
            @Override
            public void focusLost(FocusEvent inE)
            {
                try
                {
                    mTitle.postActionEvent();
                } 
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }
        }
    
        /**
         * Consuming Escape stops Swing from passing it on to key bindings, including any on the
         * dialog; update then reverts the field and shows the label.
         */
        private class TitleKeyPressedHandler extends KeyAdapter
        {
            @Override
            public void keyPressed(KeyEvent inE)
            {
                try
                {
                    if(inE.getKeyCode() == KeyEvent.VK_ESCAPE)
                    {
                        inE.consume();
                        update();
                    }
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
                super.keyPressed(inE);
            }
        }
    }
    
    // Editor row holding either a group or a parameter; selection and highlight change only its
    // border and title background, and parameter rows are indented by 20 pixels.
    private static class DisclosableParameterRow extends TGFS_TDisclosablePanel
    {
        private RemovableTitle mRemovableTitle;
        private Object mParameter;
        private boolean mSelected;
        private boolean mHighlighted;
        
        public DisclosableParameterRow()
        {
            mRemovableTitle = new RemovableTitle();
            setTitle(mRemovableTitle);
            updateBorder();
        }
        
        public void setTitleComponent(Component inComponent)
        {
            mRemovableTitle.setComponent(inComponent);
        }
        
        public Component getTitleComponent()
        {
            return mRemovableTitle.getComponent();
        }
        
        public void setParameter(Object inParameter)
        {
            mParameter = inParameter;
            updateBorder();
        }
        
        public Object getParameter()
        {
            return mParameter;
        }
        
        /**
         * Setting the same value is ignored, so the border is not rebuilt.
         */
        public void setSelected(boolean inSelected)
        {
            if (mSelected == inSelected)
                return;
            mSelected = inSelected;
            updateBorder();
        }
        
        public boolean isSelected()
        {
            return mSelected;
        }
        
        public void setHighlight(boolean inHighlight)
        {
            if (mHighlighted == inHighlight)
                return;
            mHighlighted = inHighlight;
            updateBorder();
        }
        
        public JButton getRemoveButton()
        {
            return mRemovableTitle.getRemoveButton();
        }
        
        /**
         * Unbounded width at preferred height, so the vertical layout stretches rows across the
         * panel without making them taller.
         */
        @Override
        public Dimension getMaximumSize()
        {
            Dimension pref = super.getPreferredSize();
            pref.width = Integer.MAX_VALUE;
            return pref;
        }
        
        /**
         * The int flag is 1 for any AT_TPublicParameter, and times 20 it gives the left indent.
         * Each state totals 2 pixels of border, either one 2-pixel line or 1 pixel of space plus a
         * 1-pixel line, so rows keep their size when selection or highlight changes; selection
         * wins over highlight.
         */
        private void updateBorder()
        {
            int isPresetPanel = 0;
            if (mParameter instanceof AT_TPublicParameter)
                isPresetPanel = 1;

            AbstractBorder border;
            Color titleBackgroundColor;
            
            Color focusColor = UIManager.getColor("Tree.selectionBackground");
            
            if (mSelected)
            {
                border = new LineBorder(focusColor, 2, false);
                titleBackgroundColor = DEFAULT_BACKGROUND;
            }
            else if (mHighlighted)
            {
                // Highlight colours are lighter versions of the tree selection colour: the outline
                // lightened by 0.3 and the title background lightened again by 0.8.
                Color focusColorB = BG_TColor.createLighterColor(focusColor, 0.3f);
                Color focusColorC = BG_TColor.createLighterColor(focusColorB, 0.8f);
                border = new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), 
                    new LineBorder(focusColorB, 1, false));
                titleBackgroundColor = focusColorC;
            }
            else
            {
                border = new CompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), 
                    new LineBorder(DEFAULT_OUTLINE, 1, false));
                titleBackgroundColor = DEFAULT_BACKGROUND;
            }

            if (isPresetPanel == 0)
            {   
                setBorder(border);
            }   
            else
            {   
                // Parameter rows get 20 pixels of empty space on the left, outside the state
                // border.
                setBorder(new CompoundBorder(new EmptyBorder(0, isPresetPanel * 20, 0, 0), border));
            }

            setTitleBackground(titleBackgroundColor);
        }
        
        /**
         * Title area that puts the given component, stretched, before a remove button;
         * setComponent replaces everything previously added.
         */
        private static class RemovableTitle extends BG_TLineBox
        {
            private Component mTitleComponent;
            private JButton mRemoveButton;
            
            public RemovableTitle()
            {
                setCacheSizeRequirements(true);
                mRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("remove-in-grey-circle"));
                mRemoveButton.setUI(new BG_TIconButtonUI());
            }
            
            public void setComponent(Component inComponent)
            {
                mTitleComponent = inComponent;
                removeAll();
                add(mTitleComponent, "Horizontal");
                add(Box.createHorizontalStrut(4));
                add(mRemoveButton);
                add(Box.createHorizontalStrut(4));
            }
            
            public Component getComponent()
            {
                return mTitleComponent;
            }
            
            public JButton getRemoveButton()
            {
                return mRemoveButton;
            }
        }
    }
    
    // One column with one row per distinct default group ID, sorted by ID; TreeSet decides
    // duplicates with compareTo, so when two publishables share an ID the first one's name and
    // icon are kept. Publishables with group IDs "b", "a" and "b" give two rows, for "a" and then
    // "b".
    private static class PublishablesGroupTableModel extends DefaultTableModel
    {
        PublishablesGroupTableModel(TGFS_TPublishableListModel inModel)
        {
            super(0, 1);
            
            SortedSet<PublishablesGroup> groups = new TreeSet<>();
            
            for(int i = 0; i < inModel.getSize(); ++i)
            {
                TGFS_IPublishable publishable = inModel.getElementAt(i);
                if(publishable == null)
                    continue;
                
                String groupID = publishable.getPublicParametersModel().getDefaultGroupID();
                String groupName = publishable.getPublicParametersModel().getDefaultGroupName();
                Icon icon = publishable.getPublicParametersModel().getDefaultGroupIcon();
                
                // Publishables whose default group ID is null get no group row.
                if(groupID != null)
                    groups.add(new PublishablesGroup(groupID, groupName, icon));
            }
            
            for(Iterator<PublishablesGroup> it = groups.iterator(); it.hasNext();)
            {
                PublishablesGroup group = it.next();
                addRow(new Object[]{group});
            }
        }
        
        @Override
        public boolean isCellEditable(int inRow, int inColumn)
        {
            return false;
        }
    }
    
    // The default renderer shows the group through toString, which returns its name, and the
    // group's icon is added.
    private static class PublishablesGroupTableCellRenderer extends BG_TDefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable inTable, Object inValue,
                boolean inIsSelected, boolean inHasFocus, int inRow, int inColumn)
        {
            PublishablesGroup group = (PublishablesGroup)inValue;
            JLabel label = (JLabel)super.getTableCellRendererComponent(inTable, inValue, inIsSelected, 
                    inHasFocus, inRow, inColumn);
            if(group != null)
                label.setIcon(group.getIcon());
            return label;
        }
    }
    
    // Group of publishables identified by its ID; its name is what the group table shows.
    private static class PublishablesGroup implements Comparable<PublishablesGroup>
    {
        private String mID;
        private String mName;
        private Icon mIcon;
        
        public PublishablesGroup(String inID, String inName, Icon inIcon)
        {
            mID = inID;
            mName = inName;
            mIcon = inIcon;
        }
        
        public String getID()
        {
            return mID;
        }
        
        public Icon getIcon()
        {
            return mIcon;
        }
        
        @Override
		public String toString()
        {
            return mName;
        }
        
        @Override
        public boolean equals(Object inObj)
        {
            if(inObj instanceof PublishablesGroup)
                return ((PublishablesGroup)inObj).mID == mID;
            return false;
        }
        
        /**
         * Ordering by ID gives the group table its sort order and, inside the TreeSet, its
         * duplicate check.
         */
        @Override
        public int compareTo(PublishablesGroup inGroup)
        {
            return mID.compareTo(inGroup.mID);
        }
        
        @Override
        public int hashCode()
        {
            return mID.hashCode();
        }
    }
    
    // Carries the child indices of rows dragged inside one editor; the flavor names
    // DisclosableParameterRow as its class, but the data returned is the List<Integer> of indices.
    private static class TransferableRows implements Transferable
    {
        public static final DataFlavor DATA_FLAVOR = new DataFlavor(
            DisclosableParameterRow.class, null);

        
        private List<Integer> mRows;
        private List<DataFlavor> mFlavors = new ArrayList<>();
        
        public TransferableRows(List<Integer> inRows)
        {
            mRows = inRows;
            mFlavors.add(DATA_FLAVOR);
        }
    
        /**
         * Only DATA_FLAVOR is supported; the list returned is the one given at drag start.
         */
        @Override
        public Object getTransferData(DataFlavor inFlavor)
            throws UnsupportedFlavorException, IOException
        {
            if(inFlavor.equals(DATA_FLAVOR))
                return mRows;
            throw new UnsupportedFlavorException(inFlavor);
        }
    
        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            DataFlavor[] flavors = new DataFlavor[mFlavors.size()];
            return mFlavors.toArray(flavors);
        }
    
        @Override
        public boolean isDataFlavorSupported(DataFlavor inFlavor)
        {
            return mFlavors.contains(inFlavor);
        }
    }
    
    // Modal preview of the panel the builder creates for the current ticket; a failure to build is
    // reported and leaves the dialog empty. Its Yes button, relabelled Close, is also set as the
    // default cancel button.
    private static class PublicParametersPreviewDialog extends BG_TOptionDialog
    {
        private JPanel mOptionsPanel;

        public PublicParametersPreviewDialog(Window owner,
                TGFS_TSimplePanelBuilder inProvider, AT_TTicket inTicket)
        {
            super(owner);
            
            setModal(true);
            
            setTitle(Loc.translate("tgf.tit.PreviewPublicParameter"));
            mOptionsPanel = new JPanel(new BorderLayout());

            mOptionsPanel.setOpaque(false);
            
            JPanel panel = buildOptionsPanel(inProvider, inTicket);
            if(panel != null)
                mOptionsPanel.add(panel, BorderLayout.CENTER);
   
            setContent(mOptionsPanel);
            getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
            getYesButton().setVisible(true);
            setDefaultCancelButton(getYesButton());
            setMinimumSize(new Dimension(600, 480));
            pack();
            setLocationRelativeTo(null);
        }
        
        private JPanel buildOptionsPanel(TGFS_TSimplePanelBuilder inProvider, AT_TTicket inTicket)
        {
            inProvider.setTicket(inTicket);
            JPanel panel = null;
            
            try
            {
                // Exceptions from createPanel are reported through Msg.error instead of leaving
                // the constructor; update runs only when a panel exists.
                panel = inProvider.createPanel();
            }
            catch (Exception e)
            {
                Msg.error(this, "Failed to build panel", e);
            }
            
            if(panel != null)
                inProvider.update();
            return panel;
        }
    }
}
