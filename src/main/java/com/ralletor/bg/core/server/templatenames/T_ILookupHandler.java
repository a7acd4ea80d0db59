package com.ralletor.bg.core.server.templatenames;

/**
 * Resolves the value of a template name that T_TName can not resolve from its
 * own table: a lookup of a table, a server or database query, a job or task
 * attribute. A handler is set per name or as the user handler of the whole
 * T_TName instance (SetUserLookupHandler).
 */
public interface T_ILookupHandler {

  /**
   * Returns the value of the name, or null when this handler does not know it.
   *
   * @param aName the template name to resolve
   * @param aTName the instance that holds the name and its definition
   * @return the value, or null
   * @throws Exception when the lookup fails
   */
  public Object Lookup(String aName, T_TName aTName) throws Exception;
}
