package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.Animator;
import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.MacSpinnerPanel;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
* Modal dialog for network license server selection. The first half of the class (code-wise) is concerned
* with arranging the dialog box layout. The second half defines the behavior to apply when we are checking
* for connectivity, and the implementations for the OK and cancel buttons.
*
* The components must exist before listeners are attached to them, and the <code>disableWhileChecking</code>
* array needs to be filled in before onCheck() is called.
*/
@SuppressWarnings("serial")
public class LicenseServerDialog extends JDialog
{
	/// The bundle containing translations for this dialog.
	private static final String bundleName = "dat.localization.licensing";

	/**
	 * Loaded once when the class is initialized. If the bundle is missing, getBundle throws and
	 * the class cannot be used.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(bundleName, Locale.getDefault());

	/**
	* A label that cycles through animated "checking" texts while the network license server connectivity
	* check is running.
	*/
	private class CheckingLabel extends JLabel
	{
		/// Current animation state.
		Animator anim = new Animator();

		/// Create an animator and start it animating.
		public CheckingLabel()
		{
			// Four frames cycle through these texts, each shown for 0.2 of the Animator's time
			// unit.
			final String text0 = HTML.wrap(translate("serverdialog.checkingconnection"));
			final String text1 = HTML.wrap(translate("serverdialog.checkingconnection1"));
			final String text2 = HTML.wrap(translate("serverdialog.checkingconnection2"));
			final String text3 = HTML.wrap(translate("serverdialog.checkingconnection3"));
			FontUtils.reduceFontMac(this);

			// add individual frames to the animation. The .2 is the time for which the individual frame
			// will be shown.
			anim.addFrame(new Runnable() { public void run(){setText(text0); repaint();} },   .2);
			anim.addFrame(new Runnable() { public void run(){setText(text1); repaint();} },   .2);
			anim.addFrame(new Runnable() { public void run(){setText(text2); repaint();} },   .2);
			anim.addFrame(new Runnable() { public void run(){setText(text3); repaint();} },   .2);
			anim.start();
		}

		public void setVisible(boolean visible)
		{
			// Only animate while the label is visible.
			super.setVisible(visible);
			anim.animate(visible);
		}
	}

	/// Checker callback to use.
	private LicenseServerCheck checker;

	private LicenseServerAddressStorage address;

	// Individual components of the panel.
	private JButton okButton;
	private JButton cancelButton;
	private JButton checkButton;
	private JTextField ipAddress;
	private JPanel statusPanel;
	private JLabel instructionsLabel;
	private JPanel checkingPanel;
	private JPanel successPanel;
	private JPanel failurePanel;

	/// All of the components that must be disabled while the license server address is being checked.
	final JComponent disableWhileChecking[];

	/// Gets a translation of the supplied key, from the bundle declared in this dialog.
	private static String tryTranslate(String key)
	{
		String message = null;

		try
		{
			// Any failure, such as a missing key, yields null so translate() can fall back.
			message = messages.getString(key);
		} catch (Throwable e)
		{
		}

		return message;
	}

	private static String translate(String key)
	{
		// Fall back to a platform-specific key, then to the key itself.
		String suffix = PlatformUtils.isMac ? "-mac" : "-windows";
		// Lookup order for "serverdialog.title" on Mac is that key, then "serverdialog.title-mac",
		// then the literal key text.
		String message = tryTranslate(key);
		if (message == null)
			message = tryTranslate(key + suffix);
		if (message == null)
			message = key;

		return message;
	}

	/// Load an image from the jar file in which this class resides.
	private Image loadImage(String location)
	{
		return Toolkit.getDefaultToolkit().getImage(getClass().getResource(location));
	}

