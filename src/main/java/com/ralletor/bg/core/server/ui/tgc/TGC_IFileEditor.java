package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * This interface is used by a <code>TGC_RunObject</code> when it is 
 * used in a <code>TGC_TaskTree</code>The run object can delegate
 * the task of creating a <code>File</code>object to a 
 * <code>TGC_IFileEditor</code>. The type of file created by the 
 * <code>TGF_IFileEditor</code> corresponds to the 'role' of the file
 * which must be defined by the <code>TGJDF_TRunObjectDefinition</code>
 */
public interface TGC_IFileEditor 
{
	/**
	 * Return the URL of a file.
	 *         
	 * @param role
	 *            The <code>String</code>describing the role of the file that
	 *            must be returned. The role is defined by the
	 *            <code>TGJDF_TRunObjectDefinition</code> and is bundled with
	 *            the file to find a matching <code>RunObject</code>object.
	 * @return The requested file.
	 *         
	 */
	public BG_TURL getFile(String role);
}
