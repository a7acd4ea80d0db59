/*
 * Offers a button that inserts a chosen template into whichever registered text field last had
 * focus. Each registered field shares one focus handler: gaining focus enables the button on the
 * event thread and records the field as active, and losing focus starts a 500 ms delay that
 * disables the button unless focus came back. The first click creates the chooser and connects it
 * to every registered field. The chooser then calls back TemplateInserted, which writes into the
 * active field and notifies an optional listener. BGFree undoes this wiring.
 */
package com.ralletor.bg.core.server.ui.TemplateChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class InsertSmartNameButton
    extends JButton
    implements ActionListener, ITemplateInsertedListener, BG_IFreeable
{

    private TemplateChooser iChooser = null;
    /**
     * Order matters because iActiveField is an index into this vector; duplicates are allowed, and
     * indexOf always resolves to the first copy.
     */
    public Vector iRegisteredFields = new Vector();
    /**
     * Copied from the field that last gained focus and handed to the chooser each time it is
     * opened.
     */
    private boolean iURLAllowed = false;
    /**
     * -1 means no field has been active yet, and TemplateInserted then does nothing.
     */
    private int iActiveField = -1;
    /**
     * When false, setEnabled is ignored entirely, so the button keeps its current state.
     */
    private boolean iAllowSN = true;
    private ITemplateInsertedListener iListener = null;

    static
    {
        // Runs once at class load, before any constructor translates the caption and tooltip keys.
        Loc.addDatabase("templates");
    }

    /**
     *
     * @param aWithText boolean
     */
    public InsertSmartNameButton(boolean aWithText)
    {
        // The caption is shown only when aWithText is set; the icon is always loaded. The button
        // starts disabled until a registered field gains focus.
        super(aWithText ? Loc.translate("templates.button.caption.template") : null,
              BG_TImageIcon.LoadImageFor("insertsmartnames"));
        setToolTipText(Loc.translate("templates.button.tooltip.template"));
        setEnabled(false);
        addActionListener(this);
    }

    /**
     *
     * @param aWithText boolean
     * @param aField BG_TTemplateTextField
     */
    public InsertSmartNameButton(boolean aWithText, BG_TTemplateTextField aField)
    {
        super(aWithText ? Loc.translate("templates.button.caption.template") : null,
              BG_TImageIcon.LoadImageFor("insertsmartnames"));
        setToolTipText(Loc.translate("templates.button.tooltip.template"));
        setEnabled(false);
        addActionListener(this);
        // Field initializers, including iFocusHandler, run before this body, so the focus handler
        // attached here is never null.
        RegisterTextField(aField);
    }

    /**
     * @param aWithText boolean       Caption on the button.
     * @param aField BG_TTemplateTextField
     * @param aListener ITemplateInsertedListener    Listener, which will be informed if a template is inserted via this button
     */

    public InsertSmartNameButton(boolean aWithText, BG_TTemplateTextField aField,
                                 ITemplateInsertedListener aListener)
    {
        super(aWithText ? Loc.translate("templates.button.caption.template") : null,
              BG_TImageIcon.LoadImageFor("insertsmartnames"));
        setToolTipText(Loc.translate("templates.button.tooltip.template"));
        setEnabled(false);
        addActionListener(this);
        RegisterTextField(aField);

        iListener = aListener;
    }

    /**
     * returns the chooser, creates it lazily, if it's null
     */
    public TemplateChooser GetTemplateChooser()
    {
        /*
         * lazy step
         */
        try
        {
            // Created only once; the fields registered so far are connected to it here, and later
            // ones in RegisterTextField.
            if (iChooser == null)
            {
                iChooser = TemplateChooser.GetInstance(this);
                iChooser.AddTemplateInsertionListener(this);
                /*
                 * register the chooser with all input fields
                 */
                Enumeration e = iRegisteredFields.elements();
                BG_TTemplateTextField lFld;
                while (e.hasMoreElements())
                {
                    lFld = (BG_TTemplateTextField) e.nextElement();
                    lFld.AddTemplateSelectionListener(iChooser);
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions are printed and swallowed, so the result may be null, or a chooser that
            // failed partway through wiring; actionPerformed checks for null.
            ex.printStackTrace();
        }
        return iChooser;
    }

    /**
     *
     * @param aChooser TemplateChooser
     */
    public void SetChooser(TemplateChooser aChooser)
    {
        iChooser = aChooser;
        // Fields registered before this call are hooked to aChooser here, later ones in
        // RegisterTextField. A null argument throws here.
        iChooser.AddTemplateInsertionListener(this);
        Enumeration e = iRegisteredFields.elements();
        while (e.hasMoreElements())
            ((BG_TTemplateTextField) e.nextElement()).AddTemplateSelectionListener(iChooser);
    }

    /**
     *
     * @param aField BG_TTemplateTextField
     */
    public void RegisterTextField(BG_TTemplateTextField aField)
    {
        // A field registered twice is stored twice and gets the focus handler twice.
        iRegisteredFields.addElement(aField);
        if (iChooser != null)
                aField.AddTemplateSelectionListener(iChooser);
        aField.addFocusListener(iFocusHandler);
    }

    /**
     *
     * @param aField BG_TTemplateTextField
     */
    public void SetActiveField(BG_TTemplateTextField aField)
    {
        // A field that was never registered leaves the previous active index unchanged.
        int lIdx = iRegisteredFields.indexOf(aField);
        if (lIdx >= 0)
            iActiveField = lIdx;
    }

    /**
     * while smart names are disallowed, setEnabled has no effect
     * @param aEnabled boolean
     */
    public void SetSNEnabled(boolean aEnabled)
    {
        iAllowSN = aEnabled;
    }

    /**
     *
     * @param aEnabled boolean
     */
    public void setEnabled(boolean aEnabled)
    {
        if (iAllowSN == true)
        {
            super.setEnabled(aEnabled);
            /*
             * when the button gets disabled, the chooser
             * is hidden as well
             */
            if (iChooser != null)
            {
                // Enabling also enables the chooser, but disabling hides the chooser rather than
                // disabling it.
                if (aEnabled)
                {
                    iChooser.setEnabled(true);
                }
                else
                    iChooser.setVisible(false);
            }
        }
    }

    /**
     * One instance serves every registered field and the chooser, so iFocus reflects whether any
     * of them holds focus.
     */
    class FocusHandler
        implements FocusListener
    {
        private boolean iFocus = false;
        private boolean iConsumed = false;

        public void focusGained(FocusEvent aEvent)
        {
            // Temporary focus changes, such as a window deactivating, are ignored so the button
            // does not flicker.
            if (aEvent.isTemporary())
                return;
            iFocus = true;
            if (aEvent.getSource() instanceof BG_TTemplateTextField)
            {
                final BG_TTemplateTextField lEv = (BG_TTemplateTextField) aEvent.getSource();
                // Deferred to the event thread so the enable and the active-field switch happen
                // after the current focus processing.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        setEnabled(true);
                        iURLAllowed = lEv.URLAllowed();
                        SetActiveField(lEv);
                    }
                });
            }
        }

        public void focusLost(FocusEvent aEvent)
        {
            if (aEvent.isTemporary())
             return;
            iFocus = false;
            if (aEvent.getSource() instanceof BG_TTemplateTextField)
            {
                // The delay lets a click on this button, which takes focus from the field, reach
                // actionPerformed and set iFocus back to true before the disable check runs.
                Thread lThread = new Thread(new FocusThread(InsertSmartNameButton.this, aEvent));
                // A daemon thread, so a pending check never keeps the JVM alive.
                lThread.setDaemon(true);
                lThread.start();
            }
        }

        private class FocusThread
            implements Runnable
        {
            InsertSmartNameButton iBut;
            FocusEvent iEv;

            public FocusThread(InsertSmartNameButton aButton, FocusEvent aEv)
            {
                iBut = aButton;
                iEv = aEv;
            }

            public void run()
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // The check and any setEnabled call are moved back onto the event thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        /*
                         * only disable if the focus hasn't come back meanwhile
                         */
                        if (iBut.isEnabled() == true)
                        {
                            // iFocus is read after the delay, not when focus was lost. For
                            // example, when focus moves from field A to field B, A's loss sets it
                            // false and B's gain sets it true, so the button stays enabled.
                            if (iFocus == false)
                                iBut.setEnabled(false);
                        }
                    }
                });
            }

        };

        /**
         * @return boolean
         */
        public boolean GetFocus()
        {
            return iFocus;
        }

        /**
         *
         * @param aFocus boolean
         */
        public void SetFocus(boolean aFocus)
        {
            iFocus = aFocus;
        }
    }

    private FocusHandler iFocusHandler = new FocusHandler();

    /**
     *
     * @param aEvent ActionEvent
     */
    public void actionPerformed(ActionEvent aEvent)
    {
        BGUtilities.setGlobalBusyOn(this);
        /*
         * keeps the button from being disabled when the
         * chooser takes the focus from the input field
         */
        iFocusHandler.SetFocus(true);
        try
        {
            GetTemplateChooser();
            if (iChooser != null)
            {
                // When the chooser gains focus, the handler only sets iFocus, because the source
                // is not a template field, and this keeps a pending disable from firing.
                iChooser.addFocusListener(iFocusHandler);
                iChooser.showDialog();
                // Passes on the URL permission captured from the last focused field.
                iChooser.URLAllowed(iURLAllowed);
            }
            else
                Msg.error(this, Loc.translate("template.error.couldnotopenthetemplatechooser"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Uses the same message as the null case, but adds the exception text.
            Msg.error(this, Loc.translate("template.error.couldnotopenthetemplatechooser", ex.getMessage()));
        }
        finally
        {
            /*
             * always switch it off again
             */
            BGUtilities.setGlobalBusyOff(this);
        }
    }

    /**
     * inserts the template into the active field and informs the optional listener
     * @param aTemplate Template
     */
    public void TemplateInserted(Template aTemplate)
    {
        // The bounds check also covers the -1 start value.
        if (iActiveField >= 0 && iActiveField < iRegisteredFields.size())
        {
            BG_TTemplateTextField lField = (BG_TTemplateTextField) iRegisteredFields.elementAt(iActiveField);
            lField.addTemplate(aTemplate);
            // Focus returns to the field later on the event thread, which runs focusGained again
            // and keeps the button enabled.
            SwingUtilities.invokeLater(new BG_TFocusGrabber(lField));
            /*
             * informs optional listener
             */
            try
            {
                // Listener failures are printed only; the template is already in the field by this
                // point.
                if (iListener != null)
                    iListener.TemplateInserted(aTemplate);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     *
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        // Unhooking the fields and the chooser happens only when a chooser was created.
        removeActionListener(this);
        if (iChooser != null)
        {
            if (iRegisteredFields != null)
            {
                Enumeration e = iRegisteredFields.elements();
                BG_TTemplateTextField lFld = null;
                while (e.hasMoreElements())
                {
                    lFld = (BG_TTemplateTextField) e.nextElement();
                    lFld.RemoveTemplateSelectionListener(iChooser);
                    if (iFocusHandler != null)
                        lFld.removeFocusListener(iFocusHandler);
                }
            }
            if (iFocusHandler != null)
            {
                iChooser.removeFocusListener(iFocusHandler);
                iFocusHandler = null;
            }
            iChooser.RemoveTemplateInsertionListener(this);
            iChooser.BGFree();
            iChooser = null;
        }
        // After this call RegisterTextField and GetTemplateChooser would throw, so the button must
        // not be reused.
        iRegisteredFields = null;
    }
}
