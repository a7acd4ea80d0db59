package com.ralletor.bg.stubs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.JComponent;

/**
 * For the tests of the standalone windows: runs a program's main in this process (started by
 * GuiProcess under an X display), plays the user at its log-on window when one comes (the last
 * text field before the password field takes probe.user, the password field probe.password,
 * then the default or first button, once it is enabled), waits for the window whose title matches probe.title (a
 * regular expression; probe.timeout, probe.settle in ms) and prints
 * what it shows, one line each: "PROBE WINDOW title", then "PROBE TEXT text" for its labels,
 * buttons, menus, tabs and titled borders, and "PROBE CELL value" for the first column of its
 * tables, "PROBE ITEM value" for the entries of its lists. With probe.shot set, the screen is saved there as PNG.
 * The process then ends (the programs' windows would keep it alive).
 * <p>Arguments: the main class, then its own arguments.</p>
 */
public final class WindowProbe
{
	private static final PrintStream sOut = System.out;

	private WindowProbe()
	{
	}

	private static void Out(String s)
	{
		sOut.println("PROBE " + s);
		sOut.flush();
	}

	public static void main(String[] args) throws Exception
	{
		final String mainClass = args[0];
		final String[] rest = new String[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		Pattern title = Pattern.compile(System.getProperty("probe.title", ".*"));
		long end = System.currentTimeMillis() + Long.getLong("probe.timeout", 90000L);

		Thread t = new Thread(() -> {
			try
			{
				Method m = Class.forName(mainClass).getMethod("main", String[].class);
				m.setAccessible(true);
				m.invoke(null, (Object)rest);
			}
			catch (Throwable e)
			{
				Out("MAIN FAILED " + e);
				e.printStackTrace(sOut);
			}
		}, "probe-main");
		t.setDaemon(true);
		t.start();

		boolean loggedOn = false;
		while (System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
			for (Window w : Window.getWindows())
			{
				if (!w.isShowing())
				{
					continue;
				}
				String wt = Title(w);
				if (!loggedOn && Find(w, JPasswordField.class) != null)
				{
					// the sign-in button stays disabled while the window asks the server how to sign in
					loggedOn = LogOn(w);
					if (loggedOn)
					{
						Out("LOGON " + wt);
					}
					break;
				}
				if (title.matcher(wt).find() && w.getWidth() > 0)
				{
					Thread.sleep(Long.getLong("probe.settle", 1500L));
					Report(w);
					Runtime.getRuntime().halt(0);
				}
			}
		}
		Out("TIMEOUT");
		for (Window w : Window.getWindows())
		{
			if (w.isShowing())
			{
				Report(w);
			}
		}
		Runtime.getRuntime().halt(2);
	}

	private static String Title(Window w)
	{
		String s = w instanceof Frame ? ((Frame)w).getTitle() : w instanceof Dialog ? ((Dialog)w).getTitle() : "";
		return s == null ? "" : s;
	}

	private static <T> T Find(Container c, Class<T> type)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
			{
				return type.cast(k);
			}
			if (k instanceof Container)
			{
				T r = Find((Container)k, type);
				if (r != null)
				{
					return r;
				}
			}
		}
		return null;
	}

	private static void Collect(Container c, List<Component> into)
	{
		for (Component k : c.getComponents())
		{
			into.add(k);
			if (k instanceof Container)
			{
				Collect((Container)k, into);
			}
		}
	}

	private static boolean LogOn(Window w) throws Exception
	{
		AtomicReference<Boolean> clicked = new AtomicReference<>(false);
		SwingUtilities.invokeAndWait(() -> {
			List<Component> all = new ArrayList<>();
			Collect(w, all);
			JPasswordField pw = null;
			JTextField user = null;
			JButton first = null;
			for (Component k : all)
			{
				if (k instanceof JPasswordField && pw == null)
				{
					pw = (JPasswordField)k;
				}
				else if (k instanceof JTextField && pw == null && k.isShowing() && ((JTextField)k).isEditable())
				{
					// the user's field: the last text field before the password field
					user = (JTextField)k;
				}
				else if (k instanceof JButton && first == null && k.isShowing())
				{
					first = (JButton)k;
				}
			}
			if (user != null)
			{
				user.setText(System.getProperty("probe.user", "operator"));
			}
			pw.setText(System.getProperty("probe.password", "operator"));
			JRootPane root = SwingUtilities.getRootPane(pw);
			JButton b = root != null && root.getDefaultButton() != null ? root.getDefaultButton() : first;
			if (b != null && b.isEnabled())
			{
				clicked.set(true);
				b.doClick();
			}
		});
		return clicked.get();
	}

	private static void Report(Window w) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			Out("WINDOW " + Title(w));
			List<Component> all = new ArrayList<>();
			Collect(w, all);
			if (w instanceof javax.swing.JFrame && ((javax.swing.JFrame)w).getJMenuBar() != null)
			{
				JMenuBar mb = ((javax.swing.JFrame)w).getJMenuBar();
				for (int i = 0; i < mb.getMenuCount(); i++)
				{
					JMenu m = mb.getMenu(i);
					if (m != null)
					{
						Out("TEXT " + m.getText());
					}
				}
			}
			for (Component k : all)
			{
				if (!k.isShowing())
				{
					continue;
				}
				if (k instanceof JLabel)
				{
					Text(((JLabel)k).getText());
				}
				else if (k instanceof AbstractButton)
				{
					Text(((AbstractButton)k).getText());
				}
				else if (k instanceof JTabbedPane)
				{
					JTabbedPane tp = (JTabbedPane)k;
					for (int i = 0; i < tp.getTabCount(); i++)
					{
						Text(tp.getTitleAt(i));
					}
				}
				else if (k instanceof JTable)
				{
					JTable t = (JTable)k;
					for (int r = 0; r < t.getRowCount(); r++)
					{
						Out("CELL " + t.getValueAt(r, 0));
					}
				}
				else if (k instanceof javax.swing.JList)
				{
					javax.swing.ListModel<?> lm = ((javax.swing.JList<?>)k).getModel();
					for (int i = 0; i < lm.getSize(); i++)
					{
						Out("ITEM " + lm.getElementAt(i));
					}
				}
				if (k instanceof JComponent && ((JComponent)k).getBorder() instanceof TitledBorder)
				{
					Text(((TitledBorder)((JComponent)k).getBorder()).getTitle());
				}
			}
		});
		String shot = System.getProperty("probe.shot");
		if (shot != null)
		{
			Rectangle r = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
			BufferedImage img = new Robot().createScreenCapture(r);
			ImageIO.write(img, "png", new File(shot));
			Out("SHOT " + shot);
		}
	}

	private static void Text(String s)
	{
		if (s != null && !s.trim().isEmpty())
		{
			Out("TEXT " + s.trim());
		}
	}
}
