/*
 * Builds the rasterization options as one column of controls, each bound to its own model key:
 * resolution ("ctresolution", 1 to 3200 in "ppmm"), bitmap output ("bitmapmode"), anti-aliasing
 * ("antialias"), vignette-to-CT conversion ("forcevigstoct") and vignette noise ("vignettenoise",
 * 0 to 10, relative units). update() has each control reread its value from the model and then
 * recomputes the enabled state. A listener on the model repeats that enable step whenever
 * "bitmapmode" changes, so the vignette-to-CT box follows bitmap mode without a full update.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class APDL_TPreRipPanel extends JPanel {

	
	//==[ DATA MEMBERS ]========================================================
	private APDL_TOptionsModel 			iModel;
	private TGC_NumericUnitEditField	iNE_vignetteNoise;
	private TGC_NumericUnitEditField	iNEU_resolution;
	private TGC_TCheckBox 				iChB_asImage;
	private TGC_TCheckBox				iChB_antiAlias;
	private TGC_TCheckBox				iChB_vignetteToCT;
	private static final Insets DEFAULT_INSETS 	= new Insets (0,5,2,1);
	
	//==[ CONSTRUCTORS ]========================================================
	public APDL_TPreRipPanel(APDL_TOptionsModel aModel) {
		super(new BorderLayout(5,5));
		
		iModel = aModel;
		
		// This class never removes the listener; it reacts only to "bitmapmode" events and only
		// changes iChB_vignetteToCT.
		iModel.addPropertyChangeListener(new ModelListener());
		
		initialize();		
	}
	
	//==[ PRIVATE METHODS ]======================================================
	private void initialize()
	{		
		setLayout(new GridBagLayout());
				
		setBorder(new TitledBorder(Loc.translate("apdlout.caption.rasterize")));
		int lRow = 0;
// Resolution NEU
		iNEU_resolution = new TGC_NumericUnitEditField(
				iModel,
				"ctresolution",
				Loc.translate("apdlout.caption.prerip.rasterisationResolution"),
				TGC_NumericUnitEditField.UNITSET_RESOLUTION,
				"ppmm");
		
		iNEU_resolution.setMin(1);
		iNEU_resolution.setMax(3200);
				
		// Every control sits in column 0 on its own row, with lRow advancing after each add, and
		// fills its row horizontally.
		GridBagConstraints lGC_resolution = new GridBagConstraints();
		lGC_resolution.insets = DEFAULT_INSETS;
		lGC_resolution.gridx = 0;
		lGC_resolution.gridy = lRow;
		lGC_resolution.fill = GridBagConstraints.HORIZONTAL;
		add(iNEU_resolution, lGC_resolution);
		
		lRow++;		
//CheckBox output as image
		iChB_asImage = new TGC_TCheckBox(iModel,
			Loc.translate("apdlout.caption.prerip.outputAsImage"),
			"bitmapmode");
	
		
		GridBagConstraints lGC_asImage = new GridBagConstraints();
		lGC_asImage.insets = DEFAULT_INSETS;
		lGC_asImage.gridx = 0;
		lGC_asImage.gridy = lRow;
		lGC_asImage.fill = GridBagConstraints.HORIZONTAL;				
		
		add(iChB_asImage, lGC_asImage);
		lRow++;
		//CheckBox Anti Aliasing
		iChB_antiAlias = new TGC_TCheckBox(iModel,
			Loc.translate("apdlout.caption.prerip.antiAliasing"),
			"antialias");		
		
		GridBagConstraints lGC_antiAlias = new GridBagConstraints();
		lGC_antiAlias.insets = DEFAULT_INSETS;
		lGC_antiAlias.gridx = 0;
		lGC_antiAlias.gridy = lRow;
		lGC_antiAlias.fill = GridBagConstraints.HORIZONTAL;
		add(iChB_antiAlias, lGC_antiAlias);
		lRow++;
		//CheckBox - Convert vignette to CT
		iChB_vignetteToCT = new TGC_TCheckBox(iModel,
			Loc.translate("apdlout.caption.prerip.convertVignetteToCT"),
			"forcevigstoct");			
		
		GridBagConstraints lGC_forceVigToCT = new GridBagConstraints();
		lGC_forceVigToCT.insets = DEFAULT_INSETS;
		lGC_forceVigToCT.gridx = 0;
		lGC_forceVigToCT.gridy = lRow;
		lGC_forceVigToCT.fill = GridBagConstraints.HORIZONTAL;
		add(iChB_vignetteToCT, lGC_forceVigToCT);	
		lRow++;		
//vignette noise		
		iNE_vignetteNoise = new TGC_NumericUnitEditField(
				iModel,
				"vignettenoise",
				Loc.translate("apdlout.caption.prerip.vignetteNoise"),
				TGC_NumericUnitEditField.UNITSET_RELATIVE,
				"percent_one");
		
		iNE_vignetteNoise.setMin(0);
		iNE_vignetteNoise.setMax(10);
				
		GridBagConstraints lGC_vignetteNoise = new GridBagConstraints();
		lGC_vignetteNoise.insets = DEFAULT_INSETS;
		lGC_vignetteNoise.gridx = 0;
		lGC_vignetteNoise.gridy = lRow;
		lGC_vignetteNoise.fill = GridBagConstraints.HORIZONTAL;
		add(iNE_vignetteNoise, lGC_vignetteNoise);
		
	}
		
	//==[ PUBLIC METHODS ]======================================================
	public void update()
	{
		// Each control rereads its value from the model; the enabled state is recomputed last,
		// from the model rather than from the checkbox.
		iChB_asImage.update();
		iChB_antiAlias.update();
		iChB_vignetteToCT.update();
		iNE_vignetteNoise.update();
		iNEU_resolution.update();

		setOptionsEnable();
	}
	
	//==[ PRIVATE METHODS ]=======================================================
	
	private void setOptionsEnable()
	{
		// An unset "bitmapmode" counts as false and leaves the vignette-to-CT box enabled. Only
		// that box is switched here; the noise field keeps its state.
		Boolean lAsBitmap = (Boolean)iModel.getOption("bitmapmode");
		if (lAsBitmap == null) {
			lAsBitmap = false;
		}
		//if we print as bitmap, the vignette options are disabled
		iChB_vignetteToCT.setEnabled((!lAsBitmap));
		
	}
	
	//===[ INNER CLASSES ]========================================================
	private class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Matched by property name, so other option changes leave the panel untouched.
			if ("bitmapmode".equals(evt.getPropertyName())) {
				setOptionsEnable();
			}
		}
	}

}
