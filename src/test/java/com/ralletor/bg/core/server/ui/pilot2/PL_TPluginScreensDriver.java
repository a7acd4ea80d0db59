package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UpdateHandler;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * For PL_TPluginScreensTest (run in a process of its own): starts Pilot behind its licence check
 * and opens each plug-in screen of the config server's Tools/PilotPlus/Default/Plugins.
 * <p>
 * The steps of PL_TApplication.logon(String[]) run as there, except the licence check of the
 * sign-in (the stand-ins refuse every licence): the user signs in at the log-on window (played
 * here), then PL_TApplication's own initialize() and start() build the main frame with its views.
 * Each plug-in the frame's plug-in handler lists is then chosen as the user chooses it
 * (PL_TFrame.SelectPlugin: its node in the views tree); a screen opens when the frame's selected
 * plug-in is of that class and its panel shows a visible component. Dialogs that come up while a
 * screen opens (server errors) are printed and closed.
 * </p>
 * Prints "DRIVER OPENED name class", "DRIVER FAILED name class why", "DRIVER DIALOG name text",
 * then "DRIVER DONE n". Arguments: user, password.
 */
public final class PL_TPluginScreensDriver
{
	private static final PrintStream sOut = System.out;
	private static final long sTimeOut = 60000;
	/** How long a screen may take to open. */
	private static final long sOpenTime = 20000;
	/** How long all screens may take: the screens left then are reported as not tried. */
	private static final long sAllTime = 120000;
	/** The views whose rows are printed (ROWS name [rows of each table or list]): -Ddriver.rows=a,b */
	private static final List<String> sRowsOf = List.of(System.getProperty("driver.rows", "").split(","));
	/** What is being opened, for the dialogs that come up meanwhile. */
	private static volatile String sOpening = "start";

	private PL_TPluginScreensDriver()
	{
	}

	private static void Out(String s)
	{
		sOut.println("DRIVER " + s);
		sOut.flush();
	}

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

	/** The rows of the view's tables and lists that have any, once one has two (or the time is up). */
	private static List<Integer> Rows(PL_TFrame frame, long end) throws Exception
	{
		List<Integer> rows = new ArrayList<>();
		while (System.currentTimeMillis() < end && (rows.isEmpty() || rows.stream().allMatch(n -> n < 2)))
		{
			Thread.sleep(300);
			rows = OnEdt(() -> {
				List<Component> all = new ArrayList<>();
				Collect(frame.getSelectedPlugin().getPanel(), all);
				List<Integer> n = new ArrayList<>();
				for (Component c : all)
				{
					int k = c instanceof JTable ? ((JTable)c).getRowCount() : c instanceof JList ? ((JList<?>)c).getModel().getSize() : 0;
					if (k > 0)
					{
						n.add(k);
					}
				}
				return n;
			});
		}
		return rows;
	}

	private static void Collect(Component c, List<Component> into)
	{
		into.add(c);
		if (c instanceof Container)
		{
			for (Component k : ((Container)c).getComponents())
			{
				Collect(k, into);
			}
		}
	}

