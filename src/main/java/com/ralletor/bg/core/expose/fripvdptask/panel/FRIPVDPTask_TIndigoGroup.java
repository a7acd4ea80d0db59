/*
 * Swing panel that edits the Indigo print options held in a shared options model: job comment,
 * print priority, hold flag, and a nested retain-time editor bound to "Indigo_Retain". The
 * constructor builds the controls and then arranges them. update() copies model values into the
 * controls, and the panel, registered as listener on its own controls, writes each user edit back
 * under the same option key. The comment is committed only on Enter or focus loss, cut to 128
 * characters.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TNumericEdit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Groups the options relevant for Indigo digital printing:
 * job comment, print priority, hold and retain time.
 */
public class FRIPVDPTask_TIndigoGroup extends JPanel implements ItemListener, ChangeListener, ActionListener, FocusListener
{
	private static final long                   serialVersionUID   = 1L;
	
	/**
	 * Fallback priority shown when the model has no "Indigo_PrintPriority"; it lies inside the
	 * 0..100 range set on the priority edit.
	 */
	protected static final BG_TUInt32			sPriorityDefault   = new BG_TUInt32 (50L);
	/**
	 * Fallback hold value; being nonzero, it makes update() show the Hold box checked when the
	 * option is absent.
	 */
	protected static final BG_TUInt32			sHoldDefault       = new BG_TUInt32 (1L);
	protected static final String				sCommentDefault    = "";
	
	/**
	 * Same model instance is handed to the retain-time editor, so both panels read and write one
	 * option set.
	 */
	protected FRIPVDPTask_TExpOptionsModel		iModel;
	                                            
	protected JLabel                            iPriorityLbl;
	protected BG_TNumericEdit                   iPriorityEdit;
	protected JCheckBox                         iHold;
	protected FRIPVDPTask_TRetainTimeEdit       iRetainEdit;
	
	protected JLabel                            iCommentLbl;
	protected JTextField                        iCommentEdit;

	// ------------------------------------------------------------------------

	/**
	 * \brief Default constructor.
	 * 
	 * @param aModel Options model edited by this group.
	 */
	public FRIPVDPTask_TIndigoGroup(FRIPVDPTask_TExpOptionsModel aModel)
	{
		iModel = aModel;
		
		// Order matters: LayoutControls adds the fields created by BuildControls, so calling it
		// first would add null components.
		BuildControls ();
		LayoutControls ();
	}

	// ------------------------------------------------------------------------

