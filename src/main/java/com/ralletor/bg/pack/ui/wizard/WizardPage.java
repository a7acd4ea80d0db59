package com.ralletor.bg.pack.ui.wizard;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Derive from this class to implement a new page that is displayed in a wizard.
 * Use the <code>join()</code> method to link two pages so they can
 * navigate to each other.
 */
public abstract class WizardPage {
   /**
    * This transition ignores the current page and always leads to the stored one.
    */
   private static class GotoPageTransition implements Transition {
      WizardPage pages;

      public GotoPageTransition(final WizardPage page) {pages = page;}

      public WizardPage nextPage(WizardPage currentPage) {return pages;}
   }

   /** Static function to establish a page transition via a tuple of two pages. */
   public static void join(WizardPage parent, WizardPage child) {
      // Links both directions and replaces any transitions either page already had.
      parent.setNextPage(child);
      child.setPreviousPage(parent);
   }

   /** Get the name of this page. */
   public abstract String getTitle();

   /**
    * Derived classes should override this and give a description what
    * the user is supposed to do on this page.
    * Preferably give a single line of text instead of a block paragraph.
    */
    public abstract String getExplanation();

   /** Get the panel associated with this page. */
   public abstract JPanel getPanel();

   /**
    * This method is called just before the page is shown to the user.
    */
   protected void onShow() {
   }

   /**
    * This method is called just before the page is hidden from the user.
    */
   protected void onHide() {
   }

   //*** current navigation state**********************************************
   private Transition backwardTransition;
   private Transition forwardTransition;
   private ButtonProxy backwardButton;
   private ButtonProxy forwardButton;
   private ButtonProxy cancelButton;
   /**
    * These flags record the page's wish even while no buttons are attached. setButtons applies
    * them when the page is shown.
    */
   private boolean backwardButtonEnabled = true;
   private boolean forwardButtonEnabled = true;
   private boolean cancelButtonEnabled = true;
   /**
    * The page keeps its own map until the wizard attaches the shared one.
    */
   private Map<String, Object> userInput = new HashMap<String, Object>();
   private Image sideImage;
   private Image iconImage;

   /** Set the image on the side. */
   public final void setSideImage(Image image) {
      sideImage = image;
   }

   /** Set the top right icon image. */
   public final void setIconImage(Image image) {
      iconImage = image;
   }

   /** Get the image on the side. */
   public final Image getSideImage() {return sideImage;}

   /** Get the top right icon image. */
   public final Image getIconImage() {return iconImage;}

   /** Called internally to attach the navigation buttons to this page. */
   final void setButtons(ButtonProxy back, ButtonProxy forward, ButtonProxy cancel) {
      this.backwardButton = back;
      this.forwardButton = forward;
      this.cancelButton = cancel;

      // The proxies are shared by all pages, so each page reapplies its own flags on every attach.
      forwardButton.setEnabled(forwardButtonEnabled);
      backwardButton.setEnabled(backwardButtonEnabled);
      cancelButton.setEnabled(cancelButtonEnabled);
   }

   final void setUserInputStorage(Map<String, Object> storage) {
      // Values recorded before attaching are copied in and win over the same keys in the shared
      // map. A null storage throws here.
      if (userInput != storage) storage.putAll(userInput);
      userInput = storage;
   }

   //*** transitions ******************************************************

   /**
    * Represents an outgoing transition.
    */
   public interface Transition {
      WizardPage nextPage(WizardPage currentPage);
   }

   /**
    * Set the transition taken by the next button.
    */
   public void setForwardTransition(Transition transition) {
      forwardTransition = transition;
   }

   public void setBackwardTransition(Transition transition) {
      backwardTransition = transition;
   }

   public void setNextPage(WizardPage page) {
      if (null == page)
         setForwardTransition(null);
      else
         setForwardTransition(new GotoPageTransition(page));
   }

   public void setPreviousPage(WizardPage page) {
      if (null == page)
         setBackwardTransition(null);
      else
         setBackwardTransition(new GotoPageTransition(page));
   }

