/*
 * Connects a favorites panel, or a headless variant without it, to one shared TGF main object that
 * holds the job folder, ticket filter model, data input, actions and task submitter. The
 * constructor gives the main object and the favorite model the same filter model and registers
 * inner handlers, so favorite clicks, browse requests and available-action changes come back into
 * this class. Requests from the actions and handlers go through GoForIt, which maps an Operation
 * to launchTask, newTask or submit while the frame's content pane is marked busy. Input files come
 * from the data input provider when one is set, otherwise from a copy of the main object's data
 * input.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Provides a favorites panel for selecting, launching and opening tasks. Tasks are selected, opened, launched and submitted by the help of TGF (Task Generation Framework). In order to open, submit and launch tasks from the appropriate ticket view, it must be configured with a ticket filter model.
 * 
 * <br>It includes a favorites panel, to select and launch favorites.
 * <br>It supports:
 * <ul>
 * <li>launching, opening and submitting tasks from a picked ticket</li>
 * <li>multi-WF launching for the swft task</li>
 * <li>creating a new task; either through the {@link  #newCreateTaskAction} method or {@link  #newCreateCanvasTaskAction} method</li>
 * </ul>
 */
public class TGFS_TFavorites implements BG_IFreeable {
	/**
	 * Open shows a task frame for the ticket; Launch runs it through the submitter's launch action
	 * without a frame; Submit either opens a frame in submit mode or launches directly, depending
	 * on the ticket's public parameters and a user preference.
	 */
	public static enum Operation {
		Open, Launch, Submit
	}

	/**
	 * Config server key read by isReusePublicParametersEnabled; only a Boolean stored there can
	 * enable the offer to reuse public parameters.
	 */
	private final static String CFS_PARAMETER_ASSISTANT_KEY = "/Resources/Shuttle/Server/ParameterAssistant";

	/**
	 * Passed into every task frame that newTask builds; true unless SetJobEnabled changes it.
	 */
	private boolean iJobEnabled = true;
	/**
	 * Used by launchTask when marking a launched ticket as used; null until SetUser is called.
	 */
	private String iUser;
	private TGFS_TMain iMain = new TGFS_TMain(true);
	private TGFS_TFavoriteModel2 iFavoriteModel2;
	private TGFS_TFavoritePanel iFavoritePanel;
	/**
	 * Built on the main object even in headless mode; submit detaches it from the options model's
	 * ticket change listeners during a direct launch.
	 */
	private TGFS_TTicketOptionsPanel2 iTicketOptionsPanel;

	private LaunchRequestHandler iLaunchRequestListener;
	/**
	 * When set, launchTask and newTask register file-to-job links on the task submitter, and
	 * launchTask takes its input files along a different path.
	 */
	private TGFS_IFile2JobLinker iFile2JobLinker;
	/**
	 * When set, its data takes precedence over the main object's data input in every operation.
	 */
	private TGFS_IDataInputProvider iDataInputProvider;
	private TGFS_IProductsDataProvider iProductsDataProvider;

	/**
	 * Stays null in headless mode, so no event-broker subscription exists then.
	 */
	private EventBrokerHandler iEventBrokerHandler;
	/**
	 * Fallback for FrameForComponent when the favorites panel is absent or has no frame.
	 */
	private JComponent iParentComponent;

	/**
	 * @return the main TGF object, which listens for file selection changes
	 */
	public TGFS_IFileSelectionChangeListener GetFileSelectionChangeListener() {
		return iMain;
	}

	public JPanel GetFavPanel() {
		return iFavoritePanel;
	}

	public TGFS_TMain GetMain() {
		return iMain;
	}

	public void SetJobEnabled(boolean pEnabled) {
		iJobEnabled = pEnabled;
	}

	public TGFS_IAvailableActionsFilter SetAvailableActionsFilter(TGFS_IAvailableActionsFilter pFilter) {
		// Delegates to the main object's actions and passes their return value through unchanged.
		return iMain.getActions().SetAvailableActionsFilter(pFilter);
	}

	public void SetUser(String pUser) {
		iUser = pUser;
		// The favorite model receives the same user, so both stay in step.
		iFavoriteModel2.setUser(pUser);
	}

	String GetUser() {
		return iUser;
	}

