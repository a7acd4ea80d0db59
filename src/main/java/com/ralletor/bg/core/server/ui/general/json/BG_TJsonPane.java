package com.ralletor.bg.core.server.ui.general.json;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Creates a text pane for displaying JSON files. This pane has the capability to assign a specific position to a JSON value contained in the JSON file.
 *
 */
public class BG_TJsonPane extends JTextPane
{
    /**
     * Parallel lists: entry i of mRanges is the text range of entry i of mJsonValues. They are
     * always cleared and appended together, and lookups rely on equal indices.
     */
    private ArrayList<Range> mRanges = new ArrayList<Range>();
    private ArrayList<JsonValue> mJsonValues = new ArrayList<JsonValue>();
    private JsonStructure mJsonStructure = null;
    private BG_TAbstractTextToJsonDocumentHandler mTextToJsonDocumentHandler = null;
    private BG_TJsonColorizer mColorizer;
    
    /**
     * Constructor.
     */
    public BG_TJsonPane()
    {
        super();
        // The tab width is computed from the font set at construction time.
        setTabWidth(4);
        mColorizer = new BG_TJsonColorizer(this);
        getDocument().addDocumentListener(mColorizer);
    }


    /**
     * Sets the JSON text and updates the data structure in one call.
     *
     * @param pJsonText The JSON text to be displayed. Use {@code null} for clearing the display.
     * @param pJsonStructure The JSON data structure which is used to show JSON values.
     *          If pJsonText is not {@code null} this value should also not be {@code null}.
     */
    public void setJson(String pJsonText, JsonStructure pJsonStructure)
    {
        // The text must be set first, because setJsonStructure maps the structure onto the current
        // text. With a handler attached, setText also schedules a reparse that replaces this
        // structure 500 ms later.
        setText(pJsonText);
        setJsonStructure(pJsonStructure);
    }

