/*
 * Builds a Swing panel of editing controls for a ticket's public parameters, one section per
 * parameter group, and writes the edited values back into the ticket. The setters first supply the
 * ticket or the groups, the inputs and the service objects. createPanel then turns values keyed by
 * option name into a map keyed by parameter, and buildPanel lays out one box per group, with a
 * group list kept on the hidden left side of a split pane. Each control is built by reflection and
 * recorded with its container and parent group in shared maps. When an option changes, the visible
 * and enabled predicates are evaluated again against the controls' live options and the window may
 * grow. launch, getValues and apply read the controls back into the value map, expand restricted
 * choices into option values and put those into the ticket.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_ISmart;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TParameterNotFoundException;
import com.ralletor.bg.core.server.ticket.AT_TParameterPathParser;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSourceListTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Holds per-build state in parallel maps and lists, so one instance serves one panel at a time; a
 * new build replaces the lookups of the previous one.
 */
public class TGFS_TSimplePanelBuilder
{
    //--------------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------------

    private AT_TTicket                  iTicket;
    /**
     * Groups to show, set by setTicket or setPublicParameters; buildValueMap, buildPanel and
     * updateGroupsVisibility all iterate it, so it must be set before any panel is built.
     */
    private List<AT_TPublicParameterGroup>              iPublicParameters;
    /**
     * Passed unchanged to the constructor of every control that buildSimpleUI creates.
     */
    private BG_TFileInfo[]                       iInputs;
    private AT_ISWFTPPHelperFactory iSWFTPPHelperFactory;
    private TGFS_ISimpleUIServiceProvider  iSimpleUIServiceProvider;
    /**
     * Copied onto each popup or simple type info built in buildSimpleUI, so it only affects
     * controls built after it is set.
     */
    private boolean                     iSmart = false;

    /**
     * Gets an entry for every parameter that had a value, including a null entry when no control
     * could be built; launch, update and destroyPanel skip the null entries.
     */
    private Map<AT_TPublicParameter, TGFS_ISimpleUI>         iControlMap   = new HashMap<AT_TPublicParameter, TGFS_ISimpleUI>();

    /**
     * Group of each parameter that got a control, used by updateParameterLocking to apply the
     * group's enabled predicate on top of the parameter's own.
     */
    private Map<AT_TPublicParameter, AT_TPublicParameterGroup> iParentMap    = new HashMap<AT_TPublicParameter, AT_TPublicParameterGroup>();
    /**
     * Container (label plus control) of each built control; locking toggles enabled and visible on
     * this container, so the label follows the control.
     */
    private Map<AT_TPublicParameter, Component>          iContainerMap = new HashMap<AT_TPublicParameter, Component>();
    /**
     * Current value per parameter; for restricted parameters the value is the name of the chosen
     * restricted value, not the option values. buildPanel replaces it with the caller's map, so
     * the two are the same object afterwards.
     */
    private Map<AT_TPublicParameter, Object>             iValueMap     = new HashMap<AT_TPublicParameter, Object>();

    /**
     * Maps a parameter's first option name to the parameter, so predicate names can be resolved by
     * PublicParameterDictionary.
     */
    private Map<String, AT_TPublicParameter>                   iAttributeMap = new HashMap<String, AT_TPublicParameter>();
    /**
     * A single handler instance is registered on every control, so any option change triggers the
     * same full refresh.
     */
    private OptionChangeHandler          iOptionChangeHandler = new OptionChangeHandler();

    /**
     * Set to the box of the group built last; it only serves as an anchor to find the enclosing
     * window in requestResize.
     */
    private Component                   iPanel;
    private BG_TSplitPane                     iSplitPane;
    /**
     * Row 0 stands for all groups and row i for group i-1 of iPublicParameters.
     */
    private BG_TListTable<AT_TPublicParameterGroup>              iGroupList;

    /**
     * iGroupPanels, iTitles and iSeparators are parallel lists with one entry per group, in the
     * order of iPublicParameters; titles and separators hold null when there is only one group.
     */
    private List<JPanel>               iGroupPanels;
    private List<Component>                iTitles;
    private List<Component>                iSeparators;

    //--------------------------------------------------------------------------------
    // static
    //--------------------------------------------------------------------------------

    public static TGFS_TSimplePanelBuilder createDefaultBuilder(PL_TProxyProvider theProxyProvider)
    {
        // Both service objects are built from the same proxy provider; the ticket or parameter
        // groups still have to be set before a panel is built.
        TGFS_TSimplePanelBuilder theBuilder = new TGFS_TSimplePanelBuilder();
        theBuilder.setSimpleUIServiceProvider(new SimpleUIServiceProvider(theProxyProvider));
        theBuilder.setSWFTPPHelperFactory(new TGFS_TSWFTHelperFactory(theProxyProvider));
        return theBuilder;
    }

    //--------------------------------------------------------------------------------
    // properties
    //--------------------------------------------------------------------------------

    public boolean isSmart()
    {
        return iSmart;
    }

    public void setSmart(boolean theSmart)
    {
        iSmart = theSmart;
    }

    public AT_ISWFTPPHelperFactory getSWFTPPHelperFactory()
    {
        return iSWFTPPHelperFactory;
    }

    public TGFS_ISimpleUIServiceProvider getSimpleUIServiceProvider()
    {
        return iSimpleUIServiceProvider;
    }

