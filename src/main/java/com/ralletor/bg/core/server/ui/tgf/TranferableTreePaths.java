package com.ralletor.bg.core.server.ui.tgf;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.tree.TreePath;

/**
 * Handles transfering selected tree paths
 **/
class TranferableTreePaths
    implements  Transferable
{
    // object to define the data flavor
    public static DataFlavor sDataFlavor = null;

    // initialize data flavor
    static
    {
      // TreePath[].class.getName() yields the array form "[Ljavax.swing.tree.TreePath;". If
      // creating the flavor fails it stays null, and every flavor is then rejected.
      try
      {
        // this mime type specifies a stardard JVM local object reference
        sDataFlavor = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType +
            ";class=\"" + TreePath[].class.getName() + "\"");
      }catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    // tree paths being transfered
    private  TreePath[] mTreePaths;

  /**
   * Constructor
   *
   * @PAR aTreePaths Data object to be transfered
   * @META customConstructor
   **/
  //----------------TranferableTreePaths-----------------------------------------------
  TranferableTreePaths(TreePath[] aTreePaths)
  {
    // The array is kept by reference; the receiver gets the same array and sees any later changes
    // to it.
    mTreePaths = aTreePaths;
  }

  /**
   * Returns the object representing the data being transfered.
   *
   * @RET selected tree paths.
   * @META activityClassClone
   **/
   //----------------FINT_getTreePaths-----------------------------------------------
   public TreePath[] getTreePaths()
   {
     return mTreePaths;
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
    return mTreePaths;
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
