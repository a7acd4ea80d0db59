/*
 * Options panel for a wait task holding one PL_TReminder control laid out beside its label.
 * update() loads the "towait" option into the control and launch() stores the control's value
 * back, each printing any failure instead of passing it on. The static block loads the
 * "workflowtasks" localization and ignores any error from that.
 */
package com.ralletor.bg.core.server.workflowtasks.waittask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class W_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	private		PL_TReminder iUntil;

	static
		{
		try{ Loc.addDatabase("workflowtasks"); }catch(Throwable e){};
		}

	public
	W_TOptionsPanel()
		{
		super(new W_TOptionsModel());
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, BuildPanel());
		}

	private JPanel
	BuildPanel()
		{
		JPanel	zPanel = new JPanel();
		GridBagLayout		zGB = new GridBagLayout();
		GridBagConstraints	zGC = new GridBagConstraints();

		zPanel.setLayout(zGB);

		JLabel			zUntilLabel;

		zUntilLabel = new JLabel(Loc.translate("wait.time"));		
		iUntil = new PL_TReminder(null, 1);

		zGC.gridy	= 0;
		zGC.anchor	= GridBagConstraints.WEST;
		zGC.gridx	= 0;
		zGC.insets.top = 3;
		zPanel.add(zUntilLabel,zGC);

		zGC.anchor	= GridBagConstraints.NORTHWEST;
		zGC.gridy	= 1;
		zGC.weighty	= 1.0;
		zGC.fill	= GridBagConstraints.VERTICAL;
		// This empty filler takes all vertical weight in column 0, keeping the label pinned to the
		// top row.
		zPanel.add(new JPanel(),zGC); // ensure Until sticks to top
		// Reset so the reminder gets no top inset.
		zGC.insets.top = 0;

		zGC.gridx	= 1;
		zGC.gridy	= 0;
		zGC.weightx	= 1.0;
		zGC.weighty	= 0.0;
		// The reminder spans both rows and sits 8 pixels right of the label without stretching.
		zGC.gridheight = 2;
		zGC.insets.left += 8;
		zGC.fill = GridBagConstraints.NONE;
		zPanel.add(iUntil,zGC);

		return zPanel;
		}

	public void
	update()
		{
		try
			{
			iUntil.Set(getModel().getOption("towait"));
			}
		catch(Throwable e){ e.printStackTrace();}
		}

	public void
	launch()
		{
		try
			{
			getModel().setOption("towait", iUntil.Get());
			}
		catch(Throwable e){ e.printStackTrace();}
		}
	}