    public void setSWFTPPHelperFactory(AT_ISWFTPPHelperFactory theSWFTPPHelperFactory)
    {
        iSWFTPPHelperFactory = theSWFTPPHelperFactory;
    }

    public void setSimpleUIServiceProvider(TGFS_ISimpleUIServiceProvider theSimpleUIServiceProvider) {
        iSimpleUIServiceProvider = theSimpleUIServiceProvider;
    }

    /**
     * Also replaces the parameter groups with the ticket's own list, overriding any earlier
     * setPublicParameters call.
     */
    public void setTicket(AT_TTicket theTicket)
    {
        iTicket = theTicket;
        iPublicParameters = theTicket.PublicParameters();
    }

    public void setPublicParameters(List<AT_TPublicParameterGroup> thePublicParameters)
    {
        iPublicParameters = thePublicParameters;
    }

    public void setInputs(BG_TFileInfo[] theInputs)
    {
        iInputs = theInputs;
    }

    //--------------------------------------------------------------------------------
    // Operations
    //--------------------------------------------------------------------------------

    public JPanel buildPanel(Map<AT_TPublicParameter, Object> theValueMap, TGFS_TPublicParametersModel theModel)
    {
        // store map
        iValueMap = theValueMap;

        // clear previous data
        iControlMap   .clear();
        // Drops the lookups from a previous build so predicate evaluation, launch and update only
        // see the controls built now; the controls themselves are released only through
        // destroyPanel.
        iContainerMap .clear();
        iParentMap    .clear();
        iPanel = null;

        // root panel control
        JPanel theRoot;

        // create root panel
        theRoot = new JPanel(new BorderLayout());
        // Left transparent so the background of whatever holds the panel shows through.
        theRoot.setOpaque(false);

        // load the public parameters
        List theParameters   = iPublicParameters;
        // Titles and separators are only created when there are two or more groups; for example
        // with two groups each gets a bold title and only the second shows a separator.
        boolean    theSeparated = theParameters.size() > 1;

        // no public parameters?
        if (theParameters.isEmpty() || (theParameters.size()==1 && ((AT_TPublicParameterGroup)theParameters.get(0)).getChildren().isEmpty())) {
            // create message label
            JLabel theLabel = new BG_TSoftLabel(Loc.translate("tgf.pubparam.NoPublicParameters"));
            // Reached when there are no groups, or a single group with no children; the panel then
            // holds only a centred message.
            theLabel.setHorizontalAlignment(SwingConstants.CENTER);
            // create a panel to keep the label centered
            BG_TPageBox theBox = new BG_TPageBox();
            // With one glue above the label and two below, the free space is split in three, so
            // the label sits about a third of the way down.
            theBox.add(Box.createVerticalGlue());
            theBox.add(theLabel);
            theBox.add(Box.createVerticalGlue());
            theBox.add(Box.createVerticalGlue());
            // append this no-parameters message to the root panel in the center
            theRoot.add(theBox, BorderLayout.CENTER);
            // also add a titled border
            theRoot.setBorder(BG_TBorderFactory.createTitledBorder(null));
        }
        // one or several groups
        else {
            // create box to keep container
            BG_TPageBox theBox = new BG_TPageBox();
            theBox.setCacheSizeRequirements(true);

            // create scrollpane
            BG_TScrollPane theParametersPane = new BG_TScrollPane(theBox)
            {
                // Reserves room for the vertical scrollbar in the preferred width, so the bar
                // appearing does not narrow the parameter controls.
                public Dimension getPreferredSize() {
                    // get the default pref size
                    Dimension p = super.getPreferredSize();
                    // add width of vertical scrollbar
                    p.width += getVerticalScrollBar().getPreferredSize().width;
                    // ready
                    return p;
                }
            };
            // Scrolls 17 pixels per unit step in both directions.
            theParametersPane.getHorizontalScrollBar().setUnitIncrement(17);
            theParametersPane.getVerticalScrollBar().setUnitIncrement(17);
            theBox.setBorder(BG_TBorderFactory.createDefaultTabBorder());
            theParametersPane.setBorder(BG_TBorderFactory.createTitledBorder(null));
            theParametersPane.getViewport().setOpaque(false);
            theParametersPane.setOpaque(false);

            // create group list table
            iGroupList = new BG_TListTable<AT_TPublicParameterGroup>(new GroupsModel(theParameters));
            // No header is shown; the table has a single column of group names.
            iGroupList.setTableHeader(null);
            // This selection model ignores clearSelection, so a row stays selected and
            // updateGroupsVisibility never sees a selected row of -1, which would hide every
            // group.
            iGroupList.setSelectionModel(new GroupSelectionModel());
            iGroupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Starts on row 0, the all-groups row, so every group is shown initially.
            iGroupList.getSelectionModel().setSelectionInterval(0,0);
            // Renders each row by group name; a null group is shown as the text "null".
            iGroupList.getColumnModel().getColumn(0).setCellRenderer(new BG_TSourceListTableCellRenderer(new BG_IFormatter<AT_TPublicParameterGroup>() {
                public String getString(AT_TPublicParameterGroup t) {
                    return t!=null ? t.getName() : String.valueOf(t);
                }
            }));
            // extra row height on macOS
            if (BG_TSystem.MAC_OS_X) {
                // Rows are 6 pixels taller on macOS.
                iGroupList.setRowHeight(iGroupList.getRowHeight()+6);
            }
            // The list asks for 150 pixels of width and ten rows of height; with a row height of
            // 16 that is 160 pixels.
            iGroupList.setPreferredScrollableViewportSize(new Dimension(150, 10*iGroupList.getRowHeight()));
            // Pins the preferred size to the value computed now, so later model changes do not
            // change what the layout asks for.
            iGroupList.setPreferredSize(iGroupList.getPreferredSize());

            // create scrollpane
            BG_TScrollPane theGroupsPane = new BG_TScrollPane(iGroupList);
            theGroupsPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            theGroupsPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

            // create SplitPane
            iSplitPane = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            iSplitPane.setOpaque(false);
            iSplitPane.setPreserveDividerLocation(true);
            iSplitPane.setBorder(null);
            iSplitPane.setRightComponent(theParametersPane);
            iSplitPane.setLeftComponent(theGroupsPane);
            // The group list starts hidden; setGroupsVisible shows it.
            iSplitPane.setLeftComponentVisible(false);
            // Matches the list's preferred width of 150; getGroupsWidth adds the divider size to
            // this value.
            iSplitPane.setPreferredDividerLocation(150);
            // Registered after the initial selection and before any further selection change;
            // updateGroupsVisibility reads iGroupPanels, which is only created below.
            iGroupList.getSelectionModel().addListSelectionListener(new ListSelectionHandler());

            // build lists for visibility
            iGroupPanels = new ArrayList<JPanel>();
            iTitles      = new ArrayList<Component>();
            iSeparators  = new ArrayList<Component>();

            // for each group

            List<BG_TParameterGroup> theParamGroupPanels = new ArrayList<BG_TParameterGroup>();
            // Marks the first group, whose separator starts hidden so no line appears above the
            // top section.
            boolean firstGroup = true;
            // Groups are appended in list order, which keeps the indexes of the visibility lists
            // equal to the indexes of iPublicParameters.
            for (AT_TPublicParameterGroup theGroup : (List<AT_TPublicParameterGroup>)theParameters) {
                // group panel
                BG_TParameterGroup theGroupPanel = new BG_TParameterGroup(true);
                theParamGroupPanels.add(theGroupPanel);

                // create a panel with the children
                JPanel theChildrenPanel = createPanel(theGroupPanel, theGroup, theModel);

                // A gradient separator goes above each group when there are several groups; it
                // stays null otherwise.
                BG_TParameterSeparator theSeparator = null;
                if (theSeparated) {
                    theSeparator = BG_TParameterSeparator.createGradientSeparator();
                    theSeparator.setVisible(!firstGroup);
                }
                firstGroup = false;

                JLabel theTitleComponent = null;
                if (theSeparated) {
                    // The title's maximum width is unbounded while its height stays at the
                    // preferred value, so the box stretches it across the full width without
                    // making it taller.
                    theTitleComponent = new JLabel(theGroup.getName()) {
                        @Override
                        public Dimension getMaximumSize() {
                            Dimension theSize = getPreferredSize();
                            theSize.width = Integer.MAX_VALUE;
                            return theSize;
                        }
                    };
                    // Adds 2 pixels above the title and 5 below, with no horizontal inset.
                    theTitleComponent.setBorder(new EmptyBorder(2,0,5,0));
                    theTitleComponent.setFont(theTitleComponent.getFont().deriveFont(Font.BOLD));
                }

                BG_TParameterContainer theTitle = null;
                if (theTitleComponent != null) {
                    // The title is wrapped in a parameter container tied to the same group panel
                    // as that group's controls.
                    theTitle = new BG_TParameterContainer(theGroupPanel, theTitleComponent);
                }

                // construct containers:
                //      group panel = box wrapper: [ separator - group title - child panel ]
                if (theSeparator!=null) {
                    theBox.add(theSeparator);
                }
                if (theTitle!=null) {
                    theBox.add(theTitle);
                }
                // Each group's box is added after its separator and title, giving the order
                // separator, title, controls.
                theBox.add(theChildrenPanel);

                // keep visibility data
                iGroupPanels.add(theChildrenPanel);
                // Null titles and separators are still added, so the three lists stay
                // index-aligned with the groups.
                iTitles.add(theTitle);
                iSeparators.add(theSeparator);
            }

            // Label widths of 220 or more are left out when choosing the shared label column
            // width.
            final int theMaxWidth = 220;

            // Takes the widest label below the limit; for widths 80, 140 and 300 the result is
            // 140, and the group with the 300-pixel label keeps its own wider width.
            int theLabelSize = 0;
            for (BG_TParameterGroup g:theParamGroupPanels) {
                int theLabelWidth = g.getPreferredLabelWidth();
                if (theLabelWidth<theMaxWidth)
                    theLabelSize = Math.max(theLabelSize, theLabelWidth);
            }
            for (BG_TParameterGroup g:theParamGroupPanels) {
                // Each group gets a layout with a horizontal strut of the shared width registered
                // as its label, so label columns line up across groups.
                BG_TParameterLayout theLayout = new BG_TParameterLayout(g);
                theLayout.addLayoutComponent(Box.createHorizontalStrut(theLabelSize), "Label");
                g.add(theLayout);
            }

            // end of create ui
            theRoot.add(iSplitPane, BorderLayout.CENTER);
        }

        // ready
        return theRoot;
    }

