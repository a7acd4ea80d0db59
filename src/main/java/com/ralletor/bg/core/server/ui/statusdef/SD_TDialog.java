/*
 * Edits one milestone or product status definition: the name, nickname, comments, color, icon and
 * usage flags are entered here and turned into a new MS_TNameWrapper. A caller may first load an
 * existing definition with setMilestoneDefinition, then call showDialog, whose result comes from
 * iOption as set by yes or cancel, and then read the edited values back with
 * getMilestoneDefinition. The chosen color and icon live in iColor and iIcon, and they change only
 * through setMSDefColor and setMSDefIcon, which also keep the preview labels and the clear actions
 * in step. Once a definition is loaded the name field is disabled, and the stored original name is
 * returned unchanged.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

/**
 * <code>SD_TDialog</code> is a dialog that allows editing of
 * an <code>MS_TNameWrapper</code>, usually when a user needs to
 * create a new milestone or product status definition or edit an existing one.
 * <p>
 * The dialog shows two option dialog buttons: Ok and Cancel.
 * <p>
 * Call the setMilestoneDefinition(MS_TNameWrapper) method to specify an initial value.  Call
 * the getMilestoneDefinition() method to obtain the edited <code>MS_TNameWrapper</code>.
 *
 */
public class SD_TDialog extends BG_TOptionDialog {
    /**
     * Size in pixels of the color patch and of the icon well; browsed images are scaled or padded
     * to exactly this size before they are stored.
     */
    private static final int ICON_WIDTH = 14;
    private static final int ICON_HEIGHT = 14;

    /**
     * Return codes of showDialog; OPTION_ERROR is left in place when the dialog closes without
     * going through yes or cancel.
     */
    public static final int OPTION_ERROR = -1;
    public static final int OPTION_CANCEL = 0;
    public static final int OPTION_OK = 1;

