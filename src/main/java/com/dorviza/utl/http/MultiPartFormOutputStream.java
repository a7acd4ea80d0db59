package com.dorviza.utl.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * writes fields and files as the body of a multipart/form-data post (RFC 7578)
 * to the output stream of a connection. close() writes the closing boundary.
 */
public class MultiPartFormOutputStream
    {
    private static final String sNewLine = "\r\n";
    private static final String sPrefix = "--";
    private static final SecureRandom sRandom = new SecureRandom();

    private OutputStream iOut;
    private String iBoundary;
    private boolean iClosed = false;

    /**
     * @param os the stream to write the form to, e.g. the output stream of the connection
     * @param boundary the boundary, as passed to getContentType for the same post
     */
    public MultiPartFormOutputStream(OutputStream os, String boundary)
        {
        if (os == null)
            throw new IllegalArgumentException("Output stream is required.");
        if (boundary == null || boundary.length() == 0)
            throw new IllegalArgumentException("Boundary stream is required.");
        iOut = os;
        iBoundary = boundary;
        }

    /**
     * @return a new boundary, unlikely to occur in the posted data
     */
    public static String createBoundary()
        {
        return "--------------------" + Long.toString(System.currentTimeMillis(), 16)
            + Long.toHexString(sRandom.nextLong());
        }

    /**
     * @param boundary the boundary of the form
     * @return the value of the Content-Type header for a form with this boundary
     */
    public static String getContentType(String boundary)
        {
        return "multipart/form-data; boundary=" + boundary;
        }

    /**
     * write a field; the value is written as its string form (UTF-8), null as an empty value
     */
    public void writeField(String name, Object value) throws IOException
        {
        writeHeader(name, null, null);
        write(value == null ? "" : value.toString());
        write(sNewLine);
        }

    /**
     * write the content of a file as a file field, named as the file
     */
    public void writeFile(String name, String mimeType, File file) throws IOException
        {
        FileInputStream fis = new FileInputStream(file);
        try
            {
            writeFile(name, mimeType, file.getName(), new BufferedInputStream(fis));
            }
        finally
            {
            fis.close();
            }
        }

    /**
     * write the content of a stream as a file field; the stream is read to its end, not closed
     */
    public void writeFile(String name, String mimeType, String fileName, InputStream is) throws IOException
        {
        writeHeader(name, fileName, mimeType);
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) >= 0)
            {
            iOut.write(buf, 0, len);
            }
        write(sNewLine);
        }

    public void flush() throws IOException
        {
        iOut.flush();
        }

    /**
     * write the closing boundary and close the underlying stream
     */
    public void close() throws IOException
        {
        if (!iClosed)
            {
            iClosed = true;
            write(sPrefix + iBoundary + sPrefix + sNewLine);
            iOut.flush();
            iOut.close();
            }
        }

    private void writeHeader(String name, String fileName, String mimeType) throws IOException
        {
        StringBuilder sb = new StringBuilder(128);
        sb.append(sPrefix).append(iBoundary).append(sNewLine);
        sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null)
            sb.append("; filename=\"").append(fileName).append('"');
        sb.append(sNewLine);
        if (mimeType != null)
            sb.append("Content-Type: ").append(mimeType).append(sNewLine);
        sb.append(sNewLine);
        write(sb.toString());
        }

    private void write(String s) throws IOException
        {
        iOut.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
