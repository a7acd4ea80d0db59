/*
 * Shows modal confirmation, information, warning and error boxes for Swing code and returns the
 * user's choice as small integer codes. Each public entry point finds an owner window for the
 * given component (falling back to a registered IActiveWindowMgr), builds a BG_TAlertDialog or a
 * JOptionPane dialog, shows it, and maps the chosen Option to YES, NO, CANCEL or a *_VALUE short.
 * The owner found is kept in the static sActiveMsgPar while a box is being shown and cleared in
 * the finally block, so that ActiveToFront can raise the modal dialog it owns. Any Throwable
 * raised while building or showing a box is swallowed, and the method's preset default answer is
 * returned.
 */
package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane.Option;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Msg.info(...), Msg.warn(...), Msg.error(...);
 * Replaces JOptionPane dialogs.
  */
public final class Msg
{
	// Constants to be used for 'seviOrType' 
	public static final int INFO 		= 0; public static final int WARN = 1; public static final int ERROR = 2;
	/**
	 * Short results used only by yesnoallc; unlike the int codes below, YES_TO_ALL gets its own
	 * value (2) and CANCEL is 3.
	 */
	public static final short YES_VALUE = 0, NO_VALUE = 1, YESTOALL_VALUE = 2, CANCEL_VALUE = 3; 
	/**
	 * Int results of the yesc, yesno and yesnocancel families; CLOSED (-1) equals the lUNDEF that
	 * Doyesno returns when no button value comes back.
	 */
	public static final int   YES = 0,   NO = 1,   CANCEL = 2, CLOSED = -1;
	
	/**
	 * Supplies a fallback owner when getAncestorWindow cannot find a window above the given
	 * component; registered through SetActiveWindowMgr.
	 */
	public interface IActiveWindowMgr
  {
    Window GetActiveWindow();
  }
  /**
   * Owner of the box currently being built or shown; set in getAncestorWindow, reset to null in
   * each dialog method's finally block, and read by ActiveToFront.
   */
  private static Window sActiveMsgPar = null;
	
