package com.ralletor.bg.core.server.ui.general.json;

import javax.json.JsonStructure;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Class for handling conversion of JSON text to a JSON structure in a {@link BG_TJsonPane}.
 *
 */
public abstract class BG_TAbstractTextToJsonDocumentHandler implements DocumentListener
{
    private BG_TJsonPane mJsonPane = null;
    private Sleeper mSleeper = null;

    /**
     * Parses the given text of the document as JSON.
     *
     * @param pText The text to be parsed.
     * @return The parsed JSON as {@code JsonStructure} or {@code null} if the text could not be parsed.
     */
    public abstract JsonStructure parseJson(String pText);

    @Override
    public void changedUpdate(DocumentEvent pE)
    {
        restart();
    }

    @Override
    public void insertUpdate(DocumentEvent pE)
    {
        restart();
    }

    @Override
    public void removeUpdate(DocumentEvent pE)
    {
        restart();
    }

    void setJsonPane(BG_TJsonPane pJsonPane)
    {
        mJsonPane = pJsonPane;
    }

    /**
     * Every edit cancels the pending Sleeper and starts a new one, so parsing happens only after
     * the text has been unchanged for 500 ms. Relies on mJsonPane being set: the pane registers
     * this listener only after setJsonPane(this).
     */
    private void restart()
    {
        // Cleared at once so that positions in edited text never map to values parsed from older
        // text.
        mJsonPane.setJsonStructure(null);
        if (mSleeper != null && !mSleeper.isCancelled() && !mSleeper.isDone())
        {
            mSleeper.cancel(true);
        }
        mSleeper = new Sleeper();
        mSleeper.execute();
    }

    /**
     * Delays parsing until the text has not changed for a short time.
     */
    private class Sleeper extends SwingWorker<Object, Object>
    {
        @Override
        protected Object doInBackground() throws Exception
        {
            // cancel(true) interrupts this sleep. The worker then counts as cancelled, and done
            // skips parsing.
            Thread.sleep(500);
            return null;
        }

        @Override
        protected void done()
        {
            // done runs on the event dispatch thread. mJsonPane is null once the handler has been
            // detached from its pane.
            if (!isCancelled() && mJsonPane != null)
            {
                try
                {
                    Document doc = mJsonPane.getDocument();
                    JsonStructure mJson = parseJson(doc.getText(0, doc.getLength()));
                    mJsonPane.setJsonStructure(mJson);
                }
                catch (BadLocationException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

}
