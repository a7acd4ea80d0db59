package com.ralletor.bg.core.server.ui.layout;

/**
 * Interface that must be implemented to prevent unwanted recursive calls to 
 * getPreferredSize during layout calculations
 */
public interface AttachmentLayoutInterface
{
	/**
	 * This method is called exactly once when the size of the parentcomponent
	 * is requested for the first time by its parent. This method can be used to
	 * calculate the first constraints etc. which might otherwise be called 
	 * recursively. All calculations must be performed BEFORE the first super-
	 * call as a result of this method would result in recursive calls to the 
	 * getPreferredSize/getMinimumSize-methods of the container's parent.
	 */
	public void performLayout ();
}
