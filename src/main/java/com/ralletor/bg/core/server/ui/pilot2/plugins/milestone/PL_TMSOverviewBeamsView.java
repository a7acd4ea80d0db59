package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.statusdef.SD_TNameLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Owns the table, the detail panel and the milestone model passed to the constructor; BGFree
 * releases all three.
 */
class PL_TMSOverviewBeamsView extends JPanel implements BG_IFreeable
{
	private PL_TMSBeamTable iTable;
	private PL_TMSModel iMSModel;
	private MilestonePanel iMSPanel;
	private PL_TProxyProvider iProxyProvider;
	private BG_TSplitPane iSplit;
	/**
	 * Starts at 7, matching the week view button that is selected initially. It holds 1, 7, 14 or
	 * 31 days; "2today", "2date" and the "View" preference all reuse it.
	 */
	private int iDaysShown = 7;
	/**
	 * Built lazily on first request and cached, so every caller gets the same button instances.
	 */
	private Object[] iToolbarItems;
	/**
	 * Same lazy cache as iToolbarItems, but filled only on Mac OS X and handed to the split pane
	 * UI in build.
	 */
	private Object[] iDividerItems;
	/**
	 * The three handlers are created once in build; afterShow and afterHide add and remove these
	 * same instances, so removal matches what was added.
	 */
	private ListSelectionHandler iLSL;
	private MouseHandler iML;
	private TableModelHandler iTML;
	/**
	 * Set by afterShow and cleared by afterHide; the selection and mouse handlers call it without
	 * a null check, which holds only because they are registered during the same interval.
	 */
	private PL_IMSOverviewSelectionListener iListener;
	
	private Action iAcPrevWeek;
	private Action iAcPrevDay;
	private Action iAcNextDay;
	private Action iAcNextWeek;
	private Action iAc2Date;
	private Action iAc2Today;
	private Action iAcOptimizeView;
	private Action iAcDayView;
	private Action iAcWeekView;
	private Action iAc2WeekView;
	private Action iAcMonthView;
	
	// sort order for todos: due date column
	private static short[] sTodoDueOrder = {8};
	
	/**
	 * createActions must run before build, because on Mac OS X build calls getDividerItems, which
	 * binds buttons to the actions.
	 */
	public PL_TMSOverviewBeamsView(PL_TMSModel iModel)
	{
		iMSModel = iModel;
		
		createActions();
		build();
	}
	
	public void setProxyProvider(PL_TProxyProvider iProxyProvider) 
	{
		this.iProxyProvider = iProxyProvider;
		iTable.setProxyProvider(this.iProxyProvider);
	}
	
	public Object[] getToolbarItems() 
	{
		// On Mac OS X the list stays empty and an empty array is cached, because the same controls
		// live in the split divider instead.
		if (iToolbarItems == null)
		{
			List list = new ArrayList();
			
			if (!BG_TSystem.MAC_OS_X)
			{
				MyToggleButton btnWeek = new MyToggleButton(getWeekViewAction());
				// Starts selected to match the initial 7-day range in iDaysShown; later changes
				// reach it through the action's "selected" value.
				btnWeek.setSelected(true);
				// Clearing the text leaves icon-only buttons; the action's name still labels it
				// wherever it is used elsewhere.
				btnWeek.setText(null);
				
				MyToggleButton btn2Week = new MyToggleButton(getToWeekViewAction());
				btn2Week.setText(null);
				
				MyToggleButton btnMonth = new MyToggleButton(getMonthViewAction());
				btnMonth.setText(null);
				
				MyToggleButton btnDay = new MyToggleButton(getDayViewAction());
				btnDay.setText(null);
				
				JButton btnPrevWeek = new BG_TToolbarIconButton(getPrevWeekAction());
				btnPrevWeek.setText(null);
				
				JButton btnPrevDay = new BG_TToolbarIconButton(getPrevDayAction());
				btnPrevDay.setText(null);
				
				JButton btnNextDay = new BG_TToolbarIconButton(getNextDayAction());
				btnNextDay.setText(null);
				
				JButton btnNextWeek = new BG_TToolbarIconButton(getNextWeekAction());
				btnNextWeek.setText(null);
				
				list.add(btnDay);
				list.add(btnWeek);
				list.add(btn2Week);
				list.add(btnMonth);
	
				// A null entry splits the view-range buttons from the navigation controls.
				list.add(null);
				
				list.add(btnPrevWeek);
				list.add(btnPrevDay);
				// The today action goes in as a bare Action rather than a button, so the toolbar's
				// consumer builds that control itself.
				list.add(getToTodayAction());
				list.add(btnNextDay);
				list.add(btnNextWeek);
			}
				
			iToolbarItems = new Object[list.size()];
			list.toArray(iToolbarItems);
		}
		
		return iToolbarItems;
	}
	
	public JTable getTable()
	{
		return iTable;
	}
	
