package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing panel that edits an ordered list of URLs stored under one key of an options model. The
 * list model is the working copy: update reads the option into it (a single URL, a list, or
 * anything else as empty), and launch writes the model back as a new list. While the panel is
 * displayed, a data listener calls launch on every model change, so adds, removals and reorders
 * from the buttons reach the options model at once. The inner Publishable and Editor classes
 * expose the same option as a public parameter through a separate panel that has its own options
 * model.
 */
public  class PreflightTask_TActionsList extends JPanel {



    /** List representing the actual profile. */
    protected JList             iList;
    /** Model representing the actual profile */
    protected DefaultListModel  iListModel;

    /** Button to add a profile to the list.*/
    protected JButton           iAdd;

    /** Button to remove a profile to the list.*/
    protected JButton           iRemove;

    /** Button to move a profile up one position in the list.*/
    protected JButton           iMoveUp;

    /** Button to move a profile down one position in the list.*/
    protected JButton           iMoveDown;

    /** Data listener used to capture data changed in the profile list. */
    protected ActionsDataListener           iActionsDataListener;

    /** List selection listener used to capture  profile list selection changes. */
    protected ActionsSelectionListener  iActionsSelectionListener;

    /** Button listener used to capture clicks of the remove/move up/move down buttons. */
    protected ActionListener            iActionsButtonListener;

    /** Button listener used to capture clicks of the add (browse) button. */
    protected ActionListener            iBrowseButtonListener;


    /**
     * The options model and key whose value this panel mirrors; update reads it and launch writes
     * it.
     */
    protected TGF_IOptions iOptionsModel;
    protected String iOptionsKey;


    /**
     * Starting folder for the browse dialog, and the folder given to the profile manager that
     * serves as the dialog's file view.
     */
    protected BG_TURL                   iFolder;

    /**
     * Publication helper for this panel; the display-name and public-parameter accessors delegate
     * to it.
     */
    private Publishable iPublishable;


    /**
     * Build it up!
     */
    public PreflightTask_TActionsList(TGF_IOptions optionsModel,String optionName,BG_TURL folder) {



       iFolder = folder;
       iOptionsKey=optionName;
       iOptionsModel=optionsModel;

       iBrowseButtonListener           = new BrowseButtonListener();
       iActionsButtonListener          = new ActionsButtonListener();
       iActionsDataListener            = new ActionsDataListener();
       iActionsSelectionListener       = new ActionsSelectionListener();

       iList = new JList();
       iListModel = new DefaultListModel();
       iList.setModel(iListModel);
       iList.setCellRenderer(new MyListCellRenderer());
       iAdd= new JButton();
        iAdd.setText(Loc.translate("preflight.PreflightPanel.btnAddAction.text"));

        iRemove= new JButton();
        iRemove.setText(Loc.translate("preflight.PreflightPanel.btnRemoveAction.text"));

        iMoveUp= new JButton();
        iMoveUp.setText(Loc.translate("preflight.PreflightPanel.btnMoveUp.text"));

        iMoveDown= new JButton();
        iMoveDown.setText(Loc.translate("preflight.PreflightPanel.btnMoveDown.text"));

        setLayout(new GridBagLayout());

       //Layout the components
       GridBagConstraints gridBagConstraints;

       gridBagConstraints = new GridBagConstraints();
       gridBagConstraints.gridx = 0;
       gridBagConstraints.gridy = 0;
       gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
       gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
       gridBagConstraints.insets = new Insets(0,0,0,6);
       gridBagConstraints.weightx=0.5;
       // The scroll pane spans the four rows that the button column to its right uses.
       gridBagConstraints.gridheight=4;

       final JScrollPane scrollPane=new JScrollPane(iList);
       // The minimum size keeps the list at 300 by 100 pixels when the layout shrinks the panel.
       scrollPane.setMinimumSize(new Dimension(300,100));
       add(scrollPane,gridBagConstraints);


       gridBagConstraints = new GridBagConstraints();
       gridBagConstraints.gridx = 1;
       gridBagConstraints.gridy = 0;
       gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
       gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
       gridBagConstraints.insets = new Insets(0,6,0,0);
       add(iAdd,gridBagConstraints);

       gridBagConstraints = new GridBagConstraints();
       gridBagConstraints.gridx = 1;
       gridBagConstraints.gridy = 1;
       gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
       gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
       gridBagConstraints.insets = new Insets(0,6,0,0);
       add(iRemove,gridBagConstraints);

       gridBagConstraints = new GridBagConstraints();
       gridBagConstraints.gridx = 1;
       gridBagConstraints.gridy = 2;
       gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
       gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
       gridBagConstraints.insets = new Insets(0,6,0,0);
       add(iMoveUp,gridBagConstraints);

       gridBagConstraints = new GridBagConstraints();
       gridBagConstraints.gridx = 1;
       gridBagConstraints.gridy = 3;
       gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
       gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
       gridBagConstraints.insets = new Insets(0,6,0,0);
       add(iMoveDown,gridBagConstraints);



       //Initialize those components.
       iPublishable = new Publishable(this);

         // No row is selected yet, so Remove, Move Up and Move Down start disabled.
         UpdateActionListButtons(-1);
    }

