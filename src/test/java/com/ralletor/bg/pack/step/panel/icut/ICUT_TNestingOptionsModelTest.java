package com.ralletor.bg.pack.step.panel.icut;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A stored ticket with only the legacy OutputDir and OutputName options: update() carries them
 * over into BaseDir and BaseName.
 */
public class ICUT_TNestingOptionsModelTest
{
	@Test
	public void legacyOutputFolderAndNameBecomeBaseDirAndBaseName()
	{
		AT_TTicket ticket = new AT_TTicket();
		ICUT_TNestingOptionsModel model = new ICUT_TNestingOptionsModel()
		{
			public Object getTicket()
			{
				return ticket;
			}
		};
		Hashtable<String, Object> options = new Hashtable<String, Object>();
		options.put("OutputDir", "file://localhost/out");
		options.put("OutputName", "sheet");
		model.setMain((TGF_IMain)Proxy.newProxyInstance(TGF_IMain.class.getClassLoader(), new Class[] {TGF_IMain.class},
				(proxy, method, args) -> method.getName().equals("getOptions") ? options : null));

		model.update();

		assertEquals("file://localhost/out", options.get("BaseDir"));
		assertEquals("sheet", options.get("BaseName"));
	}
}
