package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_IJSelectorListener;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_IJSelectorModelListener;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class PL_TGoMenu extends PL_TMenu {
	private Action iGoBackAction;
	private Action iGoForwardAction;
	private GoAction iAcNoJob;
	private GoAction iAcJobOverview;
	private GoAction iGoToFolder;
	
	private ButtonGroup iRadioButtons;

	private JobSelectionHandler iJobSelectionHandler;

	/**
	 * Index of the item after which view items are inserted; it stays -1 until setHistoryActions
	 * runs. The last index equals the first while no view items are present.
	 */
	private int iFirstViewMenuItemsIndex = -1;
	private int iLastViewMenuItemsIndex = -1;
	
	private JRadioButtonMenuItem iJobOverview;
	private JRadioButtonMenuItem iNoJob;
	private JobMenuItem iFirstJob;
	private RecentJobsMenu iRecentJobsMenu;

	public PL_TGoMenu(PL_TFrameContext aContext, boolean aDefaultMenuBar) {
		super(aContext, Loc.translate("p.m.GO"), aDefaultMenuBar);
		
		boolean jobEnabled = BG_TPerm.FlexInfo("fljobenabled");
		
		if (jobEnabled) {
			iAcNoJob = new GoAction(Loc.translate("p.m.NOJOB"), KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "nojob");
			iNoJob= new JRadioButtonMenuItem(iAcNoJob);
			
			iAcJobOverview = new GoAction(Loc.translate("p.m.JOBOVERVIEW"), KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "joboverview");
			iJobOverview = new JRadioButtonMenuItem(iAcJobOverview);
			
			iFirstJob = new JobMenuItem();
			iFirstJob.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			
			iRecentJobsMenu = new RecentJobsMenu();
		}
		
		// Adding 1 sets the Shift bit (InputEvent.SHIFT_MASK), which gives Shift plus the menu
		// shortcut key plus G. The item is added to the menu only when jobs are enabled.
		iGoToFolder = new GoAction(Loc.translate("p.m.GOTOFOLDER"), KeyStroke.getKeyStroke(KeyEvent.VK_G, 1 + Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "gotofolder");
		
		if (jobEnabled) {
			// Only these three items are mutually exclusive. Recent job items are kept in step by
			// selectJobMenuItem instead.
			iRadioButtons = new ButtonGroup();
			iRadioButtons.add(iJobOverview);
			iRadioButtons.add(iNoJob);
			iRadioButtons.add(iFirstJob);
			
			add(iNoJob);
			add(iJobOverview);
			add(iFirstJob);
			
			addSeparator();
			add(iRecentJobsMenu);		
			addSeparator();
			add(iGoToFolder);
		}
		
        // Listeners are registered only when the job items exist and the context reports jobs
        // enabled; BGFree relies on the handler being non-null to know it must unregister.
        if ((iRadioButtons != null) && (iContext.IsJobEnabled())) {
            iJobSelectionHandler = new JobSelectionHandler();
            iContext.GetJobSelectorModel().addSelectionListener(iJobSelectionHandler);
            iContext.GetJobSelectorModel().addModelListener(iJobSelectionHandler);
            // Fills the first job item and the recent jobs submenu from the current list, since no
            // event has arrived yet.
            iJobSelectionHandler.init();
        }
        
        // Extra numpad shortcuts for the job entries, each bound to a unique action command.
        // The dummy actions carry no text or icon.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "dummynojob");
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "dummyjoboverview");
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "dummyfirstjob");
        // These actions only forward to doClick on the real items, so the radio group and the
        // selected mode stay consistent. The items may be null when jobs are disabled.
        getActionMap().put("dummynojob", new GoAction("", null, "dummynojob"));
        getActionMap().put("dummyjoboverview", new GoAction("", null, "dummyjoboverview"));        
        getActionMap().put("dummyfirstjob", new GoAction("", null, "dummyfirstjob"));
	}
	
	public void setHistoryActions(Action aGoBackAction, Action aGoForwardAction) {
		iGoBackAction = aGoBackAction;
		iGoForwardAction = aGoForwardAction;
		
		// In the default menu bar the context wraps the action instead of adding it directly.
		insert(isDefaultMenuBar() ? iContext.createDefaultMenuAction(iGoBackAction) : iGoBackAction, 0);
		insert(isDefaultMenuBar() ? iContext.createDefaultMenuAction(iGoForwardAction) : iGoForwardAction, 1);
		insertSeparator(2);
		
		// The history actions and their separator occupy indices 0 to 2 and push every later item
		// down by three, so both view indices shift by three whether or not SetViewMenus has
		// already run.
		iFirstViewMenuItemsIndex += 3;
		iLastViewMenuItemsIndex += 3;
	}
	
	public void SetViewMenus(Action[] aViewItems) {
		int i;
	
		// Removing from the highest index downward keeps the remaining lower indices valid. This
		// also removes the separator left by the previous call.
		while (iLastViewMenuItemsIndex != iFirstViewMenuItemsIndex) {
			remove(iLastViewMenuItemsIndex--);
		}
	
		for (i = 0; i < aViewItems.length; i++) {
			iLastViewMenuItemsIndex += 1;
			insert(isDefaultMenuBar() ? iContext.createDefaultMenuAction(aViewItems[i],true,true) : aViewItems[i], iLastViewMenuItemsIndex);
		}
		
		// Example: with first at 2 and three view items, they land at 3, 4 and 5. The last index
		// then becomes 6, and a separator is put there only if an item already sits at that
		// position.
		iLastViewMenuItemsIndex += 1;
		try {
			getItem(iLastViewMenuItemsIndex);
		    insertSeparator(iLastViewMenuItemsIndex);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			iLastViewMenuItemsIndex -= 1;
			e.printStackTrace();
		}
		
	}
	
	public void BGFree() {
        if (iJobSelectionHandler != null) {
            iContext.GetJobSelectorModel().removeSelectionListener(iJobSelectionHandler);
            iContext.GetJobSelectorModel().removeModelListener(iJobSelectionHandler);
        }
		// Nulling the handler makes a second call a no-op.
		iJobSelectionHandler = null;
	}

	private class GoAction extends AbstractAction {

		public GoAction(String aText, KeyStroke keyStroke, String aActionCommand) {
			super(aText);
			
			putValue(ACTION_COMMAND_KEY, aActionCommand);
			
			if (keyStroke != null) {
				putValue(ACCELERATOR_KEY, keyStroke);
			}
		}			
		
		public void actionPerformed(ActionEvent e) {
			String actionCommand = e.getActionCommand();
			
			if ("nojob".equals(actionCommand)) {
				// Only the radio items carry these commands, so the source is a
				// JRadioButtonMenuItem. Clicking an item in a ButtonGroup leaves it selected, so
				// the mode is applied again on every click.
				if (((JRadioButtonMenuItem)e.getSource()).isSelected()) {
					iContext.GetJobSelectorModel().SelectContainerMode();
				}
			} else if ("joboverview".equals(actionCommand)) {
				if (((JRadioButtonMenuItem)e.getSource()).isSelected()) {
					iContext.GetJobSelectorModel().SelectOverviewMode();
				}				
			} else if ("gotofolder".equals(actionCommand)) {
				((PL_TFrame)BGUtilities.FrameForComponent(PL_TGoMenu.this)).DoGoToFolder(e);
			} else if ("dummynojob".equals(actionCommand)) {
				if (iNoJob != null) {
					iNoJob.doClick();
				}
			} else if ("dummyjoboverview".equals(actionCommand)) {
				if (iJobOverview != null) {
					iJobOverview.doClick();
				}
			} else if ("dummyfirstjob".equals(actionCommand)
                        && iFirstJob != null) {
                iFirstJob.doClick();
            }
		}
	}

	/**
	 * Listens for various events regarding changes to the job selection, job removal...
	 * This class is registered after the creation of the menu, and unregistered in BGFree.
	 * These events are delegated to the other sub-item handlers.
	 */
    private class JobSelectionHandler implements PL_IJSelectorListener, PL_IJSelectorModelListener {
		public void init() {
			// Set the first job that will be in the menu and the recent job menu which is the first job of the recent jobs in full mode
			dataChanged(iContext.GetJobSelectorModel().GetRecentJobs());
		}
		
		/**
		 * The recent jobs have changed. Updates the first job item and the recent jobs menu.
		 * Also called when the menu is created.
		 */
		public void dataChanged(java.util.List<String[]> aRecentJobs) {
			// Update the first job item (if present)
			if (iFirstJob != null) {
				// Each recent job entry is {id, name, locationCategory}. An empty or null list
				// turns the item back into the placeholder.
				String[] jobinfo = null;
				
				if (aRecentJobs != null && !aRecentJobs.isEmpty())
					jobinfo = aRecentJobs.get(0);
				
				if (jobinfo != null) {
					iFirstJob.update(jobinfo[0], jobinfo[1], jobinfo[2]);
				} else {
					iFirstJob.clear();
				}
			}
			// The recent jobs have changed. The action to take depends on the state of the menu.
			// Again, firstJob = first item of recent jobs.
			if (iRecentJobsMenu != null) {
				iRecentJobsMenu.dataChanged(aRecentJobs);
			}
		}

		/**
		 * Upon removal of a job, the following actions must be taken
		 * - If the job was the first recent job, clear the first menu item
		 * - Remove the job from the recent jobs menu (if present)
		 */
		public void jobRemoved(String aJobId) {
			// If single action item, check if was previously first job
			if (iFirstJob != null && iFirstJob.isForJob(aJobId)) {
				iFirstJob.clear();
			}
			
			if (iRecentJobsMenu != null) {
				iRecentJobsMenu.jobRemoved(aJobId);
			}
		}

		public void jobRenamed(String aJobId, String aOld, String aJobName) {
			// If single action item, check if was previously first job
			if (iFirstJob != null && iFirstJob.isForJob(aJobId)) {
				iFirstJob.rename(aJobName);
			}
			
			if (iRecentJobsMenu != null) {
				iRecentJobsMenu.jobRenamed(aJobId, aOld, aJobName);
			}
		}

		public void jobAdded(String aJobId, String aJobName, String aLocationCategory) {
			// When adding a job, the new job will always be the first one
			if (iFirstJob != null) {
				// If single action item, update that one
				iFirstJob.update(aJobId, aJobName, aLocationCategory);
			}
			
			// If full submenu, add to submenu
			if (iRecentJobsMenu != null) {
				iRecentJobsMenu.jobAdded(aJobId, aJobName, aLocationCategory);
			}
		}

		/**
		 * A moved job is handled as if it was removed and re-added.
		 */
		public void jobMoved(String aJobId, String aJobName, String aLocationCategory, int aFromIndex, int aToIndex) {
			// Taken care of by re-adding and removing
			jobRemoved(aJobId);
			jobAdded(aJobId, aJobName, aLocationCategory);
		}		
		
		public void selectionChanged(String aJobId, String aJobName) {
			// The first argument is a mode code ("JM", "OM" or "CM") and must not be null. In "JM"
			// the second argument is compared against the stored job id.
			if (aJobId.equals("JM")) {
				// Job Mode, if in the menuitems, select the job
				if (iFirstJob != null && iFirstJob.isForJob(aJobName)) iFirstJob.setSelected(true);
			} else if (aJobId.equals("OM")) {
				// Overview Mode, select the overview entry
				iJobOverview.setSelected(true);
			} else if (aJobId.equals("CM")) {
				// Container Mode, select the no job entry
				if (iNoJob != null) iNoJob.setSelected(true);
			}
			if (iRecentJobsMenu != null) {
				iRecentJobsMenu.selectionChanged(aJobId, aJobName);
			}
		}
    }

    /**
     * Displays the information of a single job, attached to an event handler.
     * Depending on the information supplied, it will either be an enabled menuitem, or a disabled placeholder item.
     * Once instantiated, the menuitem needs to be manipulated to be a 'new' job menuitem. When it is attached to
     * a 'single job selection' or a 'jobs list' menu is irrelevant.
     */
    private class JobMenuItem extends JRadioButtonMenuItem implements ActionListener {
        /**
         * When initialized as null, the job id, name and path are undefined.
         */
        private String iJobId = null;
        private String iJobName = null;
        private String iLocationCategory = null;

        /**
         * Creates an empty menu item.
         */
        public JobMenuItem() {
            // Starts as a disabled placeholder until update gives it a job.
            super(Loc.translate("p.m.NO_RECENT_JOB"));
            setEnabled(false);
            addActionListener(this);
        }

        /**
         * Creates a menu item, registers the job details, registers an event handler.
         * @param aJobId
         * @param aJobName
         * @param aLocationCategory
         */
        public JobMenuItem(String aJobId, String aJobName, String aLocationCategory) {
            super(aJobName);
            iJobId = aJobId;
            iJobName = aJobName;
            iLocationCategory = aLocationCategory;

            addActionListener(this);
        }

        /**
         * Updates the information on this menu item. Enables the menu item as a result of having a valid name.
         * @param aJobId
         * @param aJobName
         * @param aLocationCategory
         */
        public void update(String aJobId, String aJobName, String aLocationCategory) {
            iJobId = aJobId;
            iJobName = aJobName;
            iLocationCategory = aLocationCategory;
            setText(aJobName);
            setEnabled(true);
        }

        /**
         * Renames the menu item and enables it.
         * @param aJobName
         */
        public void rename(String aJobName) {
            iJobName = aJobName;
            setText(aJobName);
            setEnabled(true);
        }

        /**
         * Removes any info from this menu item and turns it back into a disabled placeholder.
         */
        public void clear() {
            iJobId = null;
            iJobName = null;
            iLocationCategory = null;
            setText(Loc.translate("p.m.NO_RECENT_JOB"));
            setEnabled(false);
        }
        
        /**
         * check if job is for this item!
         * @param aJobId job to check
         * @return true is job is for this menu item else false
         */
        public boolean isForJob(String aJobId) {
            // A cleared item has a null id, so it never matches. The argument must not be null.
            return aJobId.equals(iJobId);
        }       

        /**
         * Triggers the job to be selected
         */
        public void actionPerformed(ActionEvent e) {
            // A cleared placeholder item has no job and does nothing when clicked.
            if (iJobId != null && iJobName != null) {
            	if (isSelected()) {
            		iContext.GetJobSelectorModel().SelectJob(iJobId, iJobName, iLocationCategory);
                } else {
                	// Recent job items are not in a ButtonGroup, so clicking a selected one
                	// toggles it off. This puts the selection back without selecting the job
                	// again.
                	setSelected(true);
                }
            }
        }
    }
    
    /**
     * Menu integrating the list of recent jobs.
     */
    private class RecentJobsMenu extends JMenu {
        /**
         * Creates the base menu
         */
        public RecentJobsMenu() {
            super(Loc.translate("p.m.RECENT_JOBS"));
            updateEnabledState();
        }

        /**
         * Repopulates the menu on request of the handler to override old contents (or to fill an empty menu)
         * @param aRecentJobs
         */
        public void dataChanged(java.util.List<String[]> aRecentJobs) {
            // The old items are always removed first, so a null list leaves the menu empty.
            removeAll();
            if (aRecentJobs == null) return;
            // Every entry must hold at least three elements: id, name and location category.
            for (String[] jobinfo: aRecentJobs) add(new JobMenuItem(jobinfo[0], jobinfo[1], jobinfo[2]));
            updateEnabledState();
        }

        /**
         * Remove a single job from the menu
         * @param aJobId
         */
        public void jobRemoved(String aJobId) {
            JobMenuItem jmi = getJobMenuItem(aJobId);
            if (jmi != null) remove(jmi);
            updateEnabledState();
        }

        /**
         * Rename a single job from the menu
         * @param aJobId
         * @param aOldJobName
         * @param aNewJobName
         */
        public void jobRenamed(String aJobId, String aOldJobName, String aNewJobName) {
            JobMenuItem jmi = getJobMenuItem(aJobId);
            if (jmi != null) jmi.rename(aNewJobName);
        }

        /**
         * Add a single job to the top of the menu
         * @param aJobId
         * @param aJobName
         * @param aLocationCategory
         */
        public void jobAdded(String aJobId, String aJobName, String aLocationCategory) {
            // No existing entry with the same id is removed here. If ids repeat, lookups by id hit
            // the topmost entry.
            insert(new JobMenuItem(aJobId, aJobName, aLocationCategory), 0);
            updateEnabledState();
        }

        /**
         * Update the selection of the menu
         * @param aJobId
         */
        public void selectionChanged(String aJobId, String aJobName) {
            if (aJobId.equals("JM")) {
                // Job Mode, if in the menuitems, select the job
                selectJobMenuItem(aJobName);
            } else if (aJobId.equals("OM")) {
                // Overview Mode, deselect all job entries
                selectJobMenuItem(null);
            } else if (aJobId.equals("CM")) {
                // Container Mode, deselect all job entries
                selectJobMenuItem(null);
            }
        }

        /**
         * Check if the item is still enabled and enable/disable if necessary
         */
        private void updateEnabledState() {
            // An empty submenu is disabled rather than shown with no entries.
            setEnabled(getItemCount() > 0 ? true : false);
        }

        /**
         * Returns the menu item that handles the given job, if it is present.
         * Returns null if job is not found.
         * @param aJobId job to check
         * @return the menu item
         */
        private JobMenuItem getJobMenuItem(String aJobId) {
            JobMenuItem result = null;
            // Stops at the first match, which is the topmost item for that id.
            for (int i = 0, l = getItemCount() ; i < l ; i++) {
                JobMenuItem item;
                if ((getItem(i) instanceof JobMenuItem) && (item = (JobMenuItem)getItem(i)).isForJob(aJobId)) {
                    result = item;
                    break;
                }
            }
            return result;
        }
        
        /**
         * Set the selection state of the items. Select only the given job and unselect the others.
         * If none is given select none.
         * @param aJobId
         */
        private void selectJobMenuItem(String aJobId) {
            JobMenuItem item;
            for (int i = 0, l = getItemCount() ; i < l ; i++) {
                if (getItem(i) instanceof JobMenuItem) {
                    item = (JobMenuItem)getItem(i);
                    // Null deselects every job item; it is used for overview and container mode.
                    if (aJobId == null) {
                        item.setSelected(false);
                    } else {
                        if (item.isForJob(aJobId)) {
                            item.setSelected(true);
                        } else {
                            item.setSelected(false);
                        }
                    }
                }
            }
        }
    }
}
