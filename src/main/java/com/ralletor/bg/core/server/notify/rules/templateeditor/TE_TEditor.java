/*
 * Runs a modal Swing dialog that splits a Velocity notification template into a subject, a custom
 * text, attachment check boxes and a remaining body, lets the user edit them, and puts the
 * template back together. Edit cuts the marked attachment, subject and custom-text blocks out of a
 * working copy. It shows each part with velocity keys replaced by smart-name aliases, then blocks
 * in setVisible until the dialog closes. yes resolves the field texts through the shared static
 * name bag and writes the custom-text block, then the body with its attachment block, then the
 * subject block into iEditedContent, which Edit returns; cancel leaves it null. The name bag is
 * built once from the parallel key tables of TE_IIF and is shared by every instance and field
 * model.
 */
package com.ralletor.bg.core.server.notify.rules.templateeditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFieldContainer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Callers construct it, call Edit with the stored template and use the returned string, which is
 * null unless the user confirmed.
 */
public class TE_TEditor extends BG_TOptionDialog
{
    /**
     * Shared by all editors and all three field models; CreateTemplateBag builds it only while it
     * is still null.
     */
    static T_TName sTemplateBag = null;
    private SN_TTextField iSNVelocityText;
    private SN_TTextField iSNCustomText;
    private SN_TTextField iSNSubject;
    private T_TName iTemplateBag;
    private String iTemplateName;
    /**
     * Result handed back by Edit: set by yes, cleared by cancel, and still null from the
     * constructor if the window is closed another way.
     */
    private String iEditedContent;
    /**
     * Working copy being parsed; each Remove method cuts its block out in turn, and what is left
     * becomes the body shown in the velocity field.
     */
    private String iVelocityTemplate;
    /**
     * Fixed size reported by getPreferredSize.
     */
    private static final Dimension sSize = new Dimension(500, 600);
    private static final String sUIAtt = "## UIAttachements";
    /**
     * The subject is stored as a Velocity #set of $Subject between this marker and sUISubjectEnd.
     */
    private static final String sUISubject = "##Subject\r\n#set ($Subject = \"";
    private static final String sUISubjectEnd = "\")\r\n##EndSubject\r\n";
    private static final String sUICustomText = "##CustomText\r\n";
    /**
     * The end marker carries two trailing blank lines, which RemoveCustomText strips together with
     * the block.
     */
    private static final String sUICustomTextEnd = "\r\n##EndCustomText\r\n\r\n\r\n";
    /**
     * Each box stands for one letter of the attachment list: iAttInput I, iAttOutput O, iAttLog L,
     * iAttTic T, iAttRep R.
     */
    private JCheckBox iAttInput;
    private JCheckBox iAttOutput;
    private JCheckBox iAttLog;
    private JCheckBox iAttTic;
    private JCheckBox iAttRep;

    static
    {
        // Runs once at class load, so the te.* keys translated by the constructor and BuildUI can
        // be found.
        Loc.addDatabase("te");
    }
    
