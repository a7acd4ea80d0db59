/*
 * Builds a modal alert dialog on BG_TOptionDialog, with an icon column beside a stack of message,
 * info text and optional component. Each part is hidden while it is empty or null. The title is
 * kept separately and is passed to the window only while titleVisible is true, which starts false
 * on Mac OS X. Both constructors build the layout through initialize.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class BG_TAlertDialog extends BG_TOptionDialog
{
  private JLabel mIcon;
  private JTextArea mMessage;
  private JTextArea mInfo;
  private boolean mTitleVisible;
  /**
   * Keeps the last title even while it is hidden, so it can be shown again later.
   */
  private String mTitle;
  private JPanel mIconContainer;
  private JPanel mOptionalContentContainer;
  /**
   * Kept so it can be removed from its container when it is replaced.
   */
  private Component mOptionalContent;
  private BG_TLineBox mContent;
  /**
   * Base gap between the icon column and the text; setOptionalContent may reduce it.
   */
  private int mIconTextGap;

  /**
   * Demo that shows a save-changes prompt with a checkbox as optional content.
   */
  public static void main(String[] args)
  {
    BG_TAlertDialog dialog = new BG_TAlertDialog((JFrame) null);

    dialog.setMessage("Do you want to save the changes you made in the document “Untitled”?");
    dialog.setInfo("Your changes will be lost if you don't save them.");

    JCheckBox checkBox = new JCheckBox("Do not ask again.");
    checkBox.setBorder(BorderFactory.createEmptyBorder());

    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new BorderLayout());
    p.setBorder(new EmptyBorder(0, 0, 5, 0));
    p.add(checkBox, BorderLayout.NORTH);

    dialog.setOptionalContent(p);

    dialog.getYesButton().setVisible(true);
    dialog.getYesButton().setText("Save...");
    dialog.getCancelButton().setVisible(true);
    dialog.getNoButton().setVisible(true);
    dialog.getNoButton().setText("Don't Save");

    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  public BG_TAlertDialog()
  {
    initialize();
  }

  public BG_TAlertDialog(Window owner)
  {
    super(owner);
    initialize();
  }

  public void setMessageColumns(int columns)
  {
    this.mMessage.setColumns(columns);
  }

  public void setMessage(String msg)
  {
    this.mMessage.setText(msg);
    // Null or empty text hides the area, so it takes no space.
    this.mMessage.setVisible((msg != null) && (msg.length() > 0));
  }

  public void setInfo(String info)
  {
    this.mInfo.setText(info);
    this.mInfo.setVisible((info != null) && (info.length() > 0));
  }

  public void setOptionalContent(Component content)
  {
    // The previous component is removed first; otherwise the container would hold both.
    if (this.mOptionalContent != null)
    {
      this.mOptionalContentContainer.remove(this.mOptionalContent);
      repaint();
    }

    this.mOptionalContent = content;

    if (this.mOptionalContent != null)
    {
      this.mOptionalContentContainer.add(this.mOptionalContent, "Both");
    }

    Insets contentInsets = null;

    if ((this.mOptionalContent instanceof BG_IInsetable))
    {
      BG_IInsetable ins = (BG_IInsetable)this.mOptionalContent;
      contentInsets = ins.getInsetableMarginInsets();
    }

    // The gap shrinks by the content's left margin so its visible edge lines up with the text; for
    // example, a left inset of 4 gives a gap of 15.
    if (contentInsets != null)
      this.mContent.setGap(this.mIconTextGap - contentInsets.left);
    else
    {
      this.mContent.setGap(this.mIconTextGap);
    }
    this.mOptionalContentContainer.setVisible(this.mOptionalContent != null);
  }

  public void setIcon(Icon icon)
  {
    this.mIcon.setIcon(icon);
    this.mIconContainer.setVisible(icon != null);
  }

  /**
   * Toggling applies the stored title again, or blanks the window title while keeping the stored
   * value.
   */
  public void setTitleVisible(boolean titleVisible)
  {
    this.mTitleVisible = titleVisible;
    if (this.mTitleVisible)
      super.setTitle(this.mTitle);
    else
      super.setTitle("");
  }

  public boolean isTitleVisible()
  {
    return this.mTitleVisible;
  }

  @Override
  public void setTitle(String title)
  {
    // The title is always stored but reaches the window only when it is visible, so a title set
    // while hidden appears once it is toggled on.
    this.mTitle = title;
    if (this.mTitleVisible)
      super.setTitle(this.mTitle);
  }

  @Override
  public String getTitle()
  {
    // Returns "" while the title is hidden, even if a title is stored.
    if (this.mTitleVisible)
      return this.mTitle;
    return "";
  }

  public Component getOptionalContent()
  {
    return this.mOptionalContent;
  }

  private void initialize()
  {
    setResizable(false);
    setHeightForWidth(true);
    setModal(true);

    // The title starts hidden on Mac OS X and shown elsewhere.
    if (BG_TSystem.MAC_OS_X)
      this.mTitleVisible = false;
    else
    {
      this.mTitleVisible = true;
    }
    this.mIconTextGap = 19;

    this.mIcon = new JLabel();

    if (BG_TSystem.MAC_OS_X)
      this.mIcon.setBorder(new EmptyBorder(0, 9, 0, 0));
    else
      this.mIcon.setBorder(new EmptyBorder(0, 6, 0, 0));
    this.mIconContainer = new BG_TPageBox();
    this.mIconContainer.add(this.mIcon, "None");
    this.mIconContainer.setVisible(false);

    this.mMessage = new JTextArea();
    this.mMessage.setOpaque(false);
    this.mMessage.setEditable(false);
    this.mMessage.setFocusable(false);
    this.mMessage.setLineWrap(true);
    this.mMessage.setWrapStyleWord(true);
    this.mMessage.setBorder(new EmptyBorder(0, 0, 8, 0));
    this.mMessage.setVisible(false);
    // A zero minimum size lets the layout narrow the text areas below their text width.
    this.mMessage.setMinimumSize(new Dimension(0, 0));
    if (BG_TSystem.MAC_OS_X)
    {
      this.mMessage.setColumns(26);
      // Style 1 is Font.BOLD.
      this.mMessage.setFont(this.mMessage.getFont().deriveFont(1));
    }
    else {
      this.mMessage.setColumns(42);
    }
    this.mInfo = new JTextArea();
    this.mInfo.setOpaque(false);
    this.mInfo.setEditable(false);
    this.mInfo.setFocusable(false);
    // Requests a smaller text size from look-and-feels that honour this client property.
    this.mInfo.putClientProperty("JComponent.sizeVariant", "small");
    this.mInfo.setLineWrap(true);
    this.mInfo.setWrapStyleWord(true);
    this.mInfo.setBorder(new EmptyBorder(0, 0, 14, 0));
    this.mInfo.setVisible(false);
    this.mInfo.setMinimumSize(new Dimension(0, 0));

    this.mOptionalContentContainer = new BG_TPageBox();
    this.mOptionalContentContainer.setVisible(false);

    BG_TPageBox layout = new BG_TPageBox();

    layout.add(this.mMessage, "Horizontal");
    layout.add(this.mInfo, "Horizontal");
    layout.add(this.mOptionalContentContainer, "Both");

    // Starts with the base gap; setOptionalContent adjusts it later.
    this.mContent = new BG_TLineBox(this.mIconTextGap);

    if (!BG_TSystem.MAC_OS_X) {
      this.mContent.setBorder(new EmptyBorder(5, 0, 0, 0));
    }
    this.mContent.add(this.mIconContainer, "Vertical");
    this.mContent.add(layout, "Both");

    setContent(this.mContent);

    // Sets a default icon, which also makes the icon column visible.
    setIcon(UIManager.getIcon("OptionPane.questionIcon"));
  }
}
