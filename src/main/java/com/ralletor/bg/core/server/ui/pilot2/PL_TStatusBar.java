package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.todo.utl.TDV_IRedAlertUpdateListener;
import com.ralletor.bg.core.server.todo.utl.TDV_ITodoUpdateListener;
import com.ralletor.bg.core.server.todo.utl.TDV_TMiscChecker;
import com.ralletor.bg.core.server.todo.utl.TDV_TViewer;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Status bar for the Pilot 2 Application.
 */
public class PL_TStatusBar extends JPanel implements PL_IPluginListener, BG_IFreeable {

    /**
     * The red and neutral alert icons are the two states RedAlertUpdateHandler switches iRedAlert
     * between; iRedAlert starts on the neutral one.
     */
    private static final BG_TImageIcon ICON_RED_ALERT = BG_TImageIcon.LoadImageFor("statusbar_alert_red");

    private static final BG_TImageIcon ICON_NO_RED_ALERT = BG_TImageIcon.LoadImageFor("statusbar_alert_neutral");

    private static final BG_TImageIcon ICON_TODO = BG_TImageIcon.LoadImageFor("statusbar_todo");

    /**
     * Used only through EmphasizedIcon, which keeps its shape but repaints it in a tint that
     * depends on window focus.
     */
    private static final BG_TImageIcon ICON_LOCK_TEMPLATE = BG_TImageIcon.LoadImageFor("lock_template");

    /**
     * Assigned once by the static block below and shared by every label and sub-panel of the bar,
     * so all items get the same padding.
     */
    private static Border DEFAULT_LABEL_BORDER;

    /**
     * Delays throbber visibility changes; created in build before any plugin can report busy.
     */
    private Debouncer iDebouncer;
    private BG_TThrobber iThrobber;
    private JLabel iView;
    private JLabel iStatus;
    private JLabel iRedAlert;
    private JLabel iTodo;
    private JLabel iUser;
    private JLabel iScopeMode;
    private JComponent iScopeModePanel;
    private JLabel iLocation;
    private JLabel iServerCertificate;

    /**
     * Shown as the server name and inserted into the title of the encrypted-connection dialog.
     */
    private String iHost;
    private PL_IPlugin       iPlugin;
    /**
     * Holds one handler only; a later addTodoListener replaces the earlier one, and
     * removeTodoListener clears the slot.
     */
    private ActionListener   iTodoActionHandler;
    private MouseHandler     iMouseHandler;
    private PropertyChangeHandler iPropertyChangeHandler;
    private TodoUpdateHandler iTodoUpdateHandler;
    private RedAlertUpdateHandler iRedAlertUpdateHandler;

    /**
     * Filled in build in hiding order; updateCollapsableComponents hides from the front and
     * re-shows from the back.
     */
    private List<JComponent>   iCollapsableComponents;

