package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JPanel;

/** This option editor allows you to select a PitStop profile file.
*/
public class PitStopTask_TProfileSelector extends JPanel
{
  protected Chooser iChooser;

  private String    iOptionName;

  private TGF_IOptions     iModel;

  private final Publishable iPublishable;

  /** creates a new PitStopTask_TProfileSelector for the given model. The
   *  Profile will be retrieved and stored under Option with the given name. */

  public PitStopTask_TProfileSelector(TGF_IOptions aModel, String anOptionName) 
  {
    setLayout(new BorderLayout());

    iChooser = new Chooser();
    // Every selection change in the chooser is written back to the model option through
    // outputSpecChanged().
    iChooser.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener() {
        public void OutputSpecChanged(BG_TURL aURL, String aName) throws Exception
        {
          PitStopTask_TProfileSelector.this.outputSpecChanged(aURL, aName);
        }
      });
    add(iChooser,BorderLayout.CENTER);

    iOptionName = anOptionName;
    iModel      = aModel;
    iPublishable = new Publishable(this);
  }

  /** returns the Option name that will be used in the model. */

  public String getOptionName()
  {
    return iOptionName;
  }

  public TGF_IOptions getModel() 
  {
    return iModel;
  }

  /** if true, this editor allows editing. Otherwise it will be read-only. */

  public void setEditable(boolean anEditable)
  {
    iChooser.setEditable(anEditable);
  }

  /** enables/disables this editor and all its subcomponents. */

  public void setEnabled(boolean anEnabled)
  {
    super.setEnabled(anEnabled);
    iChooser.setEnabled(anEnabled);
  }

  public String getFileRegex()
  {
    return iPublishable.getFileRegex(); 
  }

  public void setFileRegex(String aRegex) 
  {
    iPublishable.setFileRegex(aRegex);
  }
  
  /** Set the browser mode of the template picker.
  *  @see #getBrowseMode()
  */
  public void setBrowseMode(BG_TBG_TURL.BrowseMode aMode)
  {
    iChooser.setBrowseMode(aMode);
  }

  /** Get the browser mode of the template picker.
  *  @see #setBrowseMode(BG_TBG_TURL.BrowseMode)
  */
  public BG_TBG_TURL.BrowseMode getBrowseMode()
  {
    return iChooser.getBrowseMode();
  }
  
  /** Set the starting folder and file.
  *
  *  @param aFolder The URL of the starting folder
  *  @param aFileName The filename of the preselected entry
  */
  public void setBrowseStartPoint(BG_TURL aFolder, String aFileName)
  {
    iChooser.SetBrowseStartPoint(aFolder, aFileName);
  }

  /** add a filter to this template selector's browser */

  public void addFilter(ResourceFilter aFilter)
  {
    iChooser.AddFilter(aFilter);
  }

  /**
   * An exception from allowTemplate() is discarded, so this setter never throws.
   */
  public void setTemplate(T_TName aTemplate) 
  {
    try 
    {
      iChooser.allowTemplate(aTemplate);
    } 
    catch(Exception e) 
    {
    }
  }
  
  /** returns the display name used by public parameter editor */
  
  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }
  
  /** returns true if public parameter support is enabled */
  
  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }  

  /** enable public parameter support */
  
  public void setAllowPublicParameterSupport(boolean anAllow)
  {
    iPublishable.setAllowPublicParameterSupport(anAllow);
  }
  
  /** sets the display name shown by public parameter editor */
  
  public void setDisplayName(String aDisplayName)
  {
    iPublishable.setDisplayName(aDisplayName);
  }
  
  /** create a suitable editor component for editing public parameters */
  
  protected PitStopTask_TProfileSelector createEditorComponent(TGF_IOptions aModel, String anOptionName)
  {
    // Only an exact PitStopTask_TProfileSelector is rebuilt here; a subclass gets a
    // RuntimeException unless it overrides this method. The copy takes over browse mode and
    // filters, but not the file regex or browse start point.
    if (getClass().equals(PitStopTask_TProfileSelector.class)) {
      PitStopTask_TProfileSelector theSelector = new PitStopTask_TProfileSelector(aModel, anOptionName);
      theSelector.setBrowseMode(getBrowseMode());
      Iterator theFilters = iChooser.getFilters().iterator();
      while(theFilters.hasNext()) {
        ResourceFilter theFilter = (ResourceFilter) theFilters.next();
        theSelector.addFilter(theFilter);
      }
      return theSelector;
    }
    else {
      throw new RuntimeException("Wrong editor component for "+getClass().getSimpleName()+". "+
      "Please override createEditorComponent() for "+getClass().getSimpleName());
    }
  }
  
  protected void outputSpecChanged(BG_TURL aURL, String aName)
  {
    String   theOption = "";
    
    if (aURL != null) {
      theOption = aURL.toString2();
      // The slash makes the name a child of the folder instead of being appended to its last
      // segment.
      if (!theOption.endsWith("/"))
        theOption = theOption+"/";
    }
    if (aName != null)
      theOption = theOption+aName;

    try {
      // Any exception from setOption() is discarded, so the model may keep its previous value.
      iModel.setOption(iOptionName,theOption);

      System.out.println("PitStopTask_TProfileSelector:"+iOptionName+" = "+theOption);
      
    } 
    catch(Exception e) {
    }
  }

  /**
   * Loads the option into the chooser. The option may be a BG_TURL or a String; any other type
   * fails the String cast.
   */
  public void update()
  {
    
    Object theOption = iModel.getOption(iOptionName);
    String thePath   = null;
    
    if (theOption instanceof BG_TURL)
      thePath = ((BG_TURL) theOption).toString2();
    else 
      thePath = (String) theOption;
      
    // With no option set, the chooser starts at the PitStop root folder.
    if (thePath == null && iChooser.GetRootFolder() != null)
      thePath = iChooser.GetRootFolder().toString2();

    if (thePath != null) {
      
      Spec theSpec = split(thePath);
    
      iChooser.update(theSpec.getFolder(), theSpec.getName());
    
      System.out.println("PitStopTask_TProfileSelector - update = "+thePath);
    
    }
    
  }

  /** a specification of a folder and file
  */
  private static class Spec
  {
    private BG_TURL iFolder;
    private String  iName;
    private Spec(BG_TURL aFolder, String aName)
    {
      iFolder = aFolder;
      iName   = aName;
    }
    public BG_TURL getFolder()
    {
      return iFolder;
    }
    public void setFolder(BG_TURL aFolder)
    { iFolder = aFolder;
    }

    public String getName()
    { return iName;
    }
    public void setName(String aName)
    { iName = aName;
    }
   }

  private Spec split(String aValue)
  {
    if (aValue == null) return new Spec(null,"");

    String theFolder = null;
    String theFile   = "";

    int i = aValue.indexOf('<');
    if (i > 0) {
      // we have template part; try to parse the Folder
      theFolder = aValue.substring(0,i);
      // determine the file and folder;
      // this will cause Folder/Name.MPP<...> to become Folder/ & Name.MPP<...>
      int j = theFolder.lastIndexOf('/');
      // Without a '/' before the '<', the whole prefix stays as the folder and only the part from
      // '<' on becomes the file.
      if (j >= 0) {
        theFolder = theFolder.substring(0,j+1);
        i = j+1;
      }
      theFile = aValue.substring(i);
    }
    else if (i == 0) {
      // we have only a file name
      theFile   = aValue;
    }
    // (no '<')
    else {
      // Without '<', the whole value is first tried as a folder; the check below decides whether
      // its last segment is really a profile file.
      theFile   = "";
      theFolder = aValue;
    }

    // check theFolder
    if (theFolder != null && theFolder.trim().length()>0) {
      try {

        BG_TURL theURL    = BG_TURL.FromString2(theFolder);

        if (IsValidFolder(theURL)) {
          return new Spec(theURL, theFile);
        }
        // with Profile we can have either a Folder ending on '/'
        // or an URL ending on the profile name
        else {
          // Not a directory on the file server, so the last segment is taken as the profile name
          // and put in front of any template part.
          return new Spec(theURL.Parent(), theURL.FileName()+theFile);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }

    }

    // Reached when there is no usable folder or it fails to parse; the raw value is kept as the
    // file name.
    return new Spec(null, aValue);// (use the original contents of the TextField as the file name)
  }

  /**
   * True only when the file server reports the URL as a directory; any exception, including a
   * missing "Info" entry, counts as not a folder.
   */
  private static boolean IsValidFolder(BG_TURL aURL)
  {
    try {

      FS_TProxy           theFileServer = Finder.getFileServer();
      Hashtable           theArgs       = new Hashtable(1);

      theArgs.put("Info","");
      Hashtable           theResult     = theFileServer.Query(aURL,theArgs);

      BG_TFileInfo        theInfo       = (BG_TFileInfo) theResult.get("Info");
      // type 0 denotes a directory
      if (theInfo.GetType()==0)
        return true;
      else
        return false;
    }
    catch(Exception e) {
      return false;
    }
  }

  protected static class Chooser extends BG_TBG_TURL 
  {
    private BG_TURL iRootFolder;

    public Chooser() 
    {
      super(true,false,true,false, true);
      
      setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
      
      try 
      {
        CFS_TProxy cfg = Finder.getConfigServer();
        try 
        {
          // The root comes from the config server; if that key cannot be read, it defaults to the
          // PitStop folder on the config server's host.
          iRootFolder = (BG_TURL) cfg.Get("Resources/Tasks/PitStop/RootDir");
        } 
        catch(Exception e) 
        {
          iRootFolder = new BG_TURL("file://"+cfg.GetHost()+"/PitStop");
          System.out.println("Default root folder = "+iRootFolder.toString());
        }
        // If the config server itself cannot be reached, no resource manager is set and the root
        // folder stays null.
        SetResourceMgr(new ProfileMgr(iRootFolder,"PitStop Root"));
      } 
      catch(Exception e) 
      {
      }
    }
    
    /** make sure also explorers mouse listeners are added..
    *  we need mouse events from the chooser itself (for profile selector)
    *  <em>and</em> folders/files (for the the explorer
    *  (and PublicParameterEditor)
    */
    public synchronized void addMouseListener(MouseListener aListener)
    {
      // Registered on the chooser and on its folder and file views, so clicks anywhere in the
      // explorer reach the listener.
      super.addMouseListener(aListener);
      addFolderMouseListener(aListener);
      addFileMouseListener(aListener);
    }
    
    /** make sure also explorers mouse listeners are removed..
    *  see addMouseListener()
    */
    public synchronized void removeMouseListener(MouseListener aListener)
    {
      // Removes in reverse order of addMouseListener(), so every registration made there is
      // undone.
      removeFolderMouseListener(aListener);
      removeFileMouseListener(aListener);
      super.removeMouseListener(aListener);
    }

    /** returns the RootFolder of this TemplateSelector's Chooser
    */
    public BG_TURL GetRootFolder()
    {
      return iRootFolder;
    }
  }
    
  
  private static class Publishable extends TGFS_TAbstractPublishable 
  {
    
    /**
     * The default accepts names ending in ".ppp" in any letter case, e.g. "a.PPP" or "a.pPp".
     */
    private String iFileRegex = ".*\\.[Pp][Pp][Pp]";
    
    public Publishable(PitStopTask_TProfileSelector aComponent)
    {
      super(aComponent);
    }
    
    public String getFileRegex()
    {
      return iFileRegex; 
    }

    public void setFileRegex(String aRegex) 
    {
      iFileRegex = aRegex;
    }
    
    /** Add a delegating mouse listener to the editor component.
    *
    *  The given <code>MouseListener</code> is registered for both the editor
    *  component itself and the underlying TURL chooser.
    */
    protected void addPublicParameterMouseListener(MouseListener aMouseListener)
    {
      super.addPublicParameterMouseListener(aMouseListener);
      ((PitStopTask_TProfileSelector) getComponent()).iChooser.addMouseListener(aMouseListener);
    }

    /** Remove a delegating mouse listener from the editor component.
    *
    *  This is the complement of <code>addPublicParameterMouseListener()</code>:
    *  any mouse listener registered with <code>addPublicParameterMouseListener()</code>
    *  shall also be unregistered in the chooser.
    */
    protected void removePublicParameterMouseListener(MouseListener aMouseListener)
    {
      ((PitStopTask_TProfileSelector) getComponent()).iChooser.removeMouseListener(aMouseListener);
      super.removePublicParameterMouseListener(aMouseListener);
    }

    protected AT_ITypeInfo createTypeInfo() 
    {
      AT_TURLType theType = new AT_TURLType(true);
      // The regex is read when the type info is created, so a later setFileRegex() only affects
      // type infos created afterwards.
      theType.setFileRegex(iFileRegex);
      return theType;
    }

    public String getOptionName()
    {
      return ((PitStopTask_TProfileSelector) getComponent()).getOptionName();
    }

    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      PitStopTask_TProfileSelector theSelector = (PitStopTask_TProfileSelector) getComponent();
      return theSelector.getModel()==null?null:theSelector.getModel().getPublicParametersModel();
    }

    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      PitStopTask_TProfileSelector theSelector = (PitStopTask_TProfileSelector) getComponent();
      TGF_IOptions theSimpleModel = new TGF_TSimpleOptionsModel();
      // The editor works on a copy of the option in its own simple model, so changes made there do
      // not touch this selector's model directly.
      theSimpleModel.setOption(getOptionName(),theSelector.iModel.getOption(getOptionName()));
      PitStopTask_TProfileSelector theSimpleSelector =  theSelector.createEditorComponent(theSimpleModel, getOptionName());
      theSimpleSelector.update();
      return new Editor(theSimpleSelector);
    }
  }

  private static class Editor extends TGFS_TAbstractPublishableEditor 
  {
    public Editor(PitStopTask_TProfileSelector aComponent) 
    {
      super(aComponent);
    }
    
    /**
     * Returns the value currently held in the editor's own model.
     */
    protected Object launch() 
    {
      PitStopTask_TProfileSelector theSelector = (PitStopTask_TProfileSelector) getEditorComponent();
      return theSelector.getModel().getOption(theSelector.getOptionName());
    }
    
    /**
     * Writes the value to the editor's model, then refreshes the chooser to show it.
     */
    protected void update(Object aValue) 
    {
      PitStopTask_TProfileSelector theSelector = (PitStopTask_TProfileSelector) getEditorComponent();
      theSelector.getModel().setOption(theSelector.getOptionName(),aValue);
      theSelector.update();
    }
  }
}