	/// Create the dialog.
	public LicenseServerDialog(JFrame parentFrame, LicenseServerCheck checker, LicenseServerAddressStorage address)
	{
		// The final true makes the dialog modal.
		super(parentFrame, translate("serverdialog.title"), true);

		// Initialize callback
		this.checker = checker;
		this.address = address;

		// Create child components
		createChildComponents();
		createInstructionsLabel();
		createCheckingPanel();
		successPanel = createIconAndTextPanel(loadImage("small_tick.png"), translate("serverdialog.serverfound"));
		failurePanel = createIconAndTextPanel(loadImage("small_warning.png"),
				translate("serverdialog.servernotfound"));

		// Must follow createChildComponents(), which creates these components. Any of them created
		// later would be null here.
		disableWhileChecking = new JComponent[] { okButton, cancelButton, checkButton, ipAddress };

		setStatusContent(instructionsLabel);
		// Start by disabling the check button and pointing the user to the address field. Set the address
		// to the stored address.
		checkButton.setEnabled(false);
		// setText fires the document listener, which enables the check button if the text is not
		// blank and makes it the default button.
		ipAddress.setText(this.address.getAddress());
		ipAddress.requestFocusInWindow();
		// Set after setText, so OK is the initial default button even when a stored address
		// enabled the check button.
		getRootPane().setDefaultButton(okButton);

		// Close the dialog when Esc is pressed
		String cancelName = "cancel";
		getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
		getRootPane().getActionMap().put(cancelName, new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{
				// Esc goes through onCancel, so it is ignored while a check runs.
				onCancel();
			}
		});

