/*
 * Builds the "Develop" menu, whose entries open developer tools, and a Localization Editor frame
 * for checking the translations the UI shows. Every menu item is a DeveloperAction whose action
 * command string picks the tool to open; most tools receive the menu context's proxy provider or
 * its host. The editor registers an application-wide key dispatcher, so that pressing the menu
 * shortcut modifier plus L over any window copies the text under the mouse into the lookup key
 * field and looks it up through Loc. Each lookup turns Loc's global localization flag on and then
 * restores it from the checkbox, and disposing the editor re-enables localization and removes the
 * dispatcher.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.simulator.S_TEventBrokerMonitor;
import com.ralletor.bg.core.server.ui.pilot2.simulator.S_TInvocationEditor;
import com.ralletor.bg.core.server.ui.pilot2.simulator.S_TNetworkConnections;
import com.ralletor.bg.core.server.ui.pilot2.simulator.S_TNetworkMonitor;
import com.ralletor.bg.core.server.ui.pilot2.simulator.S_TSimulatorFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringEscapeUtils;

public class PL_TDeveloperMenu
	extends PL_TMenu
	{

	/**
	 * Items are added in a fixed order, with separators between the network tools, the
	 * localization editor, the recorder and the launcher monitor. Each action command key is also
	 * passed to CreateItem and must match a branch in DeveloperAction.actionPerformed, or the item
	 * does nothing when chosen.
	 */
	public PL_TDeveloperMenu (final PL_TFrameContext aContext, boolean aGlobalMenu)
		{
		super (aContext, "Develop", aGlobalMenu);
		CreateItem(new DeveloperAction ("Network Monitor", null, "networkMonitor"),"networkMonitor");
		CreateItem(new DeveloperAction ("Event Broker Monitor", null, "eventBrokerMonitor"),"eventBrokerMonitor");
		CreateItem(new DeveloperAction ("Remote Invocation Editor", null, "remoteInvocationTerminal"),"remoteInvocationTerminal");
		CreateItem(new DeveloperAction ("Network Connections", null, "networkConnections"),"networkConnections");
		addSeparator ();
		CreateItem(new DeveloperAction ("Localization Editor", null, "localizationEditor"),"localizationEditor");
		addSeparator ();
		CreateItem(new DeveloperAction ("Pilot Recorder", null, "pilotSimulator"),"pilotSimulator");
		addSeparator ();
		CreateItem(new DeveloperAction ("Launcher Monitor", null, "launcherMonitor"),"launcherMonitor");
		}


	/**
	 * One action class serves every item; it dispatches on the action command string instead of
	 * having one class per tool.
	 */
	private class DeveloperAction
		extends AbstractAction
		{

		public DeveloperAction (String aName, KeyStroke aAcceleratorKey, String aActionCommandKey)
			{
			super (aName);

			// Every call in the constructor passes null here, so no item currently gets a keyboard
			// accelerator.
			if (aAcceleratorKey != null)
				{
				putValue (ACCELERATOR_KEY, aAcceleratorKey);
				}

			// The action command key becomes the ActionEvent's action command, which is the string
			// actionPerformed compares against.
			putValue (ACTION_COMMAND_KEY, aActionCommandKey);
			}


		@Override
		public void actionPerformed (ActionEvent e)
			{
			String actionCommand = e.getActionCommand ();

			// The branches are checked in sequence with equals; a command matching none of them is
			// silently ignored.
			if ("pilotSimulator".equals (actionCommand))
				{
				S_TSimulatorFrame.showRecorder (iContext.GetProxyProvider ());
				}
			else if ("networkMonitor".equals (actionCommand))
				{
				S_TNetworkMonitor.showNetworkMonitor (iContext.GetProxyProvider ());
				}
			else if ("eventBrokerMonitor".equals (actionCommand))
				{
				S_TEventBrokerMonitor.showEventBrokerMonitor (iContext.GetProxyProvider ());
				}
			else if ("networkConnections".equals (actionCommand))
				{
				// The network connections view and the localization editor open without the menu's
				// context.
				S_TNetworkConnections.showNetworkConnections ();
				}
			else if ("localizationEditor".equals (actionCommand))
				{
				LocalizationEditor.showLocalizationEditor ();
				}
			else if ("remoteInvocationTerminal".equals (actionCommand))
				{
				S_TInvocationEditor.showRemoteInvocationEditor (iContext.GetProxyProvider ().GetHost ());
				}
			else if ("launcherMonitor".equals (actionCommand))
				{
				try
					{
					// The launcher panel class is resolved by name at run time and its static
					// showLauncherPanel(String) method is invoked with a null target and the host
					// as argument. Any failure, such as ClassNotFoundException,
					// NoSuchMethodException or an exception wrapped in InvocationTargetException,
					// is caught and printed, so the menu keeps working.
					Class.forName ("com.dorviza.server.load.utl.LD_TLauncherPanel").getMethod ("showLauncherPanel", String.class).invoke (null, iContext.GetProxyProvider ().GetHost ());
					}
				catch (Exception exc)
					{
					exc.printStackTrace ();
					}
				}
			}

		}


	private static class LocalizationEditor
		extends BG_TFrame
		{

		/**
		 * Each call creates and shows a new editor window. The minimum size is set to the packed
		 * size, so the window cannot be shrunk below its preferred layout; a null relative
		 * component centers it on the screen.
		 */
		public static void showLocalizationEditor ()
			{
			LocalizationEditor localizationEditor = new LocalizationEditor ();
			localizationEditor.pack ();
			localizationEditor.setMinimumSize (localizationEditor.getSize ());
			localizationEditor.setLocationRelativeTo (null);
			localizationEditor.setVisible (true);
			}


		/**
		 * Localization is turned back on so the application does not keep showing lookup keys
		 * after the editor closes. The dispatcher has to be removed as well, or it would keep
		 * catching the shortcut and writing into this disposed frame's fields.
		 */
		@Override
		public void dispose ()
			{
			Loc.setLocalizationEnabled (true);
			KeyboardFocusManager.getCurrentKeyboardFocusManager ().removeKeyEventDispatcher (mKeyEventHandler);
			super.dispose ();
			}


		private LocalizationEditor ()
			{
			setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
			setTitle ("Localization Editor");
			setHeightForWidth (true);
			mKeyEventHandler = new KeyEventHandler ();
			// This keystroke is only used to build the hint text; KeyEventHandler checks the same
			// key and modifier on its own, so both places must change together.
			KeyStroke localizationKeyStroke = KeyStroke.getKeyStroke (KeyEvent.VK_L, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ());
			mShowLookupKeys = new BG_TCheckBox (new ToggleLocalizationAction ());
			BG_TInfoPane localizationPane = new BG_TInfoPane (mShowLookupKeys, "Turns localization off. When a new dialog is opened, the lookup keys will be shown instead of the translations.", BG_TInfoPane.ComponentPlacementPolicy.LEADING);
			mLookupKey = new BG_TTextField (28);
			// The shortcut text is built from the keystroke, so the hint names the platform's own
			// menu shortcut modifier.
			BG_TInfoPane lookupKeyPane = new BG_TInfoPane (mLookupKey, "Copy the text of a label, button, combobox popup menu, table header, table cell, tree cell, tab title or window title by moving the mouse over the text and pressing " +
			   InputEvent.getModifiersExText (localizationKeyStroke.getModifiers ()) + KeyEvent.getKeyText (localizationKeyStroke.getKeyCode ()) + ".");
			mTranslation = new BG_TTextField (20);
			// The current translation is read-only and is filled only by a lookup, either the
			// Translate button or the shortcut.
			mTranslation.setEditable (false);
			mNewTranslation = new BG_TTextField (20);
			mGenerateTranslationRequest = new GenerateTranslationRequest ();
			// The request button stays disabled until a lookup finds a translation for the key in
			// the field.
			mGenerateTranslationRequest.setEnabled (false);
			BG_TButton translateButton = new BG_TButton (new TranslateAction ());
			BG_TParameterBox translateBox = new BG_TParameterBox ();
			translateBox.add (Box.createHorizontalGlue ());
			translateBox.add (translateButton);
			BG_TButton generateTranslationRequest = new BG_TButton (mGenerateTranslationRequest);
			BG_TParameterBox generateTranslationRequestBox = new BG_TParameterBox ();
			generateTranslationRequestBox.add (Box.createHorizontalGlue ());
			generateTranslationRequestBox.add (generateTranslationRequest);

			BG_TParameterGroup localizationEditorGroup = new BG_TParameterGroup (true);
			Insets defaultContentInsets = BG_TOptionDialog.getDefaultContentInsets ();
			// Raises the bottom margin of the content to 50 pixels.
			defaultContentInsets.bottom = 50;
			JPanel localizationEditorContent = new JPanel ();
			localizationEditorContent.setBorder (new EmptyBorder (defaultContentInsets));
			localizationEditorContent.setLayout (new BG_TPageBoxLayout ());
			localizationEditorContent.add (new BG_TParameterContainer (localizationEditorGroup, localizationPane, new JLabel ("Localization:"), 1));
			localizationEditorContent.add (BG_TParameterSeparator.createGradientSeparator ());
			localizationEditorContent.add (new BG_TParameterContainer (localizationEditorGroup, lookupKeyPane, new JLabel ("Lookup Key:"), 1));
			localizationEditorContent.add (new BG_TParameterContainer (localizationEditorGroup, translateBox, null, 1));
			localizationEditorContent.add (new BG_TParameterContainer (localizationEditorGroup, mTranslation, new JLabel ("Translation:"), 1));
			localizationEditorContent.add (new BG_TParameterContainer (localizationEditorGroup, mNewTranslation, new JLabel ("New Translation:"), 1));
			localizationEditorContent.add (new BG_TParameterContainer (localizationEditorGroup, generateTranslationRequestBox, null, 1));
			setContentPane (localizationEditorContent);
			// The dispatcher sees key events for every window of the application before they reach
			// their targets, which is what lets the shortcut work over other windows.
			KeyboardFocusManager.getCurrentKeyboardFocusManager ().addKeyEventDispatcher (mKeyEventHandler);
			// Any edit to the lookup key clears both translation fields and disables the request
			// button, so a request is never generated for a key that was not looked up.
			mLookupKey.getDocument ().addDocumentListener (new DocumentHandler ());
			}


		/**
		 * Walks the windows in the order Window.getWindows returns them and takes the first whose
		 * mouse position is non-null; passing true counts the pointer even when it is over a child
		 * component. Returns the deepest component at that point, or null when the mouse is over
		 * none of the windows.
		 */
		private static Component findComponentUnderMouse ()
			{
			for (Window window : Window.getWindows ())
				{
				Point mousePosition = window.getMousePosition (true);

				if (mousePosition != null)
					{
					return SwingUtilities.getDeepestComponentAt (window, mousePosition.x, mousePosition.y);
					}
				}

			return null;
			}


		/**
		 * A list paints its cells with a renderer instead of holding child components, so the cell
		 * under the mouse is rendered again to find the text. Cells are rendered as selected and
		 * without focus.
		 */
		private static <T> String getTextOfList (JList<T> aList)
			{
			String text = "";
			Point mousePosition = aList.getMousePosition ();
			// locationToIndex gives the nearest cell, or -1 for an empty list, so the index is
			// checked against the model size before use.
			int index = aList.locationToIndex (mousePosition);

			if ((index >= 0) && (index < aList.getModel ().getSize ()))
				{
				Rectangle cellBounds = aList.getCellBounds (index, index);
				ListCellRenderer<? super T> renderer = aList.getCellRenderer ();
				Component listCellRendererComponent = renderer.getListCellRendererComponent (aList, aList.getModel ().getElementAt (index), index, true, false); // Rendered as selected and without focus.
				// The renderer component is not part of the hierarchy, so it is sized to the cell
				// and laid out before getDeepestComponentAt can find a child in it. The mouse
				// point is shifted into cell coordinates: a mouse at (40, 57) over a cell at (0,
				// 48) becomes (40, 9).
				listCellRendererComponent.setBounds (cellBounds);
				listCellRendererComponent.doLayout ();
				Component childAtMouse = SwingUtilities.getDeepestComponentAt (listCellRendererComponent, mousePosition.x - cellBounds.x, mousePosition.y - cellBounds.y);
				text = getTextOfComponent (childAtMouse);
				}

			return text;
			}


		/**
		 * Picks the text source by component type and returns "" for any other type or when
		 * nothing is under the mouse. Lists, tables and trees re-render the cell under the mouse
		 * and recurse on the renderer's child at that point; renderers usually are labels, which
		 * ends the recursion in the first branch.
		 */
		private static String getTextOfComponent (Component aComponent)
			{
			String text = "";

			if (aComponent instanceof JLabel)
				{
				text = ((JLabel) aComponent).getText ();
				}
			else if (aComponent instanceof AbstractButton)
				{
				text = ((AbstractButton) aComponent).getText ();
				}
			else if (aComponent instanceof JTextComponent)
				{
				text = ((JTextComponent) aComponent).getText ();
				}
			else if (aComponent instanceof BasicComboPopup)
				{
				// A combo box popup is not a JList itself, so its text comes from the list inside
				// it.
				text = getTextOfList (((BasicComboPopup) aComponent).getList ());
				}
			else if (aComponent instanceof JList)
				{
				text = getTextOfList ((JList<?>) aComponent);
				}
			else if (aComponent instanceof JTable)
				{
				JTable table = (JTable) aComponent;
				Point mousePosition = table.getMousePosition ();
				int r = table.rowAtPoint (mousePosition);
				int c = table.columnAtPoint (mousePosition);

				// rowAtPoint and columnAtPoint return -1 when the point is outside every row or
				// column, for example below the last row.
				if ((r >= 0) && (c >= 0))
					{
					// The cell rectangle includes the intercell spacing, so the renderer is placed
					// where the table itself would paint it.
					Rectangle cellRect = table.getCellRect (r, c, true);
					TableCellRenderer renderer = table.getCellRenderer (r, c);
					Component component = renderer.getTableCellRendererComponent (table, table.getValueAt (r, c), true, false, r, c); // Rendered as selected and without focus.
					component.setBounds (cellRect);
					component.doLayout ();
					Component childAtMouse = SwingUtilities.getDeepestComponentAt (component, mousePosition.x - cellRect.x, mousePosition.y - cellRect.y);
					text = getTextOfComponent (childAtMouse);
					}
				}
			else if (aComponent instanceof JTree)
				{
				JTree tree = (JTree) aComponent;
				Point mousePosition = tree.getMousePosition ();
				TreePath path = tree.getPathForLocation (mousePosition.x, mousePosition.y);

				// getPathForLocation returns null unless the point lies within a node's bounds,
				// such as the empty space to the right of a row.
				if (path != null)
					{
					int rowForPath = tree.getRowForPath (path);
					Rectangle rowBounds = tree.getRowBounds (rowForPath);
					Object value = path.getLastPathComponent ();
					TreeCellRenderer renderer = tree.getCellRenderer ();
					// The arguments render the node as selected, not expanded, not a leaf and
					// without focus.
					Component component = renderer.getTreeCellRendererComponent (tree, value, true, false, false, rowForPath, false); // Rendered as selected and without focus.
					component.setBounds (rowBounds);
					component.doLayout ();
					Component childAtMouse = SwingUtilities.getDeepestComponentAt (component, mousePosition.x - rowBounds.x, mousePosition.y - rowBounds.y);
					text = getTextOfComponent (childAtMouse);
					}
				}
			else if (aComponent instanceof JTableHeader)
				{
				JTableHeader tableHeader = (JTableHeader) aComponent;
				Point mousePosition = tableHeader.getMousePosition ();
				int columnIndex = tableHeader.columnAtPoint (mousePosition);

				if (columnIndex >= 0)
					{
					TableColumn column = tableHeader.getColumnModel ().getColumn (columnIndex);
					// A column without its own header renderer falls back to the header's default
					// renderer.
					TableCellRenderer renderer = column.getHeaderRenderer ();

					if (renderer == null)
						{
						renderer = tableHeader.getDefaultRenderer ();
						}

					JTable table = tableHeader.getTable ();
					Object value = column.getHeaderValue ();
					// Row -1 is the row index a header renderer is called with. The rendered
					// header is read directly, with no search for a child under the mouse.
					Component component = renderer.getTableCellRendererComponent (table, column.getHeaderValue (), true, false, -1, columnIndex);
					text = getTextOfComponent (component);
					}
				}
			else if (aComponent instanceof JTabbedPane)
				{
				JTabbedPane tabbedPane = (JTabbedPane) aComponent;
				Point mousePosition = tabbedPane.getMousePosition ();
				// indexAtLocation returns -1 when the point is not over a tab title, for example
				// over the tab's content area.
				int index = tabbedPane.indexAtLocation (mousePosition.x, mousePosition.y);

				if (index >= 0)
					{
					text = tabbedPane.getTitleAt (index);
					}
				}
			else if (aComponent instanceof JFrame)
				{
				// Window titles are used only when the deepest component found is the frame or
				// dialog itself.
				text = ((JFrame) aComponent).getTitle ();
				}
			else if (aComponent instanceof JDialog)
				{
				text = ((JDialog) aComponent).getTitle ();
				}

			return text;
			}


		/**
		 * A checked box means localization is off and lookup keys are shown. By the time the
		 * action runs the checkbox has already changed state, so isSelected reports the new
		 * choice.
		 */
		private class ToggleLocalizationAction
			extends AbstractAction
			{

			public ToggleLocalizationAction ()
				{
				super ("Show localization lookup keys");
				}

			@Override
			public void actionPerformed (ActionEvent aEvent)
				{
				Loc.setLocalizationEnabled (!mShowLookupKeys.isSelected ());
				}

			}


		private class TranslateAction
			extends AbstractAction
			{

			public TranslateAction ()
				{
				super ("Translate");
				}

			@Override
			public void actionPerformed (ActionEvent aEvent)
				{
				// Localization is forced on for the lookup, so a translation can be found even
				// while lookup keys are being shown, and is restored from the checkbox at the end.
				String lookupKey = mLookupKey.getText ();
				Loc.setLocalizationEnabled (true);
				String translation = Loc.translate (lookupKey);
				// A translation equal to the key is taken to mean that no entry exists. For
				// example "Name:" with no entry reports an error and adds the hint about the
				// trailing colon.
				boolean translationFound = !translation.equals (lookupKey);

				if (!translationFound)
					{
					String displayText = "Please check for typos in the lookup key.";

					if (lookupKey.endsWith (":"))
						{
						displayText += "\nAlso consider removing the colon (:) at the end of the lookup key and try again.";
						}

					Msg.err (LocalizationEditor.this, "No Localization was found for \"" + lookupKey + "\".", displayText);
					}

				// The request can only be generated for a key whose current translation was found;
				// otherwise the translation field is cleared.
				mGenerateTranslationRequest.setEnabled (translationFound);
				mTranslation.setText (translationFound ? translation : "");
				Loc.setLocalizationEnabled (!mShowLookupKeys.isSelected ());
				}

			}


		/**
		 * Builds a plain-text change request in a modal dialog whose text area lets the user copy
		 * it. A non-empty new translation is required before anything is built.
		 */
		private class GenerateTranslationRequest
			extends AbstractAction
			{

			public GenerateTranslationRequest ()
				{
				super ("Generate Translation Change Request");
				}

			@Override
			public void actionPerformed (ActionEvent aEvent)
				{
				if (mNewTranslation.getText ().isEmpty ())
					{
					Msg.err (LocalizationEditor.this, "Complete the new translation field.", "The new translation is required.");
					return;
					}

				// The properties file is the key's resource name as reported by Loc, with
				// ".properties" appended.
				String propertiesFileName = Loc.getResourceName (mLookupKey.getText ()) + ".properties";
				// Today's date heads the request, in the medium style of the US locale.
				DateFormat mediumDateFormat = DateFormat.getDateInstance (DateFormat.MEDIUM, Locale.US);
				StringBuilder displayText = new StringBuilder ();
				Finder.getLogonServer().GetApplicationName();
				displayText.append(mediumDateFormat.format(Calendar.getInstance().getTime()) + "\n");
				displayText.append ("\n");
				displayText.append ("Products:\n");
				displayText.append ("    " + Finder.getLogonServer().GetApplicationName() + " " + BG_TBuildInfo.GetMajorVersion() + " " + BG_TBuildInfo.GetReleaseStage() + " - Build " +BG_TBuildInfo.GetBuildNumber() + " - " + BG_TBuildInfo.GetDate() + "\n");
				displayText.append ("\n");
				displayText.append ("Lookup key:\n");
				displayText.append ("    " + mLookupKey.getText () + "\n");
				displayText.append ("\n");
				displayText.append ("Properties file:\n");
				displayText.append ("    " + propertiesFileName + "\n");
				displayText.append ("\n");
				displayText.append ("Current translation:\n");
				displayText.append ("    " + mTranslation.getText () + "\n");
				displayText.append ("\n");
				displayText.append ("Newly Proposed Translation:\n");
				displayText.append ("    " + mNewTranslation.getText () + "\n");
				displayText.append ("\n");
				displayText.append ("Newly Proposed Translation (Java Escaped):\n");
				// The escaped form is ready to paste into source or a properties value: a new
				// translation of Say "Hi" appears as Say \"Hi\".
				displayText.append ("    " + StringEscapeUtils.escapeJava (mNewTranslation.getText ()) + "\n");
				JTextArea textArea = new JTextArea (displayText.toString ());
				JScrollPane scrollPane = new JScrollPane (textArea);
				// A fixed 700 by 400 viewport makes long requests scroll instead of enlarging the
				// dialog.
				scrollPane.getViewport ().setPreferredSize (new Dimension (700, 400));
				BG_TOptionDialog dialog = new BG_TOptionDialog (LocalizationEditor.this);
				dialog.setTitle ("Translation Change Request");
				dialog.setModal (true);
				dialog.getYesButton ().setVisible (true);
				dialog.setContent (scrollPane);
				dialog.pack();
				dialog.setLocationRelativeTo (null);
				dialog.setVisible (true);
				}

			}


		private class KeyEventHandler
			implements KeyEventDispatcher
			{

			@Override
			public boolean dispatchKeyEvent (KeyEvent aEvent)
				{
				// The modifiers must equal the menu shortcut mask exactly, so adding Shift does
				// not trigger the copy. Only KEY_PRESSED counts, so the matching typed and
				// released events do not copy again. Returning false lets every event continue to
				// its normal target.
				if ((aEvent.getModifiers () == Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask ()) && (aEvent.getKeyCode () == KeyEvent.VK_L) && (aEvent.getID () == KeyEvent.KEY_PRESSED))
					{
					copyText ();
					}

				return false;
				}


			/**
			 * Copies the text under the mouse into the lookup key field and shows its translation.
			 * When the copied text itself has no entry but ends with a colon, the key without the
			 * colon is tried: a label "Name:" with an entry only for "Name" fills in "Name" and
			 * its translation.
			 */
			private void copyText ()
				{
				String text = "";
				Component componentUnderMouse = findComponentUnderMouse ();

				if (componentUnderMouse != null)
					{
					text = getTextOfComponent (componentUnderMouse);
					}

				// The lookup runs with localization forced on; the checkbox's setting is restored
				// right after it.
				Loc.setLocalizationEnabled (true);
				String translation = Loc.translate (text);

				if (translation.equals (text) && text.endsWith (":"))
					{
					String textWithoutColon = text.substring (0, text.length () - 1);
					String translationWithoutColon = Loc.translate (textWithoutColon);

					if (!translationWithoutColon.equals (textWithoutColon))
						{
						text = textWithoutColon;
						translation = translationWithoutColon;
						}
					}

				Loc.setLocalizationEnabled (!mShowLookupKeys.isSelected ());
				// Setting the key fires DocumentHandler, which clears both translation fields and
				// disables the request button. The translation must therefore be written after
				// this line, or the handler would erase it.
				mLookupKey.setText (text);
				mNewTranslation.setText ("");

				if (translation.equals (text))
					{
					mTranslation.setText ("");
					mGenerateTranslationRequest.setEnabled (false);
					}
				else
					{
					mTranslation.setText (translation);
					mGenerateTranslationRequest.setEnabled (true);
					}
				}

			}


		/**
		 * Inserts, removals and attribute changes all reset the editor in the same way, so the
		 * shown translation always belongs to the key that was last looked up.
		 */
		private class DocumentHandler
			implements DocumentListener
			{

			@Override
			public void insertUpdate (DocumentEvent aEvent)
				{
				update (aEvent);
				}


			@Override
			public void removeUpdate (DocumentEvent aEvent)
				{
				update (aEvent);
				}


			@Override
			public void changedUpdate (DocumentEvent aEvent)
				{
				update (aEvent);
				}


			private void update (DocumentEvent aEvent)
				{
				mTranslation.setText ("");
				mNewTranslation.setText ("");
				mGenerateTranslationRequest.setEnabled (false);
				}

			}

		/**
		 * The checkbox is the single source of the localization setting that every lookup restores
		 * afterwards.
		 */
		private BG_TCheckBox mShowLookupKeys;
		private BG_TTextField mLookupKey;
		private BG_TTextField mTranslation;
		private BG_TTextField mNewTranslation;
		/**
		 * The request action is kept as a field so lookups and key edits can enable and disable
		 * its button.
		 */
		private GenerateTranslationRequest mGenerateTranslationRequest;
		/**
		 * The same dispatcher instance must be kept so that dispose can remove the one that was
		 * registered.
		 */
		private KeyEventHandler mKeyEventHandler;

		}


	}
