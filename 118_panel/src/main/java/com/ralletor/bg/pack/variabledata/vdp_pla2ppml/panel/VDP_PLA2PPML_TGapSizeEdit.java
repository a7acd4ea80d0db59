/*
 * Edits a gap size as a numeric field plus a units combo box, each bound to a named option in the
 * shared model. Three parallel static tables share one index: stored unit value, localized label,
 * and fraction digits. The panel listens to the units option, so picking a unit adjusts how many
 * decimals the field allows. update() first reads both options with defaults, then refreshes the
 * combo box and the field.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

public class VDP_PLA2PPML_TGapSizeEdit extends JPanel implements PropertyChangeListener
{
   /**
    * These are the values stored in the model. Their order must match sUnits and sFractDigits,
    * since updateEdit looks up both by the index found here.
    */
   protected static Vector sUnitsModel = new Vector(4); 
   static 
   {
      sUnitsModel.addElement("Rows");
      sUnitsModel.addElement("Frames");
      sUnitsModel.addElement("Meters");
      sUnitsModel.addElement("Feet");
   }

   protected static String[] sUnits = new String[4];
   static 
   {
      sUnits[0] = Loc.translate("vdp_pla2ppml.units.Rows");
      sUnits[1] = Loc.translate("vdp_pla2ppml.units.Frames");
      sUnits[2] = Loc.translate("vdp_pla2ppml.units.Meters");
      sUnits[3] = Loc.translate("vdp_pla2ppml.units.Feet");
   }

   /**
    * Rows and Frames are whole numbers, while Meters and Feet allow up to three decimals.
    */
   protected static int[] sFractDigits = new int[4];
   static 
   {
      sFractDigits[0] = 0;
      sFractDigits[1] = 0;
      sFractDigits[2] = 3;
      sFractDigits[3] = 3;
   }
   // Main components
   protected VDP_PLA2PPML_IOptionsEx iModel;
   protected String iSizeOptionName;
   protected String iUnitsOptionName;
   /**
    * The fallback size that update() passes when reading the size option. It is 1.0 unless
    * setSizeDefault is called before update().
    */
   protected double iSizeDefault;
   // Controls
   protected TGC_TNumericField iEdit;
   protected TGC_TComboBox iUnits;
   
   	/**
	 * Constructor
	 * @param model The model containing the data
     * @param sizeName The name of the size option
     * @param unitsName The name of the unit option
	 */
	public VDP_PLA2PPML_TGapSizeEdit(VDP_PLA2PPML_IOptionsEx model, String sizeName, String unitsName)
	{
		super();
		iModel = model;
        iSizeOptionName = sizeName;
        iUnitsOptionName = unitsName;
        iSizeDefault = 1.0;
		// Construct sub-components
		BuildControls();
		// Layout sub-components
		LayoutControls();
        
    }
    
	/**
	 * Initialize panel sub-controls
	 */
	protected void BuildControls()
	{
        // Size edit
        iEdit = new TGC_TNumericField(iModel, iSizeOptionName, 4, Double.class); 
        // The range 0 to 1,000,000 is the same for every unit and is not rescaled when the unit
        // changes.
        iEdit.setMin(0.0);
        iEdit.setMax(1000000.0);
        // Units
        iUnits = new TGC_TComboBox(iModel, iUnitsOptionName, sUnitsModel, sUnits);
        // Make units fire so that we monitor units and adjust limits
        iModel.setFireEvent(iUnitsOptionName, true);
        iModel.addPropertyChangeListener(iUnitsOptionName, this);
	}
	
	protected void LayoutControls()
	{
        this.removeAll();
        // Fix the minimum width of the units box
        Dimension dim = iUnits.getPreferredSize();
        // Keeps the preferred height but forces a minimum width of 90 so the unit labels are not
        // squeezed.
        dim.width = 90;
        iUnits.setMinimumSize(dim);
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();

		// Fields
		// Size
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		// Size edit
		this.add(iEdit, constraints);
        // Units
        constraints.gridx++;
		constraints.insets = new Insets(0, 4, 0, 0);
		this.add(iUnits, constraints);
    }
    
	public void update()
	{
		// The returned values are discarded; these reads only supply defaults for the option.
		iModel.getOptionDefault(iSizeOptionName, new Double(iSizeDefault));
        iModel.getOptionDefault(iUnitsOptionName, sUnitsModel.elementAt(0));
        iUnits.update();
        updateEdit();
    }
    protected void updateEdit()
    {
        String currentUnits = (String)iModel.getOptionDefault(iUnitsOptionName, sUnitsModel.elementAt(0));
        // A stored unit that is not in sUnitsModel gives -1, so the field keeps its previous digit
        // settings.
        int idx = sUnitsModel.indexOf(currentUnits);
        if(idx >= 0)
        {
            iEdit.SetMaximumFractionDigits(sFractDigits[idx]);
            // For example, Meters (index 2) gets a maximum of 3 fraction digits and a minimum of
            // 1, while Rows (index 0) gets 0 and 0.
            iEdit.SetMinimumFractionDigits(sFractDigits[idx] > 0 ? 1 : 0);    
        }
        iEdit.update();
    }
                        
    public void setEnabled(boolean enabled)
    {
        iEdit.setEnabled(enabled);
        iUnits.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setSizeDefault(double newDefault)
    {
        iSizeDefault = newDefault;
    }
    
    /**
     * Catches change in unit-type
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        // Events for other option names are ignored.
        if(event.getPropertyName().equals(iUnitsOptionName))
            updateEdit();
    }
}
