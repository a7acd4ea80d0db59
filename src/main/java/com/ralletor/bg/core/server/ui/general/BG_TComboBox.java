/*
 * A JComboBox that, depending on platform and theme flags and on the "JComboBox.buttonType" and
 * "JComponent.sizeVariant" client properties, can draw itself as a private JButton with arrow
 * icons instead of its normal look. A property change listener calls initializeButton when those
 * properties change. initializeButton either creates and configures mButton, the arrow icons and a
 * helper list, or clears them through resetButton. Each paint and baseline query first calls
 * udpdateButtonState, which copies bounds, enabled state, colours and the selected item's rendered
 * text into the button. paintComponent then draws the button and the arrows in place of the normal
 * UI. On Windows, getSize also widens the reported width to the preferred width, except while
 * doLayout is running.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class BG_TComboBox<E> extends JComboBox<E> implements BG_IInsetable {

	/**
	 * When non-null, the combo box paints this button instead of its UI and suppresses its border;
	 * null means standard painting. It is set by initializeButton and cleared by resetButton.
	 */
	private JButton mButton;

	/**
	 * Whether udpdateButtonState copies the selected item's text and icon into the button. It is
	 * false only in "comboboxInternal" mode, where the editor children are painted instead
	 * (mPaintChildren true).
	 */
	private boolean mSetButtonText = true;
	private boolean mPaintChildren = false;
	/**
	 * Used only as the list argument for the cell renderer when computing button text and
	 * preferred width; it is created lazily in initializeButton.
	 */
	private JList<? extends E> mList;

	/**
	 * Drawn right-aligned over the button; mDisabledArrows is a lightened copy made by
	 * createDisabledIcon and shown while disabled.
	 */
	private Icon mArrows;
	private Icon mDisabledArrows;

	/**
	 * True only during doLayout on Windows, so getSize hands the layout code the real size rather
	 * than the widened one.
	 */
	private boolean mLayouting = false;

	private MouseHandler mMouseHandler;
	private FocusHandler mFocusHandler;
	/**
	 * Set by MouseHandler; together with popup visibility it drives the Windows 7 rollover look.
	 */
	private boolean mRollover = false;

	/**
	 * Pixel gaps used both for the preferred width and for the arrow's x position; initialize sets
	 * them per platform.
	 */
	private int mArrowTextGap;
	private int mArrowBorderGap;

	/**
	 * A negative value means unset, and getMinimumSize then keeps the preferred width.
	 */
	private int mMinimumWidth = -1;


	public BG_TComboBox() {
		super();
		// Listeners are added only after the super constructor returns, so property changes fired
		// during construction are not handled here.
		initialize();
	}

	public BG_TComboBox(E[] items) {
		super(items);
		initialize();
	}

	public BG_TComboBox(ComboBoxModel<E> model) {
		super(model);
		initialize();
	}

	public BG_TComboBox(Vector<E> items) {
		super(items);
		initialize();
	}

	/**
	 * Any value >= 0 replaces the width reported by getMinimumSize; a negative value restores the
	 * preferred width. Nothing is revalidated here.
	 */
	public void setMinimumWidth(int width) {
		mMinimumWidth = width;
	}

	@Override
	public void doLayout() {
		// The flag is raised only for the duration of the layout; the finally block lowers it
		// again even if layout throws.
		if (BG_TSystem.WINDOWS) {
			try {
				mLayouting = true;
				super.doLayout();
			} finally {
				mLayouting = false;
			}
		} else {
			super.doLayout();
		}
	}

	@Override
	public Dimension getSize() {
		if (BG_TSystem.WINDOWS) {
			// Outside layout, the width is at least the preferred width computed without the
			// prototype display value, which is cleared and then restored. Example: real width 80
			// and prototype-free preferred width 120 give 120.
			if (!mLayouting) {
				Dimension size = super.getSize();
				Object rendererValue = getPrototypeDisplayValue();
				setPrototypeDisplayValue(null);
				size.width = Math.max(size.width, super.getPreferredSize().width);
				setPrototypeDisplayValue((E) rendererValue);
				return size;
			} else {
				return super.getSize();
			}
		} else {
			return super.getSize();
		}
	}

    @Override
    public Dimension getMinimumSize() {
    	// Starting from the preferred size keeps the combo from shrinking below it. A set minimum
    	// width replaces only the width; the height stays preferred.
    	Dimension minimumSize = super.getPreferredSize();
    	if (mMinimumWidth >= 0) {
    		minimumSize.width = mMinimumWidth;
    	}
        return minimumSize;
    }

	@Override
	public Dimension getPreferredSize() {
		// In Windows 7 button mode, the width is the left inset + renderer width of the selected
		// item + text gap + arrow width + border gap + right inset. Example: insets 2/2, renderer
		// 60, gaps 5 and 2, arrow 7 gives 78. With no selection, the default below applies.
		if (mButton != null && BG_TTheme.WINDOWS_7) {
			Object selectedItem = getSelectedItem();
			if (selectedItem != null) {
				Component r =
						getRenderer().getListCellRendererComponent(
								mList, (E) selectedItem, getSelectedIndex(), false, false);
				if (r != null) {
					Insets insets = getInsets();
					int width = r.getPreferredSize().width;
					Dimension size = super.getPreferredSize();
					size.width = insets.left + width + mArrowTextGap +
							mArrows.getIconWidth() + mArrowBorderGap + insets.right;
					return size;
				}
			}
		}
		// An editable macOS combo in internal-button mode grows 3 pixels wide. On runtimes other
		// than the listed JREs it also grows 2 pixels tall.
		if (BG_TSystem.MAC_OS_X && isEditable() &&
				"comboboxInternal".equals(getClientProperty("JComboBox.buttonType"))) {

	        Dimension size = super.getPreferredSize();
	        if (BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8) {
		        size.width += 3;
	        } else {
		        size.width += 3;
		        size.height += 2;
	        }
			return size;
		} else {
			return super.getPreferredSize();
		}
	}

	@Override
	public Insets getInsetableMarginInsets() {
		// Returns null under the VAQUA theme and off macOS. On macOS, the insets depend on
		// editability, button type and size variant.
		if (BG_TTheme.VAQUA) {
			return null;
		} else if (BG_TSystem.MAC_OS_X) {
			if (isEditable()) {
				if ("comboboxInternal".equals(getClientProperty("JComboBox.buttonType"))) {
					return new Insets(0, 4, 0, 2);
				} else {
					return new Insets(0, 3, 0, 2);
				}
			} else {
				if ("small".equals(getClientProperty("JComponent.sizeVariant"))) {
					return new Insets(0, 5, 0, 5);
				} else {
					return new Insets(0, 4, 0, 5);
				}
			}
		} else {
			return null;
		}
	}

	@Override
	public int getBaseline(int width, int height) {
		// The button is synced first so its baseline reflects the current text, size variant and
		// bounds.
		if (mButton != null && mSetButtonText) {
			udpdateButtonState();
			return mButton.getBaseline(width, height);
		} else {
			return super.getBaseline(width, height);
		}
	}


	@Override
	protected void paintComponent(Graphics g) {
		if (mButton != null) {
			// Painting goes through a copy of the Graphics, so changes made by the button do not
			// leak out; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			udpdateButtonState();
			mButton.paint(g2);
			if (mArrows != null && mDisabledArrows != null) {
				// The arrows are right-aligned inside the right inset and border gap and centred
				// vertically. Example: width 100, arrow width 7, gap 2, right inset 3 gives x =
				// 88.
				int x = getWidth() - mArrows.getIconWidth() -
						mArrowBorderGap - getInsets().right;
				int y = (getHeight() - mArrows.getIconHeight()) / 2;
				if (isEnabled()) {
					mArrows.paintIcon(this, g2, x, y);
				} else {
					mDisabledArrows.paintIcon(this, g2, x, y);
				}
			}
			g2.dispose();
		} else {
			super.paintComponent(g);
		}
	}

	@Override
	protected void paintBorder(Graphics g) {
		// In button mode the border is left out, and only the button's own painting shows.
		if (mButton == null) {
			super.paintBorder(g);
		}
	}

	@Override
	protected void paintChildren(Graphics g) {
		// In button mode the children, such as the editor, are painted only in "comboboxInternal"
		// mode, where mPaintChildren is true.
		if (mButton != null) {
			if (mPaintChildren) {
				super.paintChildren(g);
			}
		} else {
			super.paintChildren(g);
		}
	}

	//---------------------------------------------------------------------------------
	//	private implementation
	//---------------------------------------------------------------------------------

	private void initialize() {
		// On macOS the text gap is -1, so the arrow may overlap the text area by one pixel in the
		// preferred-width sum.
		if (BG_TSystem.MAC_OS_X) {
			mArrowTextGap = -1;
			mArrowBorderGap = 10;
		} else {
			mArrowTextGap = 5;
			mArrowBorderGap = 2;
		}
		// initializeButton is called only from this handler, so without it button mode never turns
		// on.
		if ((BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER) || BG_TTheme.WINDOWS_7) {
			addPropertyChangeListener(new PropertyChangeHandler());
		}
		// The item listener revalidates because, in button mode, the preferred width follows the
		// selected item.
		if (BG_TTheme.WINDOWS_7) {
			mMouseHandler = new MouseHandler();
			addItemListener(new ItemStateChangedHandler());
		}
		// On newer macOS, only the first AbstractButton child has its margin shifted one pixel up
		// (top +1, bottom -1). The return then ends initialize.
		if (BG_TSystem.MAC_OS_X        &&
				!BG_TSystem.TIGER          &&
				!BG_TSystem.LEOPARD        &&
				!BG_TSystem.SNOW_LEOPARD   &&
				!BG_TSystem.LION           &&
				!BG_TSystem.MOUNTAIN_LION  &&
				!BG_TSystem.MAVERICKS      &&
				!BG_TSystem.YOSEMITE       &&
				!BG_TSystem.EL_CAPITAN     &&
				!BG_TSystem.SIERRA         &&
				!BG_TSystem.HIGH_SIERRA    &&
				!BG_TSystem.MOJAVE         &&
				!BG_TSystem.CATALINA) {

			// Den Margin des ersten Buttons um einen Pixel nach oben verschieben
			Component[] components = getComponents();
			for (Component component : components) {
				if (component instanceof AbstractButton) {
					Insets margin = ((AbstractButton) component).getMargin();
					margin.top++;
					margin.bottom--;
					((AbstractButton) component).setMargin(margin);
					return;
				}
			}
		} // if
	} // initialize()

	private void udpdateButtonState() {
		// Requires mButton to be non-null; it runs before every paint and baseline query in button
		// mode.
		String buttonType = (String) getClientProperty("JComboBox.buttonType");

		// Enabled
		mButton.setEnabled(isEnabled());

		// Setzen der Position und Größe des Buttons
		Rectangle r = getBounds();
		if ("comboboxInternal".equals(buttonType)) {
			r.width += 3;
		}
		// paint is called directly with this combo's Graphics, so the button draws at this
		// component's origin with this size. In internal mode it gets 3 extra pixels of width.
		mButton.setBounds(r);

		// Rollover und Farben aktualisieren
		if (BG_TTheme.WINDOWS_7) {
			// The button's parent is the JToolBar created in initializeButton and gets the same
			// bounds. Rollover shows while the pointer is over the combo or the popup is open.
			mButton.getParent().setBounds(getBounds());
			mButton.getModel().setRollover(mRollover || isPopupVisible());
			if (!isEnabled()) {
				// Copying through getRGB gives a plain Color, so a UIResource colour from the
				// defaults is not kept. The same colour goes to both the button and this combo:
				// inactive text when disabled, list selection background on rollover, fixed blue
				// otherwise.
				Color color = new Color(UIManager.getColor("textInactiveText").getRGB());
				mButton.setForeground(new Color(color.getRGB()));
				setForeground(new Color(color.getRGB()));
			} else if (mRollover || isPopupVisible()) {
				Color color = UIManager.getColor("List.selectionBackground");
				mButton.setForeground(new Color(color.getRGB()));
				setForeground(new Color(color.getRGB()));
			} else {
				Color color = new Color(0, 102, 204);
				mButton.setForeground(new Color(color.getRGB()));
				setForeground(new Color(color.getRGB()));
			}
		}

		// Active Status
		mButton.putClientProperty("Frame.active", getClientProperty("Frame.active"));

		// Text und Icon aktualisieren
		if (mSetButtonText) {
			// A JLabel renderer supplies the text and icon as the list would show them. Other
			// renderers fall back to toString with no icon, and a null selection clears both.
			Object item = getSelectedItem();
			if (item != null) {
				Component rendererComponent =
						getRenderer().getListCellRendererComponent(
								mList, (E) item, getSelectedIndex(), false, false);
				if (rendererComponent instanceof JLabel) {
					mButton.setText(((JLabel) rendererComponent).getText());
					mButton.setIcon(((JLabel) rendererComponent).getIcon());
				} else {
					mButton.setText(item.toString());
					mButton.setIcon(null);
				}
			} else {
				mButton.setText("");
				mButton.setIcon(null);
			}
		} else {
			mButton.setText("");
			mButton.setIcon(null);
		}

	} // udpdateButtonState()


	/**
	 * Standard Arrows.
	 */
	private Icon createArrowsIcon() {
		// Returns null in internal mode, so no arrows are painted. Otherwise the size variant, the
		// older macOS flags and the button type pick the image. Example: "small" and "textured" on
		// a newer system gives "combobox_arrows_textured_small".
		String buttonType = (String) getClientProperty("JComboBox.buttonType");
		String sizeVariant = (String) getClientProperty("JComponent.sizeVariant");
		if ("comboboxInternal".equals(buttonType)) {
			return null;
		} else if ("small".equals(sizeVariant)) {
			if (BG_TSystem.TIGER        ||
					BG_TSystem.LEOPARD      ||
					BG_TSystem.SNOW_LEOPARD ||
					BG_TSystem.LION         ||
					BG_TSystem.MOUNTAIN_LION||
					BG_TSystem.MAVERICKS) {

				return BG_TImageIcon.LoadImageFor("combobox_arrows_small");
			} else if ("roundRect".equals(buttonType)) {
				return BG_TImageIcon.LoadImageFor("combobox_arrows_round_small");
			} else {
				return BG_TImageIcon.LoadImageFor("combobox_arrows_textured_small");
			}
		} else {
			if (BG_TSystem.TIGER        ||
					BG_TSystem.LEOPARD      ||
					BG_TSystem.SNOW_LEOPARD ||
					BG_TSystem.LION         ||
					BG_TSystem.MOUNTAIN_LION||
					BG_TSystem.MAVERICKS) {

				return BG_TImageIcon.LoadImageFor("combobox_arrows");
			} else if ("roundRect".equals(buttonType)) {
				return BG_TImageIcon.LoadImageFor("combobox_arrows_round");
			} else {
				return BG_TImageIcon.LoadImageFor("combobox_arrows_textured");
			}
		}
	}

	private Icon createDisabledIcon(Icon icon) {
		// The icon is painted into an ARGB image of the same size. SrcAtop then lays 50% white
		// only over pixels the icon covered, so transparent areas stay transparent.
		BufferedImage image = new BufferedImage(
				icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) image.getGraphics();
		icon.paintIcon(this, g2, 0, 0);
		g2.setComposite(AlphaComposite.SrcAtop);
		g2.setColor(new Color(255, 255, 255, 128));
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		return new ImageIcon(image);
	}


	private void configureEditor() {
		// The editor is made transparent so the button painted behind it shows through. Focus
		// changes repaint the combo, because the button's hasFocus follows focus inside this
		// combo.
		if (getEditor() != null) {
			final JComponent editor = (JComponent) getEditor().getEditorComponent();
			editor.setOpaque(false);

			if (mFocusHandler == null) {
				mFocusHandler = new FocusHandler();
			}

			// For scroll-pane editors the viewport and its view become transparent and the view
			// gets the focus listener. BG_TTextPaneScrollPane also loses its border, and its
			// margin depends on the runtime.
			if (editor instanceof JScrollPane) {
				JViewport viewport = ((JScrollPane) editor).getViewport();
				if (viewport != null) {
					Component view = viewport.getView();
					if (view instanceof JComponent) {
						viewport.setOpaque(false);
						((JComponent) view).setOpaque(false);
						view.addFocusListener(mFocusHandler);
					}
				}
				if (editor instanceof BG_TTextPaneScrollPane) {
					((BG_TTextPaneScrollPane) editor).setBorderPainted(false);
					if (BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8) {
						((BG_TTextPaneScrollPane) editor).setMargin(new Insets(1, 11, 2, 5));
					} else {
						((BG_TTextPaneScrollPane) editor).setMargin(new Insets(-1, 11, -1, 5));
					}
				}
			} else {
				// The border keeps the current right inset plus 5, with fixed top, left and
				// bottom. Example: insets 2,2,2,2 become 5,11,6,7, and each further call adds
				// another 5 on the right.
				Insets insets = editor.getInsets();
				insets.top = 5;
				insets.left = 11;
				insets.bottom = 6;
				insets.right += 5;
				editor.setBorder(new EmptyBorder(insets));
				editor.addFocusListener(mFocusHandler);
			}
		}
	}


	//----------------------------------------------------------------------------------------------
	//	initializeButton
	//----------------------------------------------------------------------------------------------

	private void initializeButton() {
		// Button-Typ merken
		Object buttonType = getClientProperty("JComboBox.buttonType");

		// In Abhängigkeit des Looks müssen wir unterschiedlich reagieren
		if (buttonType == null) {
			// With no button type, the standard painting is restored.
			resetButton();
		} else if (BG_TTheme.WINDOWS_7 && !"roundRect".equals(buttonType)) {
			// Under the Windows 7 theme only "roundRect" uses button mode.
			resetButton();
		} else if (BG_TTheme.VAQUA              &&
				("textured".equals(buttonType)        ||
						 "segmentedTextured".equals(buttonType))) {
			// For these types, VAQUA's own combo style is used instead of a private button.
			this.putClientProperty("JComboBox.style", "textured");
		} else {
			// Wir erstellen den Button der gezeigt wird
			if (mButton == null) {
				// The button is created once and then reused. hasFocus reports true when the focus
				// owner is this combo or any component inside it, for example the editor.
				mButton = new JButton() {
					@Override
					public boolean hasFocus() {
						Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
						if (owner == null) {
							return false;
						} else {
							return SwingUtilities.isDescendingFrom(owner, BG_TComboBox.this);
						}
					}
				};

				if (BG_TSystem.MAC_OS_X        &&
						!BG_TSystem.TIGER          &&
						!BG_TSystem.LEOPARD        &&
						!BG_TSystem.SNOW_LEOPARD   &&
						!BG_TSystem.LION           &&
						!BG_TSystem.MOUNTAIN_LION  &&
						!BG_TSystem.MAVERICKS) {

					// On newer macOS, a darker text colour is set only when the button is created
					// for "segmentedTextured".
					if ("segmentedTextured".equals(buttonType)) {
						// Setzen der Schriftfarbe
						mButton.setForeground(new Color(63, 63, 63));
					}
				}

				// In Abhängigkeit vom Theme sprechen wir hier weitere Maßnahmen an
				if (BG_TTheme.WINDOWS_7) {
					// Markieren des Buttons als Toolbar
					new JToolBar().add(mButton);
					// Setzen Transparente
					mButton.setOpaque(false);
					setOpaque(false);
					// Mouse überwachen
					addMouseListener(mMouseHandler);
					// Alle Flächen überwachen
					Component[] components = getComponents();
					// The listener goes on the combo and on each child present now, so rollover is
					// tracked over the arrow button and the editor too.
					for (Component component : components) {
						component.addMouseListener(mMouseHandler);
					}
				}

				// Alignment of Text
				mButton.setHorizontalAlignment(SwingConstants.LEFT);
			}

			// Apple client properties
			mButton.putClientProperty("JButton.buttonType", buttonType);
			// These properties are reapplied on every call, so changes reach an existing button as
			// well.
			if ("segmentedTextured".equals(buttonType)) {
				mButton.putClientProperty("JButton.segmentPosition", "only");
			} else if ("none".equals(buttonType)) {
				mButton.setBorderPainted(false);
			}
			mButton.putClientProperty("JComponent.sizeVariant", getClientProperty("JComponent.sizeVariant"));

			// The icons are rebuilt on each call, so a size-variant change gets matching arrows.
			if (BG_TTheme.WINDOWS_7) {
				mArrows = BG_TTheme.createRoundRectComboBoxArrowIcon();
			} else {
				mArrows = createArrowsIcon();
			}
			if (mArrows != null) {
				mDisabledArrows = createDisabledIcon(mArrows);
			}

			// In internal mode the button draws only the background and the editor children are
			// painted over it. On macOS the first AbstractButton child is hidden, and resetButton
			// shows it again.
			if ("comboboxInternal".equals(buttonType)) {
				// In diesem Modus keinen Text im Button setzen
				mSetButtonText = false;
				// In diesem Modus indizieren wir das malen des Editors
				mPaintChildren = true;
				if (BG_TSystem.MAC_OS_X) {
					// Wir verstecken einen ggf. vorhandenen Button
					Component[] components = getComponents();
					for (Component component : components) {
						if (component instanceof AbstractButton) {
							component.setVisible(false);
							break;
						}
					}
				}
			} else {
				// In diesem Modus setzen wir den Text des Buttons
				mSetButtonText = true;
				// Und indizieren nicht das malen des Editors
				mPaintChildren = false;
			}

			if (mList == null) {
				mList = new JList<E>();
			}

		}
	}

	/**
	 * Restores standard painting. On Windows 7 it also removes the mouse listeners and restores
	 * the UI foreground; on macOS it shows the first AbstractButton child again.
	 */
	private void resetButton() {
		mButton = null;
		mArrows = null;
		mDisabledArrows = null;
		mList = null;

		if (BG_TTheme.VAQUA) {
			putClientProperty("JComboBox.style", "");
		}
		if (BG_TTheme.WINDOWS_7) {
			removeMouseListener(mMouseHandler);
			Component[] components = getComponents();
			for (Component component : components) {
				component.removeMouseListener(mMouseHandler);
			}
			setForeground(new Color(UIManager.getColor("ComboBox.foreground").getRGB()));
		}
		if (BG_TSystem.MAC_OS_X) {
			Component[] components = getComponents();
			for (Component component : components) {
				if (component instanceof AbstractButton) {
					component.setVisible(true);
					return;
				}
			}
		}
	}


	/**
	 * Repaints so the button's focus look, taken from its hasFocus override, is redrawn.
	 */
	private class FocusHandler implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
			repaint();
		}

		@Override
		public void focusLost(FocusEvent e) {
			repaint();
		}

	} // class FocusHandler


	/**
	 * Every button-mode change flows through this handler, which is the only caller of
	 * initializeButton and configureEditor.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if ("JComponent.sizeVariant".equals(e.getPropertyName())) {
				initializeButton();
			} else if ("JComboBox.buttonType".equals(e.getPropertyName())) {
				initializeButton();
			} else if ("editable".equals(e.getPropertyName())) {
				// On newer macOS, becoming editable without a button type switches to
				// "comboboxInternal", and leaving editable mode switches back. putClientProperty
				// fires a nested buttonType event, so initializeButton runs twice; it reuses the
				// existing button.
				if (BG_TSystem.MAC_OS_X        &&
						!BG_TSystem.TIGER          &&
						!BG_TSystem.LEOPARD        &&
						!BG_TSystem.SNOW_LEOPARD   &&
						!BG_TSystem.LION           &&
						!BG_TSystem.MOUNTAIN_LION  &&
						!BG_TSystem.MAVERICKS      &&
						!BG_TSystem.YOSEMITE       &&
						!BG_TSystem.EL_CAPITAN     &&
						!BG_TSystem.SIERRA         &&
						!BG_TSystem.HIGH_SIERRA    &&
						!BG_TSystem.MOJAVE         &&
						!BG_TSystem.CATALINA) {

					// Im Edit Modus wird der interne Button aktiviert, sonst wieder entfernt
					Object buttonType = getClientProperty("JComboBox.buttonType");
					if (isEditable && buttonType == null) {
						putClientProperty("JComboBox.buttonType", "comboboxInternal");
						initializeButton();
						configureEditor();
					} else if (!isEditable && "comboboxInternal".equals(buttonType)) {
						putClientProperty("JComboBox.buttonType", null);
						initializeButton();
						configureEditor();
					} // if
				} // if
			} else if ("editor".equals(e.getPropertyName())) {
				// A replaced editor is configured only while the internal mode is active.
				if ("comboboxInternal".equals(getClientProperty("JComboBox.buttonType"))) {
					configureEditor();
				}
			} else if ("Frame.active".equals(e.getPropertyName())) {
				// The repaint lets udpdateButtonState copy the new Frame.active value into the
				// button.
				if ("comboboxInternal".equals(getClientProperty("JComboBox.buttonType"))) {
					repaint();
				}
			} // if
		} // propertyChange

	} // class PropertyChangeHandler


	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseEntered(MouseEvent e) {
			// Only the flag changes here; the next paint picks it up.
			mRollover = true;
		}

		@Override
		public void mouseExited(MouseEvent e) {
			mRollover = false;
		}

	} // class MouseHandler


	private class ItemStateChangedHandler implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Revalidates because the preferred width depends on the selected item while a button
			// is in use.
			if (mButton != null) {
				revalidate();
			}
		}

	} // class ItemStateChangedHandler

} // class BG_TComboBox
