package com.ralletor.bg.pack.ui.components;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/** A simple utility class to allow any TextField to be extended
 * to support a generic value paradigm. An abstract method is
 * provided which should return the current internal value/state
 * of the field. Clients operating on the generalized value
 * type will never need to parse the TextField. */
public abstract class FormattedField<T> extends JTextField {
  /** An input verifier class that does not allow the user
   * to switch editors without entering a constraint-satisfying
   * value into the field. */
  private class FieldVerifier extends InputVerifier {
    /**
     * Focus cannot leave until the text parses to non-null and passes every constraint.
     */
    @Override public boolean verify(JComponent input) {
      T val = FormattedField.this.parseText();
      return val != null && satisfiesConstraints(val);
    }
  }
  
  /** Focus listener that selects all on focus acquired,
   * and parses text on focus lost. */
  private class FieldFocusListener implements FocusListener {
    public void focusGained(FocusEvent e) {
      selectAll();
    }
    public void focusLost(FocusEvent e) {
      // Commit on focus loss; invalid text leaves the internal and last good values unchanged.
      commitAndGetValue();
    }
  }
  
  private T iValue;
  private T iLastGood;
  
  private ArrayList<FieldChangeListener<T>> iChangeListeners = new ArrayList<FieldChangeListener<T>>();
  private ArrayList<FieldConstraint<T>> iConstraints = new ArrayList<FieldConstraint<T>>();
  
  public void addChangeListener(FieldChangeListener<T> change_listener) {
    iChangeListeners.add(change_listener);
  }
  
  public void removeChangeListener(FieldChangeListener<T> change_listener) {
    iChangeListeners.remove(change_listener);
  }
  
  public void addConstraint(FieldConstraint<T> constraint) {
    iConstraints.add(constraint);
  }
  
  public void removeConstraint(FieldConstraint<T> constraint) {
    iConstraints.remove(constraint);
  }
  
  /** Reads the text currently in the field and attempts to
   * parse it into a value. Returns null on failure. */
  public abstract T parseText();
  
  /** Converts the given value to a string. It is not necessary
   * that the reverse transformation be implemented via the parseText
   * method. Default behavior is to use the value's toString method. */
  public String valueToString(T val) {
    return val.toString();
  }
  
  public void setInternalValue(T new_value) {
    // new_value must not be null, since equals is called on it; an equal value notifies no
    // listener.
    if (new_value.equals(iValue)) return;
    
    iValue = new_value;
    
    // Listeners are notified in the order they were added, and only on a real change.
    for (FieldChangeListener<T> listener : iChangeListeners)
      listener.valueChanged(iValue);
  }
  
  /** Our internal, known "value"-ness. May not correspond
   * to the current contents of the field. Intended to hold
   * the "last good" reading. */
  public T getInternalValue() {
    return iValue;
  }
  
  /** Attempts to parse the value; if it parses and satisfies all constraints,
   * it becomes the internal value. Returns the internal value. Call whenever
   * you need to act upon the field's current state. */
  public T commitAndGetValue() {
    T val = parseText();
    if (val != null && satisfiesConstraints(val)) {
      // Listeners see the new value before the text is rewritten below.
      setInternalValue(val);
      setLastGoodValue(val);
      // Replaces the typed text with the valueToString form of the accepted value.
      setText(valueToString(val));
    }
    
    // When parsing or a constraint fails, this is still the previous accepted value.
    return getInternalValue();
  }
  
  public boolean satisfiesConstraints(T val) {
    // Checked in the order added, stopping at the first rejection; with no constraints every value
    // passes.
    for (FieldConstraint<T> constraint : iConstraints)
      if (!constraint.valueAllowed(val)) return false;
    return true;
  }
  
  /**
   * Shared by both constructors; with the default valueToString, initial_value must not be null.
   */
  private void init(T initial_value) {
    iValue = initial_value;
    iLastGood = initial_value;
    
    setText(valueToString(iValue));
    
    // set our verification behavior
    setInputVerifier(new FieldVerifier());
    
    // and focus behavior
    addFocusListener(new FieldFocusListener());
    
    // and keyboard behavior
    
    // enter only moves focus on when the value is valid, otherwise it beeps
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
    // Invalid input beeps and selects all for retyping; valid input only moves focus, and focus
    // loss then commits.
    getActionMap().put("check", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        T val = parseText();
        if (val == null || !satisfiesConstraints(val)) {
          Toolkit.getDefaultToolkit().beep();
          selectAll();
        } else {
          transferFocus();
        }
      }
    });
    
    // allow escape to restore the last good value
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    getActionMap().put("escape", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Restores the text of the last good value; the focus loss from transferFocus then commits
        // that text.
        setText(valueToString(getLastGoodValue()));
        transferFocus();
      }
    });
  }
  
  // constructs a formatted field with the given column capacity
  public FormattedField(int columns, T initial_value) {
    super(columns);
    init(initial_value);
  }
  
  public FormattedField(T initial_value) {
    init(initial_value);
  }
  
  protected T getLastGoodValue() {
    return iLastGood;
  }
  
  protected void setLastGoodValue(T new_val) {
    iLastGood = new_val;
  }
}
