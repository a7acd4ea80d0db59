package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.ParseException;
import java.util.Map;

import javax.swing.JFormattedTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/** Formatted text field with placeholder text, optional empty value and adjustments for Mac OS X. */
public class BG_TJFormattedTextField extends JFormattedTextField implements BG_IInsetable
{
	/***************************
	 * VARIABLES
	 ***************************/

	private boolean mIsEmptyAllowed = false;
	private String mPlaceholderText;
	private boolean mPreviouslyFocused = false;

	/***************************
	 * CONSTRUCTORS
	 ***************************/

	public BG_TJFormattedTextField(AbstractFormatter aFormatter)
	{
		super(aFormatter);
		initialize();
	}

	public BG_TJFormattedTextField(AbstractFormatterFactory aFactory, Object aCurrentValue)
	{
		super(aFactory, aCurrentValue);
		initialize();
	}

	public BG_TJFormattedTextField(AbstractFormatterFactory aFactory)
	{
		super(aFactory);
		initialize();
	}

	public BG_TJFormattedTextField(Format aFormat)
	{
		super(aFormat);
		initialize();
	}

	public BG_TJFormattedTextField(Object aValue)
	{
		super(aValue);
		initialize();
	}

	public BG_TJFormattedTextField()
	{
		super();
		initialize();
	}

	/***************************
	 * OPERATIONS
	 ***************************/

	/**
	 * Just like the parent it gets empty if formatter returns null on string to object conversion.
	 * However if {@code BG_TJFormattedTextField} is set to empty allowed the value will be set to null if
	 * the text is left empty.
	 * 
	 * @param aIsEmptyAllowed
	 */
	public void setEmptyAllowed(boolean aIsEmptyAllowed)
	{
		mIsEmptyAllowed = aIsEmptyAllowed;
	}

	public boolean isEmptyAllowed()
	{
		return mIsEmptyAllowed;
	}

	public void setPlaceholderText(String aPlaceholderText)
	{
		mPlaceholderText = aPlaceholderText;
		repaint();
	}

	public String getPlaceholderText()
	{
		return mPlaceholderText;
	}

	@Override
	public Insets getInsetableMarginInsets()
	{
		// On Mac the field reports a 3 px left and right margin; elsewhere it reports none.
		if (BG_TSystem.MAC_OS_X)
			return new Insets(0, 3, 0, 3);
		else
			return null;
	}

	@Override
	public void commitEdit() throws ParseException
	{
		// An empty text sets the value to null without consulting the formatter, so no
		// ParseException is thrown for it.
		if (mIsEmptyAllowed)
		{
			String text = getText();
			if (text == null || text.isEmpty())
			{
				setValue(null);
				return;
			}
		}
		super.commitEdit();
	}

	/***************************
	 * HELPERS
	 ***************************/

