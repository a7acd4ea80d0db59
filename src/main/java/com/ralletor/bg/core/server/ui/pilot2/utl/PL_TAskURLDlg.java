/*
 * Modal dialog that asks the user for one URL through a selector and returns it only if the user
 * confirmed. Each constructor builds the content, and the selector's change listener keeps iResult
 * in step with the chosen folder and name. yes() sets iOked, and GetURL then returns iResult;
 * otherwise it returns null. dispose releases the content pane before the superclass disposes the
 * window.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for displaying an URL selection component to the user.
 */
public class PL_TAskURLDlg extends BG_TOptionDialog
{

	// Constructors
	public PL_TAskURLDlg(Window owner, String label)
	{
		super(owner);
		setModal(true);
		build(label);
	}

	public PL_TAskURLDlg(Dialog owner, String label)
	{
		super(owner);
		setModal(true);
		build(label);
	}

	// Event notifications
	@Override
	public void yes()
	{
		iOked = true;
		super.yes();
	}

	// Accessors
	public BG_TURL GetURL()
	{
		// Returns null after cancel or window close even if a URL was chosen, and also when the
		// last selection lacked a folder or a name.
		return iOked ? iResult : null;
	}

	public BG_TBG_TURL GetURLField()
	{
		return iURLSelector;
	}

	// Implementations
	@Override
	public void dispose()
	{
		BG_TFree.BGFree(this.getContentPane());
		super.dispose();
	}

	private void build(String label)
	{
		setContent(createContent(label));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		// Packing first makes the laid-out size the minimum, so the dialog cannot shrink below its
		// content.
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private JPanel createContent(String label)
	{
		// Create URL selector
		iURLSelector = new BG_TBG_TURL(false, false, false, false);
		iURLSelector.GetGenChooser().setMultiSelectionEnabled(false);

		// Create Home panel
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints csts = new GridBagConstraints();
		// Both cells are anchored east with a 5-pixel right inset, which sets the label off from
		// the selector.
		csts.anchor = GridBagConstraints.EAST;
		csts.insets.right = 5;

		// Add label
		csts.gridy = 0;
		csts.gridx = 0;
		panel.add(new JLabel(label), csts);

		// Add URL selector
		csts.weightx = 1.0;
		csts.fill = GridBagConstraints.HORIZONTAL;
		csts.gridx = 1;
		csts.insets.right = 0;
		panel.add(iURLSelector, csts);

		// Add glue
		csts.weighty = 1.0;
		// The glue sits in the next row with weighty 1.0 and takes all extra height, which keeps
		// the label and selector at the top.
		csts.gridy++;
		panel.add(Box.createGlue(), csts);

		// Listen to value changes
		iURLSelector.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener()
		{
			public void OutputSpecChanged(BG_TURL folder, String name)
			{
				if (folder == null || name == null)
				{
					iResult = null;
				}
				else
				{
					// The result is rebuilt as the named child of the chosen folder on every
					// change.
					iResult = folder.Child(name);
				}
			}
		});

		return panel;
	}

	// Members
	private boolean iOked = false;
	private BG_TURL iResult;
	private BG_TBG_TURL iURLSelector;
}