    //
    // Static initializer
    static {
        // Runs once when the class loads, so the sd.dlg.* keys used below can be translated; a
        // failure is only printed and does not stop the class from loading.
        try {
            Loc.addDatabase("statusdef");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // Members
    private Border iWellBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);

    /**
     * Input components whose contents are read back by getMilestoneDefinition.
     */
    private BG_TTextField iName;
    private BG_TTextField iNickname;
    private JLabel iColorPatch;
    private JLabel iIconWell;
    private JTextArea iComments;
    private BG_TCheckBox iUseAsMilestone;
    private BG_TCheckBox iUseAsProductStatus;

    /**
     * The usage check boxes are wrapped in containers so that setUsage and noBSProductsLic can
     * hide a whole row, not just the box.
     */
    private BG_TParameterContainer iUseAsMilestoneContainer;
    private BG_TParameterContainer iUseAsProductStatusContainer;

    /**
     * Untranslated name of the loaded definition; it is returned as is because the field shows its
     * translation and is disabled.
     */
    private String iOriginalName;
    /**
     * Current color and icon, null when none is assigned.
     */
    private Color iColor;
    private BufferedImage iIcon;
    /**
     * Carried over unchanged from the loaded definition; stays 1 when none was loaded.
     */
    private short iType = 1;

    /**
     * Written by yes and cancel, and read by showDialog after the dialog is hidden.
     */
    private int iOption = OPTION_ERROR;

    /**
     * Kept as fields so the color and icon setters and setMilestoneDefinition can enable or
     * disable them.
     */
    private ChooseColorAction iChooseColorAction;
    private ClearColorAction iClearColorAction;
    private BrowseIconAction iBrowseIconAction;
    private ClearIconAction iClearIconAction;

    /**
     * Constructs the milestone definition editor dialog.
     *
     * @param pOwner a window that serves as the owner of this dialog
     * @param pTitle a kind of operation that the user may choose to
     * confirm in the dialog
     * @param pModal a <code>boolean</code> value (if <code>true</code> it indicates that
     * this dialog can block user input to other windows)
     */
    public SD_TDialog(Window pOwner, String pTitle, boolean pModal) {
        // The owner and title go to the option dialog; modality is what makes showDialog wait for
        // the user's choice.
        super(pOwner, pTitle);
        setModal(pModal);

        //
        // Create main dialog components
        iName = new BG_TTextField(32);
        iNickname = new BG_TTextField(32);
        iColorPatch = new JLabel();
        iIconWell = new JLabel();
        iComments = new JTextArea(3, 32);
        iUseAsMilestone = new BG_TCheckBox(Loc.translate("sd.dlg.chk.mil"), false);
        iUseAsProductStatus = new BG_TCheckBox(Loc.translate("sd.dlg.chk.prd"), false);

        // Both the minimum and the preferred size are set so the layout never shrinks the patch
        // below 14 by 14.
        iColorPatch.setPreferredSize(new Dimension(ICON_WIDTH, ICON_HEIGHT));
        iColorPatch.setMinimumSize(new Dimension(ICON_WIDTH, ICON_HEIGHT));
        // A JLabel paints its background only when opaque, and that background is how the chosen
        // color is shown.
        iColorPatch.setOpaque(true);
        iColorPatch.setBorder(iWellBorder);

        iIconWell.setPreferredSize(new Dimension(ICON_WIDTH, ICON_HEIGHT));
        iIconWell.setMinimumSize(new Dimension(ICON_WIDTH, ICON_HEIGHT));
        iIconWell.setBorder(iWellBorder);

        iComments.setLineWrap(true);
        iComments.setWrapStyleWord(true);

        //
        // Create actions
        iChooseColorAction = new ChooseColorAction();
        iClearColorAction = new ClearColorAction();
        // With no color or icon yet there is nothing to clear; setMSDefColor and setMSDefIcon
        // enable these actions later.
        iClearColorAction.setEnabled(false);
        iBrowseIconAction = new BrowseIconAction();
        iClearIconAction = new ClearIconAction();
        iClearIconAction.setEnabled(false);

        //
        // Create subcontainers for buttons
        JScrollPane pane;
        pane = new BG_TTextAreaScrollPane(iComments);
        // Pinning the minimum to the preferred size keeps the 3 rows by 32 columns comments area
        // from collapsing when the dialog is made smaller.
        pane.setMinimumSize(pane.getPreferredSize());
        BG_TButton chooseColorButton = new BG_TButton(iChooseColorAction);
        BG_TButton browseIconButton = new BG_TButton(iBrowseIconAction);

        //
        // Make the choose color and browse icon buttons the same size.
        int chooseColorButtonWidth = chooseColorButton.getPreferredSize().width;
        int browseIconButtonWidth = browseIconButton.getPreferredSize().width;
        if (chooseColorButtonWidth > browseIconButtonWidth) {
            browseIconButton.setPreferredSize(new Dimension(
                    chooseColorButtonWidth,
                    browseIconButton.getPreferredSize().height));
        } else if (browseIconButtonWidth > chooseColorButtonWidth) {
            chooseColorButton.setPreferredSize(new Dimension(
                    browseIconButtonWidth,
                    chooseColorButton.getPreferredSize().height));
        }

        BG_TButton clearColorButton = new BG_TButton(iClearColorAction);
        BG_TButton clearIconButton = new BG_TButton(iClearIconAction);

        BG_TLineBox colorBox = new BG_TLineBox(5);
        colorBox.add(iColorPatch);
        colorBox.add(chooseColorButton);
        colorBox.add(clearColorButton);

        BG_TLineBox iconBox = new BG_TLineBox(5);
        iconBox.add(iIconWell);
        iconBox.add(browseIconButton);
        iconBox.add(clearIconButton);

        //
        // Add parameter containers
        BG_TParameterGroup group = new BG_TParameterGroup(true);
        // Labeled fields share one group and the two usage check boxes share another.
        BG_TParameterGroup usageGroup = new BG_TParameterGroup(true);

        iUseAsMilestoneContainer = new BG_TParameterContainer(usageGroup, iUseAsMilestone);
        iUseAsProductStatusContainer = new BG_TParameterContainer(usageGroup, iUseAsProductStatus);

        //
        // Create content container
        BG_TPageBox pageBox = new BG_TPageBox();
        pageBox.add(new BG_TParameterContainer(group, iName,
                new JLabel(Loc.translate("sd.dlg.lbl.nam")), 1));
        pageBox.add(new BG_TParameterContainer(group, iNickname,
                new JLabel(Loc.translate("sd.dlg.lbl.nic")), 1));
        pageBox.add(new BG_TParameterContainer(group, colorBox,
                new JLabel(Loc.translate("sd.dlg.lbl.col")), 1));
        pageBox.add(new BG_TParameterContainer(group, iconBox,
                new JLabel(Loc.translate("sd.dlg.lbl.ico")), 1));
        pageBox.add(new BG_TParameterContainer(group, pane,
                new JLabel(Loc.translate("sd.dlg.lbl.com")), 1));
        // Puts 13 pixels of vertical space between the fields and the usage check boxes.
        pageBox.add(Box.createVerticalStrut(13));
        pageBox.add(iUseAsMilestoneContainer);
        pageBox.add(iUseAsProductStatusContainer);

        setContent(pageBox);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // Pack first, then use the packed size as the minimum, so the user cannot shrink the
        // dialog below its layout; a null argument centers it on the screen.
        pack();
        setMinimumSize(getSize());
        setLocationRelativeTo(null);
    }

    /**
     * Explicitly inform the dialog that BS Products license is not present.
     */
    public void noBSProductsLic() {
        //
        // Hide the product status usage container.
        iUseAsProductStatusContainer.setVisible(false);
        // setUsage with 1 also selects the milestone box and hides its row, so after this call
        // neither usage row is visible.
        setUsage((short) 1);
    }

    /**
     * Set the usage the definition (passing null will show the controls).
     *
     * @param pUsage   the usage for this definition
     */
    public void setUsage(Short pUsage) {
        // A value of 1 selects the milestone box and hides its row, and 2 does the same for
        // product status; other non-null values change no control, and null shows both rows. No
        // box is ever cleared here.
        if (pUsage != null) {
            if (pUsage == 1) {
                iUseAsMilestone.setSelected(true);
                iUseAsMilestoneContainer.setVisible(false);
            } else if (pUsage == 2) {
                iUseAsProductStatus.setSelected(true);
                iUseAsProductStatusContainer.setVisible(false);
            }
        } else {
            iUseAsMilestoneContainer.setVisible(true);
            iUseAsProductStatusContainer.setVisible(true);
        }
        // Hiding or showing rows changes the height the dialog needs, so it is repacked and both
        // its minimum and its current size are reset to the new preferred size.
        pack();
        setMinimumSize(getPreferredSize());
        setSize(getPreferredSize());
    }

    /**
     * Set the definition.
     *
     * @param pMSDef a <code>MS_TNameWrapper</code> object
     * @throws IOException if an error occurs reading the icon
     */
    public void setMilestoneDefinition(MS_TNameWrapper pMSDef) throws IOException {
        // pMSDef must not be null. The field shows the translated name but is disabled, so
        // getMilestoneDefinition returns the raw name kept here.
        iOriginalName = pMSDef.getName();
        iName.setText(Loc.translate(iOriginalName));
        iName.setEnabled(false);
        iNickname.setText(pMSDef.getNickname());
        iComments.setText(pMSDef.getComments());
        setMSDefColor(pMSDef.getColor());

        // Null or empty icon data means no icon; ImageIO.read returns null when no reader
        // recognises the bytes, which also clears the icon, and read errors propagate as
        // IOException.
        byte[] icon = pMSDef.getIcon();
        if (icon != null && icon.length > 0) {
            setMSDefIcon(ImageIO.read(new ByteArrayInputStream(icon)));
        } else {
            setMSDefIcon(null);
        }

        // Usage is a bit mask: bit 1 means milestone and bit 2 means product status, so a value of
        // 3 checks both boxes.
        short usage = pMSDef.getUsage();
        iUseAsMilestone.setSelected((usage & 1) == 1);
        iUseAsProductStatus.setSelected((usage & 2) == 2);

        iType = pMSDef.getType();

        // This must come after setMSDefColor and setMSDefIcon, because those may enable the clear
        // actions; system definitions keep only the nickname and comments editable.
        if (pMSDef.IsSystem()) {
            iChooseColorAction.setEnabled(false);
            iClearColorAction.setEnabled(false);
            iBrowseIconAction.setEnabled(false);
            iClearIconAction.setEnabled(false);
            iUseAsMilestone.setEnabled(false);
            iUseAsProductStatus.setEnabled(false);
        }
    }

    /**
     * Gets the <code>MS_TNameWrapper</code> object representing
     * the milestone definition.
     *
     * @return a <code>MS_TNameWrapper</code> object
     * @throws IOException if an error occurs writing the icon
     */
    public MS_TNameWrapper getMilestoneDefinition() throws IOException {
        // Each call builds a fresh wrapper from the dialog's current state.
        MS_TNameWrapper msWrapper = new MS_TNameWrapper();

        // The name field stays enabled only when no definition has been loaded, that is, when a
        // new definition is being created.
        if (iName.isEnabled()) {
            msWrapper.setName(getMSDefName());
        } else {
            msWrapper.setName(iOriginalName);
        }

        msWrapper.setNickname(getMSDefNickname());
        msWrapper.setColor(iColor);
        msWrapper.setComments(getMSDefComments());

        // The icon is stored as PNG bytes; when there is no icon, setIcon is not called and the
        // wrapper keeps its default.
        if (iIcon != null) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ImageIO.write(iIcon, "png", byteOut);
            msWrapper.setIcon(byteOut.toByteArray());
        }

        // Builds the usage mask from the boxes: only product status gives 2, both give 3, and none
        // checked falls back to 1 (milestone).
        short usage = 0;
        if (iUseAsProductStatus.isSelected()) {
            usage |= 2;
        }
        if (iUseAsMilestone.isSelected()) {
            usage |= 1;
        }
        if (usage == 0) {
            usage = 1;
        }

        msWrapper.setUsage(usage);
        msWrapper.setType(iType);

        return msWrapper;
    }

