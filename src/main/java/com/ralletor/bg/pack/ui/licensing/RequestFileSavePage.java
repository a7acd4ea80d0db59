/*
 * A wizard page that asks the user where to write a licensing request file, then writes it with
 * the saver object the constructor was given, either for activation or for deactivation. Clicking
 * the save button runs SaveFileListener. On Mac it shows a native save dialog and elsewhere a
 * Swing file chooser, then passes the chosen path and the stored product key to the saver;
 * activation also passes the user name. A failed save shows the saver's message in an error
 * dialog. A successful save sets requestFileSaved, which both onShow and the listener pass to
 * enableForwardButton.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.HyperlinkLabel;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

/* The forward button of this page is only enabled once the request file
 * has been saved. Until then the "Save..." button is made the default
 * button (see onShow()); after a successful save in
 * SaveFileListener.actionPerformed() the previous default button is
 * restored.
 */

public class RequestFileSavePage extends ActivationPage
{
	/**
	 * Exactly one of the two savers is non-null, depending on which constructor was called. Which
	 * one is set also picks the default file name in askForPath.
	 */
	private ActivationRequestFileSaver activationSaver;

	private DeactivationRequestFileSaver deactivationSaver;

	/**
	 * Set when a save succeeds and never cleared, so the forward button stays enabled if the user
	 * comes back to this page.
	 */
	private boolean requestFileSaved = false;

	private String licensingURL;

	/**
	 * The root pane's default button, captured on the first onShow and restored after a successful
	 * save.
	 */
	private JButton previousDefaultButton;

	private JButton saveas;

	private class SaveFileListener extends AbstractAction
	{
		private String browserTitle;

		private String browserButton;

		public SaveFileListener()
		{
			browserTitle = RequestFileSavePage.this.translate("requestfilesavepage.browsertitle");
			browserButton = RequestFileSavePage.this.translate("requestfilesavepage.browserbutton");
		}

		/**
		 * Returns an absolute path, or null if the user cancels either dialog. Mac starts in the
		 * user's home directory; other platforms start in the file system view's default
		 * directory.
		 */
		private String askForPath(Frame frame) {
			String path = null;

			String defaultDir = PlatformUtils.isMac ? System.getProperty("user.home") : FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();

			String defaultFile = (RequestFileSavePage.this.activationSaver != null) ? "activation_request.xml"
				: "deactivation_request.xml";

			if (PlatformUtils.isMac)
			{

				FileDialog dlg = new FileDialog(frame, browserTitle,
					FileDialog.SAVE);

				dlg.setDirectory(defaultDir);
				dlg.setFile(defaultFile);

				dlg.setVisible(true);

				String directory = dlg.getDirectory();
				String file = dlg.getFile();

				// AWT's FileDialog reports a cancel as a null file name.
				path = (file != null) ? directory + file : null;
			}
			else
			{
				JFileChooser chooser = new JFileChooser(defaultDir);

				// Preselecting the file fills in a suggested name, e.g. activation_request.xml
				// when an activation saver is set.
				chooser.setSelectedFile(new File(defaultDir, defaultFile));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				chooser.setDialogTitle(browserTitle);

				if (chooser.showDialog(frame, browserButton) == JFileChooser.APPROVE_OPTION)
				{
					path = chooser.getSelectedFile().getAbsolutePath();
				}
			}

			return path;
		}

		/**
		 * Reads the product key recorded earlier in the wizard under "productkey" and hands it to
		 * the saver that is set; the activation branch also needs "username". The result's
		 * successful flag and failure message drive actionPerformed.
		 */
		public FileSaveResult save(String path)
		{
			ProductKey key = (ProductKey) RequestFileSavePage.this
				.getUserInput("productkey");

			assert (key != null);
			// XOR test
			assert ((RequestFileSavePage.this.activationSaver != null) != (RequestFileSavePage.this.deactivationSaver != null));

			if (RequestFileSavePage.this.activationSaver != null) {
				String username = (String) getUserInput("username");
				assert (username != null);
				return RequestFileSavePage.this.activationSaver.save(key,
					username, path);
			} else {
				return RequestFileSavePage.this.deactivationSaver.save(key,
					path);
			}
		}

