/*
 * Reads comma-separated log lines from the files named by the inputFiles system property and
 * groups them by class-and-method key. Each key collects the timings of its successful calls and a
 * count of its failed calls. The result is written as an XML digest to the file named by
 * digestFile. main fills a HashMap of Record objects, then builds a Quantiles box-plot summary for
 * each key that has at least one timing. Quantiles sorts its list in place, so a Record's timings
 * are sorted once its summary is built.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class S_TDigester
{
   /**
    * Per-key accumulator: timings holds only non-negative timings of successful calls, and failed
    * counts lines whose status field was not "success".
    */
   private static class Record
   {
      public List<Integer> timings = new ArrayList<Integer>();
      public int failed = 0;
   }

   /**
    * Box-plot statistics of one sample list, all computed in the constructor; the two halves used
    * for Q1 and Q3 leave out the median element(s), and averages use integer division.
    */
   private static class Quantiles
   {
      private int mMinimum;
      private int mQ1;
      private int mQ2;
      private int mQ3;
      private int mUpperInnerFence;
      private int mUpperOuterFence;
      private int mMaximum;
      private int mMildOutliers;
      private int mExtremeOutliers;
      private int mSampleCount;

      /**
       * The list must not be empty, because get(0) throws on an empty list, which is why main
       * skips records without timings.
       */
      public Quantiles(List<Integer> aList)
      {
         // first sort the list.
         Collections.sort(aList);
         mSampleCount = aList.size();
         mMinimum = aList.get(0);
         mMaximum = aList.get(aList.size() - 1);
         int q2EndIndex;
         int q2StartIndex;
         int listSize = aList.size();
         // For an even size the median averages indices n/2-1 and n/2; for an odd size it is index
         // n/2, so n=4 uses indices 1 and 2, and n=5 uses index 2.
         int numberToSkip = listSize / 2;
         if ((listSize % 2) == 0)
         {
            q2EndIndex = numberToSkip;
            q2StartIndex = numberToSkip - 1;
            mQ2 = (aList.get(q2StartIndex) + aList.get(q2EndIndex)) / 2;
         }
         else
         {
            q2StartIndex = numberToSkip;
            mQ2 = aList.get(q2StartIndex);
         }
         // The lower half is indices 0 to q2StartIndex-1 and Q1 is its median; when that half is
         // empty (n of 1 or 2), Q1 falls back to Q2. For n=5 the half is {0,1} and Q1 = (x0+x1)/2.
         if (q2StartIndex > 0)
         {
            int q1Offset = q2StartIndex / 2;
            if ((q2StartIndex % 2) == 0)
            {
               mQ1 = (aList.get(q1Offset) + aList.get(q1Offset - 1)) / 2;
            }
            else
            {
               mQ1 = aList.get(q1Offset);
            }
         }
         else
         {
            mQ1 = mQ2;
         }
         // numberToCut counts the elements after the last median index, so the upper half mirrors
         // the lower one: n=5 gives indices 3 and 4, and n=4 gives only index 3. When it is empty,
         // Q3 falls back to Q2.
         int numberToCut = aList.size() - numberToSkip - 1;
         if (numberToCut > 0)
         {
            int q3Start = aList.size() - numberToCut;
            int q3Offset = numberToCut / 2;
            if ((numberToCut % 2) == 0)
            {
               mQ3 = (aList.get(q3Start + q3Offset) + aList.get(q3Start + q3Offset - 1)) / 2;
            }
            else
            {
               mQ3 = aList.get(q3Start + q3Offset);
            }
         }
         else
         {
            mQ3 = mQ2;
         }

         int q1 = mQ1;
         int q3 = mQ3;
         // The list is sorted, so Q3 is never below Q1 and the IQR is non-negative; the outer
         // fence is therefore never below the inner fence.
         int iqr = q3 - q1;
         mUpperInnerFence = q3 + (int) (iqr * 1.5);
         mUpperOuterFence = q3 + iqr * 4;

         int mildOutliers = 0;
         int extremeOutliers = 0;
         int maximumInnerSample = -1;
         int maximumOuterSample = -1;
         // Only the upper half is scanned, because earlier samples are at most the median and
         // cannot pass either fence. The loop keeps the first index past each fence, and in a
         // sorted list every later sample is past it too.
         for (int sampleId = numberToSkip; sampleId < listSize; sampleId++)
         {
            int sample = aList.get(sampleId);
            if ((maximumInnerSample == -1) && (sample > mUpperInnerFence))
            {
               maximumInnerSample = sampleId;
            }
            if ((maximumOuterSample == -1) && (sample > mUpperOuterFence))
            {
               maximumOuterSample = sampleId;
            }
         }
         // Each count runs from that first index to the end of the list. Extreme outliers are also
         // above the inner fence, so they are subtracted to leave only the mild ones. For example,
         // [10,10,10,10,10,10,100] gives Q1=Q3=10 and both fences at 10, so 100 is one extreme
         // outlier and there are zero mild ones.
         if (maximumInnerSample >= 0)
            mildOutliers = listSize - maximumInnerSample;
         if (maximumOuterSample >= 0)
         {
            extremeOutliers = listSize - maximumOuterSample;
            mildOutliers -= extremeOutliers;
         }
         mMildOutliers = mildOutliers;
         mExtremeOutliers = extremeOutliers;
      }

      public int getMinimum()
      {
         return mMinimum;
      }

      public int getQ1()
      {
         return mQ1;
      }

      public int getQ2()
      {
         return mQ2;
      }

      public int getQ3()
      {
         return mQ3;
      }

      public int getUpperInnerFence()
      {
         return mUpperInnerFence;
      }

      public int getUpperOuterFence()
      {
         return mUpperOuterFence;
      }

      public int getMaximum()
      {
         return mMaximum;
      }

      public int getMildOutliers()
      {
         return mMildOutliers;
      }

      public int getExtremeOutliers()
      {
         return mExtremeOutliers;
      }

      public int getSampleCount()
      {
         return mSampleCount;
      }

   }

   /**
    * An error on a line, in a file or while writing is printed and skipped, so the remaining lines
    * and files are still processed.
    */
   public static void main(String[] args)
   {
      String[] inputFiles = System.getProperty("inputFiles").split(",");
      String digestFile = System.getProperty("digestFile");
      System.out.println(Arrays.toString(inputFiles));
      System.out.println(digestFile);

      // Open all input files.
      Map<String, Record> resultsMap = new HashMap<String, Record>();
      String line;
      for (String inputFileName : inputFiles)
      {
         try (BufferedReader reader = new BufferedReader(new FileReader(inputFileName)))
         {
            while ((line = reader.readLine()) != null)
            {
               try
               {
                  String[] lineItems = line.split(",");
                  // Only lines that split into exactly eight fields are used, and String.split
                  // drops trailing empty fields. Fields 2 and 5 form the key, field 3 is the
                  // timing and field 7 is the status.
                  if (lineItems.length == 8)
                  {
                     // Example lines:
                     // 06-29 05:29:13.657 04-9125 I/bgcore ( 4984): bgcore,info,com.ralletor.bg.svc.BG_TCableManager,0000000012,104,getUrsaPort,INTERNAL DACS,
                     // 06-29 05:29:13.973 04-9125 I/bgcore ( 4984): bgcore,info,com.ralletor.bg.svc.BG_TCableManager,0000000032,11,quitGracefully,FAILURE (1),
                     // 06-29 05:29:14.252 04-9125 I/bgcore ( 4984): bgcore,info,com.ralletor.bg.svc.BG_TCableManager,0000000014,224,getCablePort,success,
                     String methodName = lineItems[5];
                     String timing = lineItems[3];
                     String status = lineItems[7];

                     // Check if the call succeeded.
                     boolean success = "success".equals(status);
                     // Compute the key from the class and method name.
                     String key = lineItems[2] + "." + methodName;
                     Record record;
                     // The record is created before parseInt runs, so a key whose timings never
                     // parse stays in the map with no timings and is left out of the digest.
                     if ((record = resultsMap.get(key)) == null)
                     {
                        record = new Record();
                        resultsMap.put(key, record);
                     }

                     if (success)
                     {
                        // Compute the timing.
                        int timingInt = Integer.parseInt(timing);
                        // A negative timing is dropped, but that call is not counted as failed
                        // either.
                        if (timingInt >= 0)
                           record.timings.add(timingInt);
                     }
                     else
                     {
                        record.failed++;
                     }
                  }
               }
               catch (Exception anEx)
               {
                  anEx.printStackTrace();
               }
            }
         }
         catch (Exception anEx)
         {
            anEx.printStackTrace();
         }
      }

      // Store the result.
      try
      {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         Document document = builder.newDocument();
         Element digestElement = document.createElement("Digest");
         document.appendChild(digestElement);
         Quantiles quantiles;
         for (Entry<String, Record> entry : resultsMap.entrySet())
         {
            Record record = entry.getValue();
            // Keys that have only failed calls are skipped as well, so their failure counts are
            // not written. Request order follows HashMap iteration.
            if (record.timings.isEmpty())
               continue; // skip methods without any timings.
            quantiles = new Quantiles(record.timings);
            Element requestElement = document.createElement("Request");
            digestElement.appendChild(requestElement);
            // Create the child elements.
            appendChildTextNode(document, requestElement, "Method", String.valueOf(entry.getKey()));
            appendChildTextNode(document, requestElement, "Minimum", String.valueOf(quantiles.getMinimum()));
            appendChildTextNode(document, requestElement, "Q1", String.valueOf(quantiles.getQ1()));
            appendChildTextNode(document, requestElement, "Q2", String.valueOf(quantiles.getQ2()));
            appendChildTextNode(document, requestElement, "Q3", String.valueOf(quantiles.getQ3()));
            appendChildTextNode(document, requestElement, "Maximum", String.valueOf(quantiles.getMaximum()));
            appendChildTextNode(document, requestElement, "UpperInnerFence", String.valueOf(quantiles.getUpperInnerFence()));
            appendChildTextNode(document, requestElement, "UpperOuterFence", String.valueOf(quantiles.getUpperOuterFence()));
            appendChildTextNode(document, requestElement, "MildOutliers", String.valueOf(quantiles.getMildOutliers()));
            appendChildTextNode(document, requestElement, "ExtremeOutliers", String.valueOf(quantiles.getExtremeOutliers()));
            appendChildTextNode(document, requestElement, "Samples", String.valueOf(quantiles.getSampleCount()));
            appendChildTextNode(document, requestElement, "Failed", String.valueOf(record.failed));
         }
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
         DOMSource source = new DOMSource(document);
         StreamResult result = new StreamResult(new File(digestFile));

         transformer.transform(source, result);
      }
      catch (Exception anEx)
      {
         anEx.printStackTrace();
      }
   }

   private static void appendChildTextNode(Document aDoc, Element aParent, String aName, String aValue)
   {
      Element child = aDoc.createElement(aName);
      child.setTextContent(aValue);
      aParent.appendChild(child);
   }
}
