package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.marks.server.MARKS_IIF;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.templatenames.server.T_TServer;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.stubs.CMS_TColorEngine;
import com.ralletor.bg.stubs.IPL_TIPLServer;
import com.ralletor.bg.stubs.PRF_TProofEngine;
import com.ralletor.bg.stubs.SCR_TScreenServer;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.WC_TWebCenterSite;
import com.ralletor.bg.stubs.fs.FS_TFileServer;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ticket editor's registry of tasks (Tasks/Instances of the config server stand-in, seeded from
 * stubs/cfs/tree.txt): for each task there, the options pile loads its panel the way the editor
 * does (LoadPanelForTicket, GetPanelForTask, LoadOptionsPanel through TGFS_TActions), in a window,
 * on a new ticket of the task (its parameters those the task's model gives a ticket without them);
 * then one option is set through a component of the panel and read back from the ticket of the
 * panel's model (a panel none of whose components is bound to an option, as one without options,
 * only has to update cleanly); the saved ticket of some tasks is opened again, and must show back what
 * was edited (sShownBack). The editor's host is signed in at the log-on window of the stand-ins; the tasks'
 * licences are refused by the stand-ins, so the test starts behind that check: the features the
 * registry names are recorded as granted in this JVM only. A message dialog the editor shows on
 * the way counts as a failure of the task (the test closes it).
 */
