/*
 * Extends the location selector with a third field for a file name, so a location reads as
 * container string, folder path and file name joined by '/'. The folder and file fields get their
 * template names from static caches that are built from the config server on first use and rebuilt
 * when F5 is pressed in a field. Set removes the container prefix and splits the rest into folder
 * and file at a chosen slash.
 */
package com.ralletor.bg.core.server.ui.locationselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class SPL_TLocationSelector extends SL_TLocationSelector {

    static {
        // Adds this class's translations, used for the file label and its error text, next to the
        // base class's database.
        Loc.addDatabase("products_cfsedt"); 
    }

     /**
      * SMARTID KEY.
      */
     private static final String sTKeySmartID = "smartid";

     /**
      * FILETYPE KEY.
      */
     private static final String sTKeyFileType = "filetype";

     /**
      * Cached folder name bag.
      */
     private static T_TName sFolderBag = null;

     /**
      * Cached file name bag.
      */
     private static T_TName sFileBag = null;

     /**
      * Cached combined name bag.
      */
     private static T_TName sBag = null;


     /**
      * Separate model for the file field, holding the file template names rather than the folder
      * ones.
      */
     private SN_TModel iFileSNModel;
     private SN_TTextField iFileSNField;

     public SPL_TLocationSelector()
     {
         super();

         iFileSNModel       = new SN_TModel(GetFileTName(false));
         iFileSNField       = new SN_TTextField(iFileSNModel,true);

         iFileSNField.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);

         ActionMap actionMap = iFileSNField.getActionMap();
         InputMap inputMap = iFileSNField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
         inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
         actionMap.put("refresh",new RefreshFileSNAction());

         JLabel l3          = new JLabel(Loc.translate("spl.ls.lab.file"));

         add(new BG_TParameterContainer(getParameterGroup(), iFileSNField.getScrollPane(),l3,1));
     }

     /**
      * Supplies folder names to the inherited path field; it runs inside the superclass
      * constructor and reads only static fields, so the file fields being still unset does not
      * affect it.
      */
     protected T_TName getTName(boolean b)
     {
         return GetFolderTName(b);
     }

     /********************************************************/
     /**
      * Given a refresh flag, it returns a valid
      * T_TName containing a valid set of options
      *
      * @param  pRefresh true to force a refresh, false otherwise
      * @return Returns the folder template name bag
      */
     /********************************************************/
     public static T_TName GetFolderTName( boolean pRefresh )
     {
         // Rebuilding replaces the shared static bag, so every later call with false, from any
         // instance, returns the new bag.
         if ( (sFolderBag == null) || pRefresh ) {
            sFolderBag = new T_TName();
            fillTempl(sFolderBag,"date,misc,product,fileinfo,pathinfo");
         }

         return sFolderBag;
     }

     /********************************************************/
     /**
      * Given a refresh flag, it returns a valid
      * T_TName containing a valid set of options
      *
      * @param  pRefresh true to force a refresh, false otherwise
      * @return Returns the file template name bag
      */
     /********************************************************/
     public static T_TName GetFileTName( boolean pRefresh )
     {
         if ( (sFileBag == null) || pRefresh ) {
            sFileBag = new T_TName();

            // Same tag groups as the folder bag except pathinfo.
            fillTempl(sFileBag,"date,misc,product,fileinfo");
         }

         return sFileBag;
     }

     public static T_TName GetTName (boolean pRefresh)
     {
         if ( (sBag == null) || pRefresh )
         {
            sBag = new T_TName(); 
            // Same tag list as the folder bag but cached separately, so refreshing one leaves the
            // other untouched.
            fillTempl(sBag,"date,misc,product,fileinfo,pathinfo");
         }

         return sBag;
     }


     /**
      * Needs all three parts or none: if all are empty it returns null; otherwise the translated
      * name of each missing part is joined with ", " and a trailing separator is trimmed, so a
      * missing path alone lists only the path label. A complete result looks like "srv/data" +
      * "/out" + "/report.txt".
      */
     public String Get() throws SL_ENoValidLocation {
         BG_TURL containerURL = GetSelectedContainer();
         String path = GetPath();
         String file = iFileSNField.getModelString();
         if (file != null && file.equals("")) {
             file = null;
         }

         if (containerURL == null && path == null && file == null) {
             return null;
         }
         if (containerURL == null || path == null || file==null) {
             StringBuffer tmpStr = new StringBuffer();
             if (containerURL == null)
                 tmpStr.append(Loc.translate("sl.ls.err.container") + ", ");
             if (path == null)
                 tmpStr.append(Loc.translate("sl.ls.err.path") + ", ");
             if (file == null)
                 tmpStr.append(Loc.translate("spl.ls.err.file"));
             String tmpStr2 = tmpStr.toString();
             if (tmpStr2.endsWith(", ")) {
                 tmpStr2 = tmpStr2.substring(0, tmpStr2.length() - 2);
             }
             throw new SL_ENoValidLocation(Loc.translate("spl.err.missingfields", tmpStr2));
         }

         return containerURL.toString2() + "/" + path + "/" + file;
     }

     public String getFileName() {
         String file = iFileSNField.getModelString();
         if (file != null && file.equals("")) {
             file = null;
         }
         return file;
     }

     public void setFileName(String filename) {
         if (filename == null) {
             filename = "";
         }
         iFileSNField.setText(filename);
     }

     public void setLocation(BG_TURL containerURL, String path, String filename) throws SL_ENoValidLocation {
         // If the container cannot be selected, SetLocation throws before the file name is
         // written, leaving the previous file text.
         super.SetLocation(containerURL,path);
         setFileName(filename);
     }

     public void Set(String location) throws SL_ENoValidLocation {
         if (location == null) {
             setLocation(null, null, null);
         } else {
             BG_TURL containerURL = GetContainerURLFromString2(location);
             if (containerURL == null) {
                 throw new SL_ENoValidLocation(Loc.translate("sl.ls.err.containernotfound", location));
             } else {
                 // The +1 skips the slash after the container string, as in the base Set, before
                 // the rest is divided into folder and file.
                 PathPair pair = splitPath(location.substring(containerURL.toString2().length() + 1, location.length()));
                 setLocation(containerURL, pair.iFolderPath, pair.iFileName);
             }
         }
     }

     /**
      * Walks the slashes from the end toward the start and uses the first one not directly
      * followed by '>' as the boundary; a slash at index 0 is never used. For "out/a/>b" the slash
      * at 5 is skipped and the one at 3 gives folder "out" and file "a/>b". A trailing slash gives
      * a null file, and a string with no usable slash leaves both parts null.
      */
     private PathPair splitPath(String locationStringPath) {
         PathPair retVal = new PathPair();

         int fileStartIndex;
         for (fileStartIndex = locationStringPath.lastIndexOf("/", locationStringPath.length() - 1);
              fileStartIndex > 0;
              fileStartIndex = locationStringPath.lastIndexOf("/", fileStartIndex - 1)) {
             // The length test keeps charAt(fileStartIndex + 1) in range when the slash is the
             // last character.
             if (!(fileStartIndex <= locationStringPath.length() - 2 &&
                 locationStringPath.charAt(fileStartIndex + 1) == '>')) {
                 retVal.iFileName = fileStartIndex < locationStringPath.length() - 1 ? locationStringPath.substring(fileStartIndex + 1) : null;
                 retVal.iFolderPath = locationStringPath.substring(0, fileStartIndex);
                 break;
             }
         }

         return retVal;
     }

     /**
      * Adds the global template names limited to the given tag groups, then all user template
      * names with no tag filter, then undefines the smartid and filetype keys. Any failure is only
      * printed, leaving the bag with whatever was added before it.
      */
     private static void fillTempl(T_TName bag, String tagNames)
     {
        try
        {
           CFS_TProxy config = Finder.getConfigServer();
		
		     // The lowercased server tree name is passed as the host name to both template
		     // lookups.
		     String hostName = config.GetServerTreeName().toLowerCase();

           T_TSmartNameMonitor tn = getSmartNameMonitor();

           T_TNameUtilities.addAll(bag, tn, config, hostName, "TemplateNames", "global", null, tagNames);
           T_TNameUtilities.addAll(bag, tn, config, hostName, "TemplateNames", "user", null, null);

           bag.UnDefine(sTKeySmartID);
           bag.UnDefine(sTKeyFileType);
        }
        catch(Throwable aThrowable)
        {
           aThrowable.printStackTrace();
        }
     }

    /**
     * Result holder for splitPath; both fields stay null when no split point is found.
     */
    private class PathPair {
	    public String iFolderPath = null;
	    public String iFileName = null;
    }

     /**
      * Bound to F5 on the file field; rebuilds the cached file bag and gives it to the file model,
      * leaving the folder bag unchanged.
      */
     private class RefreshFileSNAction extends AbstractAction
     {
        public void actionPerformed(ActionEvent ev)
        {
            iFileSNModel.SetTName(GetFileTName(true));
        }
     }

    /**
     * Looked up again on every fillTempl call; a lookup failure surfaces as the exception that
     * fillTempl catches.
     */
    private static T_TSmartNameMonitor getSmartNameMonitor()
        throws Exception {
       T_TSmartNameMonitor tn = BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
       return tn;
    }
}
