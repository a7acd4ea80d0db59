package com.ralletor.bg.core.server.templatenames;

/**
 * Turns the value that a T_ILookupHandler found for a template name into its text, according to
 * the type of the name (Number, Name, URL, Time...) and its Format or JFormat. A handler is set
 * per name or as the user handler of the whole T_TName instance (SetUserTypeHandler).
 */
public interface T_ITypeHandler {

  /**
   * Returns the text of the value, or null when this handler can not make one; the name then
   * stays unresolved, or the handler of the name is asked next.
   *
   * @param aName the template name
   * @param aTName the instance that holds the name and its definition (format...)
   * @param aValue the value found by the lookup, may be null
   * @return the text, or null
   * @throws Exception when the value does not fit the type (T_EIncompatibleTypeException)
   */
  public String Handle(String aName, T_TName aTName, Object aValue) throws Exception;
}