    /**
     * Shows the dialog.
     *
     * @return the integer value indicating the option chosen by the user,
     * or OPTION_ERROR if the option wasn't set
     */
    public int showDialog() {
        // Reset so an earlier result is not returned again; when the dialog is modal, setVisible
        // blocks until yes or cancel hides it.
        iOption = OPTION_ERROR;
        setVisible(true);

        return iOption;
    }

    //
    // YesAction
    @Override
    public void yes() {
        // A blank or whitespace-only name shows an error and keeps the dialog open; only a
        // non-empty name records OPTION_OK and closes it.
        if (getMSDefName() == null) {
            Msg.error(this, "sd.dlg.err.namemissing", new Object[0]);
        } else {
            iOption = OPTION_OK;
            super.yes();
        }
    }

    //
    // NoAction
    @Override
    public void cancel() {
        iOption = OPTION_CANCEL;
        super.cancel();
    }

    /**
     * Set the color associated to the milestone definition.
     *
     * @param pColor Color object or null to unassign
     */
    private void setMSDefColor(Color pColor) {
        // With no color the patch shows the etched well border and no background; with a color the
        // border is removed so the whole patch shows the color.
        iColor = pColor;

        if (iColor == null) {
            iColorPatch.setBorder(iWellBorder);
            iColorPatch.setBackground(null);
            iClearColorAction.setEnabled(false);
        } else {
            iColorPatch.setBorder(null);
            iColorPatch.setBackground(iColor);
            iClearColorAction.setEnabled(true);
        }
    }

