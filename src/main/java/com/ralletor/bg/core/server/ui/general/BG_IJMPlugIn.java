package com.ralletor.bg.core.server.ui.general;

import javax.swing.JPanel;

/**
 * Base class for all JobManager PlugIns.
 */
public abstract class BG_IJMPlugIn extends JPanel {


    /**
     * Default constructor.
     */
    public BG_IJMPlugIn() {
    } // BG_IJMPlugIn


    /**
     * Destroys the plugin GUI.
     */
    public void Destroy() {
        // Subclasses overriding Destroy should still call this so the panel is released.
        BG_TFree.BGFree(this);
    }  // Destroy
     
    /**
     * Every plugin must accept the job folder it is shown for.
     */
    public abstract void SetJobFolder(BG_TJFRef aJF);

    /**
     * Start the update of this plugin.
     */
    public void Start() {}  // Start

    /**
     * Stop the update of this plugin.
     */
    public void Stop() {}  // Stop

    /**
     * Initializes the plugin's GUI.
     */
    public void Init() {}  // Init

    /**
     * Returns the JobManager license this plugin depends on.
     *
     * @return the license or <I>null</I> to have no
     *            JobManager license dependency.
     */
    public String GetLicense() {
        return null;
    } // GetLicense


  /**
   * Returns a header panel.
   *
   * @return a header panel or <I>null</I> if no
   *         header is needed.
   */
  public JPanel GetHeaderPanel() {

    return null;

  }  // GetHeaderPanel

} 	// BG_IJMPlugIn
