package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;

import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Swing action that replaces the text of the component with an indented version of its XML (as
 * S_TFormatJsonAction does for JSON). Text that is no XML stays as it is.
 */
public class S_TFormatXmlAction extends AbstractAction
{
	private JTextComponent mTextComponent;

	private boolean mTreatAsHumanReadableStream;

	public S_TFormatXmlAction(JTextComponent textComp, boolean aTreatAsHumanReadableStream)
	{
		super("Format XML");
		mTextComponent = textComp;
		mTreatAsHumanReadableStream = aTreatAsHumanReadableStream;
	}

	@Override
	public void actionPerformed(ActionEvent aEvent)
	{
		try
		{
			String l_Input = mTextComponent.getDocument().getText(0, mTextComponent.getDocument().getLength());

			// A string in the human-readable stream format is unwrapped first.
			if (mTreatAsHumanReadableStream)
			{
				try
				{
					BG_THumanReadableInputStream l_Stream = new BG_THumanReadableInputStream(new StringReader(l_Input));
					l_Input = (String) l_Stream.ReadObject();
				}
				catch (Exception e)
				{
					// Not a human readable string; format the text as it is
				}
			}

			Transformer l_Transformer = TransformerFactory.newInstance().newTransformer();
			l_Transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			l_Transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter l_Writer = new StringWriter();
			l_Transformer.transform(new StreamSource(new StringReader(l_Input.trim())), new StreamResult(l_Writer));

			mTextComponent.setText(l_Writer.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
