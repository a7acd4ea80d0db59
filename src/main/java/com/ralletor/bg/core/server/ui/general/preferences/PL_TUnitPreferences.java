/*
 * Builds a preferences page with three unit combo boxes, for distance, resolution and ruling, plus
 * a numeric field for precision. Each is seeded from a stored preference, or from a field default
 * when the stored value is null. Combo action events and field change events copy the new value
 * into a field and set a bit in a shared dirty mask. Save writes only the dirty fields back
 * through the preference model and then clears the mask.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * private class to show unit preferences
 */
class PL_TUnitPreferences extends BG_TPageBox
{
	//	//	//	//	//	//	//	//	//	<	
	// CONSTANTS
	//	//	//	//	//	//	//	//	//	<	
	
	private final static int UNIT = 2;
	
	/**
	 * Distinct single bits, so they combine without overlap; for example, unit plus ruling is 2 |
	 * 32 = 34.
	 */
	private final static int RESOLUTION = 4;
	
	private final static int PRECISION = 8;
	
	private final static int RULING = 32;
	
	//	//	//	//	//	//	//	//	//	<	
	// MEMBER VARIABLES
	//	//	//	//	//	//	//	//	//	<	
	
	private BG_TUserInfo iUser;
	
	/**
	 * These defaults stay in use when the matching stored preference is null.
	 */
	private String iUnit = "mm";
	
	private String iResolution = "ppmm";
	
	private String iRuling = "lpmm";
	
	private int iPrecision = 3;
	
	/**
	 * Bitmask of values changed since construction or the last Save.
	 */
	private int iDirtyFlags = 0;
	
	//	//	//	//	//	//	//	//	//	<	
	// CONSTRUCTORS
	//	//	//	//	//	//	//	//	//	<	
	
