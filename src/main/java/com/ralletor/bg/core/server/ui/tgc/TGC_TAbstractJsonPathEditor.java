package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.json.BG_TJsonPathBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

/**
 * User interface component for editing JSONPath expressions.
 *
 */
public abstract class TGC_TAbstractJsonPathEditor implements BG_ITextComponentEditor {

    /** The options model. */
    private TGF_IOptions mOptions;

    /** The option name. */
    private String mOptionName;

    /** The smart names model. */
    private SN_TModel mSmartNameModel;

    /** Whether siblings are selected by default. */
    private boolean mSelectSiblings = false;

    /** The list of inputs to pick an example document from. */
    private BG_TFileInfo[] mInputs;

    /** The example JSON. */
    private String mExampleJson;

    /** The supported schemes. */
    private String[] mSchemes;

    /** The chosen example file. */
    private BG_TFileInfo mExampleInput;

    /**
     * Instantiates a new json path editor.
     *
     * @param pOptions the options model
     * @param pOptionName the option name
     */
    protected TGC_TAbstractJsonPathEditor(TGF_IOptions pOptions, String pOptionName) {
        // No smart name model is passed here; setTemplateModel can set one later.
        this(pOptions, pOptionName, null);
    }

    /**
     * Instantiates a new json path editor.
     *
     * @param pOptions the options model
     * @param pOptionName the option name
     * @param pSmartNameModel the smart names model
     */
    protected TGC_TAbstractJsonPathEditor(TGF_IOptions pOptions, String pOptionName, SN_TModel pSmartNameModel) {

        mOptions = pOptions;
        mOptionName = pOptionName;
        mSmartNameModel = pSmartNameModel;
    }

    // ---------------------------------------------------------------

    /**
     * Sets the smart names model.
     *
     * @param pSmartNameModel the smart names model
     */
    public void setTemplateModel(SN_TModel pSmartNameModel) {

        mSmartNameModel = pSmartNameModel;
    }

    // ---------------------------------------------------------------

    /**
     * Set whether siblings should also be selected or not by default.
     *
     * @param pSelected selection of siblings on default
     */
    public void setSelectSiblingsSelected(boolean pSelected) {

        mSelectSiblings = pSelected;
    }

    /**
     * Sets the files to be used for picking an example document.
     *
     * @param pInputs the files to pick from
     */
    public void setInputs(BG_TFileInfo[] pInputs) {

        mInputs = pInputs;
    }

    /**
     * Sets the supported schemes.
     *
     * @param pSchemes the supported schemes
     */
    public void setSupportedSchemes(String[] pSchemes) {

        // Order matters: the first entry that prefixes the text, ignoring case, wins, and entry 0
        // is the default. A null array turns scheme handling off.
        mSchemes = pSchemes;
    }

    // ---------------------------------------------------------------
    @Override
    public void edit(JTextComponent pTextComponent, String pText) {

        Window window = SwingUtilities.getWindowAncestor(pTextComponent);
	
        // Null inputs count as no inputs.
        BG_TFileInfo[] fileInfos = (mInputs != null) ? mInputs : new BG_TFileInfo[0];

        // get the example JSON
        String xml = null;
        // A single input is read without asking. Several inputs open a chooser with the previously
        // chosen file preselected. With no inputs, no file is read.
        if (fileInfos.length == 1) {
            xml = getExampleDocument(window, fileInfos[0]);
        } else if (fileInfos.length > 1) {
            // show the selection dialog
            FileChooserDialog dialog = new FileChooserDialog(window, fileInfos, mExampleInput);
            dialog.setModal(true);
            dialog.setVisible(true);

            // proceed only on okay
            if (dialog.getOption() != BG_TOptionPane.Option.YES) {
                // Cancelling the chooser ends the whole edit; the JSONPath dialog is not shown.
                return;
            }

            // get selected file
            BG_TFileInfo fileInfo = dialog.getChosenFile();

            // No selected row gives null here, and the previous example is used instead.
            if (fileInfo != null) {

                // remember the chosen file
                mExampleInput = fileInfo;

                // read the example JSON
                xml = getExampleDocument(window, fileInfo);
            }
        }

        // no document could be read, use the last example JSON
        if (xml == null) {
            // If no file was read, or the read failed, the JSON left from the previous dialog is
            // used. On the first edit this can be null.
            xml = mExampleJson;
        }

        String text = pText;

        // get the scheme
        String scheme = getScheme(pText);
        // The matched prefix is cut and the configured spelling of the scheme is added back on
        // save, just as in the credential editor.
        if (scheme != null) {

            // when a scheme is found, remove it from the text
            text = text.substring(scheme.length());
        }

        // use the first scheme by default
        if ((scheme == null) && (mSchemes != null) && (mSchemes.length > 0)) {
            // Text without a scheme gets the first scheme prepended on confirmation.
            scheme = mSchemes[0];
        }

        BG_TJsonPathBuilderDialog dialog = new BG_TJsonPathBuilderDialog(window, mSmartNameModel);
        dialog.setSelectSiblingsSelected(mSelectSiblings);
        dialog.setJson(xml);
        dialog.setJsonPath(text);
        dialog.pack();
        // A null argument centres the dialog on the screen, not on the owner window.
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        // Whatever the answer, the JSON left in the dialog is kept afterwards as the fallback
        // example.
        if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
            String selectedValue = dialog.getJsonPath();

            // when scheme is specified - add the scheme
            if (scheme != null) {
                selectedValue = scheme + selectedValue;
            }

            // update the model and fire the model change
            mOptions.setOption(mOptionName, selectedValue);

            update();
        }