	/**
	 * Fills the background inside the outer border of a {@code BorderAdapter} and paints the placeholder text.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		Border border = getBorder();
		if (border instanceof BorderAdapter)
		{
			Insets insets = ((BorderAdapter) border).getOutsideBorder().getBorderInsets(this);
			// The fill covers the outer border's interior, grown by 2 px on each side. Example:
			// insets left 3, right 3, width 100 gives x 1, w 98.
			int x = insets.left - 2;
			int y = insets.top - 2;
			int w = getWidth() - insets.left - insets.right + 4;
			int h = getHeight() - insets.top - insets.bottom + 4;
			if (BG_TSystem.MAC_OS_X)
			{
				// At scale factor 2 the rectangle is inset by 1.5 on each side in float
				// coordinates.
				if (BG_TSwingUtilities.getScaleFactor(g) == 2)
				{
					g.setColor(getBackground());
					((Graphics2D) g).fill(new Rectangle2D.Float(x + 1.5f, y + 1.5f, w - 3.0f, h - 3.0f));
				}
				else
				{
					g.setColor(getBackground());
					g.fillRect(x, y, w, h);
				}
			}
			else
			{
				g.setColor(getBackground());
				g.fillRect(x, y, w, h);
			}
		}
		// The background goes first so the text paints over it, and the placeholder goes last so
		// it sits on top.
		super.paintComponent(g);
		paintPlaceholderText(g);
	}

	private void initialize()
	{
		if (BG_TSystem.MAC_OS_X)
		{
			if (BG_TSystem.JRE6 || BG_TSystem.JRE7)
			{
				// nothing to do
			}
			else
			{
				// reworking background
				setOpaque(false);
				// The BorderAdapter type lets paintComponent recognise this wrapped border. The
				// inner border adds 1 px top and bottom and 2 px left.
				setBorder(new BorderAdapter(getBorder(), new EmptyBorder(1, 2, 1, 0)));
			}
		}
		else
		{
			// reworking focus event handling on all non mac systems
			addFocusListener(new FocusHandler());
		}
	}

	private void paintPlaceholderText(Graphics aGraphics)
	{
		// If no placeholder text is given then end here
		if (mPlaceholderText == null || mPlaceholderText.isEmpty())
			return;
		// If text is present the end here
		String text = getText();
		if (text != null && !text.isEmpty())
			return;

		// Prepare paint context...
		Graphics2D g2 = (Graphics2D) aGraphics.create();
		@SuppressWarnings("unchecked")
		Map<RenderingHints.Key, ?> desktopHints = (Map<RenderingHints.Key, ?>) Toolkit
				.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null)
		{
			g2.addRenderingHints(desktopHints);
		}
		g2.setFont(getFont());
		// Use gray for placeholder text
		g2.setColor(Color.GRAY);
		// Leave insets of TextField alone
		int x = 0;
		int y = 0;
		Border border = getBorder();
		if (border != null)
		{
			Insets insets = border.getBorderInsets(this);
			if (insets != null)
			{
				x += insets.left;
				y += insets.top;
				int w = getWidth() - insets.left - insets.right;
				int h = getHeight() - insets.top - insets.bottom;
				// Clipping to the border interior keeps a long placeholder from drawing over the
				// border.
				g2.clipRect(insets.left, insets.top, w, h);
			}
		}
		// If the component is taller than its preferred size, center the text vertically
		Dimension size = this.getSize();
		Dimension pref = this.getPreferredSize();
		// Example: height 30 with preferred height 24 moves the text down by 3.
		if (size.height > pref.height)
			y += (size.height - pref.height) / 2;
		// drawString takes the baseline, so the font ascent is added to the top offset.
		y += g2.getFontMetrics(this.getFont()).getAscent(); // to bottom of chars
		g2.drawString(mPlaceholderText, x, y);
		g2.dispose();
	}

	/***************************
	 * INNER CLASSES
	 ***************************/

	private class BorderAdapter extends CompoundBorder
	{
		public BorderAdapter(Border aOuterBorder, Border aInnerBorder)
		{
			super(aOuterBorder, aInnerBorder);
		}
	}

	/**
	 * Selects all text when focus is gained by traversal or by the first activation.
	 */
	private class FocusHandler extends FocusAdapter
	{
		@Override
		public void focusGained(FocusEvent aEvent)
		{
			// The flag is set before the cause is checked, so an activation selects all only on
			// the first focus gain.
			boolean previouslyFocused = mPreviouslyFocused;
			mPreviouslyFocused = true;
			try
			{
				Method getCauseMethod;
				// getCause is looked up reflectively. If it is absent or returns null, the
				// exception is swallowed and nothing is selected.
				getCauseMethod = aEvent.getClass().getMethod("getCause", (Class[]) null);
				Object CauseResult;
				CauseResult = getCauseMethod.invoke(aEvent, (Object[]) null);
				if ("TRAVERSAL_FORWARD".equals(CauseResult.toString()) ||
						"TRAVERSAL_BACKWARD".equals(CauseResult.toString()) ||
						previouslyFocused == false && "ACTIVATION".equals(CauseResult.toString()))
				{
					selectAll();
				}
			}
			catch (Exception ex)
			{
				// nothing
			}
		}
	}

}