  // OS WORKAROUND
  // -----------------------------------------------------------------------
  private static long sSleepToAvoidDefunctMenuBar = 0; // on startup <==> not available!
  /**
   * Runs once at class load; on a Mac the pause length comes from the "mac.menu.sleep" system
   * property in milliseconds, defaulting to 2000, and on any other OS it stays 0 so no pause
   * happens.
   */
  static
  {
    // OS WORKAROUND: <Mac1>
    // -----------------------------------------------------------------------
    try
    {
      if(BG_TUtils.RunningOnMac())
      {
        sSleepToAvoidDefunctMenuBar = Long.getLong("mac.menu.sleep", 2000L);
        System.out.println("  sleepToAvoidDefunctMenuBar set to:" + sSleepToAvoidDefunctMenuBar);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
    // -----------------------------------------------------------------------
    // End OS WORKAROUND: </Mac1>
    // -----------------------------------------------------------------------
  }
  /**
   * Blocks the calling thread for sSleepToAvoidDefunctMenuBar milliseconds when that value is
   * positive; an interrupt or other Throwable just ends the pause early. Only Doyesno calls it,
   * after its dialog closes.
   */
  private static void SleepToAvoidDefunctMenuBar()
  {
    if(sSleepToAvoidDefunctMenuBar > 0)
    { try { Thread.sleep(sSleepToAvoidDefunctMenuBar); } catch(Throwable th) {} }
  }
  // -----------------------------------------------------------------------
  // End OS WORKAROUND. </Mac1>
  // -----------------------------------------------------------------------

  // Ease conversion!
  private static int getResultFromOption(Option pOption)
  {
    // Any option other than YES or NO, including YES_TO_ALL, falls through to CANCEL (2).
    if (pOption.equals(Option.YES)) return YES;
    if (pOption.equals(Option.NO)) return NO;
    if (pOption.equals(Option.CANCEL)) return CANCEL;
    return CANCEL;
  }
  
  /**
   * Same mapping as getResultFromOption but to the short *_VALUE codes, with YES_TO_ALL kept as
   * YESTOALL_VALUE (2) and anything unmatched as CANCEL_VALUE (3).
   */
  private static short getResultValueFromOption(Option pOption)
  {
    if (pOption.equals(Option.YES)) return YES_VALUE;
    if (pOption.equals(Option.NO)) return NO_VALUE;
    if (pOption.equals(Option.CANCEL)) return CANCEL_VALUE;
    if (pOption.equals(Option.YES_TO_ALL)) return YESTOALL_VALUE;
    return CANCEL_VALUE;
  }
  
  /**
   * Unknown severity values get an empty title rather than a translated one.
   */
  private static String getTitleFromSeverity(int pSeviOrType) 
  {
    switch(pSeviOrType)
    { case INFO: return    Loc.translate("applications.title.INFO"   );
      case WARN: return    Loc.translate("applications.title.WARNING");
      case ERROR: return   Loc.translate("applications.title.ERROR"  );
      default: return    "";
    }
  }

  /**
   * Any value other than INFO, WARN or ERROR gets the look-and-feel question icon.
   */
  private static Icon getIconFromSeverity(int pSeviOrType) 
  {
    switch(pSeviOrType)
    { case INFO: return    UIManager.getIcon("OptionPane.informationIcon");
      case WARN: return    UIManager.getIcon("OptionPane.warningIcon");
      case ERROR: return   UIManager.getIcon("OptionPane.errorIcon");
      default: return    UIManager.getIcon("OptionPane.questionIcon");
    }
  }

  /**
   * Private constructor: the class is used only through its static methods.
   */
  private Msg()
	{
	}
	
  /**
   * The owner is no longer stored; the owner of each box is now derived from the component passed
   * to each call.
   */
  @Deprecated
  public static void setOwner(Frame pOwner)
  {
    System.out.println("Msg.setOwner: completely IGNORING ... ");
  }
  /**
   * Replaces any earlier manager; passing null turns the fallback off so parentless boxes get a
   * null owner.
   */
  public static void SetActiveWindowMgr(IActiveWindowMgr pMgr)
  {
    sMgr = pMgr;
  }
  /**
   * Consulted only by getAncestorWindow, and only when no window can be derived from the given
   * component.
   */
  private static IActiveWindowMgr sMgr = null;
  
	/**
	 * yesc: Present Yes/Cancel
	 * @param pMess
	 * @param pInfo
	 * @return
	 */
	public static int yesc(Component pParent, String pMess, String pInfo)
	{
		// Delegates with the default Yes caption, no extra check box and Yes as the default
		// button.
		return yesc(pParent, pMess, pInfo, null);
	}
	
	/**
	 * yesc: Present Yes/Cancel
	 * @param pMess
	 * @param pInfo
	 * @return
	 */
	public static int yesc(Component pParent, String pMess, String pInfo, String pYesTxt)
	{
		return yesc(pParent, pMess, pInfo, pYesTxt, null);
	}
	
	/**
	 * yesc: Present Yes/Cancel
	 * @param pMess
	 * @param pInfo
	 * @param pExtraBox
	 * @return
	 */
	public static int yesc(Component pParent, String pMess, String pInfo, String pYesTxt, JCheckBox pExtraBox)
	{
		// Final delegation step: pDefaultCancel false keeps the dialog's own default button.
		return yesc(pParent, pMess, pInfo, pYesTxt, pExtraBox, false);
	}
	
	/**
	 * yesc: Present Yes/Cancel
	 * @param pMess
	 * @param pInfo
	 * @param pExtraBox
	 * @return
	 */
	public static int yesc(Component pParent, String pMess, String pInfo, String pYesTxt, JCheckBox pExtraBox,
	                       boolean pDefaultCancel)
	{
		// Stays CANCEL if the dialog throws or returns no usable option; after a normal close it
		// is replaced by the mapped option.
		int vReturnedAnswer = CANCEL; // closed
		
	  BG_TAlertDialog dlg = null;
    try
    {
  	  // Must run before the dialog is created: it also records the owner in sActiveMsgPar for
  	  // ActiveToFront.
  	  Window w = getAncestorWindow(pParent);
  	  dlg = createAlertDialog(w);
  	  
  	  dlg.setTitle(Loc.translate("applications.title.CONFIRM"));

      dlg.setMessage(pMess);
      dlg.setInfo(pInfo);
      
      if (pYesTxt != null)
      { dlg.getYesButton().setText(pYesTxt); }
      
      dlg.getYesButton().setVisible(true);
  	  
  	  dlg.getCancelButton().setVisible(true);
      
      // Making Cancel the default button means Enter picks Cancel, which callers pass for
      // destructive confirmations.
      if (pDefaultCancel)
      { dlg.setDefaultButton(dlg.getCancelButton()); }
      
  	  // The caller keeps its JCheckBox reference and reads its state after this method returns;
  	  // here it is placed inside a BG_TParameterBox as the dialog's optional content.
  	  if (pExtraBox != null)
  	  {
        BG_TParameterBox box = new BG_TParameterBox();
        box.add(pExtraBox);
        dlg.setOptionalContent(box);
  	  }
  	  
  	  dlg.pack();
  	  // A null argument centres the dialog on the screen rather than over the owner.
  	  dlg.setLocationRelativeTo(null);

  	  // Apparently this will lose the value of the box...
 	  if (BG_TSystem.WINDOWS && pDefaultCancel && pExtraBox == null)
    { dlg.getCancelButton().requestFocusInWindow(); }
 	  
      // On Windows, when Cancel is the default and no check box is added, focus is requested on
      // Cancel just before the dialog is shown.
      dlg.setVisible(true);
      
  	  // Read only after setVisible returns; a Yes-to-all option would map to CANCEL here since
  	  // that button is never shown.
  	  Option opt = dlg.getOption();
      vReturnedAnswer = getResultFromOption(opt);
    }
	  catch(Throwable th)
    {
    }
    finally
    {
      // Clears the owner kept for ActiveToFront whether the box closed normally or threw.
      SetActiveMsgPar(null);
    }
    
    return vReturnedAnswer;
	}
	
	/**
	 * yesno: Present Yes/No
	 * @param pMessIdLobcalized
	 * @param pPar
	 * @return YES if yes otherwise NO.
	 */
	public static int yesno(Component pParent, String pMessIdLobcalized, Object... pPar) 
	{
		// Default when the dialog throws; any option other than YES, including Cancel or closing
		// the window, also becomes NO.
		int vReturnedAnswer = NO; // closed
	
		BG_TAlertDialog dlg = null;
	    try
	    {
	  	  Window w = getAncestorWindow(pParent);
	  	  dlg = createAlertDialog(w);
	  	  
	  	  // Regular stuff!
	  	  dlg.setTitle(Loc.translate("applications.title.CONFIRM"));
	      dlg.setMessage(getTranslatedMessage(pMessIdLobcalized, pPar));
	      
	  	  dlg.getYesButton().setVisible(true);
	  	  dlg.getCancelButton().setVisible(true);
	  	  
	  	  dlg.pack();
	  	  dlg.setLocationRelativeTo(null);
	  	  dlg.setVisible(true);
	  	  
	  	  Option opt = dlg.getOption();
	  	  // Collapses every non-YES option to NO, so callers see only two answers even though the
	  	  // Cancel button is shown.
	  	  vReturnedAnswer = opt.equals(BG_TOptionPane.Option.YES) ? YES : NO;
	    }
		  catch(Throwable th)
	    {
	    }
	    finally
	    {
	      SetActiveMsgPar(null);
	    }
	    
	    return vReturnedAnswer;
	}
	  
	/**
	 * Yes/No where pInitValue selects the initially focused button.
	 * @param pParent
	 * @param pMessId
	 * @param pPar
	 * @return
	 */
	public static int yesno(Component pParent, String pMessId, Object[] pPar, int pInitValue) throws Exception
	{
		// Supplies translated Yes and No captions; the init value indexes this two-element array,
		// so only 0 or 1 is accepted.
		return yesno(pParent, pMessId, pPar, pInitValue, new String[] { Loc.translate("applications.caption.YES"), 
                                                                    Loc.translate("applications.caption.NO")  });
	}
	
	/**
	 * Customizable Yes/No.
	 * @param pParent
	 * @param pMessId
	 * @param pPar
	 * @param pInitValue
	 * @param pButtons
	 * @return
	 */
	public static int yesno(Component pParent, String pMessId, Object[] pPar, int pInitValue, String[] pButtons) throws Exception
	{
	    // Returned unchanged when Doyesno throws, e.g. for an init value of 2 or a pButtons array
	    // too short for the init index, so despite the throws clause such failures arrive here as
	    // NO.
	    int vRet = NO;
      
	    try
	    {
  	    Window w = getAncestorWindow(pParent);
  	    // Returns the index of the chosen caption, so with custom captions the caller gets 0 for
  	    // pButtons[0], 1 for pButtons[1] and so on.
  	    vRet = Doyesno(w, pMessId, pPar, pInitValue, pButtons);
	    }
      catch(Throwable th)
      {
      }
      finally
      {
        SetActiveMsgPar(null);
      } 
      
      return vRet;
	}
	
	@SuppressWarnings("serial")
  private static int Doyesno(Window w, String pMessId, Object[] pPar, int pInitValue, String[] pButtons) throws Exception
	{
    // Local codes that match YES, NO and CLOSED of the public constants.
    final int lYES = 0, lNO = 1, lUNDEF = -1;
    
    // Normalises the init value: 0 stays 0, 1 stays 1, anything else, such as 2 or -1, becomes
    // lUNDEF and is rejected on the next line.
    final int lInitValue = (pInitValue == lYES ? lYES : pInitValue == lNO ? lNO : lUNDEF); 
    
    if(lInitValue == lUNDEF) throw new Exception("Not a correct initial value!");
    
	  // A null argument array translates the key alone; otherwise the arguments are passed to the
	  // translation for substitution.
	  String lMess = (pPar == null ? Loc.translate(pMessId) : Loc.translate(pMessId, pPar));// LOC,PCLAN
	  
    // The captions are passed as the option objects, so getValue later returns the chosen caption
    // string itself; pButtons[lInitValue] becomes the pane's initial value.
    final JOptionPane jop = new JOptionPane(lMess, JOptionPane.QUESTION_MESSAGE, 
                                            JOptionPane.YES_NO_OPTION, null, pButtons, pButtons[lInitValue]);

    // createDialog gives a modal dialog, so setVisible below blocks until the user answers or
    // closes it.
    JDialog dlg = jop.createDialog(w, Loc.translate("applications.title.CONFIRM"));
    
    // WORKAROUND: focus the initial button once the dialog is open
    dlg.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowOpened(WindowEvent pE)
      {
        super.windowOpened(pE);
        // Takes the option pane's second child as the button row and focuses the button at
        // lInitValue, e.g. the No button when the init value is 1.
        JComponent buttonPane = (JComponent)jop.getComponent(1);
        buttonPane.getComponent(lInitValue).requestFocus();
      }
    });

    // Blocks here until the modal dialog closes; the Mac pause follows before the result is read.
    dlg.setVisible(true);
    
    // OS WORKAROUND: <Mac3>
    // --------------------------------------------------------------------------------
    SleepToAvoidDefunctMenuBar();
    // --------------------------------------------------------------------------------
    // End OS WORKAROUND: </Mac3>
    // --------------------------------------------------------------------------------

    // WORKAROUND (as additional but different result mechanism):
    Object result = jop.getValue();
    // A null value means no caption was chosen, and lUNDEF (-1) equals CLOSED for the caller.
    if(result == null) return lUNDEF; // Escaped
    else
    {
      // Matches by equals, so with duplicate captions the first matching index wins; e.g. choosing
      // the second of {"Yes","No"} returns 1.
      int vLen = pButtons.length;
      
      for(int vA = 0; vA < vLen; vA++)
      { if (pButtons[vA].equals(result)) return vA; }
    }
    
    // Shouldn't come here....
    return lUNDEF;
	}