		// Prevent panel closure while a network check is in progress.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
				onClose();
			}
		});

		pack();
		setResizable(false);
	}

	/// Set the network license server address text field to the given string.
	public void setServer(String server)
	{
		ipAddress.setText(server);
	}

	/// Create the panel with the label, text field, etc.
	private void createChildComponents()
	{
		Container contentPane = getContentPane();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		contentPane.setLayout(layout);

		// Outer edges get 15-pixel insets and neighbouring cells get 3. Rows are: 0 for the title
		// label across both columns, 1 for the field and the check button, 2 for the status area,
		// and 3 for the buttons.
		constraints.insets = new Insets(15, 15, 3, 15);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 0;
		constraints.weightx = 1;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		JLabel label = new JLabel(translate("serverdialog.networklicenseserver"));

		contentPane.add(label, constraints);

		constraints.insets = new Insets(3, 15, 3, 3);
		constraints.gridy = 1;
		constraints.gridwidth = 1;

		ipAddress = new JTextField();
		contentPane.add(ipAddress, constraints);

		constraints.insets = new Insets(3, 3, 3, 15);
		constraints.weightx = 0;
		constraints.gridx = 1;

		checkButton = new JButton(translate("serverdialog.check"));
		checkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				onCheck();
			}
		});

		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(checkButton, constraints);

		ipAddress.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e)
			{
				respond(e.getDocument());
			}

			public void removeUpdate(DocumentEvent e)
			{
				respond(e.getDocument());
			}

			public void changedUpdate(DocumentEvent e)
			{
				respond(e.getDocument());
			}

			private void respond(Document document)
			{
				// Enable the check button iff the text field contains non-whitespace.
				boolean enable = false;

				try
				{
					String text = document.getText(0, document.getLength()).trim();
					// The check button stays disabled during a check, whatever the text.
					enable = !checkInProgress && text.length() != 0;
				} catch (BadLocationException e1)
				{
				}

				checkButton.setEnabled(enable);
				// Enter runs a check while there is text. Otherwise Enter triggers OK.
				getRootPane().setDefaultButton(enable ? checkButton : okButton);
				// Any edit replaces an earlier success or failure result with the instructions.
				setStatusContent(instructionsLabel);
			}
		});

		ipAddress.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e)
			{
				// Focusing the field makes the check button the default even if it is disabled.
				getRootPane().setDefaultButton(checkButton);
			}
		});

		constraints.insets = new Insets(3, 15, 3, 3);
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.BOTH;
		statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
		// A fixed preferred size keeps pack() from resizing the dialog when the status content
		// changes.
		statusPanel.setPreferredSize(new Dimension(260, 60));
		contentPane.add(statusPanel, constraints);

		okButton = new JButton(translate("buttons.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				onOK();
			}
		});
		cancelButton = new JButton(translate("buttons.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		});

		// Mac places Cancel left and OK right. Other platforms place OK left and Cancel right.
		JButton buttonL = PlatformUtils.isMac ? cancelButton : okButton;
		JButton buttonR = PlatformUtils.isMac ? okButton : cancelButton;
		constraints.insets = new Insets(3, 15, 15, 3);
		constraints.gridy = 3;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.LINE_END;
		contentPane.add(buttonL, constraints);
		constraints.insets = new Insets(3, 3, 15, 15);
		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		contentPane.add(buttonR, constraints);
	}

	/// Create the panel with the explanatory label.
	private void createInstructionsLabel()
	{
		instructionsLabel = new JLabel(HTML.wrap(translate("serverdialog.instructions")));
		instructionsLabel.setVerticalAlignment(SwingConstants.NORTH);
		FontUtils.reduceFontMac(instructionsLabel);
	}

	/// Create the panel with the network license server checking indicator.
	private void createCheckingPanel()
	{
		checkingPanel = new JPanel();
		checkingPanel.setLayout(new BoxLayout(checkingPanel, BoxLayout.X_AXIS));
		if (PlatformUtils.isMac)
		{
			checkingPanel.add(new MacSpinnerPanel());
			JLabel label = new JLabel(HTML.wrap(translate("serverdialog.checkingconnection")));
			FontUtils.reduceFontMac(label);
			checkingPanel.add(label);
		} else
			checkingPanel.add(new CheckingLabel());
	}

	/// Create the panel with an icon and some text beside it.
	private JPanel createIconAndTextPanel(Image image, String text)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JLabel label = new JLabel(HTML.wrap(text));
		FontUtils.reduceFontMac(label);

		// With a null image, only the text is shown.
		if (image != null)
			panel.add(new JLabel(new ImageIcon(image)));

		panel.add(label);

		return panel;
	}

	/// Set the panel to use as the status panel.
	private void setStatusContent(JComponent component)
	{
		statusPanel.removeAll();
		statusPanel.add(component);
		// Lays out the new child so it appears at once (validate: validateTree needs the tree lock held).
		validate();
		statusPanel.repaint();
	}

	/**
	* True while a license server check is running. It is set by onCheck() and cleared by checkFinished(),
	* both on the event dispatch thread.
	*/
	private boolean checkInProgress = false;

	/// Set the given address, hide the dialog box and destroy its resources.
	private void onOK()
	{
		// The address is stored trimmed.
		address.setAddress(ipAddress.getText().trim());
		hide();
		dispose();
	}

	/// Unless a check is in progress, hide the dialog box and destroy its resources.
	private void onCancel()
	{
		if (checkInProgress)
			return;

		hide();
		dispose();
	}

	/// Perform the check.
	private void onCheck()
	{
		// Controls are disabled and the flag is set on the event dispatch thread before the worker
		// starts, so no edit, OK, Cancel or second check can overlap.
		for (JComponent component : disableWhileChecking)
			component.setEnabled(false);
		checkInProgress = true;
		setStatusContent(checkingPanel);
		// Check the address asynchronously so we don't block.
		Thread checkThread = new Thread()
		{
			public void run()
			{
				try
				{
					// Runs off the event dispatch thread. The field is disabled, so its text
					// cannot change meanwhile.
					final boolean result = checker.check(ipAddress.getText().trim());
					// The result is handed back to the event dispatch thread. An interrupt or a
					// failure inside checkFinished is swallowed here.
					SwingUtilities.invokeAndWait(new Runnable() { public void run(){checkFinished(result);} });
				} catch (InterruptedException e)
				{
				} catch (InvocationTargetException e)
				{
				}
			}
		};
		checkThread.start();
	}

	/// Close the dialog unless a check is in progress. checkInProgress is only changed on the event
	/// dispatch thread, so it is up to date here.
	private void onClose()
	{
		if (!checkInProgress)
		{
			hide();
			dispose();
		}
	}

	/// Invoked in response to a finished check
	private void checkFinished(boolean result)
	{
		// On success, OK becomes default and takes focus so Enter accepts. On failure, focus
		// returns to the field for editing.
		if (result)
			setStatusContent(successPanel);
		else
			setStatusContent(failurePanel);
		if (result)
		{
			getRootPane().setDefaultButton(okButton);
			okButton.requestFocusInWindow();
		} else
			ipAddress.requestFocusInWindow();
		for (JComponent component : disableWhileChecking)
			component.setEnabled(true);
		// Cleared last, after the controls are enabled again.
		checkInProgress = false;
	}
}
