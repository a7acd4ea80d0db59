/*
 * Shows the details of the selected to-dos in a scrollable Swing panel: the in-progress flag,
 * subject, sender, receiver, dates, an optional milestone, attached files, info and workflow
 * parameters, and the message body. The panel owns a TD_TDetailPanelModel and listens to it, so
 * each detail change or routing event runs update(). update() copies model values into the
 * widgets, rebuilds the parameter rows, shows or hides sections, and restores the scroll position
 * afterwards. User actions go back into the model through the in-progress checkbox, focus loss on
 * the message area and the workflow edit action. Hyperlink parameter clicks are dispatched by URI
 * scheme.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoParameterWrapper;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoEditor;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TColor;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPullDownButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconMenuButton;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultEditorKit;

public class TD_TDetailPanel extends JPanel {
	
	/**
	 * Created by the constructor with this panel. It is the single source of the values that
	 * update() displays.
	 */
	private TD_TDetailPanelModel mModel;
	/**
	 * Shared by every BG_TParameterContainer row, so that label columns line up across all
	 * sections, including rows that are added to or removed from the workflow section.
	 */
	private BG_TParameterGroup mParameterGroup;
	
	private BG_TCheckBox mInProgress;

	private JLabel mSubject;
	private JLabel mFrom;
	private JLabel mTo;
	private JLabel mCreationDate;
	private JLabel mDueDate;
	private JLabel mMilestone;
	private TD_TFileTable mFileTable;
	/**
	 * Holds a separator, the files header and the file table. It is visible only while the model
	 * reports a non-empty file list.
	 */
	private BG_TPageBox mFilesContainer;
	/**
	 * Rebuilt on every update(). It stays empty and hidden unless exactly one to-do with
	 * parameters is shown.
	 */
	private BG_TPageBox mWorkflowParametersContainer;
	private BG_TButton mEditWorkflowParametersButton;
	private BG_TParameterContainer mMilestoneContainer;
	private JTextArea mMessage;
	private BG_TPageBox mMessageContainer;
		
	// The panel shown inside mContent
	private JPanel mPropertiesContainer;
	private JScrollPane mContent;
	
	/**
	 * Inline output buttons in the first row, rebuilt from the model's output actions on every
	 * update().
	 */
	private OutputStateButtons mOutputButtons;
	/**
	 * Toolbar-style release button that is not added to this panel. Callers get it through
	 * getReleaseToButton(), and update() enables it together with the checkbox.
	 */
	private BG_TToolbarIconMenuButton mOutputStateButton;
	private PL_TProxyProvider mProxyProvider;
	/**
	 * When true, the file table popup leaves out the go-to-file and file-info entries.
	 */
	private boolean mShuttleContext;

	/**
	 * All sections start hidden. The final update() call fills them from the model's current state
	 * and shows the sections that have data.
	 */
	public TD_TDetailPanel(PL_TProxyProvider proxyProvider, boolean shuttleContext) {
		setOpaque(true);
		setBackground(UIManager.getColor("Table.background"));
		mProxyProvider = proxyProvider;
		mShuttleContext = shuttleContext;
		
		mModel = new TD_TDetailPanelModel(this, mProxyProvider);

		mInProgress = new BG_TCheckBox(Loc.translate("td.lab.inprogress"));
		mInProgress.setOpaque(false);
		
		// Create components
		mOutputButtons =  new OutputStateButtons();		
		mSubject = BG_TLabel.createValueLabel();
		mSubject.setFont(mSubject.getFont().deriveFont(Font.BOLD));
		mFrom = BG_TLabel.createValueLabel();
		mTo = BG_TLabel.createValueLabel();
		mCreationDate = BG_TLabel.createValueLabel();
		mDueDate = BG_TLabel.createValueLabel();
		mMilestone = BG_TLabel.createValueLabel();
		
		mFileTable = new TD_TFileTable(new TD_TFileTableModel(mProxyProvider), mProxyProvider);
		// Installed here and again in setViewerHandler, because the table's view action is only
		// added to the menu when it is non-null.
		installFileTablePopupMenu();
		
		mMessage = new JTextArea();
		mMessage.setBorder(null);
		mMessage.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		mMessage.setLineWrap(true);
		mMessage.setWrapStyleWord(true);
		mMessage.setEditable(false);
		
		// Reuses the text area's own copy action, so the menu item copies whatever text is
		// currently selected in the message.
		JMenuItem copyMenuItem = new JMenuItem(mMessage.getActionMap().get(DefaultEditorKit.copyAction));
		copyMenuItem.setText(Loc.translate("applications.menuitem.COPY"));
		JPopupMenu textMenu = new JPopupMenu();
		textMenu.add(copyMenuItem);
		mMessage.setComponentPopupMenu(textMenu);
		JScrollPane scrolledMessage = new JScrollPane(mMessage);
		scrolledMessage.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrolledMessage.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		
		mParameterGroup = new BG_TParameterGroup(true);

		mMilestoneContainer = new BG_TParameterContainer(mParameterGroup, mMilestone, new BG_TSoftLabel(Loc.translate("td.lab.milestone")));
		mMilestoneContainer.setVisible(false);

		mWorkflowParametersContainer = new BG_TPageBox();
		mWorkflowParametersContainer.setVisible(false);
		mEditWorkflowParametersButton = new BG_TButton(new EditWorkflowParametersAction());
		
		BG_TButton messageMoreButton = new BG_TButton(" ");
		messageMoreButton.setVisible(false);
		BG_TParameterBox messageHeader = new BG_TParameterBox();
		messageHeader.add(new HeaderLabel(Loc.translate("todolist.title.message")));
		messageHeader.add(messageMoreButton);
		
		mMessageContainer = new BG_TPageBox();
		mMessageContainer.add(BG_TParameterSeparator.createGradientSeparator());
		mMessageContainer.add(new BG_TParameterContainer(mParameterGroup, messageHeader));
		// The text area itself, not the scroll pane built above, is placed in the message section.
		mMessageContainer.add(new BG_TParameterContainer(mParameterGroup, mMessage, null, 1));
		mMessageContainer.setVisible(false);
		
		//////////////////// Files Header ////////////////////
		
		BG_TButton moreToDosButton = new BG_TButton(" ");
		moreToDosButton.setVisible(false);
		BG_TParameterBox headerBox = new BG_TParameterBox();
		headerBox.add(new HeaderLabel(Loc.translate("todolist.title.files")));
		headerBox.add(moreToDosButton);
		
		mFilesContainer = new BG_TPageBox();
		mFilesContainer.add(BG_TParameterSeparator.createGradientSeparator());
		mFilesContainer.add(new BG_TParameterContainer(mParameterGroup, headerBox));
		mFilesContainer.add(new BG_TParameterContainer(mParameterGroup, mFileTable, null, 1));
		mFilesContainer.setVisible(false);
		
		// Create parameter group rows
		BG_TParameterBox inProgressParameterBox = new BG_TParameterBox();
		inProgressParameterBox.add(mInProgress);
		inProgressParameterBox.add(mOutputButtons);
		
		// Create the panel to be used with the scroll container
		mPropertiesContainer = new BG_TScrollablePanel();
		// Every section is stacked vertically in this panel. The trailing vertical glue keeps the
		// sections packed at the top when the viewport is taller than the content.
		mPropertiesContainer.setBorder(new EmptyBorder(20, 20, 20, 20));
		mPropertiesContainer.setOpaque(false);
		mPropertiesContainer.setLayout(new BG_TPageBoxLayout());
		// The first row combines the in-progress checkbox with the inline output buttons.
		mPropertiesContainer.add(new BG_TParameterContainer(mParameterGroup, inProgressParameterBox, null, 1));
		mPropertiesContainer.add(BG_TParameterSeparator.createGradientSeparator());
		mPropertiesContainer.add(new BG_TParameterContainer(mParameterGroup, mSubject, new BG_TSoftLabel(Loc.translate("td.lab.subject"))));
		mPropertiesContainer.add(new BG_TParameterContainer(mParameterGroup, mFrom, new BG_TSoftLabel(Loc.translate("td.lab.from"))));
		mPropertiesContainer.add(new BG_TParameterContainer(mParameterGroup, mTo, new BG_TSoftLabel(Loc.translate("td.lab.to"))));
		mPropertiesContainer.add(new BG_TParameterContainer(mParameterGroup, mCreationDate, new BG_TSoftLabel(Loc.translate("td.lab.received"))));
		mPropertiesContainer.add(new BG_TParameterContainer(mParameterGroup, mDueDate, new BG_TSoftLabel(Loc.translate("td.lab.duedate"))));
		mPropertiesContainer.add(mMilestoneContainer);
		mPropertiesContainer.add(mFilesContainer);
		mPropertiesContainer.add(mWorkflowParametersContainer);
		mPropertiesContainer.add(mMessageContainer);
		mPropertiesContainer.add(Box.createVerticalGlue());
		
		// Create the scroll pane that controls the panel
		JScrollPane scrollPane = new JScrollPane(mPropertiesContainer);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBackground(UIManager.getColor("Table.background"));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		mContent = scrollPane;
		
		setLayout(new BorderLayout());
		add(mContent, BorderLayout.CENTER);

		mOutputStateButton = new BG_TToolbarIconMenuButton(Loc.translate("td.cap.release"), BG_TImageIcon.LoadImageFor("todo_release_button"));
		mOutputStateButton.setArrowPainted(true);
		// The popup menu comes from the model. The button stays disabled until update() finds the
		// to-dos editable.
		mOutputStateButton.setPopupMenu(mModel.getOutputPopupMenu());
		mOutputStateButton.setEnabled(false);
		
		mInProgress.addActionListener(new InProgressActionHandler());		
		mMessage.addFocusListener(new FocusHandler());
		mModel.addDetailListener(new TodoChangedHandler());
		update();
	}
	
	/**
	 * Rebuilds the file table popup after the handler changes, so that a view action that now
	 * exists gets its menu entry.
	 */
	public void setViewerHandler(FS_IViewerHandler viewerHandler) {
		mFileTable.setViewerHandler(viewerHandler);
		installFileTablePopupMenu();
	}
	
	public void setMinimumLabelWidth(int width) {
		mParameterGroup.setMinimumLabelWidth(width);
	}
	
	/**
	 * Any failure while opening files is printed and swallowed, so callers never see an exception.
	 */
	public void openFiles(boolean multiFileWarning) {
		try {
			mFileTable.openFiles(multiFileWarning);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public TD_TDetailPanelModel getModel() {
		return mModel;
	}
	
	public JButton getReleaseToButton() {
		return mOutputStateButton;
	}
	
	/**
	 * Returns the template image for the checked or unchecked state. getIcon then uses it as an
	 * alpha mask to tint it.
	 */
	private Icon createCheckboxIcon(boolean isChecked) {
		if (isChecked) {
			return BG_TImageIcon.LoadImageFor("Toggle12x12_1_template");
		}
		else {
			return BG_TImageIcon.LoadImageFor("Toggle12x12_0_template");
		}
	}
	
	/**
	 * Builds a read-only display component for one parameter. "Info" gives a plain label and
	 * "Link" gives a clickable HyperlinkLabel. For "Workflow", the "CheckBox" style gives a faded
	 * icon with text, and "ComboBox" or "TextBox" gives the value, or the faded placeholder when
	 * the value is empty. Any other type or style throws IllegalStateException. update() catches
	 * it, so parameters after the failing one get no row.
	 */
	private JComponent createParameterValueComponent(final TD_TTodoParameterWrapper param) {
		String type = param.getType();
		
		if ("Info".equals(type)) {
			String text = param.getValue();
			BG_TLabel valueLabel = BG_TLabel.createValueLabel();
			valueLabel.setText(text);
			return valueLabel;
		}
		else if ("Link".equals(type)) {
			String link = param.getValue();
			String text = param.getDisplayText();
			// Only task links get a default caption. Other links without display text fall back to
			// showing the raw link in HyperlinkLabel.updateText.
			if (text == null || text.isEmpty()) {
				if (link != null && link.startsWith("ae:task")) {
					text = Loc.translate("td.ac.showintasksview");
				}
			}

			HyperlinkLabel valueLabel = new HyperlinkLabel();
			valueLabel.setHyperlink(link);
			valueLabel.setHyperlinkText(text);
			valueLabel.addMouseListener(new HyperlinkHandler());
			return valueLabel;
		}
		else if ("Workflow".equals(type)) {
			String style = param.getStyle();
			
			if ("CheckBox".equals(style)) {
				String text = param.getDisplayText();
				if (text == null || text.isEmpty()) {
					// A single space keeps the label non-empty, so the icon still gets a text line
					// beside it.
					text = " ";
				}
				String value = param.getValue();
				
				// Checked only when the value equals the parameter's on-value. A null or different
				// value gives the unchecked icon.
				Icon icon = createCheckboxIcon(param.getCheckBoxOnValue().equals(value));
				BG_TLabel valueLabel = BG_TLabel.createValueLabel();
				valueLabel.setText(text);
				Color oldForeground = valueLabel.getForeground();
				// The text is lightened with factor 0.4. getIcon receives intensity 0.4 and
				// therefore passes 1 - 0.4 = 0.6 to the same lightening call for the icon tint.
				Color newForeground = BG_TColor.createLighterColor(valueLabel.getForeground(), 0.4f);
				valueLabel.setForeground(newForeground);
				valueLabel.setIcon(getIcon(valueLabel, newForeground, icon, 0.4f));
				valueLabel.setTextSelectable(false);
				return valueLabel;
			}
			else if ("ComboBox".equals(style) || "TextBox".equals(style)) {
				BG_TLabel valueLabel = BG_TLabel.createValueLabel();
				
				String value = param.getValue();
				
				// An empty or null value shows the placeholder in a lighter color, so it is not
				// mistaken for an entered value.
				if (value == null || value.isEmpty()) {
					valueLabel.setText(param.getPlaceholder());
					Color foreground = valueLabel.getForeground();
					foreground = BG_TColor.createLighterColor(foreground, 0.4f);
					valueLabel.setForeground(foreground);
				}
				else {
					valueLabel.setText(value);
				}
				
				return valueLabel;
			}
			else {
				throw new IllegalStateException("Unknown style: " + param.getStyle());
			}
		}
		else {
			throw new IllegalStateException("Unknown type: " + param.getType());
		}
	}
	
	/**
	 * Builds a new popup on each call, replacing the previous one. It offers open, open-with and
	 * the view action when present. Outside shuttle context it adds go-to-file and file info after
	 * a separator.
	 */
	private void installFileTablePopupMenu() {
		Action viewAction = mFileTable.getViewAction();
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(mFileTable.getOpenAction());
		popupMenu.add(mFileTable.getOpenWithMenu());
		if (viewAction != null) {
			popupMenu.add(viewAction);
		}
		if (!mShuttleContext) {
			popupMenu.addSeparator();
			popupMenu.add(mFileTable.getGoToFileAction());
			popupMenu.add(mFileTable.getFileInfoAction());
		}
		mFileTable.setComponentPopupMenu(popupMenu);
	}

	/**
	 * Reads a query parameter from a URI string without decoding it. For "ae:task?id=42&x=1" and
	 * name "id", the text after the first '?' splits into "id=42" and "x=1", and the method
	 * returns "42". It returns null when there is no '?' or no name matches. A matching entry
	 * without '=' throws ArrayIndexOutOfBoundsException.
	 */
	private String getParameterValue(String uri, String name) {
		int paramIndex = uri.indexOf("?");
		if (paramIndex == -1) {
			return null;
		}

		String postfix = uri.substring(paramIndex + 1);
		String[] parameters = postfix.split("&");
		for (int i = 0; i < parameters.length; ++i) {
			String[] nameValue = parameters[i].split("=");
			if (name.equals(nameValue[0])) {
				return nameValue[1];
			}
		}

		return null;
	}
	
	private void update() {
		// Captured before any content changes, so the same region can be scrolled back into view
		// after relayout.
		final Rectangle visibleRect = mPropertiesContainer.getVisibleRect();
		
		mInProgress.setSelected(mModel.getInProgress());
		mSubject.setText(mModel.getSubject());
		mFrom.setText(mModel.getSender());
		mTo.setText(mModel.getReceiver());
		mCreationDate.setText(mModel.getCreationDate());
		mDueDate.setText(mModel.getDueDate());

		// Update file table
		List<BG_TURL> fileURLs = mModel.getFiles();
		// A null file list from the model gives an empty table.
		List<TD_TFile> files = new ArrayList<TD_TFile>();
		if (fileURLs != null) {
			for (BG_TURL url : fileURLs) {
				files.add(new TD_TFile(url));
			}
		}
		
		mFileTable.clearSelection();	// Clear the selection before replacing the files
		mFileTable.getFileTableModel().setFiles(files);
		// The files section shows only for a non-null, non-empty list. Null and empty are treated
		// the same.
		mFilesContainer.setVisible(mModel.getFiles() != null && ! mModel.getFiles().isEmpty());

		// Message
		mMessage.setText(mModel.getBody());
		mMessageContainer.setVisible(mModel.getBody() != null && ! mModel.getBody().isEmpty());
		
		// Milestone
		if (mModel.isMilestone()) {
			// The milestone name is used as a localization key. When there is no milestone the
			// text is cleared, so stale text cannot reappear later.
			mMilestone.setText(Loc.translate(mModel.getMileStoneName()));
			mMilestoneContainer.setVisible(true);
		} else {
			mMilestoneContainer.setVisible(false);
			mMilestone.setText(null);
		}
		
		// Old rows are detached from the shared group before removal, so their labels stop
		// counting toward the common label width.
		boolean hadWorkflowParameters = mWorkflowParametersContainer.getComponentCount() > 0;
		if (hadWorkflowParameters) {
			for (Component component : mWorkflowParametersContainer.getComponents()) {
				if (component instanceof BG_TParameterContainer) {
					((BG_TParameterContainer) component).setGroup(null);
				}
			}
			mWorkflowParametersContainer.removeAll();
		}
		
		// Handle workflow parameters/info parameters
		boolean shouldShowEditWorkflowParametersButton = false;
		List<TD_TTodoWrapper> toDos = mModel.getToDos();
		// Parameters are shown only for exactly one to-do. With zero or several to-dos the section
		// stays empty and is hidden below.
		if (toDos != null && toDos.size() == 1) {
			try {
				List<TD_TTodoParameterWrapper> parameters = toDos.get(0).getParameters();
				if (parameters != null) {
					// The header, with its edit button, is added only when there is at least one
					// parameter. A non-null empty list adds no rows.
					if (!parameters.isEmpty()) {
						mWorkflowParametersContainer.add(BG_TParameterSeparator.createGradientSeparator());

						BG_TParameterBox headerBox = new BG_TParameterBox();
						headerBox.add(new HeaderLabel(Loc.translate("todolist.title.infoandworkflowparameters")));
						headerBox.add(Box.createHorizontalStrut(4));
						headerBox.add(Box.createHorizontalGlue());
						headerBox.add(mEditWorkflowParametersButton);
						
						mWorkflowParametersContainer.add(new BG_TParameterContainer(mParameterGroup, headerBox, null, 1));
					}
					for (TD_TTodoParameterWrapper param : parameters) {
						String prompt = param.getPrompt();
						// A colon is appended to non-empty prompts. A null or empty prompt is
						// passed to the label unchanged.
						if (prompt != null && !prompt.isEmpty()) {
							prompt += ":";
						}
						
						JComponent valueComponent = createParameterValueComponent(param);
						// One Workflow parameter is enough to show the edit button. Info and Link
						// parameters alone leave it hidden.
						if ("Workflow".equals(param.getType())) {
							shouldShowEditWorkflowParametersButton = true;
						}
						mWorkflowParametersContainer.add(new BG_TParameterContainer(mParameterGroup, valueComponent, new BG_TSoftLabel(prompt)));
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			
			if (BG_TSystem.MAC_OS_X) {
				// On macOS the new rows are given the container's "Frame.active" client property,
				// so they match the active-window rendering of the rest of the panel.
				BGUtilities.putClientPropertyRecursive(mWorkflowParametersContainer, "Frame.active", mWorkflowParametersContainer.getClientProperty("Frame.active"));
			}
		}
		
		// Components placed in parameter containers have to be invalidated so that the
		// parameter group lays them out correctly again.
		boolean hasWorkflowParameters = mWorkflowParametersContainer.getComponentCount() > 0;

		mWorkflowParametersContainer.setVisible(hasWorkflowParameters);
		mEditWorkflowParametersButton.setVisible(shouldShowEditWorkflowParametersButton);

		for (Component container : mFilesContainer.getComponents()) {
			container.invalidate();
		}
		
		for (Component container : mMessageContainer.getComponents()) {
			container.invalidate();
		}
		
		// Every row in the panel is invalidated only when the workflow section had or now has
		// rows, because only then can the shared label width change.
		if (hadWorkflowParameters || hasWorkflowParameters) {
			for (Component container : mPropertiesContainer.getComponents()) {
				container.invalidate();
			}
		}
		
		// Here getToDos() is dereferenced without a null check. The message is enabled, and its
		// caret reset to the top, only for a single to-do.
		if (mModel.getToDos().size() != 1) {
			mMessage.setEnabled(false);
		} else {
			mMessage.setCaretPosition(0);
			mMessage.setEnabled(true);
		}

		boolean enableEdit = mModel.todoOutputsEqual();
		if (enableEdit) {
			enableEdit = TD_TActions.areToDosEditableByCurrentUser(mModel.getToDos());
		}

		mInProgress.setEnabled(enableEdit);
		mOutputButtons.setActions(mModel.createOutputActions(false));
		mOutputStateButton.setEnabled(enableEdit);

		// Deferred to run after the pending revalidation, so the scroll uses the new layout
		// instead of the old one.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mPropertiesContainer.scrollRectToVisible(visibleRect);
			}
		});
	}
	
	/**
	 * Tints a template icon. It fills an ARGB image of the icon's size with a lightened foreground
	 * color, then paints the icon with DST_IN, which keeps the fill only where the icon has alpha.
	 * A pixel with icon alpha 0.5 ends up as the tint at alpha 0.5, and transparent icon pixels
	 * stay transparent.
	 */
	private static Icon getIcon(Component owner, Color foreground, Icon icon, float intensity) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = image.createGraphics();
		g.setColor(BG_TColor.createLighterColor(foreground, 1.0f - intensity));
		g.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
		icon.paintIcon(owner, g, 0, 0);
		
		g.dispose();
		
		return new ImageIcon(image);
	}
	
	/**
	 * Section title label whose text is upper-cased with the default locale.
	 */
	private class HeaderLabel extends BG_TSoftLabel {
		public HeaderLabel(String text) {
			super(text.toUpperCase());
		}
	}

	/**
	 * Label showing a link, underlined and blue. It shows the link text when set and otherwise the
	 * link itself. The HyperlinkHandler added in createParameterValueComponent performs the click.
	 */
	private class HyperlinkLabel extends BG_TLabel {
		private String mLink;
		private String mLinkText;

		public HyperlinkLabel() {
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setMinimumWidth(0);
			
			Map<TextAttribute, Object> fontMap = new HashMap<TextAttribute, Object>();
			// Quartz rendering gets a plain underline. Other rendering uses the input-method low
			// one-pixel underline attribute.
			if (BG_TSystem.QUARTZ_RENDERING) {
				fontMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			} else {
				fontMap.put(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
			}
			
			setFont(getFont().deriveFont(fontMap));
			setForeground(new Color(0x0, 0x3, 0xff));
		}
		
		/**
		 * Sets the tooltip and a copy-link popup bound to this exact link, replacing any earlier
		 * popup. The shown text is then recomputed, since it may fall back to the link.
		 */
		public void setHyperlink(String link) {
			mLink = link;
			setToolTipText(link);
			JMenuItem copyLinkMenuItem = new JMenuItem(new CopyLinkAction(link));
			copyLinkMenuItem.setText(Loc.translate("applications.menuitem.COPY_LINK"));
			JPopupMenu textMenu = new JPopupMenu();
			textMenu.add(copyLinkMenuItem);
			setComponentPopupMenu(textMenu);
			
			updateText();
		}
		
		public String getHyperlink() {
			return mLink;
		}
		
		public void setHyperlinkText(String text) {
			mLinkText = text;
			updateText();
		}
		
		private void updateText() {
			String text = mLinkText;
			
			if (text == null || text.isEmpty()) {
				text = mLink;
			}
			
			setText(text);
		}
	}
	
	/**
	 * Edits the first to-do only, which is valid because the button is visible only when exactly
	 * one to-do has workflow parameters. A null result from the editor means nothing changed.
	 * Otherwise the model is given the modified to-do as its only to-do and asked to update.
	 */
	private class EditWorkflowParametersAction extends AbstractAction {
		
		public EditWorkflowParametersAction() {
			super(Loc.translate("applications.caption.EDIT"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			TD_TTodoWrapper modifiedTodo = TD_TTodoEditor.editTodo(SwingUtilities.getWindowAncestor(TD_TDetailPanel.this), mModel.getToDos().get(0));
			if (modifiedTodo != null) {
				List<TD_TTodoWrapper> modifiedTodos = new ArrayList<TD_TTodoWrapper>(1);
				modifiedTodos.add(modifiedTodo);
				mModel.setToDos(modifiedTodos);
				mModel.updateTodos();
			}
		}
	}
	
	/**
	 * Places the link on the system clipboard. The StringSelection is passed as both the contents
	 * and the clipboard owner.
	 */
	private class CopyLinkAction extends AbstractAction {
		private String mLink;

		public CopyLinkAction(String link) {
			mLink = link;
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			StringSelection stringSelection = new StringSelection(mLink);
			Clipboard clipboard = getToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, stringSelection);
		}
	}
	
	/**
	 * Row of output actions. With fewer than four actions it shows one button per action and
	 * collapses them into the pull-down when the row is too narrow. With four or more it always
	 * uses the pull-down. The layout() override re-checks this on every layout.
	 */
	private class OutputStateButtons extends BG_TParameterBox {
		private Component mHorizontalGlue;
		private BG_TPullDownButton mPullDownButton;
		private boolean mUpdateActionButtonsRequired;

		public OutputStateButtons() {
			// Gap between children: 0 on macOS, 5 elsewhere.
			super(BG_TSystem.MAC_OS_X ? 0 : 5);
			mHorizontalGlue = Box.createHorizontalGlue();
			mPullDownButton = new BG_TPullDownButton(Loc.translate("td.cap.release"));
			mPullDownButton.setVisible(false);
		}
		
		public void setActions(List<Action> actions) {
			// Everything is rebuilt on each call. The glue is added first so the buttons sit at
			// the right edge.
			removeAll();
			
			BG_TScrollPopupMenu menu = new BG_TScrollPopupMenu();
			for (Action action : actions) {
				menu.add(action);
			}
			
			mPullDownButton.setPullDownMenu(menu);
			mPullDownButton.setVisible(false);
			
			add(mHorizontalGlue);
			
			if (actions.size() < 4) {
				for (Action action : actions) {
					add(new BG_TButton(action));
				}
				mUpdateActionButtonsRequired = true;
			} else {
				// In pull-down mode a hidden button is added in place of the action buttons, and
				// resizing never switches back to buttons.
				BG_TButton filler = new BG_TButton("dummy");
				filler.setVisible(false);
				add(filler);
				
				mPullDownButton.setVisible(true);
				
				mUpdateActionButtonsRequired = false;
			}

			add(mPullDownButton);
			
			updateActionButtons();
			
			repaint();
		}
		
		@Override
		public void layout() {
			updateActionButtons();
			super.layout();
		}
		
		@Override
		public Dimension getMinimumSize() {
			Dimension minimumSize = super.getMinimumSize();
			// A zero minimum width lets the parent shrink this row below its preferred width,
			// which triggers the collapse into the pull-down.
			minimumSize.width = 0;
			return minimumSize;
		}
		
		@Override
		public Dimension getMaximumSize() {
			// The preferred height is kept, and the width may stretch without limit.
			Dimension maximumSize = getPreferredSize();
			maximumSize.width = Integer.MAX_VALUE;
			return maximumSize;
		}
		
		/**
		 * Active only in the under-four mode. When collapsed, it adds each action button's
		 * preferred width plus one gap. Buttons of 80 and 90 with gap 5 need 180, and the buttons
		 * reappear once the width reaches 180. When expanded, a width below the row's preferred
		 * width hides every child except the glue and shows the pull-down.
		 */
		private void updateActionButtons() {
			if (!mUpdateActionButtonsRequired) {
				return;
			}
			
			Dimension panelSize = getSize();
			if (mPullDownButton.isVisible()) {
				int totalWidth = 0;
				for (Component component : getComponents()) {
					int visibleCount = 0;
					if (component != mPullDownButton && component != mHorizontalGlue) {
						totalWidth += component.getPreferredSize().width;
						visibleCount++;
					}
					
					totalWidth += Math.max(0, visibleCount) * getGap();
				}
				if (totalWidth <= panelSize.width) {
					for (Component component : getComponents()) {
						if (component != mPullDownButton && component != mHorizontalGlue) {
							component.setVisible(true);
						}
					}
					mPullDownButton.setVisible(false);
				}
			} else {
				if (panelSize.width < getPreferredSize().width) {
					for (Component component : getComponents()) {
						if (component != mHorizontalGlue) {
							component.setVisible(false);
						}
					}
					mHorizontalGlue.setVisible(true);
					mPullDownButton.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Both a detail change and a routing event trigger a full update().
	 */
	private class TodoChangedHandler implements TD_TDetailPanelModel.TD_IDetailListener {

		@Override
		public void todoDetailChanged() {
			update();
		}

		@Override
		public void todoDetailRouted() {
			update();
		}
	}

	private class FocusHandler implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
			// Intentionally left blank
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (e.getSource() == mMessage) {
				mModel.setMessage(mMessage.getText());
			}
		}
	}

	/**
	 * Fires only if the press and the release both happen while the pointer is over the label.
	 * Pressing and then dragging out clears the armed flag, so release does nothing. Dragging back
	 * in re-arms the label before release.
	 */
	private class HyperlinkHandler extends MouseAdapter {
		private boolean mPressed = false;
		private boolean mArmed = false;

		@Override
		public void mouseEntered(MouseEvent ev) {
			mArmed = true;
		}

		@Override
		public void mousePressed(MouseEvent ev) {
			mArmed = true;
			mPressed = true;
		}

		@Override
		public void mouseExited(MouseEvent ev) {
			mArmed = false;
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			if (mArmed && mPressed) {
				hyperlinkActivated(ev);
			}

			mPressed = false;
			mArmed = false;
		}

		/**
		 * Dispatches on scheme. An "ae" task link goes to the event consumer with its id. A "file"
		 * URI opens through the file server proxy. Other schemes go to the desktop browser. Any
		 * exception, including a malformed URI, falls back to opening the raw string by its
		 * "file:" prefix or as a general URL.
		 */
		private void hyperlinkActivated(MouseEvent ev) {
			String value = ((HyperlinkLabel) ev.getSource()).getHyperlink();

			try {
				URI uri = new URI(value);

				String scheme = uri.getScheme();
				if ("ae".equals(scheme)) {
					String ssp = uri.getRawSchemeSpecificPart();
					// For "ae:task?id=7" the scheme-specific part is "task?id=7" and the target is
					// "task". Without '?' the substring call throws, and the catch fallback
					// handles the link.
					String target = ssp.substring(0, ssp.indexOf("?"));
					if ("task".equals(target)) {
						String id = getParameterValue(value, "id");

						boolean sendToProcesses = false;
						int modifiers = ev.getModifiers();
						int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
						// Holding the platform menu shortcut key (Ctrl, or Command on macOS) while
						// clicking sets sendToProcesses for GoToTask.
						if ((modifiers & menuShortcutKeyMask) != 0) {
							sendToProcesses = true;
						}
						
						TM_IEventConsumer eventConsumer = mProxyProvider.getResource(TM_IEventConsumer.class);
						eventConsumer.GoToTask(id, sendToProcesses);
					}
				} else if ("file".equals(scheme)) {
					BG_TURL url = BG_TURL.FromURI(uri);
					BGUtilities.OpenURL(url, mProxyProvider.GetFileServerProxy());
				} else {
					Desktop.getDesktop().browse(uri);
				}
			} catch (Exception exception) {
				if (value.startsWith("file:")) {
					try {
						BG_TURL url = BG_TURL.FromString2(value);
						BGUtilities.OpenURL(url, mProxyProvider.GetFileServerProxy());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						BGUtilities.OpenURL(value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Pushes the checkbox state to the model on each click. The checkbox is only enabled while
	 * update() finds the to-dos editable.
	 */
	private class InProgressActionHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == mInProgress) {
				mModel.setInProgress(mInProgress.isSelected());
			}
		}
	}
}
