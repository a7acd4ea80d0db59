/*
 * Builds the options panel for a "wait on files" workflow task on top of a private OptionsModel.
 * The panel covers the file type, the file pattern and folder, sub-folder inclusion, how many
 * files or pages to collect, an optional time limit for waiting, and an error when nothing is
 * selected. build() creates the widgets and lays them out. update() refreshes them from the model,
 * and launch() writes the time-limit value back. When the "cont.time" option changes, the
 * time-limit controls and the no-selection checkbox are enabled or disabled to match. The model's
 * update converts old "@regex" file patterns to the "regex:" form.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WF_TWaitOnFilesPanel extends TGF_TAbstractOptionsPanel
{
  /**
   * Initialized after super(new OptionsModel()) returns, so the cast is to the model created by
   * the constructor.
   */
  private OptionsModel iModel = (OptionsModel)getModel();

  /**
   * Template returned by the file-count field, passed to the file browser at build time and again
   * on every update().
   */
  private T_TName iTemplate; // used to set all other panels
  private WF_TFilterFTypePanel2 iFileTypePanel;
  private WF_TTemplateBrowser iFileNameBrowser; // BrowseForFolderAndFile
  private TGC_TCheckBox iSubFolders;
          
  private TGC_TTemplateText iNumberOfFilesOrPages;
  private TGC_TComboBox iFilesOrPages;
  
  private TGC_TCheckBox iQuitWaiting;
  private PL_TReminder iQuitWaitingWhen;

  private TGC_TCheckBox iErrorWhenNoSelection;
  
  static
  {
    Loc.addDatabase("workflowtasks");
  }

  public WF_TWaitOnFilesPanel()
  {
  	super(new OptionsModel());
    setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
    build();
    // state dependency
    iModel.addOptionChangeListener(new OptionChangeHandler());
  }

  @Override
	public void update()
  {
    iNumberOfFilesOrPages.update();
    iErrorWhenNoSelection.update();
    iFileTypePanel.update();
    iSubFolders.update();
    try {
      // The template is applied again on each refresh; failures are logged and the remaining
      // widgets still update.
      iFileNameBrowser.allowTemplate(iTemplate);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    iFileNameBrowser.update();
    iFilesOrPages.update();
    iQuitWaiting.update();
    try {
      // Reads "cont.time.val" into the reminder widget, the reverse of launch().
      iQuitWaitingWhen.Set(iModel.getOption("cont.time.val"));
    } catch (Throwable ex) {
      ex.printStackTrace();
    }

    updateQuitTimePanel();
  }

  @Override
	public void launch()
  {
    try
    {
    	// The reminder widget has no model binding, so its value is stored into "cont.time.val"
    	// here.
    	iModel.setOption("cont.time.val", iQuitWaitingWhen.Get());
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void build()
  {
    iNumberOfFilesOrPages = new TGC_TTemplateText(true, iModel, "cont.col.filespages.nbr", 4);
    // setTemplate must run before the browser is created, because the browser constructor receives
    // iTemplate.
    iTemplate = iNumberOfFilesOrPages.setTemplate("SelectFile", true, true);
    iFileTypePanel = new WF_TFilterFTypePanel2(iModel);
    iFileNameBrowser = new WF_TTemplateBrowser(iModel, iTemplate, true, false);
    iFileNameBrowser.setTextOutputInLabel(Loc.translate("selfil.cap.lookin"));
    iFileNameBrowser.setTextFileNameLabel(Loc.translate("selfil.cap.filepat"));
    iFileNameBrowser.setFolderDisplayName(Loc.translate("selfil.cap.lookin"));
    iFileNameBrowser.setFileDisplayName(Loc.translate("selfil.cap.filepat"));
    iFileNameBrowser.setPublicParametersModel(iModel.getPublicParametersModel());
    // The editor is installed before the "regex:" scheme is set. setFileSupportedSchemes then
    // limits the installed editor to "regex:" and attaches the text listener.
    iFileNameBrowser.installFileRegexEditor();
    iFileNameBrowser.setFileSupportedSchemes(new String[] { "regex:" });
    iSubFolders = new TGC_TCheckBox(iModel, Loc.translate("selfil.cap.inclsubf"), "pattern.inclsubfolders", false);

    // Captions and stored values pair by index: the first caption stores "F" and the second stores
    // "P".
    String[] lChoices = { Loc.translate("waitfil.cap.collf"), Loc.translate("waitfil.cap.collp") };
    Vector<String> lValues = new Vector<String>(3);
    lValues.addElement("F");
    lValues.addElement("P");
    iFilesOrPages = new TGC_TComboBox(iModel, "cont.col.filespages", lValues, lChoices);
    iQuitWaiting = new TGC_TCheckBox(iModel, Loc.translate("waitfil.cap.quit"), "cont.time", false);
    iQuitWaitingWhen = new PL_TReminder(null, 1, 0);

    iErrorWhenNoSelection = new TGC_TCheckBox(iModel, Loc.translate("waitfil.cap.errnosel"), "errwhennoout");
    
    // One shared group for every parameter container added below.
    TGC_TParameterGroup lTGCTParameterGroup = new TGC_TParameterGroup(true);
    
    // Collect groups
    BG_TParameterBox lPB1 =  new BG_TParameterBox(BG_TSystem.MAC_OS_X?0:4);
    lPB1.add(iNumberOfFilesOrPages);
    lPB1.add(iFilesOrPages, "None");
    lPB1.add(new JLabel(Loc.translate("waitfil.cap.coll2")));

    // Quit panel
    BG_TParameterBox lPB2 =  new BG_TParameterBox(BG_TSystem.MAC_OS_X?0:4);
    lPB2.add(iQuitWaiting);
    lPB2.add(iQuitWaitingWhen);
    
    // Build the owning panel
    setLayout(new BG_TPageBoxLayout());

		// File type, file pattern and folder
    add(new TGC_TParameterContainer(lTGCTParameterGroup, iFileTypePanel, Loc.translate("waitfil.cap.ft"), true));
		add(new TGC_TParameterContainer(lTGCTParameterGroup, iFileNameBrowser.getOutputFileNameContainer(), Loc.translate("waitfil.cap.look1"), true));
		add(new TGC_TParameterContainer(lTGCTParameterGroup, iFileNameBrowser.getOutputDirectoryContainer(), Loc.translate("waitfil.cap.look2"), true));
		
		// Subfolders
		add(new TGC_TParameterContainer(lTGCTParameterGroup, iSubFolders));
		
		// Collect and quit settings
    add(TGC_TParameterSeparator.createGradientSeparator());
    add(new TGC_TParameterContainer(lTGCTParameterGroup, lPB1, Loc.translate("waitfil.cap.coll1"), true));
    add(TGC_TParameterSeparator.createGradientSeparator());
    add(new TGC_TParameterContainer(lTGCTParameterGroup, lPB2, Loc.translate("waitfil.cap.coll1"), true));
    
    add(new TGC_TParameterContainer(lTGCTParameterGroup, iErrorWhenNoSelection));

  }
  
  private void updateQuitTimePanel()
  {
    // Uses the nearest JPanel that encloses the "cont.time" checkbox. Every component under it
    // except the checkbox itself follows the option, so the checkbox stays usable for switching
    // the option back on.
    JPanel lFillWithTimes = (JPanel)SwingUtilities.getAncestorOfClass(JPanel.class, iQuitWaiting);
    boolean lEnabled = iModel.IsQuitWaitingOn();
    if (lFillWithTimes != null)
      setDeepEnabled(lFillWithTimes, iQuitWaiting, lEnabled);
    iErrorWhenNoSelection.setEnabled(lEnabled);
  }
  
  /**
   * Recurses before the exclusion test, so the descendants of aExclude are still toggled; only
   * aExclude itself keeps its state.
   */
  private static void setDeepEnabled(JComponent aShow, JComponent aExclude, boolean aEnabled)
  {
    Component[] lDD = aShow.getComponents();
    for (int s=0; s<lDD.length; s++)
    {
      if (lDD[s] instanceof JComponent)
        setDeepEnabled((JComponent)lDD[s], aExclude, aEnabled);
      if (!lDD[s].equals(aExclude))
        lDD[s].setEnabled(aEnabled);
    }
  }

  private class OptionChangeHandler implements TGF_IOptionChangeListener
  {
    public void optionChange(TGF_TOptionChangeEvent aEvent)
    {
      // Only the "cont.time" option affects enablement; other option changes are ignored.
      if (aEvent.getOptionName().equals("cont.time"))
        updateQuitTimePanel();
    }
  }

	//-------------------------------------------------------------------------------------------------
 	private static class OptionsModel extends WF_TOptionsModel
 	{
 		// cont.time
 		public boolean IsQuitWaitingOn()
 		{
 			return IsOptOn("cont.time");
 		}

    @Override
    public void update()
    {
    	// After the base refresh, a stored "pattern.file" ending in "@regex" is rewritten to the
    	// "regex:" form.
    	super.update();
      // Convert « fichier@regex » to a regex editor instruction, if needed
      WF_TTemplateBrowser.upgradeRegexNotation(this, "pattern.file");
    }
 		
 	}
}