	/** Plays the user at the log-on window: user name, password, then its default button. */
	private static void SignIn(String user, String password) throws Exception
	{
		long end = System.currentTimeMillis() + sTimeOut;
		while (System.currentTimeMillis() < end)
		{
			Boolean done = OnEdt(() -> {
				for (Window w : Window.getWindows())
				{
					if (!w.isShowing() || !"LoginWindow".equals(w.getClass().getSimpleName()))
					{
						continue;
					}
					List<Component> all = new ArrayList<>();
					Collect(w, all);
					JPasswordField pw = null;
					JTextField name = null;
					for (Component k : all)
					{
						if (k instanceof JPasswordField && k.isShowing())
						{
							pw = (JPasswordField)k;
						}
						else if (k instanceof JTextField && pw == null && k.isShowing() && k.isEnabled())
						{
							name = (JTextField)k;
						}
					}
					JRootPane root = SwingUtilities.getRootPane(w);
					JButton ok = root != null ? root.getDefaultButton() : null;
					if (pw == null || name == null || ok == null)
					{
						return false;
					}
					name.setText(user);
					pw.setText(password);
					if (!ok.isEnabled())
					{
						return false;
					}
					SwingUtilities.invokeLater(ok::doClick);
					return true;
				}
				return false;
			});
			if (Boolean.TRUE.equals(done))
			{
				return;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("the log-on window shows no sign-in fields");
	}

	private static Object Call(Object target, Class<?> owner, String method, Class<?>[] types, Object... args)
			throws Exception
	{
		Method m = owner.getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	private static void Set(Object target, Class<?> owner, String field, Object value) throws Exception
	{
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** PL_TApplication.logon(String[]), its licence check of the sign-in left out. */
	private static PL_TApplication LogOn(String user, String password) throws Exception
	{
		Thread player = new Thread(() -> {
			try
			{
				SignIn(user, password);
			}
			catch (Exception e)
			{
				Out("FAILED sign-in " + e);
			}
		}, "sign-in");
		player.setDaemon(true);
		player.start();
		return OnEdt(() -> {
			PL_TApplication app = new PL_TApplication();
			Set(app, PL_TApplication.class, "iManager", app.init("com.ralletor.bg.core.server.ui.pilot2.view.PL_TFrame"));
			Call(app, EG_TApplication.class, "setParameters", new Class<?>[] {String[].class}, (Object)new String[0]);
			Loc.addDatabase("pilot2");
			Loc.addDatabase("applications");
			Loc.addDatabase("tasks");
			Loc.addDatabase("softwareupdate_clientapps");
			BG_THelpManager.setInstance(new PL_THelpManager());
			com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager.setInstance(new PL_TConfigureManager());
			Class<?> updates = Class.forName(PL_TApplication.class.getName() + "$PilotUpdateHandler");
			java.lang.reflect.Constructor<?> c = updates.getDeclaredConstructor(PL_TApplication.class);
			c.setAccessible(true);
			UpdateHandler handler = (UpdateHandler)c.newInstance(app);
			Set(app, EG_TApplication.class, "iUpdateHandler", handler);

			// EG_TApplication.logon: the sign-in, then (past its licence check) the application name
			UserInfo.logon(null, handler, null);
			String title = Loc.translate("pl.title");
			UserInfo.getAuthenticateServer().setApplicationName(title);
			UserInfo.GetLogonServer().SetApplicationName(title);
			BG_TEBListener.SetHost(UserInfo.GetLogonServer().GetHost());
			return app;
		});
	}

	/** The texts a dialog shows: labels, text areas and buttons. */
	private static String Texts(Window w)
	{
		List<Component> all = new ArrayList<>();
		Collect(w, all);
		StringBuilder sb = new StringBuilder(w instanceof Dialog ? String.valueOf(((Dialog)w).getTitle()) : "");
		for (Component k : all)
		{
			String t = k instanceof JLabel ? ((JLabel)k).getText()
					: k instanceof JTextComponent && !(k instanceof JTextField) ? ((JTextComponent)k).getText() : null;
			if (t != null && !t.trim().isEmpty() && k.isShowing())
			{
				sb.append(" | ").append(t.trim().replace('\n', ' '));
			}
		}
		return sb.toString();
	}

	/** Closes the modal dialogs shown (the log-on window aside), printing what they say. */
	private static void CloseDialogs()
	{
		for (Window w : Window.getWindows())
		{
			if (w.isShowing() && w instanceof Dialog && ((Dialog)w).isModal()
					&& !"LoginWindow".equals(w.getClass().getSimpleName()))
			{
				Out("DIALOG " + sOpening + " " + Texts(w));
				w.dispose();
			}
		}
	}

	/** A visible component inside the plug-in's panel, or null. */
	private static Component Shown(JPanel panel)
	{
		if (panel == null || !panel.isShowing() || panel.getWidth() <= 0 || panel.getHeight() <= 0)
		{
			return null;
		}
		List<Component> all = new ArrayList<>();
		Collect(panel, all);
		for (Component k : all)
		{
			if (k != panel && k.isShowing() && k.getWidth() > 0 && k.getHeight() > 0)
			{
				return k;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		Thread closer = new Thread(() -> {
			while (true)
			{
				try
				{
					Thread.sleep(500);
					SwingUtilities.invokeLater(PL_TPluginScreensDriver::CloseDialogs);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}, "dialog-closer");
		closer.setDaemon(true);
		closer.start();
		try
		{
			PL_TApplication app = LogOn(args[0], args[1]);
			OnEdt(() -> {
				Call(app, PL_TApplication.class, "initialize", new Class<?>[0]);
				Msg.SetActiveWindowMgr(app);
				return null;
			});
			OnEdt(() -> {
				app.start();
				return null;
			});
			PL_TFrame frame = OnEdt(() -> {
				for (Window w : Window.getWindows())
				{
					if (w instanceof PL_TFrame && w.isShowing())
					{
						return (PL_TFrame)w;
					}
				}
				return null;
			});
			if (frame == null)
			{
				throw new IllegalStateException("no main frame");
			}
			Out("FRAME " + frame.getTitle());

			// the plug-ins of the config server, as the frame's plug-in handler read them
			Map<String, Object> plugins = new TreeMap<>(OnEdt(() -> frame.GetFrameContext().getPluginHandler().getConfigServerData(true)));
			long allEnd = System.currentTimeMillis() + sAllTime;
			for (Map.Entry<String, Object> p : plugins.entrySet())
			{
				String name = p.getKey();
				String cls = (String)((Map<?, ?>)p.getValue()).get("class");
				if (System.currentTimeMillis() > allEnd)
				{
					Out("FAILED " + name + " " + cls + " not tried (the screens took over " + sAllTime / 1000 + " s)");
					continue;
				}
				sOpening = name;
				SwingUtilities.invokeLater(() -> frame.SelectPlugin(cls));
				long end = System.currentTimeMillis() + sOpenTime;
				String shown = null;
				String selected = null;
				while (shown == null && System.currentTimeMillis() < end)
				{
					Thread.sleep(300);
					Object[] state = OnEdt(() -> {
						PL_IPlugin plugin = frame.getSelectedPlugin();
						if (plugin == null || !plugin.getClass().getName().equals(cls))
						{
							return new Object[] {plugin == null ? null : plugin.getClass().getName(), null};
						}
						Component c = Shown(plugin.getPanel());
						return new Object[] {cls, c == null ? null : c.getClass().getSimpleName()};
					});
					selected = (String)state[0];
					shown = (String)state[1];
				}
				if (shown != null)
				{
					Out("OPENED " + name + " " + cls + " shows " + shown);
					if (sRowsOf.contains(name))
					{
						Out("ROWS " + name + " " + Rows(frame, end));
					}
				}
				else
				{
					Out("FAILED " + name + " " + cls + " " + (cls.equals(selected) ? "shows nothing" : "not selected (selected: " + selected + ")"));
				}
			}
			Out("DONE " + plugins.size());
		}
		catch (Throwable t)
		{
			Out("FAILED start " + t);
			t.printStackTrace(sOut);
		}
		try
		{
			// the icons asked for that the client folder does not have (dat/icons)
			Out("MISSING ICONS " + Call(null, com.ralletor.bg.core.server.ui.general.BG_TImageIcon.class, "GetMissingImages", new Class<?>[0]));
		}
		catch (Exception e)
		{
			e.printStackTrace(sOut);
		}
		sOut.flush();
		Runtime.getRuntime().halt(0);
	}
}
