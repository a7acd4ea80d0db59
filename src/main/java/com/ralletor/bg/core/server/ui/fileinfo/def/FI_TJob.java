/*
 * Shows one job's name, URL, ID, description, order ID and sub-order ID in a scrollable two-column
 * form, and exports the same values as XML. The constructor builds the widgets once. SetData then
 * stores the data source and calls Fill, which copies the entries of the "Job" hashtable into the
 * value widgets. getInfoAsElement reads back whatever text the widgets hold, so before a
 * successful SetData it exports empty strings.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FI_TJob extends FI_ITab
{
	/**
	 * Set by SetData and read only by Fill.
	 */
	FI_IData iData;
	/**
	 * Initialized as a field so that it already exists when the constructor calls Build, which
	 * adds the scroll pane to it.
	 */
	JPanel iPanel = new JPanel();

	JLabel iLName;
	JLabel iLURL;
	JLabel iLID;
	JTextArea iTADescr;
	JLabel iLOrderID;
	JLabel iLSubOrderID;
	
	public FI_TJob()
	{
		super();
		// Build must run before SetData, because Fill writes into the widgets created here.
		Build();
	}

	@Override
	public boolean SetData(FI_IData inData)
	{
		iData = inData;
		// Returns true only when the info map holds a Hashtable under "Job"; otherwise the widgets
		// keep their previous text.
		return Fill();
	}

	@Override
	public String getName()
	{
		return Loc.translate("fi.name.JOB");
	}

	@Override
	public JPanel getPanel()
	{
		return iPanel;
	}

	/**
	 * No value on this tab depends on a unit, so there is nothing to convert.
	 */
	@Override
	public void SetUnit(int inUnit)
	{
	}

	/**
	 * Column 0 holds the captions on rows 0-2, 4, 6 and 7, and separators span both columns on
	 * rows 3, 5 and 8. Column 1 holds the values with weightx 1, and an empty filler panel on row
	 * 9 with weighty 1 pushes everything to the top.
	 */
	private void Build()
	{
		JLabel lName = new JLabel(Loc.translate("fi.lab.NAME"));
		JLabel lURL = new JLabel(Loc.translate("fi.lab.URL"));
		JLabel lID = new JLabel(Loc.translate("fi.lab.ID"));
		JLabel lDescr = new JLabel(Loc.translate("fi.lab.DESCR"));
		JLabel lOrderID = new JLabel(Loc.translate("fi.lab.ORDERID"));
		JLabel lSubOrderID = new JLabel(Loc.translate("fi.lab.SUBORDERID"));
		
		iLName = new JLabel();
		iLURL = new JLabel();
		iLID = new JLabel();
		
		iTADescr = new JTextArea();
		
		iTADescr.setLineWrap(true);
		iTADescr.setWrapStyleWord(true);
		iTADescr.setBorder(null);
		iTADescr.setEditable(false);
		// Styled like a JLabel so the wrapped, read-only description looks like the other values.
		iTADescr.setBackground(UIManager.getColor("Label.background"));
		iTADescr.setFont(UIManager.getFont("Label.font"));
		
		iLSubOrderID = new JLabel();
		iLOrderID = new JLabel();
		
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5,5,0,5);
		gbc.anchor = GridBagConstraints.NORTHWEST;

		panel.add(lName, gbc);
		
		gbc.gridy = 1;
		panel.add(lURL, gbc);		
		
		gbc.gridy = 2;
		panel.add(lID, gbc);		
		
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JSeparator(), gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 4;
		panel.add(lDescr, gbc);

		gbc.gridy = 5;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JSeparator(), gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy = 6;
		panel.add(lOrderID, gbc);

		gbc.gridy = 7;		
		panel.add(lSubOrderID, gbc);
		
		gbc.gridy = 8;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JSeparator(), gbc);
		
		gbc.gridwidth = 1;
		// From here on the values go into column 1; weightx stays 1 for every value, so they take
		// all the extra width.
		gbc.gridx = 1;
		
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(iLName,gbc);

		gbc.gridy = 1;
		panel.add(iLURL,gbc);
		
		gbc.gridy = 2;
		panel.add(iLID,gbc);
		
		gbc.gridy = 4;
		// Rows 4 and 9 share the extra height 0.4 : 1.0, so the description gets about 29% of it
		// and the filler about 71%.
		gbc.weighty = 0.4;
		panel.add(iTADescr, gbc);
		
		// Reset so the order rows keep their natural height.
		gbc.weighty = 0;
		gbc.gridy = 6;
		panel.add(iLOrderID,gbc);
		
		gbc.gridy = 7;
		panel.add(iLSubOrderID,gbc);
		
		gbc.gridy = 9;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		panel.add(new JPanel(), gbc);
		
		JScrollPane scrollPane = new JScrollPane(panel);
		iPanel.setLayout(new BorderLayout());
		iPanel.add(scrollPane);
	}

	private boolean Fill()
	{
		// Requires iData and its info map to be non-null.
		Hashtable root = (Hashtable)iData.getInfo();
		Object subElem = root.get("Job");
		if (subElem == null || !(subElem instanceof Hashtable))
		{
			return false;
		}		
		
		Hashtable cur = (Hashtable)root.get("Job");
		
		iLName.setText((String)cur.get("Name"));
		// Requires a BG_TURL under "URL"; its toString2 text is what is shown and later exported.
		iLURL.setText(((BG_TURL)cur.get("URL")).toString2());
		iLID.setText((String)cur.get("ID"));

		iLOrderID.setText((String)cur.get("OrderID"));
		iLSubOrderID.setText((String)cur.get("SubOrderID"));
		iTADescr.setText((String)cur.get("Description"));

		return true;
	}

	@Override
	public Element getInfoAsElement(Document document)
	{
		// The XML tag names differ from the info-map keys, for example "Description" becomes
		// "descr".
		Element jElem = document.createElement("job");

		appendTextElement(document, jElem, "name", iLName.getText());
		appendTextElement(document, jElem, "url", iLURL.getText());
		appendTextElement(document, jElem, "id", iLID.getText());

		appendTextElement(document, jElem, "orderid", iLOrderID.getText());
		appendTextElement(document, jElem, "suborderid", iLSubOrderID.getText());
		appendTextElement(document, jElem, "descr", iTADescr.getText());

		return jElem;
	}

	
	/**
	 * Wraps textContent in a new child element named tagName and appends it to root.
	 */
	private void appendTextElement(Document document, Element root, String tagName, String textContent)
	{
		Element textElem = document.createElement(tagName);
		textElem.appendChild(document.createTextNode(textContent));
		root.appendChild(textElem);
	}
}
