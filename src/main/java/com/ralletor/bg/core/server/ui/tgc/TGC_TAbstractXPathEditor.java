/*
 * Lets the user edit an XPath for a text component in a generator dialog that shows an example
 * document, and writes the confirmed result back into an option. edit first picks the example
 * document. With one input file it loads that file. With several it asks through the nested file
 * chooser and remembers the choice. With none, or when loading fails, it reuses the XML the dialog
 * held after the previous edit. The mode decides how a file is loaded: XML is read as text, and
 * XMP asks the host for the file's embedded XMP blocks. Scheme prefixes are stripped before the
 * dialog opens and put back on a confirmed result.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.xml.BG_TXPathGeneratorDialog;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

/**
 * Text component editor that opens the XPath generator dialog
 * and stores the resulting XPath in an option.
 */
public abstract class TGC_TAbstractXPathEditor implements BG_ITextComponentEditor {
   /**
    * Editor can be used with XML analysis and
    * other related techniques.
    */
   public static final int MODE_XML = 0;
   /**
    * Editor can be used with XMP analysis and
    * other related techniques.
    */
   public static final int MODE_XMP = 1;
   
   private TGF_IOptions mOptions;
   private String mOptionName;
   private SN_TModel mSmartNameModel;
   private BG_TXPathGeneratorDialog.RootNodesProvider mRootNodesProvider;
   /**
    * Passed to every new dialog as the starting state of its select-siblings option.
    */
   private boolean mSelectSiblings = false;
   /**
    * Candidate example files for the next edit; null counts as no files.
    */
   private BG_TFileInfo[] mInputs;
   /**
    * File last picked in the chooser; it is preselected the next time the chooser opens.
    */
   private BG_TFileInfo mExampleInput;
   /**
    * MODE_XML or MODE_XMP. Any other value loads no example and leaves the chooser's column header
    * null.
    */
   private int mMode;
   /**
    * XML the dialog held when the last edit ended, used when no example can be loaded.
    */
   private String mExampleXML;
   /**
    * Prefixes recognised at the start of the edited text; the first one is the default when the
    * text has none.
    */
   private String[] mSchemes;

   protected TGC_TAbstractXPathEditor(TGF_IOptions options, String optionName) {
      this(options, optionName, null);
   }
   
   protected TGC_TAbstractXPathEditor(TGF_IOptions options, String optionName, SN_TModel smartNameModel) {
      this(options, optionName, smartNameModel, MODE_XML);
   }
   
   protected TGC_TAbstractXPathEditor(TGF_IOptions options, String optionName, SN_TModel smartNameModel, int mode) {
      mOptions = options;
      mOptionName = optionName;
      mSmartNameModel = smartNameModel;
      mMode = mode;
   }
   
   /**
    * Sets the template model.
    * @param model the model for template usage (SMART names, PPmanager).
    * @see TGF_IOptions
    */
   public void setTemplateModel(SN_TModel model) {
      mSmartNameModel = model;
   }
   
   public void setMode(int mode) {
      mMode = mode;
   }
   
   public int getMode() {
      return mMode;
   }
   
   public void setRootNodesProvider(BG_TXPathGeneratorDialog.RootNodesProvider provider) {
      mRootNodesProvider = provider;
   }
   
   public void setSelectSiblingsSelected(boolean selectSiblings) {
      mSelectSiblings = selectSiblings;
   }
   
   /**
    * Sets the XML input files. This method should be called just before every edit.
    * @param inputs the files offered as example documents
    */
   public void setInputs(BG_TFileInfo[] inputs) {
      mInputs = inputs;
   }
   
   public void setSupportedSchemes(String[] schemes) {
      mSchemes = schemes;
   }
   
