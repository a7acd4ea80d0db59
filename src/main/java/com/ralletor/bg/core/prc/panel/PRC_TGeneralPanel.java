/*
 * Builds the general options panel for rule-set checking: a rule-set combo box, a generate-report
 * check box with a report file chooser, and a radio pair deciding whether a rule violation fails
 * the task, all bound to option keys of a shared PRC_TOptionsModel. The constructor lays out the
 * widgets, and update() later fetches the rule-set list from the server through a lazily created
 * PRC_TProxy and refreshes each widget from the model. Report file choices flow back through
 * fireOutputSpecChange into the model, and the report-name row stays locked unless report
 * generation is on.
 */
package com.ralletor.bg.core.prc.panel;

import com.ralletor.bg.core.prc.server.PRC_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

public class PRC_TGeneralPanel extends JPanel implements BG_IFreeable
{
   static
   {
      // Runs at class initialization, so the prc translation database is loaded before the
      // constructor's Loc.translate calls look up captions.
      Loc.addDatabase("prc");
   }

   private PRC_TOptionsModel iModel;
   /**
    * Created on the first getRulesetsFromServer call and then reused; BGFree cancels its
    * connection and clears it, so a later call builds a new one.
    */
   private PRC_TProxy iPRCProxy;

   private TGC_TParameterManager iParameterManager;

   private TGC_TComboBox iRuleSet;
   private TGC_TCheckBox iMakeReport;
   private BG_TBG_TURL iReportUrl;
   private TGC_TRadioGroup2 iTaskStatus;

   public PRC_TGeneralPanel(PRC_TOptionsModel theModel)
   {
      setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
      iModel = theModel;
      iModel.addPropertyChangeListener(new PropertyChangeHandler());
      iModel.setAllowPublicParameters(true);

      iMakeReport = new TGC_TCheckBox(iModel, Loc.translate("prc.panel.caption.GenerateReport"),
            PRC_TOptionsModel.ERROR_GENERATE_REPORT, false);

      // This single caption and the value "1" fill the combo box only until update() replaces both
      // through SetChoices with the server list.
      String[] ruleSetCaptions = new String[1];
      ruleSetCaptions[0] = "ZZZZZZZZZZZZZZZZZZZZZZZZZZZ";

      Vector ruleSetValues = new Vector(2);
      ruleSetValues.addElement("1");

      iRuleSet = new TGC_TComboBox(iModel, PRC_TOptionsModel.PROJECT_NAME, ruleSetValues, ruleSetCaptions);
      iRuleSet.setDisplayName(Loc.translate("prc.panel.caption.ruleset"));

      String[] taskstatcaptions = new String[2];
      taskstatcaptions[0] = Loc.translate("prc.panel.caption.TaskEndsWithWarning");
      taskstatcaptions[1] = Loc.translate("prc.panel.caption.TaskFails");

      // Index-aligned with taskstatcaptions: choosing "ends with warning" stores FALSE and
      // choosing "fails" stores TRUE under the fail-on-violation option.
      Boolean[] taskstat = new Boolean[2];
      taskstat[0] = Boolean.FALSE;
      taskstat[1] = Boolean.TRUE;

      iTaskStatus = new TGC_TRadioGroup2(iModel, PRC_TOptionsModel.ERROR_FAIL_IF_MISSING_INGOING_HOTFOLDER, taskstat, taskstatcaptions);
      iTaskStatus.setDisplayName(Loc.translate("prc.panel.caption.WhenRulesAreViolated"));

      PRCReportResourceFilter filter = new PRCReportResourceFilter();
      iReportUrl = new BG_TBG_TURL(false, false, true, false);
      iReportUrl.AddOutputSpecChangeListener(new URLChangeHandler());
      // Restricts the chooser to directories and .txt files; URLChangeHandler routes each edit to
      // fireOutputSpecChange.
      iReportUrl.AddFilter(filter);

      TGC_TParameterGroup group = new TGC_TParameterGroup(true);

      TGC_TParameterContainer container = new TGC_TParameterContainer(group, iReportUrl, Loc.translate("prc.panel.caption.Reportname") + ":", true);

      setLayout(new BG_TPageBoxLayout());

      add(new TGC_TParameterContainer(group, iRuleSet, Loc.translate("prc.panel.caption.ruleset") + ":"));
      add(TGC_TParameterSeparator.createGradientSeparator());
      add(new TGC_TParameterContainer(group, iMakeReport));
      add(container);
      add(TGC_TParameterSeparator.createGradientSeparator());
      // The two radio buttons get separate rows, and only the first carries the label, so the pair
      // reads as one setting.
      add(new TGC_TParameterContainer(group, iTaskStatus.GetRadioButtons()[0], Loc.translate("prc.panel.caption.WhenRulesAreViolated") + ":"));
      add(new TGC_TParameterContainer(group, iTaskStatus.GetRadioButtons()[1]));

      iParameterManager = new TGC_TParameterManager();
      // Locks the report-name row unless ERROR_GENERATE_REPORT is TRUE; PropertyChangeHandler
      // re-evaluates this lock whenever that option fires a change.
      iParameterManager.addLocker(container, new TGC_TParameterUnlocker(iModel, PRC_TOptionsModel.ERROR_GENERATE_REPORT, Boolean.TRUE));

   }

