/*
 * Builds a Swing toolbar whose contents are rebuilt from the current plugin on every plugin
 * change. The constructor creates the search field, the job selector, the new-job button and an
 * optional info button, and reads job settings from the frame context. setHistoryActions adds a
 * back/forward navigation item. Each pluginChanged call clears the bar and re-adds items in a
 * fixed order: navigation, selector, new job, info, the plugin's view items, then on Mac OS X a
 * glue and the search field. Whether item labels show is kept in mTextVisible, set from the popup
 * menu or the preferences table. setHistoryActions and setViewRelatedItemsVisible take effect only
 * at the next pluginChanged, since only that method adds components.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class PL_TToolBar extends JToolBar implements PL_IPluginListener, BG_IFreeable {

	/**
	 * Starts true and is copied into each labelled container as it is created, so it sets the
	 * initial label state of later items.
	 */
	private boolean mTextVisible = true;
	/**
	 * Cleared by init when the context has jobs disabled; it gates both the selector and the
	 * new-job button.
	 */
	private boolean mShowJobRelatedItems = true;
	/**
	 * False by default, so plugin view items appear only after setViewRelatedItemsVisible(true)
	 * and a later pluginChanged.
	 */
	private boolean mShowViewRelatedItems = false;
	private BG_TSearchField mSearchField;
	/**
	 * Stays null until setHistoryActions runs, and pluginChanged skips navigation while it is
	 * null.
	 */
	private BG_TToolbarItemContainer mNavigationToolbarItem;
	private JButton mGoBackButtonToolbarItem;
	private JButton mGoForwardButtonToolbarItem;
	private JButton mNewJobToolbarItem;
	private JButton mInfoToolbarItem;
	private BG_TToolbarItemContainer mSearchFieldToolbarItem;
	private PL_TSelectorPanel mSelectorToolbarItem;
	/**
	 * Both popup actions are created only on Mac OS X, and setTextVisible(boolean) uses them only
	 * under the same check.
	 */
	private IconAndTextAction mIconAndTextAction;
	private IconOnlyAction mIconOnlyAction;
	/**
	 * Fallback from the frame context, used when the plugin gives no "newjob" action.
	 */
	private Action mDefaultNewJobAc = null;
	
	/**
	 * Recurses through nested containers but stops at each BG_TToolbarItemContainer, so anything
	 * nested inside one is not visited.
	 */
	private static void setTextVisible(Container container, boolean textVisible) {
		for (Component c : container.getComponents()) {
			if (c instanceof BG_TToolbarItemContainer) {
				((BG_TToolbarItemContainer) c).setTextVisible(textVisible);
			} else if (c instanceof Container) {
				setTextVisible((Container) c, textVisible);
			}
		}
	}
	
	public void setViewRelatedItemsVisible(boolean visible) {
		// Only stores the flag; the bar changes at the next pluginChanged.
		mShowViewRelatedItems = visible;
	}

	public void setHistoryActions(Action backAc, Action forwardAc) {
		if (BG_TSystem.MAC_OS_X) {
			mGoBackButtonToolbarItem = new BG_TButton(backAc);
			mGoBackButtonToolbarItem.setText("");
			// These client properties are Aqua look-and-feel hints that draw the buttons as
			// textured segments.
			mGoBackButtonToolbarItem.putClientProperty("JButton.buttonType", "segmentedTextured");
			mGoBackButtonToolbarItem.setFocusable(false);
			// On the listed older releases the two buttons form one control, first and last
			// segments with triangle icons; on later releases each is a standalone segment.
			if (BG_TSystem.MAVERICKS || BG_TSystem.MOUNTAIN_LION || BG_TSystem.LION || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LEOPARD || BG_TSystem.TIGER) {
				mGoBackButtonToolbarItem.putClientProperty("JButton.segmentPosition", "first");
				mGoBackButtonToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("goback-triangle_template"));
			} else {
				mGoBackButtonToolbarItem.putClientProperty("JButton.segmentPosition", "only");
				mGoBackButtonToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("goback_template"));
			}
			mGoForwardButtonToolbarItem = new BG_TButton(forwardAc);
			mGoForwardButtonToolbarItem.setText("");
			mGoForwardButtonToolbarItem.putClientProperty("JButton.buttonType", "segmentedTextured");
			mGoForwardButtonToolbarItem.setFocusable(false);
			if (BG_TSystem.MAVERICKS || BG_TSystem.MOUNTAIN_LION || BG_TSystem.LION || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LEOPARD || BG_TSystem.TIGER) {
				mGoForwardButtonToolbarItem.putClientProperty("JButton.segmentPosition", "last");
				mGoForwardButtonToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("goforward-triangle_template"));
			} else {
				mGoForwardButtonToolbarItem.putClientProperty("JButton.segmentPosition", "only");
				mGoForwardButtonToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("goforward_template"));
			}
		} else {
			mGoBackButtonToolbarItem = new BG_TToolbarIconButton(backAc);
			mGoBackButtonToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("goback_template"));
			mGoBackButtonToolbarItem.setText("");
			mGoForwardButtonToolbarItem = new BG_TToolbarIconButton(forwardAc);
			mGoForwardButtonToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("goforward_template"));
			mGoForwardButtonToolbarItem.setText("");
		}
		// A transparent, non-floating inner toolbar holds both buttons, so they act as one
		// labelled item in the outer bar.
		JToolBar tb = new JToolBar();
		tb.setOpaque(false);
		tb.setFloatable(false);
		tb.setRollover(true);
		tb.setFocusable(false);
		tb.setBorder(BorderFactory.createEmptyBorder());
		tb.add(mGoBackButtonToolbarItem);
		if (BG_TSystem.MAC_OS_X) {
			// On later Mac releases a negative strut pulls the two standalone buttons together: -5
			// on Yosemite, -7 otherwise.
			if (!BG_TSystem.MAVERICKS && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.LION && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LEOPARD && !BG_TSystem.TIGER) {
				if (BG_TSystem.YOSEMITE) {
		            tb.add(Box.createHorizontalStrut(-5));
		        } else {
                    tb.add(Box.createHorizontalStrut(-7));
                }
			}
		}
		tb.add(mGoForwardButtonToolbarItem);
		mNavigationToolbarItem = new BG_TToolbarItemContainer(tb);
		mNavigationToolbarItem.setText(Loc.translate("pilot2.toolbar.back"));
		mNavigationToolbarItem.setTextVisible(mTextVisible);
	}

	/**
	 * Off Mac OS X only the flag is stored, so existing containers keep their labels until they
	 * are rebuilt.
	 */
	public void setTextVisible(boolean flag) {
		mTextVisible = flag;
		if (BG_TSystem.MAC_OS_X) {
			setTextVisible(this, flag);
			// Keeps the two popup check items in step so exactly one shows as selected.
			mIconAndTextAction.putValue(javax.swing.Action.SELECTED_KEY, flag);
			mIconOnlyAction.putValue(javax.swing.Action.SELECTED_KEY, !flag);
		}
	}
	
	/**
	 * A null or non-Hashtable argument is ignored. Only an explicit Boolean.FALSE hides text; a
	 * missing key shows it, and a non-Boolean value throws ClassCastException.
	 */
	public void SetUserPreferences(Object settings) {
		Hashtable table = null;
		if (settings instanceof Hashtable) {
			table = (Hashtable)settings;
		}
		if (table == null) {
			return;
		}
		Boolean textVisible = (Boolean)table.get("TextVisible");
		if (Boolean.FALSE.equals(textVisible)) {
			setTextVisible(false);
		} else {
			setTextVisible(true);
		}
	}
	
	public Object GetUserPreferences() {
		// Holds only the "TextVisible" key, the one SetUserPreferences reads back.
		Hashtable table = new Hashtable<String, Object>(2);
		table.put("TextVisible", mTextVisible);
		return table;
	}
	
	public void pluginChanged(String str, PL_IPlugin plugin) {
		// Rebuilding from empty keeps items from the previous plugin from piling up.
		removeAll();
		if (mNavigationToolbarItem != null) {
			if (BG_TSystem.MAC_OS_X) {
				add(Box.createHorizontalStrut(1));
			} else {
				add(Box.createHorizontalStrut(5));
			}
			add(mNavigationToolbarItem);
		}
		if (mShowJobRelatedItems) {
			if (mSelectorToolbarItem != null) {
				if (!BG_TSystem.MAC_OS_X) {
					add(Box.createHorizontalStrut(5));
				}
				add(mSelectorToolbarItem);
			}
		}
		if (mShowJobRelatedItems) {
			if (mNewJobToolbarItem != null) {
				// The plugin's action wins over the context default; if both are null the button
				// keeps whatever action it had before.
				Action ac = plugin.GetActionForMenuItem("newjob");
				if (ac != null) {
					mNewJobToolbarItem.setAction(ac);
					mNewJobToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("job_new_menu"));
					mNewJobToolbarItem.setToolTipText(Loc.translate("p.tt.JNEW"));
				} else if (mDefaultNewJobAc != null) {
					mNewJobToolbarItem.setAction(mDefaultNewJobAc);
					mNewJobToolbarItem.setToolTipText(Loc.translate("p.tt.JNEW"));
				}
				if (!BG_TSystem.MAC_OS_X) {
					add(Box.createHorizontalStrut(5));
				}
				// On Mac OS X each rebuild wraps the button in a fresh container to give it a
				// label below the icon.
				if (BG_TSystem.MAC_OS_X) {
					mNewJobToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("toolbar_button_new_job_template"));
					mNewJobToolbarItem.setText(null);
					BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(mNewJobToolbarItem);
					container.setText(Loc.translate("pilot2.toolbar.newjob"));
					container.setTextVisible(mTextVisible);
					add(container);
				} else {
					add(mNewJobToolbarItem);
				}
			}
		}
		if (mInfoToolbarItem != null) {
			Action ac = plugin.GetActionForMenuItem("properties");
			// A null action is set too, clearing the old one, and the button is then disabled.
			mInfoToolbarItem.setAction(ac);
			if (ac == null) {
				mInfoToolbarItem.setEnabled(false);
			}
			if (BG_TSystem.MAC_OS_X) {
				mInfoToolbarItem.setIcon(BG_TImageIcon.LoadImageFor("toolbar_button_info"));
				mInfoToolbarItem.setText(null);
				BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(mInfoToolbarItem);
				container.setText("Info");
				add(Box.createHorizontalStrut(25));
				add(container);
			} else {
				add(mInfoToolbarItem);
			}
		}
		// Set when the plugin supplies a Box.Filler; on Mac OS X the bar then adds no glue of its
		// own.
		boolean fillerPresent = false;
		if (mShowViewRelatedItems) {
			Object[] items = plugin.getToolbarItems(false);
			if (items != null) {
				// A leading spacer comes first: a 34-pixel strut on Mac OS X, and null, meaning a
				// separator, elsewhere. For items [action, filler, component] off Mac the bar gets
				// a separator, an icon button, a 5-pixel strut and the component.
				if (items.length > 0) {
					if (BG_TSystem.MAC_OS_X) {
						addToolbarItem(Box.createHorizontalStrut(34));
					} else {
						addToolbarItem(null);
					}
				}
				for (Object item : items) {
					addToolbarItem(item);
					if (isFillerItem(item)) {
						fillerPresent = true;
					}
				}
			}
		}
		if (BG_TSystem.MAC_OS_X) {
			if (!fillerPresent) {
				add(Box.createHorizontalGlue());
			}
			// The placeholder field is shown first and replaced by the first BG_TSearchField the
			// plugin supplies, if any.
			mSearchFieldToolbarItem.setItem(mSearchField);
			add(mSearchFieldToolbarItem);
			// Plugin items are read again here whether or not view items are shown.
			Object[] items = plugin.getToolbarItems(false);
			if (items != null) {
				for (Object item : items) {
					if (item instanceof BG_TSearchField) {
						((BG_TSearchField) item).putClientProperty("JSearchField.buttonType", "segmentedTextured");
						mSearchFieldToolbarItem.setItem((BG_TSearchField) item);
						break;
					}
				}
			}
		}
		// Revalidate and repaint are needed because children changed after the last layout pass.
		this.revalidate();
		this.repaint();
	}
	
	public void BGFree() {
		// Clearing the children leaves the bar empty until the next pluginChanged.
		this.removeAll();
	}

	/**
	 * Runs last in the constructor; the job flag it may clear is read by each later pluginChanged.
	 */
	private void init(PL_TFrameContext ctx) {
		if (!ctx.IsJobEnabled()) {
			mShowJobRelatedItems = false;
		}
		mDefaultNewJobAc = ctx.GetAction("newjob");
	}

	/**
	 * Off Mac a null adds a separator and a filler becomes a fixed 5-pixel strut; on Mac a null
	 * adds nothing. Actions become icon buttons, other components are added as is, and any other
	 * object is dropped.
	 */
	private void addToolbarItem(Object item) {
		if (item == null) {
			if (!BG_TSystem.MAC_OS_X) {
				addSeparator();
			}
		} else if (item instanceof Action) {
			add(new BG_TToolbarIconButton((Action) item));
		} else if (!BG_TSystem.MAC_OS_X && isFillerItem(item)) {
			add(Box.createHorizontalStrut(5));
		} else if (item instanceof Component) {
			add((Component) item);
		}
	}

	private boolean isFillerItem(Object obj) {
		return obj instanceof Box.Filler;
	}
	
	private class IconAndTextAction extends AbstractAction {

		public IconAndTextAction() {
			super(Loc.translate("pilot2.mi.iconandtext"));
			// Starts selected to match the initial true value of mTextVisible.
			this.putValue(SELECTED_KEY, Boolean.TRUE);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Calls the instance setTextVisible(boolean), which also updates both actions'
			// selected state.
			setTextVisible(true);
		}
		
	}
	
	private class IconOnlyAction extends AbstractAction {
		
		public IconOnlyAction() {
			super(Loc.translate("pilot2.mi.icononly"));
		}
		
		public void actionPerformed(ActionEvent e) {
			setTextVisible(false);
		}
		
	}

	/**
	 * ext may be null; no components are added here, only at pluginChanged.
	 */
	public PL_TToolBar(PL_IAppExtension ext, PL_TFrameContext ctx, Action infoToolbarItem) {
		this.setOpaque(false);
		this.setFloatable(false);
		this.setRollover(true);
		this.setFocusable(false);
		if (BG_TSystem.MAC_OS_X) {
			mIconAndTextAction = new IconAndTextAction();
			mIconOnlyAction = new IconOnlyAction();
			// The label-mode popup menu exists only on Mac OS X.
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(new JCheckBoxMenuItem(mIconAndTextAction));
			popupMenu.add(new JCheckBoxMenuItem(mIconOnlyAction));
			this.setComponentPopupMenu(popupMenu);
		}
		mSearchField = new BG_TSearchField();
		// The default search field is disabled, standing in until a plugin supplies its own.
		mSearchField.setEnabled(false);
		mSearchField.putClientProperty("JSearchField.buttonType", "segmentedTextured");
		mSelectorToolbarItem = new PL_TSelectorPanel(ctx.GetJobSelectorModel());
		if (BG_TSystem.MAC_OS_X) {
			mNewJobToolbarItem = new BG_TButton(infoToolbarItem);
			mNewJobToolbarItem.putClientProperty("JButton.buttonType", "segmentedTextured");
			mNewJobToolbarItem.putClientProperty("JButton.segmentPosition", "only");
			mNewJobToolbarItem.setFocusable(false);
		} else {
			mNewJobToolbarItem = new BG_TToolbarIconButton(infoToolbarItem);
		}
		// The info button is created only when the setting reads "1"; the default "0" leaves it
		// null, and pluginChanged then skips it.
		if ("1".equals(BGUtilities.GetString("pilot.toolbar.infobutton", "0"))) {
			if (BG_TSystem.MAC_OS_X) {
				mInfoToolbarItem = new JButton(infoToolbarItem);
				mInfoToolbarItem.putClientProperty("JButton.buttonType", "segmentedTextured");
				mInfoToolbarItem.putClientProperty("JButton.segmentPosition", "only");
				mInfoToolbarItem.setFocusable(false);
			} else {
				mInfoToolbarItem = new BG_TToolbarIconButton(infoToolbarItem);
			}
		}
		mSearchFieldToolbarItem = new BG_TToolbarItemContainer(mSearchField);
		mSearchFieldToolbarItem.setText(Loc.translate("pilot2.toolbar.search"));
		if (ext != null) {
			ext.CreateToolbarBrandIcon();
		}
		// The custom layout is set after all items exist.
		this.setLayout(new BG_TToolbarLayout(this));
		init(ctx);
	}

}
