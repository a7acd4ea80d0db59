/*
 * Builds a Swing panel of pre-rip options whose controls read and write named options through an
 * adapter that forwards to the pre-rip methods of the supplied model. A combo box picks how the
 * pre-rip "Resolution" is set: derived automatically from the output resolution, copied from it,
 * or typed by the user in a unit-aware field that is enabled only for that last choice. The output
 * resolution is held in a field that update() loads from the device output model and a listener on
 * the model's "ActualResolution" property refreshes. That listener and the combo box listener both
 * write the converted pre-rip resolution back. update() pulls values into the controls, launch()
 * commits the resolution field and the two blend check boxes, and the smooth blend box is enabled
 * only while blend to CT is selected.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Pre-rip device options panel.
 */

public class TGC_TPreRipPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * update() also casts this model to TGC_TDeviceOutputOptionsModel, so a model of another type
	 * makes update() throw.
	 */
	private TGC_IPreRipOptionsModel iModel;
	private TGC_TComboBox iResChoiceSel;
	private TGC_NumericUnitEditField iResolution;

	/**
	 * Base for the automatic and output choices; written by update() and ResolutionListener, read
	 * by both choice-driven recomputations.
	 */
	private double iOutputResolution; // in ppi
	private TGC_TNumericField iAntiAliasing;
	private TGC_TNumericField iVigNoise;
	private TGC_TCheckBox iBlend2CT;
	private TGC_TCheckBox iSmoothBlend;
	private TGC_TCheckBox iResolveTransparency;
	private TGC_TCheckBox iConvertStrokes;

    public static String CaptionForTab()
    {
        return(Loc.translate("tgc.tab.prerip"));
    }

    //----------------
    // Construction
    //----------------

	public TGC_TPreRipPanel( TGC_IPreRipOptionsModel model )
	{
		iModel = model;
		// The controls get this adapter rather than iModel, so their option names resolve against
		// the model's pre-rip options.
		OptionsModel optionsModel = new OptionsModel(iModel);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		JPanel mainPanel = new JPanel(gridbag);
		mainPanel.setOpaque(false);

		c.insets = new Insets(2/*top*/, 0/*left*/, 2/*bottom*/, 3/*right*/);

        TGC_TLabel resLabel = new TGC_TLabel(Loc.translate("tgc.prerip.caption.Resolution")+":");
        // Labels and choice values are the same translated strings, and the listeners and update()
        // identify the selected choice by comparing with these strings, so the three translations
        // must differ.
        String[] resChoiceLabels = { Loc.translate("tgc.prerip.caption.Resolution_automatic"),
        		Loc.translate("tgc.prerip.caption.Resolution_output"),
        		Loc.translate("tgc.prerip.caption.Resolution_userInput")
        		};

        Vector<String> resChoices = new Vector<String>( 3 );
        resChoices.addElement( Loc.translate("tgc.prerip.caption.Resolution_automatic") );
        resChoices.addElement( Loc.translate("tgc.prerip.caption.Resolution_output") );
        resChoices.addElement( Loc.translate("tgc.prerip.caption.Resolution_userInput") );
        iResChoiceSel = new TGC_TComboBox( optionsModel, "CTResolutionChoice", resChoices, resChoiceLabels );
        // Selecting the output entry before the listener is attached means this initial selection
        // does not recompute the pre-rip resolution.
        iResChoiceSel.setSelectedIndex(1);
        iResChoiceSel.addItemListener( new ResolutionChoiceListener() );

		iResolution = new TGC_NumericUnitEditField(optionsModel, "Resolution", null,
							  TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppmm", false, true);
		iResolution.setPreferredEditWidth(100);
		iResolution.setPreferredUnitWidth(50);
		Dimension prefSize = iResolution.getPreferredSize();
		// Width is clamped to 100..170 pixels with a fixed height of 19: a preferred width of 200
		// becomes 170x19, 80 becomes 100x19, and widths in between keep the component's own
		// preferred size.
		if (prefSize.getWidth() > 170)
		{ // unable to fit...
			prefSize = new Dimension(170, 19);
			iResolution.setMaximumSize(prefSize);
		}
		else if (prefSize.getWidth() < 100)
		{	// alignment with other fields requires a minimum size...
			prefSize = new Dimension(100, 19);
			iResolution.setMinimumSize(prefSize);
		}
		iResolution.setPreferredSize(prefSize);
		iResolution.setMin(0);

		// The actual resolution reported by the server.
		// Using the PropertyChangeListener mechanism allows this class to be informed
		// when this resolution is updated, so the CT resolution can follow it.
		// The listener is never removed.
		ResolutionListener l = new ResolutionListener();
		// Registered on the caller's model itself, not on the adapter, so it hears the device's
		// actual resolution property.
		iModel.addPropertyChangeListener("ActualResolution", l);

		resLabel.setLabelFor(iResolution);
		// GridBagLayout stores a copy of the constraints on each add, so one GridBagConstraints
		// object can be changed and reused for every cell.
		c.anchor = GridBagConstraints.WEST;
		c.gridy=0;

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridx = 0;
		gridbag.setConstraints(resLabel, c);
		mainPanel.add(resLabel);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridx = 1;
		gridbag.setConstraints(iResChoiceSel, c);
		mainPanel.add(iResChoiceSel); //x=1

		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0;
		c.gridx = 2;
		gridbag.setConstraints(iResolution, c);
		mainPanel.add(iResolution); //x=2

		TGC_TLabel aaLabel = new TGC_TLabel(Loc.translate("tgc.prerip.caption.AntiAliasing")+":");
		// Integer-only field three columns wide, limited to 0..10 and typed with BG_TUInt8.
		iAntiAliasing = new TGC_TNumericField(optionsModel, "AntiAliasing", 3, BG_TUInt8.class);
		iAntiAliasing.setFloat(false);
		iAntiAliasing.setMin(0);
		iAntiAliasing.setMax(10);
		aaLabel.setLabelFor(iAntiAliasing);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy++;

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridx = 0;
		mainPanel.add(aaLabel, c);

		c.fill = GridBagConstraints.NONE;
		// Only the second column gets horizontal weight, so it absorbs the main panel's spare
		// width.
		c.weightx = 1.5;
		c.gridx = 1;
		mainPanel.add(iAntiAliasing, c);

		TGC_TLabel vigLabel = new TGC_TLabel(Loc.translate("tgc.prerip.caption.Noise")+":");
		iVigNoise = new TGC_TNumericField(optionsModel, "VignetteNoise", 3, BG_TUInt8.class);
		iVigNoise.setFloat(false);
		iVigNoise.setMin(0);
		iVigNoise.setMax(10);
		vigLabel.setLabelFor(iVigNoise);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy++;

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridx = 0;
		mainPanel.add(vigLabel, c);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.5;
		c.gridx = 1;
		mainPanel.add(iVigNoise, c);



        iBlend2CT = new TGC_TCheckBox(optionsModel, Loc.translate("tgc.prerip.caption.Blend2CT"), "BlendToCT");
        CheckBoxListener l2 = new CheckBoxListener();
        iBlend2CT.addItemListener(l2);
        iBlend2CT.setBorder(null);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy++;

        // Each check box takes its own row in column 0 below the numeric fields, reusing these
        // constraints.
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridx = 0;
        mainPanel.add(iBlend2CT, c);

        iSmoothBlend = new TGC_TCheckBox(optionsModel, Loc.translate("tgc.prerip.caption.SmoothBlend"), "SmoothBlend");
        iSmoothBlend.setBorder(null);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy++;

        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridx = 0;
        gridbag.setConstraints(iSmoothBlend, c);
        mainPanel.add(iSmoothBlend);

        iResolveTransparency = new TGC_TCheckBox(optionsModel, Loc.translate("tgc.prerip.caption.ResolveTransparency"), "ResolveTransparency");
        iResolveTransparency.setBorder(null);
		c.gridy++;

        gridbag.setConstraints(iResolveTransparency, c);
        mainPanel.add(iResolveTransparency);

        iConvertStrokes = new TGC_TCheckBox(optionsModel, Loc.translate("tgc.prerip.caption.ConvertStrokes"), "ConvertStrokes");
        iConvertStrokes.setBorder(null);
		c.gridy++;

        gridbag.setConstraints(iConvertStrokes, c);
        mainPanel.add(iConvertStrokes);


        // build tab panel
        final JPanel pane = this;
        pane.setOpaque(false);

		// Outer layout: the main panel sits in the top-left cell, and fillPanel below it has full
		// weight and takes the spare height, keeping the options at the top.
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		pane.setLayout(gridbag);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;

		c.weightx = 1;
		c.gridy = 1;
		c.gridx = 1;
		gridbag.setConstraints(mainPanel, c);
		pane.add(mainPanel);

		JPanel fillPanel = new JPanel();
		fillPanel.setOpaque(false);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.gridy = 4;
		gridbag.setConstraints(fillPanel, c);
		pane.add(fillPanel);

		// Public parameter support is switched off for every control on this panel.
		iResChoiceSel.setAllowPublicParameterSupport(false);
		iResolution.setAllowPublicParameterSupport(false);
		iAntiAliasing.setAllowPublicParameterSupport(false);
		iVigNoise.setAllowPublicParameterSupport(false);
		iBlend2CT.setAllowPublicParameterSupport(false);
		iSmoothBlend.setAllowPublicParameterSupport(false);
		iResolveTransparency.setAllowPublicParameterSupport(false);
		iConvertStrokes.setAllowPublicParameterSupport(false);

	} // TGC_TPreRipPanel()



    public void update()
    {
        TGC_TDeviceOutputOptionsModel model = (TGC_TDeviceOutputOptionsModel) iModel;

        // Update the value of the output resolution.
        //we start with the actual resolution, if any
        //then we fall back to the device resolution
        try
        {
        	// A missing or non-Double value throws here (null unboxing or a failed cast) and is
        	// caught; -1 then marks that no actual resolution was found.
        	iOutputResolution = ((Double) model.getOption( "ActualResolution" )).doubleValue();
		}
        catch (Exception allExceptions)
        {
			iOutputResolution = -1;
		}
        // The fallback order is actual resolution, then the device "Resolution" option, then 300
        // ppi. An actual resolution of exactly -1 is also treated as missing.
        if(iOutputResolution==-1)
        {
            try
            {
            	iOutputResolution = ((Double) model.getOption( "Resolution" )).doubleValue();
    		}
            catch (Exception allExceptions)
            {
    			iOutputResolution = 300;
    		}
        }

        iAntiAliasing.update();
        iVigNoise.update();
        iBlend2CT.update();
        iSmoothBlend.update();
        // Mirrors CheckBoxListener so the enabled state is right after loading, even when the
        // check box state did not change and no item event fired.
        if (iBlend2CT.isSelected())
        	iSmoothBlend.setEnabled(true);
        else iSmoothBlend.setEnabled(false);

        iResolveTransparency.update();
        iConvertStrokes.update();
        iResolution.update();

        // The resolution field is editable only for the user input choice, while its unit selector
        // is enabled in every case.
        iResolution.setEnabled(((String)iResChoiceSel.getSelectedItem()).equals(Loc.translate("tgc.prerip.caption.Resolution_userInput")));
        iResolution.setEnabledUnits(true);

        // With no stored choice, the combo box is switched to user input before it is refreshed
        // from the model.
        String ctresolutionchoice = (String) iModel.getPreRipOption("CTResolutionChoice");
        if (ctresolutionchoice == null)
        	iResChoiceSel.setSelectedIndex(2);
        iResChoiceSel.update();
    }

    public void launch()
    {
    	// Only the resolution field and the two blend check boxes are committed here; the other
    	// controls are not called.
    	iResolution.saveValue();
        iBlend2CT.launch();
        iSmoothBlend.launch();
    }

    // Converts the given resolution from ppi to ppmm and stores it as pre-rip resolution.
    private void setCTResolutioninPPI2PPMM(double newresolution){
    	// If the conversion throws, this default of 0 is stored as the pre-rip resolution.
    	double resppmm=0;
    	//pre ripping resolution in ppmm
    	try{
    		resppmm = UTL_TUnits.convertPixelValue(newresolution,"ppi","ppmm");
    		}
    	catch (Exception e)
    	{
    		//nothing to do...
    	}
		// Stored as a Float through the model's pre-rip setter, then the field is refreshed to
		// show it.
		Float fres = new Float(resppmm);
		iModel.setPreRipOption( "Resolution", fres );
		iResolution.update();
    }

    // Returns the output resolution divided by the whole factor that brings it closest to, but not below, newRes.
    private double setCTResolutioninPPICloseTo (double outRes, double newRes){

    	if (outRes < newRes)
    		return outRes;
    	else{
    		// Divides by the whole number of times newRes fits into outRes: with 300, 1200 gives
    		// 1200/4 = 300, 1000 gives 1000/3 ≈ 333.3 and 720 gives 720/2 = 360, while an output
    		// below 300, such as 200, is returned unchanged by the branch above.
    		outRes = outRes / ((int)(outRes/newRes));
    	}
    	return outRes;
    }

    //special implementation of PropertyChangeListener
    //note that this one is interesting as it receives updates
    //regarding the device resolution. Here we set the CT resolution
    //according to the drop down menu selection and the device resolution.
    //We use the 'getNewValue' method to retrieve the actual value of the property resolution.
 	private class ResolutionListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
	    	String currentselectionResChoice;
	    	try
	    	{
	    		// A new value that is not a Double keeps the previous output resolution, but the
	    		// recomputation below still runs.
	    		iOutputResolution = ((Double) e.getNewValue()).doubleValue();
			}
	    	catch (Exception allExceptions)
	    	{
	    		// in this case we do nothing
			}
			currentselectionResChoice=(String) iResChoiceSel.getSelectedItem();
	    	// With the user input choice neither branch runs, so a typed resolution is not
	    	// overwritten when the device resolution changes.
	    	if(currentselectionResChoice.equals(Loc.translate("tgc.prerip.caption.Resolution_automatic")))
			{
	    		setCTResolutioninPPI2PPMM(setCTResolutioninPPICloseTo ( iOutputResolution, 300));
			}
	    	else if(currentselectionResChoice.equals(Loc.translate("tgc.prerip.caption.Resolution_output")))
			{
				setCTResolutioninPPI2PPMM(iOutputResolution);
			}
		} //propertyChange
	} // class ResolutionListener

 	private class CheckBoxListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// Smooth blend only applies with blend to CT, so its check box follows that box's
			// state.
			iSmoothBlend.setEnabled(iBlend2CT.isSelected());
		}
	} // class CheckBoxListener

 	private class ResolutionChoiceListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
	    	String currentselectionResChoice;
			// Don't set if we deselect this option
			if (e.getStateChange() == ItemEvent.DESELECTED)
			{
				// A combo box change fires DESELECTED for the old item and SELECTED for the new
				// one, so returning here runs the recomputation once per change.
				return;
			}

			currentselectionResChoice=(String) iResChoiceSel.getSelectedItem();
	    	// Automatic picks an output divisor at or above 300 ppi, output copies the output
	    	// resolution, and user input leaves the stored value alone.
	    	if(currentselectionResChoice.equals(Loc.translate("tgc.prerip.caption.Resolution_automatic")))
			{
	    		setCTResolutioninPPI2PPMM(setCTResolutioninPPICloseTo ( iOutputResolution, 300));
			}
	    	else if(currentselectionResChoice.equals(Loc.translate("tgc.prerip.caption.Resolution_output")))
			{
				setCTResolutioninPPI2PPMM(iOutputResolution);
			}

            // Recomputed here as well, since changing the choice is what decides whether typing is
            // allowed.
            iResolution.setEnabled(((String)iResChoiceSel.getSelectedItem()).equals(Loc.translate("tgc.prerip.caption.Resolution_userInput")));
            iResolution.setEnabledUnits(true);
		} //itemStateChanged
	} // class ResolutionChoiceListener

    /**
     * Exposes the model's pre-rip getters and setters through the plain option interface the
     * controls use, forwarding each call by name unchanged.
     */
    private static class OptionsModel implements TGF_IOptions
    {
    	private TGC_IPreRipOptionsModel iDelegate;


    	private OptionsModel(TGC_IPreRipOptionsModel anOptionsModel)
    	{
    		iDelegate = anOptionsModel;
    	}

		public Object getOption(String aName)
		{
			return iDelegate.getPreRipOption(aName);
		}

		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			return iDelegate.getPreRipPublicParametersModel();
		}

		public Object setOption(String aName, Object anOption)
		{
			return iDelegate.setPreRipOption(aName, anOption);
		}

    }
} // class TGC_TPreRipPanel
