/*
 * Swing options panel with three tabs: separation naming and file selection, a TIFF preview and an
 * EPS preview. It reads its state from a DCSWrap_TOptionsModel and writes user changes back as
 * options. update() pushes the model's options into the widgets. The radio, separator and copydot
 * listeners write single options, and most of them then call fillFileList. fillFileList works out
 * which input files belong together, stores their URLs under DCS.InputFiles and shows their names
 * in a list. The Remove button edits that stored vector in step with the list rows, so row i and
 * element i must stay aligned.
 */
package com.ralletor.bg.core.io.dcswrap.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Options panel whose model is the DCSWrap_TOptionsModel passed to the superclass; every
 * getModel() cast in this class relies on that.
 */
public class DCSWrap_TOptionsPanel extends TGF_TAbstractOptionsPanel {
   
   public DCSWrap_TOptionsPanel() {
      // The model is set before initialize() runs, so the preview tabs built there can already
      // fetch it through getModel().
      super(new DCSWrap_TOptionsModel());
      initialize();
   } // DCSWrap_TOptionsPanel
   
   /**
    * Initialize panel.
    */
   private void initialize() {
      setLayout(new BorderLayout(5, 5));
      JTabbedPane tabbedPane = new JTabbedPane();
      // Tabs are added in the order Separations, TIFF preview, EPS preview. Building the
      // Separations tab also looks up the file server proxy.
      tabbedPane.addTab(Loc.translate("DCSWrap.Separations"),
         makeTabPanel(makeSeparationsTab()));
      tabbedPane.addTab(Loc.translate("DCSWrap.Preview.Tiff"),
         makeTabPanel(makePreviewTiffTab()));
      tabbedPane.addTab(Loc.translate("DCSWrap.Preview.Eps"),
         makeTabPanel(makePreviewEpsTab()));
               
      tabbedPane.setSelectedIndex(0);
      
      add(tabbedPane, BorderLayout.CENTER);
   } // initialize
   
   /**
    * Return the Separations tab GUI as a JPanel.
    */
   private JPanel makeSeparationsPanel() {
      // One grid-bag column holding naming options (row 0), a separator line (row 1), copydot
      // options (row 2) and a filler (row 3).
      JPanel modelOptionsPanel = new JPanel(new GridBagLayout());
      modelOptionsPanel.setBorder(new TitledBorder(Loc.translate("DCSWrap.Separations.Separations")));
            
      GridBagConstraints gbc;
      JPanel sepNamesPanel = makeSepNamesPanel();
      gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      modelOptionsPanel.add(sepNamesPanel, gbc);

      JSeparator separator = new JSeparator();
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      modelOptionsPanel.add(separator, gbc);

         JPanel copydotPanel = makeCopydotPanel();
      gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      modelOptionsPanel.add(copydotPanel, gbc);

      // Empty filler panel takes the remaining height so the contents stay at the top.
      JPanel emptyPanel = new JPanel();
      gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 3; gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      modelOptionsPanel.add(emptyPanel, gbc);

      return modelOptionsPanel;
   } // makeSeparationsPanel
   
