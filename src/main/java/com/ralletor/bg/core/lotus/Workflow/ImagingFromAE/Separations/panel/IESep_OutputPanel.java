package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * This panel is used to set the output details.
 */
public class IESep_OutputPanel
	extends
	IE_OutputPanel
	{
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The model of this panel.
	 */
	private IESep_OptionsModel iModel;
	/**
	 * The file assembly combo box.
	 */
	private TGC_TSmartCombo iFileAssemblyCombo;
	/**
	 * The file assembly container.
	 */
	protected TGC_TParameterContainer iFileAssemblyContainer;
	/**
	 * The output type combo box.
	 */
	private TGC_TSmartCombo iOutputTypeCombo;
	/**
	 * The output type container.
	 */
	protected TGC_TParameterContainer iOutputTypeContainer;
	/**
	 * Valid values for the output type option.
	 */
	private static String[] sOutputTypeOptions = {"Separate", "Composite", "Unknown" };
	/**
	 * The most recently selected file type, to verify if the combobox needs an update.
	 */
	private String iLastFileType = "";
	/**
	 * The most recently selected file assembly, to verify if the combobox needs an update.
	 */
	private String iLastFileAssembly = "";
	/**
	 * Flag set after this has been initialized for the first time
	 */
	private boolean iInitialized = false;

	/**
	 * Create panel.
	 * @param aModel The model
	 */
	public IESep_OutputPanel(IESep_OptionsModel aModel)
		{
		super(aModel);
		iModel = aModel;
		initializeComponents();
		buildOnPanel();

		// The listener is registered last, after the combos exist and are on the panel, so option
		// changes can't reach unbuilt components.
		IESep_OutputPanelListener lvOptionChangeListener = new IESep_OutputPanelListener();
		iModel.addOptionChangeListener(lvOptionChangeListener);
		}

	/**
	 * Initialize all components on this panel.
	 */
	private void initializeComponents()
		{
		String lvTitle = Loc.translate("ie.output.label.assembly") + ":";
		String[] lvTitles = getViewOptions(sAllFileAssembly);
		iFileAssemblyCombo = new TGC_TSmartCombo(
				iModel,
				"FileAssembly",
				sAllFileAssembly,
				lvTitles,
				iSNTemplate);
		iFileAssemblyContainer = new TGC_TParameterContainer(iLayout, iFileAssemblyCombo, lvTitle, true); //$NON-NLS-1$
		iFileAssemblyContainer.getLabel().setLabelFor(iFileAssemblyCombo);

		lvTitle = Loc.translate("ie.output.label.outputtype") + ":";
		String[] lvOutputTypeTitles = new String[sOutputTypeOptions.length];
		Vector lvOutputTypeValues = new Vector();
		for (int i = 0; i < sOutputTypeOptions.length; i++)
			{
			String lvOption = sOutputTypeOptions[i];
			lvOutputTypeValues.add(lvOption);
			lvOutputTypeTitles[i] = Loc.translate(sBaseOutputOption + lvOption);
			}
		iOutputTypeCombo = new TGC_TSmartCombo(
				iModel,
				"OutputType",
				lvOutputTypeValues,
				lvOutputTypeTitles,
				iSNTemplate);
		iOutputTypeContainer = new TGC_TParameterContainer(iLayout, iOutputTypeCombo, lvTitle, true);
		iOutputTypeContainer.getLabel().setLabelFor(iOutputTypeCombo);
		}

	/**
	 * Put all components on this panel.
	 */
	private void buildOnPanel()
		{
		removeAll();
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(iFileNameContainer);
		add(iFolderContainer);
		add(iOverwriteContainer);
		add(Box.createVerticalStrut(5));
		add(iFileTypeContainer);
		add(iFileAssemblyContainer);
		add(iOutputTypeContainer);
		add(iCompressionContainer);
		add(iPrepareForViewingContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		}

	/**
	 * Update this panel.
	 */
	@Override
	public void update()
		{
		super.update();
		// Clearing the cached values forces updateFileAssemblies and updateOutputTypes to
		// recompute on every update, even when the options are unchanged.
		iLastFileType = "";
		iLastFileAssembly = "";

		// Update the panel
		if (!iInitialized)
			{
			// First time it needs to initialized
			iFileAssemblyCombo.setSNTemplate(iSNTemplate);
			iOutputTypeCombo.setSNTemplate(iSNTemplate);
			iInitialized = true;
			}
		// refresh the combo boxes
		iFileAssemblyCombo.update();
		iOutputTypeCombo.update();

		// Refresh the file assemblies and output types
		updateFileAssemblies();
		// Order matters: updateFileAssemblies may reset FileAssembly in the model, and
		// updateOutputTypes reads that value.
		updateOutputTypes();
		updatePrepareForViewing();
		}

	/**
	 * Update the file assemblies.
	 * Only the file assemblies available for the selected file type should be shown.
	 */
	private void updateFileAssemblies()
		{
		String lvFileType = (String) iModel.getOption("FileType");
		// FileType must be non-null. The comparison ignores case, so changing only the case does
		// not trigger a refresh.
		if (!lvFileType.equalsIgnoreCase(iLastFileType))
			{
			Vector lvFileAssemblyValues;
			if (SmartName.ContainsTemplates(lvFileType))
				{
				// A templated file type is not resolved yet, so every assembly is offered.
				lvFileAssemblyValues = sAllFileAssembly;
				}
			else
				{
				// Keys in iFileAssemblies are upper-case file types. An unlisted type falls back
				// to all assemblies.
				lvFileAssemblyValues = iFileAssemblies.get(lvFileType.toUpperCase());
				if (lvFileAssemblyValues == null)
					{
					// If the file type isn't listed, take all
					lvFileAssemblyValues = sAllFileAssembly;
					}
				}
			String[] lvFileAssemblyTitles = getViewOptions(lvFileAssemblyValues);
			// Set the visible values
			iFileAssemblyCombo.getCombo().SetChoices(lvFileAssemblyValues, lvFileAssemblyTitles);

			String lvFileAssembly = ((String) iModel.getOption("FileAssembly"));
			// A templated assembly can't be checked against the list, so it is kept as entered and
			// the combo stays enabled.
			if (!SmartName.ContainsTemplates(lvFileAssembly))
				{
				// Disable file assembly combobox if there is no choice
				if (lvFileAssemblyTitles.length > 1)
					iFileAssemblyContainer.setEnabled(true);
				else
					iFileAssemblyContainer.setEnabled(false);
				// A value that is no longer offered is replaced by the first allowed assembly,
				// which acts as the default.
				if (!comboboxContains(iFileAssemblyCombo, lvFileAssembly))
					{
					// Choose the default value if combo box doesn't contain currently selected value
					lvFileAssembly = (String) lvFileAssemblyValues.get(0);
					iModel.setOption("FileAssembly", lvFileAssembly);
					}
				}
			else
				{
				iFileAssemblyContainer.setEnabled(true);
				}
			iFileAssemblyCombo.update();

			// Compressions depend on both file type and assembly, so they are refreshed whenever
			// the assembly list changes.
			updateCompressions();

			// Cached last, so a repeat call with the same type does nothing.
			iLastFileType = lvFileType;
			}
		}

	/**
	 * Update the output types.
	 * The output type follows the selected file assembly and can't be edited.
	 */
	private void updateOutputTypes()
		{
		String lvFileAssembly = (String) iModel.getOption("FileAssembly");
		// Only update if the file assembly is changed
		if (!lvFileAssembly.equalsIgnoreCase(iLastFileAssembly))
			{
			// The output type is never user-editable. It is always derived from the assembly.
			iOutputTypeContainer.setEnabled(false);
			// Derive the output type from the file assembly
			if (lvFileAssembly.equalsIgnoreCase("FilePerSeparation"))
				{
				// FilePerSeparation maps to Separate and FilePerPage maps to Composite, both
				// compared ignoring case. Any other value, including a templated name, maps to
				// Unknown.
				iModel.setOption("OutputType", sOutputTypeOptions[0]);
				}
			else if (lvFileAssembly.equalsIgnoreCase("FilePerPage"))
				{
				iModel.setOption("OutputType", sOutputTypeOptions[1]);
				}
			else
				{
				iModel.setOption("OutputType", sOutputTypeOptions[2]);
				}
			// Set the visible values
			iOutputTypeCombo.update();

			updateCompressions();
			iLastFileAssembly = lvFileAssembly;
			}
		}

	/**
	 * Update the compressions.
	 * Shows only compressions available for the currently selected file type.
	 */
	private void updateCompressions()
		{
		String lvFileType = (String) iModel.getOption("FileType");
		String lvFileAssembly = (String) iModel.getOption("FileAssembly");

		// Retrieve the compressions available for the currently selected type, or (if the type
		// is a smart name) all of the compressions.
		Vector lvCompressionValues;
		if (SmartName.ContainsTemplates(lvFileType))
			{
			lvCompressionValues = sAllCompressions;
			}
		else
			{
			// Looked up by both file type and assembly. Both a null and an empty result fall back
			// to all compressions.
			lvCompressionValues = getValuesForKeys(iCompressions, lvFileType, lvFileAssembly);
			if (lvCompressionValues == null || lvCompressionValues.isEmpty())
				{
				// If no compressions are defined for the filetype, fall back to all compressions
				lvCompressionValues = sAllCompressions;
				}
			}

		// Get the display titles
		String[] lvCompressionTitles = getViewOptions(lvCompressionValues);
		// Set the visible values
		iCompressionCombo.getCombo().SetChoices(lvCompressionValues, lvCompressionTitles);

		// Disable compression combobox if there is no choice
		iCompressionCombo.getCombo().setEnabled(lvCompressionTitles.length > 1);
		// With zero or one choice, both the combo and its label are disabled.
		iCompressionContainer.getLabel().setEnabled(lvCompressionTitles.length > 1);

		String lvCompression = (String) iModel.getOption("Compression"); //$NON-NLS-1$
		if (!SmartName.ContainsTemplates(lvCompression))
			{
			if (!comboboxContains(iCompressionCombo, lvCompression))
				{
				// Choose the default value if combo box doesn't contain currently selected value
				lvCompression = (String) lvCompressionValues.get(0);
				iModel.setOption("Compression", lvCompression);
				}
			}
		iCompressionCombo.update();
		}

	/**
	 * Checks whether a String is contained in a combo box
	 * @param aCombo The combo box
	 * @param aString The string for which to check
	 * @return True if the combo box contains the string, otherwise false.
	 */
	private static boolean comboboxContains(TGC_TSmartCombo aCombo, String aString)
		{
		// The first element is the value vector given to SetChoices. contains uses equals, so
		// unlike the option checks above this match is case-sensitive.
		Vector lvChoices = (Vector) aCombo.getCombo().GetChoices()[0];
		return lvChoices.contains(aString);
		}

	/**
	 * Updates the values in the controls on this panel that depend on option changes in the model.
	 */
	private class IESep_OutputPanelListener
		implements
		TGF_IOptionChangeListener
		{
		/**
		 * Monitored option has been changed.
		 * @param aEvent The event containing the old and new value of the changed option
		 */
		public void optionChange(TGF_TOptionChangeEvent aEvent)
			{
			String lvOption = aEvent.getOptionName();
			// This is a cascade: a FileType change refreshes assemblies, an assembly change
			// refreshes output type, and an output type change refreshes prepare-for-viewing.
			if (lvOption.equalsIgnoreCase("FileType")) //$NON-NLS-1$
				{
				updateFileAssemblies();
				}
			else if (lvOption.equalsIgnoreCase("FileAssembly")) //$NON-NLS-1$
				{
				updateOutputTypes();
				}
			else if (lvOption.equals("OutputType"))
				{
				updatePrepareForViewing();
				}
			}
		}
	}