	public void afterShow(PL_IMSOverviewSelectionListener aListener, PL_TJobElement aSelectedJob)
	{
		iListener = aListener;
		
		// Listeners are attached only while shown, so clicks and selection changes reach iListener
		// only after it is set above.
		iTable.getModel().addTableModelListener(iTML);
		iTable.addMouseListener(iML);
		iTable.getSelectionModel().addListSelectionListener(iLSL);
		
		// Refreshes the table before the actions are enabled, so navigation starts from current
		// data.
		iTable.refresh();

		iAcDayView.setEnabled(true);
		iAcWeekView.setEnabled(true);
		iAc2WeekView.setEnabled(true);
		iAcMonthView.setEnabled(true);
		
		iAcNextDay.setEnabled(true);
		iAcNextWeek.setEnabled(true);
		iAcPrevDay.setEnabled(true);
		iAcPrevWeek.setEnabled(true);
		
		iAc2Date.setEnabled(true);
		// Optimize view starts disabled in createActions, so this is the first point where it
		// becomes usable.
		iAcOptimizeView.setEnabled(true);
		iAc2Today.setEnabled(true);
	}
	
	public void afterHide()
	{
		iListener = null;
		// Reverses afterShow in the same order; without it a hidden view would keep calling a
		// listener that is now null.
		iTable.getModel().removeTableModelListener(iTML);
		iTable.removeMouseListener(iML);
		iTable.getSelectionModel().removeListSelectionListener(iLSL);
		
		iAcDayView.setEnabled(false);
		iAcWeekView.setEnabled(false);
		iAc2WeekView.setEnabled(false);
		iAcMonthView.setEnabled(false);
		
		iAcNextDay.setEnabled(false);
		iAcNextWeek.setEnabled(false);
		iAcPrevDay.setEnabled(false);
		iAcPrevWeek.setEnabled(false);
		
		iAc2Date.setEnabled(false);
		iAcOptimizeView.setEnabled(false);
		iAc2Today.setEnabled(false);
	}
	
	public void addTableMouseListener(MouseAdapter ml)
	{
		iTable.addMouseListener(ml);
	}
	
	public void removeTableMouseListener(MouseAdapter ml)
	{
		iTable.removeMouseListener(ml);
	}
	
	public void filterSelected(DB_TFilterSet aFilterSet)
	{
		iTable.filterSelected(aFilterSet);
	}
	
	/**
	 * Returns a Hashtable holding the divider position under "SplitPosition" and the current range
	 * in days under "View"; setUserPreferences reads back the same keys.
	 */
	public Object getUserPreferences()
	{
		Hashtable<String, Object> pref = new Hashtable<>();
		pref.put("SplitPosition", iSplit.getPreferredDividerLocation());
		pref.put("View", iDaysShown);
		return pref;
	}
	
	public PL_TJobElement getSelectedJob()
	{
		return iTable.getSelectedJob();
	}
	
	@SuppressWarnings("unchecked")
	public void setUserPreferences(Object aObj)
	{
		// Anything other than a Hashtable is ignored, and each key is optional; values must be
		// Integers or the casts throw ClassCastException.
		if (!(aObj instanceof Hashtable))
			return;
		
		Hashtable pref = (Hashtable)aObj;
		
		if (pref.containsKey("SplitPosition"))
			iSplit.setPreferredDividerLocation((Integer)pref.get("SplitPosition"));
		
		if (pref.containsKey("View"))
		{
			// For example, View 14 marks only the two-week action selected, so only its toggle
			// button shows pressed, and the table switches to 14 days. Values other than 1, 7, 14
			// or 31 leave no button pressed but are still applied.
			int view = (Integer)pref.get("View");
			iAcWeekView.putValue("selected", view == 7);
			iAcDayView.putValue("selected", view == 1);
			iAc2WeekView.putValue("selected", view == 14);
			iAcMonthView.putValue("selected", view == 31);
			showDays(view);
		}
	}
	
