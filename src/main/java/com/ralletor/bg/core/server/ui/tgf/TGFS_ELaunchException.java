/*
 * Checked exception with a no-argument constructor and a message constructor.
 */
package com.ralletor.bg.core.server.ui.tgf;

public class TGFS_ELaunchException extends Exception {

    public TGFS_ELaunchException() {
        super();
    }

    public TGFS_ELaunchException(String s) {
        super(s);
    }

}
