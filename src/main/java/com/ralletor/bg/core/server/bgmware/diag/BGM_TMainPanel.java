/*
 * Builds the diagnostic panel for one host: a server table above a log view in a vertical split,
 * with log-mode radio buttons, a mail button and a File menu. An outer CardLayout shows a wait
 * card until start() runs iMain and Recall() swaps in the ready card. Inside that card, a second
 * CardLayout shows either the table or a not-running label, depending on iMain.isConnected().
 * Property events from iMain keep the cards and radios in step. Single-cell edits in the table
 * become proxy debug-level or thread-dump requests. init() must run before start(), because it
 * creates iMain, the actions and every child component.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TLogDataSource;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ILogReader;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;

import jakarta.activation.DataHandler;
import jakarta.mail.internet.MimeBodyPart;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Listens to iMain for property changes and owns the server table, the log view panel and the
 * three actions, which are keyed by their command strings.
 */
@SuppressWarnings("serial")
final class BGM_TMainPanel extends JPanel implements PropertyChangeListener, BG_IFreeable
{
  /**
   * Compared with the configured sender's canonical class name to pick between the SMTP dialog
   * path and the NTF path.
   */
  private static final String	sSmtpMailSender = "com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP";

  /**
   * R and N name the cards of iUpper; W and O name the cards of this panel's own CardLayout, so
   * the names only need to be distinct within each layout.
   */
  private static final String sRunning = "R";
  private static final String sNRunning = "N";
  private static final String sWaiting = "W";
  private static final String sReady = "O";

  /**
   * RegAction stores each action under its command and TAction.actionPerformed dispatches on it,
   * so each command must be unique.
   */
  static final String	sAcExit = "E";
  static final String	sAcClear = "C";
  static final String	sAcMail = "M";

  private	String				iHost;
  private	BGM_TMain				iMain;
  private	BGM_TServerListTable	iServerList;
  private JPanel				iUpper;
  private	JRadioButton			iRadiosModeLogV[];
  private	BGM_TLogViewPanel		iLogViewPanel;
  /**
   * Becomes true once doLayout has placed the divider at half height, so later layouts leave a
   * divider the user has moved where it is.
   */
  private boolean				iInited;

  /**
   * Created lazily by configureMailSender and kept for later mail actions.
   */
  private M_IMailSender			iMailer;
  private Hashtable<String, Action> iActions;

  BGM_TMainPanel ( String aHost )
  {
    iHost = aHost;
  }

