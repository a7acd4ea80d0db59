/*
 * Fills this Properties instance at construction from the classpath resource
 * environment_fastserver.dat, read as UTF-8. Each line is split into a key and a value, except
 * empty lines and lines whose first non-blank character is '#'. Before a pair is stored, %NAME%
 * references in its value are expanded. A missing resource or read error is logged rather than
 * thrown, so the object may end up empty or partly filled.
 */
package com.dorviza.server.serveradminreact.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ServerProperties extends Properties {

    private static final long serialVersionUID = 1L;
    private static Logger sLogger = Logger.getLogger(ServerProperties.class);

    public ServerProperties() {
        super();
        initialize();
    }

    private void initialize() {

        try {
            loadProperties();
        } catch (IOException e) {
            sLogger.error("Failed to load server properties", e);
        }
    }

    /**
     * NAME is upper-cased and looked up first among the properties passed in, then in the process
     * environment; references found in neither stay as written. With HOME=C:\app loaded earlier,
     * "%home%\bin" becomes "C:\app\bin".
     */
    private String expandEnvironmentVariables(Properties props, String text) {
        String result = text;
        Pattern envPatrn = Pattern.compile("%(\\w+)%");
        Matcher envMtchr = envPatrn.matcher(result);

        while (envMtchr.find()) {
            String envVar = envMtchr.group(1).toUpperCase();
            String value = props.getProperty(envVar);
            if (value == null) {
                value = System.getenv(envVar);
            }
            // Pattern.quote and Matcher.quoteReplacement keep characters such as backslash or $ in
            // the reference or value from being read as regex or group syntax.
            if (value != null) {
                // Replace this very reference, not an earlier unresolved one
                result = result.replaceFirst(Pattern.quote(envMtchr.group(0)), Matcher.quoteReplacement(value));
            }
        }
        return result;
    }

    private void loadProperties() throws IOException {

        InputStream input = null;
        BufferedReader propertyReader = null;

        try {
            input = ServerProperties.class.getResourceAsStream("/environment_fastserver.dat");

            if (input == null) {
                throw new IOException("'environment_fastserver.dat' not found in classpath");
            }

            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            propertyReader = new BufferedReader(isr);

            String line;
            while ((line = propertyReader.readLine()) != null) {
                char nextChar;
                int index = 0;
                // Skip empty lines
                int length = line.length();
                if (length == 0) {
                    continue;
                }
                // Read first character
                nextChar = line.charAt(index++);

                // Skip leading white space
                while ((index < length) && (Character.isWhitespace(nextChar))) {
                    nextChar = line.charAt(index++);
                }
                // Skip comments
                if (nextChar == '#') {
                    continue;
                }
                // Read key
                int lastPosition = index - 1;
                int currentPosition = index - 1;
                while ((index < length) && (!Character.isWhitespace(nextChar))) {
                    if (nextChar == '=') {
                        break;
                    }
                    currentPosition = index;
                    nextChar = line.charAt(index++);
                }
                String key = line.substring(lastPosition, currentPosition);

                while ((index < length) && (Character.isWhitespace(nextChar) || nextChar == '=')) {
                    nextChar = line.charAt(index++);
                }

                // If the line ends while still on whitespace or '=', the value is empty: "KEY ="
                // stores KEY with "". Otherwise the rest of the line from the current character is
                // trimmed.
                String value = (Character.isWhitespace(nextChar) || nextChar == '=') ? "" : line.substring(index - 1).trim();
                // Expansion looks up this same object, so only keys from earlier lines can be
                // referenced; a repeated key replaces the earlier value.
                this.put(key, expandEnvironmentVariables(this, value));

            }
        } finally {
            if (propertyReader != null) {
                propertyReader.close();
            }
            if (input != null) {
                input.close();
            }
        }

    }
}
