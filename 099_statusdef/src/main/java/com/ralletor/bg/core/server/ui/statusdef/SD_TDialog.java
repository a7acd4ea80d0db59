/*
 * Lets a user edit one status definition's name, nickname, colour, icon, comments and usage flags,
 * and reports whether the user confirmed. The constructors call init, which creates the fields and
 * the two clear actions, and then build, which lays them out. setMilestoneDefinition loads a
 * wrapper into the fields, locks the name field and decodes the icon bytes. getMilestoneDefinition
 * reads the fields back into a new wrapper, encoding the icon as PNG and packing the two
 * checkboxes into a usage bit field. The colour and icon live in iColor and iIcon and change only
 * through setMSDefColor and setMSDefIcon, which keep the preview labels and clear buttons in step.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

/**
 * This object represents a dialog used to edit a status definition (status or
 * product status).
 */
public class SD_TDialog extends BG_TOptionDialog
{

	/**
	 * Fixed pixel size of the colour swatch and icon preview labels; browsed images are fitted
	 * into this box.
	 */
	private static final int sIconWidth = 14;
	private static final int sIconHeight = 14;
	private static final Border sEtchedBorderRaised;

	/**
	 * Adds the "statusdef" localisation database before any instance calls Loc.translate; a
	 * failure is only printed, so the dialog can still be built.
	 */
	static
	{
		try
		{
			Loc.addDatabase("statusdef");
		} catch (Throwable pThr)
		{
			pThr.printStackTrace();
		}
		// Shared raised border shown on the swatch and preview labels while they hold no colour or
		// icon.
		sEtchedBorderRaised = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
	}

	/**
	 * The result when the dialog was closed without Ok or Cancel
	 */
	public static final int sOptionError = -1;

	/**
	 * The possible choice for Cancel
	 */
	public static final int sOptionCancel = 0;

	/**
	 * The possible choice for Ok
	 */
	public static final int sOptionOK = 1;

	/**
	 * Created on the first browse and kept, so later browses reuse the same chooser and its
	 * current folder.
	 */
	private JFileChooser iFilIcon = null;
	private JTextField iTxtName;
	private JTextField iTxtNickname;
	private JLabel iLblColor;
	private JLabel iLblIcon;
	private JTextArea iTxtComments;
	/**
	 * Raw name of a loaded definition; the name field shows its translation, so this value is
	 * returned instead while the field is disabled.
	 */
	private String iName = null;
	private Color iColor = null;
	private BufferedImage iIcon = null;
	private JCheckBox iChkMilestone;
	private JCheckBox iChkPrdStatus;
	/**
	 * Copied from a loaded definition and handed back unchanged; stays 1 if no definition was
	 * loaded.
	 */
	private short iType = 1;
	/**
	 * Result of the last showDialog; it stays sOptionError if the window closes without going
	 * through yes or cancel.
	 */
	private int iOption = sOptionError;


	/**
	 * Kept as fields so the setters can enable them only when there is something to clear.
	 */
	private AcClearColor iAcClearColor;
	private AcClearIcon iAcClearIcon;

	/**
	 * Creates a new status or product status dialog.
	 * 
	 * @param pParent
	 * @param pTitle
	 * @param pModal
	 */
	public SD_TDialog(Dialog pParent, String pTitle, boolean pModal)
	{
		super(pParent, pTitle, pModal);
		// init must run before build, because build wraps the comments area and the clear actions
		// that init creates.
		init();
		build();
		// A null argument centres the dialog on the screen rather than over the parent.
		this.setLocationRelativeTo(null);
	}

	/**
	 * Creates a new status or product status dialog.
	 * 
	 * @param pParent
	 * @param pTitle
	 * @param pModal
	 */
	public SD_TDialog(Frame pParent, String pTitle, boolean pModal)
	{
		super(pParent, pTitle, pModal);
		init();
		build();
		this.setLocationRelativeTo(null);
	}

