/*
 * Builds a Swing panel with a checkbox and two numeric fields for vertical and horizontal
 * distortion, and keeps them in step with the options model. The constructor registers a listener
 * on the "DistFromFile" option, and any change to that option reruns update(). update() uses that
 * flag, forceCustomValues and the number of chain inputs to choose where the values come from: the
 * input file, the stored values, or a "*" placeholder. loadDistortion reads the first input's
 * factors through the model's plug-in, and when either factor is out of range it warns the user
 * and switches the panel to forced custom mode. displayDistortion copies iVDist and iHDist into
 * the fields, and swaps them for 90 or 270 degree rotation when they come from the file.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;

public class TGC_TDistortionPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	protected TGC_TDeviceOutputOptionsModel iOptionsModel;
	protected TGC_TParameterGroup iOutputGroupLayout;
	/**
	 * Current vertical factor as a plain ratio, where 1.0 means no change; update and
	 * loadDistortion set it together with iHDist, and displayDistortion shows both.
	 */
	protected Double iVDist;
	private Double iHDist;
	protected TGC_TCheckBox iDistFromFile;
	protected TGC_TLabelFieldCardLayout iDistFromFilePanel;
	protected TGC_NumericUnitEditField iVDistEdit;
	protected TGC_TLabelFieldCardLayout iVDistPanel;
	protected Icon iVDistIcon;
	protected Icon iHDistIcon;
	private TGC_NumericUnitEditField iHDistEdit;
	protected String iShrinklabel;
	private TGC_TLabelFieldCardLayout iHDistPanel;
	/**
	 * Bounds given to both edit fields; loadDistortion checks file values against 0.9 and 1.1
	 * written as literals, so changing these fields alone does not change that check.
	 */
	protected static double minDist = 0.9;
	protected static double maxDist = 1.1;
	
	protected boolean iEnlargePanel = false;
	//for the case we only got 1 ripinfo file in the job, 
	//if the value between the Distortion-filed is beyond the 0.9-1.1 range, 
	//we will pop-up a warning dialog, let the operator manually modify the values of V/H-Distortion field.
	//during this, the previous logic is all disabled.
	protected boolean forceCustomValues=false;
	/**
	 * Kept as a field, unlike the two factor containers, because getWidthOfPanel measures its
	 * label.
	 */
	protected TGC_TParameterContainer iShrinkContainer;

	public TGC_TDistortionPanel(TGC_TDeviceOutputOptionsModel p_optionsModel, TGC_TParameterGroup p_outputGroupLayout) {

		iOptionsModel = p_optionsModel;
		iOptionsModel.setFireEvent("DistFromFile", true);
		// Every change of this option reaches update() through the inner listener class.
		iOptionsModel.addPropertyChangeListener("DistFromFile", new DistFromFilePropertyChangeListener());
		
		iOutputGroupLayout = p_outputGroupLayout;
		// Both factors start at 1.0, the neutral ratio, and are pushed into the fields below.
		iVDist = 1.0;
		iHDist = 1.0;
		iShrinklabel = Loc.translate("tgc.caption.Sh") + ":";

		iDistFromFile = new TGC_TCheckBox(iOptionsModel.getMergeModel(),Loc.translate("tgc.caption.ShReq"), "DistFromFile", false);
		
		String[] l_list = {"percent_one", "percent"};
		iVDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(),"VDistortion", null, l_list);
		iVDistEdit.setMin(minDist);
		iVDistEdit.setMax(maxDist);
		iVDistEdit.setValue(iVDist);
		iVDistIcon = new BG_TImageIcon("shrink_vertical");

		iHDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(),"HDistortion", null, l_list);
		iHDistEdit.setMin(minDist);
		iHDistEdit.setMax(maxDist);
		iHDistEdit.setValue(iHDist);
		iHDistIcon = new BG_TImageIcon("shrink_horizontal");

		iDistFromFilePanel = new TGC_TLabelFieldCardLayout(iDistFromFile);
		iVDistPanel = new TGC_TLabelFieldCardLayout(iVDistEdit);
		iHDistPanel = new TGC_TLabelFieldCardLayout(iHDistEdit);

		// Must run after the three card panels exist, because it wraps them in containers.
		layoutOnPanel();
	}
	
	
	protected void layoutOnPanel() {
		// removeAll lets this method be called again to rebuild the rows without duplicating them.
		removeAll();
		
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		iShrinkContainer = new TGC_TParameterContainer(iOutputGroupLayout, iDistFromFilePanel, iShrinklabel);
		iShrinkContainer.getLabel().setLabelFor(iDistFromFile);
		
		// The two factor rows have no caption text; their labels show only an icon.
		TGC_TParameterContainer l_iVDistContainer = new TGC_TParameterContainer(iOutputGroupLayout, iVDistPanel, "");
		l_iVDistContainer.getLabel().setIcon (iVDistIcon);
		l_iVDistContainer.getLabel().setLabelFor(iVDistEdit);

		TGC_TParameterContainer l_iHDistContainer = new TGC_TParameterContainer(iOutputGroupLayout, iHDistPanel, "");
		l_iHDistContainer.getLabel().setIcon (iHDistIcon);
		l_iHDistContainer.getLabel().setLabelFor(iHDistEdit);
		
		add(iShrinkContainer);
		add(l_iVDistContainer);
		add(l_iHDistContainer);
	}
	
	/**
	 * Overloads Container.setLayout by argument type rather than replacing it; setting preferred,
	 * minimum and maximum size to one value pins both edit fields to a fixed size.
	 */
	public void setLayout(Dimension mustBe) {
		iVDistEdit.setPreferredSize(mustBe);
		iVDistEdit.setMinimumSize(mustBe);
		iVDistEdit.setMaximumSize(mustBe);
		iHDistEdit.setPreferredSize(mustBe);
		iHDistEdit.setMinimumSize(mustBe);
		iHDistEdit.setMaximumSize(mustBe);
	}
	
	
	/**
	 * Adds the caption label and the checkbox panel at minimum size, plus padding of 30, or 50 on
	 * macOS; for example, a label of 80 and a panel of 120 give 230 elsewhere.
	 */
	public double getWidthOfPanel() {
		double increase = 30;
		if(BG_TUtils.RunningOnMacX())
			increase = 50;
		
		return iShrinkContainer.getLabel().getMinimumSize().getWidth() + iDistFromFilePanel.getMinimumSize().getWidth() + increase;
	}
	
	
	public void update() {
		Object l_distFromFile = iOptionsModel.getOption("DistFromFile");
		// An unset flag defaults to true, or to false while custom values are forced, and it is
		// written back so that the Boolean casts further down always find a value.
		if (l_distFromFile == null) {
			if (forceCustomValues){
				iOptionsModel.setOption("DistFromFile", false);
				iDistFromFile.setSelected(false);
			}
			else{
				iOptionsModel.setOption("DistFromFile", true);
				iDistFromFile.setSelected(true);
			}
		} else if(forceCustomValues)
		{
			iDistFromFile.setSelected(false);
			
		} else {
				iDistFromFile.setSelected(((Boolean)l_distFromFile).booleanValue());
			}
		
		// Re-enables every direct child first, then disables the checkbox row again in forced
		// mode, so an earlier disable does not stick.
		Component l_compontents[] = this.getComponents();
		for (int i=0;i<l_compontents.length;i++) {
			l_compontents[i].setEnabled(true);
		}
		if (forceCustomValues){
			iDistFromFilePanel.setEnabled(false);	
		}
		// With zero or several inputs no file is read: a set flag stores "*" for both factors and
		// locks the fields, and otherwise the model's stored values are used.
		if (iOptionsModel.getChainInputs().length != 1) {
			if(((Boolean)iOptionsModel.getOption("DistFromFile")).booleanValue() && !forceCustomValues) {
				iOptionsModel.setOption("VDistortion", new String("*"));
				iOptionsModel.setOption("HDistortion", new String("*"));

	    		iVDistEdit.setEnabled(false);
	    		iHDistEdit.setEnabled(false);
			} else {
				Object l_VDistortion = iOptionsModel.getOption("VDistortion");
				Object l_HDistortion = iOptionsModel.getOption("HDistortion");

				// A "*" in either option, left over from file mode, resets both factors to 1.0;
				// for example, V "*" with H 1.02 gives 1.0 and 1.0.
				if (l_VDistortion.toString().equals("*") || l_HDistortion.toString().equals("*")) {
					iVDist = 1.0;
					iHDist = 1.0;
				}
				else {
					iVDist = (Double)iOptionsModel.getOption("VDistortion");
					iHDist = (Double)iOptionsModel.getOption("HDistortion");
				}

				displayDistortion();

				iOptionsModel.setOption("VDistortion", iVDist);
				iOptionsModel.setOption("HDistortion", iHDist);
				// The top and bottom horizontal options always receive the same value as
				// HDistortion.
				iOptionsModel.setOption("HTopDistortion", iHDist);
				iOptionsModel.setOption("HDownDistortion", iHDist);
			}
		} else {
			if (((Boolean)iOptionsModel.getOption("DistFromFile")).booleanValue() && !forceCustomValues) {
				loadDistortion();

				// loadDistortion may set forceCustomValues when a file value is out of range, so
				// the flag is checked again after the call; in that case the neutral 1.0 values
				// are stored instead of "*".
				if (forceCustomValues) {
					iOptionsModel.setOption("VDistortion", iVDist);
					iOptionsModel.setOption("HDistortion", iHDist);
					iOptionsModel.setOption("HTopDistortion", iHDist);
					iOptionsModel.setOption("HDownDistortion", iHDist);
				} else {
					iOptionsModel.setOption("VDistortion", new String("*"));
					iOptionsModel.setOption("HDistortion", new String("*"));
				}
			} else {
				Object l_VDistortion = iOptionsModel.getOption("VDistortion");
				Object l_HDistortion = iOptionsModel.getOption("HDistortion");

				if (l_VDistortion.toString().equals("*") || l_HDistortion.toString().equals("*")) {
					iVDist = 1.0;
					iHDist = 1.0;
				}
				else {
					iVDist = (Double)l_VDistortion;
					iHDist = (Double)l_HDistortion;
				}
				
				// Only when both factors are 0.0 is 1.0 written instead; a single zero is stored
				// as it is.
				if (iVDist ==0 && iHDist ==0){
					iOptionsModel.setOption("VDistortion", 1.0);
					iOptionsModel.setOption("HDistortion", 1.0);
					iOptionsModel.setOption("HTopDistortion", 1.0);
					iOptionsModel.setOption("HDownDistortion", 1.0);
					
				} else {
					iOptionsModel.setOption("VDistortion", iVDist);
					iOptionsModel.setOption("HDistortion", iHDist);
					iOptionsModel.setOption("HTopDistortion", iHDist);
					iOptionsModel.setOption("HDownDistortion", iHDist);
				}
			}

			displayDistortion();
		}
		
		
		// This part only sets what each card panel shows about the job parameter source; the model
		// options stay unchanged.
		Hashtable<String, Object> l_jobParameters = iOptionsModel.getJobParameters();
	
		Double l_jobParamDouble = 0.0;
		String l_jobParameterVal;
		if (l_jobParameters.containsKey("DistFromFile")) {
			if ((Boolean)l_jobParameters.get("DistFromFile") == true) {
				iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReq"));
			} else {
				iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReqNot"));
			}
		} else {
		 	iDistFromFilePanel.update(TGC_TOptionSource.TICKET, "");
		}

		DecimalFormat l_decimalFormat = new DecimalFormat();
		// Job values are ratios shown as percentages with one to six decimals, using the default
		// locale's separators; for example, 1.0125 becomes 101.25.
		l_decimalFormat.applyPattern("##0.0#####");
		
		if (l_jobParameters.containsKey("VDistortion")) {
			l_jobParamDouble = (Double)l_jobParameters.get("VDistortion");
			l_jobParamDouble = l_jobParamDouble * 100.0;
			l_jobParameterVal = l_decimalFormat.format(l_jobParamDouble);
			iVDistPanel.update(TGC_TOptionSource.JOBPARAMETER, l_jobParameterVal);
		} else {
		 	iVDistPanel.update(TGC_TOptionSource.TICKET, "");
		}
		
		if (l_jobParameters.containsKey("HDistortion")) {
			l_jobParamDouble = (Double)l_jobParameters.get("HDistortion");
			l_jobParamDouble = l_jobParamDouble * 100.0;
			l_jobParameterVal = l_decimalFormat.format(l_jobParamDouble);
			iHDistPanel.update(TGC_TOptionSource.JOBPARAMETER, l_jobParameterVal);
		} else {
		 	iHDistPanel.update(TGC_TOptionSource.TICKET, "");
		}
	}
	
	public void enableDistFromFile(boolean p_enable) {
		iDistFromFile.setEnabled(p_enable);
	}

	
	/**
	 * Reads factors from the first chain input only; the pair {0.0, 0.0} remains when there is no
	 * input or the plug-in call throws, and the range check treats 0 as no value.
	 */
	protected void loadDistortion() {
		Double[] l_distortion = new Double[]{0.0,0.0};
		BG_TFileInfo[] l_fileInfos = iOptionsModel.getChainInputs();
		
		Component l_compontents[] = this.getComponents();
		for (int i=0;i<l_compontents.length;i++) {
			l_compontents[i].setEnabled(true);
		}
		if (forceCustomValues){
			iDistFromFilePanel.setEnabled(false);	
		}
		
		try {
			if (l_fileInfos != null && l_fileInfos.length > 0) {
				BG_TFileInfo l_fileInfo = l_fileInfos[0];
				l_distortion = getDistortions(l_fileInfo);//distortion[0] - v, distortion[1] - h
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A nonzero factor below 0.9 or above 1.1 on either axis turns file mode off, warns with
		// both values times 100, and forces custom entry starting from 1.0; for example, V 0.8
		// with H 1.0 triggers it, but 0.0 with 1.05 does not.
		if (((l_distortion[0] !=0) && ((l_distortion[0] < 0.9) || (l_distortion[0] > 1.1))) || ((l_distortion[1] !=0) && ((l_distortion[1] < 0.9) || (l_distortion[1] > 1.1)))){
			iOptionsModel.setOption("DistFromFile", false);
			iDistFromFile.setSelected(false);
			iDistFromFilePanel.setEnabled(false);
			Msg.warning(this, "tgc.warning.DistortionWarning2", new Object[] {l_distortion[0] * 100, l_distortion[1] * 100});
			forceCustomValues=true;
			l_distortion[0] = 1.0;
			l_distortion[1] = 1.0;
		}

		iVDist = l_distortion[0];
		iHDist = l_distortion[1];

		// The fields are editable only in forced custom mode; in file mode they only display
		// values.
		iVDistEdit.setEnabled(forceCustomValues);
		iHDistEdit.setEnabled(forceCustomValues);
	}
	
	
	/**
	 * If both factors are zero, the fields show 1.0; in file mode at 90 or 270 degrees the axes
	 * are swapped, so V 0.98 and H 1.02 show 1.02 in the vertical field.
	 */
	protected void displayDistortion() {
		if (iVDist == 0.0 && iHDist == 0.0) {
			iVDistEdit.setValue(1.0);
			iHDistEdit.setValue(1.0);
		} else if (((Boolean)iOptionsModel.getOption("DistFromFile")).booleanValue()) {
			String l_rotation = (String)iOptionsModel.getOption("Rotate");

			if (l_rotation != null && (l_rotation.equals("90") || (l_rotation.equals("270")))) {
				iVDistEdit.setValue(iHDist.doubleValue());
				iHDistEdit.setValue(iVDist.doubleValue());
			} else {
				iVDistEdit.setValue(iVDist.doubleValue());
				iHDistEdit.setValue(iHDist.doubleValue());
			}
		} else {
			iVDistEdit.setValue(iVDist.doubleValue());
			iHDistEdit.setValue(iHDist.doubleValue());
		}
	}
	
	/**
	 * Delegates to the model's plug-in with the file's URL; callers read index 0 as vertical and
	 * index 1 as horizontal.
	 */
	protected Double[] getDistortions(BG_TFileInfo p_fileInfo) throws Exception {
		return iOptionsModel.GetGrxPlugIn().getDistortions(p_fileInfo.GetURL());
	}
	
	/**
	 * In file mode this reloads and redisplays the factors with the rotation swap; otherwise, at
	 * 90 or 270 degrees it only warns when the two entered values differ, because
	 * displayDistortion does not swap custom values.
	 */
	public void checkRotation() {
		if (iOptionsModel.getOption("DistFromFile") == null) {
			iOptionsModel.setOption("DistFromFile", true);
		}
		if (((Boolean)iOptionsModel.getOption("DistFromFile")).booleanValue()) {
			loadDistortion();

			if (iVDist == 0.0 && iHDist == 0.0) {
				iVDist = 1.0;
				iHDist = 1.0;
			}

			displayDistortion();
		} else {
			String l_rotation = (String)iOptionsModel.getOption("Rotate");
			if (l_rotation != null && (l_rotation.equals("90") || (l_rotation.equals("270")))) {
				Number l_VDistortion = iVDistEdit.getValue();
				Number l_HDistortion = iHDistEdit.getValue();
				
				// Compares boxed Doubles by exact value, so 1.0 and 1.0 pass while 1.0 and 1.01
				// warn.
				Double l_VDistTest = Double.valueOf(l_VDistortion.doubleValue());
				
				if (!l_VDistTest.equals((Double)l_HDistortion.doubleValue())) {
					Msg.warning(this, "tgc.warning.DistortionWarning", new Object[0]);
				}
			}
		}
	}
	
	
	/**
	 * Exceptions thrown by update are printed and swallowed, so they do not propagate out of the
	 * model's change notification.
	 */
	private class DistFromFilePropertyChangeListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				update();
			} catch (Exception e) {
				//FIXME: proper exception handling
				e.printStackTrace();
			}
		}
	}

}
