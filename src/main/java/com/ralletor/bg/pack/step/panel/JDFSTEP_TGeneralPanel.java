/*
 * Builds a Swing form bound to a JDFSTEP_TOptionsModel for output format, registration mark set,
 * marks-at-back, and an optional maximum bleed with its unit. update() reloads these controls from
 * the model and enables the bleed field from "LimitBleed". The nested ModelListener keeps that
 * enabled state in step and refreshes the print-item folder browser when "PrintItemFolder"
 * changes. The inner TPrintItemDirBrowser passes each URL change to
 * fireTPrintItemDirBrowserOutputSpecChange, which writes "PrintItemFolder" back to the model.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

public class JDFSTEP_TGeneralPanel extends JPanel
{
	private JDFSTEP_TOptionsModel iModel;

	private TGC_TMarksComboBox iCoB_regMark;
	private TGC_TRadioGroup iR_bordersNotSame;
	private TGC_TRadioGroup iR_TNR;
	private TPrintItemDirBrowser iURL_printitemdir;
	private STEP2K_TSetupPanel iSetupPanel;
	private TGC_TCheckBox iCB_LimitBleed;
	private TGC_TCheckBox iCB_MarksAtBottom;

	private TGC_NumericUnitEditField iNum_MaxBleed;
	private TGC_TComboBox iCmb_Format;

	/**
	 * Folder browser that registers itself as its own output-spec listener, so every change it
	 * reports goes through OutputSpecChanged to the enclosing panel.
	 */
	private class TPrintItemDirBrowser extends BG_TBG_TURL implements BG_IBG_TURLChangeListener
	{
		public TPrintItemDirBrowser(boolean com_or_local)
		{
			super(com_or_local, false, true, false);
			AddOutputSpecChangeListener(this);
			SetBrowseMode(1);
			String WhichServersTemplate = null;

			// The template is filled twice from the config server under the lowercased server tree
			// name: first with null category and name, then with "TaskTemplateNames" /
			// "batchbrix.step2k". It is then passed to allowTemplate. Any Throwable is printed and
			// the browser stays usable without allowTemplate being called.
			T_TName panelTemplate = new T_TName();
			try
			{
				CFS_TProxy cfs = Finder.getConfigServer();
				String localTreeName = cfs.GetServerTreeName().toLowerCase();
				T_TCFS.FillTempl(panelTemplate, cfs, localTreeName, null, null, WhichServersTemplate);

				T_TCFS.FillTempl(panelTemplate, cfs, localTreeName, "TaskTemplateNames", "batchbrix.step2k", WhichServersTemplate);

				T_TName fileServer = null;

				allowTemplate(panelTemplate);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		public void OutputSpecChanged(BG_TURL serv, String d)
		{
			fireTPrintItemDirBrowserOutputSpecChange(serv, d);
		}
	}

	public JDFSTEP_TGeneralPanel(JDFSTEP_TOptionsModel model)
	{
		iModel = model;
		iModel.addPropertyChangeListener(new ModelListener());

		// formatValues and formatLabels are parallel by index: the label at i is shown for the
		// value at i, which is stored under option "Format".
		Vector formatValues = new Vector(3);
		String[] formatLabels = new String[3];
		formatValues.addElement("PDFPLA");
		formatValues.addElement("FatNPDF");
		formatValues.addElement("FatPDF");

		formatLabels[0] = Loc.translate("step.caption.format.sPDFPLA");
		formatLabels[1] = Loc.translate("step.caption.format.sSelfContainedNPDF");
		formatLabels[2] = Loc.translate("step.caption.format.sPDF");

		iCmb_Format = new TGC_TComboBox(iModel, "Format", formatValues, formatLabels);

		iCoB_regMark = new TGC_TMarksComboBox("SRMarkSet", iModel);

		TGC_TLabel regLabel = new TGC_TLabel(Loc.translate("step2k.panel.caption.regmark") + ":");
		TGC_TLabel fmtLabel = new TGC_TLabel(Loc.translate("step.caption.format") + ": ");
		fmtLabel.setLabelFor(iCmb_Format);
		iCB_LimitBleed = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.LimitBleedTo") + ":", "LimitBleed", false);
		iCB_MarksAtBottom = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.marksatbottom"), "SRMarkSetAtBack", false);
		// Unit choices for the bleed field, which is bound to option "MaskBleed" and starts in
		// "mm".
		String[] selections =
				{
						"mm", "cm", "inch", "mil"
				};
		iNum_MaxBleed = new TGC_NumericUnitEditField(iModel, "MaskBleed", null, selections, "mm", true, false);

		// Row 0 holds the format, row 1 the registration mark, row 2 the marks-at-bottom checkbox
		// in column 1 and row 3 the limit-bleed panel across columns 0-1. Fillers with positive
		// weights absorb spare width and height.
		setLayout(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();

		/* format label */
		gbConstraints.gridy = 0;
		gbConstraints.gridx = 0;
		gbConstraints.anchor = GridBagConstraints.NORTHWEST;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.insets = new Insets(10, 15, 4, 4);
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 0;
		add(fmtLabel, gbConstraints);

		// format combo
		gbConstraints.gridx = 1;
		gbConstraints.weightx = 1;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets(4, 4, 4, 4);
		gbConstraints.fill = GridBagConstraints.NONE;
		add(iCmb_Format, gbConstraints);

		/*** registration mark label */
		gbConstraints.gridy++;
		gbConstraints.gridx = 0;
		gbConstraints.weightx = 0;
		add(regLabel, gbConstraints);

		// registration mark combo
		gbConstraints.gridx = 1;
		gbConstraints.weightx = 1;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets(4, 4, 4, 4);
		gbConstraints.fill = GridBagConstraints.NONE;
		add(iCoB_regMark, gbConstraints);

		gbConstraints.weightx = 1;
		gbConstraints.gridy++;
		gbConstraints.gridx = 1;
		gbConstraints.gridwidth = 2;
		gbConstraints.insets = new Insets(0, 0, 4, 4);
		add(iCB_MarksAtBottom, gbConstraints);

		// Checkbox and value field share one grid cell, held apart by BorderLayout WEST and EAST.
		JPanel pn = new JPanel(new BorderLayout());
		pn.add(iCB_LimitBleed, BorderLayout.WEST);
		pn.add(iNum_MaxBleed, BorderLayout.EAST);

		gbConstraints.gridy++;
		gbConstraints.gridx = 0;
		gbConstraints.insets = new Insets(4, 12, 4, 4);
		gbConstraints.gridwidth = 2;
		add(pn, gbConstraints);

		/*** buffer component ****/
		gbConstraints.gridx = 2;
		gbConstraints.gridwidth = 3;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(new JPanel(), gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridwidth = 5;
		gbConstraints.gridheight = 1;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 1;
		gbConstraints.fill = GridBagConstraints.BOTH;
		add(new JPanel(), gbConstraints);
	}

	/**
	 * Reloads each control from the model. An exception is printed and skips the remaining steps
	 * in the try block, including the Format combo.
	 */
	public void update()
	{
		try
		{
			iCoB_regMark.update();
			iCoB_regMark.SetJID(iModel.GetJID());
			iNum_MaxBleed.update();
			iCB_LimitBleed.update();
			iCB_MarksAtBottom.update();
			// "LimitBleed" must hold a Boolean; the bleed field is editable only while it is true.
			iNum_MaxBleed.setEnabled(((Boolean) iModel.getOption("LimitBleed")).booleanValue());
			iCmb_Format.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Update PrintItm browser.
	 */
	private void updatePrintItemDir()
	{
		// Returns early while the browser field is null.
		if (iURL_printitemdir == null)
			return;
		iURL_printitemdir.SetJID(iModel.GetJID());
		// A BG_TURL value is shown as a remote folder and a String value as a local path. Any
		// other value, or a null one, clears the browser and starts browsing at the job URL if one
		// exists. If updating with a BG_TURL throws, control falls through to that clearing
		// branch.
		Object val = iModel.getOption("PrintItemFolder");
		if (val != null)
		{
			if (val instanceof BG_TURL)
			{
				try
				{
					BG_TURL comsrv = ((BG_TURL) val);
					iURL_printitemdir.update(comsrv, "");
					return;
				}
				catch (Exception e)
				{

				}
			}
			else if (val instanceof String)
			{
				String local = ((String) val);
				iURL_printitemdir.update(null, local);
				return;
			}
		}
		iURL_printitemdir.update(null, "");
		BG_TURL jobURL = iModel.GetJobURL();
		if (jobURL != null)
		{
			BG_TURL comsrv = jobURL;
			iURL_printitemdir.SetBrowseStartPoint(comsrv, "");
		}
	}

	private void fireTPrintItemDirBrowserOutputSpecChange(BG_TURL comsrv, String local)
	{
		// A non-null server URL wins over the local path. A null URL with an empty local path
		// leaves "PrintItemFolder" unchanged.
		if (comsrv != null)
			iModel.setOption("PrintItemFolder", comsrv);
		else if (local.length() > 0)
			iModel.setOption("PrintItemFolder", local);
	}

	public class ModelListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			String name = e.getPropertyName();

			if (name.equals("PrintItemFolder"))
			{
				// Reloads the browser whenever the folder option changes, including changes made
				// by fireTPrintItemDirBrowserOutputSpecChange.
				updatePrintItemDir();
			}
			else if (name.equals("LimitBleed"))
			{
				iNum_MaxBleed.setEnabled(((Boolean) iModel.getOption("LimitBleed")).booleanValue());
			}
		}
	}
}
