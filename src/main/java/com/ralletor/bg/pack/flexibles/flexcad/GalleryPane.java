/*
 * Lays out one GalleryImage per design type from Design in a three-column grid and tracks which
 * type is selected. Only licensed types are enabled and added to the radio group. The first
 * licensed type starts selected, and if no type is licensed iSelected stays -1. When a button
 * becomes selected, select records its index and calls the pane's own item listeners. A double
 * click on any button triggers the default button. The Scrollable methods return fixed sizes and
 * make the pane follow the viewport width, so scrolling is vertical only.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Scrollable;

// ---------------------------------------------------------------------------------------------
//
// GalleryPane
//
// A grid to hold gallery images which are mutually exclusive
//
// ---------------------------------------------------------------------------------------------
 class GalleryPane extends JPanel implements Scrollable, ItemSelectable
	{
	public GalleryPane(Color iBackgroundColour)
		{
		setLayout(new GridBagLayout());
		GridBagConstraints iConstraints= new GridBagConstraints();
		
		// Add the preview images
		iButtons= new GalleryImage[Design.getNrOfTypes()];
		iSelected= -1;
		iRadioGroup= new ButtonGroup();
		for (int i= 0; i < Design.getNrOfTypes(); i++)
			{
			// Three images per row
			iConstraints.gridx= i%3;
			// For example, type 4 goes to column 1, row 1.
			iConstraints.gridy= i/3;
			iConstraints.weightx= 1.0;
			iConstraints.weighty= 1.0;
			iButtons[i]= new GalleryImage
				(
				new ImageIcon(Design.getTypeImagePath(i)),
				Design.getTypeDescription(i),
				i
				);

			iButtons[i].setShowDisabledWithSign(true);
			boolean iLicensed= Design.isTypeLicensed(i);
			// An unlicensed type stays visible but disabled, and is drawn with the forbidden sign.
			iButtons[i].setEnabled(iLicensed);

			if (iLicensed)
				iRadioGroup.add(iButtons[i]);
			if (iLicensed && iSelected == -1)
				{
				// First licensed choice
				iSelected= i;
				iButtons[i].setSelected(true);
				}
				
			add(iButtons[i], iConstraints);
			
			iButtons[i].addItemListener(new ItemListener()
				{
				public void itemStateChanged(ItemEvent e)
					{
					// Deselecting the previous button is ignored, so each change of choice reaches
					// select only once, from the newly selected button.
					if (e.getStateChange() != ItemEvent.DESELECTED)
						{
						GalleryImage iSelectedImage= (GalleryImage)e.getItem();
						select(iSelectedImage.getUserData(), true);
						}
					}
				});

			iButtons[i].setMultiClickThreshhold(200);

			iButtons[i].addMouseListener
				(
				new MouseAdapter()
					{
					public void mouseClicked(MouseEvent e)
						{
						// A double click activates the default button
						if ((e.getClickCount() == 2) && (iDefaultButton != null))
							iDefaultButton.doClick();
						}
					}
					);
			}
			
		setBackground(iBackgroundColour);
		}
	
	int getSelection()
		{
		return iSelected;
		}
		
	/**
	 * With iNotify false, the selection changes without telling any listener. The index must be
	 * inside iButtons.
	 */
	void select(int iIndexOfType, boolean iNotify)
		{
		iButtons[iIndexOfType].setSelected(true);
		iSelected= iIndexOfType;

		// Listeners are called with a null event, so they must read the choice through
		// getSelection and not from the event.
		ItemEvent e= null; // Listeners receive no event
		
		if (iNotify)
			{
			for (ItemListener listener : iItemListeners)
				{
				listener.itemStateChanged(e);
				}
			}
		}

	public void setDefaultButton(JButton iDefaultButton)
		{
		this.iDefaultButton= iDefaultButton;
		}
	
	public void addItemListener(ItemListener listener)
		{
		iItemListeners.add(listener);
		}
		
	public void removeItemListener(ItemListener listener)
		{
		iItemListeners.remove(listener);
		}

	public Object[] getSelectedObjects()
		{
		// Holds the selected index as an Integer, which is -1 when nothing is selected.
		Object[] iReturn= new Object[1];
		iReturn[0]= Integer.valueOf(iSelected);
		return iReturn;
		}
		

	public Dimension getPreferredScrollableViewportSize()
		{
		return new Dimension(600, 400);
		}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
		return 50;
		}

	public boolean getScrollableTracksViewportHeight()
		{
		return false;
		}

	public boolean getScrollableTracksViewportWidth()
		{
		// Only allow vertical scrolling
		return true;
		}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
		return 50;
		}

	int iSelected;
	GalleryImage[] iButtons;
	JButton iDefaultButton= null;
	ButtonGroup iRadioGroup;
	ArrayList<ItemListener> iItemListeners= new ArrayList<ItemListener>(3);
	}
