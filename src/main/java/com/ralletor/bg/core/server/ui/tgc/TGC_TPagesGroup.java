/*
 * Shows a Swing group with an all-pages radio button and a range radio button with a text field,
 * and keeps the model's page selection in step with them. Allowed pages come from the model's
 * chain inputs: each input's ranges are read through the first registered plug-in that knows its
 * file type, intersected across inputs and expanded into a NumberSelection that typed text is
 * parsed against. Internally a selection is held as int[][] pairs of inclusive start and end
 * pages; toward the model it is a Vector of two-element BG_TUInt32 vectors, and in the field it is
 * a comma list like "3-5,8-10". Plug-ins should be added before update is called, since range
 * lookups need them. The nested Publishable builds an editor copy that shares the plug-in list but
 * keeps its selection in its own options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.InvalidNumberException;
import com.ralletor.bg.core.server.utl.InvalidRangeException;
import com.ralletor.bg.core.server.utl.NumberSelection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Group for choosing pages.
 */
public class TGC_TPagesGroup extends BG_TGroup implements BG_IFreeable {
  /**
   * Source of chain inputs and the big-job flag, and target of every selection pushed by
   * fireChange.
   */
  protected TGC_IPagesModel iModel;
  private BG_TPageBox iContent;
  /**
   * Holds only the range field, indented so that it lines up with the range radio button's text.
   */
  private BG_TPageBox iRangeContent;

  private BG_TRadioButton iPagesAllRadioButton;
  private BG_TRadioButton iPagesRangeRadioButton;

  private BG_TTextField iPagesRangeEdit;

  /**
   * Asked in order by getPlugIn; an editor copy made by Publishable holds this same Vector.
   */
  private Vector<TGC_IPagePlugIn> iPlugInList;

  /**
   * Accepted selection as inclusive [start, end] pairs, for example {{3,5},{8,10}}; null stands
   * for all pages.
   */
  private int[][] iPageSelection;
  /**
   * Text of the last accepted selection, written back into the field when parsing fails.
   */
  private String iPageSelectionEdit;

  /**
   * Set when the inputs share no page, which forces the all-pages button; only setPageSelection
   * clears it.
   */
  private boolean iAllPagesMode;

  /**
   * holds the numberSelection which allows the input of the JobbagObject
   */
  private NumberSelection iInputNumberSelection;

  /**
   * Change listeners, notified by fireChange and once when each is registered.
   */
  private EventListenerList iChangeListeners = new EventListenerList();

  private Publishable iPublishable;

  /**
   * Value getPageSelection returns while the all-pages button is selected; checkPageSelection
   * treats any String as all pages.
   */
  public final static String AllPagesSelection = (String) AT_IOptionNames.sDefaultPageSelection;

