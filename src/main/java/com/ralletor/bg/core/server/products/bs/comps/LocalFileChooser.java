/*
 * Configures a Swing file chooser for picking one file, not a directory, with caller-supplied
 * title and approve button text, starting in the given folder when one is passed. A private filter
 * shows folders and files whose names end in .pdf in any letter case; dispose removes that filter
 * from the chooser and drops the reference.
 */
package com.ralletor.bg.core.server.products.bs.comps;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class LocalFileChooser extends JFileChooser {

	private SimpleFileFilter iSimpleFileFilter;
	
	public LocalFileChooser(String aTitle, String aApproveButtonText, String aApproveButtonToolTipText, File aInitialPath) {
		super();
		
		setDialogTitle(aTitle);
		setApproveButtonText(aApproveButtonText);
		setApproveButtonToolTipText(aApproveButtonToolTipText);
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setMultiSelectionEnabled(false);
		
		if (aInitialPath != null) {
			setCurrentDirectory(aInitialPath);
		}
		
		iSimpleFileFilter = new SimpleFileFilter();
		addChoosableFileFilter(iSimpleFileFilter);
	}
	
	public void dispose() {
		removeChoosableFileFilter(iSimpleFileFilter);
		iSimpleFileFilter = null;
	}
	
	@SuppressWarnings("serial")
    private class SimpleFileFilter extends FileFilter {

        private String[] iTypes = null;
        private String iDescription = null;

        SimpleFileFilter() {
            iTypes = new String[1];
            iTypes[0] = "PDF";
            iDescription = "PDF files";
        }

        public boolean accept(File aFile) {

            // Folders always pass so the user can still browse into them.
            if (aFile.isDirectory()) {
                return true;
            }
            if (iTypes == null) {
                return false;
            }

            for (int vIndex=0 ; vIndex < iTypes.length; ++vIndex) {
                // Both sides are lowercased, so "REPORT.PDF" and "a.pdf" match while "a.pdf.txt"
                // does not.
                if (aFile.getName().toLowerCase().endsWith("." + iTypes[vIndex].toLowerCase())) {
                    return true;
                }
            }
            return false;
        }

        public String getDescription() {
            return iDescription;
        }
	}
	
}
