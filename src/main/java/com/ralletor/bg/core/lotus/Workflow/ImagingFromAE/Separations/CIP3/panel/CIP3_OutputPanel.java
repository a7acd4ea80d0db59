/*
 * Edits where and how CIP3 output is written: file name, folder, overwrite state, file assembly,
 * side control, compression and encoding, each control bound by option name to a shared
 * CIP3_OptionsModel. The constructor creates and stacks the controls with placeholder smart-name
 * templates. The first update() builds the real templates, hands them to the controls and records
 * the starting file name and assembly. Every update() also copies the user's distance unit into
 * JobSizeUnit and refreshes the controls. A listener tracks whether the file name is still a
 * default and, while it is, replaces it with a pattern that matches a newly chosen assembly.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OverwriteLabel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.TGC_TSmartComboWithDisabledItems;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * file description : The output panel
 *
 */

public class CIP3_OutputPanel extends JPanel
// ***************************************************************************
{
	private static final long serialVersionUID = 1L;
	// The model
	private CIP3_OptionsModel iModel = null;

    // Smart names
	private T_TName iSNTemplate = null;
	/**
	 * Placeholder until the first update() replaces it with buildTName(true); it is used only by
	 * the file name selector.
	 */
	private T_TName iSNTemplateForFileName = null;
	private SN_TModel iSNModel = null;

	// The file name
	private TGC_TSmartDestinationSelector iFileNameBrowser = null;
	private TGC_TParameterContainer iFileNameContainer = null;

	// The folder
	private TGC_TSmartDestinationSelector iFolderBrowser = null;
	private TGC_TParameterContainer iFolderContainer = null;

	// Overwrite
	private IE_OverwriteLabel iOverwriteLabel = null;
	private TGC_TParameterContainer iOverwriteContainer = null;

	// Assembly
	private TGC_TSmartComboWithDisabledItems iFileAssemblyCombo = null;
	private TGC_TParameterContainer iFileAssemblyContainer = null;
	/**
	 * Option values stored in the model; each label is looked up as sBaseOption plus the value,
	 * e.g. "ie.output.option.FilePerSheet".
	 */
	private static String[] sFileAssembyOptions = {"FilePerSeparation", "FilePerSurface", "FilePerSheet", "FilePerJob"};

	// Side control
	private TGC_TSmartComboWithDisabledItems iSideControlCombo = null;
	private TGC_TParameterContainer iSideControlContainer = null;
	private static String[] sSideControlOptions = {"Front", "Back", "Alternate"};
	/**
	 * Parallel to sSideControlOptions by index: for single-page files Front and Back stay enabled
	 * and Alternate is disabled.
	 */
	private static Boolean[] sSideControlForSinglePage = {Boolean.TRUE, Boolean.TRUE, Boolean.FALSE};

	// Compression
	private TGC_TSmartCombo iCompressionCombo = null;
	private TGC_TParameterContainer iCompressionContainer = null;
	private static String[] sCompressions = {"PackBits", "Uncompressed"};

	// Encoding
	private TGC_TSmartCombo iEncodingCombo = null;
	private TGC_TParameterContainer iEncodingContainer = null;
	private static String[] sEncodings = {"Binary", "ASCII", "ASCII85"};

	private static String sBaseOption = "ie.output.option.";

	/**
	 * Guards the one-time template setup and the baseline recording in update().
	 */
	private boolean initialized = false;
    /**
     * True while the CIP3FileName option still equals iLastCip3FileName; only then does an
     * assembly change rewrite the file name.
     */
    private boolean iFileNameIsDefault = true;
	/**
	 * The file name last known to be a default, compared case-insensitively with the current
	 * option value.
	 */
	private String iLastCip3FileName = "";
    /**
     * The assembly the current default file name was made for, so that reselecting the same
     * assembly changes nothing.
     */
    private String iLastCip3Assembly = "";

/**
 * Constructor
 */
public CIP3_OutputPanel(CIP3_OptionsModel aModel)
// --------------------------------------------------------------------------------------------
{
	super();
	iModel = aModel;

	// add change listener
	iModel.addOptionChangeListener(new OutputPanelListener());

	// Controls are created first and then laid out, because buildOnPanel() adds the containers
	// made here.
	initializeComponents();
	buildOnPanel();
}

/**
 * Initialize all the components
 */
private void initializeComponents()
// --------------------------------------------------------------------------------------------
{
	TGC_TParameterGroup group = new TGC_TParameterGroup(true);

	// Smartnames
	iSNModel = new SN_TModel();
	iSNTemplate = new T_TName();
	iSNTemplateForFileName = new T_TName();

    // FileName
    String label = Loc.translate("ie.output.label.fileName") + ":";
  	// Bound to the "CIP3FileName" option, the same name the listener watches.
  	iFileNameBrowser = new TGC_TSmartDestinationSelector(iModel, "CIP3FileName");
    iFileNameBrowser.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
    iFileNameContainer = new TGC_TParameterContainer(group, iFileNameBrowser, label, true);
    iFileNameContainer.getLabel().setLabelFor(iFileNameBrowser);
	// Gets the placeholder template; update() swaps in the real one.
	iFileNameBrowser.setTemplate(iSNTemplateForFileName);

    // Folder destination
	label = Loc.translate("ie.output.label.folder") + ":";
	iFolderBrowser = new TGC_TSmartDestinationSelector(iModel, "OutputPath");
    iFolderBrowser.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
	iFolderBrowser.setTemplate(iSNTemplate);
	iFolderContainer = new TGC_TParameterContainer(group, iFolderBrowser, label, true);
    iFolderContainer.getLabel().setLabelFor(iFolderBrowser);

	// Overwrite
	iOverwriteLabel = new IE_OverwriteLabel(iModel);

	JPanel wrapperPanel = new JPanel();
	wrapperPanel.setOpaque(false);
	wrapperPanel.setLayout(new BorderLayout());
	wrapperPanel.add(iOverwriteLabel, BorderLayout.LINE_END);

	// The empty label leaves the overwrite label with no caption, right-aligned by the wrapper's
	// LINE_END slot.
	iOverwriteContainer = new TGC_TParameterContainer(group, wrapperPanel, "", true);

	// FileAssembly
	label = Loc.translate("ie.output.label.assembly") + ":";
	// The values vector and the translations array are filled in the same order, so entry i of one
	// labels entry i of the other.
	String[] myTranslations = new String[sFileAssembyOptions.length];
	Vector<String> myValues = new Vector<String>();
	for (int i = 0; i < sFileAssembyOptions.length; i++)
	{
	  String optionValue = sFileAssembyOptions[i];
	  myValues.add(optionValue);
	  myTranslations[i] = Loc.translate(sBaseOption + optionValue);
	}

	// Values are the untranslated option strings, so the model stores e.g. "FilePerJob" while the
	// user sees its translation.
	iFileAssemblyCombo = new TGC_TSmartComboWithDisabledItems(iModel, "CIP3Assembly", myValues, null, myTranslations, iSNTemplate);
	iFileAssemblyContainer = new TGC_TParameterContainer(group, iFileAssemblyCombo, label, true);
    iFileAssemblyContainer.getLabel().setLabelFor(iFileAssemblyCombo);

	// iSideControlCombo
	label = Loc.translate("ie.output.label.sideControl") + ":";
	myTranslations = new String[sSideControlOptions.length];
	myValues = new Vector<String>();
	for (int i = 0; i < sSideControlOptions.length; i++)
	{
	  String optionValue = sSideControlOptions[i];
	  myValues.add(optionValue);
	  myTranslations[i] = Loc.translate(sBaseOption + optionValue);
	}

	iSideControlCombo = new TGC_TSmartComboWithDisabledItems(iModel, "CIP3SideControl", myValues, null, myTranslations, iSNTemplate);
	iSideControlContainer = new TGC_TParameterContainer(group, iSideControlCombo, label, true);
    iSideControlContainer.getLabel().setLabelFor(iSideControlCombo);

    // Compression
	label = Loc.translate("ie.output.label.compression") + ":";
	myTranslations = new String[sCompressions.length];
	myValues = new Vector<String>();
	for (int i = 0; i < sCompressions.length; i++)
	{
	  String optionValue = sCompressions[i];
	  myValues.add(optionValue);
	  myTranslations[i] = Loc.translate(sBaseOption + optionValue);
	}

	iCompressionCombo = new TGC_TSmartCombo(iModel, "CIP3Compression", myValues, myTranslations, iSNTemplate);
	iCompressionContainer = new TGC_TParameterContainer(group, iCompressionCombo, label, true);
    iCompressionContainer.getLabel().setLabelFor(iCompressionCombo);

    // Encoding
	label = Loc.translate("ie.output.label.encoding") + ":";
	myTranslations = new String[sEncodings.length];
	myValues = new Vector<String>();
	for (int i = 0; i < sEncodings.length; i++)
	{
	  String optionValue = sEncodings[i];
	  myValues.add(optionValue);
	  myTranslations[i] = Loc.translate(sBaseOption + optionValue);
	}

	iEncodingCombo = new TGC_TSmartCombo(iModel, "CIP3Encoding", myValues, myTranslations, iSNTemplate);
	iEncodingContainer = new TGC_TParameterContainer(group, iEncodingCombo, label, true);
    iEncodingContainer.getLabel().setLabelFor(iEncodingCombo);
}

/**
 * Builds the panel.
 */
private void buildOnPanel()
// --------------------------------------------------------------------------------------------
{
    setOpaque(false);
    // Empty margins of 10 pixels at top and bottom and 20 at left and right.
    setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

    // PAGE_AXIS stacks the containers top to bottom in the order they are added below.
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

    add(iFileNameContainer);
    add(iFolderContainer);
    add(iOverwriteContainer);
    add(iFileAssemblyContainer);
    add(iSideControlContainer);
    add(iCompressionContainer);
    add(iEncodingContainer);
}

/**
 * Updates the output panel
 */
public void update()
// --------------------------------------------------------------------------------------------
{
	// Put default values in Options
	setDefaultValues();

	// Done once, because the templates and the default-name baselines must be set only a single
	// time.
	if (!initialized)
	{
		// The file name selector gets a template with extra keys loaded from configuration; all
		// other controls share the model's own template names.
		iSNTemplateForFileName = buildTName(true);
		iSNTemplate = buildTName(false);

		iSNModel.SetTName(iSNTemplate);
		iFileNameBrowser.setTemplate(iSNTemplateForFileName);
		iFolderBrowser.setTemplate(iSNTemplate);
		iFileAssemblyCombo.setSNTemplate(iSNTemplate);
		iSideControlCombo.setSNTemplate(iSNTemplate);
		iCompressionCombo.setSNTemplate(iSNTemplate);
		iEncodingCombo.setSNTemplate(iSNTemplate);

		// Single page files only allow front or back side control
		if (!iModel.isMultiPageFile())
		{
		  // Decided once, on the first update(); the enabled list follows
		  // sSideControlForSinglePage by index.
		  iSideControlCombo.setEnabledItems(new Vector<Boolean>(Arrays.asList(sSideControlForSinglePage)));
		}

        // Save the current filename for default detection
        iFileNameIsDefault = iModel.isDefaultTicket();

        // Remember the current assembly setting to detect changes
        iLastCip3Assembly = (String)iModel.getOption("CIP3Assembly");

        // Remember the current filename to decide if we have a custom filename
				iLastCip3FileName = (String)iModel.getOption("CIP3FileName");

		// Later updates skip this block and only refresh the controls.
		initialized = true;
	}

	iFileNameBrowser.update();
	iFolderBrowser.update();
	iFileAssemblyCombo.update();
	iSideControlCombo.update();
	iCompressionCombo.update();
	iEncodingCombo.update();

	// Applied on every update to both selectors, but only when the model returns a start point.
	BG_TURL browseStartPoint = iModel.getBrowseStartPoint();
	if (browseStartPoint != null)
	{
		iFolderBrowser.setBrowseStartPoint(browseStartPoint, null);
        iFileNameBrowser.setBrowseStartPoint(browseStartPoint, null);
	}
}

/**
 * Update options with default values.
 */
private void setDefaultValues()
// --------------------------------------------------------------------------------------------
{
	// Default job size unit: taken from the distance unit in the user preferences
    PL_TPreferenceModel pm = PL_TPreferenceModel.getInstance();
    // Read on every update, so JobSizeUnit always follows the current DIST_UNIT preference and any
    // earlier value is overwritten.
    String aDistanceUnit = (String) pm.GetPreference(UserInfo.Who(), "DIST_UNIT");
    iModel.setOption("JobSizeUnit", aDistanceUnit);
}

/**
 * buildTName
 */
private T_TName buildTName(boolean aLocal)
// --------------------------------------------------------------------------------------------
{
  // When aLocal is true, a new T_TName takes the model's keys and then the definitions from the
  // configuration tree; any exception during lookup, cast or Define falls back to the model's own
  // template names.
  if(aLocal)
  {
    T_TName tname = new T_TName();
    tname.ImportKeys(iModel.getTemplateNames());

    try
    {
      Object data = iModel.GetProxyProvider().GetConfigServerProxy().Get("Resources/tname_imaging_v010/");
      BG_TTree tree = (BG_TTree)data;
      data = null;
      tname.Define(tree);
      tree = null;
    }
    catch (Exception e)
    {
      // The fallback object is the same one returned when aLocal is false.
      tname = iModel.getTemplateNames();
    }

    return (tname);
  }
  else
  {
    return (iModel.getTemplateNames());
  }
}

/**
 * The listener
 */
private class OutputPanelListener implements TGF_IOptionChangeListener
// ***************************************************************************
{
  /**
   * Reacts when the user changes options in the panel.
   */
  public void optionChange(TGF_TOptionChangeEvent anEvent)
  // --------------------------------------------------------------------------------------------
  {
    // Option names are compared case-insensitively below.
    String aName = anEvent.getOptionName();

    // Remember if we have user change the filename
    if (aName.equalsIgnoreCase("CIP3FileName"))
    {
        // Obtain the actual filename from the optionsmodel
        String currentFilename = (String)iModel.getOption("CIP3FileName");
        // A name typed by the user clears the default flag; typing the last default name back, in
        // any letter case, sets it again.
        iFileNameIsDefault = currentFilename.equalsIgnoreCase(iLastCip3FileName);
    }
    // Reset the filename if the user changes the assembly (and current filename is default)
    else if (aName.equalsIgnoreCase("CIP3Assembly") && iFileNameIsDefault)
    {
        // Only reached while the file name is still a default, so a custom name is never replaced.
        updateTemplates();
    }
  }

  /**
   * Set the correct default template when the template changes
   */
  private void updateTemplates()
  // -------------------------------------------------------------------------------------
  {
      String newAssembly = (String)iModel.getOption("CIP3Assembly");

      // Reselecting the current assembly, in any letter case, leaves the file name as it is.
      if (!newAssembly.equalsIgnoreCase(iLastCip3Assembly))
      {
          String fileName = null;

          if (newAssembly.equalsIgnoreCase("FilePerSeparation"))
          {
              // Each coarser assembly drops one smart-name token: FilePerSurface removes the last
              // one, FilePerSheet one more, and FilePerJob keeps only the first; an assembly not
              // listed leaves fileName null, so nothing changes.
              fileName = "< file/>_<tname_cip3_sheetnumber/>_<tname_cip3_sheetside/>_<sink/>";
          }
          else if (newAssembly.equalsIgnoreCase("FilePerSurface"))
          {
              fileName = "< file/>_<tname_cip3_sheetnumber/>_<tname_cip3_sheetside/>";
          }
          else if (newAssembly.equalsIgnoreCase("FilePerSheet"))
          {
              fileName = "< file/>_<tname_cip3_sheetnumber/>";
          }
          else if (newAssembly.equalsIgnoreCase("FilePerJob"))
          {
              fileName = "< file/>";
          }

          if (fileName != null)
          {
              // Both baselines are updated before setOption, so if setting the option notifies
              // this listener, the new name compares equal and still counts as a default.
              iLastCip3FileName = fileName;
              iLastCip3Assembly = newAssembly;
              iModel.setOption("CIP3FileName", fileName);
              // Refreshes the selector so that it shows the new file name.
              iFileNameBrowser.update();
          }
      }
  }
} // end inner class
}
