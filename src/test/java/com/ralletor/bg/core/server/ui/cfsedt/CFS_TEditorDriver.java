package com.ralletor.bg.core.server.ui.cfsedt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Runs a config editor through its own start (its main) in this process and plays a user at it,
 * for the tests of the config editors (CFS_TAppletTest, CFS_TEditTest), which start it in a JVM
 * of its own:
 * <ol>
 * <li>signs in at the log-on window with the user and password given;</li>
 * <li>waits for the editor's tree and prints its top rows: "DRIVER ROWS a | b | ...";</li>
 * <li>then runs the commands given, each printing what the window shows:
 * <ul>
 * <li>{@code select:a/b/c}: selects the node of that path ("DRIVER SELECTED path") and prints the
 * texts the window then shows (labels, fields, text areas): "DRIVER SHOWS t1 | t2 | ...";</li>
 * <li>{@code text:value}: puts the value into the (first editable) text area of the window;</li>
 * <li>{@code settext:old=new}: puts the new text into the field (or other text component) of the
 * window that shows the old one;</li>
 * <li>{@code combo:old=item}: picks the item in the combo box of the window that shows the old one
 * ("null": none) and has that item ("#n": its n-th item); prints its items ("DRIVER ITEMS [...]");</li>
 * <li>{@code tab:title}: shows the tab with that title;</li>
 * <li>{@code pick:item}: selects the item showing that text in a list of the window;</li>
 * <li>{@code menu:caption}: chooses the menu item with that caption from the window's menus;</li>
 * <li>{@code answer:text}: waits for the question the editor asks, prints it ("DRIVER ASKED texts"),
 * puts the text (if any) into its first empty field and answers it with its first button (yes, OK);</li>
 * <li>{@code press:caption}: presses the button with that caption;</li>
 * <li>{@code plugin:class}: for a config editor plug-in that its tree leaves out for want of a
 * licence (the stand-ins grant none): puts a new one into the tree as the tree does once the
 * licence check passed, selects it and prints what the window shows, as {@code select} does;</li>
 * <li>{@code rows:}: prints the top rows of the tree again ("DRIVER ROWS ...");</li>
 * <li>{@code shot:file.png}: saves a picture of the screen.</li>
 * </ul></li>
 * </ol>
 * "DRIVER DONE" ends a run that went through; "DRIVER FAILED ..." one that did not. Arguments: the
 * main class, the user, the password, the commands; the main class's own arguments follow "--".
 */
public final class CFS_TEditorDriver
{
	private static final long sTimeOut = 60000;
	private static final java.io.PrintStream sOut = System.out;

