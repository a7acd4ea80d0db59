/*
 * Shows up to four extra job categories, numbered CAT4 to CAT7, each as a PL_TCat combo with a
 * manage button. It moves their values between the screen and the job. The constructor calls
 * IsValid, which loads the configured category names; a panel is built only when at least one name
 * is set. Init and SetTemplateJob fill the combos from a job, and Save writes them back to the job
 * server. Hide copies the current values to clipboard elements named Category4 to Category7. Slot
 * i of the name array and of the component array belong to the same category.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PL_TCateg extends PL_TJobPanelComponent implements BG_IFreeable {
    /**
     * Loaded lazily by IsValid from PL_TCat.GetExtraCatNames; a null entry means that category
     * isn't configured and gets no component.
     */
    private String[] iCategoryNames = null;
    /**
     * Slot i holds the component for name i, or stays null when that name is null.
     */
    private PL_TCat[] iCategoryComponents = new PL_TCat[4];

    public PL_TCateg() {
        this(true);
    }

    /**
     * When no category name is configured, nothing is added and no layout is set, so every
     * component slot stays null and the other methods skip them all.
     */
    public PL_TCateg(boolean isEditable) {
        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTabBorder());
        if (IsValid()) {
            JPanel p = build(isEditable);
            setLayout(new BorderLayout());
            add(p, "North");
        }

    }

    public String getName() {
        return Loc.translate("pl.name.CATEG");
    }

    /**
     * Copies values from a template job, passing false to Model2GUI where Init passes true;
     * without a template wrapper the combos are left as they are.
     */
    public void SetTemplateJob(PL_TJobElement template) {
        J_TJobWrapper tjob = template != null ? template.GetWrapper() : null;
        if (tjob != null) {
            for(int i = 0; i < this.iCategoryNames.length; ++i) {
                if (this.iCategoryComponents[i] != null) {
                    this.iCategoryComponents[i].Model2GUI(tjob, false);
                }
            }
        }

    }

    public void Init() {
        PL_TJobElement eljob = this.GetJob();
        J_TJobWrapper job = eljob != null ? eljob.GetWrapper() : null;

        for(int i = 0; i < this.iCategoryNames.length; ++i) {
            if (this.iCategoryComponents[i] != null) {
                this.iCategoryComponents[i].Model2GUI(job, true);
            }
        }

    }

    /**
     * Returns null both on success and when there is nothing to save, meaning no job or a job
     * without a JID. Otherwise every component writes into the wrapper, the job server is updated,
     * and a translated error message is returned if the update throws.
     */
    public String Save() {
        PL_TJobElement eljob = this.GetJob();
        if (eljob == null) {
            return null;
        } else {
            J_TJobWrapper job = eljob.GetWrapper();
            if (job.getJID() == null) {
                return null;
            } else {
                for(int i = 0; i < this.iCategoryNames.length; ++i) {
                    if (this.iCategoryComponents[i] != null) {
                        this.iCategoryComponents[i].GUI2Model(job);
                    }
                }

                try {
                    Finder.getJobServer().UpdateJob(job);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Loc.translate("pl.err.UPDATE_JOB", e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the screen into a new, empty wrapper, so that only values taken from the combos reach
     * the clipboard; a category whose value is null has its clipboard key cleared rather than kept
     * from an earlier call.
     */
    public void Hide() {
        super.Hide();

        try {
            J_TJobWrapper job = new J_TJobWrapper();

            for(int i = 0; i < this.iCategoryNames.length; ++i) {
                if (this.iCategoryComponents[i] != null) {
                    this.iCategoryComponents[i].GUI2Model(job);
                }
            }

            String vt = job.getCategory4();
            if (vt != null) {
                this.SetClipBoardElement("Category4", vt);
            } else {
                this.ClearClipBoardElement("Category4");
            }

            vt = job.getCategory5();
            if (vt != null) {
                this.SetClipBoardElement("Category5", vt);
            } else {
                this.ClearClipBoardElement("Category5");
            }

            vt = job.getCategory6();
            if (vt != null) {
                this.SetClipBoardElement("Category6", vt);
            } else {
                this.ClearClipBoardElement("Category6");
            }

            vt = job.getCategory7();
            if (vt != null) {
                this.SetClipBoardElement("Category7", vt);
            } else {
                this.ClearClipBoardElement("Category7");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void BGFree() {
        for(int i = 0; i < this.iCategoryComponents.length; ++i) {
            if (this.iCategoryComponents[i] != null) {
                this.iCategoryComponents[i].BGFree();
            }
        }

    }

    /**
     * Returns true as soon as one non-null name is found; the names are fetched only on the first
     * call.
     */
    protected boolean IsValid() {
        boolean ok = false;
        if (this.iCategoryNames == null) {
            this.iCategoryNames = PL_TCat.GetExtraCatNames();
        }

        for(int i = 0; !ok && i < this.iCategoryNames.length; ++i) {
            if (this.iCategoryNames[i] != null) {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Index i maps to category number i + 4, so index 0 is CAT4 and index 3 is CAT7.
     */
    private JPanel build(boolean isEditable) {
        String label = Loc.translate("p.but.manage");
        BG_TParameterGroup group = new BG_TParameterGroup(true);
        BG_TPageBox box = new BG_TPageBox();

        for(int i = 0; i < this.iCategoryNames.length; ++i) {
            if (this.iCategoryNames[i] != null) {
                String name = null;
                if (i == 0) {
                    name = "CAT4";
                } else if (i == 1) {
                    name = "CAT5";
                } else if (i == 2) {
                    name = "CAT6";
                } else if (i == 3) {
                    name = "CAT7";
                }

                PL_TCat cat = new PL_TCat(name, this.iCategoryNames[i], label);
                this.iCategoryComponents[i] = cat;
                // A read-only panel still creates and stores each PL_TCat so that Init, Save and
                // Hide keep working, but adds none of them to the box.
                if (isEditable) {
                    BG_TLineBox lb = new BG_TLineBox(5);
                    lb.add(cat.GetCombo());
                    lb.add(cat.GetBtn());
                    box.add(new BG_TParameterContainer(group, lb, cat.GetLab(), 1));
                }
            }
        }

        return box;
    }
}
