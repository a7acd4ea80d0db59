/*
 * Edits the double-quoted string around the caret as plain text. It scans backward and forward for
 * quotes not preceded by a backslash, decodes the quoted literal with
 * BG_THumanReadableInputStream, and shows it in S_TEditTextDialog. On YES it encodes the edited
 * text with BG_THumanReadableOutputStream and replaces the quoted span. Spans that cover more than
 * one line are ignored.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

public class S_TEditTextAction extends AbstractAction
{
   private Window mOwner;
   private JTextComponent mTextComponent;

   public S_TEditTextAction(Window owner, JTextComponent textComponent)
   {
      super("Edit Text");

      mOwner = owner;
      mTextComponent = textComponent;
   }

   @Override
   public void actionPerformed(ActionEvent arg0)
   {
      try
      {
         // getting current selection or caret position
         String text = mTextComponent.getDocument().getText(
            0, mTextComponent.getDocument().getLength());
         int start = mTextComponent.getSelectionStart();
         int end = mTextComponent.getSelectionEnd();
         end = (end > 0) ? (end - 1) : end;

         // finding string start and end
         while (start != -1)
         {
            start = text.lastIndexOf('"', start - 1);
            // Stops at a quote at index 0 or one not preceded by a backslash; in a"x\"y" with the
            // caret on y, the escaped quote at 5 is skipped and start becomes 2.
            if (start == 0 || start > 0 && text.charAt(start - 1) != '\\')
            {
               break;
            }
         }
         while (end != -1)
         {
            end = text.indexOf('"', end + 1);
            // end is moved one past the closing quote so that substring includes it; in the same
            // example the quote at 7 gives end 8 and the span "x\"y".
            if (end > 0 && text.charAt(end - 1) != '\\')
            {
               end = end + 1;
               break;
            }
         }

         if (end == -1 || start == -1)
         {
            // string not found
            return;
         }

         // extracting string
         String str = text.substring(start, end);

         // check for multiline string
         if (str.contains("\n"))
         {
            // A line break in the span means the two quotes found are on different lines, so
            // nothing is edited.
            return;
         }

         String str_content = str;

         // trying to read string as BG_THumanReadableInputStream
         try
         {
            // If the literal does not parse as a String, the raw span, quotes included, is shown
            // instead and the error is only printed.
            str_content = (String) new BG_THumanReadableInputStream(
               new StringReader(str)).ReadObject();
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }

         // show edit dialog
         S_TEditTextDialog dlg = new S_TEditTextDialog(mOwner);
         dlg.setText(str_content);
         dlg.setVisible(true);
         if (BG_TOptionPane.Option.YES.equals(dlg.getOption()))
         {
            // encoding content back to BG_THumanReadableOutputStream
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            BG_THumanReadableOutputStream human_stream =
               new BG_THumanReadableOutputStream(buf);
            human_stream.SetAppendBlank(false);
            try
            {
               // The text is encoded back in the same human-readable form that was decoded above.
               human_stream.WriteObject(dlg.getText());
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }

            String new_txt = buf.toString();
            if (new_txt.endsWith("\n"))
            {
               new_txt = new_txt.substring(0, new_txt.length() - 1);
            }

            // write to text component
            mTextComponent.getDocument().remove(start, end - start);
            // The old span from start to end, both quotes included, was removed just above, so the
            // new literal goes in at the same offset.
            mTextComponent.getDocument().insertString(start, new_txt, null);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
}
