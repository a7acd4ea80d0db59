/*
 * Reads and writes user preferences for the "PILOT/SWFT" context. Most getters and setters work on
 * a Hashtable that is loaded from the "/UserPreferences" key on first use. They change nothing
 * persistent until store() writes that table back and drops it. The background image skips that
 * table: it is stored at once as PNG bytes under its own key and cached in static fields.
 * Listeners are created lazily and are told about favorites and background image changes.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.elm.job.J_TProxy;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * SWFT preferences.
 *
 */

/*
 * Clients can register PropertyChangeListener to be notified of preference changes.
 */
public class TGFS_TSWFTPreferences extends BG_TPreferences {

    private static final String CONTEXT = "PILOT/SWFT";

    private static final String USER_PREFERENCES_KEY = "/UserPreferences";
    /**
     * A separate key under "/UserPreferences", written by setValue instead of through the cached
     * table.
     */
    private static final String USER_BACKGROUND_IMAGE_KEY = USER_PREFERENCES_KEY + "/Background";

    private PropertyChangeSupport mPropertyChangeSupport;

    /**
     * Null until first read. store() clears it, so the next getter loads a fresh copy.
     */
    private Hashtable<Object, Object> mUserPreferences;

    /**
     * Static, so every instance shares one cached image and one loaded flag; the first
     * getBackgroundImage call on any instance decides what the others see.
     */
    private static Image mBackgroundImage;
    private static boolean mImageLoaded = false;

    public TGFS_TSWFTPreferences(J_TProxy aCaller, String aHost) {
        super(aCaller, aHost, CONTEXT);
    }

    ////////////////////////////
    // PropertyChangeListener

