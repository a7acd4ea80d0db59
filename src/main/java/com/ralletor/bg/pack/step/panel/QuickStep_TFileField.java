/*
 * Text field for a file option whose model value is a full URL, while the field shows only the
 * file name, keeps the parent folder in iFileDir and shows the full URL as its tooltip. A "Browse"
 * popup item drives an inner listener that creates a GenChooser on first use, filtered to sta and
 * grs files and, when the controller reports native PDF support, to pdfsta files and PDF scope
 * resources. The chosen file is split into folder and name and written back to the model through
 * AfterTextChanged. The last folder seen by any instance is kept in the static sFileDir and used
 * as the start point for browsing. Values that contain templates are never parsed as URLs and
 * leave the folder unset.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFieldDocument;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

public class QuickStep_TFileField extends TGC_TSmartNameTextField {
   
	/**
	 * Shared by all instances and filled once by the static block; IsValidFolder passes it to the
	 * file server and reads the "Info" entry of the result.
	 */
	private static Hashtable<String, Object> sQueryOptions = new Hashtable<String, Object>(1);
   static {sQueryOptions.put("Info", "");}
   
   /**
    * Last folder seen by any field; a new field starts browsing here while it has no folder of its
    * own. It is written only with non-null folders.
    */
   private static BG_TURL sFileDir = null;

   /**
    * One owner serves every copy; its lostOwnership does nothing.
    */
   private static ClipboardOwner sDefaultClipboardOwner = new ClipboardObserver();
   
   private OutputBrowseListener iOutputBrowseListener;
   /**
    * Folder of the current file; null when the value is empty, holds a template, or failed to
    * parse. copy() and the relative-name branch of AfterTextChanged depend on it.
    */
   private BG_TURL iFileDir;
   private TGF_IOptions iModel;
   private QuickStep_TFormulaController iCntrl;
   private String iOption;
   private int iColumns;
   
   public QuickStep_TFileField(QuickStep_TFormulaController cntrl, TGF_IOptions mdl, String option, int columns) 
   // == start
   {
      super(cntrl, 2, mdl, option);
      iModel = mdl;
      iCntrl = cntrl;
      iOption = option;
      iColumns = columns;
      iOutputBrowseListener = null;
      // At this point iFileDir is still null, so CreatePopup seeds the browse start point from the
      // shared sFileDir with an empty name.
      CreatePopup();
      
   } // end_constructor
   
   /**
    * Reloads from the model. The tooltip and folder are cleared first, so a value that is empty,
    * holds a template or fails to parse leaves both unset. For example, a model value ending in
    * "/jobs/a.sta" shows "a.sta", keeps the ".../jobs" folder and moves the browse start point
    * there.
    */
   public void update()
   // ==
   {
      super.update();
      String filename = getModelString();
      setToolTipText(null);
      iFileDir = null;
      if (filename != null && !filename.equals("") && !ContainsTemplate())
      {
         try
         {
            BG_TURL url = new BG_TURL(filename);
            setText(url.FileName());
            iFileDir = url.Parent();
            setToolTipText(url.toString2());
            if (iOutputBrowseListener != null)
               iOutputBrowseListener.ReconsiderBrowseStartPoint(iFileDir, getModelString());
            else if (iFileDir != null)
               sFileDir = iFileDir; 
         } 
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }   
   } // end_method
   
   /**
    * Pushes the current text into the model, using the same path as a browse selection.
    */
   public void Save()
   // ==
   {
      AfterTextChanged();
   } // end_method
   
   /**
    * A null argument throws inside the try and is swallowed, so nothing changes; a null parent is
    * ignored by ReconsiderBrowseStartPoint.
    */
   public void HintBrowseStartPoint(BG_TURL filename)
   // == start
   {
      // The listener also maintains a static file dir that gets updated here
      try
      {
         if (iOutputBrowseListener != null)
            iOutputBrowseListener.ReconsiderBrowseStartPoint(filename.Parent(), filename.FileName());
      }
      catch (Throwable t)
      {}
   } // end_method
   
   /**
    * Template values are excluded from URL parsing in update() and AfterTextChanged and keep no
    * folder.
    */
   public boolean ContainsTemplate()
   // == 
   {
      return SmartName.ContainsTemplates(getModelString());
   } // end_method

   /**
    * Copies the full URL of the selected file name to the clipboard.
    */
   @Override
   public void copy()
   // == start
   {
      try {
         // Any failure in this method, such as a null iFileDir or a document that is not an
         // SN_TTextFieldDocument, is caught and printed and nothing is copied.
         Clipboard clipboard = getToolkit().getSystemClipboard();

         // Dot and mark can lie in either order, depending on the direction of the selection; for
         // example dot 7 and mark 2 give start 2 and end 7, a length of 5.
         int start = Math.min(getCaret().getDot(), getCaret().getMark());
         int end = Math.max(getCaret().getDot(), getCaret().getMark());

         // no selection
         if (start == end)
            return;

         // The text is read from the document's model text, not from the display, and is then
         // resolved against the current folder to give the full URL that is put on the clipboard.
         String sFile = ((SN_TTextFieldDocument) getDocument()).getModelText(start, end - start);
         String sFileFull = iFileDir.Child(sFile).toString();
         
         StringSelection strCopy = new StringSelection(sFileFull);
         clipboard.setContents(strCopy, sDefaultClipboardOwner);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   } // end_method


   /**
    * Builds a copy with the same controller, model, option name, columns, URL policy and illegal
    * characters. Any subclass that reaches this method gets a RuntimeException, because the copy
    * would have the wrong class.
    */
   @Override
   @Deprecated
   protected QuickStep_TFileField createEditorComponent() {
      
      // default behavior must not be used
      // subclasses must override createEditorComponent()
      if (!getClass().equals(QuickStep_TFileField.class))
         throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + 
               ". Please override createEditorComponent() for " + getClass().getSimpleName());
      
      QuickStep_TFileField textField = new QuickStep_TFileField(iCntrl, iModel, getOptionName(), iColumns);
      textField.setAllowURLPolicy(getAllowURLPolicy());
      textField.DefineIllegalCharacters(getIllegalCharacters());
      
      return textField;      
   }

   /**
    * Same as the no-argument version, but the copy is bound to the given model and option, and
    * subclasses that reach it are rejected in the same way.
    */
   @Override
   protected QuickStep_TFileField createEditorComponent(TGF_IOptions mdl, String option) {
      
      // default behavior must not be used
      // subclasses must override createEditorComponent()
      if (!getClass().equals(QuickStep_TFileField.class))
         throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + 
               ". Please override createEditorComponent() for " + getClass().getSimpleName());
      
      final QuickStep_TFileField textField = new QuickStep_TFileField(iCntrl, mdl, option, iColumns);
      textField.setAllowURLPolicy(getAllowURLPolicy());
      textField.DefineIllegalCharacters(getIllegalCharacters());
      
      return textField;      
   }
   
   /**
    * Filters are stored in the listener before any chooser exists and are registered when it is
    * created: sta and grs always, and pdfsta and PDF scope only when the controller reports native
    * PDF support.
    */
   private void CreatePopup()
   // == start
   {
      JMenuItem item = new JMenuItem(Loc.translate("applications.caption.Browse"));
      iOutputBrowseListener = new OutputBrowseListener();
      iOutputBrowseListener.AddFilter(new ResourceFilter_Ext("sta",Loc.translate("applications.filetypes.STA")));
      iOutputBrowseListener.AddFilter(new ResourceFilter_Ext("grs", Loc.translate("applications.filetypes.GRS")));
      
      if(iCntrl.isPDFNativeSupported())
      {
         iOutputBrowseListener.AddFilter(new ResourceFilter_Ext("pdfsta", Loc.translate("applications.filetypes.PDFSTA")));
         iOutputBrowseListener.AddFilter(new QuickStep_PDFScopeResourceFilter());
      }
      // Called from the constructor, iFileDir is null here, so the shared folder is used; if that
      // is still null too, ReconsiderBrowseStartPoint ignores it and no start point is set.
      if (iFileDir != null)
         iOutputBrowseListener.ReconsiderBrowseStartPoint(iFileDir, getModelString());
      else 
         iOutputBrowseListener.ReconsiderBrowseStartPoint(sFileDir, "");
      item.addActionListener(iOutputBrowseListener);
      AddPopupMenuItem(item, false);
   } // end_method
   
   /**
    * A null name does nothing, so when a folder is chosen in the browser (which passes null) the
    * field stays unchanged. Otherwise it sets the text, folder and browse start point, then writes
    * the model through AfterTextChanged.
    */
   private void updateDirFile(BG_TURL dir, String filename)
   // == start
   {
      if (filename != null)
      {
         setText(filename);
         iFileDir = dir;
         if (iOutputBrowseListener != null)
            iOutputBrowseListener.ReconsiderBrowseStartPoint(iFileDir, filename);
         else if (iFileDir != null)
            sFileDir = iFileDir;
         
         AfterTextChanged();
      } 
   } // end_method
   
   /**
    * Writes the model string to the option, then handles real names in one of two ways. A full URL
    * is kept in the model, but the field shows only its name and remembers its parent. A name that
    * does not parse is resolved against iFileDir and stored as a full URL; with folder ".../jobs"
    * and text "b.sta" the option becomes ".../jobs/b.sta". If iFileDir is null, that resolution
    * throws and is printed, and the option keeps the bare name.
    */
   private void AfterTextChanged()
   // == start
   {
      String filename = getModelString();
      if (filename != null)
         iModel.setOption(iOption, filename);
      if (filename != null && !filename.equals("") && !ContainsTemplate())
      {
         try
         {
            // e.g. starter pad workflow: extraction/file
            // set variable to the file name not the complete url
            BG_TURL fullurl = new BG_TURL(filename);
            setText(fullurl.FileName());
            iFileDir = fullurl.Parent();              
         }
         catch(Throwable t)
         {
            // e.g. starter pad workflow: extraction/folder name template
            // set the complete url in the variable
            try
            {
               BG_TURL _url = iFileDir.Child(filename);               
               setToolTipText(_url.toString2());
               filename = _url.toString();
               iModel.setOption(iOption, filename);
               // update browse start point
               if (iOutputBrowseListener != null)
                  iOutputBrowseListener.ReconsiderBrowseStartPoint(iFileDir, getModelString());
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
            return; 
         }
      }
      else
      {
         // empty name or template: no file directory
         iFileDir = null;
         setToolTipText(null);
      }
   } // end_method

   private void validateText()
   // == start
   {
   } // end_method
      
   /**
    * Returns true only when the file server reports type 0 for the URL; any failure, such as an
    * unreachable server, a missing "Info" entry or a failed cast, gives false.
    */
   private static boolean IsValidFolder(BG_TURL url)
   // == start
   {
      try
      {
         int type = ((BG_TFileInfo) (Finder.getFileServer().Query(url,sQueryOptions).get("Info"))).GetType();
         return (type == 0);
      }
      catch (Exception ex)
      {
         return false;
      }
   }// end_method
   
   /**
    * Holds the browse start point, the selection mode, the collected filters and a flag that
    * blocks opening a second dialog while one is showing.
    */
   private class OutputBrowseListener implements ActionListener
   {
      private BG_TURL iOutputDir = null;
      private String iOutputName = null;
      /**
       * SetBrowseMode maps 2 to the files-and-folders caption.
       */
      private int iMode = 2;
      private GenChooser iChooser = null;
      private IResourceMgr iResourceMgr = null;
      private boolean iVisible = false;
      private Vector<ResourceFilter> iFilters = new Vector<ResourceFilter>();
      
      /** 
       * Creates the chooser on first use and registers the collected filters.
       */
      synchronized GenChooser GetGenChooser()
      // == start
      {
         // Creates the resource manager for the Finder host and the chooser, applies the stored
         // mode and registers every filter collected so far. On failure the exception is printed
         // and null is returned, so callers must check the result.
         try
         {
            if (iChooser == null)
            {
               String host = Finder.getHost();
               if (iResourceMgr == null)
               {
                  iResourceMgr = new FileResourceMgr(host);
               }
               if (iResourceMgr == null)
                 Msg.error(QuickStep_TFileField.this,Loc.translate("applications.genchooser.error.COULDNOTCREATEFILERESOURCEFORHOST",host), new Object[0]);
               else
               {
                  iChooser = new GenChooser(iResourceMgr);
                  SetBrowseMode(iMode);
                  for (int i = 0; i < iFilters.size(); i++)
                     iChooser.addChoosableFileFilter(iFilters.elementAt(i));
               }
            }    
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
         return iChooser;
      } // end_method

      /**
       * The filter is always stored, and it is also forwarded at once if the chooser exists, so
       * filters keep the same order whether they are added before or after the chooser is created.
       */
      synchronized void AddFilter(ResourceFilter filter)
      // == start
      {
         iFilters.add(filter);
         if (iChooser != null) 
            iChooser.addChoosableFileFilter(filter);
      } // end_method
      
      /**
       * With no chooser yet, only the mode is stored; GetGenChooser applies it, along with its
       * caption, when the chooser is created.
       */
      synchronized void SetBrowseMode(int mode)
      // == start
      {
         iMode = mode;
         if (iChooser != null)
         {
            iChooser.setFileSelectionMode(iMode);
            String _caption = null;
            switch(iMode)
            {
               case 0:
                 _caption = "applications.seloutput.files_only";
                 break;
               case 1:
                 _caption = "applications.seloutput.dirs_only";
                 break;
               case 2:
                 _caption = "applications.seloutput.files_and_dirs";
                 break;
            }
            iChooser.setDialogTitle(Loc.translate(_caption));
         }
      
      } // end_method
      
      void SetBrowseStartPoint(BG_TURL dir, String file)
      // == start
      {
         iOutputDir = dir;
         iOutputName = file;
      } // end_method
      
      /**
       * A null folder is ignored and the previous start point stays. Otherwise the start point is
       * set and sFileDir is updated, so other fields also start browsing here.
       */
      void ReconsiderBrowseStartPoint(BG_TURL fileDir, String filename)
      // == start
      {
        if (fileDir != null)
        {
          SetBrowseStartPoint(fileDir, filename);
          sFileDir = fileDir;
        }
      } // end_method
      
      public void actionPerformed(ActionEvent event)
      // == start
      {
         BGUtilities.setGlobalBusyOn(QuickStep_TFileField.this);
         // instantiate chooser if required
         if (iChooser == null)
         {
            // double-checked: another thread may have created the chooser meanwhile
            synchronized(this)
            {
               if (iChooser != null)
                  return;
               try
               {
                  iChooser = GetGenChooser();                  
               }
               catch (Exception e)
               {
                 e.printStackTrace();
               }
            }
         }

         // Chooser creation failed: the busy indicator is cleared and no dialog opens.
         if (iChooser == null)
         {
            BGUtilities.setGlobalBusyOff(QuickStep_TFileField.this);
            return;
         }
         // The check and the setting of iVisible happen under the lock, so a second click while
         // the dialog is open returns at once.
         synchronized(this)
         {
            if (iVisible)
            {
               BGUtilities.setGlobalBusyOff(QuickStep_TFileField.this);
               return;
            }
            iVisible = true;
         }

         try
         {
            // The start point is used only if the file server reports the folder as valid. An
            // empty name opens that folder, a plain name preselects the file, and a name with a
            // template selects nothing.
            if (iOutputDir != null)
            {
               if (IsValidFolder(iOutputDir))
               {
                  FileResource selected = null;
                  if (iOutputName == null || iOutputName.isEmpty())
                  {
                     selected = new FileResource(iOutputDir,false);
                     try
                     {
                        iChooser.setCurrentDirectory(selected);
                     }
                     catch(Throwable t)
                     {
                        t.printStackTrace();
                     }
                  } 
                  else
                  {
                     try
                     {
                        if (!SmartName.ContainsTemplates(iOutputName))
                        {
                           selected = new FileResource(new BG_TURL(iOutputDir,iOutputName));
                           iChooser.setSelectedFile(selected);
                        }
                     }
                     catch(Throwable t)
                     {
                        t.printStackTrace();
                     }
                  }
               }
            }
            // On approval the chosen URL is either a folder, which updateDirFile ignores because
            // the name is null, or a file, which is split so that ".../jobs/a.sta" gives the
            // folder ".../jobs" and the name "a.sta".
            if (iChooser.showDialog(null, Loc.translate("applications.caption.OK")) == JFileChooser.APPROVE_OPTION) {
               
               BG_TURL url = ((FileResource) iChooser.getSelectedFile()).getURL();
               if (IsValidFolder(url)) {
                  updateDirFile(url, null);
               } else {
                  try {
                     updateDirFile(url.Parent(), url.FileName());
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
               validateText();
            }    
         }
         catch(Throwable t)
         {
           t.printStackTrace(); 
         }
         finally
         {
           // Resetting in finally means the browse item works again even after an exception.
           iVisible = false;           
         }
         BGUtilities.setGlobalBusyOff(QuickStep_TFileField.this);
      } // end_method
   
   } // end_class QuickStep_TFileField.OutputBrowseListener

   /**
    * Clipboard owner whose lostOwnership has an empty body, so losing the clipboard needs no
    * cleanup.
    */
   private static class ClipboardObserver implements ClipboardOwner {

      @Override
      public void lostOwnership(Clipboard clbrd, Transferable t) {

      }
   }
   
   private class QuickStep_PDFScopeResourceFilter extends ResourceFilter {

      @Override
      public boolean accept(IResource resource) {
         // Null entries and directories are accepted so the user can still move through folders
         // while this filter is active.
         if(resource == null || resource.isDirectory())
            return true;
         
         boolean superResult = resource.getType().equals("PDFSC");
         if(superResult == false)
         {
            try
            {
               FS_TProxy fileserver = Finder.getFileServer();
               BG_TURL url = new BG_TURL(resource.getPath());
               // superResult is false at this point, so the result is just the file server's type
               // check; an exception there is printed and the resource is rejected.
               superResult = (superResult || fileserver.IsOfType(url,"PDFSC"));
            }
            catch(Throwable t)
            {
               t.printStackTrace();
            }
         }
         return superResult;
         }

      @Override
      public String getDescription() {
         return Loc.translate("applications.filetypes.PDFSC");
      }
      
   }

} // end_class QuickStep_TFileField
