/*
 * Holds the outcome of an activation or deactivation in final fields, built only through the
 * success and failure factories.
 */
package com.ralletor.bg.pack.ui.licensing;

import java.util.ArrayList;

public final class ActivationResult
{


  private ActivationResult(boolean successful, String failure, ArrayList<String> productNames)
  {
      this.successful = successful;
      // A null list becomes an empty one, so readers never need a null check. failure is always
      // null for a success.
      this.productNames = productNames == null ? new ArrayList<String>() : productNames;
      this.failure = failure;
  }

  public final boolean successful;
  public final String failure;
  public final ArrayList<String> productNames;

  public static ActivationResult success(ArrayList<String> productNames)
  {
      return new ActivationResult(true, null, productNames);
  }

  public static ActivationResult failure(ArrayList<String> productNames, String failure)
  {
      return new ActivationResult(false, failure, productNames);
  }
}