   public Transition getForwardTransition() {
      return forwardTransition;
   }

   public Transition getBackwardTransition() {
      return backwardTransition;
   }

   /**
    * You can enable/disable the next button.
    * @param enable enable or disable the button
    */
   protected final void enableForwardButton(boolean enable) {
      final boolean enableForwardButton = enable;
      Runnable worker = new Runnable() {
         public void run() {
            enableForwardButtonImpl(enableForwardButton);
         }
      };
      try {
         // invokeAndWait blocks until the change is applied. It cannot be used on the event
         // thread, so that case runs directly.
         if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(worker);
         } else {
            worker.run();
         }
      } catch (Throwable e) {
         // Failures are printed and otherwise swallowed; the caller is not told.
         e.printStackTrace();
      }
   }


   protected final void enableForwardButtonImpl(final boolean enable) {
      forwardButtonEnabled = enable;
      // The flag is kept even when it cannot be applied yet. A page without a forward transition
      // never touches the button.
      if (null == forwardButton || null == forwardTransition) return;
      forwardButton.setEnabled(forwardButtonEnabled);
      if (forwardButtonEnabled) {
         // Focus moves to the forward button only when it is re-enabled while Back or Cancel holds
         // focus.
         if (backwardButton != null && backwardButton.ownsFocus() || cancelButton != null && cancelButton.ownsFocus()) {
            forwardButton.requestFocus();
         }
      }
   }

   /**
    * You can enable/disable the previous button.
    * @param enable enable or disable the button
    */
   protected final void enableBackwardButton(boolean enable) {
      final boolean enableBackwardButton = enable;
      Runnable worker = new Runnable() {
         public void run() {
            enableBackwardButtonImpl(enableBackwardButton);
         }
      };
      try {
         if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(worker);
         } else {
            worker.run();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }


   protected final void enableBackwardButtonImpl(boolean enable) {
      backwardButtonEnabled = enable;
      // Like the forward case, the flag is stored first and applied only when a button and
      // transition exist.
      if (null == backwardButton || null == backwardTransition) return;
      backwardButton.setEnabled(backwardButtonEnabled);
      if (backwardButtonEnabled) {
         if (backwardButton.ownsFocus() || cancelButton != null && cancelButton.ownsFocus()) {
            forwardButton.requestFocus();
         }
      }
   }

   /**
    * You can enable/disable the cancel button.
    * @param enable enable or disable the button
    */
   protected final void enableCancellation(boolean enable) {
      final boolean enableCancel = enable;
      Runnable worker = new Runnable() {
         public void run() {
            enableCancellationImpl(enableCancel);
         }
      };
      try {
         if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(worker);
         } else {
            worker.run();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   protected final void enableCancellationImpl(boolean enable) {
      cancelButtonEnabled = enable;
      // Cancel needs no transition, only an attached button.
      if (null == cancelButton) return;
      cancelButton.setEnabled(cancelButtonEnabled);
      if (cancelButtonEnabled) {
         if (cancelButton.ownsFocus() || backwardButton != null && backwardButton.ownsFocus()) {
            forwardButton.requestFocus();
         }
      }
   }

   /**
    * Get the user input associated with this key.
    * @param aInputID input ID whose value you want to retrieve
    * @return user's input for the given ID
    */
   public final synchronized Object getUserInput(String aInputID) {
      // Reads and writes on this page's map are synchronized on the page.
      return userInput == null ? null : userInput.get(aInputID);
   }

   /**
    * This functions enables you to pass arbitrary and and all information that
    * is collected through each wizard page to the caller who initially launched the wizard.
    * @param aInputID input ID that uniquely identifies this input value
    * @param input input value
    */
   public final synchronized void recordUserInput(String aInputID, Object input) {
      assert userInput != null;
      userInput.put(aInputID, input);
   }

   protected void transitionForward() {
      // Goes through the same button path as a user click and does nothing before buttons are
      // attached.
      if (forwardButton != null) forwardButton.click();
   }

   protected void transitionBackward() {
      if (backwardButton != null) backwardButton.click();
   }
}
