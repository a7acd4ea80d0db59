/*
 * Implements a growable circular-array queue passed between producer and consumer threads.
 * AddQueueEntry stores an entry at the tail or head and wakes waiters. GetHeadEntry blocks on the
 * object's monitor until an entry arrives, the queue is stopped, or a timeout or prepared stop
 * ends the wait. StopWorking makes waiting and later readers throw, and Reset or StartWorking
 * reactivates the queue. The whole queue, flags included, can be serialized to a file.
 */
package com.ralletor.bg.core.server.utl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SimpleQueue implements Serializable
{

  private SimpleQueueEntry iArray[];
  /**
   * Array index of the head. The live entries occupy iCount slots from here, wrapping at iSize.
   */
  private int iBegin;
  private int iCount;
  private int iCapacityIncrement;
  private int iSize;
  private boolean iActive;
  private boolean iPrepareStop=false;
	
  public SimpleQueue()
  {
    this(20,10);
  }

  public SimpleQueue(int aEntriesA, int aCapacityIncrementA)                    // SimpleQueue
  {
    iSize=aEntriesA;
    iCapacityIncrement=aCapacityIncrementA;

    iArray=new SimpleQueueEntry[iSize];
    Reset();
  }

  public synchronized void Reset()
  {
    iBegin=0;
    iCount=0;
    for(int i=0; i<iArray.length; i++) {
        iArray[i]=null;
    }
    StartWorking();
  }

  public synchronized void StartWorking()
  {
    iPrepareStop=false;
    iActive=true;
    notifyAll();
  }

  public synchronized void StopWorking()
  {
    iActive=false;
    notifyAll();
  }
  
  public synchronized void PrepareStopWorking()
  {
    iPrepareStop=true;
    notifyAll();
  }

  public synchronized boolean IsEmpty()
  {
    return (iCount==0);
  }

  public synchronized int NbrOfEntries()
  {
    return iCount;
  }

  public synchronized boolean IsActive()
  {
    return iActive;
  }

  public synchronized void AddQueueEntry(SimpleQueueEntry aEntryA)             // SimpleQueue
  {
    AddQueueEntry(aEntryA,false);
  }

  public synchronized void AddQueueEntry(SimpleQueueEntry aEntryA,boolean aToFrontA)             // SimpleQueue
  {
	if (aEntryA==null)
	{
		return;
	}
	// Growth copies the entries in logical order starting at index 0: size 20, begin 15 and 20
	// entries become slots 0-19 of a 30-slot array.
	if (iCount>=iSize)                     // expand the queue and copy all data in the right order
	{
		int oldsize=iSize;
		iSize+=iCapacityIncrement;
		
		SimpleQueueEntry tempArray[]=new SimpleQueueEntry[iSize];
		
		for (int i=0; i<iCount; i=i+1)
		{
			tempArray[i]=iArray[(iBegin+i)%oldsize];
		}
		iBegin=0;
		iArray=tempArray;
	}
	
	int pos=(iBegin+iCount)%iSize;
	if (aToFrontA)
	{
	  // A front entry goes one slot before the head, wrapping to the last slot.
	  pos=(iBegin>0)?iBegin-1:iSize-1;
	  iBegin=pos;
	}

	iArray[pos]=aEntryA;
	iCount++;
	notifyAll();
  }


  public SimpleQueueEntry GetHeadEntry() throws Exception
  {
    return GetHeadEntry_(-1);
  }

  public SimpleQueueEntry GetHeadEntry(long aTimeoutA) throws Exception
  {
    return GetHeadEntry_(aTimeoutA);
  }

  private synchronized SimpleQueueEntry GetHeadEntry_(long aTimeoutA) throws SimpleQueueNotActiveException
  {                                                         
	 SimpleQueueEntry retval=null;
     if (iActive)
	 {
       // With a timeout or a prepared stop, only one wait is done, so the method may return null.
       // Without either, it keeps waiting until an entry exists.
       while (iCount <= 0)
       {
				 try {
          if( aTimeoutA >0 ) {
  					wait(aTimeoutA);
  				} else {
  				  wait();
  				}
				 }catch (InterruptedException e) { } 
				 if (! iActive ) throw new SimpleQueueNotActiveException("Queue was stopped");
				 if( iPrepareStop || aTimeoutA>0 )  break ;
       }
       if(iCount >0) {     
  	 	 retval=iArray[iBegin];
  	 	 // Clearing the slot drops the queue's reference to the taken entry.
  	 	 iArray[iBegin]=null;
  	 	 iCount--;
  	 	 if (iCount>0)
  	 	 {
  	   	   iBegin=(iBegin+1)%iSize;
  	 	 }
  	 	 else
  	 	 {
  	   	   // An emptied queue restarts at slot 0.
  	   	   iBegin=0;
  	 	 }
       }
      
	  return retval;
	}                         
   throw new SimpleQueueNotActiveException("Queue is not active");
  }
  
  /**
   * Returns null if the file cannot be read or holds an unknown class.
   */
  public static SimpleQueue RestoreFromFile(String aFileNameA)
  {
     FileInputStream lFileIn=null;
     SimpleQueue lTmpQueue=null;
     
     try {
        lFileIn = new FileInputStream(aFileNameA);
	ObjectInputStream lObjectIn = new ObjectInputStream(lFileIn);
	lTmpQueue = (SimpleQueue)lObjectIn.readObject();
	lFileIn.close();
     }
     catch (IOException lIoex) {System.out.println("Queue not restored from file:"+aFileNameA);}
     catch (java.lang.ClassNotFoundException lCnf) {System.out.println("class not found ");}
  
     return lTmpQueue;
  }
     
  /**
   * Entries must be Serializable, or writeObject throws an IOException, which is only reported on
   * standard output.
   */
  public static void SaveToFile(String aFileNameA,SimpleQueue aTmpQueueA)
  {
     FileOutputStream lFileOut=null;
    
     try {
        lFileOut = new FileOutputStream(aFileNameA);
	ObjectOutputStream lObjectOut = new ObjectOutputStream(lFileOut);
	lObjectOut.writeObject(aTmpQueueA);
	lObjectOut.flush();
	lFileOut.close();
     }
     catch (IOException lIoex) {System.out.println("Queue not saved to file:"+aFileNameA);}
  
  }

}
