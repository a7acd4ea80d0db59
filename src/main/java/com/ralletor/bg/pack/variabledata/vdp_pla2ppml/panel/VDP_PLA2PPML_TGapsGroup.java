/*
 * Shows three check boxes for gaps at the start, between blocks and at the end, plus a gap size
 * editor, and keeps them in step with the options model. Toggling a box writes 1 or 0 to its gap
 * option and then calls update. update reads the three options back, sets the boxes, and enables
 * the size editor only while the panel is enabled and at least one gap is on. setBlockType
 * disables the between box for Job blocks, and while it is disabled the stored between value is
 * left untouched.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VDP_PLA2PPML_TGapsGroup extends JPanel implements ItemListener, VDP_PLA2PPML_IOptionNames {
	protected VDP_PLA2PPML_IOptionsEx iModel;

	protected JLabel iLabel;
	protected JCheckBox iStartGap;
	protected JCheckBox iBlockGap;
	protected JCheckBox iEndGap;

	protected JLabel iGapSizeLbl;
	protected VDP_PLA2PPML_TGapSizeEdit iGapSize;

	public VDP_PLA2PPML_TGapsGroup(VDP_PLA2PPML_IOptionsEx Model) {
		iModel = Model;

		BuildControls();
		LayoutControls();
	}

	protected void BuildControls()
	{
		iLabel = new JLabel(Loc.translate("vdp_pla2ppml.CreateGaps"));

		iStartGap = new JCheckBox(Loc.translate("vdp_pla2ppml.StartGap"));
		iStartGap.addItemListener(this);
		iBlockGap = new JCheckBox(Loc.translate("vdp_pla2ppml.BlockGap"));
		iBlockGap.addItemListener(this);
		iEndGap   = new JCheckBox(Loc.translate("vdp_pla2ppml.EndGap"));
		iEndGap.addItemListener(this);

		iGapSizeLbl = new JLabel(Loc.translate("vdp_pla2ppml.GapSize"));
		// The size editor gets the model and the option names for the size and its units, and
		// refreshes itself when update calls it.
		iGapSize = new VDP_PLA2PPML_TGapSizeEdit(iModel,
											     "VDP_GAP_SIZE",
												 "VDP_GAP_UNITS");
		iGapSize.setSizeDefault(0.0);
	}

	protected void LayoutControls()
	{
		removeAll();

		setLayout(new GridBagLayout());

		GridBagConstraints LC = new GridBagConstraints();

		LC.gridy = 0;  LC.gridx = 0;
		LC.anchor = GridBagConstraints.NORTHWEST;
		LC.fill = GridBagConstraints.HORIZONTAL;
		LC.weightx = 1.0f; LC.weighty = 1.0f;
		LC.insets = new Insets(0,0,4,0);
		add(iLabel,LC);

		LC.gridy++;
		LC.insets = new Insets(0,0,0,0);
		add(iStartGap,LC);
		LC.gridy++;
		add(iBlockGap,LC);
		LC.gridy++;
		add(iEndGap,LC);
		LC.gridy++;

		LC.insets = new Insets(4,0,4,0);
		add(iGapSizeLbl,LC);
		LC.gridy++;
		LC.insets = new Insets(0,0,0,0);
		LC.fill = GridBagConstraints.NONE;
		add(iGapSize,LC);
	}

	public void update()
	{
		// Options are read only for a grid index of zero or more; the 0 defaults make a missing
		// option read as off.
		if (iModel.getGridIdx() >= 0)
		{
			BG_TUInt32 AtStart = (BG_TUInt32) iModel.getOptionDefault("VDP_GAP_AT_START", new BG_TUInt32(0L));
			BG_TUInt32 Between = (BG_TUInt32) iModel.getOptionDefault("VDP_GAP_BETWEEN", new BG_TUInt32(0L));
			BG_TUInt32 AtEnd   = (BG_TUInt32) iModel.getOptionDefault("VDP_GAP_AT_END", new BG_TUInt32(0L));

			boolean StartOn = AtStart.intValue() != 0;
			// The between gap counts as on only while its box is enabled, so for a Job block it
			// shows unchecked and does not enable the size editor, even if the stored option is 1.
			boolean BlockOn = iBlockGap.isEnabled() && Between.intValue() != 0;
			boolean EndOn   = AtEnd.intValue() != 0;

			// setSelected fires itemStateChanged only when the state really changes; that handler
			// writes the same value back and calls update again, which then changes nothing, so
			// the recursion ends after one round.
			iStartGap.setSelected(StartOn);
			iBlockGap.setSelected(BlockOn);
			iEndGap.setSelected(EndOn);

			boolean OneGapOn = (StartOn || BlockOn || EndOn);
			iGapSize.setEnabled( (isEnabled()) && OneGapOn );
			iGapSize.update();

		}
		else // No grids present.
		{
			iStartGap.setSelected(false);
			iBlockGap.setSelected(false);
			iEndGap.setSelected(false);
			iGapSize.update();
		}
	}

	public void setBlockType(String BlockType)
	{
		// The result depends on isEnabled at the time of the call; for Job, update then unchecks
		// the box, and the handler skips writing the option because the box is disabled.
		iBlockGap.setEnabled(isEnabled() && !BlockType.equals("Job")); // For Job block you cannot have 'between' gaps.
		update();
	}

	public void setEnabled(boolean Enable)
	{
		// Enabling also turns on the between box even for a Job block; a later setBlockType
		// recomputes it from the new isEnabled value.
		iStartGap.setEnabled(Enable);
		iBlockGap.setEnabled(Enable);
		iEndGap.setEnabled(Enable);
		iGapSize.setEnabled(Enable);

		super.setEnabled(Enable);
	}

	public void itemStateChanged(ItemEvent event) {

		ItemSelectable Source = event.getItemSelectable();
		boolean ItemOn = (event.getStateChange() == ItemEvent.SELECTED);

		if (Source == iStartGap)
			iModel.setOption("VDP_GAP_AT_START",new BG_TUInt32(ItemOn ? 1L : 0L));
		else
		if (Source == iBlockGap)
		{
			if (iBlockGap.isEnabled()) // else it could be selected due to the Block-Type Change!
				iModel.setOption("VDP_GAP_BETWEEN",new BG_TUInt32(ItemOn ? 1L : 0L));
		}
		else
		if (Source == iEndGap)
			iModel.setOption("VDP_GAP_AT_END",new BG_TUInt32(ItemOn ? 1L : 0L));

		// Refreshing keeps the size editor in step, e.g. unchecking the last checked box stores 0,
		// update finds no gap on and disables the editor.
		update();

	}
}
