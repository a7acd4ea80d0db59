/*
 * Shows the merge-queue images registered as test strips in a five-column table above a details
 * panel with a rotated preview, and lets the user register or unregister strips through the plates
 * proxy. The constructor queries the proxy once and fills a one-column list model whose rows are
 * whole entry wrappers; per-column formatters and comparators read single fields from each
 * wrapper. Selecting exactly one row fills the details panel and starts a background ImageFetcher,
 * cancelling any earlier one. Adding runs a RegisterTestStripsTask behind a progress dialog and
 * appends its results; removing unregisters by id and deletes the matching rows. Size and
 * resolution formats come from user preferences and are rebuilt when a preference listener,
 * attached only while the panel is displayed, reports a change to RESOLUTION_UNIT or DIST_PREC.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TURLPickDialog2;
import com.dorviza.core.measure.Unit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Lays out as a page box: the titled table-and-details container stretches vertically, followed by
 * a horizontal gradient separator, with a 13-pixel gap and a 13-pixel bottom inset.
 */
public class CFS_TMQTestStripsTable extends BG_TPageBox {
    /**
     * The constructor, the add path and the remove path all read and change this one model.
     */
    private TestStripsTableModel iImagesTableModel;
    private BG_TListTable<MQ_TQEntryWrapper> iImagesTable;
    private BG_TAddRemovePane iImagesTableAddRemovePane;
    private ImageDetailsPanel iImageDetailsPanel;
    /**
     * The preview load for the current selection, or null; setEntryWrapper cancels and replaces it
     * on every selection change.
     */
    private ImageFetcher iImageFetcher;
    /**
     * Kept as a field so removeNotify detaches the same instance that addNotify attached.
     */
    private PreferenceChangeHandler iPreferenceChangeHandler;

    public CFS_TMQTestStripsTable() {
        super();
        this.setOpaque(false);

        this.iImagesTableModel = new TestStripsTableModel();

        // A failing query or proxy lookup is only printed; the model then keeps the empty list
        // from its own constructor, so the table opens empty.
        try {
            // Load all MQ images registered as "TestStrips" into the table
            String ColumnName = PL_TProxy.MQImgsColumnName((short) 9);
            String el = "TestStrips";
            DB_TFilterSet f = new DB_TFilterSet();
            // Matches rows whose column, named by the proxy, equals the test-strip label.
            f.Add(new DB_TFilter(ColumnName," = ",el));

            // Get all wrappers
            MQ_TQEntryWrapper[] wrappers = this.getPlatesProxy().QueryMQImgsAll(f,new short[]{0});

            // Put them in the table model
            ArrayList aList = new ArrayList(Arrays.asList(wrappers));
            // Copied into a mutable ArrayList because addValue and removeValueAt later change this
            // list in place, which the fixed-size list from Arrays.asList would reject.
            this.iImagesTableModel.setValues(aList);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The model has a single column holding the wrapper; the table shows five columns over it,
        // each rendered by a formatter that pulls one field from that wrapper.
        this.iImagesTable = new BG_TListTable<MQ_TQEntryWrapper>(this.iImagesTableModel);
        this.iImagesTable.putClientProperty("paintInactiveSelectionBackground",true);
        this.iImagesTable.setColumnCount(5);
        this.iImagesTable.setVisibleRowCount(2);

        // Each column pairs a renderer with a comparator keyed to the same database column number,
        // so what is shown and what is sorted come from one field.
        int column = 0;
        TableColumn tableColumn = this.iImagesTable.getColumnModel().getColumn(column);
        tableColumn.setHeaderValue(Loc.translate("mergequeues.header.FILE_NAME"));
        tableColumn.setCellRenderer(new BG_TTextTableRenderer(new CFS_TMQTestStripsTable.DefaultDatabaseColumnFormatter(12)));
        this.iImagesTable.setComparator(column,new CFS_TMQTestStripsTable.DefaultDatabaseComparator(12));
        column++;

        tableColumn = this.iImagesTable.getColumnModel().getColumn(column);
        tableColumn.setHeaderValue(Loc.translate("mergequeues.header.SIZE"));
        // The size column gets no comparator and is built from the current distance preferences;
        // PreferenceChangeHandler later replaces this renderer.
        tableColumn.setCellRenderer(new BG_TTextTableRenderer(createSizeFormatter()));
        column++;

        tableColumn = this.iImagesTable.getColumnModel().getColumn(column);
        tableColumn.setHeaderValue(Loc.translate("mergequeues.header.RESOLUTION"));
        // Built from the current resolution preferences; PreferenceChangeHandler replaces this
        // renderer when they change.
        tableColumn.setCellRenderer(new BG_TTextTableRenderer(createResolutionFormatter(23)));
        this.iImagesTable.setComparator(column,new CFS_TMQTestStripsTable.DefaultDatabaseComparator(23));
        column++;

        tableColumn = this.iImagesTable.getColumnModel().getColumn(column);
        tableColumn.setHeaderValue(Loc.translate("mergequeues.header.SUBMIT_DATE"));
        tableColumn.setCellRenderer(new BG_TTextTableRenderer(new CFS_TMQTestStripsTable.DefaultDatabaseColumnFormatter(20)));
        this.iImagesTable.setComparator(column,new CFS_TMQTestStripsTable.DefaultDatabaseComparator(20));
        column++;

        tableColumn = this.iImagesTable.getColumnModel().getColumn(column);
        tableColumn.setHeaderValue(Loc.translate("mergequeues.header.FOLDER"));
        tableColumn.setCellRenderer(new BG_TTextTableRenderer(new CFS_TMQTestStripsTable.DefaultDatabaseColumnFormatter(11)));
        this.iImagesTable.setComparator(column,new CFS_TMQTestStripsTable.DefaultDatabaseComparator(11));

        this.iImagesTable.selectColumnHeader(0);

        BG_TScrollPane imagesTableScrollPane = new BG_TScrollPane(this.iImagesTable);
        this.iImageDetailsPanel = new CFS_TMQTestStripsTable.ImageDetailsPanel();
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setUI(new BG_TGradientSplitPaneUI());
        // Resize weight 1.0 gives all extra height to the table, so the details panel keeps its
        // height when the window grows.
        splitPane.setResizeWeight(1.0D);
        splitPane.setContinuousLayout(true);
        splitPane.setTopComponent(imagesTableScrollPane);
        splitPane.setBottomComponent(this.iImageDetailsPanel);
        splitPane.resetToPreferredSizes();
        // Moves the scroll pane's border to the split pane, so one frame encloses table and
        // details together.
        splitPane.setBorder(imagesTableScrollPane.getBorder());
        imagesTableScrollPane.setBorder(new EmptyBorder(0,0,0,0));
        this.iImagesTableAddRemovePane = new BG_TAddRemovePane(splitPane);
        this.iImagesTableAddRemovePane.getAddButton().setVisible(true);
        this.iImagesTableAddRemovePane.getRemoveButton().setVisible(true);
        // Starts disabled; updateEnabledState turns it on once a row is selected.
        this.iImagesTableAddRemovePane.getRemoveButton().setEnabled(false);
        this.iImagesTableAddRemovePane.getAddButton().addActionListener(new CFS_TMQTestStripsTable.AddTestStripAction());
        this.iImagesTableAddRemovePane.getRemoveButton().addActionListener(new CFS_TMQTestStripsTable.RemoveTestStripAction());
        BG_TTitledContainer imagesTableContainer = new BG_TTitledContainer(Loc.translate("cfsmergequeues.label.REGISTERED_TEST_STRIPS"),this.iImagesTableAddRemovePane);

        // Delete runs the same removal as the button; a key press is not gated by the button's
        // enabled state, so the action itself returns early on an empty selection.
        this.iImagesTable.getActionMap().put("deleteRows",new CFS_TMQTestStripsTable.RemoveTestStripAction());
        this.iImagesTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"deleteRows");
        this.setBorder(new EmptyBorder(0,0,13,0));
        this.setGap(13);

        this.add(imagesTableContainer,"Vertical");
        this.add(BG_TSeparator.createGradientSeparator(),"Horizontal");
        this.iImagesTable.getSelectionModel().addListSelectionListener(new CFS_TMQTestStripsTable.ImagesListSelectionHandler());
        // Created here but only registered with the preference model in addNotify.
        this.iPreferenceChangeHandler = new CFS_TMQTestStripsTable.PreferenceChangeHandler();
    }

