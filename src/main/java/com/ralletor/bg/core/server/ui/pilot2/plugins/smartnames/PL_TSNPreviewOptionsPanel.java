/*
 * Lets the user attach example values to smart names listed in a PL_TSNTable, choose a task or a
 * file as the context to resolve them against, and preview the results. The table (setTable) and
 * the PL_TSNResolver (setResolver) are shared with the rest of the screen: handlers write context
 * and user values into the resolver, call refresh, then call resolveAll. resolveAll takes the
 * smart names the table shows, in the table's filter and sort order, and starts an asynchronous
 * resolve run. A ResolverObserver repaints result cells and shows or hides a status bar as that
 * run progresses. init, setTable and setResolver must be called before setJobContext, resolveAll
 * or any of the handlers, because these dereference the shared fields without null checks.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSoftButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TTasksMonitor;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TTaskBrowser;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TURLPickDialog2;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Panel to let the user enter some example values for the smartnames in the table.
 */
public class PL_TSNPreviewOptionsPanel extends BG_TPageBox
{
    /**
     * Frame context set by init; the task and file pickers read the current job and the proxy
     * provider from it.
     */
    private PL_TFrameContext mContext;
    /**
     * Last job given to setJobContext, compared by identity so that passing the same job again
     * leaves the task and file choices alone.
     */
    private PL_TJobElement mJobContext;
    /**
     * Holds the job, task and file context and the per-smart-name user example values; almost
     * every handler writes to it and then calls refresh.
     */
    private PL_TSNResolver mSNResolver;
    private PL_TSNTable mTable;

    private JLabel mSmartNameInfo;
    /**
     * Id of the last task picked in the task browser. It is kept when the checkbox is unchecked,
     * so checking the box again restores it without reopening the browser. It is null until a task
     * is picked, and setJobContext resets it to null.
     */
    private String mTaskID;
    private BG_TCheckBox mTaskSelectorCheckBox;
    private BG_TTextField mTaskTextField;
    private JButton mTaskBrowseButton;
    /**
     * Last file picked in the file dialog, kept across uncheck and recheck in the same way as
     * mTaskID; setJobContext leaves it unchanged.
     */
    private BG_TURL mFile;
    private BG_TCheckBox mFileSelectorCheckBox;
    private BG_TTextField mFileTextField;
    private JButton mFileBrowseButton;
    private BG_TTextField mSmartNameExampleValue;
    private JLabel mSmartNameExampleValueError;
    private JButton mRemoveExampleValueButton;
    /**
     * Throbber plus a "resolving" message; shown only between resolvingStarted and resolvingDone
     * of the observer.
     */
    private BG_TLineBox mStatusBar;
    private BG_TThrobber mThrobber;
    private JLabel mTitle;
    /**
     * Collapsible section for example values and display options; its visibility is the preview
     * mode itself, since getPreviewMode just reads it.
     */
    private BG_TPageBox mContent;
    /**
     * Trailing separator under the whole panel; on macOS it is hidden while mContent is shown.
     */
    private JComponent mContentSeparator;

    /**
     * Smart name whose example value the text field edits. It is non-null only when exactly one
     * row is selected and isEditable accepts it; the example-value handlers do nothing while it is
     * null.
     */
    private PL_TSNName mSmartName;
    /**
     * Handle of the latest resolve run; it is cancelled before a new run starts and by
     * cancelResolving.
     */
    private Future<Void> mResolvedSmartNamesFuture;

    private ToggleOptionsAction mToggleOptionsAction;
    /**
     * Kept as a field so the selection listener can commit a pending edit before the edited smart
     * name changes.
     */
    private ExampleValueChangeHandler mExampleValueChangeHandler;