  /**
   * Creates a group for choosing the pages.
   */
  public TGC_TPagesGroup(TGC_IPagesModel pModel) {
    super("tgc.caption.Pages");

    setOpaque(false);

    iPlugInList = new Vector<TGC_IPagePlugIn>();
    iModel = pModel;

    iPagesAllRadioButton = new BG_TRadioButton(Loc.translate("tgc.caption.AllPages"));
    iPagesAllRadioButton.setOpaque(false);

    iPagesRangeRadioButton = new BG_TRadioButton(Loc.translate("tgc.caption.Range"));
    iPagesRangeRadioButton.setOpaque(false);

    ButtonGroup lGroup = new ButtonGroup();

    lGroup.add(iPagesAllRadioButton);
    lGroup.add(iPagesRangeRadioButton);

    iPagesRangeEdit = new BG_TTextField(10);

    TGC_TParameterGroup lLayoutGroup = new TGC_TParameterGroup(true);
    TGC_TParameterContainer lCont1 = new TGC_TParameterContainer(lLayoutGroup, iPagesAllRadioButton);

    lCont1.setBorder(TGC_TParameterContainer.NO_BORDER);

    TGC_TParameterContainer lCont2 = new TGC_TParameterContainer(lLayoutGroup, iPagesRangeRadioButton);

    lCont2.setBorder(TGC_TParameterContainer.MINI_BORDER);

    iRangeContent = new BG_TPageBox();
    iRangeContent.setBorder(new EmptyBorder(0, getRadioButtonIndent(iPagesRangeRadioButton), 0, 0));
    iRangeContent.add(new TGC_TParameterContainer(lLayoutGroup, iPagesRangeEdit, null, true));

    iContent = new BG_TPageBox();
    iContent.add(lCont1);
    iContent.add(lCont2);
    iContent.add(iRangeContent);

    setLayout(new java.awt.BorderLayout());
    add(iContent, java.awt.BorderLayout.CENTER);

    // Pressing Enter in the field or leaving it validates the text; clicking either radio button
    // re-evaluates range mode.
    PageEditWatcher lPageEditWatcher = new PageEditWatcher();

    iPagesRangeEdit.addActionListener(lPageEditWatcher);
    iPagesRangeEdit.addFocusListener(lPageEditWatcher);

    PageRangeWatcher lRangeWatcher = new PageRangeWatcher();

    iPagesRangeRadioButton.addActionListener(lRangeWatcher);
    iPagesAllRadioButton.addActionListener(lRangeWatcher);

    // Public parameter support starts off; callers can turn it on through
    // setAllowPublicParameterSupport.
    iPublishable = new Publishable(this);
    iPublishable.setDisplayName(Loc.translate(getLabel()));
    iPublishable.setAllowPublicParameterSupport(false);
  }

  /**
   * This accessor and the three that follow delegate to iPublishable and so work only until BGFree
   * has nulled it.
   */
  public boolean getAllowPublicParameterSupport() {
    return iPublishable.getAllowPublicParameterSupport();
  }

  public String getDisplayName() {
    return iPublishable.getDisplayName();
  }