    public TableModel getModel() {
        return this.iImagesTable.getModel();
    }

    @Override
    public void addNotify() {
        // Registers for preference changes only while the panel is in a displayed hierarchy; a
        // failure is printed and the panel keeps the formats it already has.
        super.addNotify();

        try {
            PL_TPreferenceModel.getInstance().addPreferenceListener(this.iPreferenceChangeHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void removeNotify() {
        // Detaches before super.removeNotify, mirroring addNotify, so the shared preference model
        // stops calling back into a panel that is no longer shown.
        try {
            PL_TPreferenceModel.getInstance().removePreferenceListener(this.iPreferenceChangeHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.removeNotify();
    }

    /**
     * Shows the new entry's attributes at once and clears the old preview, then cancels any
     * running fetch with interruption so a slower earlier request cannot overwrite the preview;
     * ImageFetcher.done skips cancelled workers. A null entry hides the attributes and starts no
     * fetch.
     */
    private void setEntryWrapper(MQ_TQEntryWrapper inEntryWrapper) {
        this.iImageDetailsPanel.setEntryWrapper(inEntryWrapper);
        this.iImageDetailsPanel.setPreviewImage(null);
        if (this.iImageFetcher != null) {
            this.iImageFetcher.cancel(true);
        }

        if (inEntryWrapper != null) {
            this.iImageFetcher = new ImageFetcher(inEntryWrapper);
            this.iImageFetcher.execute();
        }

    }

    private void setPreviewImage(Image inImage) {
        this.iImageDetailsPanel.setPreviewImage(inImage);
    }

    /**
     * Called from the selection handler; remove is enabled for one or more selected rows, while
     * the details panel only fills for exactly one.
     */
    private void updateEnabledState() {
        int[] selectedRows = this.iImagesTable.getSelectedRows();
        this.iImagesTableAddRemovePane.getRemoveButton().setEnabled(selectedRows.length > 0);
    }

    /**
     * Reports its preferred height but a zero minimum width, so the layout can squeeze long values
     * instead of forcing the details panel wider.
     */
    private static JLabel createValueComponent(String inText) {
        return new JLabel(inText) {
            public Dimension getMinimumSize() {
                Dimension result = super.getPreferredSize();
                result.width = 0;
                return result;
            }
        };
    }

    /**
     * Looks the proxy up from the resource container on each call; a lookup failure propagates to
     * the caller's catch block.
     */
    private PL_TProxy getPlatesProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(PL_TProxy.class);
    }

    /**
     * Builds the size column's formatter from the user's DIST_UNIT and DIST_PREC preferences:
     * scale is the preferred unit's scale divided by the millimetre unit's, and the suffix is a
     * space plus that unit's symbol. Being static, it is shared by the table setup, the details
     * panel's field initializer and the preference handler.
     */
    private static CFS_TMQTestStripsTable.SizeFormatter createSizeFormatter() {
        String distanceUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"DIST_UNIT");
        int precision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"DIST_PREC");
        Unit unit = BG_TMeasureFormatAdapter.toUnit(distanceUnit);
        double scale = unit.getScale() / Unit.getMillimeterUnit().getScale();
        String suffix = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(unit);
        return new CFS_TMQTestStripsTable.SizeFormatter(precision,scale,suffix);
    }

    /**
     * Same pattern for the resolution column: RESOLUTION_UNIT is read without a user argument,
     * precision still comes from DIST_PREC, and scale is the chosen unit's scale over the
     * pixels-per-inch unit's. For example, a scale of 0.5 and a precision of 1 turn a stored 300
     * into 150 plus the suffix.
     */
    private static CFS_TMQTestStripsTable.NumberDatabaseColumnFormatter createResolutionFormatter(int inDatabaseColumn) {
        String resolutionUnit = (String)PL_TPreferenceModel.getInstance().GetPreference("RESOLUTION_UNIT");
        int precision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"DIST_PREC");
        Unit unit = BG_TMeasureFormatAdapter.toUnit(resolutionUnit);
        double scale = unit.getScale() / Unit.getPixelsPerInchUnit().getScale();
        String suffix = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(unit);
        return new CFS_TMQTestStripsTable.NumberDatabaseColumnFormatter(inDatabaseColumn,precision,suffix,scale);
    }

    private static Format createResolutionFormat() {
        String resolutionUnit = (String)PL_TPreferenceModel.getInstance().GetPreference("RESOLUTION_UNIT");
        int precision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"DIST_PREC");
        Unit unit = BG_TMeasureFormatAdapter.toUnit(resolutionUnit);
        NumberFormat f = java.text.DecimalFormat.getInstance();
        f.setMaximumFractionDigits(precision);
        BG_TMeasureFormatAdapter result = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(),unit);
        result.setNumberFormat(f);
        return result;
    }

    private class AddTestStripAction extends AbstractAction {
        public AddTestStripAction() {
            this.putValue("Name",Loc.translate("mergequeues.mi.NEW_TEST_STRIP"));
        }

        /**
         * Opens a file pick dialog on the window holding this panel, which the cast requires to be
         * a Frame. It registers the chosen files in a worker behind a progress dialog, then
         * appends and selects every returned wrapper.
         */
        public void actionPerformed(ActionEvent ev) {
            Window inOwner = SwingUtilities.getWindowAncestor(CFS_TMQTestStripsTable.this);
            PL_TProxyProvider proxiesProvider = (PL_TProxyProvider)BG_TResourceContainer.getInstance();
            BG_TJFRef mJobFolder = new BG_TJFRef();
            TGFS_TURLPickDialog2 diag = new TGFS_TURLPickDialog2(proxiesProvider,(Frame)inOwner,(byte)1);
            diag.SetJobFolder(mJobFolder,null);
            BG_TFileInfo[] files = diag.Show();

            // A null or empty result means nothing was picked, and nothing else happens.
            if (files != null && files.length > 0) {
                // Marks the selection as adjusting while rows are cleared and added, so the
                // selection handler, which ignores adjusting events, reacts once when the finally
                // block ends adjusting, not once per row.
                CFS_TMQTestStripsTable.this.iImagesTable.getSelectionModel().setValueIsAdjusting(true);

                try {
                    CFS_TMQTestStripsTable.this.iImagesTable.getSelectionModel().clearSelection();

                    BG_TSwingWorkerProgressDialog dialog = new BG_TSwingWorkerProgressDialog(inOwner);
                    // The progress dialog is also the worker's owner, so the worker's question and
                    // error dialogs are parented to it.
                    CFS_TMQTestStripsTable.RegisterTestStripsTask task = new CFS_TMQTestStripsTable.RegisterTestStripsTask(dialog,files);
                    // The dialog is told to allow neither cancelling nor interrupting the worker.
                    dialog.setCancelSwingWorkerAllowed(false);
                    dialog.setInterruptIfRunningAllowed(false);
                    dialog.setSwingWorker(task);
                    dialog.setTitle(Loc.translate("cfsmergequeues.title.ADDING_TEST_STRIPS"));

                    // With several files the bar is determinate and the worker advances it per
                    // file; with one file the worker sends no progress, so the bar is
                    // indeterminate.
                    if (files.length > 1) {
                        dialog.setMessage(Loc.translate("cfsmergequeues.message.ADDING_TEST_STRIPS",new Object[]{Integer.valueOf(files.length)}));
                        dialog.getProgressBar().setIndeterminate(false);
                    } else {
                        dialog.setMessage(Loc.translate("cfsmergequeues.message.ADDING_ONE_TEST_STRIP"));
                        dialog.getProgressBar().setIndeterminate(true);
                    }

                    dialog.setStage(Loc.translate("cfsmergequeues.stage.PREPARING"));
                    dialog.pack();
                    dialog.setLocationRelativeTo(null);
                    task.execute();
                    dialog.requestVisible();

                    try {
                        // Blocks until doInBackground returns; if get throws, the exception is
                        // printed and none of the wrappers are added to the table.
                        for (MQ_TQEntryWrapper wrapper : task.get()) {
                            CFS_TMQTestStripsTable.this.AddTestStripToImagesTable(wrapper);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    CFS_TMQTestStripsTable.this.iImagesTable.getSelectionModel().setValueIsAdjusting(false);
                }
            }

        }
    }

    /**
     * Asks on the event thread whether to register a file whose XMP data was reported missing or
     * incompatible. The worker runs it through a FutureTask with invokeAndWait and reads the
     * integer answer, where 0 means go ahead.
     */
    private class ShowOverwriteXmpQuestion implements Callable<Integer> {
        private Window mOwner;
        private BG_TURL mLenFile;
        private String mInfoMessage;
        private String mCancel;

        public ShowOverwriteXmpQuestion(Window inOwner, BG_TURL inLenFile, String inInfoMessage, String inCancel) {
            this.mOwner = inOwner;
            this.mLenFile = inLenFile;
            this.mInfoMessage = inInfoMessage;
            this.mCancel = inCancel;
        }

        public Integer call() throws Exception {
            // Makes the owning progress dialog visible before the question is shown over it.
            this.mOwner.setVisible(true);
            // mInfoMessage is a localization key translated with the file name; a null mCancel
            // passes no cancel caption, which is how a single-file run gets no Skip choice.
            return Msg.yesc(this.mOwner, Loc.translate("cfsmergequeues.message.OVERWRITE_XMP_QUESTION", new Object[]{this.mLenFile.FileName()}), Loc.translate(this.mInfoMessage, new Object[]{this.mLenFile.FileName()}), Loc.translate("cfsmergequeues.button.ADD_ANYWAY"), (JCheckBox) null, true, this.mCancel != null?Loc.translate(this.mCancel):null);
        }
    }

    /**
     * Registers the chosen files one at a time off the event thread and returns the wrappers that
     * succeeded, in file order; a failing file is reported and skipped without ending the run.
     */
    private class RegisterTestStripsTask extends SwingWorker<List<MQ_TQEntryWrapper>, Void> {
        private Window mOwner;
        private BG_TFileInfo[] mLenFiles;

        public RegisterTestStripsTask(Window inOwner, BG_TFileInfo[] inFiles) {
            this.mOwner = inOwner;
            this.mLenFiles = inFiles;
        }

        protected List<MQ_TQEntryWrapper> doInBackground() throws Exception {
            ArrayList result = new ArrayList();

            for(int i = 0; i < this.mLenFiles.length; ++i) {
                BG_TURL lenFile = this.mLenFiles[i].GetURL();
                // Stage text is published as a bound property change, which SwingWorker delivers
                // to its listeners on the event thread.
                this.firePropertyChange("stage", (Object)null, Loc.translate("cfsmergequeues.stage.PROCESSING", new Object[]{lenFile.FileName()}));

                try {
                    MQ_TQEntryWrapper wrapper = null;

                    try {
                        // The first attempt passes false; only the XMP question path below retries
                        // with true, after the user agrees.
                        wrapper = CFS_TMQTestStripsTable.this.getPlatesProxy().RegisterTestStrip(lenFile,false);
                    } catch (BG_EException bgEx) {
                        // Only an exception carrying a Hashtable whose Type is
                        // MT_TBaseTask.MT_TBaseTaskException and which has an Error string is
                        // handled here; anything else is rethrown to the outer catch, which
                        // reports it as a failure for this file.
                        if(!(bgEx.GetData() instanceof Hashtable)) {
                            throw bgEx;
                        }

                        Hashtable data = (Hashtable)bgEx.GetData();
                        String type = (String)data.get("Type");
                        String error = (String)data.get("Error");
                        if(type == null || error == null || !type.equals("MT_TBaseTask.MT_TBaseTaskException")) {
                            throw bgEx;
                        }

                        String infoMessage = null;
                        if(error.equals("MissingXMPError")) {
                            infoMessage = "cfsmergequeues.message.info.OVERWRITE_XMP_QUESTION";
                        } else if(error.equals("IncompatibleXMPError")) {
                            infoMessage = "cfsmergequeues.message.info.OVERWRITE_INCOMPATIBLE_XMP_QUESTION";
                        }

                        // Any other Error value of that type leaves infoMessage and wrapper null,
                        // so the file is skipped with no dialog.
                        if(infoMessage != null) {
                            // The Skip caption is offered only when several files are being added.
                            String cancel = this.mLenFiles.length > 1?"applications.caption.SKIP":null;
                            FutureTask awaitTask1 = new FutureTask(new CFS_TMQTestStripsTable.ShowOverwriteXmpQuestion(this.mOwner, lenFile, infoMessage, cancel));
                            // invokeAndWait blocks this worker thread until the user answers; any
                            // reply other than 0 leaves wrapper null, and the file is not added.
                            SwingUtilities.invokeAndWait(awaitTask1);
                            if(((Integer)awaitTask1.get()).intValue() == 0) {
                                wrapper = CFS_TMQTestStripsTable.this.getPlatesProxy().RegisterTestStrip(lenFile,true);
                            }
                        }
                    }

                    if(wrapper != null) {
                        result.add(wrapper);
                    }
                } catch (Exception ex) {
                    // Shows the failure on the event thread and waits for that dialog to close
                    // before going on to the next file; lenFile and ex are captured from this
                    // iteration.
                    ex.printStackTrace();
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            RegisterTestStripsTask.this.mOwner.setVisible(true);
                            Msg.exerr(RegisterTestStripsTask.this.mOwner, Loc.translate("cfsmergequeues.message.FAILED_TO_ADD_TEST_STRIP", new Object[]{lenFile.FileName()}), ex.getLocalizedMessage(), ex);
                        }
                    });
                } finally {
                    // Runs for failed and skipped files as well, but only when several files are
                    // being added. With three files it reports 33, 66 and 100. The messages count
                    // 2 remaining, then use the single-strip text for 1 and again for 0 remaining,
                    // because only counts above 1 take the plural message.
                    if(this.mLenFiles.length > 1) {
                        this.firePropertyChange("progress", (Object)null, Integer.valueOf((int)(100.0D * ((double)(i + 1) / (double)this.mLenFiles.length))));
                        int restLength = this.mLenFiles.length - (i + 1);
                        String message;
                        if(restLength > 1) {
                            message = Loc.translate("cfsmergequeues.message.ADDING_TEST_STRIPS", new Object[]{Integer.valueOf(restLength)});
                        } else {
                            message = Loc.translate("cfsmergequeues.message.ADDING_ONE_TEST_STRIP");
                        }

                        this.firePropertyChange("message", (Object)null, message);
                    }

                }
            }

            return result;
        }
    }

    /**
     * Formats one numeric database column of the wrapper as scale times value, with at most the
     * given fraction digits and an optional suffix; a non-number or missing value yields null.
     */
    private static class NumberDatabaseColumnFormatter implements BG_IFormatter<MQ_TQEntryWrapper> {
        private int mDatabaseColumn;
        private double mScale;
        private String mSuffix;
        private NumberFormat mDecimalFormat;

        public NumberDatabaseColumnFormatter(int inDatabaseColumn, int inPrecision, String inSuffix, double inScale) {
            this.mDatabaseColumn = inDatabaseColumn;
            this.mSuffix = inSuffix;
            this.mScale = inScale;
            this.mDecimalFormat = DecimalFormat.getInstance();
            this.mDecimalFormat.setMaximumFractionDigits(inPrecision);
        }

        public String getString(MQ_TQEntryWrapper inWrapper) {
            Object result = inWrapper.GetDataInColumn(this.mDatabaseColumn);
            if(result instanceof Number) {
                double n = this.mScale * ((Number)result).doubleValue();
                String text = this.mDecimalFormat.format(n);
                if(this.mSuffix != null) {
                    text = text + this.mSuffix;
                }

                return text;
            } else {
                return null;
            }
        }
    }

    private class ImagesListSelectionHandler implements ListSelectionListener {
        public ImagesListSelectionHandler() {
        }

        public void valueChanged(ListSelectionEvent ev) {
            // Acts only on the final event of a selection change.
            if(!ev.getValueIsAdjusting()) {
                CFS_TMQTestStripsTable.this.updateEnabledState();
                int[] selectedRows = CFS_TMQTestStripsTable.this.iImagesTable.getSelectedRows();
                // Exactly one selected row fills the details panel; zero or several rows clear it,
                // while remove stays enabled for several.
                if(selectedRows.length == 1) {
                    // Column 0 is the model's only column, which holds the whole wrapper.
                    MQ_TQEntryWrapper entryWrapper = (MQ_TQEntryWrapper)CFS_TMQTestStripsTable.this.iImagesTable.getModel().getValueAt(selectedRows[0],0);
                    CFS_TMQTestStripsTable.this.setEntryWrapper(entryWrapper);
                } else {
                    CFS_TMQTestStripsTable.this.setEntryWrapper((MQ_TQEntryWrapper)null);
                }
            }

        }
    }

    private class ImageFetcher extends SwingWorker<Image, Image> {
        private MQ_TQEntryWrapper iEntryWrapper;

        public ImageFetcher(MQ_TQEntryWrapper inEntryWrapper) {
            if(inEntryWrapper == null) {
                throw new NullPointerException("inEntryWrapper should not be null");
            } else {
                this.iEntryWrapper = inEntryWrapper;
            }
        }

        protected Image doInBackground() throws Exception {
            // A short pause before contacting the server. When the selection moves on quickly,
            // setEntryWrapper cancels this worker with interruption and the sleep throws, so rows
            // passed over never trigger a preview download.
            Thread.sleep(200L);

            String id = this.iEntryWrapper.getId();
            // Fetch image bytes from server
            byte[] image = CFS_TMQTestStripsTable.this.getPlatesProxy().FetchMQImgPreview(id);
            // Create Image data object
            MediaTracker mediaTracker = new MediaTracker(CFS_TMQTestStripsTable.this);
            Image result = Toolkit.getDefaultToolkit().createImage(image);
            mediaTracker.addImage(result,0);
            mediaTracker.waitForAll();
            return result;
        }

        protected void done() {
            // A cancelled worker belongs to an earlier selection and must not replace the current
            // preview; a failed fetch surfaces from get() and is printed, leaving the preview
            // empty.
            if(!this.isCancelled()) {
                try {
                    Image image = this.get();
                    CFS_TMQTestStripsTable.this.setPreviewImage(image);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Shows the file name, submit date, size and resolution of one entry beside its rotated
     * preview; the attribute rows hide together when no entry is set, and the preference handler
     * can swap the formats later.
     */
    private class ImageDetailsPanel extends JPanel {
        private MQ_TQEntryWrapper mImage;
        private DateFormat mDateFormat = BG_TDateFormats.getPanelInstance();
        /**
         * Initial formats are read from the preferences current when the panel is built.
         */
        private Format mResolutionFormat = createResolutionFormat();
        private CFS_TMQTestStripsTable.SizeFormatter mSizeFormatter = createSizeFormatter();
        private JLabel mFileName = createValueComponent("");
        private JLabel mSubmitDate = createValueComponent("");
        private JLabel mImageSize = createValueComponent("");
        private JLabel mResolution = createValueComponent("");
        private JPanel mAttributesContainer;
        private CFS_TMQTestStripsTable.ImagePreview mImagePreview;

        public ImageDetailsPanel() {
            this.mImagePreview = CFS_TMQTestStripsTable.this.new ImagePreview();
            BG_TParameterGroup group = new BG_TParameterGroup(true);
            this.mAttributesContainer = new JPanel();
            this.mAttributesContainer.setOpaque(false);
            this.mAttributesContainer.setLayout(new BG_TPageBoxLayout());
            this.mAttributesContainer.add(new BG_TParameterContainer(group,this.mFileName,new BG_TSoftLabel(Loc.translate("mergequeues.label.FILE_NAME"))));
            this.mAttributesContainer.add(new BG_TParameterContainer(group,this.mSubmitDate,new BG_TSoftLabel(Loc.translate("mergequeues.label.SUBMIT_DATE"))));
            this.mAttributesContainer.add(new BG_TParameterContainer(group,this.mImageSize,new BG_TSoftLabel(Loc.translate("mergequeues.label.SIZE"))));
            this.mAttributesContainer.add(new BG_TParameterContainer(group,this.mResolution,new BG_TSoftLabel(Loc.translate("mergequeues.label.RESOLUTION"))));
            this.mAttributesContainer.setVisible(false);
            JPanel contentPanel = new JPanel();
            contentPanel.setBackground(UIManager.getColor("Table.background"));
            contentPanel.setBorder(new EmptyBorder(5,5,5,5));
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(this.mImagePreview,"East");
            contentPanel.add(this.mAttributesContainer,"Center");
            JScrollPane scrollPane = new JScrollPane(contentPanel);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            this.setLayout(new BorderLayout());
            this.add(scrollPane,"Center");
            // The Details title strip is added on every platform except Mac OS X.
            if(!BG_TSystem.MAC_OS_X) {
                this.add(new CFS_TMQTestStripsTable.ImageDetailsPanel.TitlePanel(),"North");
            }

        }

        /**
         * Keeps the panel at least as tall as the attribute rows plus 10 pixels, the content
         * panel's 5-pixel top and bottom insets, so the attributes fit.
         */
        public Dimension getPreferredSize() {
            int contentMinHeight = this.mAttributesContainer.getPreferredSize().height + 10;
            Dimension result = super.getPreferredSize();
            result.height = Math.max(result.height,contentMinHeight);
            return result;
        }

        /**
         * A null entry hides the attributes but keeps the previous label texts; the next non-null
         * entry overwrites them.
         */
        public void setEntryWrapper(MQ_TQEntryWrapper inImage) {
            this.mImage = inImage;
            if(inImage != null) {
                this.updateEntryWrapperInfo(inImage);
            }

            this.mAttributesContainer.setVisible(inImage != null);
        }

        public void setPreviewImage(Image inImage) {
            this.mImagePreview.setPreviewImage(inImage);
        }

        /**
         * Swapping either format refreshes the labels for the entry currently shown, if there is
         * one.
         */
        public void setResolutionFormat(Format inResolutionFormat) {
            this.mResolutionFormat = inResolutionFormat;
            if(this.mImage != null) {
                this.updateEntryWrapperInfo(this.mImage);
            }

        }

        public void setSizeFormatter(CFS_TMQTestStripsTable.SizeFormatter inSizeFormatter) {
            this.mSizeFormatter = inSizeFormatter;
            if(this.mImage != null) {
                this.updateEntryWrapperInfo(this.mImage);
            }

        }

        private void updateEntryWrapperInfo(MQ_TQEntryWrapper inImage) {
            this.mFileName.setText(inImage.getFileName());
            // A missing submit date clears the label.
            this.mSubmitDate.setText(inImage.getSubmitDate() != null?this.mDateFormat.format(inImage.getSubmitDate()):null);
            this.mImageSize.setText(this.mSizeFormatter.getString(inImage));
            // The resolution is boxed to an Integer, the value type the resolution Format
            // receives.
            this.mResolution.setText(this.mResolutionFormat.format(Integer.valueOf(inImage.getResolution())));
        }

        private class TitlePanel extends JPanel {
            public TitlePanel() {
                // The title border is applied only under the Windows 7 look and feel.
                if(BG_TSystem.useWindows7LookAndFeel()) {
                    this.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0,5,0,5)));
                }

                this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
                this.add(new JLabel(Loc.translate("mergequeues.title.DETAILS")));
                this.add(Box.createHorizontalGlue());
            }
        }
    }

    /**
     * Draws the preview turned a quarter turn on a white field inside a light-gray frame; its
     * preferred width follows the image's proportions and is capped at 300 pixels.
     */
    private class ImagePreview extends JPanel {
        private Image mPreview;

        public ImagePreview() {
            this.setOpaque(false);
        }

        /**
         * Both calls are needed: the picture changes, and the preferred width depends on it.
         */
        public void setPreviewImage(Image inPreview) {
            this.mPreview = inPreview;
            this.repaint();
            this.revalidate();
        }

        /**
         * Preferred width is this component's current height times the image height over the image
         * width, capped at 300; the preferred height of 1 leaves height to the layout. For a 400
         * by 100 image in a 200-pixel-tall component, the width is 200 × 100 / 400 = 50.
         */
        public Dimension getPreferredSize() {
            if(this.mPreview != null) {
                int result = this.mPreview.getHeight(null);
                int maxWidth = this.mPreview.getWidth(null);
                result = this.getHeight() * result / maxWidth;
                if(result > 300) {
                    result = 300;
                }

                return new Dimension(result,1);
            } else {
                return new Dimension(1,1);
            }
        }

        /**
         * Width capped at 300, height unbounded.
         */
        public Dimension getMaximumSize() {
            return new Dimension(300,2147483647);
        }

        protected void paintComponent(Graphics inGraphics) {
            super.paintComponent(inGraphics);
            if(this.mPreview != null) {
                // The image is drawn rotated by 90 degrees
                // Rotated height
                int rotatedHeight = this.mPreview.getHeight(null);
                // Rotated width
                int rotatedWidth = this.mPreview.getWidth(null);
                // Scale factor
                double scale;
                // Transformation on rotated x axis
                double transx = 0.0;
                // Transformation on rotated y axis
                double transy = 0.0;
                // Height of component
                int height = this.getHeight();
                // Rotated image aspect ratio
                double imageAspectRatio = (double)rotatedWidth / rotatedHeight;
                // Component rotated height
                double componentRotatedHeight = this.getHeight() - 2;
                // Component rotated width
                double componentRotatedWidth = this.getWidth() - 2;
                // Component rotated aspect ratio
                double componentAspectRatio = componentRotatedHeight / componentRotatedWidth;
                // Fit the rotated image inside the component
                if (imageAspectRatio > componentAspectRatio) {
                    // Scale to the component height
                    scale = componentRotatedHeight / rotatedWidth;
                    // Height-bound case: after the quarter turn, the image's width runs down the
                    // component, so scale fits it to the inner height and transx centres the
                    // turned image horizontally. For a 400 by 100 image in a 52 by 102 component,
                    // scale is 100 / 400 = 0.25 and transx is (50 + 25) / 2 = 37.5.
                    transx = componentRotatedWidth + (rotatedHeight * scale);
                    transx /= 2;
                } else {
                    // Scale to the component width
                    scale = componentRotatedWidth / rotatedHeight;
                    // Width-bound case: scale fits the image height into the inner width, and
                    // transx shifts it by its full turned width so it sits flush left. height then
                    // shrinks the painted frame to the component width times the aspect ratio; for
                    // example, a 400 by 100 image in a 52 by 302 component gives scale 0.5, transx
                    // 50 and height 208.
                    transx = rotatedHeight * scale;
                    height = (int)(this.getWidth() * imageAspectRatio);
                }

                // Draw border in light gray
                inGraphics.setColor(new Color(229,229,229));
                // The gray fill covers the frame area, and the white fill inset by one pixel
                // leaves a one-pixel gray border around it.
                inGraphics.fillRect(0,0,this.getWidth() - 1,height - 1);
                // Draw rectangle for the area where the image shall be located
                inGraphics.setColor(Color.WHITE);
                inGraphics.fillRect(1,1,this.getWidth() - 3,height - 3);
                // Use Graphics2D to create a new graphics context with a translation
                Graphics2D g = (Graphics2D)inGraphics.create(1,1,this.getWidth() - 3,height - 3);
                try {
                    // Order matters: translating first, then rotating by +π/2, turns the image's x
                    // axis downward and its y axis to the left, so without the shift the image
                    // would lie at negative x and be clipped away.
                    g.translate(transx,transy);
                    g.rotate(Math.PI/2);
                    g.scale(scale,scale);
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    // Draw the image starting at [0,0]
                    g.drawImage(this.mPreview,0,0,null);
                } finally {
                    g.dispose();
                }
            }

        }
    }

    /**
     * Formats an entry's horizontal and vertical sizes together through BG_TDimensionFormat, using
     * the scale and suffix from createSizeFormatter and at most inPrecision fraction digits.
     */
    private static class SizeFormatter implements BG_IFormatter<MQ_TQEntryWrapper> {
        private BG_TDimensionFormat mDelegate;

        public SizeFormatter(int inPrecision, double inScale, String inSuffix) {
            NumberFormat numberFormat = DecimalFormat.getInstance();
            numberFormat.setMaximumFractionDigits(inPrecision);
            this.mDelegate = new BG_TDimensionFormat(inScale,inSuffix);
            this.mDelegate.setNumberFormat(numberFormat);
        }

        public String getString(MQ_TQEntryWrapper inWrapper) {
            double h = inWrapper.getSizeH();
            double v = inWrapper.getSizeV();
            return this.mDelegate.format(h,v);
        }
    }

    private class PreferenceChangeHandler implements PL_IPreferenceListener {
        public void preferenceChanged(String inName, Object inOldValue, Object inNewValue) {
            // Only RESOLUTION_UNIT and DIST_PREC changes rebuild the formats; every other
            // preference name returns here.
            if(!"RESOLUTION_UNIT".equals(inName) && !"DIST_PREC".equals(inName)) {
                return;
            }

            // Columns 1 and 2 are the size and resolution columns set up in the constructor; they
            // get new renderers built from the current preferences, and the table is repainted so
            // existing cells pick them up.
            CFS_TMQTestStripsTable.this.iImagesTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(CFS_TMQTestStripsTable.createSizeFormatter()));
            CFS_TMQTestStripsTable.this.iImagesTable.getColumnModel().getColumn(2).setCellRenderer(new BG_TTextTableRenderer(CFS_TMQTestStripsTable.createResolutionFormatter(23)));
            CFS_TMQTestStripsTable.this.iImagesTable.repaint();
            // Each setter on the details panel refreshes the entry shown, if any.
            CFS_TMQTestStripsTable.this.iImageDetailsPanel.setResolutionFormat(CFS_TMQTestStripsTable.createResolutionFormat());
            CFS_TMQTestStripsTable.this.iImageDetailsPanel.setSizeFormatter(CFS_TMQTestStripsTable.createSizeFormatter());
        }
    }

    private class DefaultDatabaseColumnFormatter implements BG_IFormatter<MQ_TQEntryWrapper> {
        private int mDatabaseColumn;
        private DateFormat mDateFormat;

        public DefaultDatabaseColumnFormatter(int inDatabaseColumn) {
            this.mDatabaseColumn = inDatabaseColumn;
            this.mDateFormat = BG_TDateFormats.getTableInstance();
        }

        public String getString(MQ_TQEntryWrapper inWrapper) {
            Object result = inWrapper.GetDataInColumn(this.mDatabaseColumn);
            // Dates use the table date format, other values their toString, and a missing value
            // gives null.
            return result instanceof Date?this.mDateFormat.format((Date)result):(result != null?result.toString():null);
        }
    }

    private class DefaultDatabaseComparator implements Comparator<MQ_TQEntryWrapper> {
        private int mDatabaseColumn;

        public DefaultDatabaseComparator(int inDatabaseColumn) {
            this.mDatabaseColumn = inDatabaseColumn;
        }

        public int compare(MQ_TQEntryWrapper inWrapper1, MQ_TQEntryWrapper inWrapper2) {
            Object result1 = inWrapper1.GetDataInColumn(this.mDatabaseColumn);
            Object result2 = inWrapper2.GetDataInColumn(this.mDatabaseColumn);
            // Two Strings compare in natural order; other pairs use compareTo when both are
            // Comparable; if either is null or not Comparable, the rows count as equal.
            return result1 instanceof String && result2 instanceof String?BG_TStringComparator.NATURAL_ORDER.compare((String)result1,(String)result2):(result1 instanceof Comparable && result2 instanceof Comparable?((Comparable)result1).compareTo(result2):0);
        }
    }

    private class RemoveTestStripAction extends AbstractAction {
        public RemoveTestStripAction() {
        }

        /**
         * Asks for confirmation, naming the file when exactly one row is selected, and stops
         * unless the answer is YES.
         */
        public void actionPerformed(ActionEvent ev) {
            int[] selectedRows = CFS_TMQTestStripsTable.this.iImagesTable.getSelectedRows();
            if(selectedRows.length == 0) {
                return;
            }

            String message;
            if(selectedRows.length == 1) {
                int firstRow = selectedRows[0];
                MQ_TQEntryWrapper selectedWrapper = (MQ_TQEntryWrapper)CFS_TMQTestStripsTable.this.iImagesTable.getModel().getValueAt(firstRow,0);
                message = Loc.translate("cfsmergequeues.message.DELETE_TEST_STRIP",new Object[]{selectedWrapper.getFileName()});
            } else {
                message = Loc.translate("cfsmergequeues.message.DELETE_TEST_STRIPS");
            }

            if(Msg.yesc(CFS_TMQTestStripsTable.this,message,Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE")) != Msg.YES) {
                return;
            }

            // Ids are collected before anything is removed, because each removal shifts the
            // indices of the rows after it.
            ArrayList<String> ids = new ArrayList<String>();

            for(int row : selectedRows) {
                MQ_TQEntryWrapper entryWrapper = (MQ_TQEntryWrapper)CFS_TMQTestStripsTable.this.iImagesTable.getModel().getValueAt(row,0);
                ids.add(entryWrapper.getId());
            }

            // Each id is unregistered on the server first, and its row is then found again by id
            // in the model; a failure is printed, that row stays, and the remaining ids are still
            // processed.
            for(String id : ids) {
                try {
                    CFS_TMQTestStripsTable.this.getPlatesProxy().UnRegisterTestStrip(id);
                    int index = CFS_TMQTestStripsTable.this.iImagesTableModel.indexOf(id);
                    if(index >= 0) {
                        CFS_TMQTestStripsTable.this.iImagesTableModel.removeValueAt(index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Appends the wrapper to the end of the model, converts that index through the table, then
     * adds the row to the selection and scrolls to it; a negative converted index skips both.
     */
    private void AddTestStripToImagesTable(MQ_TQEntryWrapper inSearchResult) {
        int index = this.iImagesTableModel.addValue(inSearchResult);
        index = this.iImagesTable.convertToView(index);
        if(index >= 0) {
            this.iImagesTable.getSelectionModel().addSelectionInterval(index,index);
            this.iImagesTable.ensureRowIsVisible(index);
        }

    }

    /**
     * Holds one wrapper per row in a single column; addValue and removeValueAt fire the matching
     * row events so the table updates.
     */
    private class TestStripsTableModel extends AbstractTableModel {
        private List<MQ_TQEntryWrapper> mValues;

        public TestStripsTableModel() {
            this.mValues = new ArrayList();
        }

        /**
         * Replaces the list without firing an event; the outer constructor calls it before the
         * table is created.
         */
        public void setValues(List<MQ_TQEntryWrapper> inValues) {
            this.mValues = inValues;
        }

        public int getRowCount() {
            return this.mValues.size();
        }

        public int getColumnCount() {
            return 1;
        }

        /**
         * The column index is ignored: each row's single value is the whole wrapper, which the
         * column formatters read.
         */
        public Object getValueAt(int inRowIndex, int inColumnIndex) {
            return this.mValues.get(inRowIndex);
        }

        public int addValue(MQ_TQEntryWrapper inValue) {
            int index = this.mValues.size();
            this.mValues.add(inValue);
            this.fireTableRowsInserted(index,index);
            return index;
        }

        public void removeValueAt(int inIndex) {
            this.mValues.remove(inIndex);
            this.fireTableRowsDeleted(inIndex,inIndex);
        }

        /**
         * Linear scan by id; a null id or no match returns -1, which the remove action treats as
         * not present.
         */
        public int indexOf(String inId) {
            if(inId == null) {
                return -1;
            } else {
                for(int i = 0; i < this.mValues.size(); ++i) {
                    if(inId.equals(this.mValues.get(i).getId())) {
                        return i;
                    }
                }

                return -1;
            }
        }
    }
}
