/*
 * Runs a modal wizard for creating a document: a name field above a three-card area (package style
 * gallery, dimensions, content), with OK, Cancel, Prev and Next buttons in a column to the right.
 * Choosing a gallery entry builds a fresh Design for that type, hands it to the dimension and
 * content cards, and enables or disables those cards. Prev and Next skip disabled cards, and the
 * default button follows whether a later card is reachable. After the dialog hides, callers read
 * getName and getDesign; a null design means the user cancelled or no type was chosen.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;
import com.ralletor.bg.pack.flexibles.JNI.Document;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class NewDocumentDialog extends ModalDialog {

	/**
	 * Card area holding iCards, where each card is shown by its component name: 0 is the gallery,
	 * 1 the dimensions, 2 the content. A card's enabled flag decides whether Prev and Next can
	 * reach it.
	 */
	private CardLayout	iVariableLayout;
	private JPanel	iVariablePanel;
	private GalleryPane iGallery;
	private JPanel[]	iCards;
	private DimensionPanel  iDimensionPanel;
	private ContentPanel	iContentPanel;
	private JButton iNextButton;
	private JButton iPrevButton;
	private JButton iOKButton;
	private JTextField iNameField;
	/**
	 * Design for the selected gallery type; null when nothing is selected or after cancel.
	 */
	private Design iDesign;
	private int	iVisibleCardIndex;
	
	public NewDocumentDialog(JFrame aParent) {
		super(Localization.translate("flexcad.newdocument.NewFlexibleDocument"), aParent);
	}
	
	public String getName() {
		return iNameField.getText();
	}
	
	public Design getDesign() {
		return iDesign;
	}
	
	/**
	 * Refreshes the suggested name each time the dialog is shown. The null check skips this before
	 * buildNamePanel has created the field.
	 */
	public void setVisible(boolean aValue) {
		if (aValue && iNameField != null) {
			iNameField.setText(Document.suggestName());
			iNameField.selectAll();
		}
		super.setVisible(aValue);
	}
	
	/**
	 * Order matters here: the buttons must exist before buildVariablePanel, because the gallery
	 * takes iNextButton as its default and typeChanged calls updateButtons.
	 */
	void buildContent() {
		JPanel m = new JPanel();
		
		getContentPane().add(m);
		m.setBorder(new EmptyBorder(16, 10, 16, 0));
		m.setLayout(new GridBagLayout());
		
		JPanel v = new JPanel();
		v.setLayout(new GridBagLayout());
		
		JPanel p1 = new JPanel();
		JPanel p2 = new JPanel();
		iVariablePanel = new JPanel();
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		v.add(p1, c);
		v.add(iVariablePanel, c);
		m.add(v);
		c.anchor = GridBagConstraints.NORTH;
		
		// v was added with default constraints and p2 ends the row, so the button column sits to
		// the right of v, anchored to the top.
		m.add(p2, c);
		
		buildButtonPanel(p2);
		
		buildNamePanel(p1);
		buildVariablePanel(iVariablePanel);
		// showCard needs iContentPanel, so it must run after buildVariablePanel.
		showCard(0);
		
		// Brings the design and card enabling into line with the gallery's initial selection,
		// which may be none.
		typeChanged();
	}
	
	void buildButtonPanel(JPanel p) {
		p.setLayout(new GridBagLayout());
		p.setBorder(new EmptyBorder(0, 10, 0, 10));
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		iOKButton = new TextButton(Localization.translate("flexcad.label.OK"));
		iOKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When the focused formatted field refuses to give up focus, the dialog stays
				// open. Hiding without cancel keeps iDesign, which signals that a document should
				// be created.
				if (!FormattedField.canReleaseFocus())
					return;
				
				setVisible(false);
			}
		});
		JButton cancelButton = new TextButton(Localization.translate("flexcad.label.Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		iPrevButton = new TextButton(Localization.translate("flexcad.label.Prev"));
		iPrevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!FormattedField.canReleaseFocus())
					return;
				int i;
				// Walks back to the nearest enabled card. For example, on card 2 with card 1
				// disabled it shows card 0; if no enabled card is found, nothing happens.
				for (i = iVisibleCardIndex; --i >= 0; ) {
					if (iCards[i].isEnabled()) {
						showCard(i);
						break;
					}
				}
			}
		});
		iNextButton = new TextButton(Localization.translate("flexcad.label.Next"));
		iNextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!FormattedField.canReleaseFocus())
					return;
				int i;
				// Same walk forward, stopping at the last index, 2.
				for (i = iVisibleCardIndex; ++i < iCards.length; ) {
					if (iCards[i].isEnabled()) {
						showCard(i);
						break;
					}
				}
			}
		});
		p.add(iOKButton, c);
		p.add(cancelButton, c);
		
		c.insets = new Insets(8, 0, 0, 0);
		p.add(iPrevButton, c);
		c.insets = new Insets(0, 0, 0, 0);
		p.add(iNextButton, c);
	}
	
	public void cancel() {
		iDesign = null; // Indicate that document creation was canceled
		setVisible(false);
	}
	
	/**
	 * aCard must be 0 to 2. The focus check runs again here because showCard is public and can be
	 * called from outside the buttons.
	 */
	public void showCard(int aCard) {
		if (!FormattedField.canReleaseFocus())
			return;
		
		iVisibleCardIndex = aCard;
		iVariableLayout.show(iVariablePanel, iCards[aCard].getName());
		iContentPanel.updateContentControls(true);
		updateButtons();
	}
	
	void buildNamePanel(JPanel aPanel) {
		aPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// The name label
		JLabel l = new JLabel(Localization.translate("flexcad.newdocument.Name:"));
		aPanel.add(l, c);
		
		// The name edit field
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 6, 0, 0);
		iNameField = new JTextField();
		iNameField.setColumns(25);
		iNameField.setText(Document.suggestName());
		iNameField.selectAll();
		aPanel.add(iNameField, c);
	}
	
	void buildVariablePanel(JPanel aPanel) {
		iVariableLayout = new CardLayout();
		aPanel.setLayout(iVariableLayout);
		iDimensionPanel = new DimensionPanel(true);
		iContentPanel = new ContentPanel(true);
		
		// This array order defines the wizard order and the indices 1 and 2 that typeChanged
		// enables.
		iCards = new JPanel[3];
		iCards[0] = newGalleryPanel();
		iCards[1] = iDimensionPanel;
		iCards[2] = iContentPanel;
		
		for (JPanel card : iCards) {
			aPanel.add(card, card.getName());
		}
		iVisibleCardIndex = 0;
	}
	
	JPanel newGalleryPanel() {
		Color aColor = Color.WHITE;
		
		JPanel p = new JPanel();
		p.setName("Style");
		p.setLayout(new GridBagLayout());
		p.setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0),
				Localization.translate("flexcad.newdocument.PackageStyle"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.ABOVE_TOP));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		
		iGallery = new GalleryPane(aColor);
		// This relies on buildButtonPanel having already created iNextButton.
		iGallery.setDefaultButton(iNextButton);
		final JScrollPane scrollPane = new JScrollPane(iGallery,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				
		scrollPane.getViewport().setBackground(aColor);
		p.add(scrollPane, c);
		
		iGallery.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				typeChanged();
			}
		});
		
		return p;
	}
	
	int getSelectedType() {
		// typeChanged treats a negative value as no selection.
		return iGallery.getSelection();
	}
	
	public void setType(int aType) {
		iGallery.select(aType, true);
	}
	
	void typeChanged() {
		int aType = getSelectedType();
		
		if (aType >= 0) {
			// A new Design object replaces the previous one on every selection change, and both
			// cards are rebound to it.
			iDesign = Design.newDesign(aType);
			iDimensionPanel.setDesign(iDesign);
			iContentPanel.setDesign(iDesign);
			iCards[1].setEnabled(true);
			// The content card is reachable only when the design has a "contenttype" field.
			iCards[2].setEnabled(iDesign.hasField("contenttype"));
		} else {
			iCards[1].setEnabled(false);
			iCards[2].setEnabled(false);
			iDesign = null;
		}
		
		updateButtons();
		// Repacks because enabling cards or changing the design can change the preferred size.
		pack();
	}
	
	/**
	 * Prev or Next is enabled only if some enabled card exists in that direction. For example, on
	 * card 1 with card 2 disabled, Prev is on and Next is off, so Enter maps to OK rather than
	 * Next.
	 */
	void updateButtons() {
		int i;
		
		iPrevButton.setEnabled(false);
		for (i = iVisibleCardIndex; --i >= 0; ) {
			if (iCards[i].isEnabled()) {
				iPrevButton.setEnabled(true);
				break;
			}
		}
		iNextButton.setEnabled(false);
		for (i = iVisibleCardIndex; ++i < iCards.length; ) {
			if (iCards[i].isEnabled()) {
				iNextButton.setEnabled(true);
				break;
			}
		}
		
		if (iNextButton.isEnabled())
			getRootPane().setDefaultButton(iNextButton);
		else
			getRootPane().setDefaultButton(iOKButton);
	}
}