    /**
     * Without a ticket, returns an empty panel and leaves the builder state unchanged; otherwise
     * reads the ticket's current values and builds from them, discarding the error map the helper
     * fills.
     */
    public JPanel createPanel() {
        return iTicket==null ? new JPanel(new BorderLayout(2,2)) : createPanel(AT_TPublicParameterHelper.getParameterValues(new HashMap<String, Throwable>(), iTicket, iSWFTPPHelperFactory), null);
    }
    /**
     * This method should explicitly be called on the root panel, returned in createPanel(), by the one and only owner when the panel is no longer in use by the owner. E.g. when a wizard page's controls
     * have been built (and included in the page the wizard is shown in), this method can safely be called on the root panel.
     * This should trigger the freeing of resources associated with several sub components.
     * After calling this method, do not try to reuse the panel.
     * @param theRootPanel the root panel in question.
     */
    public void destroyPanel(JPanel theRootPanel) {
        // Frees every built control, clears the lookups and then walks the component tree. Because
        // buildPanel stores the caller's map, clearing iValueMap also clears that map.
        for (TGFS_ISimpleUI theUI : iControlMap.values())
            if (theUI != null) theUI.BGFree();
        iValueMap.clear();
        iControlMap.clear();
        iPanel = null;
        // A null root only skips the walk over the component tree; the controls are still freed.
        if (theRootPanel != null) freeContainer(theRootPanel);
    }

