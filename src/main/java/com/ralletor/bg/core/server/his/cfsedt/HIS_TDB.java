/*
 * Provides a Swing editor for the History Server's database settings on top of DB_TCFG, adding a
 * maintenance tab that holds a drop button. CreateConfigPanel builds the tabs and attaches one
 * shared listener to the inherited sync button and to the drop button. Each button press runs
 * Consolidate first. Sync then restarts the server, while drop asks for confirmation and sends a
 * one-entry RPC request to the same server.
 */
package com.ralletor.bg.core.server.his.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TCFG;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Editor for the database parameters of the History Server.
 */
//===========================================================================
public class HIS_TDB extends DB_TCFG
//===========================================================================
{
	/**
	 * Registers the "cfshis" localization database once, at class load, so the "cfshis.*" keys
	 * below can be translated; a failure is only printed and the class still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("cfshis");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Assigned in CreateMaintenancePanel, so it stays null until that method has run.
	 */
	private JButton iDropBtn;
	/**
	 * The same name is used both for the restart and as the RPC target.
	 */
	private String  iSrvName = "HistoryServer";

//---------------------------------------------------------------------------
	public HIS_TDB()
//---------------------------------------------------------------------------
	{
		super("Servers/HistoryServer/Properties/his.resource.database", "cfshis.cap.TH");
	}


//---------------------------------------------------------------------------
	protected JPanel CreateConfigPanel()
//---------------------------------------------------------------------------
	{
		JTabbedPane       tb = CreateDefaultTabPane();
		JPanel            p2 = CreateMaintenancePanel();

		JPanel p = new JPanel(new BorderLayout());
			p.setOpaque(false);

		// Create Panel with Tabs

		tb.addTab(Loc.translate("cfshis.tab.mnt"), null, p2);

		p.add("Center", tb);

		// A single listener serves both buttons and tells them apart by their action command.
		AL1 al1 = new AL1();

		iSyncBtn.addActionListener(al1);
		iSyncBtn.setActionCommand("sync");

		iDropBtn.addActionListener(al1);
		// Must match the string compared in actionPerformed, or the button does nothing past
		// Consolidate.
		iDropBtn.setActionCommand("dropTH");

		return p;
	}


//---------------------------------------------------------------------------
	private JPanel CreateMaintenancePanel()
//---------------------------------------------------------------------------
	{
		BG_TGroup    p = new BG_TGroup("cfshis.cap.th");
			JLabel   l1  = new JLabel(Loc.translate("cfshis.cap.desc1"));

		iDropBtn = new JButton(Loc.translate("cfshis.cap.doit"));

		p.setLayout(new BorderLayout());
			p.add("Center", l1);
			p.add("East",   iDropBtn);

		// The group sits in row 0 and stretches horizontally, while the glue in row 1 takes all
		// the spare height and keeps the group at the top.
		JPanel          p2       = new JPanel();
		GridBagLayout   gb       = new GridBagLayout();
		GridBagConstraints c2 = new GridBagConstraints();

		p2.setOpaque(false);
		p2.setLayout(gb);
		p2.setBorder(new EmptyBorder(10, 10, 10, 10));

		c2.gridx   = 0;                   // column and
		c2.gridy   = 0;                   // row for this group
		c2.weightx = 1.0;
		c2.fill    = GridBagConstraints.HORIZONTAL;;
		gb.setConstraints(p, c2);
		p2.add(p);

		// c2 is reused, so gridx 0 and weightx 1.0 carry over from row 0.
		c2.gridy   = 1;                   // row nr 1
		c2.weighty = 1.0;
		c2.fill    = GridBagConstraints.BOTH;
		p2.add(Box.createGlue(), c2);

		return p2;
	}


// INTERNAL CLASSES
// ========================================================================

	// Handles the sync and drop table buttons

//---------------------------------------------------------------------------
	private class AL1 implements ActionListener
//---------------------------------------------------------------------------
	{
//---------------------------------------------------------------------------
		public void actionPerformed(ActionEvent e)
//---------------------------------------------------------------------------
		{
			String cmd = e.getActionCommand();

			try
			{
				// Paired with the finally block, so the busy state is cleared on every path,
				// including exceptions.
				BGUtilities.setGlobalBusyOn(iPanel);

				// Runs before either command, so it also runs when the user later answers No to
				// the drop prompt.
				Consolidate();

				if(cmd.equals("sync"))
				{
					RestartServer(iSrvName, "stopit", "SanityCheck");
				}
				else if(cmd.equals("dropTH"))
				{
					// Only a Yes to the confirmation sends the drop request.
					if(Msg.yesno(iDropBtn, "cfshis.cap.delconfirm", null, 1) == Msg.YES)
					{
						try
						{
							BGM_TClient bg = new BGM_TClient(Finder.getHost(), iSrvName);
							// The request carries only the key "M", holding the command name.
							Hashtable h = new Hashtable(3);

							h.put("M", "dropTH");

							bg.RPC(h);

							Msg.info(iDropBtn, Loc.translate("cfshis.cap.dropTHok"));
						}
						catch(Exception ex)
						{
							// Falls back to toString when the exception has no message, so the
							// error dialog always gets text.
							String msg = ex.getMessage();

							if(msg == null)
							{
								msg = ex.toString();
							}

							ex.printStackTrace();
							Msg.error(iDropBtn, "cfshis.exc.dropTH", msg);
						}
					}
				}
			}
			catch(Exception ex)
			{
				// Exceptions from Consolidate or the restart are only printed, and no dialog is
				// shown for them.
				ex.printStackTrace();
			}
			finally
			{ 
				BGUtilities.setGlobalBusyOff(iPanel);
			}
		}
	}
}
