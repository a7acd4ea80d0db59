/*
 * Wraps a vector of publishables for transfer under a single JVM-local object-reference flavor.
 * Only that flavor is offered, and the transfer data is the very vector instance given to the
 * constructor.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

class TGFS_TTransferablePublishables implements Transferable
{
	//
	//members
	private Vector<TGFS_IPublishable> 	mPublishables;
	//
	// static
	public static final DataFlavor PUBLISHABLES_FLAVOR = createPublishablesFlavor();

	public TGFS_TTransferablePublishables(Vector<TGFS_IPublishable> aPublishables)
	{
		mPublishables = aPublishables;
	}
	
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException 
	{
		// Any other flavor is rejected, which matches what isDataFlavorSupported reports.
		if(!flavor.equals(PUBLISHABLES_FLAVOR))
		{
			throw new UnsupportedFlavorException(flavor);
		}
		return mPublishables;
	}
	
	public DataFlavor[] getTransferDataFlavors() 
	{
		return new DataFlavor[]{PUBLISHABLES_FLAVOR};
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) 
	{
		return flavor.equals(PUBLISHABLES_FLAVOR);
	}

	/**
	 * This flavour will only work within the same JVM
	 * @return the publishables flavour.
	 */
	private static DataFlavor createPublishablesFlavor()
	{
		try 
		{
			// The local object-reference MIME type passes the vector by reference, with its class
			// parameter set to the quoted name of java.util.Vector.
			return new DataFlavor("application/x-java-jvm-local-objectref;class=" + "\"" + Vector.class.getName() + "\"");
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// If the class cannot be found, the stack trace is printed and null is returned as the
		// flavor.
		return null;
	}
}
