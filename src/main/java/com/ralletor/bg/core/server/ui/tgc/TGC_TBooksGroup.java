/*
 * A Swing panel that lets the user pick either all books or one numbered book of a single chain
 * input, and stores that choice in a TGC_IBookPagesModel as the String "*" or as a Vector holding
 * one BG_TUInt32. update() reads the chain inputs, hands the combo the plug-in for the first
 * input's file type, shows the panel only when a plug-in reports more than one book, and then
 * syncs the radio buttons and combo from the model. The radio and combo listeners write the model
 * back and notify registered ChangeListeners. A Publishable made at construction exposes the
 * choice as the public parameter "BookSelection"; its editor is a second group built over a
 * BookPagesModel, which delegates to this group's model except for the book selection.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class TGC_TBooksGroup extends BG_TGroup implements BG_IFreeable{

  /**
   * Source of the chain inputs and holder of the book selection; the combo box reads the same
   * instance.
   */
  protected TGC_IBookPagesModel iModel;
  private JRadioButton iAllRadioButton;
  private JRadioButton iSpecifiedRadioButton;
  private BookComboBox iBookCombo;
  /**
   * Plug-ins in the order they were added; until addPlugIn is called, getPlugIn finds nothing and
   * returns null.
   */
  private Vector iPlugInList;
  protected EventListenerList iChangeListeners = new EventListenerList();
  private Publishable iPublishable;
  /**
   * Marker for "all books"; SelectionIsAll treats any String, not only this one, as meaning all.
   */
  public static final String sAllBooksSelection = "*";

  
  
  public TGC_TBooksGroup(TGC_IBookPagesModel aModel) {
                
    super("tgc.imp.books");
    iPlugInList = new Vector();
    iModel = aModel;
        
    iAllRadioButton = new JRadioButton(Loc.translate("tgc.imp.allbooks"));
    iSpecifiedRadioButton = new JRadioButton(Loc.translate("tgc.imp.booknumber"));
    ButtonGroup bg = new ButtonGroup();
    bg.add(iAllRadioButton);
    bg.add(iSpecifiedRadioButton);
    iBookCombo = new BookComboBox(iModel);

    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    GridBagConstraints constraints = new GridBagConstraints();
    // One column, rows 0 to 2; fill is set only just before the combo is added, so only the combo
    // stretches horizontally.
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.NORTHWEST; 
    constraints.weightx = 1;
    constraints.weighty = 1;
    layout.setConstraints(iAllRadioButton, constraints);
    add(iAllRadioButton);

    constraints.gridy = 1;
    layout.setConstraints(iSpecifiedRadioButton, constraints);
    add(iSpecifiedRadioButton);

    constraints.gridy = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(iBookCombo, constraints);
    add(iBookCombo);
        
    // The combo listener is attached after the combo is built, so filling its model in the
    // constructor does not reach selectionChanged.
    iBookCombo.addActionListener(new ComboWatcher());
    
    iSpecifiedRadioButton.addActionListener(new Watcher());
    iAllRadioButton.addActionListener(new Watcher2());
    
    // The display name is the translated label of this group, and public parameter support starts
    // switched off.
    iPublishable = new Publishable(TGC_TBooksGroup.this);
    iPublishable.setDisplayName(Loc.translate( getLabel() ));
    iPublishable.setAllowPublicParameterSupport( false);
  }
  
  /**
   * Calling this a second time does nothing, because the reference is cleared the first time.
   */
  public void BGFree() {
    if (iPublishable!=null){
      iPublishable.deactivate( false );
      iPublishable = null;          
    }    
  }

  public boolean getAllowPublicParameterSupport(){
    return iPublishable.getAllowPublicParameterSupport();
  }
  
  public String getDisplayName() {
    return iPublishable.getDisplayName();
  }
  
  public void setAllowPublicParameterSupport(boolean b){
    iPublishable.setAllowPublicParameterSupport( b);
  }
  
  public void setDisplayName(String s){
    iPublishable.setDisplayName( s);
  }

  public TGC_IBookPagesModel getBookPagesModel(){
    return iModel;
  }
  
  /**
   * Reaches only the direct children, that is the two radio buttons and the combo, not their inner
   * components.
   */
  public void setBackground(Color aColor){

    super.setBackground(aColor);
    Component[] comps = getComponents();
    for(int i=0;i<comps.length;i++) {
      comps[i].setBackground(aColor);
    }
  }
        
  public void setForeground(Color aColor) {
    super.setForeground(aColor);
    Component[] comps = getComponents();
    for(int i=0;i<comps.length;i++) {
      comps[i].setForeground(aColor);
    }
  }

  

  /**
   * The plug-in must be handed to the combo before setBookSelection, because that calls
   * iBookCombo.update(), which counts books through it.
   */
  public void update() {            
    
    // The first chain input picks the plug-in; with no chain inputs there is none.
    BG_TFileInfo rFI[] = iModel.getChainInputs();

     
    // getPlugIn returns null when no plug-in knows the type, and the combo then assumes a single
    // book.
    iBookCombo.setPlugIn(rFI.length == 0 ? null : getPlugIn(rFI[0].GetFileType()));

    boolean bv = shouldBeVisible();
    
    // When hidden, the controls show "all", but the model's own selection is left unchanged.
    if (!bv) {
      setBookSelection(sAllBooksSelection);
    } else {
      setBookSelection(iModel.getBookSelection());
    }

    setVisible(bv);
    
  }

  /**
   * null or any String means all books; anything else, in practice a Vector, means one specific
   * book.
   */
  private boolean SelectionIsAll( Object aSelection){
    if ((aSelection==null)||((aSelection instanceof String))) {
      return true;
    }
    return false;
  }

  /**
   * Sets only the controls and does not write the model or fire a change itself; the combo
   * rebuilds its items and selection from the model, not from aSelection.
   */
  void setBookSelection(Object aSelection) {
        
    if (SelectionIsAll(aSelection)) {            
      iAllRadioButton.setSelected(true);
      iSpecifiedRadioButton.setSelected(false);
      iBookCombo.setEnabled(false);
      iBookCombo.update();
    } else {
      iAllRadioButton.setSelected(false);
      iSpecifiedRadioButton.setSelected(true);
      iBookCombo.setEnabled(true);
      iBookCombo.update();
    }

  }
  
  /**
   * Three cases: switching to "all" while the model holds a specific book writes "*"; switching to
   * a specific book writes a one-element Vector when the combo's book differs; switching away from
   * "all" always writes one. Example: the model holds "*" and the combo selects nothing, so book 1
   * is created, selected and stored as [1], and a change is fired.
   */
  void radiobuttonsClicked(boolean allSelected) {
        
    iBookCombo.setEnabled(!allSelected);
    Object o = iModel.getBookSelection();
    if (allSelected && !SelectionIsAll(o)) {
      
      iModel.setBookSelection(sAllBooksSelection);
      fireChange();
    } else if (!allSelected && o instanceof Vector) { // diff selection?
      BG_TUInt32 ui = (BG_TUInt32) iBookCombo.getSelectedItem();
      // This is a reference comparison, so an equal BG_TUInt32 held in a different object still
      // counts as a new selection.
      if (ui != ((Vector)o).elementAt(0)) {
        // yes! a new selection!
        Vector v = new Vector();
        if (ui == null) {
          ui = new BG_TUInt32(1L);
        }
        // JComboBox.setSelectedItem also fires the combo's action event, so ComboWatcher runs
        // selectionChanged for this book as well.
        iBookCombo.setSelectedItem(ui);
        v.addElement(ui);
        iModel.setBookSelection(v);
        fireChange();
      }
    }
    else if (!allSelected && SelectionIsAll( o )) { 
              
      BG_TUInt32 ui = (BG_TUInt32) iBookCombo.getSelectedItem();
      Vector v = new Vector();
      if (ui == null) {
        ui = new BG_TUInt32(1L);
      }
      iBookCombo.setSelectedItem(ui);
      v.addElement(ui);
      iModel.setBookSelection(v);
      fireChange();

    }

  }


  /**
   * Called from the combo's action events. A null item switches back to "*", and any other item is
   * stored as a one-element Vector; each branch fires a change.
   */
  void selectionChanged(Object aSelected) {

    if (aSelected==null){
      iAllRadioButton.setSelected(true);
      iSpecifiedRadioButton.setSelected(false);
      iBookCombo.setEnabled(false);
      iModel.setBookSelection(sAllBooksSelection);
      fireChange();
    }
    else {
      iAllRadioButton.setSelected(false);
      iSpecifiedRadioButton.setSelected(true);
      iBookCombo.setEnabled(true);
      Vector v = new Vector();
      v.addElement(aSelected);;
      iModel.setBookSelection(v);
      fireChange();
    }
  }

  /**
   * If no plug-in knows the file type, getPlugIn returns null and this call throws, which
   * shouldBeVisible catches.
   */
  protected int getNBooksForInfo(BG_TFileInfo aI) throws Exception {
    return getPlugIn(aI.GetFileType()).getNBooks(aI.GetURL());
  }

  /**
   * Visible only with exactly one chain input whose plug-in reports more than one book. Example:
   * one input with 3 books shows the panel; one book, no plug-in, an exception or two inputs keep
   * it hidden.
   */
  public boolean shouldBeVisible() {
        
    boolean rVisible = false;
    BG_TFileInfo rFI[] = iModel.getChainInputs();

    if (rFI.length==1) {
      try {
        int n = getNBooksForInfo(rFI[0]);
                
        if (n>1)
          rVisible=true;
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    return rVisible;
  }

  /**
   * Linear search in which the first plug-in that knows the type wins, so the order of addPlugIn
   * calls matters.
   */
  protected TGC_IBookPagePlugIn getPlugIn(String aType) {

    Enumeration e = iPlugInList.elements();
    while (e.hasMoreElements()) {
      TGC_IBookPagePlugIn p = (TGC_IBookPagePlugIn)e.nextElement();
      if (p.knows(aType)) {
        return p;
      }
    }  
    return null;    
  }

  public void addPlugIn(TGC_IBookPagePlugIn aPlugIn) {
    iPlugInList.addElement(aPlugIn);
  }
    

  private class ComboWatcher implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      BG_TUInt32 ui = (BG_TUInt32) ((BookComboBox)e.getSource()).getSelectedItem();
      TGC_TBooksGroup.this.selectionChanged(ui);
    }        
  }

  /**
   * Attached to the "specific book" button: when it is selected, "all" is false.
   */
  private class Watcher implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      
      if (((AbstractButton)e.getSource()).isSelected()) {
        TGC_TBooksGroup.this.radiobuttonsClicked(false);
      } else {
        TGC_TBooksGroup.this.radiobuttonsClicked(true);
      }
                

    }
  }

  /**
   * Attached to the "all books" button, as the mirror of Watcher.
   */
  private class Watcher2 implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      if (((AbstractButton)e.getSource()).isSelected()) {
        TGC_TBooksGroup.this.radiobuttonsClicked(true);
      } else {
        TGC_TBooksGroup.this.radiobuttonsClicked(false);
      }
    }
  }

  /**
   * Items are BG_TUInt32 book numbers from 1 to n, with a selection kept apart from the list.
   */
  private class BookSelectorComboBoxModel extends AbstractListModel implements ComboBoxModel {

    private Vector iObjects = new Vector(1);
    private Object iSelectedObject = null;

    public void setSelectedItem(Object anObject) {
      iSelectedObject = anObject;
      // The indices -1, -1 are the Swing convention for a selection change rather than a change to
      // the items.
      fireContentsChanged(this, -1, -1);
    }

    public Object getSelectedItem() {
      return iSelectedObject;
    }

    public int getSize() {
      return iObjects.size();
    }

    public Object getElementAt(int index) {
      if (index>=0 && index<iObjects.size()) {
        return iObjects.elementAt(index);
      } else {
        return null;
      }
    }

    /**
     * Rebuilds the items only when the count differs, and clears the selection while doing so.
     * Example: with aNBooks = 3 and no items, it adds 1, 2 and 3 and fires an interval of 0 to 2.
     * It then selects the rules value if an equal item exists, otherwise the first item, and
     * selects nothing for a non-Vector value.
     */
    void update(int aNBooks, Object aRulesValue) {


      if (iObjects.size()!=aNBooks) {


        iSelectedObject = null;
        iObjects.removeAllElements();
        for ( int i = 1; i<=aNBooks;i++)
          iObjects.addElement(new BG_TUInt32(i));
        fireIntervalAdded(this, 0, iObjects.size()-1);
      }

      // The instanceof test alone already rejects null.
      if (aRulesValue!=null && aRulesValue instanceof Vector) {
        
        BG_TUInt32 ui = (BG_TUInt32) ((Vector) aRulesValue).elementAt(0);
                
        if (iObjects.contains(ui)) {
          setSelectedItem(ui);
        } else if(iObjects.size()>0) {
          setSelectedItem(iObjects.elementAt(0));
        } else {
          setSelectedItem(null);
        }
      } else {
        setSelectedItem(null);
      }
    }
  }

  private class BookComboBox extends JComboBox {

    private TGC_IBookPagesModel iOptionsModel;
    private TGC_IBookPagePlugIn iPlugIn;

    BookComboBox(TGC_IBookPagesModel aOptionsModel) {
      iOptionsModel = aOptionsModel;
      setModel( new BookSelectorComboBoxModel());
    }

    void setPlugIn(TGC_IBookPagePlugIn aPlugIn) {
      iPlugIn = aPlugIn;
    }

    /**
     * Works out the book count n from the inputs and the plug-in (0 on error or with no single
     * input), then lets the model rebuild and select from the stored book selection.
     */
    void update() {

      int n = 0;
      BG_TFileInfo rFI[] = iOptionsModel.getChainInputs();
      if(rFI==null||rFI.length==0) {
        n = 0;
      } else if (rFI.length!=1) { // books are only offered for a single input
        n = 0;
      } else if (iPlugIn == null) { // no plug-in: assume a single book
        n = 1;
      } else {
        try {
          n = iPlugIn.getNBooks(rFI[0].GetURL());
        } catch(Exception e) {          
          Msg.error(this, "Error retrieving number of books of job");
          n = 0;
        }
      }

      ((BookSelectorComboBoxModel)this.getModel()).update(n, iOptionsModel.getBookSelection());
    }   
  }

  /**
   * The new listener is notified once at once, so it can read the current state without waiting
   * for a change.
   */
  public void addChangeListener(ChangeListener aL) {
    iChangeListeners.add(ChangeListener.class, aL);
    aL.stateChanged(new ChangeEvent(this));
                
  }

  public void removeChangeListener(ChangeListener aL) {
    iChangeListeners.remove(ChangeListener.class, aL);
  }

  /**
   * getListenerList holds pairs of class and listener; walking backwards in steps of two notifies
   * the most recently added listener first.
   */
  protected void fireChange() {
    ChangeEvent e = new ChangeEvent(this);
    Object aListeners [] = iChangeListeners.getListenerList();
    for (int i = aListeners.length-2;i>=0;i-=2) {
      if (aListeners[i]==ChangeListener.class) {
        ((ChangeListener)aListeners[i+1]).stateChanged(e);
      }
    }
  }
  

