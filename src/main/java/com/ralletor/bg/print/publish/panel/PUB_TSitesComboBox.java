package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

/**
 *  Combobox listing the configured remote approval sites of a site class.
 */
public class PUB_TSitesComboBox extends JComboBox 
{
    //  ****   Classes definitions  ****
    public static final String sRealTimeImageClass = "RealTimeImage";
    public static final String sWebCenterClass = "WebCenter";

    //  ****   Configuration attributes definitions  ****    
    public static final String sSiteInstKey = "Remote Approval Sites/Instances/";
    public static final String sWebSite     = "Website";
    public static final String sInputFolder = "InputFolder";
    public static final String sOutputFolder = "OutputFolder";
    public static final String sClass = "Class";
    
    //  ****   Configuration attributes definitions  ****    
    public static final String sAllClasses = "*";
	
	protected static BG_TTree sInstances;

    /**
     * The name of the option in the options file
     */
    protected String iOptionsKey;
    
    /**
     * The class of the site
     */
    protected String iSiteClass;
      
    /**
     * The options model to which the options of this combobox are linked
     */
    protected TGF_IOptions iOptionsModel;
	
	/**
	 * Flag, true if a message must be displayed when a site in the list
	 * is no longer present on the server
	 */
    protected boolean iShowMessage;

    /**
     * Creates a sites combobox for all site classes, stored in the option "Engine"
     * @param options
     */
    public PUB_TSitesComboBox(TGF_IOptions options )
    {
        // By default all site classes are listed and the choice is stored under the option
        // "Engine".
        this( "Engine", options, sAllClasses);
    }

    
    public PUB_TSitesComboBox( TGF_IOptions options, String siteClass)
    {
        this( "Engine", options, siteClass);
    }
    

    public PUB_TSitesComboBox( String optionName, TGF_IOptions options, String siteClass)
    {
        this( optionName,options,siteClass,true);
    }
    /**
     * Creates a sites combobox for the given site class retrieved from the given 
     * option name
     */
    public PUB_TSitesComboBox( String optionName, 
                               TGF_IOptions options,
							   String siteClass,
							   boolean showMessage )
    {
        iOptionsKey = optionName;
        iOptionsModel = options;
        iSiteClass = siteClass;
		iShowMessage = showMessage;
		
		// register key listener for a F5 pressed
		registerKeyboardAction(
			new AL1(),
			KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
			WHEN_FOCUSED);

		// build up the site instances list
        recall();

        // Created after recall(), so the model already holds the sites when the publishable is
        // built.
        iPublishable = new Publishable( this );
   }
   
   public String getOptionName()
   {
	   return iOptionsKey;
   }

   public String getSiteClass()
   {
	   return iSiteClass;
   }

   public TGF_IOptions getOptionsModel()
   {
	   return iOptionsModel;
   }

   public boolean getShowMessage()
   {
	   return iShowMessage;
   }

   public boolean getAllowPublicParameterSupport()
   {
	   return iPublishable.getAllowPublicParameterSupport();
   }

   public String getDisplayName()
   {
	   return iPublishable.getDisplayName();
   }

   public void setAllowPublicParameterSupport(boolean pAllow)
   {
	   iPublishable.setAllowPublicParameterSupport(pAllow);
   }

