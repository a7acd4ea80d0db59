/*
 * Builds a form with a name field, a wrapping description area and a row of color toggle buttons,
 * and turns the entered values into a PL_TRole through getRole. The color row has one "no color"
 * button plus one button per color name, all in one ButtonGroup. RoleIcon paints each button's
 * icon: a balloon image with a role image on top, tinted by a gradient of the mapped color, plus
 * an optional soft shadow. The color names passed to the chooser are returned as-is and are also
 * the keys RoleIcon looks up; a name missing from that map draws an untinted icon.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * User Interface Panel for entering information to add a new role.
 * 
 */
public class PL_TRolePanel extends JPanel {
    
    private BG_TTextField mNameField;
    private JTextArea mDescriptionField;
    private RoleColorChooser mColorField;
    
    /**
     * Constructor.
     */
    public PL_TRolePanel() {
        // All fields are created here, so getRole and getNameField can only be used after
        // construction has finished.
        initialize();
    }
    
    /**
     * Returns the role entered into the panel
     * @return a new role with the entered information
     */
    public PL_TRole getRole() {
        
        // Blank names collapse to null, e.g. "  " trims to "" and is returned as null, so an
        // unnamed role has a single representation.
        String name = mNameField.getText();
        if(name != null){
            name = name.trim();
            if(name.isEmpty()){
                name = null;
            }
        }
        
        // Unlike the name, the description is not trimmed: only an exactly empty text becomes
        // null, so "  " is kept as entered.
        String description = mDescriptionField.getText();
        if(description != null && description.isEmpty()){
            description = null;
        }
        
        return new PL_TRole(name, description, mColorField.getSelectedColor());
    }
    
    /**
     * Returns the live field itself, so text set through it shows in the form and in later getRole
     * results.
     */
    public BG_TTextField getNameField(){
        return mNameField;
    }
    
    private void initialize() {
        setLayout(new GridBagLayout());
        setOpaque(false);
        
        mNameField = new BG_TTextField(20);
        mDescriptionField = new JTextArea(5, 20);
        
        // The order here fixes the button order, and each name doubles as a RoleIcon.sColors key
        // and as the value getSelectedColor returns.
        final String[] colors = {"red", "orange", "yellow", "green", "blue", "purple", "gray"};
        mColorField = new RoleColorChooser(colors);
        
        mDescriptionField.setLineWrap(true);
        mDescriptionField.setWrapStyleWord(true);
        
        // setup constraints
        GridBagConstraints leftLabelConstraints = new GridBagConstraints();
        // Labels sit right-aligned on the baseline of their row, with 5 pixels below and 5 pixels
        // before the field.
        leftLabelConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
        leftLabelConstraints.insets.bottom = 5;
        leftLabelConstraints.insets.right = 5;
        
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        // REMAINDER ends the grid row after each field, so each label and field pair takes its own
        // row, in the order of the add calls below.
        fieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
        fieldConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        fieldConstraints.insets.bottom = 5;
        // Extra width goes to the field column, which stretches horizontally.
        fieldConstraints.weightx = 1.0;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        
        // The text area starts from the field settings but also takes all extra height and fills
        // both ways when the panel grows.
        GridBagConstraints textAreaConstraints = (GridBagConstraints)fieldConstraints.clone();
        textAreaConstraints.weighty = 1.0;
        textAreaConstraints.fill = GridBagConstraints.BOTH;
        
        GridBagConstraints colorLabelConstraints = (GridBagConstraints)leftLabelConstraints.clone();
        // The color row is aligned by line start and end rather than by baseline.
        colorLabelConstraints.anchor = GridBagConstraints.LINE_END;

        GridBagConstraints colorFieldConstraints = (GridBagConstraints)fieldConstraints.clone();
        colorFieldConstraints.anchor = GridBagConstraints.LINE_START;
        
        add(new JLabel(Loc.translate("users.roles.lbl.Name")), leftLabelConstraints);
        add(mNameField, fieldConstraints);
        
        add(new JLabel(Loc.translate("users.roles.lbl.Desc")), leftLabelConstraints);
        // The description area is added inside a scroll pane, so long text scrolls instead of
        // enlarging the form.
        add(new BG_TTextAreaScrollPane(mDescriptionField), textAreaConstraints);
        
        add(new JLabel(Loc.translate("users.roles.lbl.Color")), colorLabelConstraints);
        add(mColorField, colorFieldConstraints);
    }
    