/**
 * Delegates everything except the book selection, which it keeps as its own "BookSelection"
 * option, so changes made in the editor do not write into the delegate.
 */
private static class BookPagesModel extends TGF_TSimpleOptionsModel implements TGC_IBookPagesModel {

  private TGC_IBookPagesModel iDelegate;
  
  private BookPagesModel(TGC_IBookPagesModel aDelegate){
    iDelegate = aDelegate;
  }
  public BG_TFileInfo[] getChainInputs(){
    return iDelegate.getChainInputs();
  }
  public Object getPageSelection(){
    return iDelegate.getPageSelection();
  }
  public boolean isBigJobBag(boolean bWithErrors){
    return iDelegate.isBigJobBag( bWithErrors );
  }
  public Object setPageSelection(Object aPageSelection){
    return iDelegate.setPageSelection(aPageSelection);
  }

  public Object getBookSelection(){
    return getOption("BookSelection");
  }
  public int getSet(){
    return iDelegate.getSet();
  }
  public Object setBookSelection(Object aBookSelection){
    return setOption("BookSelection", aBookSelection);
  }
  public void setSet(int aSet){
    iDelegate.setSet(aSet);
  }

}

private static class Publishable extends TGFS_TAbstractPublishable {

  public Publishable(TGC_TBooksGroup aComponent){
    super(aComponent);
  }

