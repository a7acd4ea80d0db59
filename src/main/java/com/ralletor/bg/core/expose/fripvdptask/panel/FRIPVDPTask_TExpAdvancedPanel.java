/*
 * Builds a Swing panel of advanced expose settings and keeps its widgets in step with a shared
 * FRIPVDPTask_TExpOptionsModel. The widgets are a hold-in-RIP-queue control, a yellow moire ruling
 * selector with a card-switched step chooser, a free-text extra-options field and a pages group.
 * The constructor creates every widget and then lays them out. update() first checks that the
 * device's FastRip node has a KernelVersion entry in the config server, and throws if not. Only
 * then does it refresh the child widgets and copy the "YellowMoire" and "YMSteps" options into the
 * combos. The combo listeners write user choices back to the model, and launch() pushes final
 * values before a run. Combos hold short code strings, and renderers swap in display labels found
 * by position in parallel vectors.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_THoldInRipQ;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPagesGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * Every nested class reads and writes the same iOptionsModel, so a value set by one listener is
 * what update() and the other listeners see next.
 */
public class FRIPVDPTask_TExpAdvancedPanel extends JPanel
{

	protected Hashtable                      iExposeMergeOptions ;

	protected FRIPVDPTask_TExpOptionsModel   iOptionsModel       ;

	protected TGC_TPagesGroup                iPagesPanel         ;

	protected TGC_TCheckBox                  iForeignToggle      ;
	protected TGC_TCheckBox                  iCopyDotToggle      ;

	protected JPanel                   iDummyPanel         ;
	protected JPanel                   iCopyDotPanel       ;

	protected TGC_TCheckBox                  iPagesOnSeparateLENFilesToggle ;
	protected TGC_THoldInRipQ                iHoldInRipQueue ;
	protected JTextField               iMacro              ;
	protected ExtraOptionsPanel        iExtraOptions       ;

	protected JComboBox                iYellowMoire        ;
	protected JPanel                   iYM                 ;
    protected JComboBox                iYMSteps            ;
    protected JComboBox                iYMStochSteps       ;
    protected JPanel                   iYMPanel            ;

	/**
	 * Pieces of the config-server path built in update(): instance key, device name, separator,
	 * then the FastRip node, whose KernelVersion child must exist.
	 */
	protected static final String sSep                         = "/" ;
	protected static final String sDevicesInstancesKey         = "Devices/Instances/" ;
	protected static final String sFastRip                     = "Rip/Config/FastRip" ;
	protected static final String sKernelVersion               = "KernelVersion" ;

    /**
     * Display labels for the yellow moire combo; entry i labels code i of sSYMLoc, so both arrays
     * must stay the same length and order.
     */
    protected static final String[] sSYM     = {"Don't change Y ruling",
                                                "Change Y ruling",
                                                "Change Y ruling stochastic" };

    /**
     * Filled from sSYM in the constructor; YMRend picks a label from it by row index or by the
     * code's position in sYMLoc.
     */
    protected Vector                sYM                        ;
    protected static final String[] sSYMLoc                    = {"0",
                                                                  "1",
                                                                  "2"};
    protected Vector                sYMLoc                     ;

    /**
     * Labels for the ruling steps; entry i labels code i of sSYMStepsLoc, for example code "-1" is
     * shown as "-7%".
     */
    protected static final String[] sSYMSteps                  = {"-15%",
                                                                  "-7%",
                                                                  "7%",
                                                                  "15%"};
    protected Vector                sYMSteps                   ;
    protected static final String[] sSYMStepsLoc               = {"-2",
                                                                  "-1",
                                                                  "1",
                                                                  "2"};
    protected Vector                sYMStepsLoc                ;

    protected static final String[] sSYMStochSteps             = {"-15%",
                                                                  "-7%",
                                                                  "7%",
                                                                  "15%"};
    protected Vector                sYMStochSteps              ;
    protected static final String[] sSYMStochStepsLoc          = {"-2",
                                                                  "-1",
                                                                  "1",
                                                                  "2"};
    protected Vector                sYMStochStepsLoc           ;

    /**
     * Card names for iYMPanel; sSteps ("0") is also compared against the YellowMoire code, where
     * "0" means the ruling is not changed and the step chooser is hidden.
     */
    protected static final String sSteps                       = "0" ;
    protected static final String sStochSteps                  = "1" ;

