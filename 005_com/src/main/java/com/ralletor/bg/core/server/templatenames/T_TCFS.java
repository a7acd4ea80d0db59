/*
 * Fills a T_TName with template definitions read through a CFS_TProxy: it first finds which
 * variable sets a face uses, then defines each set's tree into the name. Trees come through two
 * static caches shared by all callers; one keeps trees for good, the other holds trees whose paths
 * contain "_user_" and drops them after a configurable age. The shorter FillTempl overloads only
 * default the group name and filter code, and FillTempl2 also prefixes the group name. Retrieval
 * errors are printed and skipped, and the return value sums what the Define calls report.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Hashtable;

public abstract class T_TCFS
{
  private static final String sResources = "Resources/";

  private T_TCFS()
  {
  }

  /**
   * Maps a path to its tree and is never expired or cleared; a failed fetch is not stored, so it
   * is retried on the next request.
   */
  private static Hashtable<String, BG_TTree> sCache1 = new Hashtable<String, BG_TTree>(8);
  /**
   * Maps a path to a two-element array holding the fetch time in milliseconds and the tree; the
   * tree slot is nulled when the entry ages out.
   */
  private static Hashtable<String, Object> sCache2 = new Hashtable<String, Object>(8);
  /**
   * A negative value skips cache lookups (results are still stored), zero reuses entries forever,
   * and a positive value is the age limit in milliseconds.
   */
  private static int sCachingPolicy = 3000;

  public static void setCachingPolicy(int aPolicy)
  {
    sCachingPolicy = aPolicy;
  }

  public static int clearCache()
  {
    // Only the expiring cache is cleared; the result is how many paths it held.
    int rc = sCache2.size();
    sCache2.clear();
    return rc;
  }

  private static BG_TTree getInvariableTree(CFS_TProxy aProxy, String aPath)
  {
    BG_TTree rc = null;
    synchronized (sCache1)
    {
      rc = sCache1.get(aPath);
      if (rc == null)
      {
        try
        {
          rc = (BG_TTree) aProxy.Get(aPath);
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
        if (rc != null)
        {
          sCache1.put(aPath, rc);
        }
      }
    }
    return rc;
  }

  private static BG_TTree getVariableTree(CFS_TProxy aProxy, String aPath)
  {
    BG_TTree rc = null;
    Object[] cacheElement = null;
    synchronized (sCache2)
    {
      if (sCachingPolicy >= 0)
      {
        Object ce = sCache2.get(aPath);
        cacheElement = (ce != null ? (Object[]) ce : null);
        if (cacheElement != null)
        {
          if (sCachingPolicy == 0)
          {
            rc = (BG_TTree) cacheElement[1];
          }
          else
          {
            // Example with a 3000 ms policy: an entry stamped at 1000 is reused at 3500 (age
            // 2500), but at 4200 (age 3200) its stamp moves to 4200 and its tree is nulled,
            // forcing the fetch below.
            long currentTime = System.currentTimeMillis();
            long elapzedTime = currentTime - ((Number) cacheElement[0]).longValue();
            if (elapzedTime < sCachingPolicy)
            {
              rc = (BG_TTree) cacheElement[1];
            }
            else
            {
              // Reset element
              cacheElement[0] = currentTime;
              cacheElement[1] = null;
            }
          }
        }
      }
      if (rc == null)
      {
        try
        {
          // The fetch runs inside the sCache2 lock, so concurrent requests for variable trees wait
          // on each other's remote calls.
          rc = (BG_TTree) aProxy.Get(aPath);
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
        if (rc != null)
        {
          // A reset entry keeps its new stamp and receives the fresh tree; only a brand-new entry
          // is stamped here, after the fetch.
          if (cacheElement == null)
          {
            cacheElement = new Object[2];
            cacheElement[0] = System.currentTimeMillis();
          }
          cacheElement[1] = rc;
          sCache2.put(aPath, cacheElement);
        }
      }
    }
    return rc;
  }

  public static int FillTempl(T_TName aTName, CFS_TProxy aProxy,
                              String aFaceId, String aTemplateNameSet,
                              String aVariableSetRef, String aCompType,
                              String aTemplGroupName, Byte aFilterCode)
  {
  	int rc=0;
    if ((aTName!=null)&&(aProxy!=null))
    {
      // With no set name given, "TemplateNames" is used, so the lookup path becomes
      // Resources/<face>/TemplateNames.
      String lTemplateNameSet;
      if (aTemplateNameSet!=null)
        lTemplateNameSet=aTemplateNameSet;
      else
        lTemplateNameSet="TemplateNames";

      String lVarsetRefs=null;
      //get variableset refs
      if (aVariableSetRef==null)
      {
        BG_TTree lTempVariableRefsTree = getInvariableTree(aProxy, sResources + aFaceId + "/" + lTemplateNameSet);
        if (lTempVariableRefsTree!=null)
        {
          // Each child holds a comma-separated list of variable set paths relative to Resources/;
          // a failure on one child is printed and the loop moves on to the next.
          String[] lVarsetKeys=lTempVariableRefsTree.GetChildrenList();
          for(int i=0;i<lVarsetKeys.length;i++)
          {
            try
            {
            	String lVarsetRef=(String)lTempVariableRefsTree.GetDataOfChild(lVarsetKeys[i], 47);
              boolean lIsUser = lVarsetKeys[i].startsWith("user");
              if (lVarsetRef!=null)
              {
                // user-specific sets expire from the cache, the others stay cached
              	String vs[]=lVarsetRef.split(",");
              	for(int ivs=0;ivs< vs.length;ivs++)
                {
                  String currentPath = sResources + vs[ivs];
                  BG_TTree currentTree =
                      (vs[ivs].indexOf("_user_")>0 ?
                      getVariableTree(aProxy, currentPath) :
                      getInvariableTree(aProxy, currentPath));
                  // For children whose key starts with "user", each resolved path is also
                  // registered on the name through AddVariableSet.
                  if (lIsUser)
                  {
                    aTName.AddVariableSet(currentPath);
                  }
                  rc+=aTName.Define(currentTree, aTemplGroupName, aFilterCode,
                                    null);
                }
              }
            }
            catch(Throwable e)
            {
              //retrieval failed, proceed loop
              e.printStackTrace();
            }
          }
        }
      }
      // Or lets specified variablesets be included
      else
      {
        //retrieve variableset ref names
        try
        {
          // The named child is read directly as the comma-separated list, bypassing both caches; a
          // missing key leaves lVarsetRefs null and the method returns 0.
          lVarsetRefs = (String) aProxy.Get(sResources + aFaceId + "/" + lTemplateNameSet + "/"+ aVariableSetRef);
        }
        catch (CFS_TProxy.CFS_EValueNotSet e)
        {
          // The requested key was not found. This is not an
          // error condition.
        }
        catch(Throwable e)
        {
          e.printStackTrace();
        }


        if (lVarsetRefs != null)
        {
          boolean lIsUser = aVariableSetRef.startsWith("user");
          try
          {
            // An exception on any entry abandons the rest of the list, unlike the per-child
            // handling in the other branch.
            String lVarsetRefsArr[] = lVarsetRefs.split(",");

            for (int i = 0; i < lVarsetRefsArr.length; i++)
            {
              String lPath = sResources + lVarsetRefsArr[i];
              if (lIsUser)
              {
                aTName.AddVariableSet(lPath);
              }
              // Without a component type the whole set tree is defined; with one, only its
              // aCompType subtree is fetched, uncached, and it adds one to the count when Define
              // reports success.
              if (aCompType==null)
              {
                BG_TTree currentTree =
                    (lVarsetRefsArr[i].indexOf("_user_")>0?
                    getVariableTree(aProxy, lPath):
                    getInvariableTree(aProxy, lPath));
                rc+=aTName.Define(
                    currentTree,
                    aTemplGroupName, aFilterCode, null);
              }
              else
              {
              	//Retrieve the variablesettree
                BG_TTree lTempVariableSetTree=
                    (BG_TTree)(aProxy.Get(lPath+"/"+aCompType));
                if (aTName.Define(aCompType, lTempVariableSetTree, aTemplGroupName, aFilterCode, null))
                  rc++;//only increment rc if something's actually defined
              }
            }
          }
          catch(Throwable e)
          {
            //retrieval failed
            e.printStackTrace();
          }
        }
      }
    }
    // Stays 0 when aTName or aProxy is null.
    return rc;
  }

  public static int FillTempl(T_TName aTName, CFS_TProxy aProxy,
                              String aFaceId, String aTemplateNameSet,
                              String aVariableSetRef, String aCompType,
                              String aTemplGroupName)
  {
    return FillTempl(aTName, aProxy, aFaceId, aTemplateNameSet, aVariableSetRef,
                     aCompType, aTemplGroupName, T_TName.sFilterNone);
  }

  public static int FillTempl(T_TName aTName, CFS_TProxy aProxy,
                              String aFaceId, String aTemplateNameSet,
                              String aVariableSetRef, String aCompType)
  {
    return FillTempl(aTName, aProxy, aFaceId,
                     aTemplateNameSet, aVariableSetRef,
                     aCompType, null, T_TName.sFilterNone);
  }

  public static int FillTempl2(T_TName aTName, CFS_TProxy aProxy,
                               String aFaceId, String aTemplateNameSet,
                               String aVariableSetRef, String aCompType,
                               String aTemplGroupName)
  {
    return FillTempl(aTName, aProxy, aFaceId,
                     aTemplateNameSet, aVariableSetRef,
                     aCompType, (aTemplGroupName == null ? null : "@exclcat@," + aTemplGroupName),
                     T_TName.sFilterNone);
  }
}
