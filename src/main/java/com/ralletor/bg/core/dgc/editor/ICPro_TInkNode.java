/*
 * Represents an ink level of a DGC strategy tree, wrapping a Cms_TInk whose book and ink names are
 * read back through getInkBook and getInk when the node's values are sent to the curve library.
 */
package com.ralletor.bg.core.dgc.editor;

import javax.swing.Icon;

public class ICPro_TInkNode extends ICPro_TNode
{		
	/**
	 * 'I' matches the ink code that child-node parsing maps to this class.
	 */
	private static char			     sNodeCode = 'I';
	
	private ICPro_TInkIcon				     iInkIcon;
	private Cms_TInk 		iCmsInk	     = null;
	
   public ICPro_TInkNode(String nodeID, int nodeIndex, String dgcName, Cms_TInk cms, 
                          boolean expanded, boolean isEditable)
	{
		super(nodeID, nodeIndex, dgcName, expanded, isEditable);		
      iCmsInk     = cms;
	   // Builds a fixed 10x10 patch from the ink; a null ink gives a plain white patch.
	   iInkIcon	  = new ICPro_TInkIcon(iCmsInk,10,10);
	}
	
  /**
   * Read access function for returning the stored instance of {@link Cms_TInk}
   * @return The CMS Ink
   */
   public Cms_TInk geCMSInk()
   {
     return iCmsInk;
   }

	
   /*
   * Inheritdoc
   */
   @Override
   public String toString() 
   { 
		return iCmsInk.getCapitalizedUIInkName();
	}

	/*
	 * Inheritdoc
	 */
	@Override
	public Icon getIcon()
	{
		return iInkIcon;	
	}
	
	@Override
	public char getNodeCode()
	{
		return sNodeCode;
	}

   public String getInkBook()
   {
      return iCmsInk.getBGInkBookName();
   }

   public String getInk()
   {
      return iCmsInk.getBGInkName();
   }

} // ICPro_TInkNode
