/*
 * Records the RPC requests sent through BGM_TClient and BGM_TAsyncClient and turns each into a
 * script entry, a Hashtable keyed by "cmd". The entries appear in an editable, reorderable table
 * next to a list of named scripts kept through the notification proxy under the "SIM" resource
 * group. Starting a recording registers one InvocationHandler on both client classes; it moves
 * each call onto the Swing event thread, drops heartbeat and identification calls, and adds
 * "delay" entries for idle gaps. Scripts become bytes through BG_TOutputStream to be saved,
 * exported or loaded, and become text through the human-readable streams to be edited. Running a
 * scenario hands a copy of the current script and a dialog-built configuration to
 * S_TRunningScenariosFrame, and the iRecording flag decides which actions are enabled.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Simulator helper that is used to record the RPCs done by clients and to later replay the recording as virtual pilots.
 */
public class S_TSimulatorFrame extends BG_TFrame {
    /**
     * Supplies the host that getNotificationProxy uses when it first creates the proxy.
     */
    private BG_IResourceContainer iResourceContainer;
    private JToolBar iToolBar;
    /**
     * Holds the stored script names listed under "SIM"; the save, import and delete actions keep
     * it in step with the server.
     */
    private RecordingsTableModel iRecordingsModel;
    private BG_TListTable<String> iRecordings;
    /**
     * The one store of script entries: recording, loading, clearing, editing and drag reordering
     * all change the table through this model.
     */
    private ScriptTableModel iScriptTableModel;
    private ScriptTable iScriptTable;
    /**
     * Created by the first Record press and reused for later sessions; it is registered with both
     * client classes only between Record and Stop, and it is removed again in dispose.
     */
    private InvocationHandler iInvocationHandler;
    private OpenScriptEntryAction iOpenScriptEntryAction;
    private InsertScriptEntryAction iInsertScriptEntryAction;
    private DeleteScriptEntryAction iDeleteScriptEntryAction;
    /**
     * True between Record and Stop; updateActions reads it to enable or disable the other actions.
     */
    private boolean iRecording = false;

    /**
     * These two are built at field initialisation, before the constructor body runs; the rest of
     * the actions are created inside the constructor.
     */
    private ClearRecordingAction iClearRecordingAction = new ClearRecordingAction();
    private StartRecordAction iStartRecordAction = new StartRecordAction();
    private StopRecordAction iStopRecordAction;
    private SaveScriptAction iSaveScriptAction;
    private ExportScriptAction iExportScriptAction;
    private ImportScriptAction iImportScriptAction;
    private DeleteScriptAction iDeleteScriptAction;
    private RunScenarioAction iRunScenarioAction;

    /**
     * Created lazily by getNotificationProxy and then reused for every list, load, save and remove
     * call.
     */
    private NTF_TProxy iNotificationProxy;
    /**
     * The last configuration confirmed in the scenario dialog; RunScenarioAction passes it back in
     * so the next dialog opens with those values.
     */
    private Hashtable<String, Object> iScenarioConfiguration;

    /**
     * Each call opens a new, independent frame centered on the screen. DISPOSE_ON_CLOSE makes
     * closing the window run dispose, which unregisters the recording listener.
     */
    public static void showRecorder(BG_IResourceContainer aContainer) {
        S_TSimulatorFrame sUR = new S_TSimulatorFrame(aContainer);
        sUR.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        sUR.pack();
        sUR.setLocationRelativeTo(null);
        sUR.setVisible(true);
    }

    /**
     * @see java.awt.Window#dispose()
     */
    @Override
    public void dispose() {
        // Without this, a window closed while recording would stay registered with both client
        // classes and keep receiving calls. The handler is null if Record was never pressed.
        if (iInvocationHandler != null) {
            BGM_TClient.removeInvocationListener(iInvocationHandler);
            BGM_TAsyncClient.removeInvocationListener(iInvocationHandler);
        }
        super.dispose();
    }