    /**
     * Builds the layout from top to bottom: a separator, the "resolve all using" section with the
     * task and file choosers, the results header with the show/hide button, the collapsible
     * mContent, and a last separator. The panel starts collapsed, with no smart name selected and
     * the example field disabled.
     */
    public PL_TSNPreviewOptionsPanel()
    {
        // macOS lets the parent show through; the Windows 7 theme gets a near-white background;
        // other platforms keep the look-and-feel default.
        if (BG_TSystem.MAC_OS_X)
            setOpaque(false);
        else if (BG_TTheme.WINDOWS_7)
            setBackground(new Color(0xFC, 0xFC, 0xFC));

        mToggleOptionsAction = new ToggleOptionsAction();
        mTaskSelectorCheckBox = new BG_TCheckBox(Loc.translate("smartnames.checkbox.A_TASK"));
        mTaskSelectorCheckBox.setOpaque(false);
        mTaskSelectorCheckBox.putClientProperty("JComponent.sizeVariant", "small");
        // Checking this box without an earlier pick opens the task browser instead; see
        // EnableTaskContextHandler.
        mTaskSelectorCheckBox.addActionListener(new EnableTaskContextHandler());
        mTaskTextField = new BG_TTextField();
        // Read-only: the field only ever shows the number of the task picked in the browser.
        mTaskTextField.setEditable(false);
        mTaskBrowseButton = new JButton(Loc.translate("smartnames.button.BROWSE"));
        mTaskBrowseButton.setUI(new BG_TTextFieldButtonUI());
        mTaskBrowseButton.addActionListener(new SelectTaskHandler());
        BG_TTextFieldPane taskPane = new BG_TTextFieldPane(mTaskTextField);
        taskPane.addButton(mTaskBrowseButton);

        mFileSelectorCheckBox = new BG_TCheckBox(Loc.translate("smartnames.checkbox.A_FILE"));
        mFileSelectorCheckBox.setOpaque(false);
        mFileSelectorCheckBox.putClientProperty("JComponent.sizeVariant", "small");
        mFileSelectorCheckBox.addActionListener(new EnableFileContextHandler());
        mFileTextField = new BG_TTextField();
        // Read-only for the same reason; SelectFileHandler also parses its text back as the
        // dialog's starting location.
        mFileTextField.setEditable(false);
        mFileBrowseButton = new JButton(Loc.translate("smartnames.button.BROWSE"));
        mFileBrowseButton.setUI(new BG_TTextFieldButtonUI());
        mFileBrowseButton.addActionListener(new SelectFileHandler());
        BG_TTextFieldPane filePane = new BG_TTextFieldPane(mFileTextField);
        filePane.addButton(mFileBrowseButton);

        BG_TLineBox taskBox = new BG_TLineBox();
        taskBox.add(mTaskSelectorCheckBox, "None");
        BG_TLineBox fileBox = new BG_TLineBox();
        fileBox.add(mFileSelectorCheckBox, "None");
        BG_TPageBox evaluatePanel = new BG_TPageBox();
        evaluatePanel.setBorder(new EmptyBorder(7, 10, 7, 10));
        if (BG_TSystem.MAC_OS_X)
        {
            evaluatePanel.setOpaque(true);
            evaluatePanel.setBackground(new Color(246, 246, 246));
        }
        else
        {
            evaluatePanel.setOpaque(false);
        }
        evaluatePanel.add(createTitle(Loc.translate("smartnames.label.RESOLVE_ALL_USING")), "Horizontal");
        evaluatePanel.add(Box.createVerticalStrut(5));
        evaluatePanel.add(taskBox, "Horizontal");
        evaluatePanel.add(taskPane, "Horizontal");
        evaluatePanel.add(fileBox, "Horizontal");
        evaluatePanel.add(filePane, "Horizontal");

        // The button is built from the shared action, so its label switches between Show and Hide
        // whenever ToggleOptionsAction.update runs.
        JButton toggleOptionsButton = new JButton(mToggleOptionsAction);
        toggleOptionsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        toggleOptionsButton.setContentAreaFilled(false);
        toggleOptionsButton.setBorderPainted(false);
        toggleOptionsButton.setMargin(new Insets(0, 0, 0, 0));
        if (BG_TSystem.MAC_OS_X)
        {
            toggleOptionsButton.setFocusable(false);
            toggleOptionsButton.setForeground(new Color(0x5C, 0x5C, 0x5C));
            toggleOptionsButton.setBorder(new EmptyBorder(0, 4, 0, 4));
            toggleOptionsButton.putClientProperty("JComponent.sizeVariant", "small");
        }
        else
        {
            toggleOptionsButton.setBorder(new EmptyBorder(4, 4, 4, 4));
        }

        mTitle = createTitle(Loc.translate("smartnames.label.RESULTS"));
        BG_TLineBox resultsPanel = new BG_TLineBox();
        resultsPanel.setBorder(new EmptyBorder(7, 10, 7, 10));
        resultsPanel.add(mTitle, "Horizontal");
        resultsPanel.add(toggleOptionsButton, "None");

        JLabel setExampleValuePanelTitle = createSubTitle(Loc.translate("smartnames.label.SET_EXAMPLE_VALUES"));
        // The "edited" icon is recoloured to match the title text; see createTitleImage.
        setExampleValuePanelTitle.setIcon(createTitleImage(BG_TImageIcon.LoadImageFor("edited")));
        mSmartNameInfo = new JLabel();
        mSmartNameInfo.putClientProperty("JComponent.sizeVariant", "small");
        // Trick: create a text field whose maximum size corresponds to its preferred size,
        // except for the width which is set to Integer.MAX_VALUE in order to remove the size
        // constraint for the width.
        mSmartNameExampleValue = new BG_TTextField()
        {
            public Dimension getMaximumSize()
            {
                Dimension size = getPreferredSize();
                size.width = Integer.MAX_VALUE;
                return size;
            }
        };
        mSmartNameExampleValue.putClientProperty("JComponent.sizeVariant", "small");
        // A single space, rather than no text, gives the label the height of a text line when no
        // error is shown, so the layout does not jump when an error message appears.
        mSmartNameExampleValueError = new JLabel(" ");
        mSmartNameExampleValueError.putClientProperty("JComponent.sizeVariant", "small");
        mRemoveExampleValueButton = new JButton(BG_TImageIcon.LoadImageFor("remove-item-in-edit-box"));
        mRemoveExampleValueButton.setUI(new BG_TIconButtonUI());
        mRemoveExampleValueButton.addActionListener(new RemoveExampleValueHandler());
        BG_TTextFieldPane setExampleValuePanel = new BG_TTextFieldPane(mSmartNameExampleValue);
        setExampleValuePanel.setButtonGap(0);
        setExampleValuePanel.addButton(mRemoveExampleValueButton);
        // One handler serves both Enter and focus loss, so a value is committed either way. Its
        // update method returns early when the value has not changed, so firing twice is harmless.
        mExampleValueChangeHandler = new ExampleValueChangeHandler();
        mSmartNameExampleValue.addActionListener(mExampleValueChangeHandler);
        mSmartNameExampleValue.addFocusListener(mExampleValueChangeHandler);
        JButton removeExampleValuesButton = createButton(Loc.translate("smartnames.ac.REMOVE_EXAMPLE_VALUES"));
        removeExampleValuesButton.addActionListener(new RemoveExampleValuesHandler());
        BG_TPageBox setExampleValuePageBox = new BG_TPageBox();
        setExampleValuePageBox.setBorder(new EmptyBorder(7, 10, 7, 10));
        setExampleValuePageBox.add(setExampleValuePanelTitle, "Horizontal");
        setExampleValuePageBox.add(Box.createVerticalStrut(5));
        setExampleValuePageBox.add(mSmartNameInfo, "Horizontal");
        setExampleValuePageBox.add(setExampleValuePanel, "Horizontal");
        setExampleValuePageBox.add(mSmartNameExampleValueError, "Horizontal");
        setExampleValuePageBox.add(removeExampleValuesButton, "Horizontal");

        JLabel showResultAsPanelTitle = createSubTitle(Loc.translate("smartnames.label.SHOW_RESULTS_AS"));
        JButton showResultAsRefreshButton = createButton(Loc.translate("smartnames.ac.RELOAD_RESOLVED_VALUES"));
        showResultAsRefreshButton.addActionListener(new RefreshExampleValuesHandler());
        JLabel statusBarMessageLabel = new JLabel(Loc.translate("smartnames.info.RESOLVING"));
        statusBarMessageLabel.putClientProperty("JComponent.sizeVariant", "small");

        BG_TCheckBox showResultAsPlainTextAction = new BG_TCheckBox(Loc.translate("smartnames.ac.PLAIN_TEXT"));
        showResultAsPlainTextAction.setOpaque(false);
        showResultAsPlainTextAction.putClientProperty("JComponent.sizeVariant", "small");
        // Plain-text display starts off; PlainTextHandler passes each toggle on to the table.
        showResultAsPlainTextAction.setSelected(false);
        showResultAsPlainTextAction.addActionListener(new PlainTextHandler());
        mThrobber = new BG_TThrobber();
        mStatusBar = new BG_TLineBox();
        mStatusBar.add(mThrobber);
        if (!(BG_TSystem.MAC_OS_X))
            mStatusBar.add(Box.createHorizontalStrut(5));
        mStatusBar.add(statusBarMessageLabel);
        // Hidden until the resolver reports that a run has started.
        mStatusBar.setVisible(false);
        BG_TLineBox hbox = new BG_TLineBox();
        hbox.add(showResultAsPlainTextAction, "None");
        BG_TPageBox showResultAsPanel = new BG_TPageBox();
        showResultAsPanel.setBorder(new EmptyBorder(7, 10, 7, 10));
        showResultAsPanel.add(showResultAsPanelTitle, "Horizontal");
        showResultAsPanel.add(hbox, "Horizontal");
        showResultAsPanel.add(Box.createVerticalStrut(7), "Horizontal");
        showResultAsPanel.add(showResultAsRefreshButton, "Horizontal");
        if (!(BG_TSystem.MAC_OS_X))
            showResultAsPanel.add(Box.createVerticalStrut(3));
        showResultAsPanel.add(mStatusBar);

        mContent = new BG_TPageBox();
        // On macOS a drawn shadow above and below replaces the leading separator used on other
        // platforms.
        if (BG_TSystem.MAC_OS_X)
        {
            mContent.setBorder(new ShadowBorder());
        }
        else
        {
            mContent.add(createSeparator(), "Horizontal");
        }
        mContent.add(setExampleValuePageBox, "Horizontal");
        if (BG_TSystem.MAC_OS_X)
        {
            mContent.add(BG_TSeparator.createGradientSeparator(), "Horizontal");
        }
        else
        {
            mContent.add(createSeparator(), "Horizontal");
        }
        mContent.add(showResultAsPanel, "Horizontal");

        // Kept in a field because setPreviewMode toggles it on macOS.
        mContentSeparator = createSeparator();

        add(createSeparator());
        add(evaluatePanel);
        add(createSeparator());
        add(resultsPanel);
        add(mContent);
        add(mContentSeparator);

        // Initial state matches what the selection listener sets when no editable smart name is
        // selected, and preview mode starts off.
        mRemoveExampleValueButton.setVisible(false);
        mSmartNameInfo.setText(Loc.translate("smartnames.info.NO_SMARTNAME_SELECTED"));
        mSmartNameExampleValue.setEnabled(false);
        mContent.setVisible(false);
    }

