/*
 * Starts an asynchronous download of a URL written as single-line BG_TURL { ... } text around the
 * caret or selection in a text component. It finds that object text, parses it with the
 * human-readable input stream, and passes it to a file downloader. The downloader is bound to the
 * owner window and the resource container's host and saves to the downloads folder.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFileDownloader;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

public class S_TDownloadUrlAction extends AbstractAction
{
   private JTextComponent mTextComponent;
   private Window mOwner;

   public S_TDownloadUrlAction(Window aOwner, JTextComponent aTextComponent)
   {
      super("Download URL");
      mOwner = aOwner;
      mTextComponent = aTextComponent;
   }

   @Override
   public void actionPerformed(ActionEvent aEvent)
   {
      try
      {
         String textContent = mTextComponent.getDocument().getText(0, mTextComponent.getDocument().getLength());
         int selectionStart = mTextComponent.getSelectionStart();
         int selectionEnd = mTextComponent.getSelectionEnd();
         // After this step back, the closing-brace search at selectionEnd + 1 starts at the
         // original selection end, so a caret placed just before '}' still finds it.
         if (selectionEnd > 0)
            selectionEnd = selectionEnd - 1;
         // When the selection starts at 0 the brace search gets index -1, both searches return -1,
         // and the action returns.
         int searchStart = textContent.lastIndexOf('{', selectionStart - 1);
         int startIndex = textContent.lastIndexOf("BG_TURL", searchStart);
         int endIndex = textContent.indexOf('}', selectionEnd + 1);
         if ((endIndex == -1) || (startIndex == -1))
         {
            return;
         }
         
         String objectToParse = textContent.substring(startIndex, endIndex + 1);
         // Check that we don't have a nl in objectToParse.
         if (objectToParse.contains("\n"))
            return;
         
         BG_TURL url = null;
         try
         {
            BG_THumanReadableInputStream iStream = new BG_THumanReadableInputStream(new StringReader(objectToParse));
            // A parse error or an object that is not a BG_TURL leaves url null, so nothing is
            // downloaded.
            url = (BG_TURL) iStream.ReadObject();
         }
         catch (Exception anEx)
         {
            anEx.printStackTrace();
         }
         
         if (url != null)
         {
            File downloadsFolder = BGUtilities.getDownloadsFolder();
            BG_TFileDownloader downLoader = new BG_TFileDownloader(mOwner, BG_TResourceContainer.getInstance().GetHost());
            downLoader.setDestinationFolder(downloadsFolder);
            downLoader.downloadFileAsync(url);
         }
      }
      catch (Exception anEx)
      {
         anEx.printStackTrace();
      }
   }

}