    /**
     * Builds the actions, menu bar, toolbar and the two tables in a split pane, then binds keys.
     * Record starts enabled and Stop disabled, which matches what updateActions gives while
     * iRecording is false.
     */
    private S_TSimulatorFrame(BG_IResourceContainer aContainer) {
        super("Recorder");

        iStartRecordAction.setEnabled(true);
        iStopRecordAction = new StopRecordAction();
        iStopRecordAction.setEnabled(false);
        iSaveScriptAction = new SaveScriptAction();
        iExportScriptAction = new ExportScriptAction();
        iImportScriptAction = new ImportScriptAction();
        iDeleteScriptAction = new DeleteScriptAction();
        iRunScenarioAction = new RunScenarioAction();

        // The File menu's Delete item uses the frame-level "delete" command, not either table's
        // own delete action; each table binds its Delete key to its own "delete" action further
        // down.
        BG_TCommandAction deleteAction = getCommandAction("delete");
        deleteAction.setDefaultActionText("Delete");

        JMenu fileMenu = new JMenu("File");
        fileMenu.add(new JMenuItem(iSaveScriptAction));
        fileMenu.addSeparator();
        fileMenu.add(new JMenuItem(iImportScriptAction));
        fileMenu.add(new JMenuItem(iExportScriptAction));
        fileMenu.add(new JMenuItem(deleteAction));
        fileMenu.addSeparator();
        fileMenu.add(new JMenuItem(new CloseWindowAction()));

        JMenuBar bar = new JMenuBar();
        bar.add(fileMenu);
        // The extra Window menu is added only on macOS.
        if (BG_TSystem.MAC_OS_X)
            bar.add(new BG_TWindowMenu());
        setJMenuBar(bar);

        iResourceContainer = aContainer;
        iScenarioConfiguration = new Hashtable<>();

        iOpenScriptEntryAction = new OpenScriptEntryAction();
        iInsertScriptEntryAction = new InsertScriptEntryAction();
        iDeleteScriptEntryAction = new DeleteScriptEntryAction();

        Vector<String> resources;
        // If listing fails, the frame still opens with an empty recordings list, and the error is
        // only printed.
        try {
            resources = getNotificationProxy().ListResources("SIM");
        } catch (Exception e) {
            e.printStackTrace();
            resources = new Vector<>();
        }
        iRecordingsModel = new RecordingsTableModel(resources);
        iRecordings = new BG_TListTable<>(iRecordingsModel);
        // Makes the selected recording stay highlighted while focus is in the script table.
        iRecordings.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        iRecordings.setRowHeight(iRecordings.getRowHeight() + 4);
        iRecordings.setDefaultRenderer(Object.class, new BG_TDefaultTableCellRenderer());
        // The list has a single column, and it holds the recording names.
        iRecordings.getColumnModel().getColumn(0).setHeaderValue("Actions");
        BG_TScrollPane recordingsPane = new BG_TScrollPane(iRecordings);
        recordingsPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        iScriptTableModel = new ScriptTableModel();

        BG_TPopupMenu menu = new BG_TPopupMenu();
        menu.add(iInsertScriptEntryAction);
        menu.add(iDeleteScriptEntryAction);

        // The popup menu lets the user insert and delete entries; double click and the Delete key
        // are wired at the end of the constructor.
        iScriptTable = new ScriptTable(iScriptTableModel);
        iScriptTable.setComponentPopupMenu(menu);
        // col goes up after each lookup, so the four blocks below set columns 0 to 3 in order;
        // ScriptTable sets the column count to 4. Every column gets the same entry Hashtable,
        // because the model ignores the column index, and each renderer picks what it shows from
        // it.
        int col = 0;
        TableColumn column = iScriptTable.getColumnModel().getColumn(col++);
        column.setHeaderValue("Command");
        column.setCellRenderer(new BG_TTextTableRenderer(new CommandNameFormatter()));
        column.setPreferredWidth(100);
        column.setMaxWidth(100);

        column = iScriptTable.getColumnModel().getColumn(col++);
        column.setHeaderValue("Summary");
        column.setCellRenderer(new BG_TTextTableRenderer(new SummaryFormatter()));
        column.setPreferredWidth(200);

        column = iScriptTable.getColumnModel().getColumn(col++);
        column.setHeaderValue("Parameter");
        column.setCellRenderer(new BG_TTextTableRenderer(new ParameterFormatter()));
        column.setPreferredWidth(400);

        column = iScriptTable.getColumnModel().getColumn(col++);
        column.setHeaderValue("#");
        // The "#" column shows the row's current position, not a number stored in the entry.
        column.setCellRenderer(new SequenceNumberRenderer());
        column.setPreferredWidth(40);
        column.setMaxWidth(40);

        BG_TScrollPane scriptPane = new BG_TScrollPane(iScriptTable);
        scriptPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        iToolBar = new JToolBar();
        iToolBar.setOpaque(false);
        iToolBar.setFloatable(false);
        iToolBar.setRollover(true);
        iToolBar.setFocusable(false);
        // The Clear button wraps the clear action in an adapter that gives it its own label and
        // tool icon.
        iToolBar.add(new BG_TToolbarIconButton(new BG_TActionAdapter(iClearRecordingAction, "Clear", new BG_TImageIcon("tool_clear"))));
        iToolBar.addSeparator();
        iToolBar.add(new BG_TToolbarIconButton(iStartRecordAction));
        iToolBar.add(new BG_TToolbarIconButton(iStopRecordAction));
        // The glue pushes the Run Scenario button to the far end of the toolbar.
        iToolBar.add(Box.createHorizontalGlue());
        iToolBar.add(new BG_TToolbarIconButton(iRunScenarioAction));

        BG_TSplitPane splitPane = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT, recordingsPane, scriptPane);
        if (BG_TSystem.MAC_OS_X)
            splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        // The recordings list starts 200 pixels wide.
        splitPane.setDividerLocation(200);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new BG_TToolbarContainer(this, iToolBar), BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        // Both tables use the action key "delete", but each has its own InputMap and ActionMap.
        // Delete in the recordings list therefore removes stored scripts, while Delete in the
        // script table removes entries.
        iRecordings.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        iRecordings.getActionMap().put("delete", iDeleteScriptAction);
        // Selecting a recording loads its stored bytes into the script table; see
        // ScriptsSelectionHandler.
        iRecordings.getSelectionModel().addListSelectionListener(new ScriptsSelectionHandler());

        iScriptTable.addMouseListener(new DoubleClickHandler());
        iScriptTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        iScriptTable.getActionMap().put("delete", iDeleteScriptEntryAction);

