/*
 * Edits a point's destination folder, choosing between a job folder URL (code "J") and a customer
 * upload folder (code "F"). A combo box whose item order matches the code list drives a CardLayout
 * whose two cards are named by those same codes. setPoint loads a point's type and destination
 * into the widgets. getDestinationFolder reads the value back from whichever card is selected, and
 * isValidDestinationFolder warns about an empty value and focuses the field to fill in.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class UPLC_TPointDestinationFolderPanel extends UPLC_TAbstractPointPanel
{

	private SN_TModel iTemplateModel;

	/**
	 * Codes in the same order as the combo items added in build, so a combo index maps straight to
	 * a code and back; reordering only one of the two breaks setPoint, getDestinationFolderType
	 * and the card switch.
	 */
	private Vector<String> iDestinationFolderTypes;

	private BG_TComboBox<String> iDestinationFolderType;

	/**
	 * Cards are registered under the names "J" and "F", so a code can be passed to show unchanged.
	 */
	private CardLayout iDestinationFolderCardLayout;

	private JPanel iDestinationFolderCardPanel;

	private BG_TParameterContainer iDestinationFolderTypeContainer;

	private JLabel iFolderLabel;

	private BG_TBG_TURL iFolder;

	/**
	 * Disabled field: in "F" mode it holds the point's own destination; otherwise setPoint fills
	 * it with the customer's upload location for reference.
	 */
	private SN_TTextField iCustomerUploadFolder;


	public UPLC_TPointDestinationFolderPanel(PL_TProxyProvider aProxyProvider, SN_TModel aTemplateModel, BG_TParameterGroup aGroup)
	{
		super(aProxyProvider);

		iTemplateModel = aTemplateModel;

		iDestinationFolderTypes = new Vector<String>();
		iDestinationFolderTypes.add("J");
		iDestinationFolderTypes.add("F");

		// build runs last because it reads iTemplateModel, and its listener reads
		// iDestinationFolderTypes.
		build(aGroup);
	}

	public void setPoint(BUC_TPoint aPoint)
	{
		if (aPoint != null)
		{
			// type of the folder: "J" for job folder or "F" for customer upload folder
			String destinationFolderType = getDestinationFolderType(aPoint);
			// getDestinationFolderType(aPoint) only returns a listed code, so indexOf never yields
			// -1 here.
			iDestinationFolderType.setSelectedIndex(iDestinationFolderTypes.indexOf(destinationFolderType));

			if ("J".equals(destinationFolderType))
			{
				if (aPoint.getAcDest() != null && !aPoint.getAcDest().isEmpty())
				{
					try
					{
						BG_TURL folder = null;
						String folderTemplate = null;

						// check if variables are filled in instead of expanded URL.
						if (SmartName.ContainsTemplates(aPoint.getAcDest()))
						{
							folderTemplate = aPoint.getAcDest();
						}
						else
						{
							folder = BG_TURL.FromString2(aPoint.getAcDest());
						}

						iFolder.SetBrowseStartPoint(folder, folderTemplate);
						iFolder.update(folder, folderTemplate);
					}
					catch (Exception e)
					{
						// A parse failure is only printed, and the folder field keeps its previous
						// content.
						e.printStackTrace();
					}
				}
			}
			else if ("F".equals(destinationFolderType)) // customer upload folder
			{
				iCustomerUploadFolder.setText(aPoint.getAcDest());
			}

			// iCustomerUploadFolder (read-only)
			if (!"F".equals(destinationFolderType) && aPoint.getCustomerId() != null && !aPoint.getCustomerId().isEmpty())
			{
				J_TCustomerWrapper customer = getCustomerWrapper(aPoint.getCustomerId());
				if (customer != null && customer.getUplLocation() != null)
				{
					iCustomerUploadFolder.setText(customer.getUplLocation());
				}
			}

			// Shown explicitly so the visible card matches the loaded type, independent of the
			// combo listener.
			iDestinationFolderCardLayout.show(iDestinationFolderCardPanel, destinationFolderType);
		}
		else
		{
			// Index 0 is "J". The customer field is cleared, but the job folder field keeps its
			// old value.
			iDestinationFolderType.setSelectedIndex(0);
			iCustomerUploadFolder.setText(null);

			iDestinationFolderCardLayout.show(iDestinationFolderCardPanel, "J");
		}
	}

	public void setCustomerUploadFolderEnabled(boolean aEnabled)
	{
		// Enabled shows the type selector with the generic folder caption; disabled hides it and
		// moves the "move files to" caption onto the folder label. The selected type itself is not
		// changed.
		if(aEnabled)
		{
			iDestinationFolderTypeContainer.setVisible(true);
			iFolderLabel.setText(Loc.translate("upl.point.folder"));
		}
		else
		{
			iDestinationFolderTypeContainer.setVisible(false);
			iFolderLabel.setText(Loc.translate("upl.point.movefilesto"));
		}
	}

	public void setCustomerUploadFolder(String aCustomerUploadFolder)
	{
		iCustomerUploadFolder.setText(aCustomerUploadFolder);
	}

	public String getDestinationFolderType()
	{
		// Maps the combo index back to its code, so an item must be selected.
		return(iDestinationFolderTypes.get(iDestinationFolderType.getSelectedIndex()));
	}

	public String getDestinationFolder()
	{
		String destinationFolderType = getDestinationFolderType();

		if ("J".equals(destinationFolderType))
		{
			return iFolder.getOutputDirectoryField().getModelString();
		}
		else if ("F".equals(destinationFolderType)) // customer upload folder
		{
			return iCustomerUploadFolder.getModelString();
		}
		else
		{
			return null;
		}
	}

	public boolean isValidDestinationFolder()
	{
		String destinationFolderType = getDestinationFolderType();
		String destinationFolder = getDestinationFolder();

		// Example: in "J" mode with an empty job folder field, the warning appears, focus goes to
		// the output directory field, and false is returned.
		if(destinationFolder != null && !destinationFolder.isEmpty())
		{
			return true;
		}
		else
		{
			Msg.warning(this, "upl.point.folder.notfilledin.message", new Object[0]);

			if ("J".equals(destinationFolderType))
			{
				iFolder.requestOutputDirFocusInWindow();
			}
			else if ("F".equals(destinationFolderType))
			{
				iCustomerUploadFolder.requestFocusInWindow();
			}

			return false;
		}
	}

	@Override
	public Dimension getMaximumSize()
	{
		Dimension d = super.getMaximumSize();

		// Caps the height at the preferred height so a BoxLayout parent cannot stretch this panel
		// vertically, while the width stays unrestricted.
		d.height = getPreferredSize().height;

		return d;
	}

	private void build(BG_TParameterGroup aGroup)
	{
		iFolderLabel = new JLabel(Loc.translate("upl.point.folder"));

		// destination folder type combobox
		iDestinationFolderType = new BG_TComboBox<String>();
		iDestinationFolderType.addItem(Loc.translate("upl.point.movefilesto.folder"));
		iDestinationFolderType.addItem(Loc.translate("upl.point.movefilesto.customeruploadfolder"));
		iDestinationFolderType.addActionListener(new DestinationFolderTypeHandler());

		// folder
		iFolder = new BG_TBG_TURL(false, false, true, false);
		iFolder.SetDirOnly(true);
		// Lets the URL field accept template variables from the shared template model, the case
		// that setPoint keeps as folderTemplate.
		iFolder.allowTemplate(iTemplateModel.GetTName());
		iFolder.setColumns(20);
		BG_TInfoTextArea infoFolder =  new BG_TInfoTextArea(Loc.translate("upl.point.folder.info"));

		// customer upload folder
		iCustomerUploadFolder = new SN_TTextField(iTemplateModel);
		// Rejects characters that are not allowed in a URL.
		iCustomerUploadFolder.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);
		iCustomerUploadFolder.setEnabled(false);
		iCustomerUploadFolder.setColumns(20);
		BG_TInfoTextArea infoCustomerUploadFolder = new BG_TInfoTextArea(Loc.translate("upl.point.folder.info"));

		// destination folder
		JPanel destinationFolderPanel = new JPanel();
		destinationFolderPanel.setOpaque(false);
		destinationFolderPanel.setLayout(new BoxLayout(destinationFolderPanel, BoxLayout.PAGE_AXIS));
		// Job folder card: the URL field with iFolderLabel, whose text
		// setCustomerUploadFolderEnabled switches.
		destinationFolderPanel.add(new BG_TParameterContainer(aGroup, iFolder, iFolderLabel, 1));
		destinationFolderPanel.add(new BG_TParameterContainer(aGroup, infoFolder, null, 1));

		// customer upload folder (read-only)
		JPanel customerUploadFolderPanel = new JPanel();
		customerUploadFolderPanel.setOpaque(false);
		customerUploadFolderPanel.setLayout(new BoxLayout(customerUploadFolderPanel, BoxLayout.PAGE_AXIS));
		customerUploadFolderPanel.add(new BG_TParameterContainer(aGroup, iCustomerUploadFolder.getScrollPane(), new JLabel(Loc.translate("upl.point.folder")), 1));
		customerUploadFolderPanel.add(new BG_TParameterContainer(aGroup, infoCustomerUploadFolder, null, 1));

		// card panel containing folder name for both (in)active 'Move files to' options
		iDestinationFolderCardLayout = new CardLayout();
		iDestinationFolderCardPanel = new JPanel(iDestinationFolderCardLayout);
		iDestinationFolderCardPanel.setOpaque(false);
		iDestinationFolderCardPanel.add(destinationFolderPanel, "J");
		iDestinationFolderCardPanel.add(customerUploadFolderPanel, "F");

		// panel
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(new EmptyBorder(0, 0, 0, 0));

		// Kept in a field so setCustomerUploadFolderEnabled can hide the whole selector row.
		iDestinationFolderTypeContainer = new BG_TParameterContainer(aGroup, iDestinationFolderType, new JLabel(Loc.translate("upl.point.movefilesto")));
		add(iDestinationFolderTypeContainer);
		add(iDestinationFolderCardPanel);
	}

	private String getDestinationFolderType(BUC_TPoint aPoint)
	{
		// A type that is null or not listed falls back to "J"; for example "X" yields "J".
		return iDestinationFolderTypes.contains(aPoint.getAcType()) ? aPoint.getAcType() : "J";
	}

	private J_TCustomerWrapper getCustomerWrapper(String aCustomerId)
	{
		J_TCustomerWrapper customer = null;

		try
		{
			// Proxy failures are printed and give null, which setPoint treats as no customer.
			customer = iProxyProvider.GetJobProxy().GetCustomer(aCustomerId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return customer;
	}

	private class DestinationFolderTypeHandler implements ActionListener
	{
		public void actionPerformed (ActionEvent aActionEvent)
		{
			// Keeps the visible card in step with the user's combo selection.
			String destinationType = iDestinationFolderTypes.get(iDestinationFolderType.getSelectedIndex());
			iDestinationFolderCardLayout.show(iDestinationFolderCardPanel, destinationType);
		}
	}
}
