/*
 * Tree node whose label is a file name held apart from the values passed to ICPro_TNode; it
 * reports node code 'T' and no icon.
 */
package com.ralletor.bg.core.dgc.editor;

import javax.swing.ImageIcon;

public class ICPro_TRootNode extends ICPro_TNode {

	private static char sNodeCode = 'T';
	private String iFileName;

	public ICPro_TRootNode(
		String testName,
		int sampleCount,
		String targetFileName,
		String fileName,
		boolean selectable,
		boolean editable
	){
		super(testName,sampleCount,targetFileName,selectable,editable);
		iFileName = fileName;
	}
	
	
	/**
	 * The label follows setFileName, so renaming changes the displayed text.
	 */
	public String toString(){
		return iFileName;
	}


	public ImageIcon getIcon(){
		return null;
	}


	public char getNodeCode(){
		return sNodeCode;
	}

	
	public void setFileName(String pFileName){
		iFileName = pFileName;
	}
	

}//end ICPro_TRootNode