	public FRIPVDPTask_TExpAdvancedPanel(FRIPVDPTask_TExpOptionsModel optionsModel)
	{
		iOptionsModel = optionsModel ;

		// The pages group is bound to the same model and also gets the model's graphics plug-in.
		iPagesPanel = new TGC_TPagesGroup(iOptionsModel) ;
		iPagesPanel.addPlugIn(iOptionsModel.GetGrxPlugIn()) ;

        iPagesOnSeparateLENFilesToggle = new TGC_TCheckBox( iOptionsModel,
                Loc.translate("frpgen.advanced.caption.PAGES_ON_SEPARATE_LEN_FILES"), "PagesOnSeparateLENFiles", false)  ;

		// The hold-in-RIP-queue control always stays disabled
		iHoldInRipQueue = new TGC_THoldInRipQ(iOptionsModel)
		{
			@Override
			public void setEnabled(boolean enabled)
			{
				// The argument is ignored, so a parent that enables its children still leaves this
				// control disabled.
				super.setEnabled(false);
			}
		};

		iMacro = new JTextField(5);
		iMacro.setEditable(false);
		iExtraOptions = new ExtraOptionsPanel();

		sYM = new Vector ();
        sYMLoc = new Vector ();

        for (int i=0; i<sSYM.length; i++)
        {
            sYM.add (sSYM[i]);
        }
        for (int i=0; i<sSYMLoc.length; i++)
        {
            sYMLoc.add (sSYMLoc[i]);
        }

        // The combo's model holds the codes "0".."2", which are what gets stored in the options
        // model; YMRend turns them into readable labels on screen.
        iYellowMoire = new JComboBox (sYMLoc);
        iYellowMoire.addActionListener(new YMListener());
        iYellowMoire.setRenderer (new YMRend());
        iYellowMoire.setEnabled(false);

        sYMSteps = new Vector ();
        sYMStepsLoc = new Vector ();

        for (int i=0; i<sSYMSteps.length; i++)
        {
            sYMSteps.add (sSYMSteps[i]);
        }
        for (int i=0; i<sSYMStepsLoc.length; i++)
        {
            sYMStepsLoc.add (sSYMStepsLoc[i]);
        }

        // Step combo for the plain ruling change; it holds codes "-2".."2", with no "0", and
        // writes the chosen code to "YMSteps".
        iYMSteps = new JComboBox (sYMStepsLoc);
        iYMSteps.addActionListener (new YMStepsListener());
        iYMSteps.setRenderer(new YMStepsRend());

        sYMStochSteps = new Vector ();
        sYMStochStepsLoc = new Vector ();

        for (int i=0; i<sSYMStochSteps.length; i++)
        {
            sYMStochSteps.add (sSYMStochSteps[i]);
        }
        for (int i=0; i<sSYMStochStepsLoc.length; i++)
        {
            sYMStochStepsLoc.add (sSYMStochStepsLoc[i]);
        }

        // Stochastic step combo; it shares the "YMSteps" option with iYMSteps, so only the combo
        // whose card is showing matters.
        iYMStochSteps = new JComboBox (sYMStochStepsLoc);
        iYMStochSteps.addActionListener (new YMStochStepsListener());
        iYMStochSteps.setRenderer(new YMStochStepsRend());

        // CardLayout shows one of the two step combos at a time, keyed by sSteps and sStochSteps;
        // update() and YMListener switch the card.
        iYMPanel = new JPanel (new CardLayout());
        iYMPanel.add (iYMSteps, sSteps);
        iYMPanel.add (iYMStochSteps, sStochSteps);

        iYM = new JPanel();
        iYM.add (iYellowMoire);
        iYM.add (iYMPanel);

		// Layout runs last because it adds every component built above; any of them still null at
		// this point would fail inside add.
		layoutOnPanel();

		TGFS_TDBG.Type( 2,
		        " FRPGen_TExpAdvancedPanel: Construction done." );
	}

