/*
 * Builds the RMP task's options panel lazily: the first update() creates two check boxes bound to
 * the model options REMOVE_FILE and REMOVE_DATAZONE, lays them out under a heading label, and
 * registers a model listener. A parameter manager holds a locker that ties the remove-file
 * container to REMOVE_DATAZONE being TRUE. When REMOVE_DATAZONE becomes TRUE, the listener also
 * sets REMOVE_FILE to TRUE. update() must run before launch(), because the check box fields stay
 * null until initialize() has run.
 */
package com.ralletor.bg.core.server.products.bs.task.rmp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Options panel for the RMP task.
 */
public class RMP_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    static
    {
        // Registers the "rmp_panel" translation database once, when the class loads, so the keys
        // passed to Loc.translate in initialize() can be resolved.
        Loc.addDatabase("rmp_panel");
    }

    /**
     * Guards the one-time build in initialize(), which update() triggers on its first call.
     */
    private boolean iInitialized = false;
    
    private TGC_TCheckBox iRemoveFile;    
    private TGC_TCheckBox iRemoveDataZone;

    private final TGC_TParameterManager iParameterManager = new TGC_TParameterManager();

    public RMP_TOptionsPanel()
    {
        super(new RMP_TOptionsModel());
    }

    /**
     * After the optional build, refreshes both check boxes and then the locker state from the
     * current model values.
     */
    public void update()
    {
        if (!iInitialized)
        {
            iInitialized = true;
            initialize();
        }

        iRemoveFile.update();
        iRemoveDataZone.update();

        iParameterManager.update();
    }

    public boolean isPackable()
    {
        return true;
    }

    /**
     * Relies on a prior update() call, since both check boxes are only created in initialize().
     */
    @Override
    public void launch()
    {
        super.launch();

        iRemoveFile.launch();
        iRemoveDataZone.launch();
    }

    private void initialize()
    {
    	setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        iRemoveFile = new TGC_TCheckBox(getModel(), Loc.translate("rmp_panel.RemoveFile"), "REMOVE_FILE");
        iRemoveDataZone = new TGC_TCheckBox(getModel(), Loc.translate("rmp_panel.RemoveDataZone"),
                "REMOVE_DATAZONE");
                
        // The check box is wrapped in an info pane that shows an explanatory text.
        BG_TInfoPane infopane = new BG_TInfoPane(iRemoveDataZone, Loc.translate("rmp_panel.RemoveDataZoneInfo"),
                BG_TInfoPane.ComponentPlacementPolicy.LEADING);

        TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        TGC_TParameterContainer rmContainer = new TGC_TParameterContainer(group, infopane, null, true);
        // Both containers share one group, so the data zone and file options are handled together.
        TGC_TParameterContainer removeFileContainer = new TGC_TParameterContainer(group, iRemoveFile);

        BG_TPageBox panel = new BG_TPageBox();
        // The 23 pixel left inset indents the two options beneath the heading label added below.
        panel.setBorder(new EmptyBorder(0, 23, 0, 0));
        panel.add(Box.createVerticalStrut(5));
        panel.add(rmContainer);
        panel.add(Box.createVerticalStrut(3));
        panel.add(removeFileContainer);

        setLayout(new BG_TPageBoxLayout());
        add(Box.createVerticalStrut(7));
        add(new JLabel(Loc.translate("rmp_panel.RemoveDBEntry")), "Horizontal");
        add(panel);

        // The remove-file container's locker is keyed to the model value REMOVE_DATAZONE equal to
        // Boolean.TRUE.
        iParameterManager.addLocker(removeFileContainer, new TGC_TParameterLocker(getModel(), "REMOVE_DATAZONE",
                Boolean.TRUE));

        // The listener is added last, so every field it touches already exists when the first
        // event arrives.
        getModel().addPropertyChangeListener(new ParameterChangeHandler());
    }

    /**
     * Handle updates on the model and update parameter lockers.
     */
    private class ParameterChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent ev)
        {
            // For example, checking the data zone box sets REMOVE_DATAZONE to TRUE, and this
            // branch then sets REMOVE_FILE to TRUE. That second setOption fires an event named
            // REMOVE_FILE, which skips this branch, so the handler does not recurse.
            if ("REMOVE_DATAZONE".equals(ev.getPropertyName()) && Boolean.TRUE.equals(ev.getNewValue())) {
                getModel().setOption("REMOVE_FILE", Boolean.TRUE);
                iRemoveFile.update();
            }
            // Runs for every model property change, so the locker state tracks any option change.
            iParameterManager.update();
        }
    }

}
