package com.ralletor.bg.core.server.ui.general.xml;

import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Document;

/**
 * Keeps the DOM document of a BG_TXMLPane in step with its text: after an edit the DOM is
 * dropped at once, and when the text has not changed for a short time it is parsed anew with
 * parseXML and given to the pane.
 */
public abstract class BG_TAbstractTextToXMLDocumentHandler implements DocumentListener {

	private BG_TXMLPane mXMLPane = null;
	private Sleeper mSleeper = null;

	/**
	 * Parses the text of the pane.
	 *
	 * @param text The text to be parsed.
	 * @return The DOM document, or {@code null} if the text could not be parsed.
	 */
	public abstract Document parseXML(String text);

	@Override
	public void changedUpdate(DocumentEvent e) {
		// attribute changes (colouring) do not change the XML
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		restart();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		restart();
	}

	void setXMLPane(BG_TXMLPane xmlPane) {
		mXMLPane = xmlPane;
		if (xmlPane == null && mSleeper != null) {
			mSleeper.cancel(true);
			mSleeper = null;
		}
	}

	BG_TXMLPane getXMLPane() {
		return mXMLPane;
	}

	/**
	 * Every edit cancels the pending parse and schedules a new one.
	 */
	private void restart() {
		if (mXMLPane == null) {
			return;
		}
		// positions in the edited text must not map to nodes of the older text
		mXMLPane.setXMLDocument(null);
		if (mSleeper != null && !mSleeper.isCancelled() && !mSleeper.isDone()) {
			mSleeper.cancel(true);
		}
		mSleeper = new Sleeper();
		mSleeper.execute();
	}

	/**
	 * Waits until the text has not changed for half a second.
	 */
	private class Sleeper extends SwingWorker<Object, Object> {
		@Override
		protected Object doInBackground() throws Exception {
			Thread.sleep(500);
			return null;
		}

		@Override
		protected void done() {
			if (!isCancelled() && mXMLPane != null) {
				try {
					javax.swing.text.Document text = mXMLPane.getDocument();
					mXMLPane.setXMLDocument(parseXML(text.getText(0, text.getLength())));
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
