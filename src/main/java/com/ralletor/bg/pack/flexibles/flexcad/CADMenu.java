/*
 * Builds the application's menu bar with File, Edit, View, Shape and Help menus, whose items call
 * static CADApplication commands. Each menu built with actions gets a MenuListener. When the menu
 * opens, that listener enables or disables items from the current document, the active window or
 * licensing state. When the menu closes, it re-enables most of them, so their keyboard
 * accelerators are not blocked by state computed at the last opening. The bar also acts as the
 * ActionListener for the recent-file items: it finds the clicked item's position and opens the
 * file spec stored at that index in the preferences.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;
import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.flexibles.JNI.Preferences;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Class responsible for creating the complete menu system.
 */

public class CADMenu extends JMenuBar implements ActionListener
{
	/**
	 * With withActions false, only the five empty top-level menus are added, and every action,
	 * item and the recent-file list stay null. Each menu is added to the bar before its items are
	 * built, which fixes the left-to-right order: File, Edit, View, Shape, Help.
	 */
	public CADMenu(boolean withActions)
	{
		// get menu short cut key mask for respective platform
		int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		//
		//	File menu
		//
		JMenu fileMenu = new JMenu(Localization.translate("flexcad.menu.File")); //$NON-NLS-1$
		add(fileMenu);
		// Each menu's items and listener are built only inside this guard, so the listeners below
		// can assume the fields they touch were created.
		if (withActions)
		{
			// The File menu's state is recomputed on every opening rather than kept in sync with
			// document changes.
			fileMenu.addMenuListener(new MenuListener()
					{
				@Override
				public void menuSelected(MenuEvent event)
				{
					// The recent-file items are refreshed here, before the menu appears, so
					// entries added or cleared since the last opening show up.
					updateRecentFiles();
					CADDocument currentDocument = DocumentWindow.getCurrentDocument();
					boolean enabled = currentDocument != null;
					// Short-circuiting on enabled keeps getDesign from being called when there is
					// no current document. Content is offered only when the design has a
					// "contenttype" field.
					boolean enabledContentType = enabled && currentDocument.getDesign().hasField("contenttype");
					iFileContentAction.setEnabled(enabledContentType);
					iFileDimensionsAction.setEnabled(enabled);
					iFileCloseAction.setEnabled(enabled);
					iFileSaveAction.setEnabled(enabled);
					iFileSaveAsAction.setEnabled(enabled);
				}

				// Only Close, Save and Save As are re-enabled on close. Content and Dimensions
				// keep the state computed at the last opening.
				@Override
				public void menuDeselected(MenuEvent event)
				{
					iFileCloseAction.setEnabled(true);
					iFileSaveAction.setEnabled(true);
					iFileSaveAsAction.setEnabled(true);
				}

				@Override
				public void menuCanceled(MenuEvent event)
				{
				}
					});

			fileMenu.add(new AbstractAction(Localization.translate("flexcad.menu.New...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.newFile(-1);
				}

			}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKeyMask));

			fileMenu.add(new AbstractAction(Localization.translate("flexcad.menu.Open...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					// Passes null here, whereas the recent-file items route through
					// actionPerformed with a stored file spec.
					CADApplication.openFile(null);
				}

			}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKeyMask));

			//
			// recent files
			//
			JMenu menuFileOpenRecent = new JMenu(Localization.translate("flexcad.menu.RecentItems...")); //$NON-NLS-1$

			// Exactly getMaxNrOfRecentFiles items are created once, up front. updateRecentFiles
			// only relabels and shows or hides them, so the number of slots never changes after
			// construction.
			iRecentFiles = new ArrayList<JMenuItem>(Preferences.getMaxNrOfRecentFiles());

			for (int itemIdx = 0 ; itemIdx < Preferences.getMaxNrOfRecentFiles() ; itemIdx++)
			{
				JMenuItem menuItem = new JMenuItem(Localization.translate("flexcad.menu.RecentFile")); //$NON-NLS-1$
				menuItem.setIcon(Icons.getIcon("mini_file.png"));
				iRecentFiles.add(menuItem);	// for later reference 
				menuFileOpenRecent.add(menuItem);
				// All recent-file items share this menu bar as their listener; actionPerformed
				// tells them apart by object identity.
				menuItem.addActionListener(this);
			}

