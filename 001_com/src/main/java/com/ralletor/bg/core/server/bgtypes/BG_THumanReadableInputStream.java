/*
 * Parses a human-readable text format into Java values, reading tokens from one StreamTokenizer
 * that all methods share. ReadObject reads a single value: TRUE/FALSE/NULL/ILLEGAL keywords,
 * numbers whose suffix picks the wrapper type, double-quoted strings, single-quoted characters, or
 * a type name followed by a brace block. Blocks go to the dict, array and time readers, to a
 * hex-encoded binary object, or to a class found by name that reads its own body from the same
 * tokenizer. Nested keys, values and indexes recurse through ReadObject. The word syntax is
 * installed by all but the StreamTokenizer constructor, dropped while a string is read and
 * installed again afterwards. The fallback for unreadable binary objects is static and shared by
 * all instances.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class BG_THumanReadableInputStream {

    /**
     * The single tokenizer used by every read method and handed to BG_ReadFrom of named classes;
     * each reader leaves it just after what it consumed, except where a closing brace is pushed
     * back for the caller to check.
     */
    private StreamTokenizer iTokenizer;
    /**
     * Scratch buffer for ReadString, created on first use and reset at the start of each string,
     * so bytes never carry over from one string to the next.
     */
    private ByteArrayOutputStream iBytesStr;
    /**
     * Static, so a value set through SetIgnoreBG_IPackable applies to every instance at once;
     * while it is null an unreadable BG_IPackable raises an IOException.
     */
    private static Object sIgnoreBG_IPackable;

    /**
     * InputStreamReader decodes the bytes with the platform default charset before tokenizing.
     */
    public BG_THumanReadableInputStream(InputStream aStreamToRead) {
        this(new BufferedReader(new InputStreamReader(aStreamToRead)));
    }

    public BG_THumanReadableInputStream(Reader aReader) {
        this(new BufferedReader(aReader));
    }

    /**
     * The InputStream and Reader constructors both end here, so their tokenizer always gets the
     * word syntax below.
     */
    public BG_THumanReadableInputStream(BufferedReader aReader) {
        iTokenizer = new StreamTokenizer(aReader);
        InstallSyntax();
    }

    public void InstallSyntax() {
        InstallSyntax(iTokenizer);
    }

    /**
     * After resetSyntax every character is ordinary and number parsing is off, so numerals reach
     * the readers as words and NumberRead converts them; characters not made word or whitespace
     * here, such as { } [ ] = / : and the backslash, each come back alone with their own code as
     * the token type, which the block, dict, array and date readers test for.
     */
    public static void InstallSyntax(StreamTokenizer aTokenizer) {
        // Word characters start at the non breakable space (160) in the upper range
        aTokenizer.resetSyntax();
        aTokenizer.wordChars('a', 'z');
        aTokenizer.wordChars('A', 'Z');
        // StreamTokenizer always treats characters above 255 as word characters, so with this
        // range all text from the non breakable space upward joins words.
        aTokenizer.wordChars(' ' + 128, 255);
        aTokenizer.wordChars('-', '-');
        aTokenizer.wordChars('+', '+');
        aTokenizer.wordChars('.', '.');
        aTokenizer.wordChars('0', '9');
        aTokenizer.wordChars('_', '_');
        // Codes 0 to 32 separate tokens, so spacing and indentation between values do not matter.
        aTokenizer.whitespaceChars(0, 32);
        // Quotes stay single ordinary tokens, so ReadObject sees the opening quote alone and lets
        // ReadString or ReadCharacter handle the text after it, escapes included.
        aTokenizer.ordinaryChar('\"');
        aTokenizer.ordinaryChar('\'');
    }

    /**
     * Keeps the caller's syntax as it is; ReadString will still install this class's syntax when
     * it finishes a string.
     */
    public BG_THumanReadableInputStream(StreamTokenizer aTokenizer) {
        iTokenizer = aTokenizer;
    }

    // Sets the object returned when a BG_IPackable cannot be translated (e.g.
    // because its definition is not available in the library).
    // Sending null means that such a BG_IPackable makes the read fail.
    // Returns the previous value.
    public final static Object SetIgnoreBG_IPackable(Object aException) {
        // Swaps and returns the old value, so a caller can restore it later with a second call.
        Object result = sIgnoreBG_IPackable;
        sIgnoreBG_IPackable = aException;
        return result;
    }

    /**
     * Reads exactly one value; the dict, array and date readers call back here for keys, values,
     * indexes and the year. End of input before any value gives EOFException.
     */
    public final Object ReadObject() throws IOException, BG_EHRSyntaxError {
        while (true) {
            switch (iTokenizer.nextToken()) {
            case StreamTokenizer.TT_WORD:
                return WordRead(iTokenizer.sval);
            case '\"':
                return ReadString();
            case '\'':
                return ReadCharacter();
            case StreamTokenizer.TT_NUMBER:
                throw new BG_EHRSyntaxError("hoe kan dat nu?");
            case StreamTokenizer.TT_EOF:
                throw new java.io.EOFException();
            case '\n':
                break; // end of line
            default:
                throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadObject:UnExpected character <"
                        + iTokenizer.ttype + "> at line " + iTokenizer.lineno());
            }
        }
    }

    /**
     * Keywords are matched without regard to case, so True, TRUE and true all give Boolean.TRUE.
     */
    final private Object WordRead(String aWord) throws IOException, NumberFormatException, BG_EHRSyntaxError {
        String upperCased = aWord.toUpperCase();

        if (upperCased.compareTo("TRUE") == 0)
            return Boolean.TRUE;
        if (upperCased.compareTo("FALSE") == 0)
            return Boolean.FALSE;
        if (upperCased.compareTo("NULL") == 0)
            return null;
        if (upperCased.compareTo("ILLEGAL") == 0)
            return BG_TAnyNull.sInstance;

        // The tokenizer never returns an empty word, so charAt(0) exists. A leading digit or sign
        // means a number, e.g. -7 or +3.5; any other word, such as BG_TDict, is taken as a type
        // name that must be followed by a brace block.
        char first = aWord.charAt(0);
        if ((first >= '0' && first <= '9') || first == '+' || first == '-')
            return NumberRead(aWord);
        else
            return ReadHumanReadable(aWord);
    }

    /**
     * Called after the opening quote has been read; collects UTF-8 bytes up to the closing quote
     * and decodes them once at the end, so octal escapes can supply the separate bytes of one
     * character, e.g. \303\251 gives the two bytes of é.
     */
    final String ReadString() throws IOException, BG_EHRSyntaxError {
        boolean iDoit = true;
        boolean iEscape = false;
        char buff[] = null;
        if (iBytesStr == null) {
            iBytesStr = new ByteArrayOutputStream(300);
        }
        iBytesStr.reset();
        // We cannot switch syntax in one string since we have to pass for UTF8 coding
        iTokenizer.resetSyntax();
        // With the syntax reset, each character up to 255 arrives as its own token code, so
        // spaces, quotes and backslashes inside the string are seen one by one.
        while (iDoit) {
            int readChar = iTokenizer.nextToken();
            // End of input inside a string is a syntax error, not an EOFException.
            if (readChar == StreamTokenizer.TT_EOF) {
                throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:missing end quote at line "
                        + iTokenizer.lineno());
            }
            if (!iEscape) {
                switch (readChar) {
                case '\"':
                    iDoit = false;
                    break;
                case '\\':
                    iEscape = true;
                    break;
                default:
                    iEscape = false;
                    if (readChar == StreamTokenizer.TT_WORD) { // a run of chars above 255
                        iBytesStr.write(iTokenizer.sval.getBytes("UTF8"));
                    } else if (readChar < 128) {
                        // ASCII codes are one UTF-8 byte each and are written unchanged.
                        iBytesStr.write(readChar);
                    } else {
                        // Codes 128 to 255 take two UTF-8 bytes, so the decode at the end gives
                        // back the same character.
                        iBytesStr.write(String.valueOf((char) readChar).getBytes("UTF8"));
                    }
                }
            } else
            { // iEscape == true; escaping
                // Only the one character after a backslash is escaped; the flag is cleared before
                // it is handled.
                iEscape = false;
                switch (readChar)
                { // note that we don't allow LF
                case 'n':
                    iBytesStr.write('\n');
                    break;
                case 'r':
                    iBytesStr.write('\r');
                    break;
                case 't':
                    iBytesStr.write('\t');
                    break;
                case 'b':
                    iBytesStr.write('\b');
                    break;
                case '\\':
                    iBytesStr.write('\\');
                    break;
                case '\"':
                    iBytesStr.write('\"');
                    break;
                case '\'':
                    iBytesStr.write('\'');
                    break;
                case 'u': { // four hex digits, written as UTF8
                    int hexWaarde = ReadHexDigit() << 12;
                    hexWaarde += ReadHexDigit() << 8;
                    hexWaarde += ReadHexDigit() << 4;
                    hexWaarde += ReadHexDigit();
                    if (buff == null) {
                        buff = new char[1];
                    }
                    buff[0] = (char) hexWaarde;
                    iBytesStr.write(new String(buff).getBytes("UTF8"));
                }break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7': {
                    // Three octal digits, written as one raw byte
                    int octValue = 64 * (readChar - '0') + 8 * ReadOctDigit() + ReadOctDigit();
                    // Example: \101 gives 64*1 + 8*0 + 1 = 65, the byte for A; \377 gives 255, so
                    // three octal digits with the first at most 7 always fit one byte.
                    iBytesStr.write(octValue);
                }
                    break;
                default:
                    // Any other escaped character, such as \x or a line break, is a syntax error.
                    throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:Special character at line "
                            + iTokenizer.lineno() + ":" + readChar);
                }
            }
        }

        // Puts the word syntax back before returning, so the caller resumes with normal tokens;
        // this also replaces any syntax a caller set on a tokenizer it passed in.
        InstallSyntax();
        String readString = iBytesStr.toString("UTF8");
        return readString;
    }

    /**
     * Reads one token that must be a single digit 0 to 7; under the reset syntax each character is
     * its own token.
     */
    final private int ReadOctDigit()
   throws BG_EHRSyntaxError
    , IOException
    {
        int charachter = iTokenizer.nextToken();
        if (charachter == StreamTokenizer.TT_EOF) {
            throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad octet11 " + iTokenizer.lineno());
        } else if (charachter >= '0' && charachter <= '7') {
            return charachter - '0';
        } else {
            throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad octet12 " + iTokenizer.lineno());
        }
    }

    /**
     * Accepts 0-9, a-f and A-F; Character.digit maps a or A to 10 and f or F to 15.
     */
    final private int ReadHexDigit()
   throws BG_EHRSyntaxError
    , IOException
    {
        int charachter = iTokenizer.nextToken();
        if (charachter == StreamTokenizer.TT_EOF) {
            throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad hex11 " + iTokenizer.lineno());
        } else if ((charachter >= '0' && charachter <= '9') || (charachter >= 'a' && charachter <= 'f')
                || (charachter >= 'A' && charachter <= 'F')) {
            return Character.digit((char) charachter, 16);
        } else {
            throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:bad hex12 " + iTokenizer.lineno());
        }
    }

    /**
     * Runs under the word syntax, so letters and digits arrive as words: 'a' is the word a of
     * length 1, while 'ab' or 'x y' is rejected. The closing quote is checked at the end, except
     * on the octal path, which reads that quote itself.
     */
    final private Character ReadCharacter() throws IOException, BG_EHRSyntaxError {
        // The ' is already read...
        int charachter;
        Character OutCar = null;

        final String exceptionMessage = "BG_THumanReadableInputStream.ReadCharacter:UnExpected character at line "
                + iTokenizer.lineno();
        
        switch (iTokenizer.nextToken()) {
        case StreamTokenizer.TT_WORD:
            if (iTokenizer.sval.length() == 1) {
                OutCar = new Character(iTokenizer.sval.charAt(0));
                break;
            }
            throw new BG_EHRSyntaxError(exceptionMessage);

        case '\n':
        case StreamTokenizer.TT_NUMBER:
        case StreamTokenizer.TT_EOF:
            throw new BG_EHRSyntaxError(exceptionMessage);

        case '\\': // e.g. \t, \n ,\a..., \ddd (octal number)
            switch (iTokenizer.nextToken()) {
            case '\'':
                OutCar = new Character('\'');
                break;
            case '\\':
                OutCar = new Character('\\');
                break;

            case StreamTokenizer.TT_WORD:
                // A single letter after the backslash is a named escape; a single digit such as \5
                // also lands here and is rejected, because octal escapes need exactly three
                // digits.
                if (iTokenizer.sval.length() == 1) {
                    switch (iTokenizer.sval.charAt(0)) {
                    case 'n':
                        OutCar = new Character('\n');
                        break; // Newline (ascii 10)
                    case 'r':
                        OutCar = new Character('\r');
                        break; // Carriage return (ascii 13)
                    case 't':
                        OutCar = new Character('\t');
                        break; // Tab (ascii 9)
                    case 'b':
                        OutCar = new Character('\b');
                        break; // Backspace (ascii 8)
                    default:
                        throw new BG_EHRSyntaxError(exceptionMessage);
                    }

                } else if (iTokenizer.sval.charAt(0) >= '0' && iTokenizer.sval.charAt(0) <= '7') {
                    // It is a 3 digit octal character
                    charachter = OctalCharacterRead(iTokenizer.sval);
                    // One to three octal escapes in a row are accepted; after each, a quote ends
                    // the character and another backslash adds a byte. Example: '\303\251' gives
                    // bytes 0xC3 0xA9, decoded as UTF-8 to é.
                    int toekomst = iTokenizer.nextToken();
                    if (toekomst == '\'') {
                        // The character \ddd is only 1 char
                        return new Character((char) charachter);
                    } else if (toekomst == '\\') {
                        toekomst = iTokenizer.nextToken();
                        int second = OctalCharacterRead(iTokenizer.sval);
                        toekomst = iTokenizer.nextToken();
                        if (toekomst == '\'') {
                            // The character is in UTF and is 2 bytes long
                            byte bytes[] = new byte[2];
                            bytes[0] = (byte) charachter;
                            bytes[1] = (byte) second;
                            // Only the first decoded char is returned.
                            String strReadUTF = new String(bytes, "UTF8");
                            return new Character(strReadUTF.charAt(0));
                        } else if (toekomst == '\\') {
                            toekomst = iTokenizer.nextToken();
                            int third = OctalCharacterRead(iTokenizer.sval);
                            toekomst = iTokenizer.nextToken();
                            if (toekomst == '\'') {
                                // The character is in UTF and is 3 bytes long
                                byte bytes[] = new byte[3];
                                bytes[0] = (byte) charachter;
                                bytes[1] = (byte) second;
                                bytes[2] = (byte) third;
                                String strReadUTF = new String(bytes, "UTF8");
                                return new Character(strReadUTF.charAt(0));
                            } else {
                                throw new BG_EHRSyntaxError(exceptionMessage);
                            }
                        } else {
                            throw new BG_EHRSyntaxError(exceptionMessage);
                        }
                    } else {
                        throw new BG_EHRSyntaxError(exceptionMessage);
                    }
                } else if (iTokenizer.sval.charAt(0) == 'u') {
                    // A word such as u00e9 (five characters) goes to HexCharacterRead and gives
                    // 233.
                    OutCar = new Character((char) HexCharacterRead(iTokenizer.sval));
                } else {
                    throw new BG_EHRSyntaxError(exceptionMessage);
                }
                break;
            default:
                throw new BG_EHRSyntaxError(exceptionMessage);
            }
            break;

        // Ordinary characters such as { or = arrive with their code as the token type and become
        // the character directly.
        default:
            // Any other character (this can also be a utf char)
            // The problem is just that a utf character's size is not fixed,
            // so we can't garantuee that we treated a full UTF character
            OutCar = new Character((char) iTokenizer.ttype);
            break;
        }

        // The closing quote must be the very next token.
        if (iTokenizer.nextToken() != '\'') {
            throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadCharacter:missing end quote at line "
                    + iTokenizer.lineno());
        }

        return OutCar;
    }

    /**
     * Chooses the type from the suffix, checked on the uppercased text. With a . or E the value is
     * real: suffix S gives Float, L or no suffix gives Double, e.g. 1.5S is Float 1.5 and 1e3 is
     * Double 1000.0. Otherwise UB, US, UL, UX and U give the unsigned wrappers; B, S, L and X give
     * Byte, Short, Integer and Long; no suffix gives Integer.
     */
    final private Object NumberRead(String aToken)
   throws NumberFormatException
    , BG_EHRSyntaxError
    {
        String exceptionMessage = new String("BG_THumanReadableInputStream.NumberRead:unexpected - "
                + iTokenizer.lineno());

        // +1234 is allowed as well
        // aToken has minstens 1 character (num)
        boolean plus = false;
        if (aToken.charAt(0) == '+') {
            plus = true;
        }

        boolean min = false;
        if (aToken.charAt(0) == '-') {
            min = true;
        }

        // The following can be a real, byte, short, long
        String udd = aToken.toUpperCase();
        // A leading plus is dropped, so +12 parses as 12.
        if (plus) {
            udd = udd.substring(1);
        }

        if (udd.indexOf('.') >= 0 || udd.indexOf('E') >= 0) {
            int LastIndex = udd.length();
            if (udd.endsWith("S")) {
                Float lReal = Float.valueOf(udd.substring(0, LastIndex - 1));
                return lReal;
            } else if (udd.endsWith("L")) {
                Double lDouble = Double.valueOf(udd.substring(0, LastIndex - 1));
                return lDouble;
            }
            Double lDouble = Double.valueOf(udd);
            return lDouble;
        }
        if (min) {
            udd = udd.substring(1);
        }
        int baseString = 10;
        if (min) {
            udd = '-' + udd;
        }
        int LastIndex = udd.length(); // The minus should be included
        // Two-letter unsigned suffixes are tested before the one-letter ones, so 5US becomes a
        // BG_TUInt16 rather than being taken by the S test; U alone gives BG_TUInt32, as UL does.
        if (udd.endsWith("UB")) {
            if (min) {
                // A minus sign with an unsigned suffix, e.g. -5UB, is a syntax error.
                throw new BG_EHRSyntaxError(exceptionMessage);
            }
            BG_TUInt8 lByte = new BG_TUInt8(Integer.parseInt(udd.substring(0, LastIndex - 2), baseString));
            return lByte;
        }
        if (udd.endsWith("US")) {
            if (min) {
                throw new BG_EHRSyntaxError(exceptionMessage);
            }
            BG_TUInt16 lInt16 = new BG_TUInt16(Integer.parseInt(udd.substring(0, LastIndex - 2), baseString));
            return lInt16;
        }
        if (udd.endsWith("UL")) {
            if (min) {
                throw new BG_EHRSyntaxError(exceptionMessage);
            }
            BG_TUInt32 lInt32 = new BG_TUInt32(Long.parseLong(udd.substring(0, LastIndex - 2), baseString));
            return lInt32;
        }
        if (udd.endsWith("UX")) {
            if (min) {
                throw new BG_EHRSyntaxError(exceptionMessage);
            }
            BG_TUInt64 lInt64 = new BG_TUInt64(Long.parseLong(udd.substring(0, LastIndex - 2), baseString));
            return lInt64;
        }
        if (udd.endsWith("U")) {
            if (min) {
                throw new BG_EHRSyntaxError(exceptionMessage);
            }
            BG_TUInt32 lInt32 = new BG_TUInt32(Long.parseLong(udd.substring(0, LastIndex - 1), baseString));
            return lInt32;
        }
        // A value out of range for the chosen type, e.g. 300B, makes the parse throw
        // NumberFormatException, which passes up through ReadObject without being wrapped.
        if (udd.endsWith("B")) {
            Byte lByte = new Byte(Byte.parseByte(udd.substring(0, LastIndex - 1), baseString));
            return lByte;
        }
        if (udd.endsWith("S")) { // short
            Short lShort = new Short(Short.parseShort(udd.substring(0, LastIndex - 1), baseString));
            return lShort;
        }
        if (udd.endsWith("L")) { // int
            Integer lInt = new Integer(Integer.parseInt(udd.substring(0, LastIndex - 1), baseString));
            return lInt;
        }
        if (udd.endsWith("X")) {
            Long lLong = new Long(Long.parseLong(udd.substring(0, LastIndex - 1), baseString));
            return lLong;
        }
        // Just an integer
        Integer lInt = new Integer(Integer.parseInt(udd, baseString));
        return lInt;
    }

    /**
     * Needs exactly three characters read in base 8, e.g. 101 gives 65; a digit such as 8 makes
     * parseInt throw NumberFormatException.
     */
    final private int OctalCharacterRead(String aString)
   throws BG_EHRSyntaxError
    , NumberFormatException
    {
        int result;
        if (aString.length() != 3)
            throw new BG_EHRSyntaxError("Bad Octal Character Format at line " + iTokenizer.lineno());
        result = Integer.parseInt(aString, 8);
        return result;
    }

    /**
     * Expects u plus four hex digits, five characters in all; the u is skipped and the rest parsed
     * in base 16, e.g. u0041 gives 65.
     */
    final private int HexCharacterRead(String aString)
   throws BG_EHRSyntaxError
    , NumberFormatException
    {
        int result;
        if (aString.length() != 5)
            throw new BG_EHRSyntaxError("Bad Hex Character Format at line " + iTokenizer.lineno());
        result = Integer.parseInt(aString.substring(1), 16);
        return result;
    }

    // =====================================================================================
    final private Object ReadHumanReadable(String aToken)
   throws IOException
    , BG_EHRSyntaxError
    {
        BG_IHumanReadable lReadableObject;
        Class lClassV;

        // The type name is already read; its body must open with { straight away. Apart from
        // BG_IPackable, each reader stops before the closing }, and the dict and array readers
        // push it back, so it is checked once at the end.
        int charachter = iTokenizer.nextToken();
        if (charachter != '{') {
            throw new BG_EHRSyntaxError("ReadHumanReadable:Missing { at line " + iTokenizer.lineno() + " read <"
                    + charachter + "> for class " + aToken);
        }

        Object lReturnObj = null;
        if (aToken.compareTo("BG_TDict") == 0) {
            lReturnObj = ReadHashtable();
        }
        // The Vector stuff has to be forwarded as a BG_TArray
        else if (aToken.compareTo("BG_TArray") == 0) {
            lReturnObj = ReadVector();
        }

        else if (aToken.compareTo("BG_TTime") == 0) {
            lReturnObj = ReadDate();
        } else if (aToken.compareTo("BG_IPackable") == 0) {
            // ReadBG_IPackable consumes the closing } itself
            return ReadBG_IPackable();
        } else {
            // Any other name is looked up as a registered class; a failed lookup is wrapped in a
            // syntax error that carries the line and the name.
            try {
                lClassV = BG_TBGTypes.GetBGClassFor(aToken);
            } catch (Exception e) {
                throw new BG_EHRSyntaxError(BG_TStreamException.MessageFrom2("ReadHumanReadable at line "
                        + iTokenizer.lineno() + ":" + aToken, e));
            }
            try {
                // The class needs a no-argument constructor and must implement BG_IHumanReadable;
                // it reads its own body from the shared tokenizer and must leave the closing }
                // unread. Any failure here, a failed cast included, becomes a BG_EHRSyntaxError.
                lReturnObj = lClassV.newInstance();
                lReadableObject = (BG_IHumanReadable) lReturnObj;
                lReadableObject.BG_ReadFrom(iTokenizer);
            } catch (Exception e) {
                throw new BG_EHRSyntaxError(BG_TStreamException.MessageFrom2("ReadHumanReadable at line "
                        + iTokenizer.lineno() + ":" + aToken, e));
            }
        }
        charachter = iTokenizer.nextToken();
        if (charachter != '}') {
            throw new BG_EHRSyntaxError("ReadHumanReadable:Missing } at line " + iTokenizer.lineno());
        }
        return lReturnObj;
    }

    // =====================================================================================
    final private Object ReadBG_IPackable() throws IOException {
        int charachter;
        // Implementatie om via Streams te lezen
        ByteArrayOutputStream lInputStream = null;
        BG_TInputStream lInStream;
        Object lReturnObj2 = null;

        String streamTokenString;

        // The body is a series of words, each a run of hex digit pairs such as 0aff, which gives
        // the bytes 0x0A and 0xFF. Every token up to } is consumed even after a decoding failure,
        // so the tokenizer still ends just after the block.
        lInputStream = new ByteArrayOutputStream(512);
        // Read hex octets until the closing }
        while ((charachter = iTokenizer.nextToken()) != '}') {
            if (charachter == StreamTokenizer.TT_EOF) {
                throw new java.io.EOFException();
            }
            if (lInputStream != null) {
                try {
                    streamTokenString = iTokenizer.sval;
                    for (int ii = 0; ii < streamTokenString.length(); ii += 2) {
                        lInputStream.write(Integer.parseInt(streamTokenString.substring(ii, ii + 2), 16));
                    }
                } catch (Throwable e) {
                    // A token that cannot be decoded (odd length, a non-hex pair or a non-word
                    // token) drops the buffer; later tokens are still consumed but ignored.
                    lInputStream = null;
                }
            }
        }
        if (lInputStream != null) {
            // BG_TInputStream decodes the collected bytes; a throwable there or a null result both
            // count as failure.
            lInStream = new BG_TInputStream(new ByteArrayInputStream(lInputStream.toByteArray()));
            try {
                lReturnObj2 = lInStream.ReadObject();
            } catch (Throwable e) {
                lReturnObj2 = null;
            }
        }
        if (lReturnObj2 == null) {
            // On failure the static fallback from SetIgnoreBG_IPackable is returned in place of
            // the object, or, when it is null, an IOException is thrown.
            if (sIgnoreBG_IPackable == null) {
               throw new IOException("Problem parsing BG_IPackable");
            }

            // Dirty trick if there is no dictionary defined for this class
            lReturnObj2 = sIgnoreBG_IPackable;
         }

        return lReturnObj2;
    }

    // =====================================================================================
    final private Hashtable ReadHashtable() throws IOException, BG_EHRSyntaxError {
        // The body is a list of [key]=value entries, each side read by ReadObject, e.g.
        // BG_TDict{[1]="a" [2]="b"}; an empty body {} gives an empty Hashtable. A repeated key
        // keeps the last value, and a NULL key or value makes Hashtable.put throw
        // NullPointerException.
        Hashtable aHashtable = new Hashtable();
        boolean iDoit = true;
        Object readObject, readTwee;

        synchronized (aHashtable) {
            while (iDoit) {
                int nextToken = iTokenizer.nextToken();
                switch (nextToken) {
                case '\n':
                case '[':
                    // The [ and the new line can be skipped or must be started upon
                    break;
                case '}':
                    iDoit = false;
                    // The } is pushed back so ReadHumanReadable can check it as the end of the
                    // block.
                    iTokenizer.pushBack();
                    break;
                case StreamTokenizer.TT_NUMBER:            
                    throw new BG_EHRSyntaxError("hoe kan dat nu?");
                case StreamTokenizer.TT_EOF:
                    throw new java.io.EOFException();

                default:
                    throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadHashtable:UnExpected character <"
                            + iTokenizer.ttype + "> at line " + iTokenizer.lineno());
                }

                if (!iDoit)
                    break;

                readObject = ReadObject();
                // ] and = are ordinary characters, so each arrives as a separate token.
                if (iTokenizer.nextToken() != ']') {
                    throw new BG_EHRSyntaxError("ReadHashtable:Missing ] at line " + iTokenizer.lineno());
                }
                if (iTokenizer.nextToken() != '=') {
                    throw new BG_EHRSyntaxError("ReadHashtable:Missing = at line " + iTokenizer.lineno());
                }
                readTwee = ReadObject();
                aHashtable.put(readObject, readTwee);
            }
            
            return aHashtable;
       }
    }

    // =====================================================================================
    final private Vector ReadVector() throws IOException, BG_EHRSyntaxError {
        Integer readinteger;
        Object readObject;
        boolean iDoit = true;
        // The body is a list of [index]=value entries; the index must read as an Integer (no
        // suffix or the L suffix), or the cast below fails.
        Vector aVector = new Vector(10);

        synchronized (aVector) {
            while (iDoit) {
                int nextToken = iTokenizer.nextToken();
                switch (nextToken) {
                case '\n':
                case '[':
                    break; // The new line and the [ are skipped
                case '}': // End of the array
                    iDoit = false;
                    iTokenizer.pushBack();
                    break;

                case StreamTokenizer.TT_NUMBER:
                    throw new BG_EHRSyntaxError("hoe kan dat nu?");

                case StreamTokenizer.TT_EOF:
                    throw new java.io.EOFException();

                default:
                    throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadVector:UnExpected character <"
                            + iTokenizer.ttype + "> at line " + iTokenizer.lineno());
                }

                if (!iDoit)
                    break;

                readinteger = (Integer) ReadObject();
                if (iTokenizer.nextToken() != ']') {
                    throw new BG_EHRSyntaxError("ReadVector:Missing ] at line " + iTokenizer.lineno());
                }
                if (iTokenizer.nextToken() != '=') {
                    throw new BG_EHRSyntaxError("ReadVector:Missing = at line " + iTokenizer.lineno());
                }
                readObject = ReadObject();
                // Gaps are filled with null up to the index and then the value is appended, so
                // [0]=a [3]=b gives a, null, null, b. An index at or below the current size does
                // not overwrite: the value is appended at the end, so entries reach their index
                // only when they come in increasing order.
                int lInt2Use = readinteger.intValue();
                aVector.ensureCapacity(lInt2Use + 1);
                for (int ii = aVector.size(); ii < lInt2Use; ii++) {
                    aVector.addElement(null);
                }
                aVector.addElement(readObject);
            }
            
            return aVector;
        }
    }

    // =====================================================================================
    private final Date ReadDate() throws IOException, BG_EHRSyntaxError {
        //  dd/mm/year hh:mm:ss.ttt
        Object lReturnObj2;
        double seconds;

        // The body is dd/mm/year hh:mm:ss with an optional fraction on the seconds; / and : are
        // ordinary tokens, and only whitespace separates the year from the hours. Each field must
        // come out as an Integer for its cast.
        Integer day = (Integer) ReadNumberIgnore0();
        if (iTokenizer.nextToken() != '/') {
            throw new BG_EHRSyntaxError("ReadDate:d:Missing / at line " + iTokenizer.lineno());
        }
        Integer month = (Integer) ReadNumberIgnore0();
        if (iTokenizer.nextToken() != '/') {
            throw new BG_EHRSyntaxError("ReadDate:m:Missing / at line " + iTokenizer.lineno());
        }
        // The year is read by ReadObject, so its leading zeros are not stripped as the other
        // fields' are.
        Integer year = (Integer) ReadObject();
        Integer hours = (Integer) ReadNumberIgnore0();
        if (iTokenizer.nextToken() != ':') {
            throw new BG_EHRSyntaxError("ReadDate:h:Missing : at line " + iTokenizer.lineno());
        }
        Integer minutes = (Integer) ReadNumberIgnore0();
        if (iTokenizer.nextToken() != ':') {
            throw new BG_EHRSyntaxError("ReadDate:m:Missing : at line " + iTokenizer.lineno());
        }
        lReturnObj2 = ReadNumberIgnore0();
        // Seconds may be whole or real, e.g. 7, 7.25 or 7.25S; any other type is rejected.
        if (lReturnObj2 instanceof Integer) {
            seconds = ((Integer) lReturnObj2).doubleValue();
        } else if (lReturnObj2 instanceof Double) {
            seconds = ((Double) lReturnObj2).doubleValue();
        } else if (lReturnObj2 instanceof Float) {
            seconds = ((Float) lReturnObj2).doubleValue();
        } else {
            throw new BG_EHRSyntaxError("ReadDate:Bad seconds at line " + iTokenizer.lineno());
        }
        // Example: 7.25 gives intSec 7 and mSeconds round(0.25 * 1000) = 250; 7.9996 rounds to
        // 1000, which the MILLISECOND add carries into the next second.
        int intSec = (int) Math.floor(seconds);
        int mSeconds = (int) Math.round((seconds - (double) intSec) * 1000.0);

        // Calendar months count from 0, hence the minus one; the calendar uses the default time
        // zone and is lenient by default, so out-of-range fields roll over rather than fail.
        GregorianCalendar lGreg = new GregorianCalendar(year.intValue(), month.intValue() - 1, day.intValue(), hours
                .intValue(), minutes.intValue(), intSec);
        // The milliseconds are added separately because the constructor takes whole seconds only.
        lGreg.add(Calendar.MILLISECOND, mSeconds);
        
        return lGreg.getTime();
    }

    /**
     * Reads one word and strips its leading zeros before NumberRead: 09 becomes 9, 00 becomes 0,
     * and 00.5 becomes .5 and then 0.5. Any token that is not a word is a syntax error.
     */
    final Object ReadNumberIgnore0() throws IOException, BG_EHRSyntaxError {
        switch (iTokenizer.nextToken()) {
        case StreamTokenizer.TT_WORD:
            String lTekst = iTokenizer.sval;
            while (lTekst.startsWith("0")) {
                lTekst = lTekst.substring(1);
            }
            if (lTekst.length() <= 0) {
                lTekst = "0";
            } else if (lTekst.startsWith(".")) {
                lTekst = "0" + lTekst;
            }
            Object lReturnObj = NumberRead(lTekst);
            return lReturnObj;
        default:
            throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadNumberIgnore0:UnExpected character <"
                    + iTokenizer.ttype + "> at line " + iTokenizer.lineno());

        }
    }

}