    /**
     * Must run before the browse buttons are used, since both pickers read the job and the proxy
     * provider from this context.
     */
    public void init(PL_TFrameContext context)
    {
        mContext = context;
    }

    /**
     * Each call adds another selection listener to the table's selection model, so it is meant to
     * be called once per table.
     */
    public void setTable(PL_TSNTable table)
    {
        mTable = table;
        mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    }

    public void setResolver(PL_TSNResolver resolver)
    {
        mSNResolver = resolver;
    }

    /**
     * Switching jobs passes the new job's unique id to the resolver, or null for no job, and drops
     * the task context and its UI state. The file context in the resolver is also cleared and the
     * file checkbox unchecked, but mFile and the file field keep their values, so checking the
     * file box again restores that file. Nothing is refreshed or resolved here.
     */
    public void setJobContext(PL_TJobElement job)
    {
        if (mJobContext == job)
            return;
        mSNResolver.setJobID(job == null ? null : (String)job.GetUniqueID());
        mSNResolver.setTaskID(null);
        mSNResolver.setFile(null);
        mTaskID = null;
        mTaskTextField.setText("");
        mTaskSelectorCheckBox.setSelected(false);
        mFileSelectorCheckBox.setSelected(false);
        mJobContext = job;
    }

    /**
     * Returns early when the mode is unchanged, so no redundant property change is fired.
     * mContent's visibility must be set before mToggleOptionsAction.update, because update reads
     * that visibility to choose the Show or Hide label. Listeners receive the "previewMode"
     * property change with the old value as the negation of the new one.
     */
    public void setPreviewMode(boolean previewMode)
    {
        if (previewMode == getPreviewMode())
            return;
        mContent.setVisible(previewMode);
        if (BG_TSystem.MAC_OS_X)
        {
            mContentSeparator.setVisible(!previewMode);
        }
        mToggleOptionsAction.update();
        firePropertyChange("previewMode", !previewMode, previewMode);
    }

