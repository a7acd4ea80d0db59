/*
 * Lets a user build an XPath for one option through a generator dialog, optionally seeded with an
 * example XML document read from one of the configured inputs, and writes the confirmed result
 * back to the options model before asking the subclass to refresh. edit picks the example: a
 * single input is read directly, several go through a modal chooser, and otherwise the XML the
 * generator held when it last closed is reused. Recognized scheme prefixes are stripped before
 * editing and put back afterwards, and the first supported scheme is added when the value had
 * none. The last chosen input and last example XML persist between calls on the same instance.
 */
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
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.xml.BG_TXPathGeneratorDialog;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

public abstract class TGC_TAbstractXPathEditor implements BG_ITextComponentEditor
{
    private TGF_IOptions mOptions;
    private String mOptionName;
    private SN_TModel mSmartNameModel;
    private BG_TXPathGeneratorDialog.RootNodesProvider mRootNodesProvider = null;
    private boolean mSelectSiblings = false;
    /**
     * Files offered as example sources; null is treated like an empty array, which skips loading
     * entirely.
     */
    private BG_TFileInfo [] mInputs;
    /**
     * Input picked in the chooser last time, preselected on the next edit that offers several
     * inputs.
     */
    private BG_TFileInfo mExampleInput;
    /**
     * XML the generator dialog held when it last closed, reused whenever no new document is
     * loaded, including after an oversize or read failure.
     */
    private String mExampleXML;
    /**
     * Scheme prefixes matched case-insensitively in array order; the first entry is the default
     * applied to values that carry none.
     */
    private String [] mSchemes;
    
    public void setTemplateModel(SN_TModel model)
    {
        mSmartNameModel = model;
    }
    
    public void setRootNodesProvider(BG_TXPathGeneratorDialog.RootNodesProvider provider)
    {
        mRootNodesProvider = provider;
    }
    
    public void setSelectSiblingsSelected(boolean selected)
    {
        mSelectSiblings = selected;
    }
    
    public void setInputs(BG_TFileInfo[] inputs)
    {
        mInputs = inputs;
    }
    
    public void setSupportedSchemes(String[] schemes)
    {
        mSchemes = schemes;
    }
    
    public void edit(JTextComponent component, String initialValue) 
    {
        Window window = SwingUtilities.getWindowAncestor(component);
        
        
        BG_TFileInfo[] inputs = mInputs;
        String example = null;
        if(inputs == null)
        {
            inputs = new BG_TFileInfo[0];
        }
        if(inputs.length == 1)
        {
            example = getExampleDocument(window, inputs[0]);
        }
        else if(inputs.length > 1)
        {
            FileChooserDialog dialog = new FileChooserDialog(window, inputs, mExampleInput);
            dialog.setModal(true);
            dialog.setVisible(true);
            // Cancelling the chooser ends the whole edit, leaving the option, mExampleInput and
            // mExampleXML untouched.
            if(dialog.getOption() != BG_TOptionPane.Option.YES)
            {
                return;
            }
            BG_TFileInfo input= dialog.getChosenFile();
            // With no row selected the previous input stays remembered and the stored example is
            // used instead.
            if(input != null)
            {
                mExampleInput = input;
                example = getExampleDocument(window, input);
            }
        }
        
        if(example == null)
        {
            // no new document, use old one if any
            example = mExampleXML;
        }
        
        String xPath = initialValue;
        // getScheme calls value.length(), so initialValue must be non-null whenever schemes are
        // configured.
        String scheme = getScheme(initialValue);
        if(scheme != null)
        {
            // Example: schemes {"xml:"} and value "XML:/a/b" give scheme "xml:" and xPath "/a/b";
            // a confirmed edit then stores "xml:/a/b", so the casing of the configured scheme
            // wins.
            xPath = xPath.substring(scheme.length());
        }
        if(scheme == null)
        {
            // A value with no recognized prefix still gets mSchemes[0] prepended if the dialog is
            // confirmed.
            if(mSchemes != null  &&  mSchemes.length > 0)
            {
                scheme = mSchemes[0];
            }
        }
        
        BG_TXPathGeneratorDialog dialog = new BG_TXPathGeneratorDialog(window, mSmartNameModel);
        dialog.setRootNodesProvider(mRootNodesProvider);
        dialog.setSelectSiblingsSelected(mSelectSiblings);
        dialog.setXML(example);
        dialog.setXPath(xPath);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        // Only confirmation writes the option and triggers update; cancel just falls through.
        if(BG_TOptionPane.Option.YES.equals(dialog.getOption()))
        {
            xPath = dialog.getXPath();
            if(scheme != null)
            {
                xPath = scheme + xPath;
            }
            mOptions.setOption(mOptionName, xPath);
            update();
        }
        // Runs on both confirm and cancel, so the document the dialog ends with becomes the
        // fallback example for the next edit.
        mExampleXML = dialog.getXML();
    }
    
    protected TGC_TAbstractXPathEditor(TGF_IOptions options, String optionName)
    {
        this(options, optionName, null);
    }
    
    protected TGC_TAbstractXPathEditor(TGF_IOptions options, String optionName, SN_TModel model)
    {
        mOptions = options;
        mOptionName = optionName;
        mSmartNameModel = model;
    }
    
    /**
     * Called after a confirmed edit has written the new value, so the subclass can refresh its
     * display from the options model.
     */
    protected abstract  void update();
    