        // The alternate keystroke is bound only when BG_TSwingUtilities supplies one; on a null
        // result only the plain Delete key works.
        KeyStroke alternateDeleteKeyStroke = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        if (alternateDeleteKeyStroke != null) {
            iRecordings.getInputMap().put(alternateDeleteKeyStroke, "delete");
            iScriptTable.getInputMap().put(alternateDeleteKeyStroke, "delete");
        }
    }

    /**
     * Creates the proxy on first use. If the creation throws, the field stays null and the next
     * call tries again. Every caller catches the exception.
     */
    private NTF_TProxy getNotificationProxy() throws Exception {
        if (iNotificationProxy == null)
            iNotificationProxy = new NTF_TProxy(iResourceContainer.GetHost());
        return iNotificationProxy;
    }

    /**
     * Copies the Vector so later edits in the table do not change the list handed to the running
     * scenario. The copy is shallow, so the entry Hashtables themselves are shared.
     */
    private void startSimulation(Hashtable<String, Object> aConfiguration) {
        Vector<Hashtable<String, Object>> script = new Vector<>(iScriptTableModel.getScript());
        S_TRunningScenariosFrame instance = S_TRunningScenariosFrame.getInstance();
        instance.addScenario(script, aConfiguration);
        instance.pack();
        // The window is placed next to this frame only when it is not already showing, so an open
        // window keeps its position while more scenarios are added.
        if (!instance.isVisible())
            instance.setLocationRelativeTo(this);
        instance.setVisible(true);
    }

    /**
     * Import stays enabled at all times. Running, saving, exporting and deleting scripts are
     * disabled while a recording is in progress. Record and Stop are always in opposite states.
     */
    private void updateActions() {
        iStartRecordAction.setEnabled(!iRecording);
        iStopRecordAction.setEnabled(iRecording);

        iRunScenarioAction.setEnabled(!iRecording);
        iSaveScriptAction.setEnabled(!iRecording);
        iExportScriptAction.setEnabled(!iRecording);
        iImportScriptAction.setEnabled(true);
        iDeleteScriptAction.setEnabled(!iRecording);
    }

    /**
     * Despite the parameter name, the whole script Vector goes in. The binary form produced here
     * is what SaveResource stores and what .rec files hold, and asScript reverses it.
     */
    private static byte[] asBytes(Vector<Hashtable<String, Object>> aScriptEntry) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        new BG_TOutputStream(data).WriteObject(aScriptEntry);
        return data.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Vector<Hashtable<String, Object>> asScript(byte[] aBytes) throws Exception {
        ByteArrayInputStream data = new ByteArrayInputStream(aBytes);
        return (Vector<Hashtable<String, Object>>)new BG_TInputStream(data).ReadObject();
    }

    /**
     * Gives the text shown in the entry editor. Save and export also call it to find the first
     * entry that cannot be streamed. toString here and getBytes in asScriptEntry both use the
     * platform default charset, so the round trip matches.
     */
    private static String asString(Hashtable<String, Object> aScriptEntry) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream(text);
        output.SetAppendBlank(false);
        output.WriteObject(aScriptEntry);
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> asScriptEntry(String aScriptEntry) throws Exception {
        ByteArrayInputStream text = new ByteArrayInputStream(aScriptEntry.getBytes());
        return (Hashtable<String, Object>)new BG_THumanReadableInputStream(text).ReadObject();
    }

    @SuppressWarnings("serial")
    private class ClearRecordingAction extends AbstractAction {
        public ClearRecordingAction() {
            super("Clear");
            putValue(SHORT_DESCRIPTION, "Clear");
        }

        @Override
        public void actionPerformed(ActionEvent aE) {
            iScriptTableModel.clear();
        }
    }

    @SuppressWarnings("serial")
    private class StartRecordAction extends AbstractAction {
        public StartRecordAction() {
            super("Record", new BG_TImageIcon("tool_record"));
            putValue(SHORT_DESCRIPTION, "Record");
        }

        @Override
        public void actionPerformed(ActionEvent aE) {
            // Start recording
            if (iInvocationHandler == null)
                iInvocationHandler = new InvocationHandler();
            iInvocationHandler.reset();
            BGM_TClient.addInvocationListener(iInvocationHandler);
            BGM_TAsyncClient.addInvocationListener(iInvocationHandler);
            iRecording = true;

            updateActions();
        }
    }

    @SuppressWarnings("serial")
    private class StopRecordAction extends AbstractAction {
        public StopRecordAction() {
            super("Stop", new BG_TImageIcon("tool_stop"));
            putValue(SHORT_DESCRIPTION, "Stop");
        }

        @Override
        public void actionPerformed(ActionEvent aE) {
            // Stop recording
            if (iInvocationHandler != null) {
                BGM_TClient.removeInvocationListener(iInvocationHandler);
                BGM_TAsyncClient.removeInvocationListener(iInvocationHandler);
            }
            iRecording = false;

            updateActions();
        }
    }

    /**
     * Edits one entry as text. The dialog is modal, so setVisible returns only after it closes.
     * getScript stays null after Cancel or a failed parse, and then the row is left unchanged.
     * With zero or several rows selected, the action does nothing.
     */
    private class OpenScriptEntryAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent anEvent) {
            int[] indexes = iScriptTable.getSelectedRows();
            if (indexes.length != 1)
                return;
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> value = (Hashtable<String, Object>)iScriptTable.getModel().getValueAt(indexes[0], 0);

            String text;
            try {
                text = asString(value);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(S_TSimulatorFrame.this, "Script entry is not streamable", e);
                return;
            }

            Dimension minimumSize = new Dimension(700, 500);
            ScriptEntryDialog dialog = new ScriptEntryDialog(S_TSimulatorFrame.this, text);
            dialog.setMinimumSize(minimumSize);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);

            Hashtable<String, Object> newValue = dialog.getScript();
            if (newValue != null)
                iScriptTableModel.setValueAt(newValue, indexes[0], 0);
        }
    }

    /**
     * Adds an empty entry right after the selected row, or at the end when nothing is selected.
     * getSelectedRow gives the lowest selected row, so with rows 2 to 4 selected the new entry
     * goes in at 3. The empty entry has no "cmd" key, and its summary shows "-".
     */
    private class InsertScriptEntryAction extends AbstractAction {
        public InsertScriptEntryAction() {
            putValue(AbstractAction.NAME, "Insert");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            int index = iScriptTable.getSelectedRow();
            if (index == -1)
                index = iScriptTable.getRowCount();
            else
                index++;
            iScriptTableModel.addScriptEntry(index, new Hashtable<>());
        }
    }

    /**
     * Removes every selected entry after a confirmation. The deletion runs only when Msg.yesc
     * returns 0.
     */
    private class DeleteScriptEntryAction extends AbstractAction {
        public DeleteScriptEntryAction() {
            putValue(AbstractAction.NAME, "Delete");
            putValue(AbstractAction.ACTION_COMMAND_KEY, "delete");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            int[] indexes = iScriptTable.getSelectedRows();
            if (indexes.length == 0)
                return;
            if (Msg.yesc(S_TSimulatorFrame.this,
                "Are you sure you want to delete the selected script entries?",
                "This action cannot be undone.") != 0)
                return;
            iScriptTableModel.removeValuesAt(indexes);
        }
    }

    /**
     * Serializes a snapshot of the script first, so a script that cannot be streamed never reaches
     * the save dialog. The selected recording's name is offered as the default name, which makes
     * overwriting the loaded script the easy path.
     */
    private class SaveScriptAction extends AbstractAction {
        public SaveScriptAction() {
            super("Save As...");
            putValue(SHORT_DESCRIPTION, "Save recording");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            Vector<Hashtable<String, Object>> script = new Vector<>(iScriptTableModel.getScript());
            byte[] data;

            try {
                data = asBytes(script);
            } catch (BG_TStreamException e) {
                int index = -1;
                for (int i = 0; i < script.size(); i++) {
                    try {
                        asString(script.get(i));
                    } catch (Exception f) {
                        index = i;
                        break;
                    }
                }
                Msg.error(S_TSimulatorFrame.this, "The script cannot be parsed as a BG_THumanReadableInputStream at row " + index, e);
                iScriptTable.getSelectionModel().setSelectionInterval(index, index);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(S_TSimulatorFrame.this, "The script cannot be parsed as a BG_THumanReadableInputStream.", e);
                return;
            }

            String pilotName = null;
            int row = iRecordings.getSelectedRow();
            if (row != -1)
                pilotName = (String)iRecordings.getModel().getValueAt(row, 0);

            // The bytes are fixed here, so edits made after this point are not part of what the
            // dialog saves.
            SaveScriptDialog saveAsDialog = new SaveScriptDialog(S_TSimulatorFrame.this, data, pilotName);
            saveAsDialog.pack();
            saveAsDialog.setLocationRelativeTo(null);
            saveAsDialog.setVisible(true);
        }
    }

    /**
     * Turns intercepted client calls into script entries. methodInvoked does all its work through
     * invokeLater, so the table model is changed only on the Swing event thread. Heartbeats and
     * calls whose "M" is SetClientIdentification or LocateEx are dropped.
     */
    private class InvocationHandler implements BGM_IInvocationListener {
        /**
         * -1 marks that no entry has been recorded yet in the current session, so no delay is
         * added before the first one.
         */
        private long mPreviousTimeMillis = -1;

        public void reset() {
            mPreviousTimeMillis = -1;
        }

        @Override
        public void methodInvoked(final BGM_TInvocationEvent anInvocation) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (BGM_TClient.isHeartbeatRequest(anInvocation.getRequest()))
                        return;
                    String request = (String)anInvocation.getRequest().get("M");
                    if ("SetClientIdentification".equals(request))
                        return;
                    if ("LocateEx".equals(request))
                        return;

                    addScriptEntry(anInvocation);
                }
            });
        }

        /**
         * The idle gap is the wall time since the last recorded entry minus this call's total
         * time. For example, previous 10 000, now 10 900 and a total time of 300 give a delay of
         * 600, which adds a 600 ms delay entry; gaps of 100 ms or less are dropped. Times are read
         * when the posted task runs, not when the call was made.
         */
        private void addScriptEntry(BGM_TInvocationEvent anInvocation) {
            long now = System.currentTimeMillis();

            if (mPreviousTimeMillis != -1) {
                long invocationTime = anInvocation.getTotalTime();
                long delay = (now - mPreviousTimeMillis) - invocationTime;
                if (delay > 100) {
                    Hashtable<String, Object> delayEntry = new Hashtable<>();
                    delayEntry.put("cmd", "delay");
                    delayEntry.put("duration", Long.valueOf(delay));
                    iScriptTableModel.addScriptEntry(delayEntry);
                }
            }

            Hashtable<String, Object> scriptEntry = new Hashtable<>();
            Object source = anInvocation.getSource();
            // Any source that is not a BGM_TClient is treated as a BGM_TAsyncClient. A sync entry
            // carries serverName when the client has one and serverPort otherwise; an async entry
            // always carries serverName, even when it is null.
            if (source instanceof BGM_TClient) {
                BGM_TClient client = (BGM_TClient)source;
                scriptEntry.put("cmd", "rpc");
                if (client.GetServerName() != null)
                    scriptEntry.put("serverName", client.GetServerName());
                else
                    scriptEntry.put("serverPort", Integer.valueOf(client.getPort()));
                scriptEntry.put("clientId", client.GetIdentification());
            } else {
                BGM_TAsyncClient asyncClient = (BGM_TAsyncClient)source;
                scriptEntry.put("cmd", "arpc");
                scriptEntry.put("serverName", asyncClient.GetServerName());
                scriptEntry.put("clientId", asyncClient.GetIdentification());
            }
            scriptEntry.put("timeout", Integer.valueOf(anInvocation.getTimeout()));
            // The request Hashtable obtained from the event is stored as is, without a copy here.
            scriptEntry.put("request", anInvocation.getRequest());
            iScriptTableModel.addScriptEntry(scriptEntry);

            // Only recorded entries move the reference time, so time spent in filtered heartbeat
            // or identification calls counts toward the next delay.
            mPreviousTimeMillis = now;
        }
    }

    @SuppressWarnings("serial")
    private static class ScriptTableModel extends AbstractTableModel {
        private Vector<Hashtable<String, Object>> iScript = new Vector<>();

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return iScript.size();
        }

        @Override
        public Object getValueAt(int aRowIndex, int aColumnIndex) {
            // The column index is ignored; see the note on the column setup.
            return iScript.get(aRowIndex);
        }

        @Override
        public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> script = (Hashtable<String, Object>)aValue;
            // Replaces the entry at that position; no table event is sent here.
            iScript.set(aRowIndex, script);
        }

        /**
         * The copy keeps the caller's selection array in its order. Removing from the highest
         * index down keeps the lower indices valid: {1,4,2} sorts to {1,2,4} and removes 4, then
         * 2, then 1, with one row event for each.
         */
        public void removeValuesAt(int[] anIndices) {
            anIndices = Arrays.copyOf(anIndices, anIndices.length);
            Arrays.sort(anIndices);
            for (int i = anIndices.length - 1; i >= 0; i--) {
                int index = anIndices[i];
                iScript.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        /**
         * Fills the existing Vector rather than swapping it out, so a reference from an earlier
         * getScript call sees the new contents.
         */
        public void setScript(Vector<Hashtable<String, Object>> aScript) {
            iScript.clear();
            iScript.addAll(aScript);
            fireTableDataChanged();
        }

        public void addScriptEntry(Hashtable<String, Object> aScriptEntry) {
            addScriptEntry(iScript.size(), aScriptEntry);
        }

        public void addScriptEntry(int anIndex, Hashtable<String, Object> aScriptEntry) {
            iScript.add(anIndex, aScriptEntry);
            fireTableRowsInserted(anIndex, anIndex);
        }

        /**
         * Returns the live Vector, not a copy; callers that keep the script copy it first.
         */
        public Vector<Hashtable<String, Object>> getScript() {
            return iScript;
        }

        /**
         * An empty script sends no event; otherwise one event covers rows 0 to size-1.
         */
        public void clear() {
            if (iScript.isEmpty())
                return;
            int min = 0;
            int max = iScript.size() - 1;
            iScript.clear();
            fireTableRowsDeleted(min, max);
        }

        /**
         * Sorts anIndices in place, so the caller's array is changed. Each removal above the drop
         * point leaves the target as it is, and each removal below it moves the target down by
         * one.
         */
        private void moveRowsTo(JTable aTable, int[] anIndices, int aNewIndex) {
            Arrays.sort(anIndices);

            // Example: six rows, rows {1,2} dropped at gap 5. Removing 2 moves the target to 4,
            // and removing 1 moves it to 3. Inserting e2 and then e1 at 3 gives e0,e3,e4,e1,e2,e5,
            // and rows 3 to 4 end up selected.
            int insertionTargetIndex = aNewIndex;
            Vector<Hashtable<String, Object>> toMove = new Vector<>(anIndices.length);
            for (int i = anIndices.length - 1; i >= 0; i--) {
                int index = anIndices[i];
                toMove.add(iScript.remove(index));
                if (index < insertionTargetIndex)
                    insertionTargetIndex--;
            }
            // elements were collected in reverse order; inserting each at the same index restores the original order
            for (Hashtable<String, Object> element : toMove) {
                iScript.insertElementAt(element, insertionTargetIndex);
            }

            // Rows change in several places, so one full data-change event is sent before the
            // moved rows are selected.
            fireTableDataChanged();
            aTable.setRowSelectionInterval(insertionTargetIndex, insertionTargetIndex + anIndices.length - 1);
        }
    }

    @SuppressWarnings("serial")
    private class ExportScriptAction extends AbstractAction {
        public ExportScriptAction() {
            super("Export...");
            putValue(SHORT_DESCRIPTION, "Export recording to file");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            Vector<Hashtable<String, Object>> script = new Vector<>(iScriptTableModel.getScript());
            byte[] data;

            try {
                data = asBytes(script);
            } catch (BG_TStreamException e) {
                int index = -1;
                for (int i = 0; i < script.size(); i++) {
                    try {
                        asString(script.get(i));
                    } catch (Exception f) {
                        index = i;
                        break;
                    }
                }
                Msg.error(S_TSimulatorFrame.this, "The script cannot be parsed as a BG_THumanReadableInputStream at row " + index, e);
                iScriptTable.getSelectionModel().setSelectionInterval(index, index);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(S_TSimulatorFrame.this, "The script cannot be parsed as a BG_THumanReadableInputStream.", e);
                return;
            }

            String pilotName = null;
            int row = iRecordings.getSelectedRow();
            if (row != -1)
                pilotName = (String)iRecordings.getModel().getValueAt(row, 0);

            FileDialog d = new FileDialog(S_TSimulatorFrame.this, "Export Recording", FileDialog.SAVE);
            d.setFile(pilotName + ".rec");
            d.setModal(true);
            d.setVisible(true);

            String filename = d.getFile();
            // FileDialog.getFile returns null when the dialog is dismissed.
            if (filename == null) // canceled
                return;

            String directory = d.getDirectory();
            File file = new File(directory, filename);
            // The try-with-resources block closes the stream whether or not the write succeeds.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(S_TSimulatorFrame.this, "Failed to export recording", e.getLocalizedMessage(), e);
                return;
            }
        }
    }

    @SuppressWarnings("serial")
    private class ImportScriptAction extends AbstractAction {
        public ImportScriptAction() {
            super("Import...");
            putValue(SHORT_DESCRIPTION, "Import recording from file");
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            FileDialog dialog = new FileDialog(S_TSimulatorFrame.this, "Import Recording", FileDialog.LOAD);
            dialog.setFile("untitled.rec");
            dialog.setModal(true);
            dialog.setVisible(true);

            String filename = dialog.getFile();
            if (filename == null) // canceled
                return;

            String directory = dialog.getDirectory();
            File file = new File(directory, filename);

            byte[] script;
            try {
                script = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            String recordingName = filename;
            if (recordingName.endsWith(".rec"))
                recordingName = recordingName.substring(0, recordingName.length() - ".rec".length());

            SaveScriptDialog saveAsDialog = new SaveScriptDialog(S_TSimulatorFrame.this, script, recordingName);
            saveAsDialog.pack();
            saveAsDialog.setLocationRelativeTo(null);
            saveAsDialog.setVisible(true);
        }
    }

    @SuppressWarnings("serial")
    private class DeleteScriptAction extends AbstractAction {
        public DeleteScriptAction() {
            putValue(NAME, "Delete");
            putValue(ACTION_COMMAND_KEY, "delete");
        }

        @Override
        public void actionPerformed(ActionEvent anEvent) {
            int[] rows = iRecordings.getSelectedRows();
            if (rows.length == 0)
                return;
            if (rows.length == 1) {
                String name = (String)iRecordings.getValueAt(rows[0], 0);
                if (0 != Msg.yesc(S_TSimulatorFrame.this,
                    "Are you sure you want to delete the script \"" + name + "\"?",
                    "This Action cannot be undone."))
                    return;
            } else {
                if (0 != Msg.yesc(S_TSimulatorFrame.this,
                    "Are you sure you want to delete the selected scripts?",
                    "This Action cannot be undone."))
                    return;
            }

            Arrays.sort(rows);

            for (int i = rows.length - 1; i >= 0; i--) {
                int row = rows[i];
                String scriptName = (String)iRecordings.getValueAt(row, 0);
                try {
                    getNotificationProxy().RemoveResource("SIM", scriptName);
                    iRecordingsModel.removeValueAt(row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            iScriptTableModel.clear();
        }
    }

    @SuppressWarnings("serial")
    private class RunScenarioAction extends AbstractAction {
        public RunScenarioAction() {
            super("Run Scenario", new BG_TImageIcon("tool_release_mac"));
            putValue(SHORT_DESCRIPTION, "Run Scenario");
        }

        @Override
        public void actionPerformed(ActionEvent aE) {
            EditScenarioDialog dialog = new EditScenarioDialog(S_TSimulatorFrame.this, iScenarioConfiguration);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);

            Hashtable<String, Object> configuration = dialog.getConfiguration();
            if (configuration != null) {
                @SuppressWarnings("unused")
                File f = null;
                int row = iRecordings.getSelectedRow();
                if (row >= 0) {
                    configuration.put("scenarioName", (String)iRecordings.getModel().getValueAt(row, 0));
                } else {
                    configuration.remove("scenarioName");
                }

                iScenarioConfiguration = configuration;
                startSimulation(configuration);
            }

            // Runs whether or not a scenario was started.
            updateActions();
        }
    }

    /**
     * A modal form for the scenario settings. The constructor fills the fields from the previous
     * configuration or from defaults: 1 pilot, 50 ms start-up delay, an empty iteration count and
     * broker events on. yes() parses the fields into a new Hashtable.
     */
    private class EditScenarioDialog extends BG_TOptionDialog {
        private Hashtable<String, Object> mConfiguration;

        private BG_TTextField mUserName;
        private BG_TPasswordField mPassword;
        private BG_TTextField mVirtualPilotsCount;
        private BG_TTextField mStartUpDelay;
        private BG_TCheckBox mEventBrokerListener;
        private BG_TFormattedTextField mThroughput;
        private BG_TFormattedTextField mLatency;
        private BG_TFormattedTextField mJitter;
        private BG_TTextField mIterations;
        private BG_TTextField mOutputFolder;

        public EditScenarioDialog(Window aFrame, Hashtable<String, Object> aPreviousConfiguration) {
            super(aFrame);
            setModal(true);
            setTitle("Scenario Configuration");
            setHeightForWidth(true);

            mUserName = new BG_TTextField(20);
            mUserName.setText((String)aPreviousConfiguration.get("userName"));
            mPassword = new BG_TPasswordField(20);
            mPassword.setText((String)aPreviousConfiguration.get("password"));

            mVirtualPilotsCount = new BG_TTextField(20);
            Integer virtualPilotsCount = (Integer)aPreviousConfiguration.get("virtualPilotsCount");
            if (virtualPilotsCount != null)
                mVirtualPilotsCount.setText(virtualPilotsCount.toString());
            else
                mVirtualPilotsCount.setText("1");

            mStartUpDelay = new BG_TTextField(20);
            Integer startUpDelay = (Integer)aPreviousConfiguration.get("startUpDelay");
            if (startUpDelay != null)
                mStartUpDelay.setText(startUpDelay.toString());
            else
                mStartUpDelay.setText("50");
            BG_TInfoPane startUpDelayInfo = new BG_TInfoPane(mStartUpDelay, "The number of milliseconds to wait before starting the next virtual pilot.");

            mIterations = new BG_TTextField(20);
            mIterations.setPlaceholderText("Indefinite");
            Integer iterationsCount = (Integer)aPreviousConfiguration.get("iterationsCount");
            if (iterationsCount != null)
                mIterations.setText(iterationsCount.toString());
            else
                mIterations.setText("");

            mEventBrokerListener = new BG_TCheckBox("Receive event broker events");
            Boolean eventBrokerListener = (Boolean)aPreviousConfiguration.get("eventBrokerListener");
            // Only an explicit FALSE unchecks the box, so a missing key leaves it checked.
            mEventBrokerListener.setSelected(!Boolean.FALSE.equals(eventBrokerListener));

            mThroughput = new BG_TFormattedTextField(20);
            mThroughput.setPlaceholderText("KB/s");
            mThroughput.setAllowEmpty(true);
            mThroughput.setFormat(BG_TMeasureFormat.getInstance(Unit.getKilobytePerSecondUnit()));
            Integer throughput = (Integer)aPreviousConfiguration.get("throughput");
            // A stored value of 0 or less, including the -1 that yes() writes for an empty field,
            // is shown as an empty field again.
            if (throughput != null && throughput.intValue() > 0) {
                mThroughput.setValue(new Measure(throughput.doubleValue(), Unit.getKilobytePerSecondUnit()));
            } else {
                mThroughput.setValue(null);
            }

            mLatency = new BG_TFormattedTextField(20);
            mLatency.setAllowEmpty(true);
            mLatency.setFormat(BG_TMeasureFormat.getInstance(Unit.getMillisecondUnit()));
            mLatency.setPlaceholderText("ms");
            Integer latency = (Integer)aPreviousConfiguration.get("latency");
            if (latency != null && latency.intValue() > 0) {
                mLatency.setValue(new Measure(latency.doubleValue(), Unit.getMillisecondUnit()));
            } else {
                mLatency.setValue(null);
            }

            mJitter = new BG_TFormattedTextField(20);
            mJitter.setAllowEmpty(true);
            mJitter.setFormat(BG_TMeasureFormat.getInstance(Unit.getMillisecondUnit()));
            mJitter.setPlaceholderText("ms");
            Integer jitter = (Integer)aPreviousConfiguration.get("jitter");
            if (jitter != null && jitter.intValue() > 0) {
                mJitter.setValue(new Measure(jitter.doubleValue(), Unit.getMillisecondUnit()));
            } else {
                mJitter.setValue(null);
            }

            // The folder is always reset to Desktop/PilotRecordings under the user's home
            // directory, not taken from the previous configuration. If getCanonicalPath throws,
            // the field stays empty.
            mOutputFolder = new BG_TTextField(10);
            File userHome = new File(System.getProperty("user.home"));
            File desktop = new File(userHome, "Desktop");
            File pilots = new File(desktop, "PilotRecordings");
            try {
                mOutputFolder.setText(pilots.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            BG_TParameterGroup group = new BG_TParameterGroup(true);

            JPanel content = new JPanel();
            content.setLayout(new BG_TPageBoxLayout());

            content.add(new BG_TParameterContainer(group, mUserName, new JLabel("User Name:"), 1));
            content.add(new BG_TParameterContainer(group, mPassword, new JLabel("Password:"), 1));
            content.add(BG_TParameterSeparator.createGradientSeparator());

            content.add(new BG_TParameterContainer(group, mVirtualPilotsCount, new JLabel("Number of Virtual Pilots:"), 1));
            content.add(new BG_TParameterContainer(group, startUpDelayInfo, new JLabel("Start Up Delay:"), 1));
            content.add(new BG_TParameterContainer(group, mIterations, new JLabel("Number of Iterations:"), 1));
            content.add(new BG_TParameterContainer(group, mEventBrokerListener));
            content.add(new BG_TParameterContainer(group, mThroughput, new JLabel("Throughput:"), 1));
            content.add(new BG_TParameterContainer(group, mLatency, new JLabel("Latency:"), 1));
            content.add(new BG_TParameterContainer(group, mJitter, new JLabel("Jitter:"), 1));

            content.add(BG_TParameterSeparator.createGradientSeparator());

            content.add(new BG_TParameterContainer(group, mOutputFolder, new JLabel("Recordings Folder:"), 1));

            setContent(content);
            getYesButton().setText("Run Scenario");
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();
        }

        /**
         * Stays null unless yes() completed, which is how RunScenarioAction tells a confirmation
         * from a cancel.
         */
        public Hashtable<String, Object> getConfiguration() {
            return mConfiguration;
        }

        /**
         * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
         */
        @Override
        public void yes() {
            // Runs before any field is read.
            BG_TSwingUtilities.commitWindow(this);

            // Text that does not parse keeps the default: "abc" pilots gives 1, and an empty
            // iteration field gives -1.
            int virtualPilots = 1;
            try {
                virtualPilots = Integer.parseInt(mVirtualPilotsCount.getText());
            } catch (Exception e) {
                // intentionally ignored
            }

            int startUpDelay = 50;
            try {
                startUpDelay = Integer.parseInt(mStartUpDelay.getText());
            } catch (Exception e) {
                // intentionally ignored
            }

            int iterations = -1;
            try {
                iterations = Integer.parseInt(mIterations.getText());
            } catch (Exception e) {
                // intentionally ignored
            }

            // Measures are cut to whole units: 12.7 ms becomes 12. An empty field stays -1, and
            // that -1 is stored.
            int throughput = -1;
            try {
                Measure value = (Measure)mThroughput.getValue();
                if (value != null)
                    throughput = (int)value.getValue();
            } catch (Exception e) {
                // intentionally ignored
            }

            int latency = -1;
            try {
                Measure value = (Measure)mLatency.getValue();
                if (value != null)
                    latency = (int)value.getValue();
            } catch (Exception e) {
                // intentionally ignored
            }

            int jitter = -1;
            try {
                Measure value = (Measure)mJitter.getValue();
                if (value != null)
                    jitter = (int)value.getValue();
            } catch (Exception e) {
                // intentionally ignored
            }

            String outputFolder = mOutputFolder.getText();
            if (outputFolder.isEmpty())
                outputFolder = null;

            mConfiguration = new Hashtable<>();
            mConfiguration.put("userName", mUserName.getText());
            mConfiguration.put("password", String.valueOf(mPassword.getPassword()));
            mConfiguration.put("virtualPilotsCount", Integer.valueOf(virtualPilots));
            mConfiguration.put("startUpDelay", Integer.valueOf(startUpDelay));
            // Only a positive count is stored, so 0, negative values and a blank field all leave
            // the key absent, which the field's placeholder shows as "Indefinite".
            if (iterations > 0)
                mConfiguration.put("iterationsCount", Integer.valueOf(iterations));
            mConfiguration.put("eventBrokerListener", Boolean.valueOf(mEventBrokerListener.isSelected()));
            mConfiguration.put("throughput", Integer.valueOf(throughput));
            mConfiguration.put("latency", Integer.valueOf(latency));
            mConfiguration.put("jitter", Integer.valueOf(jitter));
            if (outputFolder != null)
                mConfiguration.put("recordingsFolder", outputFolder);

            // Called only after mConfiguration is complete, so getConfiguration returns a full map
            // once the dialog ends with Yes.
            super.yes();
        }
    }

    /**
     * Loads the stored bytes of the newly selected recording and replaces the script table with
     * them, including any unsaved recorded entries. Events sent while the selection is still
     * adjusting are skipped, and an empty selection leaves the table as it is. A load or decode
     * failure is only printed, and the previous entries stay.
     */
    private class ScriptsSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting())
                return;
            int selectedRow = iRecordings.getSelectedRow();
            if (selectedRow != -1) {
                String pilotName = (String)iRecordings.getModel().getValueAt(selectedRow, 0);
                try {
                    byte[] script = getNotificationProxy().LoadResource("SIM", pilotName);
                    Vector<Hashtable<String, Object>> scriptVector = asScript(script);
                    iScriptTableModel.setScript(scriptVector);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("serial")
    private static class RecordingsTableModel extends AbstractTableModel {
        private Vector<String> iRecordings;

        public RecordingsTableModel(Vector<String> aRecordings) {
            iRecordings = aRecordings;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return iRecordings.size();
        }

        @Override
        public Object getValueAt(int aRowIndex, int aColumnIndex) {
            return iRecordings.get(aRowIndex);
        }

        public void removeValueAt(int aRowIndex) {
            iRecordings.remove(aRowIndex);
            fireTableRowsDeleted(aRowIndex, aRowIndex);
        }

        /**
         * New names go at the end, and the row event covers that last row only.
         */
        public void addValue(String aName) {
            iRecordings.add(aName);
            int row = iRecordings.size() - 1;
            fireTableRowsInserted(row, row);
        }

        /**
         * Uses exact String equality; the save dialog relies on it to detect an existing
         * recording.
         */
        public int indexOf(String aName) {
            return iRecordings.indexOf(aName);
        }
    }

    /**
     * Adds drag-and-drop reordering inside this one table. The transferable carries no data; on
     * drop, the rows to move are read from the current selection.
     */
    private static class ScriptTable extends BG_TListTable<Hashtable<String, Object>> {
        /**
         * A marker flavor, checked only for presence; its representation class is ScriptTable.
         */
        private static final DataFlavor listTableFlavor = new DataFlavor(ScriptTable.class, "ScriptTable");

        public ScriptTable(ScriptTableModel aScriptTableModel) {
            super(aScriptTableModel);
            putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
            setColumnCount(4);
            setDragEnabled(true);
            setDropMode(DropMode.INSERT_ROWS);
            setTransferHandler(new ListTransferHandler());
        }

        private class ListTransferHandler extends TransferHandler {
            @Override
            public boolean canImport(TransferSupport aSupport) {
                // A drop is accepted only if it carries the marker flavor and lands on this same
                // table, which rules out drops from other components.
                if (!aSupport.isDrop())
                    return false;

                if (!aSupport.isDataFlavorSupported(listTableFlavor))
                    return false;

                if (ScriptTable.this != aSupport.getComponent())
                    return false;

                return true;
            }

            @Override
            public boolean importData(TransferSupport aSupport) {
                if (!canImport(aSupport))
                    return false;

                ScriptTableModel model = (ScriptTableModel)ScriptTable.this.getUserModel();
                JTable.DropLocation dropLocation = (JTable.DropLocation)aSupport.getDropLocation();
                // With INSERT_ROWS the drop row is a gap index from 0 to rowCount, which is what
                // moveRowsTo expects as its target.
                int targetRowInView = dropLocation.getRow();
                int[] rows = ScriptTable.this.getSelectedRows();

                model.moveRowsTo(ScriptTable.this, rows, targetRowInView);

                return true;
            }

            @Override
            public int getSourceActions(JComponent aC) {
                // Only moving is offered, so a drag cannot copy rows.
                return TransferHandler.MOVE;
            }

            @Override
            public Icon getVisualRepresentation(Transferable aT) {
                return null;
            }

            @Override
            protected Transferable createTransferable(JComponent aC) {
                // No rows are captured when the drag starts; importData uses the selection at drop
                // time.
                return new ListTransferable(ScriptTable.this);
            }
        }

        /**
         * Advertises the single marker flavor, and getTransferData returns no payload for it.
         */
        private class ListTransferable implements Transferable {
            private List<DataFlavor> iFlavors = new ArrayList<>();

            public ListTransferable(JTable aTable) {
                iFlavors.add(listTableFlavor);
            }

            @Override
            public Object getTransferData(DataFlavor aFlavor) throws UnsupportedFlavorException, IOException {
                if (aFlavor.equals(listTableFlavor))
                    return null;

                throw new UnsupportedFlavorException(aFlavor);
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                DataFlavor[] f = new DataFlavor[iFlavors.size()];
                return iFlavors.toArray(f);
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor aFlavor) {
                return iFlavors.contains(aFlavor);
            }
        }
    }

    /**
     * Shows the zero-based row index and ignores the cell value, so the numbers follow inserts,
     * deletes and moves.
     */
    private class SequenceNumberRenderer extends BG_TDefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable aTable,
            Object aValue,
            boolean isSelected,
            boolean hasFocus,
            int aRow,
            int aColumn) {
            return super.getTableCellRendererComponent(aTable, String.valueOf(aRow), isSelected, hasFocus, aRow, aColumn);
        }
    }

    /**
     * Shows the raw "cmd" value: "rpc", "arpc", "delay", or null for an entry inserted empty.
     */
    private class CommandNameFormatter implements BG_IFormatter<Hashtable<String, Object>> {
        @Override
        public String getString(Hashtable<String, Object> aValue) {
            return (String)aValue.get("cmd");
        }
    }

    /**
     * For rpc and arpc entries, shows server name or port and the request's "M" joined by "-": a
     * serverPort of 9000 and M "Login" give "9000-Login". A delay entry shows its duration, such
     * as "600ms", and any other command shows "-".
     */
    private class SummaryFormatter implements BG_IFormatter<Hashtable<String, Object>> {
        @Override
        public String getString(Hashtable<String, Object> aValue) {
            String cmd = (String)aValue.get("cmd");
            if ("rpc".equals(cmd) || "arpc".equals(cmd)) {
                String serverName = (String)aValue.get("serverName");
                Integer serverPort = (Integer)aValue.get("serverPort");
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> request = (Hashtable<String, Object>)aValue.get("request");
                String methodName = (String)request.get("M");
                StringBuilder builder = new StringBuilder();
                builder.append(serverName != null ? serverName : serverPort).append("-").append(methodName);
                return builder.toString();
            } else if ("delay".equals(cmd)) {
                // Relies on "duration" being a Long, which is the type InvocationHandler stores.
                long duration = ((Long)aValue.get("duration")).longValue();
                return String.valueOf(duration) + "ms";
            } else if ("download".equals(cmd)) {
                return "-";
            }
            return "-";
        }
    }

    /**
     * Shows the whole entry in Hashtable.toString form, for example {cmd=delay, duration=600}; key
     * order follows the Hashtable.
     */
    private class ParameterFormatter implements BG_IFormatter<Hashtable<String, Object>> {
        @Override
        public String getString(Hashtable<String, Object> aValue) {
            return aValue.toString();
        }
    }

    /**
     * Stores a given byte array under a name the user enters. Save and Import both use it. The
     * dialog stays open when the name is empty, when the user declines to replace an existing
     * recording, or when the save fails.
     */
    private class SaveScriptDialog extends BG_TOptionDialog {
        private BG_TTextField mSaveAsTextField;
        private byte[] mScript;

        public SaveScriptDialog(Window aFrame, byte[] aScript, String aPilotName) {
            super(aFrame);
            mScript = aScript;
            setModal(true);
            setTitle("Save As");

            mSaveAsTextField = new BG_TTextField(25);
            mSaveAsTextField.setText(aPilotName);

            BG_TParameterGroup group = new BG_TParameterGroup(true);
            setContent(new BG_TParameterContainer(group, mSaveAsTextField, new JLabel("Save As:")));

            getYesButton().setText("Save");
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
        }

        @Override
        public void yes() {
            String name = mSaveAsTextField.getText();
            if (name != null && !name.isEmpty()) {
                // An existing name needs confirmation, and in that case the list is not changed
                // after saving.
                int index = iRecordingsModel.indexOf(name);
                if (index != -1) {
                    if (0 != Msg.yesc(SaveScriptDialog.this,
                        "The recording \"" + name + "\" already exists. Do you want to replace it?",
                        "Replacing the recording will overwrite its current content.",
                        "Replace"))
                        return;
                }

                try {
                    getNotificationProxy().SaveResource("SIM", name, mScript);
                } catch (Exception e) {
                    e.printStackTrace();
                    Msg.error(S_TSimulatorFrame.this, "Could not save script.", e);
                    return;
                }

                // A name is added to the list only after the save succeeds and only if it was not
                // there before, so the list gets no duplicates.
                if (index == -1)
                    iRecordingsModel.addValue(name);

                int newIndex = iRecordingsModel.indexOf(name);
                // The model index is converted to a view row; if convertToView gives -1, scrolling
                // and selection are skipped. Selecting the row also reloads the saved script
                // through ScriptsSelectionHandler.
                int row = iRecordings.convertToView(newIndex);
                if (row != -1) {
                    iRecordings.ensureRowIsVisible(row);
                    iRecordings.getSelectionModel().setSelectionInterval(row, row);
                }

                super.yes();
            } else {
                Msg.err(SaveScriptDialog.this,
                    "Complete the Name field.",
                    "This information is required");
            }
        }
    }

    /**
     * Sends a WINDOW_CLOSING event instead of calling dispose, so closing goes through the default
     * close operation and any window listeners, just like the title-bar close button. The shortcut
     * is the platform menu key plus W.
     */
    @SuppressWarnings("serial")
    private class CloseWindowAction extends AbstractAction {
        public CloseWindowAction() {
            super("Close Window");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent aEvent) {
            S_TSimulatorFrame.this.dispatchEvent(new WindowEvent(S_TSimulatorFrame.this, WindowEvent.WINDOW_CLOSING));
        }
    }

    @SuppressWarnings("serial")
    private class ScriptEntryDialog extends BG_TOptionDialog {
        private S_TTextArea mTextArea = new S_TTextArea();
        private Hashtable<String, Object> mScript;

        public ScriptEntryDialog(Window aFrame, String aScriptEntry) {
            super(aFrame);;
            mTextArea.setText(aScriptEntry);
            JScrollPane scrollPane = new JScrollPane(mTextArea);

            JPopupMenu menu = new JPopupMenu();
            menu.add(new S_TEditTextAction(S_TSimulatorFrame.ScriptEntryDialog.this, mTextArea));
            menu.add(new S_TEditDataBlockAction(S_TSimulatorFrame.ScriptEntryDialog.this, mTextArea));
            menu.addSeparator();
            menu.add(new S_TConvertToPackableAction(S_TSimulatorFrame.ScriptEntryDialog.this, mTextArea));
            menu.add(new S_TEditPackableAction(S_TSimulatorFrame.ScriptEntryDialog.this, mTextArea));
            menu.addSeparator();
            menu.add(new S_TOpenUrlAction(S_TSimulatorFrame.ScriptEntryDialog.this, mTextArea));
            menu.add(new S_TDownloadUrlAction(S_TSimulatorFrame.ScriptEntryDialog.this, mTextArea));
            mTextArea.setComponentPopupMenu(menu);

            BG_TTitledContainer content = new BG_TTitledContainer("Script Entry:", scrollPane);
            setModal(true);
            setTitle("Script Entry Info");
            setContent(content);

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
        }

        @Override
        public void yes() {
            String scriptEntry = mTextArea.getText();
            try {
                // mScript is set only when parsing succeeds, so getScript stays null after Cancel
                // or a failed parse.
                mScript = asScriptEntry(scriptEntry);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(ScriptEntryDialog.this,
                    "The script cannot be parsed by a BG_THumanReadableInputStream.", e);
                return;
            }
            super.yes();
        }

        public Hashtable<String, Object> getScript() {
            return mScript;
        }
    }

    /**
     * A left-button double click opens the entry editor for the selection. The open action is an
     * AbstractAction, so it is enabled unless disabled elsewhere; when disabled, a beep sounds
     * instead.
     */
    private class DoubleClickHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent aE) {
            if (aE.getButton() != MouseEvent.BUTTON1)
                return;
            if (aE.getClickCount() == 2) {
                if (iOpenScriptEntryAction.isEnabled()) {
                    ActionEvent event = new ActionEvent(aE.getSource(), ActionEvent.ACTION_PERFORMED, "openInvocation");
                    iOpenScriptEntryAction.actionPerformed(event);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
    }
}