  public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport) {
    iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
  }

  public void setDisplayName(String aDisplayName) {
    iPublishable.setDisplayName(aDisplayName);
  }

  public TGC_IPagesModel getPagesModel() {
    return iModel;
  }

  public JComponent getContentComponent() {
    return iContent;
  }

  public JComponent getRangeContentComponent() {
    return iRangeContent;
  }

  /**
   * Passes the colour to direct children only; nested components keep their own.
   */
  public void setBackground(Color bg) {
    super.setBackground(bg);
    if (getComponents() != null) {
      for (Component component : getComponents()) {
        component.setBackground(bg);
      }
    }
  }

  public void setForeground(Color fg) {
    super.setForeground(fg);
    if (getComponents() != null) {
      for (Component component : getComponents()) {
        component.setForeground(fg);
      }
    }
  }

  /**
   * Hides the whole group when the inputs leave only one page to choose; otherwise reloads the
   * model's selection into the controls.
   */
  public void update() {
    boolean lIsSinglePageInUse = selectionContainsSinglePageJob();

    if (!lIsSinglePageInUse) {
      setPageSelection(iModel.getPageSelection());
    }

    setVisible(!lIsSinglePageInUse);
  }

  /**
   * Checks whether the pages can not be selected (big job bag, single page input or error).
   * In that case the default page selection is applied.
   */
  public boolean selectionContainsSinglePageJob() {
    boolean lins_SinglePageInUse = false;

    //evaluate BigJob Flag
    if (iModel.isBigJobBag(true)) {
      lins_SinglePageInUse = true;
    }
    else {
      //evaluate input
      BG_TFileInfo[] lAccordingInputFiles = iModel.getChainInputs();
      // Any exception while reading ranges, including one from a file type that no plug-in knows,
      // marks the group as unusable.
      try {
        for (int i = 0; i < lAccordingInputFiles.length; i++) {
          Vector lPageVector = getPageRangeForInfo(lAccordingInputFiles[i]);

          // Only an input with a single range is tested; it counts as one page when that range
          // starts and ends on the same page, e.g. [[4,4]]. An empty range list makes elementAt(0)
          // throw and so lands in the catch.
          if (lPageVector.size() <= 1) {
            Vector lSubPageVector = (Vector) lPageVector.elementAt(0);

            if (((BG_TUInt32) lSubPageVector.elementAt(0)).equals(lSubPageVector.elementAt(1))) { //only one page available
              lins_SinglePageInUse = true;
              break;
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        lins_SinglePageInUse = true; //switch off GUI if exception
      }
    }

    if (lins_SinglePageInUse) { // apply default
      // Stored through setPageSelection, which does not call fireChange, so the model is not
      // written here.
      setPageSelection(AT_IOptionNames.sDefaultPageSelection);
    }

    return lins_SinglePageInUse;
  }

  /**
   * Releases the publishable; afterwards the display-name and public-parameter accessors cannot be
   * used.
   */
  public void BGFree() {
    if (iPublishable != null) {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }

  /**
   * Creates the editor component.
   * Override this for subclasses to provide a component for the respective model type.
   */
  protected TGC_TPagesGroup createEditorComponent(TGC_IPagesModel pModel, String pParameterName) {
    // Subclasses must override this; if they don't, the editor copy requested by Publishable fails
    // here instead of getting a plain TGC_TPagesGroup.
    if (!this.getClass().equals(TGC_TPagesGroup.class)) {
      throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
    }

    return new TGC_TPagesGroup(pModel);
  }

  void setPageSelection(Object pPageSelection) {
    // Cleared first, so that only the cross-section check in this pass can switch the group to
    // all-pages mode.
    iAllPagesMode = false;

    check(pPageSelection);
    updateGroup();
  }

  private void check(Object pPageSelection) {
    try {
      //    build NumberSelection
      iInputNumberSelection = null;

      // iInputNumberSelection is cleared just above, so checkPageSelection recomputes the allowed
      // pages; it returns null for null, a String, an unknown type, or a selection that
      // NumberSelection.check rejects.
      int[][] lPageSelection = checkPageSelection(pPageSelection);

      if (lPageSelection != null) { //PageRange ok
        iPageSelection = lPageSelection;
        iPageSelectionEdit = convertPageSelectionToString(lPageSelection);
      }
      else
        //all Pages
      {
        iPageSelection = null;
        iPageSelectionEdit = "";
        iInputNumberSelection = null;
      }
    }
    catch (TGC_TPlugInDoesNotKnowException e) {
      // TGC_TPlugInDoesNotKnowException is handled without the error message shown for other
      // exceptions; both paths leave all pages and a NumberSelection built with no arguments.
      iPageSelection = null;
      iPageSelectionEdit = "";
      iInputNumberSelection = new NumberSelection();
    }
    catch (Exception e) {
      e.printStackTrace();

      Msg.error(this, "tgc.message.Could_not_find_page_range", new Object[]{e.toString()});

      iPageSelection = null;
      iPageSelectionEdit = "";
      iInputNumberSelection = new NumberSelection();
    }
  }

  /**
   * Determines the pages common to all input objects and builds the
   * NumberSelection from them.
   * Returns null for big job bags or when there is no common page.
   */
  private int[] determinePageRangesCrossSection() throws Exception {
    //evaluate BigJob Flag
    if (iModel.isBigJobBag(true)) {
      return null;
    }

    //evaluate input
    BG_TFileInfo[] lAccordingInputFiles = iModel.getChainInputs();
    // Each input's ranges are intersected with the running result; for example input A [1-10] and
    // input B [3-5],[8-12] give [3-5],[8-10]. With no inputs this stays null and the method
    // returns null.
    int[][] lPageSelection = null;

    // model based implementation to determine the common cross section:
    for (int i = 0; i < lAccordingInputFiles.length; i++) {
      Vector lPageVector = getPageRangeForInfo(lAccordingInputFiles[i]);

      if (i == 0) {
        lPageSelection = convertPageSelectionFromVector(lPageVector);
      }
      else {
        lPageSelection = determineCrossSection(lPageSelection, convertPageSelectionFromVector(lPageVector));
      }

      // Stops as soon as two inputs share no page, since further intersections cannot add one.
      if (lPageSelection == null) {
        break;
      }
    }

    //    evaluate the results
    if ((lPageSelection == null) || (lPageSelection.length == 0)) {
      return null;
    }

    //  build the pages, which are in the common crossSection
    int[] lValidPageNumbers = getValidPageNumbers(lPageSelection);

    if ((lValidPageNumbers == null) || (lValidPageNumbers.length == 0)) {
      return null;
    }

    // Side effect: the allowed pages become the parser used by checkAndModifyPagesText and the
    // checker in checkPageSelection; for the example above it holds 3, 4, 5, 8, 9, 10.
    iInputNumberSelection = new NumberSelection(lValidPageNumbers);

    return lValidPageNumbers;
  }

  /**
   * Expands each inclusive pair into its pages, e.g. {{3,5},{8,8}} gives 3, 4, 5, 8; overlapping
   * pairs give repeated numbers.
   */
  private int[] getValidPageNumbers(int[][] pPageSelection) {
    Vector lValidNumbers = new Vector();

    for (int i = 0; i < pPageSelection.length; i++) {
      for (int x = pPageSelection[i][0]; x <= pPageSelection[i][1]; x++) {
        lValidNumbers.addElement(x);
      }
    }

    int[] lReturn = new int[lValidNumbers.size()];
    int i = 0;

    for (Integer lValidNumber : (Vector<Integer>) lValidNumbers) {
      lReturn[i++] = lValidNumber;
    }

    return lReturn;
  }

  /**
   * Checks, whether the text entered in the edit fits according to the jobbag
   */
  void checkAndModifyPagesText() {
    // parse both validates the text against the allowed pages and returns the pairs; the field is
    // then rewritten from those pairs through convertPageSelectionToString.
    String lEnteredPages = iPagesRangeEdit.getText();

    try {
      int[][] lNewSelection = iInputNumberSelection.parse(lEnteredPages);

      iPageSelection = lNewSelection;
      iPagesRangeEdit.setText(convertPageSelectionToString(lNewSelection));

      iPageSelectionEdit = iPagesRangeEdit.getText();
      // fireChange runs only on success, so a rejected entry never reaches the model or the
      // listeners.
      fireChange();
    }
    catch (InvalidNumberException ex) {
      Msg.error(this, "tgc.message.NO_VALID_PAGE", new Object[]{String.valueOf(ex.getNumber())});

      // Restores the last accepted text so that the field does not keep a rejected value.
      iPagesRangeEdit.setText(iPageSelectionEdit);
    }
    catch (InvalidRangeException ex) {
      Msg.error(this, "tgc.message.NO_VALID_PAGE_RANGE", new Object[]{ex.getRange()});

      iPagesRangeEdit.setText(iPageSelectionEdit);
    }
    catch (Exception e) {
      e.printStackTrace();
      Msg.error(this, "tgc.message.ERROR_PARSING_PAGESELECTION", new Object[0]);

      iPagesRangeEdit.setText(iPageSelectionEdit);
    }
  }

  /**
   * Dispatches on the stored form: a Vector from the model, int[][] pairs, or anything else; null
   * and any String, including AllPagesSelection, mean all pages.
   */
  private int[][] checkPageSelection(Object lPageSelectionObject) throws Exception {
    if (lPageSelectionObject != null && !(lPageSelectionObject instanceof String)) {
      if (lPageSelectionObject instanceof Vector) {
        return checkPageSelection((convertPageSelectionFromVector((Vector<Vector<BG_TUInt32>>) lPageSelectionObject)));
      }
      else if (lPageSelectionObject instanceof int[][]) {
        return checkPageSelection((int[][]) lPageSelectionObject);
      }
      else {
        return null;
      }
    }
    else {
      return null; //all pages
    }
  }

  private int[][] checkPageSelection(int[][] lPageSelection) throws Exception {
    // if inputNumberSelection is not created yet, make check to update it
    int[] lValidPageNumbers = null;

    // When iInputNumberSelection is already set, lValidPageNumbers stays null and the all-pages
    // branch below is taken; check clears that field first so that the recomputation always runs
    // from there.
    if (iInputNumberSelection == null) {
      lValidPageNumbers = determinePageRangesCrossSection();
    }

    // No common page among the inputs, or a big job bag, puts the group into all-pages mode.
    if (lValidPageNumbers == null) {
      iAllPagesMode = true;

      return null;
    }

    // A selection rejected by NumberSelection.check is dropped; the caller then shows all pages
    // without setting all-pages mode.
    if (iInputNumberSelection.check(lPageSelection)) {
      return lPageSelection;
    }
    else {
      return null;
    }
  }

  /**
   * Keeps only the first and last element of each inner vector, e.g. [[1,4],[7,7]] becomes
   * {{1,4},{7,7}}; an empty inner vector throws NoSuchElementException.
   */
  private int[][] convertPageSelectionFromVector(Vector<Vector<BG_TUInt32>> pProtocolPageSelection) {
    int[][] lInternalPageSelection = new int[pProtocolPageSelection.size()][2];

    int i = 0;

    for (Vector<BG_TUInt32> lClass : pProtocolPageSelection) {
      lInternalPageSelection[i][0] = lClass.firstElement().intValue();
      lInternalPageSelection[i][1] = lClass.lastElement().intValue();

      i++;
    }

    return lInternalPageSelection;
  }

  /**
   * Requests the page range of the given file from the plugin that knows its file type.
   */
  protected Vector<Vector<BG_TUInt32>> getPageRangeForInfo(BG_TFileInfo pInfo) throws Exception {
    // getPlugIn returns null when no plug-in knows the file type, in which case this call throws
    // NullPointerException.
    return getPlugIn(pInfo.GetFileType()).getPageRange(pInfo.GetURL());
  }

  /**
   * Overlap of two inclusive ranges: [1,10] and [5,20] give [5,10]; [1,3] and [5,8] give null,
   * because start 5 exceeds end 3.
   */
  private int[] determineCrossSection(int[] lRange1, int[] lRange2) {
    int lStart = Math.max(lRange1[0], lRange2[0]);
    int lEnd = Math.min(lRange1[1], lRange2[1]);

    int[] lCrossSection = null;

    if (lStart <= lEnd) {
      lCrossSection = new int[2];

      lCrossSection[0] = lStart;
      lCrossSection[1] = lEnd;
    }

    return lCrossSection;
  }

  /**
   * Intersects every pair of ranges from both lists, ordered by the first list and then the
   * second; returns null, not an empty array, when nothing overlaps.
   */
  private int[][] determineCrossSection(int[][] first, int[][] second) {
    Vector lCrossSections = new Vector();

    for (int i = 0; i < first.length; i++) {
      for (int j = 0; j < second.length; j++) {
        int[] lCrossSection = determineCrossSection(first[i], second[j]);

        if (lCrossSection != null) {
          lCrossSections.addElement(lCrossSection);
        }
      }
    }

    if (lCrossSections.isEmpty()) {
      return null;
    }

    int[][] lReturn = new int[lCrossSections.size()][];

    int k = 0;

    for (Iterator it = lCrossSections.iterator(); it.hasNext(); k++) {
      lReturn[k] = (int[]) it.next();
    }

    return lReturn;
  }

  /**
   * Writes each pair as start-end joined by commas, even for single pages, so {{3,5},{8,8}}
   * becomes "3-5,8-8".
   */
  private String convertPageSelectionToString(int[][] pPageSelection) {
    StringBuffer lStringbuffer = new StringBuffer();

    for (int i = 0; i < pPageSelection.length; i++) {
      if (i == 0) {
        lStringbuffer.append(pPageSelection[i][0]).append("-").append(pPageSelection[i][1]);
      }
      else {
        lStringbuffer.append(",").append(pPageSelection[i][0]).append("-").append(pPageSelection[i][1]);
      }
    }

    return lStringbuffer.toString();
  }

  /**
   * Model form of the pairs; null gives an empty Vector, not AllPagesSelection.
   */
  private Vector<Vector<BG_TUInt32>> convertPageSelectionToVector(int[][] pPageSelection) {
    Vector<Vector<BG_TUInt32>> lReturnVector = new Vector<Vector<BG_TUInt32>>();

    if (pPageSelection == null) {
      return lReturnVector;
    }

    for (int i = 0; i < pPageSelection.length; i++) {
      Vector<BG_TUInt32> lClassVector = new Vector<BG_TUInt32>(2);

      lClassVector.addElement(new BG_TUInt32(pPageSelection[i][0]));
      lClassVector.addElement(new BG_TUInt32(pPageSelection[i][1]));

      lReturnVector.addElement(lClassVector);
    }

    return lReturnVector;
  }

  /**
   * The first registered plug-in whose knows accepts the type wins, so registration order decides
   * when several match; returns null when none does.
   */
  protected TGC_IPagePlugIn getPlugIn(String pExtension) {
    // find corresponding PlugIn
    TGC_IPagePlugIn lPlugIn;

    Iterator lPlugInIte = iPlugInList.iterator();

    while (lPlugInIte.hasNext()) {
      lPlugIn = (TGC_IPagePlugIn) lPlugInIte.next();

      if (lPlugIn.knows(pExtension)) {
        return lPlugIn;
      }
    }

    return null;
  }

  /**
   * Subclasses may override this; updateGroup and radiobuttonsClicked call it on every mode
   * change.
   */
  protected void setEnabledRange(boolean pvalue) {
    iPagesRangeEdit.setEnabled(pvalue);
  }

  /**
   * Mirrors the stored state onto the buttons and the field without firing a change; the field
   * text is written only in range mode.
   */
  private void updateGroup() {
    if (iAllPagesMode || (iPageSelection == null)) {
      iPagesAllRadioButton.setSelected(true);
      iPagesRangeRadioButton.setSelected(false);
      setEnabledRange(false);
    }
    else {
      iPagesAllRadioButton.setSelected(false);
      iPagesRangeRadioButton.setSelected(true);
      setEnabledRange(true);

      iPagesRangeEdit.setText(iPageSelectionEdit);
    }
  }

  /**
   * Runs after either radio button is clicked; the cross section is computed here on demand when
   * setPageSelection has not built it.
   */
  void radiobuttonsClicked() {
    boolean isPagesAllRadioButtonSelected = iPagesAllRadioButton.isSelected();

    setEnabledRange(!isPagesAllRadioButtonSelected);

    if (!isPagesAllRadioButtonSelected) {
      // Skipped when the allowed pages are known or all-pages mode is already set; in the latter
      // case the click is reverted below without a warning.
      if (iInputNumberSelection == null && !iAllPagesMode) {
        int[] lValidPageNumbers = null;

        //not all pages was selected, so update the range and check if the switching is possible
        try {
          lValidPageNumbers = determinePageRangesCrossSection();
        }
        catch (TGC_TPlugInDoesNotKnowException e) {
          iPageSelection = null;
          iPageSelectionEdit = "";
          iInputNumberSelection = new NumberSelection();
        }
        catch (Exception e) {
          Msg.error(this, "tgc.message.Could_not_find_page_range", new Object[]{e.toString()});

          iPageSelection = null;
          iPageSelectionEdit = "";
          iInputNumberSelection = new NumberSelection();
        }

        // Also reached after either catch above, so an error is followed by the no-common-range
        // warning.
        if (lValidPageNumbers == null) {
          Msg.warning(this, "tgc.message.No_common_page_range", new Object[0]);
          iAllPagesMode = true;
        }
      }

      // Forces the all-pages button back on, because range mode has no page to offer.
      if (iAllPagesMode) {
        setEnabledRange(false);

        iPageSelectionEdit = "";
        iPageSelection = null;

        iPagesAllRadioButton.setSelected(true);
        iPagesRangeRadioButton.setSelected(false);
      }

      iPagesRangeEdit.setText(iPageSelectionEdit);
    }

    // Fired for every click, so the model receives the resulting mode even when it was forced
    // back.
    fireChange();
  }

  /**
   * Returns AllPagesSelection or a Vector of two-element BG_TUInt32 vectors; with range selected
   * but no pairs stored, the Vector is empty.
   */
  public Object getPageSelection() {
    Object lReturn;

    if ((iPagesAllRadioButton.isSelected())) {
      lReturn = AllPagesSelection;
    }
    else {
      lReturn = convertPageSelectionToVector(iPageSelection);
    }

    return lReturn;
  }

  public void addPlugIn(TGC_IPagePlugIn pPlugIn) {
    iPlugInList.addElement(pPlugIn);
  }

  public void addChangeListener(ChangeListener aCL) {
    // The new listener is notified at once, so it can read the current state.
    iChangeListeners.add(ChangeListener.class, aCL);
    aCL.stateChanged(new ChangeEvent(this));
  }

  public void removeChangeListener(ChangeListener aCL) {
    iChangeListeners.remove(ChangeListener.class, aCL);
  }

  private class PageEditWatcher extends FocusAdapter implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      checkAndModifyPagesText();
    }

    public void focusLost(FocusEvent e) {
      try {
        checkAndModifyPagesText();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private class PageRangeWatcher implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      radiobuttonsClicked();
    }
  }

  /**
   * Left indent for the range field, so that it starts under the radio button's text: button inset
   * plus icon width plus icon-text gap, minus the parent margin and 2 pixels.
   */
  private int getRadioButtonIndent(BG_TRadioButton pButton) {
    try {
      Insets lParentInsets = pButton.getInsetableMarginInsets();
      Insets lButtonInsets = pButton.getInsets();
      Icon lIcon = UIManager.getIcon("RadioButton.icon");
      int lIconTextGap = UIManager.getInt("RadioButton.textIconGap");

      return (lButtonInsets.left + lIcon.getIconWidth() + lIconTextGap - lParentInsets.left) - 2;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Fixed indent used when any lookup above fails, for example when the look and feel supplies
    // no radio button icon.
    return 18;
  }

  private void changeOptions() {
    iModel.setPageSelection(getPageSelection());
  }

  /**
   * Writes the selection to the model before notifying, so listeners see the model already
   * updated.
   */
  protected void fireChange() {
    changeOptions();

    ChangeEvent lChangeEvent = new ChangeEvent(this);

    Object[] lListeners = iChangeListeners.getListenerList();

    // EventListenerList stores class and listener in alternating slots; stepping back by two
    // notifies the most recently added listener first.
    for (int i = lListeners.length - 2; i >= 0; i -= 2) {
      if (lListeners[i] == ChangeListener.class) {
        ((ChangeListener) lListeners[i + 1]).stateChanged(lChangeEvent);
      }
    }
  }

  /**
   * Reads and writes the option value through an editor copy of the group built by Publishable.
   */
  private static class Editor extends TGFS_TAbstractPublishableEditor {
    public Editor(TGC_TPagesGroup pEditorComponent) {
      super(pEditorComponent);
    }

    protected Object launch() {
      TGC_TPagesGroup lOptionsEditorComponent = (TGC_TPagesGroup) getEditorComponent();
      // In range mode, first parses any pending text, so pages typed but not yet confirmed with
      // Enter or focus loss are included.
      if (lOptionsEditorComponent.iPagesRangeRadioButton.isSelected()) {
        lOptionsEditorComponent.checkAndModifyPagesText();
      }

      return lOptionsEditorComponent.getPageSelection();
    }

    protected void update(Object pValue) {
      TGC_TPagesGroup lOptionsEditorComponent = (TGC_TPagesGroup) getEditorComponent();
      // Writes the value into the copy's model and then refreshes the copy's controls from it.
      lOptionsEditorComponent.getPagesModel().setPageSelection(pValue);
      lOptionsEditorComponent.update();
    }
  }

  /**
   * Keeps PageSelection as its own option while passing the input and big-job queries to the
   * wrapped model, so the editor copy can change its selection without writing to the original
   * model.
   */
  private static class PagesModel extends TGF_TSimpleOptionsModel implements TGC_IPagesModel {
    private TGC_IPagesModel iDelegate;

    private PagesModel(TGC_IPagesModel pDelegate) {
      iDelegate = pDelegate;
    }

    public BG_TFileInfo[] getChainInputs() {
      return iDelegate.getChainInputs();
    }

    public Object getPageSelection() {
      return getOption("PageSelection");
    }

    public boolean isBigJobBag(boolean pRecurse) {
      return iDelegate.isBigJobBag(pRecurse);
    }

    public Object setPageSelection(Object pPageSelection) {
      return setOption("PageSelection", pPageSelection);
    }
  }

  /**
   * Publishes the group's selection under the option name PageSelection and builds the editor copy
   * on request.
   */
  private static class Publishable extends TGFS_TAbstractPublishable {
    public Publishable(TGC_TPagesGroup pEditorComponent) {
      super(pEditorComponent);
    }

    public String getOptionName() {
      return "PageSelection";
    }

    /**
     * No type info is supplied for this option.
     */
    protected AT_ITypeInfo createTypeInfo() {
      return null;
    }

    public TGFS_TPublicParametersModel getPublicParametersModel() {
      TGC_TPagesGroup lOptionsEditorComponent = (TGC_TPagesGroup) getComponent();

      // Returns null when the group has no pages model; otherwise the model's own public
      // parameters model.
      return (lOptionsEditorComponent.getPagesModel() == null) ? null : lOptionsEditorComponent.getPagesModel().getPublicParametersModel();
    }

    protected void addPublicParameterMouseListener(MouseListener pPublicParameterMouseListener) {
      // Also attaches the listener to the three controls so that clicks on them reach it; the
      // remove method below detaches them before calling the superclass, in the reverse order.
      super.addPublicParameterMouseListener(pPublicParameterMouseListener);

      TGC_TPagesGroup lEditorComponent = (TGC_TPagesGroup) getComponent();
      lEditorComponent.iPagesAllRadioButton.addMouseListener(pPublicParameterMouseListener);
      lEditorComponent.iPagesRangeRadioButton.addMouseListener(pPublicParameterMouseListener);
      lEditorComponent.iPagesRangeEdit.addMouseListener(pPublicParameterMouseListener);
    }

    protected void removePublicParameterMouseListener(MouseListener pPublicParameterMouseListener) {
      TGC_TPagesGroup lEditorComponent = (TGC_TPagesGroup) getComponent();
      lEditorComponent.iPagesAllRadioButton.removeMouseListener(pPublicParameterMouseListener);
      lEditorComponent.iPagesRangeRadioButton.removeMouseListener(pPublicParameterMouseListener);
      lEditorComponent.iPagesRangeEdit.removeMouseListener(pPublicParameterMouseListener);

      super.removePublicParameterMouseListener(pPublicParameterMouseListener);
    }

    protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
      TGC_TPagesGroup lParentEditorComponent = (TGC_TPagesGroup) getComponent();
      PagesModel lOptionsModel = new PagesModel(lParentEditorComponent.getPagesModel());
      // Seeds the copy's model with the group's current selection before the copy is created.
      lOptionsModel.setPageSelection(lParentEditorComponent.getPageSelection());
      TGC_TPagesGroup lOptionsEditorComponent = lParentEditorComponent.createEditorComponent(lOptionsModel, this.getOptionName());
      // Shares the same plug-in Vector, so the copy can read page ranges, and plug-ins added later
      // to either group reach both.
      lOptionsEditorComponent.iPlugInList = lParentEditorComponent.iPlugInList;

      return new Editor(lOptionsEditorComponent);
    }
  }
}
