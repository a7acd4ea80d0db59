package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import org.jdom.Element;

/**
 * Makes the nodes of a workflow handler: from a definition being loaded, from a drop, and the
 * implicit end that receives unconnected errors.
 */
public interface WFE_IWFNodeFactory
{
	/**
	 * @param aType the node type (the action class, or the construct's element)
	 * @param aXML the node's element in the definition
	 * @param aScratchPadXML the node's layout element, or null
	 * @param aMultiDocXProxyInput true when the workflow gets its input from elsewhere, so that
	 *        no start is made
	 * @return the node, or null when none is made for the type
	 */
	public WFE_TWFNode createWFNode(String aType, Element aXML, Element aScratchPadXML, boolean aMultiDocXProxyInput);

	/**
	 * @return the nodes for what was dropped at the given scene location; never null
	 */
	public WFE_TWFNode[] createWFNodes(Transferable aTransferable, int aDropAction, Point aLocation);

	/**
	 * @return where a new node of the given type goes when it has no location
	 */
	public Point getDefaultPreferredLocation(String aType, Rectangle aVisibleRect, Rectangle aRelLocBox);

	/**
	 * @return the end node that receives the errors of unconnected error outputs, or null
	 */
	public WFE_TWFNode createImplicitEndError();
}