		public void actionPerformed(ActionEvent event) {
			// The dialogs are owned by the parent of the page panel's root pane, cast to Frame, so
			// the page must be shown inside a Frame-based window.
			Frame frame = (Frame) RequestFileSavePage.this.getPanel()
				.getRootPane().getParent();

			String path = askForPath(frame);

			if (path != null) {
				FileSaveResult result = save(path);

				if (!result.successful) {
					String errorMessage = result.failure;
					String errorTitle = RequestFileSavePage.this
						.translate("requestfilesavepage.savefailedtitle");

					// In a headless environment the error dialog cannot be shown, so the failure
					// message is dropped.
					try {
						JOptionPane.showMessageDialog(frame, errorMessage,
							errorTitle, JOptionPane.ERROR_MESSAGE);
					} catch (HeadlessException e) {
						// ignore
					}
				} else {
					// The request file was saved
					if (previousDefaultButton != null) {
						getPanel().getRootPane().setDefaultButton(
							previousDefaultButton);
					}
					requestFileSaved = true;
				}

				// Runs after every save attempt. A failure that follows an earlier success leaves
				// the button enabled, because requestFileSaved stays true.
				enableForwardButton(requestFileSaved);
			}
		}
	}

	/**
	 * Activation variant: init(true) loads the activation wording.
	 */
	public RequestFileSavePage(ActivationRequestFileSaver saver,
		String licensingURL) {
		this.activationSaver = saver;
		this.deactivationSaver = null;
		this.licensingURL = licensingURL;

		init(true);
	}

	public RequestFileSavePage(DeactivationRequestFileSaver saver,
		String licensingURL) {
		this.activationSaver = null;
		this.deactivationSaver = saver;
		this.licensingURL = licensingURL;

		init(false);
	}

	/**
	 * The translation mode must be set before makePanel and the title calls, since all of them go
	 * through translate.
	 */
	private void init(boolean activation) {
		if (activation)
		{
			translateForActivation();
		}
		else
		{
			translateForDeactivation();
		}

		setPanel(makePanel());

		setTitle(translate("requestfilesavepage.title"));
		setExplanation(translate("requestfilesavepage.explanation"));
	}

	private JPanel makePanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		panel.setLayout(layout);

		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.anchor = GridBagConstraints.LINE_START;

		JLabel labelPrompt = new JLabel(HTML.wrap(translate("requestfilesavepage.saveprompt")));
		panel.add(labelPrompt, constraints);

		panel.add(Box.createVerticalStrut(10), constraints);

		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;

		saveas = new JButton(translate("requestfilesavepage.saveasbutton"));
		saveas.addActionListener(new SaveFileListener());
		panel.add(saveas, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.LINE_START;

		panel.add(Box.createVerticalStrut(10), constraints);

		// The licensing URL is passed as an argument into the upload prompt, which is shown as a
		// hyperlink label.
		HyperlinkLabel uploadUrl = new HyperlinkLabel(translate(
			"requestfilesavepage.uploadprompt", licensingURL));
		panel.add(uploadUrl, constraints);

		// Only the final glue gets vertical weight, which pushes all rows to the top of the panel.
		constraints.weighty = 1.0;

		panel.add(Box.createVerticalGlue(), constraints);

		return panel;
	}

	@Override
	public void onShow()
	{
		// Refreshes the forward button each time the page appears.
		enableForwardButton(requestFileSaved);

		// Captured only once, so a later visit does not record saveas itself as the previous
		// default button.
		if (previousDefaultButton == null)
		{
			previousDefaultButton = getPanel().getRootPane()
				.getDefaultButton();
		}

		if (!requestFileSaved)
		{
			// Makes Enter trigger the save until the file has been written.
			getPanel().getRootPane().setDefaultButton(saveas);
		}
	}
}