    /**
     * Set an icon associated to the milestone definition.
     *
     * @param pIcon a <code>BufferedImage</code> object
     */
    private void setMSDefIcon(BufferedImage pIcon) {
        // Mirrors setMSDefColor: the empty well keeps its border, and a set icon replaces the
        // border and enables clearing.
        iIcon = pIcon;

        if (iIcon == null) {
            iIconWell.setBorder(iWellBorder);
            iIconWell.setIcon(null);
            iClearIconAction.setEnabled(false);
        } else {
            iIconWell.setBorder(null);
            iIconWell.setIcon(new ImageIcon(iIcon));
            iClearIconAction.setEnabled(true);
        }
    }

    /**
     * Get the name associated with the milestone definition.
     *
     * @return a name string
     */
    private String getMSDefName() {
        // Trims the text and turns an empty result into null, so callers only need to check for
        // null.
        String name = iName.getText().trim();
        if (name == null || name.isEmpty()) {
            name = null;
        }

        return name;
    }

    /**
     * Get the nickname associated with the milestone definition.
     *
     * @return a nickname string
     */
    private String getMSDefNickname() {
        String nickname = iNickname.getText().trim();
        if (nickname == null || nickname.isEmpty()) {
            nickname = null;
        }

        return nickname;
    }

    /**
     * Get the comments associated with the milestone definition.
     *
     * @return a comments string
     */
    private String getMSDefComments() {
        String comments = iComments.getText().trim();
        if (comments == null || comments.isEmpty()) {
            comments = null;
        }

        return comments;
    }

    //
    // ActionListeners
    //

    private class ChooseColorAction extends AbstractAction {
        public ChooseColorAction() {
            // Both clear actions use the same label key.
            putValue(AbstractAction.NAME, Loc.translate("sd.dlg.act.cho"));
        }

