/*
 * Builds a titled panel with two radio buttons, "all pages" and "page range", tied to one option
 * of the shared options model. A text field tied to a second option sits under them, with an
 * optional read-only wrapped note below it. Clicking either radio, and each update() call, enables
 * the range field only while the second radio is selected. The field's document filters typed or
 * pasted text down to digits, plus commas and hyphens that directly follow a digit.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class FV_TRangePanel extends JPanel
{
   /**
    * Passed, together with the option names, to both the radio group and the range field.
    */
   private final TGF_IOptions iModel;
   private TGC_TRadioGroup2 iRadios;
   private RangeField iRangeField;

   public FV_TRangePanel( TGF_IOptions model, String radioOptionName, String rangeOptionName, String allPagesDisplayName, String pageRangeDisplayName, String titleDisplayName )
   {
      this(model, radioOptionName, rangeOptionName, allPagesDisplayName, pageRangeDisplayName, titleDisplayName, null);
   }

   public FV_TRangePanel( TGF_IOptions model, String radioOptionName, String rangeOptionName, String allPagesDisplayName, String pageRangeDisplayName, String titleDisplayName, String noteDisplayName )
   {
      super(new GridBagLayout());
      setOpaque(false);

      iModel = model;
      setBorder(new TitledBorder(" " + Loc.translate(titleDisplayName) + " "));

      // The radio values 0 and 1 pair by index with the two display names, so index 1 is the
      // page-range choice that checkOptions tests.
      Object[] inp = {new BG_TUInt32(0L),          new BG_TUInt32(1L) };
      String[] out = {Loc.translate(allPagesDisplayName), Loc.translate(pageRangeDisplayName) };

      iRadios     = new TGC_TRadioGroup2(iModel, radioOptionName, inp, out);
      iRangeField = new RangeField(iModel, rangeOptionName);

      final GridBagConstraints gc = new GridBagConstraints();

      int row = 0;

      gc.insets = new Insets(1, 4, 1, 4);
      gc.gridx = 0; gc.gridy = row++;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      add(iRadios.GetRadioButtons()[0], gc);

      gc.insets = new Insets(1, 4, 1, 4);
      gc.gridx = 0; gc.gridy = row++;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      add(iRadios.GetRadioButtons()[1], gc);

      // The left inset of 24 indents the field under the radio labels. The bottom gap shrinks from
      // 8 to 2 when a note follows, so the note stays close to the field.
      gc.insets = new Insets(1, 24, noteDisplayName != null ? 2 : 8, 4);
      gc.gridx = 0; gc.gridy = row++;
      gc.weightx = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      add(iRangeField, gc);

      if (noteDisplayName != null)
      {
         final JTextArea area = new JTextArea();
         area.setOpaque(false);
         area.setText(Loc.translate(noteDisplayName));
         area.setEditable(false);
         area.setBackground(null);
         area.setLineWrap(true);
         area.setWrapStyleWord(true);
         // A left inset of 26 lines the note's text up with the indented range field above it.
         gc.insets = new Insets(0, 26, 4, 4);
         gc.gridx = 0; gc.gridy = row++;
         gc.weightx = 1;
         gc.anchor = GridBagConstraints.WEST;
         gc.fill = GridBagConstraints.HORIZONTAL;
         add(area, gc);
      }

      final JPanel eggPanel = new JPanel();
      eggPanel.setOpaque(false);

      // to keep the components on the top
      gc.insets = new Insets(0, 0, 0, 0);
      gc.gridx = 0; gc.gridy = row++;
      // With weightx 0 and vertical fill, the filler row takes only the spare height, never width.
      gc.weightx = 0;
      gc.weighty = 1;
      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.VERTICAL;
      add(eggPanel, gc);

      // A single listener serves both radios, so either click re-evaluates the field's enabled
      // state at once instead of waiting for the next update().
      final OnRadioClicked onRadioClicked = new OnRadioClicked();
      iRadios.GetRadioButtons()[0].addActionListener(onRadioClicked);
      iRadios.GetRadioButtons()[1].addActionListener(onRadioClicked);
   }

   void update()
   {
      // The radios are refreshed before checkOptions reads their selection, so the field's enabled
      // state matches the refreshed choice.
      iRadios.update();
      iRangeField.update();
      checkOptions();
   }

   void launch()
   {
      iRangeField.launch();
   }

   void setDisplayNameAllPages(String dispName)
   {
      iRadios.setDisplayName(dispName);
   }

   void setDisplayNamePageRange(String dispName)
   {
      iRangeField.setDisplayName(dispName);
   }

   private void checkOptions()
   {
      // The field is enabled exactly when radio index 1 (page range) is selected.
      iRangeField.setEnabled(iRadios.GetRadioButtons()[1].isSelected());
   }

   private class OnRadioClicked implements ActionListener
   {
      public void actionPerformed(ActionEvent event)
      {
         FV_TRangePanel.this.checkOptions();
      }
   }

   private static class RangeField extends TGC_TTextField
   {
      public RangeField(TGF_IOptions model, String optionName)
      {
         super(model, optionName);
         setDocument(new RangeDocument());
      }

      /**
       * Editor copies built through this factory are RangeFields too, so their constructor
       * installs the same filtering document.
       */
      protected TGC_TTextField createEditorComponent(TGF_IOptions model, String optionName)
      {
         return new RangeField(model, optionName);
      }

      private static class RangeDocument extends PlainDocument
      {
         /**
          * Rebuilds the inserted text in buf, keeping every digit and dropping letters, spaces and
          * other symbols, then inserts only what survived.
          */
         public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
         {
            if (str == null)
               return;

            final StringBuffer buf = new StringBuffer();
            final char[] chars = str.toCharArray();

            for (int i = 0; i < chars.length; i++)
            {
               final char c = chars[i];

               if (Character.isDigit(c))
               {
                  buf.append(c);
               }
               else
               if (c == ',' || c == '-')
               {
                  // A comma or hyphen is kept only if a digit precedes it. For the first inserted
                  // char that digit is the one already in the document at offs-1; otherwise it is
                  // the raw previous char of str. At the document start a leading separator is
                  // dropped.
                  if (offs > 0 || i > 0) // a comma or hyphen is only accepted right after a digit
                  {
                     // The raw neighbour is checked, not buf. Inserting "1,,2" keeps '1', keeps
                     // the first ',' after '1', drops the second ',' after ',', and keeps '2',
                     // giving "1,2". In "1x,", 'x' is dropped and ',' follows 'x', so it is
                     // dropped too.
                     if (Character.isDigit(i == 0 ? getText(offs-1, 1).charAt(0) : chars[i - 1]))
                     {
                        buf.append(c);
                     }
                  }
               }
            }

            super.insertString(offs, buf.toString(), a);
         }
      }
   }
}
