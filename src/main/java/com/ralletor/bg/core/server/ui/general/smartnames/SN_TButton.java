/*
 * Toolbar-style button that opens, or reuses, the smart-name dialog of its window for a shared
 * SN_TModel. It keeps the model's active text field and URL-allowed flag in step with the
 * SN_TTextField the user is working in. With a single registered field, that field is set active
 * directly. From two fields on, a focus listener switches the active field and enables or disables
 * the button as focus moves among the fields, the button and the dialog. Embedded mode stops focus
 * from toggling the enabled state, and clicks then target the first field. BGFree detaches the
 * listeners and must be the last call made on the button.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

//////////////////////////////////////////////////////////////////////
public class SN_TButton extends JButton {
    static {
        // Class initialisation registers the "templates" texts before the constructor translates
        // its caption and tooltip.
        Loc.addDatabase("templates");
    }

// helpers
    private SN_TModel iModel = null;
    /**
     * While false, setEnabled ignores every request, so focus handling cannot re-enable a button
     * switched off through SetButtonEnabled(false).
     */
    private boolean iAllowSN = true;
    /**
     * Fields in registration order; index 0 is the field an embedded click targets.
     */
    private ArrayList<SN_TTextField> iRegisteredFields = new ArrayList<SN_TTextField>(5);
    /**
     * When true, focus changes never alter the enabled state, and each click first activates field
     * 0.
     */
    private boolean mEmbedded = false;
    private FocusHandler iFocusHandler = new FocusHandler();
    private ActionHandler iAL = new ActionHandler();
    
//////////////////////////////////////////////////////////////////////
    public void setEmbedded(boolean aEmbedded) {
        mEmbedded = aEmbedded;
    }
    
    /**
     * With aIncludeText false the button shows only the icon; the tooltip is set either way.
     */
    public SN_TButton(final SN_TModel aModel, final boolean aIncludeText) {
        super(aIncludeText ? Loc.translate("templates.button.caption.template") : null,
                BG_TImageIcon.LoadImageFor("insertsmartnames"));
        iModel = aModel;

        setToolTipText(Loc.translate("templates.button.tooltip.template"));
        addActionListener(iAL);
    }

    /**
     * Returns null while the button is not inside a window; otherwise it passes through whatever
     * SN_TDlg.getDialog returns for that window.
     */
    public SN_TDlg GetSNDlg() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window == null) {
            return null;
        } else {
            SN_TDlg dlg = SN_TDlg.getDialog(window);
            return dlg;
        }
    }

    //TODO remove method
    @Deprecated
    public void SetSmartNamesDlg(SN_TDlg aDlg) {
        // do nothing
    }

// RegisterTextField()
//   sets received text field to be the one to work with
///////////////////////////////////
    public void RegisterTextField(SN_TTextField aSNField) {
        // The first field becomes active at once and its URL flag is copied. On the second
        // registration the focus handler is attached to both fields, since the first had none;
        // each later field gets it individually. So focus tracking only exists with two or more
        // fields.
        iRegisteredFields.add(aSNField);
        if(iRegisteredFields.size() == 1) {
            // if its only one set as active
            // TBD consider removing event listener
            iModel.SetActiveTextField(aSNField.GetID());
            iModel.SetURLAllowed(aSNField.URLAllowed());
        } else if(iRegisteredFields.size() == 2) {
           // now register also for focus
           // but only for first 2
            iRegisteredFields.get(0).addFocusListener(iFocusHandler);
            iRegisteredFields.get(1).addFocusListener(iFocusHandler);
        } else {
            // addFocusListener for all else
            aSNField.addFocusListener(iFocusHandler);
        }
    } // RegisterTextField()

    ///////////////////////////////////
    public void unregisterTextField(SN_TTextField aSNField) {
        // When the count drops to one, the remaining field loses the handler and becomes active,
        // the same state as a single registration. With none left, the active id becomes -1 and
        // URLs are allowed.
        iRegisteredFields.remove(aSNField);
        aSNField.removeFocusListener(iFocusHandler);
        if(iRegisteredFields.isEmpty()) {
            iModel.SetActiveTextField(-1);
            iModel.SetURLAllowed(true);
        } else if(iRegisteredFields.size() == 1) {
            // if its only one set as active
            // TBD consider removing event listener
            SN_TTextField field = iRegisteredFields.get(0);
            field.removeFocusListener(iFocusHandler);
            iModel.SetActiveTextField(field.GetID());
            iModel.SetURLAllowed(field.URLAllowed());
        }
    }

///////////////////////////////////
    public void SetActiveField(SN_TTextField aField) {
        iModel.SetActiveTextField(aField.GetID());
    } // SetActiveField()

