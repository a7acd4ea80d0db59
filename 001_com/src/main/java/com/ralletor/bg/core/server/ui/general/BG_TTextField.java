package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;

/**
 * paintComponent recognises its own border by the BorderAdapter type. Replacing the border with
 * any other type turns off the custom background.
 */
public class BG_TTextField extends JTextField implements BG_IInsetable {

	/**
	 * A text field with all the goodies. The component customizes to the active
	 * system and provides keyboard and focus features.
	 */
	
	// Note: On Mac text fields have a rounded style and rendering text fields borders is difficult.
	// The workaround is to add a 1 px border which can be painted on Mac.
	// Once rendering of the outside border is avoided, the original border will be painted.
    private class BorderAdapter extends CompoundBorder {
        public BorderAdapter(Border outsideBorder, Border insideBorder) {
            super(outsideBorder, insideBorder);
        }
    }
    
    private String mPlaceholderText;
    
    private class FocusHandler extends FocusAdapter {
        
        /**
        Selects all text when the field receives focus by keyboard traversal
        or by window activation.
        */
        @Override
        public void focusGained(FocusEvent e) {
            
            // The flag is read before it is set. It is never reset, so only the first focus gain
            // counts as not previously focused.
            boolean isPreviouslyFocused = mPreviouslyFocused;
            mPreviouslyFocused = true;
            
            try {
                
                // getCause is looked up by reflection, and its value is compared by name. A
                // missing method or a null cause throws, the exception is swallowed, and nothing
                // is selected.
                Object cause = e.getClass().getMethod("getCause", (Class[])null).invoke(e, (Object[])null);
                
                // Traversal always selects all text. Window activation selects only on the first
                // focus gain.
                if ("TRAVERSAL_FORWARD".equals(cause.toString()) || 
                    "TRAVERSAL_BACKWARD".equals(cause.toString()) || 
                    (!isPreviouslyFocused && "ACTIVATION".equals(cause.toString()))) {
                    
                    BG_TTextField.this.selectAll();
                }
            } catch (Exception ex) {}
        }
    }
    
    // Used to decide whether or not to select the content of the field when focus changes.
    // When the text field gets focus for the first time there is some activity that results in focus lost/gained/lost loop.
    // The selection state is changing in the same way which is wrong. The following flag prevents selecting when focus was not gained the
    // last time. The behavior is different for the keyboard and from mouse.
    
    private boolean mPreviouslyFocused = false;
    
    /** Creates a text field. */
    public BG_TTextField() {
        super();
        initialize();
    }
    
