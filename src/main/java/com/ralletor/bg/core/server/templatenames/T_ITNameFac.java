package com.ralletor.bg.core.server.templatenames;

/**
 * Heart and soul of the SmartNames concept: An interface to a naming component within a workflow.
 * It should be extended by the component initially applying it.
 */
public interface T_ITNameFac {

  /** The production-electronical entity can take an email address */
  String sEMail = "email";

  /** Location, place and geographical things */
  String sLocation = "Location";

  /** Equivalent of all names */
  String sAll = "All";

  /**
   * Performs the look-up of the given entity.
   *
   * @param aKey to identify the SmartNames-entity
   * @param anObj a reference object containing further information for the name-lookup
   *
   * @return a new instance of {@link T_TName} or null if no entity is found under the given aKey
   */
  T_TName MakeTName(String aKey, Object anObj);
}
