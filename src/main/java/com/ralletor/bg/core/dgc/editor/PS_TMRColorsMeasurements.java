/*
 * Builds the measurement results view for process colors: a bold title above a tab set holding one
 * tab per ink that has measured data, at most one gray balance tab, and an all-inks tab except
 * under THREE_C_K logic. The constructor creates every graph, table and tab panel from the results
 * model, then createPanel arranges them into tabs. Which tabs appear and which tab is preselected
 * depend on the model's logic and view mode. After that the panel reacts to events: any action
 * event repaints the tone graphs, and a desired-curves property change refreshes every table. When
 * the model has no valid measurements, only a message label is shown and the tab fields stay null.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

////////////////////////////////////////////////////////////////////////////////

public class PS_TMRColorsMeasurements extends JPanel
    implements ActionListener, 
               PropertyChangeListener {

    /**
     * Source of the measurement, CMS handler, channel models, logic and view mode; the inner tab
     * panels also read the measurement type from it.
     */
    private PS_TMeasurementResultsModel mMeasurementResultsModel;

    /**
     * Tab combining the grouped curve graph of all inks with the full table; stays null when the
     * model has no valid measurements.
     */
    private PS_TMR_MeasurementTabPanel mMeasurementsAllInks;
    /**
     * One tab panel per channel model that has measured data, in the model's channel order; null
     * when there are no valid measurements, empty if no channel has data.
     */
    private Vector<PS_TMR_MeasurementTabPanel> mMeasurementsSingleChannels;

    /**
     * At most one of these two gray balance panels is created, and only when the model reports
     * process colors with gray measurements: the test-chart one for TEST_CHART measurements, the
     * other for any other type.
     */
    private PS_TMRTCGrayBalanceMeasurementsPanel mrTCGrayBalanceMeasurementsPanel = null;
    private PS_TMRPSGrayBalanceMeasurementsPanel mrPSGrayBalanceMeasurementsPanel = null;

    private JLabel mMeasurementsTitle;
    private PS_TMeasuredGroupedCurvesGraphPanel 
        mMeasurementGraphAllInks;

    /**
     * Width and height in pixels of every ink icon drawn on a tab.
     */
    private static int sIconSize = 16;
    /**
     * Graph size passed to each single-channel curve graph and to the gray balance panels; the
     * all-inks graph uses its own fixed value instead.
     */
    private int mGraphSize;

