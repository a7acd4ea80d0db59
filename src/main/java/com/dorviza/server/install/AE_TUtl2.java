package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility methods for certificate handling and process execution.
 */

public abstract class AE_TUtl2 
{
    
    // ----------------------------------------------------------
    
    private static final Logger sLogger = Logger.getLogger( AE_TUtl2.class );
    
    
    // ----------------------------------------------------------
    
    /**
     * Verify if alias is known to keystore with a key entry.
     * If not, attempt to auto import a file from dat/cert which is called the same as the alias,
     * and try again.
     * Returns the <code>KeyStore</code> so it can be used for subsequently loading keys.
     *
     * @param    aCertAlias         
     * @param    aCertFile
     * @param    aCertPwd
     * @return   KeyStore, Windows-MY
     * @throws   Exception, if alias is missing or the keystore can not be loaded
     */
    public static KeyStore preCheckCertificate( String aCertAlias, String aCertFile, char[] aCertPwd ) throws Exception {
        
        if (aCertAlias == null || aCertAlias.length() <= 0) {
            throw new Exception( "preCheckCertificate: Argument alias must be specified." );
        }
                    
        // limit attempts
        int attempts = 2;
        KeyStore ks = null;
        String[] errMsg = new String[4];
        errMsg[0] = "Certificate ready for use";
        errMsg[1] = "Problem finding Certificate in KeyStore.";
        errMsg[2] = "Certificate in KeyStore cannot be used.";
        errMsg[3] = "Problem obtaining Certificate: ";
        
        while (attempts > 0) {
            
            sLogger.info( "Verifying Certificate <" + aCertAlias + "> as " + System.getProperty("user.name"));
            attempts--;
            // The status stays 3 when verification throws. That case is logged in the catch block
            // and not through errMsg below.
            short status = 3;
            // The keystore is loaded again on every attempt, so a certificate imported in the
            // previous pass becomes visible. A failure while loading is outside the try and leaves
            // the method.
            ks = loadKeyStore();
            try {

                status = verifyCertificate( ks, aCertAlias );
            }
            catch (Throwable th0) {
                sLogger.error( errMsg[3] + th0.getMessage() );
            }
            
            // log status
            if (status == 0) {
                sLogger.info( errMsg[status] );
            }
            else if (status <= 2) {
                sLogger.error( errMsg[status] );
            }
            
            // try auto importing next time
            if (attempts > 0) {
                if (status == 1 || status == 2 ) {
                    // autoImportCertificate returns 0 on success and 1 on failure. A failed import
                    // therefore uses up the last attempt and ends the loop. A successful one
                    // leaves one attempt for the recheck. Status 0 or 3 sets attempts to 0 and
                    // ends the loop at once.
                    attempts -= autoImportCertificate( new File(getDefaultCertFolder(), aCertFile), aCertPwd );
                }
                else {
                    attempts = 0;
                }
            }
        }// while
        
        // The keystore from the last attempt is returned whatever the final status was.
        return ks;
    }
        
    /**
     * Executes certutil (or the program given on the first line of certimp.txt)
     * with the arguments listed in certimp.txt to import a certificate.
     * 
     * Logs the executed command and the result.
     * 
     * @param    aFil
     * @param    aPwd
     * @return   int; 0 means ok
     */
    public static int autoImportCertificate( File aFil, char[] aPwd ) {

        int retval = 1;

        String osVsn = System.getProperty( "os.version" );
        String osNam = System.getProperty( "os.name" );
        String semaphor = "***************************************************";
        sLogger.info( semaphor );
        sLogger.info( "Auto-importing Certficate attempt on " + osNam + " " + osVsn);
        
        try {

            if (aFil.exists()) {

                File datCert = getDefaultCertFolder();

                // try for a version specific one first
                File certImpTxt = new File( datCert, "certimp" + osVsn + ".txt");
                if (!certImpTxt.exists()) {
                    certImpTxt = new File( datCert, "certimp.txt");
                }
    
                // just read all at once
                List<String> certImpLines = Files.readAllLines( certImpTxt.toPath() );

                List<String> commands = new ArrayList<String>( certImpLines.size() + 1 );
                String workLine;
                
                //
                // build to do  list first
                //
                int cnt = 0;
                StringBuilder loggedOp = new StringBuilder( 80 );
                for (String line : certImpLines) {

                    // The first line only selects the program. With a "--" prefix, the rest of
                    // that line is the program; otherwise certutil is used and the line's text is
                    // dropped. Every later line becomes one argument as it stands, without
                    // splitting on spaces.
                    if (cnt == 0) { 
                        
                        if (line.startsWith("--")) {
                            workLine = line.substring(2);
                        }
                        else {
                            workLine = "certutil";
                        }
                    }
                    else {
                        workLine = line;
                    }
                    // The log text is built from the lines before placeholder substitution, so it
                    // shows @pw@ and not the password.
                    loggedOp.append(workLine);

                    String lin2 = workLine.replace("@pw@", new String(aPwd));
                    loggedOp.append(" ");
                    lin2 = lin2.replace("@certfil@", aFil.toString());
                    cnt++;
                    
                    commands.add( lin2 );
                }// for all certimp lines
                
                //
                // log the command, with placeholders
                // 
                sLogger.info( loggedOp.toString() );

                //
                // invoke
                //
                Object[] procOutput = AE_TUtl.ExecuteProcess( commands, null );
                
                //
                // log output
                //
                sLogger.info( "Auto-importing Certificate exitstatus: " + procOutput[0] );
                sLogger.info( "Auto-importing Certificate     output: " + procOutput[1] );                
                sLogger.info( semaphor );
                
                // signify done
                retval = 0;
            }
            else {
                sLogger.warn( "Certificate file not found: " + aFil );
            }
        }
        catch (Throwable th0 ) {
            sLogger.error( "Problem auto-importing Certficate: " + th0.getMessage() );
        }
        return retval;
    }


