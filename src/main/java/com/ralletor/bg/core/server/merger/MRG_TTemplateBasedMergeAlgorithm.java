/*
 * Base class for merge algorithms that are described by XML template files kept in one shared
 * directory. GetMerger parses a template's root element, which is cached by name unless caching is
 * disabled, then instantiates the class named in its CLASS child, names the instance after the
 * template and passes the PARAMETERS child to the subclass's Initialize. If Initialize fails, the
 * cached template is dropped and the failure is rethrown with a combined message. The template
 * directory must be set before GetMerger is called. ListMergeTemplates returns the sorted template
 * names, and the layout setters store dimensions for the subclasses to use.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;
import com.ralletor.bg.core.server.utl.UTL_TFileNameTailFilter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public abstract class MRG_TTemplateBasedMergeAlgorithm
   implements MRG_IMergeAlgorithme {
   static private final String sExt = ".xml";
   protected static MRG_IMergeDBExt sMergeDB = null;
   private static boolean sCaching = true;
   private static File sMergeTemplDir = null;
   private static Hashtable sTemplCache = null;

   static {
      try {
         // Reads the templ.caching system property, which defaults to 1; zero or a negative value
         // turns caching off.
         sCaching =
            Integer.getInteger("templ.caching", 1).intValue() > 0;
         if (!sCaching) {
            if (sTemplCache != null) {
               sTemplCache.clear();
            }
         }
      } catch (Throwable t) {
      }
   };
   protected String iName;
   protected int iMargin = 0, iGap = 0, iHeight = 0, iMaxHeight = 0, iWidth = 0, iMinFill = 0;
   public void SetMargin(int aMargin) {
      iMargin = aMargin;
   }
   public void SetGap(int aGap) {
      iGap = aGap;
   }
   public void SetHeight(int aHeight) {
      iHeight = aHeight;
   }

   public void SetMaxHeight(int aMaxHeight) {
      iMaxHeight = aMaxHeight;
   }
   public void SetWidth(int aWidth) {
      iWidth = aWidth;
   }
   public void SetMinimumFillPercentage(int aMinFill) {
      iMinFill = aMinFill;
   }
   String GetName() {
      return iName;
   }

   private void SetName(String aName) {
      iName = aName;
   }
   /**
    * Records the class name plus the template name only when no algorithm is set yet, so the first
    * call to brand a result wins.
    */
   protected void Brand(MRG_TMergerResult aResult) {
      if (!aResult.IsAlgorithmSet()) {
         aResult.SetUsedAlgorithm(getClass().getName() + " " + iName);
      }
   }

   public abstract void Initialize(Element aTemplDOM) throws Exception;
   public abstract boolean Accepts(int aWidht, int aHeight, boolean aGenRestBoxes)
      throws Exception;

   /**
    * @param aVal : File directory where all merge templates xml files are.
    */
   public static void SetMergeTemplDir(File aVal) {
      sMergeTemplDir = aVal;
   }

   /**
    * @param aName : String name of the template
    * @return MRG_TTemplateBasedMergeAlgorithm to be used
    */
   public static MRG_TTemplateBasedMergeAlgorithm GetMerger(String aName)
      throws Exception {
      if (sMergeTemplDir == null) {
         throw new Exception("Template Directory unspecified");
      }

      Element lDOM = GetDomForTemplate(aName);
      // The CLASS text must name a subclass with a public no-argument constructor; lookup,
      // construction or cast failures propagate unwrapped, since only Initialize is wrapped.
      MRG_TTemplateBasedMergeAlgorithm r =
         (MRG_TTemplateBasedMergeAlgorithm) (Class
            .forName(lDOM.getChildText("CLASS"))
            .newInstance());
      r.SetName(aName);
      try {
         r.Initialize(lDOM.getChild("PARAMETERS"));
      } catch (Throwable t) {
         // Dropping the cached element makes the next call re-read the file.
         UnCache(aName);
         StringBuffer b = new StringBuffer(100);
         b.append("Merge Template ");
         b.append(aName);
         b.append(":can not be used.\nReason ");
         // The resulting message looks like "Merge Template X:can not be used.\nReason <message>
         // (<exception class>)"; a null message leaves only the class name.
         if (t.getMessage() != null) {
            b.append(t.getMessage());
         }
         b.append(" (");
         b.append(t.getClass().getName());
         b.append(")");
         throw new Exception(b.toString());
      }
      return r;
   }

   static void UnCache(String aName) {
      if (sTemplCache != null) {
         sTemplCache.remove(aName);
      }
   }
   static void SetDataBase(MRG_IMergeDBExt aVal) {
      sMergeDB = aVal;
   }

   private static Element GetDomForTemplate(String aName) throws Exception {
      Element r = null;
      // The cache is created lazily, so the first call always parses the file.
      if (sTemplCache == null) {
         sTemplCache = new Hashtable(10);
      }
      else {
         r = (Element) sTemplCache.get(aName);
      }
      if (r == null) {
         // The template named "X" is read from "X.xml" in the template directory.
         File lFile = new File(sMergeTemplDir, aName + sExt);
         FileInputStream lIng = new FileInputStream(lFile);
         InputSource lSIng = new InputSource(lIng);
         SAXBuilder lBuilder = new SAXBuilder();
         // external entities are not resolved
         lBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
         lBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         r =
            lBuilder
               .build(lSIng)
               .getRootElement();
         // With caching off, the file is parsed again on every call.
         if (sCaching) {
            sTemplCache.put(aName, r);
         }
      }
      return r;
   }

   /**
    * Returns null when the directory is unset or does not exist; otherwise returns the names with
    * ".xml" stripped, so "a.xml" gives "a", sorted by StringCompare.
    */
   static Vector ListMergeTemplates() throws Exception {
      Vector r = null;
      if (sMergeTemplDir != null) {
         if (sMergeTemplDir.exists()) {
            String[] lFiles =
               sMergeTemplDir.list(new UTL_TFileNameTailFilter(sExt));
            int l = sExt.length();
            SortVector lSor =
               new SortVector(new StringCompare(), lFiles.length);
            for (int i = 0; i < lFiles.length; i++) {
               lSor.addElement(
                  lFiles[i].substring(0, lFiles[i].length() - l));
            }
            lSor.Sort();
            r = new Vector(lFiles.length);
            for (Enumeration e = lSor.elements(); e.hasMoreElements();) {
               r.addElement(e.nextElement());
            }
         }
      }
      return r;
   }

}
