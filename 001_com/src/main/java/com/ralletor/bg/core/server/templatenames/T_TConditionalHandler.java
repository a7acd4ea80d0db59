/*
 * Chooses and resolves the result of a conditional made of ordered blocks. EvaluateConditional
 * walks the blocks; in each, the "predicate" has its smart-name rule strings rewritten with token
 * values from dependencies, then is evaluated with a dictionary that looks tokens up in the same
 * table. The first block that has no predicate, or whose predicate holds, supplies its "result"
 * string. That string's "<<name/>>" or "<name/>" tokens are then replaced from dependencies.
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

    /**
     * blocks must be a Vector of Hashtables. The first matching block wins, so a predicate-less
     * block hides every block after it. If no block matches, a RuntimeException is thrown.
     */
    public String EvaluateConditional(Object blocks, Hashtable<String, String> dependencies) throws Exception {
        for (Hashtable block: (Vector<Hashtable>) blocks) {
            if (evaluateBlock(block, dependencies)) {
                return resolve((String) block.get("result"), dependencies);
            }
        }
        throw new RuntimeException("There should always be an else statement without predicate");
    }

    private boolean evaluateBlock(Hashtable<String, Object> block, Hashtable<String, String> dependencies) {
        BG_IPredicate predicate = (BG_IPredicate) block.get("predicate");

        if (predicate == null) {
            //The "Else" block
            return true;
        }

        // A new converter and evaluator are built for every block. Conversion substitutes token
        // values into rule strings before evaluation.
        BG_TPredicateConverter converter = new BG_TPredicateConverter();
        converter.setConverter(BG_TSmartNameRule.class, new SmartNameRuleConverter(dependencies));
        predicate = converter.convert(predicate);

        BG_TPredicateEvaluator evaluator = new BG_TPredicateEvaluator();
        evaluator.setDictionary(new SmartNameDictionary());
        // A predicate the evaluator cannot handle counts as false, and the loop moves on to the
        // next block.
        if (!evaluator.canEvaluate(predicate)) {
            return false;
        }
        return evaluator.evaluate(dependencies, predicate);
    }

    private static String resolve(String text, Hashtable<String, String> dependencies) {
        // Marked text loses its marker and gets no substitution. Only one token form is resolved
        // per call: text containing both forms has only its "<<…/>>" tokens replaced.
        if (T_TName.IsMarked(text)) {
            return T_TName.OmitMarker(text);
        } else if (T_TName.FindNextTokenToResolve(text, "<<", "/>>") != null) {
            return resolveRecursive(text, dependencies, "<<", "/>>");
        } else if (T_TName.FindNextTokenToResolve(text, "<", "/>") != null) {
            return resolveRecursive(text, dependencies, "<", "/>");
        } else {
            return text;
        }
    }

    /**
     * Tokens are replaced from left to right. For example, "a<x/>b" with x=1 gives "a1b". A token
     * with no dependency is kept as it is, so it stays unresolved.
     */
    private static String resolveRecursive(String text, Hashtable<String, String> dependencies, String startToken, String endToken) {
        // indexes[0] is where the start token begins and indexes[1] is where the end token begins.
        // For "a<x/>b" this gives {1,3}, the token "x" and the remainder "b".
        int[] indexes = T_TName.FindNextTokenToResolve(text, startToken, endToken);
        if (indexes == null) {
            return text;
        }
        StringBuilder res = new StringBuilder(text.length() * 2 + 5);
        res.append(text.substring(0, indexes[0]));
        String value = resolveToken(text.substring(indexes[0] + startToken.length(), indexes[1]), dependencies);
        res.append(value != null ? value : text.substring(indexes[0], indexes[1] + endToken.length()));
        // Only the text after the end token is scanned again, so substituted values are never
        // re-resolved. There is one recursion level per token.
        res.append(resolveRecursive(text.substring(indexes[1] + endToken.length()), dependencies, startToken, endToken));

        return res.toString();
    }

    private static String resolveToken(String token, Hashtable<String, String> dependencies) {
        // Only the text before the first space is the key, so "x fmt" looks up "x". A leading
        // space (index 0) is not cut off.
        int blanc = token.indexOf(' ');
        if (blanc > 0) {
            token = token.substring(0, blanc);
        }
        return dependencies.get(token);
    }

    private static class SmartNameDictionary implements BG_IDictionary<Hashtable<String, String>> {
        public Object get(Hashtable<String, String> dependencies, String key) {

            String tokenName;
            // Keys include their delimiters: "<<x/>>" and "<x/>" both look up "x". A key shorter
            // than its delimiters would make substring throw.
            if (key.startsWith("<<")) {
                tokenName = key.substring("<<".length(), key.length() - "/>>".length());
            } else {
                tokenName = key.substring("<".length(), key.length() - "/>".length());
            }
            return dependencies.get(tokenName);
        }
    }

    private static class SmartNameRuleConverter implements BG_IRuleConverter {

        private Hashtable<String, String> mDependencies;

        public SmartNameRuleConverter(Hashtable<String, String> pDependencies) {
            mDependencies = pDependencies;
        }

        /**
         * Rules that are not BG_TSmartNameRule give null.
         */
        public BG_IRule convert(BG_IRule valueInput, String pRoot) {
            if (valueInput instanceof BG_TSmartNameRule) {
                BG_TSmartNameRule original = (BG_TSmartNameRule) valueInput;
                switch (original.getOperator()) {
                    case CONTAINS:
                    case BEGINS_WITH:
                    case ENDS_WITH:
                    case IS:
                    case EQUALS:
                    case LESS_THAN:
                    case GREATER_THAN:
                        String resolved = T_TConditionalHandler.resolve(original.getString1(), mDependencies);
                        // This is a reference comparison: resolve returns the same object only
                        // when the text is unmarked and has no tokens. In that case the original
                        // rule is reused; otherwise a copy carrying the new string is made.
                        return (resolved == original.getString1()) ? original : original.withString1(resolved);
                    case BETWEEN:
                        resolved = T_TConditionalHandler.resolve(original.getString1(), mDependencies);
                        String resolved2 = T_TConditionalHandler.resolve(original.getString2(), mDependencies);
                        // Both bounds are resolved, and a copy is made if either one changed.
                        return (resolved == original.getString1() && resolved2 == original.getString2()) ? original : original.withString1(resolved).withString2(resolved2);
                    case EMPTY:
                        return original;
                    default:
                        // Operators outside the listed set are rejected with an exception.
                        throw new IllegalStateException("Impossible operator: " + original.getOperator());
                }
            } else {
                return null;
            }
        }
    }
}
