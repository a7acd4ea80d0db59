/*
 * A toggle button that, when BG_TSystem.MAC_OS_X is set, watches the "JButton.buttonType" client
 * property and installs one of two adapters for the values "segmented" and "segmentedTextured". An
 * adapter adopts the button's icon only if it is a BG_ITemplateIcon reporting isTemplate(). It
 * then replaces that icon with variants from BG_TButtonIconFactory for the unselected, selected
 * and inactive-window selected states. The variants are built lazily, cached, and rebuilt when a
 * new icon is set. Selection changes and "Frame.active" changes re-run the icon choice, and paint
 * lets the adapter adjust the foreground first. Replacing or removing an adapter restores the
 * template icon.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BG_TToggleButton extends JToggleButton {
	/**
	 * Every constructor calls initialize after super, so the listener is present whichever
	 * constructor is used.
	 */
	public BG_TToggleButton() {
		super();
		initialize();
	}

	public BG_TToggleButton(Action a) {
		super(a);
		initialize();
	}

	public BG_TToggleButton(Icon icon, boolean selected) {
		super(icon, selected);
		initialize();
	}

	public BG_TToggleButton(Icon icon) {
		super(icon);
		initialize();
	}

	public BG_TToggleButton(String text, boolean selected) {
		super(text, selected);
		initialize();
	}

	public BG_TToggleButton(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
		initialize();
	}

	public BG_TToggleButton(String text, Icon icon) {
		super(text, icon);
		initialize();
	}

	public BG_TToggleButton(String text) {
		super(text);
		initialize();
	}

	/**
	 * The adapter runs before super.paint so a foreground it sets applies to this paint.
	 */
	public void paint(Graphics g) {
		if (mButtonAdapter != null) {
			mButtonAdapter.prepareForPaint(this, g);
		}
		super.paint(g);
	}

	/**
	 * Null when no adapter is installed; it changes only through setAdapter.
	 */
	private BG_IButtonAdapter mButtonAdapter;

	/**
	 * The old adapter is uninstalled before the new one is installed. Its listeners are removed
	 * and the template icon is restored, so the new adapter adopts that template rather than a
	 * derived icon. Passing null only removes the old adapter.
	 */
	private void setAdapter(BG_IButtonAdapter adapter) {
		if (mButtonAdapter != null) {
			mButtonAdapter.uninstall(this);
		}
		mButtonAdapter = adapter;
		if (mButtonAdapter != null) {
			mButtonAdapter.install(this);
		}
	}

	/**
	 * Off MAC_OS_X no listener is added, so no adapter is ever installed and paint draws the plain
	 * button.
	 */
	private void initialize() {
		if (BG_TSystem.MAC_OS_X) {
			addPropertyChangeListener(new PropertyChangeHandler());
		}
	}

	/**
	 * Handle property changes of this component. Currently just checks
	 * "buttonType" property changed and replaces/removes appropriate adapters
	 * 
	 */
	private class PropertyChangeHandler implements PropertyChangeListener {

		/**
		 * Any other value for the property, including null, removes the current adapter.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			if ("JButton.buttonType".equals(evt.getPropertyName())) {
				if ("segmentedTextured".equals(evt.getNewValue())) {
					setAdapter(new BG_TSegmentedTexturedAdapter());
				} else if ("segmented".equals(evt.getNewValue())) {
					setAdapter(new BG_TSegmentedAdapter());
				} else {
					setAdapter(null);
				}
			}
		}
	}

	private static class BG_TSegmentedAdapter implements BG_IButtonAdapter {

		/**
		 * The adopted template; while null, updateState leaves the icon and the state-derived
		 * cache fields alone.
		 */
		private Icon mTemplateIcon;

		private ChangeHandler mChangeHandler = new ChangeHandler();

		private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

		/**
		 * The three cached variants are built from mTemplateIcon on first need and cleared
		 * whenever the template changes.
		 */
		private Icon mSegmentedInactiveSelectedIcon;

		private Icon mSegmentedSelectedIcon;

		private Icon mSegmentedIcon;

		/**
		 * White only when none of the listed BG_TSystem flags is set; null turns prepareForPaint
		 * into a no-op.
		 */
		private Color mSelectedTextColor;

		/**
		 * True while updateState sets the icon, so the "icon" change it fires is not mistaken for
		 * a new template.
		 */
		private boolean mUpdatingIcon = false;

		public BG_TSegmentedAdapter() {
			if (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && 
					!BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS) {
				mSelectedTextColor = Color.WHITE;
			}
		}

		/**
		 * The icon is adopted and replaced before the listeners are added, so this first setIcon
		 * reaches no handler of this adapter.
		 */
		public void install(JComponent cmp) {
			takeoverIcon(cmp);
			updateState(cmp);
			((JToggleButton) cmp).addChangeListener(mChangeHandler);
			((JToggleButton) cmp)
					.addPropertyChangeListener(mPropertyChangeHandler);
		}

		/**
		 * If "Frame.active" is Boolean.FALSE the default foreground is used, even for a selected
		 * button. Otherwise a selected button gets mSelectedTextColor and an unselected one the
		 * default. A null property counts as active.
		 */
		public void prepareForPaint(JComponent cmp, Graphics g) {
			JToggleButton button = (JToggleButton) cmp;
			if (mSelectedTextColor != null) {
				Object frameActiveObj = button.getClientProperty("Frame.active");
				if (Boolean.FALSE.equals(frameActiveObj)) {
					button.setForeground(UIManager.getColor("Button.foreground"));
				} else if (mSelectedTextColor != null && button.isSelected()) {
					button.setForeground(mSelectedTextColor);
				} else {
					button.setForeground(UIManager.getColor("Button.foreground"));
				}
			}
		}

		/**
		 * Restores the original template so the button no longer shows a derived variant.
		 */
		public void uninstall(JComponent cmp) {
			((JToggleButton) cmp)
					.removePropertyChangeListener(mPropertyChangeHandler);
			((JToggleButton) cmp).removeChangeListener(mChangeHandler);
			if (mTemplateIcon != null) {
				((JToggleButton) cmp).setIcon(mTemplateIcon);
			}
		}

		private void setTemplateIcon(JComponent cmp, Icon icon) {
			mTemplateIcon = icon;
			mSegmentedIcon = null;
			mSegmentedInactiveSelectedIcon = null;
			mSegmentedSelectedIcon = null;
		}

		/**
		 * Picks the variant as follows: unselected gives the plain icon; selected with
		 * "Frame.active" FALSE gives the inactive-selected icon; any other selected case gives the
		 * selected icon. When a listed flag is set, frameActive is forced to TRUE, so the inactive
		 * variant is never chosen. If the factory throws, the cache stays null and the next call
		 * tries again.
		 */
		private void updateState(JComponent cmp) {
			if (mTemplateIcon != null) {
				mUpdatingIcon = true;
				try {
					JToggleButton button = (JToggleButton) cmp;
					if (button.isSelected()) {
						Boolean frameActive;
						if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
								|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
							frameActive = Boolean.TRUE;
						} else {
							frameActive = (Boolean) cmp.getClientProperty("Frame.active");
						}
						if (Boolean.FALSE.equals(frameActive)) {
							if (mSegmentedInactiveSelectedIcon == null) {
								try {
									try {
										mSegmentedInactiveSelectedIcon = BG_TButtonIconFactory
												.createSegmentedInactiveSelectedIcon(mTemplateIcon);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							button.setIcon(mSegmentedInactiveSelectedIcon);
						} else {
							if (mSegmentedSelectedIcon == null) {
								try {
									mSegmentedSelectedIcon = BG_TButtonIconFactory
											.createSegmentedSelectedIcon(mTemplateIcon);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							button.setIcon(mSegmentedSelectedIcon);
						}
					} else {
						if (mSegmentedIcon == null) {
							try {
								mSegmentedIcon = BG_TButtonIconFactory
										.createSegmentedIcon(mTemplateIcon);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						button.setIcon(mSegmentedIcon);
					}
				} finally {
					mUpdatingIcon = false;
				}
			}
		}

		/**
		 * Only an icon that reports isTemplate() is adopted; any other icon clears the template,
		 * which turns updateState into a no-op.
		 */
		private void takeoverIcon(JComponent cmp) {
			Icon icon = ((AbstractButton) cmp).getIcon();
			if (icon instanceof BG_ITemplateIcon && ((BG_ITemplateIcon) icon).isTemplate()) {
				setTemplateIcon(cmp, icon);
			} else {
				setTemplateIcon(cmp, null);
			}
		}

		/**
		 * Button change events fire for selection and other model changes, so updateState runs
		 * often and the caches avoid rebuilding icons.
		 */
		private class ChangeHandler implements ChangeListener {
			public void stateChanged(ChangeEvent e) {
				JComponent cmp = (JComponent) e.getSource();
				updateState(cmp);
			}
		}

		private class PropertyChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("icon".equals(evt.getPropertyName())) {
					if (!mUpdatingIcon) {
						JComponent cmp = (JComponent) evt.getSource();
						takeoverIcon(cmp);
						updateState(cmp);
					}
				} else if ("Frame.active".equals(evt.getPropertyName())) {
					JComponent cmp = (JComponent) evt.getSource();
					updateState(cmp);
				}
			}
		}

	}

	/**
	 * Chooses icons like the plain segmented adapter, but sets the foreground inside updateState,
	 * so prepareForPaint has nothing to do.
	 */
	private static class BG_TSegmentedTexturedAdapter implements BG_IButtonAdapter {
		private Icon mTemplateIcon;
		private ChangeHandler mChangeHandler = new ChangeHandler();
		private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();
		private Icon mSegmentedTexturedInactiveSelectedIcon;
		private Icon mSegmentedTexturedSelectedIcon;
		private Icon mSegmentedTexturedIcon;
		private boolean mUpdatingIcon = false;

		public BG_TSegmentedTexturedAdapter() {
		}

		public void install(JComponent cmp) {
			takeoverIcon(cmp);
			updateState(cmp);
			((JToggleButton) cmp).addChangeListener(mChangeHandler);
			((JToggleButton) cmp).addPropertyChangeListener(mPropertyChangeHandler);
		}

		public void prepareForPaint(JComponent cmp, Graphics g) {
		}

		public void uninstall(JComponent cmp) {
			((JToggleButton) cmp).removePropertyChangeListener(mPropertyChangeHandler);
			((JToggleButton) cmp).removeChangeListener(mChangeHandler);
			if (mTemplateIcon != null) {
				((JToggleButton) cmp).setIcon(mTemplateIcon);
			}
		}

		private void setTemplateIcon(JComponent cmp, Icon icon) {
			mTemplateIcon = icon;
			mSegmentedTexturedIcon = null;
			mSegmentedTexturedInactiveSelectedIcon = null;
			mSegmentedTexturedSelectedIcon = null;
		}

		/**
		 * The block after the icon update runs even without a template, so the foreground follows
		 * the selection and frame state regardless. Example: selected with "Frame.active" FALSE
		 * and no listed flag set gives the default colour; the same case with a listed flag set
		 * gives white.
		 */
		private void updateState(JComponent cmp) {
			JToggleButton button = (JToggleButton) cmp;
			if (mTemplateIcon != null) {
				mUpdatingIcon = true;
				try {
					if (button.isSelected()) {
						Boolean frameActive;
						if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
								|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
							frameActive = Boolean.TRUE;
						} else {
							frameActive = (Boolean) cmp.getClientProperty("Frame.active");
						}
						if (Boolean.FALSE.equals(frameActive)) {
							if (mSegmentedTexturedInactiveSelectedIcon == null) {
								try {
									mSegmentedTexturedInactiveSelectedIcon = BG_TButtonIconFactory
											.createSegmentedTexturedInactiveSelectedIcon(mTemplateIcon);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							button.setIcon(mSegmentedTexturedInactiveSelectedIcon);
						} else {
							if (mSegmentedTexturedSelectedIcon == null) {
								try {
									mSegmentedTexturedSelectedIcon = BG_TButtonIconFactory
											.createSegmentedTexturedSelectedIcon(mTemplateIcon);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							button.setIcon(mSegmentedTexturedSelectedIcon);
						}
						button.setForeground(Color.WHITE);
					} else {
						if (mSegmentedTexturedIcon == null) {
							try {
								mSegmentedTexturedIcon = BG_TButtonIconFactory
										.createSegmentedTexturedIcon(mTemplateIcon);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						button.setIcon(mSegmentedTexturedIcon);
						button.setForeground(UIManager
								.getColor("Button.foreground"));
					}
				} finally {
					mUpdatingIcon = false;
				}
			}
			// This block decides the final foreground colour, after any colour set during the icon
			// update.
			if (button.isSelected()) {
				Boolean frameActive;
				if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
						|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
					frameActive = Boolean.TRUE;
				} else {
					frameActive = (Boolean) cmp.getClientProperty("Frame.active");
				}
				if (Boolean.FALSE.equals(frameActive)) {
					button.setForeground(UIManager
							.getColor("Button.foreground"));
				} else {
					button.setForeground(Color.WHITE);
				}
			} else {
				button.setForeground(UIManager.getColor("Button.foreground"));
			}
		}

		private void takeoverIcon(JComponent cmp) {
			Icon icon = ((AbstractButton) cmp).getIcon();
			if (icon instanceof BG_ITemplateIcon
					&& ((BG_ITemplateIcon) icon).isTemplate()) {
				setTemplateIcon(cmp, icon);
			} else {
				setTemplateIcon(cmp, null);
			}
		}

		private class ChangeHandler implements ChangeListener {
			public void stateChanged(ChangeEvent e) {
				JComponent cmp = (JComponent) e.getSource();
				updateState(cmp);
			}
		}

		private class PropertyChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("icon".equals(evt.getPropertyName())) {
					if (!mUpdatingIcon) {
						JComponent cmp = (JComponent) evt.getSource();
						takeoverIcon(cmp);
						updateState(cmp);
					}
				} else if ("Frame.active".equals(evt.getPropertyName())) {
					JComponent cmp = (JComponent) evt.getSource();
					updateState(cmp);
				}
			}
		}

	}
}