    private static class RoleColorChooser extends JPanel {
        
        private String[] mColors;
        private JToggleButton mNoColorButton;
        private JToggleButton[] mColorButtons;
        
        public RoleColorChooser(String[] colors) {
            mColors = colors;
            initialize();
        }
        
        /**
         * Returns null while "no color" is selected; otherwise the name at the index of the first
         * selected button, e.g. the fifth button gives mColors[4], "blue" with the panel's list.
         */
        public String getSelectedColor() {
            String color = null;
            
            if (!mNoColorButton.isSelected()) {
                for (int i = 0; i < mColorButtons.length; i++) {
                    if (mColorButtons[i].isSelected()) {
                        color = mColors[i];
                        break;
                    }
                }
            }
            
            return color;
        }
        
        private void initialize() {
            setLayout(new BorderLayout());
            setOpaque(false);
            
            JComponent toolBar;
            
            // On macOS a plain horizontal BoxLayout panel holds the buttons; elsewhere a
            // transparent, non-floating rollover JToolBar does.
            if (BG_TSystem.MAC_OS_X) {
                JPanel panel = new JPanel();
              panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
              panel.setOpaque(false);
              toolBar = panel;
            } else {
                JToolBar bar = new JToolBar();
                bar.setRollover(true);
                bar.setFloatable(false);
                bar.setOpaque(false);
                toolBar = bar;
            }
            
            ButtonGroup group = new ButtonGroup();
            
            // Overriding updateUI reapplies the macOS choice-button UI whenever the look and feel
            // is refreshed, not only when the button is created.
            mNoColorButton = new JToggleButton() {
                public void updateUI() {
                    if( BG_TSystem.MAC_OS_X){
                        setUI(new BG_TChoiceButtonUI());
                    }else{
                        super.updateUI();
                    }
                }
            };
            // A null color name makes RoleIcon draw the role shape without any tint.
            mNoColorButton.setIcon(new RoleIcon(null));
            
            group.add(mNoColorButton);
            toolBar.add(mNoColorButton);
            
            // Button i always stands for mColors[i]; getSelectedColor relies on this parallel
            // indexing.
            mColorButtons = new JToggleButton[mColors.length];
            
            for (int i = 0; i < mColors.length; i++) {
                JToggleButton colorButton = new JToggleButton() {
                    public void updateUI() {
                        if( BG_TSystem.MAC_OS_X){
                            setUI(new BG_TChoiceButtonUI());
                        }else{
                            super.updateUI();
                        }
                    }
                };
                colorButton.setIcon(new RoleIcon(mColors[i]));
                
                group.add(colorButton);
                // A 1 by 1 rigid area goes before each color button, leaving a one-pixel gap
                // between neighbors.
                toolBar.add(Box.createRigidArea(new Dimension(1, 1)));
                toolBar.add(colorButton);
                
                mColorButtons[i] = colorButton;
            }
            
            // Since every button shares one group, this starts the chooser with no color, and
            // getSelectedColor returns null until the user picks one.
            mNoColorButton.setSelected(true);
            
            add(toolBar, BorderLayout.CENTER);
        }
        
    }
    
    static class RoleIcon implements Icon {
        
        /**
         * Both images are loaded once for the class and shared by every icon instance.
         */
        private static final BG_TImageIcon sRoleIcon;
        private static final BG_TImageIcon sBalloonIcon;
        
        private static final HashMap<String, Color> sColors = new HashMap<String, Color>();

