/*
 * Adds inline completion to a JComboBox's text editor. The editor is found either directly or as a
 * scroll pane's view, and a document listener is attached to it. After each insertion, a deferred
 * task finds the first item whose formatted string starts with the typed text. It selects that
 * item and highlights the added suffix, so further typing replaces it. dispose detaches the
 * listener.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class BG_TComboBoxCompleter<E> {

	/**
	 * Shared by all instances; it matches only String items, so other items yield null and never
	 * complete.
	 */
	private static final DefaultFormatter DEFAULT_FORMATTER = new DefaultFormatter();

	private JTextComponent iEditorComponent;
	private DocumentHandler iDocumentHandler;

	public BG_TComboBoxCompleter(JComboBox<E> comboBox) {
		this(comboBox, null);
	}

	public BG_TComboBoxCompleter(JComboBox<E> comboBox, BG_IFormatter<? super E> formatter) {
		ComboBoxEditor editor = comboBox.getEditor();
		Component component = null;
		if (editor != null) {
			component = editor.getEditorComponent();
		}

		// For scroll-pane editors, completion targets the view, and the scroll pane is made
		// unfocusable so focus lands on the text component.
		JScrollPane scrollPane = null;
		if (component instanceof JScrollPane) {
			scrollPane = (JScrollPane) component;
			component = scrollPane.getViewport().getView();
		}

		if (component instanceof JTextComponent) {
			iEditorComponent = (JTextComponent) component;
		}

		if (formatter == null) {
			iDocumentHandler = new DocumentHandler(comboBox);
		} else {
			iDocumentHandler = new DocumentHandler(comboBox, formatter);
		}

		if (iEditorComponent != null && scrollPane != null) {
			// Korrektur, das ScrollFenster erhält den Focus statt der Viewport
			scrollPane.setFocusable(false);
			scrollPane.setRequestFocusEnabled(false);
		}

		// Without a text component no listener is attached, and the completer does nothing.
		if (iEditorComponent != null) {
			iEditorComponent.getDocument().addDocumentListener(iDocumentHandler);
		}
	}

	public void dispose() {
		if (iEditorComponent != null) {
			// After removal the instance drops both references and no longer reacts.
			iEditorComponent.getDocument().removeDocumentListener(iDocumentHandler);
		}
		iEditorComponent = null;
		iDocumentHandler = null;
	}

	private class DocumentHandler implements DocumentListener {

		private JComboBox<E> iComboBox;
		private BG_IFormatter<? super E> iFormatter;

		public DocumentHandler(JComboBox<E> comboBox) {
			this(comboBox, DEFAULT_FORMATTER);
		}

		public DocumentHandler(JComboBox<E> comboBox, BG_IFormatter<? super E> formatter) {
			iComboBox = comboBox;
			iFormatter = formatter;
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			// Deferred because a document may not be changed inside its own listener notification,
			// and selecting an item rewrites the editor text.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// Only typing with focus completes. The text rewrite caused by selection
						// re-enters here, but then finds an exact match and changes nothing.
						if (!iEditorComponent.isFocusOwner()) {
							return;
						}

						String currentStatus = iEditorComponent.getText();

						if (currentStatus.isEmpty()) {
							return;
						}

						String completionText = null;
						int selection = -1;
						// The first prefix match is kept unless an exact match, with an empty
						// suffix, appears and stops the search. Example: items "Bernau" and "Bern"
						// with typed "Bern" end on "Bern", so nothing changes.
						for (int i = 0; i < iComboBox.getItemCount(); i++) {

							// Element mit Index i
							E item = iComboBox.getItemAt(i);

							// Die im ComboBoxElement eingetragen Zeichenkette
							String value = iFormatter.getString(item);

							// Wenn die Daten mit dem Format und den ausgefüllten Daten, einen Match finden,
							// dann betrachten wir die Sache näher
							if (value != null && value.startsWith(currentStatus)) {
								String completionTextProposal = value.substring(currentStatus.length());
								if (completionText == null || completionTextProposal.length() == 0) {
									completionText = completionTextProposal;
									selection = i;
									if (completionText.length() == 0) {
										break;
									}
								} // if
							} // if
						} // for


						// Es gibt eine Vervollständigung
						if (completionText != null && completionText.length() > 0) {
							// Wir setzen den neuen Eintrag
							iComboBox.setSelectedIndex(-1);
							// Clearing first means the index is set from -1, and the editor shows
							// the full item text.
							iComboBox.setSelectedIndex(selection);
							// Setzen der Text Markierung
							iEditorComponent.setCaretPosition(currentStatus.length());
							// Selects from the typed length to the end. Example: "Ber" completed
							// to "Berlin" selects "lin".
							iEditorComponent.moveCaretPosition(iEditorComponent.getText().length());
						} // if

					} catch (Exception e) {
						e.printStackTrace();
					} // try
				} // run
			});
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
		}

	} // class DocumentHandler


	/**
	 * Standard-Formatter: liefert Zeichenketten unverändert, sonst null.
	 */
	private static class DefaultFormatter implements BG_IFormatter<Object> {

		@Override
		public String getString(Object object) {
			// Any non-String, including null, returns null.
			if (object instanceof String) {
				return (String) object;
			} else {
				return null;
			}
		} // getString

	}

} // class BG_TComboBoxCompleter
