/*
 * Builds a modal Swing dialog with caller content in the center and a row of buttons, one per
 * label passed in, right-aligned below an optional separator. Each button's action command is
 * BUTTON plus its index. A click stores that index as the return status, then passes the event to
 * the listeners registered for that exact command. Content should be set with setContent before
 * setVisible(true), which packs and centers the dialog before showing it.
 */
package com.ralletor.bg.core.server.products.comps;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BaseDlg extends JDialog implements ActionListener
{
  public static final String BUTTON_NAME_PREFFIX = "BUTTON";

  public static final int BUTTON_OK = 0;
  public static final int BUTTON_CANCEL = 1;

  public static final int BUTTON_YES = 0;
  public static final int BUTTON_NO = 1;

  public static final int RETURN_OK = 0;
  public static final int RETURN_CANCEL = 1;

  public static final int RETURN_YES = 0;
  public static final int RETURN_NO = 1;

  /**
   * Stays -1 if the dialog closes without a button press, because only actionPerformed assigns it.
   */
  protected int                    iReturnStatus    = -1;
  private JPanel                   iDlgPanel        = null;
  private JPanel                   iButtonsPanel    = null;
  protected JButton                iButtons[]       = null;
  private JSeparator               iButtonsSeparator  = null;

  /**
   * Keyed by the full action command, such as "BUTTON1", not by the bare index.
   */
  private Hashtable<String, Vector<ActionListener>> iActionListeners = new Hashtable<String, Vector<ActionListener>>();

  public BaseDlg(Dialog owner, String title, String[] aButtons)
  {
    super(owner);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // Being modal, setVisible(true) blocks until the dialog closes, so the caller can read
    // getReturnStatus right after it returns.
    setModal(true);
    setTitle(title);

    initialize(aButtons);
  }

  public BaseDlg(Frame owner, String title, String[] aButtons)
  {
    super(owner);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setModal(true);
    setTitle(title);

    initialize(aButtons);
  }

  protected void initialize(String[] aButtons)
  {
    iDlgPanel = new JPanel(new BorderLayout(0, 0));
    iDlgPanel.setBorder(new EmptyBorder(8, 8, 5, 5));

    iButtonsPanel = new JPanel(new GridBagLayout());

    iButtonsSeparator = new JSeparator();
    iButtonsSeparator.setOrientation(SwingConstants.HORIZONTAL);

    GridBagConstraints buttonsSepConstraints = new GridBagConstraints();
    buttonsSepConstraints.insets = new Insets(5, 3, 5, 3);
    buttonsSepConstraints.gridx = 0;
    buttonsSepConstraints.gridy = 0;
    // The separator spans both grid columns in row 0; the button row sits below it in column 1,
    // pushed to the east.
    buttonsSepConstraints.gridwidth = 2;
    buttonsSepConstraints.weightx = 1.0;
    buttonsSepConstraints.fill = GridBagConstraints.HORIZONTAL;

    iButtonsPanel.add(iButtonsSeparator, buttonsSepConstraints);

    JPanel buttonsPan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));

    iButtons = new JButton[aButtons.length];
    for (int i = 0; i < aButtons.length; i++)
    {
      iButtons[i] = new JButton(aButtons[i]);
      // The index suffix lets actionPerformed recover the position: the second label gets
      // "BUTTON1", which parses back to 1.
      iButtons[i].setActionCommand(BUTTON_NAME_PREFFIX + i);
      int w = iButtons[i].getFontMetrics(iButtons[i].getFont()).stringWidth(aButtons[i]);
      // Text width plus 10, but never narrower than 90: a 40-pixel label gives 90, a 120-pixel
      // label gives 130.
      iButtons[i].setPreferredSize(new Dimension(Math.max(w + 10, 90), 23));
      if (i == 0)
      {
        // Enter presses the first button, index 0, which matches BUTTON_OK and BUTTON_YES.
        getRootPane().setDefaultButton(iButtons[i]);
      }

      iButtons[i].addActionListener(this);
      buttonsPan.add(iButtons[i]);
    }

    GridBagConstraints buttonsPanConstraints = new GridBagConstraints();
    buttonsPanConstraints.insets = new Insets(5, 3, 5, 3);
    buttonsPanConstraints.gridx = 1;
    buttonsPanConstraints.gridy = 1;
    buttonsPanConstraints.weightx = 1.0;
    buttonsPanConstraints.anchor = GridBagConstraints.EAST;

    iButtonsPanel.add(buttonsPan, buttonsPanConstraints);

    iDlgPanel.add(iButtonsPanel, BorderLayout.SOUTH);

    setResizable(true);

    setContentPane(iDlgPanel);
  }

  public void setButtonSeparatorVisible(boolean visible)
  {
    iButtonsSeparator.setVisible(visible);
  }

  public int getButtonsPanelHeight()
  {
    return iButtonsPanel.getPreferredSize().height;
  }

  public void addActionListener(String aAction, ActionListener aLsitener)
  {
    // The listener list for a command is created on first registration, so any string can be used
    // as a key.
    Vector v = iActionListeners.get(aAction);

    if (v == null)
    {
      v = new Vector();
      iActionListeners.put(aAction, v);
    }

    v.add(aLsitener);
  }

  public void removeActionListener(String aAction, ActionListener aLsitener)
  {
    Vector v = iActionListeners.get(aAction);

    if (v == null)
    {
      // Nothing was registered for this command, so there is nothing to remove.
      return;
    }

    v.remove(aLsitener);
  }

  public void setVisible(boolean aFlag)
  {
    // center the dialog on its owner, or on the screen if there is none
    if (aFlag)
    {
      // Packing first makes getPreferredSize reflect the content, so the centering math uses the
      // real size.
      pack();
      if (getOwner() == null)
      {
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getPreferredSize().width) / 2,
            (Toolkit.getDefaultToolkit().getScreenSize().height - getPreferredSize().height) / 2);
      }
      else
      {
        // Offsets from the owner's position: an owner at x=100 and 600 wide, with a 200-wide
        // dialog, gives x=300.
        setLocation(getOwner().getLocation().x + (getOwner().getWidth() - getPreferredSize().width) / 2,
            getOwner().getLocation().y + (getOwner().getHeight() - getPreferredSize().height) / 2);
      }
    }

    super.setVisible(aFlag);
  }

  public void setContent(JComponent aComp)
  {
    iDlgPanel.add(aComp, BorderLayout.CENTER);
  }

  // ********  Return status methods ********
  public int getReturnStatus()
  {
    return this.iReturnStatus;
  }

  public void actionPerformed(ActionEvent aEvent)
  {
    String action = aEvent.getActionCommand();

    if (action.startsWith(BUTTON_NAME_PREFFIX))
    {
      // The status is set before the listeners run, so they can already read it through
      // getReturnStatus.
      iReturnStatus = Integer.parseInt(action.substring(BUTTON_NAME_PREFFIX.length()));
      Vector v = iActionListeners.get(action);
      if (v == null)
      {
        // With no listeners, a click only records the status; this method does not hide the
        // dialog.
        return;
      }
      Iterator itr = v.iterator();
      while (itr.hasNext())
      {
        ActionListener l = (ActionListener) itr.next();
        l.actionPerformed(aEvent);
      }
    }
  }
}