////////////////////////////////////////////////////////////////////////////////

    public PS_TMRColorsMeasurements(
                PS_TMeasurementResultsModel inMeasurementResultsModel,
                int inTableMode, int iGraphSize) {

////////////////////////////////////////////////////////////////////////////////

        mMeasurementResultsModel = inMeasurementResultsModel;
        mGraphSize = iGraphSize;

        // Measurement and CMS handler are fetched once and handed to whichever gray balance panel
        // is built.
        PSC_IMeasurement lMeas = 
            mMeasurementResultsModel.getMeasurement();

        PS_TCMSProxy lCMSHandler = 
            mMeasurementResultsModel.getCMSHandler();

        // Title shown above the tabs, bold and one point larger than the label's default font.
        mMeasurementsTitle = new JLabel(
                Loc.translate("dgceditor.results.TitlePanel.Measurement")); //$NON-NLS-1$
        Font lPrevFont = mMeasurementsTitle.getFont();
        mMeasurementsTitle.setFont(
                lPrevFont.deriveFont(Font.BOLD, lPrevFont.getSize() + 1));

        // Gray balance panels are built before the validity check, so one may exist even when the
        // view is reduced to the no-measurements message; updateTableValues still refreshes it in
        // that case.
        if (mMeasurementResultsModel.isProcessColors() &&
                mMeasurementResultsModel.hasGrayMeasurements())
        {
            // TEST_CHART measurements get the test-chart gray balance panel; every other
            // measurement type gets the other panel.
            if (mMeasurementResultsModel.getMeasurement().getType().equals(PSC_IMeasurement.Type.TEST_CHART)){
                                mrTCGrayBalanceMeasurementsPanel = 
                        new PS_TMRTCGrayBalanceMeasurementsPanel(
                        lMeas, 
                        lCMSHandler, 
                        100,
                        mGraphSize);                
            }
            else{
                                mrPSGrayBalanceMeasurementsPanel = 
                        new PS_TMRPSGrayBalanceMeasurementsPanel(
                        lMeas, 
                        lCMSHandler, 
                        100,
                        mGraphSize);                                
            }

        }

        ////////////////////////////////////////////////////////////////////////

    if (!mMeasurementResultsModel.hasValidMeasurements()) {
        // This early return skips createPanel and leaves every tab field except a gray balance
        // panel null, so the panel keeps JPanel's default flow layout and holds only the message
        // label.
        setOpaque(false);
        add(new JLabel("No valid measurements."));
        return;
    }
    else{
        // Grouped graph of all inks; it serves both as the visible view and as the options handler
        // that the tab's TVI checkbox and repaintGraphs drive.
        mMeasurementGraphAllInks =
            new PS_TMeasuredGroupedCurvesGraphPanel(
                mMeasurementResultsModel, 
                180);

        // All-inks tab icon uses the composed CMY color; single-channel icons below use each
        // channel's own color.
        ICPro_TInkIcon lTabIcon = 
            new ICPro_TInkIcon(sIconSize, sIconSize,
                    PS_TCMSProxy.kComposedCMYColor);

        String lTabName = Loc.translate("dgceditor.results.AllInksTab"); //$NON-NLS-1$

        // Table built without a channel name for the all-inks tab; the single-channel tables below
        // also pass the channel's UI name.
        PS_TMRMeasurementsTable lTable = 
            new PS_TMRMeasurementsTable(
                mMeasurementResultsModel,
                inTableMode);

        // Five-argument constructor: the TVI checkbox is always shown, starts checked, and the
        // table is sized for all inks.
        mMeasurementsAllInks = new PS_TMR_MeasurementTabPanel(
            mMeasurementGraphAllInks,
            mMeasurementGraphAllInks,
            lTable,
            lTabIcon,
            lTabName);
                                

                
                
        // Filled in channel-model order, which becomes the order of the single-channel tabs.
        mMeasurementsSingleChannels = new Vector<PS_TMR_MeasurementTabPanel>();

        //
        //  Create a tab panel for each measured ink
        //

        Iterator<PS_TChannelModel> 
            lChannelModels = 
                mMeasurementResultsModel.getChannelModels().iterator();

        PS_TChannelModel lChannel;
        PS_TMeasuredCurveGraphPanel lCurveGraph;

        while (lChannelModels.hasNext()) {

            lChannel = lChannelModels.next();

            // Channels without measured data get no tab, so there can be fewer single-channel tabs
            // than channel models.
            if (!lChannel.hasMeasuredData()) {
                continue;  
            }

            // Each channel graph, like the all-inks graph, is passed twice below: once as the view
            // and once as its options handler.
            lCurveGraph =
                 new PS_TMeasuredCurveGraphPanel(
                    lChannel, mGraphSize);
                
            // Properties panel exists only when the model reports hasPressSyncProMode; when it
            // stays null the tab has no east-side panel.
            PS_TMeasuredCurvePropertiesPanel lProperties = null;
            if (mMeasurementResultsModel.hasPressSyncProMode()){
                  lProperties = 
                      new PS_TMeasuredCurvePropertiesPanel(lChannel);
            }   
            PS_TMRMeasurementsTable lTableSC = 
                new PS_TMRMeasurementsTable(
                    mMeasurementResultsModel,
                    lChannel.getChannelNameUI(),
                    inTableMode);

            ICPro_TInkIcon lTabIconSC = 
                new ICPro_TInkIcon(sIconSize, sIconSize,
                    lChannel.getChannelColor());
                    
            String lTabNameSC = lChannel.getChannelNameUI();
                
            // The TVI checkbox is offered only for channels whose metric is not absolute; for
            // absolute metrics the graph's TVI option is left as the graph sets it.
            PS_TMR_MeasurementTabPanel lMeasurementsPair = 
            
                new PS_TMR_MeasurementTabPanel(
                    lCurveGraph,
                    lCurveGraph,
                    lProperties,
                    lTableSC,
                    lTabIconSC,
                    lTabNameSC,
                    !lChannel.getMetric().isAbsolute());
                
            mMeasurementsSingleChannels.add(lMeasurementsPair);
        }

        // Runs only after every tab panel exists, because createPanel adds them to the tabbed
        // pane.
        createPanel();

////////////////////////////////////////////////////////////////////////////
        return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private void createPanel() {

        ////////////////////////////////////////////////////////////////////////

        removeAll();

        // Transparent so the parent's background shows through; the 5-pixel empty border and
        // layout gaps separate the title in the north from the tabs in the center.
        setOpaque(false);
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout(5, 5));

        add(mMeasurementsTitle, BorderLayout.NORTH);

        if(!mMeasurementResultsModel.hasValidMeasurements())
        {
            add(new JLabel("No valid measurements."));
            return;
        }
        else
        {

        JTabbedPane lMeasurementsTabs = new JTabbedPane();

        //
        //  Add the single channels tabs
        //

        if(mMeasurementResultsModel.getLogic() == PSC_TLogic.THREE_C_K)
        {
            // Under THREE_C_K logic the tabs are the single channels followed by any gray balance
            // tab, with no all-inks tab; the other two branches add the all-inks tab first.
            Iterator<PS_TMR_MeasurementTabPanel> 
            lMeasurements = mMeasurementsSingleChannels.iterator();

            while (lMeasurements.hasNext()) {

                PS_TMR_MeasurementTabPanel lPanelPair = 
                        lMeasurements.next();

                // Each tab uses the name and ink icon stored in its tab panel.
                lMeasurementsTabs.addTab(lPanelPair.getTabName(), 
                lPanelPair.getTabIcon(), 
                lPanelPair);
            }

            // One gray icon is created per rebuild for whichever gray balance tab is added.
            ICPro_TInkIcon lTabIconGrey = 
                new ICPro_TInkIcon(sIconSize, sIconSize,
                    Color.GRAY);
                    
            // The constructor sets at most one of the two gray balance panels, so at most one gray
            // balance tab is added; its preferred size is set to match the other tabs.
            if (mrTCGrayBalanceMeasurementsPanel != null)
            {
                mrTCGrayBalanceMeasurementsPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

                lMeasurementsTabs.addTab(
                    Loc.translate("dgceditor.results.GRAY_BALANCE"),
                    lTabIconGrey, 
                    mrTCGrayBalanceMeasurementsPanel);            
            }
            
            if (mrPSGrayBalanceMeasurementsPanel != null)
            {
                mrPSGrayBalanceMeasurementsPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

                lMeasurementsTabs.addTab(
                    Loc.translate("dgceditor.results.GRAY_BALANCE"),
                    lTabIconGrey, 
                    mrPSGrayBalanceMeasurementsPanel);            
            }
        }
        else if(mMeasurementResultsModel.getLogic() == PSC_TLogic.THREE_C_CMYK)
        {        
            // THREE_C_CMYK and every other logic value build the same order: all-inks tab at index
            // 0, then the single channels, then any gray balance tab.
            lMeasurementsTabs.addTab(
            mMeasurementsAllInks.getTabName(), 
            mMeasurementsAllInks.getTabIcon(), 
            mMeasurementsAllInks);

            Iterator<PS_TMR_MeasurementTabPanel> 
                lMeasurements = mMeasurementsSingleChannels.iterator();

            while (lMeasurements.hasNext()) {

                PS_TMR_MeasurementTabPanel lPanelPair = 
                        lMeasurements.next();

                lMeasurementsTabs.addTab(
                    lPanelPair.getTabName(), 
                    lPanelPair.getTabIcon(), 
                    lPanelPair);

            }

            ICPro_TInkIcon lTabIconGrey = 
                new ICPro_TInkIcon(sIconSize, sIconSize,
                    Color.GRAY);
                    
            if (mrTCGrayBalanceMeasurementsPanel != null)
            {
                mrTCGrayBalanceMeasurementsPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

                lMeasurementsTabs.addTab(
                    Loc.translate("dgceditor.results.GRAY_BALANCE"),
                    lTabIconGrey, 
                    mrTCGrayBalanceMeasurementsPanel);            
            }
            
            if (mrPSGrayBalanceMeasurementsPanel != null)
            {
                mrPSGrayBalanceMeasurementsPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

                lMeasurementsTabs.addTab(
                    Loc.translate("dgceditor.results.GRAY_BALANCE"),
                    lTabIconGrey, 
                    mrPSGrayBalanceMeasurementsPanel);            
            }
        }
        else{
            // Any logic other than THREE_C_K and THREE_C_CMYK gets the same tab layout as
            // THREE_C_CMYK.
            lMeasurementsTabs.addTab(
            mMeasurementsAllInks.getTabName(), 
            mMeasurementsAllInks.getTabIcon(), 
            mMeasurementsAllInks);

            Iterator<PS_TMR_MeasurementTabPanel> 
                lMeasurements = mMeasurementsSingleChannels.iterator();

            while (lMeasurements.hasNext()) {

                PS_TMR_MeasurementTabPanel lPanelPair = 
                        lMeasurements.next();

                lMeasurementsTabs.addTab(
                    lPanelPair.getTabName(), 
                    lPanelPair.getTabIcon(), 
                    lPanelPair);

            }

            ICPro_TInkIcon lTabIconGrey = 
                new ICPro_TInkIcon(sIconSize, sIconSize,
                    Color.GRAY);
                    
            if (mrTCGrayBalanceMeasurementsPanel != null)
            {
                mrTCGrayBalanceMeasurementsPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

                lMeasurementsTabs.addTab(
                    Loc.translate("dgceditor.results.GRAY_BALANCE"),
                    lTabIconGrey, 
                    mrTCGrayBalanceMeasurementsPanel);            
            }
            
            if (mrPSGrayBalanceMeasurementsPanel != null)
            {
                mrPSGrayBalanceMeasurementsPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

                lMeasurementsTabs.addTab(
                    Loc.translate("dgceditor.results.GRAY_BALANCE"),
                    lTabIconGrey, 
                    mrPSGrayBalanceMeasurementsPanel);            
            }
        }
    ///////////////////////////////////////////////////////////////////////////////


        // In adjustment view, preselect the second tab when there is one
        if(mMeasurementResultsModel.getViewChanger().getViewMode() ==
            PS_TMRViewChanger.EProcColorsView.EProcColorsView_Adjustment){
            
            // Example: with an all-inks tab, two channel tabs and a gray tab there are four tabs,
            // so index 1, the first channel's tab, is selected; under THREE_C_K the same channels
            // make index 1 the second channel's tab. With only one tab, index 0 is used.
            if(lMeasurementsTabs.getTabCount()>1){
                lMeasurementsTabs.setSelectedIndex(1); 
            }
            else
                lMeasurementsTabs.setSelectedIndex(0); 
        }
        else 
            lMeasurementsTabs.setSelectedIndex(0);           
    ///////////////////////////////////////////////////////////////////////

        add(lMeasurementsTabs, BorderLayout.CENTER);
    }
    return;
    }
////////////////////////////////////////////////////////////////////////////////

    public void updateTableValues() {
        // The null checks cover the case where the constructor returned early for invalid
        // measurements and never built the tab panels.
        if (mMeasurementsAllInks != null) {
    mMeasurementsAllInks.updateTableValues();
        }
        if (mMeasurementsSingleChannels != null) {
    Iterator<PS_TMR_MeasurementTabPanel> 
            lMeasurements = mMeasurementsSingleChannels.iterator();
    while (lMeasurements.hasNext()) {
        lMeasurements.next().updateTableValues();
    }
        }
        // Gray balance panels refresh their tables here but are not touched by the graph repaint
        // below.
        if (mrTCGrayBalanceMeasurementsPanel != null) 
            mrTCGrayBalanceMeasurementsPanel.updateTableValues();

        if (mrPSGrayBalanceMeasurementsPanel != null) 
            mrPSGrayBalanceMeasurementsPanel.updateTableValues();
    }

 ////////////////////////////////////////////////////////////////////////////////

    private void updateToneMeasurementsGraphs() {
        // Repaints through each tab's options handler; gray balance panels are not repainted here.
        if (mMeasurementsAllInks != null) {
            mMeasurementsAllInks.repaintGraphs();
        }
    
        if (mMeasurementsSingleChannels != null) {
            Iterator<PS_TMR_MeasurementTabPanel> 
                lMeasurements = 
                mMeasurementsSingleChannels.iterator();

            while (lMeasurements.hasNext()) {
                lMeasurements.next().repaintGraphs();
            }
        }
    }

 ////////////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent inEvent) {
        // Any action event, whatever its source or command, repaints the tone graphs.
        updateToneMeasurementsGraphs();
    }
 