    public void addPropertyChangeListener(PropertyChangeListener aListener) {
        if (aListener == null) {
            return;
        }
        // The support object is only created when the first non-null listener arrives. Until then
        // firePropertyChange does nothing.
        if (mPropertyChangeSupport == null) {
            mPropertyChangeSupport = new PropertyChangeSupport(this);
        }
        mPropertyChangeSupport.addPropertyChangeListener(aListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener aListener) {
        if (aListener == null || mPropertyChangeSupport == null) {
            return;
        }
        mPropertyChangeSupport.removePropertyChangeListener(aListener);
    }

    ////////////
    // Public

    public void store() {
        // With nothing read or changed since the last store, there is nothing to write back.
        if(mUserPreferences == null) {
            return;
        }

        setUserPreferences(mUserPreferences);
        // Dropping the cache makes the next getter reload from the stored preferences.
        mUserPreferences = null;
    }

    public Vector<String> getFavorites() {
        // When a list is stored, the stored Vector itself is returned, so changing it changes the
        // cached preferences.
        Vector v = (Vector)getUserPreferences().get("Favorites");
        if(v == null) {
            //initialize with default favorites when none are stored
            v = new Vector<String>();
            v.add("wfconstruct-tokenmarker");
            v.add("wfconstruct-markedtokenselector");
            v.add("bsroute");
            v.add("wfconstruct-datacollector");
            v.add("errorstop");
            v.add("errorcontinue");
            v.add("end-state");
        }
        return v;
    }

    public boolean isFavoritesVisible() {
        Boolean b = (Boolean)getUserPreferences().get("Favorites_Visible");

        // A missing entry counts as false here and for the grid, snap-to-grid, custom-ticket and
        // queue getters; files, tasks and sticky notes default to true.
        return b == null ? false : b.booleanValue();
    }

    public boolean isFilesVisible() {
        Boolean b = (Boolean)getUserPreferences().get("Files_Visible");

        return b == null ? true : b.booleanValue();
    }

    public boolean isTasksVisible() {
        Boolean b = (Boolean)getUserPreferences().get("Tasks_Visible");

        return b == null ? true : b.booleanValue();
    }

    public boolean isStickyNotesVisible() {
        Boolean b = (Boolean)getUserPreferences().get("Sticky_Notes_Visible");

        return b == null ? true : b.booleanValue();
    }

    public boolean isGridVisible() {
        Boolean b = (Boolean)getUserPreferences().get("Grid_Visible");

        return b == null ? false : b.booleanValue();
    }

    public boolean isSnapToGridEnabled() {
        Boolean b = (Boolean)getUserPreferences().get("Snap_To_Grid_Enabled");

        return b == null ? false : b.booleanValue();
    }

    public boolean isCustomTicketsVisible() {
        Boolean b = (Boolean)getUserPreferences().get("Custom_Tickets_Visible");

        return b == null ? false : b.booleanValue();
    }

    public boolean isQueueCollapsed() {
        Boolean b = (Boolean)getUserPreferences().get("Queue_Collapsed");

        return b == null ? false : b.booleanValue();
    }

    public Image getBackgroundImage() {
        // Loaded only once per process. After the first attempt the flag stays true, even when no
        // bytes exist or decoding fails.
        if (!mImageLoaded) {
            byte[] bytes = getValue(USER_BACKGROUND_IMAGE_KEY);

            if (bytes != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                BufferedImage image = null;

                try {
                    // ImageIO.read returns null for data it cannot decode, and any exception is
                    // caught, so both cases leave the cached image null.
                    image = ImageIO.read(inputStream);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                mBackgroundImage = image;
            } else {
                mBackgroundImage = null;
            }

            mImageLoaded = true;
        }

        return mBackgroundImage;
    }

    public boolean isMaximized() {
        Boolean b = (Boolean)getUserPreferences().get("Maximized");
        if (b == null) {
            b = false;
        }

        return b;
    }

    public Dimension getPreferredSize() {
        Dimension dimension = null;
        // Returns null unless both SizeX and SizeY are stored. setPreferredSize stores them as
        // autoboxed Integers, which matches the casts.
        if (getUserPreferences().containsKey("SizeX") && getUserPreferences().containsKey("SizeY")) {
            int width = ((Integer)getUserPreferences().get("SizeX")).intValue();
            int height = ((Integer)getUserPreferences().get("SizeY")).intValue();

            dimension = new Dimension(width, height);
        }

        return dimension;
    }

    public Point getPreferredLocation() {
        Point point = null;
        // Returns null unless both PosX and PosY are stored.
        if (getUserPreferences().containsKey("PosX") && getUserPreferences().containsKey("PosY")) {
            int x = ((Integer)getUserPreferences().get("PosX")).intValue();
            int y = ((Integer)getUserPreferences().get("PosY")).intValue();

            point = new Point(x, y);
        }

        return point;
    }

    public void setFavorites(Vector<String> aFavorites) {
        // The old value comes from getFavorites, so before anything is stored it is the
        // seven-entry default list. Setting those same seven entries compares equal and fires no
        // event.
        Object old = getFavorites();

        getUserPreferences().put("Favorites", aFavorites);

        firePropertyChange("Favorites", old, aFavorites);
    }

    public void setFavoritesVisible(boolean aVisible) {
        // This setter and the other boolean, size and location setters change only the cached
        // table and fire no event; they need store() to persist.
        getUserPreferences().put("Favorites_Visible", (aVisible ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setFilesVisible(boolean aVisible) {
        getUserPreferences().put("Files_Visible", (aVisible ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setTasksVisible(boolean aVisible) {
        getUserPreferences().put("Tasks_Visible", (aVisible ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setStickyNotesVisible(boolean aVisible) {
        getUserPreferences().put("Sticky_Notes_Visible", (aVisible ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setGridVisible(boolean aVisible) {
        getUserPreferences().put("Grid_Visible", (aVisible ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setSnapToGridEnabled(boolean aEnabled) {
        getUserPreferences().put("Snap_To_Grid_Enabled", (aEnabled ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setCustomTicketsVisible(boolean aVisible) {
        getUserPreferences().put("Custom_Tickets_Visible", (aVisible ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setQueueCollapsed(boolean aQueueCollapsed) {
        getUserPreferences().put("Queue_Collapsed", (aQueueCollapsed ? Boolean.TRUE : Boolean.FALSE));
    }

    public void setBackgroundImage(BufferedImage aBackgroundImage) {
        // The previous image becomes the event's old value.
        Image old = mBackgroundImage;

        byte[] bytes = null;
        // A null image leaves bytes null, and setValue receives null.
        if (aBackgroundImage != null) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ImageIO.write(aBackgroundImage, "png", ImageIO.createImageOutputStream(outputStream));

                bytes = outputStream.toByteArray();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        mBackgroundImage = aBackgroundImage;

        // Written straight away with setValue, without waiting for store().
        setValue(USER_BACKGROUND_IMAGE_KEY, bytes);

        // Among the setters in this class, only this one and setFavorites fire property changes.
        firePropertyChange("BackgroundImage", old, aBackgroundImage);
    }

    public void setMaximized(boolean aMaximized) {
        getUserPreferences().put("Maximized", aMaximized);
    }

    public void setPreferredSize(Dimension aDimension) {
        getUserPreferences().put("SizeX", aDimension.width);
        getUserPreferences().put("SizeY", aDimension.height);
    }

    public void setPreferredLocation(Point aPoint) {
        getUserPreferences().put("PosX", aPoint.x);
        getUserPreferences().put("PosY", aPoint.y);
    }

    ///////////
    // Internals

    protected void firePropertyChange(String aProperty, Object aOld, Object aNew) {
        if(mPropertyChangeSupport == null) {
            return;
        }
        // Two equal non-null values fire nothing. A change to or from null always fires.
        if(aOld != null && aNew != null && aOld.equals(aNew)) {
            return;
        }
        mPropertyChangeSupport.firePropertyChange(aProperty, aOld, aNew);
    }

    private Hashtable<Object, Object> getUserPreferences() {
        if(mUserPreferences == null) {
            // Loaded on first use and reused by every getter and setter until store() clears it.
            mUserPreferences = getPreferences(USER_PREFERENCES_KEY);
        }
        return mUserPreferences;
    }

    private void setUserPreferences(Hashtable<Object, Object> aUserPreferences) {
        setPreferences(USER_PREFERENCES_KEY, aUserPreferences);
    }

}
