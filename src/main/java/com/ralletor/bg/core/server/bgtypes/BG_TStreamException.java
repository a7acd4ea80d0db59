/*
 * Defines an IOException type for stream errors, plus two static helpers that turn a message and a
 * Throwable into text. One gives a long form with stack traces that walks a whole SQLException
 * chain; the other gives a short single-line form.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * This class mainly combines all SQL exceptions into one message
 * 
 */
public class BG_TStreamException extends IOException
{
   
   public BG_TStreamException()
   {
      super();
   }
   public BG_TStreamException(String aMsg)
   {
      super(aMsg);
   }
   /**
    * Writes the message and a line break. For an SQLException it then writes every exception in
    * the getNextException chain, each with state, vendor code and stack trace, separated by
    * NextSQLException: and closed by EndSQLException; for any other throwable it writes the plain
    * stack trace.
    */
   public static String MessageFrom(String aMsg, Throwable aT)
   {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(ba));
      if (aMsg != null) pw.print(aMsg);
      pw.println();
      if (aT instanceof SQLException)
      {
         SQLException s = (SQLException) aT;
         while (s != null)
         {
            pw.println("SQLState:" + s.getSQLState());
            pw.println("VendorCode:" + s.getErrorCode());
            s.printStackTrace(pw);
            s = s.getNextException();
            if (s != null)
            {
               pw.println("NextSQLException:");
            }
            else
               pw.println("EndSQLException");
         }
      }
      else
      {
         aT.printStackTrace(pw);
      }
      try
      {
         // The writer buffers characters, so it must be flushed before ba is read; errors while
         // closing are ignored because the bytes are already in memory.
         pw.flush();
         pw.close();
         ba.close();
      }
      catch (Exception e)
      {
      }
      // Decodes with the platform default charset, the same one the OutputStreamWriter encoded
      // with.
      return ba.toString();
   }
   
   /**
    * display simple string <MSG:THROWABLE-CLASSNAME:THROWABLE-MESSAGE>
    */
   public static String MessageFrom2(String aMsg, Throwable t)
   {
      StringBuilder b = new StringBuilder(200);
      if (aMsg!=null)
      {
         b.append(aMsg);
         b.append(":"); 
      }
      // Example: message load and an EOFException with message eof give load:EOFException:eof;
      // cutting after the last dot drops the package prefix.
      String myClassName = t.getClass().getName();
      int last_dot = myClassName.lastIndexOf('.');
      b.append(last_dot>0? myClassName.substring(last_dot+1) : myClassName);
      if (t.getMessage()!=null)
      {
         b.append(":");
         b.append(t.getMessage());
      }
      return b.toString();
   }
}
