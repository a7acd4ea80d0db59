/*
 * Builds and drives a Swing panel that shows the milestones of the job selected in the surrounding
 * frame: a milestone table above a timeline beam, with an action table below a vertical split. The
 * frame context supplies the job through show() and "JobSelected" events, and setJob loads the
 * model, fills the table and beam, and then fits the visible date range. Table selection is the
 * hub: beam clicks select table rows, and the selection listener pushes the chosen milestone to
 * the actions object, the action table, the beam highlight and the date range. Model events update
 * the table and redraw the beam, while view and step commands recompute the range values shared by
 * the beam model and its header. init must run before show or any event, because those paths use
 * the context and proxy provider it installs.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.statusdef.SD_TOverviewDlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TMSPlugin extends PL_IPlugin implements BG_IFreeable {
	private PL_IFrameContext iContext;
	private JPanel iContent;
	private PL_TMSActions iMSActions;
	private PL_TMSModel iModel;
	private PL_TMSAlignedBeam iBeam;
	private PL_TMSAlignedBeamModel iBeamModel;
	private PL_TMSBeamHeaderRenderer iBeamHeader;
	private PL_TMSTable iTable;
	private PL_TMSActionTable iActionTable;
	private BG_TSplitPane iSplit;
	/**
	 * Created with the instance so the constructor can attach them; BGFree detaches them and sets
	 * them to null.
	 */
	private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler();
	private BeamMouseHandler iBeamMouseHandler = new BeamMouseHandler();
	private MilestoneMouseHandler iMilestoneMouseHandler = new MilestoneMouseHandler();
	private PilotEventHandler iPilotHandler;
	/**
	 * Both arrays are built on first request and reused, so every caller gets the same component
	 * instances.
	 */
	private Object[] iToolbarItems;
	private Object[] iDividerItems;
	private JToggleButton iBDayView;
	private JToggleButton iBWeekView;
	private JToggleButton iB2WeekView;
	private JToggleButton iBMonthView;
	private JRadioButtonMenuItem iJDayView;
	private JRadioButtonMenuItem iJWeekView;
	private JRadioButtonMenuItem iJ2WeekView;
	private JRadioButtonMenuItem iJMonthView;
	private JMenu iJMenu;
	private Action iAcDelete;
	private Action iAcPrevWeek;
	private Action iAcPrevDay;
	private Action iAcNextDay;
	private Action iAcNextWeek;
	private Action iAc2Date;
	private Action iAc2Today;
	private Action iAcOptimizeView;
	private Action iAcPrint;
	private Action iAcManage;
	/**
	 * Unique id of the job currently loaded, or null when none; show compares against it to skip
	 * reloading the same job.
	 */
	private String iJID;
	/**
	 * View code set by setView, normally "DV", "WV", "2WV" or "MV"; it starts as week view to
	 * match the week controls preselected in createActions, and GetUserPreferences saves it.
	 */
	private String iSelectedView = "WV";

	public PL_TMSPlugin() {
		iPilotHandler = new PilotEventHandler();

		iModel = new PL_TMSModel();

		iMSActions = new PL_TMSActions();

		// Must run before the divider items and menu are built, since those reuse the toggle
		// buttons and actions created here.
		createActions();

		iBeamHeader = new PL_TMSBeamHeaderRenderer();

		iBeamModel = new PL_TMSAlignedBeamModel();
		iBeam = new PL_TMSAlignedBeam();
		iBeam.setModel(iBeamModel);
		iBeam.addMouseListener(iBeamMouseHandler);

		JPanel beamPane = new JPanel(new GridBagLayout());
		GridBagConstraints bgbc = new GridBagConstraints();
		bgbc.insets = new Insets(0, 0, 0, 0);
		bgbc.weightx = 1;
		bgbc.fill = GridBagConstraints.HORIZONTAL;
		bgbc.gridx = 0;
		bgbc.gridy = 0;
		// The Windows 7 look puts a separator above the beam header, which pushes the header and
		// beam one grid row down.
		if (BG_TSystem.useWindows7LookAndFeel()) {
			beamPane.add(new JSeparator(), bgbc);
			bgbc.gridy++;
		}
		beamPane.add(iBeamHeader, bgbc);
		bgbc.gridy++;
		// Only the beam row gets a 3-pixel bottom gap; the header above it stays flush.
		bgbc.insets.bottom = 3;
		beamPane.add(iBeam, bgbc);
		beamPane.setBackground(Color.white);
		iBeam.setBackground(Color.white);

		iTable = new PL_TMSTable();
		iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
		iTable.addMouseListener(iMilestoneMouseHandler);
		// Two extra handlers keep the status text in step with both row count changes and
		// selection changes.
		iTable.getModel().addTableModelListener(new MilestoneTableModelHandler());
		iTable.getSelectionModel().addListSelectionListener(new MilestoneListSelectionHandler());

		JScrollPane msPane = new BG_TScrollPane(iTable);
		msPane.setBackground(Color.white);
		msPane.setForeground(Color.white);
		msPane.getViewport().setBackground(Color.white);
		// Also attached to the viewport so right-clicks below the last row reach the popup logic,
		// where rowAtPoint returns -1 and the selection is cleared.
		msPane.getViewport().addMouseListener(iMilestoneMouseHandler);

		if (BG_TSystem.MAC_OS_X) {
			msPane.setBorder(BorderFactory.createEmptyBorder());
			beamPane.setBorder(new MatteBorder(1, 0, 0, 0, new Color(150, 154, 160)));
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			msPane.setBorder(BorderFactory.createEmptyBorder());
			beamPane.setBorder(BorderFactory.createEmptyBorder());
		} else {
			// Other looks copy the scroll pane border onto the beam panel so both parts are framed
			// alike.
			beamPane.setBorder(msPane.getBorder());
		}

		JPanel msPage = new JPanel();
		msPage.setOpaque(false);
		// A 7-pixel vertical gap between the table and the beam appears only outside Mac and the
		// Windows 7 look.
		msPage.setLayout(new BorderLayout(0, (!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel()) ? 7 : 0));
		msPage.add(msPane, BorderLayout.CENTER);
		msPage.add(beamPane, BorderLayout.SOUTH);

		iActionTable = new PL_TMSActionTable();

		iSplit = new BG_TSplitPane(BG_TSplitPane.VERTICAL_SPLIT, msPage, iActionTable);
		iSplit.setBorder(null);
		iSplit.setContinuousLayout(true);
		iSplit.setPreserveDividerLocation(true);
		// The table part starts at 150 pixels; SetUserPreferences later overrides this with the
		// saved value or the default of 200.
		iSplit.setPreferredDividerLocation(150);

		// On Mac and in the Windows 7 look, the date-stepping and view buttons go into the divider
		// through a custom split UI instead of the toolbar; getToolbarItems leaves them out on
		// these looks.
		if (BG_TSystem.MAC_OS_X) {
			iSplit.setUI(new PL_TMSSplitPaneUI(getDividerItems()));
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			iSplit.setUI(new PL_TMSSplitPaneUI(getDividerItems()));
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		} else {
			iSplit.setBorder(null);
		}

		iContent = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// The heading label appears only in the other looks, in the grid row above the split.
		if (!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel()) {
			gbc.insets = new Insets(0, 1, 2, 0);
			JLabel label = new JLabel(Loc.translate("p.v.milestones"));
			iContent.add(label, gbc);
		}
		gbc.insets.left = 0;
		gbc.gridy = 1;
		gbc.gridy = 2;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		iContent.add(iSplit, gbc);

		// Registered after the table exists, since each model event is forwarded to the table and
		// the beam.
		iModel.addModelListener(new ModelHandler());

		// Sets the initial status from the still empty table, for example the multiple-milestones
		// text with a count of 0.
		updateStatus();
	}

	public void init(PL_IFrameContext pContext) {
		// Every part that talks to the server gets the proxy provider before the definitions are
		// fetched, so retrieval can use it.
		iMSActions.setFrameContext(pContext);
		iModel.setProxyProvider(pContext.GetProxyProvider());
		iActionTable.setProxyProvider(pContext.GetProxyProvider());
		iTable.setProxyProvider(pContext.GetProxyProvider());

		iContext = pContext;
		// Failures are only printed; the plugin stays open without definitions or event delivery.
		try {
			iContext.AddListener(iPilotHandler);
			iModel.retrieveMilestoneDefinitions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show() {
		// Reloads only when the job changed, meaning a different id or a switch from a job to
		// none. Showing the same job again keeps the current table, selection and date range.
		PL_TJobElement jobElement = (PL_TJobElement) iContext.GetJob();
		String jid = jobElement == null ? null : (String) jobElement.GetUniqueID();
		if (jid != null) {
			if (!jid.equals(iJID)) {
				setJob(jobElement);
			}
		} else if (iJID != null) {
			setJob(jobElement);
		}
	}

	public void hide() {
	}

	public void destroy() {
		try {
			// The listener is removed first so no job event reaches the plugin while BGFree is
			// clearing its fields.
			iContext.RemoveListener(iPilotHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}

		iPilotHandler = null;
		BGFree();
	}

	public void BGFree() {
		try {
			if (iContent != null) {
				// Releases the whole component tree, then detaches the handlers that were added
				// directly to the beam and the table.
				BG_TFree.BGFree(iContent);
			}
			if (iBeam != null && iBeamMouseHandler != null) {
				iBeam.removeMouseListener(iBeamMouseHandler);
			}
			if (iTable != null) {
				if (iListSelectionHandler != null) {
					iTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
				}
				if (iMilestoneMouseHandler != null) {
					iTable.removeMouseListener(iMilestoneMouseHandler);
				}
			}
			if (iModel != null) {
				iModel.BGFree();
			}
			iModel = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These assignments run even if a release step above throws, because the catch only prints
		// and then continues.
		iPilotHandler = null;
		iContext = null;
		iContent = null;
		iBeam = null;
		iBeamHeader = null;
		iBeamModel = null;
		iTable = null;
		iMilestoneMouseHandler = null;
		iListSelectionHandler = null;
		iBeamMouseHandler = null;
	}

	public JPanel getPanel() {
		return iContent;
	}

	public JMenu GetDedicatedMenu() {
		// Built once. The radio items share their actions with the toolbar toggles, and
		// selectViewButton keeps their selected state equal. Icons are removed from the entries,
		// but print and manage are added as they are.
		if (iJMenu == null) {
			iJMenu = new JMenu(Loc.translate("p.m.MILESTONES"));

			iJMenu.add(iActionTable.getNewAction()).setIcon(null);
			iJMenu.add(iActionTable.getOpenAction()).setIcon(null);

			iJMenu.addSeparator();

			iJMenu.add(iJDayView).setIcon(null);
			iJMenu.add(iJWeekView).setIcon(null);
			iJMenu.add(iJ2WeekView).setIcon(null);
			iJMenu.add(iJMonthView).setIcon(null);

			iJMenu.addSeparator();

			iJMenu.add(iAcPrevWeek).setIcon(null);
			iJMenu.add(iAcPrevDay).setIcon(null);
			iJMenu.add(iAcNextDay).setIcon(null);
			iJMenu.add(iAcNextWeek).setIcon(null);

			iJMenu.addSeparator();

			iJMenu.add(iAcOptimizeView).setIcon(null);
			iJMenu.add(iAc2Date).setIcon(null);
			iJMenu.add(iAc2Today).setIcon(null);

			iJMenu.addSeparator();

			iJMenu.add(iAcPrint);
			iJMenu.add(iAcManage);
		}
		return iJMenu;
	}

	public Action GetActionForMenuItem(String pCommand) {
		// Maps the frame's generic commands to this plugin's actions, and any other command
		// returns null. Delete maps to the local action, which chooses between an action-table
		// entry and the selected milestones.
		if ("new".equals(pCommand)) {
			return iMSActions.getNewMilestoneAction();
		} else if ("delete".equals(pCommand)) {
			return iAcDelete;
		} else if ("open".equals(pCommand)) {
			return iMSActions.getOpenMilestoneAction();
		}
		return null;
	}

	public Object[] getToolbarItems() {
		if (iToolbarItems == null) {
			List aToolbarItems = new ArrayList();
			// Mac and the Windows 7 look get only the two creation actions, wrapped with toolbar
			// labels, because their date and view buttons sit in the split divider. Null entries
			// sit between the groups.
			if (BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel()) {
				aToolbarItems.add(new BG_TActionAdapter(iMSActions.getNewMilestoneAction(),
						Loc.translate("milestone.toolbar.newmilestone")));
				aToolbarItems.add(null);
				aToolbarItems.add(
						new BG_TActionAdapter(iActionTable.getNewAction(), Loc.translate("milestone.toolbar.newaction")));
			} else {
				// Other looks get text-free buttons for the step actions, so only their icons
				// show.
				JButton bPrevWeek = new JButton(iAcPrevWeek);
				bPrevWeek.setText(null);

				JButton bPrevDay = new JButton(iAcPrevDay);
				bPrevDay.setText(null);

				JButton bNextDay = new JButton(iAcNextDay);
				bNextDay.setText(null);

				JButton bNextWeek = new JButton(iAcNextWeek);
				bNextWeek.setText(null);

				aToolbarItems.add(iMSActions.getNewMilestoneAction());
				aToolbarItems.add(iActionTable.getNewAction());
				aToolbarItems.add(null);
				aToolbarItems.add(iBDayView);
				aToolbarItems.add(iBWeekView);
				aToolbarItems.add(iB2WeekView);
				aToolbarItems.add(iBMonthView);
				aToolbarItems.add(null);
				aToolbarItems.add(bPrevWeek);
				aToolbarItems.add(bPrevDay);
				aToolbarItems.add(iAc2Today);
				aToolbarItems.add(bNextDay);
				aToolbarItems.add(bNextWeek);
				aToolbarItems.add(null);
			}

			iToolbarItems = new Object[aToolbarItems.size()];
			aToolbarItems.toArray(iToolbarItems);
		}
		return iToolbarItems;
	}

	private void createActions() {
		iAcDelete = new MilestoneAction(Loc.translate("ms.ac.DEL"), Loc.translate("ms.tt.DEL"), null, "delete");
		// Stays disabled until ListSelectionHandler sees at least one selected milestone; setJob
		// disables it again.
		iAcDelete.setEnabled(false);

		iAcPrevWeek = new MilestoneAction(Loc.translate("p.ac.PREVWEEK"), Loc.translate("p.tt.PREVWEEK"),
				"arrow_previous_fast", "prevweek");
		// Week steps use the menu shortcut key plus Alt with the arrow keys, and day steps use the
		// shortcut key alone.
		iAcPrevWeek.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK));

		iAcPrevDay = new MilestoneAction(Loc.translate("p.ac.PREVDAY"), Loc.translate("p.tt.PREVDAY"), "arrow_prev",
				"prevday");
		iAcPrevDay.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		iAcNextDay = new MilestoneAction(Loc.translate("p.ac.NEXTDAY"), Loc.translate("p.tt.NEXTDAY"), "arrow_next",
				"nextday");
		iAcNextDay.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		iAcNextWeek = new MilestoneAction(Loc.translate("p.ac.NEXTWEEK"), Loc.translate("p.tt.NEXTWEEK"),
				"arrow_next_fast", "nextweek");
		iAcNextWeek.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK));

		iAc2Today = new MilestoneAction(Loc.translate("p.ac.2Today"), Loc.translate("p.tt.2Today"), "view_show_day",
				"2today");
		iAc2Today.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		iAcOptimizeView = new MilestoneAction(Loc.translate("p.ac.OPTIMIZE"), Loc.translate("p.tt.OPTIMIZE"), null,
				"optimizeview");

		iAc2Date = new MilestoneAction(Loc.translate("p.ac.2Date"), Loc.translate("p.tt.2Date"), null, "2date");
		iAc2Date.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK));

		iAcPrint = new MilestoneAction(Loc.translate("p.ac.print"), Loc.translate("p.tt.print"), null, "print");

		iAcManage = new MilestoneAction(Loc.translate("p.ac.managems"), "", null, "manage");

		// Each view action backs both a menu radio item and a toolbar toggle.
		Action acDayView = new MilestoneAction(Loc.translate("p.ac.DAYVIEW"), Loc.translate("p.tt.DAYVIEW"),
				"view_day", "dayview");
		iJDayView = new JRadioButtonMenuItem(acDayView);
		iBDayView = new BG_TToolbarIconToggleButton(acDayView);
		iBDayView.setText(null);

		Action acWeekView = new MilestoneAction(Loc.translate("p.ac.WEEKVIEW"), Loc.translate("p.tt.WEEKVIEW"),
				"view_week", "weekview");
		iJWeekView = new JRadioButtonMenuItem(acWeekView);
		// Week view starts selected in both places, matching the initial view code "WV".
		iJWeekView.setSelected(true);
		iBWeekView = new BG_TToolbarIconToggleButton(acWeekView);
		iBWeekView.setText(null);
		iBWeekView.setSelected(true);

		Action ac2WeekView = new MilestoneAction(Loc.translate("p.ac.2WEEKVIEW"), Loc.translate("p.tt.2WEEKVIEW"),
				"view_fourthnight", "2weekview");
		iJ2WeekView = new JRadioButtonMenuItem(ac2WeekView);
		iB2WeekView = new BG_TToolbarIconToggleButton(ac2WeekView);
		iB2WeekView.setText(null);

		Action acMonthView = new MilestoneAction(Loc.translate("p.ac.MONTHVIEW"), Loc.translate("p.tt.MONTHVIEW"),
				"view_month", "monthview");
		iJMonthView = new JRadioButtonMenuItem(acMonthView);
		iBMonthView = new BG_TToolbarIconToggleButton(acMonthView);
		iBMonthView.setText(null);
	}

	public Object GetUserPreferences() {
		String bwv = iSelectedView;
		// Stores the view code and the split position, with 200 as the position when the split is
		// gone; SetUserPreferences reads the same two keys.
		Map map = new HashMap(2);
		map.put("View", bwv);

		map.put("splitpos", iSplit == null ? 200 : iSplit.getPreferredDividerLocation());

		return map;
	}

	public void SetUserPreferences(Object pPrefs) {
		if (pPrefs instanceof Map) {
			Map map = (Map) pPrefs;
			if (map.containsKey("View")) {
				// A null date makes setView use the date-less calculateValues call, the same one
				// the today command uses.
				setView(null, (String) map.get("View"));
			}

			// A map without "splitpos" still resets the divider, to 200, while an argument that is
			// not a Map changes nothing.
			int splitLoc = 200;
			if (map.containsKey("splitpos")) {
				// The stored value must be an Integer, which is what GetUserPreferences boxes.
				splitLoc = ((Integer) map.get("splitpos")).intValue();
			}
			iSplit.setPreferredDividerLocation(splitLoc);
		}
	}

	void refreshBeam() {
		// Called after each model change. Unlike setJob, it passes no job id or creation date.
		iBeamModel.setMilestones(iModel.getMilestonesArray());
	}

	private void setJob(PL_TJobElement pJobElement) {
		// The id is recorded first so show can later tell whether a reload is needed.
		iJID = pJobElement == null ? null : (String) pJobElement.GetUniqueID();

		if (pJobElement == null) {
			iMSActions.setJobContext(null);
		} else {
			iMSActions.setJobContext(pJobElement);
		}
		// Any earlier selection belonged to the previous job, so delete stays disabled until a new
		// selection arrives.
		iAcDelete.setEnabled(false);

		try {
			// A null job initializes the model with a null id, and the table then shows its job
			// column.
			iModel.initialize(pJobElement == null ? null : pJobElement.GetWrapper().getJID());
			iTable.showJobColumn(pJobElement == null);
			List milestones = iModel.getMilestones();
			MS_TNameWrapper[] milestoneDefs = iModel.getMilestoneDefinitions();
			iTable.setMilestones(milestones, milestoneDefs);
		} catch (Exception e) {
			e.printStackTrace();
			Msg.error(iContent, Loc.translate("ms.err.RETRIEVEMS", e.getMessage()), e);
		}

		iBeamModel.setMilestones(iModel.getMilestonesArray(), iJID,
				pJobElement == null ? null : pJobElement.GetWrapper().getCreationDate());

		// optimizeView takes the job from the frame context, not from pJobElement.
		optimizeView();
	}

	private void setView(Date pDate, String pView) {
		// pView is stored even if it is not one of the four known codes. Such a code leaves days
		// at 1, so the day controls get selected.
		iSelectedView = pView;

		// The selected milestone is read before the range changes and selected again afterward. If
		// one is selected, the range then moves to include its due date.
		MS_TWrapper mwc = iTable.getSelectedMilestone();

		int days = 1;
		if (pView.equals("DV")) {
			days = 1;
		} else if (pView.equals("WV")) {
			days = 7;
		} else if (pView.equals("2WV")) {
			days = 14;
		} else if (pView.equals("MV")) {
			days = 31;
		}
		selectViewButton(days);

		Object[] values;
		// With a date, the range is computed from pDate; without one, calculateValues(days) is
		// used. The same values array feeds both the beam model and its header, so they show the
		// same range.
		if (pDate != null) {
			values = PL_TMSUtilities.calculateValues(pDate, days);
		} else {
			values = PL_TMSUtilities.calculateValues(days);
		}
		iBeamModel.initialize(values);
		iBeamHeader.setValues(values);

		iTable.setSelectedMilestone(mwc);
		if (mwc != null) {
			goToDate(mwc.getDueDate());
		}
	}

	private void selectViewButton(int pDays) {
		// Exactly one pair ends up selected for 1, 7, 14 or 31. Any other count deselects all
		// eight, and goToDate and the today command then use 7 days.
		iBDayView.setSelected(pDays == 1);
		iJDayView.setSelected(pDays == 1);

		iBWeekView.setSelected(pDays == 7);
		iJWeekView.setSelected(pDays == 7);

		iB2WeekView.setSelected(pDays == 14);
		iJ2WeekView.setSelected(pDays == 14);

		iBMonthView.setSelected(pDays == 31);
		iJMonthView.setSelected(pDays == 31);
	}

	private JPopupMenu createPopup() {
		// The menu depends on the selected row count. One row gets open, possibly confirm, new
		// milestone, new action and delete; no rows get only new milestone; several rows get new
		// milestone and delete.
		int rows[] = iTable.getSelectedRows();
		JPopupMenu result = null;
		if (rows.length == 1) {
			JPopupMenu jpm = new JPopupMenu();

			jpm.add(iMSActions.getOpenMilestoneAction()).setIcon(null);

			MS_TWrapper ms = iTable.getSelectedMilestone();
			// Confirm is offered only when the milestone allows confirmation and its state is not
			// 2.
			if (ms.CanBeConfirmed() && ms.getState() != 2) {
				jpm.add(iMSActions.getConfirmMilestoneAction());
			}

			jpm.addSeparator();

			jpm.add(iMSActions.getNewMilestoneAction()).setIcon(null);
			jpm.add(iActionTable.getNewAction()).setIcon(null);

			jpm.addSeparator();

			jpm.add(iMSActions.getDeleteMilestoneAction()).setIcon(null);

			result = jpm;
		} else if (rows.length == 0) {
			JPopupMenu jpm = new JPopupMenu();
			jpm.add(iMSActions.getNewMilestoneAction()).setIcon(null);
			result = jpm;
		} else {
			JPopupMenu jpm = new JPopupMenu();

			jpm.add(iMSActions.getNewMilestoneAction()).setIcon(null);

			jpm.addSeparator();

			jpm.add(iMSActions.getDeleteMilestoneAction()).setIcon(null);

			result = jpm;
		}

		return result;
	}

	private Object[] getDividerItems() {
		// Built once. Mac gets segmented groups through the "JButton.buttonType" and
		// "JButton.segmentPosition" client properties, with the ends marked first and last and the
		// rest middle. The Windows 7 look gets two non-floating rollover toolbars. Other looks get
		// an empty array, and the constructor only asks for it on Mac and Windows 7.
		if (iDividerItems == null) {
			List aItems = new ArrayList();
			if (BG_TSystem.MAC_OS_X) {
				JButton bPrevWeek = new JButton(iAcPrevWeek);
				bPrevWeek.setText(null);

				JButton bPrevDay = new JButton(iAcPrevDay);
				bPrevDay.setText(null);

				JButton bNextDay = new JButton(iAcNextDay);
				bNextDay.setText(null);

				JButton bNextWeek = new JButton(iAcNextWeek);
				bNextWeek.setText(null);

				// These are the view toggles from createActions; on these looks getToolbarItems
				// does not use them, so each toggle has a single parent.
				iBDayView.setFocusable(false);
				iBWeekView.setFocusable(false);
				iB2WeekView.setFocusable(false);
				iBMonthView.setFocusable(false);
				iBDayView.putClientProperty("JButton.buttonType", "segmentedTextured");
				iBWeekView.putClientProperty("JButton.buttonType", "segmentedTextured");
				iB2WeekView.putClientProperty("JButton.buttonType", "segmentedTextured");
				iBMonthView.putClientProperty("JButton.buttonType", "segmentedTextured");
				iBDayView.putClientProperty("JButton.segmentPosition", "first");
				iBWeekView.putClientProperty("JButton.segmentPosition", "middle");
				iB2WeekView.putClientProperty("JButton.segmentPosition", "middle");
				iBMonthView.putClientProperty("JButton.segmentPosition", "last");

				JPanel viewButtons = new JPanel();
				viewButtons.setOpaque(false);
				viewButtons.setLayout(new BoxLayout(viewButtons, BoxLayout.LINE_AXIS));

				viewButtons.add(iBDayView);
				viewButtons.add(iBWeekView);
				viewButtons.add(iB2WeekView);
				viewButtons.add(iBMonthView);

				JButton bToday = new JButton(iAc2Today);
				bToday.setText(null);

				// Focus is turned off so clicking these buttons does not take keyboard focus.
				bPrevWeek.setFocusable(false);
				bPrevDay.setFocusable(false);
				bToday.setFocusable(false);
				bNextDay.setFocusable(false);
				bNextWeek.setFocusable(false);
				bPrevWeek.putClientProperty("JButton.buttonType", "segmentedTextured");
				bPrevDay.putClientProperty("JButton.buttonType", "segmentedTextured");
				bToday.putClientProperty("JButton.buttonType", "segmentedTextured");
				bNextDay.putClientProperty("JButton.buttonType", "segmentedTextured");
				bNextWeek.putClientProperty("JButton.buttonType", "segmentedTextured");
				bPrevWeek.putClientProperty("JButton.segmentPosition", "first");
				bPrevDay.putClientProperty("JButton.segmentPosition", "middle");
				bToday.putClientProperty("JButton.segmentPosition", "middle");
				bNextDay.putClientProperty("JButton.segmentPosition", "middle");
				bNextWeek.putClientProperty("JButton.segmentPosition", "last");

				JPanel dateButtons = new JPanel();
				dateButtons.setOpaque(false);
				dateButtons.setLayout(new BoxLayout(dateButtons, BoxLayout.LINE_AXIS));

				dateButtons.add(bPrevWeek);
				dateButtons.add(bPrevDay);
				dateButtons.add(bToday);
				dateButtons.add(bNextDay);
				dateButtons.add(bNextWeek);

				aItems.add(dateButtons);
				aItems.add(Box.createHorizontalGlue());
				aItems.add(viewButtons);
			} else if (BG_TSystem.useWindows7LookAndFeel()) {
				JButton bPrevWeek = new BG_TToolbarIconButton(iAcPrevWeek);
				bPrevWeek.setText(null);

				JButton bPrevDay = new BG_TToolbarIconButton(iAcPrevDay);
				bPrevDay.setText(null);

				JButton bNextDay = new BG_TToolbarIconButton(iAcNextDay);
				bNextDay.setText(null);

				JButton bNextWeek = new BG_TToolbarIconButton(iAcNextWeek);
				bNextWeek.setText(null);

				iBDayView.setFocusable(false);
				iBWeekView.setFocusable(false);
				iB2WeekView.setFocusable(false);
				iBMonthView.setFocusable(false);
				iBDayView.setOpaque(false);
				iBWeekView.setOpaque(false);
				iB2WeekView.setOpaque(false);
				iBMonthView.setOpaque(false);

				JToolBar viewButtons = new JToolBar();
				viewButtons.setOpaque(false);
				viewButtons.setFloatable(false);
				viewButtons.setRollover(true);
				viewButtons.add(iBDayView);
				viewButtons.add(iBWeekView);
				viewButtons.add(iB2WeekView);
				viewButtons.add(iBMonthView);

				JButton bToday = new BG_TToolbarIconButton(iAc2Today);
				bToday.setText(null);

				bPrevWeek.setFocusable(false);
				bPrevDay.setFocusable(false);
				bToday.setFocusable(false);
				bNextDay.setFocusable(false);
				bNextWeek.setFocusable(false);
				bPrevWeek.setOpaque(false);
				bPrevDay.setOpaque(false);
				bToday.setOpaque(false);
				bNextDay.setOpaque(false);
				bNextWeek.setOpaque(false);

				JToolBar dateButtons = new JToolBar();
				dateButtons.setOpaque(false);
				dateButtons.setFloatable(false);
				dateButtons.setRollover(true);
				dateButtons.add(bPrevWeek);
				dateButtons.add(bPrevDay);
				dateButtons.add(bToday);
				dateButtons.add(bNextDay);
				dateButtons.add(bNextWeek);

				aItems.add(dateButtons);
				aItems.add(Box.createHorizontalGlue());
				aItems.add(viewButtons);
			}
			iDividerItems = new Object[aItems.size()];
			aItems.toArray(iDividerItems);
		}
		return iDividerItems;
	}

	private void updateStatus() {
		// With no selection, exactly one row gets the single-milestone text and any other count, 0
		// included, gets the count text. With a selection, both the selected and total counts are
		// shown, for example 2 and 5.
		if (iTable.getSelectedRowCount() == 0) {
			if (iTable.getModel().getRowCount() == 1) {
				setStatus(Loc.translate("milestone.status.onemilestone"));
			} else {
				setStatus(Loc.translate("milestone.status.multiplemilestones", iTable.getModel().getRowCount()));
			}
		} else {
			setStatus(Loc.translate("milestone.status.selectedmilestones", iTable.getSelectedRowCount(),
					iTable.getModel().getRowCount()));
		}
	}

	private void goToDate(Date pDate) {
		// The window length comes from the selected view toggle, or 7 when none is selected.
		int days = 7;
		if (iBDayView.isSelected()) {
			days = 1;
		} else if (iBWeekView.isSelected()) {
			days = 7;
		} else if (iB2WeekView.isSelected()) {
			days = 14;
		} else if (iBMonthView.isSelected()) {
			days = 31;
		}

		// Indices 2 and 3 of the beam values hold the current start and end dates.
		Object[] values = iBeamModel.getValues();
		Date startDate = (Date) values[2];
		Date endDate = (Date) values[3];

		// Both comparisons are strict, so a date exactly at the start or end also recomputes the
		// range. A date strictly inside keeps the current range.
		if (pDate.after(startDate) && pDate.before(endDate)) {
			return;
		}

		values = PL_TMSUtilities.calculateValues(pDate, days);
		iBeamModel.initialize(values);
		iBeamHeader.setValues(values);
	}

	private void setSelectedMilestone(String pJID, String pMSID) {
		// The beam highlights a milestone only when a job id is known. Without one, the highlight
		// is cleared whatever pMSID holds.
		if (pJID != null) {
			iBeamModel.setSelectedMilestone(pMSID);
		} else {
			iBeamModel.setSelectedMilestone(null);
		}
	}

	private void optimizeView() {
		// Chooses a view and a date that fit the span from the job's creation date to the due date
		// of the milestone in the last table row. With no job, no wrapper or no creation date,
		// nothing changes. With an empty table, month view is used with the creation date
		// unshifted.
		GregorianCalendar start = new GregorianCalendar();

		if (iContext.GetJob() != null) {
			J_TJobWrapper jw = ((PL_TJobElement) iContext.GetJob()).GetWrapper();
			if (jw != null) {
				Date d = jw.getCreationDate();
				if (d != null) {
					start.setTime(jw.getCreationDate());

					GregorianCalendar end = null;
					if (iTable.getRowCount() > 0) {
						MS_TWrapper e = iTable.getMilestone(iTable.getRowCount() - 1);
						end = new GregorianCalendar();
						end.setTime(e.getDueDate());
					}

					String view = "MV";

					if (end != null) {
						// The span is in days. For example, creation on the 1st and a last due
						// date on the 11th gives 10.0, which picks "2WV" and moves the date passed
						// to setView by 7 days, to the 8th. Spans up to 1 day pick day view with
						// no shift.
						double days = (end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0D;
						if (days <= 1.0D) {
							view = "DV";
						} else if ((days > 1.0D) && (days <= 6.0D)) {
							view = "WV";
							// The start moves forward by about
							// half the window length (3 of 7, 7 of 14, 15 of 31 days).
							start.add(Calendar.DAY_OF_MONTH, 3);
						} else if ((days > 6.0D) && (days <= 13.0D)) {
							view = "2WV";
							start.add(Calendar.DAY_OF_MONTH, 7);
						} else {
							view = "MV";
							start.add(Calendar.DAY_OF_MONTH, 15);
						}
					}
					setView(start.getTime(), view);
				}
			}
		}
	}

	private BG_TEBListener getEBListener() {
		// Returns null when the instance cannot be obtained, and the manage dialog then receives
		// null.
		try {
			return BG_TEBListener.GetInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static {
		// Runs once when the class initializes, so the translations used by the constructor and
		// actions are registered before any instance exists.
		Loc.addDatabase("milestone");
		Loc.addDatabase("msnames");
	}

	private class BeamMouseHandler extends MouseAdapter {
		private BeamMouseHandler() {
		}

		public void mouseReleased(MouseEvent e) {
			// Both press and release are checked because AWT platforms differ in which one reports
			// the popup trigger.
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		private void showPopup(MouseEvent e) {
			// The milestone under the pointer is selected first, so the popup is built for it.
			selectMilestone(e);

			JPopupMenu menu = PL_TMSPlugin.this.createPopup();
			menu.show((Component) e.getSource(), e.getX(), e.getY());
		}

		public void mouseClicked(MouseEvent e) {
			selectMilestone(e);
		}

		private void selectMilestone(MouseEvent pEvent) {
			// A hit selects the milestone in the beam and then in the table, whose selection
			// listener updates the actions and the range. A miss clears the table selection.
			Point p = new Point(pEvent.getX(), pEvent.getY());
			MS_TWrapper ms = PL_TMSPlugin.this.iBeam.selectMilestoneAtPoint(p);
			if (ms != null) {
				PL_TMSPlugin.this.iBeam.repaint();
				PL_TMSPlugin.this.iTable.setSelectedMilestone(ms);
			} else {
				PL_TMSPlugin.this.iTable.clearSelection();
			}
		}
	}

	private class MilestoneTableModelHandler implements TableModelListener {
		private MilestoneTableModelHandler() {
		}

		public void tableChanged(TableModelEvent e) {
			// Row additions and removals change the count shown in the status.
			PL_TMSPlugin.this.updateStatus();
		}
	}

	private class MilestoneListSelectionHandler implements ListSelectionListener {
		private MilestoneListSelectionHandler() {
		}

		public void valueChanged(ListSelectionEvent e) {
			PL_TMSPlugin.this.updateStatus();
		}
	}

	private class MilestoneMouseHandler extends MouseAdapter {
		private MilestoneMouseHandler() {
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		public void mouseClicked(MouseEvent e) {
			// Only a left double-click on the table itself opens a milestone; clicks on the
			// viewport are ignored here.
			if ((e.getSource() == PL_TMSPlugin.this.iTable) && (e.getButton() == 1) && (e.getClickCount() == 2)) {
				Point p = new Point(e.getX(), e.getY());
				int row = PL_TMSPlugin.this.iTable.rowAtPoint(p);
				if (row == -1) {
					return;
				}

				// A double-click inside an existing multi-selection keeps it; otherwise the
				// clicked row becomes the only selection, so open acts on what was clicked.
				int[] rows = PL_TMSPlugin.this.iTable.getSelectedRows();

				boolean isSelected = false;
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] == row) {
						isSelected = true;
						break;
					}
				}
				if (!isSelected) {
					try {
						PL_TMSPlugin.this.iTable.setRowSelectionInterval(row, row);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				// The open action is invoked directly, with an action-performed event whose source
				// is the table and whose command is "open".
				PL_TMSPlugin.this.iMSActions.getOpenMilestoneAction()
						.actionPerformed(new ActionEvent(PL_TMSPlugin.this.iTable, 1001, "open"));
			}
		}

		private void showPopup(MouseEvent e) {
			Point p = new Point(e.getX(), e.getY());

			// A right-click outside any row clears the selection, so the popup offers only new
			// milestone. On an unselected row, that row alone becomes selected; on a selected row,
			// the selection is kept for the multi-row menu.
			int row = PL_TMSPlugin.this.iTable.rowAtPoint(p);
			if (row == -1) {
				PL_TMSPlugin.this.iTable.clearSelection();
			} else {
				int[] rows = PL_TMSPlugin.this.iTable.getSelectedRows();
				boolean isSelected = false;
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] == row) {
						isSelected = true;
					}
				}

				if (!isSelected) {
					try {
						PL_TMSPlugin.this.iTable.setRowSelectionInterval(row, row);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			JPopupMenu menu = PL_TMSPlugin.this.createPopup();
			if (menu != null) {
				menu.show((Component) e.getSource(), e.getX(), e.getY());
			}
		}
	}

	private class ModelHandler implements PL_IMSModelListener {
		private ModelHandler() {
		}

		public void milestoneUpdated(MS_TWrapper pMS) {
			// Each change goes to the table first, and then the whole milestone array is pushed to
			// the beam again.
			PL_TMSPlugin.this.iTable.updatedMilestone(pMS);
			refreshBeam();
		}

		public void milestoneAdded(MS_TWrapper pMS) {
			PL_TMSPlugin.this.iTable.addMilestone(pMS);
			refreshBeam();
		}

		public void milestoneRemoved(MS_TWrapper pMS) {
			PL_TMSPlugin.this.iTable.removeMilestone(pMS);
			refreshBeam();
		}

		public void milestoneDefinitionsChanged(MS_TNameWrapper[] pMSDefs) {
			// Definition changes reach only the table; the beam is not refreshed.
			PL_TMSPlugin.this.iTable.setMilestoneDefinitions(pMSDefs);
		}
	}

	private class MilestoneAction extends AbstractAction {
		/**
		 * Label, icon, tooltip and command are stored under the standard Action keys. Swing
		 * buttons and menu items report the command key as the action command, and actionPerformed
		 * dispatches on it.
		 */
		MilestoneAction(String pLabel, String pToolTip, String pIcon, String pCommand) {
			super(pLabel);
			if (pIcon != null) {
				putValue("SmallIcon", BG_TImageIcon.LoadImageFor(pIcon));
			}
			if (pToolTip != null) {
				putValue("ShortDescription", pToolTip);
			}
			putValue("ActionCommandKey", pCommand);
		}

		public void actionPerformed(ActionEvent pE) {
			String command = pE.getActionCommand();
			// Delete prefers the action table: if it has a selected entry, only that entry is
			// deleted; otherwise the milestone delete action gets the event.
			if ("delete".equals(command)) {
				if (PL_TMSPlugin.this.iActionTable.getSelectedTodo() != null) {
					PL_TMSPlugin.this.iActionTable.doDelete();
				} else {
					PL_TMSPlugin.this.iMSActions.getDeleteMilestoneAction().actionPerformed(pE);
				}
			}
			if ("dayview".equals(command)) {
				PL_TMSPlugin.this.setView(null, "DV");
			} else if ("weekview".equals(command)) {
				PL_TMSPlugin.this.setView(null, "WV");
			} else if ("2weekview".equals(command)) {
				PL_TMSPlugin.this.setView(null, "2WV");
			} else if ("monthview".equals(command)) {
				PL_TMSPlugin.this.setView(null, "MV");
			} else if ("prevday".equals(command)) {
				// Each step shifts the current beam values by a signed day count of -1, -7, 7 or
				// 1. The table selection is read before the shift and set again afterward.
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();
				Object[] values = PL_TMSUtilities.calculateValuesStepDays(-1,
						PL_TMSPlugin.this.iBeamModel.getValues());
				PL_TMSPlugin.this.iBeamModel.initialize(values);
				PL_TMSPlugin.this.iBeamHeader.setValues(values);
				PL_TMSPlugin.this.iTable.setSelectedMilestone(mwc);
			} else if ("prevweek".equals(command)) {
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();
				Object[] values = PL_TMSUtilities.calculateValuesStepDays(-7,
						PL_TMSPlugin.this.iBeamModel.getValues());
				PL_TMSPlugin.this.iBeamModel.initialize(values);
				PL_TMSPlugin.this.iBeamHeader.setValues(values);
				PL_TMSPlugin.this.iTable.setSelectedMilestone(mwc);
			} else if ("nextweek".equals(command)) {
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();
				Object[] values = PL_TMSUtilities.calculateValuesStepDays(7,
						PL_TMSPlugin.this.iBeamModel.getValues());
				PL_TMSPlugin.this.iBeamModel.initialize(values);
				PL_TMSPlugin.this.iBeamHeader.setValues(values);
				PL_TMSPlugin.this.iTable.setSelectedMilestone(mwc);
			} else if ("nextday".equals(command)) {
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();
				Object[] values = PL_TMSUtilities.calculateValuesStepDays(1,
						PL_TMSPlugin.this.iBeamModel.getValues());
				PL_TMSPlugin.this.iBeamModel.initialize(values);
				PL_TMSPlugin.this.iBeamHeader.setValues(values);
				PL_TMSPlugin.this.iTable.setSelectedMilestone(mwc);
			} else if ("2today".equals(command)) {
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();

				// Today uses the current window length, read from the toggles with 7 as the
				// fallback. Unlike setView, it does not move to the selected milestone's due date.
				int days = 7;
				if (PL_TMSPlugin.this.iBDayView.isSelected()) {
					days = 1;
				} else if (PL_TMSPlugin.this.iBWeekView.isSelected()) {
					days = 7;
				} else if (PL_TMSPlugin.this.iB2WeekView.isSelected()) {
					days = 14;
				} else if (PL_TMSPlugin.this.iBMonthView.isSelected()) {
					days = 31;
				}

				Object[] values = PL_TMSUtilities.calculateValues(days);
				PL_TMSPlugin.this.iBeamModel.initialize(values);
				PL_TMSPlugin.this.iBeamHeader.setValues(values);
				PL_TMSPlugin.this.iTable.setSelectedMilestone(mwc);
			} else if ("optimizeview".equals(command)) {
				PL_TMSPlugin.this.optimizeView();
			} else if ("2date".equals(command)) {
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();

				Window w = BGUtilities.WindowForComponent(PL_TMSPlugin.this.iTable);
				PL_TMSGoToDate dateDlg = new PL_TMSGoToDate(w);
				Date date = dateDlg.showDialog();
				dateDlg.dispose();

				// A null date from the dialog leaves the range unchanged; the selection is
				// restored either way.
				if (date != null) {
					PL_TMSPlugin.this.goToDate(date);
				}

				PL_TMSPlugin.this.iTable.setSelectedMilestone(mwc);
			} else if ("print".equals(command)) {
				// With no job in the context, print gets a null job together with the model's
				// milestones. Any failure is shown to the user as an error.
				List ms = PL_TMSPlugin.this.iModel.getMilestones();
				PL_TJobElement je = (PL_TJobElement) PL_TMSPlugin.this.iContext.GetJob();
				J_TJobWrapper job = je == null ? null : je.GetWrapper();
				try {
					PL_TMSUtilities.print(job, ms, PL_TMSPlugin.this.iModel,
							PL_TMSPlugin.this.iContext.GetProxyProvider().GetJobProxy(),
							PL_TMSPlugin.this.iContext.GetProxyProvider().GetHost());
				} catch (Exception e) {
					e.printStackTrace();
					Msg.error(PL_TMSPlugin.this.iContent, e.toString(), e);
				}
			} else if ("manage".equals(command)) {
				// The dialog's owner frame is found from the component that fired the action.
				Frame f = BGUtilities.FrameForComponent((Component) pE.getSource());
				SD_TOverviewDlg dlg = new SD_TOverviewDlg(f, false,
						PL_TMSPlugin.this.iContext.GetProxyProvider().getMilestoneProxy(),
						PL_TMSPlugin.this.getEBListener());
				dlg.setUsage((short) 1);
				// When the "BSProducts" check returns false, the dialog is told so before it is
				// shown.
				if (!BG_TPerm.FlexInfo("BSProducts")) {
					dlg.noBSProductsLic();
				}
				dlg.setVisible(true);
			}
		}
	}

	private class PilotEventHandler extends PL_IHandler {
		public PilotEventHandler() {
			super(null);
		}

		public void HandleCEEvent(Hashtable<?, ?> pCEEvent) {
			// Events are told apart by their "Operation" value. A "JobSelected" event without a
			// "Job" entry loads the no-job state.
			String e = (String) pCEEvent.get("Operation");
			if (e.equals("JobSelected")) {
				PL_TJobElement pje = null;
				if (pCEEvent.containsKey("Job")) {
					pje = (PL_TJobElement) pCEEvent.get("Job");
				}

				PL_TMSPlugin.this.setJob(pje);
			} else if (e.equals("WindowClosing")) {
				// On window closing, the handler deregisters itself; the null check covers a
				// context already cleared by BGFree.
				try {
					if (PL_TMSPlugin.this.iContext != null) {
						PL_TMSPlugin.this.iContext.RemoveListener(this);
					}
				} catch (Exception re) {
					re.printStackTrace();
				}
			}
		}

		public void HandleEBEvent(Hashtable<?, ?> pEBEvent) {
		}
	}

	private class ListSelectionHandler implements ListSelectionListener {
		private ListSelectionHandler() {
		}

		public void valueChanged(ListSelectionEvent pE) {
			// Sends the table selection to the actions object, the action table, the delete action
			// and the beam highlight, with three cases by selected row count.
			int[] rows = PL_TMSPlugin.this.iTable.getSelectedRows();
			PL_TJobElement je = (PL_TJobElement) PL_TMSPlugin.this.iContext.GetJob();

			String jid = null;
			if (je != null) {
				// The job id comes from the frame context, so with no job the beam highlight is
				// always cleared.
				jid = je.GetWrapper().getJID();
			}

			if (rows.length == 1) {
				// Single selection: the action table shows that milestone with its definition, and
				// the range moves to its due date if that date lies outside it.
				MS_TWrapper mwc = PL_TMSPlugin.this.iTable.getSelectedMilestone();
				MS_TWrapper[] mws = { mwc };

				MS_TNameWrapper[] mwDefs = PL_TMSPlugin.this.iModel.getCorrespondingMSDefs(mws);
				PL_TMSPlugin.this.iMSActions.setMSContext(mws, mwDefs);
				PL_TMSPlugin.this.iActionTable
						.setMilestone(mwc, PL_TMSPlugin.this.iModel.getMilestoneDefinition(mwc.getName()));
				PL_TMSPlugin.this.iAcDelete.setEnabled(true);

				PL_TMSPlugin.this.setSelectedMilestone(jid, mwc.getMSID());
				PL_TMSPlugin.this.goToDate(mwc.getDueDate());
			} else if (rows.length == 0) {
				PL_TMSPlugin.this.iMSActions.setMSContext(null, null);
				PL_TMSPlugin.this.iActionTable.setMilestone(null, null);
				PL_TMSPlugin.this.iAcDelete.setEnabled(false);
				PL_TMSPlugin.this.setSelectedMilestone(jid, null);
			} else {
				// Several rows: all selected milestones and their definitions go to the actions
				// object. The action table and the beam highlight are cleared, since each of them
				// takes only a single milestone.
				MS_TWrapper[] mws = PL_TMSPlugin.this.iTable.getSelectedMilestones();
				MS_TNameWrapper[] mwDefs = PL_TMSPlugin.this.iModel.getCorrespondingMSDefs(mws);
				PL_TMSPlugin.this.iMSActions.setMSContext(mws, mwDefs);
				PL_TMSPlugin.this.iAcDelete.setEnabled(true);
				PL_TMSPlugin.this.iActionTable.setMilestone(null, null);
				PL_TMSPlugin.this.setSelectedMilestone(jid, null);
			}
		}
	}
}
