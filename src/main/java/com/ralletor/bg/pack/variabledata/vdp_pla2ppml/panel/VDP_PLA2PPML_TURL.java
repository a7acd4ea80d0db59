/*
 * Turns a URL or path string into a parent location plus a file name and passes them to the
 * inherited two-argument update. String2URL first makes all backslashes into forward slashes. It
 * then tries the BG_TURL string constructor and falls back to parsing the text as a java.net.URI.
 * update picks the split by the value's type, and any failure narrows to a less complete pair.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;

import java.net.URI;

public class VDP_PLA2PPML_TURL extends BG_TBG_TURL {
   /**
    * A path "C:\a\b.pdf" is tried as "C:/a/b.pdf". If the BG_TURL constructor throws, the same
    * text goes through URI parsing, whose exception propagates to the caller.
    */
   public static BG_TURL String2URL(String name) throws Exception {
      String fname = name.replace('\\', '/');

      try {
         return new BG_TURL(fname);
      } catch (Exception e) {
         return BG_TURL.FromURI(new URI(fname));
      }
   }

   public VDP_PLA2PPML_TURL(boolean aAllowRelative) {
      super(aAllowRelative);
   }

   /**
    * Null or an empty string clears both parts. A BG_TURL or String is split into parent and file
    * name, and if that split throws, the whole URL goes in with no file name. A string that cannot
    * be converted keeps its raw text as the file name with no parent, and any other type clears
    * both parts.
    */
   public void update(Object aValue) {
      if (aValue != null && !aValue.equals("")) {
         if (aValue instanceof BG_TURL) {
            try {
               BG_TURL url = (BG_TURL)aValue;

               try {
                  this.update(url.Parent(), url.FileName());
               } catch (Exception e) {
                  this.update(url, (String)null);
               }
            } catch (Exception e) {
               this.update((BG_TURL)null, (String)null);
            }
         } else if (aValue instanceof String) {
            String file = (String)aValue;

            try {
               BG_TURL tempURL = String2URL(file);

               try {
                  this.update(tempURL.Parent(), tempURL.FileName());
               } catch (Exception e) {
                  this.update(tempURL, (String)null);
               }
            } catch (Exception e) {
               e.printStackTrace();
               this.update((BG_TURL)null, file);
            }
         } else {
            System.out.println("??? VDP_PLA2PPML_TURL.update(" + aValue + ")");
            this.update((BG_TURL)null, (String)null);
         }
      } else {
         this.update((BG_TURL)null, (String)null);
      }
   }
}
