package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A combo box whose elements are values with a localized display text.
 * <p>
 * As values are set using {@link BG_TLocalizedValue} instead of simple objects, this allows the localized texts of the
 * currently selected value to be changed at runtime while still selected.
 * <p>
 * If a value is set that is not in list of values, and {@link #setUnavailableValueAllowed(boolean)} is set to true,
 * then that value will continue to be part of the model and selectable, even if {@link #setLocalizedValues(List)} is
 * run again. If a new unavailable value is set, the old unavailable value is discarded.
 * <p>
 * The elements must be set using {@link #setLocalizedValues(List)} or the constructor.
 * Setting {@link #setEditable(boolean)} to true will throw an exception.
 * <p>
 * A render separator can be provided by adding a null element to the list.
 */
public class BG_TLocalizedComboBox<E> extends BG_TComboBox<BG_TLocalizedValue<E>> {

  private List<BG_TLocalizedValue<E>> iLocalizedValues;
  private boolean iUnavailableValueAllowed = false;
  /**
   * The placeholder and empty-list values both hold a null value, so they are equal to each other
   * and to any element with a null value. They are told apart only by identity (==).
   */
  private BG_TLocalizedValue<E> iPlaceholderValue; //a placeholder shown when nothing is selected
  private BG_TLocalizedValue<E> iEmptyListValue; //a placeholder shown when the list is empty
  private BG_TLocalizedValue<E> iUnavailableValue; //the value, that is not part of the list but is still selectable

  private Color iDefaultForeground;

  /**
   * Creates an empty combo box.
   */
  public BG_TLocalizedComboBox() {
    this(null);
  }

  /**
   * Creates a combo box with the given values. List must not contain multiple values that are equal.
   */
  public BG_TLocalizedComboBox(List<BG_TLocalizedValue<E>> localizedValues) {
    // Wraps the default renderer so that null elements are drawn as separators and placeholder
    // texts are grayed. This happens before updateModel so the first model is already rendered
    // this way.
    setRenderer(new RendererAdapter((ListCellRenderer<Object>)getRenderer()));
    iLocalizedValues = localizedValues;
    updateModel(null);
  }

  /**
   * Sets whether a single unavailable value is permitted and selectable in the combo box. If it is disabled while the
   * unavailable value is selected, that value is removed.
   */
  public void setUnavailableValueAllowed(boolean enabled) {
    iUnavailableValueAllowed = enabled;
    // The unavailable value is dropped only while it is selected. Otherwise it stays and is
    // removed on the next model rebuild when it is no longer needed.
    if (enabled == false && isUnavailableValueSelected()) {
      iUnavailableValue = null;
      updateModel(null);
    }
  }

  public boolean isUnavailableValueAllowed() {
    return iUnavailableValueAllowed;
  }

  /**
   * Sets the text to show when no value is selected yet (the placeholder value is then selected).
   * @param text the text to display when no element is selected
   */
  public void setPlaceholderText(String text) {
    // Takes effect on the next model rebuild. It is not shown immediately.
    iPlaceholderValue = new BG_TLocalizedValue<>(null, text);
  }

  /**
   * Sets the text to show in the empty list (the empty-list value is then selected).
   * @param text the text to display when the list is empty
   */
  public void setEmptyListText(String text) {
    iEmptyListValue = new BG_TLocalizedValue<>(null, text);
  }

  /**
   * Returns whether the selected value is the unavailable value, i.e. a value that is not part of the list of values
   * and is still set because {@link #setUnavailableValueAllowed(boolean)} is {@code true}.
   */
  public boolean isUnavailableValueSelected() {
    if (iUnavailableValue == null) {
      return false;
    }
    BG_TLocalizedValue<E> value = getSelectedLocalizedValue();
    if (iUnavailableValue.equals(value)) {
      return true;
    }
    return false;
  }

  /**
   * Is true if the internal list (not including placeholder values) of values is empty or null.
   */
  public boolean isEmptyList() {
    return iLocalizedValues == null || iLocalizedValues.isEmpty();
  }

  /**
   * Sets the list of values, keeping the current selection.
   * @param values can be null or empty
   */
  public void setLocalizedValues(List<BG_TLocalizedValue<E>> values) {
    iLocalizedValues = values;
    // The current selection is passed back in, so it stays selected or becomes the unavailable
    // value when it is missing from the new list.
    updateModel(getSelectedLocalizedValue());
  }

  /**
   * Gets an {@link Collections#unmodifiableList(java.util.List)} of {@link BG_TLocalizedValue} that were provided
   * manually.<br>
   * Placeholder values, separator and unavailable value will NOT be contained!
   */
  public List<BG_TLocalizedValue<E>> getLocalizedValues() {
    if (iLocalizedValues == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(iLocalizedValues);
  }

  @Override
  public void setEditable(boolean editable) {
    if (editable) {
      throw new IllegalArgumentException("A BG_TLocalizedComboBox cannot be made editable.");
    }
  }

  @Override
  public void setSelectedItem(Object anObject) {
    //null is ignored
    if (anObject == null) {
      return;
    }

    //avoid no-change updates and update-recursion caused by super.setSelectedItem()
    Object selItem = getSelectedItem();
    // Equality compares only the wrapped value, so selecting an item with the same value but a
    // different text does nothing.
    if (selItem != null && selItem.equals(anObject)) {
      return;
    }

    updateModel((BG_TLocalizedValue<E>)anObject);
  }

  /**
   * Sets the currently selected value.
   * @param localizedValue can be null for a placeholder value.
   */
  public void setSelectedLocalizedValue(BG_TLocalizedValue<E> localizedValue) {
    updateModel(localizedValue);
  }

  /**
   * Gets the currently selected value, which may also be the placeholder, empty-list or unavailable value.
   * @return the selected value, or null if nothing is selected
   */
  public BG_TLocalizedValue<E> getSelectedLocalizedValue() {
    return (BG_TLocalizedValue<E>)getSelectedItem();
  }

  /**
   * Returns only the object value part of the selected element, or null if nothing is selected.
   */
  public E getSelectedValue() {
    BG_TLocalizedValue<E> item = getSelectedLocalizedValue();
    if (item == null) {
      return null;
    } else {
      return item.get();
    }
  }

  /**
   * Rebuilds the model and selects the given value.
   * @param currentLocalizedValue the value to select; null selects the placeholder value
   */
  private void updateModel(BG_TLocalizedValue<E> currentLocalizedValue) {
    if (iLocalizedValues != null && !iLocalizedValues.isEmpty()) {
      Vector<BG_TLocalizedValue<E>> values = new Vector<>();
      values.addAll(iLocalizedValues);

      BG_TLocalizedValue<E> currentValue = currentLocalizedValue;
      // Placeholder handling applies only when a placeholder is set. Without one, a null selection
      // falls through to the branches below.
      if ((currentLocalizedValue == null || currentLocalizedValue == iPlaceholderValue || currentLocalizedValue == iEmptyListValue)
          && iPlaceholderValue != null) { //placeholder selection?
        //is there an element with a null value? then select this instead, otherwise add and select the placeholder value
        BG_TLocalizedValue<E> selectableValue = null;
        for (BG_TLocalizedValue<E> value : iLocalizedValues) {
          // An element whose value is null is preferred over adding the placeholder, because it
          // already represents "no value".
          if (value != null && value.get() == null) {
            selectableValue = value;
            break;
          }
        }
        if (selectableValue != null) {
          currentValue = selectableValue;
        } else {
          //add placeholder value
          values.add(0, iPlaceholderValue);
          values.add(1, null);
          currentValue = iPlaceholderValue;
        }
      } else if (currentLocalizedValue != null && currentLocalizedValue != iEmptyListValue && !iLocalizedValues.contains(currentLocalizedValue)) {
        //selected value is not available, but continue to show it as selected
        if (iUnavailableValueAllowed) {
          iUnavailableValue = currentLocalizedValue;
          values.add(0, iUnavailableValue);
          values.add(1, null);
        }
      } else if (iUnavailableValue != null) {
        //check if unavailable value is still unavailable. if yes, add it at the beginning
        if (iLocalizedValues.contains(iUnavailableValue)) {
          iUnavailableValue = null;
        } else {
          values.add(0, iUnavailableValue);
          values.add(1, null);
        }
      }

      //set model first
      DefaultComboBoxModel<BG_TLocalizedValue<E>> model = new DefaultComboBoxModel<>(values);
      // The model is replaced before selecting, so the selection is looked up among the new
      // elements. Going through super skips the no-change check in setSelectedItem.
      setModel(model);

      super.setSelectedItem(currentValue);
    } else {
      //there are no listed values at all, update to unavailable value, empty-list value or placeholder value (in order)
      if (currentLocalizedValue != null && currentLocalizedValue != iEmptyListValue && currentLocalizedValue != iPlaceholderValue) {
        //add the unavailable value as single value, if permitted
        Vector<BG_TLocalizedValue<E>> values = new Vector<>();
        if (iUnavailableValueAllowed) {
          iUnavailableValue = currentLocalizedValue;
          values.add(iUnavailableValue);
        }
        DefaultComboBoxModel<BG_TLocalizedValue<E>> model = new DefaultComboBoxModel<>(values);
        setModel(model);

        super.setSelectedItem(currentLocalizedValue);
      } else {
        //empty-list value available?
        if (iEmptyListValue != null) {
          Vector<BG_TLocalizedValue<E>> values = new Vector<>();
          values.add(iEmptyListValue);
          DefaultComboBoxModel<BG_TLocalizedValue<E>> model = new DefaultComboBoxModel<>(values);
          setModel(model);
          super.setSelectedItem(iEmptyListValue);
        } else {
          //placeholder value available?
          if (iPlaceholderValue != null) {
            Vector<BG_TLocalizedValue<E>> values = new Vector<>();
            values.add(iPlaceholderValue);
            DefaultComboBoxModel<BG_TLocalizedValue<E>> model = new DefaultComboBoxModel<>(values);
            setModel(model);
            super.setSelectedItem(iPlaceholderValue);
          } else {
            setModel(new DefaultComboBoxModel<>());
          }
        }
      }
    }
    updateForeground();
  }

  /**
   * Shows the selected empty-list or placeholder value in the disabled text color, otherwise restores the default
   * foreground color.
   */
  private void updateForeground() {
    if (iDefaultForeground != null) {
      // The real default color is restored first so that getForeground() below never captures the
      // gray color as the default.
      setForeground(iDefaultForeground);
      iDefaultForeground = null;
    }
    Object selectedItem = getSelectedLocalizedValue();
    if (selectedItem == iEmptyListValue || selectedItem == iPlaceholderValue) {
      //remember the default color before graying out
      if (iDefaultForeground == null) {
        iDefaultForeground = getForeground();
      }
      setForeground(UIManager.getColor("Label.disabledForeground"));
    } else {
      if (iDefaultForeground != null) {
        setForeground(iDefaultForeground);
      }
    }
  }

  /**
   * A renderer adapter that renders separators for null elements in the list, and
   * renders the empty-list and placeholder values in the disabled foreground color.
   */
  private class RendererAdapter implements ListCellRenderer<BG_TLocalizedValue<E>> {

    private ListCellRenderer<Object> iDelegate;
    private Component iSeparator = new BG_TSeparatorRendererComponent();

    public RendererAdapter(ListCellRenderer<Object> delegate) {
      iDelegate = delegate;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends BG_TLocalizedValue<E>> list, BG_TLocalizedValue<E> value, int index, boolean isSelected, boolean cellHasFocus) {
      //index == -1 when rendering the selected value in the combo box itself
      //a separator is rendered for a null value inside the list
      if (value == null && index != -1) {
        iSeparator.setFont(list.getFont());
        return iSeparator;
      }
      boolean isSelectable = true;
      if (value == iEmptyListValue || value == iPlaceholderValue) {
        isSelectable = false;
      }
      Color fg = null;
      //the combo box is grayed out, so render with its default color
      if (iDefaultForeground != null) {
        // The list color is changed only for this call and then reset, because the list is shared
        // by all cells. fg holds the color to restore.
        fg = list.getForeground();
        list.setForeground(iDefaultForeground);
      }
      if (isSelectable == false) {
        //gray out empty-list and placeholder values
        if (fg == null) {
          fg = list.getForeground();
        }
        list.setForeground(UIManager.getColor("Label.disabledForeground"));
      }
      Component comp = iDelegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (fg != null) {
        list.setForeground(fg); //reset color
      }
      return comp;
    }

  }
}