    /**
     * Sets the JSON Structure of the JSON file to be used for linking values in the file to graphical elements.
     *
     * @param pJsonStructure The JSON data structure which is used to show JSON values.
     *          If the JSON text is not {@code null} this value should also not be {@code null}.
     */
    public synchronized void setJsonStructure(JsonStructure pJsonStructure)
    {
        mJsonStructure = pJsonStructure;
        mRanges.clear();
        mJsonValues.clear();
        // A null structure or blank text leaves both lists empty, so every position lookup returns
        // null.
        if (mJsonStructure == null || getText() == null || getText().trim().isEmpty())
        {
            return;
        }
        try
        {
            // A structure that does not match the text makes the traversal throw. The exception is
            // printed, and the ranges recorded so far remain.
            processJson(pJsonStructure, getDocument().getText(0, getDocument().getLength()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return the JSON structure belonging to the JSON file that was entered
     */
    public synchronized JsonStructure getJsonStructure()
    {
        return mJsonStructure;
    }

    /**
     * Sets an instance which is responsible to convert the text content to a JSON structure.
     * Set the value to {@code null} to deactivate this feature. It is also possible to add or remove an instance
     * afterwards to the JSON pane.
     * <p>
     * Depending on the instance set the value of the JSON pane will be updated by this handler.
     *
     * @param pTextToJsonDocumentHandler A document text handler.
     */
    public void setTextToJsonDocumentHandler(BG_TAbstractTextToJsonDocumentHandler pTextToJsonDocumentHandler)
    {
        // The old handler is unregistered and detached first so it stops updating this pane.
        if (mTextToJsonDocumentHandler != null)
        {
            getDocument().removeDocumentListener(mTextToJsonDocumentHandler);
            mTextToJsonDocumentHandler.setJsonPane(null);
        }
        mTextToJsonDocumentHandler = pTextToJsonDocumentHandler;
        if (mTextToJsonDocumentHandler != null)
        {
            mTextToJsonDocumentHandler.setJsonPane(this);
            getDocument().addDocumentListener(mTextToJsonDocumentHandler);
        }
    }

    /**
     * Returns the {@code JsonValue} at the position {@code pPosition} within the JSON text.
     *
     * @param pPosition The position within the JSON text
     * @return The {@code JsonValue} at the given position or {@code null} if no {@code JsonValue} could be found at the given position or the {@code JsonStructure} is not set.
     *
     * @see #setJsonStructure(JsonStructure)
     */
    public JsonValue getJsonValueForPosition(int pPosition)
    {
        // Linear search where the first hit wins. A member value is recorded before the closing
        // range of its enclosing object, so a position where both overlap resolves to the inner
        // value.
        for (int i = 0; i < mRanges.size(); i++)
        {
            if (mRanges.get(i).contains(pPosition))
            {
                return mJsonValues.get(i);
            }
        }
        return null;
    }
    
    /**
     * Returns the ranges in the JSON text for the given JSON value.
     *
     * @param pJsonValue The json value.
     * @return The ranges of the given json value or empty list if the given json value can not be found.
     *
     * @see #setJsonStructure(JsonStructure)
     */
    public List<int[]> getRangesForJsonValue(JsonValue pJsonValue)
    {
        ArrayList<int[]> mRangesForJsonValue = new ArrayList<int[]>();
        for (int j = 0; j < mJsonValues.size(); j++)
        {
            // Identity comparison: only the very instance from the structure matches. Objects and
            // arrays yield two ranges, an opening one and a closing one.
            if (pJsonValue == mJsonValues.get(j))
            {
                mRangesForJsonValue.add(new int[] { mRanges.get(j).mStart, mRanges.get(j).mEnd });
            }
        }
        return mRangesForJsonValue;
    }

    /**
     * Sets the tab width of this text pane by applying fixed tab stops to the paragraphs
     * of the current document.
     *
     * @param pTabWidth the tab width you want to have in spaces
     */
    public void setTabWidth(int pTabWidth) 
    {
        // Spacing in pixels is the space width times pTabWidth, e.g. 7 px × 4 = 28 px.
        TabSet mTabSet = createFixedTabSet(getFontMetrics(getFont()).charWidth(' ') * pTabWidth);
        SimpleAttributeSet mAttributes = new SimpleAttributeSet();
        StyleConstants.setTabSet(mAttributes, mTabSet);
        StyledDocument mDoc = getStyledDocument();
        // Applies only to the paragraphs present now; false merges the tab set into the existing
        // attributes.
        mDoc.setParagraphAttributes(0, mDoc.getLength(), mAttributes, false);
    }

    /**
     * @return the instance of {@code JsonColorizer} colorizing the content of this text pane
     */
    public BG_TJsonColorizer getJsonColorizer()
    {
        return mColorizer;
    }

    /**
     * Walks the parser events alongside the given value and records the text range of each value.
     */
    private JsonValue traverseJson(String pContent, JsonValue pValue, JsonParser pParser, long pStart)
    {
        // pStart is the offset of the key's opening quote for object members, or -1 for the root
        // and array entries. Ranges use parser offsets just past each event. Example for
        // {"a":true}: the root gets [0,0], true gets [1,8] from the key's quote to its last
        // letter, and the closing range is [8,9].
        long mStart;
        long mValueEnd;
        JsonValue.ValueType mType = pValue.getValueType();
        switch (mType)
        {
            case OBJECT:
                JsonObject mJsonObject = (JsonObject) pValue;
                JsonParser.Event mEvent = pParser.next();
                // Without a key only the opening brace is recorded. With a key the range runs from
                // the key's quote to the brace.
                if (pStart < 0)
                {
                    mStart = pParser.getLocation().getStreamOffset();
                    mRanges.add(new Range(mStart - 1, mStart - 1));
                    mJsonValues.add(mJsonObject);
                }
                else
                {
                    mStart = pParser.getLocation().getStreamOffset();
                    mRanges.add(new Range(pStart, mStart - 1));
                    mJsonValues.add(mJsonObject);
                }
                mEvent = pParser.next();
                while (!JsonParser.Event.END_OBJECT.equals(mEvent))
                {
                    // Search backwards for the opening quote of the key, skipping escaped quotes
                    int mPos = (int) pParser.getLocation().getStreamOffset() - 2;
                    boolean mFound = true;
                    while (mFound)
                    {
                        // The search starts before the key's closing quote, which sits just before
                        // the parser offset.
                        mPos = pContent.lastIndexOf('"', mPos);
                        if (mPos >= 1 && pContent.charAt(mPos - 1) == '\\')
                        {
                            mPos--;
                        }
                        else
                        {
                            mFound = false;
                        }
                    }
                    // The member value's range starts at its key, so a position on the key finds
                    // the value.
                    traverseJson(pContent, mJsonObject.get(pParser.getString()), pParser, mPos);
                    mEvent = pParser.next();
                }
                mValueEnd = pParser.getLocation().getStreamOffset();
                // Closing range: the closing brace and the character before it.
                mRanges.add(new Range(mValueEnd - 2, mValueEnd - 1));
                mJsonValues.add(mJsonObject);
                return mJsonObject;
            case ARRAY:
                JsonArray mJsonArray = (JsonArray) pValue;
                mEvent = pParser.next();
                if (pStart < 0)
                {
                    mStart = pParser.getLocation().getStreamOffset();
                    // Without a key: the bracket and the character after it. With a key: from the
                    // key's quote through that character.
                    mRanges.add(new Range(mStart - 1, mStart));
                    mJsonValues.add(mJsonArray);
                }
                else
                {
                    mStart = pParser.getLocation().getStreamOffset();
                    mRanges.add(new Range(pStart, mStart));
                    mJsonValues.add(mJsonArray);
                }
                for (JsonValue mArrayEntry : mJsonArray)
                {
                    // Array entries have no key and pass -1, so each one computes its own start.
                    traverseJson(pContent, mArrayEntry, pParser, -1);
                }
                mEvent = pParser.next();
                mValueEnd = pParser.getLocation().getStreamOffset();
                mRanges.add(new Range(mValueEnd - 1, mValueEnd));
                mJsonValues.add(mJsonArray);
                return mJsonArray;
            default:
                mEvent = pParser.next();
                mStart = pStart;
                if (mStart < 0)
                {
                    switch (pValue.getValueType())
                    {
                        case FALSE:
                            // Steps back by the literal's length, e.g. 5 for false.
                            mStart = pParser.getLocation().getStreamOffset() - JsonValue.FALSE.toString().length();
                            break;
                        case TRUE:
                            mStart = pParser.getLocation().getStreamOffset() - JsonValue.TRUE.toString().length();
                            break;
                        case NULL:
                            mStart = pParser.getLocation().getStreamOffset() - JsonValue.NULL.toString().length();
                            break;
                        case NUMBER:
                            // Steps back by the number's text length, e.g. 4 for 12.5.
                            mStart = pParser.getLocation().getStreamOffset() - pParser.getString().length();
                            break;
                        case STRING:
                            // Search backwards for the opening quote of the string, skipping escaped quotes
                            int mPos = (int) pParser.getLocation().getStreamOffset() - 2;
                            boolean mFound = true;
                            while (mFound)
                            {
                                mPos = pContent.lastIndexOf('"', mPos);
                                if (mPos >= 1 && pContent.charAt(mPos - 1) == '\\')
                                {
                                    mPos--;
                                }
                                else
                                {
                                    mFound = false;
                                }
                            }
                            mStart = mPos;
                            break;
                        default:
                            break;
                    }
                }
                // Inclusive end at the value's last character.
                long mEnd = pParser.getLocation().getStreamOffset() - 1;
                mRanges.add(new Range(mStart, mEnd));
                mJsonValues.add(pValue);
                return pValue;
        }
    }

    private void processJson(JsonValue pJson, String pJsonText)
    {
        mRanges.clear();
        mJsonValues.clear();
        // A new parser reads the same text. Its events must follow pJson exactly, so pJson must
        // have been parsed from this text.
        traverseJson(pJsonText, pJson, Json.createParser(new StringReader(pJsonText)), -1);
    }

    private static TabSet createFixedTabSet(float pSpacing)
    {
        // 60 stops at multiples of pSpacing, e.g. 28, 56, … 1680 px for a spacing of 28 px.
        TabStop[] mTabs = new TabStop[60];
        float mTabWidth = pSpacing;
        for (int i = 0; i < mTabs.length; i++)
        {
            mTabs[i] = new TabStop(mTabWidth);
            mTabWidth += pSpacing;
        }
        return new TabSet(mTabs);
    }

    private static class Range
    {
        private int mStart;
        private int mEnd;

        public Range(long pStart, long pEnd)
        {
            // Offsets are narrowed to int to match Document positions.
            mStart = (int) pStart;
            mEnd = (int) pEnd;
        }

        /**
         * Both bounds are inclusive.
         */
        public boolean contains(int pValue)
        {
            if (pValue >= mStart && pValue <= mEnd)
            {
                return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "Range [" + mStart + ", " + mEnd + "]";
        }

    }
}
