package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * In order to make presentations look uniform in the applications panels, we subclass the
 *  BG_TGroup to include an extra border refreshment. See the BG_TGroup for details about
 *  how to use this object.
 *
 *    
 */
public class IMP_TGroup extends BG_TGroup {

    //////////////////////////////// CONSTRUCTION //////////////////////////////////////////

	/**
	 * Adds an empty inner margin of 8 pixels to the existing border.
	 */
 	protected void initializeBorder()
	{
		// The border BG_TGroup installed stays outside, and the empty border goes inside it,
		// leaving 8 pixels on each side before the content.
		Border lBorder = this.getBorder();
		lBorder = BorderFactory.createCompoundBorder(lBorder,BorderFactory.createEmptyBorder(8,8,8,8));
		setBorder(lBorder);
	}


	/**
	 * Creates a new IMP_TGroup with an empty title.
	 */
	public IMP_TGroup()
	{
		super();
		// Must run after super so the margin wraps the border just set. Calling it twice would
		// give 16 pixels.
		initializeBorder();
	}

	/** Creates a new IMP_TGroup with the given <I>title</I>. */
	public IMP_TGroup(String title)
	{
		super(title);
		initializeBorder();
	}


	/** Creates a new IMP_TGroup with the given <I>title</I> and the given <I>strings</I>.
	 **/
	public IMP_TGroup(String title, Object[] strings)
	{
		super(title, strings);
		initializeBorder();
	}
 



}