    /**
     * Returns the first configured scheme that prefixes value, ignoring case, so when one scheme
     * is a prefix of another the array order decides; null when no schemes are set or none
     * matches.
     */
    private String getScheme(String value)
    {
        if(mSchemes == null)
        {
            return null;
        }
        
        for(String scheme : mSchemes)
        {
            if(value.length() >= scheme.length() &&
               value.substring(0, scheme.length()).equalsIgnoreCase(scheme))
            {
                return scheme;
            }
        }
        return null;
    }
    
    /**
     * Returns the file's text, or null after showing an error when the file is too large or
     * reading throws.
     */
    private String getExampleDocument(Window window, BG_TFileInfo input)
    {
        String example = null;
        try
        {
            // 300Kb
            final int kMaxSize = 300;
            
            // Limit is 300 * 1024 = 307200 bytes; a file of exactly that size still loads.
            if(input.GetSize() > kMaxSize * 1024)
            {
                Msg.err(window, 
                        Loc.translate("xml.message.loadfile", input.GetURL().FileName()),
                        Loc.translate("xml.info.filetoobig", kMaxSize));
                return null;
            }
            example = NTF_TTextFileReader.readTextFile(Finder.getHost(), input.GetURL());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any read failure, including a bad URL or host lookup, ends here with the same
            // message and a null result.
            Msg.err(window, 
                    Loc.translate("xml.message.loadfile", input.GetURL().FileName()),
                    Loc.translate("xml.info.copycontents"));
        }
        return example;
    }
    
    /**
     * Modal single-selection list of the inputs with the first row preselected and the previous
     * choice reselected when present; a left double-click confirms like the Yes button.
     */
    private static class FileChooserDialog extends BG_TOptionDialog
    {
        private BG_TFileInfo[] iFiles;
        private BG_TListTable<BG_TFileInfo> iListOfFiles;
        
        public FileChooserDialog(Window window, BG_TFileInfo[] files, BG_TFileInfo def)
        {
            super(window);
            iFiles = files;
            setTitle(Loc.translate("applications.caption.SELECT"));
            build(def);
        }
        
        public  BG_TFileInfo getChosenFile()
        {
            if(iListOfFiles.getSelectedRow() != -1)
            {
                // The selected row index is used directly as an index into the files array.
                return iFiles[iListOfFiles.getSelectedRow()];
            }
            return null;
        }
        
        private void build(BG_TFileInfo def)
        {
            FilesModel model = new FilesModel(iFiles);
            iListOfFiles = new BG_TListTable<BG_TFileInfo>(model);
            iListOfFiles.setColumnCount(1);
            iListOfFiles.setVisibleRowCount(10);
            iListOfFiles.setColumnName(0, Loc.translate("tgc.col.XML_INPUT"));
            iListOfFiles.getColumnModel().getColumn(0).setCellRenderer(
                                                new BG_TTextTableRenderer(new FileFormatter()));
            iListOfFiles.getColumnModel().getColumn(0).setPreferredWidth(100);
            iListOfFiles.setSortable(0, false);
            iListOfFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Preselecting the first row means Yes returns a file even when the user never clicks
            // a row.
            iListOfFiles.getSelectionModel().setSelectionInterval(0, 0);
            
            setContent(new BG_TScrollPane(iListOfFiles));
            getYesButton().setVisible(true);
            getYesButton().setText(Loc.translate("applications.caption.SELECT"));
            getCancelButton().setVisible(true);
            pack();
            setLocationRelativeTo(null);
            setMinimumSize(getPreferredSize());
            
            // Lookup uses equals on the array; a null or absent default gives -1 and keeps the
            // first-row selection.
            int index = model.indexOf(def);
            if(index >= 0)
            {
                // Converts the model index to a view index; a negative result leaves the default
                // selection in place.
                index = iListOfFiles.convertToView(index);
                if(index >= 0)
                {
                    // the index is directly the view index
                    iListOfFiles.setRowSelectionInterval(index, index);
                    iListOfFiles.ensureRowIsVisible(index);
                }
            }
            iListOfFiles.addMouseListener(new MouseHandler());
        }
        
        private class MouseHandler extends MouseAdapter
        {
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);
                // Shortcut only acts while Yes is enabled, so a double-click never bypasses a
                // disabled confirm.
                if(getYesButton().isEnabled()  &&  e.getClickCount() == 2  &&
                   e.getButton() == MouseEvent.BUTTON1)
                {
                    yes();
                }
            }
        }
        
        private class FilesModel extends AbstractTableModel
        {
            /**
             * Same array the dialog holds, so model rows and getChosenFile indexes refer to the
             * same entries.
             */
            private BG_TFileInfo[] iFiles;
            
            public FilesModel(BG_TFileInfo[] files)
            {
                iFiles = files;
            }
            
            public int getColumnCount()
            {
                return 1;
            }

            public int getRowCount()
            {
                return iFiles.length;
            }

            public Object getValueAt(int rowIndex, int columnIndex)
            {
                return  iFiles[rowIndex];
            }
            
            public int indexOf(BG_TFileInfo info)
            {
                return Arrays.asList(iFiles).indexOf(info);
            }
        }
        
        private class FileFormatter implements BG_IFormatter<BG_TFileInfo>
        {
            public String getString(BG_TFileInfo file)
            {
                // Each row shows the input's URL text rather than a bare file name.
                return  file.GetURL().toString2();
            }
        }
    }
}