///////////////////////////////////
    public void SetButtonEnabled(final boolean aEnable) {
        // Calls super directly, because the override below would drop an enable request while the
        // flag was still false.
        iAllowSN = aEnable;
        super.setEnabled(aEnable);
    }

    @Override
    public void setEnabled(boolean b) {
        if(iAllowSN) {
            super.setEnabled(b);
        }
    }

    /**
     * Listeners are removed only when more than one field is registered, matching
     * RegisterTextField, which attaches them only from the second field. The list is set to null
     * afterwards, so no register, unregister or embedded click may follow.
     */
    public void BGFree() {
        removeActionListener(iAL);
        if (iFocusHandler != null &&  iRegisteredFields.size() > 1) {
            for (SN_TTextField field : iRegisteredFields) {
                field.removeFocusListener(iFocusHandler);
            }
        }
        iFocusHandler = null;
        iRegisteredFields.clear();
        iRegisteredFields = null;
        // others don't need to be freed
    } // BGFree

// enables the button when a registered field gains focus and disables it
// when the focus moves away from the registered fields and the dialog
///////////////////////////////////////////////////////////////////////////////////
    private class FocusHandler implements FocusListener {
        public void focusGained(final FocusEvent aEv) {
            try {
                // Temporary focus gains are ignored; only permanent ones change the active field.
                if(aEv.isTemporary()) {
                    // no-op
                } else if (aEv.getSource() instanceof SN_TTextField) {
                    final SN_TTextField txf = (SN_TTextField) aEv.getSource();
                    // Deferred to the event queue so the update runs after the current focus event
                    // has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if(!mEmbedded) {
                                if (iRegisteredFields.size() > 1) {
                                    setEnabled(true);
                                }
                            }
                            iModel.SetURLAllowed(txf.URLAllowed());
                            SetActiveField(txf);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void focusLost(FocusEvent aEv) {
            try {
                // Guards events that arrive after BGFree has nulled the list.
                if (iRegisteredFields == null) {
                    return;
                }
                // A lone field never disables the button.
                if(iRegisteredFields.size() <= 1) {
                    return;
                }
                if(aEv.isTemporary()) {
                    // ignore
                    return;
                }
                // guard, ensure only textfields in here
                if (!(aEv.getSource() instanceof SN_TTextField)) {
                    // do nothing note should not happen anyway
                    return;
                }

                // The opposite component is null when focus leaves to another window, so the
                // button is disabled in that case.
                Component otherComp = aEv.getOppositeComponent();
                if (otherComp == SN_TButton.this) {
                    // clicking the button should not disable, but of course enable
                    return;
                }
                for (SN_TTextField txf : iRegisteredFields) {
                    if (otherComp == txf) {
                        // one of the registered fields
                        return;
                    }  
                }
                // Focus moving into this window's smart-name dialog also keeps the button enabled.
                if (otherComp != null && SwingUtilities.getWindowAncestor(otherComp) == GetSNDlg())
                    return; //IMPORTANT: otherwise focus switching code cleans up
                            //the dialog like closing it etc
                // other wise set disabled
                if(!mEmbedded) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setEnabled(false);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // focusLost()
    } // iFocusHandler


///////////////////////////////////////////////////////////////////////////////////
    private class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent aEv) {
            // The busy state is switched on here and always switched off in the finally block,
            // even when opening the dialog fails.
            BGUtilities.setGlobalBusyOn(SN_TButton.this);
            try {
                // In embedded mode each click targets field 0, whatever field had focus before.
                if(mEmbedded && iRegisteredFields.size() > 0)
                {
                    SetActiveField(iRegisteredFields.get(0));
                    iModel.SetURLAllowed(iRegisteredFields.get(0).URLAllowed());
                }
                Window window = SwingUtilities.getWindowAncestor(SN_TButton.this);
                SN_TDlg dlg = SN_TDlg.getDialog(window);
                // Keeps one dialog per window: an existing one is given this button's model and
                // raised, otherwise a new one is shown.
                if(dlg == null) {
                    SN_TDlg.showDialog(window, iModel);
                } else {
                    dlg.setModel(iModel);
                    dlg.toFront();
                }
            } catch(Exception e) {
                e.printStackTrace();
                Msg.error(SN_TButton.this,Loc.translate("template.error.couldnotopenthetemplatechooser", e.getMessage()), e);
			} finally {
				BGUtilities.setGlobalBusyOff(SN_TButton.this);
			}
        }
    } // iAL

} // class SN_TButton
//////////////////////////////////////////////////////////////////////
