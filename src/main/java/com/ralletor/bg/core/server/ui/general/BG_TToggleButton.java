/*
 * On macOS, this toggle button installs a painting adapter whenever its "JButton.buttonType"
 * client property changes. "segmentedTextured" and "segmented" each get a new adapter of their
 * own, and any other value removes the adapter. An installed adapter listens for the button's
 * model changes and for "icon" and "Frame.active" property changes. Each time, it picks an icon
 * derived from a template icon, caching each derived icon until the template is replaced. paint
 * lets the adapter adjust the button before normal painting, and setAdapter uninstalls any
 * previous adapter before installing the next.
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
	 * The installed adapter, or null when the current button type has none; only setAdapter
	 * changes it.
	 */
	private BG_IButtonAdapter mButtonAdapter;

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

	@Override
	public void paint(Graphics g) {
		// The hook runs before super.paint, so changes it makes, such as the foreground colour,
		// are in place for this paint.
		if(mButtonAdapter != null) {
			mButtonAdapter.prepareForPaint(this, g);
		}

		super.paint(g);
	}

	/**
	 * The old adapter is uninstalled first, which detaches its listeners and puts back its
	 * template icon. The new adapter then reads that template through getIcon() rather than a
	 * derived icon.
	 */
	private void setAdapter(BG_IButtonAdapter adapter) {
		if(mButtonAdapter != null) {
			mButtonAdapter.uninstall(this);
		}
		mButtonAdapter = adapter;
		if(mButtonAdapter != null) {
			mButtonAdapter.install(this);
		}
	}

	private void initialize() {
		// The listener is registered only on macOS, so on other systems the button type property
		// never installs an adapter.
		if(BG_TSystem.MAC_OS_X) {
			addPropertyChangeListener(new PropertyChangeHandler());
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		public PropertyChangeHandler() {
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if("JButton.buttonType".equals(evt.getPropertyName())) {
				if("segmentedTextured".equals(evt.getNewValue())) {
					setAdapter(new BG_TSegmentedTexturedAdapter());
				} else if("segmented".equals(evt.getNewValue())) {
					setAdapter(new BG_TSegmentedAdapter());
				} else {
					setAdapter(null);
				}
			}
		}
	}


	/**
	 * Adapter for "segmented" buttons. It swaps among three derived icons and, on versions outside
	 * the listed ones, paints selected text white in an active window.
	 */
	private static class BG_TSegmentedAdapter implements BG_IButtonAdapter {

		private ChangeHandler mChangeHandler = new ChangeHandler();
		private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

		// Template image
		private Icon mTemplateIcon;

		// Normal icons
		private Icon mSegmentedIcon;
		private Icon mSegmentedSelectedIcon;
		private Icon mSegmentedInactiveSelectedIcon;

		// Foreground color when selected and window active
		private Color mSelectedTextColor;

		/**
		 * This flag is true while updateState sets the icon itself. It makes the "icon" listener
		 * ignore those calls instead of taking a derived icon as the new template.
		 */
		private boolean mUpdatingIcon = false;

		public BG_TSegmentedAdapter() {
			// On the listed versions the colour stays null, and prepareForPaint then leaves the
			// foreground untouched.
			if(!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS)
				mSelectedTextColor = Color.WHITE;
		}

		@Override
		public void install(JComponent comp) {
			// The template must be taken before updateState, which does nothing without one. The
			// listeners are attached only after the initial icon is set.
			takeoverIcon(comp);
			updateState(comp);
			((JToggleButton)comp).addChangeListener(mChangeHandler);
			((JToggleButton)comp).addPropertyChangeListener(mPropertyChangeHandler);
		}

		@Override
		public void uninstall(JComponent comp) {
			((JToggleButton)comp).removePropertyChangeListener(mPropertyChangeHandler);
			((JToggleButton)comp).removeChangeListener(mChangeHandler);
			// The button shows its template again after the adapter leaves. A non-template icon
			// was never replaced, because updateState skips when mTemplateIcon is null.
			if(mTemplateIcon != null)
				((JToggleButton)comp).setIcon(mTemplateIcon);
		}

		@Override
		public void prepareForPaint(JComponent comp, Graphics g) {
			JToggleButton tb = (JToggleButton)comp;
			if(mSelectedTextColor != null) {
				// Only an explicit Boolean.FALSE counts as an inactive window; a missing property
				// counts as active.
				Object window = tb.getClientProperty("Frame.active");
				if(Boolean.FALSE.equals(window))
					tb.setForeground(UIManager.getColor("Button.foreground"));
				else if(mSelectedTextColor != null && tb.isSelected())
					tb.setForeground(mSelectedTextColor);
				else
					tb.setForeground(UIManager.getColor("Button.foreground"));
			}
		}

		private void takeoverIcon(JComponent comp) {
			Icon icon = ((AbstractButton)comp).getIcon();
			// Only a BG_ITemplateIcon whose isTemplate() is true counts as a template. Anything
			// else, including null, clears the template so the adapter leaves the icon alone.
			if(!(icon instanceof BG_ITemplateIcon) || !((BG_ITemplateIcon)icon).isTemplate())
				icon = null;
			setTemplateIcon(comp, icon);
		}

		/**
		 * The cached derived icons were built from the previous template, so they are all dropped.
		 */
		private void setTemplateIcon(JComponent comp, Icon icon) {
			mTemplateIcon = icon;
			mSegmentedIcon = null;
			mSegmentedSelectedIcon = null;
			mSegmentedInactiveSelectedIcon = null;
		}

		private void updateState(JComponent comp) {

			// No template means no icon swapping at all.
			if(mTemplateIcon != null) {
				mUpdatingIcon = true;
				try {
					JToggleButton tb = (JToggleButton)comp;
					if(tb.isSelected()) {
						// On the listed versions window activity is ignored and treated as active,
						// so the inactive-selected icon is never built there.
						Boolean windowActive = (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) ? Boolean.TRUE : (Boolean)comp.getClientProperty("Frame.active");
						if(Boolean.FALSE.equals(windowActive)) {
							// Derived icons are built lazily and cached. If the factory throws,
							// the field stays null, setIcon(null) leaves the button without an
							// icon, and the build is tried again on the next update.
							if(mSegmentedInactiveSelectedIcon == null) {
								try {
									try {
										mSegmentedInactiveSelectedIcon = BG_TButtonIconFactory.createSegmentedInactiveSelectedIcon(mTemplateIcon);
									} catch(Exception e) {
										e.printStackTrace();
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							tb.setIcon(mSegmentedInactiveSelectedIcon);
						} else {
							if(mSegmentedSelectedIcon == null) {
								try {
									mSegmentedSelectedIcon = BG_TButtonIconFactory.createSegmentedSelectedIcon(mTemplateIcon);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							tb.setIcon(mSegmentedSelectedIcon);
						}
					} else {
						if(mSegmentedIcon == null) {
							try {
								mSegmentedIcon = BG_TButtonIconFactory.createSegmentedIcon(mTemplateIcon);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						tb.setIcon(mSegmentedIcon);
					}
				} finally {
					// Clearing the flag in finally keeps later outside icon changes from being
					// ignored if setIcon throws.
					mUpdatingIcon = false;
				}
			}
		}


		/**
		 * Every change of the button's model, such as selection or press, re-picks the icon; the
		 * cached icons are reused.
		 */
		private class ChangeHandler implements ChangeListener {
			public ChangeHandler() {
			}

			@Override
			public void stateChanged(ChangeEvent e) {
				JComponent c = (JComponent) e.getSource();
				updateState(c);
			}
		}


		private class PropertyChangeHandler implements PropertyChangeListener {
			public PropertyChangeHandler() {
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// An icon set from outside becomes the new template and resets the caches. A
				// "Frame.active" change only re-picks among the states.
				if("icon".equals(e.getPropertyName())) {
					if(!mUpdatingIcon) {
						JComponent c = (JComponent) e.getSource();
						takeoverIcon(c);
						updateState(c);
					}
				} else if("Frame.active".equals(e.getPropertyName())) {
					JComponent c = (JComponent) e.getSource();
					updateState(c);
				}
			}
		}
	}


	/**
	 * Adapter for "segmentedTextured" buttons. It has four derived icons, because unselected
	 * buttons also get an inactive-window variant, and it sets the foreground in updateState,
	 * leaving prepareForPaint empty.
	 */
	private static class BG_TSegmentedTexturedAdapter implements BG_IButtonAdapter {

		private ChangeHandler mChangeHandler = new ChangeHandler();
		private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

		// Template image
		private Icon mTemplateIcon;

		// Normal icons
		private Icon mSegmentedTexturedIcon;
		private Icon mSegmentedTexturedInactiveIcon;
		private Icon mSegmentedTexturedSelectedIcon;
		private Icon mSegmentedTexturedInactiveSelectedIcon;

		/**
		 * Same role as in the segmented adapter: it suppresses the "icon" listener during the
		 * adapter's own setIcon calls.
		 */
		private boolean mUpdatingIcon = false;

		public BG_TSegmentedTexturedAdapter() {
		}

		@Override
		public void install(JComponent comp) {
			takeoverIcon(comp);
			updateState(comp);
			((JToggleButton)comp).addChangeListener(mChangeHandler);
			((JToggleButton)comp).addPropertyChangeListener(mPropertyChangeHandler);
		}

		@Override
		public void uninstall(JComponent comp) {
			((JToggleButton)comp).removePropertyChangeListener(mPropertyChangeHandler);
			((JToggleButton)comp).removeChangeListener(mChangeHandler);
			if(mTemplateIcon != null)
				((JToggleButton)comp).setIcon(mTemplateIcon);
		}

		@Override
		public void prepareForPaint(JComponent comp, Graphics g) {
		}

		private void takeoverIcon(JComponent comp) {
			Icon icon = ((AbstractButton)comp).getIcon();
			if(!(icon instanceof BG_ITemplateIcon) || !((BG_ITemplateIcon)icon).isTemplate())
				icon = null;
			setTemplateIcon(comp, icon);
		}

		private void setTemplateIcon(JComponent comp, Icon icon) {
			mTemplateIcon = icon;
			mSegmentedTexturedIcon = null;
			mSegmentedTexturedInactiveIcon = null;
			mSegmentedTexturedSelectedIcon = null;
			mSegmentedTexturedInactiveSelectedIcon = null;
		}

		private void updateState(JComponent comp) {
			JToggleButton tb = (JToggleButton)comp;
			if(mTemplateIcon != null) {
				mUpdatingIcon = true;
				try {
					if(tb.isSelected()) {
						Boolean windowActive = (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) ? Boolean.TRUE : (Boolean)comp.getClientProperty("Frame.active");
						if(Boolean.FALSE.equals(windowActive)) {
							if(mSegmentedTexturedInactiveSelectedIcon == null) {
								try {
									mSegmentedTexturedInactiveSelectedIcon = BG_TButtonIconFactory.createSegmentedTexturedInactiveSelectedIcon(mTemplateIcon);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							tb.setIcon(mSegmentedTexturedInactiveSelectedIcon);
						} else {
							if(mSegmentedTexturedSelectedIcon == null) {
								try {
									mSegmentedTexturedSelectedIcon = BG_TButtonIconFactory.createSegmentedTexturedSelectedIcon(mTemplateIcon);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							tb.setIcon(mSegmentedTexturedSelectedIcon);
						}
						tb.setForeground(Color.WHITE);
					} else {
						// The unselected branch ignores window activity on a longer version list
						// than the selected branch. The inactive unselected icon is therefore
						// built only on versions outside this list.
						Boolean windowActive = (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) ? Boolean.TRUE : (Boolean)comp.getClientProperty("Frame.active");
						if(Boolean.FALSE.equals(windowActive)) {
							if(mSegmentedTexturedInactiveIcon == null) {
								try {
									mSegmentedTexturedInactiveIcon = BG_TButtonIconFactory.createSegmentedTexturedInactiveIcon(mTemplateIcon);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							tb.setIcon(mSegmentedTexturedInactiveIcon);
							tb.setForeground(UIManager.getColor("Button.foreground"));
						} else {
							if(mSegmentedTexturedIcon == null) {
								try {
									mSegmentedTexturedIcon = BG_TButtonIconFactory.createSegmentedTexturedIcon(mTemplateIcon);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
							tb.setIcon(mSegmentedTexturedIcon);
							tb.setForeground(UIManager.getColor("Button.foreground"));
						}
					}
				} finally {
					mUpdatingIcon = false;
				}
			}

			// The color depends on whether the button is pressed or not, not on whether it is a template
			if(tb.isSelected()) {
				// This runs with or without a template, and its colour replaces any foreground set
				// above. For example, a selected button gets Button.foreground when "Frame.active"
				// is FALSE on an unlisted version, and white otherwise; an unselected button
				// always gets Button.foreground.
				Boolean windowActive = (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) ? Boolean.TRUE : (Boolean)comp.getClientProperty("Frame.active");
				if(Boolean.FALSE.equals(windowActive))
					tb.setForeground(UIManager.getColor("Button.foreground"));
				else
					tb.setForeground(Color.WHITE);
			} else {
				tb.setForeground(UIManager.getColor("Button.foreground"));
			}
		}


		private class ChangeHandler implements ChangeListener {
			public ChangeHandler() {
			}

			@Override
			public void stateChanged(ChangeEvent e) {
				JComponent c = (JComponent) e.getSource();
				updateState(c);
			}
		}


		private class PropertyChangeHandler implements PropertyChangeListener {
			public PropertyChangeHandler() {
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if("icon".equals(e.getPropertyName())) {
					if(!mUpdatingIcon) {
						JComponent c = (JComponent) e.getSource();
						takeoverIcon(c);
						updateState(c);
					}
				} else if("Frame.active".equals(e.getPropertyName())) {
					JComponent c = (JComponent) e.getSource();
					updateState(c);
				}
			}
		}
	}
}
