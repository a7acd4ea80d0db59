/*
 * Builds the editing panel for a route attribute that compares a chosen job field: a field picker,
 * a case-sensitivity checkbox and a route table bound to the attribute. The selectable field keys
 * are computed once in the constructor from the job template keys plus two added keys, kept only
 * when they have a title, and sorted by title. The combo stores raw keys, and its renderer shows
 * titles through translateField, which also resolves category titles through the factory's config
 * proxy. Picker and checkbox changes are written straight into the attribute by actionPerformed.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.wf.route.WFR_TRouteJobFieldAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class WFE_TRouteJobFieldAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener {

	private JPanel mPanel;
	private JCheckBox mCaseSensitive;
	private JComboBox<String> mJobField;
	private WFR_TRouteJobFieldAttribute mAttribute;
	private WFE_IRouteRuleLayout mRuleLayout;
	private WFE_TRouteLayoutFactory mLayoutFactory;
	private List<String> mJobFields;
	
	public WFE_TRouteJobFieldAttributeLayout(WFR_TRouteJobFieldAttribute theAttribute, WFE_TRouteLayoutFactory theLayoutFactory) {
		mAttribute = theAttribute;
		// The factory must be assigned before the field list is built, because category titles are
		// looked up through its proxy provider.
		mLayoutFactory = theLayoutFactory;
		// Initially collect the possible job fields once
		mJobFields = getJobFieldList();		
	}

	public JPanel drawPanel() {
		if(mPanel == null) {			
			mJobField = new JComboBox<String>();
			// Items are added before the listener is registered, so filling the list writes
			// nothing into the attribute.
			Iterator i = mJobFields.iterator();
			while(i.hasNext()) {
				mJobField.addItem((String)i.next());
			}
			mJobField.setRenderer(new JobFieldRenderer());
			mJobField.addActionListener(this);
			// The stored key is selected after the listener is attached, so any action event this
			// fires writes the combo's current selection back into the attribute.
			mJobField.setSelectedItem(mAttribute.getFieldKey());

			mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
			mCaseSensitive.setBorder(new EmptyBorder(10, 0, 10, 0));
			mCaseSensitive.addActionListener(this);

			Box listBox = Box.createHorizontalBox();
			listBox.add(new JLabel(Loc.translate("wfui.route.panel.fieldkey")));
			listBox.add(Box.createHorizontalStrut(5));
			listBox.add(mJobField);

			Box northBox = Box.createHorizontalBox();
			northBox.add(mCaseSensitive);
			northBox.add(Box.createHorizontalGlue());

			JPanel centerPanel = new JPanel(new BorderLayout());
			centerPanel.setOpaque(false);
			centerPanel.add(northBox, BorderLayout.NORTH);
			centerPanel.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);

			mPanel = new JPanel(new BorderLayout());
			mPanel.setOpaque(false);
			mPanel.add(listBox, BorderLayout.NORTH);
			mPanel.add(centerPanel, BorderLayout.CENTER);
			mPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
		}
		return mPanel;
	}

	public WFE_IRouteRuleLayout getRuleLayout() {
		if(mRuleLayout == null) {
			mRuleLayout = new WFE_TRouteStringRuleLayout();
		}
		return mRuleLayout;
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if(source == mCaseSensitive) {
			mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
		}
		else if(source == mJobField) {
			mAttribute.setFieldKey((String)mJobField.getSelectedItem());
		}
	}
	
    /**
     * Keys come from a freshly defined job template. Each key is paired with its title and kept
     * only when the title is not null; for example, a category key whose number is outside 2 to 7
     * gets no title and is dropped.
     */
    private List<String> getJobFieldList() {
    	T_TName jobTemplate = new T_TName();
    	J_TJobWrapper.DefineTemplate(jobTemplate);
    	
    	String fields[] = jobTemplate.GetAllKeys();
		
		ArrayList<String[]> fieldTitleList;
	    
	    // Build initial list
	    String temp[] = new String[2];
		fieldTitleList = new ArrayList<String[]>(fields.length + 3);
		for(int i = 0; i < fields.length; ++i) {
			temp = new String[2];
			temp[0] = fields[i];
			temp[1] = translateField(fields[i]);
			if(temp[1] != null) {
				fieldTitleList.add(temp);
			}
		}
		
		// Hack: Add these fields manually
		temp = new String[2];
		// These two keys are appended after the filter with no null-title check, so they are
		// always offered.
		temp[0] = "jobcustomername";
		temp[1] = translateField("jobcustomername");
		fieldTitleList.add(temp);

		temp = new String[2];
		temp[0] = "jobopctxt";
		temp[1] = Loc.translate("wfui.route.jobopctxt");
		fieldTitleList.add(temp);
		
		// Sort
		Collections.sort(fieldTitleList, new JobFieldNameComparator());
		
		// Finally build trimmed list
		ArrayList<String> result = new ArrayList<String>(fieldTitleList.size());
		// Only the keys survive the sort; the renderer recomputes the titles at display time.
		Iterator<String[]> i = fieldTitleList.iterator();
		while(i.hasNext()) {
			String[] item = i.next();
			result.add(item[0]);
		}

    	return result;
    }

	/**
	 * Only category numbers 2 through 7 get a title. It is read from the config server, and any
	 * exception there leaves it null.
	 */
	private String getCategoryName(int theNumber) {
		if (theNumber >= 2 && theNumber <= 7) {
			String res = null;
			try {
				res = (String) mLayoutFactory.getProxyProvider().GetConfigServerProxy().Get("Resources/PilotPlus/JobSetup/Cat" + theNumber);
			} catch (Exception ex) {
			}
			// Categories 2 and 3 fall back to the custom labels.
			if (theNumber < 4 && res == null) {
				// For category 2 this translates the first custom label and drops its last
				// character. Categories 4 to 7 with no config value stay null, and the caller
				// filters them out.
				String categoryName = Loc.translate("p.lab.custom" + (theNumber - 1));
				res = categoryName.substring(0, categoryName.length() - 1);
			}
			return res;
		}
		return null;
	}

	private String translateField(String theFieldName) {
		String res = null;
		// The category number is the single character after the 11-character prefix; for example,
		// jobcategory5 gives 5.
		if (theFieldName.startsWith("jobcategory") && (theFieldName.length() > 11))
			res = getCategoryName(theFieldName.charAt(11) - (int) '0');
		else if ("jobopctxt".equals(theFieldName))
			res = Loc.translate("wfui.route.jobopctxt");
		else
			res = Loc.translate("templates." + theFieldName + ".loc");
		
		return res;
	}

	// Renderer for job fields: display field titles instead of field names
	private class JobFieldRenderer implements ListCellRenderer<String> {

		public JobFieldRenderer() {
			super();
		}

		public Component getListCellRendererComponent(
					JList<? extends String> theList,
					String theValue,
					int theIndex,
					boolean theIsSelected,
					boolean theCellHasFocus
				) {
			// Translation runs on every paint, so a category row can query the config server each
			// time it is drawn.
			String jobFieldTitle = translateField(theValue);
			JLabel result = new JLabel(" " + jobFieldTitle);
			
			result.setOpaque(true);
			result.setBorder(new EmptyBorder(1, 2, 1, 1));
			
			if(theIsSelected) {
				result.setBackground(theList.getSelectionBackground());
				result.setForeground(theList.getSelectionForeground());
			}
			else {
				result.setBackground(theList.getBackground());
				result.setForeground(theList.getForeground());
			}
			
			result.setFont(theList.getFont());
            
			return result;	
		}
	}

	private class JobFieldNameComparator implements Comparator<String[]> {
		
		/**
		 * Constructor of private inner class JobFieldNameComparator.
		 *
		 */
		protected JobFieldNameComparator() {
			super();
		}

		public int compare(String[] o1, String[] o2) {
			// Orders by title rather than key, so the picker lists fields by their displayed
			// names; String.compareTo is case-sensitive.
			return o1[1].compareTo(o2[1]);
		}
		
		public boolean equals(Object obj) {
			if(obj == null) return false;
			return obj instanceof JobFieldNameComparator;
		}
	}

}