  /**
   * Present Yes, No, YesToAll, Cancel
   * @return
   */
  public static short yesnoallc(Component pParent, String pTitle, String pMess)
  { return yesnoallc(pParent, pTitle, pMess, null, null, null, null); }
  
  /**
   * Present Yes, No, YesToAll, Cancel
   * @return
   */
  public static short yesnoallc(Component pParent, String pTitle, String pMess,
                                String pInfo, String pYesTxt, 
                                String pYesToAllTxt, String pNoTxt)
  {
    // Kept when the dialog throws; the title and message are used as given, not as localisation
    // keys.
    short vRet = CANCEL_VALUE; // closed.
    
    BG_TAlertDialog dlg = null;
    try
    {
      Window w = getAncestorWindow(pParent);
      dlg = createAlertDialog(w);

      dlg.setTitle(pTitle);
      dlg.setMessage(pMess);

      if (pInfo != null)
      dlg.setInfo(pInfo);
      
      if (pYesTxt != null)      dlg.getYesButton().setText(pYesTxt);
      if (pYesToAllTxt != null) dlg.getYesToAllButton().setText(pYesToAllTxt);
      if (pNoTxt != null)       dlg.getNoButton().setText(pNoTxt);
      
      dlg.getYesButton().setVisible(true);
      dlg.getCancelButton().setVisible(true);
      dlg.getYesToAllButton().setVisible(true);
      dlg.getNoButton().setVisible(true);
      
      dlg.pack();
      dlg.setLocationRelativeTo(null);
      dlg.setVisible(true);
      
      Option opt = dlg.getOption();
      // Uses the short mapping so YES_TO_ALL reaches the caller as YESTOALL_VALUE (2) instead of
      // collapsing into CANCEL.
      vRet = getResultValueFromOption(opt);
    } 
    catch (Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }
    
    return vRet;
  }
  
