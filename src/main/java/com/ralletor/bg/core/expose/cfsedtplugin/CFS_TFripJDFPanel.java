package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CFS_TFripJDFPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JTextField iJMFURL = new JTextField();
	protected static final String sLocPrefix1 = "cfsfrip.caption.";

	public CFS_TFripJDFPanel()
	{
		layoutonpanel();
	}

	private void layoutonpanel()
	{
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		this.setLayout(gbl);
		//	Label: Adress
		JLabel adressLabel = new JLabel(Loc.translate(sLocPrefix1 + "Adress"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 5, 2, 2);
		gbc.weightx = 0;
		gbl.setConstraints(adressLabel, gbc);
		this.add(adressLabel);

		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 10;
		gbc.insets = new Insets(3, 2, 2, 2);
		gbl.setConstraints(iJMFURL, gbc);
		this.add(iJMFURL);

		// This empty label in row 2 has a large weighty and takes the spare height, keeping the
		// address row at the top.
		JLabel myDummyLabel = new JLabel();
		gbc.gridy = 2;
		gbc.weighty = 100;
		gbl.setConstraints(myDummyLabel, gbc);
		this.add(myDummyLabel);

		return;

	}

	public void Tree2GUIJDF(BG_TTree inData)
	{
		BG_TTree cursor;
		try
		{
			// When this lookup throws, the catch adds a JDF branch whose JMFURL child holds the
			// null value, so a later save finds the entry.
			cursor = inData.GetChild("JDF",'/').GetChild("JMFURL");
		}
		catch(Exception e)
		{
			cursor = new BG_TTree();
			cursor.Add("JMFURL",new BG_TTree());
			cursor.GetChild("JMFURL").SetData(BG_TAnyNull.sInstance);
			inData.Add("JDF",cursor);
			cursor = cursor.GetChild("JMFURL");
		}
		try
		{
			String adress = cursor.GetData().toString();
			// only an address with the http prefix is shown, without the prefix
			if(adress.toLowerCase().startsWith("http://"))
			{
				this.iJMFURL.setText(adress.substring(7));
			}
			else
			{
				this.iJMFURL.setText("");
			}
		}
		catch (Exception e)
		{
			this.iJMFURL.setText("");
		}

		return;
	}


	public boolean isJDFDataSame(BG_TTree inBasedOn)
	{
		String adress = null;
		BG_TTree cursor = null;

		adress = this.iJMFURL.getText();
		try
		{
			cursor = inBasedOn.GetChild("JDF",'/').GetChild("JMFURL");
			if((cursor==null)&&(!adress.equals("")))
			{
				return(false);
			}
		}
		catch(Throwable e)
		{
			if((adress!=null)&&(!adress.equals("")))
			{
				return(false);
			}
		}
		String url;
		if (((adress != null) && !adress.toLowerCase().startsWith("http://")) || (adress.indexOf("://") < 0))
		{
			url = "http://" + adress;
		}
		else
		{
			url = adress;
		}
		try
		{
			if(adress==null) return(true);
			if(adress.equals("")&&cursor.GetData().toString().equals("http://"))
			{
				return(true);
			}
			if(url.equals(cursor.GetData().toString()))
			{
				return(true);
			}
		}
		catch(Exception e)
		{
			// Any failure reading the stored value counts as a change.
			return(false);
		}
		return(false);
	}

	public String GUI2TreeJDF(BG_TTree inData)
	{
		String toRet = null;
		BG_TTree cursor = null;
		BG_TTree parent = null;
		try
		{
			// Missing branches are created here or in the catch, so parent is set before the write
			// below.
			cursor = inData.GetChild("JDF", '/');
			if (cursor == null)
			{
				cursor = new BG_TTree();
				inData.Add("JDF", cursor);
			}
			parent = cursor.GetChild("JMFURL");
			if (parent == null)
			{
				parent = new BG_TTree();
				cursor.Add("JMFURL", parent);
			}
		}
		catch(Throwable e)
		{
			if(parent==null)
			{
				parent = new BG_TTree();
				if (cursor == null)
				{
					cursor = new BG_TTree();
					inData.Add("JDF", cursor);
				}
				cursor.Add("JMFURL",parent);
			}
		}
		String value = this.iJMFURL.getText();
		String url;
		if (value.toLowerCase().startsWith("http://") && (value.indexOf("://") >= 0))
		{
			url = value;
		}
		else
		{
			url = "http://" + value;
		}
		if(value==null)
		{
			parent.SetData(BG_TAnyNull.sInstance);
		}
		else
		{
			parent.SetData(url);
		}

		return(toRet);
	}
}
