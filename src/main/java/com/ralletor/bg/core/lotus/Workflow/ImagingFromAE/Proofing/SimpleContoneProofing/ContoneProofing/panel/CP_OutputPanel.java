/*
 * Extends the inherited file output panel with a file assembly combo and an output type combo, and
 * keeps file type, file assembly, output type and compression consistent with each other. A file
 * type change narrows the assembly choices, an assembly change fixes the output type, and either
 * recomputes the valid compressions, moving the model to the first valid choice when its current
 * value is not offered. The last processed file type and assembly are cached so each step reruns
 * only when its input changed; update() clears that cache to force a full pass, and the listener
 * runs the same steps for single changes.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_OutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

import org.apache.commons.lang.StringUtils;

public class CP_OutputPanel extends SCP_OutputPanel
{
   private static final long serialVersionUID = 1L;
   private CP_OptionsModel iModel;

   private TGC_TSmartCombo iFileAssemblyCombo;
   private TGC_TParameterContainer iFileAssemblyContainer;

   private TGC_TSmartCombo iOutputTypeCombo;
   private TGC_TParameterContainer iOutputTypeContainer;

   /**
    * Order matters: updateOutputTypes takes index 0 for per-separation, 1 for per-page and 2 for
    * anything else.
    */
   private static String[] sOutputTypeOptions =
   {
         "Separate", "Composite", "Unknown"
   };

   /**
    * Values last processed; updateFileAssemblies and updateOutputTypes compare against them,
    * ignoring case, and skip their work on a match.
    */
   private String iLastFileType = "";
   private String iLastFileAssembly = "";
   /**
    * Guards the one-time template setup in update().
    */
   private boolean iInitialized = false;

   public CP_OutputPanel(CP_OptionsModel model)
   {
      super(model);
      iModel = model;
      initializeComponents();
      buildOnPanel();

      CP_OutputPanelListener listener = new CP_OutputPanelListener();
      iModel.addOptionChangeListener(listener);
   }

   private void initializeComponents()
   {
      String fileAssemblyTitle = Loc.translate("ie.output.label.assembly") + ":";
      // Starts with the inherited full assembly list; updateFileAssemblies narrows it later by
      // file type.
      String[] options = getViewOptions(sAllFileAssembly);
      iFileAssemblyCombo = new TGC_TSmartCombo(iModel, "FileAssembly", sAllFileAssembly, options, iSNTemplate);
      iFileAssemblyContainer = new TGC_TParameterContainer(iLayout, iFileAssemblyCombo, fileAssemblyTitle, true);
      iFileAssemblyContainer.getLabel().setLabelFor(iFileAssemblyCombo);

      String outputTypeTitle = Loc.translate("ie.output.label.outputtype") + ":";
      // Choices keep the untranslated stored values, while each display option is the translation
      // of the base output key plus the value at the same index.
      options = new String[sOutputTypeOptions.length];
      Vector<String> choices = new Vector<String>();
      for(int i = 0; i < sOutputTypeOptions.length; ++i)
      {
         String o = sOutputTypeOptions[i];
         choices.add(o);
         String option = sBaseOutputOption + o;
         options[i] = Loc.translate(option);
      }

      iOutputTypeCombo = new TGC_TSmartCombo(iModel, "OutputType", choices, options, iSNTemplate);
      iOutputTypeContainer = new TGC_TParameterContainer(iLayout, iOutputTypeCombo, outputTypeTitle, true);
      iOutputTypeContainer.getLabel().setLabelFor(iOutputTypeCombo);
   }

   private void buildOnPanel()
   {
      // Drops whatever the parent laid out and rebuilds a vertical column, placing the assembly
      // and output type containers between file type and compression.
      this.removeAll();
      this.setOpaque(false);
      this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
      this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
      this.add(iFileNameContainer);
      this.add(iFolderContainer);
      this.add(iOverwriteContainer);
      this.add(Box.createVerticalStrut(5));
      this.add(iFileTypeContainer);
      this.add(iFileAssemblyContainer);
      this.add(iOutputTypeContainer);
      this.add(iCompressionContainer);
      this.add(iPrepareForViewingContainer);
   }

   @Override
   public void update()
   {
      // The default assembly is written to the model before any refresh reads it.
      setDefaultValues();
      super.update();

      // Reset so the combo boxes are refreshed from the current settings in the model.
      iLastFileType = "";
      iLastFileAssembly = "";

      if (!iInitialized)
      {
         // Runs once: calls UnDefine for printingunit on the file-name template, then hands the
         // templates to the file-name browser and both combos.
         iSNTemplateForFileName.UnDefine("printingunit");
         iFileNameBrowser.setTemplate(iSNTemplateForFileName);
         iFileAssemblyCombo.setSNTemplate(iSNTemplate);
         iOutputTypeCombo.setSNTemplate(iSNTemplate);
         iInitialized = true;
      }

      // Order matters: assemblies are settled for the current file type before the output type is
      // derived from the assembly; both steps also refresh compressions.
      iFileAssemblyCombo.update();
      iOutputTypeCombo.update();
      updateFileAssemblies();
      updateOutputTypes();
      updatePrepareForViewing();
   }

   private void setDefaultValues()
   {
      // A null or empty assembly is replaced by FilePerPage, since StringUtils.isEmpty treats both
      // alike.
      if (StringUtils.isEmpty((String) iModel.getOption("FileAssembly")))
      {
         iModel.setOption("FileAssembly", "FilePerPage");
      }
   }

   private void updateFileAssemblies()
   {
      String fileType = (String) iModel.getOption("FileType");
      // Requires the FileType option to be set, since it is dereferenced directly.
      if (!fileType.equalsIgnoreCase(iLastFileType))
      {
         Vector<String> choices = null;
         // A value containing smart-name templates cannot be resolved yet, so every assembly is
         // offered; otherwise iFileAssemblies is looked up with the upper-cased type.
         if (SmartName.ContainsTemplates(fileType))
         {
            choices = CP_OutputPanel.sAllFileAssembly;
         }
         else
         {
            choices = iFileAssemblies.get(fileType.toUpperCase());
            if (choices == null)
            {
               // Unknown file type: offer all file assemblies.
               choices = CP_OutputPanel.sAllFileAssembly;
            }
         }

         String[] options = getViewOptions(choices);
         iFileAssemblyCombo.getCombo().SetChoices(choices, options);
         String assembly = (String) iModel.getOption("FileAssembly");
         // A templated assembly is left as is with the combo enabled; a concrete one disables the
         // combo when only one choice exists, and is replaced by the first choice when the new
         // list lacks it. Example: a one-item list and an assembly not in it leave the combo
         // disabled and the assembly set to that one item.
         if (!SmartName.ContainsTemplates(assembly))
         {
            if (options.length > 1)
            {
               iFileAssemblyContainer.setEnabled(true);
            }
            else
            {
               iFileAssemblyContainer.setEnabled(false);
            }

            if (!comboboxContains(this.iFileAssemblyCombo, assembly))
            {
               String newAssembly = choices.get(0);
               iModel.setOption("FileAssembly", newAssembly);
            }
         }
         else
         {
            iFileAssemblyContainer.setEnabled(true);
         }
         iFileAssemblyCombo.update();
         updateCompressions();
         // The type is cached only at the end, so if a step above throws, the next call runs the
         // whole step again.
         iLastFileType = fileType;
      }
   }

   private void updateOutputTypes()
   {
      String fileAssembly = (String) iModel.getOption("FileAssembly");
      if (!fileAssembly.equalsIgnoreCase(iLastFileAssembly))
      {
         // The container is always disabled and the value follows the assembly: FilePerSeparation
         // gives Separate, FilePerPage gives Composite, and any other value, templates included,
         // gives Unknown.
         iOutputTypeContainer.setEnabled(false);
         if (fileAssembly.equalsIgnoreCase("FilePerSeparation"))
         {
            iModel.setOption("OutputType", sOutputTypeOptions[0]);
         }
         else if (fileAssembly.equalsIgnoreCase("FilePerPage"))
         {
            iModel.setOption("OutputType", sOutputTypeOptions[1]);
         }
         else
         {
            iModel.setOption("OutputType", sOutputTypeOptions[2]);
         }
         iOutputTypeCombo.update();
         updateCompressions();
         iLastFileAssembly = fileAssembly;
      }
   }

   private void updateCompressions()
   {
      // Called after every assembly or output type recomputation; choices come from
      // getValuesForKeys on iCompressions with type and assembly, falling back to all compressions
      // for a templated type or a null or empty result.
      String fileType = (String) iModel.getOption("FileType");
      String assembly = (String) iModel.getOption("FileAssembly");
      Vector<String> choices = null;
      if (SmartName.ContainsTemplates(fileType))
      {
         choices = CP_OutputPanel.sAllCompressions;
      }
      else
      {
         choices = getValuesForKeys(iCompressions, fileType, assembly);
         if (choices == null || choices.isEmpty())
         {
            // No compressions known for this combination: offer all of them.
            choices = CP_OutputPanel.sAllCompressions;
         }
      }
      String[] options = getViewOptions(choices);
      iCompressionCombo.getCombo().SetChoices(choices, options);

      String comp = (String) iModel.getOption("Compression");
      // A templated compression is kept; a concrete one missing from the new list is replaced by
      // the list's first entry.
      if (!SmartName.ContainsTemplates(comp))
      {
         if (!comboboxContains(this.iCompressionCombo, comp))
         {
            String newComp = choices.get(0);
            iModel.setOption("Compression", newComp);
         }
      }
      iCompressionCombo.update();
   }

   private static boolean comboboxContains(TGC_TSmartCombo combo, String item)
   {
      Object[] objs = combo.getCombo().GetChoices();
      Vector<String> items = (Vector<String>) objs[0]; // All items are on the first element of the result array.
      // Vector.contains uses equals, so unlike the ignore-case checks elsewhere, this match is
      // case-sensitive.
      return items.contains(item);
   }

   private class CP_OutputPanelListener implements TGF_IOptionChangeListener
   {

      public CP_OutputPanelListener()
      {
      }

      /**
       * Maps each change to the step it starts: file type to assemblies, assembly to output type,
       * output type to prepare-for-viewing; OutputType is matched exactly, the others ignoring
       * case.
       */
      @Override
      public void optionChange(final TGF_TOptionChangeEvent event)
      {
         String name = event.getOptionName();
         if (name.equalsIgnoreCase("FileType"))
         {
            updateFileAssemblies();
         }
         else if (name.equalsIgnoreCase("FileAssembly"))
         {
            updateOutputTypes();
         }
         else if (name.equals("OutputType"))
         {
            updatePrepareForViewing();
         }
      }
   }
}
