/*
 * Builds a Swing options panel for the GRS2PDFNative conversion and keeps its widgets in step with
 * a GRS2PDFNative_TOptionsModel. The version combo box and the two check boxes are TGC widgets
 * bound to model options by name. Two inner panels of radio buttons read and write four numeric
 * options themselves: ReuseConversions, ExternalFilesToOutputDir, ExternalImagesToOutputDir and
 * EmbedImages, each holding 0, 1 or 2. Each radio click writes one option and then re-reads the
 * model through the inner panel's update(), so the model decides which button shows as selected. A
 * click on the text label beside a radio button is forwarded to that button's doClick.
 */
package com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class GRS2PDFNative_TOptionsPanel
extends TGF_TAbstractOptionsPanel
{
	/**
	 * The object the superclass was constructed with, cast to its concrete type so its option
	 * getters and setters can be called; it is assigned only after super returns.
	 */
	private GRS2PDFNative_TOptionsModel iModel;
	private TGC_TComboBox iCoB_version;
	private TGC_TCheckBox iChB_failIfFontNotFound;
	private TGC_TCheckBox iChB_failIfImageNotFound;
	private TExternalReferencesPanel iExtRefPanel;
	private TExternalImagesPanel iExtImgPanel;

	/**
	 * Values stored under "ScopeVersion", built in the same order as sChoicesLoc: index 0 pairs
	 * "Scope3" with its translated label and index 1 pairs "Scope4".
	 */
	private static Vector<String>iChoices;
	private static final String[] sChoicesLoc;
	
	static
	{
		// Runs once when the class loads; the translation database is added before the translate
		// calls below look up their keys.
		Loc.addDatabase("grs2pdfnative");
		
		iChoices = new Vector<String>(2);
		iChoices.add("Scope3");
		iChoices.add("Scope4");
		
		sChoicesLoc = new String[] {Loc.translate("GRS2PDFNative.version.scope3"), Loc.translate("GRS2PDFNative.version.scope4")};
	}

	/**
	 * aY is the grid row of the first line this panel lays out; the later lines follow on rows
	 * aY+1 through aY+5.
	 */
	public
	GRS2PDFNative_TOptionsPanel(int aY)
		throws Exception
	{
		super(new GRS2PDFNative_TOptionsModel());
		iModel = (GRS2PDFNative_TOptionsModel) getModel();
		preparePanel(aY);
	}

	/**
	 * Same as the other constructor, with the layout starting at row 0.
	 */
	public
	GRS2PDFNative_TOptionsPanel()
		throws Exception
	{
		super(new GRS2PDFNative_TOptionsModel());
		iModel = (GRS2PDFNative_TOptionsModel) getModel();
		preparePanel(0);
	}

	public void
	preparePanel(int aY)
		throws Exception
	{
		iModel.setAllowPublicParameters(true);

		iExtRefPanel = new TExternalReferencesPanel();
		iExtImgPanel = new TExternalImagesPanel();
		
		// Both check boxes are bound through the model to the options named by their third
		// argument; their state is read back in update().
		iChB_failIfFontNotFound = new TGC_TCheckBox(iModel, Loc.translate("GRS2PDFNative.panel.caption.FailIfFontNotFound"), "FailIfFontNotFound", false);
		iChB_failIfImageNotFound = new TGC_TCheckBox(iModel, Loc.translate("GRS2PDFNative.panel.caption.FailIfImageNotFound"), "FailIfImageNotFound", false);
		
		JPanel extPanel = new JPanel();
		// One row with two equal columns 10 pixels apart, so the references panel and the images
		// panel share the width evenly.
		extPanel.setLayout(new GridLayout(1,2,10,0));
		extPanel.add(iExtRefPanel);
		extPanel.add(iExtImgPanel);
	
		
		// Version: Scope3 or Scope4
		JLabel l_version = new JLabel(Loc.translate("GRS2PDFNative.lab.version"));
		iCoB_version = new TGC_TComboBox(iModel, "ScopeVersion",
			iChoices, sChoicesLoc);
		JLabel help = new JLabel(Loc.translate("GRS2PDFNative.lab.help"), BG_TImageIcon.LoadImageFor ("info_14x14.png"), SwingConstants.LEFT);

		setLayout(new GridBagLayout());
		// One constraints object is reused for every row. GridBagLayout stores a copy on each add,
		// so a field changed afterwards affects only later components. Values left set, such as
		// gridwidth 2 and a top inset of 6, carry on to every following row.
		GridBagConstraints c = new GridBagConstraints();

		// Line 1: Version
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		// Worked rows for aY = 3: version on row 3, the two side-by-side panels on row 4, the font
		// check box on 5, the image check box on 6, the separator on 7 and the help label on 8.
		c.gridy = aY;
		add(l_version, c);
		
		c.insets.left = 6;
		// The combo box sits in column 1, 6 pixels right of its label, and weightx 1.0 gives that
		// column the spare width.
		c.gridx = 1;
		c.weightx = 1.0;
		
		add(iCoB_version,c);

		// Line 2: external references and external images
		c.insets.left = 0;
		c.insets.top = 6;
		c.gridy += 1;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		// Only this row gets weighty 1.0, so extra height goes to the two radio panels; it is
		// reset to 0 just after.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(extPanel, c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;

		// Line 3: failIfFontNotFound
		c.gridy += 1;
		add(iChB_failIfFontNotFound, c);

		// Line 4: failIfImageNotFound
		c.gridy += 1;
		add(iChB_failIfImageNotFound, c);

		// Line 5: separator line
		c.gridy += 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JSeparator(), c);

		// Line 6: Help
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy += 1;
		add(help, c);

		// Adds an empty 10-pixel margin on all four sides.
		setBorder(new EmptyBorder(10,10,10,10));
	}

	public TGFS_TPublicParametersModel
	getPublicParametersModel()
	{
		// Returns null while iModel is still unset, which is the case if this is reached from the
		// superclass constructor before this class's constructor assigns the field.
		if (iModel == null)
			return null;
		return iModel.getPublicParametersModel();
	}

	public void
	update()
	{
		// Re-reads every widget from the model in this order. An exception is printed and not
		// rethrown, so the widgets after the failing one keep their old state.
		try
		{
			iExtRefPanel.update();
			iExtImgPanel.update();
			iCoB_version.update();
			iChB_failIfFontNotFound.update();
			iChB_failIfImageNotFound.update();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void
	launch()
	{
	}
	
	
	/**
	 * Offers the options "ExternalFilesToOutputDir" and "ReuseConversions" with three radio
	 * buttons each, and a separate multi-line label for each button in the next column.
	 */
	private class TExternalReferencesPanel extends JPanel
	{
		private JRadioButton iReuseNever;
		private EG_TMultiLineLabel iLReuseNever;
		private JRadioButton iReuseRecent;
		private EG_TMultiLineLabel iLReuseRecent;
		private JRadioButton iReuseAlways;
		private EG_TMultiLineLabel iLReuseAlways;
		private JRadioButton iCopyIfRelative;
		private EG_TMultiLineLabel iLCopyIfRelative;
		private JRadioButton iCopyAlways;
		private EG_TMultiLineLabel iLCopyAlways;
		private JRadioButton iCopyNever;
		private EG_TMultiLineLabel iLCopyNever;

		/**
		 * Heading lab_exp goes on row 0 across both columns, the copy buttons on rows 1 to 3,
		 * heading lab_conv on row 4 and the reuse buttons on rows 5 to 7. Buttons sit in column 0,
		 * indented 36 pixels, with their labels in column 1. One RBListener and one MListener
		 * instance serve all six buttons and labels and tell them apart by event source.
		 */
		public TExternalReferencesPanel() throws Exception
		{
			iReuseNever = new JRadioButton();
			iLReuseNever = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.ReuseNever"));
			
			iReuseRecent = new JRadioButton();
			iLReuseRecent = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.ReuseIfRecent"));
			
			iReuseAlways = new JRadioButton();
			iLReuseAlways = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.ReuseAlways"));
			
			iCopyIfRelative = new JRadioButton();
			iLCopyIfRelative = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyIfRelativeExtRefs"));
			
			iCopyAlways = new JRadioButton();
			iLCopyAlways = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyAlwaysExtRefs"));
			
			iCopyNever = new JRadioButton();
			iLCopyNever = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyNeverExtRefs"));

			EG_TMultiLineLabel lab_exp = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.lab.exportextrefs"));
			EG_TMultiLineLabel lab_conv = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.lab.converting"));
			
			RBListener l = new RBListener();
			
			iReuseRecent.addActionListener(l);
			iReuseAlways.addActionListener(l);
			iReuseNever.addActionListener(l);
			
			iCopyIfRelative.addActionListener(l);
			iCopyAlways.addActionListener(l);
			iCopyNever.addActionListener(l);
			
			
			MListener lab1 = new MListener();
			iLCopyIfRelative.addMouseListener(lab1);
			iLCopyAlways.addMouseListener(lab1);
			iLCopyNever.addMouseListener(lab1);
			
			iLReuseRecent.addMouseListener(lab1);
			iLReuseAlways.addMouseListener(lab1);
			iLReuseNever.addMouseListener(lab1);
			
			
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder(Loc.translate("GRS2PDFNative.panel.caption.extrefs")));
			
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 6, 0, 0);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(lab_exp, c);
			c.fill = GridBagConstraints.NONE;
			
			c.gridwidth = 1;
			c.insets.left = 36;
			c.insets.top = 6;
			c.gridy = 1;
			c.weightx = 0.0;
			add(iCopyIfRelative, c);
			c.gridy = 2;
			add(iCopyAlways,c);
			c.gridy = 3;
			add(iCopyNever, c);
			
			c.gridy = 4;
			c.insets.left = 6;
			c.gridwidth = 2;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL; 
			add(lab_conv,c);
			c.fill = GridBagConstraints.NONE;
			
			c.gridwidth = 1;
			c.weightx = 0;
			
			c.gridy = 5;
			c.insets.left = 36;
			c.insets.top = 6;
			add(iReuseRecent,c);
			c.gridy = 6;
			add(iReuseAlways,c);
			c.gridy = 7;
			// weighty 1.0 on the last row takes any extra height, keeping rows 0 to 7 packed at
			// the top.
			c.weighty = 1.0;
			add(iReuseNever,c);
		
			c.insets.left = 2;
			c.gridy = 1;
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 0.0;
			add(iLCopyIfRelative, c);
			c.gridy = 2;
			add(iLCopyAlways,c);
			c.gridy = 3;
			add(iLCopyNever,c);
		
			c.gridy = 5;
			add(iLReuseRecent,c);
			c.gridy = 6;
			add(iLReuseAlways,c);
			c.gridy = 7;
			c.weighty = 1.0;
			add(iLReuseNever,c);
		}
		
		public void
		update()
		{
			// The option value picks the button: 0 selects iReuseNever, 1 iReuseRecent and 2
			// iReuseAlways; a value outside 0 to 2 leaves all three cleared. Both options are
			// expected to come back as BG_TUInt32.
			int aStatus = ((BG_TUInt32)iModel.getOption("ReuseConversions")).intValue();
			
			iReuseNever.setSelected(aStatus==0);
			iReuseRecent.setSelected(aStatus==1);
			iReuseAlways.setSelected(aStatus==2);
			
			// For the copy group, 0 means never, 1 means if relative and 2 means always; this
			// order differs from the layout, which puts iCopyIfRelative first.
			aStatus = ((BG_TUInt32)iModel.getOption("ExternalFilesToOutputDir")).intValue();
			
			iCopyNever.setSelected(aStatus==0);
			iCopyIfRelative.setSelected(aStatus==1);
			iCopyAlways.setSelected(aStatus==2);
		}
		
		/**
		 * The buttons are not in a ButtonGroup, so only one per group stays selected because
		 * update() runs after each click that writes a value.
		 */
		private class RBListener
		implements ActionListener
		{
			public void
			actionPerformed(ActionEvent aEvent)
			{
				// Example: clicking iReuseRecent stores ReuseConversions = 1, and update() then
				// selects only iReuseRecent.
				JRadioButton aB = (JRadioButton)aEvent.getSource();
				
				if (aB == iReuseNever)
					iModel.setOption("ReuseConversions",new BG_TUInt32(0L));

				else if (aB == iReuseRecent)
					iModel.setOption("ReuseConversions",new BG_TUInt32(1L));

				else if (aB == iReuseAlways)
					iModel.setOption("ReuseConversions",new BG_TUInt32(2L));
				
					
				else if (aB == iCopyNever)
					iModel.setOption("ExternalFilesToOutputDir", new BG_TUInt32(0L));

				else if (aB == iCopyIfRelative)
					iModel.setOption("ExternalFilesToOutputDir", new BG_TUInt32(1L));

				else if (aB == iCopyAlways)
					iModel.setOption("ExternalFilesToOutputDir", new BG_TUInt32(2L));
				
				
				// Outside a ButtonGroup, clicking an already-selected radio button deselects it.
				// This call selects it again from the model value and also clears the previously
				// chosen button.
				update();
			}
		}
		
		/**
		 * Makes each text label clickable: doClick on the matching button fires its action
		 * listener, so a label click goes through RBListener just as a button click does.
		 */
		private class MListener extends MouseAdapter 
		{
			public void
			mouseClicked(MouseEvent e)
			{
				// here the source is always one of the option labels
				EG_TMultiLineLabel lab = (EG_TMultiLineLabel)e.getSource();
				if ( lab == iLReuseNever)
					iReuseNever.doClick();
				else if ( lab == iLReuseRecent)
					iReuseRecent.doClick();
				else if ( lab == iLReuseAlways)
					iReuseAlways.doClick();
				else if ( lab == iLCopyNever)
					iCopyNever.doClick();
				else if ( lab == iLCopyIfRelative)
					iCopyIfRelative.doClick();
				else if ( lab == iLCopyAlways)
					iCopyAlways.doClick();
			}
		}
	}
	
	
	/**
	 * Uses the same two-group layout as TExternalReferencesPanel, here for "EmbedImages" on rows 1
	 * to 3 and "ExternalImagesToOutputDir" on rows 5 to 7.
	 */
	private class TExternalImagesPanel extends JPanel
	{
		private JRadioButton iEmbedAllImages;
		private EG_TMultiLineLabel iLEmbedAllImages;
		private JRadioButton iEmbedSmallImages;
		private EG_TMultiLineLabel iLEmbedSmallImages;
		private JRadioButton iEmbedNoImages;
		private EG_TMultiLineLabel iLEmbedNoImages;
		private JRadioButton iCopyIfRelative;
		private EG_TMultiLineLabel iLCopyIfRelative;
		private JRadioButton iCopyAlways;
		private EG_TMultiLineLabel iLCopyAlways;
		private JRadioButton iCopyNever;
		private EG_TMultiLineLabel iLCopyNever;

		public TExternalImagesPanel() throws Exception
		{
			String aMaxSize;
			
			// Get the max size of an image embedded losslessly from the server configuration,
			// falling back to 640
			try 
			{
				// The key is built from the config server's tree name; for example, tree name
				// "srv1" gives "Resources/srv1/Brix/MaxSizeInternalImage".
				CFS_TProxy m = Finder.getConfigServer();
				String hostname = m.GetServerTreeName();
				aMaxSize = (String)m.Get("Resources/"+hostname+"/"+"Brix/MaxSizeInternalImage");
				if ( aMaxSize == null )
					aMaxSize = "640";
			}
			catch ( Exception ex )
			{
				// Any failure falls back to "640" after printing the stack trace. This includes a
				// stored value that is not a String, since the cast then throws
				// ClassCastException.
				ex.printStackTrace();
				aMaxSize = "640";
			}
			
			EG_TMultiLineLabel lab_emb = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.lab.embedimages"));
			
			iEmbedAllImages = new JRadioButton();
			iLEmbedAllImages = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.embedimages.all"));
			
			iEmbedSmallImages = new JRadioButton();
			// aMaxSize is only passed into this label's translated text; no option is set from it.
			iLEmbedSmallImages = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.embedimages.small",aMaxSize));
			
			iEmbedNoImages = new JRadioButton();
			iLEmbedNoImages = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.embedimages.none"));
			
			EG_TMultiLineLabel lab_oth = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.lab.copyother"));
			
			iCopyIfRelative = new JRadioButton();
			iLCopyIfRelative = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyIfRelativeImg"));
			
			iCopyAlways = new JRadioButton();
			iLCopyAlways = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyAlwaysImg"));
			
			iCopyNever = new JRadioButton();
			iLCopyNever = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyNeverImg"));

			RBListener l = new RBListener();
			
			iCopyIfRelative.addActionListener(l);
			iCopyAlways.addActionListener(l);
			iCopyNever.addActionListener(l);
			
			iEmbedAllImages.addActionListener(l);
			iEmbedSmallImages.addActionListener(l);
			iEmbedNoImages.addActionListener(l);
			
			MListener lab1 = new MListener();
			iLCopyIfRelative.addMouseListener(lab1);
			iLCopyAlways.addMouseListener(lab1);
			iLCopyNever.addMouseListener(lab1);
			
			iLEmbedAllImages.addMouseListener(lab1);
			iLEmbedSmallImages.addMouseListener(lab1);
			iLEmbedNoImages.addMouseListener(lab1);
			
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder(Loc.translate("GRS2PDFNative.tit.embedextimg")));
			
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 6, 0, 0);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(lab_emb, c);
			c.fill = GridBagConstraints.NONE;
			
			c.gridwidth = 1;
			c.insets.left = 36;
			c.insets.top = 6;
			c.gridy = 1;
			c.weightx = 0.0;
			add(iEmbedAllImages, c);
			c.gridy = 2;
			add(iEmbedSmallImages,c);
			c.gridy = 3;
			add(iEmbedNoImages, c);
			
			c.gridy = 4;
			c.insets.left = 6;
			c.gridwidth = 2;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL; 
			add(lab_oth,c);
			c.fill = GridBagConstraints.NONE;
			
			c.gridwidth = 1;
			c.weightx = 0;
			
			c.gridy = 5;
			c.insets.left = 36;
			c.insets.top = 6;
			add(iCopyIfRelative,c);
			c.gridy = 6;
			add(iCopyAlways,c);
			c.gridy = 7;
			c.weighty = 1.0;
			add(iCopyNever,c);
		
			c.insets.left = 2;
			c.gridy = 1;
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 0.0;
			add(iLEmbedAllImages, c);
			c.gridy = 2;
			add(iLEmbedSmallImages,c);
			c.gridy = 3;
			add(iLEmbedNoImages,c);
		
			c.gridy = 5;
			add(iLCopyIfRelative,c);
			c.gridy = 6;
			add(iLCopyAlways,c);
			c.gridy = 7;
			c.weighty = 1.0;
			add(iLCopyNever,c);
		}
		
		public void
		update()
		{
			// A value of 0 selects iCopyNever, 1 iCopyIfRelative and 2 iCopyAlways; an
			// out-of-range value clears all three. EmbedImages below maps 0 to none, 1 to small
			// and 2 to all.
			int aStatus = ((BG_TUInt32)iModel.getOption("ExternalImagesToOutputDir")).intValue();
			
			iCopyNever.setSelected(aStatus==0);
			iCopyIfRelative.setSelected(aStatus==1);
			iCopyAlways.setSelected(aStatus==2);
			
			aStatus = ((BG_TUInt32)iModel.getOption("EmbedImages")).intValue();
			
			iEmbedNoImages.setSelected(aStatus==0);
			iEmbedSmallImages.setSelected(aStatus==1);
			iEmbedAllImages.setSelected(aStatus==2);
		}
		
		private class RBListener
		implements ActionListener
		{
			public void
			actionPerformed(ActionEvent aEvent)
			{
				JRadioButton aB = (JRadioButton)aEvent.getSource();
				// -1 marks a value as not chosen, and at most one branch below sets either one to
				// 0 to 2. Example: clicking iEmbedSmallImages sets altEmbed = 1 with altCopy still
				// -1, so only EmbedImages is written. If the source is none of the six buttons,
				// both stay -1 and nothing is written.
				int altEmbed = -1, altCopy = -1;
				
				if (aB == iCopyNever)
					altCopy = 0;

				else if (aB == iCopyIfRelative)
					altCopy = 1;

				else if (aB == iCopyAlways)
					altCopy = 2;

				else if (aB == iEmbedNoImages)
					altEmbed = 0;

				else if (aB == iEmbedSmallImages)
					altEmbed = 1;
				
				else if (aB == iEmbedAllImages)
					altEmbed = 2;
				
				// be sure only one option is changed at once
				if ( altCopy >= 0 && altEmbed < 0 )
					iModel.setOption("ExternalImagesToOutputDir", new BG_TUInt32(altCopy));
				else if ( altCopy < 0 && altEmbed >= 0 )
					iModel.setOption("EmbedImages", new BG_TUInt32(altEmbed));
				
				
				// As in the references panel, this re-selects the clicked button and clears the
				// other two in its group, since the buttons share no ButtonGroup.
				update();
			}
		}
		
		/**
		 * Forwards a click on any of the six labels to its button's doClick, which runs
		 * RBListener.
		 */
		private class MListener extends MouseAdapter 
		{
			public void
			mouseClicked(MouseEvent e)
			{
				// here the source is always one of the option labels
				EG_TMultiLineLabel lab = (EG_TMultiLineLabel)e.getSource();
				if ( lab == iLCopyNever)
					iCopyNever.doClick();
				else if ( lab == iLCopyIfRelative)
					iCopyIfRelative.doClick();
				else if ( lab == iLCopyAlways)
					iCopyAlways.doClick();
				else if ( lab == iLEmbedNoImages)
					iEmbedNoImages.doClick();
				else if ( lab == iLEmbedSmallImages)
					iEmbedSmallImages.doClick();
				else if ( lab == iLEmbedAllImages)
					iEmbedAllImages.doClick();
			}
		}
	}
}
