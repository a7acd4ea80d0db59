package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.FlowLayout;
import java.util.Collection;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Edits the tag of a token marker or of a marked token selector: an editable combo offering the
 * tags the node knows of (its tag catalog, plus the client property "extraTags" when set).
 */
public class WFE_TMarkedTokenSelectorParamPanel extends WFE_TAbstractParamPanel
{
	private JLabel iTagLabel;
	private JComboBox<String> iTagCombo;

	public WFE_TMarkedTokenSelectorParamPanel()
	{
		super();
		setLayout(new FlowLayout(FlowLayout.LEFT));
		iTagLabel = new JLabel(WFE_TLoc.translate("wfedit.tag") + ":");
		iTagCombo = new JComboBox<String>();
		iTagCombo.setEditable(true);
		iTagLabel.setLabelFor(iTagCombo);
		add(iTagLabel);
		add(iTagCombo);
	}

	public JLabel getTagLabel()
	{
		return iTagLabel;
	}

	public JComboBox<String> getTagCombo()
	{
		return iTagCombo;
	}

	@Override
	public void setWFNode(WFE_TWFNode aWFNode)
	{
		super.setWFNode(aWFNode);
		TreeSet<String> tags = new TreeSet<String>(aWFNode.getTagCatalog());
		Object extra = aWFNode.getClientProperty("extraTags");
		if (extra instanceof Collection)
		{
			for (Object tag : (Collection<?>) extra)
			{
				if (tag != null)
					tags.add(tag.toString());
			}
		}
		if (aWFNode.getTag() != null)
			tags.add(aWFNode.getTag());
		iTagCombo.removeAllItems();
		for (String tag : tags)
			iTagCombo.addItem(tag);
		iTagCombo.setSelectedItem(aWFNode.getTag());
	}

	/**
	 * Gives the node the chosen tag; an empty tag is refused.
	 */
	@Override
	public boolean notifyOK()
	{
		Object selected = iTagCombo.isEditable() ? iTagCombo.getEditor().getItem() : iTagCombo.getSelectedItem();
		String tag = selected == null ? "" : selected.toString().trim();
		if (tag.length() == 0)
			return false;
		getWFNode().setTag(tag);
		return true;
	}
}
