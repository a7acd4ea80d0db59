/*
 * Checked exception for output-task failures; Execute catches it, adds its message as an ERROR and
 * returns status 2.
 */
package com.ralletor.bg.print.impose.task;

public class IMP_EOutputTaskException extends Exception
{
    public IMP_EOutputTaskException()
   {
      super();
   }//end IMP_EOutputTaskException

    public IMP_EOutputTaskException(String aMess)
   {
      super(aMess);
   }//end IMP_EOutputTaskException
}
