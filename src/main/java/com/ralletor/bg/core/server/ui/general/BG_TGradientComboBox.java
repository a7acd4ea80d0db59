/*
 * Paints a combo box on Mac OS X by borrowing a round-rect JButton. On each paint, the combo's
 * enabled state, bounds, popup state and the rendered text of the selected item are copied onto
 * that button, the button is painted, and then a lightened arrows icon is drawn near the right
 * edge. The button, the scratch list and the icon are built in initialize only when
 * BG_TSystem.MAC_OS_X is set, and a listener forwards later JComponent.sizeVariant changes to the
 * button. Border and children painting are suppressed on that platform, so only the button image
 * shows; elsewhere paintComponent, paintBorder and paintChildren fall through to the standard
 * JComboBox painting.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * Gradient combo box. On Mac OS X this JComboBox paints itself as a round-rect
 * JButton with arrows.
 * 
 */
public class BG_TGradientComboBox<E> extends JComboBox<E> {

	/**
	 * Never added to the component tree; it serves only as a painter and is null unless MAC_OS_X
	 * is set.
	 */
	private JButton mButton;

	// only required to get access to the renderer
	private JList<E> mList;

	/**
	 * Drawn over the button after it is painted; paintComponent skips it when null.
	 */
	private Icon mArrows;

	/**
	 * Demo showing three instances. The second and third set the small and mini size variants,
	 * which reach the hidden button through PropertyChangeHandler.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setBackground(new Color(232, 232, 232));
		Object[] items = { "Tiger", "Leopard", "Snow Leopard" };
		BG_TGradientComboBox<Object> comboBox = new BG_TGradientComboBox<Object>(
				items);

		JComboBox<Object> comboBox2 = new BG_TGradientComboBox<Object>(items);
		comboBox2.putClientProperty("JComponent.sizeVariant", "small");

		JComboBox<Object> comboBox3 = new BG_TGradientComboBox<Object>(items);
		comboBox3.putClientProperty("JComponent.sizeVariant", "mini");

		Container content = frame.getContentPane();
		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
		content.add(comboBox);
		content.add(comboBox2);
		content.add(comboBox3);

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public BG_TGradientComboBox() {
		initialize();
	}

	public BG_TGradientComboBox(E[] items) {
		super(items);
		initialize();
	}

	/**
	 * Runs after the super constructor, so the items are already in the model. On other platforms
	 * nothing is built and the Mac fields stay null, and each use of them sits behind the same
	 * MAC_OS_X flag.
	 */
	private void initialize() {
		if (BG_TSystem.MAC_OS_X) {
			mButton = new JButton();
			mButton.putClientProperty("JButton.buttonType", "roundRect");
			mButton.setHorizontalAlignment(SwingConstants.LEFT);
			mList = new JList<E>();
			mArrows = createArrowsIcon();

			addPropertyChangeListener(new PropertyChangeHandler());
		}

	}

	@Override
	protected void paintComponent(Graphics graphics) {
		if (BG_TSystem.MAC_OS_X) {

			Graphics2D g2d = (Graphics2D) graphics.create();
			mButton.setEnabled(isEnabled());
			// Bounds are refreshed on every paint so the button follows the combo's current size.
			mButton.setBounds(getBounds());

			// The pressed look mirrors the popup: an open popup shows the button armed and
			// pressed, a closed one shows it released.
			if (isPopupVisible() == false) {
				mButton.getModel().setArmed(false);
				mButton.getModel().setPressed(false);
			} else {
				mButton.getModel().setArmed(true);
				mButton.getModel().setPressed(true);
			}

			// Copies the combo's Frame.active hint so the button is painted in the same active or
			// inactive state.
			mButton.putClientProperty("Frame.active",
					getClientProperty("Frame.active"));

			Object item = getSelectedItem();
			if (item != null) {
				// Asks the combo's own renderer for the cell so the button text matches what the
				// renderer would show; mList is an empty list passed only because the renderer
				// needs a list argument.
				Component renderer = getRenderer().getListCellRendererComponent(
						mList, (E) item, getSelectedIndex(), false, false);

				if (renderer instanceof JLabel) {
					JLabel label = (JLabel) renderer;
					mButton.setText(label.getText());
				} else if (renderer instanceof JLabel) {
					mButton.setText("");
				} else {
					// Renderers that are not labels fall back to the item's toString, e.g. "Tiger"
					// in the demo.
					mButton.setText(item.toString());
				}
			} else {
				mButton.setText("");
			}

			mButton.paint(graphics);

			if (mArrows != null) {
				// Places the arrows 10 pixels inside the right inset and centers them vertically;
				// e.g. width 150, right inset 3 and icon width 7 give x = 150 - 3 - 7 - 10 = 130.
				int x = getWidth() - getInsets().right - mArrows.getIconWidth()
						- 10;
				int y = (getHeight() - mArrows.getIconHeight()) / 2;
				mArrows.paintIcon(this, graphics, x, y);
			}

			g2d.dispose();
		} else {
			super.paintComponent(graphics);
		}
	}

	@Override
	protected void paintBorder(Graphics graphics) {
		if (BG_TSystem.MAC_OS_X == false) {
			super.paintBorder(graphics);
		}
	}

	@Override
	protected void paintChildren(Graphics graphics) {
		if (BG_TSystem.MAC_OS_X == false) {
			super.paintChildren(graphics);
		}
	}

	/**
	 * Draws the loaded arrows into an ARGB buffer, then fills white at alpha 128 with SrcAtop, so
	 * only pixels already covered by the arrows are blended lighter and transparent areas stay
	 * clear.
	 */
	private Icon createArrowsIcon() {
		ImageIcon normal = BG_TImageIcon.LoadImageFor("combobox_arrows");

		// lighten the arrows with a translucent white overlay
		BufferedImage buffer = new BufferedImage(normal.getIconWidth(),
				normal.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) buffer.getGraphics();
		normal.paintIcon(this, g2, 0, 0);

		g2.setComposite(AlphaComposite.SrcAtop);
		g2.setColor(new Color(255, 255, 255, 128));
		g2.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		return new ImageIcon(buffer);
	}

	/**
	 * Registered only on Mac OS X, so mButton is non-null whenever it runs.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if ("JComponent.sizeVariant".equals(event.getPropertyName())) {
				mButton.putClientProperty("JComponent.sizeVariant",
						event.getNewValue());
			}
		}
	}
}