	public boolean SetJobContext(BG_TJFRef pJobRef) {
		// The favorite model follows the job only when the main object accepted the folder, so
		// both point at the same job.
		boolean done = iMain.SetJobFolder(pJobRef);
		if (done) {
			iFavoriteModel2.SetJob(pJobRef);
		}
		return done;
	}

	public BG_TJFRef GetJobContext() {
		return iMain.GetCurrJobFolder();
	}

	/**
	 * @Deprecated That method is deprecated. Use {@link #createFSPopupListener()} instead.
	 */
	@Deprecated
	public FS_IPopupListener GetFSPopupListener() {
		return createFSPopupListener();
	}

	public FS_IPopupListener createFSPopupListener() {
		return new TGFS_TFSPopupListener(this);
	}

	public void SetFile2JobLinker(TGFS_IFile2JobLinker pFile2JobLinker) {
		iFile2JobLinker = pFile2JobLinker;
	}

	public void setDataInputProvider(TGFS_IDataInputProvider pDataInputProvider) {
		iDataInputProvider = pDataInputProvider;
	}

	public void setProductsDataProvider(TGFS_IProductsDataProvider pProductsDataProvider) {
		iProductsDataProvider = pProductsDataProvider;
	}

	/**
	 * Sets the component used to find the parent frame when the favorites panel gives none.
	 */
	public void SetParentJComponent(JComponent pParentComponent) {
		iParentComponent = pParentComponent;
	}

	/**
	 * Constructs a Favorites panel with a given ticket filter model.
	 * 
	 * @param pTicketFilterModel
	 *            a ticket filter Model.
	 * @param pProxyProvider
	 *            An instance of a proxy that provides access to servers. 
	 */
	public TGFS_TFavorites(TGFS_TTicketFilterModel pTicketFilterModel, PL_TProxyProvider pProxyProvider) {
		// Delegates with headless set to false, so the favorites panel and the event broker
		// handler are created.
		this(pTicketFilterModel, false, pProxyProvider);
	}

