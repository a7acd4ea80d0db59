/*
 * Shows a ticket's name, task type, creation time and user in read-only labels, and lets the user
 * edit its tags, description and public and locked flags. setTicket loads a ticket into the
 * widgets, and edits are then written straight into that same ticket object. Each change is
 * announced to registered UndoableEditListeners as an AbstractUndoableEdit whose undo and redo
 * restore both the ticket and the widget. Text edits are framed by focus: focusGained stores the
 * old value in mUndoableEdit, and focusLost compares it, writes the change and fires the event.
 * Checkbox edits fire at once from ItemHandler, which is detached whenever code itself sets a
 * checkbox, so only user clicks become edits.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Represents the properties of a ticket. Allows for editing some of its
 * properties like description, tags and the public and locked flags.
 */
public class TGFS_TTicketPropertiesPanel extends BG_TPageBox {

    private JTextArea mDescriptionArea;

    private BG_TLabel mNameLabel;
    private JLabel mTaskTypeLabel;
    private JLabel mModificationDate;
    private JLabel mModifiedBy;

    private JLabel mTaskIconLabel;

    private BG_TTagsField mTagsField;
    private JCheckBox mPublicToggle;
    private JCheckBox mLockedToggle;

    /**
     * Starts as a fresh AT_TTicket so the handlers and commit() have an object to write into
     * before setTicket is called. After that it is the caller's own ticket, which every edit
     * changes in place.
     */
    private AT_TTicket mTicket;

    private FocusHandler mFocusHandler;
    private ItemHandler mItemHandler;

    private EventListenerList mListeners = new EventListenerList();

    /**
     * Pending text edit shared by both handlers. FocusHandler creates it on focus gain, holding
     * the old value, and fills in the new value on focus loss only if the text changed.
     */
    private AbstractUndoableEdit mUndoableEdit;

    /**
     * The no-argument SimpleDateFormat uses the default pattern of the default locale.
     */
    private DateFormat mDateFormat = new SimpleDateFormat();

    /**
     * constructor
     */
    public TGFS_TTicketPropertiesPanel() {
        super();

        // Placeholder ticket only; setTicket replaces it.
        mTicket = new AT_TTicket();

        mFocusHandler = new FocusHandler();
        mItemHandler = new ItemHandler();

        mDescriptionArea = new JTextArea(5, 28);
        mDescriptionArea.addFocusListener(mFocusHandler);
        mDescriptionArea.setLineWrap(true);
        mDescriptionArea.setWrapStyleWord(true);
        BG_TTextAreaScrollPane descrScrollPane = new BG_TTextAreaScrollPane(mDescriptionArea);


        mNameLabel = new BG_TLabel();
        mNameLabel.setFont(mNameLabel.getFont().deriveFont(Font.BOLD));
        mNameLabel.setMinimumWidth(0);
        mNameLabel.setTextSelectable(true);
        mNameLabel.setAutoCreateDefaultToolTipText(true);

        mTaskTypeLabel = BG_TLabel.createValueLabel();
        mModificationDate = BG_TLabel.createValueLabel();
        mModifiedBy = BG_TLabel.createValueLabel();

        mTaskIconLabel = BG_TLabel.createValueLabel();

        mTagsField = new BG_TTagsField();
        mTagsField.setColumns(28);
        mTagsField.setRows(3);
        mTagsField.setMultiline(true);
        mTagsField.setLineSpacing(1);
        mTagsField.addFocusListener(mFocusHandler);
        mPublicToggle = new BG_TCheckBox(Loc.translate("tgf.cap.SaveAsPublic"));
        mPublicToggle.addItemListener(mItemHandler);
        mLockedToggle = new BG_TCheckBox(Loc.translate("tgf.cap.Locked"));
        mLockedToggle.addItemListener(mItemHandler);

        // Every row, including the three added to tmpLabelPage, is built with this one group
        // instance.
        BG_TParameterGroup tmpGroup = new BG_TParameterGroup(true);

        BG_TPageBox tmpLabelPage = new BG_TPageBox();
        tmpLabelPage.add(new BG_TParameterContainer(tmpGroup, mNameLabel, new JLabel(Loc.translate("tgf.label.NAME"))));
        tmpLabelPage.add(new BG_TParameterContainer(tmpGroup, mTaskTypeLabel, new JLabel(Loc.translate("tgf.ticprop.lab.tasktype"))));
        tmpLabelPage.add(new BG_TParameterContainer(tmpGroup, mModificationDate, new JLabel(Loc.translate("tgf.ticprop.lab.modificationdate"))));

        JPanel tmpIconPanel = new JPanel(new BorderLayout());
        tmpIconPanel.add(mTaskIconLabel, BorderLayout.PAGE_START);
        final JPanel descriptionPanel = new JPanel(new BorderLayout(4, 0));
        descriptionPanel.add(tmpLabelPage, BorderLayout.CENTER);
        descriptionPanel.add(tmpIconPanel, BorderLayout.LINE_END);

        // The name, task type and date rows sit to the left of the task icon, which PAGE_START
        // pins to the top of its column.
        add(descriptionPanel, "Horizontal");

        add(new BG_TParameterContainer(tmpGroup, mModifiedBy, new JLabel(Loc.translate("tgf.ticprop.lab.modifiedby"))));

        add(new BG_TParameterContainer(tmpGroup, mTagsField.getScrollPane(), new JLabel(Loc.translate("tgf.label.TAGS")), 1));
        add(new BG_TParameterContainer(tmpGroup, mPublicToggle));
        add(new BG_TParameterContainer(tmpGroup, mLockedToggle));

        add(new BG_TParameterContainer(tmpGroup, descrScrollPane, new JLabel(Loc.translate("tgf.ticprop.lab.description")), 2));
    }