        public void actionPerformed(ActionEvent pEvent) {
            // The chooser opens on the current color and returns null on cancel, in which case the
            // color is left unchanged.
            Color color = JColorChooser.showDialog(SD_TDialog.this, Loc.translate("sd.dlg.coldlg.tit"), iColor);
            if (color != null) {
                setMSDefColor(color);
            }
        }
    }

    private class ClearColorAction extends AbstractAction {
        public ClearColorAction() {
            putValue(AbstractAction.NAME, Loc.translate("sd.dlg.act.cle"));
        }

        public void actionPerformed(ActionEvent pEvent) {
            setMSDefColor(null);
        }
    }

    private class BrowseIconAction extends AbstractAction {
        public BrowseIconAction() {
            putValue(AbstractAction.NAME, Loc.translate("sd.dlg.act.bro"));
        }

        public void actionPerformed(ActionEvent pEvent) {
            // The image filter is added as an extra choice; passing null to showDialog keeps the
            // approve text set just above.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(Loc.translate("sd.dlg.fildlg.tit"));
            fileChooser.setApproveButtonText(Loc.translate("sd.dlg.ok"));
            fileChooser.addChoosableFileFilter(new ImageFilter());

            int returnVal = fileChooser.showDialog(SD_TDialog.this, null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                try {

                    // ImageIO.read returns null when no registered reader accepts the file, which
                    // leads to the format error below.
                    BufferedImage img = ImageIO.read(file);
                    if (img != null) {
                        if (img.getWidth() != ICON_WIDTH || img.getHeight() != ICON_HEIGHT) {
                            //
                            // Scale down if large or center if small
                            int width = (img.getWidth() > ICON_WIDTH) ? ICON_WIDTH : img.getWidth();
                            int height = (img.getHeight() > ICON_HEIGHT) ? ICON_HEIGHT : img.getHeight();
                            int x = 0;
                            int y = 0;
                            if (width < ICON_WIDTH) {
                                x = (ICON_WIDTH - width) / 2;
                            }
                            if (height < ICON_HEIGHT) {
                                y = (ICON_HEIGHT - height) / 2;

                            }
                            // ARGB keeps the margins around a centered image transparent.
                            BufferedImage newImg = new BufferedImage(ICON_WIDTH, ICON_HEIGHT, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D graphics = (Graphics2D) newImg.getGraphics();
                            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                            graphics.drawImage(img, x, y, width, height, null);
                            graphics.dispose();
                            img = newImg;
                        }
                        setMSDefIcon(img);
                    } else {
                        // The error message lists every reader format name in bracketed,
                        // comma-separated form.
                        String formatsString;
                        Vector formats = new Vector();
                        String formatsArray[] = ImageIO.getReaderFormatNames();
                        for (String s : formatsArray) {
                            formats.addElement(s);
                        }
                        formatsString = formats.toString();

                        Msg.error(SD_TDialog.this, "sd.dlg.err.imageformat", new Object[]{formatsString});
                    }
                } catch (IOException e) {
                    // A read failure is only printed, and the current icon stays as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    private class ClearIconAction extends AbstractAction {
        public ClearIconAction() {
            putValue(AbstractAction.NAME, Loc.translate("sd.dlg.act.cle"));
        }

        public void actionPerformed(ActionEvent pEvent) {
            setMSDefIcon(null);
        }
    }

    /**
     * Directories are always accepted so the user can move through folders; a file is accepted
     * when its extension matches a reader format name, ignoring case.
     */
    private static class ImageFilter extends FileFilter {
        //
        // Members
        private final String[] sSupportedExtensions = ImageIO.getReaderFormatNames();

        public boolean accept(File pFile) {
            if (pFile.isDirectory()) {
                return true;
            } else {
                String extension = getExtension(pFile);
                if (extension != null) {
                    for (String sSupportedExtension : sSupportedExtensions) {
                        if (extension.equalsIgnoreCase(sSupportedExtension)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public String getDescription() {
            return Loc.translate("sd.dlg.fildlg.imgfilterdesc");
        }

        /* Get the extension of a file. */
        private static String getExtension(File f) {
            // Returns the lowercased text after the last dot, so "flag.PNG" gives "png"; a name
            // with no dot, a dot only at the start such as ".png", or a trailing dot gives null.
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }
    }
}
