/*
 * A Swing action labelled Format JSON replaces the whole text of its component with a
 * pretty-printed copy produced by the javax.json reader and a writer factory with PRETTY_PRINTING
 * set. When built with the human-readable flag, it first tries to decode the text with
 * BG_THumanReadableInputStream. If that succeeds and yields a String, the decoded string is
 * formatted in place of the raw text. If parsing or formatting fails, the stack trace is printed
 * and the component text stays unchanged.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;

import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

public class S_TFormatJsonAction extends AbstractAction
{
    private JTextComponent mTextComponent;

    private boolean mTreatAsHumanReadableStream;

    public S_TFormatJsonAction(JTextComponent textComp, boolean aTreatAsHumanReadableStream)
    {
        super("Format JSON");
        mTextComponent = textComp;
        mTreatAsHumanReadableStream = aTreatAsHumanReadableStream;
    }

    @Override
    public void actionPerformed(ActionEvent aEvent)
    {

        try
        {
            String l_Input = mTextComponent.getDocument().getText(0, mTextComponent.getDocument().getLength());

            if (mTreatAsHumanReadableStream)
            {
                try
                {
                    BG_THumanReadableInputStream l_HumanReadableInputStream = new BG_THumanReadableInputStream(new StringReader(l_Input));
                    Object l_Json = l_HumanReadableInputStream.ReadObject();
                    // If the decoded object is not a String, the cast throws ClassCastException,
                    // which the catch below swallows, and the original text is formatted instead.
                    l_Input = (String) l_Json;
                }
                catch (Exception e)
                {
                    // Not a human readable string; format the text as it is
                }
            }

            JsonReader l_ReadJson = Json.createReader(new StringReader(l_Input));
            // Text that is not valid JSON throws here; the outer catch then leaves the component
            // as it was.
            JsonStructure l_Json = l_ReadJson.read();

            // The map gets a capacity of 1 because it holds only the pretty-printing setting.
            Map<String, Object> l_Config = new HashMap<String, Object>(1);
            l_Config.put(JsonGenerator.PRETTY_PRINTING, true);

            JsonWriterFactory l_JsonWriterFactory = Json.createWriterFactory(l_Config);
            StringWriter l_WriterString = new StringWriter();

            JsonWriter l_NewJson = l_JsonWriterFactory.createWriter(l_WriterString);
            l_NewJson.write(l_Json);
            // The writer is closed before the StringWriter is read so that all generated text has
            // reached it.
            l_NewJson.close();

            String l_JsonText = l_WriterString.toString();

            // setText replaces the whole document, so any selection or caret position in the old
            // text is lost.
            mTextComponent.setText(l_JsonText);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