	private CFS_TEditorDriver()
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
		long end = System.currentTimeMillis() + sTimeOut;
		while (System.currentTimeMillis() < end)
		{
			T t = OnEdt(c);
			if (t != null)
			{
				return t;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("no " + what + " within " + sTimeOut + " ms");
	}

	private static Window WaitForWindow(Predicate<Window> p, String what) throws Exception
	{
		return WaitFor(() -> {
			for (Window x : Window.getWindows())
			{
				if (x.isShowing() && p.test(x))
				{
					return x;
				}
			}
			return null;
		}, what);
	}

	private static boolean HasYesButton(Window w)
	{
		try
		{
			Object b = w.getClass().getMethod("getYesButton").invoke(w);
			return b instanceof JButton && ((JButton)b).isShowing();
		}
		catch (ReflectiveOperationException e)
		{
			return false;
		}
	}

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

	/** Waits until the sign-in fields of the log-on window are shown, fills them, signs in. */
	private static void SignIn(Window logon, String user, String password) throws Exception
	{
		WaitFor(() -> {
			List<JPasswordField> pw = Collect(logon, JPasswordField.class, new ArrayList<>());
			JTextField name = null;
			for (JTextField c : Collect(logon, JTextField.class, new ArrayList<>()))
			{
				if (!(c instanceof JPasswordField) && c.isEnabled())
				{
					name = c;
					break;
				}
			}
			if (pw.isEmpty() || name == null)
			{
				return null;
			}
			name.setText(user);
			pw.get(0).setText(password);
			return YesButton(logon).isEnabled() ? Boolean.TRUE : null;
		}, "sign-in fields");
		// the sign-in runs a modal progress dialog from the button's action: pressed later
		SwingUtilities.invokeLater(() -> YesButton(logon).doClick());
	}

	/** The texts that the components of the window show, in order. */
	private static String Texts(Container c)
	{
		List<String> texts = new ArrayList<>();
		for (Component k : Collect(c, Component.class, new ArrayList<>()))
		{
			String t = null;
			if (k instanceof JLabel)
			{
				t = ((JLabel)k).getText();
			}
			else if (k instanceof JTextComponent)
			{
				t = ((JTextComponent)k).getText();
			}
			else if (k instanceof AbstractButton)
			{
				t = ((AbstractButton)k).getText();
			}
			if (t != null && !t.trim().isEmpty())
			{
				texts.add(t.trim());
			}
		}
		return String.join(" | ", texts);
	}

	/** The path of the tree whose nodes show the names given, expanding it on the way. */
	private static TreePath Find(JTree tree, String path)
	{
		TreeModel m = tree.getModel();
		Object node = m.getRoot();
		TreePath tp = new TreePath(node);
		for (String name : path.split("/"))
		{
			tree.expandPath(tp);
			Object next = null;
			for (int i = 0; i < m.getChildCount(node); i++)
			{
				Object k = m.getChild(node, i);
				if (name.equals(tree.convertValueToText(k, false, false, true, 0, false).trim())
						|| name.equals(String.valueOf(k)))
				{
					next = k;
					break;
				}
			}
			if (next == null)
			{
				return null;
			}
			node = next;
			tp = tp.pathByAddingChild(node);
		}
		return tp;
	}

	public static void main(String[] args) throws Exception
	{
		String main = args[0];
		String user = args[1];
		String password = args[2];
		List<String> commands = new ArrayList<>();
		List<String> appArgs = new ArrayList<>();
		boolean own = false;
		for (int i = 3; i < args.length; i++)
		{
			if ("--".equals(args[i]))
			{
				own = true;
			}
			else
			{
				(own ? appArgs : commands).add(args[i]);
			}
		}

		Thread player = new Thread(() -> {
			try
			{
				Window logon = WaitForWindow(w -> "LoginWindow".equals(w.getClass().getSimpleName()), "log-on window");
				Out("LOGON " + OnEdt(() -> ((java.awt.Dialog)logon).getTitle()));
				SignIn(logon, user, password);

				JTree tree = WaitFor(() -> {
					for (Window w : Window.getWindows())
					{
						if (w.isShowing() && w != logon)
						{
							for (JTree t : Collect(w, JTree.class, new ArrayList<>()))
							{
								if (t.getRowCount() > 0)
								{
									return t;
								}
							}
						}
					}
					return null;
				}, "editor tree");
				Window frame = OnEdt(() -> SwingUtilities.getWindowAncestor(tree));
				Thread.sleep(500);
				Callable<String> rows = () -> {
					List<String> r = new ArrayList<>();
					for (int i = 0; i < tree.getRowCount(); i++)
					{
						Object n = tree.getPathForRow(i).getLastPathComponent();
						r.add(tree.convertValueToText(n, false, false, true, i, false).trim());
					}
					return String.join(" | ", r);
				};
				Out("ROWS " + OnEdt(rows));

				for (String c : commands)
				{
					int colon = c.indexOf(':');
					String verb = c.substring(0, colon);
					String arg = c.substring(colon + 1);
					if ("select".equals(verb))
					{
						TreePath tp = OnEdt(() -> Find(tree, arg));
						if (tp == null)
						{
							throw new IllegalStateException("no node " + arg + " in the tree");
						}
						// leaving a plug-in saves it, which may ask: selected later on the event thread
						SwingUtilities.invokeLater(() -> tree.setSelectionPath(tp));
						Thread.sleep(1500);
						Out("SELECTED " + arg);
						Out("SHOWS " + OnEdt(() -> Texts(frame)));
					}
					else if ("text".equals(verb))
					{
						OnEdt(() -> {
							for (JTextArea a : Collect(frame, JTextArea.class, new ArrayList<>()))
							{
								if (a.isEditable())
								{
									a.setText(arg);
									return null;
								}
							}
							throw new IllegalStateException("no text area to edit");
						});
					}
					else if ("plugin".equals(verb))
					{
						TreePath tp = OnEdt(() -> {
							DefaultTreeModel m = (DefaultTreeModel)tree.getModel();
							MutableTreeNode root = (MutableTreeNode)m.getRoot();
							MutableTreeNode p = (MutableTreeNode)Class.forName(arg).getConstructor().newInstance();
							m.insertNodeInto(p, root, root.getChildCount());
							return new TreePath(m.getPathToRoot(p));
						});
						// leaving a plug-in saves it, which may ask: selected later on the event thread
						SwingUtilities.invokeLater(() -> tree.setSelectionPath(tp));
						Thread.sleep(1500);
						Out("OPENED " + arg + " as " + OnEdt(() -> tree.convertValueToText(tp.getLastPathComponent(), true, false, true, 0, false)));
						Out("SHOWS " + OnEdt(() -> Texts(frame)));
					}
					else if ("settext".equals(verb))
					{
						String old = arg.substring(0, arg.indexOf('='));
						String text = arg.substring(arg.indexOf('=') + 1);
						OnEdt(() -> {
							// text fields first, then other text components (smart name fields)
							List<JTextComponent> fields = new ArrayList<>(Collect(frame, JTextField.class, new ArrayList<>()));
							for (JTextComponent f : Collect(frame, JTextComponent.class, fields))
							{
								if (old.equals(f.getText()) && f.isEditable())
								{
									f.setText(text);
									return null;
								}
							}
							throw new IllegalStateException("no field showing " + old);
						});
						Out("SET " + old + " -> " + text);
					}
					else if ("tab".equals(verb))
					{
						OnEdt(() -> {
							for (JTabbedPane t : Collect(frame, JTabbedPane.class, new ArrayList<>()))
							{
								if (t.indexOfTab(arg) >= 0)
								{
									t.setSelectedIndex(t.indexOfTab(arg));
									return null;
								}
							}
							throw new IllegalStateException("no tab " + arg);
						});
						Thread.sleep(1000);
						Out("SHOWS " + OnEdt(() -> Texts(frame)));
					}
					else if ("pick".equals(verb))
					{
						OnEdt(() -> {
							for (JList<?> l : Collect(frame, JList.class, new ArrayList<>()))
							{
								for (int i = 0; i < l.getModel().getSize(); i++)
								{
									if (arg.equals(String.valueOf(l.getModel().getElementAt(i))))
									{
										l.setSelectedIndex(i);
										return null;
									}
								}
							}
							throw new IllegalStateException("no list item " + arg);
						});
						Out("PICKED " + arg);
					}
					else if ("combo".equals(verb))
					{
						String old = arg.substring(0, arg.indexOf('='));
						String item = arg.substring(arg.indexOf('=') + 1);
						// a combo that a server fills may fill after the page shows: waited for
						String[] seen = { "" };
						Callable<List<String>> pick = () -> {
							seen[0] = "";
							for (JComboBox<?> b : Collect(frame, JComboBox.class, new ArrayList<>()))
							{
								List<String> items = new ArrayList<>();
								for (int i = 0; i < b.getItemCount(); i++)
								{
									items.add(String.valueOf(b.getItemAt(i)));
								}
								int i = item.startsWith("#") ? Integer.parseInt(item.substring(1)) : items.indexOf(item);
								if (b.isEnabled() && old.equals(String.valueOf(b.getSelectedItem())) && i >= 0 && i < items.size())
								{
									b.setSelectedIndex(i);
									return items;
								}
								seen[0] += b.getSelectedItem() + items.toString() + " ";
							}
							return null;
						};
						try
						{
							Out("ITEMS " + WaitFor(pick, "combo box showing " + old + " with " + item));
						}
						catch (IllegalStateException e)
						{
							throw new IllegalStateException(e.getMessage() + ": " + seen[0], e);
						}
					}
					else if ("menu".equals(verb))
					{
						JMenuItem item = OnEdt(() -> {
							JMenuBar bar = frame instanceof JFrame ? ((JFrame)frame).getJMenuBar() : null;
							for (JRootPane rp : Collect(frame, JRootPane.class, new ArrayList<>()))
							{
								if (rp.getJMenuBar() != null)
								{
									bar = rp.getJMenuBar();
								}
							}
							for (int i = 0; bar != null && i < bar.getMenuCount(); i++)
							{
								for (Component k : bar.getMenu(i).getMenuComponents())
								{
									if (k instanceof JMenuItem && arg.equals(((JMenuItem)k).getText()))
									{
										return (JMenuItem)k;
									}
								}
							}
							throw new IllegalStateException("no menu item " + arg);
						});
						// the item may open a modal question: chosen later on the event thread
						SwingUtilities.invokeLater(() -> item.doClick());
						Thread.sleep(1500);
						Out("CHOSE " + arg);
						Out("SHOWS " + OnEdt(() -> Texts(frame)));
					}
					else if ("answer".equals(verb))
					{
						Window q = WaitForWindow(w -> w != frame && !"LoginWindow".equals(w.getClass().getSimpleName())
								&& HasYesButton(w), "question");
						Out("ASKED " + OnEdt(() -> Texts(q)));
						OnEdt(() -> {
							for (JTextField f : Collect(q, JTextField.class, new ArrayList<>()))
							{
								if (!arg.isEmpty() && f.isEditable() && f.getText().isEmpty())
								{
									f.setText(arg);
									break;
								}
							}
							return null;
						});
						SwingUtilities.invokeLater(() -> YesButton(q).doClick());
						Thread.sleep(1500);
					}
					else if ("press".equals(verb))
					{
						AbstractButton b = OnEdt(() -> {
							for (AbstractButton x : Collect(frame, AbstractButton.class, new ArrayList<>()))
							{
								if (arg.equals(x.getText()))
								{
									return x;
								}
							}
							throw new IllegalStateException("no button " + arg);
						});
						// the button may open a modal question: pressed later on the event thread
						SwingUtilities.invokeLater(() -> b.doClick());
						Thread.sleep(1000);
						Out("PRESSED " + arg);
					}
					else if ("rows".equals(verb))
					{
						Out("ROWS " + OnEdt(rows));
					}
					else if ("shot".equals(verb))
					{
						Rectangle r = OnEdt(() -> frame.getBounds());
						BufferedImage img = new Robot().createScreenCapture(r);
						ImageIO.write(img, "png", new File(arg));
						Out("SHOT " + arg);
					}
				}
				Out("DONE");
				System.exit(0);
			}
			catch (Throwable t)
			{
				Out("FAILED " + t);
				t.printStackTrace(sOut);
				System.exit(5);
			}
		}, "CFS_TEditorDriver");
		player.setDaemon(true);
		player.start();

		Class.forName(main).getMethod("main", String[].class).invoke(null, (Object)appArgs.toArray(new String[0]));
	}
}
