/*
 * Lets the user choose substitute fonts for Roman and Japanese text, and whether a job fails when
 * a font is missing. Font lists come from the font server once and are kept in static fields
 * shared by every instance. The flag sP guards this, and F5 on either combo clears it and reloads.
 * update() reads the current options, fills both combos with sorted names, restores selections and
 * defaults FailIfFontNotFound to 1. The combo and checkbox listeners write each change back into
 * the model.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TToolTipRenderer;
import com.ralletor.bg.core.fontmanager.server.Font_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class PSIn_TMissingFontsPanel extends JPanel{
    private psin_toptionsmodel iModel;

    JComboBox iCoB_SubstituteFont = new JComboBox();
    JLabel    iL_SubstituteFont;
    JComboBox iCoB_SubstituteFontJ= new JComboBox();
    JLabel    iL_SubstituteFontJ;
    JCheckBox iCB_FailIfFontNotFound;

    String    iOther_SubstituteFont;
    String    iOther_SubstituteFontJ;
    int     iOther_FailIfFontNotFound;

    /**
     * Static flag shared by all instances: 0 means the next update must fetch the font lists, and
     * update sets it to 1 before fetching.
     */
    private static int sP=0;
    /**
     * After a successful fetch, holds two Vectors: index 0 has Roman font entries and index 1 has
     * Japanese ones.
     */
    static Vector sfonts = new Vector();
    static Vector sroman = new Vector();
    static Vector sjapanese = new Vector();
    
    /**
     * Created during field initialisation, so they exist before the constructor registers them.
     */
    CheckBoxListener iCB_listener = new CheckBoxListener();
    ComboBoxListener iCoB_listener = new ComboBoxListener();

    public PSIn_TMissingFontsPanel(TGF_TAbstractOptionsModel model) {
       	
        iModel = (psin_toptionsmodel)model;
	
	iL_SubstituteFont = new JLabel(Loc.translate("psin.other.caption.L_SubstituteFont"));
        iCoB_SubstituteFont.addActionListener(iCoB_listener);
        // One action instance is bound to F5 on both combos and fires only while that combo has
        // focus.
        ActionListener ActList = new clearfontlist();
        iCoB_SubstituteFont.registerKeyboardAction(ActList,KeyStroke.getKeyStroke(KeyEvent.VK_F5,0) ,JComponent.WHEN_FOCUSED);
        iCoB_SubstituteFont.setRenderer(new FRPGen_TToolTipRenderer());

        iL_SubstituteFontJ = new JLabel(Loc.translate("psin.other.caption.L_SubstituteFontJ"));
        iCoB_SubstituteFontJ.registerKeyboardAction(ActList,KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),JComponent.WHEN_FOCUSED);
        iCoB_SubstituteFontJ.addActionListener(iCoB_listener);

        iCB_FailIfFontNotFound = new JCheckBox(Loc.translate("psin.other.caption.CB_FailIfFoundNotFound"));
        iCB_FailIfFontNotFound.addItemListener(iCB_listener);
	

        iCoB_SubstituteFont.setPreferredSize(new Dimension(160,21));
        iCoB_SubstituteFontJ.setPreferredSize(new Dimension(160,21));
        

	Dimension d = new Dimension();
        // Both labels get the same Dimension object, width 100 and height from the Japanese label,
        // so the label column has a fixed width.
        Dimension d1 = iL_SubstituteFontJ.getPreferredSize();
        d1.width = 100;
        iL_SubstituteFontJ.setPreferredSize(d1);
        iL_SubstituteFont.setPreferredSize(d1);
        layoutonpanel();

    }

    private void layoutonpanel() {

	setBorder(new TitledBorder(Loc.translate("psin.other.caption.SubstituteMissingFonts")));
        setLayout(new GridBagLayout());

	GridBagConstraints c1 = new GridBagConstraints();
        // c1 is used only for the checkbox row; its weights of 1.0 let that row absorb extra
        // space.
        c1.weightx = 1.0; c1.weighty=1.0;  c1.fill=GridBagConstraints.NONE;
	c1.anchor = GridBagConstraints.WEST;

	c1.insets = new Insets(0,5,0,3);
	
	/* Draw the Substitute Font part */

	GridBagConstraints c2 = new GridBagConstraints();
	c2.gridx=0; c2.gridy = 0;
	c2.insets = new Insets(0,4,0,4);
	c2.anchor = GridBagConstraints.NORTHEAST;

	c2.fill = GridBagConstraints.NONE;
	
	add(iL_SubstituteFont, c2);

	// c2 is reused, so only the fields set here change; insets carry over from earlier rows.
	c2.gridx=1; c2.gridy = 0;
	c2.fill = GridBagConstraints.HORIZONTAL;
	c2.anchor = GridBagConstraints.NORTHWEST;
	add(iCoB_SubstituteFont, c2);



	/* Draw the Japanese Substitute Font part */

	c2.gridx=0; c2.gridy = 1;
	c2.fill = GridBagConstraints.NONE;
	c2.anchor = GridBagConstraints.NORTHEAST;

	add(iL_SubstituteFontJ, c2);

	c2.gridx=1; c2.gridy = 1;
	c2.fill = GridBagConstraints.HORIZONTAL;
	c2.anchor = GridBagConstraints.NORTHWEST;
	add(iCoB_SubstituteFontJ,c2);

	/* Draw the Fail If Fonts are not found */

	c1.gridx = 0; c1.gridy = 2;
	c1.insets = new Insets(0,4,0,4);
	c1.gridwidth = 2;
	c1.fill   = GridBagConstraints.HORIZONTAL;
	add(iCB_FailIfFontNotFound, c1);

    }


    /**
     * Each entry from the proxy is a Vector. Index 2 "1" puts it in the Roman group. Index 2 "2"
     * with a non-empty index 7 puts it in the Japanese group, but only if findFontComposed for
     * that name plus "-83pv-RKSJ-H" returns non-zero. Other entries are dropped. Any exception
     * leaves sfonts as it was.
     */
    public void getFonts(){
	

	try{	
    		
		Font_TProxy proxy = new Font_TProxy(Finder.getHost());  
		Vector v = proxy.fontListPSIN (0,(BG_TURL) Finder.getConfigServer().Expand (
										      "Resources/bg_data_fonts_v040/RootDirectory"));  
    		
		/* parse v, with Roman fonts in group[0], Japanese fonts in group[1] */
		synchronized(v) {
		    // Each group is sized to hold every entry in v, so adding never needs to grow it.
		    Vector group[] = new Vector[]{new Vector(1+v.size()),new Vector(1+v.size())};
		    for(int i = 0; i < v.size(); i++){
			Vector e = (Vector)v.elementAt(i);
			synchronized(e) {
			    if(e.elementAt(2).equals("1"))
				group[0].addElement(e); // this fontgroup has only Roman
			    else if(e.elementAt(2).equals("2") && !e.elementAt(7).equals("")) {
				if(proxy.findFontComposed(e.elementAt(7).toString() + "-83pv-RKSJ-H","") != 0)
				    group[1].addElement(e);			
			    }

			}
		    }
		    // replace any previously loaded lists so a refresh shows the new ones
		    sfonts.removeAllElements();
		    // Order matters: update reads index 0 as the Roman list and index 1 as the Japanese
		    // list.
		    sfonts.addElement(group[0]);
		    sfonts.addElement(group[1]);    

		}
	

	}catch(Exception e){
	}




    }


    public void update() {
	try {
	    String font;
	    String fontj;
	    if(iModel.getOption("SubstituteFont") != null)
		font = (String)iModel.getOption("SubstituteFont");
	    else
		font = null;
	    if(iModel.getOption("SubstituteFontJ") != null)
		fontj = (String)iModel.getOption("SubstituteFontJ");
	    else
		fontj = null;

	    // The outer test skips the lock in the common case, and the inner test ensures only one
	    // thread fetches. Because sP is set before the fetch, a failed fetch is not retried until
	    // F5 clears it.
	    if (sP==0) {
		synchronized (PSIn_TOptionsPanel.class){
		    if (sP==0){
		    sP = 1;
		    getFonts();
		}
	    }
	    }

	    iCoB_SubstituteFont.removeAllItems();
	    iCoB_SubstituteFontJ.removeAllItems();

	    // If sfonts is empty after a failed fetch, elementAt throws. The outer catch absorbs it,
	    // the combos stay empty and the remaining steps are skipped.
	    sroman = (Vector)sfonts.elementAt(0);
	    sjapanese = (Vector)sfonts.elementAt(1);
	    
	    SortVector sort = new SortVector(new StringCompare());
	    SortVector sortj = new SortVector(new StringCompare());
	    
	    if(sroman!=null){
		for(int i=0;i<sroman.size();i++){
		    // The name shown is index 7 when non-empty, else index 6; e.g. index 7 "" and index 6
		    // "X" shows "X".
		    if(!((Vector)sroman.elementAt(i)).elementAt(7).equals(""))
			sort.addElement(((Vector)sroman.elementAt(i)).elementAt(7));
		    else
			sort.addElement(((Vector)sroman.elementAt(i)).elementAt(6));
		}
		sort.Sort();
		iCoB_SubstituteFont.setModel(new DefaultComboBoxModel(sort));
	    }
	    
	    if(sjapanese!=null){
		for(int k=0;k<sjapanese.size();k++){
		    if(!((Vector)sjapanese.elementAt(k)).elementAt(7).equals(""))
			sortj.addElement(((Vector)sjapanese.elementAt(k)).elementAt(7));
		    else
			sortj.addElement(((Vector)sjapanese.elementAt(k)).elementAt(6));
		}
		sortj.Sort();
		iCoB_SubstituteFontJ.setModel(new DefaultComboBoxModel(sortj));
	    }

	    // A stored option is re-selected in the combo; if absent, the cached value is set from the
	    // same null option.
	    if(font != null){
		iOther_SubstituteFont = font;
		iCoB_SubstituteFont.setSelectedItem(font);
	    }else
		iOther_SubstituteFont = (String)iModel.getOption("SubstituteFont");


	    if(fontj != null){
		iOther_SubstituteFontJ = fontj;
		iCoB_SubstituteFontJ.setSelectedItem(fontj);
	    }else{
		if(((String)iModel.getOption("SubstituteFontJ")) != null)
		iOther_SubstituteFontJ = (String)iModel.getOption("SubstituteFontJ");
	    }
	    
	    // A missing option gives NullPointerException and is stored as the default 1; a value of
	    // another type throws ClassCastException, which the outer catch absorbs.
	    try{
		iOther_FailIfFontNotFound = ((BG_TUInt32) iModel.getOption ("FailIfFontNotFound")).intValue();
	    } 
	    catch (NullPointerException ex)
		{
		    // Set a default
		    iOther_FailIfFontNotFound = 1;
		    iModel.setOption ("FailIfFontNotFound", new BG_TUInt32 (iOther_FailIfFontNotFound));
		}
	    
	    if (iOther_FailIfFontNotFound == 1) iCB_FailIfFontNotFound.setSelected(true);
	    else iCB_FailIfFontNotFound.setSelected(false);

	    iCoB_SubstituteFont.setEnabled(true);
	    
	    // The Japanese combo is enabled only when at least one Japanese font passed the check in
	    // getFonts.
	    if (sjapanese.size()>0)
		iCoB_SubstituteFontJ.setEnabled(true);
	    else
		iCoB_SubstituteFontJ.setEnabled(false);

	} catch (Exception e) { }

    }

    public void launch() {
    }

 
    public void print() {
    }

   
    /**
     * Clears the flag under the same lock used by update, so the update call that follows fetches
     * the lists again.
     */
    private class clearfontlist implements ActionListener {
        public void actionPerformed(ActionEvent e){
	    synchronized (PSIn_TOptionsPanel.class){
                sP = 0;
            }
	    update();
        }
    }


    /**
     * A null selection, as in an empty combo, is never written to the model.
     */
    class ComboBoxListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    try {
		if (iModel.getOptions() == null) return;

		Object source = e.getSource();
		if (source == iCoB_SubstituteFont) {
		    iOther_SubstituteFont = (String) iCoB_SubstituteFont.getSelectedItem();

		    if (iOther_SubstituteFont != null)
			iModel.setOption("SubstituteFont", iOther_SubstituteFont);

		}
		else if (source == iCoB_SubstituteFontJ) {
		    iOther_SubstituteFontJ = (String) iCoB_SubstituteFontJ.getSelectedItem();

		    if (iOther_SubstituteFontJ != null)
			iModel.setOption("SubstituteFontJ", iOther_SubstituteFontJ);
		}

	    } catch (Exception ex) { }
	}
    }

 /**
  * Stores the checkbox as 1 when selected and 0 when cleared, doing nothing while the model has no
  * options table.
  */
 class CheckBoxListener implements ItemListener {
     public void itemStateChanged(ItemEvent e) {
	 try {
	     if (iModel.getOptions() == null) return;

	     ItemSelectable it = e.getItemSelectable();
	     if (it == iCB_FailIfFontNotFound) {
		
	
		       if (iCB_FailIfFontNotFound.isSelected())
		       {

                          iOther_FailIfFontNotFound = 1;
		       }
		       else
                       {
                       	  iOther_FailIfFontNotFound = 0;
		       }

		       iModel.setOption("FailIfFontNotFound", new BG_TUInt32(iOther_FailIfFontNotFound));

	     } 

	 } catch (Exception ex) { }

     }
     
 }

}
