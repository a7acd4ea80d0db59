/*
 * Shows a non-modal window with two combo boxes that set the default units for dimension and
 * volume fields. Each combo lists the unit names from the field class's unit map and starts on the
 * name whose value equals the current default. A change writes straight to DimensionField or
 * VolumeField, with no OK step. The constructor builds, packs, fixes the size and centres the
 * window.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PreferencesDialog extends JFrame {
	
	public PreferencesDialog() {
		super(Localization.translate("flexcad.preferences.Preferences"));
		setResizable(false);
		
		buildContent();
		pack();
		// The window is resized to its preferred size and locked.
		setSize(getPreferredSize());
		setResizable(false);

		Dimension screenSize = this.getToolkit().getScreenSize();
		Rectangle f = getBounds();
		// Centres the window. For example, a 1920x1080 screen and a 300x120 window give location
		// (810, 480).
		setLocation((screenSize.width - f.width) / 2, (screenSize.height - f.height) / 2);
	}

	JComboBox iDimensionUnits;
	JComboBox iVolumeUnits;

	void buildContent() {
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder(Localization.translate("flexcad.preferences.Units")));
		p.setLayout(new GridBagLayout());

		GridBagConstraints c1 = new GridBagConstraints();
		c1.anchor = GridBagConstraints.EAST;
		c1.gridx = 0;

		GridBagConstraints c2 = new GridBagConstraints();
		c2.anchor = GridBagConstraints.EAST;
		c2.gridx = 1;
		c2.fill = GridBagConstraints.HORIZONTAL;

		JLabel l = new JLabel(Localization.translate("flexcad.preferences.Dimensions:"));
		p.add(l, c1);
		
		// Preselects by comparing each unit's value exactly with the current default. If none
		// match, the first name stays selected; if several match, the last one is selected.
		Set dimensionUnits = DimensionField.getAllUnits().keySet();
		iDimensionUnits = new JComboBox(dimensionUnits.toArray());
		
		double dimensionDefaultUnit=DimensionField.getDefaultUnit();
		for (Object key : dimensionUnits) {
		    if( DimensionField.getAllUnits().get(key) == dimensionDefaultUnit){
		    	iDimensionUnits.setSelectedItem(key);
		    }
		}

		p.add(iDimensionUnits, c2);

		l = new JLabel(Localization.translate("flexcad.preferences.Volumes:"));
		p.add(l, c1);
		Set volumeUnits = VolumeField.getAllUnits().keySet();
		iVolumeUnits = new JComboBox(volumeUnits.toArray());

		double volumeDefaultUnit=VolumeField.getDefaultUnit();
		for (Object key : volumeUnits) {
		    if( VolumeField.getAllUnits().get(key) == volumeDefaultUnit){
		    	iVolumeUnits.setSelectedItem(key);
		    }
		}
		
		p.add(iVolumeUnits, c2);

		// Listeners are added after preselection, so the setSelectedItem calls above don't write
		// the default back. The cast assumes the unit map's keys are Strings.
		iDimensionUnits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String newSelectedItem = (String) iDimensionUnits.getSelectedItem();
				DimensionField.setDefaultUnit(DimensionField.getAllUnits().get(newSelectedItem));
				
			}
		});

		iVolumeUnits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				String newSelectedItem = (String) iVolumeUnits.getSelectedItem();
				VolumeField.setDefaultUnit(VolumeField.getAllUnits().get(newSelectedItem));
			}
		});

		getContentPane().add(p);
	}
}
