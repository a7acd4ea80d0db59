/*
 * Derives a lowercase host name from a certificate subject's CN, substituting the default for any
 * wildcard, and returns null when no name can be derived.
 */
package com.dorviza.utl.cert;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CertificateUtilities {

    public static String guessPublicHostName( X509Certificate cert, String defaultHostName ){
       return guessPublicHostName( cert, defaultHostName, null );
    }
    
    public static String guessPublicHostName( X509Certificate aCertificate, String aDefaultName, Logger aLogger ){
        String name = null;
        try{
            String nameFromCert = aCertificate.getSubjectX500Principal().getName();
            // matches() needs the CN at the very start of the subject string. For example,
            // "CN=*.corp,O=X" yields "*.corp", which becomes "web.corp" with the default "web".
            Pattern pat = Pattern.compile( "CN=([^,]+).*" );
            Matcher mat = pat.matcher( nameFromCert );
            if( mat.matches() ){
                name = mat.group( 1 );
            }
            // If no CN matched, name is null at this point. The exception this raises is absorbed
            // below, and null is returned.
            if( name.contains( "*" ) ){
                name = name.replace( "*", aDefaultName );
            }
        }catch( Throwable e ){
            if( aLogger != null ){aLogger.debug( "Problem in guessName", e );}
        }
        return name != null ? name.toLowerCase() : name;
    }
}