    @Deprecated
    public JPanel createPanel(Map<String, Object> theParameterValues) {
        // Builds without a model, so every control receives a null model.
        return createPanel(theParameterValues, null);
    }
    /**
     * Converts values keyed by option name into the parameter-keyed map, which buildPanel then
     * stores again as iValueMap.
     */
    public JPanel createPanel(Map<String, Object> theParameterValues, TGFS_TPublicParametersModel theModel)
    {
        // build value map
        iValueMap = buildValueMap(theParameterValues);

        // create!
        return buildPanel(iValueMap, theModel);
    }

    public Map<String, Object> getValues()
    {
        // A Hashtable rejects null keys and values, which is why null values below go through
        // remove instead of put.
        Map<String, Object> theParameterValues = new Hashtable<String, Object>();

        // process value map
        for (Map.Entry<AT_TPublicParameter, Object> theEntry : iValueMap.entrySet()) {
            AT_TPublicParameter theParameter = theEntry.getKey();
            Object theValue = theEntry.getValue();

            // A restricted parameter can drive several options, one per name in this list.
            List theParameterNames = theParameter.getOptionNames();

            List theRestricted = theParameter.getRestrictedValues();

            // For a restricted parameter the stored value is a choice name. The matching
            // restricted value supplies one value per option name by position; for example,
            // options [a, b] and a choice with values [1, null] give a=1 and leave b out.
            if (theRestricted != null && !theRestricted.isEmpty()) {
                String theChoice = (String) theValue;

                for (int i=0; i<theRestricted.size(); i++) {
                    AT_TRestrictedValue theRestrictedValues = (AT_TRestrictedValue) theRestricted.get(i);

                    if (theChoice.equals(theRestrictedValues.getName())) {
                        for (int j = 0; j < theParameterNames.size(); j++) {
                            Object theVal = theRestrictedValues.getValues().elementAt(j);
                            if (theVal == null)
                                theParameterValues.remove(theParameterNames.get(j));
                            else
                                theParameterValues.put((String) theParameterNames.get(j), theVal);
                        }
                        // Records the chosen index on the parameter, so a later buildValueMap
                        // selects the same choice as the default.
                        theParameter.setDefault(i);
                        // The first restricted value whose name matches is used.
                        break;
                    }
                }
            }
            else {
                // A plain parameter writes only its first option name; since the result map starts
                // empty, a null value simply leaves that name out.
                if (theValue ==  null)
                    theParameterValues.remove(theParameterNames.get(0));
                else
                    theParameterValues.put((String) theParameterNames.get(0), theValue);
            }
        }

        return theParameterValues;
    }

    /**
     * Pushes the value map into each control, the reverse of launch; parameters without a control
     * are skipped.
     */
    public void update()
    {
        for (Map.Entry<AT_TPublicParameter, TGFS_ISimpleUI> theEntry : iControlMap.entrySet()) {
            AT_TPublicParameter theParameter = theEntry.getKey();
            TGFS_ISimpleUI theControl = theEntry.getValue();

            if (theControl != null) {
                Object theValue = iValueMap.get(theParameter);

                theControl.update(theValue);
            }
        }
    }

    /**
     * Only valid after a build that had parameters, because the empty-message path never creates
     * the split pane.
     */
    public int getGroupsWidth() {
        return iSplitPane.getPreferredDividerLocation()+iSplitPane.getPreferredDividerSize();
    }
    public int getGroupsCount() {
        // Returns 0 until a build with groups has run.
        return iGroupPanels!=null ? iGroupPanels.size() : 0;
    }

    // groups

