/*
 * Modal dialog that moves one or more gang-run jobs to another substrate queue and substrate size.
 * The constructor reads the jobs' ids, queue and sizes. It fills a queue combo from the server's
 * known substrates and a size combo from the sizes of the chosen queue. getSubstrateSizes caches
 * those size lists per queue in mSubstrateSizesMap. Changing the queue rebuilds the size combo
 * through QueueChangedHandler, and confirming runs yes(), which sends one move request for all
 * captured job ids.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

public class PL_TGRJobMoveDialog extends BG_TOptionDialog {
    private String mIdentification;
    private String mPermissionId;
    /**
     * Ids taken from the jobs at construction; yes() sends this list as the set of jobs to move.
     */
    private List<String> mJobIds;
    private BG_TComboBox<String> mSubstrate;
    private BG_TComboBox<BG_TLocalizedValue<String>> mSubstrateSize;
    /**
     * Cache from queue name to its size names, filled lazily by getSubstrateSizes and shared by
     * the constructor and QueueChangedHandler.
     */
    private Map<String, List<String>> mSubstrateSizesMap = new HashMap<>();

	// Static block to load translations
	static {
		// Runs once when the class loads, so both translation databases are registered before any
		// Loc.translate call in the constructor or yes().
		Loc.addDatabase("icut");
        Loc.addDatabase("gangruns");
	}

    /**
     * Displays a dialog for moving jobs between substrate queue and substrate size
     * @param parent parent window, may be null
     * @param jobs collection of jobs, may NOT be empty
     * @param identification identification of the caller, mandatory
     * @param permissionId permissionId of the caller, mandatory
     */
    public static List<SD_TJob> moveJobs(Window parent, List<SD_TJob> jobs, String identification, String permissionId) {
        // An empty jobs list fails in the constructor at jobs.get(0) with an
        // IndexOutOfBoundsException.
        PL_TGRJobMoveDialog dialog = new PL_TGRJobMoveDialog(parent, jobs, identification, permissionId);
        dialog.pack();
        // Uses the packed size as the minimum so the user can't shrink the dialog below its
        // laid-out content.
        dialog.setMinimumSize(dialog.getSize());
        // A null reference centres the dialog on the screen rather than on the parent window.
        dialog.setLocationRelativeTo(null);
        // Blocks until the dialog closes because the constructor made it modal; if the user
        // confirmed, yes() has already sent the move request by then.
        dialog.setVisible(true);
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Enforces a 450-pixel minimum width: a packed width of 380 becomes 450, while 520 stays
        // 520.
        preferredSize.width = Math.max(450, preferredSize.width);
        return preferredSize;
    }

    @Override
    public void yes() {
        try {
            String queue = (String) mSubstrate.getSelectedItem();
            BG_TLocalizedValue<String> bgTLocalizedValue = (BG_TLocalizedValue<String>) mSubstrateSize.getSelectedItem();
            // This is the entry's value, not its label: "" for the Any entry, "mixed" for the
            // placeholder, or a size name from the queue.
            String substrateSize = bgTLocalizedValue.get();
            // The placeholder only exists while the jobs have differing sizes and the queue hasn't
            // been changed, so confirming it closes the dialog without a server call and leaves
            // every job's queue and size as they were.
            if ("mixed".equals(substrateSize)) {
                // Don't change the value for this value
                super.yes();
                return;
            }
            SD_TProxy proxy = BG_TResourceContainer.getInstance().getResource(SD_TProxy.class);
            // One request moves all jobs to the chosen queue and size; choosing Any sends an empty
            // size string.
            proxy.MoveSnDJobs2Queue(mIdentification, mPermissionId, queue, substrateSize, mJobIds);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is printed and reported to the user, and the dialog still closes through
            // the super.yes() below.
            Msg.exerr(this, Loc.translate("gangruns.retargetgraphicsfailed"), e.getLocalizedMessage(), e);
        }
        super.yes();
    }

    private PL_TGRJobMoveDialog(Window parent, List<SD_TJob> jobs, String identification, String permissionId) {
        super(parent);
        setModal(true);
        mIdentification = identification;
        mPermissionId = permissionId;

        mJobIds = new ArrayList<>(jobs.size());
        for (SD_TJob job : jobs) {
            mJobIds.add(job.getId());
        }

        String title;

        // A single job gets a title naming its file; several jobs share a generic plural title.
        if (jobs.size() == 1) {
            title = Loc.translate("gangruns.title.movegraphic", jobs.get(0).getFileName());
        } else {
            title = Loc.translate("gangruns.title.movegraphics");
        }
        setTitle(title);

        // determine the default queue and substrate size to show
        String queue = jobs.get(0).getSubstrate();
        // Only the first job's queue becomes the default; unlike sizes, the other jobs' queues are
        // not compared.
        String substrateSize = jobs.get(0).getSubstrateSize();

        boolean hasMixedSizes = false;
        // Any job whose size differs switches the shown size to the placeholder, and
        // Objects.equals treats two nulls as equal. For example, sizes A4, A4, A3 switch it to
        // "mixed" at the third job. Once it is set, every later comparison against "mixed" also
        // differs, so it stays.
        for (SD_TJob job : jobs) {
            if (!Objects.equals(substrateSize, job.getSubstrateSize())) {
                hasMixedSizes = true;
                substrateSize = "mixed";
            }
        }

        // create substrate list
        // populate list with data
        Vector<String> substratesList = new Vector<>();
        // A failed lookup is only printed, which leaves the queue combo empty.
        try {
            SD_TProxy proxy = BG_TResourceContainer.getInstance().getResource(SD_TProxy.class);
            substratesList.addAll(proxy.ListKnownSubstratesPP());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //create substrate size list
        Vector<BG_TLocalizedValue<String>> substrateSizesList = new Vector<>();
        // The placeholder goes first, above Any and the real sizes, and is added only when the
        // sizes differ.
        if (hasMixedSizes) {
            substrateSizesList.add(new BG_TLocalizedValue<>("mixed", Loc.translate("gangruns.placeholder.mixedvalues")));
        }
        // Any carries an empty value, which yes() passes on as the size.
        substrateSizesList.add(new BG_TLocalizedValue<>("", Loc.translate("icut.Sheet.any")));
        // populate list with data
        try {
            // Sizes for the first job's queue, served from the cache or fetched from the server.
            List<String> substrateSizeNames = getSubstrateSizes(queue);
            for (String name : substrateSizeNames) {
                substrateSizesList.add(new BG_TLocalizedValue<>(name, name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSubstrate = new BG_TComboBox();
        mSubstrate.setModel(new DefaultComboBoxModel<>(substratesList));

        mSubstrateSize = new BG_TComboBox();
        mSubstrateSize.setModel(new DefaultComboBoxModel<>(substrateSizesList));

        // Both selections are made before the listener is attached at the end. That way they fire
        // no queue-changed event, which would rebuild the size list and drop the placeholder.
        mSubstrate.setSelectedItem(queue);
        // The entry is looked up by the computed value alone, with a null label: "mixed", the
        // shared size, or null when every job has none.
        mSubstrateSize.setSelectedItem(new BG_TLocalizedValue(substrateSize, null));

        BG_TParameterGroup group = new BG_TParameterGroup(true);
        String COLON = Loc.translate("applications.colon");

        BG_TPageBox content = new BG_TPageBox();
        content.add(new BG_TParameterContainer(group, mSubstrate, new JLabel(Loc.translate("icut.SheetSubstrateQueue") + COLON)));
        content.add(new BG_TParameterContainer(group, mSubstrateSize, new JLabel(Loc.translate("icut.SheetSubstrateSize") + COLON)));

        setContent(content);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        mSubstrate.addActionListener(new QueueChangedHandler());
    }

    /**
     * Returns the cached list for the queue, or builds it on first use. The empty list is stored
     * before the server query, so if the query throws, that empty list stays cached. Later calls
     * for the same queue then return it without asking the server again. Callers receive the
     * cached instance itself.
     */
    private List<String> getSubstrateSizes(String substrateQueue) {
        List<String> substrateSizesList = mSubstrateSizesMap.get(substrateQueue);
        if (substrateSizesList == null) {
            substrateSizesList = new ArrayList<>();
            mSubstrateSizesMap.put(substrateQueue, substrateSizesList);

            try {
                SD_TProxy proxy = BG_TResourceContainer.getInstance().getResource(SD_TProxy.class);
                Vector<SD_TStockEntry> substrateSizeEntries = (Vector<SD_TStockEntry>) (Vector) proxy.QueryStockSubstrate(substrateQueue, new short[]{2});
                // Each stock entry's name becomes one size name, in the order the server returns
                // them.
                for (SD_TStockEntry entry : substrateSizeEntries) {
                    substrateSizesList.add(entry.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return substrateSizesList;
    }

    /**
     * Rebuilds the size combo whenever the queue combo fires an action. The new list holds Any
     * plus the queue's sizes but never the placeholder. A new DefaultComboBoxModel selects its
     * first element, so Any is selected after every queue change.
     */
    private class QueueChangedHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String queue = (String) mSubstrate.getSelectedItem();
            List<String> substrateSizeNames = getSubstrateSizes(queue);
            Vector<BG_TLocalizedValue<String>> substrateSizesList = new Vector<>();
            substrateSizesList.add(new BG_TLocalizedValue<>("", Loc.translate("icut.Sheet.any")));
            for (String name : substrateSizeNames) {
                substrateSizesList.add(new BG_TLocalizedValue<>(name, name));
            }

            mSubstrateSize.setModel(new DefaultComboBoxModel<>(substrateSizesList));
        }
    }
}