    static {
        // The listed macOS releases get plain padding, later macOS releases get one extra pixel on
        // every side, the Windows 7 look gets plain padding, and every other platform gets a
        // lowered etched frame around the padding.
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA
                    || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                DEFAULT_LABEL_BORDER = new EmptyBorder(0, 5, 0, 5);
            } else {
                DEFAULT_LABEL_BORDER = new EmptyBorder(1, 6, 1, 6);
            }
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            DEFAULT_LABEL_BORDER = new EmptyBorder(0, 5, 0, 5);
        } else {
            DEFAULT_LABEL_BORDER = BorderFactory.createCompoundBorder(
                    BorderFactory.createEtchedBorder(BevelBorder.LOWERED),
                    BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
    }

    /**
     * The handlers must exist before build and before registration, because the checker may call
     * them as soon as they are added. The to-do listener is registered only when aShowTodo is
     * true, keyed by the current user's name.
     */
    protected PL_TStatusBar(boolean aShowTodo, String aHost) {
        iHost = aHost;
        iTodoUpdateHandler = new TodoUpdateHandler();
        iRedAlertUpdateHandler = new RedAlertUpdateHandler();
        iCollapsableComponents = new ArrayList<JComponent>();
        build(aShowTodo);
        // A failure here is only printed, so the bar is still built but its counters will not
        // update.
        try {
            TDV_TMiscChecker checker = TDV_TMiscChecker.getInstance();
            checker.addRedAlertUpdateListener(iRedAlertUpdateHandler);
            if (aShowTodo) {
                checker.addTodoUpdateListener(UserInfo.Who().toString2(), null, null, iTodoUpdateHandler);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Sets the user label from the given user info; revalidate is needed because the new text
     * changes the preferred width used for collapsing.
     */
    public void init(BG_TUserInfo aUserInfo) {
        iUser.setText(Loc.translate("p.lab.USER", aUserInfo.toString2()));
        revalidate();
        repaint();
    }

    public void addTodoListener(ActionListener aActionHandler) {
        iTodoActionHandler = aActionHandler;
    }

    public void removeTodoListener(ActionListener aActionHandler) {
        iTodoActionHandler = null;
    }

    /**
     * A null or empty name hides the label and forbids re-showing it; otherwise the translated
     * text is shown.
     */
    public void setLocationName(String aLocationName) {
        if ((aLocationName != null) && !aLocationName.isEmpty()) {
            iLocation.setText(Loc.translate("p.lab.CONNECTED_TO_ESKO_CLOUD_AS", aLocationName));
            iLocation.setVisible(true);
            // updateCollapsableComponents reads this flag and will not make the label visible
            // while it is FALSE.
            iLocation.putClientProperty("visibleAllowed", Boolean.TRUE);
        } else {
            iLocation.setVisible(false);
            iLocation.putClientProperty("visibleAllowed", Boolean.FALSE);
            iLocation.setText("");
        }
    }

    /**
     * Only the exact "GRS320" value selects the first text and icon; any other value, including
     * null, gets the PDF text and icon.
     */
    public void setScopeModeJob(String aScopeMode) {
        boolean isGrs = false;
        if ("GRS320".equals(aScopeMode)) {
            iScopeMode.setText(Loc.translate("p.type.grs320"));
            iScopeMode.setIcon(BG_TImageIcon.LoadImageFor("grs-file_xs"));
            isGrs = true;
        } else {
            iScopeMode.setText(Loc.translate("p.type.pdf"));
            iScopeMode.setIcon(BG_TImageIcon.LoadImageFor("pdfsc-file_xs"));
        }
        // The panel is shown, and allowed to reappear after collapsing, only in the first case;
        // for any other mode it stays hidden.
        iScopeModePanel.setVisible(isGrs);
        iScopeModePanel.putClientProperty("visibleAllowed", isGrs);
    }

    /**
     * Index 0 puts the component before every other item, at the left end of the bar.
     */
    public void setLeftFillerComponent(Component aComponent) {
        add(aComponent, null, 0);
    }

    /**
     * A zero minimum width lets a parent shrink the bar below its preferred width, which is what
     * makes updateCollapsableComponents hide items instead of the bar refusing to shrink.
     */
    public Dimension getMinimumSize() {
        Dimension result = getPreferredSize();
        result.width = 0;
        return result;
    }

    /**
     * Collapsing runs before the real layout so that hidden components are already out of the size
     * calculation when children are placed.
     */
    public void layout() {
        updateCollapsableComponents();
        super.layout();
    }

    @Override
    public void pluginChanged(String aViewName, PL_IPlugin aPlugin) {
        // Detaching the old plugin clears its status and forces the throbber off at once:
        // setBusy(false) sets the pending value and updateBusy applies it without waiting for the
        // timer.
        if (iPlugin != null) {
            iPlugin.removePropertyChangeListener(iPropertyChangeHandler);
            iStatus.setText(null);
            iDebouncer.setBusy(false);
            iDebouncer.updateBusy();
        }
        // A null plugin leaves the bar with an empty status and no busy state; the view label then
        // keeps its previous text.
        iPlugin = aPlugin;
        if (iPlugin != null) {
            iView.setText(Loc.translate("p.lab.VIEW", aViewName));
            iView.setToolTipText(aViewName);
            iStatus.setText(aPlugin.getStatus());
            // The new plugin's busy state goes through the debounce delay, so the throbber appears
            // only after about 300 ms.
            iDebouncer.setBusy(aPlugin.isBusy());
            iPlugin.addPropertyChangeListener(iPropertyChangeHandler);
        }
        revalidate();
        repaint();
    }

    /**
     * Releases what the constructor and build attached: the plugin listener, the throbber, both
     * checker listeners and the mouse listeners on the alert and to-do labels. The to-do listener
     * is removed with the same user key used when it was added.
     */
    @Override
    public void BGFree() {
        if (iPlugin != null) {
            iPlugin.removePropertyChangeListener(iPropertyChangeHandler);
            iPlugin = null;
        }
        if (iThrobber != null) {
            iThrobber.dispose();
            iThrobber = null;
        }
        TDV_TMiscChecker checker = TDV_TMiscChecker.getInstance();
        checker.removeTodoUpdateListener(UserInfo.Who().toString2(), null, null, iTodoUpdateHandler);
        checker.removeRedAlertUpdateListener(iRedAlertUpdateHandler);
        if (iMouseHandler != null) {
            if (iRedAlert != null) {
                iRedAlert.removeMouseListener(iMouseHandler);
            }
            if (iTodo != null) {
                iTodo.removeMouseListener(iMouseHandler);
            }
            iMouseHandler = null;
        }
    }

    /**
     * Creates every label and sub-panel, applies macOS styling, then adds them left to right in
     * the order they appear on the bar.
     */
    private void build(final boolean aShowTodo) {
        iView = new JLabel("");
        iView.setBorder(DEFAULT_LABEL_BORDER);
        iStatus = new JLabel("");
        iStatus.setBorder(DEFAULT_LABEL_BORDER);
        iDebouncer = new Debouncer();
        iThrobber = new BG_TThrobber();
        iThrobber.setVisible(false);
        iUser = new JLabel("");
        iUser.setBorder(DEFAULT_LABEL_BORDER);
        iLocation = new JLabel("");
        iLocation.setBorder(DEFAULT_LABEL_BORDER);
        iLocation.setVisible(false);
        iLocation.putClientProperty("visibleAllowed", Boolean.FALSE);
        JLabel serverLabel = new JLabel(Loc.translate("p.lab.SERVER", ""));
        JLabel server = new JLabel("");
        
        // One shared handler serves the certificate, alert and to-do labels; it tells them apart
        // by event source.
        iMouseHandler = new MouseHandler();
        iServerCertificate = new JLabel();
        iServerCertificate.setIcon(new EmphasizedIcon(ICON_LOCK_TEMPLATE));
        iServerCertificate.addMouseListener(iMouseHandler);
        
        final BG_TLineBox serverPanel = new BG_TLineBox();
        serverPanel.setBorder(DEFAULT_LABEL_BORDER);
        serverPanel.add(serverLabel);
        // The lock icon and a spacer label are inserted only when the system property is exactly
        // "1"; otherwise the certificate label is never shown and cannot be clicked.
        if ("1".equals(System.getProperty("bgm.usetunnel"))) {
            serverPanel.add(iServerCertificate);
            serverPanel.add(new JLabel(" "));
        }
        serverPanel.add(server);
        
        iScopeMode = new JLabel("");
        JLabel scopeModeLabel = new JLabel(Loc.translate("p.scopemode"));
        iScopeModePanel = new BG_TLineBox();
        iScopeModePanel.setBorder(DEFAULT_LABEL_BORDER);
        iScopeModePanel.add(scopeModeLabel);
        iScopeModePanel.add(iScopeMode);
        iPropertyChangeHandler = new PropertyChangeHandler();
        iRedAlert = new JLabel(ICON_NO_RED_ALERT);
        iRedAlert.addMouseListener(iMouseHandler);
        iRedAlert.setBorder(DEFAULT_LABEL_BORDER);
        // Without to-do support the label only holds blank text and has no mouse listener, so
        // clicking it does nothing.
        if (aShowTodo) {
            iTodo = new JLabel(ICON_TODO);
            iTodo.addMouseListener(iMouseHandler);
        } else {
            iTodo = new JLabel("     ");
        }
        iTodo.setBorder(DEFAULT_LABEL_BORDER);
        // One shared emphasized label UI is set on every label on macOS; the later macOS releases
        // outside the list also get the small size variant.
        if (BG_TSystem.MAC_OS_X) {
            BG_TEmphasizedLabelUI ui = new BG_TEmphasizedLabelUI();
            iView.setUI(ui);
            iStatus.setUI(ui);
            iRedAlert.setUI(ui);
            iTodo.setUI(ui);
            iUser.setUI(ui);
            iScopeMode.setUI(ui);
            scopeModeLabel.setUI(ui);
            serverLabel.setUI(ui);
            iServerCertificate.setUI(ui);
            server.setUI(ui);
            iLocation.setUI(ui);
            if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA
                    || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA)) {
                iView.putClientProperty("JComponent.sizeVariant", "small");
                iStatus.putClientProperty("JComponent.sizeVariant", "small");
                iRedAlert.putClientProperty("JComponent.sizeVariant", "small");
                iTodo.putClientProperty("JComponent.sizeVariant", "small");
                iUser.putClientProperty("JComponent.sizeVariant", "small");
                iScopeMode.putClientProperty("JComponent.sizeVariant", "small");
                scopeModeLabel.putClientProperty("JComponent.sizeVariant", "small");
                serverLabel.putClientProperty("JComponent.sizeVariant", "small");
                iServerCertificate.putClientProperty("JComponent.sizeVariant", "small");
                server.putClientProperty("JComponent.sizeVariant", "small");
                iLocation.putClientProperty("JComponent.sizeVariant", "small");
            }
        }
        setLayout(new BG_TLineBoxLayout());
        // The view label is added only outside macOS and the Windows 7 look, although
        // pluginChanged still sets its text in every case.
        if (!(BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel())) {
            add(iView);
        }
        // The "Horizontal" constraint is handed to BG_TLineBoxLayout for the status label only.
        add(iStatus, "Horizontal");
        add(iThrobber);
        add(iScopeModePanel);
        add(iLocation);
        add(serverPanel);
        add(iUser);
        add(iTodo);
        add(iRedAlert);

        // order in which components are hidden when space runs out
        iCollapsableComponents.add(iScopeModePanel);
        iCollapsableComponents.add(iLocation);
        iCollapsableComponents.add(serverPanel);

        // The host text is set last, after all components are added.
        try {
            server.setText(iHost);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the preferred width as the test after each change. For example, if the bar is 600
     * pixels wide and prefers 700, the scope panel is hidden first; if the preferred width then
     * drops to 560, the loop stops and location and server stay visible.
     */
    private void updateCollapsableComponents() {

        final int width = getSize().width;

        if (width < getPreferredSize().width) {
            // hide components until there is enough space to show everything
            for (Component component : iCollapsableComponents) {
                if (!component.isVisible()) {
                    continue;
                }

                component.setVisible(false);

                // Stops as soon as everything fits; if hiding all three is still not enough, the
                // rest of the bar is simply laid out too wide.
                if (width >= getPreferredSize().width) {
                    return;
                }
            }
        } else {
            // can we show a component?
            if (iCollapsableComponents.get(0).isVisible()) {
                return;
            }
            // If the first component is visible, nothing needs to be restored. Otherwise the loop
            // walks backwards, so the last-hidden component (server) is tried first and the
            // first-hidden one (scope mode) last.
            for (int i = iCollapsableComponents.size() - 1; i >= 0; i--) {
                JComponent component = iCollapsableComponents.get(i);
                if (component.isVisible()) {
                    continue;
                }

                // A component explicitly forbidden through "visibleAllowed" stays hidden; the
                // width check below still runs for it.
                Object allowed = component.getClientProperty("visibleAllowed");
                if (Boolean.FALSE.equals(allowed)) {
                    // do nothing
                } else {
                    component.setVisible(true);
                }

                // If a re-shown component does not fit, it is hidden again and the loop ends, so
                // at most one step of restoring is attempted beyond what fits.
                if (width < getPreferredSize().width) {
                    // not enough room, hide it again
                    component.setVisible(false);
                    break;
                }
            }
        }
    }

    /**
     * Exactly one gets the singular text; every other count, including 0, gets the plural text
     * with the number.
     */
    private static String getTodoToolTipText(int aNumberOfTodos) {
        String result;
        if (aNumberOfTodos == 1) {
            result = Loc.translate("todolist.status.onetodo");
        } else {
            result = Loc.translate("todolist.status.multipletodos", Integer.valueOf(aNumberOfTodos));
        }
        return result;
    }

    /**
     * Collapses rapid busy changes: each setBusy restarts a 300 ms single-shot timer, and only the
     * value pending when it fires reaches the throbber. For example, busy true then false within
     * 100 ms leaves the throbber hidden.
     */
    private class Debouncer {
        private javax.swing.Timer mUpdateBusyTimer;
        private boolean mPendingBusy;
        private boolean mActiveBusy;

        /**
         * The timer is created on first use and reused later; stop then start restarts the full
         * 300 ms wait.
         */
        public void setBusy(boolean aBusy) {
            mPendingBusy = aBusy;
            if (mUpdateBusyTimer == null) {
                mUpdateBusyTimer = new javax.swing.Timer(300, new UpdateBusyHandler());
                mUpdateBusyTimer.setRepeats(false);
            } else {
                mUpdateBusyTimer.stop();
            }
            mUpdateBusyTimer.start();
        }

        /**
         * Compares the previous applied value with the pending one and touches the throbber only
         * when they differ; the null check covers calls after BGFree has disposed it.
         */
        public void updateBusy() {
            boolean busy = mActiveBusy;
            mActiveBusy = mPendingBusy;
            if (busy != mActiveBusy && iThrobber != null) {
                iThrobber.setVisible(mActiveBusy);
            }
        }

        private class UpdateBusyHandler implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent aEvent) {
                updateBusy();
            }
        }
    }

    /**
     * Wraps an icon so it is painted as a flat, tinted shape whose colour follows whether the
     * owning window is focused. The two tinted versions are built on first need and cached.
     */
    private class EmphasizedIcon implements Icon {
        private Icon mDelegate;
        private Icon mFocusedIcon;
        private Icon mUnfocusedIcon;

        public EmphasizedIcon(Icon aDelegate) {
            mDelegate = aDelegate;
        }

        /**
         * Each focus state builds its image once from the delegate and reuses it on later paints.
         */
        @Override
        public void paintIcon(Component aParent, Graphics aGraphics, int aX, int aY) {
            Icon icon = null;
            if (isParentWindowFocused(aParent)) {
                if (mFocusedIcon == null) {
                    final Color color = transparent(BG_TEmphasizedLabelUI.DEFAULT_FOCUSED_FONT_COLOR, .7f);
                    mFocusedIcon = getIcon(aParent, mDelegate, BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR, color);
                }
                icon = mFocusedIcon;
            } else {
                if (mUnfocusedIcon == null) {
                    final Color color = transparent(BG_TEmphasizedLabelUI.DEFAULT_UNFOCUSED_FONT_COLOR, .7f);
                    mUnfocusedIcon = getIcon(aParent, mDelegate, BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR, color);
                }
                icon = mUnfocusedIcon;
            }

            icon.paintIcon(aParent, aGraphics, aX, aY);
        }

        @Override
        public int getIconWidth() {
            return mDelegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return mDelegate.getIconHeight();
        }

        /**
         * Scales only the alpha channel; for example, alpha 255 with factor .7 becomes 178 after
         * the int cast.
         */
        private Color transparent(Color aColor, float aFactor) {
            return new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue(), (int) (aColor.getAlpha() * aFactor));
        }

        /**
         * The image is first filled with the background colour, then the delegate is painted with
         * DST_IN, which keeps the fill only where the icon has alpha. The result is the icon's
         * silhouette in that colour.
         */
        private Icon getIcon(Component parent, Icon aIcon, Color aColor, Color aBackgroundColor) {
            BufferedImage image = new BufferedImage(aIcon.getIconWidth(), aIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();

            graphics.setColor(aBackgroundColor);
            graphics.fillRect(0, 0, aIcon.getIconWidth(), aIcon.getIconHeight());

            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1));
            aIcon.paintIcon(parent, graphics, 0, 0);
            graphics.dispose();

            return new ImageIcon(image);
        }

        /**
         * On macOS the answer comes from the "Frame.active" client property, and a missing
         * property counts as focused; elsewhere it compares the component's window with the
         * focused window.
         */
        private boolean isParentWindowFocused(Component aParent) {
            if (BG_TSystem.MAC_OS_X) {
                Boolean value = (Boolean) ((JComponent) aParent).getClientProperty("Frame.active");
                return value == null || value.equals(Boolean.TRUE);
            } else {
                final Window window = SwingUtilities.getWindowAncestor(aParent);
                if ((window != null) && (window == FocusManager.getCurrentManager().getFocusedWindow())) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Keeps the status label and throbber in step with the current plugin; other property names
     * are ignored.
     */
    private class PropertyChangeHandler implements PropertyChangeListener {

        // ############## PropertyChangeListener
        public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) {
            final String name = aPropertyChangeEvent.getPropertyName();
            if ("status".equals(name)) {
                iStatus.setText((String) aPropertyChangeEvent.getNewValue());
            } else if ("busy".equals(name)) {
                // The new value is unboxed from Boolean, so this event must carry a non-null
                // Boolean.
                iDebouncer.setBusy((Boolean) aPropertyChangeEvent.getNewValue());
            }
        }
    }


    /**
     * Called by the checker with the new count; the label shows the number and the tooltip its
     * localized sentence.
     */
    private class TodoUpdateHandler implements TDV_ITodoUpdateListener {

        public void SetTodoCount(int aTodoCount) {
            String todoText = Integer.toString(aTodoCount);
            iTodo.setText(todoText);
            iTodo.setToolTipText(getTodoToolTipText(aTodoCount));
            revalidate();
            repaint();
        }

    }


    /**
     * Only switches the icon; the alert details are fetched when the label is clicked.
     */
    private class RedAlertUpdateHandler implements TDV_IRedAlertUpdateListener {

        public void SetRedAlerts(boolean aAreThereAlerts) {
            iRedAlert.setIcon(aAreThereAlerts ? ICON_RED_ALERT : ICON_NO_RED_ALERT);
        }

    }


    private class MouseHandler extends MouseAdapter {
        /**
         * Keep the previous cursor. Used to reset to the old status when the
         * mouse exits the icon.
         */
        private Cursor iOldCursor;

        /**
         * Dispatches on the clicked label; clicks on any other component do nothing.
         */
        @Override
        public void mouseClicked(MouseEvent aMouseEvent) {
            if (aMouseEvent.getSource() == iRedAlert) {
                // The global busy state is turned on before opening the viewer and turned off
                // after the try block, so it is cleared whether the dialog opened or an error was
                // reported.
                BGUtilities.setGlobalBusyOn((JLabel) aMouseEvent.getSource());
                try {
                    final Image image = BG_TImageIcon.LoadImageFor("alert_22x16_red").getImage();
                    final String title = Loc.translate("pilot2.title.redalertviewer");

                    // An already open viewer is brought to the front instead of opening a second
                    // one.
                    TDV_TViewer dialog = TDV_TViewer.getDialog(image, title);
                    if (dialog != null) {
                        dialog.toFront();
                    } else {
                        TDV_TViewer.showDialog(image, title);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    Msg.error(PL_TStatusBar.this, Loc.translate("pilot2.error.couldnotshowredalertdialog", ex.getMessage()), ex);
                }
                BGUtilities.setGlobalBusyOff((JLabel) aMouseEvent.getSource());
            } else if (aMouseEvent.getSource() == iTodo) {
                if (iTodoActionHandler != null) {
                    iTodoActionHandler.actionPerformed(new ActionEvent(iTodo, ActionEvent.ACTION_PERFORMED, "Todo"));
                }
            } else if (aMouseEvent.getSource() == iServerCertificate) {
                try {
                    A_TProxy authServer = UserInfo.getAuthenticateServer();
                    // The connection is touched first so the peer certificates can then be read
                    // from it; the first certificate describes the server.
                    authServer.touch();
                    Certificate[] certs = authServer.getPeerCertificates();
                    StringBuilder message = new StringBuilder();
                    Certificate cert = certs[0];
                    if (cert instanceof X509Certificate) {
                        Date expires = ((X509Certificate) cert).getNotAfter();
                        String issuerName = ((X509Certificate) cert).getIssuerX500Principal().getName();
                        String subject = ((X509Certificate) cert).getSubjectX500Principal().getName();
                        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                        String expirationDate = format.format(expires);
                        // Extracts the CN value from the distinguished name, either a quoted value
                        // with doubled quotes inside it or plain text up to the next comma; group
                        // 1 is that named value.
                        Pattern pattern = Pattern.compile("(?:^|,\\s?)(?:CN=(?<val>\"(?:[^\"]|\"\")+\"|[^,]+))");
                        Matcher m = pattern.matcher(issuerName);
                        m.find();
                        issuerName = m.group(1);
                        m = pattern.matcher(subject);
                        m.find();
                        subject = m.group(1);
                        boolean isValid = true;
                        // checkValidity throws when the current time is outside the certificate's
                        // validity period, which marks it not valid here.
                        try {
                            ((X509Certificate) cert).checkValidity();
                        } catch (Exception ex) {
                            // certificate is expired
                            ex.printStackTrace();
                            isValid = false;
                        }
                        // Self-signed is decided only by comparing the extracted issuer and
                        // subject CN values.
                        boolean isSelfSigned = true;
                        if (!(issuerName.equals(subject))) {
                            isSelfSigned = false;
                        }
                        message.append(Loc.translate("pilot2.label.CERTIFICATE") + " " + subject + "\n");
                        if (isSelfSigned) {
                            message.append(Loc.translate("pilot2.message.SELF_SIGNED_CERTIFICATE") + "\n");
                        } else {
                            message.append(Loc.translate("pilot2.label.ISSUED_BY") + " " + issuerName + "\n");
                        }
                        message.append(Loc.translate("pilot2.label.EXPIRES") + " " + expirationDate + "\n\n");
                        
                        // A self-signed certificate always gets the not-verified note, even when
                        // it has expired; only other certificates are reported as valid or
                        // expired.
                        if (isSelfSigned) {
                            message.append(Loc.translate("pilot2.message.CERTIFICATE_NOT_VERIFIED"));
                        } else {
                            message.append(isValid ? Loc.translate("pilot2.message.CERTIFICATE_VALID") :
                             Loc.translate("pilot2.message.CERTIFICATE_EXPIRED"));
                        }
                    }

                    // The dialog is shown even for a certificate that is not X.509, then with an
                    // empty message body.
                    Msg.inf(PL_TStatusBar.this, Loc.translate("pilot2.message.ENCRYPTED_CONNECTION",
                            iHost), message.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Restores the cursor saved on entry; without a saved cursor the window cursor is left
         * unchanged.
         */
        @Override
        public void mouseExited(MouseEvent aMouseEvent) {
            Window woa = (Window) BGUtilities.WOAForComponent(aMouseEvent.getComponent());
            if (iOldCursor != null) {
                if (woa != null) {
                    woa.setCursor(iOldCursor);
                }
            }
        }

        /**
         * Saves the window's current cursor before switching to the hand cursor, so mouseExited
         * can put it back.
         */
        @Override
        public void mouseEntered(MouseEvent aMouseEvent) {
            Window woa = (Window) BGUtilities.WOAForComponent(aMouseEvent.getComponent());
            if (woa != null) {
                iOldCursor = woa.getCursor();

                Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                woa.setCursor(cursor);
            }
        }
    }

}