	private void init()
	{
		iTxtName			= new JTextField(32); 
		iTxtNickname     	= new JTextField(32); 
		iLblColor 			= new JLabel();  
		iLblIcon 			= new JLabel(); 
		iTxtComments 		= new JTextArea(3,32); 
		iChkMilestone       = new JCheckBox(Loc.translate("sd.dlg.chk.mil"),false); 
		iChkPrdStatus       = new JCheckBox(Loc.translate("sd.dlg.chk.prd"),false); 
		iLblColor.setPreferredSize(new Dimension(sIconWidth, sIconHeight));
		iLblColor.setMinimumSize(new Dimension(sIconWidth, sIconHeight));
		iLblColor.setOpaque(true);
		iLblColor.setBorder(sEtchedBorderRaised);
		iLblIcon.setPreferredSize(new Dimension(sIconWidth, sIconHeight));
		iLblIcon.setMinimumSize(new Dimension(sIconWidth, sIconHeight));
		iLblIcon.setBorder(sEtchedBorderRaised);
		iTxtComments.setLineWrap(true);
		iTxtComments.setWrapStyleWord(true);
		iAcClearColor = new AcClearColor();
		iAcClearIcon = new AcClearIcon();
		// Disabled at first because no colour or icon is set until a definition is loaded or the
		// user picks one.
		iAcClearColor.setEnabled(false);
		iAcClearIcon.setEnabled(false);
	}

