/*
 * Options panel for the delete-file task. Its checkbox switches an optional file-type filter kept
 * in the model under "FileTypes", and its button opens a dialog to pick those types. A second
 * checkbox is bound to "IgnoreMarked", and an info text explains the task. SetSelectedFileTypes is
 * the single place that keeps the model option, the checkbox, the button and the "(a, b)" summary
 * text in step. update() feeds it from the model, and the dialog feeds it after confirmation.
 */
package com.ralletor.bg.core.server.workflowtasks.deletefile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.workflowtasks.general.WF_TSelectFileTypesDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WF_DeleteFileTaskOptionsPanel extends TGF_TAbstractOptionsPanel
{
	private WF_DeleteFileTaskOptionsModel iModel;
	private JCheckBox iCheckBox;
	private JTextArea iLFileTypesSelected;
	/**
	 * Holds the last file types while the filter checkbox is unticked, so ticking it again
	 * restores them to the model.
	 */
	private Vector iSelectedFileTypes;
	private JButton iBSelect;
	private TGC_TCheckBox iIgnoreMarked;
	private static final BG_TImageIcon sInfoIcon = BG_TImageIcon.LoadImageFor("f_info");
	
	class AL implements ActionListener 
	{
		public void actionPerformed(ActionEvent e)
		{
			if ("select".equals(e.getActionCommand()))
			{
				FS_TProxy proxy = iModel.GetProxyProvider().GetFileServerProxy();
				// The dialog needs an owner of the right AWT type. If the enclosing window is
				// neither a Dialog nor a Frame, no dialog is shown and nothing changes.
				Window win = BGUtilities.WindowForComponent(WF_DeleteFileTaskOptionsPanel.this);
				WF_TSelectFileTypesDialog fileTypesDialog = null;
				
				if(win instanceof Dialog)
				{
					fileTypesDialog = new WF_TSelectFileTypesDialog((Dialog)win, proxy);
				}
				else if (win instanceof Frame)
				{
					fileTypesDialog = new WF_TSelectFileTypesDialog((Frame)win, proxy);
				}
				if (fileTypesDialog != null)
				{
					// The existing selection is preloaded only when the option exists, so an
					// unticked filter starts the dialog empty.
					if(iModel.containsOption("FileTypes"))
						fileTypesDialog.SetFileTypes((Vector)iModel.getOption("FileTypes"));
					
					if (fileTypesDialog.ShowDialog())
					{
						// Only a confirmed dialog updates the selection. The result is copied into
						// a new Vector before SetSelectedFileTypes stores it in the model.
						Vector filetypes = new Vector(fileTypesDialog.GetFileTypes());
						SetSelectedFileTypes(filetypes);
					}
				}
			}
		}
	}
	
	public WF_DeleteFileTaskOptionsPanel()
	{
        super(new WF_DeleteFileTaskOptionsModel());
		iModel =  (WF_DeleteFileTaskOptionsModel)getModel();
		
		// The database is added before the Loc.translate calls below need its keys.
		Loc.addDatabase("workflowtasks");
		JLabel l = new JLabel(sInfoIcon);
		
		iIgnoreMarked = new TGC_TCheckBox(iModel, Loc.translate("wf.cap.ignoremarked"), "IgnoreMarked", false);
		
		JTextArea textArea = new JTextArea();
		textArea.setFont(l.getFont());
		textArea.setBackground(l.getBackground());
		textArea.setForeground(l.getForeground());

		textArea.setBorder(null);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setText(Loc.translate("deletefiletask.explain"));

		iLFileTypesSelected = new JTextArea();
		iLFileTypesSelected.setFont(l.getFont());
		iLFileTypesSelected.setBackground(l.getBackground());
		iLFileTypesSelected.setForeground(l.getForeground());

		iLFileTypesSelected.setBorder(null);
		iLFileTypesSelected.setWrapStyleWord(true);
		iLFileTypesSelected.setLineWrap(true);

		iCheckBox = new JCheckBox(Loc.translate("deletefiletask.usefiletypes"));
		iCheckBox.setBorder(null);
		iCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Ticking re-stores any stashed types. Unticking stashes the current option and
				// then removes it, so an unticked filter leaves no "FileTypes" in the model.
				if(iCheckBox.isSelected())
				{
					iLFileTypesSelected.setVisible(true);
					iBSelect.setEnabled(true);
					if(iSelectedFileTypes != null)
					{
						iModel.setOption("FileTypes", iSelectedFileTypes);
					}
				}
				else
				{
					iSelectedFileTypes = (Vector)iModel.getOption("FileTypes");
					iModel.removeOption("FileTypes");
					iLFileTypesSelected.setVisible(false);
					iBSelect.setEnabled(false);
				}
			}
		});
		iBSelect = new JButton(Loc.translate("wf.but.select"));
		iBSelect.setActionCommand("select");
		iBSelect.addActionListener(new AL());
		
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints lconstraints = new GridBagConstraints();

		lconstraints.insets = new Insets(0, 0, 0, 0);

		lconstraints.anchor = GridBagConstraints.NORTHWEST;
		panel.add(l, lconstraints);

		lconstraints.insets.left = 8;
		lconstraints.gridx = 1;
		lconstraints.weightx = 1.0;
		lconstraints.fill = GridBagConstraints.HORIZONTAL;
		lconstraints.weighty = 1.0;
		panel.add(textArea, lconstraints);
	
		
		// Grid: row 0 holds the filter checkbox, the select button and the summary text, which
		// takes the spare width. Row 1 holds the IgnoreMarked checkbox. Row 2 holds the
		// explanation panel, spanning three columns and taking the spare height.
		GridBagLayout gridBagLayout = new GridBagLayout();
		setLayout(gridBagLayout);
		
		GridBagConstraints constraints = new GridBagConstraints();
		
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 0;
		add(iIgnoreMarked, constraints);
		
		constraints.gridy = 0;
		constraints.gridx = 0;
		add(iCheckBox, constraints);
		// The insets changes here affect only components added after them, because GridBagLayout
		// stores a clone of the constraints, insets included, on each add.
		constraints.insets.left = 6;
		constraints.gridx = 1;
		add(iBSelect, constraints);
		constraints.weightx = 1.0;		
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 2;
		add(iLFileTypesSelected, constraints);
		
		constraints.gridy = 2;
		constraints.gridheight = 1;
		// A top gap of 18 separates the explanation from the option rows. The left inset goes back
		// to 0 so the panel lines up with column 0.
		constraints.insets.top = 18;
		constraints.insets.left = 0;
		constraints.gridwidth = 3;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 0;
		add(panel, constraints);
	}

	
	@Override
	public void update()
	{
		// Reloads both options from the model. A missing or empty "FileTypes" leaves the filter
		// unticked and hidden.
		iIgnoreMarked.update();

		Vector vector = null;
		vector = (Vector)iModel.getOption("FileTypes");

		SetSelectedFileTypes(vector);
	}
	
	/**
	 * For a non-empty vector, the option is stored and the controls are enabled. Elements must be
	 * Strings; for example, ["pdf", "tif"] shows "(pdf, tif)". For null or empty, the option is
	 * removed and the controls are reset, which leaves iSelectedFileTypes as it was.
	 */
	private void SetSelectedFileTypes(Vector vector)
	{
		if((vector != null) && (!vector.isEmpty()))
		{
			iModel.setOption("FileTypes",vector);
			iCheckBox.setSelected(true);
			iBSelect.setEnabled(true);

			StringBuffer selectedFileTypesString = new StringBuffer("(");

			Iterator iter = vector.iterator();
			while(iter.hasNext())
			{
				selectedFileTypesString.append((String)iter.next());
				if(iter.hasNext())
				{
					selectedFileTypesString.append(", ");
				}
			}
			selectedFileTypesString.append(")");
			iLFileTypesSelected.setText(selectedFileTypesString.toString());
			iLFileTypesSelected.setVisible(true);
		}
		else
		{
			iModel.removeOption("FileTypes");

			iCheckBox.setSelected(false);
			iBSelect.setEnabled(false);
			iLFileTypesSelected.setText(null);
			iLFileTypesSelected.setVisible(false);
		}
	}
}
