/*
 * Picks the result of the first matching block in a conditional and fills smart-name placeholders
 * in it from a binding table. Each block's predicate is first rewritten so that placeholders in
 * its rule strings are replaced by bound values. It is then evaluated with a dictionary that looks
 * names up in the same table. Placeholders are written <<name/>> or <name/>, and the double form
 * takes precedence; a marked string is returned without its marker and without substitution.
 */
package com.ralletor.bg.core.server.templatenames;

import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TSmartNameRule;

import java.util.Hashtable;
import java.util.Vector;

public class T_TConditionalHandler {
  public String EvaluateConditional(
      Object anObject,
      Hashtable<String, String> aBindLiked) throws Exception
  {
    // The object must be a Vector of blocks, each a Hashtable with an optional "predicate" and a
    // "result" string; blocks are tried in order and the first true one wins.
    for (Hashtable<String, Object> block : (Vector<Hashtable<String, Object>>) anObject) {
      if (evaluateBlock(block, aBindLiked)) {
        // found a matching predicate, resolve the result
        return resolve((String) block.get("result"), aBindLiked);
      }
    }
    // Reached only when no block matched, so the list had no block without a predicate.
    throw new RuntimeException("There should always be an else statement without predicate");
  }

  private boolean evaluateBlock(Hashtable<String, Object> aBlock, Hashtable<String, String> aBindLike) {
    BG_IPredicate predicate = (BG_IPredicate) aBlock.get("predicate");
    if (predicate == null) {
      // no predicate; this is an else block
      return true;
    } else {
      // convert the smartnames to real smartnames and then evaluate the predicate
      BG_TPredicateConverter converter = new BG_TPredicateConverter();
      converter.setConverter(BG_TSmartNameRule.class, new SmartNameRuleConverter(aBindLike));
      BG_IPredicate convertedPredicate = converter.convert(predicate);

      BG_TPredicateEvaluator<Hashtable<String, String>> evaluator = new BG_TPredicateEvaluator<Hashtable<String, String>>();
      evaluator.setDictionary(new SmartNameDictionary());
      // A predicate the evaluator cannot handle counts as false, so the search moves on to the
      // next block instead of failing.
      if (!evaluator.canEvaluate(convertedPredicate)) {
        return false;
      }
      return evaluator.evaluate(aBindLike, convertedPredicate);
    }
  }

  private static class SmartNameDictionary implements BG_IDictionary<Hashtable<String, String>> {
    public Object get(Hashtable<String, String> aBindLike, String aName) {
      String key;
      // Strips the wrapper to get the key, e.g. "<<price/>>" gives "price" and "<qty/>" gives
      // "qty"; an unbound key yields null.
      if (aName.startsWith("<<")) {
        key = aName.substring("<<".length(), aName.length() - "/>>".length());
      } else {
        key = aName.substring("<".length(), aName.length() - "/>".length());
      }
      return aBindLike.get(key);
    }
  }

  private static class SmartNameRuleConverter implements BG_IRuleConverter {
    private Hashtable<String, String> mDependencies;

    public SmartNameRuleConverter(Hashtable<String, String> aDependencies) {
      mDependencies = aDependencies;
    }

    public BG_IRule convert(BG_IRule aRule, String aName) {
      if (aRule instanceof BG_TSmartNameRule) {
        BG_TSmartNameRule smartNameRule = (BG_TSmartNameRule) aRule;
        switch (smartNameRule.getOperator()) {
          case CONTAINS:
          case BEGINS_WITH:
          case ENDS_WITH:
          case IS:
          case EQUALS:
          case LESS_THAN:
          case GREATER_THAN: {
            String s1 = smartNameRule.getString1();
            String p1 = resolve(s1, mDependencies);

            // Reference comparison: resolve returns the same string when there is nothing to
            // resolve, and then the original rule is reused instead of copied.
            if (p1 == s1) {
              return smartNameRule;
            } else {
              return smartNameRule.withString1(p1);
            }
          }

          case BETWEEN: {
            String p1 = resolve(smartNameRule.getString1(), mDependencies);
            String p2 = resolve(smartNameRule.getString2(), mDependencies);

            // Both bounds are resolved, and the rule is copied if either one changed.
            if (p1 == smartNameRule.getString1() && p2 == smartNameRule.getString2()) {
              return smartNameRule;
            } else {
              return smartNameRule
                  .withString1(p1)
                  .withString2(p2);
            }
          }

          case EMPTY: {
            return smartNameRule;
          }

          default:
            throw new IllegalStateException("Impossible operator: " + smartNameRule.getOperator());
        }
      }
      // Rules that are not smart-name rules yield null from this converter.
      return null;
    }
  }

  private static String resolve(String aString, Hashtable<String, String> aBindLike) {
    if (T_TName.IsMarked(aString)) {
      return T_TName.OmitMarker(aString);
    }
    // If any <<.../>> token is present, only that form is substituted and single-bracket tokens
    // are left as they are.
    if (T_TName.FindNextTokenToResolve(aString, "<<", "/>>") != null) {
      return resolveRecursive(aString, aBindLike, "<<", "/>>");
    }

    if (T_TName.FindNextTokenToResolve(aString, "<", "/>") != null) {
      return resolveRecursive(aString, aBindLike, "<", "/>");
    }
    return aString;
  }

  /**
   * Replaces tokens left to right by recursing on the remainder. Substituted values are not
   * scanned again. Example: "a<n/>b" with n=1 gives "a1b". An unknown key is kept as it is.
   */
  private static String resolveRecursive(String aSource, Hashtable<String, String> aDependencies, String aStartToken, String aEndToken) {
    int[] limits = T_TName.FindNextTokenToResolve(aSource, aStartToken, aEndToken);
    if (limits == null) {
      return aSource;
    }

    StringBuilder result = new StringBuilder(aSource.length() * 2 + 5);
    result.append(aSource.substring(0, limits[0]));

    // Moves limits[0] past the start token so the name lies between varStart and varEnd. Example:
    // "a<n/>b" gives limits {1,3}, varStart 2, varEnd 3 and varName "n".
    int varStart = limits[0] += aStartToken.length();
    int varEnd = limits[1];
    String varName = aSource.substring(varStart, varEnd);
    String value = resolveToken(varName, aDependencies);
    result.append(value != null ? value : aSource.substring(varStart - aStartToken.length(), varEnd + aEndToken.length()));

    String subSource = aSource.substring(limits[1] + +aEndToken.length());
    String subHolder = resolveRecursive(subSource, aDependencies, aStartToken, aEndToken);
    result.append(subHolder);

    return result.toString();
  }

  private static String resolveToken(String aToken, Hashtable<String, String> aDependencies) {
    int nextWhitespace = aToken.indexOf(' ');
    // Only the text before the first space is the key, so "n fmt" looks up "n"; a name that starts
    // with a space is used whole.
    String key = nextWhitespace > 0 ? aToken.substring(0, nextWhitespace) : aToken;
    return aDependencies.get(key);
  }
}
