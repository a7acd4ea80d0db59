/*
 * The common view of a file or directory for the chooser: names for display and sorting, path
 * forms, leaf or directory kind, and existence, writability and absoluteness flags.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

public interface  IResource 
{
    
    public abstract boolean isLeaf();

    public abstract String getType();
	
    public abstract String getName();
    
    public abstract String getLocalizedName();
    
    public abstract String getNameForSorting();
    
    public abstract boolean isDirectory();

    public abstract boolean isAbsolute();

    public abstract String getPath();
    
    public abstract String getLocalizedPath();
    
    public abstract boolean canWrite();
    
    public abstract boolean exists();
}
