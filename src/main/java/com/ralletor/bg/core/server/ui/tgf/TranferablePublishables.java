package com.ralletor.bg.core.server.ui.tgf;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * Handles transfering a Vector containing TGFS_IPublishable elements.
 **/
class TranferablePublishables
    implements  Transferable
{
    // object to define the data flavor
    public static DataFlavor sDataFlavor = null;

    // initialize data flavor
    static
    {
      // The JVM-local flavor passes the Vector itself, not a copy, and works only inside this JVM.
      // If creating the flavor fails it stays null; equals(null) is false, so every flavor is then
      // rejected.
      try
      {
        // this mime type specifies a stardard JVM local object reference
        sDataFlavor = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType +
            ";class=\"" + Vector.class.getName() + "\"");
      }catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    // model representing the drag drop list
    private Vector<TGFS_IPublishable> mPublishables;

  /**
   * Constructor
   *
   * @PAR aPublishables Data object to be transfered
   * @META customConstructor
   **/
  //----------------TranferablePublishables-----------------------------------------------
  TranferablePublishables(Vector<TGFS_IPublishable> aPublishables)
  {
    // Stored by reference; the drop target receives this same Vector.
    mPublishables = aPublishables;
  }

  /**
   * Returns the object representing the data being transfered.
   *
   * @RET Vector containing TGFS_IPublishables.
   * @META activityClassClone
   **/
   //----------------FINT_getPublishables-----------------------------------------------
   public Vector<TGFS_IPublishable> getPublishables()
   {
     return mPublishables;
   }

  /**
   * From Transferable interface
   *
   * @PAR aFlavor flavor
   * @RET transfer data
   * @META tgfImpGetTransferDataFlavor
   **/
  //----------------getTransferData-----------------------------------------------
  public Object getTransferData(DataFlavor aFlavor)
      throws UnsupportedFlavorException, IOException
  {
    // Only this one flavor is supported; any other throws UnsupportedFlavorException.
    if(!aFlavor.equals(sDataFlavor))
    {
        throw new UnsupportedFlavorException(aFlavor);
    }

    // return the object to transfer
    return mPublishables;
  }

  /**
   * From Transferable interface.
   *
   * @RET supported data flavors
   * @META metaClassClone
   **/
  //----------------getTransferDataFlavors-----------------------------------------------
  public DataFlavor[] getTransferDataFlavors()
  {
    // A new one-element array on each call, so changes a caller makes to it do not reach later
    // calls.
    DataFlavor lFlavors[] = new DataFlavor[1];
    lFlavors[0] = sDataFlavor;
    return lFlavors;
  }

  /**
   * From Transferable interface
   *
   * @PAR aFlavor Data flavor to check for
   * @RET true if accepted.
   * @META api
   **/
  //----------------isDataFlavorSupported-----------------------------------------------
  public boolean isDataFlavorSupported(DataFlavor aFlavor)
  {
    return aFlavor.equals(sDataFlavor);
  }
}
