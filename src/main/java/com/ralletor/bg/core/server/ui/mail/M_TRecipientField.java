/*
 * A single-line text field for the To or Cc addresses of a message, chosen by the mode given at
 * construction. Whenever focus leaves it, and whenever text moves to or from the message, the text
 * goes through M_TAddressValidator, and a non-null result replaces it with element 0. A warning
 * from element 1 is shown on focus loss and on ToModel.
 */
package com.ralletor.bg.core.server.ui.mail;

import com.ralletor.bg.core.server.gen.mail.M_TAddressValidator;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

class M_TRecipientField
extends JTextField
implements FocusListener
{
	
	static final byte		sTo		=1;
	static final byte		sCc		=2;
	static final byte		sBcc	=3;
	
	/**
	 * Holds one of sTo, sCc or sBcc; only sTo and sCc are read or written by FromModel and
	 * ToModel.
	 */
	private byte			iMode;	// To/Cc/Bcc

	M_TRecipientField(byte pMode)
	{
		super();
		iMode=pMode;
		addFocusListener(this);
	}

	public void focusGained(FocusEvent pEvent)
	{
		
	}

	public void focusLost(FocusEvent pEvent)
	{
		String		aa[] = M_TAddressValidator.Validate(getText());
		if (aa!=null) {
			setText(aa[0]);
			Msg.warning(this, aa[1]);
		}
	}

	void FromModel(M_TMsg pMsg)
	{
		String		aa=null;
		if (iMode==sTo){
			aa=pMsg.Tos2String();
		}else if (iMode==sCc) {
			aa=pMsg.Ccs2String();
		}
		// A correction is applied silently here, without the warning that ToModel and focusLost
		// show.
		String		bb[]=M_TAddressValidator.Validate(aa);
		if (bb!=null) {
			aa=bb[0];
		}
		this.setText(aa);
		
	}
	
	void ToModel(M_TMsg pMsg)
	{
		String		aa=getText();
		String		bb[]=M_TAddressValidator.Validate(aa);
		if (bb!=null) {
			aa=bb[0];
			Msg.warning(this, bb[1]);
		}
		if (iMode==sTo) {
			pMsg.SetTos(aa);
		}else if (iMode==sCc) {
			pMsg.SetCcs(aa);
		}
	}
}