	private void build()
	{
		GridBagConstraints lConstraints;

		JPanel lPnlMain = new JPanel(new GridBagLayout());

		JLabel lLblName = new JLabel(Loc.translate("sd.dlg.lbl.nam"));
		JLabel lLblNickname = new JLabel(Loc.translate("sd.dlg.lbl.nic"));
		JLabel lLblColor = new JLabel(Loc.translate("sd.dlg.lbl.col"));
		JLabel lLblIcon = new JLabel(Loc.translate("sd.dlg.lbl.ico"));
		JLabel lLblComments = new JLabel(Loc.translate("sd.dlg.lbl.com"));

		JScrollPane lScpTxtComments = new BG_TTextAreaScrollPane(iTxtComments);
		// Minimum equals preferred, so GridBagLayout does not squeeze the three-row comments area
		// when space is short.
		lScpTxtComments.setMinimumSize(lScpTxtComments.getPreferredSize());

		JButton lBtnColor = new JButton(new AcChooseColor());
		JButton lBtnIcon = new JButton(new AcBrowseIcon());
		int lColorWidth = lBtnColor.getPreferredSize().width;
		int lIconWidth = lBtnIcon.getPreferredSize().width;
		// Both buttons get the wider preferred width so they line up in column 2; widths of 80 and
		// 95 give both 95, and equal widths change nothing.
		if (lColorWidth > lIconWidth)
		{
			lBtnIcon.setPreferredSize(new Dimension(lColorWidth, lBtnIcon.getPreferredSize().height));
		}
		else
		{
			if (lIconWidth > lColorWidth)
			{
				lBtnColor.setPreferredSize(new Dimension(lIconWidth, lBtnColor.getPreferredSize().height));
			}
		}

		JButton lBtnClearColor = new JButton(iAcClearColor);
		JButton lBtnClearIcon = new JButton(iAcClearIcon);

		// Column 0 holds the five captions, right-aligned on rows 0 to 4; the comments caption is
		// anchored to the top of its taller row.
		lConstraints = new GridBagConstraints();
		lConstraints.anchor = GridBagConstraints.EAST;
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;
		lConstraints.insets = new Insets(0, 0, 5, 5);
		lPnlMain.add(lLblName, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(lLblNickname, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(lLblColor, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(lLblIcon, lConstraints);

		lConstraints.anchor = GridBagConstraints.NORTHEAST;
		lConstraints.gridy++;
		lPnlMain.add(lLblComments, lConstraints);

		lConstraints = new GridBagConstraints();
		lConstraints.anchor = GridBagConstraints.WEST;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		// The text fields span columns 1 to 3 and stretch horizontally; weightx 1 gives them the
		// extra width when the dialog grows.
		lConstraints.gridwidth = 3;
		lConstraints.gridx = 1;
		lConstraints.gridy = 0;
		lConstraints.insets = new Insets(0, 0, 5, 0);
		lConstraints.weightx = 1;
		lPnlMain.add(iTxtName, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(iTxtNickname, lConstraints);

		// Skips the colour and icon rows, 2 and 3, so the comments area lands on row 4.
		lConstraints.gridy += 3;
		lPnlMain.add(lScpTxtComments, lConstraints);

		// On rows 2 and 3, column 1 holds the preview, column 2 the choose or browse button and
		// column 3 the clear button.
		lConstraints = new GridBagConstraints();
		lConstraints.anchor = GridBagConstraints.EAST;
		lConstraints.gridx = 1;
		lConstraints.gridy = 2;
		lConstraints.insets = new Insets(0, 0, 5, 5);
		lPnlMain.add(iLblColor, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(iLblIcon, lConstraints);

		lConstraints = new GridBagConstraints();
		lConstraints.anchor = GridBagConstraints.WEST;
		lConstraints.gridx = 2;
		lConstraints.gridy = 2;
		lConstraints.insets = new Insets(0, 0, 5, 5);
		lPnlMain.add(lBtnColor, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(lBtnIcon, lConstraints);

		lConstraints = new GridBagConstraints();
		lConstraints.anchor = GridBagConstraints.WEST;
		lConstraints.gridx = 3;
		lConstraints.gridy = 2;
		lConstraints.insets = new Insets(0, 0, 5, 5);
		lPnlMain.add(lBtnClearColor, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(lBtnClearIcon, lConstraints);

		// The two checkboxes span all four columns on rows 5 and 6.
		lConstraints = new GridBagConstraints();
		lConstraints.anchor = GridBagConstraints.WEST;
		lConstraints.gridwidth = 4;
		lConstraints.gridx = 0;
		lConstraints.gridy = 5;
		lConstraints.insets = new Insets(5, 0, 0, 0);
		lPnlMain.add(iChkMilestone, lConstraints);

		lConstraints.gridy++;
		lPnlMain.add(iChkPrdStatus, lConstraints);
		
		setContent(lPnlMain);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		// The packed size becomes the minimum, so the dialog can grow but not shrink below its
		// layout.
		setMinimumSize(getSize());
	}

	/** Returns the displayed definition */
	public MS_TNameWrapper getMilestoneDefinition() throws IOException
	{
		MS_TNameWrapper lReturn = new MS_TNameWrapper();
		// A disabled name field means a definition was loaded and the field shows a translation,
		// so the stored raw name is used. An enabled blank field gives a null name.
		if(iTxtName.isEnabled())
		{
		lReturn.setName(getMSDefName());
		}
		else
		{
			lReturn.setName(iName);
		}
		lReturn.setNickname(getMSDefNickname());
		lReturn.setColor(iColor);
		lReturn.setComments(getMSDefComments());
		// With no icon, the wrapper's icon is simply not set.
		if (iIcon != null)
		{
			ByteArrayOutputStream lBaos = new ByteArrayOutputStream();
			ImageIO.write(iIcon, "png", lBaos);
			lReturn.setIcon(lBaos.toByteArray());
		}
		
		//Set the usage
		short lUsage = 0;
		lUsage +=(iChkPrdStatus.isSelected())?1:0;
		lUsage= (short) (lUsage<<1);
		lUsage +=(iChkMilestone.isSelected())?1:0;
		if(lUsage==0){
			lUsage=1;
		}			
		lReturn.setUsage(lUsage);
		
		//set the type
		lReturn.setType(iType);
		return lReturn;
	}

	/** Sets the displayed definition */
	public void setMilestoneDefinition(MS_TNameWrapper pMSDef) throws IOException
	{
		// The name field is disabled here and stays so, which makes getMilestoneDefinition return
		// this raw name instead of the translated text.
		iName=pMSDef.getName();
		iTxtName.setText(Loc.translate(iName));
		iTxtName.setEnabled(false);
		iTxtNickname.setText(pMSDef.getNickname());
		iTxtComments.setText(pMSDef.getComments());
		setMSDefColor(pMSDef.getColor());
		byte[] lIcon = pMSDef.getIcon();
		// Null or empty bytes clear the preview; if ImageIO.read cannot decode the bytes it
		// returns null, which clears the icon too.
		if (lIcon != null && lIcon.length > 0)
		{
			ByteArrayInputStream lBais = new ByteArrayInputStream(lIcon);
			setMSDefIcon(ImageIO.read(lBais));
		}
		else
		{
			setMSDefIcon(null);
		}
	
		//Set the Usage
		short lUsage = pMSDef.getUsage();
		// Decodes the same bits: usage 3 checks both boxes, 2 only product status, 0 neither.
		this.iChkMilestone.setSelected((lUsage&1)==1);
		this.iChkPrdStatus.setSelected(((short)(lUsage>>1)&1)== 1 );
		
		//Set the type
		this.iType = pMSDef.getType();		
	}

	/**
	 * A null colour restores the empty bordered swatch and disables clearing; a colour fills the
	 * swatch and enables clearing.
	 */
	protected void setMSDefColor(Color pColor)
	{
		iColor = pColor;
		if (iColor == null)
		{
			iLblColor.setBorder(sEtchedBorderRaised);
			iLblColor.setBackground(null);
			iAcClearColor.setEnabled(false);
		}
		else
		{
			iLblColor.setBorder(null);
			iLblColor.setBackground(iColor);
			iAcClearColor.setEnabled(true);
		}
	}

	/**
	 * Same rule as for the colour: null shows the empty bordered preview with clearing disabled,
	 * an image shows it and enables clearing.
	 */
	protected void setMSDefIcon(BufferedImage pIcon)
	{
		iIcon = pIcon;
		if (iIcon == null)
		{
			iLblIcon.setBorder(sEtchedBorderRaised);
			iLblIcon.setIcon(null);
			iAcClearIcon.setEnabled(false);
		}
		else
		{
			iLblIcon.setBorder(null);
			iLblIcon.setIcon(new ImageIcon(iIcon));
			iAcClearIcon.setEnabled(true);
		}
	}

	/**
	 * Returns the trimmed text, or null when it is blank, so a name of only spaces counts as
	 * missing; the nickname and comments getters follow the same rule.
	 */
	protected String getMSDefName()
	{
		String lReturn = iTxtName.getText().trim();
		if (lReturn == null || lReturn.equals(""))
		{
			lReturn = null;
		}
		return lReturn;
	}

	protected String getMSDefNickname()
	{
		String lReturn = iTxtNickname.getText().trim();
		if (lReturn == null || lReturn.equals(""))
		{
			lReturn = null;
		}
		return lReturn;
	}

	protected String getMSDefComments()
	{
		String lReturn = iTxtComments.getText().trim();
		if (lReturn == null || lReturn.equals(""))
		{
			lReturn = null;
		}
		return lReturn;
	}

	public void yes()
	{
		// A blank name shows an error and leaves the dialog open with iOption unchanged.
		if (getMSDefName() == null)
		{
			Msg.error(this, "sd.dlg.err.namemissing");
		}
		else
		{
			iOption = sOptionOK;
			super.yes();
		}
	}

	public void cancel()
	{
		iOption = sOptionCancel;
		super.cancel();
	}

	public int showDialog()
	{
		// Reset so a reused dialog reports sOptionError unless yes or cancel runs; for a modal
		// dialog setVisible blocks, so the return holds the user's choice.
		iOption = sOptionError;
		setVisible(true);
		return iOption;
	}

	private class AcChooseColor extends AbstractAction
	{

		public AcChooseColor()
		{
			putValue(NAME, Loc.translate("sd.dlg.act.cho"));
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			// The chooser returns null when cancelled, and the current colour is then kept.
			Color lColor = JColorChooser.showDialog(SD_TDialog.this, Loc.translate("sd.dlg.coldlg.tit"), iColor);
			if (lColor != null)
			{
				setMSDefColor(lColor);
			}
		}

	}

	private class AcClearColor extends AbstractAction
	{

		public AcClearColor()
		{
			putValue(NAME, Loc.translate("sd.dlg.act.cle"));
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			setMSDefColor(null);
		}

	}

	private class AcBrowseIcon extends AbstractAction
	{

		public AcBrowseIcon()
		{
			putValue(NAME, Loc.translate("sd.dlg.act.bro"));
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			// Built on first use only; the image filter is added once, beside the chooser's
			// default filter.
			if (iFilIcon == null)
			{
				iFilIcon = new JFileChooser();
				iFilIcon.setDialogTitle(Loc.translate("sd.dlg.fildlg.tit"));
				iFilIcon.setApproveButtonText(Loc.translate("sd.dlg.ok"));
				iFilIcon.addChoosableFileFilter(new ImageFilter());
			}
			int lReturnOption = iFilIcon.showDialog(SD_TDialog.this, null);
			if (lReturnOption == JFileChooser.APPROVE_OPTION)
			{
				// Get the file that has been selected
				File lFil = iFilIcon.getSelectedFile();
				try
				{
					BufferedImage lInputIcon = ImageIO.read(lFil);
					// ImageIO.read returns null when no installed reader understands the file, and
					// the error lists the reader format names.
					if (lInputIcon == null)
					{
						Vector lVctImageFormatNames = new Vector();
						String[] lImageFormatNames = ImageIO.getReaderFormatNames();
						for (int i = 0; i < lImageFormatNames.length; i++)
						{
							lVctImageFormatNames.addElement(lImageFormatNames[i]);
						}
						Msg.error(SD_TDialog.this, "sd.dlg.err.imageformat", lVctImageFormatNames.toString());
					}
					else
					{
						BufferedImage lOutputIcon;
						// Any image that is not exactly 14x14 is redrawn on a transparent 14x14
						// canvas. Each side is capped at 14 and centred when smaller, so a 10x20
						// image is drawn at x=2, y=0 as 10x14, squeezed rather than cropped, and a
						// 20x20 image is scaled to 14x14.
						if (lInputIcon.getWidth() != sIconWidth || lInputIcon.getHeight() != sIconHeight)
						{
							int lVisibleWidth = sIconWidth;
							if (lInputIcon.getWidth() < sIconWidth)
							{
								lVisibleWidth = lInputIcon.getWidth();
							}
							int lVisibleHeight = sIconHeight;
							if (lInputIcon.getHeight() < sIconHeight)
							{
								lVisibleHeight = lInputIcon.getHeight();
							}
							int lX = 0;
							int lY = 0;
							if (lVisibleWidth < sIconWidth)
							{
								lX = (sIconWidth - lVisibleWidth) / 2;
							}
							if (lVisibleHeight < sIconHeight)
							{
								lY = (sIconHeight - lVisibleHeight) / 2;
							}
							lOutputIcon = new BufferedImage(sIconWidth, sIconHeight, BufferedImage.TYPE_INT_ARGB);
							Graphics2D lOutputGraphics2D = (Graphics2D) lOutputIcon.getGraphics();
							lOutputGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
							lOutputGraphics2D.drawImage(lInputIcon, lX, lY, lVisibleWidth, lVisibleHeight, null);
							lOutputGraphics2D.dispose();
						}
						else
						{
							lOutputIcon = lInputIcon;
						}
						setMSDefIcon(lOutputIcon);
					}
				} catch (IOException pIO)
				{
					// Read failures are only printed, and the current icon stays unchanged.
					pIO.printStackTrace();
				}
			}
		}

	}

	private class AcClearIcon extends AbstractAction
	{

		public AcClearIcon()
		{
			putValue(NAME, Loc.translate("sd.dlg.act.cle"));
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			setMSDefIcon(null);
		}

	}

	private class ImageFilter extends FileFilter
	{

		/**
		 * Reader format names, compared in lower case with the file's extension.
		 */
		private final String[] sSupportedExtensions = ImageIO.getReaderFormatNames();

		/** Accepts directories and files with a readable image extension */
		public boolean accept(File pFile)
		{
			if (pFile.isDirectory())
			{
				return true;
			}
			String lExtension = getExtension(pFile);
			if (lExtension != null)
			{
				for (int i = 0; i < sSupportedExtensions.length; i++)
				{
					if (lExtension.equals(sSupportedExtensions[i].toLowerCase()))
					{
						return true;
					}
				}
			}
			return false;
		}

		/** Returns the description of this filter */
		public String getDescription()
		{
			return Loc.translate("sd.dlg.fildlg.imgfilterdesc");
		}

		private String getExtension(File pFile)
		{
			String lReturn = null;
			String lFileName = pFile.getName();
			int i = lFileName.lastIndexOf('.');
			// i > 0 rejects names that start with their only dot, such as ".png", and the upper
			// bound rejects a trailing dot; "photo.PNG" yields "png".
			if ((i > 0) && (i < lFileName.length() - 1))
			{
				lReturn = lFileName.substring(i + 1).toLowerCase();
			}
			return lReturn;
		}

	}
	/**
	 * setUsage(1) checks and hides the milestone box, so after this call both checkboxes are
	 * hidden and the milestone flag is set.
	 */
	public void noBSProductsLic()
	{
		this.iChkPrdStatus.setVisible(false);
		setUsage(new Short((short)1));
	}
	
	/**
	 * 1 checks and hides the milestone box, 2 checks and hides the product box, and other values
	 * change neither. Null shows both again without changing their state, and the dialog is then
	 * repacked to fit the visible boxes.
	 */
	public void setUsage (Short pUsage)
	{
		if (pUsage != null)
		{
			if (pUsage.shortValue() == 1)
			{
				this.iChkMilestone.setSelected(true);
				this.iChkMilestone.setVisible(false);
			} else if (pUsage.shortValue() == 2)
			{
				this.iChkPrdStatus.setSelected(true);
				this.iChkPrdStatus.setVisible(false);
			}
		}
		else
		{
			this.iChkMilestone.setVisible(true);
			this.iChkPrdStatus.setVisible(true);
		}
		pack();
		setMinimumSize(getPreferredSize());
		setSize(getPreferredSize());
	}
}
