/*
 * Shows a modal list of every hot folder the server reports and returns the one the user picks.
 * ChooseHF creates the dialog, builds it from the provider's hot-folder and job proxies, and
 * blocks in show until the dialog closes. yes copies the table selection into iSelectedHF, cancel
 * clears it, and a left-button double click acts like yes. dispose detaches the mouse listener and
 * frees the table and the content pane.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class HF_TSelectionDialog extends BG_TOptionDialog {

    private HF_THFWrapper iSelectedHF;

    private HF_TTable iTable;

    public Dimension getPreferredSize() {
        // pack sizes the window from this preferred size, so the dialog opens at 600 by 400
        // pixels.
        return new Dimension(600, 400);
    }
    private DoubleClickHandler iML;

    public static HF_THFWrapper ChooseHF(Window aParent,
            PL_TProxyProvider aProxyProvider) {
        HF_TSelectionDialog me = new HF_TSelectionDialog(aParent);

        me.setTitle(Loc.translate("hf.tit.sel"));
        me.setModal(true);
        me.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        me.build(aProxyProvider);
        me.setLocationRelativeTo(null);
        // Because the dialog is modal, show returns only after it closes. The value read next is
        // the one set by yes or cancel, or null if neither ran.
        me.show();
        return me.getSelectedHotFolder();
    }

    @Override
    public void yes() {
        // The selection is read before super.yes, because dispose sets iTable to null.
        iSelectedHF = iTable.GetSelectedHotFolder();
        super.yes();
    }

    @Override
    public void cancel() {
        iSelectedHF = null;
        super.cancel();
    }

    @Override
    public void dispose() {
        BG_TFree.BGFree(getContentPane());
        if (iTable != null) {
            if (iML != null) {
                iTable.removeMouseListener(iML);
            }
            iTable.BGFree();
        }
        iTable = null;
        iML = null;
        super.dispose();
    }

    private HF_TSelectionDialog(Window aParent) {
        super(aParent);
    }

    private HF_THFWrapper getSelectedHotFolder() {
        return iSelectedHF;
    }

    private void build(PL_TProxyProvider aProxyProvider) {
        iML = new DoubleClickHandler();

        // A null hot-folder proxy makes HotFolders throw inside retrieveHotFolders, where it is
        // caught, so the table starts empty.
        ArrayList<HF_THFWrapper> hotFolders = retrieveHotFolders(getHFProxy(aProxyProvider), aProxyProvider.GetJobProxy());

        iTable = new HF_TTable();
        iTable.initialize(null, hotFolders);
        iTable.addMouseListener(iML);
        JScrollPane sp = new BG_TScrollPane(iTable);

        sp.setBackground(iTable.getBackground());
        sp.getViewport().setBackground(iTable.getBackground());

        JPanel p = new JPanel(new BorderLayout(0, 7));

        p.add(sp, BorderLayout.CENTER);
        setContent(p);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        pack();
    }

    private static HF_TProxy getHFProxy(BG_IResourceContainer aProxyProvider) {
        try {
            HF_TProxy proxy = aProxyProvider.getResource(HF_TProxy.class);

            return proxy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private class DoubleClickHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent aEvent) {
            // Only a double click with the left button confirms the dialog; this handler ignores
            // every other click.
            if (aEvent.getButton() == MouseEvent.BUTTON1
                    && aEvent.getClickCount() == 2) {
                yes();
            }
        }
    }

    /**
     * Never returns null. Each server entry Hashtable becomes a wrapper with its dirty flag
     * cleared. A null server result gives an empty list, and a throwable part way through keeps
     * the wrappers built so far.
     */
    private static ArrayList<HF_THFWrapper> retrieveHotFolders(HF_TProxy aProxy,
            J_TProxy aJobProxy) {
        ArrayList list = null;

        try {
            Vector v = aProxy.HotFolders();

            if (v != null) {
                list = new ArrayList(v.size() + 1);
                for (Iterator iterator = v.iterator(); iterator.hasNext();) {
                    HF_THFWrapper wrapper = new HF_THFWrapper((Hashtable) iterator.next(), aJobProxy);

                    wrapper.SetDirty(false);
                    list.add(wrapper);
                }

            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (list == null) {
            list = new ArrayList(1);
        }

        return list;
    }
}
