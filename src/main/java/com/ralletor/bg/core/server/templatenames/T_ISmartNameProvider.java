package com.ralletor.bg.core.server.templatenames;

import java.util.List;
import java.util.Map;

/**
 * This interface provides access to SmartName capabilities.
 * In other words - this class has the necessary access information to access a SmartName service.
 *
 */
public interface T_ISmartNameProvider {

  /**
   * Retrieve SmartNames applicable to given keys.
   *
   * @param aScoping a collection of predefined keys
   * @return a fragment of the main definition, scoped to the match(/es) of values
   */
  Map <String, List<T_TSmartName>> getSmartNames(List<String> aScoping);
}