	/**
	 * Stacks the widgets in column 0, rows 0 to 3, and adds two empty spacer panels that take the
	 * spare room. The single GridBagConstraints object is reused, so any field set for one row
	 * stays in force for later rows until it is set again.
	 */
	protected void layoutOnPanel()
	{

		GridBagLayout   myGrid = new GridBagLayout()    ;
		JPanel          compos = this                   ;
		compos.setLayout(myGrid)                        ;
		GridBagConstraints  c  = new GridBagConstraints() ;

		c.gridy = 0 ;
		c.gridx = 0 ;
		c.weightx = 1.0 ;
		c.anchor = GridBagConstraints.NORTHWEST ;

		myGrid.setConstraints(  iHoldInRipQueue, c) ;
		compos.add( iHoldInRipQueue ) ;

		c.gridy = 1 ;
		c.gridx = 0 ;
		c.weightx = 1.0 ;
		c.gridwidth = 1 ;
		// These 5-pixel insets also apply to every later row, because they are never reset.
		c.insets = new Insets(5, 5, 5, 5) ;
		c.fill = GridBagConstraints.NONE ;

		myGrid.setConstraints(  iYM, c) ;
		compos.add( iYM ) ;
		c.gridy = 2 ;
		c.gridx = 0 ;
		c.gridheight = 1 ;
		c.fill = GridBagConstraints.NONE ;

		// addLayoutComponent stores the constraints just as setConstraints does, so the following
		// plain add picks them up.
		myGrid.addLayoutComponent(  iExtraOptions, c) ;
		compos.add(iExtraOptions) ;

		c.gridy = 3 ;
		c.gridx = 0 ;
		// The gridheight of 3 carries over to both spacers added below.
		c.gridheight = 3 ;
		c.fill = GridBagConstraints.HORIZONTAL ;

		myGrid.setConstraints(  iPagesPanel, c) ;
		compos.add(iPagesPanel) ;

		c.gridy = 4 ;
		// The heavy weighty makes this empty panel soak up extra height, which keeps the real
		// widgets pressed to the top.
		c.weighty = 300.0 ;
		c.fill = GridBagConstraints.VERTICAL ;
		JPanel esp2 = new JPanel() ;
		myGrid.setConstraints(  esp2, c) ;
		compos.add( esp2 );
		c.gridx = 1 ;
		// This second spacer goes in column 1 with a large weightx, so extra width goes to it
		// rather than stretching the widgets in column 0.
		c.weightx = 100.0 ;
		c.fill = GridBagConstraints.NONE ;
		JPanel esp1 = new JPanel() ;
		myGrid.setConstraints(  esp1, c) ;
		compos.add( esp1 );

	}

