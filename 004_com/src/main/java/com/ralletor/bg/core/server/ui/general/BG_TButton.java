/*
 * Draws a JButton whose look on Mac OS X depends on a paint adapter chosen from the
 * "JButton.buttonType" client property. On OS versions newer than those listed in initialize, it
 * starts with a plain-button adapter that picks the foreground color before each paint. Setting
 * the type to "segmentedTextured" swaps in an adapter that replaces a template icon with a
 * segmented textured icon. setAdapter always uninstalls the old adapter before installing the new
 * one, so at most one adapter is attached. The static helper and main build 15-pixel-high template
 * icons and show them as segmented toggle buttons in a toolbar demo frame.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BG_TButton extends JButton implements BG_IInsetable
{
	//#############################################################################
	//Beautygreen Description:
	//a button which is able to handle ns template icons on mac os x.

	
	//##############
	//icon placement

	
	private static ImageIcon getPlacedTemplateIcon(ImageIcon theIcon) {

        // The width comes from the icon and the height is fixed at 15. The icon is centred
        // vertically, so an 11-pixel icon gets y = (15 - 11) / 2 = 2. A 17-pixel icon gets y = -1,
        // which clips its top and bottom rows.
        int width = theIcon.getIconWidth();
        int height = 15;

    	BufferedImage image = new BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
    	Graphics g = image.createGraphics();

        int x = 0;
        int y = (15 - theIcon.getIconHeight()) / 2;
        g.drawImage(theIcon.getImage(), x, y, null);
        g.dispose();

        // The TemplateIcon wrapper makes isTemplate return true, so
        // BG_TSegmentedTexturedAdapter.takeoverIcon accepts the icon for replacement.
        return new TemplateIcon(image);
	}

	/**
	 * Marks any image it wraps as a template icon, with no other change to ImageIcon behaviour.
	 */
	private static class TemplateIcon extends ImageIcon implements BG_ITemplateIcon {
		public TemplateIcon(Image theImage) {
			super(theImage);
		}
		public boolean isTemplate() {
			return true;
		}
	}

	public static void main(String theArgs[]) {
		String[] theTemplates = new String[] {
			"NSImage://NSIconViewTemplate",
			"NSImage://NSListViewTemplate",
			"NSImage://NSColumnViewTemplate",
			"NSImage://NSFlowViewTemplate",
			"NSImage://NSAddTemplate",
			"NSImage://NSRemoveTemplate",
			"NSImage://NSGoLeftTemplate",
			"NSImage://NSGoRightTemplate",
			"NSImage://NSActionTemplate",
			"NSImage://NSQuickLookTemplate",
		};

		Box theBox = Box.createHorizontalBox();
		for (String theTemplate : theTemplates) {
			Image theImage = Toolkit.getDefaultToolkit().getImage(theTemplate);
			ImageIcon theIcon = new ImageIcon(theImage);
			theIcon = getPlacedTemplateIcon(theIcon);

			final BG_TToggleButton theButton = new BG_TToggleButton();
			theButton.setFocusable(false);
			theButton.putClientProperty("JButton.buttonType", "segmentedTextured");
			theButton.putClientProperty("JButton.segmentPosition", "only");
			theButton.setIcon(theIcon);
			theBox.add(theButton);
		}
		theBox.add(Box.createGlue());

		final JFrame theFrame = new JFrame();
		BG_TToolbarContainer theTCToolbarContainer = new BG_TToolbarContainer(theFrame, theBox);
		JPanel theContent = new JPanel();
        theContent.setBackground(Color.WHITE);
		theFrame.getContentPane().setLayout(new BorderLayout());
		theFrame.getContentPane().add(theTCToolbarContainer, BorderLayout.NORTH);
		theFrame.getContentPane().add(theContent, BorderLayout.CENTER);

		theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		theFrame.pack();
		theFrame.setLocationByPlatform(true);
		theFrame.setVisible(true);
	}
	
	
	//##############
	//constructors
	 
	public BG_TButton() {
		// Every constructor calls initialize only after the JButton constructor returns, so
		// property changes fired during super() never reach the handler added in initialize.
		super();
		initialize();
	}
	
	public BG_TButton(Action action) {
	    super(action);
		initialize();
    }

    public BG_TButton(Icon icon) {
        super(icon);
        initialize();
    }

    public BG_TButton(String text, Icon icon) {
        super(text, icon);
        initialize();
    }

    public BG_TButton(String text) {
        super(text);
        initialize();
    }

    
    //#############
    //button stuff
	
	@Override
    public Insets getInsetableMarginInsets() {
		// Mac small variant uses 0/5/0/5, other Mac buttons use 3/6/5/6, and all other platforms
		// use only a 1-pixel left inset.
		if (BG_TSystem.MAC_OS_X){
			//the small button uses less margin
			Object theSize = getClientProperty("JComponent.sizeVariant");
			if ("small".equals(theSize)){
				return new Insets(0, 5, 0, 5);
			}
			return new Insets(3, 6, 5, 6);
		}else{
			//gap between two buttons in a custom button group is 1
			return new Insets(0, 1, 0, 0);
		}
	}

	
	//#################
	//template painting
	
	private BG_IButtonAdapter mButtonAdapter;

	@Override
	public void paint(Graphics theG) {
		// The adapter runs before super.paint, so any foreground it sets is already in place when
		// the text is drawn.
		if (mButtonAdapter != null) mButtonAdapter.prepareForPaint(this, theG);
		super.paint(theG);
	}

	/**
	 * The old adapter is uninstalled before the field is replaced, so its listeners come off the
	 * button before the new adapter installs its own. Passing null just removes the current
	 * adapter.
	 */
	private void setAdapter(BG_IButtonAdapter theAdapter) {
		if (mButtonAdapter != null) mButtonAdapter.uninstall(this);
		mButtonAdapter = theAdapter;
		if (mButtonAdapter != null) mButtonAdapter.install(this);
	}
		
	
	private void initialize(){
		// Only Mac OS X gets adapters. The plain adapter is preinstalled only on versions not in
		// this list, but the type listener is added on every Mac version.
		if (BG_TSystem.MAC_OS_X) {
			//os x versions newer than mavericks
			if (!(BG_TSystem.TIGER ||
					BG_TSystem.LEOPARD ||
					BG_TSystem.SNOW_LEOPARD ||
					BG_TSystem.LION ||
					BG_TSystem.MOUNTAIN_LION ||
					BG_TSystem.MAVERICKS)){
				//button type 'plain' requires an adapter
				//to be able to set the text color
				setAdapter(new BG_TPlainButtonAdapter());
			}
			
			addPropertyChangeListener(new PropertyChangeHandler());
		}
	}
	
	
	//switches the adapter each time the button type changes
	private class PropertyChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent theEvent) {
			// Only type changes count here. "segmentedTextured" gets a fresh adapter each time,
			// and any other value, including null, removes the current adapter, even the plain
			// adapter installed at startup.
			if ("JButton.buttonType".equals(theEvent.getPropertyName())) {
				Object theProperty = theEvent.getNewValue();
				if ("segmentedTextured".equals(theProperty)) {
					setAdapter(new BG_TSegmentedTexturedAdapter());
				} else {
					setAdapter(null);
				}
			}
		}		
	}

	/**
	 * Picks the text color before each paint. Both colors are white and are never reassigned, so
	 * the null checks in prepareForPaint always pass.
	 */
	private static class BG_TPlainButtonAdapter implements BG_IButtonAdapter {

		private Color mDefaultTextColor = Color.WHITE;
		private Color mArmedTextColor = Color.WHITE;
		
		public void install(JComponent theComponent) {
			//intentionally blank
		}

		public void prepareForPaint(JComponent theComponent, Graphics theGraphics) {
			JButton theButton = (JButton)theComponent;
	        if (mDefaultTextColor != null || mArmedTextColor != null) {
	        	// The color is chosen in order. An explicitly inactive frame gets the theme
	        	// foreground. Next, an armed (pressed) button gets the armed color, then a default
	        	// button gets the default color, and everything else gets the theme color. For
	        	// example, an unpressed default button in an active frame paints white.
	        	Object theState = theButton.getClientProperty("Frame.active");
				if (Boolean.FALSE.equals(theState)) {
					theButton.setForeground(UIManager.getColor("Button.foreground"));
				} else if (mArmedTextColor != null && theButton.getModel().isArmed()) {
					theButton.setForeground(mArmedTextColor);
				} else if (mDefaultTextColor != null && theButton.isDefaultButton()) {
					theButton.setForeground(mDefaultTextColor);
				} else {
					theButton.setForeground(UIManager.getColor("Button.foreground"));
				}	          
	        }
		}

		public void uninstall(JComponent theComponent) {
			//intentionally blank
		}
	}
	
	/**
	 * This adapter replaces a template icon of the button by a segmented textured icon
	 * and restores the template icon when it is uninstalled.
	 */
	private static class BG_TSegmentedTexturedAdapter implements BG_IButtonAdapter {
		
		//############
		//constructor
		
        public BG_TSegmentedTexturedAdapter() {
			//intentionally blank
		}
		
		
		//#################
		//button adapter stuff
		
		private Icon mTemplateIcon;
		/**
		 * Each adapter instance owns its own handlers, so uninstall removes exactly the listeners
		 * that install added.
		 */
		private ChangeHandler mChangeHandler = new ChangeHandler();
		private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

		/**
		 * The icon is taken over before the listeners are attached, so the setIcon inside
		 * updateIcon cannot trigger a second takeover through the handler.
		 */
		public void install(JComponent theComponent) {
			takeoverIcon(theComponent);

			JButton theButton = (JButton)theComponent;
			theButton.addChangeListener(mChangeHandler);
			theButton.addPropertyChangeListener(mPropertyChangeHandler);
		}

		public void prepareForPaint(JComponent theComponent, Graphics theGraphics) {
			//intentionally blank
		}

		/**
		 * Listeners are removed first, so restoring the template icon below does not fire the
		 * handler and convert the icon again. When no template icon was captured, the current icon
		 * is left as it is.
		 */
		public void uninstall(JComponent theComponent) {
			JButton theButton = (JButton)theComponent;
			theButton.removePropertyChangeListener(mPropertyChangeHandler);
			theButton.removeChangeListener(mChangeHandler);
			
			if (mTemplateIcon != null) {
			    theButton.setIcon(mTemplateIcon);
			}
		}

	    private void updateIcon(JComponent theComponent) {
	        // mUpdatingIcon stays true while setIcon fires its "icon" change, so the handler
	        // ignores the generated icon instead of treating it as a new template. The finally
	        // block clears the flag even if the factory throws. In that case the exception is only
	        // printed and the button keeps its previous icon.
	        mUpdatingIcon = true;
	        try {
	            if (mTemplateIcon != null) {
                    JButton theButton = (JButton)theComponent;
                    theButton.setIcon(BG_TButtonIconFactory.createSegmentedTexturedIcon(mTemplateIcon));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            mUpdatingIcon = false;
	        }
	    }

	    private void setTemplateIcon(JComponent theComponent, Icon theIcon) {
	        mTemplateIcon = theIcon;
	    }
	    
		/**
		 * Only icons that implement BG_ITemplateIcon and report isTemplate true are replaced. Any
		 * other icon clears mTemplateIcon, so a later uninstall leaves that icon in place.
		 */
		private void takeoverIcon(JComponent theComponent) {
			Icon theIcon = ((AbstractButton) theComponent).getIcon();
			//only template icons are replaced by a segmented textured icon
			if (theIcon instanceof BG_ITemplateIcon) {
			    if (((BG_ITemplateIcon)theIcon).isTemplate()) {
	                setTemplateIcon(theComponent,theIcon);
	                updateIcon(theComponent);
	            } else {
	                setTemplateIcon(theComponent,null);
	            }
			} else {
			    setTemplateIcon(theComponent,null);
			}
		}
		
		//#############	
		//autoupdate icon stuff
		
		//takes over the icon of a button each time it was changed
		private boolean mUpdatingIcon;
		private class PropertyChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent theEvent) {
				// Reacts to icon changes made from outside this adapter, so a newly set template
				// icon is converted the same way as the one present at install time.
				if ("icon".equals(theEvent.getPropertyName()) && !mUpdatingIcon) {
					JComponent theComponent = (JComponent)theEvent.getSource();
					takeoverIcon(theComponent);
				}
			}
		}

		
		//###########
		//button state stuff
		
		private class ChangeHandler implements ChangeListener {
			public void stateChanged(ChangeEvent theEvent) {
			    //intentionally blank
			}
		}
	}
}
