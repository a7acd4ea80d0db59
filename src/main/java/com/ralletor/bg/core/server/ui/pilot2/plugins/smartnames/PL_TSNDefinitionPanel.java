package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel to represent the raw definition of the SmartName
 */
class PL_TSNDefinitionPanel extends JPanel
{
    /**
     * The different types of SmartName that the panel can represent
     */
    public enum Type
    {
        DBaseType, StringType, DBaseJType, ScopeType, ScriptType, XMPQueryType, XMPType,
        XMLType, XMLQueryType, ConditionalType, CSVType
    }

    // String constants for server methods
    private static final String sSSNConditionalMeth = "Conditional";
    private static final String sSSNScriptMeth = "ScopeSNScript";
    private static final String sSNXMPMeth = "XMPXPath";
    private static final String sSNXMLMeth = "XPath";

    // To hide or show panels
    private Map<Type,PL_TSNPanel> iPanels;

    // Type of this SmartName's definition
    private Type iType;

    // SmartName editor
    private SN_ISmartNameEditor iSmartNameEditor;
    
    // Template
    private T_TName iTemplate;

    // Config server proxy
    private CFS_TProxy iCFSProxy;
    
    // ui elements
    private JPanel iCardPanel;
    private PL_TSNResultPanel iResultPanel;

    // change listeners   
    private DefinitionChangeHandler iDefinitionChangeHandler;
  
    // action
    private FormattingOptionsAction iFormattingOptionsAction;
  
    // resolves the SmartName in a separate thread
    private Thread iResolverThread;
    // resolve more if pending SmartName definitions are still present 
    private boolean iResolvePending = false;
    
    /**
     * Determines the type of a definition
     */
    public static Type typeOf(Map<String,Object> inDefinition)
    {
        // validate definition
        if (inDefinition==null)
        {
            throw new IllegalArgumentException("Definition must not be null");
        }
    
        Type result = null;
    
        // determine type of SmartName with fully qualified path
        if (inDefinition.containsKey("Server") && inDefinition.containsKey("Method"))
        {
            // containman or otherwise socket based SNs
            String server = (String)inDefinition.get("Server");
            String method = (String)inDefinition.get("Method");
    
            if (server.equals("ElemServer"))
            {
                // This check and the next one are separate ifs, not an if/else-if chain;
                // "Conditional" keeps ConditionalType only because it does not start with
                // "ScopeSN".
                if (method.equals(sSSNConditionalMeth))
                {
                    result = Type.ConditionalType;
                }

                // The exact script method must be tested before the generic "ScopeSN" prefix, or
                // scripts would be shown as ScopeType.
                if (method.equals(sSSNScriptMeth))
                {
                    result = Type.ScriptType;
                }
                else if (method.startsWith("ScopeSN"))
                {
                    result = Type.ScopeType;
                } 
            }
            else if (server.equals("JNotify"))
            {
                // other socket based SNs
                boolean isQuery = false;
    
                String param = (String)inDefinition.get("P1");
                // A missing P1 also counts as a query, so it selects the query variant of XMP or
                // XML.
                if (param == null || param.contains("&@&1extracttext=0&@&"))
                    isQuery=true;
    
    
                if (sSNXMPMeth.equals(method))
                {
                    if (isQuery)
                    {
                        result = Type.XMPQueryType;
                    }
                    else
                    {
                        result = Type.XMPType;
                    }
                }
                else if (sSNXMLMeth.equals(method))
                {
                    if (isQuery)
                    {
                        result = Type.XMLQueryType;
                    }
                    else
                    {
                        result = Type.XMLType;
                    }
                }
            }
            else if (server.equals("TNServer"))
            {
                // database SNs
                if (inDefinition.containsKey("P1") && inDefinition.containsKey("P2") && inDefinition.containsKey("P3"))
                {
                    if ("query".equals(method))
                    {
                        result = Type.DBaseType;
                    }
                }
            }
            else if (server.equals("WFTasks"))
            {
                // database SNs
                {
                    // Unlike TNServer, no P keys are required for a WFTasks "queryj" definition.
                    if ("queryj".equals(method))
                    {
                        result = Type.DBaseJType;
                    }
                }
            }
            else if (server.equals("ECMapper"))
            {
                if ("CSVPath".equals(method))
                {
                    result = Type.CSVType;
                }
            }
        }
        else if (inDefinition.containsKey("Extract"))
        {
            // string operation
            result = Type.StringType;
        }
        else if (inDefinition.containsKey("Elem"))
        {
            // string operation
            result = Type.StringType;
        }
        else if ((inDefinition.containsKey("RegEx")))
        {
            // string operation
            result = Type.StringType;
        }
    
        // validate type
        if (result==null)
        {
            // This is reached by an empty map, by an unknown server or method, and by a
            // Server/Method map that also holds Extract, Elem or RegEx, because those keys are
            // checked only when Server or Method is missing.
            throw new IllegalArgumentException("Type for SmartName definition is unknown: "+inDefinition);
        }
    
        return result;
    }

