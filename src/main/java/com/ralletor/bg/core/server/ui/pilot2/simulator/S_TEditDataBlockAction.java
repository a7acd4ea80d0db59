/*
 * Lets the user edit, in a modal dialog, the payload of the BG_TDataBlock text that surrounds the
 * caret in a text component, and then writes a re-encoded block back in its place. actionPerformed
 * finds the block from the "BG_TDataBlock" marker to the next '}' and parses it with
 * BG_THumanReadableInputStream. It tries gunzip on the bytes, then tries to decode them as a
 * packable object, and falls back to UTF-8 text; the result of these tries is kept in a
 * DataBlockEncoding. EditDataBlockDialog shows the content and lets the user change that encoding
 * through DataBlockEncodingDialog. On YES the content is encoded as chosen, optionally gzipped,
 * wrapped in a new BG_TDataBlock and written at the old indentation over the old span.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class S_TEditDataBlockAction extends AbstractAction
{
   /**
    * These three names identify the encodings and are also the combo box items; choices are
    * compared with equals, so the items and these constants must stay identical.
    */
   private final static String ENCODING_HUMAN_READABLE = "BG_IHumanReadable";
   private final static String ENCODING_PACKABLE = "BG_IPackable";
   private final static String ENCODING_UTF_8 = "UTF-8";

   /**
    * Used as the parent of the edit dialog.
    */
   private Window mOwner;
   /**
    * Its document is both the source of the block text and the target of the replacement.
    */
   private JTextComponent mTextComponent;

   public S_TEditDataBlockAction(Window owner, JTextComponent textComponent)
   {
      super("Edit Data Block");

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
         // Stepping back one here and adding one in the '}' search means that search starts at the
         // original selection end; an offset of 0 stays 0, so that search starts at 1.
         end = (end > 0) ? (end - 1) : end;

         // finding Data Block start and end
         start = text.lastIndexOf("BG_TDataBlock",
            text.lastIndexOf('{', start - 1));
         // start is the nearest "BG_TDataBlock" at or before the last '{' before the caret, and is
         // -1 when no '{' precedes the caret; end is the first '}' from the selection end on.
         end = text.indexOf('}', end + 1);

         // If no block encloses the caret, the action does nothing and shows no message.
         if (end == -1 || start == -1)
         {
            // data block not found
            return;
         }

         // guessing indentation level
         int indent = guessIndentCount(text, start);

         // extracting Data Block
         String data_block_string = text.substring(start, end + 1);

         BG_TDataBlock data_block = null;

         // trying to read data block as BG_THumanReadableInputStream
         try
         {
            // A parsed object of another type fails this cast; that error is caught and reported
            // like a parse error.
            data_block = (BG_TDataBlock) new BG_THumanReadableInputStream(
               new StringReader(data_block_string)).ReadObject();
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            Msg.err(mTextComponent, "Failed to read Data Block", ex.getLocalizedMessage());
            return;
         }

         // The defaults describe plain, uncompressed UTF-8 text; the steps below refine them.
         byte[] data = data_block.GetData();
         boolean zipped = false;
         String encoding = ENCODING_UTF_8;

         // checking whether content is zipped
         try
         {
            // Decompression is tried first so that a zipped packable payload can still be decoded
            // below; any exception, such as input without a gzip header, keeps the original bytes
            // and zipped stays false.
            data = unzip(data);
            zipped = true;
         }
         catch (Exception ex)
         {
         }

         String content = null;

         // trying to read raw data as BG_TInputStream
         try
         {
            // If the bytes deserialize as an object, it is re-rendered as human-readable text for
            // editing; any failure leaves content null so the UTF-8 fallback runs.
            Object packable = new BG_TInputStream(
               new ByteArrayInputStream(data)).ReadObject();

            // raw data was BG_IPackable
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            BG_THumanReadableOutputStream out =
               new BG_THumanReadableOutputStream(buf);
            out.SetAppendBlank(false);
            out.WriteObject(packable);

            content = buf.toString();
            encoding = ENCODING_PACKABLE;
         }
         catch (Exception ex)
         {
         }

         // trying to read whole raw data as string (UTF-8)
         if (content == null)
         {
            try
            {
               // If the decoded text itself parses as a human-readable object, the encoding is
               // marked so; this only changes the preselected encoding and enables validation when
               // the dialog's YES is pressed.
               content = new String(data, StandardCharsets.UTF_8);

               // data could still be BG_THumanReadableInputStream
               if (isHumanReadableInputStream(content))
               {
                  encoding = ENCODING_HUMAN_READABLE;
               }
            }
            catch (Exception ex)
            {
            }
         }

         // The dialog is modal, so setVisible returns only after it is closed.
         EditDataBlockDialog dlg = new EditDataBlockDialog(mOwner);
         dlg.setDataBlockEncoding(new DataBlockEncoding(encoding, zipped));
         dlg.setText(content);
         dlg.setVisible(true);
         // Any outcome other than YES leaves the document unchanged.
         if (BG_TOptionPane.Option.YES.equals(dlg.getOption()))
         {
            content = dlg.getText();
            DataBlockEncoding enc = dlg.getDataBlockEncoding();
            BG_TDataBlock new_data_block = null;

            // encoding data block content
            if (ENCODING_PACKABLE.equals(enc.getEncoding()))
            {
               // The edited text is parsed back to an object and serialized in binary form; a
               // parse failure, possible after "Accept Anyway", goes to the outer catch and
               // nothing is written.
               Object packable =
                  new BG_THumanReadableInputStream(new StringReader(content))
                  .ReadObject();

               // encoding BG_IPackable to byte array
               ByteArrayOutputStream buf = new ByteArrayOutputStream();
               new BG_TOutputStream(buf).WriteObject(packable);

               data = buf.toByteArray();

               // Zipping after serialization matches the unzip-then-deserialize order used when
               // reading.
               if (enc.isZipped())
               {
                  data = zip(data);

                  new_data_block = new BG_TDataBlock(data);
               }
               else
               {
                  new_data_block = new BG_TDataBlock(data);
               }
            }
            else if (enc.isZipped())
            {
               // content (maybe BG_THumanReadableOutputStream) is zipped
               data = zip(
                  content.getBytes(StandardCharsets.UTF_8));

               // For the human-readable and UTF-8 encodings the edited text itself is stored as
               // UTF-8 bytes; the two differ only in dialog validation.
               new_data_block = new BG_TDataBlock(data);
            }
            else
            {
               // raw content is just like on screen (not zipped)
               new_data_block = new BG_TDataBlock(
                  content.getBytes(StandardCharsets.UTF_8));
            }

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            BG_THumanReadableOutputStream out =
               new BG_THumanReadableOutputStream(buf);
            out.SetAppendBlank(false);
            // The new block is written at the old block's indentation level, one IncrementIndent
            // per level counted by guessIndentCount.
            for (int i = 0; i < indent; ++i)
            {
               out.IncrementIndent();
            }
            try
            {
               out.WriteObject(new_data_block);
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }
            finally
            {
               // Undoes the increments above, including when the write throws.
               for (int i = 0; i < indent; ++i)
               {
                  out.DecrementIndent();
               }
            }

            // end becomes the length of the old span including its '}', e.g. start 10 and end 25
            // give 16 characters.
            end = end - start + 1;

            // write to text component
            content = buf.toString();
            // The stream's trailing newline is dropped so the replacement adds no extra line break
            // after the block.
            if (content.endsWith("\n"))
            {
               content = content.substring(0, content.length() - 1);
            }
            // Removal and insertion use the same offset, so the new text starts exactly where the
            // old block started.
            mTextComponent.getDocument().remove(start, end);
            mTextComponent.getDocument().insertString(start, content, null);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Counts the spaces from the start of pos's line up to pos, stopping at the first non-space,
    * and returns whole three-space levels: six spaces give 2, seven give 2, a leading tab gives 0.
    */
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

   private static byte[] unzip(byte[] data) throws IOException
   {
      GZIPInputStream gzip_is = null;

      ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
      ByteArrayInputStream bis = new ByteArrayInputStream(data);

      // The GZIPInputStream constructor reads the gzip header, so input that lacks one fails here
      // with an IOException, which the caller treats as "not zipped".
      gzip_is = new GZIPInputStream(bis);

      try
      {
         byte[] buffer = new byte[1024];
         int len;

         // read returns -1 at the end of the stream, which ends the loop.
         while ((len = gzip_is.read(buffer, 0, buffer.length)) > 0)
         {
            buf.write(buffer, 0, len);
         }
      }
      finally
      {
         gzip_is.close();
      }

      return buf.toByteArray();
   }

   private static byte[] zip(byte[] data) throws IOException
   {
      GZIPOutputStream gzip_os = null;

      ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);

      gzip_os = new GZIPOutputStream(buf);
      gzip_os.write(data, 0, data.length);
      // Closing writes the gzip trailer; the bytes taken before closing would be incomplete.
      gzip_os.close();

      return buf.toByteArray();
   }

   /**
    * Returns true when one object can be read from the start of the text; text after that object
    * is not checked.
    */
   private static boolean isHumanReadableInputStream(String txt)
   {
      // checking whether content can be read by
      // BG_THumanReadableInputStream

      try
      {
         new BG_THumanReadableInputStream(new StringReader(txt))
         .ReadObject();

         return true;
      }
      catch (Exception ex)
      {
         return false;
      }
   }

   /**
    * Text dialog with an extra "Encoding..." button; the caller sets the encoding before showing
    * it and reads the possibly changed encoding after it closes.
    */
   private class EditDataBlockDialog extends S_TEditTextDialog
   {
      /**
       * Must be set through setDataBlockEncoding before the dialog is shown, because yes() and the
       * encoding button read it.
       */
      private DataBlockEncoding mDataBlockEncoding;

      public EditDataBlockDialog(Window owner)
      {
         super(owner);

         setTitle("Edit Data Block");
         addActionButton(new BG_TButton(new EditEncodingAction()));
      }

      public void setDataBlockEncoding(DataBlockEncoding dataBlockEncoding)
      {
         mDataBlockEncoding = dataBlockEncoding;
      }

      public DataBlockEncoding getDataBlockEncoding()
      {
         return mDataBlockEncoding;
      }

      @Override
      public void yes()
      {
         BG_TSwingUtilities.commitWindow(this);

         // Only the two structured encodings are validated; text under the UTF-8 encoding is
         // accepted as it is.
         if (ENCODING_HUMAN_READABLE.equals(mDataBlockEncoding.getEncoding()) ||
             ENCODING_PACKABLE.equals(mDataBlockEncoding.getEncoding()))
         {
            // validate content
            try
            {
               String txt = getText();

               new BG_THumanReadableInputStream(new StringReader(txt))
               .ReadObject();
            }
            catch (Exception ex)
            {
               int res = Msg.yesc(this,
                  "The content is not a valid BG_THumanReadableInputStream.",
                  ex.getLocalizedMessage(), "Accept Anyway");
               // Returning without calling super.yes() keeps the dialog open so the user can
               // correct the text.
               if (res != JOptionPane.YES_OPTION)
               {
                  return;
               }
            }
         }

         super.yes();
      }

      private class EditEncodingAction extends AbstractAction
      {
         public EditEncodingAction()
         {
            this.putValue(NAME, "Encoding...");
         }

         @Override
         public void actionPerformed(ActionEvent arg0)
         {
            // The encoding dialog is prefilled from the current choice; only YES replaces it, with
            // a new object.
            DataBlockEncodingDialog dlg = new DataBlockEncodingDialog(
               EditDataBlockDialog.this, mDataBlockEncoding);
            dlg.setVisible(true);
            if (BG_TOptionPane.Option.YES.equals(dlg.getOption()))
            {
               mDataBlockEncoding = dlg.getDataBlockEncoding();
            }
         }
      }
   }

   /**
    * Modal dialog with an encoding combo box and a zipped checkbox, both prefilled from the given
    * encoding.
    */
   private class DataBlockEncodingDialog extends BG_TOptionDialog
   {
      private BG_TCheckBox mZipped;
      private BG_TComboBox<String> mEncoding;

      public DataBlockEncodingDialog(Window owner, DataBlockEncoding enc)
      {
         super(owner);

         setModal(true);
         setTitle("Encoding Options");

         String[] encodings = new String[]{
            ENCODING_HUMAN_READABLE,
            ENCODING_PACKABLE,
            ENCODING_UTF_8
         };
         mEncoding = new BG_TComboBox<String>(encodings);
         // The value passed in is one of the three encoding constants, so it matches an item in
         // the list.
         mEncoding.setSelectedItem(enc.getEncoding());

         mZipped = new BG_TCheckBox("Zipped");
         mZipped.setSelected(enc.isZipped());

         BG_TParameterGroup group = new BG_TParameterGroup();

         BG_TPageBox pageBox = new BG_TPageBox();
         pageBox.add(new BG_TParameterContainer(group, mEncoding,
            new JLabel("Encoding:")));
         pageBox.add(new BG_TParameterContainer(group, mZipped));

         setContent(pageBox);
         getYesButton().setVisible(true);
         getCancelButton().setVisible(true);
         pack();
         setMinimumSize(getPreferredSize());
         setLocationRelativeTo(null);
      }

      @Override
      public Dimension getPreferredSize()
      {
         Dimension dim = super.getPreferredSize();

         // some more width
         dim.width = Math.max(dim.width, 415);

         return dim;
      }

      /**
       * Builds a new value from the widgets' current state each time it is called.
       */
      public DataBlockEncoding getDataBlockEncoding()
      {
         boolean zipped = mZipped.isSelected();
         String encoding = (String) mEncoding.getSelectedItem();

         return new DataBlockEncoding(encoding, zipped);
      }
   }

   /**
    * Pair of an encoding name and a zipped flag, not changed after construction.
    */
   private static class DataBlockEncoding
   {
      private String mEncoding;
      private boolean mZipped;

      public DataBlockEncoding(String encoding, boolean zipped)
      {
         mEncoding = encoding;
         mZipped = zipped;
      }

      public String getEncoding()
      {
         return mEncoding;
      }

      public boolean isZipped()
      {
         return mZipped;
      }
   }
}