    /**
     * sets the ticket.
     * @param ticket ticket
     */
    public void setTicket(AT_TTicket ticket) {
        // The reference is kept, not copied, so later edits and commit() change the caller's
        // ticket.
        mTicket = ticket;

        mNameLabel.setText(TGFS_TTicket.ShortTicketName(ticket.Name()));
        // When no application is found for the task name, the task type label and the icon keep
        // whatever the previous ticket set.
        TGF_TApplication app = TGFS_TActions.GetApplication(ticket.TaskName());
        if (app != null) {
            String taskName = app.getLocalizedTaskName();
            if (TGFS_TTicket.IsChainTicket(ticket)) {
                taskName +=  " " + Loc.translate("tgf.cap.wf");
            }
            mTaskTypeLabel.setText(taskName);

            updateTaskIcon(app);
        }

        // Only the checkbox display is forced to locked for a default ticket that is not in a job
        // folder. The listener is detached while it is set, so the ticket's own flag is left
        // unchanged.
        boolean isLocked = ticket.Locked();

        // the default ticket is always shown as locked
        if (TGFS_TTicket.IsDefaultTicketName(ticket.Name()) && (TGFS_TTicket.JobFolderFromTicketName(ticket.Name()) == null))
             isLocked = true;

        // The label captioned as modification date shows CreationTime. A null time clears the
        // label so the previous ticket's date is not left behind.
        if(ticket.CreationTime() != null) {
            mModificationDate.setText(mDateFormat.format(ticket.CreationTime()));
        }
        else {
            mModificationDate.setText("");
        }

        if(ticket.UserName() != null) {
            mModifiedBy.setText(ticket.UserName().toString2());
        }
        else {
            mModifiedBy.setText("");
        }

        String[] tags = ticket.getTags();
        // A null tag array is shown as an empty field.
        mTagsField.setTags((tags == null) ? new String[] {} : tags);

        // ItemHandler is detached around setSelected so that loading a ticket neither writes the
        // flag back nor fires a ChangePublicEdit or ChangeLockedEdit.
        mPublicToggle.removeItemListener(mItemHandler);
        mPublicToggle.setSelected(ticket.Public());
        mPublicToggle.addItemListener(mItemHandler);

        mLockedToggle.removeItemListener(mItemHandler);
        mLockedToggle.setSelected(isLocked);
        mLockedToggle.addItemListener(mItemHandler);


        // The description is loaded last and does not pass through FocusHandler, so loading
        // creates no undoable edit.
        mDescriptionArea.setText(ticket.GetUsrDescription());
    }