    /**
     * Only the list and Add follow the flag; the other three buttons stay under the control of the
     * selection through UpdateActionListButtons.
     */
    public void setEnabled(boolean pEnable){
        super.setEnabled(pEnable);
        iList.setEnabled(pEnable);
        iAdd.setEnabled(pEnable);

    }

    /**
     * Listeners are attached only while the panel is in a displayed hierarchy and are detached in
     * removeNotify. Model changes made while it is not shown are therefore not written back.
     * Attach and detach must stay paired, or a button would fire its listener twice.
     */
    public void addNotify(){
        super.addNotify();

        iList.addListSelectionListener(iActionsSelectionListener);
        iListModel.addListDataListener(iActionsDataListener);

        iAdd.addActionListener(iBrowseButtonListener);
        iRemove.addActionListener(iActionsButtonListener);
        iMoveUp.addActionListener(iActionsButtonListener);
        iMoveDown.addActionListener(iActionsButtonListener);

    }

    public void removeNotify(){
        super.removeNotify();

        iList.removeListSelectionListener(iActionsSelectionListener);
        iListModel.removeListDataListener(iActionsDataListener);

        iAdd.removeActionListener(iBrowseButtonListener);
        iRemove.removeActionListener(iActionsButtonListener);
        iMoveUp.removeActionListener(iActionsButtonListener);
        iMoveDown.removeActionListener(iActionsButtonListener);
    }

      /**
       * When listeners are attached, this fires intervalRemoved, which writes an empty list to the
       * option.
       */
      public void clear() {

        iListModel.clear();
    }
    public String getOptionName(){

        return iOptionsKey;
    }

    public TGF_IOptions getOptionsModel(){
        return iOptionsModel;
    }


    public BG_TURL getFolder(){
        return iFolder;
    }

    public void setFolder(BG_TURL folder){
        iFolder=folder;
        // Reloads the list from the options model; the folder itself is not stored in the option.
        update();
    }


    public boolean getAllowPublicParameterSupport(){
        return iPublishable.getAllowPublicParameterSupport();
    }


    public String getDisplayName(){
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean pAllow){
         iPublishable.setAllowPublicParameterSupport(pAllow);
    }

    public void setDisplayName(java.lang.String displayName){
         iPublishable.setDisplayName(displayName);
    }

    /** Initialize the component from the options model. */
    public void update(){

        BG_TList iter=null;

        // A single URL becomes a one-entry list; null or any other type gives an empty list.
        Object files=iOptionsModel.getOption(iOptionsKey);

        if( files instanceof BG_TURL){
            iter=new BG_TList();
            iter.addElement((BG_TURL)files);
        }else if( files instanceof BG_TList){
            iter=(BG_TList)files;
        }else{
            iter=new BG_TList();
        }

        // While listeners are attached, the clear and each add call launch. The option is
        // rewritten from the partly filled model after every step and finally holds the loaded
        // entries.
        iListModel.clear();
        Enumeration iterEnum=iter.elements();
        while( iterEnum.hasMoreElements()){
            BG_TURL elem=(BG_TURL)iterEnum.nextElement();
            iListModel.add(iListModel.size(),elem);

        }
    }

