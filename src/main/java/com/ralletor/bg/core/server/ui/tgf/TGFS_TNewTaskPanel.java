/*
 * Builds the panel for starting a new task. The toolbar holds the launch button, the options
 * button, the priority panel and, outside shuttle mode, the ticket-selection controls. A hidden
 * "outdated" banner sits under the toolbar, and a split pane puts the files table above the ticket
 * options panel. The panel listens to the model's property changes to adjust the toolbar, the
 * table, the frame title and the split pane. It also listens to the task submitter and closes its
 * window once a task is launched. BGFree undoes every listener registration made in the
 * constructor and build, then drops its references.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class TGFS_TNewTaskPanel extends JPanel implements BG_IFreeable {
    private TGFS_TNewTaskModel iModel;
    private TGFS_TTicketFilterPanel iTicketFilterPanel;
    private TGFS_TFSTable iFilesTable;
    private TGFS_TTicketOptionsPanel2 iOptionsPanel;
    private TGFS_TPriorityPanel2 iPriorityPanel;
    private BG_TToolbarIconButton iLaunchButton;

    private JToolBar iToolBar;
    private TGFS_TOutdatedBanner iBanner;
    /**
     * Controls that apply only in some contexts: the select button, plus a separator and the
     * ticket filter panel when that panel exists. They are added to the toolbar in build and
     * removed by setContext for sCtxTM.
     */
    private JComponent iNotApplicables[];
    /**
     * Both handlers are kept in fields so that BGFree can remove the same instances that the
     * constructor registered.
     */
    private TaskLaunchHandler iTaskLaunchHandler = new TaskLaunchHandler();
    private PropertyChangeHandler iPropertyChangeHandler = new PropertyChangeHandler();
    private BG_TSplitPane iSplitPane;

    public TGFS_TNewTaskPanel(TGFS_TNewTaskModel model) {
        super(new BorderLayout());
        iModel = model;
        build();
        // Debug aid: with "tgf.psize" above its default of 0, the panel background turns green so
        // the panel's bounds can be seen.
        if (TGFS_TDBG.GetInteger("tgf.psize", 0) > 0) {
            setBackground(Color.green);
        }
        // These registrations come after build because iPriorityPanel only exists once build has
        // run, and it is registered as a launch-options listener here.
        iModel.addPropertyChangeListener(iPropertyChangeHandler);
        iModel.iMain.GetTaskSubmitter().addTaskLaunchListener(iTaskLaunchHandler);
        iModel.iMain.GetTaskSubmitter().addTaskLaunchOptionsListener(iPriorityPanel);
    }

    public Action getToggleGroupsAction() {
        return (iOptionsPanel.getToggleGroupsAction());
    }

    @Override
    public void BGFree() {
        // Removes exactly what the constructor and build registered, then nulls the fields. After
        // this, getToggleGroupsAction and PostInitialization would throw NullPointerException.
        iBanner.dispose();
        iFilesTable.getSelectionModel().removeListSelectionListener(iModel.GetFSSelectionListener());
        iModel.iMain.GetTaskSubmitter().removeTaskLaunchListener(iTaskLaunchHandler);
        iModel.iMain.GetTaskSubmitter().removeTaskLaunchOptionsListener(iPriorityPanel);
        iModel.removePropertyChangeListener(iPropertyChangeHandler);
        iFilesTable = null;
        iModel= null;
        iNotApplicables= null;
        iOptionsPanel= null;
        iPriorityPanel= null;
    }

    void PostInitialization() {
        iOptionsPanel.PostInitialization();
    }

    private void build() {
        // The launch button is bound to the model's "L" action. The priority panel reads from and
        // reports to the model's task submitter.
        iLaunchButton = new BG_TToolbarIconButton(iModel.GetAction("L"));
        iPriorityPanel = new TGFS_TPriorityPanel2(iModel.iMain.GetTaskSubmitter(), true);
        Border border = new EmptyBorder(0, 4, 0, 0);
        iPriorityPanel.setBorder(border);

        BG_TToolbarIconButton select = new BG_TToolbarIconButton(iModel.GetAction("ST2"));
        // Sizes the array to its contents: 3 slots (button, separator, filter panel) when a filter
        // panel exists, otherwise 1 slot for the select button alone.
        int nn = (iTicketFilterPanel != null) ? 3 : 1;
        iNotApplicables = new JComponent[nn];
        {
            int ii = 0;
            iNotApplicables[ii++] = select;
            if (iTicketFilterPanel != null) {
                JToolBar.Separator sep = new JToolBar.Separator();
                sep.setOrientation(SwingConstants.VERTICAL);
                iNotApplicables[ii++] = sep;
                iNotApplicables[ii++] = iTicketFilterPanel;
            }
        }
        
        BG_TToolbarIconButton options = new BG_TToolbarIconButton(iModel.GetAction("AN"));
        options.setIcon(BG_TImageIcon.LoadImageFor("show_details"));
        
        // On macOS both buttons show text and the priority label gets an emphasized UI with an
        // 11-point button font. Elsewhere the launch button is told to show its action text, and
        // the select button shows its caption only as a tooltip.
        if (BG_TSystem.MAC_OS_X) {
        	options.setText(Loc.translate("tgf.cap.taskopt"));
                select.setText(Loc.translate("tgf.tit.seltic"));
                // | Custom rendering of the priority indicator as a label.
                final BG_TEmphasizedLabelUI emphUI = new BG_TEmphasizedLabelUI(BG_TEmphasizedLabelUI.DEFAULT_FOCUSED_FONT_COLOR, BG_TEmphasizedLabelUI.DEFAULT_FOCUSED_FONT_COLOR, 
                        BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR);
                final JLabel prioLabel = iPriorityPanel.getPriorityLabel();
                prioLabel.setUI( emphUI );
                final Font font = UIManager.getFont( "Button.font" ).deriveFont( 11f );
                prioLabel.setFont( font );
        } else {
                iLaunchButton.putClientProperty("hideActionText", false);
			options.setText(Loc.translate("tgf.cap.taskopt"));
			select.setToolTipText(Loc.translate("tgf.tit.seltic"));
        }
        // Keeps the priority choice and hold checkbox out of the keyboard focus cycle, so using
        // the toolbar does not take focus from the rest of the panel.
        iPriorityPanel.getPriorityChoice().setFocusable(false);
        iPriorityPanel.getHoldCheckBox().setFocusable(false);

        iToolBar = new JToolBar();
        // A horizontal BoxLayout is needed for the struts and glue added below to space the
        // components.
        iToolBar.setLayout(new BoxLayout(iToolBar, BoxLayout.LINE_AXIS));
        iToolBar.setFloatable(false);
        iToolBar.setRollover(true);

        if (BG_TSystem.MAC_OS_X) {
            iToolBar.setBorder(new MacTigerToolbarBorder());
        }
        
        iToolBar.add(iLaunchButton);
        iToolBar.addSeparator();
        iToolBar.add(options);
        // On macOS a 50-pixel strut separates the options button from the priority panel;
        // elsewhere a toolbar separator does.
        if (BG_TSystem.MAC_OS_X) {
        	iToolBar.add(Box.createHorizontalStrut(50));
        } else {
        	iToolBar.addSeparator(); 
        }
		iToolBar.add(iPriorityPanel);
		iToolBar.add(Box.createHorizontalStrut(5));
		// The glue takes up all spare width, which pushes the not-applicable controls to the right
		// end of the toolbar.
		iToolBar.add(Box.createHorizontalGlue());

        // In shuttle mode the context controls and their trailing strut are never added. A later
        // setContext(sCtxTM) then finds nothing to remove.
        if (!iModel.iMain.isShuttleMode()) {
	        for (int n = 0; n < iNotApplicables.length; n++) {
	            iToolBar.add(iNotApplicables[n]);
	        }
	        iToolBar.add(Box.createHorizontalStrut(5));
        }
        // The banner starts hidden; it gets its options and ticket-step models at the end of
        // build.
        iBanner = new TGFS_TOutdatedBanner();
        iBanner.setVisible(false);

        JPanel temp = new JPanel(new BorderLayout());
        // On macOS the toolbar goes in directly with its custom border; on other platforms it is
        // wrapped in a toolbar container.
        if (BG_TSystem.MAC_OS_X) {
        	temp.add(BorderLayout.NORTH, iToolBar);        	
        } else {
        	temp.add(BorderLayout.NORTH, new BG_TToolbarContainer(null, iToolBar));
        }
        temp.add(BorderLayout.SOUTH, iBanner);

        iFilesTable = new TGFS_TFSTable(iModel.GetFSTableModel());
        iFilesTable.setVisibleRowCount(3);
        ListSelectionModel selectionModel = iFilesTable.getSelectionModel();
        selectionModel.addListSelectionListener(iModel.GetFSSelectionListener());
        // Only one contiguous range of files can be selected. The model gets both the selection
        // listener and the selection model itself.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        iModel.NotifyTableSelectionModel(iFilesTable.getSelectionModel());
        // Reporting the preferred size as the minimum stops the split pane divider from shrinking
        // the table area below its preferred height of three visible rows.
        JScrollPane js = new BG_TScrollPane(iFilesTable) {
			@Override
			public Dimension getMinimumSize() {
				return super.getPreferredSize();
			}
        };
		js.setBackground(iFilesTable.getBackground());
		js.setForeground(iFilesTable.getForeground());
		js.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		js.getViewport().setBackground(iFilesTable.getBackground());

        // One handler serves both the table and its scroll pane, so a popup trigger on either
        // offers the model's "SF" action.
        MouseHandler mh = new MouseHandler();
        iFilesTable.addMouseListener(mh);
        js.addMouseListener(mh);

        iOptionsPanel = new TGFS_TTicketOptionsPanel2(iModel.iMain);
		iOptionsPanel.setBorder(null);
        // The files table is the top component. Property "SSF" toggles whether it is visible,
        // leaving the options panel on its own.
        iSplitPane = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, js, iOptionsPanel);
        iSplitPane.setContinuousLayout(true);
        // | Enforce the default content insets here.
        iSplitPane.setBorder(new EmptyBorder(BG_TOptionDialog.getDefaultContentInsets()));
        
        add(BorderLayout.NORTH, temp);
        add(BorderLayout.CENTER, iSplitPane);
        
        iBanner.setOptionsModel(iModel.iMain.getOptionsModel());
        iBanner.setTicketStepModel(iModel.iMain.getTicketStepModel());
    }

    /**
     * For sCtxNT the toolbar stays as it is. For sCtxTM the context controls are removed, and
     * switching back to sCtxNT does not add them again. Any other value is ignored.
     */
    private void setContext(Byte ctx) {
        if (TGFS_TNewTaskModel.sCtxNT.equals(ctx)) {

        } else if (TGFS_TNewTaskModel.sCtxTM.equals(ctx)) {
            for (int n = 0; n < iNotApplicables.length; n++) {
                iToolBar.remove(iNotApplicables[n]);
            }
        }
    }

    /**
     * Sends a WINDOW_CLOSING event instead of disposing directly, so the window's own close
     * operation and closing listeners decide what happens.
     */
    private void closeWindow() {
        Window win = SwingUtilities.getWindowAncestor(this);
        if (win != null) {
            win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
        }
    }

    private class TaskLaunchHandler implements TGFS_ITaskLaunchListener {
        @Override
        public void TaskLaunched(TGFS_TTaskLaunchRequest req) {
            closeWindow();
        }
    }

    private class PropertyChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            final String prop = evt.getPropertyName();
            // Handles these model properties: "CTX" (Byte context), "ISN" (Boolean table enabled),
            // "TCH" (String frame title) and "SSF" (Boolean top-component visibility, where null
            // is ignored). Any other property name is ignored.
            if ("CTX".equals(prop)) {
                setContext((Byte) evt.getNewValue());
            } else if ("ISN".equals(prop)) {
                iFilesTable.setEnabled(((Boolean) evt.getNewValue()).booleanValue());
            } else if ("TCH".equals(prop)) {
                // The title is only set when the panel has a frame ancestor; that ancestor is
                // assumed to be a JFrame.
                JFrame frame = (JFrame) BGUtilities.FrameForComponent(TGFS_TNewTaskPanel.this);
                if (frame != null) {
                    frame.setTitle((String) evt.getNewValue());
                }
            }else if ("SSF".equals(prop)) {
            	Boolean visible = (Boolean)evt.getNewValue();
            	if(visible!=null) {
            		iSplitPane.setTopComponentVisible(visible.booleanValue());
            	}
            }
        }
    }

    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent evt) {
            showPopup(evt);
        }

        @Override
        public void mousePressed(MouseEvent evt) {
            showPopup(evt);
        }

        /**
         * Called on both press and release because platforms differ in which of the two events
         * reports isPopupTrigger. A new popup is built on each trigger.
         */
        private void showPopup(MouseEvent evt) {
            if (evt.isPopupTrigger()) {
                JPopupMenu pm = new JPopupMenu();
                pm.add(iModel.GetAction("SF"));
                pm.show((Component) evt.getSource(), evt.getX(), evt.getY());
            }
        }
    }

    /**
     * Paints a translucent white fill (alpha 0.65) over the toolbar area and a 1-pixel line along
     * its bottom edge. The line is gray 142 on the oldest listed macOS releases, 176 on the next
     * group, and 214 on any other release.
     */
    private static class MacTigerToolbarBorder implements Border {
        private Color mFillColor = new Color(1.0f, 1.0f, 1.0f, 0.65f);
        private Color mLineColor;

        public MacTigerToolbarBorder() {
             if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
                   BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                mLineColor = new Color(142, 142, 142);
            } else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                mLineColor = new Color(176, 176, 176);
            } else {
                mLineColor = new Color(214, 214, 214);
            }
        }

        @Override
        public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
            // Works on a copy of the Graphics so that the paint changes made here do not leak to
            // later painting; the copy is disposed at the end.
            final Graphics2D g2d = (Graphics2D) g.create();
            g2d.setPaint(mFillColor);
            g2d.fillRect(x, y, width, height);
            g2d.setPaint(mLineColor);
            g2d.fillRect(x, y + height - 1, width, 1);
            g2d.dispose();
        }

        @Override
        public Insets getBorderInsets(Component component) {
            // The 1-pixel bottom inset keeps the toolbar's contents off the separator line drawn
            // in paintBorder.
            return new Insets(0, 0, 1, 0);
        }

        @Override
        public boolean isBorderOpaque() {
            // The fill is translucent, so the border cannot claim to cover its area opaquely.
            return false;
        }
    }
}
