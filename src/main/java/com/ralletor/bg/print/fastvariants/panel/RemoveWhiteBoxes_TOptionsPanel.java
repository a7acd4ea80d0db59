/*
 * Builds the options panel for the remove white boxes step: a "remove strokes" check, a stroke
 * width field using dimension units, and an image along the bottom. The argument constructor lays
 * out the main tab inside a grid panel at CENTER and the image at SOUTH. The no-argument
 * constructor then adds a model listener that reacts only to the check's option. update()
 * refreshes both widgets from the model and enables the width field only while the check is
 * selected.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
* The RemoveWhiteBoxes customization module
 */

public class RemoveWhiteBoxes_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	static
	{
		Loc.addDatabase("removewhiteboxes"); //$NON-NLS-1$
	}

	protected int iGeneralKeeppart;
	protected String [] iGeneralInk;

	protected BG_TGridPanel iGroup;

	/** the group panel: compare */
	protected JPanel iCompareGroup;  
	/** the group panel: save */
	protected JPanel iSaveGroup; 
	
	/** the check: remove strokes */
	protected TGC_TCheckBox iRemoveStrokesCheck;
	/** the width of the strokes */
	protected TGC_NumericUnitEditField iStrokeWidthField;
	
	/**
	 * The options table passed in is not read, because the widgets refresh from the model. The
	 * check refreshes first so that updateDependencies sees its current value.
	 */
	protected void updateAllParameters(Hashtable h) 
	{
		iRemoveStrokesCheck.update();
		iStrokeWidthField.update();
		updateDependencies();
	}

	private void updateDependencies()
	{
		iStrokeWidthField.setEnabled(iRemoveStrokesCheck.isSelected());
	}

	protected JPanel makeMainTab()
	{
		JPanel panel;
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
				
        GridBagConstraints constraints;
		
    	iRemoveStrokesCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.RemoveWhiteBoxes.KeepStrokes"), "removestrokes", false, true); //$NON-NLS-1$ //$NON-NLS-2$
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets( 4, 4, 4, 4 );
		constraints.gridx = 0; constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(iRemoveStrokesCheck, constraints);

		iStrokeWidthField = new TGC_NumericUnitEditField(getModel(), "strokewidth", Loc.translate("FastVariants.RemoveWhiteBoxes.KeepStrokes.Width"), TGC_NumericUnitEditField.UNITSET_DIMENSION); //$NON-NLS-1$ //$NON-NLS-2$
		// Accepted widths range from 0.0 to 10,000,000.0.
		iStrokeWidthField.setMin(0.0); iStrokeWidthField.setMax(10000000.0);
		// constraints for the numeric edit fields
		constraints = new GridBagConstraints();
		// The left inset of 26 indents the width field under the check it depends on.
		constraints.insets = new java.awt.Insets(4, 26, 4, 4);
		constraints.gridx = 0; constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(iStrokeWidthField, constraints);		

		// The filler in column 1 has weightx 1.0 and takes all extra width, so the check and field
		// stay at the left edge.
		JPanel filler = new JPanel();
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets( 4, 4, 4, 4 );
		constraints.gridx = 1; constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(filler, constraints);

		return( panel );
	}


	protected JPanel makePrizeTab()
	{
		BG_TGridPanel prizePanel = new BG_TGridPanel(1);
		prizePanel.setBorder(new EmptyBorder(5, 5, 0, 5));
		prizePanel.setLayout(new BorderLayout());

		JLabel label = new JLabel(new BG_TImageIcon("fvc_gatf"), JLabel.RIGHT);
		prizePanel.add(label, BorderLayout.WEST );

		return prizePanel;
	}


	/** make a new remove white boxes panel options panel */
	public RemoveWhiteBoxes_TOptionsPanel() throws Exception
	{
		// The listener can only be added after this() returns, and only this constructor adds it.
		// A panel built directly from a model gets no listener for the check's option.
		this(new RemoveWhiteBoxes_TOptionsModel());
	    RemoveWhiteBoxes_TOptionsModel model = (RemoveWhiteBoxes_TOptionsModel) getModel();
	    model.addPropertyChangeListener(
		new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Filters on the check's option name, so changes to "strokewidth" or other options
				// do not touch the enabled state.
				if (iRemoveStrokesCheck.getOptionName().equals(evt.getPropertyName()))
				{
					updateDependencies();
				}
			    
			}
		}
	    );
	}

	/** make a new remove white boxes panel options panel */
	public RemoveWhiteBoxes_TOptionsPanel(RemoveWhiteBoxes_TOptionsModel pModel) throws Exception
	{
		super(pModel);
		setLayout(new BorderLayout(5,5));
		iGroup = new BG_TGridPanel(1);
		iGroup.setAnchor(0, 17);
		iGroup.setFill(0, 0);
		iGroup.setInsets(new Insets(4, 4, 4, 4));
		iGroup.setBorder(new EmptyBorder(5, 5, 5, 5));
		iGroup.setLayout(new BorderLayout( 2, 2));
		iGroup.add(makeMainTab(), BorderLayout.NORTH);

		add(iGroup, BorderLayout.CENTER);

		add(makePrizeTab(), BorderLayout.SOUTH);
	}

	public void update()
	{
		try
		{
			// Any exception from the refresh is printed and then swallowed. The widgets keep
			// whatever state they had reached.
			updateAllParameters(getModel().getOptions());
		}
		catch (Exception e)	
		{
			System.out.println("RemoveWhiteBoxes_TOptionsPanel: an error occurred (update) "+e); //$NON-NLS-1$
			e.printStackTrace();
		}
	}
	
	public void launch() {
		iRemoveStrokesCheck.launch();
	}
}
