/*
 * Builds the settings panel for a smart-name routing attribute and links its controls to that
 * attribute. The smart name is edited in a template text component, and this object serves as its
 * options source: getOption and setOption read and write the attribute under the key smartname.
 * Two check boxes control case-sensitive comparison and numeric treatment, and the case box is
 * disabled while numeric treatment is on. The rule layout depends on the numeric flag and is
 * rebuilt lazily after that flag changes.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTrackingHorizontalStrut;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteSmartNameAttribute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRouteTableModel;
import com.dorviza.wf.ui.plugin.param.WFE_TBSRouteTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WFE_TRouteSmartNameAttributeLayout implements WFE_IRouteAttributeLayout, ActionListener, TGF_IOptions {

    private WFR_TRouteSmartNameAttribute mAttribute;
    private JPanel mPanel;
    private JCheckBox mCaseSensitive;
    private JCheckBox mTreatAsNumeric;
    private TGC_TTemplateText mSmartName;
    private WFE_TRouteLayoutFactory mLayoutFactory;
    private WFE_IRouteRuleLayout mRuleLayout;

    public WFE_TRouteSmartNameAttributeLayout(WFR_TRouteSmartNameAttribute attribute, WFE_TRouteLayoutFactory layoutFactory) {
        mAttribute = attribute;
        mLayoutFactory = layoutFactory;
    }

    @Override
    public JPanel drawPanel() {
        if(mPanel == null) {

            // Create the smart name as a template text component
            mSmartName = new TGC_TTemplateText(true, this, "smartname");
            // Characters given to the template text as illegal: newline and tab.
            char[] wf_disallowed = {
                '\n',
                '\t',
            };

            mSmartName.setTemplate(mLayoutFactory.getTemplate());
            mSmartName.setIllegalCharacterSet(wf_disallowed);
            mSmartName.AllowURLAlways();
            mSmartName.setText(mAttribute.getSmartName());

            mCaseSensitive = new JCheckBox(Loc.translate("wfui.route.panel.casesensitive"), mAttribute.getCaseSensitiveCompare());
            mCaseSensitive.addActionListener(this);
            // Disabled whenever numeric treatment is on. actionPerformed keeps this in step after
            // each toggle.
            mCaseSensitive.setEnabled(!mAttribute.treatAsNumeric());

            mTreatAsNumeric = new JCheckBox(Loc.translate("wfui.route.panel.treatasnumeric"), mAttribute.treatAsNumeric());
            mTreatAsNumeric.addActionListener(this);
            
            // Create label
            JLabel nameLabel = new JLabel(Loc.translate("wfui.route.panel.smartname"));
            
            // Line 1
            Box nameLabelLine = Box.createHorizontalBox();
            nameLabelLine.add(new JLabel(Loc.translate("wfui.route.panel.smartnamelabel")));
            nameLabelLine.add(Box.createHorizontalStrut(5));
            nameLabelLine.add(mSmartName);

            // Line 2: check boxes
            Box checkBoxLine = Box.createHorizontalBox();
            checkBoxLine.add(mTreatAsNumeric);
            checkBoxLine.add(Box.createHorizontalGlue());
            
            // Struts that track the real size of the check boxes.
            checkBoxLine.add(new BG_TTrackingHorizontalStrut(mCaseSensitive, 0));
            checkBoxLine.add(mCaseSensitive);
            checkBoxLine.add(Box.createHorizontalGlue());
            checkBoxLine.add(new BG_TTrackingHorizontalStrut(mTreatAsNumeric, 0));
            
            // Set layout of top section
            JPanel topSection = new JPanel(new BorderLayout(0, 4));
            topSection.setOpaque(false);
            topSection.add(nameLabelLine, BorderLayout.CENTER);
 
            // Set layout of center section
            JPanel centerSection = new JPanel(new BorderLayout(0, 10));
            centerSection.setOpaque(false);
            centerSection.add(checkBoxLine, BorderLayout.NORTH);
            centerSection.add(new WFE_TBSRouteTable(new WFE_TBSRouteTableModel(mAttribute, mLayoutFactory)), BorderLayout.CENTER);
   
            // The explanatory name label sits below both the check boxes and the route table.
            JPanel container = new JPanel(new BorderLayout(0, 10));
            container.setOpaque(false);
            container.add(centerSection, BorderLayout.CENTER);
            container.add(nameLabel, BorderLayout.SOUTH);
            
            mPanel = new JPanel(new BorderLayout(0, 4));
            mPanel.setOpaque(false);
            mPanel.add(topSection, BorderLayout.NORTH);
            mPanel.add(container, BorderLayout.CENTER);
            
        }

        return mPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mCaseSensitive) {
            mAttribute.setCaseSensitiveCompare(mCaseSensitive.isSelected());
        } 
        else if (e.getSource() == mTreatAsNumeric) {
            
            // Only react to an effective change.
            if ((mTreatAsNumeric.isSelected() != mAttribute.treatAsNumeric())) {
                mAttribute.setTreatAsNumeric(mTreatAsNumeric.isSelected());
                mCaseSensitive.setEnabled(!mTreatAsNumeric.isSelected());
                // Clearing the cached rule layout makes the next getRuleLayout call build the
                // numeric or string layout for the new flag. Without this, the old kind of rule
                // editing would stay in use.
                mRuleLayout = null;
                // mPanel is set here, because these listeners are attached only inside drawPanel.
                mPanel.repaint();
            }
        }
    }

    @Override
    public WFE_IRouteRuleLayout getRuleLayout() {
        if (mRuleLayout == null) {
            if (mAttribute.treatAsNumeric()) {
                // The layout is chosen from the flag when it is created and stays until
                // actionPerformed clears it.
                mRuleLayout = new WFE_TRouteNumericRuleLayout(null);
            } else {
                mRuleLayout = new WFE_TRouteStringRuleLayout();
            }
        }
        return mRuleLayout;
    }

    @Override
    public Object getOption(String key)
    {
        // Only the smartname key is answered. Any other key yields null.
        if (key.equals("smartname"))
            return mAttribute.getSmartName();
        else
            return null;
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel() {
        return null;
    }

    @Override
    public Object setOption(String key, Object value)
    {
        // Stores the new smart name and returns what the attribute now reports, not the argument
        // itself. Other keys leave the attribute untouched.
        if (key.equals("smartname")) {
            mAttribute.setSmartName((String)value);
            return mAttribute.getSmartName();
        } else {
            return null;
        }
    }
}
