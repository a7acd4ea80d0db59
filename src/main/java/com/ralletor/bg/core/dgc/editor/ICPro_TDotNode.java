/*
 * A tree node for a dot shape, identified by node code 'D' and drawn with the shared dot icon. It
 * displays the full dot name looked up through ICPro_TDotshapeList, while getText and setText work
 * on the stored dot shape name.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.ImageIcon;

//
// Implementation of the treenode-interface
//
@SuppressWarnings("serial")
public class ICPro_TDotNode extends ICPro_TNode implements ICPro_ITextNode {

    String iDotshape;

    private static BG_TImageIcon sDotIcon = new BG_TImageIcon("dot");
    
    private static char sNodeCode = 'D';

	// ===============================================================================================
    public ICPro_TDotNode(String text, int colourcode, String type, String dotshape, boolean exclusive, boolean conversion) {
    	super(text, colourcode, type, exclusive, conversion);

        iDotshape = dotshape;
    }

    public String toString() {

      return ICPro_TDotshapeList.getFullDotName(iDotshape);
    }

    public ImageIcon getIcon() {

        return sDotIcon;
    }

    public char getNodeCode() {

        return sNodeCode;
    }
    
    public String getText() {
    	return iDotshape;
    }
    
    public String setText(String dotname) {
    	// Returns the previous dot shape name, not the new one.
    	String oldname = iDotshape;
    	iDotshape = dotname;
    	return oldname;
    }
    
}
