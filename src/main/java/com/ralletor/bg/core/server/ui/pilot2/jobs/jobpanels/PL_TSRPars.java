/*
 * Shows a job's step-and-repeat parameters in a table and lets users who hold the "jps.manage"
 * right add, edit and delete them through PL_TJobParamDlg. The constructor creates the add, edit
 * and delete actions, keyed by their command strings, before build() looks them up to make
 * buttons. Init() points the table model at the current job's id, SetTemplateJob may point it at a
 * template job, and Save() commits the model's pending rows under the job id. Selection changes
 * enable or disable edit and delete, and a double click opens the same dialog, passing the
 * permission flag as its enabled state.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class PL_TSRPars extends PL_TJobPanelComponent implements BG_IFreeable {

  private static final String sUAR="jps.manage";

  /**
   * Forced onto the name of every record added through the add action, and also handed to the name
   * column's formatter.
   */
  private static final String sStepRepeatPrefix = "steprepeat.";

  /**
   * Action command strings, which double as the keys of iActions.
   */
  private static final String sAcAdd="a",sAcEdit="e",sAcDel="d";

  private PL_TJobParamTableModel iTableModel;
  private PL_TJobParamTable iTable;
  private Hashtable<String, Action> iActions;
  /**
   * Permission result, checked once in build(); it decides whether the buttons are shown, and each
   * action checks it again before changing anything.
   */
  private boolean iPerm;

  public PL_TSRPars() {
    Loc.addDatabase("jobparams");
    JP_TSys.Initialize(Finder.getConfigServer());
    iActions=new Hashtable<String, Action> (10);
    // Must run before build(), which fetches the actions from iActions by command to create the
    // buttons.
    createActions();
    build();
  }

  public void BGFree() {
    iTable=null;
    iActions=null;
  }

  public String getName() {
    return Loc.translate("plp.lab.SRPARAMS");
  }

  public void Init() {
    String jid=null;
    PL_TJobElement job=GetJob();
    if(job!=null)
      jid=(String)job.GetUniqueID();
    // When no job is set, a null jid is passed on to the model.
    iTableModel.setJID(jid);
  }

  public void SetTemplateJob(PL_TJobElement job) {
    // Template rows are taken only when element 5 of GetToCopy() is true.
    if(GetToCopy()[5]) {
      String jid=null;
      if(job!=null)
	jid=(String)job.GetUniqueID();
      iTableModel.setTemplateJID(jid);
    }
  }

  public String Save() {
    try {
      // Failures are shown in an error dialog and printed, and null is returned either way.
      iTableModel.commit(getJID());
    }
    catch(Exception ex) {
      String msg=ex.getMessage();
      if(msg==null)
	msg=ex.toString();
      Msg.error(BGUtilities.WindowForComponent(iTable),"p.err.SAVE_JOBPARAMS",msg,ex);
      ex.printStackTrace();
    }
    return null; // ok
  }

  public void Hide() {
    super.Hide();
    try {
      // When the tab is hidden, any clipboard data held by the model is published under
      // "Parameters"; a Throwable is only printed, so hiding still completes.
      if(iTable!=null && iTableModel.getClipboardData()!=null)
	SetClipBoardElement("Parameters",iTableModel.getClipboardData());
    }
    catch(Throwable tr) {
      tr.printStackTrace();
    }
  }

  private void build() {
    setOpaque(false);
    setBorder(BG_TBorderFactory.createDefaultTabBorder());
    iPerm=BG_TPerm.UAR(sUAR);
    iTableModel=new PL_TJobParamTableModel(J_TProxy.sJPSRs);
    iTable=new PL_TJobParamTable(iTableModel);
    TableColumnModel tcm=iTable.getColumnModel();
    // The renderer is set on model column 1 while column 0 is still present; column 0 is then
    // removed from the view only.
    tcm.getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new PL_TJobParamTable.NameFormatter(sStepRepeatPrefix,null)));
    iTable.removeColumn(tcm.getColumn(0));
    // A single contiguous range may be selected, so delete can receive several rows while edit
    // uses only the first.
    iTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    iTable.addMouseListener(new MouseHandler());
    BG_TScrollPane scroll=new BG_TScrollPane(iTable);
    BG_TButton ba=new BG_TButton(getAction(sAcAdd)),be=new BG_TButton(getAction(sAcEdit)),
      bd=new BG_TButton(getAction(sAcDel));
    JPanel jp=new JPanel(new GridLayout(3,1,6,6));
    jp.setOpaque(false);
    // Without the right, the button panel stays empty.
    if(iPerm) {
      jp.add(ba);
      jp.add(be);
      jp.add(bd);
    }
    setLayout(new GridBagLayout());
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.anchor=GridBagConstraints.NORTHWEST;
    gbc.insets.top+=6;
    gbc.weightx=1.;
    gbc.weighty=1.;
    // The table takes all extra space in column 0; the buttons keep their natural size at gridx 1,
    // anchored top right.
    gbc.fill=GridBagConstraints.BOTH;
    add(scroll,gbc);
    gbc.insets.left+=6;
    gbc.weightx=0.;
    gbc.weighty=0.;
    gbc.fill=GridBagConstraints.NONE;
    gbc.anchor=GridBagConstraints.NORTHEAST;
    gbc.gridx=1;
    add(jp,gbc);
  }

  private void createActions() {
    putAction(new StepAndRepeatAction(Loc.translate("plp.but.ADD"),sAcAdd,null,Loc.translate("plp.tt.ADD")));
    AbstractAction aa=new StepAndRepeatAction(Loc.translate("plp.but.EDI"),sAcEdit,null,Loc.translate("plp.tt.EDI"));
    // Edit and delete stay disabled until ListSelectionHandler sees a selection.
    aa.setEnabled(false);
    putAction(aa);
    aa=new StepAndRepeatAction(Loc.translate("plp.but.DEL"),sAcDel,null,Loc.translate("plp.tt.DEL"));
    aa.setEnabled(false);
    putAction(aa);
  }

  private void putAction(Action action) {
    // The key is the ACTION_COMMAND_KEY set by StepAndRepeatAction, for example "e" for edit.
    iActions.put((String)action.getValue(Action.ACTION_COMMAND_KEY),action);
  }

  private Action getAction(String id) {
    return iActions.get(id);
  }

  private String getJID() {
    String jid=null;
    PL_TJobElement job=GetJob();
    if(job!=null)
      jid=(String)job.GetUniqueID();
    return jid;
  }

  private boolean edit(Window win,J_TJobParamWrapper jpw,boolean enabled,boolean add) {
    PL_TJobParamDlg dlg=new PL_TJobParamDlg(win,jpw,null,enabled,add);
    boolean r=dlg.Show();
    // A dialog opened with enabled false always yields false, so callers never update the row
    // after a view-only dialog.
    return enabled?r:false;
  }

  // inner classes
  private class StepAndRepeatAction extends AbstractAction {
    public StepAndRepeatAction(String txt,String id,Icon icon,String tt) {
      super();
      if(txt!=null)
	putValue(AbstractAction.NAME,txt);
      putValue(Action.ACTION_COMMAND_KEY,id);
      if(tt!=null)
	putValue(Action.SHORT_DESCRIPTION,tt);
      if(icon!=null)
	putValue(Action.SMALL_ICON,icon);
    }

    public void actionPerformed(ActionEvent ev) {
      String cmd=ev.getActionCommand();
      Window win=BGUtilities.WindowForComponent((Component)ev.getSource());
      try {
	if(sAcAdd.equals(cmd)) {
	  if(!iPerm)
	    throw new BG_EUARException(sUAR);
	  // A new record gets the model's current jid and the creation time before the dialog opens.
	  J_TJobParamWrapper jpw=new J_TJobParamWrapper();
	  jpw.setJID(iTableModel.getJID());
	  jpw.setCreated(new Date());
	  if(edit(win,jpw,true,true)) {
	    // make sure the new record's name carries the step and repeat prefix
	    String s=jpw.getName();
	    // For example, "x" becomes "steprepeat.x", while "steprepeat.x" is left unchanged.
	    if(!s.startsWith(sStepRepeatPrefix))
	      jpw.setName(sStepRepeatPrefix+s);
	    // addRow returns a model index; a negative value skips the selection step, and the index
	    // is converted to a view index before it is selected.
	    int r=iTableModel.addRow(jpw);
	    if(r>=0) {
	      int i=iTable.convertToView(r);
	      if(i>=0)
		iTable.getSelectionModel().setSelectionInterval(i,i);
	    }
	  }
	}
	else {
	  int sel[]=iTable.getSelectedRows();
	  // Edit and delete do nothing when no row is selected.
	  if(sel.length>0) {
	    if(sAcEdit.equals(cmd)) {
	      int i=iTable.convertToModel(sel[0]);
	      J_TJobParamWrapper jpw=iTableModel.getRawValue(i);
	      if(!iPerm)
		throw new BG_EUARException(sUAR);
	      if(edit(win,jpw,true,false))
		iTableModel.updateRow(jpw,i);
	    }
	    else if(sAcDel.equals(cmd)) {
	      if(!iPerm)
		throw new BG_EUARException(sUAR);
	      // Each selected view index is converted to a model index before the rows are removed.
	      int i[]=new int[sel.length];
	      for(int x=0;x<sel.length;++x)
		i[x]=iTable.convertToModel(sel[x]);
	      iTableModel.removeRows(i);
	    }
	  }
	}
      }
      catch(BG_EUARException ex) {
	// A permission failure is reported through a message instead of being propagated.
	BG_EUARException.Msg(iTable,ex);
      }
    }
  }

  private class MouseHandler extends MouseAdapter {
    public void mouseClicked(MouseEvent ev) {
      // Only a left double click with exactly one selected row opens the dialog.
      if(ev.getButton()==MouseEvent.BUTTON1 && ev.getClickCount()==2) {
	int[] sel=iTable.getSelectedRows();
	if(sel.length==1) {
	  int i=iTable.convertToModel(sel[0]);
	  J_TJobParamWrapper jpw=iTableModel.getRawValue(i);
	  Window win=BGUtilities.WindowForComponent((Component)ev.getSource());
	  if(edit(win,jpw,iPerm,false))
	    iTableModel.updateRow(jpw,i);
	}
      }
    }
  }

  private class ListSelectionHandler implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent lse) {
      int i[]=iTable.getSelectedRows();
      Action ae=getAction(sAcEdit),ad=getAction(sAcDel);
      // One selected row enables both actions, none disables both, and several enable only delete.
      if(i.length==1) {
	ae.setEnabled(true);
	ad.setEnabled(true);
      }
      else if(i.length==0) {
	ae.setEnabled(false);
	ad.setEnabled(false);
      }
      else {
	ae.setEnabled(false);
	ad.setEnabled(true);
      }
    }
  }

}
