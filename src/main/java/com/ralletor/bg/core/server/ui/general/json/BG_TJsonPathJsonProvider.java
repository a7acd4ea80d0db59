/*
 * Lets Jayway JsonPath evaluate expressions over javax.json trees already in memory. Objects and
 * arrays are navigated by the base provider, which works on Map and List. unwrap turns scalar
 * JsonValues into plain Java numbers, strings, booleans and null, so filter comparisons see
 * ordinary values. Parsing text is not supported, so documents must be handed over already parsed.
 */
package com.ralletor.bg.core.server.ui.general.json;

import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.spi.json.AbstractJsonProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.json.JsonNumber;
import javax.json.JsonString;
import javax.json.JsonValue;

public class BG_TJsonPathJsonProvider extends AbstractJsonProvider {

    @Override
    public Object createArray() {
        return new ArrayList<Object>();
    }

    @Override
    public Object createMap() {
        return new HashMap<String, Object>();
    }

    @Override
    public Object parse(String json) throws InvalidJsonException {
        // Throws instead of parsing; callers must supply a built tree.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object parse(InputStream jsonStream, String charset) throws InvalidJsonException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toJson(Object obj) {
        return obj.toString();
    }

    @Override
    public Object unwrap(Object obj) {
        if (obj instanceof JsonValue) {
            JsonValue value = (JsonValue) obj;
            switch(value.getValueType()) {
                case NUMBER:
                    // Numbers become BigDecimal, so integer and decimal values keep their exact
                    // value.
                    return ((JsonNumber) value).bigDecimalValue();
                case FALSE:
                    return false;
                case TRUE:
                    return true;
                case STRING:
                    return ((JsonString) value).getString();
                case NULL:
                    return null;
            }
        }
        return super.unwrap(obj);
    }
}