    /**
     * Creates the panel
     */
    public PL_TSNDefinitionPanel(CFS_TProxy inCFSProxy)
    {
        // keep channel
        iCFSProxy = inCFSProxy;
        
        // defaults
        iType = Type.StringType;

        // data structures
        iPanels = new EnumMap<Type, PL_TSNPanel>(Type.class);
      
        // create ui elements
        iCardPanel = new JPanel(new CardLayout());
          
        // Sub-panels are not created here; getPanel creates each one the first time its type is
        // needed.
        iResultPanel = new PL_TSNResultPanel();
          
        // change listeners   
        iDefinitionChangeHandler = new DefinitionChangeHandler();
      
        // action
        iFormattingOptionsAction = new FormattingOptionsAction();

        // add ui elements
        setLayout(new BorderLayout(0,5));
        add(iCardPanel,BorderLayout.CENTER);
        add(iResultPanel,BorderLayout.SOUTH);   
    }

    /**
     * Sets the type to show, accordingly updates the view
     */
    public void setType(Type inType)
    {
        // validate param and get panel
        PL_TSNPanel panel = getPanel(inType);
    
        // update panel
        if (iTemplate!=null)
        {
            panel.setTemplate(iTemplate);
        }
    
        if (iSmartNameEditor!=null)
        {
            panel.setSmartNameEditor(iSmartNameEditor);
        }
    
        // switch to panel
        CardLayout layout = (CardLayout)iCardPanel.getLayout();
        // The card name is the enum name, which is the same key getPanel uses when it adds the
        // panel, so the card exists before it is shown.
        layout.show(iCardPanel,inType.name());
    
        // update type
        iType = inType;    
    }

    /**
     * Sets the SmartName editor
     */
    public void setSmartNameEditor(SN_ISmartNameEditor inEditor)
    {
        iSmartNameEditor = inEditor;
        if (iType!=null)
        {
            PL_TSNPanel panel = getPanel(iType);
            panel.setSmartNameEditor(iSmartNameEditor);
        }
    }

    /**
     * Sets the template
     */
    public void setTemplate(T_TName inTemplate)
    {
        iTemplate = inTemplate;
        // This creates the panel for the current type if it does not exist yet; after the
        // constructor iType is StringType.
        PL_TSNPanel panel = getPanel(iType);
        panel.setTemplate(iTemplate);
    }

    /**
     * Sets the raw definition, accordingly updates the view
     */
    public void setDefinition(Map<String,Object> inDefinition)
    {
        // determine type
        Type type = typeOf(inDefinition);
    
        // get panel
        PL_TSNPanel panel = getPanel(type);
    
        // update panel
        if (iTemplate!=null)
        {
            panel.setTemplate(iTemplate);
        }
    
        if (iSmartNameEditor!=null)
        {
            panel.setSmartNameEditor(iSmartNameEditor);
        }
    
        // The definition is loaded before setType switches cards, so the panel's content is
        // already filled in when it becomes visible.
        panel.setDefinition(inDefinition);
    
        // update type and thus panel
        setType(type);
    
        // update result panel
        boolean formatted = isFormatted(inDefinition);
        iResultPanel.setFormatted(formatted);
    }

    /**
     * Gets the raw definition
     */
    public Hashtable<String,Object> getDefinition()
    {
        return getDefinition(false);
    }

