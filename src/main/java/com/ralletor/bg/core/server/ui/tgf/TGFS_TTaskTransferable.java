/*
 * Packages one or more task proxies for a drag-and-drop or clipboard transfer under a single
 * flavor built from the AT_TTicket class. Both constructors fill the task list and register that
 * flavor. getTransferData then turns each task into its default ticket ID, returned as a String
 * array in list order.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

//--------------------------------------------------------------------------------------
// class TGFS_TTaskTransferable
//--------------------------------------------------------------------------------------
class TGFS_TTaskTransferable implements Transferable
{
  //======================================================================================
  // MEMBER VARIABLES
  //======================================================================================

  static final DataFlavor ticketFlavor;
  private ArrayList<TGFS_TTaskProxy> mTasks;
  private ArrayList <DataFlavor> mFlavors = new ArrayList <DataFlavor>();

  static
  {
    ticketFlavor = new DataFlavor(AT_TTicket.class, null);
  }

  //======================================================================================
  // CONSTRUCTOR AND INITIALISATION
  //======================================================================================

  //--------------------------------------------------------------------------------------
  // TGFS_TTaskTransferable
  //--------------------------------------------------------------------------------------
  public TGFS_TTaskTransferable(TGFS_TTaskProxy pTask)
  {
    // The single-task form wraps the one proxy in a new list, so getTasks and getTransferData
    // treat both constructors the same way.
    mTasks = new ArrayList<TGFS_TTaskProxy>();
    mTasks.add(pTask);
    mFlavors.add(ticketFlavor);
  }

  //--------------------------------------------------------------------------------------
  // TGFS_TTaskTransferable
  //--------------------------------------------------------------------------------------
  public TGFS_TTaskTransferable(ArrayList<TGFS_TTaskProxy> pTasks)
  {
    // The caller's list is kept as given, not copied, so later changes to it show in getTasks and
    // in the IDs returned by getTransferData.
    mTasks = pTasks;
    mFlavors.add(ticketFlavor);
  }

  //--------------------------------------------------------------------------------------
  // getTasks
  //--------------------------------------------------------------------------------------
  public ArrayList<TGFS_TTaskProxy> getTasks()
  {
    // Returns the live list, not a copy.
    return mTasks;
  }

  //======================================================================================
  // MEMBER FUNCTIONS
  //======================================================================================

  //--------------------------------------------------------------------------------------
  // getTransferData
  //--------------------------------------------------------------------------------------
  public Object getTransferData(DataFlavor pFlavor) throws UnsupportedFlavorException, IOException
  {
    // Any flavor not equal to ticketFlavor falls through to the exception.
    if (pFlavor.equals(ticketFlavor))
    {
      // One slot per task, in list order; for example, two tasks give a two-element array. An
      // empty task list yields an empty array.
      String[] lTicketIDs = new String[mTasks.size()];
      for (int i = 0; i < mTasks.size(); ++i)
      {
        lTicketIDs[i] = mTasks.get(i).getDefaultTicketID();
      }

      return lTicketIDs;
    }
    else
    {
      throw new UnsupportedFlavorException(pFlavor);
    }
  }

  //--------------------------------------------------------------------------------------
  // getTransferDataFlavors
  //--------------------------------------------------------------------------------------
  public DataFlavor[] getTransferDataFlavors()
  {
    // The array is sized to match the list, so toArray fills and returns it rather than allocating
    // another.
    DataFlavor[] lFlavors = new DataFlavor[mFlavors.size()];
    return mFlavors.toArray(lFlavors);
  }

  //--------------------------------------------------------------------------------------
  // isDataFlavorSupported
  //--------------------------------------------------------------------------------------
  public boolean isDataFlavorSupported(DataFlavor pFlavor)
  {
    // Relies on DataFlavor.equals, so a separately built flavor with the same MIME type also
    // matches.
    return mFlavors.contains(pFlavor);
  }
}
