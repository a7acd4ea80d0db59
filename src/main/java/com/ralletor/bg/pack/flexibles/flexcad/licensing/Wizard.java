/*
 * Builds the activation and deactivation wizards, wires them to the adapter classes that call the
 * licensing context, and centres them on screen. The entire-wizard entry points first show a full
 * wizard. If the user saved an offline request successfully, an offline-only wizard follows, and
 * the caller's task runs after the last wizard closes. Callers off the event dispatch thread block
 * until that task has run.
 */
package com.ralletor.bg.pack.flexibles.flexcad.licensing;

import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.flexibles.flexcad.Localization;
import com.ralletor.bg.pack.ui.licensing.ProductKey;
import com.ralletor.bg.pack.ui.licensing.WizardFactory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

public class Wizard {
    
    /**
     * Takes the account, lost-password and offline-services addresses from the context;
     * offlineOnly is passed as 1, otherwise as 0.
     */
    public static com.ralletor.bg.pack.ui.wizard.Wizard createActivationWizard(boolean offlineOnly) {
        LicensingContext context = LicensingContext.getLicensingContext();
        Locale locale = Localization.getLocale();
        com.ralletor.bg.pack.ui.wizard.Wizard wizard = WizardFactory.createSingleApplicationActivationWizard(
                context.getAccountCreationURL(),
                context.getLostPasswordURL(),
                context.getOfflineServicesURL(),
                new ConnectionTest(),
                new ActivationRequestFileSaver(),
                new FileActivator(),
                new Activator(),
                locale, 
                offlineOnly ? 1 : 0);
        centerOnDesktop(wizard);
        return wizard;
    }
    
    public static com.ralletor.bg.pack.ui.wizard.Wizard createDeactivationWizard(boolean offlineOnly) {
        LicensingContext context = LicensingContext.getLicensingContext();
        Locale locale = Localization.getLocale();
        // The wizard gets the context's best product key, rewrapped as a ProductKey.
        ProductKey prodKey = new ProductKey(context.getBestProductKey().asString(), 0x6);
        
        com.ralletor.bg.pack.ui.wizard.Wizard wizard = WizardFactory.createSingleApplicationDeactivationWizard(
                context.getOfflineServicesURL(),
                new ConnectionTest(),
                new DeactivationRequestFileSaver(),
                new FileDeactivator(),
                new Deactivator(),
                prodKey,
                locale, 
                offlineOnly ? 1 : 0);
        centerOnDesktop(wizard);
        return wizard;
    }
    
    /**
     * Is true only when overallresult is "success", action is "save" and method is "offline".
     * Putting the literal first makes a null input give false rather than an exception.
     */
    public static boolean completedInitialOfflineAction(com.ralletor.bg.pack.ui.wizard.Wizard w) {
        boolean result = "success".equals(w.getUserInput("overallresult"));
        boolean action = "save".equals(w.getUserInput("action"));
        boolean method = "offline".equals(w.getUserInput("method"));
        
        return result && action && method;
    }
    
    /**
     * Runs a task and then wakes a thread waiting on a condition guarded by a shared lock.
     */
    private static class PerformTaskAndSignal implements Runnable {
        /**
         * Create the task and signal pair.
         * @param task Task to perform, or null.
         * @param lock Lock guarding the done flag and the condition.
         * @param signalObject Condition to signal when the task ends.
         */
        public PerformTaskAndSignal(Runnable task, Lock lock, Condition signalObject) {
            this.task = task;
            this.lock = lock;
            this.cond = signalObject;
        }
        /**
         * Returns the status of this triplet. If true it means run() has completed.
         */
        public boolean done() { return done; }
        
        /** Performs the task, sets the done bool and signals the cond object. */
        @Override
        public void run() {
            // A null task is allowed; done is still set and the condition signalled.
            if (task != null)
                task.run();
            try {
                // Because done is set and signalled under the lock, a waiter that checks done
                // under the same lock cannot miss the wakeup between its check and its await.
                lock.lock();
                done = true;
                cond.signal();
            } finally {
                lock.unlock();
            }
        }
        private Lock lock;
        private Condition cond;
        private boolean done = false;
        private Runnable task;
    }

    /**
     * Show the given wizard and afterwards run the given task. Depending on the action
     * taken in the given wizard, the user is presented with the second wizard
     * before the task runs.
     */
    private static void runEntireWizardImpl(final Runnable afterwards, final com.ralletor.bg.pack.ui.wizard.Wizard firstWizard, final com.ralletor.bg.pack.ui.wizard.Wizard nextWizard) {
        // When the first wizard closes, the second is shown only after a successful offline save;
        // on either path the task runs once the last wizard has closed.
        firstWizard.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                if (completedInitialOfflineAction(firstWizard)) {
                    nextWizard.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosed(WindowEvent evt) {
                            afterwards.run();
                        }
                    });
                    nextWizard.setVisible(true);
                } else
                    afterwards.run();
            }
        });
        firstWizard.setVisible(true);
    }
    
    /**
     * Like the above method, but when called outside the event dispatch thread
     * it waits until the task has run.
     */
    private static void runEntireWizard(Runnable task, com.ralletor.bg.pack.ui.wizard.Wizard firstWizard, com.ralletor.bg.pack.ui.wizard.Wizard nextWizard) {
        // Off the event thread the task is wrapped to signal a condition, and this thread awaits
        // it in a loop that rechecks done, to cope with spurious wakeups.
        if (!SwingUtilities.isEventDispatchThread()) {
            Lock myLock = new ReentrantLock();
            Condition myCond = myLock.newCondition();
            PerformTaskAndSignal taskAndSignal = new PerformTaskAndSignal(task, myLock, myCond);
            runEntireWizardImpl(taskAndSignal, firstWizard, nextWizard);
            try {
                myLock.lock();
                while (!taskAndSignal.done())
                    myCond.await();
            } catch (InterruptedException e) {
            } finally {
                myLock.unlock();
            }
        } else {
            // On the event dispatch thread, blocking would stop Swing from processing events, so
            // the task just runs later, when the wizards close.
            runEntireWizardImpl(task, firstWizard, nextWizard);
        }
    }
    
    public static void runEntireActivationWizard(Runnable afterwards) {
        // Both wizards are created up front: the first allows online actions, the second is
        // offline-only.
        runEntireWizard(afterwards, Wizard.createActivationWizard(false), Wizard.createActivationWizard(true));
    }
    
    public static void runEntireDeactivationWizard(Runnable afterwards) {
        runEntireWizard(afterwards, Wizard.createDeactivationWizard(false), Wizard.createDeactivationWizard(true));
    }
    
    /**
     * Uses the window's current bounds, so the wizard must already have its size; for example, a
     * 1920x1080 screen and a 600x400 window give location (660, 340).
     */
    private static void centerOnDesktop(com.ralletor.bg.pack.ui.wizard.Wizard w) {
        Dimension d = w.getToolkit().getScreenSize();
        Rectangle r = w.getBounds();
        w.setLocation((d.width - r.width) / 2, (d.height - r.height) / 2);
    }
}
