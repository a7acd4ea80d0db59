package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wait time of the waiting tasks' panels (jrl, WaitOnFiles: a reminder choice, PL_TReminder,
 * that the panel writes to "cont.time.val" when the ticket is saved): opened by the options pile
 * on the task's shipped default ticket as TGFS_TOptionsPanelPileTest opens it, the reminder shows
 * the ticket's hour; "stop waiting" ticked and two hours chosen, the ticket saved as File &gt; Save
 * does (TGFS_TMain.SaveCurrentTicket) and opened again shows both.
 */
public class TGFS_TWaitTimeReminderTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();


	@Test(timeout = 120000)
	public void aChosenWaitTimeIsSavedAndShownAgain() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		try (StubProcesses p = new StubProcesses(iTmp.newFolder("data")))
		{
			// sign-in, the default tickets, the user's preferences (ElemServer)
			p.StartBGMD().StartCFS().StartEventBroker().StartTicketServer().StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartServer("TaskManager", "com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer")
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer");
			PL_TProxyProvider provider = TGFS_TOptionsPanelPileTest.SignedInHost(p);
			// jrl's licence, granted in this JVM only (the stand-ins refuse it)
			TGFS_TOptionsPanelPileTest.GrantInThisTestJVM("aewaitrlst");

			for (String task : new String[] { "jrl", "WaitOnFiles" })
			{
				List<Component> shown = Open(provider, task, task + "/Default");
				PL_TReminder reminder = Find(shown, PL_TReminder.class);
				assertEquals(task, 60 * 60000, OnEdt(reminder::Get));
				SwingUtilities.invokeAndWait(() -> {
					for (Component c : shown)
					{
						if (c instanceof TGC_TCheckBox && "cont.time".equals(((TGC_TCheckBox) c).getOptionName()))
						{
							((TGC_TCheckBox) c).doClick();
						}
					}
					List<Component> choice = new ArrayList<>();
					TGFS_TOptionsPanelPileTest.Collect(reminder, choice);
					Find(choice, JComboBox.class).setSelectedItem(2 * 60 * 60000);
				});
				SwingUtilities.invokeAndWait(() -> {
					try
					{
						sMain.SaveCurrentTicket(task + "/Edited", false, null);
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				});
				SwingUtilities.invokeAndWait(() -> sFrame.dispose());

				List<Component> again = Open(provider, task, task + "/Edited");
				assertEquals(task, 2 * 60 * 60000, OnEdt(Find(again, PL_TReminder.class)::Get));
				assertTrue(task, Boolean.TRUE.equals(sMain.getOptionsModel().getCurrentTicket().Parameters().get("cont.time")));
				SwingUtilities.invokeAndWait(() -> sFrame.dispose());
			}
		}
	}

	private static TGFS_TMain sMain;
	private static JFrame sFrame;

	/** Opens the task's panel on the named ticket in a window, as the pile test does; answers what it shows. */
	private static List<Component> Open(PL_TProxyProvider provider, String task, String spec) throws Exception
	{
		AT_TTicket ticket = TGFS_TTicket.LoadTicket(spec);
		List<Component> all = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			sMain = new TGFS_TMain(true);
			sMain.SetProxyProvider(provider);
			TGFS_TOptionsPanelPile pile = new TGFS_TOptionsPanelPile(sMain);
			sFrame = new JFrame("options");
			sFrame.getContentPane().add(pile);
			sMain.getOptionsModel().ticketSelectionChanged2(TGFS_TActions.GetApplication(task), ticket);
			TGF_TAbstractOptionsModel model = pile.LoadPanelForTicket(ticket);
			TGFS_TMainForFlowStep.LinkModel(ticket, model, sMain.getDataInput());
			((TGFS_TMainForFlowStep) model.getMain()).Recall();
			sMain.getOptionsModel().setCurrentOptionsModel(model);
			TGFS_TOptionsPanelPileTest.Collect(pile.ShowPanel(task), all);
			sFrame.pack();
			sFrame.setVisible(true);
		});
		return all;
	}

	private static <C> C Find(List<Component> in, Class<C> type)
	{
		return type.cast(in.stream().filter(type::isInstance).findFirst().orElseThrow());
	}

	private static Object OnEdt(java.util.concurrent.Callable<Object> c) throws Exception
	{
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				r[0] = c.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return r[0];
	}
}
