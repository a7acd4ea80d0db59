/*
 * A collapsible "Development" panel with six check boxes stacked vertically. One box toggles rigid
 * constraints on the current appearance's animator. The other five switch named debug flags on the
 * current document. Each user click writes straight into the current document and then calls
 * checkDocumentChanged. refresh does the reverse, copying the document's state into the boxes
 * while events are suppressed so the copy is not written back.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class DevelopmentPane extends ExpandablePanel
{
		/**
		 * Each box takes the panel's font and left alignment so the vertical BoxLayout lines them
		 * up along one edge.
		 */
		DevelopmentPane (boolean pInit, UtilityWindow pParent)
		{
		super ("Development", pInit, pParent);
		JPanel mainPanel = getContentPanel ();
		mainPanel.setLayout (new BoxLayout (mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		iRigidCheckBox = new JCheckBox ("Bounce off Rigids");
		iRigidCheckBox.setAlignmentX (Component.LEFT_ALIGNMENT);
		iRigidCheckBox.setFont(getFont());
		mainPanel.add(iRigidCheckBox);
		iRigidCheckBox.addItemListener(new ItemListener ()
		{
			public void itemStateChanged(ItemEvent e) 
			{
				// The guard is true only while refresh is setting boxes programmatically; without
				// it, each setSelected there would fire this listener and write the value straight
				// back into the document.
				if (iIgnoreEvents)
					return;
				CADDocument doc = DocumentWindow.getCurrentDocument ();
				// Unlike the other boxes, this one is not a debug flag: it goes through the
				// current appearance's animator, and refresh reads it back from the same place.
				doc.getCurrentAppearance ().getAnimator ().setRigidConstraintsEnabled(iRigidCheckBox.isSelected ());
				// Every listener ends with this call, so any toggle goes through the document's
				// own change handling.
				doc.checkDocumentChanged();
			}
			});
		iTrackBendForceCheckBox = new JCheckBox ("Track bend force (Pale Blue & Red)");
		iTrackBendForceCheckBox.setAlignmentX (Component.LEFT_ALIGNMENT);
		iTrackBendForceCheckBox.setFont(getFont());
		mainPanel.add(iTrackBendForceCheckBox);
		iTrackBendForceCheckBox.addItemListener(new ItemListener ()
		{
			public void itemStateChanged(ItemEvent e) 
			{
				if (iIgnoreEvents)
					return;
				CADDocument doc = DocumentWindow.getCurrentDocument ();
				// The flag name string must match the one read in refresh exactly, or the box and
				// the document drift apart.
				doc.setDebugFlag ("TRACK_BEND_FORCE", iTrackBendForceCheckBox.isSelected ());
				doc.checkDocumentChanged ();
			}
			});
		iTrackStretchForceCheckBox = new JCheckBox ("Track Stretch Force (Blue & Red)");
		iTrackStretchForceCheckBox.setAlignmentX (Component.LEFT_ALIGNMENT);
		iTrackStretchForceCheckBox.setFont(getFont());
		mainPanel.add(iTrackStretchForceCheckBox);
		iTrackStretchForceCheckBox.addItemListener(new ItemListener ()
		{
			public void itemStateChanged(ItemEvent e) 
			{
				if (iIgnoreEvents)
					return;
				CADDocument doc = DocumentWindow.getCurrentDocument ();
				doc.setDebugFlag ("TRACK_STRETCH_FORCE", iTrackStretchForceCheckBox.isSelected ());
				doc.checkDocumentChanged ();
			}
			});
		iTrackFluidForceCheckBox = new JCheckBox ("Track Fluid (blue)");
		iTrackFluidForceCheckBox.setAlignmentX (Component.LEFT_ALIGNMENT);
		iTrackFluidForceCheckBox.setFont(getFont());
		mainPanel.add(iTrackFluidForceCheckBox);
		iTrackFluidForceCheckBox.addItemListener(new ItemListener ()
		{
			public void itemStateChanged(ItemEvent e) 
			{
				if (iIgnoreEvents)
					return;
				CADDocument doc = DocumentWindow.getCurrentDocument ();
				doc.setDebugFlag ("TRACK_FLUID_FORCE", iTrackFluidForceCheckBox.isSelected ());
				doc.checkDocumentChanged ();
			}
			});
		iTrackTotalForceCheckBox = new JCheckBox ("Track Total Force (Yellow)");
		iTrackTotalForceCheckBox.setAlignmentX (Component.LEFT_ALIGNMENT);
		iTrackTotalForceCheckBox.setFont(getFont());
		mainPanel.add(iTrackTotalForceCheckBox);
		iTrackTotalForceCheckBox.addItemListener(new ItemListener ()
		{
			public void itemStateChanged(ItemEvent e) 
			{
				if (iIgnoreEvents)
					return;
				CADDocument doc = DocumentWindow.getCurrentDocument ();
				doc.setDebugFlag ("TRACK_TOTAL_FORCE", iTrackTotalForceCheckBox.isSelected ());
				doc.checkDocumentChanged ();
			}
			});
		iShowConstraintNormalCheckBox = new JCheckBox ("Show constraint normals (Orange)");
		iShowConstraintNormalCheckBox.setAlignmentX (Component.LEFT_ALIGNMENT);
		iShowConstraintNormalCheckBox.setFont(getFont());
		mainPanel.add(iShowConstraintNormalCheckBox);
		iShowConstraintNormalCheckBox.addItemListener(new ItemListener ()
		{
			public void itemStateChanged(ItemEvent e) 
			{
				if (iIgnoreEvents)
					return;
				CADDocument doc = DocumentWindow.getCurrentDocument ();
				doc.setDebugFlag ("SHOW_CONSTRAINT_NORMAL", iShowConstraintNormalCheckBox.isSelected ());
				doc.checkDocumentChanged ();
			}
			});
		}
		/**
		 * Pulls the state of the currently shown document into the boxes; with no current document
		 * it returns without touching them, leaving the previous selections visible.
		 */
		public void refresh ()
		{
		CADDocument doc = DocumentWindow.getCurrentDocument ();
		if (doc == null)
			return;
		// Raised before any setSelected and lowered only after the last one, so the item events
		// those calls may fire are ignored by the listeners.
		iIgnoreEvents = true;
		iRigidCheckBox.setSelected(doc.getCurrentAppearance ().getAnimator ().areRigidConstraintsEnabled());
		iTrackBendForceCheckBox.setSelected (doc.getDebugFlag("TRACK_BEND_FORCE"));
		iTrackStretchForceCheckBox.setSelected (doc.getDebugFlag("TRACK_STRETCH_FORCE"));
		iTrackFluidForceCheckBox.setSelected (doc.getDebugFlag ("TRACK_FLUID_FORCE"));
		iTrackTotalForceCheckBox.setSelected (doc.getDebugFlag ("TRACK_TOTAL_FORCE"));
		iShowConstraintNormalCheckBox.setSelected (doc.getDebugFlag("SHOW_CONSTRAINT_NORMAL"));
		iIgnoreEvents = false;
		}

		JCheckBox iRigidCheckBox;
		JCheckBox iTrackBendForceCheckBox;
		JCheckBox iTrackFluidForceCheckBox;
		JCheckBox iTrackStretchForceCheckBox;
		JCheckBox iTrackTotalForceCheckBox;
		JCheckBox iShowConstraintNormalCheckBox;
		/**
		 * Shared between refresh and all six listeners; it stays false except during refresh.
		 */
		boolean iIgnoreEvents = false;
}