    public boolean getPreviewMode()
    {
        return mContent.isVisible();
    }

    /**
     * Does nothing when no run has been started; cancel(true) allows a running resolve to be
     * interrupted.
     */
    public void cancelResolving()
    {
        if (mResolvedSmartNamesFuture != null)
            mResolvedSmartNamesFuture.cancel(true);
    }

    /**
     * Resolves all currently visible smartnames in the table.
     */
    public void resolveAll()
    {
        // The proxy's shared vector is copied while holding its lock. This gives a snapshot that
        // other threads synchronizing on the same vector cannot change mid-copy, and the filtering
        // and sorting below then work on the copy, not on the proxy's list.
        Vector<PL_TSNName> allSmartNames = mSNResolver.getSNProxy().getSmartNames();
        Vector<PL_TSNName> smartNames;
        synchronized (allSmartNames)
        {
            smartNames = new Vector<PL_TSNName>(allSmartNames);
        }

        // Applies the same filter as the table, so only smart names the user can see are resolved;
        // a null filter keeps them all.
        BG_IFilter smartNameFilter = mTable.getFilter();
        if (smartNameFilter != null)
        {
            Iterator<PL_TSNName> iterator = smartNames.iterator();
            while (iterator.hasNext())
            {
                PL_TSNName smartName = iterator.next();
                if (!smartNameFilter.include(smartName))
                    iterator.remove();
            }
        }

        // The selected header column is -1 when the table is not sorted, and the proxy's order is
        // kept. Otherwise the column's comparator sorts ascending, and the list is reversed for a
        // descending sort order. The resolver is thereby given the names in the order the table
        // shows them.
        int viewColumnIndex = mTable.getSelectedColumnHeader();
        if (viewColumnIndex != -1)
        {
            Comparator<? super PL_TSNName> comparator = mTable.getComparator(viewColumnIndex);
            if (comparator != null)
            {
                Collections.sort(smartNames, comparator);
                if (BG_TTable.SortOrder.DESCENDING.equals(mTable.getSortOrder(viewColumnIndex)))
                    Collections.reverse(smartNames);
            }
        }

        // Array snapshot handed to the resolver, so later changes to the table do not affect the
        // run.
        PL_TSNName[] allSeenSmartNames = new PL_TSNName[smartNames.size()];
        smartNames.toArray(allSeenSmartNames);
        // The previous run is cancelled before the size check. If the user then declines the
        // dialog below, no run is left active.
        if (mResolvedSmartNamesFuture != null)
            mResolvedSmartNamesFuture.cancel(true);

        // The limit comes from the "pilot.smartnames.max.resolved.smartnames" setting, defaulting
        // to 1000. With the default, 1500 visible names trigger the confirmation dialog, while
        // exactly 1000 resolve without asking.
        final int MAX_RESOLVED_SMARTNAMES = BGUtilities.GetInteger("pilot.smartnames.max.resolved.smartnames", 1000);
        if (smartNames.size() > MAX_RESOLVED_SMARTNAMES)
        {
            String caption = Loc.translate("smartnames.caption.ResolveAnyWay");
            String smartnames = Loc.translate("smartnames.message.ResolveAllSmartNames", smartNames.size());
            String masInfo = Loc.translate("smartnames.info.ReduceNumberOfSmartNames", MAX_RESOLVED_SMARTNAMES);
            int selection = Msg.yesc(mContent, smartnames, masInfo, caption);
            // A selection of 2 from the dialog ends the method without starting a new run; any
            // other answer goes on to resolve.
            if (selection == 2)
            {
                return;
            }
        }

        // The resolver is refreshed and the table repainted before the new run starts; afterwards
        // ResolverObserver repaints single cells as their results arrive.
        mSNResolver.refresh();
        mTable.repaint();
        mResolvedSmartNamesFuture = mSNResolver.resolve(allSeenSmartNames, new ResolverObserver());
    }

    /**
     * Width is fixed at 210 pixels and height comes from the layout; getMinimumSize returns the
     * same size, so a layout cannot shrink the panel below it.
     */
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        dim.width = 210;
        return dim;
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    /**
     * Releases the throbber's resources; the panel is unusable for resolving status afterwards.
     */
    public void dispose()
    {
        if (mThrobber != null)
            mThrobber.dispose();
    }