        static {
            sRoleIcon = BG_TImageIcon.LoadImageFor("role_18x16-black-only");
            sBalloonIcon = BG_TImageIcon.LoadImageFor("role_18x16-white-only");

            sColors.put("red", new Color(251, 99, 90));
            sColors.put("orange", new Color(246, 170, 66));
            sColors.put("yellow", new Color(239, 218, 69));
            sColors.put("green", new Color(179, 214, 70));
            sColors.put("blue", new Color(88, 162, 255));
            sColors.put("purple", new Color(192, 141, 216));
            sColors.put("gray", new Color(168, 168, 168));
        }

        private String mColor;
        private boolean mDrawShadow;

        /**
         * Icons made with this constructor always draw the shadow.
         */
        public RoleIcon(String color) {
            this(color, true);
        }

        public RoleIcon(String color, boolean drawShadow) {
            mColor = color;
            mDrawShadow = drawShadow;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int) 
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The shape is drawn one pixel in from the origin because shadow copies reach one
            // pixel left and up and up to two pixels right and down; getIconWidth adds 2 and
            // getIconHeight adds 4 to cover them.
            int iconX = x + 1;
            int iconY = y + 1;

            if (mDrawShadow) {
                // Five copies of a 10% opaque black silhouette, shifted up, left, right, down by
                // one and down by two, form a soft outline that is heavier at the bottom.
                Image shadow = getShadowImage(0.1f, 0, 0);

                g.drawImage(shadow, iconX, iconY - 1, null);
                g.drawImage(shadow, iconX - 1, iconY, null);
                g.drawImage(shadow, iconX, iconY + 1, null);
                g.drawImage(shadow, iconX, iconY + 2, null);
                g.drawImage(shadow, iconX + 1, iconY, null);
            }

            // A fresh ARGB image is built on every paint to hold the tinted role shape.
            BufferedImage coloredRoleImage = new BufferedImage(sRoleIcon.getIconWidth(),
                    sRoleIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = coloredRoleImage.createGraphics();
            Color color = null;
            if (mColor != null) {
                color = sColors.get(mColor);
            }

            if (color != null) {
                // Off macOS the color is darkened one step before the gradient is built.
                if (!BG_TSystem.MAC_OS_X) {
                    color = color.darker();
                }
                // The gradient starts half the image height above the top in the brighter shade
                // and ends at the bottom in the base color, so the visible top is only partly
                // lightened.
                g2d.setPaint(new GradientPaint(0, -coloredRoleImage.getHeight() / 2, color.brighter(), 0,
                        coloredRoleImage.getHeight(), color));
                g2d.fillRect(0, 0, coloredRoleImage.getWidth(), coloredRoleImage.getHeight());
                // DstIn keeps the gradient only where the role image drawn next is opaque, cutting
                // the fill to the role's shape; without a mapped color the role image is drawn
                // unchanged.
                g2d.setComposite(AlphaComposite.DstIn);
            }

            g2d.drawImage(sRoleIcon.getImage(), 0, 0, null);
            g2d.dispose();

            // The balloon is drawn first, so the tinted role shape lies on top of it.
            g.drawImage(sBalloonIcon.getImage(), iconX, iconY, null);
            g.drawImage(coloredRoleImage, iconX, iconY, null);
        }

        /**
         * Fills an image with black and then scales its alpha by the role image's alpha times the
         * given factor, leaving a translucent black silhouette; the offsets enlarge the image, and
         * the role image is stretched to that size with bilinear interpolation.
         */
        private Image getShadowImage(float alpha, int widthOffset, int heightOffset) {
            int width = RoleIcon.sRoleIcon.getIconWidth() + widthOffset;
            int height = RoleIcon.sRoleIcon.getIconHeight() + heightOffset;

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, image.getWidth(), image.getHeight());

            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, alpha));
            g2d.drawImage(sRoleIcon.getImage(), 0, 0, image.getWidth(), image.getHeight(), null);

            g2d.dispose();

            return image;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.Icon#getIconWidth() 
         */
        @Override
        public int getIconWidth() {
          return RoleIcon.sRoleIcon.getIconWidth() + 2;
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.Icon#getIconHeight() 
         */
        @Override
        public int getIconHeight() {
          return RoleIcon.sRoleIcon.getIconHeight() + 4;
        }

    }

}