   public void setDisplayName(String pDisplayName)
   {
	   iPublishable.setDisplayName(pDisplayName);
   }
   
   
   /*************************************************************
	* List Manipulation
	*************************************************************/
	private class AL1 implements ActionListener
	{
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent arg0)
		{
			// F5 drops the shared cache, so the list is fetched from the server again and the
			// stored option is re-checked against it.
			ClearCache();
			PUB_TSitesComboBox.this.recall();
			PUB_TSitesComboBox.this.update();
		}
	}

    /**
     * Rebuilds the list with the sites of the site class
     */
    void recall()
    {
		setModel(new DefaultComboBoxModel(GetContents(iSiteClass)));
    }
    
    /**
     * @return the caption for the label text.
     */
    public static String CaptionForLabel()
    {
        return Loc.translate("pub.caption.website");        
    }
    
    //  ****   TAbstractPublishable  ****
	private Publishable iPublishable = null;
    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable( PUB_TSitesComboBox pComponent )
        {
            super( pComponent );
        }

        protected AT_ITypeInfo
        createTypeInfo()
        {
            return new AT_TSimpleType( AT_TSimpleType.Type.String );
        }

        public AT_TPublicParameter
        createPublicParameter()
        {
            // Restricts the public parameter to the site names currently in the list; each name
            // serves as both value and label.
            AT_TPublicParameter lParameter = super.createPublicParameter();
            Vector lRestrictedValues = new Vector();

            PUB_TSitesComboBox lComponent = (PUB_TSitesComboBox) getComponent();
            ComboBoxModel lModel = lComponent.getModel();

            for ( int i = 0; i < lModel.getSize(); i++ )
            {
                String lSite = (String) lModel.getElementAt( i );
                lRestrictedValues.add( new AT_TRestrictedValue( lSite, lSite ) );
            }

            lParameter.setRestrictedValues( lRestrictedValues );
            // The current selection becomes the default; this is -1 when nothing is selected.
            lParameter.setDefault( lComponent.getSelectedIndex() );
            return lParameter;
        }

        public String
        getOptionName()
        {
            PUB_TSitesComboBox lComponent = (PUB_TSitesComboBox) getComponent();
            return lComponent.getOptionName();
        }

        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            PUB_TSitesComboBox lComponent = (PUB_TSitesComboBox) getComponent();
            // No options model means no public parameters model.
            return lComponent.getOptionsModel() == null ? null
                   : lComponent.getOptionsModel().getPublicParametersModel();
        }

        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            PUB_TSitesComboBox lComponent = (PUB_TSitesComboBox) getComponent();
            // The editor gets its own options model and shows no messages, so editing a public
            // parameter neither touches this box's options nor warns about a missing site.
            PUB_TSitesComboBox lEditor = new PUB_TSitesComboBox
                                        ( lComponent.getOptionName(), 
                                          new TGF_TSimpleOptionsModel (), 
                                          lComponent.getSiteClass(),
										  false);
            return new Editor( lEditor );
        }
    }

   private static class Editor extends TGFS_TAbstractPublishableEditor
   {

       public Editor( PUB_TSitesComboBox pComponent )
       {
           super( pComponent );
       }

       protected Object launch()
       {
           PUB_TSitesComboBox lComponent = (PUB_TSitesComboBox) getEditorComponent();

           return lComponent.getOptionsModel().getOption( lComponent.getOptionName() );                     
       }

       protected void update( Object pObject )
       {
           PUB_TSitesComboBox lComponent = (PUB_TSitesComboBox) getEditorComponent();
           // Stores the value, then update() selects it or falls back to the first site.
           lComponent.getOptionsModel().setOption( lComponent.getOptionName(), pObject );
           lComponent.update();
       }

   }
   
	/** 
	 * Verifies if the selected site is still present in the global list.
	 * iShowMessage controls if the error message must be displayed.  
	 */ 
	public void update()
	{
		Object value = iOptionsModel.getOption( iOptionsKey );
		Object newVal = null;

		DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
		
		// The stored option is missing from the list, either because it is null or because the
		// site was removed from the server.
		if (model.getIndexOf( value ) < 0)
		{
			String s = (value == null ? "NULL" : value.toString());
			
			if (iShowMessage && (value != null))
			{
				Msg.warning( this, "pub.msg.NONEXISTING-SITE", s);
			}
			// DefaultComboBoxModel returns null for index 0 when the list is empty; that case is
			// the "no sites configured" error, and the old value stays selected.
			newVal = model.getElementAt( 0);
            
            if (newVal == null)
            {
                Msg.error( this, "pub.msg.NO-SITES-CONFIGURED" );
            }
		}
        
        if (newVal != null)
        {
            getModel().setSelectedItem( newVal );
        }
        else
        {
            getModel().setSelectedItem( value );
        }
		// if newVal <> null, a first site has been selected, store this in the options   
		if (newVal != null)
		{
			iOptionsModel.setOption( iOptionsKey, newVal);
		}
	} 

  protected void selectedItemChanged()
  {
	  // Every non-null selection is stored in the options immediately, so the options follow the
	  // user's choice.
	  if (getModel().getSelectedItem() != null)
	  {
	      iOptionsModel.setOption( iOptionsKey , getModel().getSelectedItem() );        
	  }
	  super.selectedItemChanged();
  }

    /**
     * Internal method
     * Returns the contents of the drop down list
     * @param siteClass the site class to list, or sAllClasses for all sites
     * @return the sorted names of the matching sites
     */
    private synchronized static Vector GetContents(String siteClass)
    {
        // The site tree is fetched from the config server once and shared by every combobox. Any
        // failure caches an empty tree, so nothing is fetched again until ClearCache() runs (F5).
        if  (sInstances == null)
        {
            //get sinstances from the server.
            synchronized (PUB_TSitesComboBox.class)
            {
					if  (sInstances == null)
					{
						try
						{
							sInstances = 
								(BG_TTree)Finder.getConfigServer().Get(sSiteInstKey);
						}
						catch (Throwable th)
						{
							th.printStackTrace();
							sInstances = new BG_TTree(1);
						}
					}
            }
        }
		
		// Any failure while reading the tree yields an empty list rather than an exception; a
		// site without a class is skipped when filtering.
		Vector result = null;
		try
		{
			String[] sites = sInstances.GetChildrenList();
			SortArray.SortArrayAscending(sites);

			result = new Vector(sites.length+1);
			for (int i=0; i<sites.length;i++)
			{
				// retrieve the class
				String clss = (String) sInstances.GetChild(sites[i]).GetDataOfChild( sClass, BG_TTree.sCFSSeparator );
				// "*" accepts every site; otherwise the class must match, ignoring case. Names
				// stay in ascending order.
				if ( (siteClass.equals(sAllClasses)) || 
					 (siteClass.equalsIgnoreCase(clss)) )
				{
                    result.addElement(sites[i]);
				}
			}

		}
		catch (Throwable th)
		{
			th.printStackTrace();
			result = new Vector(1);
		}
		return result;
    }

  private synchronized static void ClearCache()
  {
	  sInstances = null;
  }
}