    public void setGroupsVisible(boolean theVisible) {
        // Hiding the list also selects row 0 again, so all groups become visible instead of
        // staying filtered to one.
        iSplitPane.setLeftComponentVisible(theVisible);
        if (!theVisible) {
            // select <all> row again when groups are hidden
            iGroupList.getSelectionModel().setSelectionInterval(0,0);
        }
    }
    public boolean isGroupsVisible() {
        return iSplitPane.isLeftComponentVisible();
    }

    //--------------------------------------------------------------------------------
    // Getting back the values
    //--------------------------------------------------------------------------------

    public void launch()
    {
        // Reads each control's current value into the value map; parameters without a control keep
        // their earlier value.
        for (Map.Entry<AT_TPublicParameter, TGFS_ISimpleUI> theEntry : iControlMap.entrySet()) {
            AT_TPublicParameter theParameter = theEntry.getKey();
            TGFS_ISimpleUI theControl = theEntry.getValue();

            if (theControl != null) {
                Object theNewValue = theControl.launch();

                iValueMap.put(theParameter, theNewValue);
            }
        }
    }
    /**
     * Applies to the ticket given to setTicket.
     */
    public AT_TTicket apply() throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
    {
        return apply(iTicket);
    }
    public AT_TTicket apply(AT_TTicket theTicket) throws AT_TParameterPathParser.ParameterPathSyntaxException, AT_TParameterNotFoundException
    {
        // launch runs first so getValues sees the latest edits; the ticket is changed in place and
        // returned.
        launch();
        // set user parameter values
        AT_TPublicParameterHelper.putParameterValues(theTicket, getValues(), iSWFTPPHelperFactory);
        // ready
        return theTicket;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller are seen by getValues and
     * update.
     */
    public Map<AT_TPublicParameter, Object> getValueMap()
    {
        return iValueMap;
    }

    //--------------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------------

    private Map<AT_TPublicParameter, Object> buildValueMap(Map<String, Object> theParameterValues)
    {
        // the value map
        Map<AT_TPublicParameter, Object> theValueMap = new HashMap<AT_TPublicParameter, Object>();

        // for each group
        for (AT_TPublicParameterGroup theGroup : iPublicParameters)
        {

            // for each child
            for (AT_TPublicParameter pp : (Vector<AT_TPublicParameter>)theGroup.getChildren()) {

                // Get restriction values
                List restrictedValues = pp.getRestrictedValues();

                // For a restricted parameter, every option name must be present in the input; if
                // any is missing the parameter is left out of the map, and createPanel then builds
                // no control for it.
                if (restrictedValues.size() > 0) {

                    boolean isError = false;

                    for (String thePublicParameterOption : (Vector<String>)(Vector)pp.getOptionNames()) {
                        if (!theParameterValues.containsKey(thePublicParameterOption)){
                            System.err.println("Illegal parameter " + thePublicParameterOption);
                            isError = true;
                        }
                    }

                    if (!isError) {
                        // find selected option
                        int theDefaultIndex = pp.getDefault();

                        // The selection comes from the parameter's default index, not from the
                        // input values; an index outside the range, such as 5 with 3 choices, is
                        // logged and replaced by 0.
                        if (theDefaultIndex<0 || theDefaultIndex>=restrictedValues.size()) {
                            System.err.println("Parameter " + pp.getUserDisplayName() + " has illegal default index " + theDefaultIndex);
                            theDefaultIndex=0;
                        }

                        theValueMap.put(pp, ((AT_TRestrictedValue)restrictedValues.get(theDefaultIndex)).getName());
                    }
                }
                else {
                    // get value
                    String theParameterName = pp.getOptionNames().firstElement();
                    // A plain parameter is left out of the map when its first option name is
                    // missing from the input, so it also gets no control.
                    if (!theParameterValues.containsKey(theParameterName)) {
                        System.err.println("Illegal parameter " + theParameterName);
                    } else {
                        Object theParameterValue = theParameterValues.get(theParameterName);

                        // remember value
                        theValueMap.put(pp, theParameterValue);
                    }
                }
            }
        }

        return theValueMap;
    }


    /**
     * Builds the box for one group: each parameter found in iValueMap gets a control, an optional
     * label and a container, all recorded in the shared maps.
     */
    private JPanel createPanel (BG_TParameterGroup theGroupPanel, AT_TPublicParameterGroup theGroup, TGFS_TPublicParametersModel theModel)
    {
        // create container
        BG_TPageBox theBox = new BG_TPageBox();
        theBox.setCacheSizeRequirements(true);

        // create model
        TGFS_TPublicParametersModelAdapter theGroupModel = null;

        // When a model is given, each group gets its own adapter carrying the group name;
        // otherwise controls receive a null model.
        if (theModel!=null)
            theGroupModel = new TGFS_TPublicParametersModelAdapter(theModel, null, theGroup.getName());

        // for each child
        BG_TParameterGroup theCurrentGroup = theGroupPanel;
        // Parameters absent from the value map are skipped entirely and get no control-map entry.
        for (AT_TPublicParameter pp : (Vector<AT_TPublicParameter>)theGroup.getChildren()) {
            // get value
            if (!iValueMap.containsKey(pp))
                continue;

            // keep parameter for attribute
            if (pp.getOptionNames().size()>0) {
                // Registers the first option name so predicates can refer to this parameter by
                // that name.
                String theParameterName = pp.getOptionNames().get(0);
                iAttributeMap.put(theParameterName, pp);
            }

            // create UI
            TGFS_ISimpleUI theControl = buildSimpleUI(pp, theGroupModel);

            // remember control
            iControlMap.put(pp, theControl);

            // add control if effective
            if (theControl!=null) {
                JLabel theLabel = null;

                // build for control
                Component theComponent = (Component) theControl.getUI();

                // add for control
                if (theControl.needsLabel()) {
                    // Uses the user display name, or falls back to the display name when it is
                    // null or empty, and adds a colon once; "Size" becomes "Size:" and "Size:"
                    // stays unchanged.
                    String theDisplayName = pp.getUserDisplayName();
                    if (theDisplayName==null || theDisplayName.isEmpty()) {
                        theDisplayName = pp.getDisplayName();
                    }
                    if (!theDisplayName.endsWith(":")) {
                        theDisplayName = theDisplayName + ":";
                    }
                    theLabel = new JLabel(theDisplayName);
                }

                // container is currently the group panel
                // 1 when the control fills horizontally, 0 otherwise
                int theFillMode = 1;

                // A control that does not fill horizontally gets fill mode 0 and, if it asks for a
                // restricted width, is wrapped in a parameter pane.
                if (!theControl.fillHorizontal()) {
                    theFillMode = 0;

                    if (theControl.restrictWidth()) {
                        theComponent = new BG_TParameterPane(theComponent);
                    }
                }

                // setup UI
                BG_TParameterContainer theContainer = new BG_TParameterContainer(theCurrentGroup, theComponent, theLabel, theFillMode);
                // The container is bound to the group panel, so it takes part in that group's
                // label and layout handling.
                theBox.add(theContainer);

                // remember container and parent of this control, for visibility/lock handling
                iContainerMap.put(pp, theContainer);
                iParentMap.put(pp, theGroup);

                // add change listener
                theControl.addOptionChangeListener(iOptionChangeHandler);
            }
        }

        // Overwritten for each group, so after the build it refers to the last group's box.
        iPanel = theBox;

        return theBox;
    }

    /**
     * Returns null when the parameter has no option names; createPanel still records that null in
     * the control map.
     */
    private TGFS_ISimpleUI buildSimpleUI(AT_TPublicParameter pp, TGFS_TPublicParametersModel theModel)
    {
        // get option names
        if (pp.getOptionNames() == null || pp.getOptionNames().isEmpty())
            return null;

        // determine type information
        AT_ITypeInfo theTypeInfo = null;

        Collection theTypeInfos = pp.getTypeInfos();
        Collection theRestricted = pp.getRestrictedValues();
        // Restricted values become a popup listing their names, with the same vector passed for
        // both arguments.
        if (!theRestricted.isEmpty()) {
            // create list of restricted values
            Vector theChoices = new Vector(theRestricted.size());

            for (AT_TRestrictedValue theValue : (Collection<AT_TRestrictedValue>)theRestricted)
                theChoices.add(theValue.getName());

            theTypeInfo = new AT_TPopupType(theChoices, theChoices);
            ((AT_ISmart)theTypeInfo).setSmart(iSmart);
        }
        else {
            // A declared type info is only used when there is exactly one; with none or several
            // the code falls through to the value-based guess.
            if (theTypeInfos!=null && !theTypeInfos.isEmpty()) {
                if (theTypeInfos.size()==1)
                    theTypeInfo = (AT_ITypeInfo) theTypeInfos.iterator().next();
            }
        }

        // no type set? try using content
        if (theTypeInfo==null) {
            // Without a type, one is derived from the current value; if that also fails the
            // control is built with a null type info.
            AT_TSimpleType.Type theType = AT_TSimpleType.determineParameterType(iValueMap.get(pp));

            if (theType!=null) {
                theTypeInfo = new AT_TSimpleType(theType);
                ((AT_ISmart)theTypeInfo).setSmart(iSmart);
            }
        }

        // create parameter name
        String theParameterName;
        // With several option names the display name serves as the parameter name; with a single
        // one the option name does.
        if (pp.getOptionNames().size() > 1)
            theParameterName = pp.getDisplayName();
        else
            theParameterName = pp.getOptionNames().firstElement();

        // create ui through reflection
        TGFS_ISimpleUI theControl = null;
        try {
            // The control class is looked up by name at runtime with a seven-argument constructor;
            // any failure, whether the class is missing, the constructor does not match or the
            // constructor throws, is printed and null is returned.
            Constructor theConstructor = Class.forName("com.ralletor.bg.core.server.ui.tgc.TGC_TSimpleUI").getConstructor(String.class, TGFS_TPublicParametersModel.class, String.class,
                    AT_ITypeInfo.class, TGFS_ISimpleUIServiceProvider.class, String.class, BG_TFileInfo[].class);
            String theDisplayName = pp.getUserDisplayName();
            if (theDisplayName==null || theDisplayName.length() == 0) {
                theDisplayName = pp.getDisplayName();
            }
            // Without a ticket the device name passed is an empty string.
            theControl = (TGFS_ISimpleUI) theConstructor.newInstance(theParameterName, theModel, theDisplayName, theTypeInfo, iSimpleUIServiceProvider,
                    iTicket!=null ? iTicket.DeviceName() : "",
                    iInputs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return theControl;
    }

    /**
     * Frees freeable children without descending into them and descends into other containers; the
     * container passed in is not checked itself.
     */
    private static void freeContainer(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof BG_IFreeable) {
                ((BG_IFreeable) child).BGFree();
            } else if (child instanceof Container) {
                freeContainer((Container) child);
            }
        }
    }

    //--------------------------------------------------------------------------------
    // Parameter Locking Handler
    //--------------------------------------------------------------------------------

    private class PublicParameterDictionary implements BG_IDictionary<Object>
    {
        /**
         * Resolves a name through the attribute map to the control's live option, not to the value
         * map, so predicates see unsaved edits; unknown names or parameters without a control give
         * null, and the first argument is ignored.
         */
        public Object get(Object o, String theName)
        {
            // get parameter
            AT_TPublicParameter pp = iAttributeMap.get(theName);

            if (pp==null)
                return null;

            // get control
            TGFS_ISimpleUI theControl = iControlMap.get(pp);

            if (theControl==null)
                return null;

            // get value
            return theControl.getOption();
        }
    }

    /**
     * For each built container, the enabled state comes from the parameter's enabled predicate
     * and, if still enabled, the parent group's; visibility comes only from the parameter's own
     * visible predicate. A predicate the evaluator cannot evaluate leaves the default of true.
     */
    private void updateParameterLocking()
    {
        for (Map.Entry<AT_TPublicParameter, Component> theEntry : iContainerMap.entrySet()) {
            AT_TPublicParameter pp = theEntry.getKey();

            BG_IPredicate theParameterPredicate, theParentPredicate;

            // default enabled on
            boolean theEnabled = true;

            // get parameter enabled predicate
            theParameterPredicate = pp.getEnabledIfPredicate();

            // evaluate predicate
            if (theParameterPredicate != null) {
                // A fresh evaluator and dictionary are created for every predicate evaluated.
                BG_TPredicateEvaluator theEvaluator = new BG_TPredicateEvaluator();

                theEvaluator.setDictionary(new PublicParameterDictionary());

                if (theEvaluator.canEvaluate(theParameterPredicate))
                    theEnabled = theEvaluator.evaluate(pp, theParameterPredicate);
            }

            // enabled? -> check parent
            if (theEnabled) {
                AT_TPublicParameterGroup  theParent    = iParentMap.get(pp);

                // parent found?
                if (theParent!=null) {
                    // get parent predicate
                    theParentPredicate = theParent.getEnabledIfPredicate();

                    // evaluate predicate
                    if (theParentPredicate != null) {
                        // The parent's predicate is evaluated with the parameter as context; for
                        // example, a parameter predicate of true and a parent predicate of false
                        // leave the container disabled.
                        BG_TPredicateEvaluator theEvaluator = new BG_TPredicateEvaluator();

                        theEvaluator.setDictionary(new PublicParameterDictionary());

                        if (theEvaluator.canEvaluate(theParentPredicate))
                            theEnabled = theEvaluator.evaluate(pp, theParentPredicate);
                    }
                }
            }

            // default visible is true
            boolean bVisible = true;

            // get parameter visible predicate
            theParameterPredicate = pp.getVisibleIfPredicate();

            // evaluate predicate
            if (theParameterPredicate != null) {
                BG_TPredicateEvaluator theEvaluator = new BG_TPredicateEvaluator();

                theEvaluator.setDictionary(new PublicParameterDictionary());

                if (theEvaluator.canEvaluate(theParameterPredicate))
                    bVisible = theEvaluator.evaluate(pp, theParameterPredicate);
            }

            // get control
            Component theControl = theEntry.getValue();

            // set values
            theControl.setEnabled(theEnabled);
            // Applied to the container, so the label is disabled or hidden together with the
            // control.
            theControl.setVisible(bVisible);
        }
    }

    //--------------------------------------------------------------------------------
    // Options Handler
    //--------------------------------------------------------------------------------

    private class OptionChangeHandler implements TGF_IOptionChangeListener
    {
        //--------------------------------------------------------------------------------
        // TGF_IOptionChangeListener interface
        //--------------------------------------------------------------------------------

        public void optionChange(TGF_TOptionChangeEvent theEvent)
        {
            // Group visibility is refreshed before parameter locking, and the resize comes last so
            // it measures the final visibility.
            updateGroupsVisibility();
            updateParameterLocking();
            requestResize();
        }
    }

    //--------------------------------------------------------------------------------
    // List Handler
    //--------------------------------------------------------------------------------

    private class ListSelectionHandler implements ListSelectionListener
    {
        //--------------------------------------------------------------------------------
        // ListSelectionListener interface
        //--------------------------------------------------------------------------------

        public void valueChanged(ListSelectionEvent e)
        {
            // A selection change only refreshes group visibility; parameter locking is left as it
            // was.
            updateGroupsVisibility();
        }
    }

    //--------------------------------------------------------------------------------
    // Groups Helpers
    //--------------------------------------------------------------------------------

    private void updateGroupsVisibility()
    {
        // get selection
        int theGroup = iGroupList.getSelectedRow();

        // Row 0 shows every group; row i shows only group i-1. For example, row 2 shows the second
        // group's box and title while all separators stay hidden.
        boolean bAllGroups = (theGroup==0);

        // hide/show all
        for (int i=0; i<iGroupPanels.size(); i++) {
            // Every box is first set to the all-groups state; a single selected group is turned
            // back on below.
            iGroupPanels.get(i).setVisible(bAllGroups);
        }

        // hide/show all titles
        for (Component theTitle:iTitles) {
            if (theTitle!=null)
                theTitle.setVisible(bAllGroups);
        }

        // hide/show all separators
        for (Component theSeparator:iSeparators) {
            if (theSeparator!=null)
                theSeparator.setVisible(bAllGroups);
        }

        // selection?
        if (theGroup>0) {
            // show specific group
            JPanel theGroupPanel = iGroupPanels.get(theGroup-1);
            // The shown group's box loses its border.
            theGroupPanel.setBorder(null);
            theGroupPanel.setVisible(true);

            // show group title
            Component theTitle = iTitles.get(theGroup-1);

            if (theTitle != null)
                theTitle.setVisible(true);
        }

        // selected all?
        if (bAllGroups) {
            // hide parents depending on visible predicates
            boolean theFirstVisible = true;
            // Only in all-groups mode are the groups' own visible predicates evaluated, with the
            // group itself as context. A hidden group loses its separator, title and box, and the
            // first visible group hides its separator; with A hidden and B and C shown, B shows no
            // separator and C does.
            for (int theParentIndex = 0; theParentIndex<iPublicParameters.size(); theParentIndex++) {
                // get parent
                AT_TPublicParameterGroup theParent = iPublicParameters.get(theParentIndex);

                // get visible predicate
                BG_IPredicate theParentPredicate;
                boolean  bVisible = true;

                theParentPredicate = theParent.getVisibleIfPredicate();

                // evaluate predicate
                if (theParentPredicate != null) {
                    BG_TPredicateEvaluator theEvaluator = new BG_TPredicateEvaluator();

                    theEvaluator.setDictionary(new PublicParameterDictionary());

                    if (theEvaluator.canEvaluate(theParentPredicate))
                        bVisible = theEvaluator.evaluate(theParent, theParentPredicate);
                }

                // hide containers
                if (!bVisible) {
                    Component theSeparator = iSeparators.get(theParentIndex);

                    if (theSeparator!=null)
                        theSeparator.setVisible(false);

                    Component theTitle = iTitles.get(theParentIndex);

                    if (theTitle != null)
                        theTitle.setVisible(false);

                    iGroupPanels.get(theParentIndex).setVisible(false);
                }

                // no separator for first visible container panel, if separated
                if (bVisible && theFirstVisible) {
                    // The first visible group has no line above it, even when it is not the first
                    // group in the list.
                    Component theSeparator = iSeparators.get(theParentIndex);
                    if (theSeparator!=null) {
                        theSeparator.setVisible(false);
                    }
                }

                if (bVisible)
                    theFirstVisible = false;
            }
        }
    }

    /**
     * Only grows the window's height, to its preferred height, when that is taller than the
     * current height and at most 80% of the screen; it never shrinks the window. With a screen
     * 1000 high the limit is 800: a preferred height of 750 over a current 600 becomes 750, while
     * 900 leaves the window unchanged.
     */
    private void requestResize() {
        if (iPanel != null) {
            Window w = SwingUtilities.getWindowAncestor(iPanel);

            if (w != null) {
                GraphicsConfiguration conf = w.getGraphicsConfiguration();

                if (conf != null) {
                    int theHeight = w.getPreferredSize().height;
                    // Multiplies before dividing in integer arithmetic, so 1080 gives 864.
                    int theScreenHeight = conf.getBounds().height * 4 / 5; // only grow up to 80% of the screen height
                    Dimension theCurrentSize = w.getSize();

                    if (theHeight > theCurrentSize.height && theHeight <= theScreenHeight) {
                        w.setSize(theCurrentSize.width, theHeight);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    // Inner Class
    //--------------------------------------------------------------------------------

    private static class GroupsModel extends AbstractTableModel
    {
        /**
         * A shared placeholder group for row 0, whose name is translated once when the class is
         * loaded.
         */
        private static AT_TPublicParameterGroup sAllGroups = new AT_TPublicParameterGroup(Loc.translate("tgf.pubparam.AllGroups"));

        //--------------------------------------------------------------------------------
        // Fields
        //--------------------------------------------------------------------------------

        private List<AT_TPublicParameterGroup> iGroups;

        //--------------------------------------------------------------------------------
        // Constructor
        //--------------------------------------------------------------------------------

        public GroupsModel(List<AT_TPublicParameterGroup> theGroups)
        {
            iGroups = theGroups;
        }

        //--------------------------------------------------------------------------------
        // TableModel Interface
        //--------------------------------------------------------------------------------

        public int getRowCount()
        {
            // One row more than there are groups, for the all-groups row.
            return iGroups.size()+1;
        }
        public int getColumnCount()
        {
            return 1;
        }
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Rows after the first map to the group at index row-1.
            return rowIndex==0 ? sAllGroups : (Object)iGroups.get(rowIndex-1);
        }
    }

    //--------------------------------------------------------------------------------
    // Inner Class
    //--------------------------------------------------------------------------------

    private static class GroupSelectionModel extends DefaultListSelectionModel{
        /**
         * Ignoring clearSelection keeps one row selected at all times.
         */
        @Override
        public void clearSelection() {} // we won't allow deselection of all items
    }
}