    /**
     * adds an undoable edit listener.
     * @param l listener
     */
    public void addUndoableEditListener(UndoableEditListener l) {
        // Listeners are stored under the UndoableEditListener class key, which
        // fireUndoableEditEvent matches against.
        mListeners.add(UndoableEditListener.class, l);
    }

    /**
     * removes an undoable edit listener
     * @param l listener
     */
    public void removeUndoableEditListener(UndoableEditListener l) {
        mListeners.remove(UndoableEditListener.class, l);
    }

    /**
     * gets the tags field.
     * @return text field
     */
    public BG_TTagsField getTagsField() {
        return mTagsField;
    }

    /**
     * gets the public toggle component.
     * @return public toggle
     */
    public JCheckBox getPublicToggle() {
        return mPublicToggle;
    }

    /**
     * gets the locked toggle component.
     * @return locked toggle
     */
    public JCheckBox getLockedToggle() {
        return mLockedToggle;
    }

    /**
     * gets the description area.
     * @return description area
     */
    public JTextArea getDescriptionArea() {
        return mDescriptionArea;
    }

    /**
     * applies changes from the ui to the ticket.
     */
    public void commit() {
        // Copies only the description and tags from the widgets. The public and locked flags need
        // no copy, because ItemHandler writes them to the ticket on every click.
        mTicket.SetUsrDescription(mDescriptionArea.getText());
        mTicket.setTags(mTagsField.getTags());
    }

    /**
     * frees the resources etc.
     */
    public void dispose() {
        // Detaches the focus handler from the tags field and description area and the item handler
        // from the public toggle.
        mTagsField.removeFocusListener(mFocusHandler);
        mPublicToggle.removeItemListener(mItemHandler);
        mDescriptionArea.removeFocusListener(mFocusHandler);
    }