    public void launch() {

        // Entries are copied in display order into a new list; each must be a BG_TURL, or the cast
        // fails.
        BG_TList files=new BG_TList();
        Enumeration actionList=iListModel.elements();

        while(actionList.hasMoreElements()){
            files.addElement((BG_TURL)actionList.nextElement());
        }

        iOptionsModel.setOption(iOptionsKey,files);

    }

    /**
     * Method to visually enable/disable the buttons of the action list.
     *
     * @param pSelectedIndex    index of the selected profile in the action list.
     */
    private void UpdateActionListButtons(int pSelectedIndex) {

        // With 3 entries, index 0 enables only Remove and Move Down, and index 2 enables only
        // Remove and Move Up. An index of -1 disables all three.
        iMoveUp     .setEnabled(pSelectedIndex > 0);
        iMoveDown   .setEnabled(pSelectedIndex >= 0 && pSelectedIndex < iListModel.size()-1);
        iRemove.setEnabled(pSelectedIndex >= 0);
    }

    /**
     * Every insert, removal or change in the list model writes the whole list back through launch.
     */
    private class ActionsDataListener implements ListDataListener{

        public void intervalAdded(javax.swing.event.ListDataEvent e){
            launch();
        }
        public void intervalRemoved(javax.swing.event.ListDataEvent e){
            launch();
        }
        public void contentsChanged(javax.swing.event.ListDataEvent e){
            launch();
        }
    }

    private class ActionsSelectionListener implements ListSelectionListener{
        public void valueChanged(ListSelectionEvent e){
            // Adjusting events are skipped, so the buttons are recomputed once the selection
            // settles.
            if( !e.getValueIsAdjusting() )
                UpdateActionListButtons(iList.getSelectedIndex());
        }
    }

    private class ActionsButtonListener implements ActionListener{
        public void actionPerformed(ActionEvent e){

            int iNewSelection=iList.getSelectedIndex();
            // The buttons act on the selected row; with no selection nothing changes.
            if( iNewSelection < 0 )
                return;

            if( e.getSource() == iRemove){
                iListModel.remove(iNewSelection);
            }else if( e.getSource() == iMoveUp ){

                if( iNewSelection > 0 ){
                    // For [A,B,C] with B selected at index 1: inserting B at 0 gives [B,A,B,C],
                    // removing index 2 gives [B,A,C], and B at 0 is selected again. Each step
                    // fires launch.
                    iListModel.add(iNewSelection-1,iListModel.get(iNewSelection));
                    iListModel.remove(iNewSelection+1);
                    iList.setSelectedValue(iListModel.get(iNewSelection-1),true);
                }
            }else if( e.getSource() == iMoveDown ){
                if( iNewSelection < iListModel.size() - 1){
                    // For [A,B,C] with A selected at index 0: inserting A at 2 gives [A,B,A,C],
                    // removing index 0 gives [B,A,C], and A at 1 is selected again.
                    iListModel.add(iNewSelection+2,iListModel.get(iNewSelection));
                    iListModel.remove(iNewSelection);
                    iList.setSelectedValue(iListModel.get(iNewSelection+1),true);
                }
            }
        }
    }

    private class BrowseButtonListener implements ActionListener {

        private GenChooser iChooser;

        /**
         * The chooser is built on the first click and reused for later ones.
         */
        private GenChooser getChooser() throws Exception {
            if (iChooser == null) {
                iChooser = new GenChooser(new FileResourceMgr());
            }
            return iChooser;
        }


