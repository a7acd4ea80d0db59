/*
 * Reads the comma-separated files of one recording folder and passes each row to an observer.
 * iterateCsvFile is the shared reader, which LD_TPilotStatPanel also calls directly. Each
 * iterate*Samples method sets one callback on a fresh TLineParser, which turns split rows into
 * typed values or name-to-number maps for that callback. getIntervalInSeconds reads nodes.csv
 * unsplit to find the first and last timestamps, and listNodes lists the node names that
 * iterateNodeSamples can open.
 */
package com.dorviza.server.load.utl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

class LD_TRecSessionParser
{
   private static Logger sLogger = Logger.getLogger(LD_TRecSessionParser.class);

   /**
    * Keys under which the nester and viewer counts from aeusers.csv are added to the map passed to
    * IUserSampleObserver.
    */
   static String sNesters = "Nest";
   static String sViewers = "View";

   private File iFolder;
   private int [] iIntervalInSeconds;

   LD_TRecSessionParser(File aFolder)
   {
      iFolder = aFolder;
   }

   /**
    * Computed once from nodes.csv and then cached. Example: a first row at 10500 ms and a last row
    * at 20999 ms give 10 and 20 seconds, returned as [11, 19], one second trimmed from each end.
    */
   int [] getIntervalInSeconds()
   {
      if (iIntervalInSeconds == null)
      {
         TIntervalObserver obs = new TIntervalObserver();
         File nodes = new File(iFolder, "nodes.csv");
         // Lines are passed whole; TIntervalObserver splits only the lines it reads a timestamp
         // from.
         iterateCsvFile(nodes, obs, false);

         iIntervalInSeconds = new int[2];
         iIntervalInSeconds[0] = obs.getBeginInSeconds()+1;
         iIntervalInSeconds[1] = obs.getEndInSeconds()-1;
      }
      return iIntervalInSeconds;
   }

   ArrayList<String> listNodes()
   {
      return listItems(iFolder, "node_");
   }

   interface ISatSampleObserver
   {
      public void satSampleRead(Date aTime, Hashtable<String, Integer> aValues);
   }

   interface IUserSampleObserver
   {
      public void userSampleRead(Date aTime, Hashtable<String, Integer> aValues);
   }

   interface INodeSampleObserver
   {
      public void nodeSampleRead(Date aTime, double aCpu, double aMem_m, int aSwap_m, int aOpen, int aTcUp);
   }

   interface IQueueSampleObserver
   {
      public void queueSampleRead(Date aTime, Hashtable<String, Integer> aValues);
   }

   interface ISumQueuesSampleObserver
   {
      public void sumQueuesSampleRead(Date aTime, int aProcessed, int aFailed);
   }

   void iterateSatSamples(ISatSampleObserver aObs)
   {
      // Each iterate method sets exactly one callback, and TLineParser sends each row to the first
      // non-null one it checks.
      TLineParser l = new TLineParser();
      l.iSatObs = aObs;

      File nodes = new File(iFolder, "nodes.csv");
      iterateCsvFile(nodes, l, true);
   }
   void iterateUserSamples(IUserSampleObserver aObs)
   {
      TLineParser l = new TLineParser();
      l.iUserObs = aObs;

      File users = new File(iFolder, "aeusers.csv");
      iterateCsvFile(users, l, true);
   }
   void iterateNodeSamples(String aNodeName, INodeSampleObserver aObs)
   {
      TLineParser l = new TLineParser();
      l.iNodeObs = aObs;

      File n = new File(iFolder, "node_"+aNodeName+".csv");
      iterateCsvFile(n, l, true);
   }
   void iterateQueueSamples(IQueueSampleObserver aObs)
   {
      TLineParser l = new TLineParser();
      l.iQueueObs = aObs;

      File n = new File(iFolder, "queues.csv");
      iterateCsvFile(n, l, true);
   }
   void iterateSumQueuesSamples(ISumQueuesSampleObserver aObs)
   {
      TLineParser l = new TLineParser();
      l.iSumQueuesObs = aObs;

      File n = new File(iFolder, "sumqueues.csv");
      iterateCsvFile(n, l, true);
   }


   private static final class TIntervalObserver implements Observer
   {
      private Date iBeg;
      private String iLastLine;

      TIntervalObserver()
      {
      }

      int getBeginInSeconds()
      {
         return Date2Seconds(iBeg);
      }
      int getEndInSeconds()
      {
         return Date2Seconds(getEnd());
      }

      public void update(Observable o, Object arg)
      {
         // Keeps only the latest line, and parses the first line once to fix the beginning, so
         // after the file the two give the first and last timestamps.
         iLastLine = arg.toString(); //just copy the last line
         if (iBeg == null)
            iBeg = getEnd();
      }