    /**
     * raises an undoable edit event
     * @param e event
     */
    protected void fireUndoableEditEvent(UndoableEditEvent e) {
        // The array holds class/listener pairs. For two listeners it has length 4, so the loop
        // visits index 2 and then index 0, and each listener sits at i+1.
        Object[] listeners = mListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i-=2) {
            if (listeners[i] == UndoableEditListener.class) {
                ((UndoableEditListener)listeners[i+1]).undoableEditHappened(e);
            }
        }
    }

    private void updateTaskIcon(TGF_TApplication aApp) {
        if (aApp != null) {
            try {
                ImageIcon icon = aApp.GetIcon();
                if (icon != null) {
                    // Workflow tickets get a composed icon. Any other ticket uses the
                    // application's icon unchanged.
                    if (TGFS_TTicket.IsChainTicket(mTicket)) {
                        // overlay the workflow symbol at the bottom right of the task icon
                        Image image = icon.getImage();
                        int imageWidth  = image.getWidth(null);
                        int imageHeight = image.getHeight(null);
                        // ARGB keeps any transparency of the original icon in the copy.
                        BufferedImage bufImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

                        Graphics2D bufImgGraphics = bufImg.createGraphics();
                        bufImgGraphics.drawImage(image, 0, 0, null);
                        Image wfSymbol = BG_TImageIcon.LoadImageFor("task_workflow").getImage();
                        // The symbol's bottom-right corner meets the icon's. A 32x32 icon and a
                        // 12x12 symbol place the symbol at (20, 20).
                        bufImgGraphics.drawImage(wfSymbol,
                                                 imageWidth-wfSymbol.getWidth(null),
                                                 imageHeight-wfSymbol.getHeight(null),
                                                 null);
                        bufImgGraphics.dispose();
                        icon = new ImageIcon(bufImg);
                    }
                }

                // Reached for every ticket; a null icon from the application clears the label.
                mTaskIconLabel.setIcon(icon);
            }
            catch(Exception e) {
                // Any failure is only printed, and the label keeps its previous icon.
                e.printStackTrace();
            }
        }
    }

    private class FocusHandler
        implements FocusListener
    {
        public FocusHandler() {
            super();
        }

        /**
         * called when a component gained focus - user entered --
         */
        public void focusGained(FocusEvent e) {
            try {
                if (e.getSource() == mDescriptionArea) {
                    // The current text becomes the old value. The empty new value is a placeholder
                    // that focusLost replaces if the text changed.
                    mUndoableEdit = new ChangeDescriptionEdit(mDescriptionArea.getText(), "");
                }
                else if (e.getSource() == mTagsField) {
                    // The tags at the moment of focus become the old value, with an empty array as
                    // the placeholder new value.
                    mUndoableEdit = new ChangeTagsEdit(mTagsField.getTags(), new String[] {});
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * called when a components looses focus, e.g the user left the component
         */
        public void focusLost(FocusEvent e) {
            try {
                if (e.getSource() == mDescriptionArea) {
                    // The instanceof check fires an edit only when focusGained created one of the
                    // matching kind.
                    if (mUndoableEdit instanceof ChangeDescriptionEdit) {
                        UndoableEditEvent evt = null;

                        ChangeDescriptionEdit edit = (ChangeDescriptionEdit)mUndoableEdit;
                        // Leaving the area with unchanged text fires nothing. For example, "abc"
                        // changed to "abd" and then back to "abc" before focus leaves adds no undo
                        // step.
                        if (!mDescriptionArea.getText().equals(edit.mOldDescription)) {
                            mTicket.SetUsrDescription(mDescriptionArea.getText());
                            // complete the edit
                            edit.mNewDescription = mDescriptionArea.getText();
                            evt = new UndoableEditEvent(TGFS_TTicketPropertiesPanel.this, edit);
                            fireUndoableEditEvent(evt);
                        }
                    }
                }
                else if (e.getSource() == mTagsField) {
                    if (mUndoableEdit instanceof ChangeTagsEdit) {
                        // The field's commitEdit runs before the tags are read, so the comparison,
                        // the ticket and the edit all see the same tags.
                        mTagsField.commitEdit();
                        UndoableEditEvent evt = null;

                        ChangeTagsEdit edit = (ChangeTagsEdit)mUndoableEdit;
                        // Arrays.equals compares element by element in order, so reordering tags
                        // counts as a change.
                        if (!Arrays.equals(mTagsField.getTags(), edit.mOldTags)) {
                            mTicket.setTags(mTagsField.getTags());
                            // complete the edit
                            edit.mNewTags = mTagsField.getTags();
                            evt = new UndoableEditEvent(TGFS_TTicketPropertiesPanel.this, edit);
                            fireUndoableEditEvent(evt);
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class ItemHandler
        implements ItemListener
    {
        public ItemHandler() {
            super();
        }

        /**
         * the state of the public-/locked-toggle has changed
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource() == mPublicToggle) {
                // A click that checks the box gives SELECTED, so the edit records old=false and
                // new=true. Unchecking it records the reverse.
                boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
                mTicket.SetPublic(isSelected);

                // add an undoable edit
                ChangePublicEdit edit = new ChangePublicEdit(!isSelected, isSelected);
                UndoableEditEvent evt = new UndoableEditEvent(TGFS_TTicketPropertiesPanel.this, edit);
                fireUndoableEditEvent(evt);
            }
            else if (e.getSource() == mLockedToggle) {
                boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
                // The flag goes to the ticket at once and no permission is checked here. Whether
                // the toggle can be clicked depends only on its enabled state.
                mTicket.SetLocked(isSelected);

                // add an undoable edit
                ChangeLockedEdit edit = new ChangeLockedEdit(!isSelected, isSelected);
                UndoableEditEvent evt = new UndoableEditEvent(TGFS_TTicketPropertiesPanel.this, edit);
                fireUndoableEditEvent(evt);
            }
        }
    }

    private class ChangeTagsEdit
        extends AbstractUndoableEdit
    {
        private String[] mOldTags;
        private String[] mNewTags;

        public ChangeTagsEdit(String[] oldTags, String[] newTags) {
            super();

            mOldTags = oldTags;
            mNewTags = newTags;
        }

        public void undo() throws CannotUndoException {
            // AbstractUndoableEdit.undo throws CannotUndoException when the edit cannot be undone,
            // so the ticket and field are touched only after that check passes.
            super.undo();

            mTicket.setTags(mOldTags);
            // The ticket receives the stored array as is, even when it is null, while the field
            // gets an empty array instead of null.
            mTagsField.setTags((mOldTags == null) ? new String[] {} : mOldTags);
        }

        public void redo() throws CannotRedoException {
            super.redo();

            mTicket.setTags(mNewTags);
            // Same null handling as undo, applied to the new tags.
            mTagsField.setTags((mNewTags == null) ? new String[] {} : mNewTags);
        }

        public String getPresentationName() {
            return Loc.translate("tgf.ticprop.undo.changetags");
        }
    }

    private class ChangeDescriptionEdit
        extends AbstractUndoableEdit
    {
        private String mOldDescription;
        private String mNewDescription;

        public ChangeDescriptionEdit(String oldDescription, String newDescription) {
            super();

            mOldDescription = oldDescription;
            mNewDescription = newDescription;
        }

        public void undo() throws CannotUndoException {
            // Undo first writes the ticket, then the area. Setting the text does not go through
            // FocusHandler, so no new edit is fired.
            super.undo();

            mTicket.SetUsrDescription(mOldDescription);
            mDescriptionArea.setText(mOldDescription);
        }

        public void redo() throws CannotRedoException {
            super.redo();

            mTicket.SetUsrDescription(mNewDescription);
            // After redo, the area shows the new text that focusLost recorded when the edit was
            // completed.
            mDescriptionArea.setText(mNewDescription);
        }

        public String getPresentationName() {
            return Loc.translate("tgf.ticprop.undo.changedesc");
        }
    }

    private class ChangePublicEdit
        extends AbstractUndoableEdit
    {
        private boolean mOldPublic;
        private boolean mNewPublic;

        public ChangePublicEdit(boolean oldPublic, boolean newPublic) {
            super();

            mOldPublic = oldPublic;
            mNewPublic = newPublic;
        }

        public void undo() throws CannotUndoException {
            super.undo();

            mTicket.SetPublic(mOldPublic);

            // Without detaching, setSelected would trigger ItemHandler, which would write the
            // ticket again and fire a fresh edit in the middle of an undo.
            mPublicToggle.removeItemListener(mItemHandler);
            mPublicToggle.setSelected(mOldPublic);
            mPublicToggle.addItemListener(mItemHandler);
        }

        public void redo() throws CannotRedoException {
            super.redo();

            mTicket.SetPublic(mNewPublic);

            // Detached for the same reason as in undo, so that redo adds no new edit.
            mPublicToggle.removeItemListener(mItemHandler);
            mPublicToggle.setSelected(mNewPublic);
            mPublicToggle.addItemListener(mItemHandler);
        }

        public String getPresentationName() {
            return Loc.translate("tgf.ticprop.undo.changepublic");
        }
    }

    private class ChangeLockedEdit
        extends AbstractUndoableEdit
    {
        private boolean mOldLocked;
        private boolean mNewLocked;

        public ChangeLockedEdit(boolean oldLocked, boolean newLocked) {
            super();

            mOldLocked = oldLocked;
            mNewLocked = newLocked;
        }

        public void undo() throws CannotUndoException {
            super.undo();

            mTicket.SetLocked(mOldLocked);

            // Same detach pattern as ChangePublicEdit, so undoing a lock change fires no new
            // ChangeLockedEdit.
            mLockedToggle.removeItemListener(mItemHandler);
            mLockedToggle.setSelected(mOldLocked);
            mLockedToggle.addItemListener(mItemHandler);
        }

        public void redo() throws CannotRedoException {
            super.redo();

            mTicket.SetLocked(mNewLocked);

            // Redo also restores the checkbox without triggering ItemHandler.
            mLockedToggle.removeItemListener(mItemHandler);
            mLockedToggle.setSelected(mNewLocked);
            mLockedToggle.addItemListener(mItemHandler);
        }

        public String getPresentationName() {
            return Loc.translate("tgf.ticprop.undo.changelocked");
        }
    }

}