   public void update()
   {
      T_TName template_name = iModel.getTemplateNames();
      // Fetched before any widget is touched; on server failure this still returns one fallback
      // entry, so the casts below always have data.
      Object[] obj = getRulesetsFromServer();
      try
      {
         // A failure to restrict templates is only printed, so the remaining widgets still
         // refresh.
         iReportUrl.allowTemplate(template_name);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      // obj[1] holds the stored values and obj[0] the matching captions, in the order
      // getRulesetsFromServer built them.
      iRuleSet.SetChoices((Vector) obj[1], (String[]) obj[0]);
      iRuleSet.update();
      iMakeReport.update();
      iTaskStatus.update();
      updateBrowse();

      // Runs last so the report-name lock reflects the freshly loaded ERROR_GENERATE_REPORT value.
      iParameterManager.update();
   }

   public void BGFree()
   {
      if (iPRCProxy != null)
      {
         iPRCProxy.CancelConnection();
      }
      iPRCProxy = null;
   }

   private void fireOutputSpecChange(BG_TURL aDir, String aSpecName)
   {
      try
      {
         if (aDir != null)
         {
            BG_TURL setName = aDir.Child(aSpecName);
            // A non-empty name without an extension gets .txt appended and is pushed back into the
            // chooser, so "report" becomes dir/report.txt; a name that already has an extension is
            // kept as typed.
            if (!aSpecName.equals("") && setName.Extension().equals(""))
            {
               String res = setName.FilePart() + ".txt";
               setName = aDir.Child(res);
               iReportUrl.update(aDir, res);
            }
            // Stores a full BG_TURL when a directory is known; without one only the bare name
            // string is stored, which updateBrowse handles as its String case.
            iModel.setOption(PRC_TOptionsModel.ERROR_REPORT_NAME, setName);
         }
         else
         {
            iModel.setOption(PRC_TOptionsModel.ERROR_REPORT_NAME, aSpecName);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

   }

   /**
    * Reverses fireOutputSpecChange: a stored BG_TURL is split into parent directory and file name,
    * a String becomes the name with no directory, and a missing or empty value shows the default
    * name "< file/>.txt".
    */
   private void updateBrowse()
   {
      BG_TURL theURL = null;
      String theName = "< file/>.txt";
      if (iModel.getOption(PRC_TOptionsModel.ERROR_REPORT_NAME) != null)
      {
         if (iModel.getOption(PRC_TOptionsModel.ERROR_REPORT_NAME) instanceof BG_TURL)
         {
            try
            {
               BG_TURL aTmp = (BG_TURL) iModel.getOption(
                     PRC_TOptionsModel.ERROR_REPORT_NAME);
               theURL = aTmp.Parent();
               theName = aTmp.FileName();
            }
            catch (Exception e)
            {
               // don't set anything.
            }
         }
         else if (iModel.getOption(
               PRC_TOptionsModel.ERROR_REPORT_NAME) instanceof String)
         {
            theName = (String) iModel.getOption(
                  PRC_TOptionsModel.ERROR_REPORT_NAME);
            if (theName.equals("")) theName = "< file/>.txt";
         }
      }
      iReportUrl.update(theURL, theName);
   }

   private Object[] getRulesetsFromServer()
   {
      String[] rulesetNames = null;
      Vector rulesets = null;

      try
      {
         if (iPRCProxy == null)
         {
            iPRCProxy = new PRC_TProxy(iModel.GetProxyProvider().GetHost());
         }

         BG_TList tmp_rulesets = iPRCProxy.GetPRCRulesets();

         // One slot more than the server list because "Default" is always placed first; the loop
         // skips server entries equal to "Default" ignoring case, so j counts only the entries
         // actually kept.
         rulesetNames = new String[tmp_rulesets.size() + 1];

         rulesets = new Vector(tmp_rulesets.size());
         rulesets.addElement("Default");

         rulesetNames[0] = "default.prc";

         int j = 1;
         for (int i = 0; i < tmp_rulesets.size(); i++)
         {
            String currentRulesetname = (String) tmp_rulesets.elementAt(i);
            if (currentRulesetname.compareToIgnoreCase("Default") != 0)
            {
               rulesets.addElement(currentRulesetname);
               rulesetNames[j] = currentRulesetname + ".prc";
               j++;
            }
         }
         // Trims unused slots: a server list of Default, A, B gives j = 3 and captions
         // default.prc, A.prc, B.prc, trimmed from 4 slots, while A, B alone also gives j = 3 with
         // nothing to trim.
         String[] captions = new String[j];
         System.arraycopy(rulesetNames, 0, captions, 0, j);
         rulesetNames = captions;
      }
      catch (Exception e)
      {
         System.out.println("Error PRC Server: cannot get PRC rulesets from server");
         e.printStackTrace();

         // Any failure, including a failing proxy call or a null or non-String entry, yields one
         // translated "none" value with an empty caption.
         rulesetNames = new String[1];
         rulesets = new Vector(1);
         rulesets.addElement(Loc.translate("prc.caption.list.none"));
         rulesetNames[0] = "";
      }
      // Element 0 is the caption array and element 1 the value Vector; update() relies on this
      // order.
      return new Object[] { rulesetNames, rulesets };
   }
   private class PropertyChangeHandler implements PropertyChangeListener
   {
      public void propertyChange(PropertyChangeEvent aEvent)
      {
         // The model fires this only for options marked by its setFireEvents,
         // ERROR_GENERATE_REPORT here, and only while its events are enabled.
         if (aEvent.getPropertyName().equals(PRC_TOptionsModel.ERROR_GENERATE_REPORT))
         {
            iParameterManager.update();
         }
      }
   }

   private class URLChangeHandler implements BG_IBG_TURLChangeListener
   {
      public void OutputSpecChanged(BG_TURL aDir, String aSpecName)
            throws Exception
      {
         fireOutputSpecChange(aDir, aSpecName);
      }
   }

   private class PRCReportResourceFilter extends ResourceFilter
   {
      public boolean accept(IResource resource)
      {
         // Directories stay visible so the user can navigate, file names match .txt
         // case-insensitively, and a null resource is accepted.
         if (resource != null)
         {
            // Verzeichnis akzeptieren
            boolean accept = resource.isDirectory();
            String name = resource.getName().toLowerCase();
            accept = accept || name.endsWith(".txt");
            return accept;
         }
         else
            return true;
      }

      public String getDescription()
      {
         return Loc.translate("prc.panel.caption.PRCReport") + " (*.txt)";
      }
   };
}
