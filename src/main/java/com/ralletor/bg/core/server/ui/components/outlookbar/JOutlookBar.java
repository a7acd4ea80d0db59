/*
 * Draws a vertical stack of tab header buttons with one scrollable item list, the one for the
 * selected tab, taken from an OutlookBarModel. Each tab's header button and item pane are built
 * lazily and cached by tab index. init lays out the buttons up to and including the selected tab
 * at the top, the rest at the bottom, and the selected pane in the middle. A header click goes
 * through actionPerformed to SelectTab, which slides the new pane into view on a separate thread
 * and then calls init. Mouse events on items update the hover and selection indices, restyle the
 * items through the renderer, and notify selection listeners; model changes rebuild the layout.
 */
package com.ralletor.bg.core.server.ui.components.outlookbar;

import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelEvent;
import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener;
import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarSelectionEvent;
import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarSelectionListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class JOutlookBar extends JComponent implements ActionListener, OutlookBarModelListener,
        MouseListener {
    protected OutlookBarModel iModel;
    /**
     * Slot i belongs to model tab i; slots can stay null until GetTabPanel fills them, and init
     * reuses built entries rather than rebuilding them.
     */
    private ArrayList iTabs = new ArrayList(); //contains TabPanel
    /**
     * Milliseconds slept between the 20-pixel steps of the tab-switch animation.
     */
    private int iAnimationSpeed = 20;
    /**
     * -1 means no tab is shown, and init then leaves the bar empty.
     */
    private int iSelectedTabIndex = -1;
    /**
     * The selected item is kept as a tab/item pair, so an item is drawn as selected only in the
     * tab where it was picked.
     */
    private int iSelectedItemTabIndex = -1; //needed to determined which item is selected
    private int iSelectedItemIndex = -1;
    /**
     * Hover position among the items of the tab that is currently shown.
     */
    private int iMouseOverItemIndex = -1;
    private OutlookBarHeaderRenderer iHeaderRenderer;
    private OutlookBarItemRenderer iItemRenderer;
    protected EventListenerList iEventListeners = new EventListenerList();
    /**
     * When false, no header buttons are created, so only the selected tab's list is visible.
     */
    private boolean iShowTabButtons = true;

    public JOutlookBar() {
        this(null);
    }

    public JOutlookBar(boolean aShowTabButtons) {
        this(null, aShowTabButtons);
    }

    public JOutlookBar(OutlookBarModel aModel) {
        build();
        // The model, or a default one for null, goes through setModel, which registers this bar
        // as listener and lays out the tabs.
        setModel(aModel == null ? createDefaultDataModel() : aModel);
    }

    public JOutlookBar(OutlookBarModel aModel, boolean aShowTabButtons) {
        iShowTabButtons = aShowTabButtons;
        build();
        setModel(aModel == null ? createDefaultDataModel() : aModel);
    }

    private void build() {
        setLayout(new BorderLayout());
    }

    protected OutlookBarModel createDefaultDataModel() {
        return new DefaultOutlookBarModel();
    }

    public OutlookBarModel getModel() {
        return iModel;
    }

    /**
     * Rejects null and ignores the model already in use; the bar stops listening to the old model
     * before it starts listening to the new one, so only the current model's events trigger init.
     */
    public void setModel(OutlookBarModel aModel) {
        OutlookBarModel oldValue = iModel;
        if (aModel == null) {
            throw new IllegalArgumentException("Cannot set a null OutlookBarModel");
        } else if (aModel != oldValue) {
            if (oldValue != null) {
                oldValue.removeOutlookBarModelListener(this);
            }

            iModel = aModel;
            iModel.addOutlookBarModelListener(this);
            init();
            firePropertyChange("model", oldValue, iModel);
        }
    }

    public int getAnimationSpeed() {
        return iAnimationSpeed;
    }

    /**
     * No range check: the value goes straight to Thread.sleep in the animation loop.
     */
    public void setAnimationSpeed(int aSpeed) {
        int oldSpeed = iAnimationSpeed;
        iAnimationSpeed = aSpeed;
        firePropertyChange("animationSpeed", oldSpeed, iAnimationSpeed);
    }

    public int getSelectedTabIndex() {
        return iSelectedTabIndex;
    }

    public int getSelectedItemTabIndex() {
        return iSelectedItemTabIndex;
    }

    public int getSelectedItemIndex() {
        return iSelectedItemIndex;
    }

    /**
     * Switches tabs without animation: it sets the index directly and calls init, instead of going
     * through SelectTab. Listeners fire only for an item index above -1, so forceSelection(2, -1)
     * shows tab 2 with nothing selected and notifies no one.
     */
    public void forceSelection(int aTabIndex, int aItemIndex) {
        boolean selectionChanged = false;
        //SelectTab will not update the UI when its already selected, so call write it below, and give it an init() for good measure
        if (iSelectedTabIndex != aTabIndex) {
            iSelectedTabIndex = aTabIndex;
            init();
            selectionChanged = true;
        }

        // After a tab change the item is applied again even when its index is unchanged, because
        // the pair now refers to the new tab.
        if (selectionChanged || iSelectedItemIndex != aItemIndex) {
            iSelectedItemTabIndex = aTabIndex;
            iSelectedItemIndex = aItemIndex;
            RepaintTab();

            if (iSelectedItemIndex > -1)
                fireOutlookBarSelectionChanged();
        }
    }

    /**
     * Applies the selection with no change check. RepaintTab reads the cached entry of the shown
     * tab, so a tab must be selected and built before this is called.
     */
    public void setSelectedItem(int aTabIndex, int aItemIndex) {
        iSelectedItemTabIndex = aTabIndex;
        iSelectedItemIndex = aItemIndex;
        RepaintTab();

        if (iSelectedItemIndex > -1)
            fireOutlookBarSelectionChanged();
    }

    public void setOutlookBarHeaderRenderer(final OutlookBarHeaderRenderer aRenderer) {
        iHeaderRenderer = aRenderer;
    }

    /**
     * Creates the default renderer on first request and reuses it after that.
     */
    public OutlookBarHeaderRenderer getOutlookBarHeaderRenderer() {
        if (iHeaderRenderer == null) {
            iHeaderRenderer = new DefaultOutlookBarHeaderRenderer();
        }

        return iHeaderRenderer;
    }

    public void setOutlookBarItemRenderer(final OutlookBarItemRenderer aRenderer) {
        iItemRenderer = aRenderer;
    }

    public OutlookBarItemRenderer getOutlookBarItemRenderer() {
        if (iItemRenderer == null) {
            iItemRenderer = new DefaultOutlookBarItemRenderer();
        }

        return iItemRenderer;
    }

    /**
     * Holds a tab's header button, which is null when headers are hidden or the model has exactly
     * one tab, together with that tab's item pane.
     */
    private final class TabPanel {
        private JButton iButton = null;
        private TabScrollPane iScroll = null;

        public TabPanel(JButton aButton, TabScrollPane aScroll) {
            iButton = aButton;
            iScroll = aScroll;
        }

        public TabPanel(JButton aButton) {
            iButton = aButton;
        }

        public JButton GetButton() {
            return iButton;
        }

        public TabScrollPane GetScroll() {
            return iScroll;
        }
    }

    /**
     * Returns the cached panel for a tab and builds it on first use. The list is padded with nulls
     * up to the index, so tabs can be built in any order: asking for index 3 on an empty list adds
     * four nulls and fills slot 3. The header's selected flag is fixed when the button is created.
     */
    private final TabPanel GetTabPanel(int aTabIndex) {
        TabPanel tab = null;
        if (aTabIndex < iTabs.size()) {
            tab = (TabPanel) iTabs.get(aTabIndex);
        } else {
            while (iTabs.size() < aTabIndex + 1) {
                iTabs.add(null);
            }
        }

        if (tab == null) {
            JButton tabButton = null;
            if (getModel().getTabCount() != 1 && iShowTabButtons) {
                tabButton = getOutlookBarHeaderRenderer().getOutlookBarHeaderRendererComponent(this, getModel().getTabName(aTabIndex), aTabIndex == iSelectedTabIndex, false, aTabIndex);
                // Clicks on the header reach actionPerformed, which identifies the tab by matching
                // this button.
                tabButton.addActionListener(this);
            }

            TabScrollPane tabScroll = new TabScrollPane();
            // A new pane has no item components yet, so UpdateUI falls through to InitUI and
            // builds them from the model.
            tabScroll.UpdateUI(aTabIndex, getModel());
            tab = new TabPanel(tabButton, tabScroll);
            iTabs.set(aTabIndex, tab);
        }
        return tab;
    }

    /**
     * Tabs that are not in the component tree at the moment would not be reached by a
     * look-and-feel update of the bar, so every tab's button and pane is updated explicitly. Any
     * tab not built yet gets built here.
     */
    public void updateUI() {
        int tabCount = getModel().getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabPanel tab = GetTabPanel(i);
            if (tab.GetButton() != null)
                SwingUtilities.updateComponentTreeUI(tab.GetButton());
            if (tab.GetScroll() != null)
                SwingUtilities.updateComponentTreeUI(tab.GetScroll());
        }
        super.updateUI();
    }

    /**
     * true hides the vertical bars of every cached pane while the panes are resized during the
     * slide, and false brings back as-needed bars. This expects every slot to hold a built panel.
     */
    private synchronized void SetVerticalScrollBarPolicy(boolean aSet) {
        int defMax = iTabs.size();
        for (int i = 0; i < defMax; i++) {
            ((TabPanel) iTabs.get(i)).GetScroll().SetVerticalScrollBarPolicy(aSet);
        }
    }

    /**
     * A scroll pane whose view panel holds one renderer component per model item of a tab. The bar
     * receives mouse events from the panel and from each item.
     */
    private final class TabScrollPane extends JScrollPane {
        private JPanel iPanel;

        public TabScrollPane() {
            super();

            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            setOpaque(true);
            iPanel = new JPanel(new TabItemScrollLayout(5, 0, 5, 1));
            iPanel.setOpaque(false);
            iPanel.setBorder(null);
            setViewportView(iPanel);
            // The panel is not opaque, so the viewport's color is what shows behind the items.
            getViewport().setBackground(iPanel.getBackground());
            // Events on the empty area also reach the bar, and GetItemIndex returns -1 for the
            // panel itself.
            iPanel.addMouseListener(JOutlookBar.this);
            setBorder(null);
        }

        /**
         * Rebuilds every item component from the model. The hover flag counts only on the tab
         * currently shown.
         */
        public void InitUI(int aTabIndex, OutlookBarModel aModel) {
            iPanel.removeAll();
            int defMax = aModel.getItemCount(aTabIndex);
            for (int i = 0; i < defMax; i++) {
                Object value = aModel.getValueAt(aTabIndex, i);
                boolean selected = aTabIndex == iSelectedItemTabIndex && i == iSelectedItemIndex;
                boolean mouseover = aTabIndex == iSelectedTabIndex && i == iMouseOverItemIndex;
                Component item = getOutlookBarItemRenderer().getOutlookBarItemRendererComponent(JOutlookBar.this, value, selected, mouseover, false, aTabIndex, i);
                item.addMouseListener(JOutlookBar.this);
                iPanel.add(item);
            }
            iPanel.updateUI();
        }

        /**
         * Existing components are restyled in place by position, so position i stands for model
         * item i. The panel is rebuilt from the model only when it has no components.
         */
        public void UpdateUI(int aTabIndex, OutlookBarModel aModel) {
            Component[] c = iPanel.getComponents();
            if (c.length > 0) {
                for (int i = 0; i < c.length; i++) {
                    boolean selected = aTabIndex == iSelectedItemTabIndex && i == iSelectedItemIndex;
                    boolean mouseover = aTabIndex == iSelectedTabIndex && i == iMouseOverItemIndex;
                    getOutlookBarItemRenderer().updateOutlookBarItemRendererComponent(c[i], selected, mouseover);
                }
                iPanel.updateUI();
            } else {
                InitUI(aTabIndex, aModel);
            }
        }

        private synchronized void SetVerticalScrollBarPolicy(boolean aSet) {
            if (aSet) {
                setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            } else {
                setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            }
        }

        /**
         * Matches by identity and returns -1 for the view panel or a component from another tab.
         */
        public int GetItemIndex(Component aComponent) {
            JPanel p = (JPanel) getViewport().getView();
            int defMax = p.getComponentCount();
            for (int i = 0; i < defMax; i++) {
                if (p.getComponent(i) == aComponent) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * Animated switch. Buttons are grouped against both the old and the new index: those at or
     * above both stay north, those below both stay south, and those in between form the strip that
     * slides. With tabs 0 to 4 and a switch from 1 to 3, tabs 0 and 1 go north, 4 goes south, and
     * 2 and 3 slide.
     */
    public void SelectTab(int aTabIndex) {
        if (aTabIndex == iSelectedTabIndex) {
            return;
        }

        removeAll();

        JPanel southPanel = new JPanel();
        JPanel centerPanel = new JPanel();
        JPanel northPanel = new JPanel();

        int i = 0;
        int c = getModel().getTabCount();
        JButton b;
        while (i < c) {
            b = GetTabPanel(i).GetButton();
            if (b != null) {
                if (i <= aTabIndex && i <= iSelectedTabIndex) {
                    northPanel.add(b);
                } else if (i > aTabIndex && i > iSelectedTabIndex) {
                    southPanel.add(b);
                } else {
                    centerPanel.add(b);
                }
            }
            i++;
        }

        if (northPanel.getComponentCount() > 0) {
            northPanel.setLayout(new GridLayout(northPanel.getComponentCount(), 1));
            add(northPanel, BorderLayout.NORTH);
        }
        if (southPanel.getComponentCount() > 0) {
            southPanel.setLayout(new GridLayout(southPanel.getComponentCount(), 1));
            add(southPanel, BorderLayout.SOUTH);
        }
        if (centerPanel.getComponentCount() > 0)
            centerPanel.setLayout(new GridLayout(centerPanel.getComponentCount(), 1));

        // The old pane is fetched before iSelectedTabIndex changes.
        TabScrollPane oldS = GetTabPanel(iSelectedTabIndex).GetScroll();
        TabScrollPane newS = GetTabPanel(aTabIndex).GetScroll();

        AnimationPanel panel = new AnimationPanel();
        // A non-negative difference means the new tab is above the old one. The new pane then
        // opens above the sliding buttons and pushes them down.
        panel.init(oldS, newS, centerPanel, iSelectedTabIndex - aTabIndex);
        super.add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();

        // Set only after the button split and the old pane lookup, which both need the previous
        // index. Hover and repaint use the new tab from here on.
        iSelectedTabIndex = aTabIndex;

        try {
            // The animation runs off the event thread and calls init when it ends, so the final
            // layout replaces the AnimationPanel.
            AnimationThread at = new AnimationThread(panel);
            at.start();
        } catch (Exception e) {
        }
    }

    /**
     * Grows the animation panel by 20 pixels per step, sleeping iAnimationSpeed between steps,
     * until setPhase reports no room is left.
     */
    private final class AnimationThread extends Thread {
        private AnimationPanel iPanel;

        public void run() {
            SetVerticalScrollBarPolicy(true);
            while (iPanel.setPhase(20)) {
                iPanel.revalidate();
                iPanel.repaint();
                try {
                    Thread.sleep(iAnimationSpeed);
                } catch (Exception e) {
                }
            }
            SetVerticalScrollBarPolicy(false);
            init();
        }

        public AnimationThread(AnimationPanel aPanel) {
            iPanel = aPanel;
        }
    }

    /**
     * Rebuilds the full layout: n = selected + 1 header slots go north, the remaining s go south,
     * and the selected pane goes in the center. With 5 tabs and tab 1 selected, n = 2 and s = 3.
     * If no valid tab is selected, the bar is only cleared.
     */
    private void init() {
        super.removeAll();

        int tabCount = getModel().getTabCount();
        if (tabCount >= 0 && iSelectedTabIndex >= 0 && iSelectedTabIndex < tabCount) {
            JPanel northPanel = null;
            JPanel southPanel = null;

            int n = iSelectedTabIndex + 1;
            int s = tabCount - n;

            if (n > 0) {
                northPanel = new JPanel();
                northPanel.setLayout(new GridLayout(n, 1));
                add(northPanel, BorderLayout.NORTH);
            }
            if (s > 0) {
                southPanel = new JPanel();
                southPanel.setLayout(new GridLayout(s, 1));
                add(southPanel, BorderLayout.SOUTH);
            }

            add(GetTabPanel(iSelectedTabIndex).GetScroll(), BorderLayout.CENTER);

            for (int i = 0; i < tabCount; i++) {
                TabPanel tab = GetTabPanel(i);
                if (tab.GetButton() != null) {
                    // n is at least 1, so northPanel exists here. southPanel is null only when s
                    // is 0, and then no index greater than the selected one exists to reach it.
                    if (i <= iSelectedTabIndex) {
                        northPanel.add(tab.GetButton());
                    } else {
                        southPanel.add(tab.GetButton());
                    }
                }
            }

            revalidate();
            repaint();
        }
    }

    /**
     * Restyles the shown tab's items so that selection and hover changes become visible.
     */
    private void RepaintTab() {
        TabPanel tab = ((TabPanel) iTabs.get(iSelectedTabIndex));
        tab.GetScroll().UpdateUI(iSelectedTabIndex, getModel());
    }

    /**
     * Holds two zero-height containers, and only one of them grows. In the upward case the new
     * pane sits above the buttons in the north block and pushes them down over the old pane. In
     * the other case the new pane sits below the buttons in the south block and pushes them up.
     */
    private final class AnimationPanel extends JPanel {
        private int iCurrentPhase = 0;
        private int iDiffIndex = 0;
        private JPanel iTopPanel = new JPanel();
        private JPanel iButtonPanel = new JPanel();
        private JPanel iBottomPanel = new JPanel();
        private JPanel iTabButtonBlockPanel = new JPanel();

        public void init(Component aS0, Component aS1, Component aButtons, int aDiffIndex) {
            iCurrentPhase = 0;
            iDiffIndex = aDiffIndex;
            removeAll();
            iTopPanel.removeAll();
            iBottomPanel.removeAll();
            iButtonPanel.removeAll();
            iButtonPanel.add(aButtons);

            if (iDiffIndex >= 0) {
                //show the tab we want to switch to on top and the currently shown tab on bottom
                iTopPanel.add(aS1);
                iBottomPanel.add(aS0);
                iTabButtonBlockPanel.add(iTopPanel, BorderLayout.CENTER);
                iTabButtonBlockPanel.add(iButtonPanel, BorderLayout.SOUTH);
                add(iTabButtonBlockPanel, BorderLayout.NORTH);
                add(iBottomPanel, BorderLayout.CENTER);
            } else {
                //show the currently shown tab on top and the tab we want to switch to on bottom
                iTopPanel.add(aS0);
                iBottomPanel.add(aS1);
                iTabButtonBlockPanel.add(iBottomPanel, BorderLayout.CENTER);
                iTabButtonBlockPanel.add(iButtonPanel, BorderLayout.NORTH);
                add(iTabButtonBlockPanel, BorderLayout.SOUTH);
                add(iTopPanel, BorderLayout.CENTER);
            }

            // Both containers start closed, so the animation begins from the old layout.
            iTopPanel.setPreferredSize(new Dimension(0, 0));
            iBottomPanel.setPreferredSize(new Dimension(0, 0));
        }

        /**
         * Adds the step to the growing container and reports whether another step fits. The
         * available height is the panel height minus the button strip's height. With a panel 300
         * tall and buttons 60 tall, the limit is 240, and at phase 220 the sum 220 + 20 reaches
         * it, so the loop stops. A height of zero or less, such as before layout, stops it at
         * once.
         */
        public boolean setPhase(int aStep) {
            iCurrentPhase += aStep;
            if (iDiffIndex >= 0) {
                iTopPanel.setPreferredSize(new Dimension(0, iCurrentPhase));
            } else {
                iBottomPanel.setPreferredSize(new Dimension(0, iCurrentPhase));
            }
            int height = getSize().height - iButtonPanel.getPreferredSize().height;
            return !(iCurrentPhase + aStep >= height || height == 0);
        }

        public AnimationPanel() {
            setLayout(new BorderLayout());
            iTabButtonBlockPanel.setLayout(new BorderLayout());
            iTopPanel.setLayout(new BorderLayout());
            iButtonPanel.setLayout(new BorderLayout());
            iBottomPanel.setLayout(new BorderLayout());
        }
    }

    /**
     * Every model change rebuilds the layout through init.
     */
    public void outlookBarChanged(OutlookBarModelEvent aEvent) {
        if (iSelectedTabIndex < 0 && getModel().getTabCount() > 0) {
            iSelectedTabIndex = -1;
        }
        init();
    }

    /**
     * Finds the tab whose header fired, by identity. SelectTab ignores a click on the tab that is
     * already shown.
     */
    public void actionPerformed(ActionEvent aEvent) {
        int c = getModel().getTabCount();
        for (int i = 0; i < c; i++) {
            if (GetTabPanel(i).GetButton() == aEvent.getSource()) {
                SelectTab(i);
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Looks up the hover index in the shown tab's pane, where the background gives -1. The repaint
     * is posted to the event thread.
     */
    public void mouseEntered(MouseEvent e) {
        Object source = e.getSource();
        iMouseOverItemIndex = ((TabPanel) iTabs.get(iSelectedTabIndex)).GetScroll().GetItemIndex((Component) source);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                RepaintTab();
            }
        });
    }

    /**
     * Clears the hover index without repainting; the next restyle shows the change.
     */
    public void mouseExited(MouseEvent e) {
        iMouseOverItemIndex = -1;
    }

    /**
     * Only left-button presses count. A press on the background or on the item at the selected
     * index does nothing. The shown tab's index is captured now and the selection is applied later
     * on the event thread.
     */
    public void mousePressed(MouseEvent e) {
        Object source = e.getSource();
        if (e.getButton() != MouseEvent.BUTTON1) return;

        int hit = ((TabPanel) iTabs.get(iSelectedTabIndex)).GetScroll().GetItemIndex((Component) source);
        if (hit != -1 && hit != iSelectedItemIndex) {
            class SelectItemThread implements Runnable {
                int iTabIndex;
                int iItemIndex;

                SelectItemThread(int aTabIndex, int aItemIndex) {
                    iTabIndex = aTabIndex;
                    iItemIndex = aItemIndex;
                }

                public void run() {
                    setSelectedItem(iTabIndex, iItemIndex);
                }
            }

            SwingUtilities.invokeLater(new SelectItemThread(iSelectedTabIndex, hit));
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void addOutlookBarSelectionListener(OutlookBarSelectionListener aListener) {
        iEventListeners.add(OutlookBarSelectionListener.class, aListener);
    }

    public void removeOutlookBarSelectionListener(OutlookBarSelectionListener aListener) {
        iEventListeners.remove(OutlookBarSelectionListener.class, aListener);
    }

    /**
     * EventListenerList stores class/listener pairs in one flat array, so the walk goes back from
     * the end two entries at a time and reaches the last-added listener first. The event carries
     * the shown tab index and the selected item index.
     */
    protected void fireOutlookBarSelectionChanged() {
        Object[] listeners = iEventListeners.getListenerList();
        OutlookBarSelectionEvent event = new OutlookBarSelectionEvent(this, iSelectedTabIndex, iSelectedItemIndex);

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == OutlookBarSelectionListener.class) {
                ((OutlookBarSelectionListener) listeners[i + 1]).valueChanged(event);
            }
        }
    }

}
