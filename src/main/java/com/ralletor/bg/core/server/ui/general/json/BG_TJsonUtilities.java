/*
 * Produces a copy of a javax.json tree in which every true, false and null value is a distinct new
 * instance, so identity-based lookups can tell apart equal booleans or nulls at different
 * positions. convert recurses through objects and arrays and signals a change by returning a
 * different instance. A container is rebuilt only when at least one child changed; otherwise it is
 * returned as is. Since every boolean and null is replaced, exactly the containers holding one
 * somewhere below them are rebuilt.
 */
package com.ralletor.bg.core.server.ui.general.json;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.json.JsonValue;

public class BG_TJsonUtilities {


    public static JsonStructure normalize(JsonStructure json) {
        // The cast holds because convert returns an object or array when given one.
        return (JsonStructure)convert(json);
    }

    private static JsonValue convert(JsonValue json) {
        switch(json.getValueType()) {
            case OBJECT:
                JsonObject object_ = (JsonObject) json;
                Map<String, JsonValue> newObjects = null;
                for (Map.Entry<String, JsonValue> entry : object_.entrySet()) {
                    JsonValue oldValue = entry.getValue();
                    JsonValue newValue = convert(oldValue);
                    // Identity is the change signal, because convert hands back the same instance
                    // for anything it leaves alone.
                    if (newValue != oldValue) {
                        // process lazily
                        if (newObjects == null) {
                            newObjects = new HashMap<>();
                        }
                        newObjects.put(entry.getKey(), newValue);
                    }
                }
                if (newObjects != null) {
                    JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
                    // The second pass rebuilds in the original entry order, using the recorded
                    // converted value where there is one and the old value otherwise. convert
                    // never returns null, so a null lookup means the entry is unchanged.
                    for (Map.Entry<String, JsonValue> entry : object_.entrySet()) {
                        JsonValue oldValue = entry.getValue();
                        JsonValue newValue = newObjects.get(entry.getKey());
                        objectBuilder.add(entry.getKey(), newValue != null? newValue: oldValue);
                    }
                    return objectBuilder.build();
                }
                return json;
            case ARRAY:
                JsonArray array_ = (JsonArray) json;
                Map<Integer, JsonValue> newValues = null;
                for (int i = 0; i < array_.size(); i ++) {
                    JsonValue oldValue = array_.get(i);
                    JsonValue newValue = convert(oldValue);
                    if (newValue != oldValue) {
                        if (newValues == null) {
                            newValues = new HashMap<>();
                        }
                        newValues.put(i, newValue);
                    }
                }
                if (newValues != null) {
                    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
                    for (int i = 0; i < array_.size(); i ++) {
                        JsonValue oldValue = array_.get(i);
                        JsonValue newValue = newValues.get(i);
                        arrayBuilder.add(newValue != null? newValue: oldValue);
                    }
                    return arrayBuilder.build();
                }
                return json;
            case FALSE:
                // Each boolean and null gets a fresh wrapper, and since equals is not overridden,
                // no two wrappers compare equal.
                return new JsonBoolean(false);
            case TRUE:
                return new JsonBoolean(true);
            case NULL:
                return new JsonNull();
        }
        return json;
    }

    /**
     * Reports the same value type and text as the constant it wraps but is a separate object, so
     * code that switches on getValueType still sees TRUE or FALSE.
     */
    private static class JsonBoolean implements JsonValue {

        private JsonValue mBoolean;

        public JsonBoolean(boolean boolean_) {
            mBoolean = boolean_ ? TRUE: FALSE;
        }

        @Override
        public ValueType getValueType() {
            return mBoolean.getValueType();
        }

        @Override
        public String toString() {
            return mBoolean.toString();
        }
    }

    private static class JsonNull implements JsonValue {

        private JsonValue mNull = NULL;

        @Override
        public ValueType getValueType() {
            return mNull.getValueType();
        }

        @Override
        public String toString() {
            return mNull.toString();
        }
    }
}
