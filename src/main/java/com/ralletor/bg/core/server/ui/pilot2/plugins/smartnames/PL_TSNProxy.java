/*
 * Keeps an in-memory list of SmartNames for a client UI, merging system and user branches read
 * from the SmartName monitor with job, workflow-ticket, product and product-part parameters, and
 * mirrors the entries into T_TName templates kept per scope. The constructor registers branch
 * locations, loads them and subscribes a listener, so server-side add, update and remove events
 * are replayed on the Swing event thread; dispose() removes that subscription. User edits are
 * permission-checked, written through the template proxy, applied to the local list and templates,
 * and announced to PL_ISNListener subscribers with operation codes 0 to 3. Each parameter loader
 * first purges entries of its own category and then defines fresh ones in every template, so
 * reloading replaces entries rather than duplicating them. Dependency queries walk the definitions
 * of user-defined entries transitively, and dependents are resolved on a background SwingWorker.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.templatenames.T_IProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TSmartName;
import com.ralletor.bg.core.server.templatenames.monitor.T_ISmartNameListener;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameEvent;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFutureObserver;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

@SuppressWarnings("unchecked")
public class PL_TSNProxy
{
   /**
    * Permission key checked through BG_TPerm.UAR at the start of every mutating public method; a
    * failed check throws BG_EUARException before anything is changed.
    */
   private static final String sUAR = "sn.manage";
   /**
    * Supplies the config server, product, template proxy and monitor resources; it is stored first
    * in the constructor because the later constructor steps fetch resources through it.
    */
   private PL_TProxyProvider mProxyProvider;
   /**
    * Branch-to-scope pairs in registration order. Lookups return the first match, and system and
    * user branches share scope names. For example, "Stripping" maps to both tname_stripping_v010
    * and tname_user_stripping, but getResourceFromScope only looks at user locations, so it yields
    * tname_user_stripping.
    */
   private Vector<Location> mLocations = new Vector<Location>();
   /**
    * Remembered even when no immediate reload is requested, so refresh() can reload job parameters
    * for the current job.
    */
   private String mJobID;
   private String mWorkflowTicketID;
   private BG_TURL mProductPart;
   /**
    * The live list of every known entry, system and user alike. IDs are matched by linear search,
    * and the first match wins.
    */
   private Vector<PL_TSNName> mSmartNames = new Vector<PL_TSNName>(20);
   /**
    * Lazily built union of all "Tags" values; null means the cache must be rebuilt on the next
    * getTags() call.
    */
   private Set<String> mTags;
   /**
    * One template per scope, created by loadBranch the first time a scope is loaded. Parameter
    * entries are defined in every template.
    */
   private Hashtable<String, T_TName> mTemplates = new Hashtable<String, T_TName>(); 
   private SmartNameHandler mSmartNameHandler;
   private EventListenerList mListeners = new EventListenerList();
   private NamedExecutor mNamedExecutor = new NamedExecutor("SN-Highlighter");

   /**
    * User branch resource names, matching the user branches registered in the constructor; the
    * returned list cannot be modified.
    */
   public static List<String> getDefaultUserScopes()
   {
      return Collections.unmodifiableList(Arrays.asList(
         "tname_user_stripping",
         "tname_user_impose",
         "tname_user_smartmarks",
         "tname_user_quickstep",
         "tname_user_uploadcenter",
         "tname_user_mark",
         "tname_user_runlayout",
         "tname_user_v010"));
   }

   /**
    * Constructor.
    */
   public PL_TSNProxy(PL_TProxyProvider additionalProxies)
   {
      mProxyProvider = additionalProxies;
      
      // System branches
      addBranch("tname_stripping_v010", "Stripping");
      // System branches deliberately reuse the user scope names, so loadBranch puts both into the
      // same per-scope template.
      addBranch("tname_impose_v010", "Imposition");
      addBranch("tname_uploadcenter_v010", "uplc");
      addBranch("tname_mark", "mark");
      addBranch("tname_runlayout", "runlayout");

      // User branches
      addBranch("tname_user_stripping", "Stripping");
      addBranch("tname_user_impose", "Imposition");
      addBranch("tname_user_smartmarks", "SmartMarks");
      addBranch("tname_user_quickstep", "Step and Repeat");
      addBranch("tname_user_uploadcenter", "uplc");
      addBranch("tname_user_mark", "mark");
      addBranch("tname_user_runlayout", "runlayout");

      // Global
      String globalTemplates = getGlobalTemplatesKey(additionalProxies.GetConfigServerProxy());
      if (globalTemplates != null)
         addBranch(globalTemplates, "Global");

      // Both the optional system global branch and this user branch map to "Global", whose
      // definitions getTemplatesForScope spreads over every template.
      addBranch("tname_user_v010", "Global");
      try
      {
         // true loads all locations, system and user. A failure is only logged, leaving the proxy
         // with whatever entries were loaded before the failure.
         loadBranches(true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // Subscribed after the initial load; if subscribing fails the proxy still works but receives
      // no live server updates.
      mSmartNameHandler = new SmartNameHandler();
      try
      {
         getSmartNameMonitor().addSmartNameListener(mSmartNameHandler);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Sets the job ID
    */

   public void setJobID(String jobID, boolean update)
   {
      // With update false only the ID is stored, and the parameters appear at the next refresh().
      // With update true, old "jp" entries are purged and reloaded now.
      mJobID = jobID;
      if(update)
         loadJobParameters(jobID);
   }

   /**
    * Sets the workflow context
    */

   public void setWorkflowContext(String ticketID, boolean update)
   {
      // Same pattern as setJobID: stores the ticket ID and optionally purges and reloads the "wfp"
      // entries.
      mWorkflowTicketID = ticketID;
      if(update)
         loadWorkflowParameters(ticketID);
   }
   
   /**
    * Sets the product part url
    */
   
   public void setProductPartContext(BG_TURL productPart, boolean update)
   {
      // One URL drives two loaders: the product is resolved for "prodparams" entries and the part
      // for "prodpparams" entries.
      mProductPart = productPart;
      if (update)
      {
         loadProductParameters(productPart);
         loadProductPartParameters(productPart);
      }
   }

   /**
    * Returns the scopes.
    */
   public Collection<String> getScopes()
   {
      // A live key view of the template table, not a snapshot.
      return mTemplates.keySet();
   }

   /**
    * Returns the templates.
    */
   public Collection<T_TName> getTemplates()
   {
      return mTemplates.values();
   }

   /**
    * Returns the template associated with a given scope.
    */
   public T_TName getTemplateForScope(String scope)
   {
      return mTemplates.get(scope);
   }

   /**
    * Returns the templates associated with a given scope
    */
   public Collection<T_TName> getTemplatesForScope(String scope)
   {
      // "Global" returns every template, so a global definition lands in all scopes. A scope
      // without a template yields an empty list rather than null.
      if ("Global".equals(scope))
         return getTemplates();
      else
      {
         T_TName template = getTemplateForScope(scope);
         if (template != null)
            return Collections.singletonList(template);
      }
      return Collections.emptyList();
   }

   /**
    * Returns the SmanNames.
    */
   public Vector<PL_TSNName> getSmartNames()
   {
      // Returns the live vector, so changes made by callers bypass the templates, the tag cache
      // and listener events.
      return mSmartNames;
   }

   /**
    * Returns all the tags currently in use.
    */
   public Set<String> getTags()
   {
      // Built once from every entry; after that, addTags extends it and removeTags resets it to
      // null.
      if (mTags == null)
      {
         mTags = new HashSet<String>();
         for (PL_TSNName sn : mSmartNames)
            addTags(sn);
      }
      return mTags;
   }

   /**
    * Writes the Visibility attribute of user-defined entries to the server in one batch, then
    * swaps the given entries in the local list and fires an attributesChanged event (operation 3).
    */
   public void updateVisibility(PL_TSNName[] smartNamesToBeRemoved, PL_TSNName[] smartNamesToBeModified) throws BG_EUARException
   {
      if (!BG_TPerm.UAR(sUAR))
         throw new BG_EUARException(sUAR);
      Vector<String> ids = new Vector<String>(smartNamesToBeModified.length);
      Vector<String> resources = new Vector<String>(smartNamesToBeModified.length);
      Vector<Hashtable<String, Object>> attrs = new Vector<Hashtable<String, Object>>(smartNamesToBeModified.length);
      // Entries that are null, have an empty ID, are system-defined or have no user location are
      // skipped for the server call, but they are still swapped into the local list below.
      for (PL_TSNName sn : smartNamesToBeModified)
      {
         try
         {
            if (sn == null)
               continue;
            if (sn.getID() == null || sn.getID().length() <= 0)
               continue;
            if (!sn.isUserDefined())
               continue;
            String resource = getResourceFromScope(sn.getScope());
            if (resource == null)
            {
               System.out.println("Cannot find user cfs location for " + sn.getScope());
               continue;
            }
            String visibility = (String)sn.getDefinition().get("Visibility");
            // A missing Visibility is sent as "1".
            if (visibility == null)
               visibility = "1";
            Hashtable<String, Object> attr = new Hashtable<String, Object>();
            attr.put("Visibility", visibility);
            ids.add(sn.getID());
            resources.add(resource);
            attrs.add(attr);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      try
      {
         // A single batched call; its failure is only logged, and the local list is still replaced
         // and the event still fired.
         getTemplateProxy().updateSmartNameAttributes(ids, resources, attrs);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      // Replace SmartNames
      mSmartNames.removeAll(Arrays.asList(smartNamesToBeRemoved));
      mSmartNames.addAll(Arrays.asList(smartNamesToBeModified));
      
      fireSmartNameEvent(new PL_TSNEvent(this, 3, null));
   }

   /**
    * Same flow as updateVisibility, but it sends each entry's Tags vector and then invalidates the
    * tag cache.
    */
   public void updateTags(PL_TSNName[] smartNamesToBeRemoved, PL_TSNName[] smartNamesToBeModified) throws BG_EUARException
   {
      if (!BG_TPerm.UAR(sUAR))
         throw new BG_EUARException(sUAR);
      Vector<String> ids = new Vector<String>(smartNamesToBeModified.length);
      Vector<String> resources = new Vector<String>(smartNamesToBeModified.length);
      Vector<Hashtable<String, Object>> attrs = new Vector<Hashtable<String, Object>>(smartNamesToBeModified.length);
      for (PL_TSNName sn : smartNamesToBeModified)
      {
         try
         {
            if (sn == null)
               continue;
            if (sn.getID() == null || sn.getID().length() <= 0)
               continue;
            if (!sn.isUserDefined())
               continue;
            String resource = getResourceFromScope(sn.getScope());
            if (resource == null)
            {
               System.out.println("Cannot find user cfs location for " + sn.getScope());
               continue;
            }
            Vector<String> tags = (Vector<String>)sn.getDefinition().get("Tags");
            // Absent tags are sent as an empty vector, which the server receives as an empty tag
            // list.
            if (tags == null)
               tags = new Vector<String>();
            Hashtable<String, Object> attr = new Hashtable<String, Object>();
            attr.put("Tags", tags);
            ids.add(sn.getID());
            resources.add(resource);
            attrs.add(attr);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      try
      {
         getTemplateProxy().updateSmartNameAttributes(ids, resources, attrs);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      // Replace SmartNames
      mSmartNames.removeAll(Arrays.asList(smartNamesToBeRemoved));
      mSmartNames.addAll(Arrays.asList(smartNamesToBeModified));
      
      fireSmartNameEvent(new PL_TSNEvent(this, 3, null));

      // Force updating the caches
      mTags = null;
   }

   /**
    * Adds a SmartName.
    */
   public boolean addSmartName(PL_TSNName sn) throws BG_EUARException
   {
      if (!BG_TPerm.UAR(sUAR))
         throw new BG_EUARException(sUAR);
      // An empty ID returns false before any server call or local change.
      if (sn.getID() == null || sn.getID().length() <= 0)
         return false;
      try
      {
         // The scope must map to a user location, e.g. "mark" resolves to tname_user_mark; a
         // system-only scope returns false.
         String resource = getResourceFromScope(sn.getScope());
         if (resource == null)
         {
            System.out.println("Cannot find user cfs location for " + sn.getScope());
            return false;
         }

         BG_TTree definition = createTree(sn.getDefinition());
         getTemplateProxy().createSmartName(sn.getID(), resource, definition);

         // Update templates
         String varset = "Resource/" + resource;
         // A "Global" entry is defined in every template; any other scope is defined only in its
         // own template.
         for (T_TName template : getTemplatesForScope(sn.getScope()))
         {
            template.Define(sn.getID(), definition);
            template.SetVarSet(sn.getID(), varset);
         }
         // The local list, the tag cache and listeners are updated only after the server call
         // succeeded; an exception on the way is logged and returns false.
         mSmartNames.add(sn);
         addTags(sn);
         fireSmartNameEvent(new PL_TSNEvent(this, 0, sn));
         return true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Updates a SmartName.
    */
   private boolean doUpdateSmartName(PL_TSNName oldSN, PL_TSNName sn) throws BG_EUARException
   {
      // Used only when ID and scope are unchanged, so the server entry is overwritten in place.
      if (!BG_TPerm.UAR(sUAR))
         throw new BG_EUARException(sUAR);
      if (sn.getID() == null || sn.getID().length() <= 0)
         return false;
      try
      {
         String resource = getResourceFromScope(sn.getScope());
         if (resource == null)
         {
            System.out.println("Cannot find user cfs location for " + sn.getScope());
            return false;
         }

         BG_TTree definition = createTree(sn.getDefinition());
         getTemplateProxy().updateSmartName(sn.getID(), resource, definition);

         // Update templates
         for (T_TName template : getTemplatesForScope(oldSN.getScope()))
            template.UnDefine(oldSN.getID());
         String varset = "Resource/" + resource;
         for (T_TName template : getTemplatesForScope(sn.getScope()))
         {
            template.Define(sn.getID(), definition);
            template.SetVarSet(sn.getID(), varset);
         }
         // Replaces the entry at its old position to keep list order; if the ID is no longer
         // present, it is appended.
         int ind = indexOf(oldSN.getID());
         if (ind >= 0)
            mSmartNames.set(ind, sn);
         else
            mSmartNames.add(sn);
         // Old tags are dropped (resetting the cache if they had any) before the new ones are
         // added.
         removeTags(oldSN);
         addTags(sn);
         fireSmartNameEvent(new PL_TSNEvent(this, 1, sn));
         return true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return false;
   }

   public boolean updateSmartName(PL_TSNName oldSN, PL_TSNName sn) throws BG_EUARException
   {
      if (!BG_TPerm.UAR(sUAR))
         throw new BG_EUARException(sUAR);
      // Only user entries may be edited; a system entry throws instead of returning false.
      if (!oldSN.isUserDefined())
         throw new IllegalArgumentException("A system SmartName cannot be changed.");

      if (sn.getID() == null || sn.getID().length() <= 0)
         return false;

      // The key is ID plus scope. Renaming "a" to "b", or moving it from "mark" to "Global", takes
      // the delete-then-add path, which fires a removed event and then an added event.
      boolean sameKey = sn.getID().equals(oldSN.getID()) && sn.getScope().equals(oldSN.getScope());
      if (sameKey)
         return doUpdateSmartName(oldSN, sn);
      deleteSmartName(oldSN);
      addSmartName(sn);
      return true;
   }

   /**
    * Deletes a SmartName.
    */
   public boolean deleteSmartName(PL_TSNName sn) throws BG_EUARException
   {
      if (!BG_TPerm.UAR(sUAR))
         throw new BG_EUARException(sUAR);
      if (!sn.isUserDefined())
         throw new IllegalArgumentException("A system SmartName cannot be deleted.");

      // Checks run in order: permission, user-defined, non-empty ID, user location. Only the last
      // two return false.
      if (sn.getID() == null || sn.getID().length() <= 0)
         return false;
      String resource = getResourceFromScope(sn.getScope());
      if (resource == null)
      {
         System.out.println("Cannot find user cfs location for " + sn.getScope());
         return false;
      }

      try
      {
         // A server failure returns false before any template or list change.
         getTemplateProxy().deleteSmartName(sn.getID(), resource);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }

      // Update templates
      for (T_TName template : getTemplatesForScope(sn.getScope()))
         template.UnDefine(sn.getID());
      // Tags are removed only if the entry is still in the list, but the removed event (operation
      // 2) is fired either way.
      int ind = indexOf(sn.getID());
      if (ind >= 0)
      {
         mSmartNames.remove(ind);
         removeTags(sn);
      }
      fireSmartNameEvent(new PL_TSNEvent(this, 2, sn));
      return true;
   }

   /**
    * Searches for a SmartName by ID.
    */
   public PL_TSNName getSmartName(String id)
   {
      // Locks the vector so the index found is still valid when the element is read.
      synchronized (mSmartNames)
      {
         int ind = indexOf(id);
         if (ind < 0)
            return null;
         return mSmartNames.get(ind);
      }

   }

   /**
    * Computes, in the background, the selected IDs plus every user entry whose dependency closure
    * reaches them. The returned worker is also the Future, and the observer is called from done().
    */
   public Future<Set<String>> getAllDependers(PL_TSNName[] smartNames, BG_IFutureObserver<Set<String>> finishedHandler)
   {
      // The worker reads a copy of the list, so later changes to mSmartNames do not affect a
      // resolution already queued.
      Vector<PL_TSNName> smartNamesToResolveFor = new Vector<PL_TSNName>(getSmartNames());
      DependersResolver resolver = new DependersResolver(smartNames, smartNamesToResolveFor, finishedHandler);
      mNamedExecutor.execute(resolver);
      return resolver;
   }

   /**
    * Returns all the dependencies of a list of SNs, including the intermediary
    * SNs.
    */
   public Set<String> getAllDependencies(PL_TSNName[] smartNames)
   {
      // Searches the live list; see getAllDependenciesIn for how the closure is built.
      return getAllDependenciesIn(getSmartNames(), smartNames);
   }

   /**
    * Refreshes SmartNames
    */
   public void refresh()
   {
      // Remove user entries from smart names and templates.
      Iterator<PL_TSNName> iter = mSmartNames.iterator();
      while (iter.hasNext())
      {
         PL_TSNName sn = iter.next();
         // Removes user entries and job-parameter entries. System entries stay, because
         // loadBranches(false) below reloads only user locations. Workflow and product entries are
         // purged by their own loaders.
         if (sn.isUserDefined() || "jp".equals(sn.getDefinition().get("Category")))
         {
            iter.remove();
            for (T_TName template : getTemplatesForScope(sn.getScope()))
               template.UnDefine(sn.getID());
         }
      }
      
      // Invalidate the cache
      mTags = null;

      // Reload branches
      try
      {
         // false reloads only user locations, which puts back the user entries just removed.
         loadBranches(false);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // Reload job params
      loadJobParameters(mJobID);

      // Reload workflow context
      loadWorkflowParameters(mWorkflowTicketID);
      
      // Reload product parameters
      loadProductParameters(mProductPart);
      loadProductPartParameters(mProductPart);
   }

   // Listener support
   public void addSmartNameListener(PL_ISNListener l)
   {
      mListeners.add(PL_ISNListener.class, l);
   }

   public void removeSmartNameListener(PL_ISNListener l)
   {
      mListeners.remove(PL_ISNListener.class, l);
   }
   
   /**
    * Must be called when this proxy is no longer used. 
    */
   public void dispose()
   {
      try
      {
         getSmartNameMonitor().removeSmartNameListener(mSmartNameHandler);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   protected void fireSmartNameEvent(PL_TSNEvent e)
   {
      // EventListenerList stores pairs of listener class and listener; stepping back by two from
      // the end notifies the most recently added listener first.
      Object[] listeners = mListeners.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
         if (listeners[i] == PL_ISNListener.class)
         {
            // Operation codes: 0 added, 1 updated, 2 removed, 3 attributes changed; any other code
            // notifies nobody.
            switch (e.getOperation())
            {
            case 0:
               ((PL_ISNListener)listeners[i + 1]).smartNameAdded(e);
               break;
            case 1:
               ((PL_ISNListener)listeners[i + 1]).smartNameUpdated(e);
               break;
            case 2:
               ((PL_ISNListener)listeners[i + 1]).smartNameRemoved(e);
               break;
            case 3:
               ((PL_ISNListener)listeners[i + 1]).attributesChanged(e);               
            default:
               break;
            }
         }
      }
   }

   /**
    * Adds a branch.
    */
   private void addBranch(String branch, String scope)
   {
      mLocations.add(new Location(branch, scope));
   }

   /**
    * Loads branches.
    */
   private void loadBranches(boolean add) throws Exception
   {
      // All resource names are collected so the monitor is queried once for every branch.
      Vector<String> resources = new Vector<String>(mLocations.size());
      for (Location l : mLocations)
         resources.add(l.getResource());

      Map<String, List<T_TSmartName>> branches = getSmartNameMonitor().getSmartNames(resources);
      for (Location l : mLocations)
      {
         // With add false, only user locations (resource containing "_user_") are reloaded.
         if (add || l.isUserDefined())
         {
            List<T_TSmartName> smartNames = branches.get(l.getResource());
            // A location is system-defined exactly when it is not a user location, so the flag is
            // passed as the negation.
            loadBranch(l.getScope(), !l.isUserDefined(), smartNames);
         }
      }

   }

   /**
    * Loads a branch.
    */
   private void loadBranch(String scope, boolean systemDefined, List<T_TSmartName> smartNames)
   {
      Vector<PL_TSNName> branch = new Vector<PL_TSNName>(smartNames.size());
      try
      {
         // Every loaded scope gets a template, even when its branch is empty; a system branch and
         // a user branch of the same scope share the template created first.
         if (getTemplateForScope(scope) == null)
         {
            T_TName template = createTemplate();
            mTemplates.put(scope, template);
         }
         if (smartNames.isEmpty())
            return;

         // Create definitions
         Collection<T_TName> templates = new ArrayList<T_TName>(getTemplatesForScope(scope));
         for (T_TName t : templates)
            t.Define(smartNames);

         for (T_TSmartName sn : smartNames)
         {
            String id = sn.getID();
            Hashtable<String, Object> definition = createHashtable(sn.getDefinition());
            branch.add(new PL_TSNName(scope, systemDefined, id, definition));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // Entries that name a LocalizationFile register it with Loc so its strings can be resolved.
      for (PL_TSNName sn : branch)
      {
         String locFile = (String)sn.getDefinition().get("LocalizationFile");
         if (locFile != null)
            Loc.addDatabase(locFile);
      }

      // Appended even after a logged exception, so a partly converted branch still becomes
      // visible.
      mSmartNames.addAll(branch);
   }

   /**
    * Loads job parameters.
    */
   private void loadJobParameters(String jobID)
   {
      // First, remove existing parameters.
      Iterator<PL_TSNName> iter = mSmartNames.iterator();
      while (iter.hasNext())
      {
         PL_TSNName sn = iter.next();
         if ("jp".equals(sn.getDefinition().get("Category")))
         {
            iter.remove();
            for (T_TName template : getTemplatesForScope(sn.getScope()))
               template.UnDefine(sn.getID());
         }
      }
      // A null job ID just clears the job entries.
      if (jobID == null)
         return;

      // Now, load parameters.
      Vector<PL_TSNName> branch = new Vector<PL_TSNName>(20);
      try
      {
         J_TJobParamWrapper[] params = PL_TJobParamMonitor.getInstance(mProxyProvider).getJobParameters(jobID);
         if (params == null)
            return;

         // Load job params
         for (int i = 0; i < params.length; i++)
         {
            // Skipping params of type Scope
            if ("S".equals(params[i].getType()))
               continue;
            try
            {
               // The ID uses the encoded name, while UserInfo keeps the raw one: a parameter named
               // X yields ID "jp." + Encode(X) and UserInfo "jp.X".
               String id = "jp." + T_TName.Encode(params[i].getName());
               String userInfo = "jp." + params[i].getName();
               String value = params[i].getValue();
               // Defined in every template, because parameter entries are added under the "Global"
               // scope.
               for (T_TName template : mTemplates.values())
               {
                  template.Define(id, T_TName.sName, T_TName.sTable);
                  template.SetCategory(id, "jp");
                  template.SetUserInfo(id, userInfo);
                  template.SetValue(id, value);
               }

               // Add to the vector
               Hashtable<String, Object> definition = new Hashtable<String, Object>();
               definition.put("UserInfo", userInfo);
               definition.put("Type", "Name");
               definition.put("Category", "jp");
               // Marked system-defined, so deleteSmartName and updateSmartName reject these
               // entries and the dependency walk does not expand them.
               branch.add(new PL_TSNName("Global", true, id, definition));
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      mSmartNames.addAll(branch);
   }

   /**
    * Loads product parameters.
    */
   private void loadProductParameters(BG_TURL productPart)
   {
      // Without the "bsproducts" flag the method returns before purging, leaving the product
      // entries as they are.
      if (!BG_TPerm.FlexInfo("bsproducts"))
         return;

      // First, remove existing parameters.
      Iterator<PL_TSNName> iter = mSmartNames.iterator();
      while (iter.hasNext())
      {
         PL_TSNName sn = iter.next();
         if ("prodparams".equals(sn.getDefinition().get("Category")))
         {
            iter.remove();
            for (T_TName template : getTemplatesForScope(sn.getScope()))
               template.UnDefine(sn.getID());
         }
      }

      if (productPart == null)
         return;
      String productID = null;
      
      ProductManager productManager = mProxyProvider.getProductProxy().createProductManager();
      // The URL is resolved to a product part and then to its product; if either is missing, only
      // the purge takes effect.
      ProductPart pp = productManager.getProductPartFromURL(productPart);
      if (pp != null)
         productID = pp.getProduct().getId();
      if (null == productID)
         return;

      // Now, load parameters.
      Vector<PL_TSNName> branch = new Vector<PL_TSNName>(20);
      try
      {
         Collection<ProductParameter> productParameters = productManager.loadProductParameters(productID);
         if (null == productParameters)
            return;

         // Load product params
         for (ProductParameter parameter : productParameters)
         {
            // Prefix "pp." with category "prodparams", e.g. a product parameter named W gives
            // UserInfo "pp.W".
            String id = "pp." + T_TName.Encode(parameter.getName());
            String userInfo = "pp." + parameter.getName();

            for (T_TName template : mTemplates.values())
            {
               template.Define(id, T_TName.sName, T_TName.sTable);
               template.SetCategory(id, "prodparams");
               template.SetValue(id, parameter.getValue());
               template.SetUserInfo(id, userInfo);
            }

            // Add to the vector
            Hashtable<String, Object> definition = new Hashtable<String, Object>();
            definition.put("UserInfo", userInfo);
            definition.put("Type", "Name");
            definition.put("Category", "prodparams");
            branch.add(new PL_TSNName("Global", true, id, definition));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      mSmartNames.addAll(branch);
   }
   
   /**
    * Loads product part parameters.
    */
   private void loadProductPartParameters(BG_TURL productPart)
   {
      // Same gate and purge-then-load flow as loadProductParameters, but keyed by the part
      // resolved from the URL.
      if (!BG_TPerm.FlexInfo("bsproducts"))
         return;

      // First, remove existing parameters.
      Iterator<PL_TSNName> iter = mSmartNames.iterator();
      while (iter.hasNext())
      {
         PL_TSNName sn = iter.next();
         if ("prodpparams".equals(sn.getDefinition().get("Category")))
         {
            iter.remove();
            for (T_TName template : getTemplatesForScope(sn.getScope()))
               template.UnDefine(sn.getID());
         }
      }

      if (productPart == null)
         return;
      String partID = null;
      
      ProductManager productManager = mProxyProvider.getProductProxy().createProductManager();
      Part part = productManager.getPartFromURL(productPart);
      if (part != null)
         partID = part.getId();
      if (null == partID)
         return;

      // Now, load parameters.
      Vector<PL_TSNName> branch = new Vector<PL_TSNName>(20);
      try
      {
         Collection<PartParameter> partParameters = productManager.loadPartParameters(partID);
         if (null == partParameters)
            return;

         // Load part params
         for (PartParameter parameter : partParameters)
         {
            // Prefix "ppp." with category "prodpparams", which keeps part parameters apart from
            // product parameters.
            String id = "ppp." + T_TName.Encode(parameter.getName());
            String userInfo = "ppp." + parameter.getName();

            for (T_TName template : mTemplates.values())
            {
               template.Define(id, T_TName.sName, T_TName.sTable);
               template.SetCategory(id, "prodpparams");
               template.SetValue(id, parameter.getValue());
               template.SetUserInfo(id, userInfo);
            }

            // Add to the vector
            Hashtable<String, Object> definition = new Hashtable<String, Object>();
            definition.put("UserInfo", userInfo);
            definition.put("Type", "Name");
            definition.put("Category", "prodpparams");
            branch.add(new PL_TSNName("Global", true, id, definition));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      mSmartNames.addAll(branch);
   }

   /**
    * Loads workflow parameters.
    */
   private void loadWorkflowParameters(String ticketID)
   {
      // First, remove existing parameters.
      Iterator<PL_TSNName> iter = mSmartNames.iterator();
      while (iter.hasNext())
      {
         PL_TSNName sn = iter.next();
         if ("wfp".equals(sn.getDefinition().get("Category")))
         {
            iter.remove();
            for (T_TName template : getTemplatesForScope(sn.getScope()))
               template.UnDefine(sn.getID());
         }
      }

      // A null ticket ID just clears the workflow entries.
      if (ticketID == null)
         return;

      // Now, load parameters.
      Vector<PL_TSNName> branch = new Vector<PL_TSNName>(20);
      try
      {
         // The ticket is loaded and its workflow parameters are extracted as name-to-value pairs.
         com.ralletor.bg.core.server.ticket.AT_TTicket ticket = TGFS_TTicket.LoadTicket(ticketID);
         Map<String, String> params = PL_TSNTicketUtilities.getWorkflowParameters(ticket);
         if (params == null)
            return;

         // Load workflow params
         for (Map.Entry<String, String> p : params.entrySet())
         {
            try
            {
               // Prefix "wfp." with category "wfp"; each parameter has its own try, so one failure
               // skips only that parameter.
               String id = "wfp." + T_TName.Encode(p.getKey());
               String userInfo = "wfp." + p.getKey();
               for (T_TName template : mTemplates.values())
               {
                  template.Define(id, T_TName.sName, T_TName.sTable);
                  template.SetCategory(id, "wfp");
                  template.SetValue(id, p.getValue());
                  template.SetUserInfo(id, userInfo);
               }

               // Add to the vector
               Hashtable<String, Object> definition = new Hashtable<String, Object>();
               definition.put("UserInfo", userInfo);
               definition.put("Type", "Name");
               definition.put("Category", "wfp");
               branch.add(new PL_TSNName("Global", true, id, definition));
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      mSmartNames.addAll(branch);
   }

   /**
    * Returns the index of a SmartName given its ID.
    */
   private int indexOf(String id)
   {
      // Linear search returning the first match, or -1. The id must be non-null, because equals is
      // called on it.
      for (int i = 0; i < mSmartNames.size(); i++)
         if (id.equals(mSmartNames.get(i).getID()))
            return i;
      return -1;
   }

   /**
    * Adds tags, if any, to the cache.
    */
   private void addTags(PL_TSNName sn)
   {
      // While the cache is null there is nothing to update, since it is rebuilt from scratch on
      // the next getTags().
      if (mTags == null)
         return;
      Vector<String> tags = (Vector<String>)sn.getDefinition().get("Tags");
      if (tags == null || tags.isEmpty())
         return;
      mTags.addAll(tags);
   }

   /**
    * Removes tags, if any, from the cache.
    */
   private void removeTags(PL_TSNName sn)
   {
      if (mTags == null)
         return;
      Vector<String> tags = (Vector<String>)sn.getDefinition().get("Tags");
      if (tags == null || tags.isEmpty())
         return;
      // A tag can be shared by other entries, so removing it would need a full recount; the cache
      // is reset instead.
      mTags = null; // There's no way to fix the cache, so reset it.
   }

   /**
    * Creates a new SmartName template.
    */
   private T_TName createTemplate()
   {
      T_TName t = new T_TName();
      // Each template resolves proxies through the provider's T_IProxyProvider resource, which is
      // null if that lookup failed.
      t.SetProxyProvider(getSNProxies());
      t.SetKeepProxies(true);
      return t;
   }

   /**
    * Creates a tree from a hashtable.
    */
   private BG_TTree createTree(Map<String, Object> map)
   {
      // Copies the map into a Hashtable for the BG_TTree constructor; a null key or value in the
      // map makes the Hashtable constructor throw.
      Hashtable<String, Object> ht = new Hashtable<String, Object>(map);
      return new BG_TTree(ht);
   }

   /**
    * Creates a hashtable from a tree.
    */
   private Hashtable<String, Object> createHashtable(BG_TTree tree)
   {
      String[] children = tree.GetChildrenList();
      Hashtable<String, Object> t = new Hashtable<String, Object>(children.length);
      for (String child : children)
      {
         Object object = tree.GetDataOfChild(child);
         // Null children are skipped, because Hashtable rejects null values.
         if (object == null)
            continue;
         t.put(child, object);
      }
      return t;
   }

   /**
    * Returns the SmartName proxy provider.
    */
   private T_IProxyProvider getSNProxies()
   {
      try
      {
         return mProxyProvider.getResource(T_IProxyProvider.class);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Returns the SmartName monitor.
    */
   private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
   {
      return mProxyProvider.getResource(T_TSmartNameMonitor.class);
   }

   /**
    * Returns the template proxy.
    */
   private T_TProxy getTemplateProxy() throws Exception
   {
      return mProxyProvider.getResource(T_TProxy.class);
   }

   /**
    * A SmartName was added.
    */
   private void smartNameAdded(T_TSmartName sn)
   {
      // An ID that is already present, for example one just added through addSmartName, is
      // ignored, so the monitor echo does not create a duplicate.
      if (indexOf(sn.getID()) >= 0)
         return;

      // Here getScope() carries the resource name: for "tname_user_mark" the variable set is
      // "Resource/tname_user_mark" and the scope is "mark".
      String varset = "Resource/" + sn.getScope();
      String scope = getScopeFromResource(sn.getScope());
      for (T_TName template : getTemplatesForScope(scope))
      {
         template.Define(sn.getID(), sn.getDefinition());
         template.SetVarSet(sn.getID(), varset);
      }
      // Uses the same "_user_" rule as Location.isUserDefined.
      boolean systemDefined = !sn.getScope().contains("_user_");
      Hashtable<String, Object> definition = createHashtable(sn.getDefinition());
      PL_TSNName _sn = new PL_TSNName(scope, systemDefined, sn.getID(), definition);
      mSmartNames.add(_sn);
      addTags(_sn);
      fireSmartNameEvent(new PL_TSNEvent(this, 0, _sn));
   }

   /**
    * A SmartName was removed.
    */
   private void smartNameRemoved(T_TSmartName sn)
   {
      int ind = indexOf(sn.getID());
      // An unknown ID is ignored, so the echo of a local deleteSmartName fires no second event.
      if (ind == -1)
         return;

      // Update templates
      String scope = getScopeFromResource(sn.getScope());
      for (T_TName template : getTemplatesForScope(scope))
         template.UnDefine(sn.getID());
      PL_TSNName _sn = mSmartNames.remove(ind);
      removeTags(_sn);
      fireSmartNameEvent(new PL_TSNEvent(this, 2, _sn));
   }

   /**
    * A SmartName was updated.
    */
   private void smartNameUpdated(T_TSmartName oldSN, T_TSmartName sn)
   {
      // Replayed as a removal followed by an addition, producing a removed event and an added
      // event rather than an updated one.
      smartNameRemoved(oldSN);
      smartNameAdded(sn);
   }

   /**
    * Returns the scope associated from a given branch.
    */
   private String getScopeFromResource(String resource)
   {
      // Searches system and user locations alike and returns the first registered scope for the
      // resource; an unregistered resource gives null.
      for (Location l : mLocations)
         if (resource.equals(l.getResource()))
            return l.getScope();
      return null;
   }

   /**
    * Returns the branch associated with a given scope.
    */
   private String getResourceFromScope(String scope)
   {
      // Only user locations qualify, so a scope that has just a system branch yields null.
      for (Location l : mLocations)
         if (l.isUserDefined() && scope.equals(l.getScope()))
            return l.getResource();
      return null;
   }

   /**
    * Returns the SmartName IDs a user entry refers to; system entries have none. The vector may
    * contain duplicates, and callers collect the IDs into sets.
    */
   private static List<String> getDependencies(PL_TSNName sn)
   {
      if (!sn.isUserDefined())
         return Collections.emptyList();

      Map<String, Object> definition = sn.getDefinition();
      // A precomputed "Dependencies" vector is used as is, without parsing.
      Vector<String> dep = (Vector<String>)definition.get("Dependencies");
      if (dep != null)
         return dep;
      dep = new Vector<String>(20);
      // P1 to P3 may hold several commands joined by "&@&"; e.g. P1 = "a&@&b" parses "a" and "b"
      // separately. Non-string values are skipped.
      for (int i = 1; i <= 3; i++)
      {
         Object o = definition.get("P" + i);
         if (!(o instanceof String))
            continue;
         String command = (String)o;
         String[] commands = command.split("&@&");
         for (String c : commands)
            addDependencies(c, dep);
      }
      // Params, UI and Value may be nested structures, and they are walked recursively.
      Object o = definition.get("Params");
      if (o != null)
         addDependencies(o, dep);
      o = definition.get("UI");
      if (o != null)
         addDependencies(o, dep);
      o = definition.get("Value");
      if (o != null)
         addDependencies(o, dep);
      return dep;
   }

   /**
    * Add the dependencies of a tree node to a vector.
    */
   private static void addDependencies(Object object, Vector<String> dep)
   {
      ObjectProcessor.processObject(object, dep);
   }

   /**
    * Walks nested values recursively: strings are parsed by T_TName.GetDependencies, while
    * Hashtable values (not keys), Vector elements and BG_TList elements are descended into. Other
    * types are ignored.
    */
   private static class ObjectProcessor
   {
      /**
       * Computes the dependencies of a BG_TTree object
       */
      public static void processObject(Object object, Vector<String> dep)
      {
         if (object == null)
            return;
         // An exception is logged and stops the walk of this value only; dependencies found so far
         // stay in dep.
         try
         {
            if (object instanceof String)
               process((String)object, dep);
            else if (object instanceof Hashtable)
               process((Hashtable<?, ?>)object, dep);
            else if (object instanceof Vector)
               process((Vector<?>)object, dep);
            else if (object instanceof BG_TList)
               process((BG_TList<?>)object, dep);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }

      private static void process(Hashtable<?, ?> hashtable, Vector<String> dep)
      {
         process(hashtable.elements(), dep);
      }

      private static void process(Vector<?> vector, Vector<String> dep)
      {
         process(vector.elements(), dep);
      }

      private static void process(final Enumeration<?> elements, Vector<String> dep)
      {
         while (elements.hasMoreElements())
            processObject(elements.nextElement(), dep);
      }

      private static void process(BG_TList<?> list, Vector<String> dep)
      {
         process(list.elements(), dep);
      }

      private static void process(String str, Vector<String> dep)
      {
         Vector<String> v = T_TName.GetDependencies(str);
         if (v != null)
            dep.addAll(v);
      }
   }

   /**
    * A branch location and its scope.
    */
   private static class Location
   {
      private String mLocation;
      private String mScope;

      public Location(String location, String scope)
      {
         mLocation = location;
         mScope = scope;
      }

      public String getResource()
      {
         return mLocation;
      }

      public String getScope()
      {
         return mScope;
      }

      /**
       * A location is user-defined when its resource contains "_user_", e.g. tname_user_mark is,
       * tname_mark is not.
       */
      public boolean isUserDefined()
      {
         return mLocation.contains("_user_");
      }
   }

   /**
    * A listener of SmartName events.
    */
   private class SmartNameHandler implements T_ISmartNameListener
   {
      /**
       * Each callback hands the work to the Swing event thread through invokeLater, so the list
       * and template changes run there.
       */
      public void smartNameAdded(final T_TSmartNameEvent e)
      {
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               PL_TSNProxy.this.smartNameAdded(e.getSmartName());
            }
         });
      }

      public void smartNameUpdated(final T_TSmartNameEvent e)
      {
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               PL_TSNProxy.this.smartNameUpdated(e.getOldSmartName(), e.getSmartName());
            }
         });
      }

      public void smartNameRemoved(final T_TSmartNameEvent e)
      {
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               PL_TSNProxy.this.smartNameRemoved(e.getSmartName());
            }
         });
      }
   }

   /**
    * Returns the global templates key.
    */
   private static String getGlobalTemplatesKey(CFS_TProxy cfsProxy)
   {
      String serverTreeName;
      try
      {
         // If the tree name cannot be read, a fixed fallback name is used so the lookup can still
         // be attempted.
         serverTreeName = cfsProxy.GetServerTreeName();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         serverTreeName = "bg_prog_fastserver_v070";
      }
      String result = null;
      try
      {
         // For tree name T the key read is "Resources/T/TemplateNames/global".
         String url = "Resources/" + serverTreeName + "/TemplateNames/global";
         // Any failure, including a non-string value, is swallowed and yields null, so no system
         // global branch is registered.
         result = (String)cfsProxy.Get(url);
      }
      catch (Exception e)
      {
      }
      return result;
   }

   private static class DependersResolver extends SwingWorker<Set<String>, Void>
   {
      private PL_TSNName[] mSmartNames;
      private Vector<PL_TSNName> mAllSmartNames;
      private BG_IFutureObserver<Set<String>> mObserver;

      public DependersResolver(PL_TSNName[] smartNames, Vector<PL_TSNName> allSmartNames, BG_IFutureObserver<Set<String>> observer)
      {
         mSmartNames = smartNames;
         mAllSmartNames = allSmartNames;
         mObserver = observer;
      }

      /**
       * Starts from the selected IDs and makes one pass in list order: a user entry joins when its
       * dependency closure contains any ID already in the set. Example: with A selected and B
       * depending on A, B joins. An interrupt returns the still-empty result set.
       */
      protected Set<String> doInBackground() throws Exception
      {
         Set<String> dep = new HashSet<String>();
         Set<String> smartNamesToHighlight = new HashSet<String>();
         for (PL_TSNName sn : mSmartNames)
         {
            smartNamesToHighlight.add(sn.getID());
         }
         for (PL_TSNName sn : mAllSmartNames)
         {
            if (Thread.interrupted())
               return dep;
            if (!sn.isUserDefined())
               continue;
            if (smartNamesToHighlight.contains(sn.getID()))
               continue;
            // Each candidate gets its own full closure walk over the snapshot, which is the slow
            // part run off the event thread.
            Set<String> snDeps = getAllDependenciesIn(mAllSmartNames, new PL_TSNName[] { sn });
            for (String snDep : snDeps)
            {
               if (!smartNamesToHighlight.contains(snDep))
                  continue;
               smartNamesToHighlight.add(sn.getID());
               break;
            }
         }
         dep.addAll(smartNamesToHighlight);
         return dep;
      }

      protected void done()
      {
         // SwingWorker runs done() on the event thread; the observer is optional.
         if (mObserver != null)
            mObserver.done(this);
      }
   }

   /**
    * Linear search over the given vector returning the first entry with the ID, or null.
    */
   private static PL_TSNName getSmartNameIn(Vector<PL_TSNName> allSmartNames, String id)
   {
      for (int i = 0; i < allSmartNames.size(); ++i)
      {
         PL_TSNName sn = allSmartNames.get(i);
         if (id.equals(sn.getID()))
            return sn;
      }
      return null;
   }

   /**
    * Depth-first walk with an explicit stack: the direct dependencies of each popped user entry
    * are added to the result, and new IDs are pushed if they resolve to an entry. Example: A
    * depends on B and B depends on C, so the result is {B, C}. The seeds appear in the result only
    * if something depends on them.
    */
   private static Set<String> getAllDependenciesIn(Vector<PL_TSNName> allSmartNames, PL_TSNName[] smartNames)
   {
      Set<String> allDependencies = new HashSet<String>(200);
      List<PL_TSNName> stack = new ArrayList<PL_TSNName>(Arrays.asList(smartNames));
      // The scopes set holds every ID already seeded or pushed, so each entry is expanded at most
      // once and cycles terminate.
      Set<String> scopes = new HashSet<String>();
      for (PL_TSNName sn : stack)
      {
         scopes.add(sn.getID());
      }
      while (!stack.isEmpty())
      {
         PL_TSNName sn = stack.remove(stack.size() - 1); // Pop
         if (!sn.isUserDefined())
            continue;
         List<String> dep = getDependencies(sn);
         allDependencies.addAll(dep);
         for (String snDep : dep)
         {
            if (scopes.contains(snDep))
               continue;
            scopes.add(snDep);
            // IDs that match no entry are still recorded in the result but cannot be expanded.
            PL_TSNName _sn = getSmartNameIn(allSmartNames, snDep);
            if (_sn != null)
               stack.add(_sn);
         }
      }

      return allDependencies;
   }
}