    /**
     * Keeps the example-value editor in step with the table selection. A pending edit is committed
     * first, while mSmartName still points to the previously selected name, so the typed text is
     * stored for the name it was typed for. Then exactly one selected and editable row enables the
     * field with that name's stored value. Zero rows, several rows, or one row that isEditable
     * rejects all disable and clear the field.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            if (mSmartNameExampleValue.isFocusOwner())
                mExampleValueChangeHandler.update();
            mSmartName = null;
            int[] viewRows = mTable.getSelectedRows();
            if (viewRows.length == 0)
            {
                mSmartNameInfo.setText(Loc.translate("smartnames.info.NO_SMARTNAME_SELECTED"));
            }
            else if (viewRows.length == 1)
            {
                // The smart name object is read from column 0 of the table model at the selected
                // row index.
                PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(viewRows[0], 0);
                // The label names the smart name even when it cannot be edited; only the editor
                // stays disabled in that case.
                boolean isEditable = isEditable(smartName);
                String label = PL_TSNFormatters.formatName(smartName);
                mSmartNameInfo.setText(Loc.translate("smartnames.info.EXAMPLE_VALUE_FOR", label));
                if (isEditable)
                    mSmartName = smartName;
            }
            else
            {
                mSmartNameInfo.setText(Loc.translate("smartnames.info.MULTIPLE_SMARTNAMES_SELECTED"));
            }

            if (mSmartName == null)
            {
                mSmartNameExampleValue.setEnabled(false);
                mSmartNameExampleValue.setText("");
                mSmartNameExampleValueError.setText(" ");
                mRemoveExampleValueButton.setVisible(false);
            }
            else
            {
                // A null stored value empties the field and hides the remove button; a non-null
                // one shows the button so it can be cleared.
                String value = mSNResolver.getUserValue(mSmartName.getID());
                mSmartNameExampleValue.setEnabled(true);
                mSmartNameExampleValue.setText(value);
                mSmartNameExampleValueError.setText(" ");
                mRemoveExampleValueButton.setVisible(value != null);
            }
        }
    }

    /**
     * Decides whether the user may give a smart name an example value, from its definition map.
     * Types "Time" and "AutoNumber" are never editable. A built-in smart name is refused for
     * categories "wfp" and "jp", and is otherwise editable only when its definition has no
     * "Server" entry. A user-defined one is refused when its Method equals "query", "queryj" or
     * "Conditional" or starts with "ScopeSN", "XMP" or "XPath". When it has no Method, it is
     * refused if an "Elem", "Extract" or "RegEx" entry is present; otherwise it is editable.
     */
    private static boolean isEditable(PL_TSNName smartName)
    {
        // Smartnames of type Time are not editable
        final Object type = smartName.getDefinition().get("Type");
        if ("Time".equals(type))
            return false;

        // Smartnames of type "AutoNumber" are not editable
        if ("AutoNumber".equals(type))
            return false;

        if (!smartName.isUserDefined())
        {
            // Smartname categories wfp and jp are not editable
            Object category = smartName.getDefinition().get("Category");
            if ("wfp".equals(category))
                return false;
            if ("jp".equals(category))
                return false;

            // Only smartnames without a server are editable
            final Object server = smartName.getDefinition().get("Server");
            if (server == null)
                return true;
        }
        else
        {
            // User-defined smartnames of certain types are not editable
            boolean hasCircularDependency = false;
            // The Method entry is cast to String, so any other kind of value there throws
            // ClassCastException. When Method is present but not in the list, Elem, Extract and
            // RegEx are not checked: "XPathFoo" is refused, while a Method of "text" is accepted
            // even alongside a RegEx entry.
            String method = (String)smartName.getDefinition().get("Method");
            if (method != null)
            {
                if (method.equals("query"))
                {
                    hasCircularDependency = true;
                }
                else if (method.equals("queryj"))
                {
                    hasCircularDependency = true;
                }
                else if (method.startsWith("ScopeSN"))
                {
                    hasCircularDependency = true;
                }
                else if (method.startsWith("XMP"))
                {
                    hasCircularDependency = true;
                }
                else if (method.startsWith("XPath"))
                {
                    hasCircularDependency = true;
                }
                else if (method.equals("Conditional"))
                {
                    hasCircularDependency = true;
                }
            }
            else if (smartName.getDefinition().get("Elem") != null)
            {
                hasCircularDependency = true;
            }
            else if (smartName.getDefinition().get("Extract") != null)
            {
                hasCircularDependency = true;
            }
            else if (smartName.getDefinition().get("RegEx") != null)
            {
                hasCircularDependency = true;
            }
            if (hasCircularDependency)
                return false;

            return true;
        }
        // Reached only by built-in smart names whose definition has a "Server" entry.
        return false;
    }