  /**
   * Present Yes, No, Cancel
   * @return
   */
  public static int yesnocancel(Component pParent, String pMess, String pInfo)
  {
    return yesnocancel(pParent, pMess, pInfo, null, null);
  }
  
  /**
   * Present Yes, No, Cancel
   * @return
   */
  public static int yesnocancel(Component pParent, String pMess, String pInfo, String pYesTxt)
  {
    return yesnocancel(pParent, pMess, pInfo, pYesTxt, null);
  }
  
  /**
   * Present Yes, No, Cancel
   * @return
   */
  public static int yesnocancel(Component pParent, String pMess, String pInfo, String pYesTxt, String pNoTxt)
  {
    return yesnocancel(pParent, pMess, pInfo, pYesTxt, pNoTxt, null);
  }
  
  /**
   * Present Yes, No, Cancel
   * @return
   */
  public static int yesnocancel(Component pParent, String pMess, String pInfo, 
                                              String pYesTxt, String pNoTxt, JCheckBox pExtraBox)
  {
    return yesnocancel(pParent, pMess, pInfo, pYesTxt, pNoTxt, pExtraBox, false);
  }

  /**
   * Present Yes, No, Cancel
   * @return
   */
  public static int yesnocancel(Component pParent, String pMess, String pInfo, 
                                              String pYesTxt, String pNoTxt, JCheckBox pExtraBox,
                                              boolean pDefaultCancel)
  {
    // Preset answer if anything throws while the dialog is built or shown.
    int vRet = CANCEL; // closed.
    
    BG_TAlertDialog dlg = null;
    try
    {
      Window w = getAncestorWindow(pParent);
      dlg = createAlertDialog(w);
      
      dlg.setTitle(Loc.translate("applications.title.CONFIRM"));
      dlg.setMessage(pMess);

      if (pInfo != null)
      dlg.setInfo(pInfo);
      
      // Unlike yesc, the Yes caption is always set explicitly, to the translated default when none
      // is given.
      if (pYesTxt != null) 
      { dlg.getYesButton().setText(pYesTxt); }
      else
      { dlg.getYesButton().setText(Loc.translate("applications.caption.YES")); }
      dlg.getYesButton().setVisible(true);
      
      if (pNoTxt != null) dlg.getNoButton().setText(pNoTxt);
      dlg.getNoButton().setVisible(true);
      
      dlg.getCancelButton().setVisible(true);
     
      if(pDefaultCancel)
      { dlg.setDefaultButton(dlg.getCancelButton()); }
      
      if (pExtraBox != null)
      {
        // The check box is stripped of its border and placed at the top of a transparent
        // BorderLayout panel with a 5-pixel bottom margin, then handed to the dialog as optional
        // content.
        pExtraBox.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        JPanel pane = new JPanel();
        pane.setOpaque(false);
        pane.setLayout(new BorderLayout());
        pane.setBorder(new EmptyBorder(0, 0, 5, 0));
        pane.add(pExtraBox, BorderLayout.NORTH);
        dlg.setOptionalContent(pane);
      }
      
      dlg.pack();

      dlg.setLocationRelativeTo(null);

      // Apparently this will lose the value of the box...
      // Also make sure this is the ONLY thing happening after the dlg has become
      // visible (because of above... On WINDOWS )
      if (BG_TSystem.WINDOWS && pDefaultCancel && pExtraBox == null)
      { dlg.getCancelButton().requestFocusInWindow(); }

      // The preceding Windows focus request on Cancel is placed directly before this call so
      // nothing else runs between it and the dialog showing.
      dlg.setVisible(true);

      Option opt = dlg.getOption();

      // Three buttons are shown, so the result is YES, NO or CANCEL; any other option also yields
      // CANCEL.
      vRet = getResultFromOption(opt);
    }
    catch(Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }
    
    
    return vRet;
  }
  