        // update the example json
        mExampleJson = dialog.getJson();

    }

    /**
     * Fires a model change.
     */
    protected abstract void update();

    // ------------------------------------------------------------------
    /**
     * Gets the scheme.
     *
     * @param pText the text
     * @return the scheme or <CODE>null</CODE> if no scheme is found
     */
    private String getScheme(String pText) {

        if (mSchemes == null) {
            return null;
        }

        for (String scheme : mSchemes) {

            if ((pText.length() >= scheme.length()) && pText.substring(0, scheme.length()).equalsIgnoreCase(scheme)) {
                return scheme;
            }
        }

        return null;
    }

    /**
     * Get the example JSON document from a file.
     *
     * @param pWindow the window used for error message dialog box
     * @param pFileInfo the file to read
     * @return the example JSON document, <CODE>null</CODE> when reading the file failed
     */
    private String getExampleDocument(Window pWindow, BG_TFileInfo pFileInfo) {

        String document = null;

        try {

            // limit file size to 300 Kilobyte
            final int LIMIT = 300;
            // The limit is 300 * 1024 = 307200. A larger file is refused with a message, and null
            // makes edit fall back to the previous example.
            if (pFileInfo.GetSize() > LIMIT * 1024) {

                // bail out after showing error message
                Msg.err(pWindow, Loc.translate("json.message.loadfile", pFileInfo.GetURL().FileName()),
                        Loc.translate("json.info.filetoobig", LIMIT));

                return null;
            }

            // read the file
            document = NTF_TTextFileReader.readTextFile(Finder.getHost(), pFileInfo.GetURL());

        } catch (Exception e) {

            // show error and exit
            e.printStackTrace();
            // Any read failure shows a message and returns null, never a partial document.
            Msg.err(pWindow, Loc.translate("json.message.loadfile", pFileInfo.GetURL().FileName()),
                    Loc.translate("json.info.copycontents"));
        }

        return document;
    }

   // ----------------------------------------------------------------------
    /**
     * The Class FileChooserDialog.
     */
    private static class FileChooserDialog extends BG_TOptionDialog {

        /** The files. */
        private BG_TFileInfo[] iFiles;

        /** The list with files. */
        private BG_TListTable<BG_TFileInfo> iListOfFiles;

        // -----------------------------------------------------------------
        /**
         * Instantiates a new file chooser dialog.
         *
         * @param window
         *                    the parent window
         * @param files
         *                    to choose from
         * @param selectedFile
         *                    the file that will be selected
         */
        public FileChooserDialog(Window window, BG_TFileInfo[] files, BG_TFileInfo selectedFile) {

            super(window);

            iFiles = files;

            // set title
            setTitle(Loc.translate("applications.caption.SELECT"));

            // build component
            build(selectedFile);
        }

        // -----------------------------------------------------------------
        /**
         * Gets the chosen file.
         *
         * @return the selected file or <CODE>null</CODE> if no file is selected
         */
        public BG_TFileInfo getChosenFile() {

            // The selected row indexes iFiles directly, which holds only while sorting stays
            // disabled, so view order equals array order.
            if (iListOfFiles.getSelectedRow() != -1) {
                return iFiles[iListOfFiles.getSelectedRow()];
            } else {
                return null;
            }
        }

        // -----------------------------------------------------------------
        /**
         * Builds the GUI.
         *
         * @param selectedFile
         *                    the file that will be selected
         */
        private void build(BG_TFileInfo selectedFile) {

            // create data model
            FilesModel model = new FilesModel(iFiles);
            iListOfFiles = new BG_TListTable<BG_TFileInfo>(model);
            iListOfFiles.setColumnCount(1);

            iListOfFiles.setVisibleRowCount(10);
            iListOfFiles.setColumnName(0, Loc.translate("tgc.col.JSON_INPUT"));
            iListOfFiles.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new FileFormatter()));
            iListOfFiles.getColumnModel().getColumn(0).setPreferredWidth(100);

            // disable sorting
            iListOfFiles.setSortable(0, false);

            // disable multiple input selection
            iListOfFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // select the first file by default
            iListOfFiles.getSelectionModel().setSelectionInterval(0, 0);

            // create scroll pane and set it at the content panel
            BG_TScrollPane scrollPane = new BG_TScrollPane(iListOfFiles);
            setContent(scrollPane);

            // rename yes button and show cancel
            getYesButton().setVisible(true);
            getYesButton().setText(Loc.translate("applications.caption.SELECT"));
            getCancelButton().setVisible(true);

            pack();
            setLocationRelativeTo(null);
            // Set after pack() so the dialog cannot shrink below its packed size.
            setMinimumSize(getPreferredSize());

            // set selection to selected file object
            int row = model.indexOf(selectedFile);

            if (row >= 0) {
                // The model index is converted to a view index before it is used for selection.
                row = iListOfFiles.convertToView(row);

                if (row >= 0) {
                    iListOfFiles.setRowSelectionInterval(row, row);

                    // make sure the selected row is visible
                    iListOfFiles.ensureRowIsVisible(row);
                }
            }

            iListOfFiles.addMouseListener(new MouseHandler());
        }

        // -----------------------------------------------------------------
        /**
         * The Class MouseHandler.
         */
        private class MouseHandler extends MouseAdapter {

            // ---------------------------------------------------------------

            /*
             * (non-Javadoc)
             *
             * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseClicked(MouseEvent e) {

                super.mouseClicked(e);

                // A left double-click acts like the Select button, but only while that button is
                // enabled.
                if (getYesButton().isEnabled() && (e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
                    yes();
                }
            }
        }

        // -----------------------------------------------------------------
        /**
         * The Class FilesModel.
         */
        private class FilesModel extends AbstractTableModel {

            /** The files. */
            private BG_TFileInfo[] iFiles;

            // -----------------------------------------------------------------
            /**
             * Instantiates a new model.
             *
             * @param files
             *                    the file infos
             */
            public FilesModel(BG_TFileInfo[] files) {

                iFiles = files;
            }

            // --------------------------------------------------------
            /*
             * (non-Javadoc)
             *
             * @see javax.swing.table.TableModel#getColumnCount()
             */
            @Override
            public int getColumnCount() {

                return 1;
            }

            // --------------------------------------------------------
            /*
             * (non-Javadoc)
             *
             * @see javax.swing.table.TableModel#getRowCount()
             */
            @Override
            public int getRowCount() {

                return iFiles.length;
            }

            // --------------------------------------------------------
            /*
             * (non-Javadoc)
             *
             * @see javax.swing.table.TableModel#getValueAt(int, int)
             */
            @Override
            public Object getValueAt(int row, int column) {

                return iFiles[row];
            }

            /**
             * Get the row index of the file info.
             *
             * @param fileInfo the file info with given URL
             * @return the index of the file info, <CODE>-1</CODE> when not found
             */
            public int indexOf(BG_TFileInfo fileInfo) {

                return Arrays.asList(iFiles).indexOf(fileInfo);
            }
        }

        // -----------------------------------------------------------------
        /**
         * The Class FileFormatter.
         */
        private class FileFormatter implements BG_IFormatter<BG_TFileInfo> {

            // --------------------------------------------------------
            @Override
            public String getString(BG_TFileInfo obj) {

                return obj.GetURL().toString2();
            }
        }
    }
}
