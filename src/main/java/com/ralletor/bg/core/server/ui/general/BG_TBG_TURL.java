/*
 * Provides a Swing panel where a user enters an output location. The location is typed either in
 * one text field or, when split, in a directory field and a file-name field, optionally with
 * template (smart name) editing backed by one shared SN_TModel. Edits reach the panel through
 * FocusHandler (focus loss or Enter on plain fields) or TextFieldChangeHandler (smart-name change
 * events); each compares the joined text from getOutputText with the last text it saw and calls
 * ValidateText only on a change. ValidateText parses that text into a directory URL and a name,
 * and fireOutputSpecChange hands both to BrowseButtonHandler as the next browse start point and to
 * every registered listener. BrowseButtonHandler lazily builds a GenChooser dialog, writes the
 * chosen entry back through update and revalidates, while the static sPreviousDirectory gives all
 * instances a shared fallback start folder.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * BGFree is empty, and the BG_IInsetable margins are only reported for the unsplit layout with
 * embedded buttons.
 */
public class BG_TBG_TURL extends JPanel implements BG_IFreeable,
                                                       BG_IInsetable {

    /**
     * Bit flag that, while set in iFlags, makes getOutputText, getOutputDir and getOutputName turn
     * every backslash into a forward slash; iFlags starts with it set.
     */
    protected static final int sFlagFlipFlop = 1 << 0;
    /**
     * Shared by every instance: the last folder approved in a browse dialog, or the one given to
     * setDefaultDirectory, used as the dialog's start when the panel's own start point yields no
     * file.
     */
    private static BG_TURL  sPreviousDirectory;

    /** Output Directory (could be template). */
    private JTextComponent                   iOutputDirectory;
    /** Output FileName (could be template). */
    private JTextComponent                   iOutputFileName;

    /**
     * getBaseline and getInsetableMarginInsets ask these containers rather than the text
     * components, since the container is what sits in the layout.
     */
    private Container iOutputDirectoryContainer; // a BG_TTextPaneScrollPane if iAllowTemplate, else a BG_TTextFieldPane or the text field itself
    private Container iOutputFileNameContainer; // a BG_TTextPaneScrollPane if iAllowTemplate, else a BG_TTextFieldPane or the text field itself

    private final boolean                    iSplit;
    /**
     * Forced to true whenever templates are allowed, whatever the constructor argument says; when
     * false, ValidateText rejects text that toUrl cannot parse.
     */
    private final boolean                    iAllowRelative;
    /**
     * The component types are chosen in the constructor from the value given there;
     * SwitchTemplatesOn later changes only this flag and the smart-name enabling of existing
     * fields.
     */
    private boolean                          iAllowTemplate;
    private final boolean                    iShowLabels;

    /**
     * Each value maps to the JFileChooser selection mode of the same name in
     * BrowseButtonHandler.setBrowseMode, which also picks the dialog title key from it.
     */
    public enum BrowseMode {
        FILES_ONLY,
        DIRECTORIES_ONLY,
        FILES_AND_DIRECTORIES
    }
    /**
     * When true, the browse button sits inside the field's pane instead of in its own grid cell;
     * getBaseline and getInsetableMarginInsets also only delegate to the field containers in the
     * unsplit layout while this holds.
     */
    private boolean iEmbedButtons = true;
    /**
     * fireOutputSpecChange calls these in index order; addElement keeps duplicates, so a listener
     * added twice is notified twice and removeElement drops only one copy.
     */
    private Vector<BG_IBG_TURLChangeListener>     iOutputSpecChangeListeners;

    /**
     * One handler serves both browse buttons, so either opens the same dialog with the same mode,
     * filters and start point.
     */
    private BrowseButtonHandler              iOutputBrowseHandler;
    private JButton                                 iOutputBrowseButton;
    private JButton                                 iOutputFileNameButton;
    private JLabel                                  iFileNameLabel;
    private JLabel                                  iOutputInLabel;
    private String                                  iFileNameLabelName;
    private String                                  iOutputInLabelName;
    private JSeparator                              iSeparator;
    /**
     * When true, getOutputText and getOutputName ignore the file-name field, and SetDirOnly
     * switches the dialog to directories only.
     */
    private boolean                                 iDirectoryOnly = false;

    /**
     * Template model shared by both smart-name fields; it stays null when templates were not
     * allowed at construction, which is why SetJID and allowTemplate check iAllowTemplate first.
     */
    private SN_TModel                        iSNModel;
    /**
     * For each field only one watcher kind is created, a FocusHandler for a plain field or a
     * TextFieldChangeHandler for a smart-name field; the other stays null, so every setPrevText
     * call is null-checked.
     */
    private FocusHandler                     iOutputTextWatcherFileName;
    private FocusHandler                     iOutputTextWatcherDirectory;
    private TextFieldChangeHandler           iSNOutputTextWatcherFileName;
    private TextFieldChangeHandler           iSNOutputTextWatcherDirectory;
    /**
     * Last id passed to SetJID; a repeat call with the same id, or null after null, returns early.
     */
    private String                    iJID;

    /**
     * Parameters of that job now merged into the template name, kept so SetJID can remove them
     * before merging the next job's.
     */
    private J_TJobParamWrapper[] iCurrentJobParams;
    private int               iFlags = sFlagFlipFlop;

    /**
     * When false, ValidateText never asks whether a URL is an existing folder and treats each URL
     * as not being one.
     */
    private boolean iCheckValidFolder = true;

    static {
        // Runs once when the class is initialised, so the "templates" translations are loaded
        // before any constructor calls Loc.translate.
        Loc.addDatabase("templates");
    }

    /**
     * Single field, no labels, no templates, not split.
     */
    public BG_TBG_TURL(boolean arel) {
        this(arel, false, false, false);
    }

    public BG_TBG_TURL(boolean arel, boolean showLabels, boolean atmpl, boolean split) {
        this(arel, showLabels, atmpl, split, false);
    }

    /**
     * @param split When true, provides two TextFields : one for the Output Directory and one for the FileName
     */
    public BG_TBG_TURL(boolean arel, boolean showLabels, boolean atmpl, boolean split, boolean embedButton) {
        // Builds the text components first, then lays them out in a GridBagLayout: labels in
        // column 0, fields in column 1 taking all extra width, and in the layouts without an
        // embedded button a separator or button in later columns.
        super(new BorderLayout());

        setOpaque(false);

        iSplit          = split;
        // Label texts are kept in fields so setTextOutputInLabel and setTextFileNameLabel can
        // change them whether or not labels were created.
        iOutputInLabelName        = Loc.translate("applications.label.outputin");
        iFileNameLabelName        = Loc.translate("applications.label.filename");

        iAllowTemplate  = atmpl;
        iShowLabels     = showLabels;

        iOutputSpecChangeListeners = new Vector<BG_IBG_TURLChangeListener>(5);

        // Both buttons share one listener and therefore one dialog.
        iOutputBrowseHandler  = new BrowseButtonHandler();
        iOutputBrowseButton   = new JButton(Loc.translate("applications.caption.Browse"));
        iOutputBrowseButton.addActionListener(iOutputBrowseHandler);
        iOutputBrowseButton.setToolTipText(Loc.translate("applications.tooltip.Browse"));
        iOutputFileNameButton   = new JButton(Loc.translate("applications.caption.Browse"));
        iOutputFileNameButton.addActionListener(iOutputBrowseHandler);
        iOutputFileNameButton.setToolTipText(Loc.translate("applications.tooltip.Browse"));

        BG_TTextPaneScrollPane outputDirCont = null;

        // Template mode: the directory field is a smart-name field inside its own scroll pane,
        // which hosts the icon browse button; its edits arrive as smart-name change events rather
        // than focus events.
        if (iAllowTemplate) {
            // Template text need not start with a scheme, so relative text is always accepted
            // here.
            iAllowRelative = true;
            iSNModel = new SN_TModel();
            SN_TTextField smartNameField;
            smartNameField = new SN_TTextField(iSNModel, true);
            smartNameField.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);
            iOutputDirectory   = smartNameField;

            // Icon-only, non-focusable buttons, so a click does not take focus away from the field
            // being edited.
            iOutputBrowseButton.setText(null);
            iOutputBrowseButton.setIcon(BG_TImageIcon.LoadImageFor("filebrowser_textfield_button"));
            iOutputBrowseButton.setUI(new BG_TIconButtonUI());
            iOutputBrowseButton.setFocusable(false);


            iOutputFileNameButton.setText(null);
            iOutputFileNameButton.setIcon(BG_TImageIcon.LoadImageFor("filebrowser_textfield_button"));
            iOutputFileNameButton.setUI(new BG_TIconButtonUI());
            iOutputFileNameButton.setFocusable(false);

            // The scroll pane, not the field, is what goes into the layout and becomes
            // iOutputDirectoryContainer.
            outputDirCont = smartNameField.getScrollPane();
            outputDirCont.addButton(iOutputBrowseButton);

            iSNOutputTextWatcherDirectory    = new TextFieldChangeHandler();
            smartNameField.AddChangeListener(iSNOutputTextWatcherDirectory);

        } else {
            // Plain mode: Enter and focus loss both run FocusHandler.processText on the directory
            // field.
            iAllowRelative = arel;
            iOutputTextWatcherDirectory = new FocusHandler();
            iOutputDirectory = new BG_TTextField(20);
            ((JTextField) iOutputDirectory).addActionListener(iOutputTextWatcherDirectory);
            ((JTextField) iOutputDirectory).addFocusListener (iOutputTextWatcherDirectory);
        }

        // With a single field only the general output label exists and iFileNameLabel stays null,
        // which setTextFileNameLabel and addFileMouseListener check for.
        if (iShowLabels) {
            if (iSplit) {
                iOutputInLabel = new JLabel(iOutputInLabelName);
                iFileNameLabel = new JLabel(iFileNameLabelName);
            } else {
                iOutputInLabel = new JLabel(Loc.translate("applications.label.output"));
            }
        }

        BG_TTextPaneScrollPane outputFileNameCont = null;

        SN_TTextField smartNameField;
        // A file-name field exists only when split; unsplit panels leave iOutputFileName null, so
        // later code guards its use with iSplit or null checks.
        if (iSplit) {
            if (iAllowTemplate) {
                smartNameField = new SN_TTextField(iSNModel, true);
                smartNameField.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);
                outputFileNameCont = smartNameField.getScrollPane();
                outputFileNameCont.addButton(iOutputFileNameButton);
                smartNameField.AllowURLNever();

                iOutputFileName    = smartNameField;

                iSNOutputTextWatcherFileName = new TextFieldChangeHandler();
                smartNameField.AddChangeListener(iSNOutputTextWatcherFileName);

                smartNameField.GetSmartNameButton().RegisterTextField((SN_TTextField) iOutputDirectory);
                ((SN_TTextField) iOutputDirectory).GetSmartNameButton().RegisterTextField(smartNameField);
            } else {
                iOutputTextWatcherFileName = new FocusHandler();
                iOutputFileName = new BG_TTextField(20);
                ((JTextField) iOutputFileName).addActionListener(iOutputTextWatcherFileName);
                ((JTextField) iOutputFileName).addFocusListener (iOutputTextWatcherFileName);
            }
        }


        // Constraints are reused cell by cell, so each later block adjusts only the fields it
        // needs and inherits the rest, including insets.
        JPanel controlPane = new JPanel(new GridBagLayout());
        controlPane.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.BASELINE_TRAILING;

        BG_TTextFieldPane outputFileNameCont2;
        if (iSplit) {
            if (iShowLabels) {
                controlPane.add(iOutputInLabel, constraints);
                // The second label gets a 2-pixel bottom gap, and later field cells a 2-pixel left
                // gap from the labels.
                constraints.insets = new Insets(0, 0, 2, 0);
                constraints.gridy = 1;
                controlPane.add(iFileNameLabel, constraints);
                constraints.insets = new Insets(0, 2, 0, 0);
            }
            constraints.gridx++;
            constraints.gridy = 0;

            // Fields take all horizontal growth, so labels and buttons keep their preferred
            // widths.
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            if (iAllowTemplate) {
                controlPane.add(outputDirCont, constraints);
                iOutputDirectoryContainer = outputDirCont;
            } else {
                controlPane.add(iOutputDirectory, constraints);
                iOutputDirectoryContainer = iOutputDirectory;
            }
            // Second row: the file-name field gets a 2-pixel top gap below the directory field,
            // plus the left gap when labels are shown.
            constraints.gridy = 1;
            if (iShowLabels) {
                constraints.insets = new Insets(2, 2, 0, 0);
            } else {
                constraints.insets = new Insets(2, 0, 0, 0);
            }
            if (iAllowTemplate) {
                controlPane.add(outputFileNameCont, constraints);
                iOutputFileNameContainer = outputFileNameCont;
            } else {
                // Split plain layout: the one browse button is embedded beside the file-name
                // field, and the directory field gets no button.
                if (iEmbedButtons) {
                    outputFileNameCont2 = new BG_TTextFieldPane(iOutputFileName);
                    controlPane.add(outputFileNameCont2, constraints);

                    iOutputFileNameContainer = outputFileNameCont2;

                    iOutputBrowseButton.setText(null);
                    iOutputBrowseButton.setIcon(BG_TImageIcon.LoadImageFor("filebrowser_textfield_button"));
                    iOutputBrowseButton.setUI(new BG_TIconButtonUI());
                    iOutputBrowseButton.setFocusable(false);

                    outputFileNameCont2.addButton(iOutputBrowseButton);
                } else {
                    controlPane.add(iOutputFileName, constraints);
                    iOutputFileNameContainer = iOutputFileName;

                    // The separator spans both rows in its own column, with the button after it on
                    // the first row.
                    iSeparator = new JSeparator(JSeparator.VERTICAL);
                    constraints.gridy = 0;
                    constraints.gridx++;
                    constraints.weightx = 0.0;
                    constraints.fill = GridBagConstraints.VERTICAL;
                    constraints.gridheight = 2;
                    constraints.insets = new Insets(0, 6, 0, 0);
                    controlPane.add(iSeparator, constraints);

                    constraints.gridx++;
                    constraints.gridheight = 1;
                    controlPane.add(iOutputBrowseButton, constraints);
                }
            }
        } else {
            // Unsplit layout: one row with an optional label, the field, and either an embedded or
            // a separate browse button.
            if (iShowLabels) {
                controlPane.add(iOutputInLabel, constraints);
                constraints.insets = new Insets(0, 2, 0, 0);
            }
            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            if (iAllowTemplate) {
                controlPane.add(outputDirCont, constraints);
                iOutputDirectoryContainer = outputDirCont;
            } else {
                if (iEmbedButtons) {
                    outputFileNameCont2 = new BG_TTextFieldPane(iOutputDirectory);
                    controlPane.add(outputFileNameCont2, constraints);

                    iOutputDirectoryContainer = outputFileNameCont2;

                    iOutputBrowseButton.setText(null);
                    iOutputBrowseButton.setIcon(BG_TImageIcon.LoadImageFor("filebrowser_textfield_button"));
                    iOutputBrowseButton.setUI(new BG_TIconButtonUI());
                    iOutputBrowseButton.setFocusable(false);

                    outputFileNameCont2.addButton(iOutputBrowseButton);
                } else {
                    controlPane.add(iOutputDirectory, constraints);
                    iOutputDirectoryContainer = iOutputDirectory;

                    // A separate button keeps its natural size, aligned on the field's baseline.
                    constraints.anchor = GridBagConstraints.BASELINE_TRAILING;
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.weightx = 0.0;
                    constraints.gridy = 0;
                    constraints.gridx++;
                    constraints.insets = new Insets(0, 2, 0, 0);
                    controlPane.add(iOutputBrowseButton, constraints);
                }
            }
        }

        add(controlPane, BorderLayout.CENTER);
    }


    /**
     * Only smart-name fields take an editor; plain fields are left as they are.
     */
    public void setSmartNameEditor(SN_ISmartNameEditor editor) {
        if (iOutputDirectory instanceof SN_TTextField) {
            ((SN_TTextField) iOutputDirectory).setSmartNameEditor(editor);
        }
        if (iOutputFileName instanceof SN_TTextField) {
            ((SN_TTextField) iOutputFileName).setSmartNameEditor(editor);
        }
    }

    public boolean getSplit() {
        return iSplit;
    }

    public boolean getAllowRelative() {
        return iAllowRelative;
    }

    public boolean getAllowTemplate() {
        return iAllowTemplate;
    }

    public boolean getShowLabels() {
        return iShowLabels;
    }

    public boolean getDirOnly() {
        return iDirectoryOnly;
    }

    /**
     * Determines whether we should check if the folder really exists or not !
     * @param aCheck
     */
    public void setCheckValidFolder(boolean aCheck) {
        iCheckValidFolder = aCheck;
    }

    /**
     * Stores the text even when no label exists, so only the stored name changes then.
     */
    public void setTextOutputInLabel(String text) {
        iOutputInLabelName = text;
        if (iOutputInLabel != null) {
            iOutputInLabel.setText(iOutputInLabelName);
        }
    }

    public void setTextFileNameLabel(String text) {
        iFileNameLabelName = text;
        if (iFileNameLabel != null) {
            iFileNameLabel.setText(iFileNameLabelName);
        }
    }

    /**
     * Hides or shows the fields and, with embedded buttons, a BG_TTextFieldPane parent too, so the
     * embedded button goes with its field; other parents, such as those in template mode, are left
     * as they are.
     */
    public void setTextFieldVisible(boolean flag) {
        iOutputDirectory.setVisible(flag);
        if (iEmbedButtons) {
            if (iOutputDirectory.getParent() instanceof BG_TTextFieldPane) {
                iOutputDirectory.getParent().setVisible(flag);
            }
        }
        if (iSplit) {
            iOutputFileName.setVisible(flag);
            if (iEmbedButtons) {
                if (iOutputFileName.getParent() instanceof BG_TTextFieldPane) {
                    iOutputFileName.getParent().setVisible(flag);
                }
            }
        }
    }

    /**
     * The directory field wins; the file-name field gets focus only when the directory field is
     * absent or hidden.
     */
    public void GrabFocusInTextField() {
        if ((iOutputDirectory != null) && (iOutputDirectory.isVisible())) {
            iOutputDirectory.grabFocus();
        } else if ((iOutputFileName != null) && (iOutputFileName.isVisible())) {
            iOutputFileName.grabFocus();
        }
    }

    /**
     * Captions apply only to a separate text button; embedded icon buttons keep no text, and null
     * is ignored.
     */
    public void setBrowseCaption(String text) {
        if (!iEmbedButtons) {
            if (text != null) {
                iOutputBrowseButton.setText(text);
            }
        }
    }

    /**
     * Acts only on a change. Entering directory-only clears and hides the file-name field, its
     * button and its label, then sets the dialog to directories only (mode 1); leaving it shows
     * them again and allows files and directories (mode 2).
     */
    public void SetDirOnly(boolean dironly) {
        if (iDirectoryOnly != dironly) {
            iDirectoryOnly = dironly;
            if (iSplit) {
                iOutputFileName.setText("");
                iOutputFileName.setVisible(!dironly);
                iOutputFileNameButton.setVisible(!dironly);
                if (iShowLabels) {
                    iFileNameLabel.setVisible(!dironly);
                }
            }
            SetBrowseMode(dironly ? 1 : 2);
        }
    }

    /**
     * Template fields use clear() and plain fields get empty text; the watchers' previous text is
     * not touched, so the next edit is compared with the value from before the reset.
     */
    public void Reset() {
        if (iAllowTemplate) {
            if (iOutputDirectory != null) {
                ((SN_TTextField) iOutputDirectory).clear();
            }
            if (iSplit) {
                ((SN_TTextField) iOutputFileName).clear();
            }
        } else {
            if (iOutputDirectory != null) {
                iOutputDirectory.setText("");
            }
            if (iSplit) {
                iOutputFileName.setText("");
            }
        }
    }


    /**
     * Returns null for empty joined text and throws if that text contains a template; otherwise
     * parses it with toUrl, so text without "://" or without a '/' after the host also throws.
     */
    public BG_TURL
    GetBG_TURL()
    throws Exception
    { // see ValidateText
        String                          text   = getOutputText();

        if (text == null || text.equals("")) {
            return null;
        }

        if (containsTemplate(text)) {
            throw new Exception("Cannot construct url with templates : " + text);
        }

        return toUrl(text);
    }

    /**
     * Valid only in template mode; otherwise it throws before touching iSNModel, which is null
     * then.
     */
    public void allowTemplate(T_TName tn) throws IllegalStateException {
    	if (!iAllowTemplate) {
    		throw new IllegalStateException("Templates not allowed !");
    	}
    	iSNModel.SetTName(tn);
    }
    
    /**
     * Does nothing unless templates are allowed and the job id has changed. The previous job's
     * parameters are removed from the model's template name before the new ones are added, and the
     * name is then set back on the model. If the fetch fails, no job parameters are added.
     */
    @Deprecated
    public void
    SetJID(String jid) {
        if (!iAllowTemplate) {
            return;
        }

        // Two nulls, or two equal ids, count as no change.
        if (jid == null && iJID == null) {
            return;
        }
        if (jid != null && iJID != null) {
            if (jid.equals(iJID)) {
                return;
            }
        }

        // The same name object goes through both proxy calls and is then set back on the model.
        T_TName curtn = iSNModel.GetTName();

        iJID = jid;

        if (iCurrentJobParams != null) {
            J_TProxy.UnJPFromTName(iCurrentJobParams, curtn);
        }

        if (iJID == null) {
            iCurrentJobParams = null;
        } else {
            try {
                // A failed fetch is shown to the user and leaves no current parameters, so only
                // the previous job's parameters end up removed.
                iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
            } catch (Exception ex) {
                ex.printStackTrace();
                Msg.error(this, Loc.translate("cp.err.jobparams", ex.getMessage()), ex);
                iCurrentJobParams = null;
            }
        }

        if (iCurrentJobParams != null) {
            J_TProxy.JP2TName(iCurrentJobParams, curtn);
        }

        iSNModel.SetTName(curtn);
    }

    /**
     * Changes the flag and the smart-name enabling of existing smart-name fields; plain fields
     * stay plain.
     */
    public void
    SwitchTemplatesOn(boolean val) {
        iAllowTemplate = val;
        if (iOutputDirectory instanceof SN_TTextField) {
            ((SN_TTextField) iOutputDirectory).SetSNEnabled(val);
        }
        if (iOutputFileName instanceof SN_TTextField) {
            ((SN_TTextField) iOutputFileName).SetSNEnabled(val);
        }
    }

    public static void
    setDefaultDirectory(BG_TURL url) {
        sPreviousDirectory = url;
    }

    public static BG_TURL
    getDefaultDirectory() {
        return sPreviousDirectory;
    }


     // ----------------------------------------------------------------------
     //              the following methods deal with the GUI
     // ----------------------------------------------------------------------

    public void
    SetBrowseStartPoint(BG_TURL outputdir, String outputFileName) {
        iOutputBrowseHandler.setBrowseStartPoint(outputdir, outputFileName);
    }

    /**
     * @deprecated use setBrowseMode(BrowseMode) instead
     * @param mode 0 = files only, 1 = directories only, 2 = files and directories
     */
    @Deprecated
    public void
    SetBrowseMode(int mode) {
        // Any value other than 0, 1 or 2 throws and leaves the current mode unchanged.
        switch (mode) {
            case 0:
                iOutputBrowseHandler.setBrowseMode(BrowseMode.FILES_ONLY);
                break;
            case 1:
                iOutputBrowseHandler.setBrowseMode(BrowseMode.DIRECTORIES_ONLY);
                break;
            case 2:
                iOutputBrowseHandler.setBrowseMode(BrowseMode.FILES_AND_DIRECTORIES);
                break;
            default:
                throw new IllegalArgumentException("Unsupported browse mode " + mode);
        }
    }

    public void
    setBrowseMode(BrowseMode mode) {
        iOutputBrowseHandler.setBrowseMode(mode);
    }

    public BrowseMode
    getBrowseMode() {
        // Read straight from the handler, where it starts as FILES_AND_DIRECTORIES.
        return iOutputBrowseHandler.iMode;
    }

    public void
    AddFilter(ResourceFilter filter) {
        iOutputBrowseHandler.addFilter(filter);
    }

    public void
    RemoveFilter(ResourceFilter filter) {
        iOutputBrowseHandler.removeFilter(filter);
    }

    public List<ResourceFilter>
    getFilters() {
        // A read-only view over the handler's live vector, so filters added later show through it.
        return Collections.unmodifiableList(iOutputBrowseHandler.iFilters);
    }

    public void
    setSelectedFilter(ResourceFilter filter) {
        iOutputBrowseHandler.setSelectedFilter(filter);
    }

    public void
    setAcceptAllFileFilterUsed(boolean acceptall) {
        iOutputBrowseHandler.setAcceptAllFileFilterUsed(acceptall);
    }

    public IResourceMgr
    SetResourceMgr(IResourceMgr resourcemgr) {
        // Returns the previous manager; an existing chooser switches to the new one at once.
        return iOutputBrowseHandler.setResourceMgr(resourcemgr);
    }

    /**
     * On first use creates a FileResourceMgr for Finder's host; if that throws, the trace is
     * printed and null is returned.
     */
    public IResourceMgr
    GetResourceMgr() {
        if (iOutputBrowseHandler.getResourceMgr() == null) {
            try {
                iOutputBrowseHandler.createResourceMgr();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iOutputBrowseHandler.getResourceMgr();
    }


    /**
     * Turns off both buttons and editing but leaves the components enabled.
     */
    public void
    setEditable(boolean val) {
        iOutputBrowseButton.setEnabled(val);
        iOutputFileNameButton.setEnabled(val);
        iOutputDirectory.setEditable(val);
        if (iSplit) {
            iOutputFileName.setEditable(val);
        }
    }

    @Override
    public void
    setEnabled(boolean val) {
        // Unlike setEditable, this disables the fields themselves as well as both buttons.
        super.setEnabled(val);

        iOutputBrowseButton.setEnabled(val);
        iOutputFileNameButton.setEnabled(val);
        iOutputDirectory.setEnabled(val);
        if (iSplit) {
            iOutputFileName.setEnabled(val);
        }
    }


    public void
    setColumns(int i) {
        if (iOutputDirectory != null) {
            if (iOutputDirectory instanceof SN_TTextField) {
                ((SN_TTextField) iOutputDirectory).setColumns(i);
            } else if (iOutputDirectory instanceof JTextField) {
                ((JTextField) iOutputDirectory).setColumns(i);
            }
        }
        if (iOutputFileName != null) {
            if (iOutputFileName instanceof SN_TTextField) {
                ((SN_TTextField) iOutputFileName).setColumns(i);
            } else if (iOutputFileName instanceof JTextField) {
                ((JTextField) iOutputFileName).setColumns(i);
            }
        }
    }

    /**
     * Fills the fields from a directory URL and a name without validating or notifying listeners;
     * each watcher's previous text is set to the text written into its field.
     */
    public void
    update(BG_TURL outputdir, String outputFileName) {
        if (iSplit) {
            String  outDirtext       = "";
            String  outFileNametext  = outputFileName;
            BG_TURL outDir           = outputdir;

            if (outputdir == null) {
                if (outputFileName != null) {
                    // Directory-only: the whole name is taken as directory text, and the file-name
                    // field keeps its text because outFileNametext becomes null.
                    if (iDirectoryOnly) { // consider everything as dir
                        outDirtext = outputFileName;
                        try {
                            // A parse failure leaves outDir null, so the browse start point is
                            // simply not moved.
                            outDir = BG_TURL.FromString2(outputFileName);
                        } catch (BG_EHRSyntaxError e) { // ok !
                        }
                        outFileNametext = null;
                    } else { // FileName + possible dir
                        // Finds the last '/' past position 0 that is not the slash of a template
                        // end "/>"; e.g. "out/<Name/>.pdf" skips the '/' of "/>" and splits at
                        // index 3, giving directory "out" and name "<Name/>.pdf".
                        int slash;
                        for (slash=outputFileName.lastIndexOf("/"); slash>0 ;slash=outputFileName.lastIndexOf("/",slash-1)) {
                            if (!isTemplateSlash(outputFileName, slash)) {
                                break;
                            }
                        }

                        // With no such slash, or only a leading one, the whole text stays as the
                        // name and the directory field is emptied.
                        if (slash>0) {
                            outDirtext = outputFileName.substring(0, slash);

                            try {
                                outDir = BG_TURL.FromString2(outDirtext);
                            } catch (BG_EHRSyntaxError e) { // ok !
                            }
                            outFileNametext = outputFileName.substring(slash+1,outputFileName.length());
                        }
                    }
                }
            } else {
                // A given URL wins for the directory text, and the name goes to the file-name
                // field unchanged.
                outDirtext = toString(outputdir);
            }


            if (outDir != null) {
                iOutputBrowseHandler.setBrowseStartPoint(outDir, outFileNametext);
            }

            iOutputDirectory.setText(outDirtext);
            if (iOutputTextWatcherDirectory != null) {
                iOutputTextWatcherDirectory.setPrevText(outDirtext);
            }
            if (iSNOutputTextWatcherDirectory != null) {
                iSNOutputTextWatcherDirectory.setPrevText(outDirtext);
            }

            // A null name leaves whatever the file-name field already shows.
            if (outFileNametext != null) {
                String text = outFileNametext;
                iOutputFileName.setText(text);
                if (iOutputTextWatcherFileName != null) {
                    iOutputTextWatcherFileName.setPrevText(text);
                }
                if (iSNOutputTextWatcherFileName != null) {
                    iSNOutputTextWatcherFileName.setPrevText(text);
                }
            }
        } else {
            String  text      = outputFileName;
            if (outputdir == null) {
                text = outputFileName != null ? outputFileName : "";
                iOutputDirectory.setText(text);
                if (iOutputTextWatcherDirectory != null) {
                    iOutputTextWatcherDirectory.setPrevText(text);
                }
                if (iSNOutputTextWatcherDirectory != null) {
                    iSNOutputTextWatcherDirectory.setPrevText(text);
                }
            } else {
                iOutputBrowseHandler.setBrowseStartPoint(outputdir, outputFileName);
                text = toString(outputdir);
                StringBuilder buf = new StringBuilder(text);
                if (outputFileName != null && !outputFileName.isEmpty()) {
                    if (!buf.toString().endsWith("/")) {
                        buf.append("/");
                    }
                    buf.append(outputFileName);
                }
                text = buf.toString();
                iOutputDirectory.setText(text);
                if (iOutputTextWatcherDirectory != null) {
                    iOutputTextWatcherDirectory.setPrevText(text);
                }
                if (iSNOutputTextWatcherDirectory != null) {
                    iSNOutputTextWatcherDirectory.setPrevText(text);
                }
            }
        }
    }

    /**
     * The vector is created in every constructor, so this check never skips in practice.
     */
    public void AddOutputSpecChangeListener(BG_IBG_TURLChangeListener bpcl) {
        if (iOutputSpecChangeListeners != null) {
            iOutputSpecChangeListeners.addElement(bpcl);
        }
    }

    public void RemoveOutputSpecChangeListener(BG_IBG_TURLChangeListener bpcl) {
        if (iOutputSpecChangeListeners != null) {
            iOutputSpecChangeListeners.removeElement(bpcl);
        }
    }

    /**
     * Builds the chooser on first call; returns null when no resource manager could be made.
     */
    public GenChooser GetGenChooser() {
        return iOutputBrowseHandler.getGenChooser();
    }

    public JButton
    GetBrowseButton() {
        return iOutputBrowseButton;
    }

    /**
     * Null in plain mode, where the field is a BG_TTextField.
     */
    public SN_TTextField getOutputDirectoryField() {
        if (iOutputDirectory instanceof SN_TTextField) {
            return (SN_TTextField) iOutputDirectory;
        }
        return null;
    }

    public SN_TTextField getOutputFileNameField() {
        if (iOutputFileName instanceof SN_TTextField) {
            return (SN_TTextField) iOutputFileName;
        }
        return null;
    }

    public JButton
    GetSmartNameButton() {
        if (iOutputDirectory instanceof SN_TTextField) {
            return ((SN_TTextField) iOutputDirectory).GetSmartNameButton();
        }
        return null;
    }

    public SN_TModel
    getSNModel() {
        return iSNModel;
    }

    public SN_TDlg
    GetTemplateChooser() {
        return null;
    }

    /**
     * Splits the joined text into a directory URL and a name, then always fires the pair to
     * listeners. Text starting with regex:, xpath: or jsonpath: goes whole into the name; template
     * text is split at its last non-template slash only when the part before it is an existing
     * folder; text toUrl can parse becomes directory plus file name; other text is kept as a
     * relative name only if relative text is allowed.
     */
    public synchronized void
    ValidateText() {

        String                          text  = getOutputText();

        BG_TURL                          outputdir   = null;
        String                          outputName = "";

        boolean                         ok    = true;

        if (containsScheme(text)) {
            outputName = text;
        } else if (containsTemplate(text)) {
            // Template text with templates off is rejected, which clears the fields below.
            if (!iAllowTemplate) {
                Msg.error(this, "applications.message.NO_TEMPLATES_ALLOWED", text);
                ok = false;
            } else {
                int slash;
                for (slash = text.lastIndexOf("/");
                        slash > 0;
                        slash = text.lastIndexOf("/", slash - 1)) {
                    if (!isTemplateSlash(text, slash)) {
                        break;
                    }
                }

                if (slash > 0) {
                    String url = text.substring(0, slash);
                    BG_TURL maybe = null;
                    if (!containsTemplate(url)) {
                        try {
                            maybe = toUrl(url);
                        } catch (Exception e) {
                            // ok
                        }
                    }
                    if (maybe != null) { // we already know it is an absolute url
                        if (iCheckValidFolder && isValidFolder(GetResourceMgr(), maybe)) {
                            outputdir = maybe;
                            outputName = text.substring(slash + 1, text.length());
                        } else {
                            outputName = text;
                        }
                    } else {
                        outputName = text;
                    }
                } else {
                    // No usable slash past position 0: the whole text is the name in either mode.
                    if (iDirectoryOnly) {
                        outputName = text;
                    } else {
                        outputName = text;
                    }
                }
            }
        } else {    // no templates : must be a file
            // No templates: toUrl succeeds only for text with "://" and a later '/', so anything
            // else is handled as relative text below.
            BG_TURL maybe = null;
            try {
                maybe = toUrl(text);
            } catch (Exception e) {
                // ok
            }
            if (maybe != null) { // we already know it is an absolute url
                // A confirmed folder is the directory and the name stays empty.
                if (iCheckValidFolder && isValidFolder(GetResourceMgr(), maybe)) {
                    outputdir = maybe;
                } else {
                    Object header = null;
                    // A trailing slash marks a directory even when it cannot be confirmed;
                    // otherwise the URL is split with Parent and FileName, and the whole URL
                    // becomes the directory if either throws.
                    if (text.endsWith("/")) {
                        outputdir = maybe;
                        outputName = "";
                    } else {
                        try {
                            BG_TURL par = maybe.Parent();
                            outputdir = par;
                            outputName = maybe.FileName();
                        } catch (Exception e) {
                            outputdir = maybe;
                            outputName = "";
                        }
                    }
                }
            } else if (!text.isEmpty()) {
                // Relative text without permission is reported and rejected.
                if (!iAllowRelative) {
                    Thread.dumpStack();
                    ok = false;
                    Msg.error(this, "applications.message.BAD_OUTPUT_SPECIFIED", text);
                } else {
                    try {
                        outputName = text;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ok = false;
                        Msg.error(this, "applications.message.BAD_OUTPUT_SPECIFIED", text);
                    }
                }
            }
        }

        // Rejected text is cleared from the fields before listeners get a null directory and an
        // empty name.
        if (!ok) {
            outputName = "";
            outputdir = null;
            update(outputdir, outputName);
        }
        fireOutputSpecChange(outputdir, outputName);
    }


    /**
     * Reads only the directory field (its model string in template mode), with backslashes turned
     * to '/' while the flag is set, then trimmed.
     */
    public String getOutputDir() {
        String out = iAllowTemplate ? ((SN_TTextField) iOutputDirectory).getModelString() : iOutputDirectory.getText();
        if (isFlagSet(sFlagFlipFlop)) {
            out = out.replace('\\', '/');
        }
        return out.trim();
    }

    /**
     * Empty when unsplit or directory-only.
     */
    public String getOutputName() {
        String out = "";
        if (iSplit) {
            if (iAllowTemplate) {
                if (!iDirectoryOnly) {
                    out = ((SN_TTextField) iOutputFileName).getModelString();
                }
            } else {
                if (!iDirectoryOnly) {
                    out = iOutputFileName.getText();
                }
            }
        }
        if (isFlagSet(sFlagFlipFlop)) {
            out = out.replace('\\', '/');
        }
        return out.trim();
    }

    public void setOutputDir(String dir) {
        iOutputDirectory.setText(dir);
        if (iOutputTextWatcherDirectory != null) {
            iOutputTextWatcherDirectory.setPrevText(dir);
        }
        if (iSNOutputTextWatcherDirectory != null) {
            iSNOutputTextWatcherDirectory.setPrevText(dir);
        }
    }

    public void setOutputName(String name) {
        if (iSplit) {
            iOutputFileName.setText(name);
            if (iOutputTextWatcherFileName != null) {
                iOutputTextWatcherFileName.setPrevText(name);
            }
            if (iSNOutputTextWatcherFileName != null) {
                iSNOutputTextWatcherFileName.setPrevText(name);
            }
        }
    }

    /**
     * Only BG_TTextField and SN_TTextField take placeholder text; any other field type is left
     * alone.
     */
    public void setOutputDirPlaceholderText(String text) {
        if (iOutputDirectory instanceof BG_TTextField) {
            ((BG_TTextField) iOutputDirectory).setPlaceholderText(text);
        } else if (iOutputDirectory instanceof SN_TTextField) {
            ((SN_TTextField) iOutputDirectory).setPlaceholderText(text);
        }
    }

    public void setOutputNamePlaceholderText(String text) {
        if (iSplit) {
            if (iOutputFileName instanceof BG_TTextField) {
                ((BG_TTextField) iOutputFileName).setPlaceholderText(text);
            } else if (iOutputFileName instanceof SN_TTextField) {
                ((SN_TTextField) iOutputFileName).setPlaceholderText(text);
            }
        }
    }

    public void setOutputDirToolTipText(String text) {
        iOutputDirectory.setToolTipText(text);
    }

    public void setOutputNameToolTipText(String text) {
        if (iSplit) {
           iOutputFileName.setToolTipText(text);
        }
    }

    public boolean requestOutputDirFocusInWindow() {
        return iOutputDirectory.requestFocusInWindow();
    }

    public boolean requestOutputNameFocusInWindow() {
        // Unsplit panels have no file-name field, so nothing can take focus there.
        if (iSplit) {
            return iOutputFileName.requestFocusInWindow();
        } else {
            return false;
        }
    }

    ///////////////////
    // implements BG_IInsetable
    // (only used when iEmbedButton)
    ///////////////////
    @Override
    public Insets getInsetableMarginInsets() {
        // Only the unsplit embedded layout delegates, trying the directory container before the
        // file-name container.
        if (!iSplit && iEmbedButtons) {
            if (iOutputDirectoryContainer instanceof BG_IInsetable) {
                return ((BG_IInsetable) iOutputDirectoryContainer).getInsetableMarginInsets();
            } else if (iOutputFileNameContainer instanceof BG_IInsetable) {
                return ((BG_IInsetable) iOutputFileNameContainer).getInsetableMarginInsets();
            }
            return null;
        } else {
            return null;
        }
    }

    ///////////////////
    // overrides JComponent
    ///////////////////
    @Override
    public int getBaseline(int width, int height) {
        // Delegating lets the panel line up on its field's text baseline when a parent layout
        // anchors on baselines.
        if (!iSplit && iEmbedButtons) {
            if (iOutputDirectoryContainer != null) {
                return iOutputDirectoryContainer.getBaseline(width, height);
            } else if (iOutputFileNameContainer != null) {
                return iOutputFileNameContainer.getBaseline(width, height);
            } else {
                return super.getBaseline(width, height);
            }
        } else {
            return super.getBaseline(width, height);
        }
    }

    ///////////////////
    // overrides JComponent
    ///////////////////
    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
        if (!iSplit && iEmbedButtons) {
            if (iOutputDirectoryContainer != null) {
                return super.getBaselineResizeBehavior();
            } else if (iOutputFileNameContainer != null) {
                return super.getBaselineResizeBehavior();
            } else {
                return super.getBaselineResizeBehavior();
            }
        } else {
            return super.getBaselineResizeBehavior();
        }
    }

    /**
     * Get the label that is positioned left of the directory textfield.
     */
    public JLabel getOutputInLabel() {
        return iOutputInLabel;
    }

    /**
     * Get the label that is positioned left of the filename textfield.
     */
    public JLabel getFileNameLabel() {
        return iFileNameLabel;
    }

    /**
     * Get the preferred width of the label that is positioned left of the directory textfield.
     */
    public int getPrefWidthOutputInLabel() {
        // 0 when labels were not created.
        int w = 0;
        if (iOutputInLabel != null) {
            w = iOutputInLabel.getPreferredSize().width;
        }
        return w;
    }

    /**
     * returns the container component of the output directory
     */
    public Container getOutputDirectoryContainer() {
        return iOutputDirectoryContainer;
    }

    /**
     * returns the container component of the output filename
     */
    public Container getOutputFileNameContainer() {
        return iOutputFileNameContainer;
    }

    /**
     * Nothing is released.
     */
    @Override
    public void BGFree() {
    }

    /**
     * Covers the output label, the directory field in plain mode, the browse button when unsplit,
     * and the smart-name button in unsplit template mode; the smart-name field itself gets no
     * listener.
     */
    protected void addFolderMouseListener(MouseListener handler) {
        if (iOutputInLabel != null) {
            iOutputInLabel.addMouseListener(handler);
        }
        if (!iAllowTemplate) {
            if (iOutputDirectory != null) {
                iOutputDirectory.addMouseListener(handler);
            }
        }
        if (!iSplit) {
            if (iOutputBrowseButton != null) {
                iOutputBrowseButton.addMouseListener(handler);
            }
        }
        if (iAllowTemplate && !iSplit) {
            if (((SN_TTextField) iOutputDirectory).GetSmartNameButton() != null) {
                ((SN_TTextField) iOutputDirectory).GetSmartNameButton().addMouseListener(handler);
            }
        }
    }

    /**
     * Mirrors addFolderMouseListener component for component, so a handler added there is removed
     * from the same set.
     */
    protected void removeFolderMouseListener(MouseListener handler) {
        if (iOutputInLabel != null) {
            iOutputInLabel.removeMouseListener(handler);
        }
        if (!iAllowTemplate) {
            if (iOutputDirectory != null) {
                iOutputDirectory.removeMouseListener(handler);
            }
        }
        if (!iSplit) {
            if (iOutputBrowseButton != null) {
                iOutputBrowseButton.removeMouseListener(handler);
            }
        }
        if (iAllowTemplate && !iSplit) {
            if (((SN_TTextField) iOutputDirectory).GetSmartNameButton() != null) {
                ((SN_TTextField) iOutputDirectory).GetSmartNameButton().removeMouseListener(handler);
            }
        }
    }

    protected void addFileMouseListener(MouseListener handler) {
        if (iFileNameLabel != null) {
            iFileNameLabel.addMouseListener(handler);
        }
    }

    protected void removeFileMouseListener(MouseListener handler) {
        if (iFileNameLabel != null) {
            iFileNameLabel.removeMouseListener(handler);
        }
    }

    /**
     * Toggles the output label, directory field, separator and browse button; the file-name field
     * and its label are not touched.
     */
    protected void setVisibleFolder(boolean visible) {
        if (iOutputInLabel != null) {
            iOutputInLabel.setVisible(visible);
        }
        if (iOutputDirectory != null) {
            iOutputDirectory.setVisible(visible);
        }
        iOutputDirectory.setBackground(Color.RED);
        if (iSeparator != null) {
            iSeparator.setVisible(visible);
        }
        if (iOutputBrowseButton != null) {
            iOutputBrowseButton.setVisible(visible);
        }
    }

    protected void
    fireOutputSpecChange(BG_TURL outputdir, String outputName) {
        // The browse start point moves only when a directory was found, so relative or rejected
        // text keeps the previous one.
        iOutputBrowseHandler.reconsiderBrowseStartPoint(outputdir, outputName);

        // The loop sits inside the try, so a listener that throws stops the remaining listeners
        // for this change.
        try {
            for (int i = 0; i < iOutputSpecChangeListeners.size(); i++) {
                BG_IBG_TURLChangeListener bpcl = iOutputSpecChangeListeners
                        .elementAt(i);
                bpcl.OutputSpecChanged(outputdir, outputName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void
    SetFlag(int flag, boolean set) {
        // E.g. SetFlag(sFlagFlipFlop, false) turns iFlags from 1 to 0 and stops the backslash
        // conversion.
        if (set) {
            iFlags |= flag;
        } else {
            iFlags &= ~flag;
        }
    }

    /**
     * Subclasses can return false to make both browse buttons do nothing.
     */
    protected boolean
    enableBrowseDialog() {
        return true;
    }


    private boolean
    isFlagSet(int flag) {
        return (iFlags & flag) > 0;
    }

    /**
     * True only in template mode when the slash at slash0 starts a "/>" tag end. The loop skips
     * "/>" occurrences before slash0 and stops at the first at or after it; e.g. in "a/<X/>"
     * slash0 4 returns true, while slash0 1 finds "/>" at 4 and returns false.
     */
    private boolean
    isTemplateSlash(String text, int slash0) {
        if (!iAllowTemplate) {
            return false;
        }

        int slash1 = 0;
        for (slash1 = text.indexOf("/>") ; slash1 != -1 ; slash1 = text.indexOf("/>", slash1 + 1)) {
            if (slash1 < slash0) {
                continue;
            }
            break;
        }

        if (slash1 == -1) {
            return false;
        }

        if (slash1 == slash0) {
            return true;
        }

        return false;
    }

    private String
    getOutputText() {
        String text = "";
        String dir = "";
        if (iSplit) {
            if (iAllowTemplate) {
                if (!iDirectoryOnly) {
                    text = ((SN_TTextField) iOutputFileName).getModelString();
                }
                dir = ((SN_TTextField) iOutputDirectory).getModelString();
            } else {
                if (!iDirectoryOnly) {
                    text = iOutputFileName.getText();
                }
                dir = iOutputDirectory.getText();
            }
        } else {
            if (iDirectoryOnly) {
                if (iAllowTemplate) {
                    dir = ((SN_TTextField) iOutputDirectory).getModelString();
                } else {
                    dir = iOutputDirectory.getText();
                }
            } else {
                if (iAllowTemplate) {
                    text = ((SN_TTextField) iOutputDirectory).getModelString();
                } else {
                    text = iOutputDirectory.getText();
                }
            }
        }

        StringBuilder buf = new StringBuilder();
        text              = text.trim();
        dir               = dir.trim();

        if (!dir.equals("")) {
            buf.append(dir);
        }
        if (iSplit && (!dir.equals("") || !text.equals(""))) {
            buf.append("/");
        }
        if (!text.equals("")) {
            buf.append(text);
        }

        text = buf.toString();

        if (isFlagSet(sFlagFlipFlop)) {
            text = text.replace('\\', '/');
        }

        return text;
    }


    // we accept url like refiners
    private static boolean
    containsScheme(String text) {
        // Only these three prefixes count, case-sensitively; ValidateText keeps such text whole as
        // the name.
        if (!text.startsWith("regex:") && !text.startsWith("xpath:") && !text.startsWith("jsonpath:")) {
            return false;
        }

        return true;
    }

    private static boolean
    containsTemplate(String text) {
        // True when a '<' exists and the first "/>" comes after the first '<'; e.g. "a<b/>" is
        // true and "x/>y<" is false.
        int bra = 0;
        int ket = 0;
        String txt = text;

        bra = txt.indexOf("<");
        if (bra < 0) {
            return false;
        }
        ket = txt.indexOf("/>");
        if (ket < 0) {
            return false;
        }

        if (ket < bra) {
            return false;
        }

        return true;
    }

    private static boolean
    isValidFolder(IResourceMgr geni, BG_TURL url) {
        // With a FileResourceMgr, asks its resource for exists and isDirectory; otherwise asks
        // Finder's file server for the "Info" entry and accepts only type 0. Any exception, or a
        // null resource, gives false.
        boolean out = false;
        if (geni instanceof FileResourceMgr) {
            try {
                FileResourceMgr mgr = (FileResourceMgr) geni;
                // do NOTHING if exception
                FileResource fr = (FileResource) mgr.getResourceForUrl(url);
                if (fr != null) {
                    out = fr.exists() && fr.isDirectory();
                }
            } catch (Exception ex) {
            }
        } else {
            try {
                FS_TProxy fs = Finder.getFileServer();
                Hashtable query = new Hashtable(1);
                query.put("Info", "");
                BG_TFileInfo fi = (BG_TFileInfo) fs.Query(url, query).get("Info");
                out = fi.GetType() == 0;
            } catch (Exception ex) {    // out = false;
            }
        }

        return out;
    }

    private static String
    toString(BG_TURL url) {
        // A '/' always follows the host, so an empty path leaves the text ending in '/'.
        StringBuilder buf = new StringBuilder(80);
        buf.append(url.GetProtocol());
        buf.append("://");
        buf.append(url.GetHost());
        buf.append("/");
        buf.append(url.GetPath());
        return buf.toString();
    }

    private static BG_TURL
    toUrl(String text)
    throws Exception
    {
        String txt = text;
        int sep = txt.indexOf("://");
        if (sep < 0) {
            throw new Exception("GUI2URL:missing protocolseparator");
        }

        String decoded;

        String protocol = txt.substring(0, sep);
        decoded = txt.substring(sep + "://".length());

        sep = decoded.indexOf("/");
        if (sep < 0) {
            throw new Exception("GUI2URL:missing Host");
        }

        String host = decoded.substring(0, sep);

        decoded = decoded.substring(sep + "/".length());

        StringBuilder buf = new StringBuilder(80);
        buf.append(protocol);
        buf.append("://");
        buf.append(BG_TURL.ToHex(host));
        buf.append("/");
        buf.append(BG_TURL.ToHex(decoded));

        return new BG_TURL(buf.toString());
    }


    /**
     * Smart-name change listener that revalidates only when the joined output differs from the
     * last text seen; empty text counts as null, so repeated empty states trigger once.
     */
    private class
    TextFieldChangeHandler
    implements SN_ITextFieldListener {

        private String iPrevText;

        public void
        setPrevText(String text) {
            iPrevText = text;
        }

        @Override
        public void
        Change() {
            String out = getOutputText();
            if (out.equals("")) {
                out = null;
            }
            if (out == null && iPrevText == null) {
                return;
            }
            if (out != null && out.equals(iPrevText)) {
                return;
            }
            iPrevText = out;
            ValidateText();
        }
    }


    /**
     * Same check as TextFieldChangeHandler, driven by focus loss or Enter on plain fields;
     * exceptions on focus loss are printed rather than thrown.
     */
    private class
    FocusHandler
    implements FocusListener,
               ActionListener {

        private String iPrevText;

        public void
        focusLost(FocusEvent event) {
            try {
                processText();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void focusGained(FocusEvent fe) {
        }

        public void
        actionPerformed(ActionEvent event) {
            processText();
        }

        public void
        setPrevText(String text) {
            iPrevText = text;
        }

        private void
        processText() {
            String out = getOutputText();
            if (out.equals("")) {
                out = null;
            }
            if (out == null && iPrevText == null) {
                return;
            }
            if (out != null && out.equals(iPrevText)) {
                return;
            }
            iPrevText = out;
            ValidateText();
        }
    }


    /**
     * Owns the chooser and its settings; settings made before the chooser exists are stored and
     * applied when getGenChooser builds it.
     */
    private class
    BrowseButtonHandler
    implements ActionListener {
        /**
         * Start point for the next dialog, set by update, SetBrowseStartPoint and
         * fireOutputSpecChange.
         */
        private BG_TURL                          iOutputDir;
        private String                          iOutputName;

        private BrowseMode                      iMode           = BrowseMode.FILES_AND_DIRECTORIES;
        private GenChooser                      iChooser;       // created on demand
        private IResourceMgr                    iResourceMgr;
        /**
         * Set while a dialog is showing, so a second click returns at once instead of opening
         * another.
         */
        private boolean                         iVisible        = false;

        private Vector<ResourceFilter>          iFilters        = new Vector<ResourceFilter>(1);
        private boolean                         iAcceptAll      = true;
        private ResourceFilter                  iSelectedFilter;

        public void
        actionPerformed(ActionEvent event) {
            if (!enableBrowseDialog()) {
                return;
            }

            // A synthetic FOCUS_LOST to the current focus owner lets a pending plain-field edit
            // validate and move the start point before the dialog reads it.
            Window wnd = SwingUtilities.getWindowAncestor((Component) event.getSource());
            if (wnd != null) {
                Component cmp = wnd.getFocusOwner();
                if (cmp != null) {
                    cmp.dispatchEvent(new FocusEvent(cmp, FocusEvent.FOCUS_LOST, true));
                }
            }
            // The outer finally turns busy off on every exit, including exceptions.
            BGUtilities.setGlobalBusyOn(BG_TBG_TURL.this);
            try {
                // If another thread built the chooser meanwhile, this click returns without
                // showing it.
                if (iChooser == null) {
                    synchronized(this) {
                        if (iChooser != null) {
                            BGUtilities.setGlobalBusyOff(BG_TBG_TURL.this);
                            return;
                        }
                        try {
                            iChooser = getGenChooser();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (iChooser == null) {
                    BGUtilities.setGlobalBusyOff(BG_TBG_TURL.this);
                    return;
                }
                synchronized(this) {
                    if (iVisible) {
                        BGUtilities.setGlobalBusyOff(BG_TBG_TURL.this);
                        return;
                    }
                    iVisible = true;
                }

                // Start selection: directory plus name when the directory is a confirmed folder
                // and the name is non-empty and free of templates; the directory alone when there
                // is no usable name; else the shared previous directory.
                FileResource selectedFile = null;
                if (iOutputDir != null && isValidFolder(getResourceMgr(), iOutputDir)) {
                    if (iOutputName != null && iOutputName.length() > 0 && !containsTemplate(iOutputName)) {
                        try {
                            selectedFile = new FileResource(new BG_TURL(iOutputDir, iOutputName));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            selectedFile = null;
                        }
                    } else {
                        selectedFile = new FileResource(iOutputDir, false);
                    }
                }
                if (selectedFile == null && sPreviousDirectory != null) {
                    try {
                        selectedFile = new FileResource(sPreviousDirectory, false);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        selectedFile = null;
                    }
                }

                if (selectedFile != null) {
                    if (selectedFile.isDirectory()) {
                        iChooser.setCurrentDirectory(selectedFile);      // mark to open in this directory
                    }
                    else {
                        try {
                            iChooser.setSelectedFile(selectedFile);  // mark to open in parent, for this file
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                    }
                    }
                }

                try {

                    Window owner = BGUtilities.WindowForComponent((Component) event.getSource());
                    int choice = iChooser.showDialog(owner, Loc
                                                         .translate("applications.caption.OK"));
                    // On approval the shared previous directory becomes the chosen folder or the
                    // chosen file's parent; a folder fills the fields as a directory with no name,
                    // a file is split into parent and name, and ValidateText then notifies
                    // listeners.
                    if (choice == JFileChooser.APPROVE_OPTION) {
                        selectedFile = (FileResource) iChooser.getSelectedFile();
                        BG_TURL url = selectedFile.getURL();
                        if (selectedFile.isDirectory()) {
                            sPreviousDirectory = url;
                        } else {
                            sPreviousDirectory = url.Parent();
                        }
                        if (BG_TBG_TURL.isValidFolder(getResourceMgr(), url)) {
                            update(url, null);
                        } else {
                            try {
                                update(url.Parent(), url.FileName());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        ValidateText();
                    }
                    // Focus returns to the directory field after the dialog, approved or not, once
                    // pending events have run.
                    SwingUtilities.invokeLater(new BG_TFocusGrabber(iOutputDirectory));
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    iVisible = false;
                }
            } finally {
                BGUtilities.setGlobalBusyOff(BG_TBG_TURL.this);
            }
        }

        /**
         * Creates the resource manager if needed and then the chooser, replaying the stored mode,
         * filters, accept-all flag and selected filter; returns null when no manager could be
         * made, and a later call tries again.
         */
        private synchronized GenChooser
        getGenChooser() {
            if (iChooser == null) {

                if (iResourceMgr == null) {
                    try {
                        createResourceMgr();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        iResourceMgr = null;
                        Msg.error(BG_TBG_TURL.this, Loc.translate("applications.genchooser.err.NO_CONTAINERS"), ex);
                    }
                }
                if (iResourceMgr != null) {
                    iChooser = new GenChooser(iResourceMgr);

                    setBrowseMode(iMode);

                    for (int i = 0 ; i < iFilters.size() ; i++) {
                        iChooser.addChoosableFileFilter(iFilters.elementAt(i));
                    }

                    iChooser.setMultiSelectionEnabled(true);
                    iChooser.setMultiSelectionEnabled(false);

                    setAcceptAllFileFilterUsed(iAcceptAll);
                    if (iSelectedFilter != null) {
                        setSelectedFilter(iSelectedFilter);
                    }
                }
            }
            return iChooser;
        }

        private synchronized void
        addFilter(ResourceFilter filter) {
            iFilters.addElement(filter);
            if (iChooser != null) {
                // An existing chooser gets the filter at once; the vector keeps it for a chooser
                // built later.
                iChooser.addChoosableFileFilter(filter);
            }
        }

        private synchronized void
        removeFilter(ResourceFilter filter) {
            iFilters.removeElement(filter);
            if (iChooser != null) {
                iChooser.removeChoosableFileFilter(filter);
            }
        }

        private void
        setAcceptAllFileFilterUsed(boolean acceptall) {
            iAcceptAll = acceptall;
            if (iChooser != null) {
                iChooser.setAcceptAllFileFilterUsed(acceptall);
            }

        }

        private void
        setSelectedFilter(ResourceFilter filter) {
            iSelectedFilter = filter;
            if (iChooser != null) {
                iChooser.setFileFilter(filter);
            }
        }

        /**
         * Stores the mode; an existing chooser gets the selection mode and the translated title
         * now, otherwise getGenChooser applies them when it builds one.
         */
        private synchronized void
        setBrowseMode(BrowseMode mode) {
            iMode = mode;
            if (iChooser != null) {
                String dlgtitle = null;
                switch(iMode) {
                    case FILES_ONLY:
                        dlgtitle = "applications.seloutput.files_only";
                        iChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        break;
                    case DIRECTORIES_ONLY:
                        dlgtitle = "applications.seloutput.dirs_only";
                        iChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        break;
                    case FILES_AND_DIRECTORIES:
                        dlgtitle = "applications.seloutput.files_and_dirs";
                        iChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        break;
                }
                iChooser.setDialogTitle(Loc.translate(dlgtitle));
            }
        }

        private IResourceMgr
        setResourceMgr(IResourceMgr geni) {
            IResourceMgr old = iResourceMgr;
            iResourceMgr = geni;
            if (iChooser != null) {
                // An existing chooser switches to the new manager as its file system view.
                iChooser.setFileSystemView(iResourceMgr);
            }
            return old;
        }

        private IResourceMgr
        getResourceMgr() {
            return iResourceMgr;
        }

        /**
         * Builds a FileResourceMgr for the host Finder reports, replacing any manager already set.
         */
        private void
        createResourceMgr()
        {
            String host = Finder.getHost();

            iResourceMgr = new FileResourceMgr(host);
        }

        private void
        setBrowseStartPoint(BG_TURL dir, String name) {
            iOutputDir  = dir;
            iOutputName = name;
        }

        private void
        reconsiderBrowseStartPoint(BG_TURL dir, String name) {
            // Keeps the previous start point when no directory was resolved.
            if (dir != null) {
                setBrowseStartPoint(dir, name);
            }
        }
    } // end BrowseButtonHandler
}
