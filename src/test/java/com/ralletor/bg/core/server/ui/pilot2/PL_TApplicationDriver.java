package com.ralletor.bg.core.server.ui.pilot2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs Pilot through its own start (PL_TApplication.main) and plays a user at its log-on window,
 * for PL_TApplicationTest, which starts it in a process of its own (Pilot ends that process):
 * <ol>
 * <li>waits for the log-on window and prints "DRIVER WINDOW title";</li>
 * <li>signs in with the user and a wrong password, prints the alert that refuses it: "DRIVER
 * REFUSED message | info", and closes it;</li>
 * <li>signs in with the user's password; Pilot then checks its licence, and the alert it shows is
 * printed: "DRIVER ALERT message | info"; the driver presses its button and Pilot ends as its code
 * does.</li>
 * </ol>
 * Arguments: user, password (the stand-ins' settings), then Pilot's own arguments.
 */
public final class PL_TApplicationDriver
{
	private static final long sTimeOut = 60000;

	/** The standard output as the process got it: Pilot's start sends System.out to its log. */
	private static final java.io.PrintStream sOut = System.out;

	private PL_TApplicationDriver()
	{
	}

	/** The class of Pilot's start, and of its alerts: named, so that this compiles without them. */
	static final String sApplication = "com.ralletor.bg.core.server.ui.pilot2.PL_TApplication";
	private static final String sAlert = "com.ralletor.bg.core.server.ui.general.BG_TAlertDialog";

	private static boolean IsAlert(Window w)
	{
		for (Class<?> c = w.getClass(); c != null; c = c.getSuperclass())
		{
			if (c.getName().equals(sAlert))
			{
				return true;
			}
		}
		return false;
	}

	/** The first button (OK, sign in) of an alert: BG_TOptionDialog.getYesButton. */
	private static JButton YesButton(Window w)
	{
		try
		{
			return (JButton)w.getClass().getMethod("getYesButton").invoke(w);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void Out(String s)
	{
		sOut.println("DRIVER " + s);
		sOut.flush();
	}

	private static <T> T OnEdt(java.util.concurrent.Callable<T> c) throws Exception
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

	private static void Collect(Component c, Class<?> type, List<Component> into)
	{
		if (type.isInstance(c) && c.isShowing())
		{
			into.add(c);
		}
		if (c instanceof Container)
		{
			for (Component k : ((Container)c).getComponents())
			{
				Collect(k, type, into);
			}
		}
	}

	private static Window WaitForWindow(java.util.function.Predicate<Window> p, String what) throws Exception
	{
		long end = System.currentTimeMillis() + sTimeOut;
		while (System.currentTimeMillis() < end)
		{
			Window w = OnEdt(() -> {
				for (Window x : Window.getWindows())
				{
					if (x.isShowing() && p.test(x))
					{
						return x;
					}
				}
				return null;
			});
			if (w != null)
			{
				return w;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("no " + what + " within " + sTimeOut + " ms");
	}

	private static boolean IsLogonWindow(Window w)
	{
		return "LoginWindow".equals(w.getClass().getSimpleName());
	}

	/** The texts (message, info) of an alert. */
	private static String Texts(Window w) throws Exception
	{
		return OnEdt(() -> {
			List<Component> areas = new ArrayList<>();
			Collect(w, JTextArea.class, areas);
			StringBuilder sb = new StringBuilder();
			for (Component c : areas)
			{
				if (sb.length() > 0)
				{
					sb.append(" | ");
				}
				sb.append(((JTextArea)c).getText());
			}
			return sb.toString();
		});
	}

	/** Waits until the sign-in fields of the log-on window are shown, fills them, signs in. */
	private static void SignIn(Window logon, String user, String password) throws Exception
	{
		long end = System.currentTimeMillis() + sTimeOut;
		while (System.currentTimeMillis() < end)
		{
			Boolean done = OnEdt(() -> {
				List<Component> pw = new ArrayList<>();
				Collect(logon, JPasswordField.class, pw);
				if (pw.isEmpty())
				{
					return false;
				}
				List<Component> texts = new ArrayList<>();
				Collect(logon, JTextField.class, texts);
				JTextField name = null;
				for (Component c : texts)
				{
					if (!(c instanceof JPasswordField) && c.isEnabled())
					{
						name = (JTextField)c;
						break;
					}
				}
				if (name == null)
				{
					return false;
				}
				name.setText(user);
				((JPasswordField)pw.get(0)).setText(password);
				if (!YesButton(logon).isEnabled())
				{
					return false;
				}
				return true;
			});
			if (Boolean.TRUE.equals(done))
			{
				// The sign-in runs a modal progress dialog from the button's action: it is pressed
				// later on the event thread, not waited for here.
				SwingUtilities.invokeLater(() -> YesButton(logon).doClick());
				return;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("the log-on window shows no sign-in fields");
	}

	public static void main(String[] args) throws Exception
	{
		String user = args[0];
		String password = args[1];
		String[] pilotArgs = new String[args.length - 2];
		System.arraycopy(args, 2, pilotArgs, 0, pilotArgs.length);

		Thread player = new Thread(() -> {
			try
			{
				Window logon = WaitForWindow(PL_TApplicationDriver::IsLogonWindow, "log-on window");
				Out("WINDOW " + OnEdt(() -> ((java.awt.Dialog)logon).getTitle()));

				SignIn(logon, user, password + "-wrong");
				Window refusal = WaitForWindow(w -> IsAlert(w) && !IsLogonWindow(w)
						&& YesButton(w).isShowing(), "refusal");
				Out("REFUSED " + Texts(refusal));
				SwingUtilities.invokeLater(() -> YesButton(refusal).doClick());
				WaitForWindow(w -> w == logon && !refusal.isShowing(), "log-on window after the refusal");

				SignIn(logon, user, password);
				Window alert = WaitForWindow(w -> IsAlert(w) && !IsLogonWindow(w) && w != refusal
						&& YesButton(w).isShowing(), "alert after the sign-in");
				Out("ALERT " + Texts(alert));
				Thread.sleep(500);
				SwingUtilities.invokeLater(() -> YesButton(alert).doClick());
			}
			catch (Throwable t)
			{
				Out("FAILED " + t);
				t.printStackTrace(sOut);
				System.exit(5);
			}
		}, "PL_TApplicationDriver");
		player.setDaemon(true);
		player.start();

		Class.forName(sApplication).getMethod("main", String[].class).invoke(null, (Object)pilotArgs);
		// Pilot's start returned: it went past the log-on and the licence check.
		Out("STARTED");
	}
}