    /**
     * Initiates the resolution of the SmartName definition
     */
    public void resolve()
    {
        // if already running, resolve later
        if (iResolverThread!=null)
        {
            iResolvePending = true;
            return;
        }
    
        // update view
        iResultPanel.setResult(Loc.translate("smartnames.info.RESOLVING"));
    
        // create SmartName job for resolution input
        Hashtable<String,Object> definition = getDefinition(true);
        // getDefinition(true) builds a new top-level Hashtable, so later edits in the panels do
        // not change the map this resolver reads.
        iResolverThread = new Thread(new Resolver(definition));
        iResolverThread.start(); 
    }

    /**
     * Gets the action that opens the formatting options dialog
     */
    public Action getFormattingOptionsAction()
    {
        return iFormattingOptionsAction;
    }

    /**
     * Life cycle method, cancels pending resolutions
     */
    public void removeNotify()
    {
        // Clearing the flag stops a follow-up resolution after removal; a resolver that is already
        // running still posts its result.
        iResolvePending = false;
         
        super.removeNotify();
    }

    /**
     * Gets the raw SmartName definition, used by other methods
     */
    private Hashtable<String,Object> getDefinition(boolean inResolving)
    {
        Hashtable<String,Object> panelDef = getPanel(iType).getDefinition(inResolving);
        Hashtable<String,Object> result = new Hashtable<String,Object>();
        // The definition is copied, so callers such as FormattingOptionsAction can put and remove
        // keys without touching the sub-panel's own map.
        result.putAll(panelDef);
        return result;
    }

    /**
     * Gets the panel representing the SmartName type, creates it if necessary
     */
    private PL_TSNPanel getPanel(Type inType)
    {
        if (inType==null)
        {
            throw new IllegalArgumentException("Type must be valid");
        }
    
        // look up panel in map
        PL_TSNPanel result = iPanels.get(inType);
    
        // create panel if necessary
        if (result==null)
        {
            switch(inType)
            {
                case DBaseType:
                    result = new PL_TSNDatabaseQueryPanel();
                    break;
                case StringType:
                    result = new PL_TSNStringExtractPanel();
                    break;
                case DBaseJType:
                    result = new PL_TSNDatabaseQueryJPanel(iCFSProxy);
                    break;
                case ScopeType:
                    result = new PL_TSNSystemValuePanel();
                    break;
                case ScriptType:
                    result = new PL_TSNScriptPanel();
                    break;
                // XMP and XMPQuery, and likewise XML and XMLQuery, each get their own panel
                // instance and card, even though they share a Mode.
                case XMPQueryType:                    
                case XMPType:
                    result = new PL_TSNXPathPanel(PL_TSNXPathPanel.Mode.XMP);
                    break;
                case XMLType:                    
                case XMLQueryType:
                    result = new PL_TSNXPathPanel(PL_TSNXPathPanel.Mode.XML);
                    break;
                case ConditionalType:
                    result = new PL_TSNConditionalPanel();
                    break;
                case CSVType:
                    result = new PL_TSNCSVPathPanel();
                    break;
                default:
                    // This is reached only by a Type constant that has no case above.
                    throw new IllegalArgumentException("Unkown SmartName type:"+inType.name());
            }
    
            // remember panel in map
            iPanels.put(inType,result);
    
            // add to card panel
            iCardPanel.add(result,inType.name());
    
            // add listeners for definition updates
            result.addPropertyChangeListener("definition", iDefinitionChangeHandler);
        }
    
        return result;
    }

    /**
     * Determines whether the definition's formatting options are defined
     */
    private static boolean isFormatted(Map<String,Object> inDefinition)
    {
        return PL_TSNFormattingOptions.hasFormattingOptions((Hashtable<String,Object>)inDefinition.get("FormattingOptions"));
    }
    
    /**
     * Resolves the SmartName represented by the definition
     */
    private class Resolver implements Runnable
    {
        private Map<String,Object> iDefinition;
        
        public Resolver(Map<String,Object> inDefinition)
        {
            iDefinition = inDefinition;
        }
        
        public void run()
        {
            // if no template is set, no resolution is necessary
            if (iTemplate==null)
            {
                // When no template is set, no result is posted, so the result panel keeps its
                // current text.
                setResultLater(null);
                return;
            }
        
            // resolve definition, set results later
            try
            {
                setResultLater(getResolvedValue());
            }
            catch (RuntimeException e)
            {
                setResultLater(String.valueOf(e.getMessage()));
            }
        }
        
