/*
 * Answers JsonPath queries against JSON files and caches each parsed file by its File key. An
 * entry is reparsed when the file's modification time changes, unless the handler never expires
 * entries. A query passes through GetTJson, which loads or reuses the document, then valueAsList,
 * which copies the matches into a list, then List2String, which renders them as text or as a JSON
 * array.
 */
package com.dorviza.utl.jsonpath;

import com.ralletor.bg.core.server.utl.LRUCache;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonPathHandler {
    public static final String sJsonPath = "jsonpath:";
    public static final String sSlash = "+/";

    public JsonPathHandler( int aMaxFiles, boolean aNeverExpires ) {
        // The map is synchronized for single calls. GetTJson also locks the handler, so its
        // lookup, expiry check, parse and put happen as one step.
        iCache = Collections.synchronizedMap( new LRUCache<File, TJson>( aMaxFiles, aMaxFiles ) );
        iNeverExpires = aNeverExpires;
        // ALWAYS_RETURN_LIST makes every read return a list, even for a definite path, so
        // valueAsList finds an Iterable to copy.
        iConfiguration = Configuration.builder().jsonProvider( new JacksonJsonNodeJsonProvider())
                .options( Option.ALWAYS_RETURN_LIST ).build();
    }

    public void Reset() {
        iCache.clear();
    }

    private TJson Clear( File aFil ) {
        return iCache.remove( aFil );
    }

    public List Resolve( File aFile, String aCommand ) throws IOException {
        TJson json = GetTJson( aFile );
        if( json == null ) return null;
        List<Object> results = valueAsList( json, aCommand );

        return results;
    }

    public String ResolveAsString( File aFile, String aCommand, String aDelim ) throws IOException {
        // The first character picks the form. "J$.a" becomes "$.a" rendered as JSON, "$.a" stays
        // whole and is rendered as text, and "T$.a" drops the T and is rendered as text.
        char kind = aCommand.charAt( 0 );
        boolean isTxt = kind != 'J';
        if( kind != '$' ) aCommand = aCommand.substring( 1 );
        List<Object> results = Resolve( aFile, aCommand );
        return List2String( isTxt, results, aDelim, null );
    }

    public String ResolveAsJsonString( File aFile, String aCommand ) throws IOException {
        if( aCommand.charAt( 0 ) != 'J' ) aCommand = "J" + aCommand;
        String result = ResolveAsString( aFile, aCommand, null );
        // An empty match list renders as "[]" and is turned into null, so null means either no
        // match or no document.
        return "[]".equals( result ) ? null : result;
    }

    public String ResolveInlineAsString( File aFile, String aCommand, String aDelim,
                                         String aJsonParm ) throws IOException {
        // The single parameter is wrapped in a list. As with every entry, its first character is a
        // marker, and '+' keeps the matched text in the appended tail.
        List l = new ArrayList( 2 );
        l.add( aJsonParm );
        return ResolveInlineAsString( aFile, aCommand, aDelim, l );
    }

    public String ResolveInlineAsString( File aFile, String aCommand, String aDelim,
                                         List<String> aJsonParms ) throws IOException {
        char kind = aCommand.charAt( 0 );
        boolean isTxt = kind != 'J';
        if( kind != '$' ) aCommand = aCommand.substring( 1 );
        TJson json = GetTJson( aFile );
        if( json == null ) return null;

        // The part from the first matching parameter on is cut off the jsonpath and appended to the result
        String jsonpath = aCommand;
        String subst = null;
        if( aJsonParms != null ){
            for( String s : aJsonParms ){
                boolean ignoreSlash = false;
                if( s.charAt( 0 ) == '+' ){
                    ignoreSlash = true;
                }
                // The marker is always dropped. Since idx must be above zero, a parameter found at
                // the very start of the path is skipped.
                s = s.substring( 1 );
                int idx = jsonpath.indexOf( s );
                if( idx <= 0 ) continue;
                try{
                    // Take path "$.a.b/x/y" with "+/x". "/x" is found at 5, the tail becomes
                    // "/x/y", and the query runs on "$.a.b". With any other marker the tail is
                    // "/y". Only the first matching parameter is used.
                    Pattern p = Pattern.compile( "(.+)\\Q" + s + "\\E[^\"]+" );
                    Matcher ma = p.matcher( jsonpath );
                    if( ma.matches() ){
                        subst = jsonpath.substring( ignoreSlash ? idx : idx + s.length() );
                        jsonpath = jsonpath.substring( 0, idx );
                        break;
                    }
                }catch( Throwable t ){
                }
            }
        }
        List results = valueAsList( json, jsonpath );
        return List2String( isTxt, results, aDelim, subst );
    }

    /**
     * In text mode with a null delimiter, only the first result is written; with "," the results a
     * and b give "a,b". The tail is appended only in text mode. JSON mode writes every result
     * between brackets.
     */
    private static String List2String( boolean aIsTxt, List aResults, String aDelim, String aExtra ) {
        if( aResults != null ){
            StringBuilder sb = new StringBuilder( 120 );
            int cnt = 0;
            if( aIsTxt ){
                for( Object obj : aResults ){
                    if( cnt > 0 && aDelim != null ) sb.append( aDelim );
                    sb.append( Obj2String( obj ) );
                    ++cnt;
                    if( aDelim == null ) break;
                }
                if( aExtra != null ) sb.append( aExtra );
            }else{
                sb.append( "[" );
                for( Object obj : aResults ){
                    if( cnt > 0 ) sb.append( "," );
                    String s = null;
                    try{
                        // Uses a toJSONString method when the result's class has one, and falls
                        // back to toString otherwise.
                        s = obj.getClass().getMethod( "toJSONString" ).invoke( obj ).toString();
                    }catch( Throwable t ){
                        s = obj.toString();
                    }
                    sb.append( s );
                    ++cnt;
                }
                sb.append( "]" );
            }
            return sb.toString();
        }

        return null;
    }
    
    private static String Obj2String( Object aObj ) {
        String s = null;
        try{
            // Jackson nodes expose textValue, which gives the plain string for text nodes and null
            // for other nodes, and then toString is used instead.
            s = (String) aObj.getClass().getMethod( "textValue" ).invoke( aObj );
        }catch( Throwable t ){
        }
        return s != null ? s : aObj != null ? aObj.toString() : null;
    }

    private TJson GetTJson( File aFil ) throws IOException {
        TJson json = null;
        // Don't leave an invalid one in the cache.
        synchronized( this ){
            json = iCache.get( aFil );
            if( json != null ){
                if( !iNeverExpires && !json.IsStillValid() ){
                    Clear( aFil );
                    json = null;
                }
            }
            if( json == null ){
                // Parsing happens under the lock, so concurrent callers wait. A parse failure
                // propagates, and nothing is cached.
                DocumentContext dc = JsonPath.parse( aFil, iConfiguration );
                json = new TJson( aFil, dc );
                iCache.put( aFil, json );
            }
        }
        return json;
    }

    private static class TJson {
        TJson( File aFil, DocumentContext aContext ) {
            super();
            iFil = aFil;
            iMdf = aFil != null ? aFil.lastModified() : Long.MAX_VALUE;
            iDocContext = aContext;
        }

        boolean IsStillValid() {
            boolean ok = false;
            try{
                long ltime = iFil.lastModified();
                // lastModified returns 0 for a missing file, which marks the entry invalid.
                // Otherwise, times within 2 ms of the recorded stamp count as unchanged.
                if( ltime > 0 ){
                    ok = Math.abs( ltime - iMdf ) < 3;
                }
            }catch( Throwable t ){
            }
            return ok;
        }

        private Object getValue( String aPath ) {
            Object result = iDocContext.read( aPath );
            return result;
        }

        File iFil;
        long iMdf;
        DocumentContext iDocContext;
    }

    private static List valueAsList( TJson json, String path ) {
        Object oval = json.getValue( path );
        Iterator it = null;
        List l = null;
        // A read result that is not Iterable gives null rather than an empty list.
        if( oval instanceof Iterable ){
            it = ( (Iterable) oval ).iterator();
            l = new ArrayList();
            while( it.hasNext() ){
                Object obj = it.next();
                l.add( obj );
            }
        }
        return l;
    }

    private Map<File, TJson> iCache;
    private boolean iNeverExpires;
    private Configuration iConfiguration;
}
