/*
 * Shows a job's preview icon in a bordered panel, using a card layout that switches between an
 * image label and a no-preview placeholder. setJob loads the job's icon info from the job server.
 * The popup's select action lets the user pick a file, whose icon the file server supplies. The
 * clear action removes the icon. saveIcon writes the current icon info back to the job server, but
 * only when it changed after the last setJob. mIconInfo and mIconChanged are the state that
 * setIcon, the actions and saveIcon share.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

/**
 * Show a preview pane with a popup menu.
 */
public class PL_TPreviewPane extends JPanel {

	private JLabel mPreviewPane;
	private PL_TNoPreviewIcon mNoPreviewPane;
	private CardLayout mCardLayout;
	private JPopupMenu mPopupMenu = null;
	/**
	 * Holds "URL" and may also hold "Type", "Columns", "Rows" and "Data". Null means the job has
	 * no icon.
	 */
	private Hashtable mIconInfo = null;
	/**
	 * setIcon sets this on every call, and setJob clears it afterwards, so only edits made after
	 * loading count.
	 */
	private boolean mIconChanged;
	/**
	 * Used as the chooser's start folder when no icon URL gives one.
	 */
	private BG_TURL mJobURL = null;
	private final SelectAction mSelectAction;

	/**
     * Constructs a <code>PL_TPreviewPane</code> object.
	 */
	public PL_TPreviewPane() {
	    super();
		setBorder(new MatteBorder(1, 1, 1, 1, Color.GRAY));
        setBackground(Color.WHITE);
		mSelectAction = new SelectAction();
		mPopupMenu = new JPopupMenu();
		// The popup gets its own SelectAction instance, separate from mSelectAction, so each one
		// caches its own chooser.
		mPopupMenu.add(new SelectAction());
		mPopupMenu.add(new ClearAction());
		setComponentPopupMenu(mPopupMenu);
		
		mNoPreviewPane = new PL_TNoPreviewIcon(Loc.translate("pilot2.nofile"));
		mNoPreviewPane.setInheritsPopupMenu(true);

		mPreviewPane = new JLabel();
		mPreviewPane.setHorizontalAlignment(SwingConstants.CENTER);
		mPreviewPane.setInheritsPopupMenu(true);
		// The label is fixed to the placeholder's preferred size, so switching cards never resizes
		// the pane.
		mPreviewPane.setMinimumSize(mNoPreviewPane.getPreferredSize());
		mPreviewPane.setPreferredSize(mNoPreviewPane.getPreferredSize());
		mPreviewPane.setMaximumSize(mNoPreviewPane.getPreferredSize());
		
		mCardLayout = new PackedCardLayout();
		setLayout(mCardLayout);
		
		// These card names must match the strings that setIcon passes to show.
		add(mPreviewPane,   "preview");
		add(mNoPreviewPane, "no preview");
	}

    /**
     * Sets the job element to display the preview of. If <code>pJobElement</code> is <code>null</code>, no preview
     * will be shown.
     * 
     * @param pJobElement The job element to display the preview for.
     */
    public void setJob(PL_TJobElement pJobElement) {
        if (pJobElement != null) {
            mJobURL = pJobElement.GetWrapper().getUrl();
            J_TProxy server = Finder.getJobServer();
            try {
            	// Any server failure falls back to the no-preview card instead of leaving the
            	// previous icon on show.
            	setIcon((Hashtable) server.GetJobIcon(pJobElement.GetWrapper().getJID()));
            } catch (Exception e) {
            	e.printStackTrace();
                setIcon(null);
            }
        } else {
            setIcon(null);
        }
        // Reset after setIcon, because setIcon always marks the icon as changed.
        mIconChanged = false;
    }
 
    /**
     * Stores the preview icon.
     * 
     * @param pJobID The job ID.
     */
    public void saveIcon(String pJobID) {
    	if (!mIconChanged) return;
        if (mIconInfo != null) {
        	try {
				Finder.getJobServer().SetJobIcon(pJobID, mIconInfo);
			} catch (Exception pEx) {
				pEx.printStackTrace();
				Msg.error(PL_TPreviewPane.this, Loc.translate("pilot2.err.SAVE_ICON", pEx.getMessage()), pEx);
			}
        } else {
        	try {
				// Sending null clears the job's stored icon.
				Finder.getJobServer().SetJobIcon(pJobID, null);
			} catch (Exception pEx) {
				pEx.printStackTrace();
				Msg.error(PL_TPreviewPane.this, Loc.translate("pilot2.err.SAVE_ICON", pEx.getMessage()), pEx);
			}
        }
    }
	