    public BG_TTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		initialize();
	}
    
    /** Creates a text field. */
    public BG_TTextField(String text, int columns) {
        super(text, columns);
        initialize();
    }
    
    /** Creates a text field. */
    public BG_TTextField(String text) {
		super(text);
		initialize();
	}
    
    /** Creates a text field. */
    public BG_TTextField(int columns) {
        super(columns);
        initialize();
    }
    
    /**
     * Sets the placeholder text. 
     * Passing null or the empty string will disable text drawing.
     * 
     * @param text the text to be displayed
     */
    public void setPlaceholderText(String text) {
        mPlaceholderText = text;
        repaint();
	}
	
    /**
     * Returns the placeholder text.
     * 
     * @return the text to be displayed if the text field is empty
     */
	public String getPlaceholderText() {
		return mPlaceholderText;
	}
	
    /**
     * Indicates the insets of the margin between text and border.
     * On Mac OS X, margin is returned to be 3 px.
     * The method can be invoked to align a label to the text of the text field.
     * This is useful if text field and label adopt different border and margin settings.
     */
	@Override
    public Insets getInsetableMarginInsets() {
        if (BG_TSystem.MAC_OS_X) {
            return new Insets(0, 3, 0, 3);
        } else {
            // Callers must handle null on platforms other than Mac OS X.
            return null;
        }
    }
    
	/**
	 * Paints the component.
	 * 
	 * On Mac OS X, a custom background will be used to allow
	 * a styling with rounded corners and an emboss. 
	 * Opaque style will be used on Windows.
	 * 
	 * A hidden feature is to paint placholder text when the text field is empty.<br>
	 * @see #setPlaceholderText(String)<br>
	 * 
	 */
	@Override
    protected void paintComponent(Graphics g) {

		Border border = getBorder();
		
		// ... paint custom background if we have the outside border (see above)
		
        if (border instanceof BorderAdapter) {
            
        	BorderAdapter compoundBorder = (BorderAdapter)border;
            // Only the outside border's insets are used. Example: insets of 3 on a 100x28 field
            // give x=1, y=1, width=98, height=26.
            Insets insets = (compoundBorder.getOutsideBorder()).getBorderInsets(this);
            
            // ... note: adjust position (2 px margin) in order to eliminate 1 px outside borders after rendering
            
            int x = insets.left-2;
            int y = insets.top-2;
            int width = (getWidth()-insets.left-insets.right)+4;
            int height = (getHeight()-insets.top-insets.bottom)+4;
            
            if (BG_TSystem.MAC_OS_X) {

                // getScaleFactor returns 2.0 only for a Graphics2D, so the cast below cannot fail.
                if (BG_TSwingUtilities.getScaleFactor(g) == 2.0) {
                    
                    // ... reduce the rectangle extensions to eliminate a rendering artifact
                    // ... note: without the reduction there are some pixels like wavelets 
                    //           at the left and right borders of the text field

                    g.setColor(getBackground());
                    ((Graphics2D)g).fill(new Rectangle2D.Float(x+1.5f, y+1.5f, width-3, height-3));
                } else {
                    g.setColor(getBackground());
                    g.fillRect(x, y, width, height);
                }
            } else {

                g.setColor(getBackground());
                g.fillRect(x, y, width, height);
            }
        }

		// The background is filled before super paints the text, and the placeholder is drawn last
		// so it overlays the empty field.
		super.paintComponent(g);
        
        // ... the placeholder will be drawn only when necessary
		paintPlaceholderText(g);
    }
	
	//******************************** PRIVATE  ********************************
	
    private void initialize() {
    	
    	if (BG_TSystem.MAC_OS_X) {
    		
			if (BG_TSystem.JRE8) {
			
				// The field is not opaque, so the UI does not fill the whole rectangle. Only the
				// area computed in paintComponent gets the background.
				setOpaque(false);
				
				// note: adjust insets in order to ensure that the text is not cut off
				
				setBorder(new BorderAdapter(getBorder(), new EmptyBorder(1, 2, 1, 0)));
			}
		} else {
            
            // Select-on-focus is installed only on platforms other than Mac OS X.
            addFocusListener(new FocusHandler());
		}
    }
    
    /*
        Draw placeholder text if necessary.
        The method is called by paintComponent().
    */
    private void paintPlaceholderText(Graphics g) {

        if ((mPlaceholderText == null) || (mPlaceholderText.isEmpty())) {
            return;
        }
        
        String text = getText();
        // The placeholder shows only while the document is empty.
        if (text != null && !text.isEmpty()) {
            return;
        }
        
        // A copy is used so that hints, font, color and clip do not leak to later painting. It is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        // The desktop font hints match the placeholder's antialiasing to system text. They may be
        // absent.
        Map<?,?> hints = (Map<?,?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints != null) {
            g2.addRenderingHints(hints);
        }
        g2.setFont(getFont());
        g2.setColor(Color.GRAY);
       
        int x = 0;
        int y = 0;
        
		Border border = getBorder();
		if (border != null) {

			Insets insets = border.getBorderInsets(this);
            if (insets != null) {
                
                x += insets.left;
                y += insets.top;
                
                int width = getWidth()-insets.left-insets.right;
                int height = getHeight()-insets.top-insets.bottom;
                // The clip keeps the placeholder inside the border's interior.
                g2.clipRect(insets.left, insets.top, width, height);
            }
		}
        
        Dimension size = getSize();
        Dimension preferredSize = getPreferredSize();
        // Extra height beyond the preferred height is split evenly. For example, a height of 40
        // with a preferred height of 28 moves y down by 6 before adding the ascent.
        if (size.height > preferredSize.height) {
            y += (size.height-preferredSize.height)/2;
        }

        int ascent = g2.getFontMetrics(getFont()).getAscent();
        g2.drawString(mPlaceholderText, x, y+ascent);
        g2.dispose();
    }
}
