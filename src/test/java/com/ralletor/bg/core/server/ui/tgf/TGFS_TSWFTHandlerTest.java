package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TMarkedTokenSelectorParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The workflow editor of Pilot's ticket editor (TGFS_TSWFTTicketFrame with its TGFS_TSWFTHandler)
 * on a workflow ticket, against the stand-ins of stubs/ (BGMD, CFS, EventBroker, LogonServer). The
 * test signs in at the log-on window and then starts behind Pilot's licence check (which the
 * stand-ins refuse): it sets up what Pilot sets up after it (proxy provider, permissions) and opens
 * the editor as Pilot's ticket plug-in does. A node of each kind of WFE_TApplicationHandler's table
 * is placed and connected, each node's parameter panel opens through the editor, the ticket is
 * saved and opened again in a new editor, which shows the same workflow. A new workflow from the
 * shipped default ticket opens with its start and ok end.
 */
public class TGFS_TSWFTHandlerTest
{
	private static <T> T OnEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				r.set(c.call());
			}
			catch (Exception x)
			{
				e.set(x);
			}
		});
		if (e.get() != null)
		{
			throw e.get();
		}
		return r.get();
	}

	private static <C extends Component> List<C> Collect(Component c, Class<C> type, List<C> into)
	{
		if (type.isInstance(c) && c.isShowing())
		{
			into.add(type.cast(c));
		}
		if (c instanceof Container)
		{
			for (Component k : ((Container)c).getComponents())
			{
				Collect(k, type, into);
			}
		}
		return into;
	}

	private static <T> T WaitFor(Callable<T> c, String what) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			T t = OnEdt(c);
			if (t != null)
			{
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + what);
	}

	/** The titles of the windows shown (a message the editor gives). */
	private static String Texts()
	{
		List<String> texts = new ArrayList<>();
		for (Window w : Window.getWindows())
		{
			if (w.isShowing() && w instanceof java.awt.Dialog)
				texts.add(((java.awt.Dialog)w).getTitle() + " " + w.getClass().getSimpleName());
		}
		return String.join(" | ", texts);
	}

	/** Fills the log-on window with the stand-ins' user and signs in. */
	private static void SignIn(String user, String password) throws Exception
	{
		BG_TOptionDialog logon = WaitFor(() -> {
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && "LoginWindow".equals(w.getClass().getSimpleName()))
				{
					List<JPasswordField> pw = Collect(w, JPasswordField.class, new ArrayList<>());
					for (JTextField name : Collect(w, JTextField.class, new ArrayList<>()))
					{
						if (!(name instanceof JPasswordField) && name.isEnabled() && !pw.isEmpty())
						{
							name.setText(user);
							pw.get(0).setText(password);
							return ((BG_TOptionDialog)w).getYesButton().isEnabled() ? (BG_TOptionDialog)w : null;
						}
					}
				}
			}
			return null;
		}, "log-on window");
		JButton signIn = logon.getYesButton();
		SwingUtilities.invokeLater(signIn::doClick);
	}

	/** Opens the workflow editor on a ticket, as Pilot's ticket plug-in does; answers its handler. */
	private static TGFS_TSWFTHandler Open(PL_TProxyProvider aProxyProvider, String aTicketSpec, List<Window> aFrames) throws Exception
	{
		return OnEdt(() -> {
			TGFS_TSWFTTicketFrame frame = new TGFS_TSWFTTicketFrame(false, aProxyProvider);
			aFrames.add(frame);
			frame.Set(new BG_TJFRef(), aTicketSpec);
			frame.setSize(1100, 750);
			frame.setVisible(true);
			List<TGFS_TSWFTPanel> panels = Collect(frame, TGFS_TSWFTPanel.class, new ArrayList<>());
			assertEquals(1, panels.size());
			return panels.get(0).getHandler();
		});
	}

	@Test
	public void workflowOfEachNodeKindSavesAndLoads() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		List<Window> frames = new ArrayList<>();
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("LogonServer", LOGON_TServers.class.getName());
			// the client folder as bin/pilot makes it
			File custom = new File(run.DataRoot(), "client/dat/custom");
			custom.mkdirs();
			Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(),
					new File(custom, "bg.properties").toPath());
			System.setProperty("bg.properties", new File(custom, "bg.properties").getPath());
			System.setProperty("dev.dat.icons", new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath());

			// the program Pilot is, signed in at its log-on window
			new EG_TApplication()
			{
			};
			Thread player = new Thread(() -> {
				try
				{
					SignIn("operator", "operator");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			player.start();
			assertNotNull(UserInfo.logon(null, null, null));
			player.join();

			// behind the licence check: what Pilot sets up then
			PL_TProxyProvider proxyProvider = new PL_TProxyProvider(StubProcesses.sHost);
			BG_TResourceContainer.setInstance(proxyProvider);
			BG_TPerm.setCFSProxy(proxyProvider.GetConfigServerProxy());
			BG_TPerm.setLogonProxy(UserInfo.GetLogonServer());

			// a new workflow ticket, opened in the workflow editor
			AT_TTicket ticket = new AT_TTicket();
			ticket.SetTaskName("swft");
			String spec = TGFS_TTicket.StoreInternalTicket("Test/swft/Workflow", ticket);
			TGFS_TSWFTHandler handler = Open(proxyProvider, spec, frames);
			assertTrue(OnEdt(() -> handler.getView().isShowing()));
			assertTrue(handler.getWFNodes().isEmpty());

			// one node of each kind of the table (start first, ends last), in a row
			List<String> types = new ArrayList<>();
			List<String> ends = new ArrayList<>();
			for (WFE_TApplication app : WFE_TApplicationHandler.getApplications(true))
			{
				String type = app.getType();
				if (WFE_TApplicationHandler.TYPE_START.equals(type))
					types.add(0, type);
				else if (type.equals(WFE_TApplicationHandler.TYPE_END_OK) || type.equals(WFE_TApplicationHandler.TYPE_END_ERROR)
						|| type.equals(WFE_TApplicationHandler.TYPE_END_CANCEL) || type.equals(WFE_TApplicationHandler.TYPE_END_WARNING))
					ends.add(type);
				else
					types.add(type);
			}
			types.addAll(ends);
			List<WFE_TWFNode> nodes = OnEdt(() -> {
				List<WFE_TWFNode> made = new ArrayList<>();
				int x = 20;
				for (String type : types)
				{
					WFE_TWFNode node = handler.getWFNodeFactory().createWFNode(type, null, null, false);
					assertNotNull("no node for " + type, node);
					node.setPreferredLocation(new Point(x, 80 + (made.size() % 3) * 90));
					handler.addWFNode(node, true);
					made.add(node);
					x += 100;
				}
				// each node's first output to the next node with an input it may take
				for (int i = 0; i < made.size(); i++)
				{
					List<WFE_TOutputChannel> outputs = made.get(i).getOutputChannels();
					for (int j = i + 1; j < made.size() && !outputs.isEmpty(); j++)
					{
						List<WFE_TInputChannel> inputs = made.get(j).getInputChannels();
						if (!inputs.isEmpty() && handler.canConnect(outputs.get(0), inputs.get(0)))
						{
							handler.addTransition(outputs.get(0), inputs.get(0), true);
							break;
						}
					}
				}
				handler.validate();
				return made;
			});
			assertEquals(types.size(), handler.getWFNodes().size());
			for (WFE_TWFNode node : nodes)
			{
				assertTrue("widget of " + node.getType() + " not shown", OnEdt(() -> handler.findWidget(node).getBounds().width > 0));
			}
			int transitions = handler.getEdges().size();
			assertTrue("transitions: " + transitions, transitions >= types.size() - ends.size());

			// each node's parameter panel, opened by the editor in its dialog and confirmed
			int panels = 0;
			List<String> refused = new ArrayList<>();
			for (WFE_TWFNode node : nodes)
			{
				if (OnEdt(() -> handler.getParamPanelFactory().createParamPanel(node)) == null)
					continue;
				SwingUtilities.invokeLater(() -> handler.editNode(node));
				WFE_TParamDialog dialog = WaitFor(() -> {
					for (Window w : Window.getWindows())
					{
						if (w instanceof WFE_TParamDialog && w.isShowing())
							return (WFE_TParamDialog)w;
					}
					return null;
				}, "parameter dialog of " + node.getType());
				assertTrue(node.getType(), OnEdt(() -> dialog.getWFNodeParamPanel().isShowing()));
				SwingUtilities.invokeLater(() -> {
					// a token marker needs a tag
					if (dialog.getWFNodeParamPanel() instanceof WFE_TMarkedTokenSelectorParamPanel)
						((WFE_TMarkedTokenSelectorParamPanel)dialog.getWFNodeParamPanel()).getTagCombo().getEditor().setItem("Tag A");
					dialog.ok();
				});
				Thread.sleep(500);
				if (OnEdt(() -> dialog.isShowing()))
				{
					// the panel refuses its empty values (a smart task without its ticket): cancelled
					refused.add(node.getType());
					SwingUtilities.invokeLater(dialog::cancel);
				}
				WaitFor(() -> dialog.isShowing() ? null : Boolean.TRUE, "closing the parameters of " + node.getType() + ": " + Texts());
				panels++;
			}
			assertTrue("parameter panels: " + panels, panels >= types.size() / 2);
			assertTrue("refused: " + refused, refused.size() <= 1);

			// saved as the ticket editor saves it, then opened again
			String saved = OnEdt(() -> {
				handler.getMain().SaveCurrentTicket();
				return handler.getWorkflowDefinition("bswf");
			});
			assertTrue(saved, saved.contains("<transition"));
			TGFS_TSWFTHandler reloaded = Open(proxyProvider, spec, frames);
			assertEquals(types.size(), reloaded.getWFNodes().size());
			assertEquals(transitions, reloaded.getEdges().size());
			for (WFE_TWFNode node : nodes)
			{
				WFE_TWFNode again = reloaded.getWFNode(node.getID());
				assertNotNull(node.getID(), again);
				assertEquals(node.getType(), again.getType());
				assertEquals(node.getPreferredLocation(), again.getPreferredLocation());
				assertEquals(node.getTag(), again.getTag());
			}
			assertFalse(reloaded.isDirty());
			assertEquals(saved, OnEdt(() -> reloaded.getWorkflowDefinition("bswf")));

			// File > New of a workflow: the default ticket shipped in stubs/tickets, its start and ok end
			AT_TTicket fresh;
			try (InputStream in = Files.newInputStream(new File(StubProcesses.Root(), "stubs/tickets/swft.ticket").toPath()))
			{
				fresh = (AT_TTicket)new BG_THumanReadableInputStream(in).ReadObject();
			}
			TGFS_TSWFTHandler made = Open(proxyProvider, TGFS_TTicket.StoreInternalTicket("Test/swft/New", fresh), frames);
			WFE_TWFNode start = made.getWFNode("InputCondition_1");
			WFE_TWFNode ok = made.getWFNode("OutputCondition_2");
			assertEquals(WFE_TApplicationHandler.TYPE_START, start.getType());
			assertEquals(WFE_TApplicationHandler.TYPE_END_OK, ok.getType());
			assertTrue(OnEdt(() -> made.canConnect(start.getOutputChannels().get(0), ok.getInputChannels().get(0))));
		}
		finally
		{
			OnEdt(() -> {
				for (Window w : frames)
					w.dispose();
				return null;
			});
		}
	}
}
