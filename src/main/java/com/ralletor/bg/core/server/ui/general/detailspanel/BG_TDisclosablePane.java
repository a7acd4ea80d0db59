/*
 * Collapsible section: a header row holds a disclosure toggle, a title label with an optional
 * icon, and any extra buttons, above a content container that starts hidden. Toggling the button
 * swaps the tree expand and collapse icons and shows or hides the container. Both parts paint a
 * frame in the shared mLineColor. When the section is expanded, the header's rounded fill is
 * stretched below its own bounds, so only its top corners stay rounded and it joins the square
 * frame of the content.
 */
package com.ralletor.bg.core.server.ui.general.detailspanel;

import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TGradientBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class BG_TDisclosablePane extends JPanel {
    private Color mLineColor;
    private Header mHeader;
    private ContentContainer mContentContainer;

    public BG_TDisclosablePane() {
        super();
        setOpaque(false);

        mLineColor = BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR;

        mHeader = new Header();
        mContentContainer = new ContentContainer();
        // Starts collapsed, which matches the collapsed icon the header gives the toggle.
        mContentContainer.setVisible(false);

        setLayout(new BG_TPackedBorderLayout(false, true));
        add(mHeader, BorderLayout.NORTH);
        add(mContentContainer, BorderLayout.CENTER);

        // This listener is the only link between the toggle state and content visibility;
        // setVisible on the container makes the panel lay out again.
        mHeader.getDisclosureButton().addActionListener(new DiscloseActionHandler());
    }

    public void setTitle(String title) {
        mHeader.setTitle(title);
    }

    public void setIcon(Icon icon) {
        mHeader.setIcon(icon);
    }

    public void addButton(JComponent button) {
        mHeader.addButton(button);
    }

    public void setContent(JComponent content) {
        mContentContainer.setContent(content);
    }

    private class DiscloseActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            JToggleButton toggleButton = mHeader.getDisclosureButton();
            // A selected toggle means expanded, so it shows the tree's expanded icon; an
            // unselected one shows the collapsed icon.
            if (toggleButton.isSelected()) {
                toggleButton.setIcon(UIManager.getIcon("Tree.expandedIcon"));
            } else {
                toggleButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            }
            toggleButton.setBorder(null);

            mContentContainer.setVisible(mHeader.getDisclosureButton().isSelected());
        }
    }

    private class Header extends JPanel {
        private BG_TGradientBorder mGradientBorder;

        private JLabel mTitle;
        private JToggleButton mDisclosureButton;

        public Header() {
            super();
            setOpaque(false);
            setBorder(new EmptyBorder(4, 4, 4, 4));

            mGradientBorder = new BG_TGradientBorder();

            // The title starts as a single space so the label has a text height before setTitle is
            // called.
            mTitle = new HeaderLabel(" ");

            mDisclosureButton = new BG_TToggleButton();
            mDisclosureButton.setFocusable(false);
            mDisclosureButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            mDisclosureButton.setBorder(null);
            mDisclosureButton.setBorderPainted(false);
            mDisclosureButton.setContentAreaFilled(false);

            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            // Off macOS there is a 3-pixel lead-in and an 8-pixel gap after the toggle; on macOS
            // there is no lead-in and only a 3-pixel gap.
            if (!BG_TSystem.MAC_OS_X) add(Box.createHorizontalStrut(3));
            add(mDisclosureButton);
            add(Box.createHorizontalStrut(BG_TSystem.MAC_OS_X ? 3 : 8));
            add(mTitle);
            // Buttons from addButton are appended after this glue, so they gather at the right end
            // in call order.
            add(Box.createGlue());
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        public void setIcon(Icon icon) {
            mTitle.setIcon(icon);
        }

        public void addButton(JComponent button) {
            add(button);
        }

        private JToggleButton getDisclosureButton() {
            return mDisclosureButton;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // With QUARTZ_RENDERING set, the outline is drawn shifted by half a pixel, and the
                // shift is undone before the gradient is painted.
                if (BG_TSystem.QUARTZ_RENDERING) {
                    g2.translate(-0.5, -0.5);
                }
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int x = 0;
                int y = 0;
                int w = getWidth();
                int h = getHeight();

                final int outerRadius = 10;
                final int innerRadius = 8;

                int fillHeight = h;
                // When expanded, the fill grows by the outer radius and its rounded bottom corners
                // fall outside the header and are clipped away. For example, h=30 gives
                // fillHeight=40.
                if (mDisclosureButton.isSelected()) {
                    fillHeight += outerRadius;
                }

                g2.setColor(mLineColor);
                g2.fillRoundRect(x, y, w, fillHeight, outerRadius, outerRadius);

                // Insetting by one pixel leaves a 1-pixel ring of line color from the outer fill;
                // the gradient is then clipped to the inner round rectangle with radius 8.
                x++;
                y++;
                w -= 2;
                h -= 2;
                fillHeight -= 2;

                g2.clip(new RoundRectangle2D.Float(x, y, w, fillHeight, innerRadius, innerRadius));
                // When expanded, this extra clip cuts the gradient square at the bottom. With h=30
                // it covers rows 1–28 and leaves row 29 in the line color as a separator.
                if (mDisclosureButton.isSelected()) {
                    g2.clipRect(x, y, w, h);
                }
                if (BG_TSystem.QUARTZ_RENDERING) {
                    g2.translate(0.5, 0.5);
                }
                mGradientBorder.paintBorder(this, g2, x, y, w + 1, h + 1);
            } finally {
                g2.dispose();
            }
        }

        private class HeaderLabel extends JLabel {
            public HeaderLabel(String title) {
                super(title);
                setUI(new BG_TEmphasizedLabelUI());
                setIconTextGap(9);

                setToolTipText("");
            }

            @Override
            public Dimension getMinimumSize() {
                // Like the details-pane template label, the title may shrink to zero width and
                // falls back to its full text as the tooltip when truncated.
                Dimension minSize = super.getPreferredSize();
                minSize.width = 0;
                return minSize;
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                String toolTipText = getToolTipText();
                if (toolTipText != null && !toolTipText.isEmpty()) {
                    return super.getToolTipText(e);
                }

                if (getPreferredSize().width > getSize().width) return getText();
                return super.getToolTipText(e);
            }
        }
    }

    private class ContentContainer extends JPanel {
        public ContentContainer() {
            super();
            setOpaque(false);

            setLayout(new BorderLayout());
            // One pixel on the left, right and bottom keeps the content inside the frame that
            // paintComponent draws; the top needs none because the header sits directly above.
            setBorder(new EmptyBorder(0, 1, 1, 1));
        }

        public void setContent(JComponent comp) {
            add(comp, BorderLayout.CENTER);
            // Revalidation is needed for the newly added child to be laid out, since the container
            // may already be showing.
            revalidate();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g.create();
            try {
                int x = 0;
                int y = 0;
                int w = getWidth();
                int h = getHeight();

                g2.setColor(mLineColor);
                // The whole area is filled with the line color, then the background is filled one
                // pixel in, leaving a 1-pixel frame.
                g2.fillRect(x, y, w, h);

                Color c = getBackground();
                // Dropping the alpha makes the inner fill fully cover the line color, so a
                // translucent background cannot let the frame color show through.
                Color noAlphaColor = new Color(c.getRed(), c.getGreen(), c.getBlue());
                x++;
                y++;
                w -= 2;
                h -= 2;
                g2.setColor(noAlphaColor);
                g2.fillRect(x, y, w, h);
            } finally {
                g2.dispose();
            }
        }
    }
}
