/*
 * Contract for creating, recording and cleaning up temporary files.
 */
package com.ralletor.bg.core.dgc.editor;

import java.io.File;

interface PS_ITempFilesContainer
{
    File createTempFile( String prefix, String suffix);
    void addTempFile( String fileName);
    void CleanupTempFiles();
}
