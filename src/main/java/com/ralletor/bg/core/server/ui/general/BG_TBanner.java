/*
 * Draws a coloured message strip with optional action components on its right. The Type selects a
 * fixed colour set in update, which also rebuilds the border and the message label's UI. The
 * constructor and every setter call update, so changes show on the next layout or paint. The
 * message label stretches across the spare width, while the button container keeps its preferred
 * size at the right end.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class BG_TBanner extends JPanel {

    /**
     * Each value maps to one colour set in update; a null type makes the switch there throw.
     */
    public enum Type { INFO, WARNING, ERROR };

    private Type            mType;
    private String          mMessage;
    private JLabel    mMessageLabel;
    private JPanel          mActionButtonContainer;
    private Color           mColor1;
    private Color           mColor2;
    private Color           mBottomLineColor;
    private Color           mTextColor;
    private Color           mEmphasisColor;
    /**
     * When set, the matte border also draws a one-pixel line along the top in the bottom-line
     * colour.
     */
    private boolean mTopBorderPainted = false;
    
    public BG_TBanner(Type aType) {
        this(aType, null);
    }
    
    public BG_TBanner(Type aType, String aMessage) {
        super(new GridBagLayout());
        
        mType = aType;
        mMessage = aMessage;
        
        mMessageLabel = new JLabel();
        // update must run after the label exists, because it sets the label's text and UI.
        update();
        
        mActionButtonContainer = new JPanel();
        mActionButtonContainer.setLayout(new BoxLayout(mActionButtonContainer, BoxLayout.LINE_AXIS));
        mActionButtonContainer.setOpaque(false);
        
        GridBagConstraints gbc = new GridBagConstraints();
        // With weightx 1 and horizontal fill, the label takes all extra width and pushes the
        // buttons to the right.
        gbc.weightx = 1.0;
        gbc.insets = new Insets(7, 5, 7, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(mMessageLabel, gbc);
        
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(7, 0, 7, 5);
        add(mActionButtonContainer, gbc);
    }
    
    public void setType(Type aType) {
        mType = aType;
        update();
        // The message or type can change the label's size, so layout is redone.
        revalidate();
    }

    public void setMessage(String aMessage) {
        mMessage = aMessage;
        update();
        revalidate();
    }
    
    public void setTopBorderPainted(boolean aTopBorderPainted) {
        mTopBorderPainted = aTopBorderPainted;
        update();
    }
    
    public void addActionButton(Component aComponent) {
        // A 5x5 rigid area goes before each component, giving a 5-pixel gap before every button,
        // including the first.
        mActionButtonContainer.add(Box.createRigidArea(new Dimension(5, 5)));
        mActionButtonContainer.add(aComponent);
    }

    @Override
    public Dimension getPreferredSize() {
        // The preferred width is fixed at 100 so a long message does not widen the banner; only
        // the height comes from the layout.
        return new Dimension(100, super.getPreferredSize().height);
    }

    private void update() {
        switch (mType) {
        case INFO:
            if (BG_TSystem.MAC_OS_X) {
                mColor1 = new Color(0xD2, 0xE8, 0xF5);
            } else {
                mColor1 = new Color(0xD6, 0xEC, 0xF5);
            }
            mColor2 = mColor1;
            mBottomLineColor = new Color(186, 209, 224);
            mTextColor = new Color(67, 117, 150);
            // The emphasis colour has alpha 0, so it paints nothing visible.
            mEmphasisColor = new Color(0, 0, 0, 0);
            break;
        case WARNING:
            mColor1 = new Color(248, 243, 214);
            mColor2 = mColor1;
            mBottomLineColor = new Color(225, 210, 183);
            mTextColor = new Color(139, 110, 56);
            mEmphasisColor = new Color(0, 0, 0, 0);
            break;
        case ERROR:
            mColor1 = new Color(244, 227, 225);
            mColor2 = mColor1;
            mBottomLineColor = new Color(235, 200, 196);
            mTextColor = new Color(172, 48, 44);
            mEmphasisColor = new Color(0, 0, 0, 0);
            break;
        }
        
        // The outer matte border draws the bottom line, plus the top line when enabled; the inner
        // GradientBorder fills the area. A new GradientBorder on each call means no cached image
        // outlives a colour change.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(mTopBorderPainted ? 1 : 0, 0, 1, 0, mBottomLineColor),
                new GradientBorder()));
        mMessageLabel.setText(mMessage);
        // A fresh BG_TEmphasizedLabelUI is installed so the label picks up the current text
        // colours.
        mMessageLabel.setUI(new BG_TEmphasizedLabelUI(mTextColor, mTextColor, mEmphasisColor));
    }

    public static class HyperlinkButtonUI extends BG_THyperlinkButtonUI {
        @Override
        protected void installDefaults(AbstractButton aButton) {
            super.installDefaults(aButton);
            aButton.setOpaque(false);
            aButton.setForeground(UIManager.getColor("Label.foreground"));
        }
    }
    
    /**
     * It caches a gradient one pixel wide at the last painted height and stretches it across the
     * width; the image is rebuilt only when the height changes.
     */
    private class GradientBorder implements Border {

        private BufferedImage mGradientImage;
        private int mGradientHeight = -1;
        
        public void paintBorder(Component aComponent, Graphics aGraphics, int aX, int aY, int aWidth, int aHeight) {
            Graphics2D g = (Graphics2D)aGraphics.create();
            
            if (mGradientImage == null || this.mGradientHeight != aHeight) {
                Color c1 = mColor1;
                Color c2 = mColor2;
                // In the colour sets shown, mColor1 equals mColor2, so the gradient is a flat
                // fill.
                GradientPaint paint = new GradientPaint(0f, 0f, c1, 0f, aHeight, c2, true);
                mGradientHeight = aHeight;
                mGradientImage = new BufferedImage(1, aHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gg = mGradientImage.createGraphics();
                gg.setPaint(paint);
                gg.fillRect(0, 0, 1, aHeight);
                gg.dispose();
            }
            
            g.drawImage(mGradientImage, aX, aY, aWidth, aHeight, null);
            g.dispose();
        }

        public Insets getBorderInsets(Component aComponent) {
            // Zero insets let the fill lie under the content without taking space.
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque() {
            return true;
        }
    }
}
