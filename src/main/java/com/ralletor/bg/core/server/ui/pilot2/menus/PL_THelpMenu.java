/*
 * Builds the Help menu with entries for online help, an optional knowledge base, a keyboard
 * shortcuts dialog and, outside macOS, an About entry. All entries share one action class that
 * branches on its action command string: it opens a browser at a URL built from the default locale
 * and a version, or it shows a dialog. The shortcuts dialog scans every menu of the enclosing menu
 * bar when it is built. It lists each item that has an accelerator as a pair of labels in a grid,
 * starting a new column pair after 30 entries, and can print that grid as one page.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.PL_TApplication;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PL_THelpMenu extends PL_TMenu
{
	/**
	 * Placeholder {0} takes the language tag from getLanguage and {1} the help version; the
	 * templates contain no single quotes, which MessageFormat would treat as quoting.
	 */
	private static final String ONLINE_HELP_URL_TEMPLATE = "https://www.vendor.example/{0}/Support/Product?id=Automation%20Engine&ver={1}";
	private static final String KNOWLEDGE_BASE_URL_TEMPLATE = "https://www.vendor.example/{0}/Support/SearchResult?source=KBArticles&product=Automation%20Engine";
	/**
	 * Appended after the modifier text in addStroke, so Ctrl plus S is shown as "Ctrl+ S".
	 */
	private String iAccDelimiter = "+";

	//---Con/destructor------------------------------------------------------------------
	public PL_THelpMenu(PL_TFrameContext inContext, boolean aIsModal)
	{
		super(inContext, Loc.translate("p.m.HELP"), aIsModal);

		// Items appear in the order they are created here; the command string passed to each
		// action is what actionPerformed branches on.
		HelpAction onlineHelp = new HelpAction(Loc.translate("pilot2.m.ONLINE_HELP"), null, "onlinehelp");
		CreateItem(onlineHelp, "onlinehelp");

		HelpAction kb = new HelpAction(Loc.translate("pilot2.m.KNOWLEDGE_BASE"), null, "knowledgebase");
		// The knowledge base action is always built, but its item is only added when the setting
		// is "1"; with the default "0" the entry is absent.
		if ("1".equals(BGUtilities.GetString("pilot.help.kb.", "0")))
			CreateItem(kb, "knowledgebase");

		HelpAction shortcuts = new HelpAction(Loc.translate("pilot2.ac.SHORTCUTS"), null, "shortcuts");
		CreateItem(shortcuts, "shortcuts");

		// On macOS no separator or About entry is added here.
		if (!BG_TSystem.MAC_OS_X)
		{
			addSeparator();
			HelpAction ha;
			// Only the title key differs between the two looks; both use the "about" command.
			if (PL_TApplication.HasAELook())
				ha = new HelpAction(Loc.translate("p.m.ABOUT"), null, "about");
			else
				ha = new HelpAction(Loc.translate("pffe.m.ABOUT"), null, "about");
			CreateItem(ha, "about");
		}
	}

	//---Help info------------------------------------------------------------------------
	private static String createOnlineHelpURL()
	{
		return MessageFormat.format(ONLINE_HELP_URL_TEMPLATE, getLanguage(), getVersion());
	}

	private static String createKnowledgeBaseURL()
	{
		return MessageFormat.format(KNOWLEDGE_BASE_URL_TEMPLATE, getLanguage());
	}

	/**
	 * Joins language and country with a hyphen, e.g. locale de_CH gives "de-CH", while a locale
	 * with an empty country such as fr gives just "fr".
	 */
	private static String getLanguage()
	{
		Locale defaultLocale = Locale.getDefault();
		String language = defaultLocale.getLanguage();
		String country = defaultLocale.getCountry();
		StringBuffer lang = new StringBuffer(language);

		if (country != null && ! country.isEmpty())
		{
			lang.append("-");
			lang.append(country);
		}
		return lang.toString();
	}

	/**
	 * A non-empty pilot.helpversion system property overrides the build version label; an empty
	 * value counts as unset.
	 */
	private static String getVersion()
	{
		String version = System.getProperty("pilot.helpversion");
		if (version == null || version.isEmpty())
			version = BG_TBuildInfo.GetVersionLabel();

		return version;
	}

	//---HelpAction-----------------------------------------------------------------------
	private class HelpAction extends AbstractAction
	{
		public HelpAction(String aMenuTitle, KeyStroke aStroke, String aAction)
		{
			super(aMenuTitle);
			putValue(Action.ACTION_COMMAND_KEY, aAction);
			// No accelerator is set when the stroke is null, as for every item created in this
			// menu.
			if (aStroke != null) putValue(Action.ACCELERATOR_KEY, aStroke);
		}

		public void actionPerformed(ActionEvent inEvent)
		{
			String action = inEvent.getActionCommand();
			// The event source is cast to JComponent, so these actions must be fired from Swing
			// components; when no frame is found, getLastWindow supplies the dialog owner.
			JComponent c = (JComponent) inEvent.getSource();
			Frame f = BGUtilities.FrameForComponent(c);
			if (f == null) f = getLastWindow();

			//Shortcuts ---
			if ("shortcuts".equals(action))
			{
				ShortcutsDialog dialog = new ShortcutsDialog(f);
				dialog.setVisible(true);
			}
			//Application Help   ---
			else if ("onlinehelp".equals(action))
			{
				String url = createOnlineHelpURL();
				if (url != null)
				{
					// A failure to open the browser is only printed to the console; the user gets
					// no message.
					try
					{
						BGUtilities.OpenURL(url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else System.out.println("Could not create online help URL");
			}
			else if ("knowledgebase".equals(action))
			{
				String url = createKnowledgeBaseURL();
				if (url != null)
				{
					try
					{
						BGUtilities.OpenURL(url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else System.out.println("Could not create knowledge base URL");
			}
			//About   ---
			else if ("about".equals(action))
			{
				// Any command not matched above does nothing.
				PL_TApplication.DoAbout(f);
			}
		}
	}

	//---Shortcuts Dialog-----------------------------------------------------------
	private class ShortcutsDialog extends BG_TOptionDialog
	{
		private PrintPanel mPrintPanel;

		public ShortcutsDialog(Frame inFrame)
		{
			super(inFrame, Loc.translate("pilot2.tit.SHORTCUTS"));
			// The dialog is disposed on close, so each use of the shortcuts entry builds a new one
			// and rescans the menus.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			build();
		}

		private void build()
		{
			mPrintPanel = new PrintPanel(new GridBagLayout());
			mPrintPanel.setBorder(new EmptyBorder(8,8,8,8));
			JScrollPane scroller = new JScrollPane();
			scroller.setViewportView(mPrintPanel);
			scroller.getViewport().setBackground(Color.white);
			setContent(scroller);
			JButton printButton = new BG_TButton(Loc.translate("pilot2.but.print"));
			getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
			getYesButton().setVisible(true);
			addActionButton(printButton);
			pack();

			printButton.addActionListener(new PrintShortcutsHandler());
		}

		private class PrintShortcutsHandler implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				// create printerjob
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				// The panel shown on screen is itself the Printable, so the printout matches what
				// the dialog displays.
				printerJob.setPrintable(mPrintPanel);

				// display print dialog
				if (printerJob.printDialog())
				{
					try
					{
						// send to printer
						printerJob.print();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

		private class PrintPanel extends JPanel implements Printable
		{
			PrintPanel(GridBagLayout inLayout)
			{
				super(inLayout);
				setBackground(Color.WHITE);
 				// The help menu must already sit inside a PL_TMenuBar, because getMenuCount is
 				// called on the result with no null check.
 				PL_TMenuBar menubar = (PL_TMenuBar) SwingUtilities.getAncestorOfClass(PL_TMenuBar.class, PL_THelpMenu.this);

				GridBagConstraints con = new GridBagConstraints();
				con.insets = new Insets(0,0,0,0);
				con.anchor = GridBagConstraints.NORTHWEST;
				con.gridx = 0;
				// Starting at -1 puts the first menu title, after its increment, on row 0.
				con.gridy = -1;

 				// currentRow counts only shortcut entries, not menu titles, and triggers the
 				// column wrap; maxRow holds the deepest row used, for placing the filler.
 				int maxRow = 0;
 				int currentRow = 0;
				int leftInset = 0;
				int totalMenus = menubar.getMenuCount();
				for (int menuIndex = 0; menuIndex < totalMenus; ++menuIndex)
				{
					// get menu title
 					JMenu itMenu = menubar.getMenu(menuIndex);
					con.insets.left = leftInset;
					// Titles span both columns of the current column pair, while entries use gridx
					// for the name and gridx + 1 for the keys.
					con.gridwidth = 2;
	                con.gridy++;
 					JLabel menuTitle = new JLabel(itMenu.getText() + ":");
 					menuTitle.setFont(menuTitle.getFont().deriveFont(Font.BOLD));
					add(menuTitle, con);
					con.gridwidth = 1;

					Component[] menuItems = itMenu.getMenuComponents();
					for (int itemIndex = 0; itemIndex < menuItems.length; ++itemIndex)
					{
						Component itItem = menuItems[itemIndex];
						if (itItem instanceof JMenuItem && ((JMenuItem)itItem).getAccelerator() != null)
						{
							// start a new column after 30 entries
							if (currentRow == 30)
							{
								// After 30 entries the next pair starts two columns to the right;
								// gridy is reset to 0, so the first entry there lands on row 1
								// after addStroke increments it.
								con.gridx = con.gridx + 2;
								con.gridy = 0;
								currentRow = 0;
								leftInset = 8;
							}
							// Entries are indented 6 pixels more than their menu title; leftInset
							// becomes 8 once a second column pair is used.
							con.insets.left = leftInset + 6;
							con = addStroke((JMenuItem)itItem, null, con);

							++currentRow;
							if (con.gridy > maxRow) maxRow = con.gridy;
						}
						else
							if (itItem instanceof JMenu)
							{
								// Only one level of submenus is scanned; those entries are
								// prefixed with the submenu name and " > ".
								JMenu itSubMenu = (JMenu)itItem;
								Component[] subMenuItems = itSubMenu.getMenuComponents();
								for (int subItemIndex = 0; subItemIndex < subMenuItems.length; ++subItemIndex)
								{
									Component itSubItem = subMenuItems[subItemIndex];
									if (itSubItem instanceof JMenuItem && ((JMenuItem)itSubItem).getAccelerator() != null)
									{
										if (currentRow == 30)
										{
											con.gridx = con.gridx + 2;
											con.gridy = 0;
											currentRow = 0;
											leftInset = 8;
										}
										con.insets.left = leftInset + 6;
										con = addStroke((JMenuItem)itSubItem, itSubMenu.getText() + " > ", con);

										++currentRow;
										if (con.gridy > maxRow) maxRow = con.gridy;
									}
								}
							}
					}
					if (con.gridy > maxRow) maxRow = con.gridy;
				}

				// Filler panel that takes up the remaining space
				JPanel myPanel = new JPanel();
				myPanel.setBackground(Color.white);
				// The filler sits below the deepest row, spans four columns and takes all spare
				// weight, so the shortcut grid stays in the top-left corner.
				con.gridy = maxRow + 1;
				con.gridx = 0;
				con.weightx = 1;
				con.weighty = 1;
				con.gridwidth = 4;
				con.gridheight = 1;
				con.fill = GridBagConstraints.BOTH;
				super.add(myPanel, con);
			}

			/**
			 * Mutates and returns the same constraints object. An item without an accelerator, or
			 * whose maximum size has zero width or height, adds no labels and leaves the row
			 * unchanged.
			 */
			private GridBagConstraints addStroke(JMenuItem inItem, String inPrefix, GridBagConstraints inConstraints)
			{
				GridBagConstraints con = inConstraints;
				String itemText = "";
				KeyStroke stroke = inItem.getAccelerator();
				Dimension itemSize = inItem.getMaximumSize();

				if(stroke != null && itemSize.width > 0 && itemSize.height > 0)
				{
					int modifiers = stroke.getModifiers();
					// Modifier text is added only when modifiers are set, e.g. CTRL_MASK gives
					// "Ctrl+ " before the key name.
					if (modifiers > 0) itemText = KeyEvent.getKeyModifiersText(modifiers) + iAccDelimiter + " ";
					int key = stroke.getKeyCode();
					// Keystrokes defined by a typed character have no key code, so the character
					// itself is shown instead.
					if (key != KeyEvent.VK_UNDEFINED)
					{
						itemText += KeyEvent.getKeyText(stroke.getKeyCode());
					}
					else itemText += stroke.getKeyChar();
					con.gridy++;
					add(new JLabel(((inPrefix != null) ? inPrefix : "") + inItem.getText() + ":"), con);
					con.gridx++;
					con.insets.left = 6;
					add(new JLabel(itemText), con);
					// Moving back to the name column lets the next entry line up under this one;
					// the caller resets insets.left before each entry.
					con.gridx--;
				}
				return con;
			}

			public int print(Graphics inGraphics, PageFormat inPageFormat, int inPageIndex) throws PrinterException
			{
				// Everything is drawn on page 0 with no scaling; any further page index tells the
				// printer job to stop.
				if (inPageIndex != 0) return Printable.NO_SUCH_PAGE;
				Graphics2D g = (Graphics2D)inGraphics;
				// Shifting to the imageable origin keeps the panel clear of the unprintable page
				// margins.
				g.translate(inPageFormat.getImageableX(), inPageFormat.getImageableY());
				super.paint(g);
				return Printable.PAGE_EXISTS;
			}
		}
	}
}