			menuFileOpenRecent.addSeparator();

			menuFileOpenRecent.add(new AbstractAction(Localization.translate("flexcad.menu.Clearall")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					// Only the preferences are cleared. The items are relabelled or hidden the
					// next time the File menu opens and calls updateRecentFiles.
					Preferences.clearRecentFiles();
				}

			});



			fileMenu.add(menuFileOpenRecent);

			fileMenu.addSeparator();


			// Kept in a field, unlike New and Open, because the File menu listener toggles it.
			iFileDimensionsAction = new AbstractAction(Localization.translate("flexcad.menu.DimensionandSealing...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.showDimensions();
				}
			};
			fileMenu.add(iFileDimensionsAction);

			iFileContentAction = new AbstractAction(Localization.translate("flexcad.menu.Content...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.showContentDialog();
				}
			};
			fileMenu.add(iFileContentAction);

			fileMenu.addSeparator();

			iFileCloseAction = new AbstractAction(Localization.translate("flexcad.menu.Close")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.closeWindow();
				}
			};
			fileMenu.add(iFileCloseAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcutKeyMask));

			iFileSaveAction = new AbstractAction(Localization.translate("flexcad.menu.Save")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.saveFile();
				}
			};
			fileMenu.add(iFileSaveAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask));

			iFileSaveAsAction = new AbstractAction(Localization.translate("flexcad.menu.SaveAs...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.saveFileAs();
				}
			};
			// The Shift mask is added to the platform shortcut mask. This equals a bitwise OR as
			// long as that mask has no Shift bit, giving Shift plus Ctrl or Cmd S.
			fileMenu.add(iFileSaveAsAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask+ActionEvent.SHIFT_MASK));

			// The Exit item and its separator are omitted on Mac.
			if (!PlatformUtils.isMac) 
			{
				fileMenu.addSeparator();			
				fileMenu.add(new AbstractAction(Localization.translate("flexcad.menu.Exit")) //$NON-NLS-1$
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						CADApplication.quit();
					}
				}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuShortcutKeyMask));
			}
		}

		//
		//	Edit menu
		//
		JMenu editMenu = new JMenu(Localization.translate("flexcad.menu.Edit")); //$NON-NLS-1$
		add(editMenu);
		if (withActions)
		{
			// Besides toggling Undo and Redo, the listener relabels them from the current
			// document's undo and redo descriptions on each opening.
			editMenu.addMenuListener(new MenuListener()
			{
				@Override
				public void menuSelected(MenuEvent event)
				{
					CADDocument currentDocument = DocumentWindow.getCurrentDocument(); 
					iEditUndoAction.setEnabled(currentDocument != null ? currentDocument.canUndo() : false);
					iEditRedoAction.setEnabled(currentDocument != null ? currentDocument.canRedo() : false);
					// With no document, the descriptions become empty strings, which fall through
					// to the default Undo and Redo labels below.
					String undoDescription = (currentDocument != null ? currentDocument.getUndoDescription() : "");
					String redoDescription = (currentDocument != null ? currentDocument.getRedoDescription() : "");
					// A description such as "flexcad.command.Move" becomes "flexcad.undo.Move"
					// before translation. The dots are escaped because replaceFirst takes a
					// regular expression, and only the first occurrence is rewritten.
					if (undoDescription != null)
						undoDescription = undoDescription.replaceFirst("flexcad\\.command\\.", "flexcad.undo.");
					if (redoDescription != null)
						redoDescription = redoDescription.replaceFirst("flexcad\\.command\\.", "flexcad.redo.");
					// A null or empty description falls back to the generic "flexcad.menu.Undo"
					// key, so the item always gets a translated label.
					iEditUndoAction.putValue(Action.NAME, Localization.translate((undoDescription != null && !undoDescription.equals("") ? undoDescription : "flexcad.menu.Undo")));
					iEditRedoAction.putValue(Action.NAME, Localization.translate((redoDescription != null && !redoDescription.equals("") ? redoDescription : "flexcad.menu.Redo")));
				}

				@Override
				public void menuDeselected(MenuEvent event)
				{
					// Only the enabled state is reset on close. The names set in menuSelected stay
					// until the next opening.
					iEditUndoAction.setEnabled(true);
					iEditRedoAction.setEnabled(true);
				}

				@Override
				public void menuCanceled(MenuEvent event)
				{
				}
			});
			
			iEditUndoAction = new AbstractAction(Localization.translate("flexcad.menu.Undo")) //$NON-NLS-1$
			{

				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.editUndo();
				}
			};
			editMenu.add(iEditUndoAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuShortcutKeyMask));

			iEditRedoAction = new AbstractAction(Localization.translate("flexcad.menu.Redo")) //$NON-NLS-1$
			{

				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.editRedo();
				}
			};
			// Redo shares the Z key with Undo and adds Shift to the platform mask.
			editMenu.add(iEditRedoAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuShortcutKeyMask+ActionEvent.SHIFT_MASK));
			editMenu.addSeparator();

			// editing actions
			editMenu.add(new AbstractAction(Localization.translate("flexcad.menu.Cut")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
				}
			}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutKeyMask));

			editMenu.add(new AbstractAction(Localization.translate("flexcad.menu.Copy")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
				}
			}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutKeyMask));

			editMenu.add(new AbstractAction(Localization.translate("flexcad.menu.Paste")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
				}
			}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutKeyMask));

			// The Preferences item and its separator are omitted on Mac, as Exit is in the File
			// menu.
			if (!PlatformUtils.isMac) 
			{
				editMenu.addSeparator();
				editMenu.add(new AbstractAction(Localization.translate("flexcad.menu.Preferences...")) //$NON-NLS-1$
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						CADApplication.preferences();
					}
				}).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, menuShortcutKeyMask));
			}
		}

		//
		//	View menu
		//
		JMenu viewMenu = new JMenu(Localization.translate("flexcad.menu.View")); //$NON-NLS-1$
		add(viewMenu);
		if (withActions)
		{
			// Unlike File and Edit, the View menu keys its state off the active DocumentWindow
			// rather than the current document.
			viewMenu.addMenuListener(new MenuListener()
			{
				@Override
				public void menuSelected(MenuEvent event)
				{
					boolean enabled = DocumentWindow.getActive()!=null;
					// Short-circuiting on enabled avoids calling is3DView when there is no active
					// window. In that case is3DView is false, so all three render-mode items get
					// disabled.
					boolean is3DView = enabled && DocumentWindow.getActive().is3DView(); 
					iViewZoomInAction.setEnabled(enabled);
					iViewZoomOutAction.setEnabled(enabled);
					iViewResetAction.setEnabled(enabled);
					iViewConstraintsAction.setEnabled(enabled);
					// 2D is offered only while in 3D, and 3D only while in 2D, so the item for the
					// view already shown is greyed out.
					iView2DViewAction.setEnabled(enabled&&is3DView);
					iView3DViewAction.setEnabled(enabled&&!is3DView);
					iViewMode3DWireFrame.setEnabled(is3DView);
					iViewMode3DShaded.setEnabled(is3DView);
					iViewMode3DReflections.setEnabled(is3DView);
					iViewConstraintCheckBox.setEnabled(enabled);
					// With an active window, the check box mirrors that window's constraint
					// setting. Without one, it shows the Preferences.getShowExtras default
					// instead.
					iViewConstraintCheckBox.setSelected(enabled ? DocumentWindow.getActive().getViewConstraints() : Preferences.getShowExtras());
				}

				@Override
				public void menuDeselected(MenuEvent event)
				{
					iViewZoomInAction.setEnabled(true);
					iViewZoomOutAction.setEnabled(true);
					iViewResetAction.setEnabled(true);
					iViewConstraintsAction.setEnabled(true);
					iView2DViewAction.setEnabled(true);
					iView3DViewAction.setEnabled(true);
					iViewMode3DWireFrame.setEnabled(true);
					iViewMode3DShaded.setEnabled(true);
					iViewMode3DReflections.setEnabled(true);
					iViewConstraintCheckBox.setEnabled(true);
				}

				@Override
				public void menuCanceled(MenuEvent event)
				{
				}
					});
			iViewZoomInAction = new AbstractAction(Localization.translate("flexcad.menu.ZoomIn")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.zoomIn();
				}
			};
			// VK_ADD and VK_SUBTRACT are the numeric keypad plus and minus keys.
			viewMenu.add(iViewZoomInAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, menuShortcutKeyMask));

			iViewZoomOutAction = new AbstractAction(Localization.translate("flexcad.menu.ZoomOut")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.zoomOut();
				}
			};
			viewMenu.add(iViewZoomOutAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, menuShortcutKeyMask));

			iViewResetAction = new AbstractAction(Localization.translate("flexcad.menu.FitinWindow")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.fullView();
				}
			};
			viewMenu.add(iViewResetAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, menuShortcutKeyMask));
			// A menu item holds only one accelerator, so the numeric keypad 0 variant is bound
			// through the View menu's input map. WHEN_IN_FOCUSED_WINDOW lets it fire while any
			// component in the menu bar's window has focus. The "ViewReset" key must match the
			// action map entry on the next line.
			viewMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, menuShortcutKeyMask), "ViewReset"); 
			viewMenu.getActionMap().put("ViewReset", iViewResetAction);
			viewMenu.addSeparator();

			iView2DViewAction = new AbstractAction(Localization.translate("flexcad.menu.2D")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.go2DView();
				}
			};
			viewMenu.add(iView2DViewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, menuShortcutKeyMask));
			// A second binding for keypad 2, using the same input map and action map pattern as
			// "ViewReset"; the "2D" key must match in both maps.
			viewMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, menuShortcutKeyMask), "2D"); 
			viewMenu.getActionMap().put("2D", iView2DViewAction);
			iView3DViewAction = new AbstractAction(Localization.translate("flexcad.menu.3D")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.go3DView();
				}
			};
			viewMenu.add(iView3DViewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, menuShortcutKeyMask));
			// A second binding for keypad 3; the "3D" key must match in both maps.
			viewMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, menuShortcutKeyMask), "3D"); 
			viewMenu.getActionMap().put("3D", iView3DViewAction);
			viewMenu.addSeparator();

			// View modes
			ButtonGroup viewModeButtonGroup = new javax.swing.ButtonGroup();
			// WireFrame
			iViewMode3DWireFrame = new JRadioButtonMenuItem(Localization.translate("flexcad.menu.Wireframe"));
			// All three render modes share one ButtonGroup, so selecting one deselects the others.
			viewModeButtonGroup.add(iViewMode3DWireFrame);
			// The AbstractAction is attached only as a plain listener, so its "WireFrame" name is
			// never shown. The item's text comes from the translated constructor argument.
			iViewMode3DWireFrame.addActionListener(new AbstractAction("WireFrame")
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					CADApplication.viewWireFrame();			
				}
			});
			viewMenu.add(iViewMode3DWireFrame);
			iViewMode3DShaded = new JRadioButtonMenuItem(Localization.translate("flexcad.menu.Shaded"));
			viewModeButtonGroup.add(iViewMode3DShaded);
			iViewMode3DShaded.addActionListener(new AbstractAction("Shaded")
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					CADApplication.viewShaded();			
				}
			});
			viewMenu.add(iViewMode3DShaded);

			// Reflection
			iViewMode3DReflections = new JRadioButtonMenuItem(Localization.translate("flexcad.menu.Reflections"));
			// Reflections starts as the selected mode, but the selection is never re-synced from
			// the window when the menu opens.
			iViewMode3DReflections.setSelected(true);
			viewModeButtonGroup.add(iViewMode3DReflections);
			iViewMode3DReflections.addActionListener(new AbstractAction("Reflections")
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					CADApplication.viewReflections();			
				}
			});
			viewMenu.add(iViewMode3DReflections);
			viewMenu.addSeparator();

			iViewConstraintsAction = new AbstractAction(Localization.translate("flexcad.menu.ShowExtras")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.toggleViewConstraints();
				}
			};
			// The check box takes its text and enabled state from the action. A click flips the
			// selection before toggleViewConstraints runs, and menuSelected overwrites the
			// selection from the window or preferences on each opening.
			iViewConstraintCheckBox = new JCheckBoxMenuItem(iViewConstraintsAction);
			iViewConstraintCheckBox.setSelected(true);
			viewMenu.add(iViewConstraintCheckBox).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, menuShortcutKeyMask));
		}

		//
		//	Shape Menu
		//
		JMenu shapeMenu = new JMenu(Localization.translate("flexcad.menu.Shape")); //$NON-NLS-1$
		add(shapeMenu);
		if (withActions)
		{
			shapeMenu.addMenuListener(new MenuListener()
			{
				@Override
				public void menuSelected(MenuEvent event)
				{
					Boolean enabled = DocumentWindow.getCurrentDocument() != null;
					// Fold lines, grips and defrost ask CADApplication whether the command
					// applies. Move and Polygon Mesh only need a current document.
					iDiscardFoldLines.setEnabled(CADApplication.canDeleteFoldLines());
					iDiscardGrips.setEnabled(CADApplication.canDeleteGrips());
					iShapeMove.setEnabled(enabled);
					iDefrost.setEnabled(CADApplication.canDefrost());
					iShapeSetWrinklyness.setEnabled(enabled);
				}

				@Override
				public void menuDeselected(MenuEvent event)
				{
					iDiscardFoldLines.setEnabled(true);
					iDiscardGrips.setEnabled(true);
					iShapeMove.setEnabled(true);
					iShapeSetWrinklyness.setEnabled(true);
					iDefrost.setEnabled(true);
				}

				@Override
				public void menuCanceled(MenuEvent event)
				{
				}
					});
			this.iShapeSetWrinklyness = new AbstractAction(Localization.translate("flexcad.menu.PolygonMesh...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.setWrinklyness();
				}
			};
			shapeMenu.add(iShapeSetWrinklyness);
			this.iShapeMove = new AbstractAction(Localization.translate("flexcad.menu.Move...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.moveShape();
				}
			};
			shapeMenu.add(iShapeMove);
			this.iDiscardGrips = new AbstractAction(Localization.translate("flexcad.menu.DeleteAllPullers")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.deleteAllGrips();
				}
			};
			shapeMenu.add(iDiscardGrips);
			this.iDiscardFoldLines = new AbstractAction(Localization.translate("flexcad.menu.DeleteAllFoldLines")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.deleteAllFoldLines();
				}
			};
			shapeMenu.add(iDiscardFoldLines);
			this.iDefrost = new AbstractAction(Localization.translate("flexcad.menu.Defrost")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.defrost();
				}
			};
			shapeMenu.add(iDefrost);
		}

		//
		//	Help menu
		//
		JMenu helpMenu = new JMenu(Localization.translate("flexcad.menu.Help")); //$NON-NLS-1$
		add(helpMenu);
		if (withActions)
		{
			// Help and Select License Server are never disabled by the listener below.
			iHelp= (new AbstractAction(Localization.translate("flexcad.menu.StudioToolkitforFlexiblesHelp")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.showHelp();
				}
			});

			helpMenu.add(iHelp);
			helpMenu.addSeparator();
			this.iActivate = new AbstractAction(Localization.translate("flexcad.menu.Activate...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.runActivationWizard();
				}
			}; 
			helpMenu.add(iActivate);
			this.iDeactivate = new AbstractAction(Localization.translate("flexcad.menu.Deactivate...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.runDeactivationWizard();
				}
			}; 
			helpMenu.add(iDeactivate);
			this.iSelectLicenseServer = new AbstractAction(Localization.translate("flexcad.menu.SelectLicenseServer...")) //$NON-NLS-1$
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					CADApplication.showLicenseServerDialog();
				}
			}; 
			helpMenu.add(iSelectLicenseServer);
			helpMenu.addMenuListener(new MenuListener()
			{

				@Override
				public void menuSelected(MenuEvent e)
				{
					LicensingContext licensingContext = LicensingContext.getLicensingContext();
					// Deactivate is enabled only when the licensing context reports a best product
					// key, while Activate is always enabled. No deselect handler resets them,
					// because their state is rebuilt on each opening.
					LicensingContext.ProductKey key = licensingContext.getBestProductKey();
					iDeactivate.setEnabled(key!=null);
					iActivate.setEnabled(true);
				}

				@Override
				public void menuDeselected(MenuEvent e)
				{
				}

				@Override
				public void menuCanceled(MenuEvent e)
				{
				}
				});
		}
	}


	// Refresh the recent files menu items from the preferences
	private void updateRecentFiles()
	{
		// Must only run when the menu was built with actions, since iRecentFiles is null
		// otherwise. Example: with 8 slots and 3 stored files, items 0 to 2 show the stored names
		// and items 3 to 7 are hidden. Stored files beyond the slot count are not shown.
		int nrOfRecentFiles = Preferences.getNrOfRecentFiles();

		for (int recentFileIndex = 0 ; recentFileIndex < iRecentFiles.size() ; recentFileIndex++)
		{
			JMenuItem menuItem = iRecentFiles.get(recentFileIndex);

			if (recentFileIndex >= nrOfRecentFiles)
				menuItem.setVisible(false);
			else
			{
				// The label uses getRecentFileName, while opening uses getRecentFileSpec for the
				// same index, so the two lists must stay in the same order.
				menuItem.setText(Preferences.getRecentFileName(recentFileIndex));
				menuItem.setVisible(true);
			}
		}
	}


	// Map a press on a recent file into a load command.
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Searches the recent-file items by object identity and opens the spec at the same index.
		// Events from any other source match nothing and are ignored.
		for (int recentFileIndex = 0 ; recentFileIndex < iRecentFiles.size() ; recentFileIndex++)
		{
			if (iRecentFiles.get(recentFileIndex) == event.getSource()) // If the selected recent file was found
			{
				String fileSpec = Preferences.getRecentFileSpec(recentFileIndex);

				// The spec is read at click time, so the file opened is the one at that index in
				// the preferences now, even if the list changed after the menu was last refreshed.
				CADApplication.openFile(fileSpec);

				break;
			}
		}
	}


	// Member data
	private ArrayList<JMenuItem> 		iRecentFiles;			// All recent file menus

	// Actions and items enabled/disabled when their menu opens
	private AbstractAction iFileContentAction;
	/**
	 * Close, Save and Save As are the only File actions re-enabled when the File menu closes.
	 */
	private AbstractAction iFileCloseAction;
	private AbstractAction iFileSaveAction;
	private AbstractAction iFileSaveAsAction;
	private AbstractAction iFileDimensionsAction;
	private AbstractAction iFileNewWindowAction;
	/**
	 * Undo and Redo are relabelled as well as toggled each time the Edit menu opens.
	 */
	private AbstractAction iEditUndoAction;
	private AbstractAction iEditRedoAction;
	private AbstractAction iViewZoomInAction;
	private AbstractAction iViewZoomOutAction;
	private AbstractAction iViewResetAction;
	private AbstractAction iView2DViewAction;
	private AbstractAction iView3DViewAction;
	private AbstractAction iViewConstraintsAction;
	/**
	 * These three radio items form one ButtonGroup and are enabled only while the active window
	 * shows the 3D view.
	 */
	private JRadioButtonMenuItem iViewMode3DWireFrame;
	private JRadioButtonMenuItem iViewMode3DShaded;
	private JRadioButtonMenuItem iViewMode3DReflections;
	private JCheckBoxMenuItem iViewRigid;
	private JCheckBoxMenuItem iViewConstraintCheckBox;
	private AbstractAction iShapeMove;
	private AbstractAction iShapeSetWrinklyness;
	private AbstractAction iDiscardFoldLines;
	private AbstractAction iDiscardGrips;
	private AbstractAction iDefrost;
	private AbstractAction iHelp;
	private AbstractAction iActivate;
	private AbstractAction iDeactivate;
	private AbstractAction iSelectLicenseServer;
}