  /**
	 * yesnoc: Present Yes/No/Cancel
	 * @param pMessIdLobcalized
	 * @param pPar
	 * @return the answer: YES, NO or CANCEL
	 */
	public static  int yesnoc(Component pParent, String pMessIdLobcalized, Object... pPar) 
	{
    // The message is a localisation key translated with pPar; CANCEL is returned if anything
    // throws.
    int vReturnedAnswer = CANCEL; // closed
    
    BG_TAlertDialog dlg = null;
    try
    {
      Window w = getAncestorWindow(pParent);
      dlg = createAlertDialog(w);
      
      dlg.setTitle(Loc.translate("applications.title.CONFIRM"));
      dlg.setMessage(getTranslatedMessage(pMessIdLobcalized, pPar));
      
      // The Yes caption is forced to the translated default, while No and Cancel keep the dialog's
      // own captions.
      dlg.getYesButton().setText(Loc.translate("applications.caption.YES"));
      dlg.getYesButton().setVisible(true);
      
      dlg.getNoButton().setVisible(true);
      dlg.getCancelButton().setVisible(true);
      
      dlg.pack();
      dlg.setLocationRelativeTo(null);
      dlg.setVisible(true);
      
      Option opt = dlg.getOption();

      vReturnedAnswer = getResultFromOption(opt);
    }
    catch(Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }

    return vReturnedAnswer;
	}
	
	/**
	 * Can't currently show detailed information.
	 * @param pParent , can be any Component.
	 * @param pMess
	 * @param pInfo
	 */
	public static void err(Component pParent, String pMess, String pInfo)
	{
	  err(pParent, pMess, pInfo, null);
	}
	
	/**
	 * Can't currently show detailed information.
	 * @param pParent , can be any Component.
	 * @param pMess
	 * @param pInfo
	 */
	public static void err(Component pParent, String pMess, String pInfo, String pYesTxt)
	{
	  err(pParent, pMess, pInfo, pYesTxt, null);
	}
	
