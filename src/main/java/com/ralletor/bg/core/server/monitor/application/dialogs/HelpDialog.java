/*
 * Keeps one shared, non-modal dialog that lists keyboard shortcuts in a two-column table of action
 * and shortcut. Rows are four fixed built-in keystrokes followed by the accelerators of the menu
 * items last handed to getInstance, sorted by action text. Each getInstance call stores the new
 * array and rebuilds the rows through setMenuItems. showDialog fills a header line that describes
 * which panes are shown and then displays the dialog. Closing the window clicks the OK button,
 * which only hides the dialog so the same instance can be shown again.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class HelpDialog extends JDialog
{
  static
  { Loc.addDatabase("dialogs");
  }

  /**
   * Created by whichever getInstance overload runs first and reused after that.
   */
  private static HelpDialog sInstance = null;
  private JTable iTableHelp;
  private static Dimension sStartUpsize = new Dimension(550, 260);

  /**
   * Header line whose text is set by showDialog.
   */
  private JLabel iLCurrent  = new JLabel();
  private JButton iBClose   = new JButton(Loc.translate("dialogs.button.ok"));
  private MyButtonListener iMyButtonListener = new MyButtonListener();

  /**
   * When both arrays are set, setMenuItems reads only iJMenuItems.
   */
  private MenuItem[] iMenuItems = null; // registered MenuItems
  private JMenuItem[] iJMenuItems = null; // registered JMenuItems
  /**
   * Each element is a String[2] of {action, shortcut text}, kept sorted by action through
   * MyShortCutComparer.
   */
  private SortVector iShortCuts = new SortVector(new MyShortCutComparer());

  private AbstractTableModel iTableModel;
  /**
   * Fixed rows, each a String[2] of {action, keystroke}, filled once while the dialog is built;
   * the table shows them before the menu shortcuts.
   */
  private Vector iRegisteredKeyStrokes = new Vector();

  /**
   * Singleton-pattern, only one instance of the dialog
   *
   * @return HelpDialog Singleton dialog instance
   * @throws Exception
   */
  public static HelpDialog getInstance(Component pParent, JMenuItem[] pMenuItems) throws Exception
  { if (sInstance == null)
    { Window parent = DialogUtil.getWindowForComponent(pParent);
      // The title is always "Help", and the parent comes from the first call only.
      sInstance = new HelpDialog((Frame)parent, "Help");
    }

    // Replaces the stored items on every call and rebuilds the shortcut rows straight away.
    sInstance.iJMenuItems = pMenuItems;
    sInstance.setMenuItems();

    return sInstance;
  }

  /**
   * Singleton-pattern, only one instance of the dialog
   *
   * @return HelpDialog Singleton dialog instance
   * @throws Exception
   */
  public static HelpDialog getInstance(Component pParent, MenuItem[] pMenuItems) throws Exception
  { if (sInstance == null)
    { Window parent = DialogUtil.getWindowForComponent(pParent);
      sInstance = new HelpDialog((Frame)parent, "Help");
    }

    sInstance.iMenuItems = pMenuItems;
    sInstance.setMenuItems();

    return sInstance;
  }

  private HelpDialog(Frame pParent, String pTitle)
  { super(pParent, pTitle, false);
    Build();

    // make button behave when closing
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // Window closing is sent through the OK button, so the close box and OK behave the same way
    // and both only hide the dialog.
    addWindowListener(new CancelOnClose(iBClose));
  }

  /**
   * build the form
   */
  private void Build()
  {
    BuildRegisteredKeyBoardActions();

    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));

    iTableModel = new AbstractTableModel()
    {
      public int getColumnCount() { return 2; }

      // Built-in rows come first, then menu shortcuts; with 4 built-in rows and 3 shortcuts the
      // table has 7 rows.
      public int getRowCount() { return iShortCuts.size() + iRegisteredKeyStrokes.size(); }

      public String getColumnName(int pColumn)
      { if (pColumn == 0) return Loc.translate("dialogs.col.action");
        if (pColumn == 1) return Loc.translate("dialogs.col.shortcut");
        else return "";
      }

      // For example, with 4 built-in rows, row 5 maps to shortcut element 5 - 4 = 1.
      public Object getValueAt(int pRow, int pColumn)
      { if (pRow < iRegisteredKeyStrokes.size()) return ((String[])iRegisteredKeyStrokes.elementAt(pRow))[pColumn];
        else return ((String[])iShortCuts.elementAt(pRow - iRegisteredKeyStrokes.size()))[pColumn];
      }
    };

    JTable table1   = new JTable(iTableModel);
    JScrollPane sp1 = new JScrollPane(table1);

    table1.setForeground(Color.black);
    table1.setBackground(Color.lightGray);

    BG_TGridPanel buttonpanel = new BG_TGridPanel(BG_TGridPanel.CENTER_ANCHOR, 1, true);
    iBClose.addActionListener(iMyButtonListener);

    buttonpanel.add(0, 0, iBClose, BG_TGridPanel.CENTER_ANCHOR, BG_TGridPanel.HOR_FILL);

    panel.add(sp1, BorderLayout.CENTER);
    panel.add(iLCurrent, BorderLayout.NORTH);
    panel.add(buttonpanel, BorderLayout.SOUTH);

    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(panel, BorderLayout.CENTER);

    // pack takes the 550x260 size from the overridden getPreferredSize.
    pack();
  }

  /** add the keyboard action to the table */
  private void BuildRegisteredKeyBoardActions()
  { String[] sa1 = new String[2];
    sa1[0] = "Show this dialog";
    sa1[1] = "F1";
    iRegisteredKeyStrokes.addElement(sa1);

    String[] sa2 = new String[2];
    sa2[0] = "Show log file monitor";
    sa2[1] = "Shift-F1";
    iRegisteredKeyStrokes.addElement(sa2);

    String[] sa3 = new String[2];
    sa3[0] = "View subtasks";
    sa3[1] = "Ctrl+Shift-F11";
    iRegisteredKeyStrokes.addElement(sa3);

    String[] sa4 = new String[2];
    sa4[0] = "Hide subtasks";
    // On Mac the Meta modifier is shown in place of Ctrl for this entry only.
    if (BG_TUtils.RunningOnMac()) sa4[1] = "Meta+Shift-F12";
    else sa4[1] = "Ctrl+Shift-F12";

    iRegisteredKeyStrokes.addElement(sa4);
  }

  /** add the menu items to the table */
  private void setMenuItems()
  { iShortCuts.removeAllElements();

    if (iJMenuItems != null)
    { for (int i = 0; i < iJMenuItems.length; i++)
      { JMenuItem menuitem = iJMenuItems[i];
        if (menuitem != null)
        { KeyStroke ks = menuitem.getAccelerator();
          if (ks != null)
          { System.out.println("ks.toString = " + ks.toString());

            String[] sa = new String[2];
            sa[0] = menuitem.getText();
            StringBuffer sb = new StringBuffer("");
            // The modifiers text is joined to the key name with a dash, for example "Ctrl+Shift"
            // and "S" give "Ctrl+Shift-S", while an accelerator with no modifiers shows only the
            // key, such as "F5".
            sb.append(KeyEvent.getKeyModifiersText(ks.getModifiers()));
            if (sb.length() > 0) sb.append("-");
            sb.append(KeyEvent.getKeyText(ks.getKeyCode()));
            sa[1] = sb.toString();
            iShortCuts.addElement(sa);
          }
        }
      }
    }
    else if (iMenuItems != null)
    { for (int i = 0; i < iMenuItems.length; i++)
      { MenuItem menuitem = iMenuItems[i];
        if (menuitem != null)
        { MenuShortcut ms = menuitem.getShortcut();
          if (ms != null)
          { String[] sa = new String[2];
            sa[0] = menuitem.getLabel();
            sa[1] = ms.toString();
            iShortCuts.addElement(sa);
          }
        }
      }
    }

    // Sorts by action name and then tells the table its whole content changed, so an open dialog
    // shows the new rows.
    iShortCuts.Sort();
    iTableModel.fireTableDataChanged();
  }

  public Dimension getPreferredSize()
  { return sStartUpsize;
  }

  public void showDialog(boolean pShowViews, boolean pShowMenu, boolean pShowLog)
  { String[] strings = new String[3];
    // The three words are passed in the order log, views, menu to fill the "dialogs.help.current"
    // text.
    strings[0] = Loc.translate( pShowLog ? "dialogs.help.show" : "dialogs.help.hide");
    strings[1] = Loc.translate( pShowViews ? "dialogs.help.show" : "dialogs.help.hide");
    strings[2] = Loc.translate( pShowMenu ? "dialogs.help.use" : "dialogs.help.bypass");
    iLCurrent.setText(Loc.translate("dialogs.help.current", strings));

    show();
  }


  private class MyButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent pEvent)
    {
      // Hides the dialog without disposing it, so the shared instance can be shown again.
      if (pEvent.getSource() == iBClose) SetParInvisible();
    }
  }

  private class CancelOnClose extends WindowAdapter
  {
    JButton iCancelButton;
    CancelOnClose(JButton pCancelButton)
    { iCancelButton = pCancelButton;
    }

    public void windowClosing(WindowEvent pEvent)
    {
      iCancelButton.doClick();
    }
  }

  /**
   * Returns the dialog itself; SetParInvisible hides it through this method.
   */
  JDialog CalcPar()
  { return this;
  }
  void SetParInvisible()
  { CalcPar().setVisible(false);
  }


  /**
   * Compares only the action text in column 0, so the shortcut column has no effect on the order.
   */
  class MyShortCutComparer implements Compare
  {
    public boolean lessThan(Object o1, Object o2)
    {
      String[] st1 = (String[])o1;
      String[] st2 = (String[])o2;

      return (st1[0].compareTo(st2[0]) < 0);
    }

    public boolean lessThanOrEqual(Object o1, Object o2)
    {
      String[] st1 = (String[])o1;
      String[] st2 = (String[])o2;

      return (st1[0].compareTo(st2[0]) <= 0);
    }
  }
}