public class TGFS_TOptionsPanelPileTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	/**
	 * What a task's panel says because the stand-ins refuse a licence it asks the log-on server for
	 * itself (the imaging panels' output panel, for each output file type): the licence stays
	 * refused and the panel opens without it, so this message is expected, not a failure.
	 */
	private static final Map<String, String> sSaysLicenceRefused = Map.of(
			"ContoneProofing", "ie.model.error.Lic", "ContoneSeparations", "ie.model.error.Lic"
			, "HalftoneSeparations", "ie.model.error.Lic", "RgbProofing", "ie.model.error.Lic");

	/**
	 * Lets the test start behind the licence check of the registry's tasks: records the feature as
	 * granted in BG_TPerm's cache of this JVM, as if a licence server had granted it. The program
	 * itself never does this; its stand-ins refuse every licence.
	 */
	@SuppressWarnings("unchecked")
	static void GrantInThisTestJVM(String feature) throws Exception
	{
		Field f = BG_TPerm.class.getDeclaredField("sFlexInfoCache");
		f.setAccessible(true);
		((Hashtable<String, Boolean>) f.get(null)).put(feature, Boolean.TRUE);
	}

	/**
	 * The editor's host as the programs set it up: the client folder as bin/pilot makes it, the
	 * log-on window signed in with the stand-ins' user, and behind the licence check the user's
	 * preferences and the proxies.
	 */
	static PL_TProxyProvider SignedInHost(StubProcesses p) throws Exception
	{
		// the client folder as bin/pilot makes it, with its blank icons (dat/icons)
		File custom = new File(p.DataRoot(), "client/dat/custom");
		custom.mkdirs();
		Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(),
				new File(custom, "bg.properties").toPath());
		Files.write(new File(custom, "bg.properties").toPath(), ("dev.dat.icons="
				+ new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath() + "\n").getBytes(), StandardOpenOption.APPEND);
		System.setProperty("bg.properties", new File(custom, "bg.properties").getPath());

		// the editor's host application, signed in at its log-on window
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
		player.setDaemon(true);
		player.start();
		assertNotNull(UserInfo.logon(null, null, null));
		player.join();

		// behind the licence check: what the host sets up then (the signed-in user's preferences,
		// as Pilot's PL_TFrameContext.SetUser gives them)
		PL_TPreferenceModel.getInstance().SetUser(UserInfo.Who());
		PL_TProxyProvider provider = new PL_TProxyProvider(StubProcesses.sHost);
		provider.RegisterResource(Logon_TProxy.class.getCanonicalName(), UserInfo.GetLogonServer());
		PL_TPreferenceModel.getInstance().SetELMProxy(provider.GetElemServerProxy());
		PL_TPreferenceModel.getInstance().SetCFSProxy(provider.GetConfigServerProxy());
		BG_TResourceContainer.setInstance(provider);
		BG_EUARException.setCFSProxy(provider.GetConfigServerProxy());
		BG_TPerm.setCFSProxy(provider.GetConfigServerProxy());
		BG_TPerm.setLogonProxy(UserInfo.GetLogonServer());
		BG_TEBListener.SetHost(UserInfo.GetLogonServer().GetHost());
		return provider;
	}

	/** Fills the log-on window with the stand-ins' user and signs in. */
	static void SignIn(String user, String password) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end)
		{
			BG_TOptionDialog[] logon = new BG_TOptionDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
				{
					if (w.isShowing() && "LoginWindow".equals(w.getClass().getSimpleName()))
					{
						List<Component> in = new ArrayList<>();
						Collect(w, in);
						JPasswordField pw = null;
						JTextField name = null;
						for (Component k : in)
						{
							if (k instanceof JPasswordField && k.isShowing())
								pw = (JPasswordField) k;
							else if (k instanceof JTextField && k.isShowing() && k.isEnabled() && name == null)
								name = (JTextField) k;
						}
						if (pw != null && name != null)
						{
							name.setText(user);
							pw.setText(password);
							if (((BG_TOptionDialog) w).getYesButton().isEnabled())
								logon[0] = (BG_TOptionDialog) w;
						}
					}
				}
			});
			if (logon[0] != null)
			{
				SwingUtilities.invokeLater(logon[0].getYesButton()::doClick);
				return;
			}
			Thread.sleep(100);
		}
	}

	@Test(timeout = 180000)
	public void eachRegisteredTaskOpensItsPanelAndAnOptionReachesTheTicket() throws Exception
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		// the file dialogs drawn by the JDK itself (the test picks the import's file in it)
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		try (StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
				// the WebCenter site of the config tree (WebCenter1 at localhost:4490), which the WebCenter panel asks
				WC_TWebCenterSite site = WC_TWebCenterSite.Start(WC_TWebCenterSite.sPort))
		{
			// the imaging server's folder
			new File(p.DataRoot(), "Imaging").mkdirs();
			// the servers the editor's panels ask: sign-in, settings and preferences (ElemServer), marks, smart names
			// the tasks' default tickets (stubs/tickets) on the ticket server
			p.StartBGMD().StartCFS().StartEventBroker().StartTicketServer().StartServer("LogonServer", LOGON_TServers.class.getName())
				// the ElemServer's milestone plug-in links its tasks through the TaskManager when it starts
				.StartServer("TaskManager", "com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer")
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer(MARKS_IIF.sServerName, "com.ralletor.bg.core.marks.server.MARKS_TServer")
				.StartServer("DGCServer", "com.ralletor.bg.core.dgc.server.DGC_TBGMServer")
				.StartServer("SmartNamesServer", T_TServer.class.getName())
				// the file server the file selectors and the step panels ask, as Pilot's start has it
				.StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName())
				// the colour engine the colour panels ask (CMS_TProxy)
				.StartServer(CMS_TColorEngine.sServerName, CMS_TColorEngine.class.getName())
				// the screening engine the halftone separations panel asks for dot shapes
				.StartServer(SCR_TScreenServer.sServerName, SCR_TScreenServer.class.getName())
				// the CIP3 server the ipltask panel asks for plate settings and press configurations
				.StartServer(IPL_TIPLServer.sServerName, IPL_TIPLServer.class.getName())
				// the imaging server (its proof servers, Servers/PixelMachineServer/ProofServers) and the proof
				// engine that lists their proof workflows, which the proof panels ask
				.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
				.StartServer("PixelMachineServer", "com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TServer"
						, "-Dbgm.servername=PixelMachineServer", "-DPort=0", "-DTimeOut=60", "stubs/imaging")
				.StartServer(PRF_TProofEngine.sServerName, PRF_TProofEngine.class.getName());
			PL_TProxyProvider provider = SignedInHost(p);
			BG_TTree tasks = (BG_TTree) provider.getResource(CFS_TProxy.class).Get("Tasks/Instances");
			String[] names = tasks.GetChildrenList();
			assertTrue("no tasks in the registry", names.length > 0);
			for (String name : names)
			{
				String licence = (String) tasks.GetChild(name).GetDataOfChild("License", 47);
				if (licence != null)
				{
					for (String feature : licence.split("[,+]"))
						GrantInThisTestJVM(feature);
				}
			}

			List<String> failures = new ArrayList<>();
			// plays the user at the editor's message dialogs: notes what they say and closes them
			List<String> said = new ArrayList<>();
			// the ticket file being imported: chosen in the import's file dialog, named in its save-as dialog
			File[] importing = new File[1];
			Timer user = new Timer(200, e -> {
				for (Window w : Window.getWindows())
				{
					if (importing[0] != null && w.isShowing() && w instanceof FileDialog)
					{
						((FileDialog) w).setFile(importing[0].getName());
						w.setVisible(false);
						continue;
					}
					if (importing[0] != null && w.isShowing() && w instanceof TGFS_TTicketSaveAsDialog2)
					{
						List<Component> in = new ArrayList<>();
						Collect(w, in);
						in.stream().filter(k -> k instanceof JTextField && ((JTextField) k).isEditable()).findFirst()
								.ifPresent(k -> ((JTextField) k).setText("Imported"));
						((TGFS_TTicketSaveAsDialog2) w).getYesButton().doClick();
						continue;
					}
					if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal())
					{
						List<Component> in = new ArrayList<>();
						Collect(w, in);
						StringBuilder b = new StringBuilder();
						for (Component k : in)
						{
							if (k instanceof JLabel && ((JLabel) k).getText() != null)
								b.append(' ').append(((JLabel) k).getText());
							else if (k instanceof JTextComponent)
								b.append(' ').append(((JTextComponent) k).getText());
						}
						// a message (alert) counts; a dialog a panel's button opens to pick something is cancelled
						if (w instanceof BG_TAlertDialog)
							said.add(b.toString().trim());
						w.dispose();
					}
				}
			});
			TGFS_TMain[] main = new TGFS_TMain[1];
			TGFS_TOptionsPanelPile[] pile = new TGFS_TOptionsPanelPile[1];
			JFrame[] frame = new JFrame[1];
			SwingUtilities.invokeAndWait(() -> {
				main[0] = new TGFS_TMain(true);
				main[0].SetProxyProvider(provider);
				pile[0] = new TGFS_TOptionsPanelPile(main[0]);
				frame[0] = new JFrame("options");
				frame[0].getContentPane().add(pile[0]);
				frame[0].pack();
				frame[0].setVisible(true);
				user.start();
			});
			try
			{
				for (String name : names)
				{
					String panelClass = (String) tasks.GetChild(name).GetDataOfChild("OptionPanel", 47);
					System.out.println("TGFS_TOptionsPanelPileTest: " + name + " " + panelClass);
					SwingUtilities.invokeAndWait(() -> {
						said.clear();
						String wrong;
						try
						{
							wrong = OpenAndSetOne(pile[0], main[0], name, panelClass);
						}
						catch (Throwable t)
						{
							StringWriter w = new StringWriter();
							t.printStackTrace(new PrintWriter(w));
							System.out.println(w);
							wrong = t.toString();
						}
						said.removeIf(m -> m.equals(sSaysLicenceRefused.get(name)));
						if (wrong != null || !said.isEmpty())
							failures.add(name + ": " + (wrong != null ? wrong : "") + (said.isEmpty() ? "" : " (said: " + said + ")"));
					});
				}
				// what the Tickets view lists (TGFS_TTicketMonitor: the tickets of all the editor's tasks):
				// every registered task with its default ticket
				java.util.Vector<String> listed = new java.util.Vector<>();
				TGFS_TActions.FillWithAllActions(listed, true);
				List<String> defaults = new ArrayList<>();
				for (Hashtable<String, Object> a : com.ralletor.bg.core.server.gen.Finder.Finder.getTicketServer().TicketAttributes(listed))
				{
					if ("Default".equals(a.get("Name")))
						defaults.add((String) a.get("TaskName"));
				}
				assertTrue(listed + " / " + defaults, listed.containsAll(List.of(names)) && defaults.containsAll(List.of(names)));
				// a ticket file imported (Tickets > Import tickets): a CopyMove ticket saved above, exported
				// to a file, chosen and named as the user does
				AT_TTicket edited = TGFS_TTicket.LoadTicket("CopyMove/Edited");
				File file = new File(iTmp.getRoot(), "edited.tic");
				try (java.io.OutputStream out = new java.io.FileOutputStream(file))
				{
					new TE_TWorker(provider).ExportTicket(edited, out);
				}
				importing[0] = file;
				// the folder the import's file dialog opens in (the last one chosen)
				System.setProperty("ticketexchange.filelocation", file.getParent());
				said.clear();
				SwingUtilities.invokeAndWait(() -> TE_TWorker.ImportTicket(frame[0], main[0].GetCurrJobFolder()
						, new TGFS_TSWFTHelperFactory(provider), provider, UserInfo.Who()));
				importing[0] = null;
				assertTrue(said.toString(), said.isEmpty());
				assertEquals(edited.Parameters(), TGFS_TTicket.LoadTicket("CopyMove/Imported").Parameters());
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					user.stop();
					frame[0].dispose();
				});
			}
			assertTrue(failures.size() + " of " + names.length + " tasks:\n" + String.join("\n", failures)
					, failures.isEmpty());
		}
	}

	/**
	 * Panels whose choices a server gives once other options are filled in and a button is pressed:
	 * task -&gt; the button's action, the option then set, the options filled in first (option, value, ...).
	 */
	private static final Map<String, String[]> sAsking = Map.of("WCCProjectTask", new String[] {
			// the customer companies of the site, as its user and project manager sees them (WC_TWebCenterSite)
			"CustomerCompaniesAction", "ProjectCustomerCompany", "WebCenterName", "WebCenter1", "UserName", "operator",
			"Password", "operator", "ProjectManager", "operator" });

	/** Returns null when the option went through, else what went wrong. */
	private static String OpenAndSetOne(TGFS_TOptionsPanelPile pile, TGFS_TMain main, String name
			, String panelClass) throws Exception
	{
		// the task's default ticket, as New ticket loads it; -Dtickets.seed=<folder>: for a task
		// without one, the one its model gives a new ticket is written there (stubs/tickets)
		String seed = System.getProperty("tickets.seed");
		AT_TTicket ticket;
		try
		{
			ticket = TGFS_TTicket.LoadTicket(name + "/Default");
			seed = null;
		}
		catch (Exception e)
		{
			if (seed == null)
				return "no default ticket: " + e;
			ticket = new AT_TTicket();
			ticket.SetTaskName(name);
			if (TGFS_TActions.GetApplication(name) instanceof TGF_TF2DApplication)
			{
				// a device task: its ticket names the device of the task's class; an expose task's holds
				// the steps the expose task runs (EXP_TTask), pre-rip then merge; the model adds marks
				ticket.SetDeviceName(TGFS_TActions.GetDeviceList(
						((TGF_TF2DApplication) TGFS_TActions.GetApplication(name)).getDeviceType()).get(0));
				if ("expose".equals(TGFS_TActions.GetApplication(name).getCategory()))
				{
					for (String step : new String[] { "batchbrix.prerip", "merge" })
						ticket.SequenceTickets().add(new AT_TTicket().SetTaskName(step));
					// with the defaults the expose ticket's context registers in its merge step
					new com.ralletor.bg.core.expose.ticketcontext.FRPGen_ExposeToFlexrip_TTicketContext().SetTicket(ticket);
				}
			}
		}
		TGF_TAbstractOptionsPanel panel = Open(pile, main, ticket, panelClass);
		TGF_TAbstractOptionsModel model = panel.getModel();
		if (seed != null)
		{
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(seed, name + ".ticket")))
			{
				new BG_THumanReadableOutputStream(out).WriteObject(ticket);
			}
		}

		List<Component> all = new ArrayList<>();
		Collect(panel, all);
		if (all.stream().noneMatch(c -> OptionOf(c) != null))
		{
			// no component of the panel is bound to an option (it has none, edits them elsewhere or
			// shows that its engine is not configured): it opened when it updates cleanly
			System.out.println("TGFS_TOptionsPanelPileTest: " + name + " shows no option component");
			panel.update();
			return null;
		}
		String[] asking = sAsking.get(name);
		if (asking != null)
		{
			for (int i = 2; i < asking.length; i += 2)
				model.setOption(asking[i], asking[i + 1]);
			panel.update();
			for (Component c : all)
			{
				if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
						&& ((AbstractButton) c).getAction().getClass().getSimpleName().equals(asking[0]))
					((AbstractButton) c).doClick();
			}
		}
		List<String> tried = new ArrayList<>();
		for (Component c : all)
		{
			String option = OptionOf(c);
			if (!c.isEnabled() || option == null || asking != null && !asking[1].equals(option))
				continue;
			Object before = ParameterOf(ticket, model, option);
			Edit(c);
			Object after = ParameterOf(ticket, model, option);
			if (after != null && !after.equals(before) && Objects.equals(after, model.getOption(option)))
			{
				// saved to the ticket server and loaded back (a replaced task's ticket is converted first)
				if (TGFS_TActions.GetApplication(name).IsDeprecated())
					return null;
				TGFS_TTicket.SaveTicket(ticket, name + "/Edited");
				Object back = ParameterOf(TGFS_TTicket.LoadTicket(name + "/Edited"), model, option);
				if (!after.equals(back))
					return option + " loaded back as " + back + " instead of " + after;
				return sShownBack.containsKey(name) ? ShownBack(main, name, panelClass) : null;
			}
			tried.add(c.getClass().getSimpleName() + " " + option);
		}
		return "no component of the panel set an option of the ticket (" + all.size() + " components; tried "
				+ tried + ")";
	}

	/**
	 * Opens a ticket as the editor does: the panel of its task loaded into the pile, the ticket made
	 * the editor's current one (TGFS_TMain.HandleTicket), then, as the editor's ticket options panel
	 * does on a ticket of one task (TicketChanged), the model linked to the ticket, its output (a
	 * device task's device) recalled from the ticket (RecallHeader) and made current, which updates
	 * it and its panel.
	 */
	private static TGF_TAbstractOptionsPanel Open(TGFS_TOptionsPanelPile pile, TGFS_TMain main, AT_TTicket ticket
			, String panelClass) throws Exception
	{
		String name = ticket.TaskName();
		TGF_TAbstractOptionsModel model = pile.LoadPanelForTicket(ticket);
		if (model == null)
			throw new IllegalStateException("no panel loaded");
		main.getOptionsModel().ticketSelectionChanged2(TGFS_TActions.GetApplication(name), ticket);
		TGFS_TMainForFlowStep.LinkModel(ticket, model, main.getDataInput());
		((TGFS_TMainForFlowStep) model.getMain()).Recall();
		main.getOptionsModel().setCurrentOptionsModel(model);
		TGF_TAbstractOptionsPanel panel = pile.ShowPanel(name);
		if (panel == null || panel.getModel() != model)
			throw new IllegalStateException("the pile shows no panel of this model");
		if (!panel.getClass().getName().equals(panelClass))
			throw new IllegalStateException("panel " + panel.getClass().getName() + " instead of " + panelClass);
		return panel;
	}

	/** Changes what a component shows as the user does: a click, a value typed in, another choice. */
	private static void Edit(Component c) throws Exception
	{
		if (c instanceof AbstractButton)
			((AbstractButton) c).doClick();
		else if (c instanceof JTextComponent && ((JTextComponent) c).isEditable())
		{
			// typed in, then left (the field commits its text)
			((JTextComponent) c).setText(c instanceof BG_TNumericTextField ? "2" : "set through the panel");
			try
			{
				c.getClass().getMethod("commitEdit").invoke(c);
			}
			catch (NoSuchMethodException e)
			{
				if (c instanceof JTextField)
					((JTextField) c).postActionEvent();
			}
		}
		else if (c instanceof TGC_TRadioGroup)
		{
			List<Component> buttons = new ArrayList<>();
			Collect((Container) c, buttons);
			for (Component b : buttons)
			{
				if (b instanceof JRadioButton && b.isEnabled() && !((JRadioButton) b).isSelected())
				{
					((JRadioButton) b).doClick();
					break;
				}
			}
		}
		else if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 1)
		{
			JComboBox<?> box = (JComboBox<?>) c;
			box.setSelectedIndex(box.getSelectedIndex() == 0 ? 1 : 0);
		}
	}

	/** What a component shows: ticked or not, its text, its choice. */
	private static Object Shown(Component c)
	{
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).isSelected();
		if (c instanceof JTextComponent)
			return ((JTextComponent) c).getText();
		if (c instanceof JComboBox)
			return ((JComboBox<?>) c).getSelectedItem();
		List<Component> buttons = new ArrayList<>();
		Collect((Container) c, buttons);
		return buttons.stream().filter(b -> b instanceof JRadioButton && ((JRadioButton) b).isSelected())
				.map(b -> ((JRadioButton) b).getText()).findFirst().orElse(null);
	}

	/**
	 * The first enabled component of a panel that shows the option and can be edited: bound to it, or
	 * the text field of a box bound to it (a numeric field with its unit).
	 */
	private static Component ShowingOption(TGF_TAbstractOptionsPanel panel, String option)
	{
		List<Component> all = new ArrayList<>();
		Collect(panel, all);
		return all.stream().filter(c -> c.isEnabled() && ((c instanceof AbstractButton || c instanceof JTextComponent
				|| c instanceof JComboBox || c instanceof TGC_TRadioGroup) && option.equals(OptionOf(c))
				|| c instanceof JTextComponent && option.equals(OptionOf(c.getParent())))).findFirst().orElse(null);
	}

	/**
	 * Tasks whose options, edited on the shipped default ticket, must show back when the saved ticket
	 * is opened again (in an editor that has not shown the task yet), one of each of their tabs that
	 * read options from the ticket or from the device the ticket names: task -&gt; options, in the order edited.
	 */
	private static final Map<String, String[]> sShownBack = Map.of(
			"batchbrix.psin", new String[] { "UseMapAllPANTONETo", "HScale", "VMSize" }
			, "batchbrix.normalizePDF", new String[] { "UseMapAllPANTONETo", "HScale", "VMSize" }
			, "fripproof", new String[] { "Fit", "HideVarnish" }
			, "flexproof", new String[] { "Algoritme" });

	/** Returns null when the edited options show back in the saved ticket opened again, else what went wrong. */
	private static String ShownBack(TGFS_TMain main, String name, String panelClass) throws Exception
	{
		AT_TTicket ticket = TGFS_TTicket.LoadTicket(name + "/Default");
		TGF_TAbstractOptionsPanel panel = Open(new TGFS_TOptionsPanelPile(main), main, ticket, panelClass);
		String[] options = sShownBack.get(name);
		Object[] shown = new Object[options.length];
		for (int i = 0; i < options.length; i++)
		{
			Component c = ShowingOption(panel, options[i]);
			if (c == null)
				return "no component shows " + options[i];
			Edit(c);
			shown[i] = Shown(c);
		}
		TGFS_TTicket.SaveTicket(ticket, name + "/Reopened");
		panel = Open(new TGFS_TOptionsPanelPile(main), main, TGFS_TTicket.LoadTicket(name + "/Reopened"), panelClass);
		List<String> wrong = new ArrayList<>();
		for (int i = 0; i < options.length; i++)
		{
			Component c = ShowingOption(panel, options[i]);
			if (c == null || !Objects.equals(shown[i], Shown(c)))
				wrong.add(options[i] + " shows " + (c == null ? "nowhere" : Shown(c)) + " instead of " + shown[i]);
		}
		return wrong.isEmpty() ? null : "opened again: " + wrong;
	}

	/** An option where the model keeps it (OptionsIn), else in the first of the ticket's steps (an expose ticket's sequence) that has it. */
	private static Object ParameterOf(AT_TTicket ticket, TGF_TAbstractOptionsModel model, String option)
	{
		Object value = OptionsIn(ticket, model).get(option);
		for (int i = 0; value == null && ticket.IsSequence() && i < ticket.SequenceTickets().size(); i++)
			value = ticket.SequenceTickets().get(i).Parameters().get(option);
		return value;
	}

	/**
	 * Where a model's options are in a ticket: its parameters; in a ticket of merged films
	 * (TGC_TMastersModel) the options of the film the panel shows.
	 */
	private static Hashtable<?, ?> OptionsIn(AT_TTicket ticket, TGF_TAbstractOptionsModel model)
	{
		if (!(model instanceof TGC_TMastersModel))
			return ticket.Parameters();
		Hashtable<?, ?> films = (Hashtable<?, ?>) ticket.Parameters().get("Masters");
		return (Hashtable<?, ?>) ((Hashtable<?, ?>) films.get(((TGC_TMastersModel) model).getCurrMasterName())).get("Options");
	}

	/**
	 * The option a component is bound to: the one it names (the editor's TGC_T... components), else
	 * the one named by what binds it: the publishable it holds, or the owner of the listener that
	 * takes its changes (a group of radio buttons).
	 */
	private static String OptionOf(Component c)
	{
		String option = OptionNamedBy(c);
		List<Object> binders = new ArrayList<>();
		for (Class<?> k = c.getClass(); option == null && !k.getName().startsWith("java"); k = k.getSuperclass())
		{
			for (Field f : k.getDeclaredFields())
			{
				if (!f.getType().isPrimitive() && !Modifier.isStatic(f.getModifiers()) && !f.getType().isArray())
				{
					try
					{
						f.setAccessible(true);
						binders.add(f.get(c));
					}
					catch (ReflectiveOperationException | RuntimeException e)
					{
					}
				}
			}
		}
		if (c instanceof AbstractButton)
		{
			for (Object l : ((AbstractButton) c).getActionListeners())
			{
				binders.add(l);
				binders.add(Owner(l));
			}
		}
		for (int i = 0; option == null && i < binders.size(); i++)
		{
			if (binders.get(i) != null && !(binders.get(i) instanceof Component))
				option = OptionNamedBy(binders.get(i));
		}
		return option;
	}

	/** The option an object names through its getOptionName(); null if it names none. */
	private static String OptionNamedBy(Object o)
	{
		try
		{
			Method m = o.getClass().getMethod("getOptionName");
			m.setAccessible(true);
			Object name = m.invoke(o);
			return name instanceof String ? (String) name : null;
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			return null;
		}
	}

	/** The object an inner class instance belongs to (its enclosing instance); null if none. */
	private static Object Owner(Object inner)
	{
		for (Field f : inner.getClass().getDeclaredFields())
		{
			if (f.isSynthetic() && f.getName().startsWith("this$"))
			{
				try
				{
					f.setAccessible(true);
					return f.get(inner);
				}
				catch (ReflectiveOperationException | RuntimeException e)
				{
				}
			}
		}
		return null;
	}

	static void Collect(Container c, List<Component> out)
	{
		for (Component k : c.getComponents())
		{
			out.add(k);
			if (k instanceof Container)
				Collect((Container) k, out);
		}
	}
}
