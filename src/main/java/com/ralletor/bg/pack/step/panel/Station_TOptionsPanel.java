/*
 * Builds the Swing options panel for the station step and keeps it in step with a
 * Station_TOptionsModel. The constructor binds each widget to an option name, flags the options
 * whose changes must rerun the panel logic, and lays everything out on a GridBagLayout. update()
 * sets the browse templates on its first call, then refreshes the widgets, rebuilds the die ink
 * choices from the inks shared by all chain input files, and recomputes which controls are
 * enabled. Later flagged option writes arrive through OptionChangeHandler, which repeats only the
 * refresh that is needed. Two resource filters limit the browse dialogs to PDF and CAD files.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.pack.trapkernel.panel.T2K_TColorNameTranslator;
import com.ralletor.bg.pack.trapkernel.panel.T2K_TEditableCombo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;

public class Station_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Guards the one-time template setup in update().
     */
    private boolean iInitialized = false;
    /**
     * Field initializers run after the super constructor returns, so getModel() already yields the
     * model that was passed to super().
     */
    private Station_TOptionsModel iModel = (Station_TOptionsModel) getModel();
    private TGC_TMarksComboBox iCoB_regMark;
    private TGC_TCheckBox iCB_station;
    private TGC_TCheckBox iCB_bleed;
    private TGC_TCheckBox iCB_verso;
    private TGC_TCheckBox iCB_CAD;
    private TGC_TCheckBox iCB_dieInk;
    private TGC_TCheckBox iCB_flipCAD;
    private TGC_TSmartDestinationSelector iBut_VersoGraphicsBrowse;
    private TGC_NumericUnitEditField iNE_bleed;
    private T2K_TEditableCombo idieInk;
    private TGC_TCustomSettingFileSelector iTunes;
    private TGC_TCustomSettingFileSelector iStyles;
    private TGC_TSmartDestinationSelector iBut_CADFileBrowse;
    private TGC_TComboBox iCB_ReplaceMarkSet;

    static
	{
		Loc.addDatabase("step2k");
	}

    public Station_TOptionsPanel()
    {
        super(new Station_TOptionsModel());
        // Receives the property changes fired by the model's flagged options; see
        // OptionChangeHandler.
        this.iModel.addPropertyChangeListener(new OptionChangeHandler());
        this.iModel.setAllowPublicParameters(true);

        // Construct the browse widgets
        this.iBut_VersoGraphicsBrowse = new TGC_TSmartDestinationSelector(this.iModel, "VersoFile");
        // The character classes accept any mix of case, so report.Pdf matches.
        this.iBut_VersoGraphicsBrowse.setFileRegex(".*\\.[Pp][Dd][Ff]"); // Filter .pdf
		this.iBut_VersoGraphicsBrowse.setAllowPublicParameterSupport(true);
        this.iBut_VersoGraphicsBrowse.addFilter(new VersoGraphicsResourceFilter());
        this.iBut_VersoGraphicsBrowse.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
        this.iBut_VersoGraphicsBrowse.setDisplayName(Loc.translate("station.shuttle.caption.verso"));
        this.iBut_CADFileBrowse = new TGC_TSmartDestinationSelector(this.iModel, "CADFile");
        // This pattern accepts only all-lower or all-upper extensions: box.ARD and box.ard match,
        // but box.Ard does not. The filter class below lowercases names before checking.
        this.iBut_CADFileBrowse.setFileRegex(".*\\.(ard|ARD|mfg|MFG|cf2|CF2|cff|CFF)"); // Filter .ard, .mfg. cf2 and cff files
		this.iBut_CADFileBrowse.setAllowPublicParameterSupport(true);
        this.iBut_CADFileBrowse.addFilter(new StationCADResourceFilter());
        this.iBut_CADFileBrowse.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
        this.iBut_CADFileBrowse.setDisplayName(Loc.translate("station.panel.caption.CADFileName"));

        this.iCoB_regMark = new TGC_TMarksComboBox("GMF", this.iModel);
        TGC_TLabel labelMark = new TGC_TLabel(Loc.translate("step2k.panel.caption.regmark") + ":");
        labelMark.setLabelFor(this.iCoB_regMark);

        // CheckBoxes
        this.iCB_dieInk = new TGC_TCheckBox(this.iModel, Loc.translate("station.panel.die.ink"), "CreateDie", false);
        this.iCB_station = new TGC_TCheckBox(this.iModel, Loc.translate("station.panel.caption.station"), "CreateStation", false);
        this.iCB_CAD = new TGC_TCheckBox(this.iModel, Loc.translate("station.panel.caption.loadCAD"), "LoadCAD", false);
        // The bleed checkbox stores CreateMask. Its state gates the Bleed field in
        // updateOtherOptions.
        this.iCB_bleed = new TGC_TCheckBox(this.iModel, Loc.translate("station.panel.caption.bleed") + ":", "CreateMask", false);
        this.iCB_verso = new TGC_TCheckBox(this.iModel, Loc.translate("station.panel.caption.verso") + ":", "CreateVerso", false);
        this.iCB_flipCAD = new TGC_TCheckBox(this.iModel, Loc.translate("station.panel.caption.flipCAD"), "FlipCAD", false);

        // Numeric field
        String[] unit = {"mm", "cm", "mil", "inch"};
        this.iNE_bleed = new TGC_NumericUnitEditField(
                this.iModel, "Bleed", null, unit, "mm", true, false);

        // Values and labels pair by index. False shows the add-set caption and true the
        // replace-set caption, and the chosen value is stored in ReplaceGMF.
        Vector values = new Vector(2);
        String[] names = new String[2];
        values.add(Boolean.valueOf(false));
        values.add(Boolean.valueOf(true));
        names[0] = Loc.translate("station.panel.caption.addset");
        names[1] = Loc.translate("station.panel.caption.replaceset");
        this.iCB_ReplaceMarkSet = new TGC_TComboBox(this.iModel, "ReplaceGMF", values, names);

        // Tune file selection
        values = new Vector();
        values.add("TRN");
        values.add("TNR");
        this.iTunes = new TGC_TCustomSettingFileSelector(
                this.iModel, "TuneFile", "bg_data_custom", "dat/cad/cff2", ".itune", values);
        this.iTunes.setDisplayName(Loc.translate("station.parameter.tunefile"));

        values = new Vector();
        values.add("");
        this.iStyles = new TGC_TCustomSettingFileSelector(
                this.iModel, "StyleFile", "bg_data_custom", "dat/cad/styles", ".xml", values);

        // Tool ink combo box
        values = new Vector(4);
        values.add("Cyan");
        values.add("Magenta");
        values.add("Yellow");
        values.add("Black");
        names = new String[4];
        names[0] = "Cyan";
        names[1] = "Magenta";
        names[2] = "Yellow";
        names[3] = "Black";
        this.idieInk = new T2K_TEditableCombo(
                this.iModel, "DieSep", values, names);
		this.idieInk.setAllowPublicParameterSupport(true);
        this.idieInk.setTranslator(new T2K_TColorNameTranslator(false));
		this.idieInk.setDisplayName(Loc.translate("station.shuttle.die.ink"));

        // Set which options fire events- when they change, the panel
        // needs to update itself
        this.iModel.setFireEvent("CreateMask", true);
        this.iModel.setFireEvent("CreateStation", true);
        this.iModel.setFireEvent("CreateVerso", true);
        this.iModel.setFireEvent("CreateDie", true);
        this.iModel.setFireEvent("CADFile", true);

        // Panel construction
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;

        add(this.iCB_station, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(4, 30, 4, 4);
        add(this.iCB_dieInk, gbc);
		gbc.gridx++;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(this.idieInk, gbc);

        gbc.gridx = 0; gbc.gridy++;
        gbc.insets = new Insets(4, 30, 4, 4);
        add(this.iCB_CAD, gbc);

        gbc.gridx = 0; gbc.gridy++;
        // Caption row for the CAD file. The row left empty below it is filled by the flip checkbox
        // in column 1.
        gbc.insets = new Insets(4, 50, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(Loc.translate("station.panel.caption.CADFileName") + ":"), gbc);
        gbc.gridy += 2;
        gbc.insets = new Insets(4, 50, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel(Loc.translate("step2k.panel.caption.tune") + ":"), gbc);
        gbc.gridy++;
        add(new JLabel(Loc.translate("step2k.panel.caption.style") + ":"), gbc);

        // Steps back three rows to the CAD caption row so that column 1 lines up with the labels.
        // With the caption on row 3, the CAD browse goes on row 3, flip on 4, the tune selector on
        // 5 beside its label, and the style selector on 6.
        gbc.gridy -= 3;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL;
        add(this.iBut_CADFileBrowse, gbc);

        gbc.gridy++;
        add(this.iCB_flipCAD, gbc);
        gbc.gridy++;
        add(this.iTunes, gbc);
        gbc.gridy++;
        add(this.iStyles, gbc);

        gbc.gridx = 0; gbc.gridy++;
        // The separator spans all four columns, including the two glue columns added at the end.
        gbc.gridwidth = 4;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(BG_TSeparator.createGradientSeparator(), gbc);

        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(this.iCB_bleed, gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        add(this.iNE_bleed, gbc);

        gbc.gridy++;
        gbc.gridx = 0; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.NORTHWEST;
        add(this.iCB_verso, gbc);
        gbc.gridx++; gbc.gridwidth = 2; gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(this.iBut_VersoGraphicsBrowse, gbc);
        
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 4;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(BG_TSeparator.createGradientSeparator(), gbc);
        
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(labelMark, gbc);
        gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        add(this.iCB_ReplaceMarkSet, gbc);
        gbc.gridy++;
        gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        add(this.iCoB_regMark, gbc);        
        
        // Glue with weightx and weighty in the last two columns soaks up spare space, so the
        // controls stay packed at the top left.
        gbc.gridx = 2; gbc.gridy++; gbc.weightx = 1; gbc.gridwidth = 1; gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(Box.createGlue(), gbc);
        gbc.gridx = 3;gbc.fill = GridBagConstraints.BOTH;
        add(Box.createGlue(), gbc);

        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null)); // Main outside border
    }// Station_TOptionsPanel


    public void update()
    {
        // Templates come from the model and are set on both browse selectors only once, on the
        // first update.
        if (!this.iInitialized)
        {
            T_TName templates = this.iModel.getTemplateNames();
            this.iBut_CADFileBrowse.setTemplate(templates);
            this.iBut_VersoGraphicsBrowse.setTemplate(templates);
            this.iInitialized = true;
        }
        
        try
        {
            // The die ink choices are set by updateInkList before updateOtherOptions refreshes
            // that combo from the model. An exception in one step skips the remaining steps and is
            // only printed.
            updateVersoGraphics();
            updateCADFile();
            updateInkList();
            updateOtherOptions();
            this.iCB_dieInk.update();
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
	}

    private void updateVersoGraphics()
    {
        this.iBut_VersoGraphicsBrowse.update();
		// The browse dialog starts in the job folder when the model can resolve one. Otherwise the
		// start point is left unchanged.
		BG_TURL url = this.iModel.GetJobURL();
		if (url != null)
			this.iBut_VersoGraphicsBrowse.setBrowseStartPoint(url, "");
    }

    private void updateCADFile()
    {
        this.iBut_CADFileBrowse.update();
        BG_TURL url = this.iModel.GetJobURL();
        if (url != null)
            this.iBut_CADFileBrowse.setBrowseStartPoint(url, "");
    }

    private void updateInkList()
    {
        // Make list of colorants that are present on all input files

        int n;
        // Stays null until some file reports inks. A null list gives an empty choice list.
        Vector allIndexedColorants = null;
        try
        {
			int i;
            // Get information on file
            BG_TFileInfo[] inputs = this.iModel.getChainInputs();
            for (i = 0; i < inputs.length; i++)
            {
                // Query the Inks
                BG_TURL url = inputs[i].GetURL();
                FS_TProxy proxy = this.iModel.GetProxyProvider().GetFileServerProxy();
                Hashtable inQuery = new Hashtable(1);
                inQuery.put("Inks", BG_TAnyNull.sInstance);
                // Each input file is queried for its Inks. A file whose answer lacks that key is
                // skipped and does not narrow the list.
                Hashtable outQuery = proxy.Query(url, inQuery);
                if (outQuery.containsKey("Inks"))
                {
                    // The first file that reports inks seeds the list; later files can only remove
                    // entries.
                    if (allIndexedColorants == null)
                        allIndexedColorants = (Vector) outQuery.get("Inks");
                    else
                    {
						int j, k;
                        // Keep only the colorants whose name is also present in this file;
                        // the channel information and the colorant type are not compared
                        j = 0;
                        while (j < allIndexedColorants.size())
                        {
                            String currentColorant =
									(String) ((Hashtable) allIndexedColorants.elementAt(j)).get("Color");
                            boolean present = false;
                            Vector currentIndexedColorants = (Vector) outQuery.get("Inks");
                            for (k = 0; k < currentIndexedColorants.size(); k++)
                                if (((String) ((Hashtable) currentIndexedColorants.elementAt(k)).get("Color")).equalsIgnoreCase(currentColorant))
                                    present = true;
                            // j advances only when the entry stays, since a removal shifts the
                            // next entry into slot j.
                            if (present)
                                j++;
                            else
                                allIndexedColorants.removeElementAt(j);
						}
					}

                    // No need to continue searching since all elements have been removed
                    if (allIndexedColorants.size() == 0)
                        break;
				}
			}

            // Remove duplicates
            if (allIndexedColorants != null)
				for (i = 0; i < allIndexedColorants.size(); i++)
                {
					String name = (String) ((Hashtable) allIndexedColorants.elementAt(i)).get("Color");
					int j = i + 1;
					while (j < allIndexedColorants.size())
						if (((String) ((Hashtable) allIndexedColorants.elementAt(j)).get("Color")).equalsIgnoreCase(name))
							allIndexedColorants.removeElementAt(j);
						else
							j++;
				}
		}
        catch(Exception ex)
        {
			// On failure, the list as filtered so far is still used to build the choices.
			ex.printStackTrace();
		}

        // Transform information to an array of Strings
        n = (allIndexedColorants == null) ? 0 : allIndexedColorants.size();
        String[] names = new String[n];
        Vector values = new Vector(n);
        for (int i = 0; i < n; i++)
        {
			names[i] = (String) ((Hashtable) allIndexedColorants.elementAt(i)).get("Color");
			values.add(((Hashtable) allIndexedColorants.elementAt(i)).get("Color"));
		}
        this.idieInk.SetChoices(values, names);
	}

    private void updateOtherOptions()
    {
        this.iCB_ReplaceMarkSet.update();
        this.iCoB_regMark.update();
        this.iCB_bleed.update();
        this.iCB_verso.update();
        this.iNE_bleed.update();
        this.iCB_station.update();
        this.idieInk.update();
        this.iCB_CAD.update();
        this.iTunes.update();
        this.iStyles.update();
        this.iCB_flipCAD.update();
        this.iCB_dieInk.update();

        // Set greyed out or not
        this.iBut_VersoGraphicsBrowse.setEnabled(false);
        this.iCB_verso.setEnabled(false);
        this.iCB_CAD.setEnabled(false);
        this.iTunes.setEnabled(false);
        this.iStyles.setEnabled(false);
        this.iCB_flipCAD.setEnabled(false);
        this.iBut_CADFileBrowse.setEnabled(false);
        // Enabled states form a cascade. Everything that depends on the station is disabled above.
        // The station checkbox then enables the verso and CAD checkboxes, and CAD in turn enables
        // the CAD file, flip and style controls, and the tune selector depending on the file type.
        if (this.iCB_station.isSelected())
        {
            this.iCB_verso.setEnabled(true);
            this.iCB_CAD.setEnabled(true);

            if (this.iCB_CAD.isSelected())
            {
                this.iStyles.setEnabled(true);
                this.iCB_flipCAD.setEnabled(true);
                this.iBut_CADFileBrowse.setEnabled(true);
                enableDisableTunes();
			}

            if (this.iCB_verso.isSelected())
                this.iBut_VersoGraphicsBrowse.setEnabled(true);

            // The same checkbox is relabeled: die ink when a station is made, border ink
            // otherwise. The mark-set mode combo is usable only without a station.
            this.iCB_dieInk.setText(Loc.translate("station.panel.die.ink"));
            this.iCB_ReplaceMarkSet.setEnabled(false);
        }
        else
        {
            this.iCB_dieInk.setText(Loc.translate("station.panel.border.ink"));
            this.iCB_ReplaceMarkSet.setEnabled(true);
        }
        // These two follow their own checkboxes whatever the station setting.
        this.idieInk.setEnabled(this.iCB_dieInk.isSelected());
        this.iNE_bleed.setEnabled(this.iCB_bleed.isSelected());
	}

    private void enableDisableTunes()
    {
        // Enable or disable tune file
        // By default, tune file selector is enabled
        try
        {
			BG_TURL url;
            // With no CADFile option the method returns early, and the tune selector stays
            // disabled as set by updateOtherOptions.
            Object o = this.iModel.getOption("CADFile");
            if (o == null)
				return;

            // Get URL
            if (o instanceof BG_TURL)
				url = (BG_TURL) o;
            else
				url = BG_TURL.FromString2((String) o);

            this.iTunes.setEnabled(true);
            if (url != null)
            {
				String ext = url.Extension();
                // The extension is compared with its leading dot. ARD and MFG files disable the
                // tune selector, while CF2, CFF or any other extension leaves it enabled.
                if (ext.equalsIgnoreCase(".ARD") || ext.equalsIgnoreCase(".MFG"))
					this.iTunes.setEnabled(false);
			}
		}
        catch(Exception e)
        {
			e.printStackTrace();
		}
	}


    private class OptionChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // A verso file change refreshes only the verso selector. Every other flagged option
            // reruns the full enable logic.
            if (aEvent.getPropertyName().equals("VersoFile"))
                updateVersoGraphics();
            else
                updateOtherOptions();
        }
    }// OptionChangeHandler


    private static class VersoGraphicsResourceFilter extends ResourceFilter
    {
        public boolean accept(IResource aResource)
        {
            // Null and directories are accepted so that folder navigation still works. Files must
            // end in .pdf, in any case.
            return (aResource == null || aResource.isDirectory()
                    || aResource.getName().toLowerCase().endsWith(".pdf") );
        }

        public String getDescription()
        {
            return Loc.translate("station.panel.caption.VersoFileName") + " (*.pdf)";
        }
    }// VersoGraphicsResourceFilter


    private static class StationCADResourceFilter extends ResourceFilter
    {
        public boolean accept(IResource aResource)
        {
            // Null and directories pass. Files pass only with one of the four extensions, compared
            // after lowercasing.
            if (aResource != null && !aResource.isDirectory())
            {
				String name = aResource.getName().toLowerCase();
                if (name.endsWith(".ard") || name.endsWith(".mfg")
                        || name.endsWith(".cf2") || name.endsWith(".cff")) // Also allow cf2 and cff
					return true;
                else
					return false;
			}
            return true;
        }

        public String getDescription()
        {
            return Loc.translate("station.panel.caption.CADFileName") + " (*.ard; *.mfg; *.cf2)";
        }
    }// StationCADResourceFilter
}// Station_TOptionsPanel