	PL_TUnitPreferences (
		BG_TUserInfo user)
	{
		setOpaque (false);
		setBorder (BG_TBorderFactory.createDefaultTabBorder ());
		
		iUser = user;
		// get the user's unit, resolution and precision
		Object ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "DIST_UNIT");
		// A missing value is logged and the field default is kept; a non-null value is cast to
		// String.
		if (ifacObj != null)
		{
			iUnit = (String) ifacObj;
		}
		else
		{
			System.out.println ("PL_TUnitPreferences: val in config server for DIST_UNIT is null");
		}
		
		ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "RESOLUTION_UNIT");
		if (ifacObj != null)
		{
			iResolution = (String) ifacObj;
		}
		else
		{
			System.out.println ("PL_TUnitPreferences: val in config server for RESOLUTION_UNIT is null");
		}
		
		ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "RULING_UNIT");
		if (ifacObj != null)
		{
			iRuling = (String) ifacObj;
		}
		else
		{
			System.out.println ("PL_TUnitPreferences: val in config server for RULING_UNIT is null");
		}
		
		ActionHandler handler = new ActionHandler ();
		
		BG_TComboBox<String> unitCombo = new BG_TComboBox<String> (PL_TPreferenceModel.UNITSET_DIMENSION);
		unitCombo.setRenderer (new PL_TPreferenceModel.UnitComboRenderer (unitCombo.getRenderer ()));
		// The listener and action command are attached before the selections at 419, so any action
		// event fired by setSelectedItem reaches the handler with a matching command.
		unitCombo.addActionListener (handler);
		unitCombo.setActionCommand ("UNITS");
		
		BG_TComboBox<String> resolutionCombo = new BG_TComboBox<String> (PL_TPreferenceModel.UNITSET_RESOLUTION);
		resolutionCombo.setRenderer (new PL_TPreferenceModel.UnitComboRenderer (resolutionCombo.getRenderer ()));
		resolutionCombo.addActionListener (handler);
		resolutionCombo.setActionCommand ("RESOLUTION");
		
		BG_TComboBox<String> rulingCombo = new BG_TComboBox<String> (PL_TPreferenceModel.UNITSET_RULING);
		rulingCombo.setRenderer (new PL_TPreferenceModel.UnitComboRenderer (rulingCombo.getRenderer ()));
		rulingCombo.addActionListener (handler);
		rulingCombo.setActionCommand ("RULING");
		
		unitCombo.setSelectedItem (iUnit);
		resolutionCombo.setSelectedItem (iResolution);
		rulingCombo.setSelectedItem (iRuling);
		
		// The change listener is added before setValue at 434, but iPrecision is loaded first.
		// Setting the loaded value therefore does not differ from iPrecision and leaves the flag
		// clear; for example, stored 2 gives iPrecision 2, then setValue(2).
		BG_TNumericTextField spinner = new BG_TNumericTextField (4);
		spinner.addChangeListener (new PrecisionChangeHandler ());
		ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "DIST_PREC");
		if (ifacObj != null)
		{
			// The stored precision is cast to Integer; if it is missing, the default of 3 remains.
			iPrecision = ((Integer) ifacObj).intValue ();
		}
		else
		{
			System.out.println ("PL_TUnitPreferences: val in config server for DIST_PREC is null");
		}
		spinner.setValue (Integer.valueOf (iPrecision));
		
		BG_TParameterGroup group = new BG_TParameterGroup (false);
		add (new BG_TParameterContainer (group, new BG_TParameterPane (unitCombo), new JLabel (
			Loc.translate ("p.dimension"))));
		add (new BG_TParameterContainer (group, new BG_TParameterPane (resolutionCombo), new JLabel (
			Loc.translate ("p.resolution"))));
		add (new BG_TParameterContainer (group, new BG_TParameterPane (rulingCombo), new JLabel (
			Loc.translate ("p.ruling"))));
		add (BG_TParameterSeparator.createGradientSeparator ());
		add (new BG_TParameterContainer (group, new BG_TParameterPane (spinner), new JLabel (
			Loc.translate ("p.prec"))));
		
	}
	
	//	//	//	//	//	//	//	//	//	<	
	// OVERRIDDEN METHODS
	//	//	//	//	//	//	//	//	//	<	
	
	//--------------------------------------------------------------------------
	public Dimension getPreferredSize ()
	{
		Dimension prefSize = super.getPreferredSize ();
		// Enforces a minimum height of 200; for example, a computed height of 150 becomes 200,
		// while 260 stays 260.
		prefSize.height = Math.max (prefSize.height, 200);
		return prefSize;
	}
	
	//	//	//	//	//	//	//	//	//	<	
	// PACKAGE METHODS
	//	//	//	//	//	//	//	//	//	<	
	
	/**
	 * Save the modified values
	 */
	void Save ()
		throws Exception
	{
		// Saves the cached field values set by the handlers, not values read back from the
		// widgets.
		if (isDirty (UNIT))
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "DIST_UNIT", iUnit);
		if (isDirty (RESOLUTION))
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "RESOLUTION_UNIT", iResolution);
		if (isDirty (RULING))
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "RULING_UNIT", iRuling);
		if (isDirty (PRECISION))
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "DIST_PREC", Integer.valueOf (iPrecision));
		// Reached only if every write succeeds; if one throws, the flags remain set for a later
		// Save.
		clearDirtyFlags ();
	}
	
	//	//	//	//	//	//	//	//	//	<	
	// PRIVATE METHODS
	//	//	//	//	//	//	//	//	//	<	
	
	//--------------------------------------------------------------------------
	private boolean isDirty (
		int flag)
	{
		return ((iDirtyFlags & flag) != 0);
	}
	
	//--------------------------------------------------------------------------
	private void clearDirtyFlags ()
	{
		iDirtyFlags = 0;
	}
	
	//	//	//	//	//	//	//	//	//	<	
	// PRIVATE CLASSES
	//	//	//	//	//	//	//	//	//	<	
	
	private class ActionHandler
		implements
			ActionListener
	{
		ActionHandler ()
		{}
		
		public void actionPerformed (
			ActionEvent e)
		{
			String command = e.getActionCommand ();
			// The source is cast to JComboBox to read the new selection; commands other than these
			// three are ignored.
			if (command.equals ("UNITS"))
			{
				JComboBox cb = (JComboBox) e.getSource ();
				iUnit = (String) cb.getSelectedItem ();
				iDirtyFlags |= UNIT;
			}
			else if (command.equals ("RESOLUTION"))
			{
				JComboBox cb = (JComboBox) e.getSource ();
				iResolution = (String) cb.getSelectedItem ();
				iDirtyFlags |= RESOLUTION;
			}
			else if (command.equals ("RULING"))
			{
				JComboBox cb = (JComboBox) e.getSource ();
				iRuling = (String) cb.getSelectedItem ();
				iDirtyFlags |= RULING;
			}
			
		}
	}
	
	//--------------------------------------------------------------------------
	private class PrecisionChangeHandler
		implements
			ChangeListener
	{
		public void stateChanged (
			ChangeEvent e)
		{
			Object val = ((BG_TNumericTextField) e.getSource ()).getValue ();
			// Reads the field value as a Number and truncates it to int before comparing.
			int intVal = ((Number) val).intValue ();
			// A flag is set only on a real change, so events that repeat the current precision do
			// not mark the page dirty.
			if (intVal != iPrecision)
			{
				iPrecision = intVal;
				iDirtyFlags |= PRECISION;
			}
		}
	}
}
