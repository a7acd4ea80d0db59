/*
 * A Swing label that shows the localized viewing status of one file and opens that file in a
 * viewer when clicked. Each setter stores its value and then calls update, which, while
 * auto-retrieval is on, fetches missing file info through the proxy and asks the viewer handler
 * for a state; it then derives viewability and the label text from that state. Bitmap files have
 * the states 1, 2 and 3 remapped to 4, 5 and 6. The mouse handler shows a hand cursor on the
 * window while over a viewable label, and runs the viewer under a global busy indicator.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.JLabel;

public class PL_TViewLabel extends JLabel implements BG_IFreeable
{
    /**
     * State before any check has run; update only queries the viewer handler while the state has
     * this value.
     */
    public final static byte sVFUnknown                 = -1;
    /**
     * Set when the handler reports the file as not viewable; the label text is then empty.
     */
    public final static byte sVFUnviewable              = -2;

    private Cursor              iOldCursor;
    private FS_IViewerHandler   iViewerHandler;
    private FS_TProxy           iFSProxy;
    private BG_TURL             iURL;
    private BG_TFileInfo        iFileInfo;
    private byte                iViewState = sVFUnknown;
    /**
     * Recomputed from iViewState on every update; the mouse handler reads it for the cursor and
     * for clicks.
     */
    private boolean             iViewable = false;
    /**
     * When false, update never calls the proxy or the handler, so info and state change only
     * through the setters.
     */
    private boolean             iAutoRetrieveInfo = true;
    private MouseHandler        iMouseHandler = new MouseHandler();

    public PL_TViewLabel()
    {
        addMouseListener(iMouseHandler);
    }

    public void setAutoUpdate(boolean aAutoUpdate)
    {
        this.iAutoRetrieveInfo = aAutoUpdate;
    }

    public void setViewerHandler(FS_IViewerHandler aViewerHandler)
    {
        this.iViewerHandler = aViewerHandler;
    }

    public void setFSProxy(FS_TProxy aFSProxy)
    {
        this.iFSProxy = aFSProxy;
    }
    
    public boolean isViewable()
    {
        return iViewable;
    }

    /**
     * Clearing info and state is needed because update only fetches info while it is null and only
     * checks while the state is unknown; otherwise the previous file's data would stay.
     */
    public void setUrl(BG_TURL aURL)
    {
        iURL = aURL;
        iFileInfo = null;
        iViewState = sVFUnknown;
        iViewable = false;

        update();
    }

    public void setFileInfo(BG_TFileInfo aFileInfo)
    {
        iFileInfo = aFileInfo;
        // Remaps the current state against the new info, so state 2 with bitmap info becomes 5.
        iViewState = getUpdatedViewState(iViewState, aFileInfo);

        update();
    }

    public void setViewState(byte aViewState)
    {
        iViewState = getUpdatedViewState(aViewState, iFileInfo);

        update();
    }

    public void BGFree()
    {
        removeMouseListener(iMouseHandler);
    }

    private void update()
    {
        // A null URL makes retrieveFileInfo return null, leaving the info unset.
        if (iAutoRetrieveInfo && iFileInfo == null && iFSProxy != null)
        {
            iFileInfo = retrieveFileInfo(iURL);
        }

        // If the handler throws, the trace is printed and the state stays unknown, so the next
        // update tries again.
        if (iAutoRetrieveInfo && iViewState == sVFUnknown && iViewerHandler != null && iURL != null && iFileInfo != null)
        {
            try
            {
                if (iViewerHandler.IsViewable(iFileInfo))
                {
                    iViewState = verifyViewFiles(iViewerHandler, iFileInfo);
                }
                else
                {
                    iViewState = sVFUnviewable;
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        iViewable = isViewable(iViewState);
        setText(getDisplayName(iViewState));
    }

    private BG_TFileInfo retrieveFileInfo(BG_TURL aURL)
    {
        if (aURL == null)
        {
            return null;
        }

        BG_TFileInfo result = null;

        try
        {
            Hashtable query = new Hashtable(2);

            query.put("Info", BG_TAnyNull.sInstance);

            // Asks the proxy for the "Info" entry only; any failure, including a result that is
            // not a file info, is printed and yields null.
            result = (BG_TFileInfo)iFSProxy.Query(iURL, query).get("Info");
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return result;
    }

    // Bitmaps map the ok, invalid and outdated states (1, 2, 3) to their dynamic-check variants (4, 5, 6)
    private byte getUpdatedViewState(byte aViewState, BG_TFileInfo aFileInfo)
    {
        byte result = aViewState;

        // The type check ignores case; states outside 1 to 3, including the negative ones and the
        // already mapped 4 to 6, pass through unchanged, so applying the mapping twice is
        // harmless.
        if (aFileInfo != null && "CDI_Bitmap".equalsIgnoreCase(aFileInfo.GetFileType()))
        {
            if (result == 1)
            {
                result = 4;
            }
            else if (result == 2)
            {
                result = 5;
            }
            else if (result == 3)
            {
                result = 6;
            }
        }

        return result;
    }

    private byte verifyViewFiles(FS_IViewerHandler aViewerHandler, BG_TFileInfo aFileInfo) throws Exception
    {
        // The handler's raw state goes through the bitmap mapping, so a bitmap reported as 3
        // becomes 6.
        return getUpdatedViewState(aViewerHandler.VerifyViewFiles(aFileInfo.GetURL()), aFileInfo);
    }

    private boolean isViewable(byte aViewState)
    {
        // Only 1, 2 and 4 count as viewable; 3, 5, 6 and the negative states do not.
        switch (aViewState)
        {
            case 1:
            case 2:
            case 4:
                return true;

            default:
                return false;
        }
    }

    private String getDisplayName(byte aState)
    {
        switch (aState)
        {
            case sVFUnknown:
                return Loc.translate("appl.cap.vw_vfunkn");

            case 4:
                return Loc.translate("appl.cap.vw_dfvfok");

            case 5:
                return Loc.translate("appl.cap.vw_dfvfnone");

            case 6:
                return Loc.translate("appl.cap.vw_dfvfoutd");

            case 2:
                return Loc.translate("appl.cap.vw_vfnone");

            case 3:
                return Loc.translate("appl.cap.vw_vfoutd");

            case 1:
                return Loc.translate("appl.cap.vw_vfok");
        }

        // sVFUnviewable and any other state
        return "";
    }

    private class MouseHandler implements MouseListener
    {
        public void mouseExited(MouseEvent aEvent)
        {
            // Restores the cursor saved on entry, which is only stored when the label was
            // viewable.
            Window win = (Window)BGUtilities.WOAForComponent(aEvent.getComponent());

            if (iOldCursor != null && win != null)
            {
                win.setCursor(iOldCursor);
            }
        }

        public void mouseEntered(MouseEvent aEvent)
        {
            if (iViewable)
            {
                Window win = (Window)BGUtilities.WOAForComponent(aEvent.getComponent());

                if (win != null)
                {
                    // Saves the window cursor so that mouseExited can put it back.
                    iOldCursor = win.getCursor();
                    win.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        }

        public void mouseClicked(MouseEvent aEvent)
        {
            // Uses the label's own window as the busy target and the viewer's parent.
            Window browseWin = (Window)BGUtilities.WOAForComponent(PL_TViewLabel.this);

            // The finally block turns the busy state off even when the viewer throws.
            BGUtilities.setGlobalBusyOn(browseWin);

            try
            {
                if (iViewable && iViewerHandler != null && iFileInfo != null)
                {
                    iViewerHandler.View(browseWin, new BG_TFileInfo [] {iFileInfo});
                }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
                // Shows the exception message to the user, anchored on this label.
                Msg.error(PL_TViewLabel.this, e.getMessage());
            }
            finally
            {
                BGUtilities.setGlobalBusyOff(browseWin);
            }
        }

        /**
         * Required by MouseListener; pressing and releasing do nothing.
         */
        public void mousePressed(MouseEvent aEvent)
        {
        }

        public void mouseReleased(MouseEvent aEvent)
        {
        }
    }
}