        /**
         * Gets the resolved representation of this SmartName
         */
        private String getResolvedValue()
        {
            // define and resolve
            defineTemplate(iTemplate, "TNameConfigExample", iDefinition);
            // The temporary name is always undefined in finally, so the template does not keep
            // "TNameConfigExample" even if Resolve throws.
            try
            {
                // get resolved value
                return iTemplate.Resolve("<TNameConfigExample/>");
            }
            finally
            {
                iTemplate.UnDefine("TNameConfigExample");
            }        
        }
        
        /**
         * Defines the SmartName in the temporary dummy field for resolution
         */
        private void defineTemplate(T_TName inTemplate, String inDefinitionName, Map<String,Object> inDefinition)
        {
            // create definition tree from definition
            BG_TTree tree = new BG_TTree();
        
            Iterator<Entry<String, Object>> it = inDefinition.entrySet().iterator();
            while(it.hasNext())
            {
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                // Each top-level entry becomes a child node; nested values such as the
                // formatting-options Hashtable are passed into BG_TTree as they are.
                tree.Add(key,new BG_TTree(value));
            }
        
            // define template
            inTemplate.Define(inDefinitionName, tree);
        }
        
        /**
         * Sets the result later, on the AWT event dispatch thread; null ends the resolution
         * without a result
         */
        private void setResultLater(final String inResult)
        {
            // The result panel and the resolver state are updated on the event dispatch thread,
            // which is where resolve() reads iResolverThread and iResolvePending.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (inResult != null)
                        iResultPanel.setResult(inResult);
                    
                    // results are not pending anymore
                    iResolverThread = null;
                    // A request made while this resolver was running is served now, using the
                    // definition as it is at this point.
                    if (iResolvePending)
                    {
                        iResolvePending = false;
                        resolve();
                    } 
                }
            });
        }
    }
    
    /**
     * Updates the panel upon definition changes
     */
    private class DefinitionChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent inPropertyChangeEvent)
        {
            resolve();
        }    
    }
    
    /**
     * SmartName formatting action class
     */
    private class FormattingOptionsAction extends AbstractAction
    {
        public FormattingOptionsAction()
        {
            super(Loc.translate("smartnames.caption.formattingoptions"));
        }
    
        public void actionPerformed(ActionEvent inActionEvent) 
        {
            // get original definition
            Hashtable<String,Object> origDef = getDefinition();
            // origDef is a copy, so the changes below reach the panels only through setDefinition.
            Hashtable<String,Object> origFormatOpts = (Hashtable<String,Object>)origDef.get("FormattingOptions");
        
            // get window for modality
            Window window = SwingUtilities.getWindowAncestor(PL_TSNDefinitionPanel.this);
        
            // create dialog
            PL_TSNFormattingOptionsDialog dialog = new PL_TSNFormattingOptionsDialog(window, origDef, iTemplate);
        
            // set formatting options, if already defined
            if (origFormatOpts != null)
            {
                // The dialog gets its own copy of the options, so edits it makes do not change
                // origFormatOpts.
                dialog.setFormattingOptions(new Hashtable<String,Object>(origFormatOpts));
            }
        
            // show dialog, wait for user input
            dialog.setVisible(true);        
        
            // get formatting options define by user
            Hashtable<String,Object> formatOpts = dialog.getFormattingOptions();
        
            // if not canceled, set formatting options into original definition
            if (formatOpts != null)
            {
                // Default options are removed instead of being stored, so the definition counts as
                // unformatted and the result panel reports it that way.
                if (!PL_TSNFormattingOptions.isDefaultFormattingOptions(formatOpts))
                {
                    // set formatted definition
                    origDef.put("FormattingOptions",formatOpts);
                }
                else
                {
                    // set unformatted definition
                    origDef.remove("FormattingOptions");
                }
            
                // update definition and resolve
                setDefinition(origDef);
                // setDefinition loads values with the sub-panel listeners detached, so resolution
                // has to be requested here.
                resolve();
            }
        }
    }
}