  /**
   * No type info is supplied for this parameter.
   */
  protected AT_ITypeInfo createTypeInfo(){
    return null;
  }

  /**
   * Listens on the buttons, the combo and the combo's inner components, so a click anywhere on the
   * group reaches the listener; removal undoes this in reverse order.
   */
  protected void addPublicParameterMouseListener(MouseListener aMouseListener){
    super.addPublicParameterMouseListener(aMouseListener);
    TGC_TBooksGroup comp = (TGC_TBooksGroup)getComponent();
    comp.iAllRadioButton.addMouseListener(aMouseListener);
    comp.iSpecifiedRadioButton.addMouseListener(aMouseListener);
    comp.iBookCombo.addMouseListener(aMouseListener);
    Component[] comps = comp.iBookCombo.getComponents();
    for (int i = 0; i<comps.length; i++){
      comps[i].addMouseListener(aMouseListener);
    }
  }
  
  protected void removePublicParameterMouseListener(MouseListener aMouseListener){
    TGC_TBooksGroup comp = (TGC_TBooksGroup)getComponent();
    comp.iAllRadioButton.removeMouseListener(aMouseListener);
    comp.iSpecifiedRadioButton.removeMouseListener(aMouseListener);
    Component[] comps = comp.iBookCombo.getComponents();
    for (int i = 0; i<comps.length; i++){
      comps[i].removeMouseListener(aMouseListener);
    }
    comp.iBookCombo.removeMouseListener(aMouseListener);
    super.removePublicParameterMouseListener(aMouseListener);
  }
  