    /**
     * Only builds the UI; Edit shows it. aAttachementsEditable decides whether the attachment
     * boxes are laid out, not whether they exist.
     */
    public TE_TEditor(Window aOwner, String aTemplateName, boolean aAttachementsEditable)
    {
        super(aOwner, Loc.translate("te.tit", aTemplateName));
        iEditedContent = null;
        setModal(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        iTemplateName = aTemplateName;
        build(aAttachementsEditable);
    }

    /**
     * Rebuilds the template as custom-text block, body plus attachment block, subject block.
     * Example: empty custom text and body, only Log checked, subject set: SaveAttachements("")
     * adds a newline, '## UIAttachements' and '#set ($Attachments = "L")', and the subject block
     * follows directly since the text ends in a newline.
     */
    public void yes()
    {
        StringBuffer buffer = new StringBuffer();
        String velocityText = iSNCustomText.getModelString();
        if (velocityText != null && velocityText.length() != 0)
        {
            // Smart-name text goes back to template text through the shared bag, whose values are
            // the velocity keys.
            velocityText = sTemplateBag.Resolve(velocityText);
            buffer.append(sUICustomText);
            buffer.append(velocityText);
            buffer.append(sUICustomTextEnd);
        }
        String velocityTemplate = null;
        velocityText = iSNVelocityText.getModelString();
        if (velocityText != null && velocityText.length() != 0)
            velocityTemplate = sTemplateBag.Resolve(velocityText);
        // The attachment block is written even for an empty body, so checked boxes are kept when
        // only the body is blank.
        if (velocityTemplate != null)
            buffer.append(SaveAttachements(velocityTemplate));
        else
            buffer.append(SaveAttachements(""));
        velocityText = iSNSubject.getModelString();
        if (velocityText != null && velocityText.length() != 0)
        {
            velocityText = sTemplateBag.Resolve(velocityText);
            // Keeps the subject marker at the start of a line when the preceding part does not end
            // with a newline.
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n')
                buffer.append("\r\n");
            buffer.append(sUISubject);
            buffer.append(velocityText);
            buffer.append(sUISubjectEnd);
        }
        iEditedContent = buffer.toString();
        super.yes();
    }

    public void cancel()
    {
        // Clearing here makes Edit return null even if yes ran earlier.
        iEditedContent = null;
        super.cancel();
    }

    /**
     * Frees the content pane's components and drops field references; any error is only printed,
     * so super.dispose still runs.
     */
    public void dispose()
    {
        try
        {
            BG_TFree.BGFree(getContentPane());
            iSNVelocityText = null;
            iSNCustomText = null;
            iTemplateBag = null;
            iTemplateName = null;
            iVelocityTemplate = null;
            iAttInput = null;
            iAttOutput = null;
            iAttLog = null;
            iAttTic = null;
            iAttRep = null;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
        super.dispose();
    }

    /**
     * Loads msg into the fields, shows the dialog and returns the edited template or null. Any
     * failure while loading or showing is reported with a localized error, and the current
     * iEditedContent is still returned.
     */
    public String Edit(String msg)
    {
        try
        {
            iVelocityTemplate = msg;
            // Null or empty input skips parsing, and the dialog opens with the fields as built.
            if (iVelocityTemplate != null && !iVelocityTemplate.equals(""))
            {
                RemoveAttachements();
                String iSubject = RemoveSubject();
                if (iSubject != null && iSubject.length() != 0)
                    iSNSubject.setText(Convert2SNText(iSubject));
                else
                    iSNSubject.setText("");
                String iCustomText = RemoveCustomText();
                if (iCustomText != null && iCustomText.length() != 0)
                {
                    iCustomText = Convert2SNText(iCustomText);
                    iSNCustomText.setText(iCustomText);
                } else
                {
                    iSNCustomText.setText("");
                }
                // After the three removals only the body remains in the working copy.
                msg = iVelocityTemplate;
                if (iVelocityTemplate != null && iVelocityTemplate.length() != 0)
                {
                    msg = Convert2SNText(iVelocityTemplate);
                    iSNVelocityText.setText(msg);
                } else
                {
                    String text = "";
                    iSNVelocityText.setText(text);
                }
            }
            // setLocationRelativeTo(null) centres the dialog on screen; since it is modal,
            // setVisible blocks until it closes, so the return below sees the user's choice.
            setLocationRelativeTo(null);
            setVisible(true);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Msg.error(this, Loc.translate("te.err.notemplfound", iTemplateName), e);
        }
        return iEditedContent;
    }

    public Dimension getPreferredSize()
    {
        return sSize;
    }

    private void build(boolean attEditable)
    {
        CreateTemplateBag();
        BuildUI(attEditable);
    }

    /**
     * For each index i the smart-name key i gets description, localization, category and value i
     * from TE_IIF's parallel arrays. An error for one key, including an index past a shorter
     * array, is printed and the loop goes on with the next. Later calls return the same bag.
     */
    private static T_TName CreateTemplateBag()
    {
        if (sTemplateBag == null)
        {
            T_TName templateBag = new T_TName();
            for (int smartNameCtr = 0; smartNameCtr < TE_IIF.sSmartNameKeys.length; smartNameCtr++)
            {
                String smartNameKey = TE_IIF.sSmartNameKeys[smartNameCtr];
                try
                {
                    templateBag.Define(smartNameKey, T_TName.sName, T_TName.sTable);
                    templateBag.SetDescription(smartNameKey, TE_IIF.sSmartNameDescriptions[smartNameCtr]);
                    templateBag.SetLocalization(smartNameKey, TE_IIF.sSmartNameLocalizations[smartNameCtr]);
                    templateBag.SetCategory(smartNameKey, TE_IIF.sSmartNameCategories[smartNameCtr]);
                    templateBag.SetValue(smartNameKey, TE_IIF.sVelocityKeys[smartNameCtr]);
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
            // Assigned only after the loop, so this path never publishes a half-filled bag.
            sTemplateBag = templateBag;
        }
        return sTemplateBag;
    }

    /**
     * All three fields get their own model over the one shared bag. The constraints object is
     * reused and changed between adds, so each add inherits every earlier setting; rows are 0
     * subject label, 1 subject, 2 custom label, 3 custom text, 4 velocity label, 5 body and, with
     * attEditable, 6 and 7 for the attachment label and boxes.
     */
    private void BuildUI(boolean attEditable)
    {
        SN_TModel model00 = new SN_TModel();
        model00.SetTName(CreateTemplateBag());
        SN_TModel model01 = new SN_TModel();
        model01.SetTName(CreateTemplateBag());
        SN_TModel model2 = new SN_TModel();
        model2.SetTName(CreateTemplateBag());
        // An empty set, so no character is refused in any field.
        char charRestricted[] = new char[0];
        iSNVelocityText = new SN_TTextField(model00, false);
        iSNVelocityText.DefineIllegalCharacters(charRestricted);
        iSNCustomText = new SN_TTextField(model01, false);
        iSNCustomText.DefineIllegalCharacters(charRestricted);
        iSNSubject = new SN_TTextField(model2, true);
        iSNSubject.DefineIllegalCharacters(charRestricted);
        BG_TTextPaneScrollPane subjectScrollPane = iSNSubject.GetScrollPane();
        iAttInput = new JCheckBox(Loc.translate("te.cap.attinp"));
        iAttOutput = new JCheckBox(Loc.translate("te.cap.attout"));
        iAttLog = new JCheckBox(Loc.translate("te.cap.attlog"));
        iAttTic = new JCheckBox(Loc.translate("te.cap.atttic"));
        iAttRep = new JCheckBox(Loc.translate("te.cap.attrep"));
        JLabel lbAtt = new JLabel(Loc.translate("te.cap.att"));
        JPanel attPanel = new JPanel(new GridLayout(5, 1, 2, 2));
        attPanel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(6, 6, 6, 6)));
        attPanel.add(iAttInput);
        attPanel.add(iAttOutput);
        attPanel.add(iAttLog);
        attPanel.add(iAttTic);
        attPanel.add(iAttRep);
        JLabel lbSubject = new JLabel(Loc.translate("te.lab.subject"));
        JLabel lbCustom = new JLabel(Loc.translate("te.lab.include"));
        JLabel lbVelocity = new JLabel(Loc.translate("te.lab.includevelocity"));
        JPanel contentPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0D;
        constraints.gridwidth = 2;
        contentPanel.add(lbSubject, constraints);
        // Labels after the first get 6 pixels of space above them.
        constraints.insets.top = 6;
        constraints.gridy = 2;
        contentPanel.add(lbCustom, constraints);
        constraints.gridy = 4;
        contentPanel.add(lbVelocity, constraints);
        // Without attEditable the boxes are never added, yet they still exist, are set by
        // RemoveAttachements and read by SaveAttachements, so a stored list passes through
        // unchanged.
        if (attEditable)
        {
            constraints.gridy = 6;
            contentPanel.add(lbAtt, constraints);
        }
        constraints.gridwidth = 1;
        constraints.gridy = 1;
        // The subject keeps its height, while custom text and body below each get a 0.5 share of
        // spare height and fill both ways.
        constraints.weighty = 0.0D;
        constraints.insets.top = 1;
        contentPanel.add(subjectScrollPane, constraints);
        constraints.gridy = 3;
        constraints.weighty = 0.5D;
        constraints.fill = GridBagConstraints.BOTH;
        contentPanel.add(new SN_TTextFieldContainer(iSNCustomText), constraints);
        constraints.gridy = 5;
        contentPanel.add(new SN_TTextFieldContainer(iSNVelocityText), constraints);
        // Of the settings from here on, only those in force at the attPanel add take effect:
        // column 0, two columns wide, horizontal fill, full width weight, no left inset.
        constraints.gridy = 1;
        constraints.gridx = 1;
        constraints.weighty = 0.0D;
        constraints.weightx = 0.0D;
        constraints.insets.left = 6;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 5;
        constraints.insets.top = 6;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0D;
        constraints.insets.left = 0;
        constraints.gridx = 0;
        if (attEditable)
        {
            constraints.insets.top = 1;
            constraints.gridy = 7;
            contentPanel.add(attPanel, constraints);
        }
        setContent(contentPanel);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        pack();
    }

    /**
     * Takes the text between the quote after the marker and the next '")' as the letter list, cuts
     * the marker through one character past '")' out of the working copy, and ticks each box whose
     * letter appears. Example: '## UIAttachements\n#set ($Attachments = "I,L")\n' yields 'I,L',
     * checks Input and Log, clears the rest and leaves no trace. Without a marker no box changes.
     */
    private void RemoveAttachements()
    {
        String content = iVelocityTemplate;
        int attPos = iVelocityTemplate.indexOf("## UIAttachements");
        if (attPos != -1)
        {
            int p1 = iVelocityTemplate.indexOf("\"", attPos - 1);
            int p2 = iVelocityTemplate.indexOf("\")", p1 + 1);
            String attachements = iVelocityTemplate.substring(p1 + 1, p2);
            StringBuffer buffer = new StringBuffer(iVelocityTemplate.substring(0, attPos));
            // When '")' ends the text or is followed by a single character, nothing after it is
            // kept.
            if (p2 + 3 < iVelocityTemplate.length())
                buffer.append(iVelocityTemplate.substring(p2 + 3, iVelocityTemplate.length()));
            content = buffer.toString();
            if (attachements.indexOf("O") != -1)
                iAttOutput.setSelected(true);
            else
                iAttOutput.setSelected(false);
            if (attachements.indexOf("I") != -1)
                iAttInput.setSelected(true);
            else
                iAttInput.setSelected(false);
            if (attachements.indexOf("R") != -1)
                iAttRep.setSelected(true);
            else
                iAttRep.setSelected(false);
            if (attachements.indexOf("T") != -1)
                iAttTic.setSelected(true);
            else
                iAttTic.setSelected(false);
            if (attachements.indexOf("L") != -1)
                iAttLog.setSelected(true);
            else
                iAttLog.setSelected(false);
        }
        iVelocityTemplate = content;
    }

    /**
     * Returns the text between the subject markers and removes the whole block; the end marker is
     * searched from the start marker on. If either marker is missing it returns null and leaves
     * the copy as it was.
     */
    private String RemoveSubject()
    {
        String subject = null;
        int p1 = iVelocityTemplate.indexOf("##Subject\r\n#set ($Subject = \"");
        if (p1 >= 0)
        {
            int p2 = iVelocityTemplate.indexOf("\")\r\n##EndSubject\r\n", p1);
            if (p2 >= 0)
            {
                subject = iVelocityTemplate.substring(p1 + "##Subject\r\n#set ($Subject = \"".length(), p2);
                StringBuffer buffer = new StringBuffer();
                buffer.append(iVelocityTemplate.substring(0, p1));
                buffer.append(iVelocityTemplate.substring(p2 + "\")\r\n##EndSubject\r\n".length(), iVelocityTemplate.length()));
                iVelocityTemplate = buffer.toString();
            }
        }
        return subject;
    }

    /**
     * Same as RemoveSubject for the custom-text markers, except that the end marker is searched
     * from the start of the text.
     */
    private String RemoveCustomText()
    {
        String custom = null;
        int p1 = iVelocityTemplate.indexOf("##CustomText\r\n");
        if (p1 != -1)
        {
            int p2 = iVelocityTemplate.indexOf("\r\n##EndCustomText\r\n\r\n\r\n");
            if (p2 != -1)
            {
                custom = iVelocityTemplate.substring(p1 + "##CustomText\r\n".length(), p2);
                StringBuffer buffer = new StringBuffer();
                buffer.append(iVelocityTemplate.substring(0, p1));
                buffer.append(iVelocityTemplate.substring(p2 + "\r\n##EndCustomText\r\n\r\n\r\n".length(), iVelocityTemplate.length()));
                iVelocityTemplate = buffer.toString();
            }
        }
        return custom;
    }

    /**
     * Replaces every match of each velocity key with '<name/>' for the smart name at the same
     * index, in table order, so later keys see earlier replacements. Example: with key '$Job.Name'
     * and smart name 'JobName', '$job.name' becomes '<JobName/>'.
     */
    private String Convert2SNText(String text)
    {
        String content = text;
        for (int i = 0; i < TE_IIF.sVelocityKeys.length; i++)
        {
            String regEx = Convert2RegEx(TE_IIF.sVelocityKeys[i]);
            // Keys match in any letter case.
            Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = p.matcher(content);
            if (m.find())
            {
                String alias = "<" + TE_IIF.sSmartNameKeys[i] + "/>";
                content = m.replaceAll(alias);
            }
        }

        return content;
    }

    private String SaveAttachements(String content)
    {
        String velocityText = content;
        StringBuffer attsBuffer = new StringBuffer();
        int attPos = 0;
        boolean attPresent = false;
        boolean renAttPres = false;
        // Letters are written in the fixed order I, O, L, T, R; renAttPres tells whether a comma
        // is needed. Example: Output and Report checked gives 'O,R'.
        if (iAttInput.isSelected())
        {
            attsBuffer.append("I");
            renAttPres = true;
            attPresent = true;
        }
        if (iAttOutput.isSelected())
        {
            if (renAttPres)
            {
                attsBuffer.append(",");
                attPos = 0;
            }
            attsBuffer.append("O");
            renAttPres = true;
            attPresent = true;
        }
        if (iAttLog.isSelected())
        {
            if (renAttPres)
            {
                attsBuffer.append(",");
                attPos = 0;
            }
            attsBuffer.append("L");
            renAttPres = true;
            attPresent = true;
        }
        if (iAttTic.isSelected())
        {
            if (renAttPres)
            {
                attsBuffer.append(",");
                attPos = 0;
            }
            attsBuffer.append("T");
            renAttPres = true;
            attPresent = true;
        }
        if (iAttRep.isSelected())
        {
            if (renAttPres)
            {
                attsBuffer.append(",");
                attPos = 0;
            }
            attsBuffer.append("R");
            attPresent = true;
        }
        // With no box checked the content comes back unchanged, so no empty attachment block is
        // written.
        if (attPresent)
        {
            StringBuffer buffer = null;
            attPos = content.indexOf("## UIAttachements");
            // A marker already in the body has its list replaced there instead of a second block
            // being added.
            if (attPos != -1)
            {
                int p1 = content.indexOf("\"", attPos);
                int p2 = content.indexOf("\")", p1 + 1);
                buffer = new StringBuffer(content.substring(0, p1));
                buffer.append(attsBuffer);
                buffer.append(content.substring(p2 + 1, content.length()));
            } else
            {
                // If the body already tests $Attachments, the block goes just before that test,
                // dropping the one character before it, with a blank line between, so the variable
                // is set before it is read.
                attPos = content.indexOf("#if ($Attachments.indexOf(");
                if (attPos == -1)
                {
                    // Otherwise the block is appended, after a newline if the text lacks one.
                    buffer = new StringBuffer(content);
                    if (!content.endsWith("\n"))
                        buffer.append("\n");
                    buffer.append("## UIAttachements");
                    buffer.append("\n");
                    buffer.append("#set ($Attachments = \"");
                    buffer.append(attsBuffer);
                    buffer.append("\")");
                    buffer.append("\n");
                } else
                {
                    // Math.max covers a test at position 0, where attPos - 1 would be negative.
                    buffer = new StringBuffer(content.substring(0, Math.max(attPos - 1, 0)));
                    buffer.append("## UIAttachements");
                    buffer.append("\n");
                    buffer.append("#set ($Attachments = \"");
                    buffer.append(attsBuffer);
                    buffer.append("\")");
                    buffer.append("\n\n");
                    buffer.append(content.substring(attPos, content.length()));
                }
            }
            velocityText = buffer.toString();
        }
        return velocityText;
    }

    // Escapes regex metacharacters in a velocity key; '*' becomes a wildcard
    private String Convert2RegEx(String param)
    {
        String content = param;
        char chars[] = {
            '(', ')', '[', ']', '+', '^', '?', '$'
        };
        // Each listed character becomes its hex escape, e.g. '(' becomes \x28 and '$' becomes
        // \x24, which the regex engine reads as that literal character; the doubled backslash in
        // the replacement yields one literal backslash.
        for (int i = 0; i < chars.length; i++)
        {
            String toReplace = "\\x" + Integer.toHexString(chars[i]);
            content = content.replaceAll(toReplace, "\\" + toReplace);
        }

        // Dots are escaped before stars are expanded, or the '.' of each new '.*' would be escaped
        // too. Example: 'Rule*.x' becomes 'Rule*\.x' and then 'Rule.*\.x'.
        content = content.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.\\*");
        return content;
    }
}
