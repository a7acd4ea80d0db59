package com.ralletor.bg.core.server.ui.fileselector;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileinfo.summary.FI_TSumData;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TEditWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.TreePath;

/**
 * Panel that joins a folder tree and a file list, with a scope bar whose predicate filters the
 * files. Background work reports to the user through SwingUtilities.invokeAndWait.
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable {

	private FS_TFolderSelector		    iFolderSelector;
	private FS_TFileSelector			iFileSelector;
	
	private BG_TScopeBar                iScopeBar;
	private BG_TPredicateDebouncer      iPredicateDebouncer;
	
	
	private FolderEventHandler			iFolderEventHandler;

	/**
	 * Pastes the clipboard's URL list through MoveFiles, but only while exactly one folder is
	 * selected.
	 */
	private class FolderSelectorMoveAction extends AbstractAction {
		
		public void actionPerformed(ActionEvent e) {

			//prevent moving to multiple destinations or to no destination
			if (iFolderSelector.getSelectionCount() != 1) return;
			if (iFolderSelector.getSelectionPath() == null) return;

			Transferable contents = null;
			try {
				// The system clipboard can be unavailable and then throws IllegalStateException.
				// The user gets a beep and nothing is moved.
				contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			} catch (IllegalStateException ex) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (contents != null) {
				// Clipboard content that is not a BG_TURL list is ignored without any message.
				if (contents.isDataFlavorSupported(FS_TTransferHandler.BG_TURL_LIST_FLAVOR)) {
					try {
						List<BG_TURL> turllist = (List<BG_TURL>) contents.getTransferData(FS_TTransferHandler.BG_TURL_LIST_FLAVOR);
						BG_TURL[] urls = new BG_TURL[turllist.size()];
						turllist.toArray(urls);
						iFileSelector.MoveFiles(urls);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	private class FileSelectorMoveAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			Transferable contents = null;
			try {
				contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			} catch (IllegalStateException ex) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (contents != null) {
				if (contents.isDataFlavorSupported(FS_TTransferHandler.BG_TURL_LIST_FLAVOR)) {
					try {
						List<BG_TURL> turllist = (List<BG_TURL>) contents.getTransferData(FS_TTransferHandler.BG_TURL_LIST_FLAVOR);
						BG_TURL[] urls = new BG_TURL[turllist.size()];
						turllist.toArray(urls);
						iFileSelector.MoveFiles(urls);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private class NavigateToFolderAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			iFolderSelector.requestFocusInWindow();
		}
	}

	private class NavigateToFilesAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			iFileSelector.requestFocusInWindow();
		}
	}
	
	private class MenuFileSelector implements BG_TOpenWithMenu.BG_IFileSelector, BG_TEditWithMenu.BG_IFileSelector {

		/**
		 * Returns null, not an empty array, when no file node is selected.
		 */
		public BG_TURL[] GetFiles() {
			Vector<FS_TNode> selectedNodes = iFileSelector.getSelectedNodes();
			BG_TURL[] urls = null;
			if (selectedNodes != null && !selectedNodes.isEmpty()) {
				urls = new BG_TURL[selectedNodes.size()];
				int i = 0;
				Iterator<FS_TNode> it = selectedNodes.iterator();
				while (it.hasNext())
					urls[i++] = it.next().getURL();
			}
			return urls;
		}
	}
	
	private class InfoDialogShower implements Runnable {
	
		private boolean iSummary = false;
		private FS_TNode[] iSelectedNodes;
		private String[] iTypes;
		
		
		/**
		 * Copies the selection into an array and records each node's type now, so run() can tell
		 * whether the dialogs changed a type. iTypes[i] always belongs to iSelectedNodes[i].
		 */
		public InfoDialogShower(Vector<FS_TNode> aSelectedNodes, boolean aSummary) {
			iSummary = aSummary;
			iSelectedNodes = new FS_TNode[aSelectedNodes.size()];
			aSelectedNodes.copyInto(iSelectedNodes);
			iTypes = Nod2Types(iSelectedNodes);
		}
		
		/**
		 * Runs off the event dispatch thread, because ShowBusy and the error path call
		 * SwingUtilities.invokeAndWait, which throws an Error when called on that thread. The busy
		 * state set here is cleared in the finally block, even when a dialog fails.
		 */
		public void run() {
			
			ShowBusy(FS_TFileSelectorBox.this,true);
			
			try {
			
				FS_TFileInfoDataProvider prov = new FS_TFileInfoDataProvider(GetFileServerProxy(),
																			 getCMSProxy());
				FS_TFileInfoDelegate del = new FS_TFileInfoDelegate(getCFSProxy());
				
				FI_TData fiData = null;
				FI_TSumData sumData = null;
				// One node gives a summary or a single info dialog. With summary off, 21 or more
				// nodes give a warning and then a summary, 11 to 20 give one dialog over all of
				// them, and 2 to 10 give one dialog per file in turn. Zero nodes with summary off
				// show nothing.
				if (iSelectedNodes.length == 1) {
				    if (iSummary) {
				    	BG_TURL[] urls = new BG_TURL[iSelectedNodes.length];
				    	for (int i = 0 ; i < iSelectedNodes.length ; i++)
				    		urls[i] = iSelectedNodes[i].getURL();
				    	sumData = new FI_TSumData(urls, prov);
				    	FI_TDialog.ShowInfo(FS_TFileSelectorBox.this,sumData,del,true,
				    					    Loc.translate("applications.fileselector.infodlg.Summary"));
				    } else {
				    	fiData = new FI_TData(iSelectedNodes[0].getURL(), prov);
				    	FI_TDialog.ShowInfo(FS_TFileSelectorBox.this,fiData,del,true);
				    }
				} else if (iSummary || iSelectedNodes.length > 20) {
					//Warn the user that a lot of files were selected
					if (!iSummary) {
						Msg.warning(FS_TFileSelectorBox.this, Loc.translate("fs.info.LOTSOFFILEINFO"));
					}

					//Show one summary instead of a dialog for each file
					BG_TURL[] urls = new BG_TURL[iSelectedNodes.length];
					for (int i = 0 ; i < iSelectedNodes.length ; i++)
				    		urls[i] = iSelectedNodes[i].getURL();
					sumData = new FI_TSumData(urls, prov);
					FI_TDialog.ShowInfo(FS_TFileSelectorBox.this, sumData, del, true,
				    					Loc.translate("applications.fileselector.infodlg.Summary"));
					
				} else if (iSelectedNodes.length > 10) {
					FI_TData[] data = new FI_TData[iSelectedNodes.length];
					for (int i = 0 ; i < iSelectedNodes.length ; i++) {
						data[i] = new FI_TData(iSelectedNodes[i].getURL(), prov);
					}
					FI_TDialog.showInfo(FS_TFileSelectorBox.this, data, del, true);
				} else {
					for (int i = 0 ; i < iSelectedNodes.length ; i++) {
						fiData = new FI_TData(iSelectedNodes[i].getURL(), prov);
						FI_TDialog.ShowInfo(FS_TFileSelectorBox.this,fiData,del,true);
					}
				}
				iFileSelector.repaint();
				
				// Types are read again from the same array, so reloadTypes matches iTypes index
				// for index.
				String[] reloadTypes = Nod2Types(iSelectedNodes);
				boolean typeChanged = false;
				for (int t = 0 ; !typeChanged && t < iTypes.length ; t++) {
					if (!iTypes[t].equals(reloadTypes[t]))
						typeChanged = true;
				}
				
				if (typeChanged) {
					//tell the file selector that the type of a still selected node has changed
					Vector<FS_TNode> selectedNodes = iFileSelector.getSelectedNodes();
					FS_TNode[] currentSelectedNodes = new FS_TNode[selectedNodes.size()];
					selectedNodes.copyInto(currentSelectedNodes);
					boolean typeStillChanged = false;
					for (int n = 0 ; !typeStillChanged && n < currentSelectedNodes.length ; n++) {
						int t = -1;
						for (int s = 0 ; t < 0 && s < iSelectedNodes.length ; s++) {
							if (currentSelectedNodes[n] == iSelectedNodes[s])
								t = s;
						}
						if (t >= 0 && !iTypes[t].equals(reloadTypes[t]))
							typeStillChanged = true;
					}
					if (typeStillChanged) {
						((FS_TDataModel) iFileSelector.getModel()).fireSelectionChanged(selectedNodes,false);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Captured as a final local so the Runnable queued on the event thread can read
				// it.
				final String msg = ex.getMessage();
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						  public void run() {
							  Msg.error(FS_TFileSelectorBox.this, Loc.translate("fs.err.FILEINFO", msg));
						  }});
				} catch (InterruptedException e) {/*exit*/
				} catch (InvocationTargetException e) {/*exit*/}
			} finally {
				ShowBusy(FS_TFileSelectorBox.this,false);
			}
		}
		
		private void ShowBusy(final Component inComponent, boolean aOnOff) {
			try {
				if (aOnOff) {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							BGUtilities.setGlobalBusyOn(inComponent);
						}
					});
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							BGUtilities.setGlobalBusyOff(inComponent);
						}
					});
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			} catch (InvocationTargetException ie) {
				ie.printStackTrace();
			}
		}
		
		private String[] Nod2Types(FS_TNode[] aNodes) {
			String[] theRet = new String[aNodes.length];
			for (int i = 0 ; i < aNodes.length ; i++ )
				theRet[i] = aNodes[i].getType();
			return theRet;
		}
		
	}
	
	private static class NewFolderDialog extends BG_TOptionDialog {

		private String	     iName;
		private BG_TTextField	iNewFolder;

		public NewFolderDialog(Window theFrame, BG_TURL theURL) {
			super(theFrame);
			setModal(true);
			setTitle(Loc.translate("applications.genchooser.newfolder"));
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			build(theURL);
		}

		public NewFolderDialog(BG_TURL theURL) {
			super((JFrame) null);
			setModal(true);
			setTitle(Loc.translate("applications.genchooser.newfolder"));
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			build(theURL);
		}

		/**
		 * The dialog is modal, so setVisible blocks until it closes. The result is the text taken
		 * in yes(), or null after cancel().
		 */
		public String getNewFolderName() {
			
			pack();
			setLocationRelativeTo(null);
			
			this.setVisible(true);
			return iName;
		}

		public void yes() {
			iName = iNewFolder.getText();
			super.yes();
		}

		/**
		 * Clears the name so getNewFolderName returns null when the user cancels.
		 */
		public void cancel() {
			iName = null;
			super.cancel();
		}

		private void build(BG_TURL theURL) {

			iNewFolder = new BG_TTextField();
			iNewFolder.setColumns(30);
			JLabel lhs0 = new JLabel(Loc.translate("applications.genchooser.currentfolder"));
			JLabel rhs0 = new JLabel(theURL.toString2());

			JLabel lhs1 = new JLabel(Loc.translate("applications.genchooser.name"));

			JPanel lhs = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			// Row 0 holds the name label and the text field. The field takes the extra width. Rows
			// 1 and 2 span both columns and show the current folder label and its URL.
			lhs.add(lhs1, gbc);

			gbc.gridx++;
			gbc.weightx = 1;
			gbc.insets.left = 5;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			lhs.add(iNewFolder, gbc);

			gbc.gridy++;
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.gridwidth = 2;
			gbc.insets.top = 5;
			gbc.insets.left = 0;
			lhs.add(lhs0, gbc);

			gbc.gridy++;
			lhs.add(rhs0, gbc);

			this.setContent(lhs);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			setDefaultButton(getYesButton());
			setDefaultCancelButton(getCancelButton());
			
			// Doesn't make sense to resize this panel
			setResizable(false);
		}
	}
	
	
	private class DeleteFilesDialog extends BG_TTimeConsumingAcDialog<FS_TNode> {
		
		public DeleteFilesDialog(Window theDialog, String theTitle) {
			super(theDialog, theTitle);
			// Deletion reports no progress, so the bar is indeterminate.
			this.SetIndeterminate();
		}
		
		@Override
		public void Cancel() {
			//FIXME cannot cancel deletion for the moment
		}
		
		@Override
		public void PerformAction(List<FS_TNode> aNodes) {
			FS_TProxy proxy = GetFileServerProxy();
			if (proxy == null) return;
				
			// With more than 10 nodes, remove events are switched off and the view is refreshed
			// once at the end. The value SetIgnoreRemoves returns is kept and passed back
			// afterwards to restore the earlier state.
			boolean will_get_delete_events = true;
			boolean delete_events_done = false;
			
			//ignore remove events in bulk mode, the file view is refreshed afterwards
			if (aNodes.size() > 10) {
				will_get_delete_events = false;
				delete_events_done = iFolderEventHandler.SetIgnoreRemoves(true);
			}
	
			List<BG_TURL> urls = new ArrayList<BG_TURL>(aNodes.size());
			for (FS_TNode node : aNodes) {
				// Null entries are skipped, and nothing is sent when no URL is left.
				if (node == null) continue;
				urls.add(node.getURL());
			}
			if (urls.isEmpty()) {
				return;
			}
			
			int succeeded = 0;
			try {
				BG_TURL[] urlsa = new BG_TURL[urls.size()];
				urls.toArray(urlsa);
				boolean[] results = proxy.DeleteFiles(urlsa);
				List<String> failed_to_delete = null;
				// results[q] is the outcome for urlsa[q]. Failures are collected by file name.
				for (int q = 0 ; q < results.length ; q++) {
					if (results[q])
						succeeded++;
					else {
						if (failed_to_delete == null)
							failed_to_delete = new ArrayList<String>(10);
						failed_to_delete.add(urlsa[q].FileName());
					}
				}
				if (failed_to_delete != null) {
					// Up to 4 failures get one error per file. With 5 or more, a single message
					// gives the count.
					if (failed_to_delete.size() < 5) {
						for (int q = 0 ; q < failed_to_delete.size() ; q++) {
							final String error = (String) failed_to_delete.get(q);
							try {
								SwingUtilities.invokeAndWait(
										  new Runnable() {
											  public void run() {
												  Msg.error(DeleteFilesDialog.this, Loc.translate("fs.info.couldnotdeletefile", error));
											  }
										  });
							} catch (Exception ie) {ie.printStackTrace();}
						}
					} else {
						final int count = failed_to_delete.size();
						try {
							SwingUtilities.invokeAndWait(
									  new Runnable() {
										  public void run() {
											  Msg.error(DeleteFilesDialog.this, Loc.translate("fs.err.bulkdel", ""+count));
										  }
									  });
						} catch (Exception ie) {ie.printStackTrace();}
					}
				}
			} catch (final BG_EUARException accessex) {
				accessex.printStackTrace();
				try {
					SwingUtilities.invokeAndWait(
							  new Runnable() {
								  public void run() {
									  BG_EUARException.Msg(DeleteFilesDialog.this, accessex);
								  }
							  });
				} catch (Exception ie) {ie.printStackTrace();}
			} catch (final Exception ex) {
				ex.printStackTrace();
				try {
					SwingUtilities.invokeAndWait(
							  new Runnable() {
								  public void run() {
									  Msg.error(DeleteFilesDialog.this, ex.getMessage());
								  }
							  });
				} catch (Exception ie) {ie.printStackTrace();}
			}
			
			//refresh the file view with invokeAndWait before the remove
			//event handling is restored
			if (!will_get_delete_events) {
				// The refresh runs only if at least one delete succeeded. The finally block
				// restores remove handling even when the refresh throws.
				try {
					if (succeeded > 0) {
						SwingUtilities.invokeAndWait(
								  new Runnable() {
									  public void run() {
										  iFileSelector.refresh();
									  }});
					}
				} catch (Exception ie) {ie.printStackTrace();}
				finally {
					iFolderEventHandler.SetIgnoreRemoves(delete_events_done);
				}
			}
		}
	}
	
	private class EventBrokerHandler implements EB_IHandler {
		
		public void HandleEvent(Hashtable<?, ?> aEvent) {
			// Only Containerserver events are handled. Every tree change is posted to the event
			// dispatch thread with invokeLater.
			if ("Containerserver".equals(aEvent.get("Type"))) {
				Object operation = aEvent.get("Operation");
				if (operation instanceof String) {
					if ("AddJobContainer".equals(operation)) {
						// create folder node maybe for job container
						SwingUtilities.invokeLater(
									new Runnable() {
										public void run() {
											// do not refresh the folder tree if the root is visible
											if (!iFolderSelector.isRootVisible()) {
												// The selection is saved before hardRefresh and set
												// again afterwards, so a rebuild of the tree keeps
												// it.
												TreePath lastSelection = iFolderSelector.getSelectionPath();
												iFolderSelector.hardRefresh();
												iFolderSelector.setSelectionPath(lastSelection);
											}
										}
									});
					} else if ("RemoveJobContainer".equals(operation)) {
						// remove folder node from for job container
						SwingUtilities.invokeLater(
									new Runnable() {
										public void run() {
											// do not refresh the folder tree if the root is visible
											if (!iFolderSelector.isRootVisible()) {
												TreePath lastSelection = iFolderSelector.getSelectionPath();
												iFolderSelector.hardRefresh();
												iFolderSelector.setSelectionPath(lastSelection);
											}
										}
									});
					} else if ("JobContainerStatusChanged".equals(operation)) {
						// update node for status
						SwingUtilities.invokeLater(
									new Runnable() {
										public void run() {
											// do not update the folder tree if the root is visible
											if (!iFolderSelector.isRootVisible()) {
												// aEvent is read later on the event thread, not when
												// the event arrives. Only the status "ACC" counts as
												// accessible, and every other value marks the node
												// not accessible. URLs with no node in the tree are
												// ignored.
												Hashtable<?, ?> containerInfo = (Hashtable<?, ?>) aEvent.get("Container");
												BG_TURL url = (BG_TURL) containerInfo.get("URL");
												boolean accessible = ((String) containerInfo.get("status")).equals("ACC");
												FS_TTreeModel model = (FS_TTreeModel) iFolderSelector.getModel();
												FS_TNode fsNode = model.GetNodeForURL(url);
												if (fsNode != null) {
													fsNode.setAccessible(accessible);
													model.folderUpdated(url, null);
												}
											}
										}
									});
					}
				}
			}
		}
	}
	
	private class PredicateChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent aEvt) {
			// Changes go through the debouncer instead of straight to the file selector.
			iPredicateDebouncer.setPredicate((BG_IPredicate) aEvt.getNewValue());
		}
	}
	
	private class FilterChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent aEvt) {
			// Applies the scope bar predicate at once and reconfigures the type updater for it.
			iFileSelector.setPredicate(iScopeBar.getPredicate());
			configureFileTypeUpdater();
		}
	}
	
	
	private class FileUpdatedHandler implements FS_TTypeUpdater.UpdaterListener {
	   public void typesUpdated(FS_TTypeUpdater.UpdaterEvent aEvent) {
			FS_TDataModel model = (FS_TDataModel) iFileSelector.getModel();
			
			// resort the list when it is sorted on criterium 1
	        if (model.getCriterium() == 1) {
	            model.sortBy(model.getCriterium(), model.getInverted());
	        } else if (iScopeBar != null && iScopeBar.getPredicate() != null) {
				iFileSelector.updateNodes();
			} else {
			    // if not we can live with a simple repaint
	            repaint();
	        }
		}
	   
	    public void fileInfoUpdated(FS_TTypeUpdater.UpdaterEvent aEvent) {
	    	FS_TDataModel model = (FS_TDataModel) iFileSelector.getModel();
	    	
	    	//the sorting likely changed
	        if (model.getCriterium() != 0) {
	            model.sortBy(model.getCriterium(), model.getInverted());
	        } else if (iScopeBar != null && iScopeBar.getPredicate() != null) {
				iFileSelector.updateNodes();
			} else {
			    // if not we can live with a simple repaint
	            repaint();
	        }
	    }
	}
}