	/**
	 * With pHeadLess set, neither the favorites panel nor the event broker handler is created.
	 */
	public TGFS_TFavorites(TGFS_TTicketFilterModel pTicketFilterModel, boolean pHeadLess,
			PL_TProxyProvider pProxyProvider) {
		iMain.SetProxyProvider(pProxyProvider);
		if (!pHeadLess) {
			iEventBrokerHandler = new EventBrokerHandler();
		}

		// Deprecated actions are excluded from the available actions offered.
		iMain.getActions().SetExclDeprecated(true);
		iMain.SetTicketFilterModel(pTicketFilterModel);

		iFavoriteModel2 = new TGFS_TFavoriteModel2(pProxyProvider);
		// The favorite model gets the filter model read back from the main object, so both share
		// one instance.
		iFavoriteModel2.SetTicketFilterModel(iMain.getTicketFilterModel());
		// Every change to the available actions is forwarded into the favorite model by
		// AvailableActionsChangeHandler.
		iMain.getActions().addAvailableActionsChangeListener(new AvailableActionsChangeHandler());
		iLaunchRequestListener = new LaunchRequestHandler();
		// Favorite clicks reach LaunchRequestHandler, which picks the operation from the event's
		// modifiers.
		iFavoriteModel2.SetActionListener(iLaunchRequestListener);
		iFavoriteModel2.SetBrowseAction(new BrowseHandler());
		if (!pHeadLess) {
			iFavoritePanel = new TGFS_TFavoritePanel(iFavoriteModel2);
		}

		// The subscription filters on Type ElemServer; a failure is only printed and construction
		// continues without events.
		if (null != iEventBrokerHandler) {
			try {
				Hashtable<String, String> filter = new Hashtable<String, String>();
				filter.put("Type", "ElemServer");
				BG_TEBListener.GetInstance().AddFilter(filter);
				BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		iTicketOptionsPanel = new TGFS_TTicketOptionsPanel2(iMain);
		// Called for its side effect of pushing the saved preference into the main object; the
		// result is ignored.
		IsIncludeDefaultTickets();
	}

	boolean IsIncludeDefaultTickets() {
		// A missing SHOW_DEFTIC preference counts as true, so default tickets are included unless
		// the user turned them off.
		Boolean saved = (Boolean) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "SHOW_DEFTIC");
		boolean ret = (saved == null ? true : saved.booleanValue());
		iMain.SetIncludeDefaultTickets(ret);
		return ret;
	}

	@Override
	public void BGFree() {
		iFile2JobLinker = null;
		iDataInputProvider = null;
		iProductsDataProvider = null;
		try {
			if (iFavoriteModel2 != null) {
				// The listener is cleared before freeing the model so the model no longer calls
				// back into this instance.
				iFavoriteModel2.SetActionListener(null);
				iFavoriteModel2.BGFree();
			}
			if (iTicketOptionsPanel != null) {
				BG_TFree.BGFree(iTicketOptionsPanel);
			}
			iTicketOptionsPanel = null;
			if (iMain != null) {
				iMain.BGFree();
			}
			iMain = null;
			iLaunchRequestListener = null;
			iParentComponent = null;
			iFavoritePanel = null;
			iFavoriteModel2 = null;
			// All release steps share one try, so an exception in an earlier step skips the
			// remaining ones, including this removal, and is only printed.
			if (null != iEventBrokerHandler) {
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new Action to {@link  #Operation} .
	 * 
	 * @param pOperation
	 *            the launching operation. If null, then a default {@link  #Operation}.Open is assumed.
	 * @param pLabel
	 *            The label to be assigned to the resulting action
	 * @return the resultant action.
	 * 
	 */
	public AbstractAction CreateNewTaskAction(Operation pOperation, String pLabel) {
		// A null operation becomes Open inside the NewTaskAction constructor.
		return new NewTaskAction(pOperation, pLabel);
	}

	public Action newCreateTaskAction() {
		return new CreateTaskAction();
	}

	public void deleteCreateTaskAction(Action taskAction) {
		// Only actions created by newCreateTaskAction release their preference listener here; any
		// other action is ignored.
		if (taskAction instanceof CreateTaskAction) {
			((CreateTaskAction) taskAction).BGFree();
		}
	}

	public Action newCreateCanvasTaskAction() {
		return new NewCanvasTaskAction();
	}

	public void deleteCreateCanvasTaskAction(Action canvasTaskAction) {
		if (canvasTaskAction instanceof NewCanvasTaskAction) {
			((NewCanvasTaskAction) canvasTaskAction).BGFree();
		}
	}

	public Object getPreferences() {
		return iFavoritePanel.getPreferences();
	}

	public void setPreferences(Object pPrefs) {
		iFavoritePanel.setPreferences(pPrefs);
	}

	/**
	 * Tries the favorites panel first, then the parent component; with neither, null is returned
	 * and the dialogs get no owner frame.
	 */
	private JFrame FrameForComponent() {
		JFrame ret = null;

		if (iFavoritePanel != null) {
			ret = (JFrame) BGUtilities.FrameForComponent(iFavoritePanel);
		}
		if (ret == null && iParentComponent != null) {
			ret = (JFrame) BGUtilities.FrameForComponent(iParentComponent);
		}

		return ret;
	}

	/**
	 * Opens the pick dialog with the browsed ticket preselected and dispatches the user's choice
	 * to newTask, launchTask or submit.
	 */
	private void browseTicket(String pTicket) {
		JFrame frame = null;
		try {
			frame = FrameForComponent();

			if (frame != null) {
				BGUtilities.setGlobalBusyOn(frame.getContentPane());
			}

			Vector<String> initialChoices = new Vector<String>();
			initialChoices.add(pTicket);

			// The filter flags come from the shared filter model so the dialog lists the same
			// tickets as the favorites.
			TGFS_TTicketPickDialog.Choice choice = TGFS_TTicketPickDialog.OpenOrLaunchTicket(frame,
					Loc.translate("tgf.tit.seltic"), iMain.GetCurrJobFolder(), null, initialChoices,
					iMain.getTicketFilterModel().IsIncludeGlobalT(), iMain.getTicketFilterModel().IsIncludeJobT(),
					iMain.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());

			if (choice != null) {
				String ticket = choice.getTicketName();
				switch (choice.getOption()) {
				case OPEN:
					newTask(ticket, frame, false);
					break;
				case LAUNCH:
					// Launch errors are printed here and never reach the outer handler.
					try {
						launchTask(ticket, frame);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case SUBMIT:
					submit(ticket, frame);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Turning busy off in finally keeps a failed operation from leaving the frame busy.
			if (frame != null) {
				BGUtilities.setGlobalBusyOff(frame.getContentPane());
			}
		}
	}

	private void launchTask(String pTicket, JFrame pFrame) throws Exception {
		String filledLaunch = pTicket;
		String taskName = null;
		
		// With no ticket given the user picks one; a cancelled or empty pick does nothing.
		if (filledLaunch == null) {
			filledLaunch = TGFS_TTicketPickDialog.PickTicket(pFrame, Loc.translate("tgf.tit.seltic"), iMain
					.GetCurrJobFolder(), null, iMain.getActions().getCurrentAvailableActions(), iMain
					.getTicketFilterModel().IsIncludeGlobalT(), iMain.getTicketFilterModel().IsIncludeJobT(), iMain
					.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());
		}

		if (filledLaunch != null && filledLaunch.length() > 0) {
			BG_TFileInfo data[];

			// The task name derived from the ticket is compared with swft below.
			taskName = TGFS_TTicket.TaskNameFromTicketName(filledLaunch);

			iMain.getTicketJPModel().SetJPSupported(true);

			// The rest runs only when the main object accepts the new ticket selection.
			if (iMain.UserChangedSelectedTicket(taskName, filledLaunch)) {
				if (iFile2JobLinker != null) {
					if (iDataInputProvider != null) {
						// Provider data is also pushed into the main object's data input before
						// the links are built from it.
						data = iDataInputProvider.getData();
						iMain.getDataInput().FileSelectionChanged(data);
					} else {
						data = (BG_TFileInfo[]) iMain.getDataInput().getInputDataCopy();
					}
					TriggerFile2JobLinker(data, iMain.GetTaskSubmitter());
				} else {
					// Without a linker, provider data is still pushed into the main object so the
					// launch sees the same files.
					if (iDataInputProvider != null) {
						iMain.getDataInput().FileSelectionChanged(iDataInputProvider.getData());
					}
					// For swft tasks the separate-workflow launch option is set on the submitter
					// from the input files and the job proxy, which enables multi-workflow
					// launching.
					if ("swft".equals(taskName)) {
						if (iDataInputProvider != null) {
							data = iDataInputProvider.getData();
						} else {
							data = (BG_TFileInfo[]) iMain.getDataInput().getInputDataCopy();
						}
						TGFS_TSWFTTaskFrame.updateLaunchSeparateWFsLaunchOption(data, iMain.GetProxyProvider()
								.GetJobProxy(), iMain.GetTaskSubmitter());
					}
				}
				// trigger the submitter's launch action
				iMain.GetTaskSubmitter().GetLaunchAction().actionPerformed(null);

				// reset the current action and the selected ticket
				iMain.getActions().SetCurrentAction(null, false);
				iMain.UserChangedSelectedTicket(null, null);

				// Internal ticket names are never recorded as used for the user.
				if (!TGFS_TTicket.IsInternalTicketName(filledLaunch)) {
					iMain.GetProxyProvider().GetJobProxy().MarkTicUsed(iUser, filledLaunch);
				}
			}
		}
	}

	/**
	 * Gathers input files; with no ticket it asks the user, whose choice may turn into a launch or
	 * a submit, then builds either the swft frame or the generic new-task frame.
	 */
	private void newTask(String pFilledNew, JFrame pFrame, boolean pIsTicketForSubmit) {
		BG_TFileInfo[] fis;
		boolean isTicketForSubmit = pIsTicketForSubmit;
		String filledNew = pFilledNew;

		if (iDataInputProvider != null) {
			fis = iDataInputProvider.getData();
		} else {
			fis = (BG_TFileInfo[]) iMain.getDataInput().getInputDataCopy();
		}

		if (filledNew == null) {
			// The preference is re-read on each call, the same way as IsIncludeDefaultTickets.
			Boolean saved = (Boolean) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "SHOW_DEFTIC");
			boolean iDefaultTickets = (saved == null ? true : saved.booleanValue());
			iMain.SetIncludeDefaultTickets(iDefaultTickets);

			Vector<String> availableActions = iMain.getActions().getCurrentAvailableActions();
			TGFS_TTicketPickDialog.Choice c = TGFS_TTicketPickDialog.OpenOrLaunchTicket(pFrame,
					Loc.translate("tgf.tit.seltic"), iMain.GetCurrJobFolder(), null, availableActions,
					iMain.getTicketFilterModel().IsIncludeGlobalT(), iMain.getTicketFilterModel().IsIncludeJobT(),
					iMain.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());

			if (c != null) {
				switch (c.getOption()) {
				case OPEN:
					filledNew = c.getTicketName();
					break;
				case LAUNCH:
					try {
						launchTask(c.getTicketName(), pFrame);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning here also skips the input-file check below.
					return; // we only did the launch and we do not have to open anything else
				case SUBMIT:
					filledNew = c.getTicketName();
					isTicketForSubmit = true;
					break;
				}
			}
		}

		// Checked after the dialog; the exception is caught and printed by GoForIt or
		// browseTicket.
		if (fis == null) {
			throw new RuntimeException("we expect some input files");
		}

		// A cancelled dialog leaves the ticket null and nothing opens.
		if (filledNew != null) {
			Frame frm = null;

			TGFS_ITicketProxy ticketProxy = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider())
					.getTicketProxy(filledNew);

			// The swft frame is used only when opening, not submitting, and when the ticket is not
			// a chain or has no registered proxy; every other case takes the generic frame.
			if (TGFS_TTicket.TaskNameFromTicketName(filledNew).equals("swft") && !isTicketForSubmit
					&& (ticketProxy == null || !ticketProxy.isChain())) {
				TGFS_TSWFTTaskFrame st = new TGFS_TSWFTTaskFrame(pFrame, iJobEnabled, iMain.GetProxyProvider(),
						isTicketForSubmit);

				if (iProductsDataProvider != null) {
					st.setProductIDs(iProductsDataProvider.getProductIDs());
					st.setProductPartIDs(iProductsDataProvider.getPartIDs());
				}

				st.setFile2JobLinkerEnabled(iFile2JobLinker != null);

				st.SetAvailableActionsFilter(iMain.getActions().GetAvailableActionsFilter());
				st.Set(iMain.GetCurrJobFolder(), fis, filledNew);
				frm = st;

				if (iFile2JobLinker != null) {
					TriggerFile2JobLinker(fis, st.getMain().GetTaskSubmitter());
				}
			} else {
				AT_TTicket ticket = null;
				// Reuse of public parameters is offered only in submit mode and only when the
				// config server enables it.
				if (isTicketForSubmit && isReusePublicParametersEnabled()) {
					try {
						// A load failure leaves ticket null, so the generic frame opens without a
						// preloaded ticket.
						ticket = TGFS_TTicket.LoadTicket(filledNew);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (null != ticket && AT_TPublicParameterHelper.hasPublicParameters(ticket)) {
						// Looks up a ticket from history matching the current job folder, input
						// files and ticket name.
						AT_TTicket lastTicket = new TGFS_TPublicParametersHistory(iMain.GetProxyProvider())
								.getTicketFromHistory(iMain.GetCurrJobFolder(), fis, filledNew, null);

						if (null != lastTicket) {
							String userName = ((BG_TUserInfo) lastTicket.TaskInfo().get("UserName")).toString2();
							Object creationTime = lastTicket.TicketInfo().get("CreationTime");

							String fileName = fis[0].GetURL().FileName();

							// Cancel aborts without opening any frame; Yes copies the public
							// values from the history ticket into the loaded ticket; No keeps the
							// loaded values.
							int option = Msg.yesnocancel(
									pFrame,
									Loc.translate("tgf.message.reusepublicparameters"),
									Loc.translate("tgf.info.reusepublicparameters", new Object[] { fileName, creationTime, userName }),
									Loc.translate("tgf.button.reuse"), Loc.translate("tgf.button.dontreuse"));
							if (option == JOptionPane.CANCEL_OPTION) {
								return;
							} else if (option == JOptionPane.YES_OPTION) {
								AT_TPublicParameterHelper.takeoverPublicParameterValues(ticket, lastTicket,
										new TGFS_TSWFTHelperFactory(iMain.GetProxyProvider()));
							}
						}
					}
				}

				TGFS_TNewTaskFrame newTaskTF = new TGFS_TNewTaskFrame(pFrame, iJobEnabled, iMain.GetProxyProvider(),
						isTicketForSubmit);

				if (iProductsDataProvider != null) {
					newTaskTF.setProductIDs(iProductsDataProvider.getProductIDs());
					newTaskTF.setProductPartIDs(iProductsDataProvider.getPartIDs());
				}

				newTaskTF.SetAvailableActionsFilter(iMain.getActions().GetAvailableActionsFilter());
				// The ticket may be null when reuse was not offered or loading failed.
				newTaskTF.Set(iMain.GetCurrJobFolder(), fis, filledNew, ticket);
				// Only the generic frame is packed here.
				newTaskTF.pack();
				frm = newTaskTF;

				if (iFile2JobLinker != null) {
					TriggerFile2JobLinker(fis, newTaskTF.getMain().GetTaskSubmitter());
				}
			}

			frm.setLocationRelativeTo(pFrame);
			// On macOS the frame is shown later on the event dispatch thread; elsewhere it is
			// shown immediately.
			if (BG_TSystem.MAC_OS_X) {
				final Frame window = frm;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						window.setVisible(true);
						window.toFront();
					}
				});
			} else {
				frm.setVisible(true);
				frm.toFront();
			}

		}
	}

	/**
	 * Needs input files; with no ticket the user picks one, and a null pick does nothing.
	 */
	private void submit(String pTicket, JFrame pFrame) {
		BG_TFileInfo[] data;

		if (iDataInputProvider != null) {
			data = iDataInputProvider.getData();
		} else {
			data = (BG_TFileInfo[]) iMain.getDataInput().getInputDataCopy();
		}

		if (data == null) {
			throw new RuntimeException("we expect some input files");
		}

		String toOpen = pTicket;
		if (toOpen == null) {
			toOpen = TGFS_TTicketPickDialog.PickTicket(pFrame, Loc.translate("tgf.tit.seltic"), iMain
					.GetCurrJobFolder(), null, iMain.getActions().getCurrentAvailableActions(), iMain
					.getTicketFilterModel().IsIncludeGlobalT(), iMain.getTicketFilterModel().IsIncludeJobT(), iMain
					.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());
		}

		if (toOpen != null) {
			try {
				// Errors from loading the ticket are caught below and end the submit without
				// action.
				boolean hasPublic = AT_TPublicParameterHelper.hasPublicParameters(TGFS_TTicket.LoadTicket(toOpen));

				Boolean alwaysShow = (Boolean) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
						"AlwaysShowTaskLaunchDialog");
				// A missing preference counts as true, so a direct launch happens only when this
				// preference is false and the ticket has no public parameters.
				if (alwaysShow == null) {
					alwaysShow = Boolean.TRUE;
				}

				if (hasPublic || alwaysShow) {
					newTask(toOpen, pFrame, true);
				} else {
					// The options panel is detached while launch options are changed on the
					// submitter and reattached in finally, even if the launch throws.
					iMain.getOptionsModel().removeTicketChangeListener(iTicketOptionsPanel);
					try {
						TGFS_TSWFTTaskFrame.updateLaunchSeparateWFsLaunchOption(data, iMain.GetProxyProvider()
								.GetJobProxy(), iMain.GetTaskSubmitter());
						// Grouped launching is forced on the main submitter before launching.
						iMain.GetTaskSubmitter().SetLaunchOption("forceGroupedLaunching", Boolean.TRUE);
						launchTask(toOpen, pFrame);
					} finally {

						iMain.getOptionsModel().addTicketChangeListener(iTicketOptionsPanel);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared entry for the actions and handlers; a null ticket makes each operation ask the user
	 * for one.
	 */
	void GoForIt(Operation pOperation, String pTicket) {
		JFrame frame = null;
		try {
			frame = FrameForComponent();

			if (frame != null) {
				BGUtilities.setGlobalBusyOn(frame.getContentPane());
			}

			switch (pOperation) {
			case Launch:
				launchTask(pTicket, frame);
				break;
			case Open:
				newTask(pTicket, frame, false);
				break;
			case Submit:
				submit(pTicket, frame);
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (frame != null) {
				BGUtilities.setGlobalBusyOff(frame.getContentPane());
			}
		}
	}

	/**
	 * Each element returned by the linker is a pair whose first entry is a URL array and second a
	 * job wrapper; every URL is linked to its wrapper, so a pair with 3 URLs adds 3 links to the
	 * same wrapper. A null result adds nothing, and errors are printed.
	 */
	private void TriggerFile2JobLinker(BG_TFileInfo[] pInputFiles, TGFS_TTaskSubmitter pTaskSubmitter) {
		try {
			Object[] urls2wraps = iFile2JobLinker.GetFile2JobLinks(pInputFiles);
			if (urls2wraps != null) {
				for (int i = 0; i < urls2wraps.length; i++) {
					Object[] urls2wrap = (Object[]) urls2wraps[i];
					BG_TURL[] urls = (BG_TURL[]) urls2wrap[0];
					J_TJobWrapper wrapper = (J_TJobWrapper) urls2wrap[1];

					for (int j = 0; j < urls.length; j++) {
						pTaskSubmitter.AddFil2JobLink(urls[j], wrapper);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing key, a non-Boolean value or any error yields false.
	 */
	private boolean isReusePublicParametersEnabled() {
		CFS_TProxy config = GetMain().GetProxyProvider().GetConfigServerProxy();
		try {
			Object kvObj = config.Get(CFS_PARAMETER_ASSISTANT_KEY);
			if (kvObj instanceof Boolean) {
				return ((Boolean) kvObj).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// internal classes
	class NewTaskAction extends AbstractAction {
		private Operation iOperation;

		NewTaskAction(Operation pOperation, String pLabel) {
			super(pLabel);
			iOperation = (pOperation != null ? pOperation : Operation.Open);
			putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor("task_new_button"));
			putValue(Action.ACTION_COMMAND_KEY, "NwT");
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("tgf.cap.newtask"));
		}

		protected Operation getOperation() {
			return iOperation;
		}

		protected void setOperation(Operation pOperation) {
			iOperation = pOperation;
		}

		/**
		 * A name starting with ticket: carries the ticket, so ticket:/swft/Default runs GoForIt
		 * with /swft/Default; any other name passes null and the user picks.
		 */
		public void actionPerformed(ActionEvent e) {
			String n = (String) getValue(Action.NAME);

			if (n != null && n.startsWith("ticket:")) {
				String ticket = n.substring("ticket:".length());

				GoForIt(iOperation, ticket);
			} else {
				GoForIt(iOperation, null);
			}

		}
	}

	/**
	 * Label and operation follow shuttle mode and are refreshed when UseSimpleTickets changes;
	 * deleteCreateTaskAction must be called to remove the preference listener.
	 */
	private class CreateTaskAction extends NewTaskAction implements BG_IFreeable {
		private PL_IPreferenceListener iListener;

		private CreateTaskAction() {
			// The null label is replaced at once by update.
			super(Operation.Open, null);
			update();
			addPreferenceListener();
		}

		private void update() {
			boolean shuttle = TGFS_TUtl.isShuttleMode();
			// In shuttle mode the action is labelled and runs as Submit, otherwise as Open.
			putValue(Action.NAME, Loc.translate(shuttle ? "tgf.men.submit" : "tgf.men.newtask"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate(shuttle ? "tgf.cap.submit" : "tgf.cap.newtask"));
			setOperation(shuttle ? Operation.Submit : Operation.Open);
		}

		private void addPreferenceListener() {
			iListener = new PL_IPreferenceListener() {
				@Override
				public void preferenceChanged(String pPreference, Object pOldValue, Object pNewValue) {
					if ("UseSimpleTickets".equals(pPreference)) {
						CreateTaskAction.this.update();
					}
				}
			};
			PL_TPreferenceModel.getInstance().addPreferenceListener(iListener);
		}

		private void removePreferenceListener() {
			PL_TPreferenceModel.getInstance().removePreferenceListener(iListener);
		}

		@Override
		public void BGFree() {
			removePreferenceListener();
		}
	}

	/**
	 * Disabled in shuttle mode and refreshed on UseSimpleTickets changes;
	 * deleteCreateCanvasTaskAction removes its preference listener.
	 */
	private class NewCanvasTaskAction extends AbstractAction implements BG_IFreeable {
		private PL_IPreferenceListener iListener;

		private NewCanvasTaskAction() {
			putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor("task_new_via_canvas_button"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("tgf.cap.newcanvas"));
			addPreferenceListener();
			update();
		}

		private void update() {
			setEnabled(!TGFS_TUtl.isShuttleMode());
		}

		private void addPreferenceListener() {
			iListener = new PL_IPreferenceListener() {
				@Override
				public void preferenceChanged(String pPreference, Object pOldValue, Object pNewValue) {
					if ("UseSimpleTickets".equals(pPreference)) {
						NewCanvasTaskAction.this.update();
					}
				}
			};
			PL_TPreferenceModel.getInstance().addPreferenceListener(iListener);
		}

		private void removePreferenceListener() {
			PL_TPreferenceModel.getInstance().removePreferenceListener(iListener);
		}

		@Override
		public void actionPerformed(ActionEvent pAEvt) {
			// Opens the fixed /swft/Default ticket, which newTask routes to the swft frame unless
			// that ticket is a chain.
			GoForIt(Operation.Open, "/swft/Default");
		}

		@Override
		public void BGFree() {
			removePreferenceListener();
		}
	}

	private class BrowseHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent pAEvt) {
			// The action command carries the ticket to browse.
			String ticket = pAEvt.getActionCommand();
			browseTicket(ticket);
		}
	}

	private class LaunchRequestHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			Operation operation;

			if (TGFS_TUtl.isShuttleModeEnforced()) {
				operation = Operation.Submit;
			} else {
				// An enforced shuttle mode always gives Submit; otherwise Alt gives Launch, and
				// without Alt the preferred mode is used, inverted when the menu shortcut key is
				// held.
				boolean useAlt = (ActionEvent.ALT_MASK & e.getModifiers()) > 0;
				boolean useMenu = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() & e.getModifiers()) > 0;

				if (useAlt) {
					operation = Operation.Launch;
				} else {
					boolean simple = TGFS_TUtl.isShuttleModePreferred();
					if (useMenu) {
						// With shuttle not preferred and the menu shortcut key held, simple
						// becomes true and the favorite is submitted instead of opened.
						simple = !simple;
					}

					operation = (simple ? Operation.Submit : Operation.Open);
				}
			}

			String ticket = e.getActionCommand();

			GoForIt(operation, ticket);
		}
	}

	private class AvailableActionsChangeHandler implements TGFS_IAvailableActionsChangeListener {

		/**
		 * Called when the list of available actions has changed.
		 * 
		 * @param pActions
		 *            A vector with strings, holding the new available actions
		 */
		public void AvailableActionsChanged(Vector<String> pActions) throws Exception {
			// The favorite model receives each new list of available actions unchanged.
			iFavoriteModel2.SetAvailableActions(pActions);
		}

	}

	/**
	 * Job events for the current job reset templates and refresh smart favorites; SN events reset
	 * templates only when a smart favorite exists.
	 */
	private class EventBrokerHandler implements EB_IHandler {

		@Override
		public void HandleEvent(Hashtable<?, ?> pEvent) {
			// select the job element type
			Object type = pEvent.get("Type");

			if ("ElemServer".equals(type)) {
				Object elTy = pEvent.get("ElemType");

				if (!"job".equals(elTy)) {
					return;
				}

				// on updates of the current job or its parameters, reset the templates and refresh smart favorites
				Object operation = pEvent.get("Operation");
				if ("JobUpdated".equals(operation) || "JobParamAdded".equals(operation)
						|| "JobParamUpdated".equals(operation) || "JobParamDeleted".equals(operation)) {

					String jid = (String) pEvent.get("ID");

					// Events for any job other than the current job folder are ignored.
					if (jid != null && jid.equals(iMain.GetCurrJobFolderJID())) {
						iFavoriteModel2.resetTemplates();

						// Templates are reset even without smart favorites; the refresh happens
						// only when one exists.
						if (!iFavoriteModel2.isAnySmartFavorite()) {
							return;
						}
						iFavoriteModel2.Refresh();
					}
				}
			} else if ("SN".equals(type)) {
				// Without smart favorites SN events are ignored entirely.
				if (!iFavoriteModel2.isAnySmartFavorite()) {
					return;
				}

				Object operation = pEvent.get("Operation");
				if ("sncre".equals(operation) || "sndel".equals(operation) || "snupd".equals(operation)) {
					iFavoriteModel2.resetTemplates();
				}
			}
		}

	}

}