	/**
     * Returns if the icon is changed.
	 * 
	 * @return <code>true</code> if the icon is changed, otherwise <code>false</code>.
	 */
	public boolean hasIconChanged() {
	    return mIconChanged;
	}
	
	/**
     * Returns the select action.
	 * 
	 * @return The select action.
	 */
	public Action getSelectAction() {
	    return mSelectAction;
	}

    /**
     * Sets the preview icon. If <code>pIconInfo</code> is <code>null</code>, no preview will be shown.
     * 
     * @param pIconInfo A hashtable with information about the preview icon.
     */
    private void setIcon(Hashtable pIconInfo) {
    	mIconChanged = true;
    	mIconInfo = pIconInfo;
        if (mIconInfo == null) {
        	mCardLayout.show(PL_TPreviewPane.this, "no preview");
        } else {
        	// Both setIconURL paths store "URL", and so does the job-server table this code
        	// expects. The tooltip shows it even when no image can be built.
        	BG_TURL jobURL = (BG_TURL) mIconInfo.get("URL");
        	mPreviewPane.setToolTipText(jobURL.toString2());
        	ImageIcon icon = createIcon(mIconInfo);
	        // A table that holds only a URL yields null here and so shows the no-preview card.
	        if (icon != null) {
	        	mPreviewPane.setIcon(icon);
	            mCardLayout.show(PL_TPreviewPane.this, "preview");
	        } else {
	        	mCardLayout.show(PL_TPreviewPane.this, "no preview");
	        }
        }
    }

    /**
     * Sets the URL of the preview icon. If <code>pURL</code> is <code>null</code>, no preview will be shown.
     * 
     * @param pURL The URL of the image.
     */
    private void setIconURL(BG_TURL pURL) {
        if (pURL != null) {
            // Picking the URL already shown leaves state and the changed flag untouched.
            if (mIconInfo == null || !pURL.equals((BG_TURL) mIconInfo.get("URL"))) {
                try {
    	    		Hashtable query = new Hashtable();
        			// The query asks the file server for just the "Icon" property, with the null
        			// marker as its value.
        			query.put("Icon", BG_TAnyNull.sInstance);
                    Hashtable info = Finder.getFileServer().Query(pURL, query);
                    if (info.containsKey("Icon")) {
                        if (info.get("Icon") instanceof Vector) {
                            if (((Vector) info.get("Icon")).elementAt(0) instanceof Hashtable) {
                            	// Only the first element of the returned vector is used. The
                            	// chosen URL is added to it so later chooser runs and saveIcon
                            	// know the source.
                            	Hashtable iconInfo = (Hashtable) ((Vector) info.get("Icon")).elementAt(0);
                            	iconInfo.put("URL", pURL);
                                setIcon(iconInfo);
                                return;
                            }
                        }
                    }
                } catch (Exception pEx) {
                    pEx.printStackTrace();
                }
                // When no usable icon came back, a table with only the URL is still set. The pane
                // then shows no preview, but the choice counts as a change.
                Hashtable iconInfo = new Hashtable(1);
                iconInfo.put("URL", pURL);
                setIcon(iconInfo);  
            }
        } else if (mIconInfo != null) {
        	setIcon(null);
        }
    }

