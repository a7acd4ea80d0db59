/*
 * Builds the options panel for a send-mail task: four template text fields for to, cc, subject and
 * message, plus two checkboxes, each bound to a model key. Build creates the controls, takes a
 * template from the "to" field and shares it with the other three, then lays out a label column
 * and a field column. update re-applies that shared template before refreshing each field; launch
 * writes nothing back.
 */
package com.ralletor.bg.core.server.workflowtasks.sendmail.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class WF_TSendMailOptionsPanel extends TGF_TAbstractOptionsPanel {

	static {
		Loc.addDatabase("workflowtasks");
		Loc.addDatabase("te");
	}

	private WF_TSendMailOptionsModel iModel;
	private T_TName iTemplate;
	private TGC_TTemplateText iTo;
	private TGC_TTemplateText iCc;
	private TGC_TTemplateText iSubj;
	private TGC_TTemplateText iMsg;
	private TGC_TCheckBox iInpAsAtt;
	private TGC_TCheckBox iIgnUnRAddr;

	public WF_TSendMailOptionsPanel() {
		super(new WF_TSendMailOptionsModel());
		iModel = (WF_TSendMailOptionsModel)getModel();
		Build();
	}

	private void Build() {
		iTo = new TGC_TTemplateText(
				true, iModel, "to");
		iCc = new TGC_TTemplateText(
				true, iModel, "cc");
		iSubj = new TGC_TTemplateText(
				true, iModel, "subj");
		iMsg = new TGC_TTemplateText(
				false, iModel, "msg");

		iInpAsAtt = new TGC_TCheckBox(
				iModel, Loc.translate("sm.lab.inpAsAtt"),
				"inpAsAtt");
		iIgnUnRAddr = new TGC_TCheckBox(
				iModel, Loc.translate("sm.lab.ignunrsmaddr"),
				"ignUnresolvedSmartAddr");

		// iTemplate comes from the "to" field and is passed to cc, subject and message so all four
		// use the same template.
		iTemplate = iTo.setTemplate("sendmail", true, true);
		iCc.setTemplate(iTemplate);
		iSubj.setTemplate(iTemplate);
		iMsg.setTemplate(iTemplate);
		// The message field gets an empty illegal set, while the subject forbids only the tab
		// character.
		iMsg.setIllegalCharacterSet(new char [] {});

		iSubj.setIllegalCharacterSet(new char [] {'\t'});

		TGC_TLabel iToLbl = new TGC_TLabel(
				Loc.translate("sm.lab.to"));
		TGC_TLabel iCcLbl = new TGC_TLabel(
				Loc.translate("sm.lab.cc"));
		TGC_TLabel iSubjLbl = new TGC_TLabel(
				Loc.translate("sm.lab.subj"));
		TGC_TLabel iMsgLbl = new TGC_TLabel(
				Loc.translate("sm.lab.msg"));
		iToLbl.setLabelFor(iTo);
		iCcLbl.setLabelFor(iCc);
		iSubjLbl.setLabelFor(iSubj);
		iMsgLbl.setLabelFor(iMsg);

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		// Labels take column 0 rows 0 to 3; column 1 holds the fields at rows 0 to 3 and the
		// checkboxes at rows 4 and 5.
		gc.gridx = 0;
		gc.insets.top += 4;
		gc.insets.left += 6;
		gc.insets.right += 4;
		gc.anchor = GridBagConstraints.NORTHEAST;
		gc.gridy = 0;
		add(iToLbl, gc);
		gc.gridy++;
		add(iCcLbl, gc);
		gc.gridy++;
		add(iSubjLbl, gc);
		gc.gridy++;
		add(iMsgLbl, gc);
		gc.gridx++;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.gridy++;
		add(iInpAsAtt, gc);
		gc.gridy++;
		add(iIgnUnRAddr, gc);
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy = 0;
		add(iTo, gc);
		gc.gridy++;
		add(iCc, gc);
		gc.gridy++;
		add(iSubj, gc);
		// The message field fills both directions with weighty 1, so it takes the remaining
		// height.
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1;
		gc.gridy++;
		add(iMsg, gc);
	}

	public void update() {
		// One exception skips every update after it in this block.
		try {
			iTo.update();
			iCc.setTemplate(iTemplate);
			iCc.update();
			iSubj.setTemplate(iTemplate);
			iSubj.update();
			iMsg.setTemplate(iTemplate);
			iMsg.update();
			iInpAsAtt.update();
			iIgnUnRAddr.update();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void launch() {

	}
}
