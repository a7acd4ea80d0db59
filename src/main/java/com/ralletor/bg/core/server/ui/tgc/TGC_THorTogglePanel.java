/*
 * Shows one row of mutually exclusive toggle buttons, each bound to a Boolean option of a
 * TGF_IOptions model. A click writes TRUE, or FALSE for a reversed option, into the model.
 * update() reads the options back into the selection, inverting reversed ones and treating a
 * missing value as FALSE. update(int) can then lock the panel to the current choice and mark that
 * choice with a small overlay image drawn in the button's bottom-right corner.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * @deprecated This class is obsolete.
 */
@Deprecated
public class TGC_THorTogglePanel
    extends JPanel {
    private TGF_IOptions iModel;
    private ExtButton[] iButtons;
    private String[] iOptionNames;
    private Boolean[] iReverseOption;

    private static Insets sToggleMargins = new Insets(2,2,2,2);

    /* aButtonData holds triples: icon, option name, reverse flag */
    public TGC_THorTogglePanel(TGF_IOptions aModel, Object[] aButtonData) {
	// Integer division sets the button count, so 7 entries give 2 buttons and the seventh entry is
	// ignored; the GridLayout holds them in a single row.
	super(new GridLayout(1,aButtonData.length/3));
	iModel = aModel;
	iButtons = new ExtButton[aButtonData.length/3];
	iOptionNames = new String[iButtons.length];
	iReverseOption = new Boolean[iButtons.length];
	ToggleListener tl = new ToggleListener();
	// Buttons share one ButtonGroup, so selecting one deselects the one selected before.
	ButtonGroup group = new ButtonGroup();

	for (int i = 0; i < iButtons.length; i++) {
	    iButtons[i] = new ExtButton((Icon)aButtonData[3*i]);
	    iOptionNames[i] = (String)aButtonData[3*i+1];
	    iReverseOption[i] = (Boolean)aButtonData[3*i+2];
	    group.add(iButtons[i]);
	    iButtons[i].setMargin(sToggleMargins);
	    iButtons[i].setFocusPainted(false);
	    iButtons[i].addActionListener(tl);

	    add(iButtons[i]);
	}
    }

    public TGF_IOptions getOptionsModel() {
	return iModel;
    }

    public String[] getOptionNames() {
	return iOptionNames;
    }

    public void update() {
	for (int i = 0; i < iButtons.length; i++) {
	    Boolean option = (Boolean)iModel.getOption(iOptionNames[i]);
	    if (option == null) {
		option = Boolean.FALSE;
	    }

	    // A reversed option shows its button selected when the model value is FALSE.
	    if(iReverseOption[i].booleanValue())
		    option = (option.booleanValue())?Boolean.FALSE:Boolean.TRUE;

	    iButtons[i].setSelected(option.booleanValue());
	    iButtons[i].setEnabled(true);
	    iButtons[i].update("");
	}
    }

    /**
     * Cases 1 and 2 first refresh from the model, then disable each unselected button and give the
     * selected one an overlay image name; any other value acts like update().
     */
    public void update(int aCase)
    {
	update();
	if(aCase == 1) // restrain dispatcher mode
	{
	    for (int i = 0; i < iButtons.length; i++) {
		if(iButtons[i].isSelected())
		    iButtons[i].update("dispatcher_parameter_13x13");
		else {
		    iButtons[i].setEnabled(false);
		    iButtons[i].update("");
		}
	    }
	}
	if(aCase == 2) // restrain dispatcher auto mode
	{
	    for (int i = 0; i < iButtons.length; i++) {
		if(iButtons[i].isSelected())
		    iButtons[i].update("job_parameter_9x8");
		else {
		    iButtons[i].setEnabled(false);
		    iButtons[i].update("");
		}
	    }
	}
    }

    public void launch() {
    }

    public void selectButton(int aButtonIndex) {
	int i;
	for (i = 0; i < iButtons.length; i++) {
	    if (i == aButtonIndex) {
		iButtons[i].setSelected(true);
	    } else {
		iButtons[i].setSelected(false);
	    }
	}
    }

    public void enableButtons(boolean aBoolean) {
	int i;
	for (i = 0; i < iButtons.length; i++) {
	    iButtons[i].setEnabled(aBoolean);
	}
    }

    private class ToggleListener
	implements ActionListener {
	public void actionPerformed(ActionEvent aEvent) {
	    JToggleButton b = (JToggleButton)aEvent.getSource();

	    for (int i = 0; i < iButtons.length; i++) {
		if (b == iButtons[i]) {
		    // Writes the value that update() shows as selected, so the model and the clicked
		    // button agree afterwards.
		    iModel.setOption(iOptionNames[i], (iReverseOption[i].booleanValue())?Boolean.FALSE:Boolean.TRUE);
		    break;
		}
	    }
	}
    }

    private static class ExtButton
	extends JToggleButton {
	/**
	 * Image name passed to BG_TImageIcon.LoadImageFor on every paint; update(String) replaces it.
	 */
	private String iIcon = "";

	ExtButton(Icon aIcon) {
	    super(aIcon);
	}

	public void update(String aString) {
	    iIcon = aString;
	}

	/**
	 * Paints the normal button first, then draws the image so its lower-right corner meets the
	 * button's lower-right corner.
	 */
	public void paint(Graphics g)
	{
	    super.paint(g);
	    Dimension d = getSize();
	    BG_TImageIcon icon = BG_TImageIcon.LoadImageFor(iIcon);
	    int w = icon.getIconWidth();
	    int h = icon.getIconHeight();
	    g.drawImage(icon.getImage(),
			d.width-w,
			d.height-h,
			null);
	}
    }
}