////////////////////////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent inEvent) {

        String lName = inEvent.getPropertyName();

        // Recalculated curves cause no update; only a change of the desired curves refreshes the
        // tables, and other property names do nothing.
        if (lName.equals(PS_TMeasurementResultsModel.kPropertyReCalculatedCurves)) {
            // nothing to update for recalculated curves
        }
        else if (lName.equals(PS_TMeasurementResultsModel.kPropertyChangesDesiredCurves)) {
            updateTableValues();
        }
    }

////////////////////////////////////////////////////////////////////////////////

//
//  Class that holds the associated graph panel
//  and table panel of a tab
//

    class PS_TMR_MeasurementTabPanel extends JPanel {

////////////////////////////////////////////////////////////////////////////////

    private PS_TMRMeasurementsTable mMeasurementTable;
    /**
     * Graph that owns the TVI option and the repaint; in the outer class it is the same object as
     * the view.
     */
    private COptionsHandler mGraphOptionsHandler;
    private Icon mTabIcon;
    private String mTabName;
    /**
     * Checkbox toggling the TVI display; stays null when the second constructor is called with
     * iEnableTVI false.
     */
    private JCheckBox mShowTVI;

////////////////////////////////////////////////////////////////////////////////

        public PS_TMR_MeasurementTabPanel(
                JPanel inView, 
                COptionsHandler inGraphOptionsHandler,
                PS_TMRMeasurementsTable inTable,
                Icon inTabIcon,
                String inTabName) {

            ////////////////////////////////////////////////////////////////////

            mMeasurementTable = inTable;
            mGraphOptionsHandler = inGraphOptionsHandler;
            mTabIcon = inTabIcon;
            mTabName = inTabName;

            // View and TVI checkbox share a nested panel so the table can take the south edge of
            // the tab itself.
            JPanel lViewPanel = new JPanel();
            lViewPanel.setOpaque(false);
            lViewPanel.setLayout(new BorderLayout(0, 0));
            lViewPanel.add(inView, BorderLayout.CENTER);
        
    // create and add the check box for TVI
    boolean bShowTVI = true;
    // The handler is told to show TVI before the checkbox is built, so the graph and the checked
    // box start in agreement.
    mGraphOptionsHandler.setShowTVI(bShowTVI);
    mShowTVI = new JCheckBox(Loc.translate("dgceditor.measure.ShowTVI"), bShowTVI); 
    mShowTVI.setOpaque(false);
    mShowTVI.addActionListener(
        new ActionListener() {
            public void actionPerformed(ActionEvent e) {
         
         // Copies the checkbox state to the graph options on every toggle.
         mGraphOptionsHandler.setShowTVI(mShowTVI.isSelected());
        }
        }
    );
    lViewPanel.add(mShowTVI, BorderLayout.SOUTH);

    ////////////////////////////////////////////////////////////////////////////////

            setOpaque(false);
            setLayout(new BorderLayout(0, 0));
            add(lViewPanel, BorderLayout.CENTER);

            // The table is optional: a null table leaves the tab with only the view.
            if (mMeasurementTable != null) {
                JScrollPane lScroll = new JScrollPane(mMeasurementTable);
                lScroll.setBackground(Color.WHITE);

                // Reads the measurement type from the enclosing panel's model: CGATS-imported
                // measurements always get a horizontal scroll bar and other types never do, while
                // vertical scrolling appears as needed for both.
                if (mMeasurementResultsModel.getMeasurement().getType() == PSC_IMeasurement.Type.FROM_CGATS) {
                    lScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                    lScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                }
                else {
                    lScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    lScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                }

                lScroll.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTableAllInks);
                // Minimum is set to the preferred size so layouts that honor minimum sizes keep
                // the table at full height.
                lScroll.setMinimumSize(lScroll.getPreferredSize());
                // Matte border draws a 1-pixel line only at the top and bottom of the table.
                lScroll.setBorder(BorderFactory.createMatteBorder(
                    1, 0, 1, 0, PS_MeasurementFrame.kPanelBorderColor));

                add(lScroll, BorderLayout.SOUTH);
            }
            // All tabs share this preferred size, which keeps the tabbed pane from resizing when
            // the user switches tabs.
            setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

////////////////////////////////////////////////////////////////////////////

        }
        
    /**
     * Channel-tab variant: adds an optional properties panel on the east, offers the TVI checkbox
     * only when iEnableTVI is true, and sizes the table with kPrefSize_MeasureTable.
     */
    public PS_TMR_MeasurementTabPanel(
                JPanel inView, 
                COptionsHandler inGraphOptionsHandler,
                PS_TMeasuredCurvePropertiesPanel inPropertiesPanel, 
                PS_TMRMeasurementsTable inTable,
                Icon inTabIcon,
                String inTabName,
                boolean iEnableTVI) {

            ////////////////////////////////////////////////////////////////////

            mMeasurementTable = inTable;
            mGraphOptionsHandler = inGraphOptionsHandler;
            mTabIcon = inTabIcon;
            mTabName = inTabName;

            JPanel lViewPanel = new JPanel();
            lViewPanel.setOpaque(false);
            lViewPanel.setLayout(new BorderLayout(0, 0));
            lViewPanel.add(inView, BorderLayout.CENTER);
            
            
            
            // With TVI enabled the option starts off and the checkbox starts unchecked, unlike the
            // all-inks tab; with TVI disabled neither the option nor a checkbox is touched.
            if(iEnableTVI)
            {
        // create and add the check box for TVI
    mGraphOptionsHandler.setShowTVI(false);
    
                mShowTVI = new JCheckBox(Loc.translate("dgceditor.measure.ShowTVI"), false); 

            mShowTVI.setOpaque(false);
            mShowTVI.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                
                mGraphOptionsHandler.setShowTVI(mShowTVI.isSelected());
                }
                } 
            
            );
            
            lViewPanel.add(mShowTVI, BorderLayout.SOUTH);
            }
        

            setOpaque(false);
            setLayout(new BorderLayout(0, 0));

            add(lViewPanel, BorderLayout.CENTER);

            // The properties panel takes the east edge, beside the view and above the table.
            if (inPropertiesPanel != null) {
                add(inPropertiesPanel, BorderLayout.EAST);
            }

            if (mMeasurementTable != null) {
                JScrollPane lScroll = new JScrollPane(mMeasurementTable);
                lScroll.setBackground(Color.WHITE);

                if (mMeasurementResultsModel.getMeasurement().getType() == PSC_IMeasurement.Type.FROM_CGATS) {
                    lScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                    lScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                }
                else {
                    lScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    lScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                }

                // Channel tabs use the single-channel table size rather than the all-inks size.
                lScroll.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTable);
                lScroll.setMinimumSize(lScroll.getPreferredSize());
                lScroll.setBorder(BorderFactory.createMatteBorder(
                    1, 0, 1, 0, PS_MeasurementFrame.kPanelBorderColor));

                add(lScroll, BorderLayout.SOUTH);
            }
            
            setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

////////////////////////////////////////////////////////////////////////////

        }

////////////////////////////////////////////////////////////////////////////////

        public void updateTableValues() {

    // Delegates to the table's updatePanel; a tab built without a table does nothing.
    if (mMeasurementTable != null) {
        mMeasurementTable.updatePanel();
    }

        }

////////////////////////////////////////////////////////////////////////////////

        public void repaintGraphs() {
        // Repainting goes through the options handler, which is the graph itself in every tab the
        // outer class builds.
        if (mGraphOptionsHandler != null) {
            mGraphOptionsHandler.repaintGraphs();
    }

        }

////////////////////////////////////////////////////////////////////////////////

    public String getTabName() {
        return mTabName;
    }

    public Icon getTabIcon() {
        return mTabIcon;
    }

////////////////////////////////////////////////////////////////////////////////

    }

}

////////////////////////////////////////////////////////////////////////////////
