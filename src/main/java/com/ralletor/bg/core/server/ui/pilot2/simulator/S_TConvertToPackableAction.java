package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * Replaces the selected human-readable object text with a "BG_IPackable { ... }" block that holds
 * the object's binary form as hex, indented to match the line the selection starts on.
 */
public class S_TConvertToPackableAction extends AbstractAction
{
   private JTextComponent mTextComponent;
   
   public S_TConvertToPackableAction(Window aOwner, JTextComponent aTextComponent)
   {
      super("Convert to Packable");
      mTextComponent = aTextComponent;
   }

   @Override
   public void actionPerformed(ActionEvent aEvent)
   {
      // Any failure after the first parse is only printed, and the user gets no message.
      try
      {
         // Get the complete text from the text component.
         String textContent = mTextComponent.getDocument().getText(0, mTextComponent.getDocument().getLength());
         // Get the selection start and end.
         int selectionStart = mTextComponent.getSelectionStart();
         int selectionEnd = mTextComponent.getSelectionEnd();
         // If the selection start and end are the same, do nothing.
         if (selectionStart == selectionEnd)
            return;
         
//         Find out how an object should be pretty printed.
//         
//         first find line, from the selection start, backwards until char == '\n' (or 0) is found.
//         Start at linestart and count the number of 'space' characters : 0,1,2,3,4,5,6,7,8,....
//         Then divide by 3, gives 0,0,0,1,1,1,2,2,2,3,.....
         int indentationCount = guessIndentCount(textContent, selectionStart);
         // extract the txt between selectionStart and selectionEnd
         String packableTxt = textContent.substring(selectionStart, selectionEnd);
         // let the HumanReadableInputStream read the packableTxt.
         Object packable = null;
         // If the selection does not parse, the user is told and the document is left untouched.
         try
         {
            BG_THumanReadableInputStream iStream = new BG_THumanReadableInputStream(new StringReader(packableTxt));
            packable = iStream.ReadObject();
         }
         catch (Exception anEx)
         {
            anEx.printStackTrace();
            Msg.err(mTextComponent, "Failed to read Packable", anEx.getLocalizedMessage());
            return;
         }
         // write 'packable' to an OutputStream.
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         // The binary form is written from the object read back from this text output, not from
         // the object parsed out of the selection.
         BG_THumanReadableOutputStream outputStream = new BG_THumanReadableOutputStream(byteStream);
         outputStream.SetAppendBlank(false); // don't append a blank.
         outputStream.WriteObject(packable);
         // Get the bytes as a string.
         String shipString = byteStream.toString();
         // Now read the shipString to a packable again.
         Object shipPackable = new BG_THumanReadableInputStream(new StringReader(shipString)).ReadObject();
         // Write the shipPackable to an OutputStream.
         ByteArrayOutputStream shipByteStream = new ByteArrayOutputStream();
         BG_TOutputStream shipOutputStream = new BG_TOutputStream(shipByteStream);
         shipOutputStream.WriteObject(shipPackable);
         // Get the packable as a byte array.
         byte[] shipPackableByteArray = shipByteStream.toByteArray();
         // indent string to indentationCount
         StringBuilder indentBuilder = new StringBuilder();
         // Each indent unit is three spaces, matching guessIndentCount. For example, a line
         // starting with 7 spaces gives 2 units, so the closing brace gets 6 spaces and each hex
         // line gets 9.
         for (int indentId = 0; indentId < indentationCount; indentId++)
         {
            indentBuilder.append("   ");
         }
         String indentCountString = indentBuilder.toString();
         // write the array to a StringBuilder as %02x, 64 bytes per line, each line prefixed with the indent plus 3 spaces, and close with newline + indent + "}"
         StringBuilder packableBuilder = new StringBuilder();
         packableBuilder.append("BG_IPackable {");
         for (int charId = 0; charId < shipPackableByteArray.length; charId++)
         {
            // A new line starts every 64 bytes, which is 128 hex characters. For example, 130
            // bytes give lines of 64, 64 and 2 bytes. An empty array yields just the opening and
            // closing lines.
            if ((charId % 64) == 0)
            {
               packableBuilder.append('\n');
               packableBuilder.append(indentCountString).append("   ");
            }
            byte shipByte = shipPackableByteArray[charId];
            // %02x on a byte prints negative values as unsigned, so every byte becomes exactly two
            // lowercase hex digits; for example, -1 becomes "ff".
            packableBuilder.append(String.format("%02x", shipByte));
         }
         packableBuilder.append('\n').append(indentCountString).append("}");
         // Compute the number of characters needed to be removed.
         int removeCount = selectionEnd - selectionStart;
         // Convert the result StringBuilder to a String.
         String replacementString = packableBuilder.toString();
         // Remove the selected string from the textComponent.
         mTextComponent.getDocument().remove(selectionStart, removeCount);
         // Replace the selected string with the shipPackable string.
         mTextComponent.getDocument().insertString(selectionStart, replacementString, null);
      }
      catch (Exception anEx)
      {
         anEx.printStackTrace();
      }
   }

   /**
    * Guess the number of 3-space indents that were used to indent the
    * <code>aSelectionStart</code> in the textContent. It is assumed that the <code>aSelectionStart</code> is the
    * first character that was indented.
    * 
    * @param aTextContent the complete text
    * @param aSelectionStart the position of the first selected character
    * @return the number of leading spaces on the line divided by 3
    */
   private static int guessIndentCount(String aTextContent, int aSelectionStart)
   {
      int indentCount = 0;
      // First find the start of the line starting at selectionStart.
      int lineStart = aTextContent.lastIndexOf('\n', aSelectionStart);
      // If the result is -1 then we are on the first line, so set lineStart to 0.
      if (lineStart == -1)
      {
         // There is no newline before the selection, so the line starts at index 0.
         lineStart = 0;
      }
      else
      {
         // If the lineStart == '\n' then increment.
         lineStart += 1;
      }
      // Here we know lineStart <= selectionStart. Count the number of 'space' characters.
      for (int currentCharPos = lineStart; currentCharPos < aSelectionStart && aTextContent.charAt(currentCharPos) == ' '; currentCharPos++)
      {
         // Counting stops at the first non-space character or at the selection start. Tabs are not
         // counted. If the selection begins on a newline, lineStart is past it and the count is 0.
         indentCount++;
      }
      // Integer division drops the remainder; for example, 7 spaces give 2.
      return indentCount / 3;
   }
}
