package com.ralletor.bg.core.server.filter.hql;

import java.util.Hashtable;
import java.util.Map;

/**
 * Contains parameter values to embedded in an HQL query. Each parameter is assigned an unique name so,
 * to avoid duplication, the <code>add</code> method can be used to add a value. The value identity is based on its equality.
 * 
 */
public class HQL_TParameters
{
  private Map<Object, String> mParameters;
  
  /**
   * Default constructor.
   */
  public HQL_TParameters()
  {
    mParameters = new Hashtable<Object, String>();
  }
  
  /**
   * Adds a new parameter to the container or retrieve the name of the parameter if it is already defined.
   * @param value the parameter value to add.
   * @return not <code>null</code> nor empty identifier of the parameter.
   */
  public String add(Object value)
  {
    String result = mParameters.get(value);
    if(result == null)
    {
      result = "par" + mParameters.size();
      mParameters.put(value, result);
    }
    
    return result;
  }

  /**
   * Retrieves the parameters and their names.
   * @return not <code>null</code> map of parameter name as key and parameter value as value. It might be empty.
   */
  public Map<String, Object> getParameters()
  {
    Map<String, Object> result = new Hashtable<String, Object>(mParameters.size());
    for(Map.Entry<Object, String> entry : mParameters.entrySet())
      result.put(entry.getValue(), entry.getKey());
    
    return result;
  }
}