	/**
     * Returns an ImageIcon, or <code>null</code> if the icon info holds no usable RGB data.
	 * 
	 * @param pIconInfo Hashtable containing the image.
     * @return ImageIcon
	 */
	private ImageIcon createIcon(Hashtable pIconInfo) {
		ImageIcon icon = null;
		try {
			if (pIconInfo.containsKey("Data")) {
				if (((String) pIconInfo.get("Type")).equals("RGB")) {
                    int width = ((BG_TUInt32) pIconInfo.get("Columns")).intValue();
                    int height = ((BG_TUInt32) pIconInfo.get("Rows")).intValue();
					byte bytes[] = ((BG_TDataBlock) pIconInfo.get("Data")).GetData();
				    // The data is read as 3 bytes per pixel, row by row. For pixel i = 1, bytes 3,
				    // 4 and 5 become red, green and blue, and alpha is forced to opaque.
				    int[] pixels = new int[width * height];
				    for (int i = 0; i < width * height; i++) {
				        // Masking with 0xff stops negative bytes from sign-extending into the
				        // other channels.
				        pixels[i] = 0xff000000 |
				                    ((bytes[3 * i + 0] & 0xff) << 16) |
				                    ((bytes[3 * i + 1] & 0xff) <<  8) |
				                    ((bytes[3 * i + 2] & 0xff) <<  0);
				    }
		            // Offset 0 and a scan width equal to the image width match the packed pixel
		            // array.
		            MemoryImageSource mis = new MemoryImageSource(width, height, pixels, 0, width);
					icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(mis));
				}
			}
		} catch (Throwable t) {
			// Any failure, such as missing keys or too little data, ends with a null icon.
			t.printStackTrace();
		}
		return icon;
	}

	private class PackedCardLayout extends CardLayout {
		public Dimension maximumLayoutSize(Container parent) {
			// Capping the maximum at the preferred size stops the pane from stretching in layouts
			// that honor maximum sizes.
			return super.preferredLayoutSize(parent);
		}
	}
	
    /**
     * Action to choose an icon.
     */
	private class SelectAction extends AbstractAction {
		private GenChooser iChooser = null;
		
		public SelectAction() {
			super(Loc.translate("pilot2.ac.assign"));
		}
		
		private GenChooser GetGenChooser() {
			// If building the chooser fails, an error is shown and null is returned, so the next
			// action tries again.
			if (iChooser == null) {
				FileResourceMgr theManager = null;
				String theHostName = null;
				try {
					theHostName = Finder.getHost();
					theManager = new FileResourceMgr(theHostName);
				} catch (Exception theException) {
					theException.printStackTrace();
					Msg.error(PL_TPreviewPane.this, Loc.translate("applications.genchooser.err.NO_CONTAINERS"), theException);
				}
				if (theManager != null) {
					iChooser = new GenChooser(theManager);
					iChooser.setDialogTitle(Loc.translate("applications.caption.SELECT"));
					iChooser.setFileSelectionMode(0);
				}
			}
			return iChooser;
		}
		
        @Override
		public void actionPerformed(ActionEvent pEvent) {
            // Every return path below turns the busy state off again.
            BGUtilities.setGlobalBusyOn(PL_TPreviewPane.this);
			// Create GenChooser
			if (iChooser == null) {
				synchronized (this) {
					if (iChooser == null) {
						try {
							iChooser = GetGenChooser();
						} catch (Exception theException) {
							theException.printStackTrace();
						}
					} else {
					    BGUtilities.setGlobalBusyOff(PL_TPreviewPane.this);
						return;
					}
				}
			}
			
			if (iChooser == null) {
			    BGUtilities.setGlobalBusyOff(PL_TPreviewPane.this);
				return;
			}
			
			FileResource rootDirectory = null;
			
			// The start folder is the current icon's parent folder, then the job's URL, and
			// otherwise the chooser's own default.
			if (mIconInfo != null) {
				BG_TURL iconURL = (BG_TURL)mIconInfo.get("URL");
				BG_TURL parentURL = null;
				try {
					parentURL = iconURL.Parent();
				} catch (Exception pException) {
					pException.printStackTrace();
				}
				if (parentURL != null) {
					rootDirectory = new FileResource(parentURL, false);
				}
			} 
			
			if (rootDirectory == null && mJobURL != null) {
				rootDirectory = new FileResource(mJobURL, false);
			}
			
			if (rootDirectory != null) {
				iChooser.setCurrentDirectory(rootDirectory);
			}
			
			try {
			    int result = iChooser.showDialog((Component)pEvent.getSource(), Loc.translate("applications.caption.OK"));
			    // A result of 0 is treated as a confirmed choice. Any other result leaves the icon
			    // unchanged.
			    if (result == 0) {
			        FileResource theFileResource = (FileResource) iChooser.getSelectedFile();
			        setIconURL(theFileResource.getURL());
			    }
			} catch (Throwable pThrowable) {
				pThrowable.printStackTrace();
			}
            BGUtilities.setGlobalBusyOff(PL_TPreviewPane.this);
		}

	}
	
	private class ClearAction extends AbstractAction {
		public ClearAction() {
			super(Loc.translate("pilot2.ac.clear"));
		}
		@Override
		public void actionPerformed(ActionEvent pEvent) {
			// When an icon is present, this goes through setIcon(null), which marks the icon
			// changed so saveIcon sends null.
			setIconURL(null);
		}
	}
}
