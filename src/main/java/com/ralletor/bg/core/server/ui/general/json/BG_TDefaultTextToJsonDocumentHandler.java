package com.ralletor.bg.core.server.ui.general.json;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonStructure;

/**
 * Class for handling conversion of JSON text to a JSON structure in a {@link BG_TJsonPane}.
 *
 */
public class BG_TDefaultTextToJsonDocumentHandler extends BG_TAbstractTextToJsonDocumentHandler
{
    @Override
    public JsonStructure parseJson(String pText)
    {
        try
        {
            javax.json.JsonReader mReader = Json.createReader(new StringReader(pText));
            JsonStructure mJson = mReader.read();
            return mJson;
        }
        catch (Exception e)
        {
            // Any failure, including malformed or empty text, yields null, which leaves the pane
            // without a structure.
            return null;
        }
    }
}
