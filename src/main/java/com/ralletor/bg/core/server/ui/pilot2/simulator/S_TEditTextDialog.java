/*
 * Modal 700x500 text dialog whose text area has a popup menu of formatting, nested-edit and URL
 * actions, and whose menu shortcut key plus F opens a find action. Callers fill it with setText,
 * show it, check the option chosen and read the result with getText.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class S_TEditTextDialog extends BG_TOptionDialog
{
   private JTextArea mText;

   public S_TEditTextDialog(Window owner)
   {
      super(owner);

      // Modal so that setVisible blocks the caller until the dialog closes, which the edit actions
      // rely on before reading the option.
      setModal(true);

      setTitle("Edit Text");

      mText = new S_TTextArea();

      JPopupMenu menu = new JPopupMenu();
      menu.add(new S_TFormatJsonAction(mText, false));
      menu.add(new S_TFormatXmlAction(mText, false));
      menu.add(new S_TFormatUrlAction(mText, true));
      menu.add(new S_TFormatUrlAction(mText, false));
      menu.addSeparator();
      menu.add(new S_TMinifyJsonAction(mText));
      menu.addSeparator();
      // These actions work on this dialog's own text area with the dialog as owner, so their edit
      // dialogs can open on top of this one.
      menu.add(new S_TEditTextAction(this, mText));
      menu.add(new S_TEditDataBlockAction(this, mText));
      menu.addSeparator();
      menu.add(new S_TOpenUrlAction(this, mText));
      menu.add(new S_TDownloadUrlAction(this, mText));
      mText.setComponentPopupMenu(menu);

      setContent(new JScrollPane(mText));
      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);

      Dimension size = new Dimension(700, 500);
      setMinimumSize(size);
      setPreferredSize(size);
      pack();
      setLocationRelativeTo(null);

      // find key stroke (menu shortcut key + f)
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // The menu shortcut mask is the platform's usual shortcut modifier, such as Ctrl on most
      // systems and Command on macOS.
      KeyStroke key_stroke = KeyStroke.getKeyStroke(KeyEvent.VK_F,
         toolkit.getMenuShortcutKeyMask());
      // WHEN_IN_FOCUSED_WINDOW makes the shortcut work whichever component in the dialog has
      // focus.
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(key_stroke, "find");
      getRootPane().getActionMap().put("find",
         new S_TFindTextAction(this, mText));
   }

   public void setText(String txt)
   {
      mText.setText(txt);
   }

   public String getText()
   {
      return mText.getText();
   }
}
