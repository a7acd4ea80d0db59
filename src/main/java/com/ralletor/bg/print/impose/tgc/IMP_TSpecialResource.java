/*
 * Represents a template list entry that is not a file, such as Master or Auto. It is an IResource
 * leaf with a name, a type and a localized name, no path, and it cannot be written. The localized
 * name is looked up once, at construction, with a key made of a fixed prefix plus the name. The
 * Master and Auto instances are created on first request and then shared through static getters.
 * Equality compares only name and type, so two separate instances with the same pair are equal.
 */
package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;

/*
 * Represents a Special Resource for the Impose template chooser
 *  Provides some methods to easily retrive some values.
 *
 */
public class IMP_TSpecialResource implements IResource{

    ////////////////////////// ATTRIBUTES //////////////////////////////

      protected String iName;
      protected String iType;
      protected String iLocalizedName;

    ////////////////////////// CONSTANTS //////////////////////////////

        private final static String sMasterName  = "Master";
        private final static String sAutoName = "Auto";

    /////////////////////////// ATTRIBUTES //////////////////////////////

        private static IMP_TSpecialResource sMasterResource = null;
        private static IMP_TSpecialResource sAutoResource = null;

    /////////////////////////// CONSTANTS  ////////////////////////////////
        private final static String sLocPrefix = "imptgc.template.";


    /////////////////////////// HELPERS  ////////////////////////////////


    public static String getMasterName()
    {
        return sMasterName;
    }

    public static String getAutoName()
    {
        return sAutoName;
    }

    /**
     * The first call creates the Master instance, and every later call returns that same object.
     */
    public static IMP_TSpecialResource getMasterResource()
    {
        if ( sMasterResource == null )
        {
           sMasterResource = new IMP_TSpecialResource(getMasterName());
        }

        return sMasterResource;
    }

     public static IMP_TSpecialResource getAutoResource()
    {
        if ( sAutoResource == null )
        {
           sAutoResource = new IMP_TSpecialResource(getAutoName());
        }

        return sAutoResource;
    }

    ///////////////// CONSTRUCTION ///////////////////////////////////////

    public IMP_TSpecialResource( String pname )
    {
       // The type defaults to the literal Unknown, so a resource built from a name alone equals
       // one built with that name and the type Unknown.
       this(pname,"Unknown");
    }

    public IMP_TSpecialResource( String pname, String ptype )
    {
       iName = pname;
       iType = ptype;

       // Example: the name Master gives the key imptgc.template.Master, and its translation is
       // kept in iLocalizedName.
       String lLocKey = sLocPrefix + iName ;

       iLocalizedName = Loc.translate(lLocKey);
    }

    ///////////////// INTERFACE IN IRESOURCE  ///////////////////////////////////////

      public boolean isLeaf() {
                return true;
        }


     public String getType() {
                return iType;
        }

       public String getName() {
                return iName;
        }

        public String getLocalizedName()
        {
               return iLocalizedName;

        }

        /**
         * Sorting uses the raw name rather than the localized one, so the order stays the same in
         * every language.
         */
        public String getNameForSorting() {
         return iName;
        }

       public boolean isDirectory() {
                return false;
        }

       public boolean isAbsolute() {
                return false;
        }

       /**
        * Empty, since a special entry has no location.
        */
       public String getPath() {
                return "";
        }

        public String getLocalizedPath() {
                return "";
        }

       public boolean canWrite() {
                return false;
        }

        public boolean exists() {
                // Always true, because there is no backing file to check.
                return true;
        }


    ////////////////////// EQUALS ///////////////////////////////////////////////////////
    public boolean equals(Object obj) {
                // If they are the same, stop
                if( super.equals(obj)) {
                        // Object's equals holds only for the very same instance.
                        return( true);
                }
                // Filter out those who cannot cast
                if( !(obj instanceof IMP_TSpecialResource )) {
                        return( false);
                }

                // Cast
                IMP_TSpecialResource other = (IMP_TSpecialResource)obj;

                // Compare names
                if( getName().compareTo(other.getName()) != 0) {
                        // Names are compared with compareTo, so a null name on either side throws
                        // NullPointerException.
                        return( false);
                }

                // Compare types
                if( getType().compareTo(other.getType()) != 0) {
                        return( false);
                }

                // Assume they are equal
                return( true);
     }


}
