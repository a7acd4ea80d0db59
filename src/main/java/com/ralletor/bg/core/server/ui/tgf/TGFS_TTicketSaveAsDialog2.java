/*
 * Shows a modal dialog that asks for a ticket name, tags, scope and save options, and hands the
 * choices back as a seven-slot array. The caller builds the dialog with a job reference and a
 * proposed name, may set a task name, tags provider and option values, then calls Show(), which
 * blocks while the modal dialog is visible. Before the dialog closes, yes() checks the typed name
 * against any existing ticket with the same full name and may refuse or ask first. Job-scope radio
 * buttons appear only when the job has a name. Picking job scope clears and disables the public,
 * locked and tags inputs. The static sWasPrevJob carries the last chosen scope from one dialog
 * instance to the next.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButtonClicker;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class TGFS_TTicketSaveAsDialog2 extends BG_TOptionDialog {
   /**
    * Shared by every instance. createContent reads it to preselect a scope, and Show writes it
    * back after the dialog closes. It starts true, so the first dialog for a named job preselects
    * job scope.
    */
   private static boolean sWasPrevJob = true;
   private BG_TJFRef mJob;
   private BG_TFilteredTextField mTicketName;
   private JLabel mTagsLabel;
   private BG_TTagsField mTagsField;
   private String mTaskName;
   private JRadioButton mSaveAsJobTicketRadioButton;
   private boolean mShowOptions;
   private JPanel mOptionsPanel;
   private BG_TCheckBox mAddToFavorites;
   private BG_TCheckBox mPublic;
   private BG_TCheckBox mLocked;
   private BG_TUserInfo mLockedBy;
   /**
    * Slots: 0 name, 1 job reference (null for global scope), 2 add-to-favorites, 3 public, 4 tags,
    * 5 locked, 6 lock owner. Only yes() and cancel() write slots 0 and 1, so they stay null if the
    * window is closed another way.
    */
   private Object[] mResult = new Object[7];

   /**
    * Package-level access to the remembered scope, so other code can read or preset it before a
    * dialog is built.
    */
   static void SetWasPrevJob(boolean b) {
      sWasPrevJob = b;
   }

   static boolean GetWasPrevJob() {
      return sWasPrevJob;
   }

   public TGFS_TTicketSaveAsDialog2(Window window, BG_TJFRef mJobRef, String name) {
      super(window);
      this.setModal(true);
      // The dialog is hidden, not disposed, so Show() can still read the widgets after it closes.
      this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      this.initialize(mJobRef, name);
   }

   /**
    * A null monitor removes any provider from the tags field. Otherwise the field gets a provider
    * built on the monitor.
    */
   public void setTicketMonitor(TGFS_TTicketMonitor monitor) {
      if (monitor == null) {
         this.mTagsField.setTagsProvider(null);
      } else {
         this.mTagsField.setTagsProvider(new TGFS_TTicketTagsProvider(monitor));
      }

   }

   /**
    * The overwrite checks in yes() need this. While it is null, yes() loads no ticket and confirms
    * without asking.
    */
   public void SetTaskName(String taskName) {
      mTaskName = taskName;
   }

   /**
    * Packs the dialog, fixes its minimum size to the packed size and centres it on the screen. It
    * then blocks in setVisible until the dialog is hidden, and builds the result from the widgets,
    * which still exist because closing only hides the dialog.
    */
   public Object[] Show() {
      this.pack();
      this.setMinimumSize(this.getSize());
      this.setLocationRelativeTo(null);
      // The scope checks are queued rather than run now, so they run while the modal dialog is up.
      // Any alert they raise then appears over a visible parent.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            TGFS_TTicketSaveAsDialog2.this.validateState();
         }
      });
      this.setVisible(true);
      // Without scope buttons (the job has no name) the remembered scope is left as it was.
      if (this.mSaveAsJobTicketRadioButton != null) {
         sWasPrevJob = this.mSaveAsJobTicketRadioButton.isSelected();
      }

      // With options hidden, slots 2, 3 and 5 are false and slot 6 is null, whatever the
      // checkboxes hold. Tags in slot 4 are read in either case.
      mResult[2] = this.mShowOptions ? this.mAddToFavorites.isSelected() : false;
      mResult[3] = this.mShowOptions ? this.mPublic.isSelected() : false;
      mResult[4] = this.mTagsField.getTags();
      mResult[5] = this.mShowOptions ? this.mLocked.isSelected() : false;
      // The lock owner is mLockedBy when that is set, either by setLockedBy or by yes() for a new
      // ticket. Otherwise it is the current user.
      mResult[6] = this.mShowOptions ? (this.mLocked.isSelected() ? ( mLockedBy != null ? mLockedBy : UserInfo.Who() ) : null) : null;
      return this.mResult;
   }

   /**
    * Each early return leaves the dialog open so the user can change the name or scope. Only the
    * final call to the base class goes ahead with the save.
    */
   public void yes() {
      BG_TJFRef job = null;
      String jobId = null;
      String name = this.mTicketName.getText();
      // An empty name becomes null. That skips the existence check, and slot 0 returns null just
      // as it does for a cancel.
      if (name.isEmpty()) {
         name = null;
      }

      // The job and its id are used only when job scope is selected. Global scope, or no scope
      // buttons at all, gives a null job and a null jobId.
      if (this.mSaveAsJobTicketRadioButton != null && this.mSaveAsJobTicketRadioButton.isSelected()) {
         job = this.mJob;
         if (job != null) {
            jobId = job.GetJID();
         }
      }

      this.mResult[0] = name;
      this.mResult[1] = job;
      AT_TTicket ticket = null;
      if (this.mTaskName != null && name != null) {
         String fullName = TGFS_TTicket.MakeFullTicketName(jobId, this.mTaskName, name);
         // The default-ticket guard applies only to global names (jobId null). A job-scoped ticket
         // never counts as the default one.
         if (jobId == null && TGFS_TTicket.IsDefaultTicketName(fullName)) {
            Msg.err(this, Loc.translate("tgf.message.OVERWRITE_DEFAULT_TICKET"), Loc.translate("tgf.info.OVERWRITE_DEFAULT_TICKET"));
            return;
         }

         // Any failure while loading is treated as "no such ticket", so the save goes ahead as a
         // new ticket.
         try {
            ticket = TGFS_TTicket.LoadTicket(fullName);
         } catch (Throwable e) {
         }
      }

      if (ticket != null) {
         // 1 means the plain replace question is still to be asked. The locked branch sets it to 0
         // because the user has already confirmed there.
         int askReplace = 1;
         if (ticket.Locked()) {
            BG_TUserInfo lockedBy = ticket.LockedBy();
            // A locked ticket with no owner counts as a system ticket and can never be
            // overwritten.
            if (lockedBy == null) {
               Msg.err(this, Loc.translate("tgf.message.OVERWRITE_SYSTEM_TICKET", name), Loc.translate("tgf.info.OVERWRITE_SYSTEM_TICKET"));
               return;
            }

            // A lock held by another user blocks the save unless the current user is an
            // administrator. The owner or an administrator still has to confirm.
            if (!lockedBy.equals(UserInfo.Who()) && !BG_TPerm.IsAdministrator()) {
               Msg.err(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_BY_TICKET", name, lockedBy.toString2()), Loc.translate("tgf.info.OVERWRITE_LOCKED_BY_TICKET"));
               return;
            }

            int answer = Msg.yesc(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKET", name), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.SAVE_ANYWAY"), null, true);
            if (Msg.YES != answer) {
               return;
            }

            askReplace = 0;
         }

         if (askReplace != 0 && Msg.yesc(this, Loc.translate("tgf.message.REPLACE_TICKET", name), Loc.translate("tgf.info.TICKET_ALREADY_EXISTS"), Loc.translate("tgf.button.REPLACE")) != Msg.YES) {
            return;
         }
      } else {
         // A ticket that does not exist yet takes the current user as its lock owner. For an
         // existing ticket, mLockedBy keeps whatever setLockedBy gave it.
         mLockedBy = UserInfo.Who();
      }

      super.yes();
   }

   /**
    * Clearing slot 0 lets callers detect a cancel by a null name. Show still fills slots 2 to 6
    * afterwards.
    */
   public void cancel() {
      this.mResult[0] = null;
      super.cancel();
   }

   /**
    * The content pane's components are freed through BG_TFree before the base dialog is disposed.
    */
   public void dispose() {
      BG_TFree.BGFree(this.getContentPane());
      super.dispose();
   }

   /**
    * Hides or shows both the tags row and the options panel together, then repacks so the dialog
    * height follows.
    */
   public void SetShowSaveOptions(boolean b) {
      this.mShowOptions = b;
      this.mTagsLabel.setVisible(b);
      this.mTagsField.getScrollPane().setVisible(b);
      this.mOptionsPanel.setVisible(b);
      this.pack();
   }

   public void setPublic(boolean mPublic) {
      this.mPublic.setSelected(mPublic);
   }

   /**
    * locked must not be null, because it is unboxed for setSelected.
    */
   public void setLocked(Boolean locked) {
      this.mLocked.setSelected(locked);
   }

   public void setLockedBy(BG_TUserInfo lockedBy) {
      mLockedBy = lockedBy;
   }

   /**
    * A null tag list is stored as an empty array.
    */
   public void setTags(String[] tags) {
      this.mTagsField.setTags(tags == null ? new String[0] : tags);
   }

   private void initialize(BG_TJFRef jobRef, String tName) {
      this.mJob = new BG_TJFRef(jobRef);
      this.setTitle(Loc.translate("tgf.caption.SAVEAS"));
      this.setResizable(false);
      this.setContent(this.createContent());
      // On macOS the left and right content insets are narrowed to 5.
      if (BG_TSystem.MAC_OS_X) {
         Insets insets = this.getContentInsets();
         insets.left = 5;
         insets.right = 5;
         this.setContentInsets(insets);
      }

      // mShowOptions is still false here, so tags and options start hidden until
      // SetShowSaveOptions(true) is called.
      this.SetShowSaveOptions(this.mShowOptions);
      // A null name falls back to "untitled". Selecting all the text means the first keystroke
      // replaces it.
      if (tName != null) {
         this.mTicketName.setText(tName);
      } else {
         this.mTicketName.setText("untitled");
      }

      this.mTicketName.selectAll();
   }

   private JPanel createContent() {
      JLabel saveAsLabel = new JLabel(Loc.translate("tgf.label.SAVE_AS"));
      this.mTicketName = new BG_TFilteredTextField(30);
      // Typing is limited to the characters TGFS_TTicket allows in ticket names.
      this.mTicketName.SetFilter(TGFS_TTicket.sTicketNameChars);
      this.mTagsLabel = new JLabel(Loc.translate("tgf.label.TAGS"));
      this.mTagsField = new BG_TTagsField();
      this.mAddToFavorites = new BG_TCheckBox(Loc.translate("tgf.cap.AddToFavorites"));
      this.mPublic = new BG_TCheckBox(Loc.translate("tgf.cap.SaveAsPublic"));
      this.mLocked = new BG_TCheckBox(Loc.translate("tgf.cap.Locked"));
      this.mOptionsPanel = new BG_TPageBox();
      if (BG_TSystem.MAC_OS_X) {
         this.mOptionsPanel.setBorder(new CompoundBorder(UIManager.getBorder("InsetBorder.aquaVariant"), new EmptyBorder(0, 0, 4, 0)));
      } else {
         this.mOptionsPanel.setBorder(new CompoundBorder(BorderFactory.createTitledBorder(Loc.translate("tgf.cap.OPTIONS")), new EmptyBorder(0, 0, 4, 0)));
      }

      BG_TParameterGroup group = new BG_TParameterGroup(false);
      this.mOptionsPanel.add(new BG_TParameterContainer(group, this.mAddToFavorites));
      this.mOptionsPanel.add(new BG_TParameterContainer(group, this.mPublic));
      JLabel scopeLabel = new JLabel(Loc.translate("tgf.cap.scope"));
      JLabel globalOnlyLabel = null;
      JPanel jobPanel = null;
      JPanel globalPanel = null;
      String jobName = this.mJob.Name();
      // Scope buttons exist only for a named job. Otherwise the scope row is a plain global label
      // and mSaveAsJobTicketRadioButton stays null, which every scope check in this class tests
      // for.
      if (jobName != null) {
         this.mSaveAsJobTicketRadioButton = new JRadioButton();
         this.mSaveAsJobTicketRadioButton.setBorder(BorderFactory.createEmptyBorder());
         JRadioButton globalButton = new JRadioButton();
         globalButton.setBorder(BorderFactory.createEmptyBorder());
         ButtonGroup buttonGroup = new ButtonGroup();
         buttonGroup.add(this.mSaveAsJobTicketRadioButton);
         buttonGroup.add(globalButton);
         // Both buttons share one handler, so every scope change re-runs validateState.
         TGFS_TTicketSaveAsDialog2.ScopeChangedHandler handler = new TGFS_TTicketSaveAsDialog2.ScopeChangedHandler();
         this.mSaveAsJobTicketRadioButton.addActionListener(handler);
         globalButton.addActionListener(handler);
         JLabel jobLabel = new JLabel(jobName, TGFS_TTicketSelectionModel.GetTicketIcon(1), SwingConstants.LEFT);
         BG_TButtonClicker.installClicker(this.mSaveAsJobTicketRadioButton, jobLabel);
         jobPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
         jobPanel.add(this.mSaveAsJobTicketRadioButton);
         jobPanel.add(jobLabel);
         JLabel globalLabel = new JLabel(Loc.translate("tgf.nam.global"), TGFS_TTicketSelectionModel.GetTicketIcon(0), SwingConstants.LEFT);
         BG_TButtonClicker.installClicker(globalButton, globalLabel);
         globalPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
         globalPanel.add(globalButton);
         globalPanel.add(globalLabel);
         // The scope preselected here comes from the last dialog closed, not from this job.
         if (sWasPrevJob) {
            this.mSaveAsJobTicketRadioButton.setSelected(true);
         } else {
            globalButton.setSelected(true);
         }
      } else {
         Loc.translate("tgf.nam.job");
         globalOnlyLabel = new JLabel(Loc.translate("tgf.nam.global"), TGFS_TTicketSelectionModel.GetTicketIcon(0), SwingConstants.LEFT);
      }

      // Rows are name, tags, scope (one or two rows), then options spanning both columns.
      JPanel content = new JPanel(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.EAST;
      constraints.insets.left = 30;
      constraints.insets.right = 5;
      content.add(saveAsLabel, constraints);
      ++constraints.gridx;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0D;
      constraints.insets.left = 0;
      constraints.insets.right = 30;
      content.add(this.mTicketName, constraints);
      constraints.gridx = 0;
      ++constraints.gridy;
      constraints.insets.top = 4;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.EAST;
      constraints.insets.left = 30;
      constraints.insets.right = 5;
      content.add(this.mTagsLabel, constraints);
      ++constraints.gridx;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0D;
      constraints.insets.left = 0;
      constraints.insets.right = 30;
      content.add(this.mTagsField.getScrollPane(), constraints);
      constraints.gridx = 0;
      ++constraints.gridy;
      // The scope row gets a larger top gap than the tags row (10 against 4).
      constraints.insets.top = 10;
      constraints.insets.left = 30;
      constraints.insets.right = 5;
      constraints.weightx = 0.0D;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.EAST;
      content.add(scopeLabel, constraints);
      // Without a job, the global label fills column 1 of the scope row and the next row starts
      // below it.
      if (globalOnlyLabel != null) {
         constraints.gridx = 1;
         constraints.insets.left = 0;
         constraints.insets.right = 30;
         constraints.anchor = GridBagConstraints.WEST;
         content.add(globalOnlyLabel, constraints);
         ++constraints.gridy;
         constraints.gridx = 0;
      }

      // With a job, the job option shares the scope label's row and the global option goes on the
      // row below, both in column 1.
      if (jobPanel != null) {
         constraints.gridx = 1;
         constraints.insets.left = 0;
         constraints.insets.right = 30;
         constraints.anchor = GridBagConstraints.WEST;
         content.add(jobPanel, constraints);
         ++constraints.gridy;
         content.add(globalPanel, constraints);
         ++constraints.gridy;
         constraints.gridx = 0;
      }

      // Outside macOS, the titled border gets 5 more pixels above it.
      if (!BG_TSystem.MAC_OS_X) {
         constraints.insets.top += 5;
      }

      constraints.gridx = 0;
      constraints.weightx = 1.0D;
      constraints.insets.left = 0;
      constraints.insets.right = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // The options panel spans both columns with no side insets, so it lines up with the dialog
      // edges.
      constraints.gridwidth = 2;
      content.add(this.mOptionsPanel, constraints);
      this.getYesButton().setText(Loc.translate("tgf.caption.SAVE"));
      this.getYesButton().setVisible(true);
      this.getCancelButton().setVisible(true);
      this.setDefaultButton(this.getYesButton());
      this.setDefaultCancelButton(this.getCancelButton());
      return content;
   }

   /**
    * Job scope is incompatible with public, locked and tags. Each is cleared and disabled while
    * job scope is selected, and enabled again for global scope, though cleared values are not
    * restored. For example, a caller presets setPublic(true) and job scope is remembered: when
    * Show runs, an alert explains the rule and Public is unticked. Locked and tags are cleared
    * without an alert. Without scope buttons nothing changes.
    */
   private void validateState() {
      if (this.mSaveAsJobTicketRadioButton != null && this.mPublic != null) {
         if (this.mSaveAsJobTicketRadioButton.isSelected() && this.mPublic.isSelected()) {
            BG_TAlertDialog dialog = new BG_TAlertDialog(this);
            dialog.setMessage(Loc.translate("tgf.info.JobTicketCannotBePublic"));
            dialog.getYesButton().setVisible(true);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            this.mPublic.setSelected(false);
         }

         this.mPublic.setEnabled(!this.mSaveAsJobTicketRadioButton.isSelected());
      }

      if (this.mSaveAsJobTicketRadioButton != null && this.mLocked != null) {
         if (this.mSaveAsJobTicketRadioButton.isSelected() && this.mLocked.isSelected()) {
            this.mLocked.setSelected(false);
         }

         this.mLocked.setEnabled(!this.mSaveAsJobTicketRadioButton.isSelected());
      }

      if (this.mSaveAsJobTicketRadioButton != null && this.mTagsField != null) {
         if (this.mSaveAsJobTicketRadioButton.isSelected() && this.mTagsField.getTags().length > 0) {
            this.mTagsField.setTags(new String[0]);
         }

         this.mTagsField.setEnabled(!this.mSaveAsJobTicketRadioButton.isSelected());
      }

      if (this.mSaveAsJobTicketRadioButton != null && this.mTagsLabel != null) {
         this.mTagsLabel.setEnabled(!this.mSaveAsJobTicketRadioButton.isSelected());
      }

   }

   private class ScopeChangedHandler implements ActionListener {
      private ScopeChangedHandler() {
      }

      public void actionPerformed(ActionEvent event) {
         TGFS_TTicketSaveAsDialog2.this.validateState();
      }
   }
}