  /**
   * Matches the option key that BookPagesModel uses.
   */
  public String getOptionName(){
    return "BookSelection"; 
  }

  public TGFS_TPublicParametersModel getPublicParametersModel(){
    TGC_TBooksGroup comp = (TGC_TBooksGroup)getComponent();
    return comp.getBookPagesModel()==null ? null : comp.getBookPagesModel().getPublicParametersModel();
  }

  /**
   * The editor group wraps this group's model and shares the same plug-in Vector, so plug-ins
   * added later are seen by both groups; constructing it also creates its own Publishable.
   */
  protected TGFS_TAbstractPublishableEditor getPublishableEditor(){
    TGC_TBooksGroup comp = (TGC_TBooksGroup)getComponent();
    BookPagesModel model = new BookPagesModel(comp.getBookPagesModel());
    TGC_TBooksGroup group = new TGC_TBooksGroup(model);
    group.iPlugInList = comp.iPlugInList;
    return new Editor(group);
  }
}//Publishable

private static class Editor extends TGFS_TAbstractPublishableEditor {
  
  public Editor(TGC_TBooksGroup aComponent){
    super(aComponent);
  }
  
  /**
   * Returns the selection held in the editor's BookPagesModel option.
   */
  protected Object launch(){
    TGC_TBooksGroup comp = (TGC_TBooksGroup)getEditorComponent();
    return comp.getBookPagesModel().getBookSelection();
  }
  
  /**
   * Stores the value first, then refreshes the controls from it through update().
   */
  protected void update(Object aValue){
    TGC_TBooksGroup comp = (TGC_TBooksGroup)getEditorComponent();
    comp.getBookPagesModel().setBookSelection(aValue);
    comp.update();
  }
}//Editor
}