	/**
	 * Refreshes the panel from the model for the current device. Exceptions from the config check
	 * propagate to the caller and skip every widget refresh below. With no device set it returns
	 * silently and leaves every widget as it was.
	 */
	public void update ()
	throws TGC_EFripInfoException
	{

		TGFS_TDBG.Type( 2,
		        " FRPGen_TExpAdvancedPanel: Update started." );
		String lDevice = iOptionsModel.getDevice();
		if( lDevice==null )
		{
			return;
		}

        CFS_TProxy lConfigServer = Finder.getConfigServer() ;
        StringBuffer sb   = new StringBuffer (80) ;
        // For device "D1" this builds "Devices/Instances/D1/Rip/Config/FastRip".
        sb.append( sDevicesInstancesKey ).append( lDevice ).append(sSep).append(sFastRip) ;
        String lRipNode = sb.toString() ;
        String lFastripKernelVersion = null;

        try
        {
            BG_TTree lFastrip = (BG_TTree)lConfigServer.Get(lRipNode);
            // Only the presence of the KernelVersion child is checked; a missing value is reported
            // as TGC_EFripInfoException naming the full item path.
            lFastripKernelVersion = (String)lFastrip.GetDataOfChild(sKernelVersion,47);

            if( lFastripKernelVersion==null )
                throw new TGC_EFripInfoException(lRipNode+ sSep +sKernelVersion,"Could not find item");

        }
        catch(BG_EException pEx)
        {
            pEx.printStackTrace();
            // When the config server reports that the dispatcher is not running, its exception
            // data is read as a Hashtable holding the RIP node name and info port, which are
            // passed on in TGC_EDispatcherNotRunning. Any other config error is wrapped with the
            // node path.
            if (pEx.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
            {
                Hashtable lItem = (Hashtable)pEx.GetData();

                String lFripComputerName = (String)lItem.get("RipNodeName");
                String lFripPortNumber   = (String)lItem.get("InfoPortNumber");

                throw new TGC_EDispatcherNotRunning(lRipNode,lFripComputerName,lFripPortNumber);
            }
            else
                throw new TGC_EFripInfoException(lRipNode,pEx.toString());
        }
        catch(TGC_EFripInfoException pEx)
        {
            pEx.printStackTrace();
            throw pEx;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new TGC_EFripInfoException(lRipNode,e.toString());
        }

        // Children are refreshed only after the config check has passed.
        iHoldInRipQueue.update();

		iExtraOptions.update();

		if (iPagesPanel != null) iPagesPanel.update();

		String yellowMoireS = "" ;
		String valueS = "" ;

        Object yellowMoireO = iOptionsModel.getOption("YellowMoire") ;
        Object selectedO    = iOptionsModel.getOption("YMSteps") ;

		// A missing YellowMoire option is treated as "0", so the step chooser starts hidden.
		if (yellowMoireO == null)
			yellowMoireS = sSteps ;
        else
		    yellowMoireS = ((String)yellowMoireO) ;

        if ( yellowMoireS.equalsIgnoreCase(sSteps) )
        {
            iYMPanel.setVisible (false);
        }
        else
        {
            iYMPanel.setVisible (true);
        }

        // Code "1" shows the plain step card and selects the stored YMSteps value, or "-2" when
        // none is stored.
        if ( yellowMoireS.equalsIgnoreCase("1") )
        {
            ( (CardLayout)iYMPanel.getLayout() ).show(iYMPanel, sSteps) ;
            if (selectedO == null)
                valueS = "-2" ;
            else
                valueS = ((String)selectedO) ;
            iYMSteps.setSelectedItem (valueS);
        }

        if ( yellowMoireS.equalsIgnoreCase("2") )
        {
            ( (CardLayout)iYMPanel.getLayout() ).show(iYMPanel, sStochSteps) ;
            // Code "2" shows the stochastic card; with no stored YMSteps the fallback passed here
            // is "0".
            if (selectedO == null)
                valueS = "0" ;
            else
                valueS = ((String)selectedO) ;
            iYMStochSteps.setSelectedItem (valueS);
        }

        // JComboBox.setSelectedItem fires the combo's action listeners, so this also runs
        // YMListener, which writes the options back into the model.
        iYellowMoire.setSelectedItem(yellowMoireS) ;

		TGFS_TDBG.Type( 2, " FRPGen_TExpAdvancedPanel: Update done." );

	}

	/**
	 * Pushes panel values into the model before a run. A default page selection is set only when
	 * there is no pages panel, and the extra-options text is then stored.
	 */
	public void launch ()
	{

		if ( (iPagesPanel == null) && (iOptionsModel != null) )
			iOptionsModel.setPageSelection(AT_IOptionNames.sDefaultPageSelection) ;

		iExtraOptions.launch() ;

	}

    /**
     * Reacts to a new yellow moire code. "0" hides the step chooser. "1" or "2" shows the matching
     * card, selects the stored step, or "-2" when none is stored, and then stores YellowMoire.
     */
    protected class YMListener implements ActionListener
    {
        public void actionPerformed (ActionEvent event)
        {

            Object itemO = iYellowMoire.getSelectedItem() ;
            Object selectedO = null ;

            // A null selection leaves the model untouched.
            if (itemO == null) return ;

            if ( ( (String)itemO ).equalsIgnoreCase(sSteps) )
                iYMPanel.setVisible (false) ;
            else
            {

                iYMPanel.setVisible (true) ;
                selectedO = iOptionsModel.getOption("YMSteps") ;

                if ( ( (String)itemO ).equalsIgnoreCase("1") )
                {
                    ( (CardLayout)iYMPanel.getLayout() ).show(iYMPanel, sSteps) ;
                    if (selectedO == null)
                        iYMSteps.setSelectedItem("-2");
                    else
                        iYMSteps.setSelectedItem( ( (String)selectedO ) ) ;

                    // Selecting the combo item above can already have run YMStepsListener; this
                    // line then writes back the value read before that selection.
                    iOptionsModel.setOption("YMSteps", selectedO);
                }

                if ( ( (String)itemO ).equalsIgnoreCase("2") )
                {
                    ( (CardLayout)iYMPanel.getLayout() ).show(iYMPanel, sStochSteps) ;
                    if (selectedO == null)
                        iYMStochSteps.setSelectedItem("-2");
                    else
                        iYMStochSteps.setSelectedItem( ( (String)selectedO ) ) ;

                    iOptionsModel.setOption("YMSteps", selectedO);
                }

            }

            // YellowMoire is written after any step handling, whatever branch was taken.
            iOptionsModel.setOption("YellowMoire", itemO);
        }
    }

    /**
     * Copies the chosen plain ruling step code straight into "YMSteps"; a null selection is
     * ignored.
     */
    protected class YMStepsListener implements ActionListener
    {
        public void actionPerformed (ActionEvent event)
        {

            Object itemO = iYMSteps.getSelectedItem();

            if (itemO == null) return;

            iOptionsModel.setOption( "YMSteps", itemO );
        }
    }

    /**
     * Same as YMStepsListener but for the stochastic combo; both write the same "YMSteps" option.
     */
    protected class YMStochStepsListener implements ActionListener
    {
        public void actionPerformed (ActionEvent event)
        {

            Object itemO = iYMStochSteps.getSelectedItem() ;

            if (itemO == null) return;

            iOptionsModel.setOption("YMSteps", itemO);
        }
    }

    /**
     * Shows the label for a yellow moire code. One instance is reused for every cell, so colours
     * and text are reset on each call.
     */
    protected class YMRend extends JLabel implements ListCellRenderer
    {
        public YMRend()
        {

            super() ;
            setOpaque(true) ;
            setBorder (new EmptyBorder (1, 1, 1, 1)) ;

        }

        public Component getListCellRendererComponent (JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
        {

            if (isSelected)
            {
                setBackground (list.getSelectionBackground());
                setForeground (list.getSelectionForeground());
            }
            else
            {
                setBackground (list.getBackground());
                setForeground (list.getForeground());
            }

            setFont (list.getFont());
            int ind = -1 ;

            // Drop-down rows have an index that maps straight to a label. The closed combo calls
            // with index -1, so the label is found through the value instead.
            if ( (index >= 0) && (index < sYM.size()) )
                setText ( (String) (sYM.elementAt(index)));
            else
            {

                if (value != null)
                {

                    // For example, value "2" is at position 2 of sYMLoc and gives "Change Y ruling
                    // stochastic"; a code not in the list shows as empty text.
                    ind = sYMLoc.indexOf (value);
                    if ( (ind >= 0) && (ind < sYM.size()) )
                        setText ( (String) (sYM.elementAt(ind)));
                    else
                        setText("");
                }
                else
                    setText("");
            }

            return this;

        }

    }

    /**
     * Same lookup as YMRend over sYMSteps and sYMStepsLoc, so code "2" is shown as "15%".
     */
    protected class YMStepsRend extends JLabel implements ListCellRenderer
    {
        public YMStepsRend()
        {

            super();
            setOpaque(true);

            setBorder (new EmptyBorder (1, 1, 1, 1));

        }

        public Component getListCellRendererComponent (JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
        {

            if (isSelected)
            {
                setBackground (list.getSelectionBackground());
                setForeground (list.getSelectionForeground());
            }
            else
            {
                setBackground (list.getBackground());
                setForeground (list.getForeground());
            }

            setFont (list.getFont());
            int ind = -1 ;

            if ( (index >= 0) && (index < sYMSteps.size()) )
                setText ( (String) (sYMSteps.elementAt(index)));
            else
            {

                if (value != null)
                {

                    // A value outside sYMStepsLoc, such as "0", gives -1 and an empty label.
                    ind = sYMStepsLoc.indexOf (value);
                    if ( (ind >= 0) && (ind < sYMSteps.size()) )
                        setText ( (String) (sYMSteps.elementAt(ind)));
                    else
                        setText("");
                }
                else
                    setText("");
            }

            return this;

        }

    }

    /**
     * Same lookup as YMRend over the stochastic step label and code vectors.
     */
    protected class YMStochStepsRend extends JLabel implements ListCellRenderer
    {
        public YMStochStepsRend()
        {

            super();
            setOpaque(true);
            setBorder (new EmptyBorder (1, 1, 1, 1));

        }

        public Component getListCellRendererComponent (JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
        {

            if (isSelected)
            {
                setBackground (list.getSelectionBackground());
                setForeground (list.getSelectionForeground());
            }
            else
            {
                setBackground (list.getBackground());
                setForeground (list.getForeground());
            }

            setFont (list.getFont());
            int ind = -1 ;

            if ( (index >= 0) && (index < sYMStochSteps.size()) )
                setText ( (String) (sYMStochSteps.elementAt(index)));
            else
            {

                if (value != null)
                {

                    ind = sYMStochStepsLoc.indexOf (value);
                    if ( (ind >= 0) && (ind < sYMStochSteps.size()) )
                        setText ( (String) (sYMStochSteps.elementAt(ind)));
                    else
                        setText("");
                }
                else
                    setText("");
            }

            return this;

        }

    }

	/**
	 * Label plus text field for free-form extra options stored in the model's "ExtraOptions"
	 * entry. Visibility depends on the model's isVisibleExtra() and on whether a value is already
	 * stored.
	 */
	class ExtraOptionsPanel extends JPanel
	{
		protected boolean iShow;

		/**
		 * Instance initializer blocks run before the constructor body, so iExtra and iField
		 * already exist when the constructor wires them.
		 */
		protected JLabel   iExtra ;
        {
            iExtra = new JLabel  (Loc.translate("frpgen.advanced.caption.ExtraOptions"));
        }

		protected JTextField iField ;
        {
            iField = new JTextField(50) ;
        }

		public ExtraOptionsPanel()
		{

            // Pressing Enter in the field stores its text at once, through FieldListener.
            iField.addActionListener(new FieldListener()) ;

			setLayout(new GridBagLayout());
			add(iExtra);
			add(iField);

			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(4,0,0,0);
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 0.0;
			((GridBagLayout)getLayout()).addLayoutComponent(iExtra,c);

			c.gridx = 1;
			c.weightx = 10.0;
			c.insets = new Insets(4,4,0,4);
			c.fill = GridBagConstraints.HORIZONTAL;
			((GridBagLayout)getLayout()).addLayoutComponent(iField, c);
		}

		/**
		 * Decides visibility and editability. When extras are allowed, the stored text is shown
		 * and editable. When they are not allowed and the stored text is empty, the panel is
		 * hidden. Otherwise the panel stays visible but read-only, with the text drawn in the
		 * label's background colour.
		 */
		public void update()
		{
			try
			{
				iShow = iOptionsModel.isVisibleExtra();
			}
			catch(Exception pEx)
			{
				// Any failure asking the model counts as "extras not allowed".
				iShow = false;
				pEx.printStackTrace();
			}
			try
			{
				setVisible(iShow);
				if(iShow)
				{
					setVisible(iShow);
					iField.setForeground(iExtra.getForeground());
					iField.setEditable(true);
					// A null "ExtraOptions" value makes toString throw NullPointerException, which
					// the handler below catches; the field text is then left as it was.
					iField.setText( iOptionsModel.
							getOption("ExtraOptions").toString() );
				}
				else if(iOptionsModel.
						getOption("ExtraOptions").toString().equals("")
						)
				{
					setVisible(iShow);
				}
				else
				{
					setVisible(true);
					// The foreground matches the label's background, so the stored value stays set
					// but is not readable.
					iField.setForeground(iExtra.getBackground());
					iField.setEditable(false);
				}
			}
			catch (NullPointerException pEx)
			{
				// Fallback for a null option: visibility follows iShow alone, and the field text
				// is left unchanged.
				if(iShow)
				{
					setVisible(iShow);
					iField.setForeground(iExtra.getForeground());
					iField.setEditable(true);
				}
				else
				{
					setVisible(false);
				}
			}
		}

		/**
		 * Only non-empty text is written, so an empty field never clears an option already stored;
		 * FieldListener, by contrast, also stores empty text.
		 */
		public void launch()
		{
			if (!iField.getText().equals(""))
			{
				iOptionsModel.setOption("ExtraOptions", iField.getText());
			}
		}

		/**
		 * Writes whatever the field holds, empty text included, each time its action event fires.
		 */
		class FieldListener implements ActionListener
		{
	        public void actionPerformed(ActionEvent event)
	        {
                iOptionsModel.setOption( "ExtraOptions", iField.getText() );
	        }
		}

	}

}
