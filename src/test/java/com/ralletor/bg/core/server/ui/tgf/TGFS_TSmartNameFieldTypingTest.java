package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.templatenames.server.T_TServer;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A smart-name field of a ticket panel (TGC_TFormattedTemplateTextField: ipltask's CIP3 paper
 * weight and thickness), typed into with the mouse and keys: the panel opened by the options pile
 * on the task's default ticket, in a window, as TGFS_TOptionsPanelPileTest opens it; the typed
 * value reaches the ticket when the field is left with Tab, and when the window is committed as
 * File &gt; Save does while the field still has the focus.
 */
public class TGFS_TSmartNameFieldTypingTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void aValueTypedIntoASmartNameFieldReachesTheTicket() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		try (StubProcesses p = new StubProcesses(iTmp.newFolder("data")))
		{
			// sign-in, the default tickets, the user's preferences (ElemServer) and the smart names
			p.StartBGMD().StartCFS().StartEventBroker().StartTicketServer().StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartServer("TaskManager", "com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer")
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer("SmartNamesServer", T_TServer.class.getName());
			PL_TProxyProvider provider = TGFS_TOptionsPanelPileTest.SignedInHost(p);

			AT_TTicket ticket = TGFS_TTicket.LoadTicket("ipltask/Default");
			TGC_TFormattedTemplateTextField[] weight = new TGC_TFormattedTemplateTextField[2];
			JFrame[] frame = new JFrame[1];
			SwingUtilities.invokeAndWait(() -> {
				TGFS_TMain main = new TGFS_TMain(true);
				main.SetProxyProvider(provider);
				TGFS_TOptionsPanelPile pile = new TGFS_TOptionsPanelPile(main);
				frame[0] = new JFrame("options");
				frame[0].getContentPane().add(pile);
				TGF_TAbstractOptionsModel model = pile.LoadPanelForTicket(ticket);
				TGFS_TMainForFlowStep.LinkModel(ticket, model, main.getDataInput());
				((TGFS_TMainForFlowStep) model.getMain()).Recall();
				main.getOptionsModel().setCurrentOptionsModel(model);
				List<Component> all = new ArrayList<>();
				TGFS_TOptionsPanelPileTest.Collect(pile.ShowPanel("ipltask"), all);
				for (Component c : all)
				{
					if (c instanceof TGC_TFormattedTemplateTextField)
					{
						String option = ((TGC_TFormattedTemplateTextField) c).getOptionName();
						if (option.equals("Cip_PaperWeight"))
						{
							weight[0] = (TGC_TFormattedTemplateTextField) c;
						}
						else if (option.equals("Cip_PaperThickness"))
						{
							weight[1] = (TGC_TFormattedTemplateTextField) c;
						}
					}
				}
				frame[0].pack();
				frame[0].setVisible(true);
			});
			try
			{
				Robot robot = new Robot();
				robot.setAutoDelay(20);
				// typed, then left with Tab
				Type(robot, weight[0].getFormattedTextField(), KeyEvent.VK_8, KeyEvent.VK_0, KeyEvent.VK_TAB);
				assertEquals(80.0, Double.parseDouble((String) ticket.Parameters().get("Cip_PaperWeight")), 0);
				// typed, and the window committed as File > Save does while the field has the focus
				Type(robot, weight[1].getFormattedTextField(), KeyEvent.VK_2);
				SwingUtilities.invokeAndWait(() -> BG_TSwingUtilities.commitWindow(frame[0]));
				assertEquals(2.0, Double.parseDouble((String) ticket.Parameters().get("Cip_PaperThickness")), 0);
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> frame[0].dispose());
			}
		}
	}

	/** Clicks into the field and presses the keys, as the user does. */
	private static void Type(Robot robot, SN_TTextField field, int... keys) throws Exception
	{
		Point[] at = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			field.scrollRectToVisible(field.getBounds());
			at[0] = field.getLocationOnScreen();
			at[0].translate(5, field.getHeight() / 2);
		});
		robot.mouseMove(at[0].x, at[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		for (int k : keys)
		{
			robot.keyPress(k);
			robot.keyRelease(k);
		}
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
