/*
 * Swing action that replaces the whole text of its component with a compact rewrite of the JSON
 * object it holds, and leaves the text as it was if reading or writing fails.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

public class S_TMinifyJsonAction extends AbstractAction
{

	private JTextComponent mTextComponent;

	public S_TMinifyJsonAction(JTextComponent textComponent)
	{
		super("Minify JSON");
		mTextComponent = textComponent;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Reads the full document, from offset 0 to its length.
			String text = mTextComponent.getDocument().getText(0, mTextComponent.getDocument().getLength());
			JsonReader reader = Json.createReader(new StringReader(text));
			// readObject needs a top-level object, so text such as [1,2] throws and goes to the
			// catch.
			JsonObject json = reader.readObject();

			// Empty configuration: no pretty printing, so the output is compact
			Map<String, ?> configFilter = new HashMap<>(1);

			JsonWriterFactory jwf = Json.createWriterFactory(configFilter);
			StringWriter sw = new StringWriter();
			JsonWriter prettyWriter = jwf.createWriter(sw);
			prettyWriter.writeObject(json);
			// Closing ends the write before the buffer is read.
			prettyWriter.close();

			String prettyPrinted = sw.toString();
			// The text is replaced only after the whole object has been written.
			mTextComponent.setText(prettyPrinted);
		}
		catch (Exception exc)
		{
			// Any failure, from parsing or the document, shows this message instead.
			exc.printStackTrace();
			Msg.err(mTextComponent, "Invalid JSON.", exc.getLocalizedMessage());
		}
	}

}