        public void actionPerformed(ActionEvent e){
            try {
                // A new profile manager over the current folder is made on every click and set as
                // the chooser's file view.
                ProfileMgr profilmgr = new ProfileMgr(iFolder, "");
                GenChooser chooser = getChooser();
                if (e.getSource() == iAdd) {


                    chooser.setFileSystemView(profilmgr);
                    BG_TURL defFolder = iFolder;
                    if (defFolder != null) {
                        chooser.setSelectedFile(new FileResource(defFolder));
                    }


                    // Only a dialog result of 0 adds the chosen file; any other result leaves the
                    // list unchanged.
                    if ( chooser.showDialog(
                            BGUtilities
                                    .WindowForComponent((Component) e.getSource()),
                                    Loc.translate("preflight.PreflightPanel.selectAction.title"))==0) {

                        // convert to url
                        IResource file = chooser.getSelectedFile();


                        try {
                            // A path that cannot be turned into a URL is dropped without changing
                            // the list.
                            BG_TURL turl = BG_TURL.FromString2(file.getLocalizedPath());
                            // When listeners are attached, the add already calls launch through
                            // the data listener; the explicit call writes the same list again.
                            iListModel.add(iListModel.size(),turl);
                            launch();
                        } catch (Exception e1) {
                        }

                    }
                }

            } catch (Exception pExc) {
                    // Failures while building the manager or chooser, or while showing the dialog,
                    // are printed, and the list stays as it was.
                    System.out.println("errror");
                pExc.printStackTrace();

            }
        }
    }

        private  class MyListCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent
                     ( JList list, Object value, int index,boolean isSelected, boolean cellHasFocus){

                      Component renderer=super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);

                      // URLs are shown by their toString2 text; any other value keeps the default
                      // text, and its class name is printed.
                      if(value instanceof BG_TURL &&  renderer instanceof JLabel){
                          BG_TURL pv=(BG_TURL)value;
                          ((JLabel)renderer).setText(pv.toString2());
                      }else{
                          System.out.println("MyListCellRenderer - Unexpected list item = "+value.getClass().getName());
                      }

                      return renderer;
        }
    }


      /**
       * Publishable editor over a separate panel. update stores an incoming value in that panel's
       * options model and reloads its list. launch flushes the panel's list into its model and
       * returns the stored option.
       */
      private static class Editor
	extends TGFS_TAbstractPublishableEditor {
    public Editor( PreflightTask_TActionsList outer){
	super( outer );
    }


    protected void update( Object pValue) {

	PreflightTask_TActionsList o = (PreflightTask_TActionsList)getEditorComponent();
        o.getOptionsModel().setOption(o.getOptionName(), pValue);
        o.update();
    }
    protected Object launch() {
	PreflightTask_TActionsList o = (PreflightTask_TActionsList)getEditorComponent();
    	o.launch();
    return  o.getOptionsModel().getOption(o.getOptionName());
    }


}//EOClass Editor


  /**
   * Publication support for the panel: it declares the option's type as a list of URLs and
   * supplies the option key, the public parameters model and an editor.
   */
  private static class Publishable
        extends TGFS_TAbstractPublishable {

        public Publishable( PreflightTask_TActionsList c ){
	super( c );
    }


        protected AT_ITypeInfo createTypeInfo() {
              // Each list entry must match this pattern, that is, text ending in ".eal".
              return new AT_TListType( new AT_TURLType( ".*\\.(eal)$" ));
    }


    public String getOptionName(){
        PreflightTask_TActionsList c = (PreflightTask_TActionsList)getComponent();
        return c.getOptionName();
    }

    public TGFS_TPublicParametersModel getPublicParametersModel(){

        PreflightTask_TActionsList c = (PreflightTask_TActionsList)getComponent();
        // Returns null when the panel has no options model, instead of failing.
        return  c.getOptionsModel()==null ? null : c.getOptionsModel().getPublicParametersModel();
    }

    protected TGFS_TAbstractPublishableEditor getPublishableEditor(){

        PreflightTask_TActionsList c = (PreflightTask_TActionsList)getComponent();
        // The editor panel gets its own simple options model with the same key and folder. Its
        // edits reach values only through Editor.update and Editor.launch.
        TGF_IOptions editorModel=new TGF_TSimpleOptionsModel();
        PreflightTask_TActionsList e=new PreflightTask_TActionsList(editorModel,c.getOptionName(),c.getFolder());
        return new Editor(e);
    }



}

}
