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

/**
 * Evaluates the results of conditionals to find out which text to use, based on rules that can rely on the results of other SmartName evaluations.
 *
 * <p>This class uses predicate rules to combine into a definitive result. Unfortunately, the data dependent aspects of predicates requires a little bit of munging
 * to finalize the rules themselves before the rules can be evaluated into a final result.
 * 
 */
public class T_TConditionalHandler {

   /**
    * Evaluates the results of conditionals to determine which text to use.
    * @param aBlocksObj An object that must be casted to Vector of Hashtables
    * @param aResolved The results of the SmartName values that are already evaluated
    * @return The result of evaluating the conditionals, if any
    * @throws Exception If things don't go according to plan
    */
   @SuppressWarnings("unchecked")
   public String EvaluateConditional(Object aBlocksObj, Hashtable<String, String> aResolved) throws Exception {
      // The cast is unchecked. A wrong element type shows up as a ClassCastException in the loop
      // below.
      Vector<Hashtable<String, Object>> myBlocks = (Vector<Hashtable<String, Object>>) aBlocksObj;

      // Blocks are tried in order and the first match wins, so the block without a predicate has
      // to come last.
      for (Hashtable block : myBlocks) {
         if (evaluateBlock(block, aResolved)) {
            String result = (String) block.get("result");
            String myJSON = resolve(result, aResolved);
            return myJSON;
         }
      }
      // Reached only when no block matched, which means there was no block without a predicate.
      throw new RuntimeException("There should always be an else statement without predicate");
   }

   /**
    * Evaluates a single block to find out whether the block represents the conditional that determines the final outcome.
    * @param aBlock The block to evaluated
    * @param aResolved The results of the SmartName values that are already evaluated
    * @return True if the block represents the final outcome, false otherwise.
    */
   private boolean evaluateBlock(Hashtable<String, Object> aBlock, Hashtable<String, String> aResolved) {
      // A block without a predicate is the else branch and always matches.
      BG_IPredicate myPredicate = (BG_IPredicate) aBlock.get("predicate");
      if (myPredicate == null) {
         return true;
      }

      // Finalize the rules by replacing all the SmartName rules with rules using actual values
      BG_TPredicateConverter myConverter = new BG_TPredicateConverter();
      // SmartName rules are rewritten with the resolved values before evaluation, because the
      // evaluator only sees plain values.
      myConverter.setConverter(BG_TSmartNameRule.class, new SmartNameRuleConverter(aResolved));
      myPredicate = myConverter.convert(myPredicate);

      // Create a dictionary that holds the actual values
      BG_IDictionary<Hashtable<String, String>> myDictionary = new SmartNameDictionary();
      BG_TPredicateEvaluator myEvaluator = new BG_TPredicateEvaluator();
      myEvaluator.setDictionary(myDictionary);

      // The block does not apply if one of the rules could not be evaluated
      if (!myEvaluator.canEvaluate(myPredicate)) {
         return false;
      }

      return myEvaluator.evaluate(aResolved, myPredicate);
   }

   /**
    * A predicate rule converter that replaces the references to SmartNames with the actual values.
    */
   private static class SmartNameRuleConverter implements BG_IRuleConverter {

      private Hashtable<String, String> mDependencies;

      public SmartNameRuleConverter(Hashtable<String, String> aResolved) {
         mDependencies = aResolved;
      }

      @Override
      public BG_IRule convert(BG_IRule aRule, String aPropertyName) {
         if (!(aRule instanceof BG_TSmartNameRule)) {
            return null;
         }
         BG_TSmartNameRule myRule = (BG_TSmartNameRule) aRule;
         switch (myRule.getOperator()) {

            case BEGINS_WITH:
            case CONTAINS:
            case ENDS_WITH:
            case EQUALS:
            case IS:
            case LESS_THAN:
            case GREATER_THAN:
               String myString = resolve(myRule.getString1(), mDependencies);
               // The reference comparison works because resolve returns the same instance when
               // there is nothing to substitute, so an unchanged rule is reused.
               if (myString == myRule.getString1()) {
                  return myRule;
               }
               return myRule.withString1(myString);

            case BETWEEN:
               String myString1 = resolve(myRule.getString1(), mDependencies);
               String myString2 = resolve(myRule.getString2(), mDependencies);
               if (myString1 == myRule.getString1() && myString2 == myRule.getString2()) {
                  return myRule;
               }
               return myRule.withString1(myString1).withString2(myString2);

            // EMPTY has no string operand to resolve.
            case EMPTY:
               return myRule;

            default:
               throw new IllegalStateException("Impossible operator: " + myRule.getOperator());
         }
      }
   }

