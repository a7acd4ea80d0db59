/*
 * Edits the default job-creation settings that the JDF server keeps under the user config key
 * "JC". The first GetConfigPanel call builds two tabs: job name, location and copy-setup on one,
 * six category fields on the other. RecallConfigPanel loads the stored table into the widgets
 * through Model2GUI, and Consolidate writes the widgets back through GUI2Model. Both of those read
 * fields that Build creates, so the panel must be built first. The location is held in
 * iLocationVal with forward slashes for display and turned back to backslashes when saved.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TCopyFromPanel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJDFDlg;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class JDF_TCFSEdt extends CFS_TDefaultDummyPlugIn
{
    private JPanel iPanel;
    SN_TTextField iTJobName;
    PL_TCopyFromPanel iCopyFromPanel;
    JCheckBox iCBCopyFrom;
    private BG_TBG_TURL iLocation;
    /**
     * Location shown in the widget, with forward slashes; stays null when no directory is stored.
     */
    private String iLocationVal = null;
    /**
     * Index 0..5 corresponds to the stored keys Cat2XP..Cat7XP.
     */
    private JTextField iCats[] = new JTextField[6];
	
	/**
	 * Registers the "jobs" localization database when the class loads, before the constructor
	 * translates its caption; a failure is only printed.
	 */
	static 
    {
   	    try
		{
      	    Loc.addDatabase("jobs");
    	}
    	catch(Exception e)
    	{ 
    	    e.printStackTrace();
    	}
    }
	
	public JDF_TCFSEdt()
	{
	   super(Loc.translate("jdf.cap.defaultsettings"));
	} 
		

	public JPanel GetConfigPanel()
	{
	    // Builds once; later calls return the same panel.
	    if(iPanel==null)
	        Build();
	        
	    return iPanel;
	}

	
	public void RecallConfigPanel(JPanel aParent)
	{
	    // The parent is not used; stored values are reloaded on every recall, replacing any
	    // unsaved edits in the widgets.
	    Model2GUI();
	}
	
	
	public String Consolidate() throws Exception
	{
	    // Save problems are shown in dialogs inside GUI2Model, so this always returns null instead
	    // of throwing.
	    GUI2Model();
	    return null;
	}
	
    private void Build()
    {
        JPanel lPan1 = BuildJobCreationPanel();
        JPanel lPan2 = BuildCustomFieldsPanel();
        
        JTabbedPane lTabbedPane = new JTabbedPane();
        lTabbedPane.addTab(Loc.translate("jdf.tab.defsettings"), null, lPan1);
        lTabbedPane.addTab(Loc.translate("jdf.tab.customfields"), null, lPan2);

        iPanel = new JPanel(new BorderLayout());
        iPanel.setOpaque(false);
        iPanel.add(lTabbedPane, BorderLayout.CENTER);
    }

    //////////////////////////////////////////////////
    // the Custom fields panel
    //////////////////////////////////////////////////
    private JPanel BuildCustomFieldsPanel()
    {
        //first label column
        JLabel[] lLabels = new JLabel[iCats.length];
        // i runs 2..7, so i-2 fills indexes 0..5, while the label shows i-1, numbering the fields
        // 1..6 on screen.
        for (int i = 2; i <= 7; i++)
        {
            iCats[i - 2] = new JTextField(30);
            iCats[i - 2].setMargin(new Insets(0, 2, 0, 0));
            lLabels[i - 2] = new JLabel(Loc.translate("jdf.lab.cat", Integer.valueOf(i - 1)));
        }

        //the two remarks
        JTextArea[] lRemarks = new JTextArea[2];
        // The first remark uses key "jdf.lab.gen"; at i==1 a "2" is appended once, giving
        // "jdf.lab.gen2" for the second.
        String s = "jdf.lab.gen";
        for(int i=0; i<lRemarks.length; i++)
        {
            if(i==1)
                s += "2";
            lRemarks[i] = new JTextArea();
            lRemarks[i].setOpaque(false);
            lRemarks[i].setText(Loc.translate(s));
            lRemarks[i].setEditable(false);
            lRemarks[i].setBorder(null);
            lRemarks[i].setWrapStyleWord(true);
            lRemarks[i].setLineWrap(true);
            // The read-only text areas copy the first label's font and colours so they look like
            // labels yet still wrap.
            lRemarks[i].setFont(lLabels[0].getFont());
            lRemarks[i].setBackground(lLabels[0].getBackground());
            lRemarks[i].setForeground(lLabels[0].getForeground());
        }
        
        //compose!
        JPanel lPan = new JPanel(new GridBagLayout());
        lPan.setOpaque(false);
        GridBagConstraints lGC = new GridBagConstraints();
        lPan.setBorder(new EmptyBorder(10, 10, 10, 10));
        int off = 0;
        //First the remarks
        lGC.anchor = GridBagConstraints.NORTHWEST;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lGC.weightx = 1;
        lGC.gridwidth = 2;
        for(int i=0; i<lRemarks.length; i++)
        {
            // Remark 0 goes to row 0 and remark 1 to row 1+2=3 with 20 extra top inset, which is
            // removed after adding so later rows keep the base inset.
            if(i==1)
                off=2;
            if(i==1)
                lGC.insets.top = lGC.insets.top+20;
            lGC.gridy = i + off;
            lPan.add(lRemarks[i], lGC);
            if(i==1)
                lGC.insets.top = lGC.insets.top-20;
        }
        
        //The first labelcolumn
        lGC.gridwidth = 1;
        lGC.insets.top = 5;
        lGC.weightx = 0;
        lGC.fill = GridBagConstraints.NONE;
        lGC.anchor = GridBagConstraints.WEST;
        // Labels start at row 1; from i==2 the offset becomes 2, so rows are 1,2 then 4..7,
        // leaving row 3 for the second remark. Example: i=2 gives gridy 4.
        off=1;
        for (int i = 0; i < lLabels.length; i++)
        {
            if(i==2)
                off+=1;
            lGC.gridy = i + off;
            lPan.add(lLabels[i], lGC);
        }
        
        
        //The second textfieldcolumn
        lGC.gridx = 1;
        lGC.insets.left = 5;
        // Adds 30 to the right inset on the shared constraints, so it applies to all six fields
        // and the glue.
        lGC.insets.right = lGC.insets.right+30;
        lGC.anchor = GridBagConstraints.NORTHWEST;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lGC.weightx = 1;
        off=1;
        for(int i=0; i< iCats.length; i++)
        {
            if(i==2)
                off=off+1;
            lGC.gridy = i + off;
            lPan.add(iCats[i], lGC);
        }

        //the Glue at the end
        lGC.weighty = 1;
        lGC.gridwidth = 2;
        lGC.fill = GridBagConstraints.BOTH;
        lGC.gridx = 0;
        // Row 6+2=8 lies just below the last field (row 7); weighty 1 lets the glue absorb spare
        // height and keeps the fields at the top.
        lGC.gridy = iCats.length + 2;
        lPan.add(Box.createGlue(), lGC);
        
        return lPan;
    }

    //////////////////////////////////////////////////
    // the JDF Creation panel
    //////////////////////////////////////////////////
    private JPanel BuildJobCreationPanel()
    {
        ///////////////
        // 1st block
        ///////////////
        T_TName lTName;
        
        //Location directory combo box
        lTName = new T_TName();
        // Fills the folder choices offered by the location widget.
        PL_TJDFDlg.FillJobFolderBag(lTName);
        iLocation = new BG_TBG_TURL(true, false, true, false);
        try
        {
            iLocation.allowTemplate(lTName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        iLocation.SetDirOnly(true);
        iLocation.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener()
        {
            public void OutputSpecChanged(BG_TURL aURL, String aText)
            {
                // A chosen URL is stored as "//host/path", e.g. host "srv" and path "jobs" give
                // "//srv/jobs"; without a URL the typed text is stored as is.
                if (aURL != null)
                {
                    SetLocationVal("//" + aURL.GetHost() + "/" + aURL.GetPath());
                }
                else
                {
                    SetLocationVal(aText);
                }
            }
        });

        //the suggested jobnames combobox
        lTName = new T_TName();
        PL_TJDFDlg.FillJobNameBag(lTName);

        SN_TModel lMod = new SN_TModel();
        lMod.SetTName(lTName);
        iTJobName = new SN_TTextField(lMod, true);

        //Copy setup checkbox and panel
        iCBCopyFrom = new JCheckBox(Loc.translate("p.copysetupfrom"));
        iCBCopyFrom.setOpaque(false);
        // Enables the copy-from panel only while the box is checked.
        iCBCopyFrom.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent aEvent)
            {
                iCopyFromPanel.setEnabled(iCBCopyFrom.isSelected());
            }
        });
        iCBCopyFrom.setBorder(null);

        iCopyFromPanel = new PL_TCopyFromPanel(false);
        iCopyFromPanel.setOpaque(false);
        iCopyFromPanel.SetTogglesAlways(true);

        ///////////////
        // 2nd block
        ///////////////

        //The copy setup from panel
        JPanel lPan1 = new JPanel(new GridBagLayout());
        lPan1.setOpaque(false);
        GridBagConstraints lGBC1 = new GridBagConstraints();
        lGBC1.anchor = GridBagConstraints.NORTHWEST;
        lGBC1.fill = GridBagConstraints.HORIZONTAL;
        lGBC1.weightx = 1;
        lPan1.add(iCBCopyFrom, lGBC1);
        lGBC1.gridy = 1;
        lGBC1.insets.top = 5;
        // Indents the copy panel by the checkbox inset, icon width and icon-text gap so it lines
        // up with the checkbox text, not its box.
        lGBC1.insets.left = iCBCopyFrom.getInsets().left + UIManager.getIcon("CheckBox.icon").getIconWidth() + iCBCopyFrom.getIconTextGap();
        lPan1.add(iCopyFromPanel, lGBC1);

        // Starts disabled to match the unchecked box.
        iCopyFromPanel.setEnabled(false);

        //The job name and location panel
        JPanel lPan2 = new JPanel(new GridBagLayout());
        lPan2.setOpaque(false);
        GridBagConstraints lGBC2 = new GridBagConstraints();
        // Both labels sit in column 0 (rows 0 and 1), right-aligned against their fields.
        lGBC2.anchor = GridBagConstraints.EAST;

        lPan2.add(new JLabel(Loc.translate("pilot2.lab.JOBNAME")), lGBC2);
        lGBC2.gridy = 1;
        lGBC2.insets.top = 5;
        lPan2.add(new JLabel(Loc.translate("pilot2.lab.LOCATION")), lGBC2);

        lGBC2.gridy = 0;
        lGBC2.insets.left = 5;
        lGBC2.insets.top = 0;

        lGBC2.gridx = 1;
        lGBC2.weightx = 1;
        lGBC2.fill = GridBagConstraints.HORIZONTAL;
        lGBC2.anchor = GridBagConstraints.WEST;
        lPan2.add(iTJobName.GetScrollPane(), lGBC2);
        lGBC2.weightx = 0;
        lGBC2.fill = GridBagConstraints.BOTH;
        lGBC2.anchor = GridBagConstraints.WEST;

        // The location widget spans two columns on row 1, to the right of its label.
        lGBC2.gridwidth = 2;
        lGBC2.gridy = 1;
        lGBC2.gridx = 1;
        lGBC2.insets.left = 5;
        lGBC2.insets.top = 5;
        lPan2.add(iLocation, lGBC2);
        lGBC2.anchor = GridBagConstraints.NORTHWEST;
        lGBC2.weightx = 1;
        // The separator goes on row 2 across three columns, then the copy panel on row 3 takes the
        // leftover height through weighty 1.
        lGBC2.gridwidth = 3;
        lGBC2.insets.left = 0;
        lGBC2.fill = GridBagConstraints.HORIZONTAL;
        lGBC2.gridx = 0;
        lGBC2.gridy++;
        lGBC2.insets.top = 20;
        lGBC2.insets.bottom = 15;
        lPan2.add(new BG_TSeparator(), lGBC2);
        lGBC2.gridy++;
        lGBC2.weighty = 1;
        lGBC2.insets.top = 5;
        lPan2.add(lPan1, lGBC2);
        lPan2.setBorder(new EmptyBorder(10, 10, 10, 10));

        return lPan2;
    }

    ///////////////////////////////////
    private void Model2GUI()
    {
        try
        {
            // Any exception here, such as a missing table or a value of the wrong type, lands in
            // the catch below and leaves the remaining widgets as they were.
            Hashtable lH = (Hashtable) Finder.getJDFServer().GetUsrConfig("JC");
            
            iTJobName.setText((String) lH.get("Name"));
            SetLocationVal((String) lH.get("Dir"));
            Vector lCopy = (Vector) lH.get("Copy");
            String lTemp = (String) lH.get("Templ");
            // "Copy" is stored as a Vector of Booleans and handed to the panel as a boolean array.
            if (lCopy != null)
                iCopyFromPanel.SetToCopy(B2bs(lCopy));
            // Cleared first and set again only when the stored template resolves to a job, so a
            // template that no longer resolves leaves copying off.
            iCBCopyFrom.setSelected(false);
            if (lTemp != null)
            {
                J_TJobWrapper lWrap = Finder.getJobServer().GetJobByIDOrName(lTemp);
                if (lWrap != null)
                {
                    iCBCopyFrom.setSelected(true);
                    iCopyFromPanel.SetJob(new PL_TJobElement(lWrap));
                }
            }
            // Keys Cat2XP..Cat7XP fill indexes 0..5, the same mapping GUI2Model writes back.
            iCats[0].setText((String)lH.get("Cat2XP"));
            iCats[1].setText((String)lH.get("Cat3XP"));
            iCats[2].setText((String)lH.get("Cat4XP"));
            iCats[3].setText((String)lH.get("Cat5XP"));
            iCats[4].setText((String)lH.get("Cat6XP"));
            iCats[5].setText((String)lH.get("Cat7XP"));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////
    private Hashtable GUI2Model()
    {
        Hashtable lH = new Hashtable(4);
        // Name and Dir are left out when null, because Hashtable rejects null values.
        if (iTJobName.getModelString() != null)
            lH.put("Name", iTJobName.getModelString());
        if (GetLocationVal() != null)
            lH.put("Dir", GetLocationVal());
        // The copy flags are always stored, even when the checkbox is off.
        lH.put("Copy", b2Bs(iCopyFromPanel.GetToCopy()));
        // Templ is written only when the box is checked and a job is chosen, and it holds the job
        // ID, which Model2GUI resolves again by ID or name.
        if (iCBCopyFrom.isSelected())
        {
            PL_TJobElement lTmp = iCopyFromPanel.GetJob();
            if (lTmp != null)
            {
                lH.put("Templ", lTmp.GetWrapper().getJID());
            }
        }
        lH.put("Cat2XP", iCats[0].getText());
        lH.put("Cat3XP", iCats[1].getText());
        lH.put("Cat4XP", iCats[2].getText());
        lH.put("Cat5XP", iCats[3].getText());
        lH.put("Cat6XP", iCats[4].getText());
        lH.put("Cat7XP", iCats[5].getText());
 
        //write it
        try
        {
			JDF_TProxy lProxy = Finder.getJDFServer();
			// Without a proxy nothing is saved and an error dialog appears; the built table is
			// still returned.
			if(lProxy!=null)
			{
		    	lProxy.SetUsrConfig("JC", lH);
			}
			else
			{
			    Msg.error(iPanel, Loc.translate("pilot2.err.JDFProxy"));
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The dialog includes the exception message, and the table is returned anyway.
            Msg.error(iPanel, Loc.translate("pilot2.err.SETASDEFAULTJDF", e.getMessage()));
        }
        return lH;
    }

    private void SetLocationVal(String aStr)
    {
        // Null passes through unchanged; otherwise backslashes become slashes, e.g. "\\srv\jobs"
        // becomes "//srv/jobs".
        if (aStr == null)
            iLocationVal = aStr;
        else
            iLocationVal = aStr.replace('\\', '/');
        // Passes no URL, so the widget shows the path as text.
        iLocation.update(null, iLocationVal);
    }

    private String GetLocationVal()
    {
        String lTmp = iLocationVal;
        // Reverses SetLocationVal: "//srv/jobs" becomes "\\srv\jobs". The regex then turns every
        // backslash followed by ">" back into "/>", so "a/>b" stays "a/>b".
        if (iLocationVal != null)
            lTmp = iLocationVal.replace('/', '\\').replaceAll("\\\\>", "/>");
        return lTmp;
    }
    private static boolean[] B2bs(Vector aV)
    {
        // An empty vector yields an empty array; each element must be a Boolean, or the cast
        // throws.
        boolean lA[] = new boolean[aV.size()];
        for (int i = 0; i < aV.size(); i++)
        {
            lA[i] = ((Boolean) aV.elementAt(i)).booleanValue();
        }
        return lA;
    }

    private static Vector b2Bs(boolean[] aA)
    {
        // Holds exactly aA.length Boolean entries in the same order; the extra capacity adds no
        // element.
        Vector lV = new Vector(aA.length+1);
        for (int i = 0; i < aA.length; i++)
        {
            lV.addElement((aA[i] == true) ? Boolean.TRUE : Boolean.FALSE);
        }
        return lV;
    }

}
