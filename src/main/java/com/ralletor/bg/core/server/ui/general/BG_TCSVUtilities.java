package com.ralletor.bg.core.server.ui.general;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * General CSV utility which enables to read CSV files.
 * <p>
 * Based on the opencsv CSVReader implementation.
 * 
 */
public class BG_TCSVUtilities {
   /**
    * Reads a Comma Separated Value (CSV) file and returns the content as a list of array.
    * <p>
    * Each array represent a line of data. Each item of an array is a column.
    * 
    * @param reader
    *        Reader of a csv file.
    * @param concatenate
    *        True if all lines should be joined into a single array, i.e. concatenate the last
    *        element of a line and the first element of the next line.
    * @return List of line arrays.
    * @throws IOException
    */
   public static List<String[]> readCSV(Reader reader, String separator, String encapsulator, boolean concatenate)
         throws IOException {

      List<String[]> resultList = new ArrayList<String[]>();

      // Only the first character of separator and encapsulator is used, so separator must not be
      // empty. An empty encapsulator becomes the NUL character so that charAt(0) has a character
      // to read.
      if (encapsulator.isEmpty()) {
         encapsulator = "\0";
      }

      // Read the file
      CSVReader csvReader = new CSVReader(reader, separator.charAt(0), encapsulator.charAt(0));
      List<String[]> readResult = null;

      try {
         readResult = csvReader.readAll();
      } finally {
         // Closing the CSVReader also closes the supplied reader, even when readAll fails.
         csvReader.close();
      }

      if ((readResult != null) && !readResult.isEmpty()) {
         // When concatenating, the result is a list holding a single array.
         if (concatenate) {
            resultList.add(concat(readResult));
         }
         else {
            resultList.addAll(readResult);
         }
      }

      return resultList;
   }

   /**
    * Joins each row's last field with the next row's first field and flattens all rows into one
    * array. For example, [a,b],[c,d] gives [a,bc,d]. Rows with no fields are skipped.
    */
   private static String[] concat(List<String[]> result) {

      List<String> concatList = new ArrayList<String>();

      // Only the list is copied; the row arrays themselves are changed in place.
      List<String[]> readResult = new ArrayList<String[]>(result);

      for (int row = 0; row < readResult.size(); row++) {
         String[] strings = readResult.get(row);

         if (strings.length > 0) {

            while (row + 1 < readResult.size()) {
               String[] nextStrings = readResult.get(row + 1);
               if (nextStrings.length > 0) {
                  int stringPosition = strings.length - 1;
                  strings[stringPosition] = strings[stringPosition] + nextStrings[0];

                  final String[] newNextStrings = new String[nextStrings.length - 1];
                  if (newNextStrings.length > 0) {
                     System.arraycopy(nextStrings, 1, newNextStrings, 0, newNextStrings.length);
                  }
                  // The shortened row replaces the next row so its first field is not output
                  // twice.
                  readResult.set(row + 1, newNextStrings);
                  if (newNextStrings.length == 0) {
                     // A row with a single field is fully joined, so the join continues with the
                     // row after it.
                     readResult.remove(row + 1);
                     continue;
                  }
               }
               break;
            }

            concatList.addAll(Arrays.asList(strings));
         }

      }

      return concatList.toArray(new String[concatList.size()]);
   }

}
