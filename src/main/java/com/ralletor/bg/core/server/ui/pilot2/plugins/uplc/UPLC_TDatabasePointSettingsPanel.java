/*
 * Edits one upload point whose protocol is POLLDB: which external database to poll, the SQL SELECT
 * query, and whether matching records are deleted or updated afterwards, with the column/value
 * pairs to write when updating. setPoint copies a point's host, opt1, opt3 and opt4 into the
 * widgets, and getPoint writes the widgets back into the same fields. The choice of delete or
 * update lives in the second character of opt1, and the update pairs are stored in opt4 as a
 * single-line XML string. The database names come from the children of a config server node, are
 * loaded once at construction, and are reloaded on a background worker whenever the event broker
 * reports a config change under that node. A nested panel owns the list of update pairs, and a
 * modal dialog creates or edits one pair at a time.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UPLC_TDatabasePointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {
        /**
         * Config server node whose child names fill the database combo; the event handler also
         * matches change keys against it as a prefix.
         */
        private static final String EXTERNAL_DATABASES_CFS_PATH = "Resources/DatabasesExternal";

        /**
         * The point being edited. It stays null until setPoint receives one or getPoint creates
         * one, and getPoint modifies and returns this same object.
         */
        private BUC_TPoint iPoint;

        /**
         * Every entry uses the database name as both its value and its displayed text.
         */
        private BG_TLocalizedComboBox<String> iExternalDatabase;
        private BG_TLabel iExternalDatabaseLabel;
        private JTextArea iSQLSelectQuery;
        private BG_TRadioButton iDeleteRecords;
        private BG_TRadioButton iUpdateRecords;
        private UpdateRecordsParametersPanel iUpdateRecordsParametersPanel;
        /**
         * Created with the panel and registered in addNotify; removeNotify unregisters it and then
         * sets the field to null.
         */
        private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

        /**
         * Builds the widgets, fills the combo from the config server on the calling thread, and
         * stacks the rows vertically in the shared parameter group.
         */
        public UPLC_TDatabasePointSettingsPanel(PL_TProxyProvider proxyProvider, BG_TParameterGroup parameterGroup) {
            super(proxyProvider);

            // External database
            iExternalDatabase = new BG_TLocalizedComboBox<String>();
            // Allows a point whose host is not among the configured names to still show that host
            // as its selection.
            iExternalDatabase.setUnavailableValueAllowed(true);
            iExternalDatabase.setEmptyListText(Loc.translate("upl.point.database.nodatabasesconfigured"));
            iExternalDatabase.setPlaceholderText(Loc.translate("upl.point.database.nodatabaseselected"));
            // The button opens the config editor for whichever database is currently selected.
            BG_TButton configureButton = new BG_TButton(new ConfigureAction());
            BG_TParameterBox externalDatabaseBar = new BG_TParameterBox();
            externalDatabaseBar.add(iExternalDatabase, "None");
            externalDatabaseBar.add(Box.createGlue());
            externalDatabaseBar.add(configureButton);

            // SQL SELECT query
            iSQLSelectQuery = new JTextArea(4, 20);
            iSQLSelectQuery.setLineWrap(true);
            iSQLSelectQuery.setWrapStyleWord(true);
            BG_TTextAreaScrollPane sqlSelectQueryScrollPane = new BG_TTextAreaScrollPane(iSQLSelectQuery);
            sqlSelectQueryScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sqlSelectQueryScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

            // Delete/update records
            iDeleteRecords = new BG_TRadioButton(Loc.translate("upl.point.database.deletetherecords"));
            iDeleteRecords.setOpaque(false);
            iDeleteRecords.addActionListener(new DeleteRecordsActionHandler());
            iUpdateRecords = new BG_TRadioButton(Loc.translate("upl.point.database.updatetherecords"));
            iUpdateRecords.setOpaque(false);
            iUpdateRecords.addActionListener(new UpdateRecordsActionHandler());
            ButtonGroup deleteUpdateButtonGroup = new ButtonGroup();
            deleteUpdateButtonGroup.add(iDeleteRecords);
            deleteUpdateButtonGroup.add(iUpdateRecords);
            iUpdateRecordsParametersPanel = new UpdateRecordsParametersPanel();

            iExternalDatabaseLabel = new BG_TLabel(Loc.translate("upl.point.database.externaldatabase"));
            iExternalDatabaseLabel.setWarningToolTipText(Loc.translate("upl.point.database.tooltip.databaseunavailable"));

            // The only synchronous load; later updates come through the event broker handler and
            // the background worker.
            updateExternalDatabases(getExternalDatabaseNames());

            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            add(new BG_TParameterContainer(parameterGroup, externalDatabaseBar, iExternalDatabaseLabel, 1));
            add(new BG_TParameterContainer(parameterGroup, sqlSelectQueryScrollPane, new JLabel(Loc.translate("upl.point.database.sqlselectquery")), 2));
            add(BG_TParameterSeparator.createGradientSeparator());
            add(new BG_TParameterContainer(parameterGroup, iDeleteRecords, new JLabel(Loc.translate("upl.point.database.afterprocessing"))));
            add(new BG_TParameterContainer(parameterGroup, iUpdateRecords));
            // The pairs panel gets its own row and is enabled only while "update the records" is
            // chosen.
            add(new BG_TParameterContainer(parameterGroup, iUpdateRecordsParametersPanel, null, 1));

            // Registered after the combo is first filled; it shows the label's warning and
            // recomputes the enabled state when the selection changes.
            iExternalDatabase.addActionListener(new DatabaseHandler());
        }

        /**
         * A non-null point fills every widget from its fields. A null point clears the database
         * and query and selects delete, but leaves the pairs list as it was.
         */
        @Override
        public void setPoint(BUC_TPoint point) {
            iPoint = point;

            if (point != null) {
                // Reads the second character of opt1, so "D1" selects update and a missing opt1
                // counts as "D0", which selects delete.
                boolean updateRecords = getUpdateRecords(point);
                List<UpdateRecordsParameter> updateRecordsParameters = getUpdateRecordsParameters(point);

                String databaseName = point.getHost();
                BG_TLocalizedValue<String> localizedDatabaseName = null;
                // A null or empty host leaves the combo with no selection, which shows the
                // placeholder text.
                if (databaseName != null && !databaseName.isEmpty()) {
                	localizedDatabaseName = new BG_TLocalizedValue<String>(databaseName, databaseName);
                }
                iExternalDatabase.setSelectedLocalizedValue(localizedDatabaseName);

                iSQLSelectQuery.setText(point.getOpt3());
                iDeleteRecords.setSelected(!updateRecords);
                iUpdateRecords.setSelected(updateRecords);
                // This has to be set here because the radio handlers react only to action events,
                // and setSelected does not fire one.
                iUpdateRecordsParametersPanel.setEnabled(updateRecords);
                iUpdateRecordsParametersPanel.setUpdateRecordsParameters(updateRecordsParameters);
            }
            else {
                iExternalDatabase.setSelectedLocalizedValue(null);

                iSQLSelectQuery.setText(null);
                iDeleteRecords.setSelected(true);
                iUpdateRecords.setSelected(false);
                iUpdateRecordsParametersPanel.setEnabled(false);
            }
        }

        /**
         * On the first call with no point, creates one with protocol POLLDB, the current date and
         * active "Y". Every call then overwrites host, opt1, opt3 and opt4 from the widgets and
         * leaves other fields untouched.
         */
        @Override
        public BUC_TPoint getPoint() {
            if (iPoint == null) {
                iPoint = new BUC_TPoint();
                iPoint.setProtocol("POLLDB");
                iPoint.setCreationDate(new Date());
                iPoint.setActive("Y");
            }

            // Null when no database is selected.
            iPoint.setHost(iExternalDatabase.getSelectedValue());
            iPoint.setOpt1(getOpt1());
            iPoint.setOpt3(iSQLSelectQuery.getText());
            // Null if building the XML throws, because getOpt4 returns null after printing the
            // error.
            iPoint.setOpt4(getOpt4());

            return iPoint;
        }

        /**
         * Rejects an empty query, then rejects a query longer than the column limit the BUC proxy
         * reports. In both cases it warns and moves focus to the query field.
         */
        @Override
        public boolean isValidPoint() {
            String sqlSelectQuery = iSQLSelectQuery.getText();

            // Only emptiness is tested, so a query made only of spaces passes this check.
            if (sqlSelectQuery == null || sqlSelectQuery.isEmpty()) {
                Msg.warn(UPLC_TDatabasePointSettingsPanel.this, Loc.translate("upl.point.database.sqlselectquery.notfilledin.message"), null);
                iSQLSelectQuery.requestFocusInWindow();
                return false;
            }

            try {
                BUC_TProxy bucProxy = iProxyProvider.getResource(BUC_TProxy.class);
                // The query length is compared against whatever value the proxy returns for this
                // column index.
                int maxLength = bucProxy.UploadPointsColumnLength((short) 14);
                if (sqlSelectQuery.length() > maxLength) {
                    Msg.warn(UPLC_TDatabasePointSettingsPanel.this, Loc.translate("upl.point.database.sqlselectquery.length.message", maxLength), null);
                    iSQLSelectQuery.requestFocusInWindow();
                    return false;
                }
            }
            catch (Exception e) {
                // When the proxy lookup fails, the length check is skipped and the point is still
                // reported as valid.
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Registers with the event broker when the panel joins a displayable hierarchy, before the
         * normal Swing notification runs.
         */
        @Override
        public void addNotify() {
            try {
                BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            super.addNotify();
        }

        /**
         * Unregisters from the event broker after the normal removal; the null guard keeps a
         * second call from unregistering again.
         */
        @Override
        public void removeNotify() {
            super.removeNotify();
            if (iEventBrokerHandler != null) {
                try {
                    BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                iEventBrokerHandler = null;
            }
        }

        /**
         * Replaces the combo's entries with the given names, sorted without regard to case, then
         * recomputes whether the combo is enabled.
         */
        private void updateExternalDatabases(String[] databaseNames) {
            // Build a sorted list of databases.
            List<String> sortedDatabaseNames = new ArrayList<String>(databaseNames.length);
            sortedDatabaseNames.addAll(Arrays.asList(databaseNames));
            // For example, "beta", "Alpha", "gamma" become Alpha, beta, gamma.
            Collections.sort(sortedDatabaseNames, String.CASE_INSENSITIVE_ORDER);

        	// Create a List of BG_TLocalizedValue (of String) objects.
            List<BG_TLocalizedValue<String>> localizedDatabaseNames = new ArrayList<BG_TLocalizedValue<String>>(sortedDatabaseNames.size());
            for (String name : sortedDatabaseNames) {
            	localizedDatabaseNames.add(new BG_TLocalizedValue<String>(name, name));
            }

            iExternalDatabase.setLocalizedValues(localizedDatabaseNames);
            // Same rule as DatabaseHandler: an empty list with nothing unavailable selected
            // disables the combo, while a list with names or an orphaned selection keeps it
            // usable.
            iExternalDatabase.setEnabled(!iExternalDatabase.isEmptyList() ||
                                         iExternalDatabase.isUnavailableValueSelected());
        }

        /**
         * Reads the child names of the databases node. The empty array it starts with is returned
         * when the node is missing or the request throws.
         */
        private String[] getExternalDatabaseNames() {
            String[] databaseNames = new String[]{};
            CFS_TProxy configServerProxy = iProxyProvider.GetConfigServerProxy();
            try {
                BG_TTree rootNode = (BG_TTree)configServerProxy.Get(EXTERNAL_DATABASES_CFS_PATH);
                if (rootNode != null) {
                    databaseNames = rootNode.GetChildrenList();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return databaseNames;
        }

        /**
         * Returns false only when the second character of opt1 is '0'. "D0" gives false, "D1"
         * gives true, and any other second character also gives true. An opt1 shorter than two
         * characters throws StringIndexOutOfBoundsException from charAt.
         */
        private boolean getUpdateRecords(BUC_TPoint point) {
            String opt1 = (point != null && point.getOpt1() != null) ? point.getOpt1() : "D0";
            return (opt1.charAt(1) == '0') ? Boolean.FALSE : Boolean.TRUE;
        }

        private String getOpt1() {
            char[] opt1 = "D0".toCharArray();
            // Only the second character varies: update selected gives "D1", otherwise "D0". The
            // leading 'D' is always kept.
            opt1[1] = iUpdateRecords.isSelected() ? '1' : '0';

            return new String(opt1);
        }

        /**
         * Turns opt4 XML into pairs: each element under the root becomes one pair, with the
         * element name as the column and its first child's value as the new value. For example,
         * "<parameters><STATUS>done</STATUS><FLAG/></parameters>" gives STATUS=done and FLAG="". A
         * parse failure is printed and returns whatever was collected before it.
         */
        private List<UpdateRecordsParameter> getUpdateRecordsParameters(BUC_TPoint point) {
            List<UpdateRecordsParameter> updateRecordsParameters = new ArrayList<UpdateRecordsParameter>();
            if (point != null && point.getOpt4() != null) {
                try {
                    // Parse the string into a Document object.
                    String opt4 = point.getOpt4();
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Reject DOCTYPE declarations so no external entities are resolved.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder parser = factory.newDocumentBuilder();
                    Document document = parser.parse(new InputSource(new StringReader(opt4)));

                    Element parametersRootElement = document.getDocumentElement();

                    XPath xpath = XPathFactory.newInstance().newXPath();
                    // Matches only when the root element is named parameters; any other root
                    // yields an empty node set and so an empty list.
                    XPathExpression expression = xpath.compile("/parameters/*");
                    NodeList parameterNodeList = (NodeList)expression.evaluate(parametersRootElement, XPathConstants.NODESET);

                    updateRecordsParameters = new ArrayList<UpdateRecordsParameter>(parameterNodeList.getLength());
                    for (int i = 0; i < parameterNodeList.getLength(); i++) {
                        Node parameterNode = parameterNodeList.item(i);
                        // Skips any node that is not an element, so only element children become
                        // pairs.
                        if (parameterNode.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        String columnName = parameterNode.getNodeName();
                        // An empty new value is stored as an element without children.
                        Node valueNode = parameterNode.getFirstChild();
                        // Takes only the first child's value, which is the text when the element
                        // holds plain text.
                        String newValue = valueNode != null ? valueNode.getNodeValue() : "";

                        updateRecordsParameters.add(new UpdateRecordsParameter(columnName, newValue));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return updateRecordsParameters;
        }

        /**
         * Serializes the panel's current pairs as one parameters element with a child per column.
         * For example, STATUS=done gives "<parameters><STATUS>done</STATUS></parameters>". A
         * column name that is not a legal XML element name makes createElement throw, and the
         * method then returns null.
         */
        private String getOpt4() {
            String opt4 = null;

            try {
                // Create a Document object for storing all parameters.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = factory.newDocumentBuilder();
                Document document = parser.newDocument();

                // Add all parameters to the Document object.
                Element parametersRootElement = document.createElement("parameters");
                document.appendChild(parametersRootElement);
                for (UpdateRecordsParameter parameter : iUpdateRecordsParametersPanel.getUpdateRecordsParameters()) {
                    // The column name itself becomes the tag, which is what the reading side
                    // expects.
                    Element parameterElement = document.createElement(parameter.getColumnName());
                    parametersRootElement.appendChild(parameterElement);
                    // An empty new value produces an element with no content, which
                    // getUpdateRecordsParameters reads back as "".
                    parameterElement.appendChild(document.createTextNode(parameter.getNewValue()));

                }

                // Create an XML transformer.
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // Without the declaration, the stored string begins directly with the parameters
                // element.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

                // Transform the Document object into a string.
                StringWriter stringWriter = new StringWriter();
                transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
                // Removes every CR and LF, including any inside the values, so the stored opt4 is
                // always one line.
                opt4 = stringWriter.getBuffer().toString().replaceAll("\n|\r", "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return opt4;
        }

        /**
         * The two radio handlers enable or disable the pairs panel only when the user clicks a
         * radio button; setPoint sets the same state directly.
         */
        private class DeleteRecordsActionHandler implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent event) {
                iUpdateRecordsParametersPanel.setEnabled(false);
            }

        }

        private class UpdateRecordsActionHandler implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent event) {
                iUpdateRecordsParametersPanel.setEnabled(true);
            }

        }

        /**
         * Opens the config editor for the DB_TExtDB class, keyed by the selected database name.
         */
        private class ConfigureAction extends AbstractAction {

            public ConfigureAction() {
                super(Loc.translate("upl.button.configure"));
            }

            @Override
            public void actionPerformed(ActionEvent event) {
                String externalDatabase = iExternalDatabase.getSelectedValue();
                // With no selection, an empty key is passed to the config editor.
                if (externalDatabase == null) {
                    externalDatabase = "";
                }

                Window ancestor = SwingUtilities.getWindowAncestor(UPLC_TDatabasePointSettingsPanel.this);
                CFS_TManager.getInstance().openConfig(ancestor, "com.ralletor.bg.core.server.gen.db.DB_TExtDB", externalDatabase);
            }

        }

        /**
         * Runs on each selection change: it shows the warning icon when the selected name is not
         * in the list and applies the same enabled rule as updateExternalDatabases.
         */
        private class DatabaseHandler implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent event) {
                iExternalDatabaseLabel.setWarningVisible(iExternalDatabase.isUnavailableValueSelected());
                iExternalDatabase.setEnabled(!iExternalDatabase.isEmptyList() ||
                                             iExternalDatabase.isUnavailableValueSelected());
            }

        }

        /**
         * Receives every event broker event but acts only on those of type "CFS" whose key starts
         * with the databases path.
         */
        private class EventBrokerHandler implements EB_IHandler {

            @Override
            public void HandleEvent(Hashtable<?, ?> eventAttrib) {
                if ("CFS".equals(eventAttrib.get("Type"))) {
                    Object key = eventAttrib.get("Key");
                    // This is a plain prefix test, so any key that begins with the path text
                    // matches, and so do keys of child nodes.
                    if (key instanceof String && ((String)key).startsWith(EXTERNAL_DATABASES_CFS_PATH)) {
                        // A new worker is started for each matching event, so the config server is
                        // read off the event thread.
                        new UpdateExternalDatabasesWorker().execute();
                    }
                }
            }

        }

        /**
         * Reads the database names in the background and applies them to the combo in done, which
         * Swing runs on the event dispatch thread.
         */
        private class UpdateExternalDatabasesWorker extends SwingWorker<String[], Void> {

            @Override
            protected String[] doInBackground() throws Exception {
                return getExternalDatabaseNames();
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure from the background step wrapped in an exception,
                    // which the last catch prints; cancellation and interruption are ignored.
                    String[] databaseNames = get();
                    updateExternalDatabases(databaseNames);
                }
                catch (CancellationException e) {
                    // Ignore
                }
                catch (InterruptedException e) {
                    // Ignore
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Shows and edits the update pairs. iParameters is the single list read by the table
         * model, the handlers and getUpdateRecordsParameters. Each change edits that list, calls
         * refresh, and then updates selection and buttons.
         */
        private static class UpdateRecordsParametersPanel extends BG_TPageBox {
            private List<UpdateRecordsParameter> iParameters = new ArrayList<UpdateRecordsParameter>();

            private ParametersListTableModel iParametersListTableModel;
            private ParametersListTable iParametersListTable;
            private BG_TAddRemovePane iAddRemovePane;

            private ListSelectionHandler iListSelectionHandler;
            private ListDoubleClickHandler iListDoubleClickHandler;

            public UpdateRecordsParametersPanel() {
                build();
            }

            /**
             * Uses the given list directly, so later additions and removals change the caller's
             * list too.
             */
            public void setUpdateRecordsParameters(List<UpdateRecordsParameter> updateRecordsParameters) {
                iParameters = updateRecordsParameters;
                refresh();
            }

            public List<UpdateRecordsParameter> getUpdateRecordsParameters() {
                return iParameters;
            }

            /**
             * Also enables or disables the table and the add, edit and remove buttons, taking the
             * current selection into account.
             */
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                iParametersListTable.setEnabled(enabled);
                updateEnabledState(enabled);
            }

            /**
             * The handlers are created first because refresh attaches them to the table.
             */
            private void build() {
                iListSelectionHandler = new ListSelectionHandler();
                iListDoubleClickHandler = new ListDoubleClickHandler();

                // Build the parameter list.
                iParametersListTableModel = new ParametersListTableModel();
                iParametersListTable = new ParametersListTable(iParametersListTableModel);
                // Binds the Delete key to the remove action, which only clicks the remove button
                // when that button is visible and enabled.
                iParametersListTable.getActionMap().put("removeParameters", new RemoveParametersAction());
                iParametersListTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeParameters");
                BG_TScrollPane scrollPane = new BG_TScrollPane(iParametersListTable);
                if (BG_TSystem.MAC_OS_X) {
                    scrollPane.setLowerRightCornerPolicy(1);
                    scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
                }

                // Build the add/remove pane and add it to the panel.
                iAddRemovePane = new BG_TAddRemovePane(scrollPane);
                iAddRemovePane.getAddButton().setVisible(true);
                iAddRemovePane.getAddButton().setEnabled(true);
                iAddRemovePane.getRemoveButton().setVisible(true);
                // Remove and edit start disabled because no row is selected at build time.
                iAddRemovePane.getRemoveButton().setEnabled(false);
                iAddRemovePane.getEditButton().setVisible(true);
                iAddRemovePane.getEditButton().setEnabled(false);
                iAddRemovePane.getAddButton().addActionListener(new AddParameterHandler());
                iAddRemovePane.getRemoveButton().addActionListener(new RemoveParametersHandler());
                iAddRemovePane.getEditButton().addActionListener(new EditParameterHandler());
                add(iAddRemovePane, "Vertical");

                refresh();
            }

            /**
             * Reloads the table from iParameters. The selection and double-click handlers are
             * detached around the data-change event so the selection changes that event causes do
             * not reach them.
             */
            private void refresh() {
                // Update the tabel.
                iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
                iParametersListTable.removeMouseListener(iListDoubleClickHandler);
                iParametersListTableModel.fireTableDataChanged();
                iParametersListTable.addMouseListener(iListDoubleClickHandler);
                iParametersListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
            }

            /**
             * Add follows the enabled flag. Edit needs exactly one selected row and remove needs
             * at least one; for example, two selected rows enable remove but not edit.
             */
            private void updateEnabledState(boolean enabled) {
                boolean singleRowSelected = iParametersListTable.getSelectedRowCount() == 1;
                boolean anyRowSelected = iParametersListTable.getSelectedRowCount() > 0;

                iAddRemovePane.getAddButton().setEnabled(enabled);
                iAddRemovePane.getEditButton().setEnabled(enabled && singleRowSelected);
                iAddRemovePane.getRemoveButton().setEnabled(enabled && anyRowSelected);
            }

            /**
             * Maps the pair's list index to a view row; a negative result, such as a pair hidden
             * by sorting or filtering, leaves the selection unchanged.
             */
            private void setSelectedParameter(UpdateRecordsParameter parameter) {
                int rowIndex = iParametersListTableModel.getRowIndexOf(parameter);
                int row = iParametersListTable.convertToView(rowIndex);
                if (row >= 0) {
                    iParametersListTable.getSelectionModel().setSelectionInterval(row, row);
                }
            }

            /**
             * Uses the first selected view row, converted to a model index; returns null when
             * nothing is selected.
             */
            private UpdateRecordsParameter getSelectedParameter() {
                UpdateRecordsParameter parameter = null;
                int row = iParametersListTable.getSelectedRow();
                if (row >= 0) {
                    int rowIndex = iParametersListTable.convertToModel(row);
                    parameter = (UpdateRecordsParameter)iParametersListTableModel.getValueAt(rowIndex, ParametersListTable.COLUMN_NAME_COLUMN);
                }
                return parameter;
            }

            /**
             * Finds the first pair whose column name equals the given one exactly, including case,
             * or returns null.
             */
            private UpdateRecordsParameter getUpdateRecordsParameterByColumnName(String columnName) {
                UpdateRecordsParameter updateRecordsParameter = null;
                for (UpdateRecordsParameter parameter : iParameters) {
                    if (parameter.getColumnName().equals(columnName)) {
                        updateRecordsParameter = parameter;
                        break;
                    }
                }
                return updateRecordsParameter;
            }

            /**
             * Two-column table. Both columns render the whole pair object through a formatter, and
             * the column-name column also supplies sorting and matching.
             */
            private class ParametersListTable extends BG_TListTable<UpdateRecordsParameter> {
                private static final int PREFERRED_TABLE_WIDTH = 300;
                private static final int PREFERRED_NUMBER_OF_ROWS = 3;

                private static final int COLUMN_NAME_COLUMN = 0;
                private static final int NEW_VALUE_COLUMN = 1;
                private static final int COLUMN_COUNT = 2;

                public ParametersListTable(TableModel dataModel) {
                    super(dataModel);

                    setColumnCount(COLUMN_COUNT);
                    selectColumnHeader(COLUMN_NAME_COLUMN);

                    setBorder(new EmptyBorder(0, 0, 0, 0));
                    // Multiple intervals let one remove action delete several pairs at once.
                    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

                    ParameterColumnNameFormatter columnNameFormatter = new ParameterColumnNameFormatter();
                    setColumn(COLUMN_NAME_COLUMN, Loc.translate("upl.point.database.updaterecords.columnname"), new BG_TTextTableRenderer(columnNameFormatter), 80);
                    setComparator(COLUMN_NAME_COLUMN, new BG_TTextComparator(columnNameFormatter));
                    setMatcher(COLUMN_NAME_COLUMN, new BG_TMatcher(columnNameFormatter));

                    ParameterNewValueFormatter newValueFormatter = new ParameterNewValueFormatter();
                    setColumn(NEW_VALUE_COLUMN, Loc.translate("upl.point.database.updaterecords.newvalue"), new BG_TTextTableRenderer(newValueFormatter), 80);

                    // The preferred viewport is 300 pixels wide and three rows high.
                    setPreferredScrollableViewportSize(new Dimension(PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS * getRowHeight()));
                }

                /**
                 * A positive minWidth becomes the column's preferred width; zero or less fixes the
                 * maximum width at the current preferred width.
                 */
                private void setColumn(int column, String headerName, BG_TDefaultTableCellRenderer renderer, int minWidth) {
                    TableColumn tableColumn = getColumnModel().getColumn(column);
                    tableColumn.setCellRenderer(renderer);
                    tableColumn.setHeaderValue(headerName);

                    if (minWidth > 0) {
                        tableColumn.setPreferredWidth(minWidth);
                    }
                    else {
                        tableColumn.setMaxWidth(tableColumn.getPreferredWidth());
                    }
                }

                private class ParameterColumnNameFormatter implements BG_IFormatter<UpdateRecordsParameter> {

                    @Override
                    public String getString(UpdateRecordsParameter parameter) {
                        return parameter.getColumnName();
                    }

                }

                private class ParameterNewValueFormatter implements BG_IFormatter<UpdateRecordsParameter> {

                    @Override
                    public String getString(UpdateRecordsParameter parameter) {
                        return parameter.getNewValue();
                    }

                }

            }

            /**
             * Every cell returns the whole pair at that row, and the renderers' formatters pick
             * which text to show.
             */
            private class ParametersListTableModel extends AbstractTableModel {

                @Override
                public int getRowCount() {
                    return iParameters.size();
                }

                @Override
                public int getColumnCount() {
                    return 1;
                }

                @Override
                public Object getValueAt(int row, int column) {
                    return iParameters.get(row);
                }

                /**
                 * indexOf relies on equals, which UpdateRecordsParameter does not override, so
                 * this finds the same object rather than an equal-looking pair.
                 */
                public int getRowIndexOf(Object value) {
                    return iParameters.indexOf(value);
                }

            }

            /**
             * Any selection change recomputes the buttons as if the panel were enabled.
             */
            private class ListSelectionHandler implements ListSelectionListener {

                @Override
                public void valueChanged(ListSelectionEvent event) {
                    updateEnabledState(true);
                }

            }

            /**
             * A left-button double click acts like pressing edit, but only while the edit button
             * is enabled, which requires exactly one selected row.
             */
            private class ListDoubleClickHandler extends MouseAdapter {

                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2 &&
                            iAddRemovePane.getEditButton().isEnabled()) {
                        iAddRemovePane.getEditButton().doClick();
                    }
                }

            }

            /**
             * Opens the dialog in add mode. On confirm, it drops any pair with the exact same
             * column name, appends the new pair at the end, reloads the table and selects the new
             * row.
             */
            private class AddParameterHandler implements ActionListener {

                @Override
                public void actionPerformed(ActionEvent event) {
                    Window ancestor = SwingUtilities.getWindowAncestor(UpdateRecordsParametersPanel.this);
                    UpdateRecordsParameter parameter = UpdateRecordsParameterEditDialog.editParameter(ancestor, iParameters, null);
                    if (parameter != null) {
                        UpdateRecordsParameter sameColumnNameParameter = getUpdateRecordsParameterByColumnName(parameter.getColumnName());
                        if (sameColumnNameParameter != null) {
                            // This replacement matches only identical case, while the dialog's
                            // duplicate prompt ignores case.
                            iParameters.remove(sameColumnNameParameter);
                        }

                        iParameters.add(parameter);

                        refresh();
                        setSelectedParameter(parameter);
                    }
                }

            }

            /**
             * Edits the single selected pair. The original is removed, any other pair with the new
             * column name is removed, and the result is appended at the end; for example, editing
             * A in [A, B, C] gives [B, C, A'].
             */
            private class EditParameterHandler implements ActionListener {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (iParametersListTable.getSelectedRows().length != 1) {
                        return;
                    }

                    UpdateRecordsParameter originalParameter = getSelectedParameter();
                    Window ancestor = SwingUtilities.getWindowAncestor(UpdateRecordsParametersPanel.this);
                    UpdateRecordsParameter parameter = UpdateRecordsParameterEditDialog.editParameter(ancestor, iParameters, originalParameter);
                    if (parameter != null) {
                        iParameters.remove(originalParameter);
                        UpdateRecordsParameter sameColumnNameParameter = getUpdateRecordsParameterByColumnName(parameter.getColumnName());
                        if (sameColumnNameParameter != null) {
                            iParameters.remove(sameColumnNameParameter);
                        }
                        iParameters.add(parameter);

                        refresh();
                        setSelectedParameter(parameter);
                    }
                }

            }

            /**
             * Removes every selected pair and then disables edit and remove, because the reload
             * leaves no rows selected.
             */
            private class RemoveParametersHandler implements ActionListener {

                @Override
                public void actionPerformed(ActionEvent event) {
                    int[] selectedRows = iParametersListTable.getSelectedRows();
                    if (selectedRows.length == 0) {
                        return;
                    }

                    // Get the selected parameters.
                    List<UpdateRecordsParameter> parameters = new ArrayList<UpdateRecordsParameter>();
                    for (int row : selectedRows) {
                        // All pairs are collected before anything is removed, since removing
                        // inside this loop would shift the model indexes of the rows still to be
                        // read.
                        int rowIndex = iParametersListTable.convertToModel(row);
                        parameters.add((UpdateRecordsParameter)iParametersListTableModel.getValueAt(rowIndex, ParametersListTable.COLUMN_NAME_COLUMN));
                    }

                    // Remove the selected parameters.
                    for (UpdateRecordsParameter parameter : parameters) {
                        iParameters.remove(parameter);
                    }

                    refresh();
                    updateEnabledState(true);
                }

            }

            /**
             * Bound to the Delete key; it goes through the remove button so the button's enabled
             * state decides whether anything happens.
             */
            private class RemoveParametersAction extends AbstractAction {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (iAddRemovePane.getRemoveButton().isVisible() && iAddRemovePane.getRemoveButton().isEnabled()) {
                        iAddRemovePane.getRemoveButton().doClick();
                    }
                }

            }

        }

        /**
         * Modal dialog for one column/value pair. It checks the column name against the panel's
         * list, ignoring case, and asks before a duplicate is confirmed.
         */
        private static class UpdateRecordsParameterEditDialog extends BG_TOptionDialog {
            private List<UpdateRecordsParameter> iParameters;
            private UpdateRecordsParameter iOriginalParameter;
            private UpdateRecordsParameter iParameter;
            private BG_TTextField iColumnName;
            private BG_TTextField iNewValue;

            /**
             * Blocks until the dialog closes because it is modal. A null original means add mode,
             * and the result is null unless the user confirmed with YES.
             */
            public static UpdateRecordsParameter editParameter(Window owner, List<UpdateRecordsParameter> parameters, UpdateRecordsParameter originalParameter) {
                UpdateRecordsParameter parameter = null;

                UpdateRecordsParameterEditDialog dialog = new UpdateRecordsParameterEditDialog(owner, parameters, originalParameter);
                dialog.setVisible(true);
                if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
                    parameter = dialog.getParameter();
                }

                return parameter;
            }

            public UpdateRecordsParameter getParameter() {
                return iParameter;
            }

            /**
             * An empty column name warns and keeps the dialog open. The dialog closes with YES
             * without asking when an edit keeps its original name exactly or no existing pair
             * matches ignoring case; otherwise the user is asked whether to replace.
             */
            @Override
            public void yes() {
                String columnName = iColumnName.getText();
                String newValue = iNewValue.getText();

                if (columnName == null || columnName.isEmpty()) {
                    Msg.warning(this, "upl.point.database.updaterecords.columnname.notfilledin.message");
                    return;
                }

                // Store the parameter and check if another parameter exists for the same column...
                iParameter = new UpdateRecordsParameter(columnName, newValue);
                // && binds before ||. Editing STATUS and keeping STATUS closes at once, while
                // adding or renaming to "flag" when FLAG exists asks first.
                if (iOriginalParameter != null && iOriginalParameter.getColumnName().equals(iParameter.getColumnName()) ||
                        getUpdateRecordsParameterByColumnName(columnName) == null) {
                    super.yes();
                    return;
                }

                // ...ask to replace the existing parameter for the same column...
                int answer = Msg.yesc(this,
                        Loc.translate("upl.point.database.updaterecords.alreadyexists.message", columnName),
                        Loc.translate("upl.point.database.updaterecords.alreadyexists.info"),
                        Loc.translate("upl.point.database.updaterecords.alreadyexists.replace"));

                // ...and only if not declined replace the existing parameter for the same column.
                if (answer != 2) {
                    // Any answer other than 2 confirms; the caller then removes the clashing pair.
                    super.yes();
                }
            }

            /**
             * Case-insensitive, unlike the panel's lookup of the same name; returns the first
             * match or null.
             */
            private UpdateRecordsParameter getUpdateRecordsParameterByColumnName(String columnName) {
                UpdateRecordsParameter updateRecordsParameter = null;
                for (UpdateRecordsParameter parameter : iParameters) {
                    if (parameter.getColumnName().equalsIgnoreCase(columnName)) {
                        updateRecordsParameter = parameter;
                        break;
                    }
                }
                return updateRecordsParameter;
            }

            /**
             * Prefills both fields in edit mode, puts them in one parameter group, and shows only
             * the yes and cancel buttons.
             */
            private UpdateRecordsParameterEditDialog(Window owner, List<UpdateRecordsParameter> parameters, UpdateRecordsParameter originalParameter) {
                super(owner);
                setModal(true);
                setTitle(getTitle(originalParameter));

                iParameters = parameters;
                iOriginalParameter = originalParameter;

                iColumnName = new BG_TTextField(20);
                iNewValue = new BG_TTextField(20);
                if (originalParameter != null) {
                    iColumnName.setText(originalParameter.getColumnName());
                    iNewValue.setText(originalParameter.getNewValue());
                }

                // Create the content panel.
                BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
                BG_TPageBox contentPanel = new BG_TPageBox();
                contentPanel.add(new BG_TParameterContainer(parameterGroup, iColumnName, new JLabel(Loc.translate("upl.point.database.updaterecords.edit.columnname")), 1));
                contentPanel.add(new BG_TParameterContainer(parameterGroup, iNewValue, new JLabel(Loc.translate("upl.point.database.updaterecords.edit.newvalue")), 1));
                setContent(contentPanel);

                getYesButton().setVisible(true);
                getCancelButton().setVisible(true);

                pack();
                // Prevents the dialog from shrinking below its packed size.
                setMinimumSize(getPreferredSize());
                // A null reference centers the dialog on the screen rather than on its owner.
                setLocationRelativeTo(null);
            }

            /**
             * Edit title when an original pair is given, add title otherwise.
             */
            private static String getTitle(UpdateRecordsParameter originalParameter) {
                String title = null;
                if (originalParameter != null) {
                    title = Loc.translate("upl.point.database.updaterecords.edit");
                }
                else {
                    title = Loc.translate("upl.point.database.updaterecords.add");
                }
                return title;
            }

        }

        /**
         * Immutable column/value pair. It has no equals override, so list lookups and removals
         * match on identity.
         */
        private static class UpdateRecordsParameter {
            private String iColumnName;
            private String iNewValue;

            public UpdateRecordsParameter(String columnName, String newValue) {
                iColumnName = columnName;
                iNewValue = newValue;
            }

            public String getColumnName() {
                return iColumnName;
            }

            public String getNewValue() {
                return iNewValue;
            }

            /**
             * Produces "name=value", for example "STATUS=done".
             */
            @Override
            public String toString() {
                return iColumnName + "=" + iNewValue;
            }

        }

    }
