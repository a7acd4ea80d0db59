package com.ralletor.bg.core.server.ui.general;

import javax.swing.SizeRequirements;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * An extension of StyledEditorKit that enables control over line wrapping. The default root view 
 * always wraps lines to the width of the window. This class allows you to prevent this.
 */
public class BG_TStyledEditorKit
extends StyledEditorKit
{
	/**
	 * There is one factory per kit. Its views read mLineWrap from this kit when they lay out, not
	 * when they are created.
	 */
	private ViewFactory mViewFactory;
	private boolean mLineWrap;
	
	public BG_TStyledEditorKit()
	{
		mViewFactory = new DefaultViewFactory();
		mLineWrap = true;
	}
	
	/**
	 * 
	 * @param pWrap boolean
	 */
	public void setLineWrap(final boolean pWrap)
	{
		// This does not start a new layout. Views pick up the value at their next layout.
		mLineWrap = pWrap;
	}
	
	/**
	 * 
	 * @return boolean
	 */
	public boolean getLineWrap()
	{
		return mLineWrap;
	}
	
	/**
	 * 
	 * @return ViewFactory
	 */
	public ViewFactory getViewFactory()
	{
		return this.mViewFactory;
	}
	
	private class DefaultViewFactory
	implements ViewFactory
	{
		/**
		 * 
		 * @param pElement Element
		 * @return View
		 */
		public View create(final Element pElement)
		{
			String kind = pElement.getName();
			
			if (kind != null)
			{
				if (kind.equals(AbstractDocument.ContentElementName))
				{
					// Names that are null or not matched fall through to a plain text view.
					return new DefaultLabelView(pElement);
				}
				else if (kind.equals(AbstractDocument.ParagraphElementName))
				{
					return new DefaultParagraphView(pElement);
				}
				else if (kind.equals(AbstractDocument.SectionElementName))
				{
					return new BoxView(pElement, View.Y_AXIS);
				}
				else if (kind.equals(StyleConstants.ComponentElementName))
				{
					return new DefaultComponentView(pElement);
				}
				else if (kind.equals(StyleConstants.IconElementName))
				{
					return new IconView(pElement);
				}
			}
			
			// default to text display
			return new DefaultLabelView(pElement);
		}
	}
	
	private class DefaultLabelView
	extends LabelView
	{
		/**
		 * 
		 * @param pElement Element
		 */
		public DefaultLabelView(final Element pElement)
		{
			super(pElement);
		}
		
		/**
		 * 
		 * @param pAxis int
		 * @param pPos float
		 * @param pLen float 
		 * @return int
		 */
		public int getBreakWeight(final int pAxis, final float pPos, final float pLen)
		{
			// BadBreakWeight here means the text has no word boundary that fits. Instead it checks
			// whether at least one character fits, so an overlong word can be split.
			int weight = super.getBreakWeight(pAxis, pPos, pLen);
			if ((pAxis == View.X_AXIS)
					&& (weight == View.BadBreakWeight))
			{
				// if a word too long, clip into chunks
				checkPainter();
				int p0 = getStartOffset();
				int p1 = getGlyphPainter().getBoundedPosition(this, p0, pPos, pLen);
				// p1 == p0 means not even one character fits, so breaking here would not help.
				return (p1 == p0) ? View.BadBreakWeight : View.GoodBreakWeight;
			}
			return weight;
		}
		
		/**
		 * 
		 * @param pAxis int
		 * @param pPos int
		 * @param pLeft float
		 * @param pLen float
		 * @return View 
		 */
		public View breakView(final int pAxis, final int pPos, final float pLeft, final float pLen)
		{
			if (pAxis == View.X_AXIS)
			{
				// The same mid-word splitting as getBreakWeight. The view is cut at the last
				// offset that still fits within pLen.
				int weight = super.getBreakWeight(pAxis, pLeft, pLen);
				if (weight == View.BadBreakWeight)
				{
					// no word boundary: break at the last position that still fits
					checkPainter();
					int p1 = this.getGlyphPainter().getBoundedPosition(this, pPos, pLeft, pLen);
					if ((pPos == getStartOffset()) && (p1 == getEndOffset()))
					{
						// If the whole view fits, it returns itself and no fragment is created.
						return this;
					}
					else
					{
						return createFragment(pPos, p1);
					}
				}
				return super.breakView(pAxis, pPos, pLeft, pLen);
			}
			// Views are only broken along X. On Y the view is never split.
			return this;
		}
	}
	
	private class DefaultParagraphView
	extends ParagraphView
	{
		public DefaultParagraphView(final Element pElement)
		{
			super(pElement);
		}
		
		/**
		 * 
		 * @param pWidth int
		 * @param pHeight int
		 */
		protected void layout(final int pWidth, final int pHeight)
		{
			// With an unbounded width no row ever needs to break, so each paragraph line stays on
			// one row.
			if (mLineWrap)
			{
				super.layout(pWidth, pHeight);
			}
			else
			{
				// when not line wrapping, lay out with an unbounded width
				super.layout(Integer.MAX_VALUE, pHeight);
			}
		}
		
		/**
		 * 
		 * @param pAxis int
		 * @return float
		 */
		public float getMinimumSpan(final int pAxis)
		{
			if (mLineWrap)
			{
				return super.getMinimumSpan(pAxis);
			}
			else
			{
				// Without wrapping, the minimum width is the full unbroken line width. A parent
				// such as a scroll pane then cannot squeeze it, so it scrolls instead.
				return super.getPreferredSpan(pAxis);
			}
		}
		
		/**
		 * 
		 * @param pAxis int
		 * @param pRequest SizeRequirements
		 * @return SizeRequirements
		 */
		protected SizeRequirements calculateMinorAxisRequirements(final int pAxis, SizeRequirements pRequest)
		{
			switch (pAxis)
			{
			case View.X_AXIS:
				// layoutPool holds the unbroken child views. Its minimum is the widest piece that
				// cannot be split.
				float pref = this.layoutPool.getPreferredSpan(pAxis);
				float min = this.layoutPool.getMinimumSpan(pAxis);
				
				if (pRequest == null)
				{
					pRequest = new SizeRequirements();
				}
				
				pRequest.minimum = (int) min;
				pRequest.preferred = Math.max(pRequest.minimum, (int) pref);
				// The maximum is unbounded so the paragraph can stretch to any width offered.
				pRequest.maximum = Integer.MAX_VALUE;
				pRequest.alignment = .5f;
				break;
				
			case View.Y_AXIS:
				return super.calculateMinorAxisRequirements(pAxis, pRequest);
			default:
				throw new IllegalArgumentException("Invalid axis: " + pAxis);
			}
			return pRequest;
		}
	}
	
	private class DefaultComponentView extends ComponentView {

		public DefaultComponentView(final Element pElement) {
			super(pElement);
		}

		@Override
		public float getMinimumSpan(final int pAxis)
		{
			switch (pAxis) {
			case View.X_AXIS:
				// An embedded component reports 0 minimum width so it never forces the paragraph
				// wider than its container.
				return 0;
			case View.Y_AXIS:
				return super.getMinimumSpan(pAxis);
			default:
				throw new IllegalArgumentException("Invalid axis: " + pAxis);
			}
		}
	}
}
