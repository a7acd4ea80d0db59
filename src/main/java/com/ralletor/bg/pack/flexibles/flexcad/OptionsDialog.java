/*
 * Shows a modal message box with the application icon, a bold wrapped title, a smaller wrapped
 * body and one to three buttons. The constructors only store strings, and buildContent turns them
 * into components. Pressing any button stores that button's label in iAnswer and hides the dialog.
 * Because cancel does nothing, getAnswer stays null unless a button was pressed.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OptionsDialog extends ModalDialog {
	
	/**
	 * Two-button form. aButton0Default makes button0 the Enter key target.
	 */
	public OptionsDialog(JFrame aParent, String aTitle, String aBody, String aButton0, String aButton1, boolean aButton0Default) {
		super("", aParent);
		
		iTitle = aTitle;
		iBody = aBody;
		iButton0 = aButton0;
		iButton1 = aButton1;
		iButton0Default = aButton0Default;
	}
	
	public OptionsDialog(JFrame aParent, String aTitle, String aBody, String aButton0, String aButton1, String aButton2, boolean aButton0Default) {
		super("", aParent);
		
		iTitle = aTitle;
		iBody = aBody;
		iButton0 = aButton0;
		iButton1 = aButton1;
		iButton2 = aButton2;
		iButton0Default = aButton0Default;
	}
	
	public OptionsDialog(JFrame aParent, String aTitle, String aBody, String aButton0) {
		super("", aParent);
		
		iTitle = aTitle;
		iBody = aBody;
		iButton0 = aButton0;
	}
	
	/**
	 * Single-button form whose button is labelled "OK".
	 */
	public OptionsDialog(JFrame aParent, String aTitle, String aBody) {
		super("", aParent);
		
		iTitle = aTitle;
		iBody = aBody;
		iButton0 = "OK";
	}
	
	public void cancel() {
		// Do nothing
	}
	
	String iTitle = null;
	String iBody = null;
	String iButton0 = null;
	String iButton1 = null;
	String iButton2 = null;
	boolean iButton0Default = false;
	
	/**
	 * Label of the button that closed the dialog; compare it against the strings passed in.
	 */
	String iAnswer;
	public String getAnswer() {
		return iAnswer;
	}
	
    /**
     * Wrap HTML dependent text to a given string width
     * @param aText    the input text
     * @param aMaxWidth    the maximum string width
     * @param aMetrics  font metrics
     * @param includelHTMLTags true if methods needs to add HTML tags 
     */
    static public String WrapToHTML(String aText, int aMaxWidth, FontMetrics aMetrics, boolean includelHTMLTags) {
    	// Walks the text one character at a time and measures the current line from tStart to tT,
    	// ignoring a trailing space. ls remembers the latest space position, and lsStart the start
    	// of the current line.
    	String outText = "";
    	
    	int tT=0;
		int tStart = 0;
        int tLength = aText.length();
        int lsStart = 0;
        int ls = 0;
        
        if(includelHTMLTags)
        	outText += "<html>";
             
        for(tT = 0; tT != tLength;) {
			char c = aText.charAt(tT++);
			boolean isSpace =  (c == ' ');
			int s = aMetrics.stringWidth(aText.substring(tStart, tT));
			
			// We need to take out the last character for this calculation (space)
			if (isSpace)
				s = aMetrics.stringWidth(aText.substring(tStart, tT - 1));
			
			// On overflow the line breaks at the last space. If the line has none (ls == lsStart),
			// it breaks just before the overflowing character. Tracing "hello world" where "hello
			// w" is too wide: at 'w' ls is 5, so "hello<br>" is emitted, the next line starts at
			// index 5, and the final result is "hello<br> world".
			if (s > aMaxWidth) {
				if (ls == lsStart)
					ls = tT - 1;
				
				outText += aText.substring(tStart, ls);						
				if (ls < aText.length())
					outText += ("<br>");
				
				tStart = lsStart = ls;
				// When the overflowing character was a space, one extra character is stepped over
				// before measuring resumes.
				if (isSpace && tT < tLength)
					tT++;
			} else if (isSpace)
				ls = tT - 1;
		}
		
		// Appends whatever is left after the last break.
		outText += aText.substring(tStart, tT);
		if(includelHTMLTags)
			outText += "</html>";
		
		return outText;
    }
	 
	void buildContent() {
		Container contentPane = getContentPane();
		
		// The main title
		int titleWidth = 350;
		
		JPanel m = new JPanel();
		contentPane.add(m);
		m.setBorder(new EmptyBorder(12, 20, 16, 24));
		m.setLayout(new GridBagLayout());
		GridBagConstraints c;
		c = new GridBagConstraints();
		
		// The icon spans the three rows to its right: title, body and buttons.
		c.gridheight = 3;
		c.anchor = GridBagConstraints.NORTHWEST;
		JLabel l = new JLabel(Icons.getIcon("Application.png"));
		m.add(l, c);
		c.gridheight = 1;
		c.gridx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.SOUTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		l = new JLabel();
		Font aFont = l.getFont();
		
		//
		// Title
		//
		
		Font localFont = new Font(aFont.getFamily(), Font.BOLD, aFont.getSize());
		// The title is wrapped to 350 pixels using bold metrics, so the break points match the
		// rendered font.
		l.setText(WrapToHTML(iTitle , titleWidth, getFontMetrics(localFont), true));
		l.setFont(localFont);
		c.weighty = 0.0;
		m.add(l, c);
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		
		//
		// Body
		//
		int fontsize = (int) (aFont.getSize() * 0.85);
		// The body is 85% of the label's default size, truncated. A 13-point default gives
		// (int)11.05 = 11.
		localFont = new Font(aFont.getFamily(), Font.PLAIN, fontsize);
		// The body is wrapped without tags so it can be enclosed here with an extra blank line,
		// <br>&nbsp;, beneath it.
		l = new JLabel("<html>" + WrapToHTML(iBody , titleWidth, getFontMetrics(localFont), false) + "<br>&nbsp;</html>");
		l.setFont(localFont);
		m.add(l, c);
		
		//
		// Buttons
		//
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.weighty = 0.0;
		c.weightx = 0.0;
		m.add(buttonPanel, c);
		
		GridBagConstraints b = new GridBagConstraints();
		b.weightx = 0.0;
		
		// Button 2
		if(iButton2!=null)
		{
			// Button 2 sits at the far left. The following filler label takes all the extra width,
			// pushing buttons 1 and 0 to the right edge.
			JButton button2 = new TextButton(iButton2);
			button2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					iAnswer = iButton2;
					setVisible(false);
				}
			});
			buttonPanel.add(button2, b);
			button2.setFocusable(false);
		}
		
		b.fill = GridBagConstraints.HORIZONTAL;
		b.weightx = 1.0;
		buttonPanel.add(new JLabel(), b);
		
		b.weightx = 0.0;
		// Gives a 10-pixel gap before each right-hand button; button 0 is rightmost.
		b.insets = new Insets(0, 10, 0, 0);
		
		// Button 1
		if(iButton1!=null)
		{
			JButton button1 = new TextButton(iButton1);
			button1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					iAnswer = iButton1;
					setVisible(false);
				}
			});
			buttonPanel.add(button1, b);
			button1.setFocusable(false);
		}
		
		// Button 0
		JButton button0 = new TextButton(iButton0);
		button0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				iAnswer = iButton0;
				setVisible(false);
			}
		});
		buttonPanel.add(button0, b);
		button0.setFocusable(false);
		
		// By this point button0 is inside the content pane, so getRootPane finds the dialog's root
		// pane.
		if (iButton0Default)
			button0.getRootPane().setDefaultButton(button0);
	}
}
