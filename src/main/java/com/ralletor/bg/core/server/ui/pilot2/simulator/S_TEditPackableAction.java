/*
 * Lets the user edit the object held in the "BG_IPackable { ... }" block around the caret. It
 * locates the span from the marker to the next '}', parses it with BG_THumanReadableInputStream,
 * and renders it as human-readable text in EditPackableDialog. On YES it parses the edited text
 * again, serializes it with BG_TOutputStream and writes the bytes as an indented hex block over
 * the old span. The dialog will not close with YES until the text parses.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

public class S_TEditPackableAction extends AbstractAction
{
   private Window mOwner;
   private JTextComponent mTextComponent;

   public S_TEditPackableAction(Window owner, JTextComponent textComponent)
   {
      super("Edit Packable");

      mOwner = owner;
      mTextComponent = textComponent;
   }

   @Override
   public void actionPerformed(ActionEvent evt)
   {
      try
      {
         // getting current selection or caret position
         String text = mTextComponent.getDocument().getText(
            0, mTextComponent.getDocument().getLength());
         int start = mTextComponent.getSelectionStart();
         int end = mTextComponent.getSelectionEnd();
         // Together with the end + 1 in the '}' search, this makes that search start at the
         // original selection end.
         end = (end > 0) ? (end - 1) : end;

         // finding Packable start and end
         start = text.lastIndexOf("BG_IPackable",
            text.lastIndexOf('{', start - 1));
         // start is the nearest "BG_IPackable" before the last '{' before the caret; end is the
         // first '}' from the selection end on.
         end = text.indexOf('}', end + 1);

         if (end == -1 || start == -1)
         {
            // packable not found
            return;
         }

         // guessing indentation level
         int indent = guessIndentCount(text, start);

         // extracting packable
         String packable_string = text.substring(start, end + 1);

         Object packable = null;

         // trying to read packable as BG_THumanReadableInputStream
         try
         {
            packable = new BG_THumanReadableInputStream(
               new StringReader(packable_string)).ReadObject();
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            Msg.err(mTextComponent, "Failed to read Packable", ex.getLocalizedMessage());
            return;
         }

         // encoding packable to human readable string
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         BG_THumanReadableOutputStream human_stream =
            new BG_THumanReadableOutputStream(buf);
         human_stream.SetAppendBlank(false);
         // The object is shown in the same human-readable form that is parsed back after editing.
         human_stream.WriteObject(packable);

         String content = buf.toString();

         EditPackableDialog dlg = new EditPackableDialog(mOwner);
         dlg.setText(content);
         dlg.setVisible(true);
         if (BG_TOptionPane.Option.YES.equals(dlg.getOption()))
         {
            // yes() has already checked that this text parses, so the re-parse below normally
            // succeeds; other errors reach the outer catch and leave the document unchanged.
            content = dlg.getText();

            // decoding string to packable
            packable =
               new BG_THumanReadableInputStream(new StringReader(content))
               .ReadObject();

            // encoding BG_IPackable to byte array
            buf = new ByteArrayOutputStream();
            BG_TOutputStream packable_stream = new BG_TOutputStream(buf);
            packable_stream.WriteObject(packable);

            byte[] data = buf.toByteArray();

            // new packable output string
            StringBuilder sb = new StringBuilder();

            // Three spaces per level, the same unit guessIndentCount counts.
            StringBuilder indent_sb = new StringBuilder();
            for(int i = 0; i < indent; ++i)
            {
               indent_sb.append("   ");
            }
            String ind = indent_sb.toString();

            sb.append("BG_IPackable {");
            for (int i = 0; i < data.length; ++i)
            {
               // Starts a new line every 64 bytes, indented one level deeper than the block; 130
               // bytes give lines of 128, 128 and 4 hex digits.
               if ((i % 64) == 0)
               {
                  sb.append('\n').append(ind).append("   ");
               }

               // Two lowercase hex digits per byte; a negative byte such as -1 is written as "ff".
               sb.append(String.format("%02x", data[i]));
            }
            // The closing brace goes at the block's own indentation; an empty array gives just the
            // marker line and this brace.
            sb.append('\n').append(ind).append("}");

            // calculating packable length
            end = end - start + 1;

            // write to text component
            content = sb.toString();
            mTextComponent.getDocument().remove(start, end);
            mTextComponent.getDocument().insertString(start, content, null);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   private static int guessIndentCount(String txt, int pos)
   {
      int indent = 0;
      int i = txt.lastIndexOf('\n', pos);
      i = (i == -1) ? 0 : i + 1;
      while (i < pos && txt.charAt(i) == ' ')
      {
         ++indent;
         ++i;
      }

      return indent / 3;
   }

   /**
    * Text dialog whose YES shows an error and stays open while the text does not parse as a
    * human-readable object.
    */
   private class EditPackableDialog extends S_TEditTextDialog
   {
      public EditPackableDialog(Window owner)
      {
         super(owner);

         setTitle("Edit Packable");
      }

      @Override
      public void yes()
      {
         BG_TSwingUtilities.commitWindow(this);

         // validate content
         try
         {
            String txt = getText();

            new BG_THumanReadableInputStream(new StringReader(txt))
            .ReadObject();
         }
         catch (Exception ex)
         {
            Msg.err(this,
               "The content is not a valid BG_THumanReadableInputStream.",
               ex.getLocalizedMessage());

            return;
         }

         super.yes();
      }
   }
}