    /**
     * Get the setup/start location of dat/cert.
     * 
     * @return File
     */
    private static File getDefaultCertFolder() {
        
        String instRoot = System.getProperty("PROGROOT");
        // The PROGROOT system property wins over the environment variable. If both are null, a
        // File with a null parent gives a relative dat/cert under the working directory.
        if (instRoot == null) {
            instRoot = System.getenv( BG_TUtils.ProductTreeName() );
        }
        File datDir = new File( instRoot, "dat" );
        return new File( datDir, "cert" );
    }

    /**
     * @return         KeyStore
     * @throws         Exception
     */
    private static KeyStore loadKeyStore() throws Exception {

        // "Windows-MY" is the current user's certificate store on Windows. Where no provider
        // offers it, getInstance throws KeyStoreException.
        KeyStore ks = KeyStore.getInstance("Windows-MY");
        
        // "If the given stream is null, then keystore data is not loaded."
        ks.load( null, null );    
        return ks;
    }

    /**
     * Get alias certificate status from keystore
     * 
     * @param aKeyStore
     * @param anAlias
     * @return         short, 0 = ok; else, 1 = not found, 2 = found but can not be used as cert
     * @throws         Exception
     */
    private static short verifyCertificate( KeyStore aKeyStore, String anAlias ) throws Exception {

        Certificate certificate = aKeyStore.getCertificate( anAlias );
        short retval = 1;
        if (certificate != null) {
            // 2 means the alias holds a certificate without a private key entry.
            retval = (short)(aKeyStore.isKeyEntry( anAlias ) ? 0 : 2);
        }
        return retval;
    }

    /**
     *  Execute aProgram using {@link ProcessBuilder} passing in aStdinContents to stdin.
     *  Catch output and exit status and return those.
     *  
     * @param    aPgmCmdline
     *           List of String passed as command line to {@link ProcessBuilder}
     * @param    aStdinContents
     *           An amount of UTF-8 characters, terminated by an EOL
     * @return   Object[]; [0] = Integer, process return status, [1] = String, process combined output
     * @throws   Exception
     */
    public static Object[] ExecuteProcess( List<String> aPgmCmdline, String aStdinContents ) throws Exception
    {
        ProcessBuilder procBldr = new ProcessBuilder( aPgmCmdline );
        // stderr is merged into stdout, so one reader drains both and the output is interleaved in
        // arrival order.
        procBldr.redirectErrorStream( true );
            
        Process proc = procBldr.start();
        OutputStream os = proc.getOutputStream();
        if (aStdinContents != null) {
            // getBytes uses the platform default charset.
            os.write( aStdinContents.getBytes() );
            os.flush();
        }
        // stdin is always closed, even when nothing was written, so the child sees end of input
        // instead of waiting for more.
        os.close();
    
        TGobbler gobbler = new TGobbler( proc.getInputStream() );
        gobbler.start();
        proc.waitFor();
        gobbler.join();
    
        Object[] retval = new Object[2];
        retval[0] = Integer.valueOf(proc.exitValue());
        retval[1] = gobbler.getOutputString();
    
        return( retval );
    }

    /**
     * Slurp all output, combine stdout/stderr into 1.
     *
     */
    private static class TGobbler extends Thread 
    {
        private InputStream iIs;
        private StringWriter iOutput;
     
        TGobbler( InputStream anIs ) {
            super( "TGobbler" );
            iIs = anIs;
            iOutput = new StringWriter(512);
            // Being a daemon, a reader blocked on the stream never keeps the JVM alive.
            setDaemon(true);
        }
        
        final String getOutputString() {
            return iOutput.toString();
        }
        
        public void run() {
            
            String eol = System.getProperty("line.separator");
            try {
                InputStreamReader insr = new InputStreamReader(iIs);
                BufferedReader br = new BufferedReader(insr);
                String line;
                while ((line = br.readLine()) != null) {
                    iOutput.append(line);
                    // Lines are rejoined with the platform line separator, including after the
                    // last line, so the child's own line endings are not kept.
                    iOutput.append(eol);
                }
            }
            catch (Throwable th) {
                ; // ignore
            }
        }
    }
}