	protected void BuildControls ()
	{
		iPriorityLbl = new JLabel (Loc.translate("fripvdptask.indigo.caption.PrintPriority"));
		// Three-column integer field limited to 0..100; its change events drive stateChanged,
		// which stores the priority.
		iPriorityEdit = new BG_TNumericEdit(3);
		iPriorityEdit.setFloat (false);
		iPriorityEdit.setMin (0);
		iPriorityEdit.setMax (100);
		iPriorityEdit.addChangeListener(this);
		
		iHold = new JCheckBox(Loc.translate("fripvdptask.indigo.caption.Hold"));
		iHold.addItemListener(this);
		
		// The nested editor reads and writes "Indigo_Retain" itself; this panel only forwards
		// update() and setEnabled() to it.
		iRetainEdit = new FRIPVDPTask_TRetainTimeEdit(iModel, "Indigo_Retain");

		iCommentLbl = new JLabel (Loc.translate("fripvdptask.indigo.caption.Comment"));
		iCommentEdit = new JTextField (20);
		// Both listeners are registered so the comment is stored on Enter (actionPerformed) and
		// when the field loses focus (focusLost), not on every keystroke.
		iCommentEdit.addFocusListener(this);
		iCommentEdit.addActionListener(this);
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * \brief Setup controls in a grid bag layout.
	 */
	protected void LayoutControls ()
	{
		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets (2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// GridBagLayout falls back to minimum sizes when space is short; pinning the minimum to
		// the preferred size keeps the priority field from collapsing.
		iPriorityEdit.setMinimumSize (iPriorityEdit.getPreferredSize ());
		
		JPanel groupPanel = new JPanel (new GridBagLayout ());

		gbc.gridy = 0;
		gbc.gridx = 0;
		groupPanel.add (iCommentLbl, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		// Comment field spans columns 1 and 2, over the priority edit and the Hold box, and takes
		// all spare width through weightx 1.
		gbc.gridwidth = 2;
		groupPanel.add (iCommentEdit, gbc);
		
		gbc.weightx = 0;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		groupPanel.add (iPriorityLbl, gbc);
		gbc.gridx++;
		groupPanel.add (iPriorityEdit, gbc);

		gbc.gridx++;
		// Wider left inset sets the Hold box apart from the priority edit on the same row.
		gbc.insets = new Insets (2, 12, 2, 2);
		groupPanel.add (iHold, gbc);

		JPanel p = new JPanel ();
		p.setLayout (new BorderLayout ());
		// Titled border is wrapped around the panel's current border, so the retain-time editor
		// appears as a captioned subgroup.
		p.setBorder (BorderFactory.createCompoundBorder (
				BorderFactory.createTitledBorder(Loc.translate("fripvdptask.indigo.caption.Retain")),
				getBorder()));
		p.add (iRetainEdit);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 3;
		gbc.insets = new Insets (2, 2, 2, 2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		groupPanel.add (p, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets (0, 0, 0, 0);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// Empty filler with weighty 1 takes the leftover vertical space, keeping the real rows
		// packed at the top.
		groupPanel.add (new JPanel (), gbc);
		
		// Children are cleared before the group panel is added, so this panel ends up holding only
		// groupPanel.
		removeAll ();
		setLayout (new BorderLayout ());
		setBorder (BorderFactory.createCompoundBorder (
				BorderFactory.createTitledBorder(Loc.translate("fripvdptask.indigo.caption.Indigo")),
				getBorder()));
		add (groupPanel);
	}

	// ------------------------------------------------------------------------
	
	/**
	 * \brief Update all controls to reflect the options in the model.
	 */
	public void update ()
	{
		// The cast requires the model to hold a BG_TUInt32 under this key; any other stored type
		// throws ClassCastException.
		BG_TUInt32 val = (BG_TUInt32) iModel.getOption ("Indigo_PrintPriority", sPriorityDefault);
		iPriorityEdit.setValue (val);

		val = (BG_TUInt32) iModel.getOption ("Indigo_PutInHold", sHoldDefault);
		// Any nonzero stored value counts as hold, so 2 checks the box just as 1 does.
		boolean state = val.intValue () != 0;
		iHold.setSelected (state);

		String comment = (String) iModel.getOption ("Indigo_JobComment", sCommentDefault);
		iCommentEdit.setText (comment);

		iRetainEdit.update ();
	}

	// ------------------------------------------------------------------------

	@Override
	public void setEnabled (boolean enable)
	{
		// JPanel.setEnabled does not cascade to children, so each control is switched explicitly.
		iPriorityLbl.setEnabled (enable);
		iPriorityEdit.setEnabled (enable);
		iHold.setEnabled (enable);
		iRetainEdit.setEnabled (enable);
		iCommentLbl.setEnabled (enable);
		iCommentEdit.setEnabled (enable);
		super.setEnabled (enable);
	}

	// ------------------------------------------------------------------------

	@Override
	public void itemStateChanged(ItemEvent ev) 
	{
		ItemSelectable is = ev.getItemSelectable();
		boolean state = (ev.getStateChange() == ItemEvent.SELECTED);
		
		// Only the Hold box is registered with this listener; the checked state is stored as 1 and
		// the unchecked state as 0.
		if (is == iHold)
			iModel.setOption ("Indigo_PutInHold", new BG_TUInt32 (state ? 1L : 0L));
	}

	// ------------------------------------------------------------------------
	
	@Override
	public void stateChanged(ChangeEvent ev) 
	{
		if (ev.getSource () == iPriorityEdit)
		{
			// The edit's integer value is wrapped in BG_TUInt32, matching the type update() casts
			// to when reading the option back.
			int val = iPriorityEdit.getValue ().intValue ();
			iModel.setOption ("Indigo_PrintPriority", new BG_TUInt32 (val));
		}
	}

	// ------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		if (ev.getSource() == iCommentEdit) 
		{
			String val = iCommentEdit.getText ();
			// Text of 128 characters or more is cut to the first 128. For example, a 150-character
			// comment becomes 128 characters, and the field is rewritten so the user sees what was
			// stored.
			if (val.length() >= 128) {
				val = val.substring (0, 128);
				iCommentEdit.setText (val);
			}
			iModel.setOption ("Indigo_JobComment", val);
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public void focusLost(FocusEvent ev)
	{
		// Same truncate-and-store step as actionPerformed, so leaving the field commits the
		// comment just like pressing Enter.
		if (ev.getSource() == iCommentEdit) 
		{
			String val = iCommentEdit.getText ();
			if (val.length() >= 128) {
				val = val.substring (0, 128);
				iCommentEdit.setText (val);
			}
			iModel.setOption ("Indigo_JobComment", val);
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public void focusGained(FocusEvent ev)
	{
	}
}
