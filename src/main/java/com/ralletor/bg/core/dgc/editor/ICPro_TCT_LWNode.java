package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.util.Vector;

import javax.swing.ImageIcon;

/**
 *	Node, representing either LW or CT data for a dgc.
 */

public class ICPro_TCT_LWNode extends ICPro_TNode implements ICPro_ITextNode {
	private static String sCTString = "CT";
	private static String sLWString = "LW";
	private static char sNodeCode = 'C';

	/**
	 * The same shared list is both the set of accepted texts for setText and the list that getList
	 * returns. Changing it through getList changes what every node accepts.
	 */
	private static Vector<String> sGraphicDataTypes = new Vector<String>(2);

	static {
		sGraphicDataTypes = new Vector<String>(2);
		sGraphicDataTypes.addElement(sCTString);
		sGraphicDataTypes.addElement(sLWString);
	}

	private String iGraphicDataType;

	private ImageIcon iIcon = null;

	/**
	 *	Constructor
	 */

	public ICPro_TCT_LWNode(String name, int level, String parent, String graphicDataType,
			boolean selected, boolean opened) {
		super(name, level, parent, selected, opened);

		iGraphicDataType = graphicDataType;
		// graphicDataType must be non-null. Any value other than exactly "CT" gets the LW icon.
		// The icon is chosen here only and does not follow later setText calls.
		if (iGraphicDataType.equals(sCTString))
			iIcon = new BG_TImageIcon("ct");
		else
			iIcon = new BG_TImageIcon("lw");
	}


	/**
	 *	Return a string representation
	 *	@return			: String
	 */

	public String toString(){
		return iGraphicDataType;
	}

	/**
	 *	Return an icon
	 *	@return			: ImageIcon
	 */

	public ImageIcon getIcon() {
		return iIcon;
	}

	/**
	 *	Return a node code for this type of node (see #sNodeCode)
	 *	@return 		: char
	 */

	public char getNodeCode() {
		return sNodeCode;
	}

	/**
	 *	Return a string representation
	 *	@return			: String
	 */

	public String getText() {
		return iGraphicDataType;
	}

	/**
	 *	Set a string representation; if the given text not a valid
	 *	representation of a CT/LW node, don't change the name.
	 *	@param text 		: String
	 *	@return 			: String
	 */

	public String setText(String text) {
		// The match is exact and case-sensitive. The old value is returned even when the text is
		// rejected and nothing changes.
		String oldName = iGraphicDataType;
		if (sGraphicDataTypes.indexOf(text) > -1)
			iGraphicDataType = text;
		return oldName;

	}
	/**
	 *	Return a list of possible strings for this node
	 *	@return 		: Vector
	 */

	public Vector<String> getList() {
		return sGraphicDataTypes;
	}
}
