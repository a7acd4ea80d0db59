package com.ralletor.bg.core.server.ui.general;

import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A manager that selects elements in a list by keyboard input. The way the selection works is
 * thought to support in particular devices like Barcoders.
 *
 */
public class BG_TDefaultKeySelectionManager<T> implements JComboBox.KeySelectionManager {

  /**
   * The formatters used in order to render strings for arbitrary list elements.
   */
  private BG_IFormatter<? super T>[] mFormatters;

  /**
   * The keyboard string being used in the last request for a key selection. This property contains
   * the sequence of characters that were each pressed within one second of the previous one.
   */
  private String mKeyboardInput;

  /**
   * Time of the last insert.
   */
  private long mKeyboardInputTime;

  /**
   * Equals to
   * <code>BG_TDefaultKeySelectionManager((BG_IFormatter[]) null)</code>.
   *
   */
  public BG_TDefaultKeySelectionManager() {
    // The cast makes null the array itself, so the varargs constructor installs the default
    // formatter.
    this((BG_IFormatter<? super T>[]) null);
  }

  /**
   * Constructs a {@code BG_TDefaultKeySelectionManager}. If the <code>pFormatters</code> argument is
   * <code>null</code> we create the manager to use a {@link BG_TDefaultFormatter} as only formatter.
   * Otherwise the given formatters will be used for evaluating the string representation of
   * some object as argument for a keyboard input.
   *
   */
  @SafeVarargs
  public BG_TDefaultKeySelectionManager(BG_IFormatter<? super T>... pFormatters) {
    super();

    mKeyboardInput = "";
    mKeyboardInputTime = 0;

    // If we have no formatters to apply
    if (pFormatters == null) {
      // An explicitly empty array is kept as is, and then no element is ever matched.
      mFormatters = new BG_IFormatter[] { new BG_TDefaultFormatter() };
    } else {
      mFormatters = pFormatters;
    }
  }

  /**
   * Implementation of the {@link JComboBox.KeySelectionManager#selectionForKey(char, ComboBoxModel)}
   * method in order to enable list selection by using a Barcode scanner. The selection algorithm is
   * the following:
   *
   * 1) If a single character is pressed, the search starts at the list element after the currently
   * selected element and wraps around.
   *
   * 2) If another character is pressed within one second, the typed characters are appended and
   * the search starts at the currently selected element.
   *
   * 3) The first element whose string starts with the typed characters is selected. If there is
   * none, the first element containing the typed characters after a space, bracket, underscore or
   * dash is selected.
   *
   * 4) If no such element exists -1 is returned.
   *
   * A single space typed on its own is ignored.
   */
  @Override
  public int selectionForKey(char pChar, ComboBoxModel pModel) {
    long lSystemTime = System.currentTimeMillis();

    // A gap of more than one second starts a new input.
    if (lSystemTime > mKeyboardInputTime + 1000) {
      mKeyboardInput = "";
    }

    mKeyboardInput += pChar;

    // A lone space clears the input and selects nothing.
    if ((pChar == ' ') && (mKeyboardInput.length() == 1)) {
      mKeyboardInput = "";

      return -1;
    }

    mKeyboardInputTime = lSystemTime;

    // Unchecked, because the interface passes a raw model.
    @SuppressWarnings("unchecked")
    ComboBoxModel<T> lModel = pModel;

    return selectionForKeyboardInput(mKeyboardInput, lModel);
  }

  /**
   * Matches the given input against a list model, for each formatter first from the start index to
   * the end of the list and then from the beginning of the list up to the start index.
   */
  private int selectionForKeyboardInput(String pInput, ComboBoxModel<T> pModel) {
    String lInput = pInput.toLowerCase();
    int lIndex = getSelectedIndex(pModel);

    // A single key searches from the element after the selection, so repeated presses cycle
    // through matches. With five elements and index 2 selected, the order is 3, 4, then 0, 1, 2;
    // the current element is chosen again only if nothing else matches.
    if ((pInput.length() == 1) || (lIndex < 0)) {
      lIndex = lIndex + 1;
    }

    int lCount = pModel.getSize();

    // Each formatter searches the whole wrapped list before the next formatter is tried.
    for (BG_IFormatter<? super T> lFormatter : mFormatters) {
      for (int i = 0; i < 2; i++) {
        int lStart;
        int lStop;

        if (i == 0) {
          lStart = lIndex;
          lStop = lCount;
        } else {
          lStart = 0;
          lStop = lIndex;
        }

        int lNextMatch = getNextMatch(lStart, lStop, pModel, lInput, lFormatter);

        if (lNextMatch != -1) {
          return lNextMatch;
        }
      }
    }

    return -1;
  }

  private int getNextMatch(int pStart, int pStop, ComboBoxModel<T> pModel, String pInput,
      BG_IFormatter<? super T> pFormatter) {
    // The input is quoted, so typed regex characters match literally.
    Pattern lPattern = Pattern.compile(".*[ (_-]" + Pattern.quote(pInput) + ".*");

    int lAlternativeMatch = -1;

    for (int i = pStart; i < pStop; i++) {
      T lElement = pModel.getElementAt(i);
      String lText = pFormatter.getString(lElement);

      if (lText != null) {
        lText = lText.toLowerCase();

        // A prefix match returns at once; a separator match counts only if no prefix match follows
        // within this range, yet it still beats prefix matches in the later range.
        if (lText.startsWith(pInput)) {
          return i;
        }

        if ((lAlternativeMatch == -1) && (lPattern.matcher(lText).matches())) {
          lAlternativeMatch = i;
        }
      }
    }

    if (lAlternativeMatch != -1) {
      return lAlternativeMatch;
    }

    return -1;
  }

  /**
   * Returns the index of the element that is identical to the selected item of the model, or -1 if
   * nothing is selected or the item isn't found.
   */
  private int getSelectedIndex(ComboBoxModel<?> pModel) {
    Object lSelected = pModel.getSelectedItem();

    if (lSelected == null) {
      return -1;
    }

    int lCount = pModel.getSize();

    for (int i = 0; i < lCount; ++i) {
      Object lCurrentObject = pModel.getElementAt(i);

      // Identity comparison, so an equal but distinct selected item yields -1.
      if (lSelected == lCurrentObject) {
        return i;
      }
    }

    return -1;
  }
}
