package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Marks a scheme at the start of the text of a text pane, such as "xpath:" or "regex:", which
 * says that the rest of the text is an expression of that kind rather than plain text. The
 * scheme gets a rounded grey background so it stands apart from the expression. Only the
 * schemes given with setSupportedSchemes are marked, compared ignoring case; the text itself is
 * not changed.
 */
public class BG_TSchemeTextPaneAdapter
{
	private static final Color sSchemeColor = new Color(0, 0, 0, 28);

	private JTextPane mTextPane;
	private String[] mSupportedSchemes;
	private Object mHighlight;
	private DocumentHandler mDocumentHandler = new DocumentHandler();
	private Document mDocument;
	private final Highlighter.HighlightPainter mPainter = new SchemePainter();

	public BG_TSchemeTextPaneAdapter()
	{
	}

	/**
	 * @param aSchemes the schemes, e.g. "xpath:"; null or empty marks nothing
	 */
	public void setSupportedSchemes(String[] aSchemes)
	{
		mSupportedSchemes = (aSchemes == null) ? null : aSchemes.clone();
		update();
	}

	public String[] getSupportedSchemes()
	{
		return (mSupportedSchemes == null) ? null : mSupportedSchemes.clone();
	}

	public void install(JTextPane aTextPane)
	{
		uninstall();
		mTextPane = aTextPane;
		mDocument = aTextPane.getDocument();
		mDocument.addDocumentListener(mDocumentHandler);
		update();
	}

	public void uninstall()
	{
		if (mTextPane == null)
		{
			return;
		}
		removeHighlight();
		if (mDocument != null)
		{
			mDocument.removeDocumentListener(mDocumentHandler);
		}
		mDocument = null;
		mTextPane = null;
	}

	/**
	 * @return the supported scheme the text starts with, null for none
	 */
	public String getScheme()
	{
		if (mTextPane == null || mSupportedSchemes == null)
		{
			return null;
		}
		Document document = mTextPane.getDocument();
		for (String scheme : mSupportedSchemes)
		{
			if (scheme == null || scheme.isEmpty() || document.getLength() < scheme.length())
			{
				continue;
			}
			try
			{
				if (document.getText(0, scheme.length()).equalsIgnoreCase(scheme))
				{
					return scheme;
				}
			}
			catch (BadLocationException e)
			{
				// cannot happen: the length was checked
			}
		}
		return null;
	}

	private void removeHighlight()
	{
		if (mHighlight != null && mTextPane != null)
		{
			mTextPane.getHighlighter().removeHighlight(mHighlight);
		}
		mHighlight = null;
	}

	private void update()
	{
		if (mTextPane == null)
		{
			return;
		}
		// the document of the pane may have been replaced since install
		if (mTextPane.getDocument() != mDocument)
		{
			if (mDocument != null)
			{
				mDocument.removeDocumentListener(mDocumentHandler);
			}
			mDocument = mTextPane.getDocument();
			mDocument.addDocumentListener(mDocumentHandler);
		}
		removeHighlight();
		String scheme = getScheme();
		if (scheme != null)
		{
			try
			{
				mHighlight = mTextPane.getHighlighter().addHighlight(0, scheme.length(), mPainter);
			}
			catch (BadLocationException e)
			{
				mHighlight = null;
			}
		}
	}

	private class DocumentHandler implements DocumentListener
	{
		private void changed()
		{
			// the highlighter must not be changed while the document notifies
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					update();
				}
			});
		}

		@Override
		public void insertUpdate(DocumentEvent aEvent)
		{
			changed();
		}

		@Override
		public void removeUpdate(DocumentEvent aEvent)
		{
			changed();
		}

		@Override
		public void changedUpdate(DocumentEvent aEvent)
		{
		}
	}

	private static class SchemePainter implements Highlighter.HighlightPainter
	{
		@Override
		public void paint(Graphics aGraphics, int aStart, int aEnd, Shape aBounds, JTextComponent aComponent)
		{
			try
			{
				Rectangle start = aComponent.modelToView2D(aStart).getBounds();
				Rectangle end = aComponent.modelToView2D(aEnd).getBounds();
				if (start.y != end.y)
				{
					// the scheme wraps; mark its first line only
					end = new Rectangle(aBounds.getBounds().x + aBounds.getBounds().width, start.y, 0, start.height);
				}
				Graphics2D g2 = (Graphics2D) aGraphics.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(sSchemeColor);
				g2.fillRoundRect(start.x - 1, start.y, end.x - start.x + 2, start.height, 6, 6);
				g2.dispose();
			}
			catch (BadLocationException e)
			{
				// nothing to paint
			}
		}
	}
}
