/*
 * Shows a modeless properties window for one role. It has a general tab with the role's name,
 * description and color, and a tab with a table of its access rights. showDialog builds the
 * window, fills both tabs through setRole, centers and shows it, and then records it in a static
 * map keyed by owner and role; getDialog reads that map. Closing the window by its button or by
 * the menu shortcut disposes it, and the resulting windowClosed event removes its map entry.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class PL_TRoleProperties extends JDialog {
	static {
		try {
			// The "users" localization database must be registered before any Loc.translate call
			// on the keys used below. A failure is only printed, so the class still loads.
			Loc.addDatabase("users");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Map with the keys to access the dialogs. */
	private static Hashtable<ArrayList<Object>, PL_TRoleProperties> sDialogs = new Hashtable<ArrayList<Object>, PL_TRoleProperties>();
	/**
	 * Shared with the access-rights table, which reads the role's rights and the parent-right map
	 * from it.
	 */
	private PL_TModel iModel;
	private GeneralPanel iGenPanel;
	private PL_TRoleUARTable iUARTable;

	/**
	 * Gets the dialog that displays the properties of a role
	 * 
	 * @param pOwner
	 *            owner of the dialog
	 * @param pUserModel
	 *            user model
	 * @param pRole
	 *            role that is displayed
	 */
	public static PL_TRoleProperties getDialog(Window pOwner, PL_TModel pUserModel, PL_TRole pRole) {
		// The key order must match showDialog, owner first and then role, because ArrayList
		// equality compares elements position by position. The result is null when no window for
		// this pair is registered.
		ArrayList key = new ArrayList(2);
		key.add(pOwner);
		key.add(pRole);
		return sDialogs.get(key);
	}

	/**
	 * Shows the dialog that displays the properties of a role
	 * 
	 * @param pOwner
	 *            owner of the dialog
	 * @param pModel
	 *            user model
	 * @param pRole
	 *            role
	 */
	public static void showDialog(Window pOwner, PL_TModel pModel, PL_TRole pRole) {
		PL_TRoleProperties mDialog = null;
		// Only Dialog and Frame owners have matching constructors; any other Window type leaves
		// mDialog null and nothing is shown.
		if (pOwner instanceof Dialog) {
			mDialog = new PL_TRoleProperties((Dialog)pOwner, pModel, pRole);
		} else if (pOwner instanceof Frame) {
			mDialog = new PL_TRoleProperties((Frame)pOwner, pModel, pRole);
		}
		if (mDialog == null) {
			// Unexpected owner type.
			return;
		}
		mDialog.setRole(pRole);
		mDialog.setLocationRelativeTo(null); // center on screen
		// The JDialog(owner) constructors create a modeless window, so setVisible returns at once
		// and the registration below runs while the window is open.
		mDialog.setVisible(true);

		// Register the dialog in the dialog map.
		ArrayList key = new ArrayList(2);
		key.add(pOwner);
		key.add(pRole);
		sDialogs.put(key, mDialog);
		// The listener keeps this same key object so that it removes exactly this entry.
		mDialog.addWindowListener(new WindowClosedHandler(key));
	}

	private PL_TRoleProperties(Dialog pOwner, PL_TModel pModel, PL_TRole pRole) {
		super(pOwner);
		initialize(pModel, pRole);
	}

	private PL_TRoleProperties(Frame pOwner, PL_TModel pModel, PL_TRole pRole) {
		super(pOwner);
		initialize(pModel, pRole);
	}

	private void initialize(PL_TModel pModel, PL_TRole pRole) {
		iModel = pModel;
		// The window must be disposed, not merely hidden, for windowClosed to fire and clear the
		// map entry.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		build();
		setRole(pRole);
		pack();

		// The packed size becomes the lower bound, so the user cannot shrink the window below its
		// content.
		setMinimumSize(getSize());
	}

	private void build() {
		// General panel
		iGenPanel = new GeneralPanel();

		// Access rights table
		iUARTable = new PL_TRoleUARTable(iModel);
		iUARTable.ShowCheckBoxColumn(true);
		iUARTable.setRowSelectionAllowed(false);
		iUARTable.setEnabled(true);

		// put table in panel
		AccessRightsPanel accessrightpanel = new AccessRightsPanel(iUARTable);

		// ADD PANELS TO TABBED PANE
		JTabbedPane main = new JTabbedPane();
		if (BG_TSystem.MAC_OS_X) {
			main.setBorder(new EmptyBorder(15, 18, 18, 18));
		} else {
			main.setBorder(new EmptyBorder(7, 7, 7, 7));
		}

		// tabs
		main.addTab(Loc.translate("users.tab.gen"), iGenPanel);
		main.addTab(Loc.translate("users.properties.accessrights"), accessrightpanel);

		// Init CTRL-W
		setContentPane(main);
		// getMenuShortcutKeyMask gives the platform menu modifier, so the shortcut is Command-W on
		// macOS and Ctrl-W elsewhere. WHEN_IN_FOCUSED_WINDOW makes it work whichever child
		// component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
		getRootPane().getActionMap().put("close", new CloseWindowAction());
	}

	private void setRole(PL_TRole pRole) {
		// The title is the localized pattern with the role name passed as its argument.
		setTitle(Loc.translate("users.title.properties", pRole.getName()));
		iGenPanel.setRole(pRole);
		iUARTable.setRole(pRole);
		// setRole only fires a data change on the current rows; refresh also reloads the access
		// rights and the parent-right map from the model.
		iUARTable.refresh();
	}

	/**
	 * Panel that contains the table of the access rights. 
	 *
	 */
	private static class AccessRightsPanel extends JPanel {

		AccessRightsPanel(JTable pTable) {
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(7, 13, 13, 13));
			// The table goes into a scroll pane so that long lists of rights scroll inside the
			// tab.
			BG_TScrollPane accessrightscrollpane = new BG_TScrollPane(pTable);
			setLayout(new BorderLayout());
			add(accessrightscrollpane, BorderLayout.CENTER);
		}
	}

	/** Handler for window close events. */
	private static class WindowClosedHandler extends WindowAdapter {
		private Object mKey;

		WindowClosedHandler(Object pKey) {
			mKey = pKey;
		}

		@Override
		public void windowClosed(WindowEvent e) {
			// Removes the entry added by showDialog, so getDialog returns null once this window
			// has closed.
			sDialogs.remove(mKey);
		}
	}

	/** Panel with all the fields of a tab. */
	private static class GeneralPanel extends JPanel {
		private JLabel iName;
		private JTextArea iDescription;
		private JLabel iColor;

		public GeneralPanel() {
			initialize();
		}

		public void setRole(PL_TRole pRole) {
			iName.setText(pRole.getName());
			iDescription.setText(pRole.getDescription());
			// A new color icon is built each time a role is set.
			iColor.setIcon(new PL_TRolePanel.RoleIcon(pRole.getColor()));
		}

		private void initialize() {
			setLayout(new GridBagLayout());
			setOpaque(false);
			setBorder(new EmptyBorder(20, 25, 25, 25));

			iName = new JLabel();
			iDescription = new JTextArea();
			iColor = new JLabel();

			iDescription.setLineWrap(true);
			iDescription.setWrapStyleWord(true);
			// Read-only, transparent and unfocusable, the text area looks like a label but still
			// wraps at word boundaries.
			iDescription.setEditable(false);
			iDescription.setOpaque(false);
			iDescription.setFocusable(false);

			GridBagConstraints con1 = new GridBagConstraints();
			con1.anchor = GridBagConstraints.BASELINE_TRAILING;
			con1.insets.bottom = 5;
			con1.insets.right = 5;

			GridBagConstraints con2 = new GridBagConstraints();
			// REMAINDER ends the row after each value component, so each label-value pair takes
			// its own grid row.
			con2.gridwidth = GridBagConstraints.REMAINDER;
			con2.anchor = GridBagConstraints.BASELINE_LEADING;
			con2.insets.bottom = 5;

			GridBagConstraints con3 = (GridBagConstraints)con2.clone();
			// Only the description stretches horizontally, which lets its word wrap follow the
			// panel width.
			con3.weightx = 1.0;
			con3.fill = GridBagConstraints.HORIZONTAL;

			GridBagConstraints con4 = (GridBagConstraints)con1.clone();
			// The color row anchors on line ends instead of baselines; its value label holds only
			// an icon.
			con4.anchor = GridBagConstraints.LINE_END;

			GridBagConstraints con5 = (GridBagConstraints)con2.clone();
			con5.anchor = GridBagConstraints.LINE_START;

			JPanel centipan = new JPanel(new GridBagLayout());
			centipan.setOpaque(false);
			centipan.add(new JLabel(Loc.translate("users.roles.lbl.Name")), con1);
			centipan.add(iName, con2);
			centipan.add(new JLabel(Loc.translate("users.roles.lbl.Desc")), con1);
			centipan.add(iDescription, con3);
			centipan.add(new JLabel(Loc.translate("users.roles.lbl.Color")), con4);
			centipan.add(iColor, con5);

			GridBagConstraints con6 = new GridBagConstraints();
			con6.weightx = 1.0;
			con6.weighty = 1.0;
			con6.anchor = GridBagConstraints.FIRST_LINE_START;
			con6.fill = GridBagConstraints.HORIZONTAL;

			// Weight in both directions with a top-left anchor keeps the fields at the top and
			// lets extra height fall below them.
			add(centipan, con6);
		}
	}

	/** Action that is fired when the window must be closed. */
	private class CloseWindowAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Posting WINDOW_CLOSING, instead of disposing directly, runs the default close
			// operation and the listeners just as a click on the close button would.
			dispatchEvent(new WindowEvent(PL_TRoleProperties.this, WindowEvent.WINDOW_CLOSING));
		}
	}
}
