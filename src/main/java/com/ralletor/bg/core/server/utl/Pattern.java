package com.ralletor.bg.core.server.utl;

/**
 * Wildcard matching of names such as file types, task input types and ticket states against
 * masks like "PDF*" or "grs/?". In a mask '*' stands for any run of characters (also none) and
 * '?' for exactly one; all other characters match themselves, case sensitive. "*" matches
 * everything.
 * <p>
 * Callers pass the name and the mask in either order (the configured mask is sometimes the first
 * argument), so matches is true when either argument, taken as the mask, matches the other.
 */
public final class Pattern
{
  private Pattern()
  {
  }

  /**
   * @return true when aFirst matches the mask aSecond, or aSecond matches the mask aFirst; false
   *         when either is null
   */
  public static boolean matches(String aFirst, String aSecond)
  {
    if (aFirst==null || aSecond==null)
      return false;
    return Matches(aFirst, aSecond) || Matches(aSecond, aFirst);
  }

  /**
   * @return true when the whole of aText matches aMask
   */
  public static boolean Matches(String aText, String aMask)
  {
    int lT=0;
    int lM=0;
    // where to resume after the last '*': the mask position after it and the text position
    int lStarM=-1;
    int lStarT=0;
    while (lT<aText.length())
    {
      if (lM<aMask.length() && (aMask.charAt(lM)=='?' || (aMask.charAt(lM)!='*' && aMask.charAt(lM)==aText.charAt(lT))))
      {
        lT++;
        lM++;
      }
      else if (lM<aMask.length() && aMask.charAt(lM)=='*')
      {
        lStarM=++lM;
        lStarT=lT;
      }
      else if (lStarM>=0)
      {
        // let the last '*' take one more character and try again
        lM=lStarM;
        lT=++lStarT;
      }
      else
      {
        return false;
      }
    }
    while (lM<aMask.length() && aMask.charAt(lM)=='*')
      lM++;
    return lM==aMask.length();
  }
}