	public void doDelete(ActionEvent aEvent)
	{
		// Works on the milestone recorded in the table, which MouseHandler sets on a click;
		// without one the user is warned and nothing is deleted.
		String msid = iTable.getSelectedMilestone();
		if (msid == null)
		{
			Msg.error(this, Loc.translate("p.warn.SELECTMS"));
			return;
		}
		
		if (Msg.yesno(this, Loc.translate("ms.err.confirm")) == Msg.NO)
			return;

		try
		{
			// Failures are printed and shown to the user; nothing is rethrown to the caller.
			iMSModel.getMSProxy().DeleteMilestone(msid, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Msg.error(this, Loc.translate("ms.err.DELETE", "", ex.toString()), ex);
		}
	}
	
	/**
	 * Accessors hand out the single shared instance of each action, so enabling or disabling one
	 * affects every control bound to it.
	 */
	public Action getToDateAction()
	{
		return iAc2Date;
	}
	
	public Action getToTodayAction()
	{
		return iAc2Today;
	}
	
	public Action getDayViewAction()
	{
		return iAcDayView;
	}
	
	public Action getToWeekViewAction()
	{
		return iAc2WeekView;
	}
	
	public Action getMonthViewAction()
	{
		return iAcMonthView;
	}
	
	public Action getWeekViewAction()
	{
		return iAcWeekView;
	}
	
	public Action getNextDayAction()
	{
		return iAcNextDay;
	}
	
	public Action getNextWeekAction()
	{
		return iAcNextWeek;
	}
	
	public Action getPrevWeekAction()
	{
		return iAcPrevWeek;
	}
	
	public Action getPrevDayAction()
	{
		return iAcPrevDay;
	}
	
	public Action getOptimizeViewAction()
	{
		return iAcOptimizeView;
	}
	
	public void addJob()
	{
		iTable.addJob();
	}
	
	public void removeJob(String aJobName)
	{
		iTable.removeJob(aJobName);
	}
	
	/**
	 * Removes listeners before freeing the table, then frees the milestone model given to the
	 * constructor, so the caller must not use that model after this call.
	 */
	public void BGFree()
	{
		if (iTable != null && iML != null)
			iTable.removeMouseListener(iML);
		
		if (iLSL != null)
			iTable.getSelectionModel().removeListSelectionListener(iLSL);
		
		if (iTable != null)
			iTable.BGFree();
		iTable = null;
		
		if (iMSModel != null)
			iMSModel.BGFree();
		iMSModel = null;
		
		if (iMSPanel != null)
			BG_TFree.BGFree(iMSPanel);
		iMSPanel = null;
		
		BG_TFree.BGFree(this);
	}
	
	private void showDays(int aDays)
	{
		// Recording the range here is what lets "2today", "2date" and the saved "View" preference
		// reuse it.
		iDaysShown = aDays;
		iTable.showDays(aDays);
	}
	
	private void stepDays(int aDays)
	{
		// Steps move the window only; iDaysShown is unchanged, so the range stays as it was.
		iTable.stepDays(aDays);
	}
	
	private void showDate(Date aDate, int aDays)
	{
		// Unlike showDays, this leaves iDaysShown untouched, so a range applied here is not what
		// "2today" or the preferences later use.
		iTable.showDate(aDate, aDays);
	}
	
	private Object[] getDividerItems()
	{
		if (iDividerItems == null)
		{
			List items = new ArrayList();
			// Only Mac OS X gets divider controls; elsewhere an empty array is cached and the
			// toolbar items are used instead.
			if (BG_TSystem.MAC_OS_X)
			{
				MyToggleButton btnWeek = new MyToggleButton(getWeekViewAction());
				btnWeek.setSelected(true);
				btnWeek.setText(null);
				
				MyToggleButton btn2Week = new MyToggleButton(getToWeekViewAction());
				btn2Week.setText(null);
				
				MyToggleButton btnMonth = new MyToggleButton(getMonthViewAction());
				btnMonth.setText(null);
				
				MyToggleButton btnDay = new MyToggleButton(getDayViewAction());
				btnDay.setText(null);
				
				JButton btnPrevWeek = new JButton(getPrevWeekAction());
				btnPrevWeek.setText(null);
				
				JButton btnPrevDay = new JButton(getPrevDayAction());
				btnPrevDay.setText(null);
				
				JButton btnNextDay = new JButton(getNextDayAction());
				btnNextDay.setText(null);
				
				JButton btnNextWeek = new JButton(getNextWeekAction());
				btnNextWeek.setText(null);
				
				// Non-focusable buttons leave keyboard focus where it was when clicked, so the
				// table's shortcuts keep working.
				btnDay.setFocusable(false);
				btnWeek.setFocusable(false);
				btn2Week.setFocusable(false);
				btnMonth.setFocusable(false);
				
				// These Mac client properties draw the four buttons as one segmented control, with
				// first, middle and last marking each end.
				btnDay.putClientProperty("JButton.buttonType", "segmentedTextured");
				btnWeek.putClientProperty("JButton.buttonType", "segmentedTextured");
				btn2Week.putClientProperty("JButton.buttonType", "segmentedTextured");
				btnMonth.putClientProperty("JButton.buttonType", "segmentedTextured");
				
				btnDay.putClientProperty("JButton.segmentPosition", "first");
				btnWeek.putClientProperty("JButton.segmentPosition", "middle");
				btn2Week.putClientProperty("JButton.segmentPosition", "middle");
				btnMonth.putClientProperty("JButton.segmentPosition", "last");
				
				JPanel gPanel = new JPanel();
				gPanel.setOpaque(false);
				gPanel.setLayout(new BoxLayout(gPanel, BoxLayout.LINE_AXIS));
				gPanel.add(btnDay);
				gPanel.add(btnWeek);
				gPanel.add(btn2Week);
				gPanel.add(btnMonth);
				
				// Here the today action gets a real button, unlike the toolbar path, because it
				// sits inside the segmented navigation group.
				JButton btnToday = new JButton(getToTodayAction());
				btnToday.setText(null);

				btnPrevWeek.setFocusable(false);
				btnPrevDay.setFocusable(false);
				btnToday.setFocusable(false);
				btnNextDay.setFocusable(false);
				btnNextWeek.setFocusable(false);
				
				btnPrevWeek.putClientProperty("JButton.buttonType", "segmentedTextured");
				btnPrevDay.putClientProperty("JButton.buttonType", "segmentedTextured");
				btnToday.putClientProperty("JButton.buttonType", "segmentedTextured");
				btnNextDay.putClientProperty("JButton.buttonType", "segmentedTextured");
				btnNextWeek.putClientProperty("JButton.buttonType", "segmentedTextured");
				
				btnPrevWeek.putClientProperty("JButton.segmentPosition", "first");
				btnPrevDay.putClientProperty("JButton.segmentPosition", "middle");
				btnToday.putClientProperty("JButton.segmentPosition", "middle");
				btnNextDay.putClientProperty("JButton.segmentPosition", "middle");
				btnNextWeek.putClientProperty("JButton.segmentPosition", "last");
				
				JPanel nPanel = new JPanel();
				nPanel.setOpaque(false);
				nPanel.setLayout(new BoxLayout(nPanel, BoxLayout.LINE_AXIS));
				nPanel.add(btnPrevWeek);
				nPanel.add(btnPrevDay);
				nPanel.add(btnToday);
				nPanel.add(btnNextDay);
				nPanel.add(btnNextWeek);
				// Item order is navigation group, horizontal glue, then view-range group, which
				// pushes the two groups to opposite ends.
				items.add(nPanel);
				
				items.add(Box.createHorizontalGlue());
				items.add(gPanel);
			}
			
			iDividerItems = new Object[items.size()];
			items.toArray(iDividerItems);
		}
		return iDividerItems;
	}
	
	/**
	 * Each command string becomes ACTION_COMMAND_KEY, which actionPerformed switches on.
	 * Accelerators use the platform's menu shortcut modifier: shortcut+Left steps back one day and
	 * shortcut+Alt+Left one week; shortcut+Right and shortcut+Alt+Right step forward; shortcut+T
	 * goes to today and shortcut+Alt+T opens the date dialog.
	 */
	private void createActions()
	{
		iAcPrevWeek = new BeamViewAction("prevweek", Loc.translate("p.ac.PREVWEEK"), Loc.translate("p.tt.PREVWEEK"), "arrow_previous_fast");
		iAcPrevWeek.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+KeyEvent.ALT_DOWN_MASK));
		iAcPrevDay = new BeamViewAction("prevday", Loc.translate("p.ac.PREVDAY"), Loc.translate("p.tt.PREVDAY"), "arrow_prev");
		iAcPrevDay.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		iAc2Today = new BeamViewAction("2today", Loc.translate("p.ac.2Today"), Loc.translate("p.tt.2Today"), "view_show_day");
		iAc2Today.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		iAcOptimizeView = new BeamViewAction("optimizeview", Loc.translate("p.ac.OPTIMIZE"), Loc.translate("p.tt.OPTIMIZE"), null);
		// The other actions start enabled, as AbstractAction does by default, until afterHide
		// disables them.
		iAcOptimizeView.setEnabled(false);
		iAcNextDay = new BeamViewAction("nextday", Loc.translate("p.ac.NEXTDAY"), Loc.translate("p.tt.NEXTDAY"), "arrow_next");
		iAcNextDay.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		iAcNextWeek = new BeamViewAction("nextweek", Loc.translate("p.ac.NEXTWEEK"), Loc.translate("p.tt.NEXTWEEK"), "arrow_next_fast");
		iAcNextWeek.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+KeyEvent.ALT_DOWN_MASK));
		iAc2Date = new BeamViewAction("2date", Loc.translate("p.ac.2Date"), Loc.translate("p.tt.2Date"), null);
		iAc2Date.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+KeyEvent.ALT_DOWN_MASK));
		iAcDayView = new BeamViewAction("dayview", Loc.translate("p.ac.DAYVIEW"), Loc.translate("p.tt.DAYVIEW"), "view_day");
		iAcWeekView = new BeamViewAction("weekview", Loc.translate("p.ac.WEEKVIEW"), Loc.translate("p.tt.WEEKVIEW"), "view_week");
		iAc2WeekView = new BeamViewAction("2weekview", Loc.translate("p.ac.2WEEKVIEW"), Loc.translate("p.tt.2WEEKVIEW"), "view_fourthnight");
		iAcMonthView = new BeamViewAction("monthview", Loc.translate("p.ac.MONTHVIEW"), Loc.translate("p.tt.MONTHVIEW"), "view_month");
	}
	
	private void build()
	{
		PL_TMSBeamTableModel model = new PL_TMSBeamTableModel();
		iTable = new PL_TMSBeamTable(model, iMSModel);
		iMSPanel = new MilestonePanel();
		iML = new MouseHandler();
		iLSL = new ListSelectionHandler();
		iTML = new TableModelHandler();
		
		// Registered here at build time as well as in afterShow.
		iTable.getModel().addTableModelListener(iTML);
		
		JScrollPane sp = new JScrollPane(iTable);
		sp.setBackground(Color.white);
		sp.setForeground(Color.white);
		sp.getViewport().setBackground(Color.white);
		sp.setBorder(BorderFactory.createEmptyBorder());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		// A zero minimum width with the preferred height lets the top row shrink horizontally
		// without collapsing vertically.
		topPanel.setMinimumSize(new Dimension(0, topPanel.getPreferredSize().height));
		
		JPanel msPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// On Mac OS X the details panel has no title header and fills the whole cell; elsewhere a
		// translated header sits in row 0 and the panel fills row 1.
		if (BG_TSystem.MAC_OS_X)
		{
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 1d;
			c.insets.bottom = 0;
			c.gridy = 1;
			c.weighty = 1d;
			c.fill = GridBagConstraints.BOTH;
			msPanel.add(iMSPanel, c);
		}
		else
		{
			Box header = new Box(BoxLayout.LINE_AXIS);
			header.add(new JLabel(Loc.translate("ms.details")));
			header.add(Box.createHorizontalGlue());
			header.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0, 5, 0, 5)));
			c.anchor = GridBagConstraints.NORTH;
			c.insets = new Insets(0, 0, 0, 0);
			c.weightx = 1d;
			c.fill = GridBagConstraints.HORIZONTAL;
			msPanel.add(header, c);
			c.gridy = 1;
			c.weighty = 1d;
			c.fill = GridBagConstraints.BOTH;
			msPanel.add(iMSPanel, c);
			msPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
		}
		
		// Table on top, details below; 300 is only the default divider position, and
		// setUserPreferences may replace it.
		iSplit = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, sp, msPanel);
		iSplit.setContinuousLayout(true);
		iSplit.setPreserveDividerLocation(true);
		iSplit.setPreferredDividerLocation(300);
		if (BG_TSystem.MAC_OS_X)
		{
			iSplit.setUI(new PL_TMSSplitPaneUI(getDividerItems()));
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		}
		else
		{
			iSplit.setUI(new BG_TZeroWidthSplitPaneUI());
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		}
		
		// Row 0 holds topPanel with horizontal fill only; row 1 gets weighty 1, so the split takes
		// all the remaining height.
		this.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.weightx = 1d;
		c.fill = GridBagConstraints.HORIZONTAL;	
		add(topPanel, c);
		c.fill = GridBagConstraints.BOTH;	
		c.weighty = 1d;
		c.insets.left = 0;
		c.insets.bottom = 0;
		c.gridy = 1;
		add(iSplit, c);
	}
	
	/**
	 * Called from RetrieveTodosWorker.doInBackground, so it runs off the event thread and needs
	 * setProxyProvider to have been called.
	 */
	private TD_TProxy getTDProxy() throws Exception
	{
		return iProxyProvider.getResource(TD_TProxy.class);
	}
	
	private class MilestonePanel extends JPanel
	{
		private JPanel iHeader;
		private SD_TNameLabel iName;
		private JLabel iJob;
		private JLabel iActions;
		private JLabel iDueDate;
		private TodoListModel iListModel;
		private RetrieveTodosWorker iWorker;
		
		private final BG_TImageIcon sDueIcon = BG_TImageIcon.LoadImageFor("rule-warning");
		
		public MilestonePanel()
		{
			BG_TSoftLabel lbJob = new BG_TSoftLabel(Loc.translate("ms.lab.job"));
			BG_TSoftLabel lbActions = new BG_TSoftLabel(Loc.translate("ms.lab.actions"));
			JLabel lbDue = new BG_TSoftLabel(Loc.translate("ms.lab.duedate"));
			lbDue.setIcon(sDueIcon);
			
			iName = new SD_TNameLabel();
			iName.setOpaque(false);
			iJob = new JLabel();
			iActions = new JLabel();
			iDueDate = new JLabel();
			
			iListModel = new TodoListModel();
			BG_TList list = new BG_TList(iListModel);
			list.setCellRenderer(new SubjectRenderer());
			
			iHeader = new JPanel(new GridBagLayout());
			iHeader.setOpaque(true);
			iHeader.setBackground(Color.WHITE);
			iHeader.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(0xDEDEDE)), new EmptyBorder(5, 5, 5, 5)));
			// Column 0 holds right-aligned captions; column 1 holds the values, which take the
			// extra width. The last row drops the 3-pixel bottom gap.
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 3, 5);
			c.anchor = GridBagConstraints.NORTHEAST;
			c.gridx = 0;
			c.gridy = 0;
			iHeader.add(new BG_TSoftLabel("Name:"), c);
			c.gridy++;
			iHeader.add(lbActions, c);
			c.gridy++;
			iHeader.add(lbJob, c);
			c.insets = new Insets(0, 0, 0, 5);
			c.gridy++;
			iHeader.add(lbDue, c);
			
			c.insets = new Insets(0, 0, 3, 5);
			c.anchor = GridBagConstraints.NORTHEAST;
			c.gridy = 0;
			c.gridx = 1;
			c.weightx = 1d;
			c.fill = GridBagConstraints.HORIZONTAL;
			iHeader.add(iName, c);
			c.gridy++;
			iHeader.add(iActions, c);
			c.gridy++;
			iHeader.add(iJob, c);
			c.insets = new Insets(0, 0, 0, 5);
			c.gridy++;
			iHeader.add(iDueDate, c);

			JScrollPane scroller = new JScrollPane(list);
			scroller.setBorder(BorderFactory.createEmptyBorder());
			
			setLayout(new BorderLayout());
			add(iHeader, BorderLayout.NORTH);
			add(scroller, BorderLayout.CENTER);
		}
		
		public void setMilestone(MS_TWrapper aWrapper)
		{
			// A null wrapper hides the header and blanks every field in the else branch below,
			// leaving an empty list.
			if (aWrapper == null)
				iHeader.setVisible(false);
			else
				iHeader.setVisible(true);
			
			if (iWorker != null)
				iWorker.cancel(true);
			
			// The list is cleared at once, so it stays empty until the new worker finishes, and
			// stays empty if no query is started.
			iListModel.setTodos(new Vector<TD_TTodoWrapper>());
			if (aWrapper != null)
			{
				MS_TNameWrapper msDef = iMSModel.getMilestoneDefinition(aWrapper.getName());
				// If the model has no definition for this name, a bare wrapper carrying only the
				// name is shown instead.
				if (msDef == null)
				{
					msDef = new MS_TNameWrapper();
					msDef.setName(aWrapper.getName());
				}

				iName.setMilestoneDefinition(msDef);
				iJob.setText(aWrapper.getJobName());
				iDueDate.setText(DateFormat.getDateTimeInstance().format(aWrapper.getDueDate()));
				int handledActions = aWrapper.GetHandledActionCount();
				int actions = aWrapper.GetActionCount();
				// For example, 2 handled of 5 actions passes "2" and "5" to the "ms.handledac"
				// translation.
				iActions.setText(Loc.translate("ms.handledac", Integer.toString(handledActions), Integer.toString(actions)));
				
				if (actions != 0)
				{
					if(aWrapper != null)
					{
						// get todos related to this milestone
						iWorker = new RetrieveTodosWorker(aWrapper);
						iWorker.execute();
					}
				}
			}
			else
			{
				iJob.setText("");
				iName.setMilestoneDefinition(null);
				iDueDate.setText("");
				iActions.setText("");
			}
		}
		
		private class RetrieveTodosWorker extends SwingWorker<List<TD_TTodoWrapper>, Void>
		{
			private MS_TWrapper iMilestone;
			
			public RetrieveTodosWorker(MS_TWrapper aWrapper)
			{
				iMilestone = Objects.requireNonNull(aWrapper);
			}

			@Override
			protected List<TD_TTodoWrapper> doInBackground() throws Exception 
			{
				DB_TFilterSet fSet = new DB_TFilterSet();
				fSet.Add(new DB_TFilter(TD_IIF.sCols[1], " = ", "MilestoneAction"));
				fSet.Add(new DB_TFilter(TD_IIF.sCols[2], " = ", iMilestone.getMSID()));
				fSet.AddAnd();
				return getTDProxy().QueryTodos(fSet, sTodoDueOrder);
			}
			
			@Override
			protected void done()
			{
				// get() rethrows how the background work ended; cancellation and interruption are
				// expected when setMilestone switches milestones and are ignored, while other
				// failures are printed and leave the list empty.
				try
				{
					List<TD_TTodoWrapper> result = get();
					iListModel.setTodos(result);
				}
				catch (CancellationException ce)
				{
				}
				catch (InterruptedException ie)
				{
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Holds the list it is given as its contents, and fires a change so the JList repaints.
		 */
		private class TodoListModel extends AbstractListModel<TD_TTodoWrapper>
		{
			private List<TD_TTodoWrapper> iTodos = new ArrayList<TD_TTodoWrapper>();
			
			public void setTodos(List<TD_TTodoWrapper> wrappers)
			{
				iTodos = wrappers;
				fireContentsChanged(this, 0, iTodos.size());
			}
			
			@Override
			public int getSize() 
			{
				return iTodos.size();
			}
			
			@Override
			public TD_TTodoWrapper getElementAt(int index) 
			{
				return iTodos.get(index);
			}
		}
		
		/**
		 * A single label is reused for every cell, so the icon and text are set again on each
		 * call.
		 */
		private class SubjectRenderer extends JLabel implements ListCellRenderer<TD_TTodoWrapper>
		{
			private final BG_TImageIcon iFinIcon = new BG_TImageIcon("todo_action_16x16");	
			private final BG_TImageIcon iBusyIcon = new BG_TImageIcon("todo_action_16x16_nocheck");
			
			public Component getListCellRendererComponent(JList<? extends TD_TTodoWrapper> aList, TD_TTodoWrapper aValue, int aIndex, boolean aSelected, boolean aHasFocus) 
			{
				StringBuilder sb = new StringBuilder();
				
				// Text is the subject, a space, then the translated state; for example, state 2
				// gives the subject followed by the finished text and the finished icon.
				sb.append(aValue.getLocalizedSubject());
				sb.append(" ");
				// todo states: 0 pending, 1 in progress, 2 finished, 3 aborted
				switch (aValue.getState())
				{
					case 0:
						sb.append(Loc.translate("ms.state.pending"));
						setIcon(iBusyIcon);
						break;
					case 1:
						sb.append(Loc.translate("ms.state.inprogress"));
						setIcon(iBusyIcon);
						break;
					case 2:
						sb.append(Loc.translate("ms.state.finished"));
						setIcon(iFinIcon);
						break;
					case 3:
						sb.append(Loc.translate("ms.state.aborted"));
						setIcon(iFinIcon);
						break;
				}
				
				setIconTextGap(6);
				setBorder(new EmptyBorder(0, 6, 0, 6));
				setText(sb.toString());
				setEnabled(aList.isEnabled());
				setFont(aList.getFont());
				setOpaque(true);
				// The background is always the list's default colour, whatever the selection
				// state.
				setBackground(UIManager.getColor("List.background"));
				
				return this;
			}
		}
	}
	
	private class TableModelHandler implements TableModelListener
	{
		/**
		 * After a table update with no milestone recorded as selected, the detail panel is cleared
		 * so it cannot show a milestone that is no longer selected.
		 */
		public void tableChanged(TableModelEvent aEvent)
		{
			if (aEvent.getType() == TableModelEvent.UPDATE && iTable.getSelectedMilestone() == null)
				iMSPanel.setMilestone(null);
		}
	}
	
	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent aEvent)
		{
			// keep the selection state of job, milestone in table model, 
			// so when the selection changes, the selected items in the table
			// will keep its selection state when it's out of the view
			int[] selectedRows = iTable.getSelectedRows();
			
			// row selection in table model
			if (selectedRows.length == 0)
			{
				iTable.setSelectedMilestone(null, null);
				iMSPanel.setMilestone(null);
				iListener.jobSelected(null);
				iListener.milestonesSelected(null);
				return;
			}
			
			// Exactly one row resolving to a job records that job's JID with no milestone, so
			// selecting a row clears any earlier milestone choice.
			if (selectedRows.length == 1)
			{
				PL_TJobElement jobEl = iTable.getSelectedJob();
				if (jobEl != null)
				{
					iTable.setSelectedMilestone(jobEl.GetWrapper().getJID(), null);
					iMSPanel.setMilestone(null);
					iListener.jobSelected(jobEl);
					iListener.milestonesSelected(null);
					return;
				}
			}
			
			// Multiple rows, or one row without a job, are refused; clearing the selection fires
			// this listener again with zero rows, which resets everything through the first
			// branch.
			iTable.clearSelection();
		}
	}
	
	private class MouseHandler extends MouseAdapter
	{
		/**
		 * Acts on every click count except 2, and ignores column 0, so only clicks in the beam
		 * area select milestones.
		 */
		public void mouseClicked(MouseEvent aEvent)
		{
			if (aEvent.getClickCount() != 2)
			{
				Point clickPoint = new Point(aEvent.getX(), aEvent.getY());
				int clickedColumn = iTable.columnAtPoint(clickPoint);
				if (clickedColumn != 0)
				{
					PL_TJobElement jobEl = iTable.getSelectedJob();
					// The job comes from the table's current selection, so a milestone is recorded
					// together with that job's JID, or with null if no job is selected.
					String jid = jobEl == null ? null : jobEl.GetWrapper().getJID();
					
					PL_TMSAlignedBeamModel clickedBeamModel = null;
					int clickedRow = iTable.rowAtPoint(clickPoint);
					// A click below the last row gives -1 and no beam model, so only the previous
					// beam is cleared below and nothing else changes.
					if (clickedRow >= 0)
					{
						// find clicked beam model
						clickedBeamModel = iTable.getModelAt(clickedRow);
					}
					
					// clear the selection of the previously selected beam
					if (iTable.getPreviousSelectedModel() != null)
						iTable.getPreviousSelectedModel().setSelectedIndex(-1);
					
					// Remembering the clicked beam lets the next click reset its selected index to
					// -1 first.
					if (clickedBeamModel != null)
					{
						iTable.setPreviousSelectedModel(clickedBeamModel);
						
						// select milestone in beam
						MS_TWrapper ms = iTable.selectMilestoneAtPoint(clickPoint);
						if (ms != null)
						{
							// ms selection state kept by table model
							iTable.setSelectedMilestone(jid, ms.getMSID());
							iListener.milestonesSelected(new MS_TWrapper[]{ms});
						}
						else
						{
							iTable.setSelectedMilestone(jid, null);
							iListener.milestonesSelected(null);
						}
						
						iTable.repaint();
						
						// show milestone details in milestone panel
						iMSPanel.setMilestone(ms);
					}
				}
			}
		}
	}
	
	/**
	 * These four commands act like radio buttons: exactly one of their toggle buttons is meant to
	 * stay selected.
	 */
	private boolean isViewModeActionCommand(String aActionCommand)
	{
		return ("dayview".equals(aActionCommand) || "weekview".equals(aActionCommand) || "2weekview".equals(aActionCommand) || "monthview".equals(aActionCommand));
	}
	
	private class BeamViewAction extends AbstractAction
	{
        public BeamViewAction(String aActionCommand, String aName, String aTt, String aIconName)
		{
			// Actions built with a null icon name get no icon, so their controls show only text
			// unless the text is cleared.
			super(aName, aIconName == null ? null : BG_TImageIcon.LoadImageFor(aIconName));
			putValue(Action.ACTION_COMMAND_KEY, aActionCommand);
			if (aTt != null)
			{
				putValue(Action.SHORT_DESCRIPTION, aTt);
			}
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			String command = aEvent.getActionCommand();
			
			// View commands are cast to AbstractButton, so they must come from a button. A click
			// on an already-pressed toggle unpresses it; pressing it again and returning keeps one
			// view always selected without reloading the range.
			if (isViewModeActionCommand(command))
			{
				// normally JRadioButton does this
				AbstractButton btn = (AbstractButton)aEvent.getSource();
				if (!btn.isSelected())
				{
					// don't allow navigation by deselection of current selection
					btn.setSelected(true);
					return;
				}
			}
			
			if ("dayview".equals(command))
			{
				// Each view branch sets the range through showDays, then updates the "selected"
				// values so every toggle button bound to the four actions follows via
				// SelectedChangeHandler.
				showDays(1);
				iAcWeekView.putValue("selected", false);
				iAcDayView.putValue("selected", true);
				iAc2WeekView.putValue("selected", false);
				iAcMonthView.putValue("selected", false);
			}
			else if ("weekview".equals(command))
			{
				showDays(7);
				iAcWeekView.putValue("selected", true);
				iAcDayView.putValue("selected", false);
				iAc2WeekView.putValue("selected", false);
				iAcMonthView.putValue("selected", false);
			}
			
			else if ("2weekview".equals(command))
			{
				showDays(14);
				iAcWeekView.putValue("selected", false);
				iAcDayView.putValue("selected", false);
				iAc2WeekView.putValue("selected", true);
				iAcMonthView.putValue("selected", false);
			}
			else if ("monthview".equals(command))
			{
				showDays(31);
				iAcWeekView.putValue("selected", false);
				iAcDayView.putValue("selected", false);
				iAc2WeekView.putValue("selected", false);
				iAcMonthView.putValue("selected", true);
			}
			else if ("prevday".equals(command))
			{
				stepDays(-1);
			}
			else if ("prevweek".equals(command))
			{
				// Week steps always move 7 days, whatever range is currently shown.
				stepDays(-7);
			}
			else if ("nextweek".equals(command))
			{
				stepDays(7);
			}
			else if ("nextday".equals(command))
			{
				stepDays(1);
			}
			else if ("2today".equals(command))
			{
				// Re-applies the current range through showDays; where that puts the window is
				// decided by the table's showDays.
				showDays(iDaysShown);
			}
			else if ("optimizeview".equals(command))
			{
				PL_TJobElement job = iTable.getSelectedJob();
				// Optimizing needs a selected job and its creation date; with no creation date it
				// silently does nothing.
				if (job == null)
				{
					Msg.error(PL_TMSOverviewBeamsView.this, Loc.translate("p.warn.SELECTJOB"));
					return;
				}
				
				try
				{
					Date jobCreationDate = job.GetWrapper().getCreationDate();
					if (jobCreationDate == null)
						return;
					
					// get all ms belonging to selected job
					DB_TFilterSet fSet = new DB_TFilterSet();
					fSet.Add(new DB_TFilter(MS_IIF.sCols[2], " = ", job.GetWrapper().getJID()));
					// Takes the last element as the latest due date, which depends on sDueOrder
					// returning milestones in ascending due order.
					MS_TWrapper[] ms = iMSModel.getMSProxy().QueryAll(fSet, PL_TMSBeamTable.sDueOrder);
					
					// optimize view
					int days = 31;
					GregorianCalendar midDate = new GregorianCalendar();
					midDate.setTime(jobCreationDate);
					// With no milestones the range stays 31 days and is shown from the creation
					// date without any offset.
					if (ms.length != 0)
					{
						Date lastMSDate = ms[ms.length-1].getDueDate();
	
						// how much days between jobcreationdate and lastmsdate ?
						GregorianCalendar c1 = new GregorianCalendar();
						c1.setTime(jobCreationDate);
						GregorianCalendar c2 = new GregorianCalendar();
						c2.setTime(lastMSDate);
						long millisDiff = c2.getTimeInMillis() - c1.getTimeInMillis();
						double daysDiff = (double)millisDiff / 86400000d;
						
						// Examples: last due 3.5 days after creation gives 7 days with the date
						// moved 3 days on; 10 days gives 14 moved 7 on; 20 days gives 31 moved 15
						// on, since 31/2 is 15. A difference of 1 day or less, including negative,
						// gives 1 day at the creation date.
						if (daysDiff <= 1d)
							days = 1;
						else if (daysDiff > 1d && daysDiff <= 6d)
						{
							days = 7;
							midDate.add(GregorianCalendar.DAY_OF_MONTH, 3);
						}
						else if (daysDiff > 6d && daysDiff <= 13d)
						{
							days = 14;
							midDate.add(GregorianCalendar.DAY_OF_MONTH, days/2);
						}
						else
						{
							days = 31;
							midDate.add(GregorianCalendar.DAY_OF_MONTH, days/2);
						}
					}
					// showDate leaves iDaysShown unchanged, so the toggle buttons below show the
					// optimized range while "2today" still uses the earlier one.
					showDate(midDate.getTime(), days);
					
					iAcDayView.putValue("selected", days == 1);
					iAcWeekView.putValue("selected", days == 7);
					iAc2WeekView.putValue("selected", days == 14);
					iAcMonthView.putValue("selected", days == 31);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// Query failures are printed and reported with the job's name; the view range
					// stays unchanged.
					Msg.error(PL_TMSOverviewBeamsView.this, Loc.translate("p.err.JPROP", job.getName(), ex.getMessage()), ex);
				}
			}
			else if ("2date".equals(command))
			{
				Window w = BGUtilities.WindowForComponent(PL_TMSOverviewBeamsView.this);
				Date day = null;
				
				// The dialog opens only when this panel sits in a Dialog or Frame; any other
				// window, or none, leaves day null and nothing happens.
				if (w instanceof Dialog)
				{
					PL_TMSGoToDate dlg = new PL_TMSGoToDate(w);
					day = dlg.showDialog();
					dlg.dispose();
				}
				else if (w instanceof Frame)
				{	
					PL_TMSGoToDate dlg = new PL_TMSGoToDate(w);
					day = dlg.showDialog();
					dlg.dispose();
				}
				
				// A null result leaves the view unchanged; otherwise the chosen date is shown with
				// the current range.
				if (day != null)
					showDate(day, iDaysShown);
			}
		}
	}

	/**
	 * Each instance registers its own listener on the shared action, so every toggle button bound
	 * to that action tracks the action's "selected" value.
	 */
	private class MyToggleButton extends BG_TToolbarIconToggleButton
	{
		public MyToggleButton(Action aAction)
		{
			super(aAction);
			aAction.addPropertyChangeListener(new SelectedChangeHandler());
		}
		
		private class SelectedChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent aEvent)
			{
		        // The key is the plain string "selected", not Action.SELECTED_KEY, so Swing's
		        // built-in binding does not apply and this listener does the syncing; the new
		        // value must be a Boolean.
		        if ("selected".equals(aEvent.getPropertyName()))
		        {
		            boolean b = ((Boolean)aEvent.getNewValue()).booleanValue();
		            
		            setSelected(b);
		        }
			}
		}
	}
}
