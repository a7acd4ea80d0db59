/*
 * Provides a combo box editor whose text field has a plain 3-pixel left inset in place of the
 * usual border.
 */
package com.ralletor.bg.core.dgc.editor;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class MarginizedComboBoxEditor extends BasicComboBoxEditor {

   public MarginizedComboBoxEditor() {
      JTextField tf = new JTextField();
      tf.setBorder(new EmptyBorder(0, 3, 0, 0));
      editor = tf;
   }
}
