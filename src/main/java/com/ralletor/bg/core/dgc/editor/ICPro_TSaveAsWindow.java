/*
 * Lays out the save dialog for DGC strategies as a file-name panel above a button panel, both
 * stretched across a padded GridBag grid. It also gives the base class the strategy file extension
 * and the parent window's list of existing strategy names.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ICPro_TSaveAsWindow extends ICPro_TAbstractSaveAsWindow{
	public ICPro_TSaveAsWindow (ICPro_TApplWindow parent){
		super(parent, "Save DGC Strategy", true);
		layoutOnPanel();
		setSize(450,120);
	}

	/**
	 * Both rows end their grid row (REMAINDER) and fill horizontally with weight 1, so they stack
	 * and widen with the dialog; only the first row gets a 5-pixel gap below it.
	 */
	protected void layoutOnPanel(){
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridwidth = GridBagConstraints.REMAINDER;
		c1.fill = GridBagConstraints.BOTH;
		c1.anchor = GridBagConstraints.NORTHWEST;
		c1.insets = new Insets(0,0,5,0);
		c1.weightx = 1.0;

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.fill = GridBagConstraints.BOTH;
		c2.anchor = GridBagConstraints.WEST;
		c2.weightx = 1.0;

		JPanel contents = new JPanel(new GridBagLayout());
		contents.setBorder(new EmptyBorder(8,8,8,8));
		makeFileNamePanel().setBackground(Color.blue);
		contents.add(makeFileNamePanel(), c1);
		contents.add(makeButtonsPanel(), c2);
		
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(contents,c2);
	}

	protected String getExtension(){ return ICPro_TApplWindow.sICProExtension; };
	/**
	 * The names come from the parent application window, so they match the strategies it knows at
	 * the time of the call.
	 */
	protected Vector<String> getListOfExistingFileNames(){ return iApplParent.GetListOfICPro(); };
}
