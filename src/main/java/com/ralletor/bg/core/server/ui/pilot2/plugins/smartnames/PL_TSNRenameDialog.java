/*
 * Modal dialog that renames a smart name. It stores a copy under a key encoded from the entered
 * text, then deletes the entry stored under the old name's key. rename shows the dialog and,
 * because initialize makes it modal, reads the result only after the dialog closes: the stored new
 * name, or null if nothing was saved. yes checks the characters, refuses to overwrite a system
 * name, asks before replacing a user-defined one, saves, and then deletes the old entry.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PL_TSNRenameDialog extends BG_TOptionDialog
{
    private PL_TSNName mSmartName;
    /**
     * Set only after a successful save, so rename returns null if the user cancels first.
     */
    private PL_TSNName mNewSmartName;
    private PL_TSNProxy mSNProxy;
    private BG_TTextField mName;

    public static PL_TSNName rename(Window owner, PL_TSNName smartName, PL_TSNProxy snProxy)
    {
        PL_TSNRenameDialog dialog = new PL_TSNRenameDialog(owner, snProxy, smartName);
        dialog.setVisible(true);
        return dialog.getSmartName();
    }

    /** @see BG_TOptionDialog#yes() */
    @Override
    public void yes()
    {
        // Check if only allowed characters are entered
        String newSmartName = mName.getText();
        // A name with disallowed characters shows an error and keeps the dialog open for
        // correction.
        boolean hasWrongCharacters = !PL_TSNStringUtils.isAllowed(newSmartName);
        if (hasWrongCharacters)
        {
            Msg.err(this, Loc.translate("smartnames.message.ILLEGAL_CHARACTERS", newSmartName),
                          Loc.translate("smartnames.info.ILLEGAL_CHARACTERS"));
            return;
        }
        String newSkey = PL_TSNStringUtils.encode(newSmartName);

        PL_TSNName existingSmartName = mSNProxy.getSmartName(newSkey);
        if (existingSmartName != null)
        {
            // A system name (isUserDefined false) can never be replaced, and the user is not
            // asked.
            if (!existingSmartName.isUserDefined())
            {
                String name = PL_TSNFormatters.formatName(existingSmartName);
                Msg.err(this, Loc.translate("smartnames.message.OVERWRITING_SYSTEM_SMARTNAME"),
                        Loc.translate("smartnames.info.OVERWRITING_SYSTEM_SMARTNAME", newSkey, name));
                return;
            }
            int result = Msg.yesc(this, Loc.translate("smartnames.message.SMARTNAME_ALREADY_EXISTS", newSmartName),
                                        Loc.translate("smartnames.info.SMARTNAME_ALREADY_EXISTS"),
                                        Loc.translate("smartnames.caption.REPLACE"));
            // A result of 2 returns to the dialog without saving; any other answer goes on to
            // replace the existing user-defined name.
            if (result == 2)
            {
                return;
            }
        }

        // The new name copies the old definition, records the entered text under "UserInfo", keeps
        // the scope, and is always user-defined.
        Hashtable newDefinition = new Hashtable(mSmartName.getDefinition());
        newDefinition.put("UserInfo", newSmartName);
        PL_TSNName newSn = new PL_TSNName(mSmartName.getScope(), false, newSkey, newDefinition);

        try
        {
            // The key is looked up again to decide between update and add, because an earlier
            // lookup may have found nothing.
            PL_TSNName oldSn = mSNProxy.getSmartName(newSkey);
            if (oldSn != null)
            {
                mSNProxy.updateSmartName(oldSn, newSn);
            } else
            {
                mSNProxy.addSmartName(newSn);
            }
            // Recorded before the old entry is deleted. If that deletion fails and the user then
            // cancels, rename still returns this name, because it is already stored.
            mNewSmartName = newSn;
        } catch (BG_EUARException e)
        {
            BG_EUARException.Msg(this, e);
            return;
        }

        // delete old name
        String oldName = PL_TSNFormatters.formatName(mSmartName);
        // Renaming "Foo" to "Foo" encodes to the same key that was just saved, so deletion is
        // skipped; otherwise it would remove the entry that was written.
        if (!newSmartName.equals(oldName))
        {
            try
            {
                if (oldName != null)
                {
                    String oldSkey = PL_TSNStringUtils.encode(oldName);
                    PL_TSNName oldSn = mSNProxy.getSmartName(oldSkey);
                    if (oldSn != null)
                    {
                        mSNProxy.deleteSmartName(oldSn);
                    }
                }
            } catch (BG_EUARException e)
            {
                BG_EUARException.Msg(this, e);
                return;
            } catch (Exception e2)
            {
                // Any other exception is only printed, and the dialog still closes through
                // super.yes.
                e2.printStackTrace();
            }
        }

        super.yes();
    }

    private PL_TSNName getSmartName()
    {
        return mNewSmartName;
    }


    private PL_TSNRenameDialog(Window owner, PL_TSNProxy snProxy, PL_TSNName smartName)
    {
        super(owner);
        initialize(snProxy, smartName);
    }

    private void initialize(PL_TSNProxy snProxy, PL_TSNName smartName)
    {
        mSmartName = smartName;
        mSNProxy = snProxy;
        // Modal, so setVisible in rename blocks until the dialog closes.
        setModal(true);
        setTitle(Loc.translate("smartnames.title.RENAME_SMARTNAME"));
        setResizable(false);
        mName = new BG_TTextField(30);
        // The listener is attached before the text is set, so the setText calls below set the
        // initial enabled state of Yes.
        mName.getDocument().addDocumentListener(new DocumentHandler());

        BG_TParameterGroup pg = new BG_TParameterGroup(true);
        BG_TPageBox pbox = new BG_TPageBox();
        pbox.add(new BG_TParameterContainer(pg, mName, new JLabel(Loc.translate("applications.lab.NAME")), 1));

        setContent(pbox);
        getYesButton().setText(Loc.translate("applications.caption.RENAME"));
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        String name = PL_TSNFormatters.formatName(smartName);
        // A null or empty name shows the translated untitled placeholder instead.
        if (name == null || name.length() == 0)
        {
            name = Loc.translate("p.name.UNTITLED");
            mName.setText(name);
        } else
        {
            mName.setText(name);
        }
        // Selecting all the text lets the first keystroke replace the whole name.
        mName.selectAll();
        pack();
        setLocationRelativeTo(null);
    }

    private class DocumentHandler implements DocumentListener
    {
        /** @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent) */
        public void insertUpdate(DocumentEvent e)
        {
            update();
        }

        /** @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent) */
        public void removeUpdate(DocumentEvent e)
        {
            update();
        }

        /** @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent) */
        public void changedUpdate(DocumentEvent e)
        {
            update();
        }

        private void update()
        {
            // Yes is enabled only while the field holds at least one character.
            getYesButton().setEnabled((mName.getText() != null && mName.getText().length() > 0));
        }
    }
}
