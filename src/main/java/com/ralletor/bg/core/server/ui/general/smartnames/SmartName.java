/*
 * Describes one templated name: its key, type byte with translated type label, format, localized
 * display label, category, description and tags. Static helpers detect and extract template tags
 * in text, trying the "<<.../>>" delimiters before "<.../>". Each instance builds both the model
 * form "<<name format=.../>>" and the bracketed GUI form. Instances order by localized label
 * ignoring case, both through compareTo and through CASE_INSENSITIVE_ORDER.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.ArrayList;
import java.util.Comparator;

public class SmartName implements Comparable<SmartName> {
	
    public final static String sTemplateBegin = "<";
    public final static String sTemplateEnd = "/>";
    public final static char sTemplateBeginGUI = '[';
    public final static char sTemplateEndGUI = ']';

    // Registered before the type labels below are translated, so their keys resolve.
    static {
        Loc.addDatabase("templates");
    }

    // the various SmartName (templated name) types
    public static final String sURL = Loc.translate("templates.type.url");
    public static final String sName = Loc.translate("templates.type.name");
    public static final String sTime = Loc.translate("templates.type.time");
    public static final String sAutoNumber = Loc.translate("templates.type.autonumber");
    public static final String sNumber = Loc.translate("templates.type.number");

	private String iName;
    private Byte iType; 
    private String iStrType;
    private String iFormat;
    private String iLocalisation; 
    private String iCategory;
    private String iDescription;
    private String[] iTags;

    public SmartName(String pName, String pCategory, Byte pType, String pLoc, String pFormat, String pDescription, String[] pTags) {
        iName = pName;
        iCategory = pCategory;
        iTags = pTags;
        iType = pType;
        iStrType = ConvertToString(pType);
        // Null format and description are stored as empty strings, so getModelString omits the
        // format part.
        if(pFormat == null) iFormat = ""; else iFormat = pFormat;
        if(pDescription == null) iDescription = ""; else iDescription = pDescription;
        iLocalisation = pLoc;
    }

    public String getStrType() {
    	return iStrType;
    }
    
    public Byte getType() {
        return iType;
    }

    public String getCategory() {
        return iCategory;
    }

    public String getDescription() {
        return iDescription;
    }

    public String[] getTags() {
        return iTags;
    }

    public String getFormat() {
        return iFormat;
    }

    /**
     * The argument is a translation key, and the stored label is its translated text; the
     * constructor, by contrast, stores pLoc as given.
     */
    public void setLoc(String s) {
       iLocalisation = Loc.translate(s);
    }

    public String getLoc() {
        return iLocalisation;
    }

   
   public String getName() {
       return iName;
   }

   @Override
   public String toString() {
       return iName;
   }


   /**
    * Produces the on-screen form, the localized label in square brackets, for example "[Date]"
    * when the label is "Date".
    */
   public String getGUIString() {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append(sTemplateBeginGUI);
      buffer.append(iLocalisation);
      buffer.append(sTemplateEndGUI);
      
      return buffer.toString();
   }
   


   public void setFormat(String format) {
        iFormat = format;
   }
   
    /**
     * Overload taking a SmartName: two names match when their type bytes and names are equal, and
     * it throws if either type is null.
     */
    public boolean equals(SmartName pSn) {
        return ((pSn.getType().byteValue() == this.getType().byteValue()) && (pSn.toString().equals(this.toString())));
    }
   
    public int compareTo(SmartName pSn) {
        return getLoc().compareToIgnoreCase(pSn.getLoc());
    }

   public String getModelString() {
	   return getModelString("<<", "/>>");
   }
   
   /**
    * With the default delimiters and format "dd", a name "t" becomes "<<t format=dd/>>", while an
    * empty format yields "<<t/>>".
    */
   String getModelString(String pBegin, String pEnd) {      
      StringBuffer buffer = new StringBuffer();
      
      buffer.append(pBegin);
      buffer.append(iName);
      if((iFormat != null) && !iFormat.equals("")) {
         buffer.append(" format=");
         buffer.append(iFormat);
      }
      buffer.append(pEnd);
      
      return buffer.toString();
   }
   

   public static boolean ContainsTemplates(String pText)
   {
	    // First Look for known combination of Start Begin Tags and End Begin Tags
	   	if (T_TName.IsMarked(pText))
    		return true;
	   
	    // Double delimiters are tested before single ones; "<" also matches inside "<<", so the
	    // second test catches both styles.
	    if (ContainsTemplates(pText, "<<", "/>>"))
	    	return true;
	    if (ContainsTemplates(pText, "<", "/>"))
	    	return true;
	    return false;
   }
   
   static boolean ContainsTemplates(String pText, String pBegin, String pEnd){
       if (pText == null || pText.length() == 0) return false;
       int sp = 0, ep = 0, smp = 0;   
       smp = pText.indexOf(pBegin, sp);
       // A start tag counts only when an end tag follows before the next start tag; otherwise the
       // search moves to the later start, so "<a <b/>" is accepted through its second tag. Text
       // with a start tag but no end tag after it returns false.
       while (smp != -1) {
           // parse the smartname parameters : test them
           ep = pText.indexOf(pEnd, smp+1);
           if (ep == -1) return false;
		   int nextStartPos = pText.indexOf(pBegin, smp+1);
		   if (ep < smp) 	// this is not a correct metabolish end tag
				return false;
		   else if ((nextStartPos != -1) && (ep > nextStartPos)) 	// this is not a correct metabolish end tag
				sp = smp+1;
		   else
	           return true;
            smp = pText.indexOf(pBegin, sp);
           }
       return false;
   }

   public static String[] GetSmartNames(String pText){
	   // Marked text yields no names.
	   if (T_TName.IsMarked(pText))
		   return new String[]{};
	   String[] result = null;
   	    // First use known combination of Start Begin Tags and End Begin Tags
	   result = GetSmartNames(pText, "<<", "/>>");
   	    // Single delimiters are tried only when no double-delimited tag was found, so mixed text
   	    // reports just the "<<.../>>" tags.
   	    if (result.length > 0) return result;
	   else
		   result = GetSmartNames(pText, "<", "/>");
	   return result;
   }
   
   /**
    * Returns each complete tag with its delimiters, in order; where start tags nest, only the
    * innermost survives, so "<<a <<b/>>" gives just "<<b/>>". It returns an empty array, never
    * null, when nothing matches.
    */
   static String[] GetSmartNames(String pText, String pBegin, String pEnd){
       int smp = 0, ep = 0, sp = 0;   
       smp = 0;
       ArrayList<String> v = new ArrayList<String>(0);
       while (smp != -1) {
           smp = pText.indexOf(pBegin, sp);
           if (smp == -1) break;           
           ep = pText.indexOf(pEnd, smp+1);
           if (ep == -1) break;           
		   int nextStartPos = pText.indexOf(pBegin, smp+1);
		   if (ep < smp) 	// this is not a correct metabolish end tag
				break;
		   if ((nextStartPos != -1) && (ep > nextStartPos)) 	// this is not a correct metabolish end tag
				sp = smp+1;
		   else {
		       v.add(pText.substring(smp, ep+pEnd.length()));
		       sp = ep+1;
		   }
       }
       String[] res = new String[v.size()];
       v.toArray(res);
       return res;
   }
   
  
   
   /**
    * Maps a type byte to its translated label, or to an empty string for any other value.
    */
   private String ConvertToString(Byte pType)   {
	   if(pType == T_TName.sURL)
		   return sURL;
	   if(pType == T_TName.sTime)
		   return sTime;
	   if(pType == T_TName.sName)
		   return sName;
	   if(pType == T_TName.sAutoNumber)
		   return sAutoNumber;
	   if(pType == T_TName.sNumber)
		   return sNumber;
	   return "";	   
   }
   
   public static final Comparator<SmartName> CASE_INSENSITIVE_ORDER = new CaseInsensitiveComparator();
   
   private static class CaseInsensitiveComparator implements Comparator<SmartName> {
	      public int compare(SmartName sn1, SmartName sn2)
	      {
	    	  return sn1.getLoc().compareToIgnoreCase(sn2.getLoc());
	      }
   }
}