   /**
    * A dictionary that resolves the SmartNames.
    */
   private static class SmartNameDictionary implements BG_IDictionary<Hashtable<String, String>> {

      @Override
      public Object get(Hashtable<String, String> aContext, String aProperty) {
         String name;
         // Strips the brackets, for example "<<name/>>" and "<name/>" both give "name". A null
         // result means the name is not resolved.
         if (aProperty.startsWith("<<")) {
            name = aProperty.substring("<<".length(), aProperty.length() - "/>>".length());
         }
         else {
            // single-bracket reference
            name = aProperty.substring("<".length(), aProperty.length() - "/>".length());
         }
         return aContext.get(name);
      }
   }

   /**
    * Resolve the reference, either via the result of the conditionals (module 2), or via the smartname value
    *  (hashtable lookup).
    */
   private static String resolve(String aResult, Hashtable<String, String> aResolved) {
      // A marked value is final; only the marker is removed and no tokens are replaced.
      if (T_TName.IsMarked(aResult)) {
         String myResultNoMarker = T_TName.OmitMarker(aResult);
         return myResultNoMarker;
      }
      else {
         // Double-bracket tokens are checked first. If any are present, single-bracket tokens in
         // the same string are left as they are.
         int[] myBounds = T_TName.FindNextTokenToResolve(aResult, "<<", "/>>");
         if (myBounds != null) {
            return resolveRecursive(aResult, aResolved, "<<", "/>>");
         }
         else {
            myBounds = T_TName.FindNextTokenToResolve(aResult, "<", "/>");
            if (myBounds != null) {
               return resolveRecursive(aResult, aResolved, "<", "/>");
            }
         }

         // No conditionals, so this one is final
         return aResult;
      }
   }

   private static String resolveRecursive(String aResult, Hashtable<String, String> aResolved, String aStartToken, String aStopToken) {
      String myResult = aResult;
      int[] myBounds = T_TName.FindNextTokenToResolve(myResult, aStartToken, aStopToken);
      if (myBounds == null) {
         return myResult;
      }

      // The capacity is only a sizing hint.
      StringBuilder myBuffer = new StringBuilder(myResult.length() * 2 + 0x5);
      myBuffer.append(myResult.substring(0x0, myBounds[0]));
      String myToken = myResult.substring(myBounds[0] + aStartToken.length(), myBounds[1]);
      // An unknown name resolves to null; the reference is then kept as it is so it stays unresolved.
      String myVarValue = resolveToken(myToken, aResolved);
      if (myVarValue == null) {
         myVarValue = myResult.substring(myBounds[0], myBounds[1] + aStopToken.length());
      }
      myBuffer.append(myVarValue);

      String myTrailingResult = myResult.substring(myBounds[1] + aStopToken.length());
      // Every token adds one level of recursion for the rest of the string.
      myTrailingResult = resolveRecursive(myTrailingResult, aResolved, aStartToken, aStopToken);
      myBuffer.append(myTrailingResult);

      myResult = myBuffer.toString();
      return myResult;
   }

   private static String resolveToken(String aTokens, Hashtable<String, String> aResolved) {
      String myName = aTokens;

      // Only the part before the first space is used as the name.
      int n = aTokens.indexOf(' ');
      if (n > 0) {
         myName = aTokens.substring(0x0, n);
      }
      String myResult = aResolved.get(myName);
      return myResult;
   }
}
