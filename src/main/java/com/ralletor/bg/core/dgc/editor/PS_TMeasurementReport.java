/*
 * Builds the HTML for a verification report and for a measurement report, turning placeholder keys
 * into jcomponent tags and registering a Swing component for each tag in mChartComponents, so the
 * caller can fetch every component by its Code value through getChartComponents. The verification
 * path writes its own template in makePassFailPage, picking sections from the tolerances and
 * results. createGraphComponents_Verification then builds titled panels whose status labels come
 * from the make*Topic methods and CPassFailTopic. The measurement path takes its template from the
 * measurement and expands dot gain keys into one tag per measured channel. The constructor reads
 * its collaborators once, and every later call shares them and the map.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TVerificationData;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

class PS_TMeasurementReport 
{

	// verification page icons
	private static Icon kVerificationPassedIcon = new BG_TImageIcon("Verification_passed_icon");
	private static Icon kVerificationFailedIcon = new BG_TImageIcon("Verification_failed_icon");
	private static Icon kVerificationNotInSyncIcon = new BG_TImageIcon("Verification_notinsync_icon");
	/**
	 * The _report_white icons are set by CPassFailTopic only when a topic is drawn on its status
	 * color. The Rule-warning info icon serves not-in-sync rows in that mode and not-measured rows
	 * in both modes.
	 */
	private static Icon kVerificationPassedIcon_report_white = new BG_TImageIcon("Verification_passed_icon");
	private static Icon kVerificationFailedIcon_report_white = new BG_TImageIcon("Verification_failed_icon");
	private static Icon kVerificationInfoIcon_report_white = new BG_TImageIcon("Rule-warning");

	// headers
	public static BG_TImageIcon kVerificationReportBanner = new BG_TImageIcon("CurvePilot_Verification_Report_Header");
    /**
     * Banner images for the two title pages. Each is scaled to kWidthVerificationPage wide with
     * its aspect ratio kept, in CVerificationResultPage.makeHeader and in
     * makeMeasurementReportHeader.
     */
    public static BG_TImageIcon kMeasurementReportBanner = new BG_TImageIcon("CurvePilot_Measurement_Report_Header");
	
	
	// colors
	private static Color kPassedColor = new Color(0, 153, 0);
	/**
	 * Status colors: green for passed above, red for failed, orange for changed and not in sync,
	 * gray for not measured. They fill the topic labels and the result banner and are reused as
	 * the MatteBorder color, so the border reads as part of the colored band.
	 */
	private static Color kFailedColor = new Color(255, 0, 0);
	private static Color kChangedColor = new Color(255, 128, 0);
	private static Color kNotMeasuredColor = new Color(128, 128, 128);

	// text sizes and other values
	private static int kFontSizeTitle = 40;
	/**
	 * Point sizes, largest first: page title, H1 section header, H2 sub-header, pass/fail topic
	 * row, and the default size of CLabelReport.
	 */
	private static int kFontSizeH1 = 36;
	private static int kFontSizeH2 = 28;
	private static int kFontSizeTopic = 22;
	private static int kFontSizeLabel = 16;
	/**
	 * Pixel width used as the chart width for the whole verification report and as the banner
	 * width on both title pages. For example, the tone table tags get round(900 * 0.5) = 450 from
	 * it.
	 */
	private static int kWidthVerificationPage = 900;
	
	
	
	/**
	 * Collaborators captured once by the constructor; the report methods read these fields rather
	 * than going back to the frame.
	 */
	private PS_TDocument mParentDoc;
	private PS_MeasurementFrame mMeasurementFrame;
	private PS_TMeasurementResultsDialog mResultsPanel;
	private PSC_IMeasurement mMeasurement;
	private PSC_TVerificationData mVerificationData;
	private PSC_TTolerances mTolerances;
	
	/**
	 * Maps each placeholder key, exactly as written into a Code attribute, to its component. Both
	 * create methods fill it and it is never cleared. A key used by both reports, such as the ink
	 * solids overview, therefore holds whichever component was registered last.
	 */
	private Hashtable<String, JComponent> mChartComponents;
	
	// pass fail topic status
	private enum EPassFailIconStatus
	{
		/**
		 * Status of one topic row, which selects the icon and colors in CPassFailTopic. The
		 * make*Topic methods here choose only passed, failed or not-measured.
		 */
		PFS_PASSED,
		PFS_FAILED,
		PFS_NOTINSYNC,
		PFS_NOTMEASURED;
	};

	
	// constructor
	public PS_TMeasurementReport(PS_TDocument iParentDoc, PS_MeasurementFrame iMeasurementFrame)
	{
		// The order of these reads matters: the results panel comes from the frame, the
		// verification data from the results panel, and the tolerances from the verification data,
		// so each line needs the one before it.
		mParentDoc = iParentDoc;
		mMeasurementFrame = iMeasurementFrame;
		mMeasurement = mMeasurementFrame.getMeasurement();
		mResultsPanel = mMeasurementFrame.getResultsPanel();
		mVerificationData = mResultsPanel.getVerificationData();
		mTolerances = mVerificationData.getTolerances();
		
		// The map stays empty until one of the makeHTML methods runs.
		mChartComponents = new Hashtable<String, JComponent>();
	}
	
	
	
	/**
	 * Makes an html page string that create charts for verification pass fail page
	 */
	private String makePassFailPage()
	{
		// begin with header
		String tocString = "<p>" + "__VERIFICATION_START_PAGE__" + "</p>" + "\n";		

		// ink solids
		if((mTolerances.hasInkSolidDeltaETolerances() || mTolerances.hasInkSolidDensityTolerances()) && !mResultsPanel.inkSolidsNotMeasured())
		{			
			// This section is emitted only when ink solid tolerances exist and solids were
			// measured; unmeasured solids are reported only by the start page topic. With SCCA
			// displayed, one chart page is added. With SCCA used but not displayed, two pages
			// follow: SCCA_BOTH, which carries the H1 header, then BOTH, which has only a
			// sub-header.
			if(mResultsPanel.usesSCCA())
			{
				if(mResultsPanel.isSCCADisplayed())
				{
					// Every section opens with an empty paragraph of class page-break-before so it
					// starts on a new page. The start page key, placed first, has no break before
					// it.
					tocString += ("<p class=" + "page-break-before" + "></p>");
					tocString += ("<p>" + "__ZOOMCHART_OVERVIEWINKSOLIDS_SCCA__" + "</p>" + "\n");
				}
				else
				{
					tocString += ("<p class=" + "page-break-before" + "></p>");
					tocString += ("<p>" + "__ZOOMCHART_OVERVIEWINKSOLIDS_SCCA_BOTH__" + "</p>" + "\n");
					tocString += ("<p class=" + "page-break-before" + "></p>");
					tocString += ("<p>" + "__ZOOMCHART_OVERVIEWINKSOLIDS_BOTH__" + "</p>" + "\n");
				}
			}
			else
			{
				tocString += ("<p class=" + "page-break-before" + "></p>");
				tocString += ("<p>" + "__ZOOMCHART_OVERVIEWINKSOLIDS__" + "</p>" + "\n");
			}
		}
		
		// gray scales
		if(mTolerances.hasGrayScaleTolerances() && mResultsPanel.getDataModel(true).hasGrayMeasurements())
		{
			// Reached only with gray tolerances and gray measurements. The three gray keys share
			// one page after a single break. Their order here (results, CMY, K) is the order
			// shown, whatever order the create method handles them in.
			tocString += ("<p class=" + "page-break-before" + "></p>");
			tocString += ("<p>" + "__ZOOMCHART_GRAYBALANCE_RESULTS_" + "</p>" + "\n");
			tocString += ("<p>" + "__ZOOMCHART_GRAYBALANCE_CMY__" + "</p>" + "\n");
			tocString += ("<p>" + "__ZOOMCHART_GRAYBALANCE_K__" + "</p>" + "\n");
		}
		
		// process tone scales
		if(mTolerances.hasToneTolerances(true)  && mResultsPanel.getDataModel(true).hasValidTolerancedMeasurements())
		{
			// Process tones (data model true) and spot tones (data model false) each need tone
			// tolerances for that group and valid toleranced measurements. Graph and table then
			// share one page.
			tocString += ("<p class=" + "page-break-before" + "></p>");
			tocString += ("<p>" + "__ZOOMCHART_TONESCALE_GRAPH_PROCESS__" + "</p>" + "\n");
			tocString += ("<p>" + "__ZOOMCHART_TONESCALE_TABLE_PROCESS__" + "</p>" + "\n");
		}
		
		// spot tone scales
		if(mTolerances.hasToneTolerances(false) && mResultsPanel.getDataModel(false).hasValidTolerancedMeasurements())
		{
			tocString += ("<p class=" + "page-break-before" + "></p>");
			tocString += ("<p>" + "__ZOOMCHART_TONESCALE_GRAPH_SPOTCOLORS__" + "</p>" + "\n");
			tocString += ("<p>" + "__ZOOMCHART_TONESCALE_TABLE_SPOTCOLORS__" + "</p>" + "\n");
		}
		
		// Example: ink solid tolerances without SCCA, plus gray tolerances with gray data and no
		// tone tolerances, gives the start key, a break, the ink solids overview key, a break and
		// the three gray keys.
		return tocString;
	}
	
	
	
	
	/**
	 * Get map of chart objects corresponding to zoom keys
	 */
	public Hashtable<String, JComponent> getChartComponents()
	{
		// Returns the map itself, not a copy, so callers also see entries added by later report
		// calls.
		return mChartComponents;
	}
	
	
	
	/**
	 * Makes an html page string from the pages/charts that should be displayed when viewing the verification
	 */
	public String makeHTMLVerificationReport()
	{
		// The verification report always uses the fixed page width, whereas the measurement report
		// takes its width from the caller.
		int kWidth = PS_TMeasurementReport.kWidthVerificationPage;		
		return createGraphComponents_Verification(makePassFailPage(), kWidth);
	}
	
	
	
	/**
	 * Makes an html page string from the pages/charts that should be displayed when viewing the measurement step
	 */
	public String makeHTMLMeasurementReport(int iWidth)
	{
		// The HTML template comes from the measurement's getCalculatedResultsInfo(3). Only the
		// placeholder keys it contains get components.
		return createGraphComponents_MeasurementsAndAdjustmentCurves(mMeasurement.getCalculatedResultsInfo(3), iWidth);
	}
	
	
	
	/**
	 * Insert html chart components 
	 */
	private String createGraphComponents_Verification(String iHTML, int iChartWidth)
	{
		String page = iHTML;
		// Built once per call and shared by the gray results, K and CMY panels, even when none of
		// those keys are present.
		PS_TGrayScaleVerificationData verificationData = new PS_TGrayScaleVerificationData(mMeasurement, mResultsPanel.getVerificationData());
		
		// ------------------------------------------------------------------------
		// -----------------------------------------
		// verification title/info page
		// -----------------------------------------
		String key = "__VERIFICATION_START_PAGE__";
		// Every block follows the same pattern. If the key appears, build the component, replace
		// every occurrence of the key with a tag naming it, and register the component under that
		// key. The tag still contains the key text, so each block must run only once per page, or
		// it would match its own tag.
		String code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			JComponent chart = new CVerificationResultPage();
			// Keeps the page's own preferred height but forces the width to iChartWidth,
			// overriding the width of the size the page set in its constructor.
			chart.setPreferredSize(new Dimension(iChartWidth, chart.getPreferredSize().height));

			if(chart != null)
			{
				page = page.replace(key, code);
				mChartComponents.put(key, chart);
			}
		}
		
		// -----------------------------------------
		// Ink solid tab
		// -----------------------------------------
		key = "__ZOOMCHART_OVERVIEWINKSOLIDS__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			JComponent chart = null;
			// Built with flag false, as in the BOTH block; the SCCA blocks pass true. It is then
			// wrapped under an H1 title whose topic shows the colored ink solid status.
			chart = new PS_TMRSolidInksTab(false, mParentDoc, mMeasurement, mVerificationData);
			JPanel newPanel = new JPanel(new BorderLayout(0, 10));
			newPanel.setOpaque(false);
			// makeInkSolidTopic returns a label here, not null, because makePassFailPage adds ink
			// solid keys only when ink solid tolerances exist.
			newPanel.add(makeH1Header(Loc.translate("dgceditor.prsync.report.InkSolidsTilte"), makeInkSolidTopic(true)), BorderLayout.NORTH);
			newPanel.add(chart, BorderLayout.CENTER);
			chart = newPanel;
			
			chart.setPreferredSize(new Dimension(iChartWidth, chart.getPreferredSize().height));

			if(chart != null)
			{
				page = page.replace(key, code);
				mChartComponents.put(key, chart);
			}
		}
		
		
		// -----------------------------------------
		// Ink solid tab - SCCA
		// -----------------------------------------
		key = "__ZOOMCHART_OVERVIEWINKSOLIDS_SCCA__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			JComponent chart = null;
			// Same layout as the plain overview, differing only in the flag true.
			chart = new PS_TMRSolidInksTab(true, mParentDoc, mMeasurement, mVerificationData);
			JPanel newPanel = new JPanel(new BorderLayout(0, 10));
			newPanel.setOpaque(false);
			newPanel.add(makeH1Header(Loc.translate("dgceditor.prsync.report.InkSolidsTilte"), makeInkSolidTopic(true)), BorderLayout.NORTH);
			newPanel.add(chart, BorderLayout.CENTER);
			chart = newPanel;
			
			chart.setPreferredSize(new Dimension(iChartWidth, chart.getPreferredSize().height));

			if(chart != null)
			{
				page = page.replace(key, code);
				mChartComponents.put(key, chart);
			}
		}
		
		
		// -----------------------------------------
		// Ink solid tab - SCCA BOTH
		// -----------------------------------------
		key = "__ZOOMCHART_OVERVIEWINKSOLIDS_SCCA_BOTH__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			JComponent chart = null;
			chart = new PS_TMRSolidInksTab(true, mParentDoc, mMeasurement, mVerificationData);
			
			// GridBag stacks three rows: the H1 title with status, an SCCA sub-header, then the
			// chart. All rows get weightx 1. The chart row switches fill to BOTH so it can grow in
			// both directions, while the headers stretch only horizontally.
			JPanel newPanel = new JPanel(new GridBagLayout());
			newPanel.setOpaque(false);
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints13.gridy = 0;
			gridBagConstraints13.weightx = 1.0;
			newPanel.add(makeH1Header(Loc.translate("dgceditor.prsync.report.InkSolidsTilte"), makeInkSolidTopic(true)), gridBagConstraints13);
			// gridy++ moves to the next row. The constraints object is reused, so the 10-pixel top
			// inset set here also stays in force for the chart row.
			gridBagConstraints13.gridy++; gridBagConstraints13.insets.top = 10;
			newPanel.add(makeH2Header(Loc.translate("dgceditor.prsync.report.InkSolids_SCCA")), gridBagConstraints13);
			gridBagConstraints13.gridy++;  gridBagConstraints13.insets.top = 10;
			gridBagConstraints13.fill = GridBagConstraints.BOTH;
			newPanel.add(chart, gridBagConstraints13);
			
			chart = newPanel;
			chart.setPreferredSize(new Dimension(iChartWidth, chart.getPreferredSize().height));

			if(chart != null)
			{
				page = page.replace(key, code);
				mChartComponents.put(key, chart);
			}
		}
		
		
		// -----------------------------------------
		// Ink solid tab without SCCA
		// -----------------------------------------
		key = "__ZOOMCHART_OVERVIEWINKSOLIDS_BOTH__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			JComponent chart = null;
			chart = new PS_TMRSolidInksTab(false, mParentDoc, mMeasurement, mVerificationData);
			JPanel newPanel = new JPanel(new BorderLayout(0, 10));
			newPanel.setOpaque(false);
			// No H1 header here: this page follows SCCA_BOTH, which already carries the title and
			// status, so only the no-SCCA sub-header is added.
			newPanel.add(makeH2Header(Loc.translate("dgceditor.prsync.report.InkSolids_NoSCCA")), BorderLayout.NORTH);
			newPanel.add(chart, BorderLayout.CENTER);
			chart = newPanel;
			chart.setPreferredSize(new Dimension(iChartWidth, chart.getPreferredSize().height));

			if(chart != null)
			{
				page = page.replace(key, code);
				mChartComponents.put(key, chart);
			}
		}
		
		
		// -----------------------------------------
		// Gray tab - RESULTS (Spec and measurement)
		// -----------------------------------------
		key = "__ZOOMCHART_GRAYBALANCE_RESULTS_";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			// Uses the shared gray verification data together with the raw verification data. The
			// layout matches SCCA_BOTH, with the gray scale title and a measured-metrics
			// sub-header.
			PS_TGrayBalanceVerificationPanel panel = new PS_TGrayBalanceVerificationPanel(verificationData, mResultsPanel.getVerificationData());
			
			if(panel != null)
			{
				JPanel newPanel = new JPanel(new GridBagLayout());
				newPanel.setOpaque(false);
				GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
				gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints13.gridy = 0;
				gridBagConstraints13.weightx = 1.0;
				// makeGrayScalesTopic returns a label here because gray keys are emitted only when
				// gray tolerances exist.
				newPanel.add(makeH1Header(Loc.translate("dgceditor.prsync.report.GrayScaleTitle"), makeGrayScalesTopic(true)), gridBagConstraints13);
				gridBagConstraints13.gridy++;  gridBagConstraints13.insets.top = 10;
				newPanel.add(makeH2Header(Loc.translate("dgceditor.prsync.report.GrayScale_TopicMeasuredMetrics")), gridBagConstraints13);
				gridBagConstraints13.gridy++;  gridBagConstraints13.insets.top = 10;
				gridBagConstraints13.fill = GridBagConstraints.BOTH;
				newPanel.add(panel, gridBagConstraints13);
				newPanel.setPreferredSize(new Dimension(iChartWidth, newPanel.getPreferredSize().height));
				
				page = page.replace(key, code);
				mChartComponents.put(key, newPanel);
			}
		}
		

		// -----------------------------------------
		// -------- GRAY K
		// -----------------------------------------
		key = "__ZOOMCHART_GRAYBALANCE_K__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			// The K and CMY panels take the same arguments: the CMS proxy, a white background, 20,
			// 270 and true. Each gets only an H2 header, since the results block carries the H1
			// title for this page.
			PS_TKGrayScaleVerificationPanel panel = new PS_TKGrayScaleVerificationPanel(verificationData, mParentDoc.getCMSProxy(), Color.WHITE, 20, 270, true);

			if(panel != null)
			{
				JPanel newPanel = new JPanel(new BorderLayout(0, 10));
				newPanel.setOpaque(false);
				newPanel.add(makeH2Header(Loc.translate("dgceditor.prsync.report.GrayScale_TopicBlackScale")), BorderLayout.NORTH);
				newPanel.add(panel, BorderLayout.CENTER);
				newPanel.setPreferredSize(new Dimension(iChartWidth, newPanel.getPreferredSize().height));

				page = page.replace(key, code);
				mChartComponents.put(key, newPanel);
			}
		}


		// -----------------------------------------
		// -------- GRAY CMY
		// -----------------------------------------
		key = "__ZOOMCHART_GRAYBALANCE_CMY__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			PS_TCMYGrayScaleVerificationPanel panel = new PS_TCMYGrayScaleVerificationPanel(verificationData, mParentDoc.getCMSProxy(), Color.WHITE, 20, 270, true);

			if(panel != null)
			{
				JPanel newPanel = new JPanel(new BorderLayout(0, 10));
				newPanel.setOpaque(false);
				newPanel.add(makeH2Header(Loc.translate("dgceditor.prsync.report.GrayScale_TopicCMYScale")), BorderLayout.NORTH);
				newPanel.add(panel, BorderLayout.CENTER);
				newPanel.setPreferredSize(new Dimension(iChartWidth, newPanel.getPreferredSize().height));

				page = page.replace(key, code);
				mChartComponents.put(key, newPanel);
			}
		}
		
		
		// -----------------------------------------
		// Process tone scale - GRAPH
		// -----------------------------------------
		key = "__ZOOMCHART_TONESCALE_GRAPH_PROCESS__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			// Data model true, matching the condition makePassFailPage used to emit this key.
			PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(true);
			// The graph key passes false as the last argument and the table key passes true; the
			// height argument 350 is the same for both.
			PS_TToneScaleVerificationPanel panel = new PS_TToneScaleVerificationPanel(model, 350, false);

			if(panel != null)
			{
				JPanel newPanel = new JPanel(new BorderLayout(0, 10));
				newPanel.setOpaque(false);
				newPanel.add(makeH1Header(Loc.translate("dgceditor.prsync.report.ProcToneScalesTile"), makeProcToneScaleTopic(true)), BorderLayout.NORTH);
				newPanel.add(panel, BorderLayout.CENTER);
				newPanel.setPreferredSize(new Dimension(iChartWidth, newPanel.getPreferredSize().height));

				page = page.replace(key, code);
				mChartComponents.put(key, newPanel);
			}
		}
		

		// -----------------------------------------
		// Process tone scale - TABLE
		// -----------------------------------------
		key = "__ZOOMCHART_TONESCALE_TABLE_PROCESS__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(true);
			PS_TToneScaleVerificationPanel panel = new PS_TToneScaleVerificationPanel(model, 350, true);
			
			if(panel != null)
			{
				// Unlike the other blocks, the table panel is registered bare and its tag carries
				// an explicit size. Width is iChartWidth times 0.5, or times 0.13 for two graphs
				// or fewer; height is iChartWidth. With 900, four graphs give 450 and two give
				// round(117.0) = 117, with height 900 in both cases.
				double scaleFactor = 0.5;
				if(panel.getNumGraphs() <= 2)
					scaleFactor = 0.13;
				
				// code is rebuilt here, replacing the plain tag prepared above the if.
				code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + (int)Math.round((double)iChartWidth * scaleFactor) + "\"" + " height=" + "\"" + iChartWidth + "\"" + " >";
				page = page.replace(key, code);
				mChartComponents.put(key, panel);
			}
		}
		
		
		
		// -----------------------------------------
		// Spot color tone scale - GRAPH
		// -----------------------------------------
		key = "__ZOOMCHART_TONESCALE_GRAPH_SPOTCOLORS__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(false);
			PS_TToneScaleVerificationPanel panel = new PS_TToneScaleVerificationPanel(model, 350, false);

			if(panel != null)
			{
				JPanel newPanel = new JPanel(new BorderLayout(0, 10));
				newPanel.setOpaque(false);
				newPanel.add(makeH1Header(Loc.translate("dgceditor.prsync.report.SpotToneScalesTile"), makeSpotToneScaleTopic(true)), BorderLayout.NORTH);
				newPanel.add(panel, BorderLayout.CENTER);
				newPanel.setPreferredSize(new Dimension(iChartWidth, newPanel.getPreferredSize().height));
				
				// Registering before or after the replace makes no difference, since the map and
				// the page string are independent.
				mChartComponents.put(key, newPanel);
				page = page.replace(key, code);
			}
		}

		
		
		// -----------------------------------------
		// Spot Color tone scale - TABLE
		// -----------------------------------------
		key = "__ZOOMCHART_TONESCALE_TABLE_SPOTCOLORS__";
		code = "<jcomponent Code=" + "\"" + key + "\"" + " >";
		if(page.contains(key))
		{
			PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(false);
			PS_TToneScaleVerificationPanel panel = new PS_TToneScaleVerificationPanel(model, 350, true);

			if(panel != null)
			{
				// Same sizing rule as the process tone table, using the spot model.
				double scaleFactor = 0.5;
				if(panel.getNumGraphs() <= 2)
					scaleFactor = 0.13;
				
				code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + (int)Math.round((double)iChartWidth * scaleFactor) + "\"" + " height=" + "\"" + iChartWidth + "\"" + " >";
				mChartComponents.put(key, panel);
				page = page.replace(key, code);
			}
		}


		// Keys not present in iHTML are left untouched and get no component.
		return page;
	}
	
	
	
	
	
	/**
	 * report label with Arial font
	 */
	class CLabelReport extends JLabel
	{
		/**
		 * Delegates to the two-argument form with kFontSizeLabel, giving plain Arial at 16 points.
		 */
		public CLabelReport(String iText)
		{
			this(iText, kFontSizeLabel);
		}
		
		public CLabelReport(String iText, int iFontSize)
		{
			super(iText);
			this.setFont(new Font("Arial", Font.PLAIN, iFontSize));
		}
	}
	
	
	/**
	 * label for pass fail topic
	 */
	class CPassFailTopic extends CLabelReport
	{
		/**
		 * With iOnColor true, it draws white text on the status color with a 3-pixel border of the
		 * same color; the H1 headers on chart pages use this. With false, it keeps a white
		 * background and only swaps the icon, graying the text for not-measured; the verification
		 * start page uses this.
		 */
		public CPassFailTopic(String iString, EPassFailIconStatus iStatus, boolean iOnColor)
		{
			super(iString, kFontSizeTopic);
			
			// Opaque so the background color set below is actually painted; a JLabel is
			// transparent by default.
			this.setOpaque(true);
			this.setHorizontalAlignment(SwingConstants.LEFT);
			
			if(iOnColor)
			{
				this.setForeground(Color.WHITE);
				
				switch(iStatus)
				{
					case PFS_PASSED:
						setIcon(kVerificationPassedIcon_report_white);
						this.setBackground(kPassedColor);
						this.setBorder(new MatteBorder(3, 3, 3, 3, kPassedColor));
						break;
					case PFS_FAILED:
						setIcon(kVerificationFailedIcon_report_white);
						this.setBackground(kFailedColor);
						this.setBorder(new MatteBorder(3, 3, 3, 3, kFailedColor));
						break;
					case PFS_NOTINSYNC:
						setIcon(kVerificationInfoIcon_report_white);
						this.setBackground(kChangedColor);
						this.setBorder(new MatteBorder(3, 3, 3, 3, kChangedColor));
						break;
					// Not-in-sync and not-measured share the info icon; only the background color
					// tells them apart.
					case PFS_NOTMEASURED:
						setIcon(kVerificationInfoIcon_report_white);
						this.setBackground(kNotMeasuredColor);
						this.setBorder(new MatteBorder(3, 3, 3, 3, kNotMeasuredColor));
						break;
				}
			}
			else
			{
				this.setBackground(Color.WHITE);
				switch(iStatus)
				{
					case PFS_PASSED:
						setIcon(kVerificationPassedIcon);
						break;
					case PFS_FAILED:
						setIcon(kVerificationFailedIcon);
						break;
					case PFS_NOTINSYNC:
						setIcon(kVerificationNotInSyncIcon);
						break;
					// In white mode only not-measured changes the text color; the other statuses
					// keep the default foreground.
					case PFS_NOTMEASURED:
						setIcon(kVerificationInfoIcon_report_white);
						this.setForeground(kNotMeasuredColor);
						break;
				}
			}
		}
	}
	
	
	/**
	 * h1 header
	 */
	private JPanel makeH1Header(String iTitle, CPassFailTopic iTopic)
	{
		// title
		CLabelReport title = new CLabelReport(iTitle, kFontSizeH1);
		
		// panel
		JPanel newPanel = new JPanel();
		// The title sits above the status topic with a 2-pixel gap. Every caller passes a topic
		// built for a section whose tolerances exist, so the make*Topic methods return a label for
		// it.
		newPanel.setOpaque(false);
		newPanel.setLayout(new BorderLayout(0, 2));
		newPanel.add(title, BorderLayout.NORTH);
		newPanel.add(iTopic, BorderLayout.SOUTH);
		
		return newPanel;
	}
	
	
	/**
	 * h2 header
	 */
	private JPanel makeH2Header(String iTitle)
	{
		// title
		CLabelReport title = new CLabelReport(iTitle + " ", kFontSizeH2);
				
		// panel
		JPanel newPanel = new JPanel();
		// Transparent like the other wrappers, so the page background shows through behind the
		// sub-header.
		newPanel.setOpaque(false);
		newPanel.setLayout(new BorderLayout(0, 10));
		newPanel.add(title, BorderLayout.NORTH);
		
		return newPanel;
	}
	
	
	
	/**
	 * Make passfail label for ink solid targets based on tolerances and results
	 */
	private CPassFailTopic makeInkSolidTopic(boolean iOnColor)
	{
		// Returns null without ink solid tolerances. The checks run in order: unmeasured beats
		// failure, failure beats incomplete, and incomplete process inks count as failed. Example:
		// solids measured and in tolerance, but one toleranced process ink unmeasured, gives
		// failed with the not-all-measured text.
		CPassFailTopic inkSolidsTopic = null;
		if(mTolerances.hasInkSolidDeltaETolerances() || mTolerances.hasInkSolidDensityTolerances())
		{
			if(mResultsPanel.inkSolidsNotMeasured())
			{
				inkSolidsTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.NotMeasured.InkSolidWithTolNotMeasured"), EPassFailIconStatus.PFS_NOTMEASURED, iOnColor);
			}
			else if(mResultsPanel.inkSolidsFail(false))
			{
				inkSolidsTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Fail.InkSolidsNotInSpec"), EPassFailIconStatus.PFS_FAILED, iOnColor);
			}
			else if(mResultsPanel.notAllTolerancedProcessInksMeasured())
			{
				inkSolidsTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Fail.InkSolidsNotAllMeasured"), EPassFailIconStatus.PFS_FAILED, iOnColor);
			}
			else
			{
				// The pass text differs only by whether SCCA is used; the status is passed either
				// way.
				if(mResultsPanel.usesSCCA())
					inkSolidsTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Pass.InkSolidsInSpec_SCCA"), EPassFailIconStatus.PFS_PASSED, iOnColor);
				else
					inkSolidsTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Pass.InkSolidsInSpec"), EPassFailIconStatus.PFS_PASSED, iOnColor);
			}
		}
		
		return inkSolidsTopic;
	}
	
	
	
	/**
	 * Make passfail label for gray scales based on tolerances and results
	 */
	private CPassFailTopic makeGrayScalesTopic(boolean iOnColor)
	{
		// Returns null without gray tolerances. If the results panel reports failure and there are
		// no gray measurements, the not-measured text is shown with failed status. Without failure
		// and without measurements, the same text gets not-measured status. Otherwise the topic
		// shows the failed or passed text.
		CPassFailTopic grayScalesTopic = null;
		if(mTolerances.hasGrayScaleTolerances())
		{
			// Gray data is read from the data model with flag true, the same model
			// makePassFailPage checks for gray measurements.
			PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(true);
			if(mResultsPanel.grayScalesFail())
			{
				if(model.hasGrayMeasurements() == false)
					grayScalesTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.NotMeasured.GrayScaleWithTolNotMeasured"), EPassFailIconStatus.PFS_FAILED, iOnColor);
				else
					grayScalesTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Fail.GrayScalesNotInSpec"), EPassFailIconStatus.PFS_FAILED, iOnColor);
			}
			else
			{
				if(!model.hasGrayMeasurements())
					grayScalesTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.NotMeasured.GrayScaleWithTolNotMeasured"), EPassFailIconStatus.PFS_NOTMEASURED, iOnColor);
				else
					grayScalesTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Pass.GrayScalesInSpec"), EPassFailIconStatus.PFS_PASSED, iOnColor);
			}
		}
		return grayScalesTopic;
	}
	
	
	
	/**
	 * Make passfail label for process tone scales based on tolerances and results
	 */
	private CPassFailTopic makeProcToneScaleTopic(boolean iOnColor)
	{
		// Returns null without process tone tolerances. A reported failure wins. Otherwise,
		// missing valid toleranced measurements give not-measured; anything else gives passed.
		CPassFailTopic toneScaleTopic = null;
		if(mTolerances.hasToneTolerances(true))
		{
			if(mResultsPanel.tonesProcessInksFail())
			{
				toneScaleTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Fail.ToneScalesProcNotInSpec"), EPassFailIconStatus.PFS_FAILED, iOnColor);
			}
			else
			{
				if(!mResultsPanel.getDataModel(true).hasValidTolerancedMeasurements())
					toneScaleTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.NotMeasured.ProcToneScaleWithTolNotMeasured"), EPassFailIconStatus.PFS_NOTMEASURED, iOnColor);
				else
					toneScaleTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Pass.ToneScalesProcInSpec"), EPassFailIconStatus.PFS_PASSED, iOnColor);
			}
		}
		
		return toneScaleTopic;
	}
	
	
	
	/**
	 * Make passfail label for spot color tone scales based on tolerances and results
	 */
	private CPassFailTopic makeSpotToneScaleTopic(boolean iOnColor)
	{		
		// Mirrors makeProcToneScaleTopic for spot colors, using the tone tolerances and the data
		// model with flag false.
		CPassFailTopic toneScaleTopic = null;
		if(mTolerances.hasToneTolerances(false))
		{
			if(mResultsPanel.tonesSpotColorsFail())
			{
				toneScaleTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Fail.ToneScalesSpotNotInSpec"), EPassFailIconStatus.PFS_FAILED, iOnColor);
			}
			else
			{
				if(!mResultsPanel.getDataModel(false).hasValidTolerancedMeasurements())
					toneScaleTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.NotMeasured.SpotToneScaleWithTolNotMeasured"), EPassFailIconStatus.PFS_NOTMEASURED, iOnColor);
				else
					toneScaleTopic = new CPassFailTopic(Loc.translate("dgceditor.prsync.verification.result.Pass.ToneScalesSpotInSpec"), EPassFailIconStatus.PFS_PASSED, iOnColor);
			}
		}
		
		return toneScaleTopic;
	}
	
	
	
	/**
	 * verification result page panel
	 */
	class CVerificationResultPage extends JPanel
	{
		/**
		 * A single GridBagConstraints object is threaded through the header, banner, topics and
		 * hint. Each step advances gridy and resets the fields it depends on, because insets,
		 * gridwidth and weights left by the previous step would otherwise carry over.
		 */
		public CVerificationResultPage()
		{
			super();
			setLayout(new GridBagLayout());
			this.setOpaque(false);
			
			// makeHeader resets gridy to 0, so it must be called before anything else is added.
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			
			// header
			makeHeader(gridBagConstraints13);
			
			// pass fail banner 
			{
				gridBagConstraints13.gridy++;
				// Full-width row with 20 pixels above and below. The left inset is reset to 0
				// because makeHeader left it at 10.
				gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = 20; gridBagConstraints13.insets.bottom = 20; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
				gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL; gridBagConstraints13.weightx = 1.0; gridBagConstraints13.weighty = 0.0; gridBagConstraints13.anchor = GridBagConstraints.CENTER;
				this.add(makePassFailBanner(), gridBagConstraints13);
			}
			
			
			// make pass fail topics
			makePassFailTopics(gridBagConstraints13);
			
			
			// more details hint
			{
				gridBagConstraints13.gridy++;
				gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = 20; gridBagConstraints13.insets.bottom = 20; gridBagConstraints13.insets.left = 24;  gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
				JLabel label = new CLabelReport(Loc.translate("dgceditor.prsync.verification.result.MoreDetails"));
				this.add(label, gridBagConstraints13);
				
				
				// fill rest of page
				gridBagConstraints13.gridy++;
				// The empty last row takes all extra height (weighty 1), pushing the content to
				// the top when the page is taller than its contents.
				gridBagConstraints13.weighty = 1.0;
				JLabel emptyLabel = new JLabel("");
				this.add(emptyLabel, gridBagConstraints13);
			}
			
			// Initial size only: createGraphComponents_Verification keeps this height but replaces
			// the width.
			this.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);
		}


		/**
		 * Make all pass fail topics
		 */
		private void makePassFailTopics(GridBagConstraints gridBagConstraints13)
		{
			// Each topic row gets 8 pixels below it. Weights are zeroed so topic rows take no
			// extra space, and the anchor moves to WEST. A null topic (no tolerances for that
			// section) adds no row and does not advance gridy.
			final int kTopicHeight = 8;
			gridBagConstraints13.weightx = 0.0;
			gridBagConstraints13.weighty = 0.0;
			gridBagConstraints13.anchor = GridBagConstraints.WEST;

			// ink solids
			CPassFailTopic topic = makeInkSolidTopic(false);
			if(topic != null)
			{
				gridBagConstraints13.gridy++;
				gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = 0; gridBagConstraints13.insets.bottom = kTopicHeight; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
				this.add(topic, gridBagConstraints13);
			}
			
			// gray scales
			topic = makeGrayScalesTopic(false);
			if(topic != null)
			{
				gridBagConstraints13.gridy++;
				gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = 0; gridBagConstraints13.insets.bottom = kTopicHeight; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
				this.add(topic, gridBagConstraints13);
			}
			
			// proc tone scales
			topic = makeProcToneScaleTopic(false);
			if(topic != null)
			{
				gridBagConstraints13.gridy++;
				gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = 0; gridBagConstraints13.insets.bottom = kTopicHeight; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
				this.add(topic, gridBagConstraints13);
			}
			
			// spot tone scales
			topic = makeSpotToneScaleTopic(false);
			if(topic != null)
			{
				gridBagConstraints13.gridy++;
				gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = 0; gridBagConstraints13.insets.bottom = kTopicHeight; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
				this.add(topic, gridBagConstraints13);
			}			
		}



		/**
		 * Make header for verification details page
		 */
		private void makeHeader(GridBagConstraints gridBagConstraints)
		{
			// icon
			Image scaledImage = kVerificationReportBanner.getImage().getScaledInstance(PS_TMeasurementReport.kWidthVerificationPage, -1, Image.SCALE_SMOOTH);
			// getScaledInstance with height -1 keeps the banner's aspect ratio at 900 pixels wide.
			JLabel icon = new JLabel(new ImageIcon(scaledImage));
			
			// title
			CLabelReport title = new CLabelReport(Loc.translate("dgceditor.prsync.verificationreport.title") + " ", kFontSizeTitle);
			
			// curve set name
			CLabelReport curveSetLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.curveset"));
			CLabelReport curveSetDocumentName = new CLabelReport(mParentDoc.getDocumentName());
			
			// date and time
			CLabelReport measDateAndTimeLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measDateAndTime"));
			CLabelReport measDateAndTimeValue = new CLabelReport(mMeasurement.getDateTimeDisplay(0));

			// measure type
			String measTypeString = "";
			// Measurement types not listed fall to default and leave the value label empty.
			switch (mMeasurement.getType())
			{
				case TEST_CHART:
					measTypeString = Loc.translate("dgceditor.prsync.report.measTypeTestChart");
					break;
				case CONTROL_STRIP:
					measTypeString = Loc.translate("dgceditor.prsync.report.measTypeControlStrip");
					break;
				case FROM_CGATS:
					measTypeString = Loc.translate("dgceditor.prsync.report.measTypeAutoMeas");
					break;
				default:
					break;
			}
			CLabelReport measTypeLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measType"));
			CLabelReport measTypeValue = new CLabelReport(measTypeString);
			
			// user
			CLabelReport userLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measUser"));
			String userName = mMeasurement.getUser();
			// An empty user name or description is shown as "-" so the value column has visible
			// text in every row.
			if(userName.isEmpty())
				userName = "-";
			CLabelReport userValue = new CLabelReport(userName);
			
			// reason
			CLabelReport reasonLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measReason"));
			String reasonString = mMeasurement.getDescription();
			if(reasonString.isEmpty())
				reasonString = "-";
			CLabelReport reasonValue = new CLabelReport(reasonString);
			
			
			// construct panel
			gridBagConstraints.gridx = 0; gridBagConstraints.gridy = 0;  gridBagConstraints.anchor = GridBagConstraints.WEST; 
			gridBagConstraints.insets.top = 20; gridBagConstraints.insets.bottom = 10;
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			this.add(icon, gridBagConstraints);
			
			gridBagConstraints.gridy++;
			this.add(title, gridBagConstraints);
			
			final int kLabelTopInset = 0;
			final int kLabelBottomInset = 3;
			final int kValueLeftInset = 10;
			
			gridBagConstraints.gridy++;
			gridBagConstraints.gridx = 0; gridBagConstraints.insets.top = kLabelTopInset; gridBagConstraints.insets.bottom = kLabelBottomInset; gridBagConstraints.insets.left = 0;  gridBagConstraints.gridwidth = 1;
			this.add(curveSetLabel, gridBagConstraints);
			gridBagConstraints.gridx = 1;  gridBagConstraints.insets.left = kValueLeftInset;
			this.add(curveSetDocumentName, gridBagConstraints);

			gridBagConstraints.gridy++;
			gridBagConstraints.gridx = 0; gridBagConstraints.insets.top = kLabelTopInset; gridBagConstraints.insets.bottom = kLabelBottomInset; gridBagConstraints.insets.left = 0;  gridBagConstraints.gridwidth = 1;
			this.add(measDateAndTimeLabel, gridBagConstraints);
			gridBagConstraints.gridx = 1;  gridBagConstraints.insets.left = kValueLeftInset;
			this.add(measDateAndTimeValue, gridBagConstraints);

			gridBagConstraints.gridy++;
			gridBagConstraints.gridx = 0; gridBagConstraints.insets.top = kLabelTopInset; gridBagConstraints.insets.bottom = kLabelBottomInset; gridBagConstraints.insets.left = 0;  gridBagConstraints.gridwidth = 1;
			this.add(measTypeLabel, gridBagConstraints);
			gridBagConstraints.gridx = 1;  gridBagConstraints.insets.left = kValueLeftInset;
			this.add(measTypeValue, gridBagConstraints);

			gridBagConstraints.gridy++;
			gridBagConstraints.gridx = 0; gridBagConstraints.insets.top = kLabelTopInset; gridBagConstraints.insets.bottom = kLabelBottomInset; gridBagConstraints.insets.left = 0;  gridBagConstraints.gridwidth = 1;
			this.add(userLabel, gridBagConstraints);
			gridBagConstraints.gridx = 1;  gridBagConstraints.insets.left = kValueLeftInset;
			this.add(userValue, gridBagConstraints);

			gridBagConstraints.gridy++;
			gridBagConstraints.gridx = 0; gridBagConstraints.insets.top = kLabelTopInset; gridBagConstraints.insets.bottom = kLabelBottomInset; gridBagConstraints.insets.left = 0;  gridBagConstraints.gridwidth = 1;
			this.add(reasonLabel, gridBagConstraints);
			gridBagConstraints.gridx = 1;  gridBagConstraints.insets.left = kValueLeftInset;
			this.add(reasonValue, gridBagConstraints);
		}
	
		
		
		/**
		 * Make pass fail banner
		 */
		private JPanel makePassFailBanner()
		{
			Font font = new Font("sans serif", Font.PLAIN, 20);
			JLabel passfail = new JLabel();
			passfail.setHorizontalAlignment(SwingConstants.CENTER);
			passfail.setFont(font);
			passfail.setOpaque(true);
			passfail.setForeground(Color.white);
			
			// The status matters only when verificationPassed is true; a failed verification
			// always shows the red fail text whatever the status. Valid and
			// incomplete-not-all-measured both show the green pass text. Changes-made shows the
			// orange pass-with-changes text. No-measurements and any other status show red.
			PS_TMeasurementResultsDialog.EVerificationValidStatus status = mResultsPanel.getVerificationStatus();
			if(mResultsPanel.verificationPassed())
			{
				switch(status)
				{
					case VERIFCATION_VALID:
						if(mResultsPanel.usesSCCA())
							passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Pass_SCCA"));
						else
							passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Pass"));
						passfail.setBackground(kPassedColor);
						// The 6-pixel border in the background color widens the colored band
						// around the text.
						passfail.setBorder(new MatteBorder(6, 6, 6, 6, kPassedColor));
						break;
					case VERIFCATION_INCOMPLETE_NOTALLMEASURED:
						if(mResultsPanel.usesSCCA())
							passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Pass_SCCA"));
						else
							passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Pass"));
						passfail.setBackground(kPassedColor);
						passfail.setBorder(new MatteBorder(6, 6, 6, 6, kPassedColor));
						break;
					case VERIFCATION_INVALID_CHANGESMADE:
						if(mResultsPanel.usesSCCA())
							passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Pass.ChangesMade_SCCA"));
						else
							passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Pass.ChangesMade"));
						passfail.setBackground(kChangedColor);
						passfail.setBorder(new MatteBorder(6, 6, 6, 6, kChangedColor));
						break;
					case VERIFCATION_INVALID_NOMEASUREMENTS:
						passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Fail.NoMeasurements"));
						passfail.setBackground(kFailedColor);
						passfail.setBorder(new MatteBorder(6, 6, 6, 6, kFailedColor));
						break;
					default:
						passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Fail"));
						passfail.setBackground(kFailedColor);
						passfail.setBorder(new MatteBorder(6, 6, 6, 6, kFailedColor));
						break;
				}
			}
			else
			{
				passfail.setText(Loc.translate("dgceditor.prsync.verification.result.Fail"));
				passfail.setBackground(kFailedColor);
				passfail.setBorder(new MatteBorder(6, 6, 6, 6, kFailedColor));
			}
			
			JPanel panel = new JPanel(new BorderLayout(10, 10));
			panel.add(passfail, BorderLayout.CENTER);
			
			return panel;
		}
	}

	
	
	
	
	/**
	 * Insert html chart components 
	 */
	private String createGraphComponents_MeasurementsAndAdjustmentCurves(String iHTML, int iChartWidth)
	{
		String result = iHTML;
		
		// All tags here carry an explicit size. Most use iChartWidth for both width and height.
		final int kChartSize = iChartWidth;
		
		
		// -----------------------------------------
		// -------- MEASUREMENT TITLE PAGE
		// -----------------------------------------
		{
			String key = "__MEASUREMENTREPORT_START_PAGE__";
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
			if(result.contains(key))
			{
				JPanel chart = null;
				chart = makeMeasurementReportHeader();
				
				if(chart != null)
				{
					result = result.replace(key, code);
					mChartComponents.put(key, chart);
				}
			}
		}
			
		// -----------------------------------------
		// Ink solids tab - measurement
		// -----------------------------------------
		{
			String key = "__ZOOMCHART_OVERVIEWINKSOLIDS__";
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
			if(result.contains(key))
			{
				// Registered bare, without the header wrapper used in the verification report,
				// under the same key as that report.
				PS_TMRSolidInksTab chart = new PS_TMRSolidInksTab(false, mParentDoc, mMeasurement, mResultsPanel.getVerificationData());
				
				if(chart != null)
				{
					result = result.replace(key, code);
					mChartComponents.put(key, chart);
				}
			}			
		}
			
			
		// -----------------------------------------
		// -------- GRAY BALANCE
		// -----------------------------------------
		{
			String key = "__ZOOMCHART_GRAYBALANCE__";
			// Gray balance is sized to two thirds using integer math: 900 * 2 / 3 = 600 and 100 *
			// 2 / 3 = 66.
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize * 2 / 3 + "\"" + " height=" + "\"" + kChartSize * 2 / 3 + "\"" + " >";
			if(result.contains(key))
			{
				CAL_TZoomableCurvesPanel_GrayBalance chart =  new CAL_TZoomableCurvesPanel_GrayBalance(mParentDoc.getCMSProxy(), mMeasurement, true, Color.WHITE, 300);
				
				if(chart != null)
				{
					// Switches the curve panel to its measurement view before it is registered.
					chart.updateViewMode(PS_TMRViewChanger.EProcColorsView.EProcColorsVieww_Measurement);
					result = result.replace(key, code);
					mChartComponents.put(key, chart);
				}
			}
		}


		// -----------------------------------------
		// -------- Process dot gain
		// -----------------------------------------
		{
			String key = "__ZOOMCHART_DOTGAIN_PROCESS__";
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
			if(result.contains(key))
			{
				PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(true);
				
				JPanel allChartsPanel = new JPanel();
				allChartsPanel.setOpaque(false);
				
				int channelNum = 0;
				// html_chart gathers one tag per measured channel and replaces the whole key after
				// the loop. With no measured channels it stays empty and the key is simply removed
				// from the page.
				String html_chart = "";
				for(PS_TChannelModel channel : model.getChannelModels())
				{
					// Channels without measured data are skipped and use no number, so indices
					// stay consecutive. If channel 1 of channels 0 to 2 is empty, the charts are
					// keyed _0__ and _1__.
					if(!channel.hasMeasuredData()) continue;
					
					// components
					PS_TMR_MeasurementTabPanel chart = new PS_TMR_MeasurementTabPanel(model, channel, 250, 16, 0, true);
					chart.setOpaque(true);
					chart.setBackground(Color.WHITE);
					allChartsPanel.add(chart);
					
					// place code
					String channelKey = key + "_" + String.valueOf(channelNum) + "__";
					String channelCode = "<jcomponent Code=" + "\"" + channelKey + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
					html_chart += "<h3>" + channelCode + "</h3></BR>\n";
					
					mChartComponents.put(channelKey, chart);
					
					channelNum++;
				}
				
				
				// replace key by the per channel codes
				if(html_chart != null)
					result = result.replace(key, html_chart);
			}
		}
		
		// -----------------------------------------
		// -------- spot dot gain
		// -----------------------------------------
		{
			String key = "__ZOOMCHART_DOTGAIN_SPOTCOLORS__";
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
			if(result.contains(key))
			{	
				PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(false);
				
				JPanel allChartsPanel = new JPanel();
				allChartsPanel.setOpaque(false);
				
				int channelNum = 0;
				String html_chart = "";
				for(PS_TChannelModel channel : model.getChannelModels())
				{
					// Same per-channel expansion as process dot gain, using the model with flag
					// false. Keys are __ZOOMCHART_DOTGAIN_SPOTCOLORS__ followed by _0__, _1__ and
					// so on.
					if(!channel.hasMeasuredData()) continue;
					
					// components
					PS_TMR_MeasurementTabPanel chart = new PS_TMR_MeasurementTabPanel(model, channel, 250, 16, 0, true);
					chart.setOpaque(true);
					chart.setBackground(Color.WHITE);
					allChartsPanel.add(chart);
					
					// place code
					String channelKey = key + "_" + String.valueOf(channelNum) + "__";
					String channelCode = "<jcomponent Code=" + "\"" + channelKey + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
					html_chart += "<h3>" + channelCode + "</h3></BR>\n";
					
					mChartComponents.put(channelKey, chart);
					
					channelNum++;
				}
				
				
				// replace key by the per channel codes
				if(html_chart != null)
					result = result.replace(key, html_chart);
			}
		}
		
		
		
		// -----------------------------------------
		// -------- Measured points process inks
		// -----------------------------------------
		{
			String key = "__CHART_RESULT_PROCESS__";
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
			if(result.contains(key))
			{
				PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(true);
				// Measured points use a preview curves panel from the model with flag true; the
				// spot block below uses the false model.
				PS_TPreviewCurvesPanel chart = new PS_TPreviewCurvesPanel(model, 300);
				
				if(chart != null)
				{
					mChartComponents.put(key, chart);
					result = result.replace(key, code);
				}
			}
		}
		
		// -----------------------------------------
		// -------- Measured points spot color
		// -----------------------------------------
		{
			String key = "__CHART_RESULT_SPOTCOLORS__";
			String code = "<jcomponent Code=" + "\"" + key + "\"" + " width=" + "\"" + kChartSize + "\"" + " height=" + "\"" + kChartSize + "\"" + " >";
			if(result.contains(key))
			{
				PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(false);
				PS_TPreviewCurvesPanel chart = new PS_TPreviewCurvesPanel(model, 300);
				
				if(chart != null)
				{
					mChartComponents.put(key, chart);
					result = result.replace(key, code);
				}
			}
		}
		
		// Keys absent from the template are left as they are and get no component.
		return result;
	}
	
	
	
	
	/**
	 * measurement title page panel
	 */
	private JPanel makeMeasurementReportHeader()
	{
		// Same layout as CVerificationResultPage.makeHeader, but on its own panel with its own
		// constraints, the measurement report title and the measurement banner.
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		
		
		// icon
		Image scaledImage = kMeasurementReportBanner.getImage().getScaledInstance(kWidthVerificationPage, -1, Image.SCALE_SMOOTH);
		// Scaled to the verification page width, not to the width passed to
		// makeHTMLMeasurementReport.
		JLabel icon = new JLabel(new ImageIcon(scaledImage));
		
		// title
		CLabelReport title = new CLabelReport(Loc.translate("dgceditor.prsync.measurementreport.title") + " ", kFontSizeTitle);
		
		// curve set name
		CLabelReport curveSetLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.curveset"));
		CLabelReport curveSetDocumentName = new CLabelReport(mParentDoc.getDocumentName());
		
		// date and time
		CLabelReport measDateAndTimeLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measDateAndTime"));
		CLabelReport measDateAndTimeValue = new CLabelReport(mMeasurement.getDateTimeDisplay(0));

		// measure type
		String measTypeString = "";
		// Measurement types not listed leave the value label empty.
		switch (mMeasurement.getType())
		{
			case TEST_CHART:
				measTypeString = Loc.translate("dgceditor.prsync.report.measTypeTestChart");
				break;
			case CONTROL_STRIP:
				measTypeString = Loc.translate("dgceditor.prsync.report.measTypeControlStrip");
				break;
			case FROM_CGATS:
				measTypeString = Loc.translate("dgceditor.prsync.report.measTypeAutoMeas");
				break;
			default:
				break;
		}
		CLabelReport measTypeLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measType"));
		CLabelReport measTypeValue = new CLabelReport(measTypeString);
		
		// user
		CLabelReport userLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measUser"));
		// An empty user or description is shown as "-" instead.
		String userName = mMeasurement.getUser();
		if(userName.isEmpty())
			userName = "-";
		CLabelReport userValue = new CLabelReport(userName);
		
		// reason
		CLabelReport reasonLabel = new CLabelReport(Loc.translate("dgceditor.prsync.report.measReason"));
		String reasonString = mMeasurement.getDescription();
		if(reasonString.isEmpty())
			reasonString = "-";
		CLabelReport reasonValue = new CLabelReport(reasonString);
		
		
		// add stuff to panel
		gridBagConstraints13.gridx = 0; gridBagConstraints13.gridy = 0;  gridBagConstraints13.anchor = GridBagConstraints.WEST; 
		gridBagConstraints13.insets.top = 20; gridBagConstraints13.insets.bottom = 10;
		gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
		
		panel.add(icon, gridBagConstraints13);
		
		gridBagConstraints13.gridy++;
		panel.add(title, gridBagConstraints13);
		
		final int kLabelTopInset = 0;
		final int kLabelBottomInset = 3;
		final int kValueLeftInset = 10;
		
		gridBagConstraints13.gridy++;
		gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = kLabelTopInset; gridBagConstraints13.insets.bottom = kLabelBottomInset; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = 1;
		panel.add(curveSetLabel, gridBagConstraints13);
		gridBagConstraints13.gridx = 1;  gridBagConstraints13.insets.left = kValueLeftInset;
		panel.add(curveSetDocumentName, gridBagConstraints13);
		
		gridBagConstraints13.gridy++;
		gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = kLabelTopInset; gridBagConstraints13.insets.bottom = kLabelBottomInset; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = 1;
		panel.add(measDateAndTimeLabel, gridBagConstraints13);
		gridBagConstraints13.gridx = 1;  gridBagConstraints13.insets.left = kValueLeftInset;
		panel.add(measDateAndTimeValue, gridBagConstraints13);
		
		gridBagConstraints13.gridy++;
		gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = kLabelTopInset; gridBagConstraints13.insets.bottom = kLabelBottomInset; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = 1;
		panel.add(measTypeLabel, gridBagConstraints13);
		gridBagConstraints13.gridx = 1;  gridBagConstraints13.insets.left = kValueLeftInset;
		panel.add(measTypeValue, gridBagConstraints13);
		
		gridBagConstraints13.gridy++;
		gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = kLabelTopInset; gridBagConstraints13.insets.bottom = kLabelBottomInset; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = 1;
		panel.add(userLabel, gridBagConstraints13);
		gridBagConstraints13.gridx = 1;  gridBagConstraints13.insets.left = kValueLeftInset;
		panel.add(userValue, gridBagConstraints13);
		
		gridBagConstraints13.gridy++;
		gridBagConstraints13.gridx = 0; gridBagConstraints13.insets.top = kLabelTopInset; gridBagConstraints13.insets.bottom = kLabelBottomInset; gridBagConstraints13.insets.left = 0;  gridBagConstraints13.gridwidth = 1;
		panel.add(reasonLabel, gridBagConstraints13);
		gridBagConstraints13.gridx = 1;  gridBagConstraints13.insets.left = kValueLeftInset;
		panel.add(reasonValue, gridBagConstraints13);

		
		return panel;
	}
	
	
	
}//class