	/**
	 * Can't currently show detailed information.
	 * @param pParent , can be any Component.
	 * @param pMess
	 * @param pInfo
	 */
	public static void err(Component pParent, String pMess, String pInfo, 
	                       String pYesTxt, ActionListener pHelpListener)
	{
	  // Nothing is returned; the only interaction besides closing is the optional Help button.
	  BG_TAlertDialog dlg = null;
	  try
	  {
  	  Window w = getAncestorWindow(pParent);
  	  dlg = createAlertDialog(w);
  	  
  	  dlg.setTitle(getTitleFromSeverity(ERROR));
  	  dlg.setMessage(pMess);
      dlg.setInfo(pInfo);
      dlg.setIcon(getIconFromSeverity(ERROR));

  	  if (pYesTxt != null)
      { dlg.getYesButton().setText(pYesTxt); }
    
      dlg.getYesButton().setVisible(true);
      
      // The Help button appears only with a listener; the listener runs on click while the dialog
      // stays open unless it closes the dialog itself.
      if(pHelpListener != null)
      {
        dlg.getHelpButton().setVisible(true);
        dlg.getHelpButton().addActionListener(pHelpListener);
      }
      
      dlg.pack();
      dlg.setLocationRelativeTo(null);
      dlg.setVisible(true);
	  }
	  catch(Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }
	}
    
    /**
     * Display an exception dialog, which is relevant to be used where you catch
     * stuff, particularly in Localization scenarios.
    */
    public static void exerr(Component pParent, String pUserMessage, String pUserInfo, Throwable pUnexpectedProblem)
  {
    // Unlike the other dialog methods, failures here are printed instead of silently dropped, and
    // the owner kept for ActiveToFront is not reset afterwards.
    try 
    {
      Window w = getAncestorWindow(pParent);
      MSG_TExceptionDlg dlg = new MSG_TExceptionDlg(w, pUserMessage, pUserInfo, pUnexpectedProblem);
      dlg.setLocationRelativeTo(null);
      dlg.setVisible(true);
    } 
    catch(Throwable th) 
    {
      th.printStackTrace();
    }
    finally
    {
    	// Reassigns only the local parameter; the caller's reference to the Throwable is
    	// unaffected.
    	pUnexpectedProblem = null;
    }
  }
	
	public static void error(Component pTargetedComponent, String pError, Object... pPars)
	{
	  // pError is a localisation key; with no extra arguments pPars is an empty array rather than
	  // null, so the translate-with-arguments path is taken.
	  message(pTargetedComponent, ERROR, null, pError, pPars);
	}
	
  /**
   * Display an exception dialog, which is relevant to be used where you catch
   * stuff, particularly in Localization scenarios.
  */
  public static void error(Component pTargetedComponent, String pError, Object[] pPars, Throwable pExc)
  {
    // Without an exception this becomes a plain error box; with one, the key is translated first
    // and the exception dialog is reached through the three-argument overload.
    if(pExc == null)
    { error(pTargetedComponent, pError, pPars); }
    else
    {
      // A null array translates the key alone; otherwise the array elements are substituted.
      String lErr = (pPars == null ? Loc.translate(pError) : Loc.translate(pError, pPars));// LOC
      error(pTargetedComponent, lErr, pExc);
    }
  }
	
	public static void error(Component pTargetedComponent, String pError, Object pX, Object pY, Throwable pExc)
  {
    if(pExc == null)
    { error(pTargetedComponent, pError, pX, pY); }
    else
    {
      // Only pX is tested: a null pX with a non-null pY translates without arguments, so pY is
      // then not used.
      String lErr = (pX == null ? Loc.translate(pError) : Loc.translate(pError, pX, pY));
      error(pTargetedComponent, lErr, pExc);
    }
  }
	
	public static void error(Component pTargetedComponent, String pError, Object pX, Throwable pExc)
  {
    if(pExc == null)
    { error(pTargetedComponent, pError, pX); }
    else
    {
      // This overload is where the error paths with an exception end up: it translates and opens
      // the exception dialog with no extra info text.
      String lErr = (pX == null ? Loc.translate(pError) : Loc.translate(pError, pX));
      exerr(pTargetedComponent, lErr, null, pExc);
    }
  }
	
	/**
	 * Maybe unpredicted or at least low frequency exceptions..?
	 * @param pError
	 * @param pExc
	 */
	public static void error(Component pTargetedComponent, String pError, Throwable pExc)
	{
	  // The (String) cast selects the Object-pX overload, so pX is null and the key is translated
	  // without arguments before exerr is called.
	  error(pTargetedComponent, pError, (String)null, pExc);
	}
	
	
	public static void warn(Component pParent, String pMess, String pInfo)
  {
	  // A null listener means no Help button is shown.
	  warn(pParent, pMess, pInfo, null);
  }
	
	public static void warn(Component pParent, String pMess, String pInfo, ActionListener pListener)
  {
    BG_TAlertDialog dlg = null;
    try
    {
      Window w = getAncestorWindow(pParent);
      dlg = createAlertDialog(w);
      
      dlg.setTitle(getTitleFromSeverity(WARN));
      dlg.setMessage(pMess);
      dlg.setInfo(pInfo);
      dlg.setIcon(getIconFromSeverity(WARN));
      
      dlg.getYesButton().setVisible(true);
      
      if(pListener != null)
      {
        dlg.getHelpButton().setVisible(true);
        dlg.getHelpButton().addActionListener(pListener);
      }
      
      dlg.pack();
      dlg.setLocationRelativeTo(null);
      dlg.setVisible(true);
    }
    catch(Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }
  }
	
