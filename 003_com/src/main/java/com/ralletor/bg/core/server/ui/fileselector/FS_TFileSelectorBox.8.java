package com.ralletor.bg.core.server.ui.fileselector;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TFtpUploader;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreePath;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{
	private FS_TFolderSelector iFolderSelector;
	private FS_TFileSelector iFileSelector;
	private FS_IHFHandler iHFHandler;
	private FS_IJobHandler iJobHandler;
	private FS_IViewerHandler iViewerHandler;
	private PL_TProxyProvider iProxyProvider;
	/**
	 * When null, adding a folder falls back to a full refresh of the folder tree.
	 */
	private FolderEventHandler iFolderEventHandler;

	/**
	 * Handles every command of the box by comparing the action command string. Unknown commands do
	 * nothing.
	 */
	private class FileSelectorAction extends AbstractAction
	{

		/** {@inheritDoc} */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			String command = e.getActionCommand();
			if (command.equals("properties"))
			{
				Vector nodes = iFileSelector.getSelectedNodes();
				// Folder selection is used when the folder tree has focus or no file is selected.
				if (folderSelectorHasFocus() || nodes.isEmpty())
				{
					nodes = iFolderSelector.getSelectedNodes();
				}
				if (!nodes.isEmpty())
				{
					//Special case: properties of a single job folder
					if (nodes.size() == 1 && ((FS_TNode) nodes.elementAt(0)).getType().equals("jobfolder") && iJobHandler != null)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.PropertiesJob(p, ((FS_TNode) nodes.elementAt(0)).getURL());
					}
					else
					{
						showInfoDialogLater(nodes);
					}
				}
			}
			else if (command.equals("summary"))
			{
				Vector nodes = iFileSelector.getSelectedNodes();
				// Unlike properties, focus is ignored here: files win whenever any are selected.
				if (nodes.isEmpty())
				{
					nodes = iFolderSelector.getSelectedNodes();
				}
				if (!nodes.isEmpty())
				{
					showSummaryDialogLater(nodes);
				}
			}
			else if (command.equals("resethotfolder"))
			{
				// Busy on and off are paired through finally, so the busy state is cleared even
				// when the handler throws.
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					BG_TURL url = ((FS_TNode) iFolderSelector.getSelectionPath().getLastPathComponent()).getURL();
					if (doResetHotFolder(url))
						iFolderSelector.refresh();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("2hf"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					BG_TURL url = ((FS_TNode) iFolderSelector.getSelectionPath().getLastPathComponent()).getURL();
					try
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iHFHandler.CreateHF(p, url);
						// The folder tree is refreshed only when CreateHF returned normally.
						iFolderSelector.refresh();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(FS_TFileSelectorBox.this, Loc.translate("hotfolders.error.couldnotcreatehotfolder", ex.getMessage()));
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("newjob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes.size() == 1)
					{
						FS_TNode node = (FS_TNode) nodes.elementAt(0);
						BG_TURL context = null;
						// The context stays null for a null node, a hot folder or root mode 3, and
						// CreateJob is still called with that null context.
						if (!(node == null || node.getType().equals("hotfolder") || node.getRootMode() == 3))
						{
							if (node.getType().equalsIgnoreCase("folder"))
							{
								context = node.getURL();
								// The job folder ancestor check runs only when the tree root has
								// no URL. A folder inside a job folder then gets a null context,
								// because a context is not allowed there.
								if (((FS_TNode) iFolderSelector.getModel().getRoot()).getURL() == null)
								{
									// In case the node belongs to a job folder, don't use a context, as that is not
									// allowed.
									for (FS_TNode n = node.getParent(); n != null; n = n.getParent())
									{
										if (n.getType().equalsIgnoreCase("jobfolder"))
										{
											context = null;
											break;
										}
									}
								}
							}
							else if (node.getType().equalsIgnoreCase("jobfolder"))
							{
								context = node.getURL();
							}
						}

						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.CreateJob(p, context);
					}
					else if (!nodes.isEmpty())
					{
						// Jobs are created only when Msg.yesno returns 0. One URL is added per
						// selected folder, in selection order.
						if (Msg.yesno(FS_TFileSelectorBox.this, Loc.translate("fs.info.CREATEJOBS")) == 0)
						{
							Vector vct = new Vector(nodes.size());
							for (Iterator it = nodes.iterator(); it.hasNext();)
							{
								FS_TNode node = (FS_TNode) it.next();
								vct.add(node.getURL());
							}

							Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
							iJobHandler.CreateJobs(p, vct);
						}
					}
					else
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.CreateJob(p, null);
					}

					// Runs after every branch, including when the user declines the multi-job
					// prompt.
					iFolderSelector.refresh();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("restore"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					TreePath selectionPath = iFolderSelector.getSelectionPath();
					BG_TURL url = null;
					// With no selection, a null URL is passed to the job handler.
					if (selectionPath != null)
					{
						url = ((FS_TNode) selectionPath.getLastPathComponent()).getURL();
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.RestoreJob(p, url);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("restoredata"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					TreePath selectionPath = iFolderSelector.getSelectionPath();
					BG_TURL url = null;
					if (selectionPath != null)
					{
						url = ((FS_TNode) selectionPath.getLastPathComponent()).getURL();
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.RestoreData(p, url);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("importjob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					TreePath selectionPath = iFolderSelector.getSelectionPath();
					BG_TURL url = null;
					if (selectionPath != null)
					{
						url = ((FS_TNode) selectionPath.getLastPathComponent()).getURL();
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.ImportJob(p, url);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("exportjob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					// URLs keep selection order. An empty selection passes an empty list.
					ArrayList urls = new ArrayList(nodes.size());
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode node = (FS_TNode) it.next();
						urls.add(node.getURL());
					}

					Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
					iJobHandler.ExportJobs(p, urls);
					iFolderSelector.refresh();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("sharejob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					// Acts only on exactly one selected folder; otherwise nothing happens.
					if (nodes != null && nodes.size() == 1)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						iJobHandler.ShareJob(p, url);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("synchronizejob"))
			{
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes != null && nodes.size() == 1)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						iJobHandler.SynchronizeJob(p, url);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("movejob"))
			{
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					if (nodes != null && nodes.size() == 1)
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						iJobHandler.MoveJob(p, url);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Msg.error(FS_TFileSelectorBox.this, ex.getMessage());
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("removejob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					List urls = new ArrayList(nodes.size());
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode node = (FS_TNode) it.next();
						urls.add(node.getURL());
					}

					doRemoveJobs(urls);
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("changefiletype"))
			{
				new FS_TChangeTypeDialog(iFileSelector, iFileSelector.getSelectedNodes(), iProxyProvider);
			}
			else if (command.equals("jwebspace"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					BG_TURL url = ((FS_TNode) iFolderSelector.getSelectionPath().getLastPathComponent()).getURL();
					try
					{
						iJobHandler.JobWebSpace(url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(iFolderSelector, Loc.translate("fs.err.WEBSPACE", ex.getMessage()));
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("openjob"))
			{
				BGUtilities.setGlobalBusyOn(iFolderSelector);
				try
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					BG_TURL url = null;
					if (nodes.size() == 1)
					{
						FS_TNode node = (FS_TNode) nodes.elementAt(0);
						// The URL stays null unless exactly one job folder other than the tree
						// root is selected. OpenJob is still called in that case.
						if (node.getType().equalsIgnoreCase("jobfolder") && iJobHandler != null && !node.equals(iFolderSelector.getRoot()))
						{
							url = node.getURL();
						}
					}
					try
					{
						Window p = BGUtilities.WindowForComponent(FS_TFileSelectorBox.this);
						iJobHandler.OpenJob(p, url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Msg.error(iFolderSelector, Loc.translate("fs.err.OPENJOB", ex.getMessage()));
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(iFolderSelector);
				}
			}
			else if (command.equals("viewerframe"))
			{
				doView(false);
			}
			else if (command.equals("compare"))
			{
				doCompare();
			}
			else if (command.equals("useSelectionForCompare"))
			{
				doUseSelectionForCompare();
			}
			else if (command.equals("cleanviewfiles"))
			{
				// Without a viewer handler or viewer license, this command does nothing.
				if (iViewerHandler == null || !HasViewerLicense())
				{
					return;
				}

				Vector nodes = iFolderSelector.getSelectedNodes();
				if (!nodes.isEmpty())
				{
					try
					{
						// Only the first selected folder is used.
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						Window win = (Window) SwingUtilities.getAncestorOfClass(Window.class, FS_TFileSelectorBox.this);
						iViewerHandler.GetFolderHFVHandler().RequestViewFilesDeletion(win, url);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (command.equals("cleanview1F"))
			{
				if (iViewerHandler == null || !HasViewerLicense())
				{
					return;
				}

				Vector nodes = iFileSelector.getSelectedNodes();
				if (nodes == null || nodes.isEmpty())
				{
					return;
				}
				try
				{
					BG_TURL[] urlArray = new BG_TURL[nodes.size()];
					int i = 0;
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode n = (FS_TNode) it.next();
						urlArray[i++] = n.getURL();
					}

					Window win = (Window) SwingUtilities.getAncestorOfClass(Window.class, FS_TFileSelectorBox.this);
					iViewerHandler.GetFolderHFVHandler().DeleteViewData(win, urlArray);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				// Cached view info is purged even when DeleteViewData threw.
				FS_TNode.purgeViewInfo(nodes, iViewerHandler);
			}
			else if (command.equals("autoviewfiles"))
			{
				if (iViewerHandler == null || !HasViewerLicense())
				{
					return;
				}

				Vector nodes = iFolderSelector.getSelectedNodes();
				if (!nodes.isEmpty())
				{
					try
					{
						BG_TURL url = ((FS_TNode) nodes.get(0)).getURL();
						// Only a checkbox menu item carries the hot state, so other sources do
						// nothing.
						if (e.getSource() instanceof JCheckBoxMenuItem)
						{
							JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem) e.getSource();
							boolean hot = cbmi.isSelected();
							iViewerHandler.GetFolderHFVHandler().MarkHotForViewing(url, hot);
							cbmi.setSelected(!hot);
							iFolderSelector.refresh();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (command.equals("newfolder"))
			{
				BGUtilities.setGlobalBusyOn(FS_TFileSelectorBox.this);
				try
				{
					// An empty folder selection throws here and ends in the outer catch, which
					// only prints the trace. The finally block still clears the busy state.
					FS_TNode par = (FS_TNode) iFolderSelector.getSelectedNodes().elementAt(0);
					BG_TURL parent = par.getURL();
					Container c = getTopLevelAncestor();
					NewFolderDialog diag = null;
					if (c instanceof Window)
					{
						diag = new NewFolderDialog((Window) c, parent);
					}
					else
					{
						diag = new NewFolderDialog(parent);
					}
					String name = diag.getNewFolderName();
					// A null name means the dialog was cancelled. This return still passes through
					// the finally block below.
					if (name == null)
					{
						return;
					}

					if (GetFileServerProxy() != null)
						try
						{
							BG_TURL url = GetFileServerProxy().CreateFolderX(parent, name);
							// Refresh and reselection happen under the folder selector's lock, the
							// same lock the folder rename path takes, so the tree is not rebuilt
							// between adding the child and selecting it.
							synchronized (iFolderSelector)
							{
								if (null != iFolderEventHandler)
								{
									iFolderEventHandler.folderAdded(url, null);
								}
								else
								{
									// fallback when no folder event handler is set
									iFolderSelector.refresh();
								}
								TreePath tp0 = par.toTreePath();
								iFolderSelector.expandPath(tp0);
								// The new folder may not be under the parent yet; then the
								// selection is left unchanged.
								FS_TNode child = par.findChild(url);
								if (child != null)
								{
									TreePath tp = tp0.pathByAddingChild(child);
									iFolderSelector.setSelectionPath(tp);
									iFolderSelector.scrollPathToVisible(tp);
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							Msg.error(FS_TFileSelectorBox.this, ex.getMessage(), ex);
						}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(FS_TFileSelectorBox.this);
				}
			}
			else if (command.equals("delete"))
			{
				// An edit is fired only when something was deleted.
				boolean deleted = removeSelectedNodes();

				if (deleted)
				{
					DeleteItemEdit undoable = new DeleteItemEdit();
					fireUndoableEditEvent(new UndoableEditEvent(FS_TFileSelectorBox.this, undoable));
				}
			}
			else if (command.equals("refresh"))
			{
				refreshComponentWithFocus();
			}
			else if (command.equals("explorer"))
			{
				FS_TNode node;
				// The component that raised the event decides whether the first selected file or
				// the first selected folder is explored.
				if (e.getSource() == iFileSelector)
				{
					Vector entries = iFileSelector.getSelectedNodes();
					node = (FS_TNode) entries.elementAt(0);
				}
				else
				{
					Vector entries = iFolderSelector.getSelectedNodes();
					node = (FS_TNode) entries.elementAt(0);
				}

				BGUtilities.setGlobalBusyOn(FS_TFileSelectorBox.this);
				try
				{
					// Off the Mac, a node whose network info is set and is not "LANMAN" is refused
					// with a translated message. A null network info is allowed through.
					if (!BG_TUtils.RunningOnMac())
					{
						String network = node.getNetworkInfo();
						if (network != null &&
								!"LANMAN".equals(network))
						{
							throw new Exception(Loc.translate("applications.fs.contacc"));
						}
					}
					BGUtilities.Explore(node.getURL());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					String msg = ex.getMessage();
					// Some exceptions carry no message, so toString keeps the warning text
					// non-empty.
					if (msg == null)
					{
						msg = ex.toString();
					}
					Msg.warning(FS_TFileSelectorBox.this, "applications.fileselector.warning.OpenURLFailed", new Object[] { msg });
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(FS_TFileSelectorBox.this);
				}
			}
			else if (command.equals("upload"))
			{
				final FS_TNode node = (FS_TNode) iFolderSelector.getSelectedNodes().elementAt(0);
				BG_TFileUploader uploader = new BG_TFileUploader(BGUtilities.WindowForComponent(FS_TFileSelectorBox.this), iProxyProvider.GetHost());
				uploader.setDestinationFolder(node.getURL());
				uploader.setCloseWhenDone(true);
				// A null result means no files were chosen. The files.manage right is checked only
				// after selection, and its absence only shows a message.
				final File[] files = uploader.selectFiles();
				if (files != null)
				{
					if (!HasFilesManageUAR())
					{
						BG_EUARException.Msg(iFolderSelector, new BG_EUARException("files.manage"));
					}
					else
					{
						// files and node are final because the lambda captures them. filesUploaded
						// is chained to run after the upload completes.
						uploader.uploadFilesAsync(files).thenAcceptAsync(uploaded -> filesUploaded(files, node.getURL()));
					}
				}
			}
			else if (command.equals("uploadfromftp"))
			{
				if (HasFtpLicense())
				{
					if (!HasFilesManageUAR())
					{
						BG_EUARException.Msg(iFolderSelector, new BG_EUARException("files.manage"));
					}
					else
					{
						FS_TNode node = (FS_TNode) iFolderSelector.getSelectedNodes().elementAt(0);
						BG_TFtpUploader uploader = new BG_TFtpUploader(BGUtilities.WindowForComponent(FS_TFileSelectorBox.this), iProxyProvider.GetHost(),
								iProxyProvider.GetConfigServerProxy(), iProxyProvider.GetJobProxy());
						uploader.SetDestination(node.getURL());
						uploader.Upload();
					}
				}
			}
			else if (command.equals("rename"))
			{
				try
				{
					Vector nodes = iFileSelector.getSelectedNodes();
					// The file list is used only when it has focus and has a selection; otherwise
					// the folder selection applies. Exactly one node is required.
					if (nodes == null || nodes.isEmpty() || !fileSelectorHasFocus())
					{
						nodes = iFolderSelector.getSelectedNodes();
					}
					if (nodes == null || nodes.size() != 1)
					{
						return;
					}
					FS_TNode node = (FS_TNode) nodes.get(0);
					if (node != null)
					{
						// Type 0 gets the folder prompt. Any other type gets the file prompt.
						byte type = node.getInfo().GetType();
						String msg = type == 0 ? Loc.translate("applications.fileselector.givenewnamefolder", node.getURL().FileName()) : Loc
								.translate("applications.fileselector.givenewnamefile", node.getURL().FileName());
						String oldName = node.getURL().FileName();

						final BG_TTextField newNameField = new BG_TTextField(30);
						newNameField.setText(oldName);

						BG_TTitledContainer msgPanel = new BG_TTitledContainer(msg, newNameField);

						Window w = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.this);
						BG_TOptionDialog diag = new BG_TOptionDialog(w);
						diag.setModal(true);
						diag.setResizable(false);
						diag.setTitle(Loc.translate("applications.fileselector.rename"));
						diag.setContent(msgPanel);
						diag.getYesButton().setText(Loc.translate("applications.caption.RENAME"));
						diag.getYesButton().setVisible(true);
						diag.getCancelButton().setVisible(true);
						diag.pack();
						diag.setLocationRelativeTo(null);

						// The name-without-extension preselection applies only to type 1.
						if (type == 1)
						{
							// Runs from the event queue while the modal dialog below is blocking,
							// so the field is already showing when it takes focus. For
							// "report.pdf" the dot is at index 6, so select(0, 6) marks "report"
							// and leaves ".pdf" untouched; a name without a dot gets no selection.
							SwingUtilities.invokeLater(new Runnable()
							{
								/**
								 * Select name, but not extension
								 */
								@Override
								public void run()
								{
									newNameField.requestFocusInWindow();
									int index = newNameField.getText().lastIndexOf('.');
									if (index >= 0)
									{
										newNameField.select(0, index);
									}
								}
							});
						}

						// Modal, so this blocks until the dialog is closed.
						diag.setVisible(true);

						BG_TOptionPane.Option option = diag.getOption();
						if (!BG_TOptionPane.Option.YES.equals(option))
						{
							return;
						}

						String newName = newNameField.getText();
						// An unchanged name renames nothing and records no undo edit.
						if (oldName.equals(newName))
						{
							return;
						}

						// The edit is built from the names before the rename, but it is fired only
						// if renameItem reports success.
						RenameItemEdit undoable = new RenameItemEdit(type, node.getParent().getURL(), node.getName(), newName);

						boolean renamed = renameItem(type, node.getParent().getURL(), node.getName(), newName);
						if (renamed)
						{
							// The new URL is the parent URL plus the new name. It is used to find
							// and reselect the renamed item.
							BG_TURL newURL = node.getParent().getURL().Child(newName);

							// Type 1 refreshes the file list; every other type refreshes the
							// folder tree.
							if (type == 1)
							{
								iFileSelector.refresh();
								iFileSelector.selectByURL(newURL);
							}
							else
							{
								synchronized (iFolderSelector)
								{
									iFolderSelector.refresh();
									// May return null; then only the refresh takes effect.
									// Expanding the parent path makes the renamed node visible
									// before it is selected.
									FS_TNode newNode = ((FS_TTreeModel) iFolderSelector.getModel()).selectByURL2(newURL);
									if (newNode != null)
									{
										iFolderSelector.expandPath(newNode.toTreePath().getParentPath());
										iFolderSelector.setSelectionPath(newNode.toTreePath());
									}
								}
							}

							UndoableEditEvent event = new UndoableEditEvent(FS_TFileSelectorBox.this, undoable);
							fireUndoableEditEvent(event);
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (command.equals("open"))
			{
				openFile();
			}
			else if (command.equals("saveToDownloadsFolder"))
			{
				saveFilesToDownloadsFolder();
			}
			else if (command.equals("close"))
			{
				setVisible(false);
			}
			else if (command.equals("copyfolders"))
			{
				final Action action = iFolderSelector.getActionMap().get(BG_TCommandAction.COPY_ACTION);
				if (action != null)
				{
					// The event is re-issued with the selector as source, keeping id, command,
					// time and modifiers, so the selector's own copy action handles it.
					action.actionPerformed(new ActionEvent(iFolderSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
			else if (command.equals("duplicate"))
			{
				// Focus decides between duplicating the selected folders and the selected files.
				if (folderSelectorHasFocus())
				{
					Vector nodes = iFolderSelector.getSelectedNodes();
					List urls = new ArrayList();
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode n = (FS_TNode) it.next();
						urls.add(n.getURL());
					}

					BG_TURL[] oldURLs = new BG_TURL[urls.size()];
					urls.toArray(oldURLs);
					iFolderSelector.DuplicateFolders(oldURLs);
				}
				else
				{
					Vector nodes = iFileSelector.getSelectedNodes();
					List urls = new ArrayList();
					for (Iterator it = nodes.iterator(); it.hasNext();)
					{
						FS_TNode n = (FS_TNode) it.next();
						urls.add(n.getURL());
					}

					BG_TURL[] oldURLs = new BG_TURL[urls.size()];
					urls.toArray(oldURLs);
					iFileSelector.DuplicateFiles(oldURLs);
				}
			}
			else if (command.equals("copyfiles"))
			{
				final Action action = iFileSelector.getActionMap().get(BG_TCommandAction.COPY_ACTION);
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFileSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
			else if (command.equals("paste"))
			{
				final Action action = iFileSelector.getActionMap().get(BG_TCommandAction.PASTE_ACTION);
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFileSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
			else if (command.equals("move"))
			{
				final Action action = iFileSelector.getActionMap().get("move");
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(iFileSelector, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			}
		}
	}

	/**
	 * Records a delete in the undo history without allowing it to be undone or redone.
	 */
	private static class DeleteItemEdit extends AbstractUndoableEdit
	{
		@Override
		public boolean canUndo()
		{
			return false;
		}

		@Override
		public boolean canRedo()
		{
			return false;
		}
	}

	/**
	 * Undo and redo rename within the same parent by swapping the old and new names.
	 */
	private static class RenameItemEdit extends AbstractUndoableEdit
	{

		private String mNewName;
		private String mOldName;
		private byte mType;
		private BG_TURL mParent;

		public RenameItemEdit(byte type, BG_TURL parent, String oldName, String newName)
		{
			mType = type;
			mParent = parent;
			mOldName = oldName;
			mNewName = newName;
		}
		@Override
		public String getPresentationName()
		{
			return Loc.translate("applications.caption.RENAME");
		}
		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo() is called first so AbstractUndoableEdit throws CannotUndoException when
			// the edit is not in an undoable state, before any rename is attempted. It also flips
			// the state that makes redo possible.
			super.undo();
			rename(mType, mParent, mNewName, mOldName);
		}
		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();
			rename(mType, mParent, mOldName, mNewName);
		}
		private void rename(byte type, BG_TURL parent, String oldName, String newName)
		{
			// The rename goes through the currently active box rather than the one that recorded
			// the edit.
			final FS_TFileSelectorBox activeBox = getActiveFileSelectorBox();
			renameItem(activeBox, type, parent, oldName, newName);
		}
	}

}
