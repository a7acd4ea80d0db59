/*
 * Renders combo box entries as plain labels in the list's colors and font. Any entry whose string
 * form equals `kSeparator` is drawn as a horizontal separator line instead.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

// helper-class for rendering Separator
class ComboBoxTargets extends JLabel implements ListCellRenderer<Object> {
   public static final String kSeparator = "SEPARATOR";
   private JSeparator separator;

   public ComboBoxTargets() {
      setOpaque(true);
      setBorder( new EmptyBorder( 1,1,1,1 ) );
      separator = new JSeparator( JSeparator.HORIZONTAL );      
   }   
   
   @Override
   public Component getListCellRendererComponent(  JList<?> inList,  Object inValue,
                                                   int inIndex,  boolean inIsSelected,  boolean inCellHasFocus ) {
      // the value can be null -> so do not call toString directly
      String tempStr = inValue == null ? "" : inValue.toString();

      // Matching is on the string form, and the same separator component is returned for every
      // separator row. Selection colors are not applied to it.
      if( kSeparator.equals( tempStr ) ) {
         return separator;
      }
      else {
         if( inIsSelected ) {
            setBackground( inList.getSelectionBackground() );
            setForeground( inList.getSelectionForeground() );
         }
         else {
            setBackground( inList.getBackground() );
            setForeground( inList.getForeground() );
         }
         setFont(  inList.getFont() );
         setText(  tempStr );
      }
      return this;
   }
}
