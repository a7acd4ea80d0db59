/*
 * Supplies JMF message handlers; every GetHandler call returns a fresh THandler whatever message
 * it is given. The handler sorts the message by class into command, query or acknowledge. Only
 * KnownMessages and SubmissionMethods queries get a filled response, and other query types throw
 * JDF_ENotSupportedException. Commands, acknowledgements and unrecognised messages yield null. The
 * device manager factory and proxy provider passed in are ignored.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import org.cip4.jdflib.jmf.JDFAcknowledge;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFSubmissionMethods;

public class PM_TJMFMsgHandlerFac implements JMF_IMessageHandlerFactory {
	private static final String sQEReturn = "ReturnQueueEntry";
	private static final String sQSubmMeths = "SubmissionMethods";
	private static final String sQKnownMsgs = "KnownMessages";

	/**
	 * The message argument is not used; the handler reads its message later through getMessage().
	 */
	public JMF_IMessageHandler GetHandler(JDFPMessage iq) {
		return new THandler();
	}

	private class THandler extends JMF_IMessageHandler {
		public JDFPResponse handle() throws JDF_ENotSupportedException {
			// The type string drives the query branches; the class of the wrapped message picks
			// the branch here.
			String strMsgType = getMessage().getType();
			JDFMessage msg = getMessage().getMessage();
			JDFCommand command = null;
			JDFQuery query = null;
			JDFAcknowledge ack = null;

			if (msg instanceof JDFCommand) {
				command = (JDFCommand) msg;
			} else if (msg instanceof JDFQuery) {
				query = (JDFQuery) msg;
			} else if (msg instanceof JDFAcknowledge) {
				ack = (JDFAcknowledge) msg;
			}

			JDFPResponse response = null;

			if (command != null) {
				response = HandleCommand(strMsgType, command);
			} else if (query != null) {
				response = HandleQuery(strMsgType);
			} else if (ack != null) {
				response = HandleAcknowledge(strMsgType, ack);
			}

			return response;
		}

		private JDFPResponse HandleCommand(String type, JDFCommand cmd) {
			return null;
		}

		private JDFPResponse HandleQuery(String type) {
			// resp is the inner JDF response, or null when no response wrapper has been attached.
			JDFResponse resp = (getResponse() == null) ? null : getResponse().getResponse();
			if (sQKnownMsgs.equals(type)) {
				// Reads the first KnownMsgQuParams of the query and discards it, then appends a
				// MessageService to the response.
				getMessage().getMessage().getKnownMsgQuParams(0);
				getResponse().getResponse().appendMessageService();
			} else if (sQSubmMeths.equals(type)) {
				// Declares that MIME and HTTP GET submission are supported.
				JDFSubmissionMethods meths = resp.appendSubmissionMethods();
				meths.setMIME(true);
				meths.setHttpGet(true);
			} else {
				throw new JDF_ENotSupportedException(
						"PM_TJMFMsgHandlerFac: query not supported (yet):" + type);
			}
			// Returns the same wrapper whose inner response was just modified.
			return getResponse();
		}

		private JDFPResponse HandleAcknowledge(String type, JDFAcknowledge ack) {
			return null;
		}
	}

	public void setDeviceManagerFactory(DeviceManagerFactory fac) {
		// ignore ...
	}

	public void setProxyProvider(JDF_TProxyProvider pro) {
		// ignore ...
	}
}
