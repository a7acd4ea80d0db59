/*
 * Maps between objects and display strings through two parallel arrays, where index i of each
 * belongs together. Formatting looks up the object with equals and falls back to its toString when
 * there is no match. Parsing compares the trimmed remaining text with each string using the
 * comparator; the default is a collator at PRIMARY strength, so case and accent differences are
 * ignored. Unmatched text is returned as the trimmed string itself.
 */
package com.ralletor.bg.core.server.ui.general;

import java.text.Collator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Comparator;

public class BG_TChoiceFormat extends Format
{
   private Object[] mObjects;
   private String[] mStrings;
   private Comparator<? super String> mComparator;

   public BG_TChoiceFormat(Object[] objects, String[] strings)
   {
      setChoices(objects, strings);

      // Set the default comparator.
      Collator collator = Collator.getInstance();
      collator.setStrength(Collator.PRIMARY);
      setComparator(collator);
   }

   public void setChoices(Object[] objects, String[] strings)
   {
      // The arrays are kept by reference, so later changes the caller makes to them show through.
      if (objects.length != strings.length)
      {
         throw new IllegalArgumentException("Objects array and strings arrays must be of the same length.");
      }
      mObjects = objects;
      mStrings = strings;
   }

   public void setComparator(Comparator<? super String> comparator)
   {
      if (comparator == null)
      {
         throw new IllegalArgumentException("Comparator must be valid");
      }
      mComparator = comparator;
   }

   public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
   {
      int i = 0;
      while (i < mObjects.length)
      {
         // Takes the first match, and a null obj throws NullPointerException.
         if (obj.equals(mObjects[i]))
         {
            break;
         }
         i++;
      }

      if (i >= mObjects.length)
      {
         toAppendTo.append(obj.toString());
      }
      else
      {
         toAppendTo.append(mStrings[i]);
      }
      return toAppendTo;
   }

   public Object parseObject(String text, ParsePosition pos)
   {
      String trimmed = text.substring(pos.getIndex()).trim();
      int i = 0;
      while (i < mStrings.length)
      {
         if (mComparator.compare(mStrings[i], trimmed) == 0)
         {
            break;
         }
         i++;
      }

      // The whole text always counts as consumed, even with no match. For empty text the index
      // stays 0, so Format.parseObject(String) reports a ParseException.
      pos.setIndex(text.length());

      if (i >= mStrings.length)
      {
         return trimmed;
      }
      else
      {
         return mObjects[i];
      }
   }
}