   /**
    * Return the Separations tab GUI for names as a JPanel.
    */
   private JPanel makeSepNamesPanel() {
      // Two-column grid: the hint spans both columns, the radio buttons are indented 18px, and the
      // separator label is indented 40px with its text field in column 1.
      JPanel sepNameSubPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc;

      // Add two radio buttons to the sub-panel (extension or suffix).
      JLabel label = new JLabel();
      label.setText(Loc.translate("DCSWrap.Separations.Separations.Hint"));
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2; gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      sepNameSubPanel.add(label, gbc);
      // A single listener serves both radio buttons, because either change is handled by reading
      // iRadioBtnSuffix.
      SepNamesListener sepNamesListener = new SepNamesListener();
      iRadioBtnExtension = new JRadioButton();
      iRadioBtnExtension.setText(Loc.translate("DCSWrap.Separations.Separations.Extension"));
      iRadioBtnExtension.addActionListener(sepNamesListener);
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 18, 4, 4);
      gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
      sepNameSubPanel.add(iRadioBtnExtension, gbc);
      iRadioBtnSuffix = new JRadioButton();
      iRadioBtnSuffix.setText(Loc.translate("DCSWrap.Separations.Separations.Suffix"));
      iRadioBtnSuffix.addActionListener(sepNamesListener);

      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 18, 4, 4);
      gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
      sepNameSubPanel.add(iRadioBtnSuffix, gbc);

      // Kept as a field so enableSepField can grey out the label together with the text field.
      iLabelSeparator = new JLabel();
      iLabelSeparator.setText(Loc.translate("DCSWrap.Separations.Separations.Separator"));
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 40, 4, 4);
      gbc.gridx = 0; gbc.gridy = 3;
      gbc.anchor = GridBagConstraints.WEST;
      sepNameSubPanel.add(iLabelSeparator, gbc);

      // Add the separator-text field to the panel.
      iTextSeparator = new JTextField(6);
      iTextSeparator.addCaretListener(new EditFieldListener());
      // The caret listener writes the separator to the model whenever the caret moves, and the key
      // listener stops a second character from being typed.
      iTextSeparator.addKeyListener(new SepKeyListener());
      
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 1; gbc.gridy = 3;
      gbc.anchor = GridBagConstraints.WEST;
      sepNameSubPanel.add(iTextSeparator, gbc);

      // Make both radio buttons belong to the same group.
      ButtonGroup groupSepNames = new ButtonGroup();
      // The group makes the two choices mutually exclusive; neither is selected until update()
      // applies the InkDefinition option.
      groupSepNames.add(iRadioBtnExtension);
      groupSepNames.add(iRadioBtnSuffix);
      
      return sepNameSubPanel;
   } // makeSepNamesPanel

   /**
    * Return the Separations tab GUI for copydot as a JPanel.
    */
   private JPanel makeCopydotPanel() {
      JPanel copydotSubPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc;

      // Label for combobox.
      JLabel label = new JLabel();
      label.setText(Loc.translate("DCSWrap.Separations.Separations.Copydot"));
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      copydotSubPanel.add(label, gbc);

      // Combobox.
      iComboBoxCopydot = new JComboBox<String>();
      // Item order Yes, No, Detect gives indexes 0, 1 and 2, which are stored as DCS.Copydot and
      // also index COPYDOT_TOOLTIPS.
      iComboBoxCopydot.addItem(Loc.translate("DCSWrap.Separations.Separations.Copydot.Yes"));
      iComboBoxCopydot.addItem(Loc.translate("DCSWrap.Separations.Separations.Copydot.No"));
      iComboBoxCopydot.addItem(Loc.translate("DCSWrap.Separations.Separations.Copydot.Detect"));
      // The listener is added after the items so that filling the combo does not write an option;
      // a selection made later by code, as in updateSeparations, does reach it.
      iComboBoxCopydot.addActionListener(new CopydotButtonListener());
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 1; gbc.gridy = 0; gbc.weightx=1f;
      gbc.anchor = GridBagConstraints.WEST;
      copydotSubPanel.add(iComboBoxCopydot, gbc);
                  
      return copydotSubPanel;
   } // makeCopydotPanel

   /**
    * Return the Files tab GUI as a JPanel.
    */
   private JPanel makeFilesPanel() {
      JPanel filesPanel = new JPanel(new GridBagLayout());
      filesPanel.setBorder(new TitledBorder(Loc.translate("DCSWrap.Separations.Files")));
            
      iFileList = new JList<String>();
      // Remove is enabled only while a row is selected; a selected index of -1 means no selection.
      iFileList.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent event) {
            iBtnDelete.setEnabled(iFileList.getSelectedIndex() >= 0);      
         }
      });

      JScrollPane scroller = new JScrollPane(iFileList);

      GridBagConstraints gbc;
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.BOTH;
      // The list's scroll pane takes all spare width and height, leaving the Remove button its
      // natural size below.
      filesPanel.add(scroller, gbc);
      
      iBtnDelete = new JButton(Loc.translate("DCSWrap.Separations.Files.Remove"));
      // Starts disabled because the list starts with no selection.
      iBtnDelete.setEnabled(false);
      iBtnDelete.addActionListener(new ButtonActionListener());
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 0; gbc.gridy = 1;
      filesPanel.add(iBtnDelete, gbc);

      return filesPanel;
   } // makeFilesPanel

   /**
    * Return the Separations tab GUI as a JPanel.
    */
   private JPanel makeSeparationsTab() {
      // Starts false; updateSeparations later sets it from DCS.InkDefinition.
      iSeparatorEnabled = false;
      try {
         // fillFileList uses this proxy to list a folder's children. If the lookup throws, the
         // trace is printed and iFsProxy stays null.
         iFsProxy = Finder.getFileServer();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Two equal columns: the file list on the left, the naming and copydot options on the right.
      JPanel separationsTab = new JPanel(new GridLayout(1, 2));
      JPanel filePanel = makeFilesPanel();
      separationsTab.add(filePanel);

      JPanel sepPanel = makeSeparationsPanel();
      separationsTab.add(sepPanel);
      
      return separationsTab;
   } // makeSeparationsTab

   /**
    * Return the PreviewTiff tab GUI as a JPanel.
    */
   private JPanel makePreviewTiffTab() {
      // Both preview panels share the same model and differ only in PreviewType; they are kept in
      // fields so update() can refresh them.
      iPreviewTiffPanel = new DCSWrap_TPreviewPanel((DCSWrap_TOptionsModel)getModel(), DCSWrap_TPreviewPanel.PreviewType.TIFF);
      return iPreviewTiffPanel;
   } // makePreviewTiffTab

   /**
    * Return the PreviewEps tab GUI as a JPanel.
    */
   private JPanel makePreviewEpsTab() {
      iPreviewEpsPanel = new DCSWrap_TPreviewPanel((DCSWrap_TOptionsModel)getModel(), DCSWrap_TPreviewPanel.PreviewType.EPS);
      return iPreviewEpsPanel;
   } // makePreviewEpsTab

   /**
    * Convenience method that wraps the specified panel in a bordered tab panel.
    * 
    * @param panel
    *            panel to add
    * @return JPanel
    */
   private JPanel makeTabPanel(JPanel panel) {
      JPanel tabPanel = new JPanel();
      // Adds a 5px margin between the tab edge and its content.
      tabPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      tabPanel.setLayout(new BorderLayout(2, 2));
      tabPanel.add(panel, BorderLayout.CENTER);

      return tabPanel;
   } // makeTabPanel
   
   /**
    * Enable/disable all fields that are related to a separation separator.
    * 
    * @param enable  (true = enable)
    */
   private void enableSepField(boolean enable) {
      // The field and its label change together so the label's look matches whether the separator
      // applies.
      iTextSeparator.setEnabled(enable);
      iLabelSeparator.setEnabled(enable);
   } // enableSepField

   /**
    * Update the Separations tab based on the specified options.
    * @param options The options on which to update.
    */
   private void updateSeparations(Hashtable options) {
      //get the values
      String separator = (String) options.get("DCS.Separator");
      // An InkDefinition of 1 means suffix naming and any other value means extension naming; a
      // missing option counts as 0.
      BG_TUInt32 InkDefinition = (com.ralletor.bg.core.server.bgtypes.BG_TUInt32) options.get("DCS.InkDefinition");
      // A missing Copydot option counts as 0, the first combo item.
      BG_TUInt32 Copydot = (com.ralletor.bg.core.server.bgtypes.BG_TUInt32) options.get("DCS.Copydot");

      int sepDefValue = (null == InkDefinition) ? 0 : InkDefinition.intValue();
      int copydotValue = (null == Copydot) ? 0 : Copydot.intValue();
      
      // For example, InkDefinition 1 selects Suffix and enables the separator field, while 0
      // selects Extension and disables it.
      iSeparatorEnabled = (sepDefValue == 1);
      iTextSeparator.setText(separator);
      // setSelected does not fire action events, so SepNamesListener does not write InkDefinition
      // back here.
      iRadioBtnSuffix.setSelected(iSeparatorEnabled);
      iRadioBtnExtension.setSelected(!iSeparatorEnabled);
      enableSepField(iSeparatorEnabled);

      // Update copydot selection.
      iComboBoxCopydot.setSelectedIndex(copydotValue);
   } // updateSeparations

   /**
    * Update based on the current options
    */
   public void update() {
      // Refreshes every tab from the model's options.
      DCSWrap_TOptionsModel optionsModel = (DCSWrap_TOptionsModel) getModel();
      
      // Prints the whole option table to standard output.
      System.out.println(optionsModel.getOptions());
      
      // Update panel based on model.
      updateSeparations(optionsModel.getOptions());
      iPreviewTiffPanel.update(optionsModel.getOptions());
      iPreviewEpsPanel.update(optionsModel.getOptions());
      // Runs last because fillFileList reads the radio buttons and separator field that
      // updateSeparations has just set.
      fillFileList(optionsModel);
   } //update
   
   /**
    * Display a list of files that match the current separation methods.
    */
   public void fillFileList(DCSWrap_TOptionsModel optionsModel) {
      // The naming mode and separator come from the widgets, not the model, so the widgets must
      // already be in sync.
      String separatorStr = iTextSeparator.getText();
      // 1 means suffix naming and 0 means extension naming, the same encoding as
      // DCS.InkDefinition.
      int selectedIdx = iRadioBtnSuffix.isSelected() ? 1 : 0;

      try {
         // Any exception here or below is caught at the end and printed, and the list keeps
         // whatever rows it last received.
         BG_TFileInfo[] inFiles = optionsModel.getInputs();

         // Remove all elements from the list.
         iFileList.removeAll();
         // With no inputs the method returns without writing DCS.InputFiles.
         if (inFiles.length<=0)
            return;
         
         // Check if the input-files array has changed.
         Vector<BG_TURL> savedFiles = (Vector<BG_TURL>)optionsModel.getOption("DCS.SavedFiles");
         System.out.println("Check of input arrays.");
         // Inputs match when the counts agree and each input URL string equals some saved URL
         // string. Order is ignored, and only membership is checked, so repeats are not counted.
         if(savedFiles!=null && inFiles.length==savedFiles.size()){
            // Check if the inFiles are inside the savedFiles vectors
            boolean inputsequals = true;
            for (int i=0;i < inFiles.length;i++){
               boolean fileispresent = false;
               for (int j=0;j < savedFiles.size();j++){
                  if (inFiles[i].GetURL().toString().compareTo(savedFiles.elementAt(j).toString())==0){
                     fileispresent = true;
                     break;
                  }
               }
               if(!fileispresent){
                  inputsequals = false;
                  break;
               }
            }
            // Check if inputs are the same.
            if(inputsequals){
               System.out.println("The input arrays are the same.");
               String saveOption[] = new String[savedFiles.size()];
               for (int i=0;i < savedFiles.size();i++){
                  BG_TURL url = savedFiles.elementAt(i);
                  saveOption[i] = url.FileName();
               }
               iFileList.setListData(saveOption);
   
               return;
            }
         }
         System.out.println("The input arrays are different.");
         
         // Detect pattern files and folder.
         BG_TURL parentUrl;
         String filePart;
         // A folder input is itself the directory to search, and every child matches "*".
         if (inFiles[0].GetFileType().equalsIgnoreCase("Folder")){
            parentUrl = inFiles[0].GetURL();
            System.out.println("Parent dir: "+parentUrl.toString());
            filePart = "*";
         }else{
            // For a file input, the search runs in its parent directory with a pattern built from
            // its file part.
            parentUrl = inFiles[0].GetURL().Parent();
            System.out.println("Parent dir: "+parentUrl.toString());
            filePart = inFiles[0].GetURL().FilePart();
            if (selectedIdx==1){
               // In suffix mode the file part is cut just after the last separator. For example,
               // with separator "_", the part image_C gives lastIndexOf 5, substring image_ and
               // pattern image_*.
               int lastIndexSep = filePart.lastIndexOf(separatorStr);
               // The length check matters because lastIndexOf("") returns the string length. A
               // separator at index 0, or one that is not found, leaves the whole part, so the
               // pattern is the part plus "*".
               if(separatorStr.length()>0 && lastIndexSep>0){
                  filePart = filePart.substring(0, lastIndexSep+1);
               }
               filePart += "*";
            }else{
               // In extension mode any extension after the file part matches; for example, a part
               // abc becomes abc.*.
               filePart += ".*";
            }
         }
         
         // Search input files:
         Vector<BG_TURL> inputFiles = new Vector<BG_TURL>();
         // With several inputs their URLs are used as given and the pattern is not used; only a
         // single input triggers a directory search.
         if(inFiles.length>1){
            for (int i=0;i < inFiles.length;i++)
               inputFiles.addElement(inFiles[i].GetURL());
         }else{
            // Escape parentheses in the file pattern.
            String filePartAux="";
            // Each parenthesis gets a leading backslash before the pattern goes to the file
            // server; for example, scan(1)_* becomes scan\(1\)_*.
            for (int i=0;i<filePart.length();i++){
               if(filePart.charAt(i)=='(' || filePart.charAt(i)==')')
                  filePartAux = filePartAux.concat("\\");
               filePartAux = filePartAux.concat(String.valueOf(filePart.charAt(i)));
            }
            BG_TList childs = iFsProxy.Children(parentUrl, "*", filePartAux);
            for (int i=0;i < childs.size();i++){
               // Children whose type is Folder or hidden, compared case-insensitively, are left
               // out.
               if (!((BG_TFileInfo) childs.elementAt(i)).GetFileType().equalsIgnoreCase("Folder") && !((BG_TFileInfo) childs.elementAt(i)).GetFileType().equalsIgnoreCase("hidden")){
                  inputFiles.addElement(((BG_TFileInfo) childs.elementAt(i)).GetURL());
               }
            }
         }
         
         // Save inputs.
         System.out.println("Save input files to ticket.");
         // Stores the URLs under DCS.InputFiles. ButtonActionListener later edits this vector,
         // relying on its order matching the list rows.
         optionsModel.setOption("DCS.InputFiles",inputFiles);
         
         //Add inputs to the list.
         String saveOption[] = new String[inputFiles.size()];
         // The names are built in the same order as inputFiles, so list row i stands for vector
         // element i.
         for (int i=0;i < inputFiles.size();i++){
            BG_TURL url = inputFiles.elementAt(i);
            saveOption[i] = url.FileName();
         }
         
         iFileList.setListData(saveOption);
                 
      } // try
      catch (Exception ex) {         
         ex.printStackTrace();         
      } // catch
   } // fillFileList

   /**
    * Handles the user choosing Extension or Suffix naming.
    */
   private class SepNamesListener implements ActionListener {
      /**
       * Handles separation naming radio button actions
       * 
       * @param evt
       *            occurred action event
       */
      public void actionPerformed(ActionEvent evt) {
         DCSWrap_TOptionsModel model = (DCSWrap_TOptionsModel) getModel();
         iSeparatorEnabled = iRadioBtnSuffix.isSelected();
         // Stores 1 for suffix and 0 for extension, the encoding updateSeparations reads back.
         model.setOption("DCS.InkDefinition", new BG_TUInt32(iSeparatorEnabled ? 1L : 0L));
         enableSepField(iSeparatorEnabled);
         // The search pattern depends on the naming mode, so the file list is rebuilt.
         fillFileList(model);
      } // actionPerformed
   } // class SepNamesListener

   /**
    * Listener for editing an existing Separation.
    */
   private class EditFieldListener implements CaretListener {
      /**
       * Runs on every caret move, including clicks and typing, and each run rebuilds the file
       * list, which for a single input queries the file server.
       */
      public void caretUpdate(CaretEvent event) {
         DCSWrap_TOptionsModel model = (DCSWrap_TOptionsModel) getModel();
         String separator = iTextSeparator.getText();
         // Only the first character is stored; for example, text "_x" stores "_". The field's own
         // text is left unchanged.
         if(separator.length()>1){
            separator = String.valueOf(separator.charAt(0));
         }        
         model.setOption("DCS.Separator", separator);
         fillFileList(model);
      } // caretUpdate
   } // class EditFieldListener
   
   /**
    * Key listener for editing an existing separation.
    */
   private class SepKeyListener implements KeyListener{

    /**
     * Once the field holds one character, every further typed character is replaced by '\0' so it
     * is not inserted; only backspace passes. Together with the caret listener this keeps
     * the separator to one character.
     */
    public void keyTyped(KeyEvent e) {
      if(iTextSeparator.getText().length()>=1 && e.getKeyChar()!=KeyEvent.VK_BACK_SPACE)
         e.setKeyChar('\0');
    }
    
    /**
     * Pressed and released keys need no handling; only keyTyped filters input.
     */
    public void keyPressed(KeyEvent e) {
   } // keyPressed

   public void keyReleased(KeyEvent e) {
   } // keyReleased
   } // class SepKeyListener
   
   /**
    * Listener for copydot combobox actions.
    */
   private class CopydotButtonListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         DCSWrap_TOptionsModel model = (DCSWrap_TOptionsModel) getModel();
         //get the values
         int copydotSelected = iComboBoxCopydot.getSelectedIndex();
         // The selected index, 0 to 2, picks the tooltip and is stored as DCS.Copydot; choosing
         // Detect, for example, stores 2.
         iComboBoxCopydot.setToolTipText(COPYDOT_TOOLTIPS[copydotSelected]);
         model.setOption("DCS.Copydot", new BG_TUInt32(copydotSelected));
      } // actionPerformed
   } // class CopydotButtonListener
   
   /**
    * Listener for delete button actions.
    */
   private class ButtonActionListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         // Removes the selected rows from the list and the matching URLs from DCS.InputFiles.
         TGF_IOptions model = getModel();

         Vector inputFiles = (Vector)model.getOption("DCS.InputFiles");
         String[] firstStr_array;
         
         // If there are still files in the memory.
         int fileNum = iFileList.getModel().getSize() - iFileList.getSelectedIndices().length;
         // If nothing would remain, or no vector is stored, the list is emptied and any stored
         // vector is cleared.
         if(fileNum>0 && inputFiles!=null){
            // Set the files elements.
            firstStr_array = new String[iFileList.getModel().getSize() - iFileList.getSelectedIndices().length];
            int j=0;
            // j counts the rows kept so far, which after earlier removals is the current row's
            // position in the vector. For rows a, b, c with b selected, a is kept (j=1),
            // removeElementAt(1) drops b, and c is kept.
            for (int i=0;i<iFileList.getModel().getSize();i++){
               // If element is not selected then add it.
               if(!iFileList.isSelectedIndex(i)){
                  firstStr_array[j] = iFileList.getModel().getElementAt(i).toString();
                  j++;
               }
               // Else remove it from the inputs.
               else
                  inputFiles.removeElementAt(j);
            }
         }
         else{
            firstStr_array = new String[0];
            if (inputFiles != null)
               inputFiles.removeAllElements();
         }
         // Save inputs.
         model.setOption("DCS.InputFiles",inputFiles);
         iFileList.removeAll();
         // Replaces the rows with the names of the kept files, preserving their order and so their
         // alignment with the vector.
         iFileList.setListData(firstStr_array);
      } // actionPerformed
   } // class ButtonActionListener

   private JRadioButton iRadioBtnExtension;
   private JRadioButton iRadioBtnSuffix;
   private JTextField iTextSeparator;
   private JLabel iLabelSeparator;
   /**
    * Shows file names only; row i stands for element i of the DCS.InputFiles vector.
    */
   private JList iFileList;
   private DCSWrap_TPreviewPanel iPreviewTiffPanel;
   private DCSWrap_TPreviewPanel iPreviewEpsPanel;
   /**
    * Null if the lookup in makeSeparationsTab failed.
    */
   private FS_TProxy iFsProxy;
   
   private JButton iBtnDelete;

   private JComboBox iComboBoxCopydot;
   /**
    * True while suffix naming is selected; it mirrors iRadioBtnSuffix and drives whether the
    * separator field is enabled.
    */
   private boolean iSeparatorEnabled;
   /**
    * Tooltips in combo order Yes, No, Detect, indexed by the selected copydot index.
    */
   private static final String[] COPYDOT_TOOLTIPS;
   
   static{
      // The localization database is registered in the static initializer, which runs before any
      // instance is built, so both these translations and the constructor's can find their keys.
      Loc.addDatabase("dcswraptask");
      COPYDOT_TOOLTIPS = new String[]{
            Loc.translate("DCSWrap.Separations.Separations.Copydot.Tooltip.Yes"),
            Loc.translate("DCSWrap.Separations.Separations.Copydot.Tooltip.No"),
            Loc.translate("DCSWrap.Separations.Separations.Copydot.Tooltip.Detect"),
         };     
   }
} // class DCSWrap_TOptionsPanel
