/*
 * A horizontal slider that paints a grey track, a blue bar from the left end up to a separate
 * filled value, and a knob icon at the current value. Mouse presses on the knob or the track start
 * a drag. Each drag position is turned back into a value by getValueForX and applied through
 * setValueByUser, which is the only path that notifies change listeners; setValue and
 * setFilledValue just repaint. beginDrag and endDrag wrap each drag, optionally pausing
 * DocumentWindow's animator and grouping the current document's edits into one undo step, so every
 * press that starts a drag must be paired with a release.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ---------------------------------------------------------------------------------------------
// FilledSlider
// A slider with a bar that indicates a filled range before the current value
// Sends change events when the user changes the value
// ---------------------------------------------------------------------------------------------
class FilledSlider extends JComponent implements MouseListener, MouseMotionListener
	{
	FilledSlider(double iMin, double iMax, double iValue, boolean iCreateUndoGroup, boolean iPause)
		{
		this.iMin= iMin;
		this.iMax= iMax;
		this.iValue= iValue;

		iKnob= Icons.getIcon("slider_button_grey.png");

		// The margin is about half the knob width, so a knob centred on either end of the track
		// stays inside the component; for example, a knob 17 wide gives (17+3)/2 = 10.
		iHorizontalMargin= (iKnob.getIconWidth()+3)/2;
		iHeight= iKnob.getIconHeight();
		// The track's centre row sits just below the knob's vertical middle; for example, a knob
		// 16 high gives row 9.
		iTrackY= iHeight/2+1;

		setMinimumSize(new Dimension(10+2*iHorizontalMargin, iHeight));
		setPreferredSize(new Dimension(100+2*iHorizontalMargin, iHeight));
		setMaximumSize(new Dimension(400, iHeight));

		iChangeListeners= new ArrayList<ChangeListener>(3);
		addMouseListener(this);
		addMouseMotionListener(this);

		this.iPause= iPause;
		this.iCreateUndoGroup= iCreateUndoGroup;
		}

	public void setValue(double iValue)
		{
		if (iValue != this.iValue)
			{
			this.iValue= iValue;
			repaint();
			}
		}

	public void setFilledValue(double iFilledValue)
		{
		if (iFilledValue != this.iFilledValue)
			{
			this.iFilledValue= iFilledValue;
			repaint();
			}
		}

	public double getValue()
		{
		return iValue;
		}

	public double getFilledValue()
		{
		return iFilledValue;
		}

	public void setMaximum(double iMax)
		{
		this.iMax= iMax;
		// Only the current value is clamped, and only downwards. The filled value and the minimum
		// are left as they are, and no listener is told.
		if (iValue > iMax)
			iValue= iMax;
		repaint();
		}

	public double getMaximum()
		{
		return iMax;
		}


	public void addChangeListener(ChangeListener listener)
		{
		iChangeListeners.add(listener);
		}

	public void removeChangeListener(ChangeListener listener)
		{
		iChangeListeners.remove(listener);
		}

	void setValueByUser(double iValue)
		{
		// Listeners fire only when the value really changes, so a drag that stays on the same
		// value sends no events.
		if (iValue != this.iValue)
			{
			this.iValue= iValue;
			repaint();
	
			ChangeEvent event= new ChangeEvent(this);
			for (int i= 0; i < iChangeListeners.size(); ++i)
				iChangeListeners.get(i).stateChanged(event);
			}
		}

	// Overriden methods of JComponent

	public float getAlignmentY() { return 1.0f; }

	protected void paintComponent(Graphics g)
		{
		// Save colour
		Color iOldColour= g.getColor();

		// Initial cleaning of the background leaves no artifacts
		if (isOpaque())
			{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			}

		int aGrays[]={ 86, 118, 146, 166, 176 };

		// Do the main design
		int iLeftX= iHorizontalMargin;
		int iRightX= getWidth()-iHorizontalMargin;

		g.setColor(new Color(aGrays[0], aGrays[0], aGrays[0]));
		g.drawLine(iLeftX-2, iTrackY-2, iRightX+2, iTrackY-2);
		g.setColor(new Color(aGrays[1], aGrays[1], aGrays[1]));
		g.drawLine(iLeftX-3, iTrackY-1, iRightX+3, iTrackY-1);
		g.setColor(new Color(aGrays[2], aGrays[2], aGrays[2]));
		g.drawLine(iLeftX-3, iTrackY, iRightX+3, iTrackY);
		g.setColor(new Color(aGrays[3], aGrays[3], aGrays[3]));
		g.drawLine(iLeftX-3, iTrackY+1, iRightX+3, iTrackY+1);
		g.setColor(new Color(aGrays[4], aGrays[4], aGrays[4]));
		g.drawLine(iLeftX-2, iTrackY+2, iRightX+2, iTrackY+2);

		// Draw filled bar
		if (iFilledValue > 0.0)
			{
			int iX= getXForValue(iFilledValue);

			g.setColor(new Color(0x9f, 0xb8, 0xea));
			g.drawLine(iLeftX-2, iTrackY-2, iX, iTrackY-2);
			g.setColor(new Color(0x7b, 0x9e, 0xe3));
			g.drawLine(iLeftX-3, iTrackY-1, iX, iTrackY-1);
			g.setColor(new Color(0x55, 0x82, 0xda));
			g.drawLine(iLeftX-3, iTrackY, iX, iTrackY);
			g.setColor(new Color(0x3e, 0x71, 0xd5));
			g.drawLine(iLeftX-3, iTrackY+1, iX, iTrackY+1);
			g.setColor(new Color(0x33, 0x33, 0x91));
			g.drawLine(iLeftX-2, iTrackY+2, iX, iTrackY+2);
			}

		// Image of slider
		if (isEnabled())
			g.drawImage(iKnob.getImage(), getXForValue(iValue)-iHorizontalMargin, 0, null);

		g.setColor(iOldColour);
		}

	/**
	 * Maps a value linearly onto the track and adds 0.5 to round. For example, with width 120,
	 * margin 10 and range 0..100, the ratio is 1.0, so value 50 gives 50 + 10 = 60. If iMax equals
	 * iMin, the division is by zero.
	 */
	int getXForValue(double iValue)
		{
		int iX= 0;

		double iRatio= (double)(getWidth()-2*iHorizontalMargin)/(iMax-iMin);
		iX= (int)(0.5+(iValue-iMin)*iRatio);
		iX+= iHorizontalMargin;

		return iX;
		}

	/**
	 * The inverse of getXForValue, with the result clamped to iMin..iMax. For example, with width
	 * 120 and margin 10, x 60 gives 50, and any x left of the margin gives iMin.
	 */
	double getValueForX(int iX)
		{
		double iValue= 0.0;

		double iRatio= (iMax-iMin)/(getWidth()-2*iHorizontalMargin);
		iValue= (iX-iHorizontalMargin)*iRatio;
		if (iValue < 0.0)
			iValue= 0.0;
		iValue+= iMin;
		if (iValue > iMax)
			iValue= iMax;
		return iValue;
		}

	public void mousePressed(MouseEvent e)
		{
		if (e.getButton() != MouseEvent.BUTTON1)
			return;

		// Focus is taken even when the slider is disabled, because this happens before the enabled
		// check.
		grabFocus();

		if (!isEnabled())
			return;

		int iX= getXForValue(iValue);
		int iEventX= e.getX();
		int iDeltaX= iX-iEventX;

		// A press within one margin of the knob centre grabs the knob. The offset is kept and
		// added back in mouseDragged, so the knob does not jump under the pointer.
		if ((iDeltaX >= -iHorizontalMargin) && (iDeltaX <= iHorizontalMargin))
			{
			iDraggingDeltaX= iDeltaX;

			if (!iIsDragging)
				beginDrag();
			iIsDragging= true;
			}
		else if ((e.getY() >= iTrackY-3) && (e.getY() <= iTrackY+3))
			{
			if (!iIsDragging)
				beginDrag();

			setValueByUser(getValueForX(iEventX));

			iDraggingDeltaX= 0;
			iIsDragging= true;
			}
		}

	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mouseReleased(MouseEvent e)
		{
		if (e.getButton() != MouseEvent.BUTTON1)
			return;

		// endDrag runs only after a drag has begun, which keeps the pause and the undo step
		// balanced with beginDrag.
		if (iIsDragging)
			endDrag();

		iIsDragging= false;
		}
	public void mouseClicked(MouseEvent e) { }

	public void mouseDragged(MouseEvent e)
		{
		if (iIsDragging)
			setValueByUser(getValueForX(e.getX()+iDraggingDeltaX));
		}

	public void mouseMoved(MouseEvent e) { }


	private void beginDrag()
		{
		// The animator is paused before the undo step begins, and endDrag undoes these in the
		// reverse order.
		if (iPause && (DocumentWindow.sAnimator != null))
			DocumentWindow.sAnimator.pause();

		if (iCreateUndoGroup)
			{
			CADDocument iCurrentDoc= DocumentWindow.getCurrentDocument();
			if (iCurrentDoc != null)
				iCurrentDoc.beginUndoStep();
			}
		}

	private void endDrag()
		{
		if (iCreateUndoGroup)
			{
			CADDocument iCurrentDoc= DocumentWindow.getCurrentDocument();
			if (iCurrentDoc != null)
				iCurrentDoc.endUndoStep();
			}

		if (iPause && (DocumentWindow.sAnimator != null))
			DocumentWindow.sAnimator.resume();
		}


	double iMin= 0.0;
	double iMax= 100.0;
	int iHorizontalMargin;
	int iDraggingDeltaX;
	boolean iIsDragging= false;
	ImageIcon iKnob;
	int iHeight;
	int iTrackY;
	double iValue= 50.0;
	double iFilledValue= 0;
	private ArrayList<ChangeListener> iChangeListeners;

	boolean iPause;
	boolean iCreateUndoGroup;
	}