  /**
   * Registers the actions before BuildPanel looks up the mail action. The wait card is shown first
   * because CardLayout shows the first card added.
   */
  void init ()
  {
    int mask;
    TAction action;

    // The platform menu-shortcut modifier, so Clear is bound to that modifier plus K.
    mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    iMain = new BGM_TMain(iHost);
    iInited = false;
    iActions = new Hashtable<String, Action>(10);
    RegAction(new TAction(sAcExit, "Exit", null));
    action = new TAction(sAcClear, "Clear", null);
    RegAction(action);
    // The same action object is placed in the File menu later, so the menu item also shows this
    // accelerator.
    action.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_K, mask));
    RegAction(new TAction(sAcMail, "Mail", new BG_TImageIcon("f_notify")));


    JPanel panWait = new JPanel();
    panWait.add(new JLabel("Please wait ..."));
    setLayout(new CardLayout());
    add(panWait, sWaiting);
    add(BuildPanel(), sReady);
    // iLogViewPanel exists only after BuildPanel has run, so these registrations must come after
    // the ready card is added.
    iMain.addPropertyChangeListener(this);
    iMain.addPropertyChangeListener(iLogViewPanel);
  }

  @Override
  public Dimension getPreferredSize ()
  {
    return new Dimension(650, 500);
  }

  private JPanel BuildPanel ()
  {
    JPanel rr, r;
    JScrollPane scpane;
    JPanel radios, logviewpanel, panbuttons;
    JSplitPane split;
    ButtonGroup bg;
    JButton button;
    LogModeItemListener li;
    int i;

    rr = new JPanel();
    rr.add(new JLabel("Not Running"));

    iServerList = new BGM_TServerListTable(iHost);
    // Table edits reach ServerTableListener, which forwards them to the server through the proxy.
    iServerList.getModel().addTableModelListener(new ServerTableListener());
    scpane = new BG_TScrollPane(iServerList);
    scpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    r = new JPanel(new BorderLayout());
    r.setBackground(iServerList.getBackground());
    r.add(BorderLayout.CENTER, scpane);
    iUpper = new JPanel(new CardLayout());
    iUpper.add(r, sRunning);
    iUpper.add(rr, sNRunning);


    button = new JButton(GetAction(sAcMail));


    radios = new JPanel(new GridLayout(1, 2));
    // D and S are the log view mode values passed to iMain.setLogViewMode and matched in
    // RecallRadios against getLogViewMode.
    iRadiosModeLogV = new JRadioButton[2];
    iRadiosModeLogV[0] = new JRadioButton(Loc.translate("bgm.mode.active"));
    iRadiosModeLogV[0].setActionCommand("D");
    iRadiosModeLogV[1] = new JRadioButton(Loc.translate("bgm.mode.history"));
    iRadiosModeLogV[1].setActionCommand("S");

    bg = new ButtonGroup();
    li = new LogModeItemListener();
    for (i = 0; i < iRadiosModeLogV.length; i++)
    {
      iRadiosModeLogV[i].addItemListener(li);
      bg.add(iRadiosModeLogV[i]);
      radios.add(iRadiosModeLogV[i]);
    }
    // Only the first radio listens for clicks; a Ctrl-click toggles the debug-level column of the
    // server table.
    iRadiosModeLogV[0].addMouseListener(new ControlClickListener());

    panbuttons = new JPanel(new BorderLayout());
    panbuttons.add(BorderLayout.WEST, radios);
    if (button != null)
      panbuttons.add(BorderLayout.EAST, button);

    iLogViewPanel = new BGM_TLogViewPanel(iMain);

    logviewpanel = new JPanel(new BorderLayout());
    logviewpanel.add(BorderLayout.NORTH, panbuttons);
    logviewpanel.add(BorderLayout.CENTER, iLogViewPanel);

    iUpper.setMinimumSize(new Dimension(100, 100));
    logviewpanel.setMinimumSize(new Dimension(100, 100));

    split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, iUpper, logviewpanel);
    // A resize weight of 0.5 shares extra height equally between the table and the log view.
    split.setResizeWeight(0.5);

    r = new JPanel(new BorderLayout());
    r.add(BorderLayout.CENTER, split);

    iServerList.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);

    return r;
  }

  /**
   * Waits until the split is taller than 10 pixels, so the proportional divider location is not
   * computed while the panel is still unsized; after that, the divider is set only once.
   */
  @Override
  public void doLayout ()
  {
    JSplitPane split;

    super.doLayout();

    if (!iInited)
    {
      split = (JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, iUpper);
      if (split != null && split.getHeight() > 10)
      {
        split.setDividerLocation(0.5);
        iInited = true;
      }
    }
  }

  /**
   * Requires a JFrame ancestor. It shows the wait card, binds Clear on the root pane, optionally
   * shows the frame, then starts iMain and calls Recall to reveal the ready card.
   */
  void start ( boolean aWithFrame )
  {
    JFrame f;
    String tit, h;
    KeyStroke ks;
    int mask;

    f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this);
    ((CardLayout)getLayout()).show(this, sWaiting);
    h = " " + iHost;
    tit = f.getTitle();
    // The suffix check keeps repeated starts, such as each plugin show, from appending the host
    // again; title "X" with host "h" becomes "X h" only once.
    if (!tit.endsWith(h))
      f.setTitle(tit + h);

    mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    ks = KeyStroke.getKeyStroke(KeyEvent.VK_K, mask);
    // WHEN_IN_FOCUSED_WINDOW makes the shortcut work wherever the focus is within the frame.
    f.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, sAcClear);
    f.getRootPane().getActionMap().put(sAcClear, GetAction(sAcClear));

    if (aWithFrame)
      f.setVisible(true);
    iMain.start();
    Recall();
  }

  /**
   * The null check covers a panel whose BuildPanel never ran; the table model is stopped before
   * iMain.
   */
  void Stop ()
  {
    if (iServerList != null)
      ((BGM_TServerListTableModel)iServerList.getModel()).Stop();
    iMain.stop();
  }

  /**
   * On LVP the radios are resynchronised. On C, a disconnected iMain is switched to log view mode
   * S, otherwise the radios are resynchronised; in both cases Recall then updates the cards.
   */
  public void propertyChange ( PropertyChangeEvent aEvt )
  {
    String prop;

    prop = aEvt.getPropertyName();
    if ("LVP".equals(prop))
      RecallRadios();
    else if ("C".equals(prop))
    {
      if (!iMain.isConnected())
        iMain.setLogViewMode("S");
      else
        RecallRadios();
      Recall();
    }
  }

  /**
   * Synchronized on the panel. It always leaves the wait card, then picks the table card or the
   * not-running card.
   */
  private synchronized void Recall ()
  {
    ((CardLayout)getLayout()).show(this, sReady);
    CardLayout l = (CardLayout)iUpper.getLayout();

    if (iMain.isConnected())
      l.show(iUpper, sRunning);
    else
      l.show(iUpper, sNRunning);
  }

  /**
   * Selects the radio whose command equals the current mode and sets the others enabled only while
   * connected. For example, mode S while disconnected selects history and disables active. The
   * selected radio's enabled state is left unchanged.
   */
  private void RecallRadios ()
  {
    int i;
    boolean b;
    String mode;

    b = iMain.isConnected();
    for (i = 0; i < iRadiosModeLogV.length; i++)
    {
      mode = iMain.getLogViewMode();
      if (mode.equals(iRadiosModeLogV[i].getActionCommand()))
        iRadiosModeLogV[i].setSelected(true);
      else
        iRadiosModeLogV[i].setEnabled(b);
    }
  }

  /**
   * The key is the ACTION_COMMAND_KEY set in the TAction constructor; a later action with the same
   * command replaces the earlier one.
   */
  private void RegAction ( Action aAction )
  {
    iActions.put((String)aAction.getValue(Action.ACTION_COMMAND_KEY), aAction);
  }

  Action GetAction ( String aCommand )
  {
    return iActions.get(aCommand);
  }

  /**
   * Returns one File menu with Clear and, on request, Exit.
   */
  JMenu[] GetJMenus ( boolean aWithExitItem )
  {
    JMenu m[], r;

    r = new JMenu("File");
    r.add(new JMenuItem(GetAction(sAcClear)));
    if (aWithExitItem)
      r.add(new JMenuItem(GetAction(sAcExit)));
    m = new JMenu[1];
    m[0] = r;

    return m;
  }

  /**
   * Sets iMailer at most once. With bgm.usetunnel set to 1 it uses UserInfo's authentication
   * server. Otherwise it fetches the SMTP subtree from iHost and keeps the sender only for
   * authentication method n or b on a host other than localhost. success is also true when the
   * tree merely has children; then no exception is thrown, iMailer stays null, and the caller
   * takes the NTF path.
   */
  private void configureMailSender ( ) throws Exception
  {
    boolean	success = false;

    if ( iMailer != null )
      return;

    // BGM_TSelectServer.yes writes this property from its tunnel checkbox.
    if ( "1".equals(System.getProperty( "bgm.usetunnel" ) ) )
    {
      // requireNonNull turns a missing server into a NullPointerException with no message, which
      // the mail action reports through toString.
      iMailer = Objects.requireNonNull(UserInfo.getAuthenticateServer());
      success = true;
    }
    else
    {
      BGM_TClient	client = null;
      BG_TTree		smtptree = null;

      try
      {
        client = new BGM_TClient();
        // Only one connect attempt is made.
        client.SetConnectAttempts(1);
        client.SetConnectionAddress(iHost, "CFS");
        client.Reconnect();
        // A connect or RPC failure is only printed and leaves smtptree null, so success stays
        // false and NOMAILSERVER is thrown below.
        smtptree = (BG_TTree)client.RPC(5000, "[]", new Object[]{ "Resources/Notification/SMTP" } );
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // The client serves only this one RPC and is cancelled even after a failure.
        if (client != null)
          client.CancelConnection();
      }

      if ( smtptree != null )
      {
        success = smtptree.GetChildrenList().length > 0;

        M_TMailSenderSMTP	smtp = new M_TMailSenderSMTP(smtptree);

        String am = smtp.getAuthenticationMethod();

        // A sender built here that is not kept is closed.
        if (("n".equals(am)||"b".equals(am))&&!"localhost".equalsIgnoreCase(iHost))
        {
          iMailer = smtp;
          success = true;
        }
        else
        {
          smtp.close();
        }
      }
    }

    if ( !success )
      throw new Exception(Loc.translate("bgm.msg.NOMAILSERVER"));

    if (iMailer != null)
      iMailer.SetDebug(BGUtilities.GetInteger("mail.debug", 0));
  }

  /**
   * Queries port 8088 on iMain's host and returns the log URL, or null when the connection or the
   * RPC fails; the client is cancelled either way.
   */
  private	BG_TURL getLogUrl ()
  {
    BGM_TClient	client = null;
    BG_TURL		con = null;

    try
    {
      client = new BGM_TClient();
      client.SetHostPort(iMain.getHost(), 8088);
      client.Reconnect();
      con = (BG_TURL)client.RPC(5000, "GetLogFile");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (client != null)
        client.CancelConnection();
    }

    return con;
  }

  /**
   * The from address falls back to reply-to when mail.from is unset. The log attachment, subject
   * and body are added only while connected.
   */
  private	M_TMailMsg newMailMessage ( boolean useSMTP )
  {
    String		from, replyto, actus;
    BG_TURL		url;
    M_TMailMsg		msg;

    from = BGUtilities.GetString("mail.from", null);
    replyto = BGUtilities.GetString("mail.replyto", null);
    if (from == null && replyto != null)
      from = replyto;
    msg = new M_TMailMsg(iMailer, from, replyto);

    if (iMain.isConnected())
    {
      actus = "bgmd.log";
      if (useSMTP)
      {
        try
        {
          MimeBodyPart mbp = new MimeBodyPart();
          mbp.setFileName(actus);
          BG_ILogReader ddh = new BGM_TLogReader(iHost);
          ddh.SetSource("");
          M_TLogDataSource vec = new M_TLogDataSource(actus,ddh);
          mbp.setDataHandler(new DataHandler(vec));
          // Marks the streamed log attachment for base64 transfer encoding.
          mbp.setHeader("Content-Transfer-Encoding", "base64");
          msg.GetAttachments().addElement(mbp);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        // If the URL lookup returns null, actus stays bgmd.log, so the subject still reads
        // ACT:bgmd.log.
        url = getLogUrl();
        if (url != null)
        {
          actus = url.FileName();
          msg.GetAttachments().addElement(url);
        }
      }
      msg.SetSubject("ACT:" + actus);
      StringBuilder sb = new StringBuilder(120);
      // A proxy failure here is printed and skips only the server line; the client lines are still
      // added.
      try
      {
        BGM_TProxy bgmProxy = iMain.getBGMProxy();
        sb.append("Installed Server version:");
        sb.append(bgmProxy.GetServerVersion());
        sb.append(" (Build ");
        sb.append(bgmProxy.GetBuildNumber());
        sb.append(" ");
        sb.append(bgmProxy.GetBuildDate());
        sb.append(")\n");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      sb.append("Installed Client version:");
      sb.append(" (Build ");
      sb.append(BG_TBuildInfo.GetBuildNumber());
      sb.append(" ");
      sb.append(BG_TBuildInfo.GetDate());
      sb.append(")\n");
      sb.append("Problem description:\n\n");
      sb.append("LogFile:see attachment");
      msg.SetBody(sb.toString());

    }
    return msg;
  }

  /**
   * Serves Exit, Clear and Mail; actionPerformed dispatches on the command stored by the
   * constructor.
   */
  private class	TAction extends AbstractAction
  {

    TAction ( String aCommand,
              String aText,
              Icon aIcon )
    {
      super(aText);
      putValue(Action.ACTION_COMMAND_KEY, aCommand);
      if (aIcon != null)
        putValue(Action.SMALL_ICON, aIcon);
    }

    public void actionPerformed ( ActionEvent aEvt )
    {
      String actus;
      Frame w;

      actus = aEvt.getActionCommand();
      w = BGUtilities.FrameForComponent((Component)aEvt.getSource());
      if (sAcMail.equals(actus))
      {
        try
        {
          configureMailSender();
          // The SMTP dialog is used only when the sender's class is exactly M_TMailSenderSMTP; a
          // null sender or any other class goes to SendMailViaNTF.
          boolean use_smtp_mm = iMailer == null ? false :
                                iMailer.getClass().getCanonicalName().equals(sSmtpMailSender);
          M_TMailMsg mmsg = newMailMessage(use_smtp_mm);
          if (use_smtp_mm)
            M_TDialog.SendMail(w, mmsg);
          else
            M_TDialog.SendMailViaNTF(w, mmsg, null);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          String reason = e.getMessage();
          // Exceptions with no message fall back to toString, so the error dialog always has a
          // reason.
          if (reason == null)
            reason = e.toString();
          Msg.error(BGM_TMainPanel.this, "bgm.msg.CANNOTSENDMAIL", new Object[]{ reason });
        }
      }
      else if (sAcClear.equals(actus))
      {
        BGM_TMain main = iMain;
        ((BGM_TTailListModel)main.getStdOutputModel()).clear();
      }
      else if (sAcExit.equals(actus))
      {
        // Dispatches WINDOW_CLOSING first so the frame's close listeners run before the JVM exits.
        if (w != null)
          w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        System.exit(0);
      }
    }
  }

  /**
   * Acts only on the radio that becomes selected, because a ButtonGroup switch also fires a
   * deselect event for the other radio.
   */
  private class	LogModeItemListener implements ItemListener
  {

    @Override
    public void itemStateChanged(ItemEvent e)
    {
      JRadioButton btn;
      String mode;

      btn = (JRadioButton)e.getSource();
      if (btn.isSelected()){
        mode = btn.getActionCommand();
        iMain.setLogViewMode(mode);
      }
    }
  }

  private class	ControlClickListener extends MouseAdapter
  {

    @Override
    public void mouseClicked(MouseEvent e)
    {
      if (e.isControlDown())
        iServerList.toggleDebugLevelColumn();
    }
  }

  /**
   * Reacts only to single-row UPDATE events on column 3. It reads the process name from column 50,
   * the level from column 4 and idx from column 3. If idx equals sDumpThreads it requests a thread
   * dump (BGMD only gets a printed notice); otherwise it sets the server level for BGMD or the
   * per-process level. Proxy errors are printed only.
   */
  private class	ServerTableListener implements TableModelListener
  {

    @Override
    public void tableChanged ( TableModelEvent aEvt )
    {
      int row;

      if (aEvt.getType() != TableModelEvent.UPDATE)
        return;

      if (aEvt.getColumn() != 3)
        return;

      // Multi-row updates are ignored, so only a single edited cell sends a request.
      if (aEvt.getFirstRow() != aEvt.getLastRow())
        return;

      TableModel model = (TableModel)aEvt.getSource();

      row = aEvt.getFirstRow();

      String process = (String)model.getValueAt(row, 50);
      // Rows without a process name send nothing.
      if (process == null)
        return;

      BG_TUInt16 lev = (BG_TUInt16)model.getValueAt(row, 4);
      Integer idx = (Integer)model.getValueAt(row, 3);

      BGM_TProxy bgmProxy;
      try
      {
        bgmProxy = iMain.getBGMProxy();
        if (BGM_TServerListTableModel.sDumpThreads.equals(idx)){
          if (process.equals("BGMD")) {
            System.out.println("BGMD-DumpThreads not supported");
          }
          else
            bgmProxy.PutDumpThreads(process, lev);
        }
        else
        {
          if (process.equals("BGMD"))
            bgmProxy.SetSrvDebugLevel(idx);
          else
          {
            // Put debug level for 1 process
            bgmProxy.PutDebugLevel(process, lev, idx);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }


/**
 * Frees nothing itself; Stop() shuts down the table model and iMain.
 */
public void BGFree()
  {
  }
}