    /**
     * Commits the example value text to the resolver when the user presses Enter or the field
     * loses focus; focus gain needs no action.
     */
    private class ExampleValueChangeHandler implements ActionListener, FocusListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            update();
        }

        @Override
        public void focusGained(FocusEvent e)
        {
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            update();
        }

        /**
         * Empty text counts as null, which removes the override. Unchanged text is ignored, so
         * leaving the field without editing does not trigger a new resolve. Example: with "abc"
         * stored, clearing the field gives null, which differs, so the value is removed, the
         * remove button is hidden, the resolver is refreshed, and everything is resolved again.
         * Typing "abc" again returns early. Unlike the other handlers, a successful change calls
         * resolveAll even when preview mode is off.
         */
        public void update()
        {
            if (mSmartName == null)
                return;

            String value = mSmartNameExampleValue.getText();
            if (value.isEmpty())
                value = null;

            // Reset error message
            mSmartNameExampleValueError.setText(" ");

            // Do nothing if value hasn't changed
            String previousValue = mSNResolver.getUserValue(mSmartName.getID());
            if (value == null)
            {
                if (previousValue == null)
                    return;
            }
            else
            {
                if (value.equals(previousValue))
                    return;
            }

            try
            {
                // setUserValue throws T_EIncompatibleTypeException when the text does not fit the
                // smart name's type. In that case the steps after it are skipped and the catch
                // block shows an error.
                mSNResolver.setUserValue(mSmartName.getID(), value);
                mRemoveExampleValueButton.setVisible(value != null);
                // Remove override if value is null
                if (value == null)
                    mSNResolver.refresh();
                resolveAll();
            }
            catch (T_EIncompatibleTypeException exception)
            {
                final Object type = mSmartName.getDefinition().get("Type");
                // The error text follows the definition's Type: a URL message, a number message
                // for "Number" or "AutoNumber", and a generic one otherwise. A beep then signals
                // the rejection.
                if ("URL".equals(type))
                    mSmartNameExampleValueError.setText(Loc.translate("smartnames.warning.INVALID_URL"));
                else if ("Number".equals(type) || "AutoNumber".equals(type))
                    mSmartNameExampleValueError.setText(Loc.translate("smartnames.warning.INVALID_NUMBER"));
                else
                    mSmartNameExampleValueError.setText(Loc.translate("smartnames.warning.INVALID_EXAMPLE_VALUE"));
                // Make some noise in order to let the user know that the value he entered is invalid
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /**
     * Uses small rounded buttons on macOS and small soft-style buttons under the Windows 7 theme;
     * other platforms keep the look-and-feel default.
     */
    private static JButton createButton(String label)
    {
        JButton button = new JButton(label);
        if (BG_TSystem.MAC_OS_X)
        {
            button.putClientProperty("JButton.buttonType", "roundRect");
            button.putClientProperty("JComponent.sizeVariant", "small");
        }
        else if (BG_TTheme.WINDOWS_7)
        {
            button.putClientProperty("JComponent.sizeVariant", "small");
            button.setUI(new BG_TSoftButtonUI());
        }
        return button;
    }

    /**
     * Section titles are bold subtitles on macOS, and also upper-cased when one of the listed
     * system flags is set; other platforms use the plain subtitle.
     */
    private static JLabel createTitle(String text)
    {
        if (BG_TSystem.MAC_OS_X)
        {
            String uppercaseText = text;
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
               BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
            {
                uppercaseText = uppercaseText.toUpperCase();
            }
            JLabel title = createSubTitle(uppercaseText);
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            return title;
        }
        else
        {
            return createSubTitle(text);
        }
    }

    /**
     * On macOS labels get the emphasized UI with grey text and a white third colour and use the
     * small size variant; elsewhere a plain JLabel is returned.
     */
    private static JLabel createSubTitle(String text)
    {
        JLabel label = new JLabel(text);
        if (BG_TSystem.MAC_OS_X)
        {
            BG_TEmphasizedLabelUI ui = new BG_TEmphasizedLabelUI
            (
                new Color(0x5C, 0x5C, 0x5C),
                new Color(0x5C, 0x5C, 0x5C),
                new Color(0xFF, 0xFF, 0xFF, 0xFF)
            );
            label.setUI(ui);
            label.putClientProperty("JComponent.sizeVariant", "small");
        }
        return label;
    }

    /**
     * Recolours an icon into a flat silhouette of the title colour. The whole canvas is filled
     * with the colour, then the icon is drawn with DST_IN, which keeps the fill only as far as the
     * icon's alpha allows. A fully transparent icon pixel comes out transparent, and an opaque one
     * comes out in the title colour. The colour is grey on macOS and the table foreground
     * elsewhere.
     */
    private static ImageIcon createTitleImage(ImageIcon image)
    {
        final int width = image.getIconWidth();
        final int height = image.getIconHeight();
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufferedImage.createGraphics();
        Color foregroundColor;
        if (BG_TSystem.MAC_OS_X)
            foregroundColor = new Color(0x5C, 0x5C, 0x5C);
        else
            foregroundColor = UIManager.getColor("Table.foreground");
        g.setColor(foregroundColor);
        g.fillRect(0, 0, width, height);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f));
        g.drawImage(image.getImage(), 0, 0, null);
        g.dispose();
        return new ImageIcon(bufferedImage);
    }

    /**
     * Themed separators on macOS and under Windows 7; the library separator on other platforms.
     */
    private static JComponent createSeparator()
    {
        if (BG_TSystem.MAC_OS_X || BG_TTheme.WINDOWS_7)
            return new GroupSeparator();
        else
            return new BG_TSeparator();
    }

    /**
     * Fixed-height line that stretches across the full width: its maximum width is unbounded while
     * its height stays at mHeight. On macOS it is two rows, grey over white; under Windows 7 it is
     * one light blue row.
     */
    private static class GroupSeparator extends JComponent
    {
        private Color mColor;
        private int mHeight;
        public GroupSeparator()
        {
            if (BG_TSystem.MAC_OS_X)
            {
                mColor = new Color(0xCF, 0xCF, 0xCF);
                mHeight = 2;
            }
            else
            {
                mColor = new Color(0xd6, 0xe5, 0xf5);
                mHeight = 1;
            }
        }
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }
        public Dimension getPreferredSize()
        {
            return new Dimension(1, mHeight);
        }
        public Dimension getMaximumSize()
        {
            return new Dimension(Integer.MAX_VALUE, mHeight);
        }
        protected void paintComponent(Graphics g)
        {
            Insets insets = getInsets();
            int x = insets.left;
            int y = insets.top;
            int width = getWidth() - insets.left - insets.right;
            int height = mHeight;
            g.setColor(mColor);
            g.fillRect(x, y, width, height);
            if (BG_TSystem.MAC_OS_X)
            {
                g.setColor(Color.WHITE);
                // With the macOS height of 2 this fills only the second row, leaving the grey row
                // on top.
                g.fillRect(x, y + 1, width, height - 1);
            }
        }
    }

    /**
     * Label of the show/hide button. update must be called after mContent's visibility changes,
     * because it picks Hide or Show from that visibility.
     */
    private class ToggleOptionsAction extends AbstractAction
    {
        public ToggleOptionsAction()
        {
            putValue(NAME, Loc.translate("smartnames.button.SHOW"));
        }
        public void actionPerformed(ActionEvent e)
        {
            setPreviewMode(!getPreviewMode());
        }
        public void update()
        {
            if (mContent.isVisible())
                putValue(NAME, Loc.translate("smartnames.button.HIDE"));
            else
                putValue(NAME, Loc.translate("smartnames.button.SHOW"));
        }
    }

    /**
     * Clears the selected smart name's example value and refreshes the resolver. A failure from
     * setUserValue is only printed, and the editor is cleared anyway. Results are resolved again
     * only when preview mode is on.
     */
    private class RemoveExampleValueHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (mSmartName == null)
                return;
            try
            {
                mSNResolver.setUserValue(mSmartName.getID(), null);
                mSNResolver.refresh();
            }
            catch (T_EIncompatibleTypeException exception)
            {
                exception.printStackTrace();
            }
            mSmartNameExampleValue.setText(null);
            mSmartNameExampleValueError.setText(" ");
            mRemoveExampleValueButton.setVisible(false);
            if (getPreviewMode())
                resolveAll();
        }
    }

    /**
     * Clears every stored example value, not just the selected one. mSmartName stays set, so the
     * editor remains enabled but empty.
     */
    private class RemoveExampleValuesHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            mSNResolver.clearUserValues();
            mSNResolver.refresh();
            mSmartNameExampleValue.setText(null);
            mSmartNameExampleValueError.setText(" ");
            mRemoveExampleValueButton.setVisible(false);
            if (getPreviewMode())
                resolveAll();
        }
    }

    /**
     * Opens the task browser and makes the chosen task the resolve context. With a current job,
     * the browser is limited by a predicate comparing the proxy column for index 25 with the job's
     * unique id; without a job, no predicate is passed. A null selection after the browser closes
     * changes nothing. Otherwise data column 1 of the task is shown in the field, and the file
     * context is cleared, because task and file contexts are kept mutually exclusive.
     */
    private class SelectTaskHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Window owner = SwingUtilities.getWindowAncestor(PL_TSNPreviewOptionsPanel.this);
            BG_TCompoundPredicate predicate = null;
            PL_TJobElement job = (PL_TJobElement)mContext.GetJob();
            if (job != null)
            {
                predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                    new BG_IPredicate[]{new BG_TComparisonPredicate(TM_TProxy.ColumnName((short)25),
                    new BG_TStringRule(BG_TStringRule.Operator.IS, (String)job.GetUniqueID()))});
            }
            PL_TTaskBrowser taskBrowser = new PL_TTaskBrowser(owner, mContext, predicate);
            taskBrowser.setTableColumnSettings(PL_TTasksMonitor.getDefaultTableColumnsWithJobAndShortID());
            taskBrowser.setVisible(true);
            TM_TTask task = taskBrowser.getSelectedTask();
            if (task != null)
            {
                String taskID = (String)task.GetUniqueID();
                Integer taskNumber = (Integer)task.GetDataInColumn(1);
                mTaskTextField.setText(String.valueOf(taskNumber));
                mTaskSelectorCheckBox.setSelected(true);
                mFileSelectorCheckBox.setSelected(false);
                mSNResolver.setTaskID(taskID);
                mSNResolver.setFile(null);
                mSNResolver.refresh();
                mTaskID = taskID;
                if (getPreviewMode())
                    resolveAll();
            }
        }
    }

    /**
     * Checking the box before any task was picked undoes the check and clicks the browse button,
     * which checks it again only if a task is chosen. Checking with a known task restores it and
     * clears the file context. Unchecking clears only the task id. The resolver is refreshed in
     * every path that gets this far, but results are resolved again only in preview mode.
     */
    private class EnableTaskContextHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (mTaskID == null)
            {
                mTaskSelectorCheckBox.setSelected(false);
                mTaskBrowseButton.doClick();
                return;
            }
            if (mTaskSelectorCheckBox.isSelected())
            {
                mFileSelectorCheckBox.setSelected(false);
                mSNResolver.setTaskID(mTaskID);
                mSNResolver.setFile(null);
            }
            else
            {
                mSNResolver.setTaskID(null);
            }
            mSNResolver.refresh();
            if (getPreviewMode())
                resolveAll();
        }
    }

    /**
     * Opens the file picker rooted at the current job's folder, or at an empty folder reference
     * when there is no job. The current field text is parsed as the starting location; a parse
     * failure is ignored and leaves it null. Only the first returned file is used. As with tasks,
     * choosing a file clears the task context.
     */
    private class SelectFileHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Window hostFrame = SwingUtilities.getWindowAncestor(PL_TSNPreviewOptionsPanel.this);
            PL_TJobElement job = (PL_TJobElement)mContext.GetJob();
            BG_TJFRef jfRef;
            if (job != null)
            {
                jfRef = new BG_TJFRef
                (
                    new Object[]
                    {
                        job.GetWrapper().getName(),
                        job.GetJobFolder(),
                        BG_TJFRef.sTypeJF,
                        job.GetWrapper().getJID(),
                        job.GetWrapper()
                    }
                );
            }
            else
            {
                jfRef = new BG_TJFRef();
            }
            BG_TURL relativeURL = null;
            try
            {
                relativeURL = BG_TURL.FromString2(mFileTextField.getText());
            }
            catch (Exception ex)
            {
            }
            TGFS_TURLPickDialog2 pickDialog = new TGFS_TURLPickDialog2
            (
                mContext.GetProxyProvider(), (Frame)hostFrame, (byte)1
            );
            pickDialog.SetJobFolder(jfRef, relativeURL);
            BG_TFileInfo[] files = pickDialog.Show();
            if (files != null && files.length > 0)
            {
                BG_TURL file = files[0].GetURL();
                mFileTextField.setText(file.toString2());
                mFileSelectorCheckBox.setSelected(true);
                mTaskSelectorCheckBox.setSelected(false);
                mSNResolver.setFile(file);
                mSNResolver.setTaskID(null);
                mSNResolver.refresh();
                mFile = file;
                if (getPreviewMode())
                    resolveAll();
            }
        }
    }

    /**
     * Mirrors EnableTaskContextHandler for files: with no earlier pick it unchecks the box and
     * opens the picker. Checking restores mFile and clears the task context, while unchecking
     * clears only the file.
     */
    private class EnableFileContextHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (mFile == null)
            {
                mFileSelectorCheckBox.setSelected(false);
                mFileBrowseButton.doClick();
                return;
            }
            if (mFileSelectorCheckBox.isSelected())
            {
                mTaskSelectorCheckBox.setSelected(false);
                mSNResolver.setFile(mFile);
                mSNResolver.setTaskID(null);
            }
            else
            {
                mSNResolver.setFile(null);
            }
            mSNResolver.refresh();
            if (getPreviewMode())
                resolveAll();
        }
    }

    /**
     * The reload button only works in preview mode; otherwise clicking it does nothing.
     */
    private class RefreshExampleValuesHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (getPreviewMode())
                resolveAll();
        }
    }

    /**
     * Passes the checkbox state straight to the table, which switches its plain-text display.
     */
    private class PlainTextHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            BG_TCheckBox checkBox = (BG_TCheckBox)e.getSource();
            mTable.setPlainText(checkBox.isSelected());
        }
    }

    /**
     * Receives progress from the resolver for the run started in resolveAll. Each resolved smart
     * name repaints just its cell in the result column instead of the whole table. The start and
     * end of the run show and hide the status bar.
     */
    private class ResolverObserver implements PL_ISNResolverObserver
    {
        @Override
        public void smartNameResolved(String smartNameID, Object result)
        {
            // Model column 9 holds the results. If it is not in the table's view,
            // convertColumnIndexToView gives -1 and nothing is repainted.
            final int column = 9;
            int viewColumn = mTable.convertColumnIndexToView(column);
            if (viewColumn == -1)
                return;
            TableModel model = mTable.getModel();
            final int rowCount = model.getRowCount();
            // Finds the row whose column 0 smart name has the resolved id and repaints only that
            // cell, stopping at the first match.
            for (int viewRow = 0; viewRow < rowCount; viewRow++)
            {
                PL_TSNName smartName = (PL_TSNName)model.getValueAt(viewRow, 0);
                if (smartNameID.equals(smartName.getID()))
                {
                    Rectangle bounds = mTable.getCellRect(viewRow, viewColumn, true);
                    mTable.repaint(bounds);
                    break;
                }
            }
        }

        @Override
        public void resolvingStarted()
        {
            mStatusBar.setVisible(true);
        }

        @Override
        public void resolvingDone()
        {
            mStatusBar.setVisible(false);
        }
    }

    /**
     * macOS border for mContent: two 1x3 pixel gradients stretched across the width, a darkening
     * shadow at the top and a strip ending in white at the bottom. The insets reserve those three
     * pixels above and below the content so nothing paints over the shadow. isBorderOpaque returns
     * true.
     */
    private class ShadowBorder implements Border
    {
        private BufferedImage mTopShadowImage;
        private BufferedImage mBottomShadowImage;
        public ShadowBorder()
        {
            mTopShadowImage = new BufferedImage(1, 3, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = mTopShadowImage.createGraphics();

            g.setColor(new Color(0xB5, 0xB5, 0xB5));
            g.fillRect(0, 0, 1, 1);
            g.setColor(new Color(0xCD, 0xCD, 0xCD));
            g.fillRect(0, 1, 1, 1);
            g.setColor(new Color(0xDA, 0xDA, 0xDA));
            g.fillRect(0, 2, 1, 1);
            g.dispose();

            mBottomShadowImage = new BufferedImage(1, 3, BufferedImage.TYPE_INT_ARGB);
            g = mBottomShadowImage.createGraphics();
            g.setColor(new Color(0xD6, 0xD6, 0xD6));
            g.fillRect(0, 0, 1, 1);
            g.setColor(new Color(0xC4, 0xC4, 0xC4));
            g.fillRect(0, 1, 1, 1);
            g.setColor(new Color(0xFF, 0xFF, 0xFF));
            g.fillRect(0, 2, 1, 1);
            g.dispose();
        }
        public void paintBorder(Component component, Graphics finalG, int x, int y, int width, int height)
        {
            Graphics2D g = (Graphics2D)finalG.create();
            // Both images are scaled horizontally to the full width and drawn at the top and
            // bottom edges of the area passed in.
            g.drawImage(mTopShadowImage, 0, 0, width, mTopShadowImage.getHeight(), null);
            g.drawImage(mBottomShadowImage, 0, height - mBottomShadowImage.getHeight(), width, mBottomShadowImage.getHeight(), null);
            g.dispose();
        }
        public Insets getBorderInsets(Component component)
        {
            return new Insets(mTopShadowImage.getHeight(), 0, mBottomShadowImage.getHeight(), 0);
        }
        public boolean isBorderOpaque()
        {
            return true;
        }
    }

}