      private Date getEnd()
      {
         String line = iLastLine;
         String [] tokens = line.split(",");
         return new Date(Long.parseLong(tokens[0]));
      }

      private int Date2Seconds(Date aDate)
      {
         long time = aDate.getTime();
         // Milliseconds are divided by 1000 and truncated: 10500 becomes 10.
         return (int)(time/1000);
      }
   }

   private static ArrayList<String> listItems(File aFolder, String aPrefix)
   {
      ArrayList<String> rc = new ArrayList<String>(10);
      String[] nfs = aFolder.list();
      for (int i=0; i<nfs.length; i++)
      {
         if (nfs[i].startsWith(aPrefix))
            rc.add(nfs[i].substring(aPrefix.length(), nfs[i].length()-4));
      }
      return rc;
   }

   private static final class TLineParser implements Observer
   {
      private ISatSampleObserver iSatObs;
      private IUserSampleObserver iUserObs;
      private INodeSampleObserver iNodeObs;
      private IQueueSampleObserver iQueueObs;
      private ISumQueuesSampleObserver iSumQueuesObs;

      /**
       * One map reused for every row: each callback gets the same Hashtable, cleared and refilled
       * per row, so a callback that keeps the values must copy them.
       */
      private Hashtable<String, Integer> iH;

      TLineParser()
      {
         iH = new Hashtable<String, Integer>(10);
      }

      public void update(Observable o, Object arg)
      {
         String [] tokens = (String[])arg;

         Date time = new Date(Long.parseLong(tokens[0]));
         // Checked in this order, so if more than one callback were set only the first would
         // receive rows.
         if (iQueueObs != null)
         {
            iQueueObs.queueSampleRead(time, parseNameNumber(tokens, 0));
         }
         else if (iSatObs != null)
         {
            iSatObs.satSampleRead(time, parseNameNumber(tokens, 0));
         }
         else if (iUserObs != null)
         {
            synchronized (iH)
            {
               //name/number pairs follow the nester and viewer counts
               parseNameNumber(tokens, 2);
               // parseNameNumber clears the map, so the two counts are added after it runs.
               iH.put(LD_TRecSessionParser.sNesters, Integer.valueOf(tokens[1].trim()));
               iH.put(LD_TRecSessionParser.sViewers, Integer.valueOf(tokens[2].trim()));
               iUserObs.userSampleRead(time, iH);
            }
         }
         else if (iNodeObs != null)
         {
            double cpu = Double.parseDouble(tokens[1].trim());
            double mem_m = Double.parseDouble(tokens[2].trim());
            int swap_m = Integer.parseInt(tokens[3].trim());
            int open = Integer.parseInt(tokens[4].trim());
            int tcUp = Integer.parseInt(tokens[5].trim());
            iNodeObs.nodeSampleRead(time, cpu, mem_m, swap_m, open, tcUp);
         }
         else if (iSumQueuesObs != null)
         {
            int processed = Integer.parseInt(tokens[1].trim());
            int failures = Integer.parseInt(tokens[2].trim());
            iSumQueuesObs.sumQueuesSampleRead(time, processed, failures);
         }
      }

      private Hashtable<String, Integer> parseNameNumber(String [] aTokens, int aPos)
      {
         synchronized (iH)
         {
            iH.clear();
            // Names sit at aPos+1, aPos+3 and so on, each followed by its number. Example with
            // aPos 0 and fields t,a,1,b,2: a maps to 1, b to 2, and the loop stops at index 5.
            // Names are used untrimmed while numbers are trimmed.
            for (int i=0; aPos + 2*i+1<aTokens.length; i++)
            {
               iH.put(aTokens[aPos + 2*i+1], Integer.valueOf(aTokens[aPos + 2*i+2].trim()));
            }
         }
         return iH;
      }
   }

   static void iterateCsvFile(File aFile, Observer aO, boolean aSplitLine)
   {
      FileInputStream is = null;
      String line = null;
      int ln = 0;
      try
      {
         is = new FileInputStream(aFile);
         Charset cs = Charset.forName("UTF-8");
         InputStreamReader isr = new InputStreamReader(is, cs);
         BufferedReader br = new BufferedReader(isr, 1024);
         while ((line = br.readLine()) != null)
         {
            ln++;
            // String.split drops trailing empty fields, so a row ending in commas yields fewer
            // tokens than it has columns.
            aO.update(null, aSplitLine ? line.split(",") : line);
         }
      }
      catch (IndexOutOfBoundsException e)
      {}
      catch (Throwable t)
      {
         // Any other error, such as a number that does not parse, is logged with the line count
         // and text and also ends reading that file.
         sLogger.error("Problem parsing "+aFile+" at line "+ln+" "+line, t);
      }
      finally
      {
         // Only the FileInputStream is held, so it is what gets closed here; a failure while
         // closing is ignored.
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (Throwable t)
            {}
         }
      }
   }
}