  public static void warning(Component pTargetedComp, String pMessId, boolean pDetached)
  {
    // The null literal binds to the Object[] overload, so no one-element array is built and the
    // key is translated without arguments.
    warning(pTargetedComp, pMessId, null, pDetached);
  }

  public static void warning(Component pTargetedComp, String pMessId, Object pArg, boolean pDetached)
  {
    // Even a null pArg is wrapped, giving a one-element array {null} and the
    // translate-with-arguments path.
    Object[] lArg = new Object[1]; lArg[0] = pArg;
    warning(pTargetedComp, pMessId, lArg, pDetached);
  }

  public static void warning(Component pTargetedComp, String pMessId, Object pX, Object pY, boolean pDetached)
  {
    Object[] lArg = new Object[2]; lArg[0] = pX; lArg[1] = pY;
    warning(pTargetedComp, pMessId, lArg, pDetached);
  }

	public static void warning(Component pTargetedComp, String pMessId, Object[] pArg, boolean pDetached)
  {
	  // A detached warning is queued on the Swing event thread with invokeLater and this method
	  // returns at once; otherwise the box is shown now and this call blocks until it closes.
	  if(!pDetached) message(pTargetedComp, WARN, null, pMessId, pArg);
	  else SwingUtilities.invokeLater(new TDetachedMsg(WARN, pTargetedComp, pMessId, pArg));
  }

  /**
   * Simply to avoid Object[] pWarning = (Object[]) new Object[1]; warning(aC, aMessid, pWarning);.
   * @param pTargetedComp
   * @param pMessId
   * @param pArg
   */
  public static void warning(Component pTargetedComp, String pMessId, Object... pArg)
  {
    // Varargs convenience; never detached, so the box is shown on the calling thread.
    warning(pTargetedComp, pMessId, pArg, false);
  }

	public static void inf(Component pParent, String pMess, String pInfo)
	{
	  inf(pParent, pMess, pInfo, null);
	}
	
	public static void inf(Component pParent, String pMess, String pInfo, String pYesTxt)
	{
		BG_TAlertDialog dlg = null;
		try
		{
  		Window w = getAncestorWindow(pParent);
  		dlg = createAlertDialog(w);
  		
  		dlg.setTitle(getTitleFromSeverity(INFO));
  		dlg.setMessage(pMess);
  		dlg.setInfo(pInfo);
  		dlg.setIcon(getIconFromSeverity(INFO));
  		
  		if (pYesTxt != null)
  	      dlg.getYesButton().setText(pYesTxt);
  		
  		dlg.getYesButton().setVisible(true);
  	  
  		dlg.pack();
  		dlg.setLocationRelativeTo(null);
  		dlg.setVisible(true);
		}
	  catch(Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }
	}
	
	/**
	 * For INFO dialogs <br>
	 * @param pTitleIdLocalized
	 * @param pMessIdLocalized
	 */
	public static void infoTit(Component pTargetedComp, String pTitleIdLocalized, String pMessIdLocalized)
	{
	  // Passes null arguments, so the message key is translated alone.
	  message(pTargetedComp, INFO, pTitleIdLocalized, pMessIdLocalized, null);
	}
	
	public static void info(Component pTargetedComp, String pMessIdLocalized, Object... pPars)
	{
	  message(pTargetedComp, INFO, null, pMessIdLocalized, pPars);
	}
	
	public static void info(Component pTargetedComp, String pTitleIdLocalized, String pMessIdLocalized, Object[] pPars)
  {
    message(pTargetedComp, INFO, pTitleIdLocalized, pMessIdLocalized, pPars);
  }
	
	public static void hideInfoBox()
	{
	  // Kept only so callers still compile; it just logs to standard output.
	  System.out.println("Msg.hideInfoBox: completely IGNORING ... ");
	}
	
	/**
	 * @param pParent
	 * @param pSeviOrType - INFO , WARN , or ERROR
	 * @param pMessIdLocalized
	 * @param pPars
	 */
	private static void message(Component pParent, int pSeviOrType, 
	                            String pTitleIdLocalized, String pMessIdLocalized, 
	                            Object[] pPars)
	{
	  BG_TAlertDialog dlg = null;
	  try
	  {
	    // Shared by info, infoTit, error and warning: it translates the message key and shows a
	    // single-button box whose title and icon come from the severity.
	    Window w = getAncestorWindow(pParent);
	    dlg = createAlertDialog(w);
	    
  	  // The title is derived from the severity; pTitleIdLocalized is not used when setting it.
  	  dlg.setTitle(getTitleFromSeverity(pSeviOrType));
  	  dlg.setIcon(getIconFromSeverity(pSeviOrType));
      dlg.setMessage((getTranslatedMessage(pMessIdLocalized, pPars)));

  	  dlg.getYesButton().setVisible(true);
  	  
  	  dlg.pack();
  	  dlg.setLocationRelativeTo(null);
  	  dlg.setVisible(true);
	  }
	  catch(Throwable th)
    {
    }
    finally
    {
      SetActiveMsgPar(null);
    }
	}
	
