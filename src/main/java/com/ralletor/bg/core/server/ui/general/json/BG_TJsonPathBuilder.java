/*
 * Builds a JSONPath string leading from a root javax.json tree to a target value, with both
 * located by object identity rather than equality. getTraversalPath finds the chain of containers
 * from root to target, and getJsonPath walks that chain from the target outward, prepending a key,
 * index, wildcard or filter predicate for each step. Each filter value becomes a predicate of the
 * form @.sub==value at the deepest step whose selected child holds it, and is then used up.
 */
package com.ralletor.bg.core.server.ui.general.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class BG_TJsonPathBuilder {

    /**
     * Returns "" when the target is null or unreachable, and "$" when the target is the root.
     * Example: with root {"a":[{"id":1},{"id":2}]}, target the second object and no filters, the
     * result is $.a[1]. Passing that object's value 2 as a filter makes the array step emit
     * [?(@.id==2)] instead, giving $.a[?(@.id==2)].
     */
    public static String getJsonPath(JsonValue root, JsonValue target, boolean wildcard, List<JsonValue> filters) {
        List<JsonValue> path = getTraversalPath(root, target);
        // getPredicates removes consumed filters from these copies in step, so the two lists stay
        // index-aligned and the caller's list is left untouched.
        List<JsonValue> filters_ = new ArrayList<>(filters);
        List<List<JsonValue>> filterPaths = new ArrayList<>(filters.size());
        for (JsonValue filter : filters_) {
            filterPaths.add(getTraversalPath(root, filter));
        }
        String path_ = "";
        if (path.isEmpty()) {
            return path_;
        }
        for(int i = path.size() - 1; i >= 0 ; i --) {
            JsonValue currentObject = path.get(i);
            // Only the target at the end of the path can be a scalar; it matches no case and adds
            // nothing.
            switch(currentObject.getValueType()) {
                case ARRAY: {
                    JsonArray array = (JsonArray) currentObject;
                    // The target adds no segment of its own; its parent emits the key or index
                    // that selects it.
                    if (i >= path.size() - 1) {
                        continue;
                    }
                    JsonValue selectedObject = path.get(i + 1);

                    List<String> predicates = null;
                    if (selectedObject != null) {
                        boolean arrayWildcard = wildcard;
                        // A wildcard replaces only the index of the array that directly holds the
                        // target; outer arrays keep their concrete index.
                        if (wildcard && selectedObject != path.get(path.size() - 1)) {
                            arrayWildcard = false;
                        }
                        predicates = getPredicates(filters_, filterPaths, selectedObject);
                        if (!predicates.isEmpty()) {
                            String predicateExpression = getPredicatesExpression(predicates);
                            path_ = predicateExpression + path_;
                            continue;
                        }
                        path_ = "[" + (arrayWildcard ? "*": indexOf(array, selectedObject)) + "]" + path_;
                    }
                    break;
                }
                case OBJECT: {
                    JsonObject object = (JsonObject) currentObject;
                    if (i >= path.size() - 1) {
                        continue;
                    }
                    JsonValue selectedObject = path.get(i + 1);
                    List<String> predicates = null;
                    if (selectedObject != null) {
                        // At the root, filters are looked up under the root itself, which lies on
                        // every reachable filter's path, so any filter not consumed deeper becomes
                        // a predicate here.
                        if (i == 0) {
                            predicates = getPredicates(filters_, filterPaths, object);
                        } else {
                            predicates = getPredicates(filters_, filterPaths, selectedObject);
                        }
                        String key = keyOf(object, selectedObject);
                        // Keys containing a space, dot, bracket or quote use bracket notation with
                        // single quotes escaped, e.g. my key becomes ['my key'].
                        if (key.contains(" ") || key.contains(".") || key.contains("[") || key.contains("]")
                                || key.contains("'") || key.contains("\"")) {
                            path_ = "['" + key.replace("'", "\\'") + "']" + path_;
                        } else {
                            path_ = "." + key + path_;
                        }
                        if (!predicates.isEmpty()) {
                            String predicateExpression = getPredicatesExpression(predicates);
                            path_ = predicateExpression + path_;
                        }

                    }
                    break;
                }
            }
        }
        return "$" + path_;
    }

    /**
     * Builds the path from element down to the last entry of filterPath by walking back and
     * prepending a key or index for each parent until it meets element. For the path root, array,
     * {"id":2}, 2 with element {"id":2}, this gives .id.
     */
    private static String getPathFrom(List<JsonValue> filterPath, JsonValue element) {
        String path_ = "";
        for (int i = filterPath.size() - 1; i > 0; i --) {
            JsonValue currentElement = filterPath.get(i);
            if (currentElement == element) {
                break;
            }
            JsonValue object = filterPath.get(i - 1);
            switch(object.getValueType()) {
                case ARRAY: {
                    JsonArray array = (JsonArray) object;
                    path_ = "[" + indexOf(array, currentElement) + "]" + path_;
                    break;
                }
                case OBJECT: {
                    JsonObject object_ = (JsonObject) object;
                    String key = keyOf(object_, currentElement);
                    if (key.contains(" ") || key.contains(".") || key.contains("[") || key.contains("]")
                            || key.contains("'") || key.contains("\"")) {
                        path_ = "['" + key.replace("'", "\\'") + "']" + path_;
                    } else {
                        path_ = "." + key + path_;
                    }
                    break;
                }
            }
        }
        return path_;
    }

    /**
     * Matches by identity, so equal values at different positions keep their own index; returns -1
     * when the item is absent.
     */
    private static int indexOf(List<JsonValue> array, JsonValue item) {
        for (int i = 0; i < array.size(); i ++) {
            if (array.get(i) == item) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Makes a predicate for every filter whose path passes through selectedObject, and removes
     * that filter from the caller's lists. Iterating from the end keeps the indices still to be
     * visited valid after each removal.
     */
    private static List<String> getPredicates(List<JsonValue> filters, List<List<JsonValue>> filterPaths, JsonValue selectedObject) {
        List<String> predicates = new ArrayList<>();
        List<JsonValue> filters_ = new ArrayList<>(filters);
        List<List<JsonValue>> filterPaths_ = new ArrayList<>(filterPaths);
        for (int i = filters_.size() - 1; i >= 0; i --) {
            JsonValue filter = filters_.get(i);
            List<JsonValue> filterPath = filterPaths_.get(i);
            int index = indexOf(filterPath, selectedObject);
            if (index >= 0) {
                String predicatePath = getPathFrom(filterPath, selectedObject);
                filters.remove(i);
                filterPaths.remove(i);
                String predicateValue = getPredicateValue(filter);
                String predicate = "@" + predicatePath + "==" + predicateValue;
                predicates.add(predicate);
            }
        }
        return predicates;
    }
    /**
     * Strings are double-quoted, with inner double quotes escaped by a backslash; other values use
     * their toString text.
     */
    private static String getPredicateValue(JsonValue value) {
        switch (value.getValueType()) {
            case STRING:
                return "\"" + ((JsonString) value).getString().replace("\"", "\\\"") + "\"";
        }
        return value.toString();
    }

    /**
     * Joins the predicates with && inside [?( )]. Returns null for an empty list, so callers check
     * for emptiness first.
     */
    private static String getPredicatesExpression(List<String> predicates) {
        if (predicates.isEmpty()) {
            return null;
        }
        String expression = "";
        expression += "[?(";
        for (int i = 0; i < predicates.size(); i ++) {
            if (i > 0) {
                expression += " && ";
            }
            expression += predicates.get(i);
        }
        expression += ")]";
        return expression;
    }
    private static String keyOf(JsonObject map, JsonValue singleOrProvider) {
        for (Map.Entry<String, JsonValue> entry : map.entrySet()) {
            if (entry.getValue() == singleOrProvider) {
                return entry.getKey();
            }
        }
        return null;
    }


    private static List<JsonValue> getTraversalPath(JsonValue source, JsonValue target) {
        ArrayList<JsonValue> path = new ArrayList<>();
        if (target != null) {
            traverse(source, target, path);
        }
        return path;
    }

    /**
     * Depth-first search by identity. JsonObject is a Map and JsonArray is a List; each container
     * is pushed before its children are searched and popped when none of them holds the target, so
     * on success path is exactly the chain from root to target.
     */
    private static boolean traverse(JsonValue source, JsonValue target, List<JsonValue> path) {
        if (source instanceof Map) {
            if (source == target) {
                path.add(target);
                return true;
            }
            path.add(source);
            for (JsonValue child: ((Map<String,JsonValue>) source).values()) {
                if (traverse(child, target, path)) {
                    return true;
                }
            }
            path.remove(path.size() - 1);
            return false;
        }
        if (source instanceof List) {
            if (source == target) {
                path.add(target);
                return true;
            }
            path.add(source);
            for (JsonValue child: (List<JsonValue>) source) {
                if (traverse(child, target, path)) {
                    return true;
                }
            }
            path.remove(path.size() - 1);
            return false;
        }
        if (target == source) {
            path.add(target);
            return true;
        }
        return false;
    }
}
