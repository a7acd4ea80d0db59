/*
 * Formats a unit as its symbol from a symbol table, and parses a unit from the rest of a string
 * with a parser built over the same table.
 */
package com.ralletor.bg.core.server.ui.general.measure;

import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormat;
import com.dorviza.core.measure.UnitFormatSymbols;
import com.dorviza.core.measure.UnitParser;

import java.text.FieldPosition;
import java.text.ParsePosition;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.error.ParserException;

public class BG_TUnitFormat extends UnitFormat {

    private UnitFormatSymbols mUnitFormatSymbols;

    public BG_TUnitFormat(UnitFormatSymbols symbols){
        mUnitFormatSymbols = symbols;
    }

    @Override
    public StringBuffer format(java.lang.Object object, StringBuffer result, FieldPosition ignored) {
        if (object instanceof Unit) {
            Unit unit = (Unit)object;
            result.append(mUnitFormatSymbols.getSymbol(unit));
        }else{
            // Non-unit objects return null instead of the buffer.
            return null;
        }
        return result;
    }

    @Override
    public java.lang.Object parseObject(String source, ParsePosition index) {
        Parser parser = UnitParser.getInstance(mUnitFormatSymbols);
        Unit result = null;
        try {
            // The parse must cover all remaining text. On success, index moves to the end; on
            // failure, index stays put, the error index is set from the reported column, and null
            // is returned.
            result = (Unit)parser.parse(source.substring(index.getIndex()));
            index.setIndex(source.length());
        } catch (ParserException ignored) {
            index.setErrorIndex(index.getIndex() + ignored.getLocation().column);
            result = null;
        }
        return result;
    }

    @Override
    public BG_TUnitFormat clone(){
        try{
            // The copy shares the symbol table with this instance.
            BG_TUnitFormat clone = (BG_TUnitFormat)super.clone();
            return clone;
        }catch (Exception e){
            throw new InternalError();
        }
    }
}