   public void edit(JTextComponent textcomponent, String s) {
      Window window = SwingUtilities.getWindowAncestor(textcomponent);
      BG_TFileInfo[] files = mInputs;
      // Turning null into an empty array skips both loading branches, so the example comes from
      // mExampleXML.
      if (files == null) {
         files = new BG_TFileInfo[0];
      }
      String example = null;
      // A single file is loaded without asking the user.
      if (files.length == 1) {
         example = getExampleDocument(window, files[0], mMode);
      }
      else if (files.length > 1) {
         FileChooserDialog chooser = new FileChooserDialog(window, files, mExampleInput, mMode);
         chooser.setModal(true);
         chooser.setVisible(true);
         // Cancelling the chooser ends the whole edit: no generator dialog opens and mExampleXML
         // keeps its value.
         if (chooser.getOption() != BG_TOptionPane.Option.YES) {
            return;
         }
         BG_TFileInfo chosenFile = chooser.getChosenFile();
         // A confirmed chooser with no selected row leaves example null, so the previous XML is
         // used.
         if (chosenFile != null) {
            mExampleInput = chosenFile;
            example = getExampleDocument(window, chosenFile, mMode);
         }
      }
      // Also covers a failed load, because getExampleDocument returns null instead of throwing.
      if (example == null) {
         example = mExampleXML;
      }
      String value = s;
      String scheme = getScheme(s);
      if (scheme != null) {
         value = value.substring(scheme.length());
      }
      // With no prefix in the text, the first configured scheme is put on a confirmed result
      // anyway.
      if (scheme == null && mSchemes != null && mSchemes.length > 0) {
         scheme = mSchemes[0];
      }
      BG_TXPathGeneratorDialog dialog = new BG_TXPathGeneratorDialog(window, mSmartNameModel);
      dialog.setRootNodesProvider(mRootNodesProvider);
      dialog.setSelectSiblingsSelected(mSelectSiblings);
      dialog.setXML(example);
      dialog.setXPath(value);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      // Only a YES answer stores the XPath and calls update.
      if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
         String xpath = dialog.getXPath();
         if (scheme != null) {
            xpath = scheme + xpath;
         }
         mOptions.setOption(mOptionName, xpath);
         update();
      }
      // Runs whatever the answer, so the XML the dialog ended with carries over to the next edit
      // even after a cancel.
      mExampleXML = dialog.getXML();
   }
   
   /**
    * Override this method, so that your component changes according to the
    * changes caused by the XPATH Builder.
    */
   protected abstract void update();
   
   private String getScheme(String s) {
      if (mSchemes == null) {
         return null;
      }
      for (String scheme : mSchemes) {
         if (s.length() >= scheme.length() && s.substring(0, scheme.length()).equalsIgnoreCase(scheme)) {
            return scheme;
         }
      }
      return null;
   }
   
   /**
    * Returns null on every failure, after logging or showing a message, so edit can fall back to
    * the previous XML.
    */
   private static String getExampleDocument(Window w, BG_TFileInfo file, int mode) {
      if (mode == MODE_XMP) {
         NTF_TProxy proxy;
         try {
            // If the proxy cannot be created, the method returns here, so the finally block below
            // only ever sees an assigned proxy.
            proxy = new NTF_TProxy(Finder.getHost());
         }
         catch (Exception e) {
            e.printStackTrace();
            return null;
         }
         try {
            String[] blocks = proxy.GetXMPBlocks(file.GetURL());
            // When a file holds several XMP blocks, the last one is used; a file with none gives
            // null.
            if (blocks.length > 0) {
               // Show the last block
               return blocks[blocks.length - 1];
            }
            return null;
         }
         catch (Exception e) {
            e.printStackTrace();
            return null;
         }
         finally {
            // Cancels the connection after both success and failure.
            proxy.CancelConnection();
         }
      }
      else if (mode == MODE_XML) {
         try {
            // We don't want to display files bigger than 300kb on the user interface 
            if (file.GetSize() > 307200.0) {
               // The limit 307200 is 300 × 1024, the same 300 that is put into the message. An
               // oversized file shows an error and gives no example.
               Msg.err(w, Loc.translate("xml.message.loadfile", file.GetURL().FileName()),
                     Loc.translate("xml.info.filetoobig", 300));
               return null;
            }
            String text = NTF_TTextFileReader.readTextFile(Finder.getHost(), file.GetURL());
            return text;
         }
         catch (Exception e) {
            e.printStackTrace();
            // A read failure shows a different message from the size error, and the method returns
            // null.
            Msg.err(w, Loc.translate("xml.message.loadfile", file.GetURL().FileName()),
                  Loc.translate("xml.info.copycontents"));
            return null;
         }
      }
      // Unknown modes give no example and show no message.
      return null;
   }
   
   /**
    * Modal one-column list of the input files with single selection, confirmed by the Select
    * button or a double-click.
    */
   private static class FileChooserDialog extends BG_TOptionDialog {
      private BG_TFileInfo[] iFiles;
      private BG_TListTable<BG_TFileInfo> iListOfFiles; 
      private int iMode;
      
      public FileChooserDialog(Window parent, BG_TFileInfo[] files, BG_TFileInfo selectedFile, int mode) {
         super(parent);
         iFiles = files;
         iMode = mode;
         setTitle(Loc.translate("applications.caption.SELECT"));
         build(selectedFile);
      }

      public BG_TFileInfo getChosenFile() {
         // The selected row is used directly as an index into iFiles, which relies on rows keeping
         // array order; column sorting is turned off in build.
         if (iListOfFiles.getSelectedRow() != -1) {
            return iFiles[iListOfFiles.getSelectedRow()];
         }
         return null;
      }
      
      private void build(BG_TFileInfo selectedFile) {
         FilesModel model = new FilesModel(iFiles);
         String columnHeader = null;
         // The header depends on the mode and stays null for any other value.
         if (iMode == MODE_XML) {
            columnHeader = Loc.translate("tgc.col.XML_INPUT");
         }
         else if (iMode == MODE_XMP) {
            columnHeader = Loc.translate("tgc.col.XMP_INPUT");
         }
         iListOfFiles = new BG_TListTable(model);
         iListOfFiles.setColumnCount(1);
         iListOfFiles.setVisibleRowCount(10);
         iListOfFiles.setColumnName(0, columnHeader);
         iListOfFiles.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new FileFormatter()));
         iListOfFiles.getColumnModel().getColumn(0).setPreferredWidth(100);
         iListOfFiles.setSortable(0, false);

         iListOfFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // Selects the first row by default, so confirming without clicking picks the first file.
         iListOfFiles.getSelectionModel().setSelectionInterval(0, 0);
         setContent(new BG_TScrollPane(iListOfFiles));
         getYesButton().setVisible(true);
         getYesButton().setText(Loc.translate("applications.caption.SELECT"));
         getCancelButton().setVisible(true);
         pack();
         setLocationRelativeTo(null);
         // Setting the minimum after pack makes the laid-out size the smallest the dialog can be
         // resized to.
         setMinimumSize(getPreferredSize());

         // select the requested file
         int index = model.indexOf(selectedFile);
         // A null or unlisted file gives -1, which keeps the first-row default.
         if (index >= 0) {
            // Converts the model index to a view index before selecting; this selection replaces
            // the default.
            int viewIndex = iListOfFiles.convertToView(index);
            if (viewIndex >= 0) {
               iListOfFiles.setRowSelectionInterval(viewIndex, viewIndex);
               iListOfFiles.ensureRowIsVisible(viewIndex);
            }
         }
         // register listener
         iListOfFiles.addMouseListener(new MouseHandler());
      }
      
      private class MouseHandler extends MouseAdapter {
         @Override
         public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            // A left double-click acts like Select, but only while the Select button is enabled.
            if (getYesButton().isEnabled() && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
               yes();
            }
         }
      }

      /**
       * Each row's single cell is the file object itself; FileFormatter turns it into text.
       */
      private class FilesModel extends AbstractTableModel {
         private BG_TFileInfo[] iFiles;
         
         public FilesModel(BG_TFileInfo[] files) {
            iFiles = files;
         }
         
         public int getColumnCount() {
            return 1;
         }

         public int getRowCount() {
            return iFiles.length;
         }

         public Object getValueAt(int row, int column) {
            return iFiles[row];
         }
         
         public int indexOf(BG_TFileInfo file) {
            // Matches with equals and gives -1 when the file is not in the array.
            return Arrays.asList(iFiles).indexOf(file);
         }
      }

      private class FileFormatter implements BG_IFormatter<BG_TFileInfo> {
         public String getString(BG_TFileInfo file) {
            // Cell text is the file's URL in its toString2 form.
            return file.GetURL().toString2();
         }
      }
   }
   
}