  /**
   * Resolves the owner: the component itself if it is a Window, otherwise its nearest Window
   * ancestor; a null component or one not inside a window falls through to the manager fallback.
   */
  private static Window getAncestorWindow(Component pParent)
  {
    Window w = null;

    if (pParent != null)
    {
      if(pParent instanceof Window)
        w = (Window)pParent;
      else
        w = (Window)SwingUtilities.getAncestorOfClass(Window.class, pParent);
    }

    // Additional check+logging
    if(w == null)
    {
      // Prints the current call stack and a note so parentless calls can be traced; this happens
      // even when a manager later supplies a window.
      Thread.dumpStack();
      System.out.println("Msg window with no parent!");
      
      if(sMgr != null)
      {
        try
        {
          // A manager that throws is logged and ignored, leaving the owner null, which shows an
          // unowned dialog.
          w = sMgr.GetActiveWindow();
          if(w != null)
          {
            if(w instanceof Dialog)
            { System.out.println("  Msg window parent set to " + ((Dialog)w).getTitle()); }
            else if(w instanceof Frame)
            { System.out.println("  Msg window parent set to " + ((Frame)w).getTitle()); }
          }
        }
        catch(Throwable th)
        {
          th.printStackTrace();
        }
      }
    }

    // Records the owner, possibly null, for ActiveToFront; every dialog method clears it again in
    // its finally block, except exerr.
    SetActiveMsgPar(w);

    return w;
  }
	
  /**
   * Same null-versus-array rule as the other translations: a null pPars uses the key alone, an
   * empty array still goes through the argument form.
   */
  private static String getTranslatedMessage(String pMessId, Object[] pPars)
  {
    return (pPars == null ? Loc.translate(pMessId) : Loc.translate(pMessId, pPars));// LOC,PCLAN
  }
  
  private static BG_TAlertDialog createAlertDialog(Window w)
  {
    BG_TAlertDialog dlg = null;
    // Both branches build the dialog the same way, so the owner's type does not change the result.
    if (w instanceof JDialog)
    { dlg = new BG_TAlertDialog(w); } 
    else
    { dlg = new BG_TAlertDialog(w); }
    
    return dlg;
  }
  
  private static void SetActiveMsgPar(Window pMsgPar)
  {
    // Plain static write with no synchronisation; the last caller wins.
    sActiveMsgPar = pMsgPar;
  }
  
  public static void ActiveToFront()
  {
    // Does nothing unless a box is being shown; then it brings to the front the first modal dialog
    // found among the windows the recorded owner owns.
    Window w = sActiveMsgPar;
    if(w != null)
    {
      System.out.println("Trying active to front ... ");
      Dialog d = FindModal(w);
      if(d != null)
      {
        System.out.println("Active detected modal " + d.getTitle());
        d.toFront();
      }
    }
  }

  // Searches the owned windows (depth first) for a modal dialog.
  private static Dialog FindModal(Window pW)
  {
    Dialog vDlg = null;
    // Owned windows are the direct children only; deeper levels are reached by recursion below.
    Window[] cc = pW.getOwnedWindows();
    
    int vI = 0;
    while(vDlg == null && vI < cc.length)
    {
      if(cc[vI] instanceof Dialog && ((Dialog)cc[vI]).isModal())
      { vDlg = (Dialog)cc[vI]; }
      vI++;
    }
    
    // All direct children are checked for modality before any recursion, so a modal child always
    // beats a modal grandchild; e.g. with non-modal child A owning modal B, the first loop finds
    // nothing and recursion into A returns B.
    if(vDlg == null)
    {
      vI = 0;
      while(vDlg == null && vI < cc.length)
      { 
        vDlg = FindModal(cc[vI]); vI++;
      }
    }
    
    return vDlg;
  }
  
  /**
   * Carries the arguments of a detached warning so the box can be built later on the event thread
   * through message.
   */
  private static class TDetachedMsg implements Runnable
  {
    private int iLvl;
    private Component iC;
    private String iKey;
    private Object[] iArgs;
    
    TDetachedMsg(int pLvl, Component pC, String pKey, Object[] pArgs)
    {
      iLvl = pLvl; iC = pC; iKey = pKey; iArgs = pArgs;
    }
    
    @Override
    public void run()
    {
      // Runs on the event thread after the caller has returned, so the component may have changed
      // by then; pass a null title so the severity decides it.
      message(iC, iLvl, null, iKey, iArgs);
    }
  }
}
