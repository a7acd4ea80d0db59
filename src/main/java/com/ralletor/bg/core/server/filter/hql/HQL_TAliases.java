package com.ralletor.bg.core.server.filter.hql;

/**
 * 
 * Helper to alias a table name. It's aliased according to these cases:<br/>
 * <code>CjmJob</code> -> <code>cjmJob</code>, <code>CjmJob.Levels</code> -> <code>cjmJob.levels</code>
 *
 */
public class HQL_TAliases
{
  /**
   * Transforms a table name to an aliased table name.
   * @param name A not <code>null</code> nor empty table name.
   * @return A not <code>null</code> nor empty aliased table name.
   */
  public static String get(String name)
  {
    String[] items = name.split("\\.");
    if(items.length == 0)
      return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for(String item : items)
    {
      if(first)
        first = false;
      else
        result.append(".");
      
      if(!item.isEmpty())
        result.append(Character.toLowerCase(item.charAt(0))).append(item.substring(1));
    }
    
    return result.toString();
  }
  
  /**
   * Default constructor.
   */
  private HQL_TAliases()
  {
  }
}
