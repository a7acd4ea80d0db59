/*
 * Opens a modal dialog filled from a TGFS_TDebugModel's level, flags and current ticket. When the
 * dialog closes, it writes the edited level and flags back to the model unless the user cancelled.
 * The listener holds the model and a helper factory, and the factory must be set through
 * setSWFTFactory before a click for the dialog's Java test to receive it. Besides the two numeric
 * fields, the dialog has two buttons that run a public parameter check on the ticket, one in
 * process and one through a remote call. Each reports its result in a message box and leaves the
 * model unchanged.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TParameterNotFoundException;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Class TGFS_TDebugListener is the action listener
 * when the debug button is clicked.
 */
class TGFS_TDebugListener
      implements ActionListener, BG_IFreeable {
   /**
    * Model operated in.
    */
   private TGFS_TDebugModel iModel;

   /**
    * Handed on to each dialog that actionPerformed opens; it stays null until setSWFTFactory is
    * called.
    */
   private AT_ISWFTPPHelperFactory iSWFTFactory;

   /**
    * Constructor.
    * @param aModel TGFS_TDebugModel
    */
   TGFS_TDebugListener(TGFS_TDebugModel aModel) {
      iModel = aModel;
   }

   /**
    * Only dialogs opened after this call see the new factory, because the factory is passed into
    * each new dialog as it is created.
    */
   void setSWFTFactory(AT_ISWFTPPHelperFactory aSWFTFactory) {
      iSWFTFactory = aSWFTFactory;
   }

   /**
    * Invoked when an action occurs.
    */
   public void actionPerformed(ActionEvent e) {
      // Uses the event source as the owner when it is itself a window, and otherwise its enclosing
      // window; a source that is neither a Window nor a Component fails the cast.
      Window owner = (e.getSource() instanceof Window)
            ? (Window) e.getSource()
            : SwingUtilities.getWindowAncestor((Component) e.getSource());
      // A new dialog is built on every click, so it always starts from the model's current values
      // and not from edits left in an earlier cancelled dialog.
      TGFS_TDebugDialog dialog = new TGFS_TDebugDialog(owner);
      dialog.setDebugLevel(iModel.GetLevel());
      dialog.setDebugFlags(iModel.GetFlags());
      dialog.setTicket(iModel.getCurrentTicket());
      dialog.setSWFTFactory(iSWFTFactory);
      dialog.pack();
      // A null argument centres the dialog on the screen instead of over the owner.
      dialog.setLocationRelativeTo(null);
      // The dialog is modal, so this call blocks until the dialog is closed, and the option read
      // below then reflects the user's choice.
      dialog.setVisible(true);
      // On cancel the model is left as it was; any other option writes both fields back.
      if (BG_TOptionPane.Option.CANCEL.equals(dialog.getOption())) {
         return;
      }

      iModel.SetLevel(dialog.getDebugLevel());
      iModel.SetFlags(dialog.getDebugFlags());
   }

   /**
    * <b>Method release</b><br>
    * Release all the data of the class.
    */
   public void BGFree() {
      try {
         // After this, actionPerformed must not run, because it reads the model without a null
         // check.
         iModel = null;
      } catch (Throwable e) {
      }
   }

   /**
    * Class TGFS_TDebugDialog is a dialog that displays fields
    * where to edit the debug level and debug flags for debugging purpose.
    */
   private static class TGFS_TDebugDialog extends BG_TOptionDialog {
      /** The edit field for editing the debug level */
      private BG_TNumericTextField iDebugLevel;
      /** The edit field for editing the debug flags */
      private BG_TNumericTextField iDebugFlags;

      private BG_TButton iTestPubsJava;
      private BG_TButton iTestPubsCpp;

      private AT_TTicket iTicket;

      private AT_ISWFTPPHelperFactory iSWFTFactory;

      /**
       * Constructor for TDebugDialog.
       *
       * @param aFrame owner window
       */
      public TGFS_TDebugDialog(Window aFrame) {
         super(aFrame);

         setModal(true);
         setTitle("Debug");
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);

         // The flags field gets an upper bound of Integer.MAX_VALUE and keeps the field's own
         // minimum, while the level field gets the full int range; this keeps both values within
         // what the getters' intValue conversion preserves.
         iDebugFlags = new BG_TNumericTextField(10);
         iDebugFlags.setMax(Integer.MAX_VALUE);
         iDebugLevel = new BG_TNumericTextField(10);
         iDebugLevel.setMax(Integer.MAX_VALUE);
         iDebugLevel.setMin(Integer.MIN_VALUE);

         iTestPubsJava = new BG_TButton("Test Public Parameters (Java)");
         iTestPubsJava.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent aE) {
               try {
                  try {
                     // Returns the number of parameters checked, which the success message then
                     // shows.
                     int cnt = AT_TPublicParameterHelper.checkPublicParameters(iTicket, iSWFTFactory);
                     Msg.info(TGFS_TDebugDialog.this,
                           cnt + " Public Parameters successfully tested (Java)!");
                  } catch (AT_TParameterNotFoundException e) {
                     // Rewraps the not-found exception with its detailed toString(true) text as
                     // the message, so the outer handler reports it like any other failure.
                     throw new RuntimeException(e.toString(true), e);
                  }
               } catch (Throwable e) {
                  // Every failure, runtime errors included, ends in an error box and does not
                  // propagate to the event thread.
                  Msg.error(TGFS_TDebugDialog.this,
                        "Public Parameters test (Java) failed!", e);
               }
            }
         });

         iTestPubsCpp = new BG_TButton("Test Public Parameters (C++)");
         iTestPubsCpp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent aE) {
               try {
                  // A new client is opened on each click against the host that Finder returns, and
                  // it is released after the call.
                  BGM_TClient bgmClient = new BGM_TClient(Finder.getHost(), "ShuttleServer");
                  Hashtable ht = new Hashtable();
                  ht.put("M", "TestPublicParameters");
                  ht.put("P1", "");
                  // Sends the ticket as it is at the time of the click, which is null if setTicket
                  // was never called.
                  ht.put("P2", iTicket);             // ticket
                  ht.put("P3", Boolean.TRUE);
                  bgmClient.RPC(ht);
                  bgmClient.CancelConnection();
                  Msg.info(TGFS_TDebugDialog.this,
                        "Public Parameters successfully tested (C++)!");
               } catch (Throwable e) {
                  Msg.error(TGFS_TDebugDialog.this,
                        "Public Parameters test (C++) failed!", e);
               }
            }
         });

         JPanel pTop = new JPanel(new GridLayout(2, 2, 2, 2));
         pTop.add(new JLabel("Debug Flags:"));
         pTop.add(iDebugFlags);
         pTop.add(new JLabel("Debug Level:"));
         pTop.add(iDebugLevel);

         // With the row count fixed at 2, GridLayout ignores the column count, so the two buttons
         // stack one per row.
         JPanel pPub = new JPanel(new GridLayout(2, 2, 2, 2));
         pPub.add(iTestPubsJava);
         pPub.add(iTestPubsCpp);

         JPanel pInt = new JPanel(new BorderLayout(2, 2));
         pInt.add(BorderLayout.NORTH, pTop);
         pInt.add(BorderLayout.CENTER, pPub);
         // Placing everything at NORTH of an outer BorderLayout keeps it at its preferred height
         // when the dialog grows taller.
         JPanel pInt2 = new JPanel(new BorderLayout());
         pInt2.add(BorderLayout.NORTH, pInt);

         setContent(pInt2);

         getYesButton().setVisible(true);
         getCancelButton().setVisible(true);

         pack();
      }

      /**
       * Returns the debugLevel.
       * @return long
       */
      public long getDebugLevel() {
         // Reads the field's Number, narrows it to int and widens it back to long, so only the int
         // range survives; for example, a field value of 7 gives 7L.
         return (long) ((Number) iDebugLevel.getValue()).intValue();
      }

      /**
       * Returns the debugFlags.
       * @return long
       */
      public long getDebugFlags() {
         return (long) ((Number) iDebugFlags.getValue()).intValue();
      }

      /**
       * Sets the debugLevel.
       * @param aLevel The debugLevel to set
       */
      public void setDebugLevel(long aLevel) {
         // The long is stored in the field as is, and getDebugLevel later narrows it to int.
         iDebugLevel.setValue(aLevel);
      }

      /**
       * Sets the debugFlags.
       * @param aFlags debugFlags to set
       */
      public void setDebugFlags(long aFlags) {
         iDebugFlags.setValue(aFlags);
      }

      public void setTicket(AT_TTicket aTicket) {
         iTicket = aTicket;
      }

      public void setSWFTFactory(AT_ISWFTPPHelperFactory aSWFTFactory) {
         iSWFTFactory = aSWFTFactory;
      }

      /**
       * @see java.awt.Component#getMaximumSize()
       */
      public Dimension getMaximumSize() {
         // Minimum and maximum both return the preferred size, so layouts treat the dialog as
         // having a fixed size.
         return getPreferredSize();
      }

      /**
       * @see java.awt.Component#getMinimumSize()
       */
      public Dimension getMinimumSize() {
         return getPreferredSize();
      }

   }
}
