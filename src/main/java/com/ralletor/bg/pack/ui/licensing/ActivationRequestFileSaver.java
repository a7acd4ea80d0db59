package com.ralletor.bg.pack.ui.licensing;

/**
 * Lets the wizard write an activation request without doing file I/O itself. Callers propose a
 * name and directory and get back a FileSaveResult.
 */
public interface ActivationRequestFileSaver
{

  /**
   * Saves an activation request to a file.
   *
   * <p>A filename and directory are proposed.
   *
   * @param productKey the product key to save in the file.
   * @param proposedFilename the proposed name for the file.
   * @param proposedDirectory the proposed directory for the file. 
   *
   * @return The result of the save.
   */
  FileSaveResult save(ProductKey productKey, String proposedFilename, String proposedDirectory);
}
