package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Turns a template name into a value. The lookup strategy is fixed by the type byte given at
 * construction, so one instance serves one lookup type.
 */
class TGenericLookupHandler
implements
    T_ILookupHandler
{
  // --- (de)activate ---
  TGenericLookupHandler(
    Byte aType,
    T_IProxyProvider aProxyProvider)
  {
    iType=aType;
    iProxyProvider=aProxyProvider;
  }
  
  // --- implements T_ILookupHandler ---
  public Object Lookup(
    String aName,
    T_TName aInstance)
  throws
    Exception
  {
    Object
      ret=null;
    
    // The type is a Byte object, so it is compared with equals. A type that matches no branch
    // makes Lookup return null.
    if (T_TName.sTable.equals(iType))
    {
      ret=LookupTable(aName,aInstance);
    }
    else if (T_TName.sServerQuery.equals(iType))
    {
      ret=LookupServerQuery(aName,aInstance);
    }
    else if (T_TName.sServerQueryNoCache.equals(iType))
    {
      ret=LookupServerQueryNoCache(aName,aInstance);
    }      
    else if (T_TName.sDBQuery.equals(iType))
    {
      ret=LookupDBQuery(aName,aInstance);
    }
    else if (T_TName.sTimeLookup.equals(iType))
    {
      ret=LookupTime(aName,aInstance);
    }
    
    return(ret);
  }
  
  // --- helpers ---
  private Object LookupTable(
    String aName,
    T_TName aInstance)
  throws
    Exception
  {
    return(aInstance.GetValue(aName));
  }
  
  /**
   * This checks the cache first. Only a non-null server answer is stored and marked as filled, so
   * a null answer is asked for again on every call.
   */
  private Object LookupServerQuery(
    String aName,
    T_TName aInstance)
  throws
    Exception
  {
    Object
      ret=aInstance.GetValue(aName);
    
    if (ret==null)
    {
      ret=LookupServerQueryNoCache(aName,aInstance);
      
      if (ret!=null)
      {
        aInstance.SetValue(aName,ret);
        aInstance.SetCacheFilled(aName);
      }
    }
    
    return(ret);
  }
  
  /**
   * This always goes to the server. Host, Server and Method must be set and Host must resolve
   * fully, otherwise it throws before any connection is made.
   */
  private Object LookupServerQueryNoCache(
    String aName,
    T_TName aInstance)
  throws
    Exception
  {
    String
      host=(String)aInstance.GetV(aName,"Host"),
      resolved,
      server=(String)aInstance.GetV(aName,"Server"),
      method=(String)aInstance.GetV(aName,"Method");
    Hashtable
      params=(Hashtable)aInstance.GetV(aName,"Params"),
        request;
    // proxy tools
    BGM_TClient
      client=null;
    boolean
      needcancel=true;
    
    if (host==null)
    {
      throw(new Exception("Unknown host"));
    }
    resolved=aInstance.Resolve(host);
    if (!T_TName.IsFullyResolved(resolved))
    {
      throw(new Exception("host unresolved"));
    }
    
    if (server==null)
    {
      throw(new Exception("Unknown server"));
    }
    
    if (method==null)
    {
      throw(new Exception("Unknown method"));
    }
    
    // The method goes in under "M" before the params are added, so a param named "M" replaces it.
    // The params are copied at the top level, so resolving them does not rewrite the stored Params
    // map itself.
    request=new Hashtable(5);
    request.put("M",method);
    if (params!=null)
    {      
      Hashtable
        addpars=new Hashtable(4);
        
      addpars.putAll(params);
      
      ResolveDeep(addpars,aInstance);
      
      request.putAll(addpars);
    }
    
    try
    {
      // here we try to find an existing BGMClient proxy. if this can't be found,
      // i create a new proxy instance.
      if (iProxyProvider!=null)
      {
        client=(BGM_TClient)iProxyProvider.GetBGMClient(resolved,server);
      }
      
      // Server "#5000" connects to port 5000 over tcpip. Text after '#' that is not a number makes
      // parseInt throw. Any other value is used as a service name.
      if (client!=null)
      {
        // here i got the client from the provider, so it should not be destroyed
        // afterwards.
        needcancel=false;
      }
      else
      {
        // here no registered client exists, so i create a new one.
        if (server.startsWith("#"))
        {
          // here the parameter server carries a port number after the '#',
          // so i connect to the server via tcpip.
          client=new BGM_TClient(
            resolved,
            Integer.parseInt(server.substring(1)));
        }
        else
        {
          // here i use the standard service name lookup feature.
          client=new BGM_TClient(
            resolved,
            server);
        }
        
        // here i check if i should cache newly created proxies.
        if (iProxyProvider instanceof T_TName)
        {
          // An injected proxy now belongs to the provider and is reused by later lookups, so it
          // must not be cancelled here.
          if (((T_TName)iProxyProvider).IsKeepProxies())
          {
            // here i cache the new proxy in caller, so i don't need to destroy it.
            needcancel=false;            
            // (the last proxy from above should be taken from iProxyProvider,
            // if it was there we hadn't come here)

            ((T_TName)iProxyProvider).InjectBGMClient(
              resolved,
              server,
              client);
          }
        }      
      }

      return(client.RPC(request));
    }
    catch (Exception e)
    {
      throw(e);
    }
    finally
    {
      // here i release the client connection.
      if (client!=null)
      {
        // needcancel stays true only for a client created in this call and not injected.
        // Cancelling a provider-owned client would break the other lookups sharing it.
        if (needcancel)
        {
          client.CancelConnection();
        }
      }
      
      client=null;
      needcancel=false;
    }
  }    
  
  /**
   * Strings are resolved. Lists and maps are rewritten in place and returned as the same object,
   * and other objects are returned unchanged. The caller ignores the result and relies on the map
   * being changed in place.
   */
  private static Object ResolveDeep(
    Object aInObject,
    T_TName aInstance)
  throws
    Exception
  {
    Object
      ret=aInObject;
    
    if (aInObject!=null)
    {
      if (aInObject instanceof String)
      {
        ret=aInstance.Resolve((String)aInObject);
      }
      else if (aInObject instanceof List)
      {
        List
          l=(List)aInObject;
        Object
          o[]=l.toArray();
          
        // The list is refilled from a snapshot, so element order is kept.
        l.clear();
        for (int i=0;i<o.length;i++)
        {
          l.add(ResolveDeep(o[i],aInstance));
        }
      }
      else if (aInObject instanceof Map)
      {
        Map
          m=(Map)aInObject;
        Object
          o[]=m.keySet().toArray();
          
        for (int i=0;i<o.length;i++)
        {
          m.put(o[i],ResolveDeep(m.get(o[i]),aInstance));
        }
      }
    }
    
    return(ret);
  }
    
  /**
   * Returns the stored Date, or the current time when none is stored.
   */
  private Date LookupTime(
    String aName,
    T_TName aInstance)
  throws
    Exception
  {
    Date
      ret=(Date)aInstance.GetValue(aName);
      
    if (ret==null)
    {
      ret=new Date();
    }
    
    return(ret);
  }
  
  private Object LookupDBQuery(
    String aName,
    T_TName aInstance)
  throws
    Exception
  {
    return("not yet supported");
  }
  
  // --- data ---
  private Byte
    iType;
  private T_IProxyProvider
    iProxyProvider;
}
