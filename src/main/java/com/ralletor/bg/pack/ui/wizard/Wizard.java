package com.ralletor.bg.pack.ui.wizard;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Frame showing one WizardPage at a time above a fixed button row. run() shows it and blocks the
 * caller until a result is set.
 */
public final class Wizard extends JFrame {
   private static final int WIZARD_RUNNING = 0;
   /** This is the result returned by waitForResult when the user clicks finish. */
   public static final int WIZARD_FINISHED = 1;
   /** This is the result returned by waitForResult when the user cancels the dialog. */
   public static final int WIZARD_CANCELLED = 2;
   /** This is the result returned by waitForResult when waiting is interrupted. */
   public static final int WIZARD_FAILED = 3;
   /**
    * Checked once per class load; any Mac OS X gets the Mac strategy and every other system the
    * Windows one.
    */
   private static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

   private final ReentrantLock lock = new ReentrantLock();
   private final Condition done = lock.newCondition();
   private int result;
   private WizardPage currentPage;
   private WizardStrategy impl;
   private HashMap<String, Object> sharedStorage;
   private ResourceBundle messages;

   /**
    * Construct a new wizard with the given first page.
    * @param page the first page to show in the wizard
    */
   public Wizard(WizardPage page, String title, Locale l) {
      assert page != null;
      // Must be set before initComponents and the window listener, which both read currentPage.
      currentPage = page;// first of all
      messages = ResourceBundle.getBundle("dat.localization.wizard", l);
      sharedStorage = new HashMap<String, Object>();
      // Copies anything the page recorded before construction into the shared map.
      currentPage.setUserInputStorage(sharedStorage);
      result = WIZARD_RUNNING;
      setTitle(title);

      // Initialize implementation based on the OS.
      if (isMac)
         impl = new MacWizardStrategy(this, messages);
      else
         impl = new WindowsWizardStrategy(this, messages);

      initComponents();

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // Fires once the frame is disposed, e.g. by the title bar close button, and then reports
      // WIZARD_CANCELLED unless Finish or Cancel already set the result.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent e) {
            currentPage.onHide();
            if (result == WIZARD_RUNNING) setResult(WIZARD_CANCELLED);
         }
      });

      JButton default_button = impl.getDefaultButton(currentPage);
      // A disabled button is never made the default, so Enter cannot trigger it.
      if (default_button.isEnabled()) {
         getRootPane().setDefaultButton(default_button);
         default_button.requestFocusInWindow();
      }
      FocusManager.getCurrentManager().clearGlobalFocusOwner();
   }

   private void initComponents() {
      final Container contentPane = getContentPane();
      contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.Y_AXIS));

      NextListener backListener = new NextListener(false);
      NextListener nextListener = new NextListener(true);
      FinishListener finishListener = new FinishListener(this, WIZARD_FINISHED);
      FinishListener cancelListener = new FinishListener(this, WIZARD_CANCELLED);
      // The button panel must exist before createPanel. Until then the strategy's button proxies
      // are null and no button state is applied.
      JPanel buttonsPanel = impl.createButtonPanel(backListener, nextListener, finishListener, cancelListener);

      // Now let's add a page to the center.
      final JPanel currentPanel = impl.createPanel(currentPage);
      // The page panel is added first, so changePanel can always replace it at index 0.
      contentPane.add(currentPanel);

      contentPane.add(buttonsPanel);

      setSize(impl.getWindowSize());
      setResizable(false);
   }

   /** Replace the panel inside the container with a new panel. */
   private void changePanel(WizardPage newPage) {
      Container contentPane = getContentPane();
      contentPane.remove(0);
      JPanel newPagePanel = impl.createPanel(newPage);
      contentPane.add(newPagePanel, 0);
      currentPage = newPage;

      // give the default button key recognition
      JButton default_button = impl.getDefaultButton(currentPage);
      if (default_button.isEnabled()) {
         getRootPane().setDefaultButton(default_button);
      }
      FocusManager.getCurrentManager().clearGlobalFocusOwner();

      // notify the new page only if the wizard is already shown
      if (isVisible()) {
         // Before the frame is shown, setVisible(true) attaches the storage and calls onShow
         // instead.
         currentPage.setUserInputStorage(sharedStorage);
         currentPage.onShow();
      }

      // Lays out the replaced panel; without it the new page may not appear until the next layout
      // pass.
      validate();
   }

   class NextListener implements ActionListener {

      private boolean goForward;

      NextListener(boolean goF) {
         goForward = goF;
      }

      public void actionPerformed(ActionEvent e) {
         WizardPage.Transition transition = goForward ? currentPage.getForwardTransition() : currentPage.getBackwardTransition();
         assert transition != null;
         // onHide is called only while visible, matching changePanel, which calls onShow only
         // while visible.
         if (isVisible()) currentPage.onHide();
         changePanel(transition.nextPage(currentPage));
      }
   }

   static class FinishListener implements ActionListener {
      private int resultCode;
      private Wizard wizard;

      public FinishListener(Wizard wizard, int result) {
         this.wizard = wizard;
         this.resultCode = result;
      }

      public void actionPerformed(ActionEvent e) {
         // The result is stored before dispose so waiting threads see the chosen code.
         wizard.setResult(resultCode);
         wizard.dispose();
      }
   }

   /**
    * Set the result. Unblock all threads waiting for it.
    * @param r result to set
    */
   private void setResult(int r) {
      lock.lock();
      try {
         result = r;
         done.signalAll();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Block until the wizard has a result.
    * @return the resulting action of the operation: WIZARD_FINISHED, WIZARD_CANCELLED, ...
    */
   public int waitForResult() {
      lock.lock();
      try {
         // The loop re-checks after every wake-up, since await can return without a signal.
         while (result == WIZARD_RUNNING)
            done.await();
      } catch (InterruptedException e) {
         // Interruption ends the wait with WIZARD_FAILED.
         result = WIZARD_FAILED;
      } finally {
         lock.unlock();
      }
      return result;
   }

   /**
    * Hide or show the wizard.
    * @param visible visible or hidden
    */
   @Override
   public void setVisible(boolean visible) {
      if (visible) {
         // The storage is attached before onShow so the page can read earlier input as soon as it
         // appears.
         currentPage.setUserInputStorage(sharedStorage);
         currentPage.onShow();
      } else {
         currentPage.onHide();
      }
      super.setVisible(visible);
   }

   /**
    * Run the wizard.
    * @return return code of the wizard.
    */
   public int run() {
      setVisible(true);
      return waitForResult();
   }

   /**
    * Returns the user input stored under the given id.
    * @param userInputId user input id
    * @return collected input of the user
    */
   public Object getUserInput(String userInputId) {
      return sharedStorage.get(userInputId);
   }
}
