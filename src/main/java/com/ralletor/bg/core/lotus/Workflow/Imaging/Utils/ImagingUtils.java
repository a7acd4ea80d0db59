/*
 * Helpers for the imaging workflow that look up strings case-insensitively and handle files on
 * disk. getAutomationEngineTempFolder resolves a subfolder under the automation engine temp folder
 * and creates it if it is missing. copyFile copies a file into a destination directory and keeps
 * its name. moveFile moves a file into a directory and can pick a numbered free name first. Both
 * file methods take the source as a BG_TURL and return the BG_TURL of the target.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.Utils;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

public class ImagingUtils
{
    // Checks whether the key is in the vector, ignoring case
    public static boolean containsIgnoreCase(	Vector<String> s_vec,
                                                                  String p_key	)
    {
        for( String  l_key : s_vec ) {
            if(l_key.equalsIgnoreCase(p_key)) {
                return true;
            }
        }
        return false;
    }
    
    // Checks whether any hashtable in the vector has the same value for the given key name, ignoring case
    public static boolean containsIgnoreCase( Vector<Hashtable<String,Object>> s_vec, Hashtable<String,Object> p_key_ht, String p_key_name)
    {
    	for(Hashtable<String,Object> the_source_ht : s_vec)
        {String the_key_to_ignore = (String) p_key_ht.get(p_key_name);
        	String the_source_key = (String)the_source_ht.get(p_key_name);
        	
        	// A hashtable whose value for the key is null never matches, because
        	// equalsIgnoreCase(null) returns false.
        	if(the_source_key.equalsIgnoreCase(the_key_to_ignore))
        	{
        		return true;
        	}
        	
        }
        return false;
    }

    // Checks whether the key is in the array, ignoring case
    public static boolean containsIgnoreCase(	String[] s_vec,
                                                                  String p_key	)
    {
        for( String  l_key : s_vec ) {
            if(l_key.equalsIgnoreCase(p_key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the absolute path of the subfolder, ending in '/', and creates it when it does not
     * exist yet. Any failure is caught and printed, so callers must be ready for a null result.
     */
    public static String getAutomationEngineTempFolder(String p_suffix_folder)
    {
        String the_result_tmp_dir = null;

        try{
            // Normalizes the suffix to start and end with '/'. For example "proof" becomes
            // "/proof/", and "/proof/" is kept as it is.
            if(p_suffix_folder.charAt(0)!='/')
            {
                p_suffix_folder  = "/"+p_suffix_folder;
            }

            if(p_suffix_folder.charAt(p_suffix_folder.length()-1)!='/')
            {
                p_suffix_folder  +="/";
            }


            // Keeps only the text after "file:" in the URL, which turns the BG_TURL into a plain
            // file-system path.
            the_result_tmp_dir  = BG_TURL.LocalToBG_TURL("AutomationEngineTmpFolder").toString().split("file:")[1];
            the_result_tmp_dir = the_result_tmp_dir + p_suffix_folder;

            //Here we check if the folder exists, if not we create it:
            File the_temp_dir = new File (the_result_tmp_dir);
            if(!the_temp_dir.exists())
            {
                // The attribute is set only on a folder this call has just created. Folders that
                // already exist are left as they are.
                the_temp_dir.mkdirs();

                //Now we set the file attributes on the directory:
                BG_TUtils.SetFileAttribute(the_temp_dir, (short) 6, true);
            }

        }
        catch(Exception runtimeError)
        {
            // An empty or null suffix already fails at the first charAt check, and then null is
            // returned.
            runtimeError.printStackTrace();
        }

        return the_result_tmp_dir;
    }


    /**
     * The target is p_Destination plus the source's file name, so a file of that name at the
     * target is overwritten. The returned URL is built before the copy runs, and any copy failure
     * is thrown to the caller.
     */
    public static BG_TURL copyFile(BG_TURL p_SourceURL, String p_Destination) throws Exception
    {
        BG_TURL the_copied_file_URL   = null;
        File the_source_File    = null;

        the_source_File	= new File(p_SourceURL.ToURI());

        //Here we execute the copy:
        File the_destination_file = new File(p_Destination,p_SourceURL.FileName());
        the_copied_file_URL   = BG_TURL.FromURI(the_destination_file.toURI());

        ImagingUtils.copyFile(the_source_File,the_destination_file);

        return the_copied_file_URL;
    }

    /**
     * Streams the bytes through a 1024-byte buffer. Both streams are closed in finally, whether or
     * not the copy succeeds.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(sourceFile);
            os = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if(is != null){
            is.close();
            }
            if(os != null){
            os.close();
            }
        }
    }

    /**
     * Moves the source into p_Destination and returns the new URL. It returns null when no unique
     * name is found or when the fallback move fails.
     */
    public static BG_TURL moveFile(BG_TURL p_SourceURL, String p_Destination, boolean p_UniqueName) throws Exception
    {
    	BG_TURL the_result_URL   = null;
        File the_source_File    = null;

        the_source_File	= new File(p_SourceURL.ToURI());

        //Here we execute the move:
        File destfile = new File(p_Destination,p_SourceURL.FileName());
        if(p_UniqueName){
        	int fileNameIndex = 1;
        	// Tries names made of the file part plus a counter plus the extension, such as
        	// "chart1.tif" and then "chart2.tif", until one does not exist.
        	while(destfile.exists() && fileNameIndex < 100){
        		destfile =  new File(p_Destination,p_SourceURL.FilePart() + String.valueOf(fileNameIndex) + p_SourceURL.Extension());
        		fileNameIndex++;
        	}
        	// The counter reaches 100 after the suffixes 1 to 99 have been generated, and then the
        	// method gives up with null.
        	if(fileNameIndex >= 100)
        	{
        		return the_result_URL;
        	}
        }
        
        the_result_URL   = BG_TURL.FromURI(destfile.toURI());
        // renameTo is tried up to five times with a one-second pause after each failure, so the
        // move can wait about five seconds before the fallback runs.
        for(int i = 0; i < 5; i++) {
	        if(the_source_File.renameTo(destfile))
	        {
	        		return the_result_URL;
	        }
        	Thread.sleep(1000); 
        }
        
        // Fallback when renameTo keeps failing: create any missing parent folders, then use
        // Files.move. Files.move throws an IOException if the target already exists.
        try {
	        final Path destination = destfile.toPath();
	        final Path source = the_source_File.toPath();
	        
	        final Path parentDir = destination.getParent();
	        if(parentDir != null && !Files.exists(parentDir)) {
		    	Files.createDirectories(parentDir);
		    }
		        
		    // When source and target paths differ only in case, nothing is moved and a fixed
		    // marker URL is returned in place of the target.
		    if(!the_source_File.toString().equalsIgnoreCase(destfile.toString())) {
		    	Files.move(source, destination);
		    }
		    else{
		    	the_result_URL =  BG_TURL.FromString2("file://already/exists/in/output/folder");
		    }
		    
        } catch (IOException e) {
        	System.err.println("++++++ Pack Proof: Failed to rename file '" + the_source_File.toString() + "': " + e.getMessage());
            e.printStackTrace();
            // Failures of the fallback are logged and reported as null, not thrown.
            return null;
        }

        return the_result_URL;

    }

}
