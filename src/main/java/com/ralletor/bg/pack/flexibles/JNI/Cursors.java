/*
 * Builds a table of AWT cursors once, when the class initialises, and serves them by integer id.
 * The ids are supplied by native code for fixed cursor names. For each name the static block asks
 * getCursorID for the id, then stores either the platform default cursor or a custom cursor made
 * from an icon image through Icons and the default Toolkit. After initialisation nothing is added
 * or removed, so getCursor is a plain map read.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class Cursors extends jniObject
{
   /**
    * Native mapping from a cursor name to the id that callers later pass to getCursor.
    */
   private static native int getCursorID(String name);
   /**
    * Returns null for an id that was never registered, and also for one whose image was missing,
    * because makeCustomCursor stored null for it.
    */
   public static Cursor getCursor( int id )
   {
      return iCursors.get( id );
   }
   
   /**
    * Takes the image from the Icons cache and makes a cursor whose active point is hotspot; a
    * missing icon yields null instead of an exception.
    */
   private static Cursor makeCustomCursor(String imagename,
                                          Point hotspot,
                                          String description)
   {
      ImageIcon icon;
      icon = Icons.getIcon( imagename );
      if ( icon == null ) return null;
      Image image = icon.getImage();
      return Toolkit.getDefaultToolkit().createCustomCursor( image,
                                                             hotspot, 
                                                             description );
   }
   /**
    * Must stay above the static block: static initialisers run in textual order, so placed below
    * it this map would still be null at the first put.
    */
   private static HashMap<Integer, Cursor> iCursors = new HashMap<Integer,Cursor>();
   /**
    * Runs on first use of Cursors and calls native code, so the native implementation must be
    * linked by then or UnsatisfiedLinkError is thrown. If two names return the same id, the later
    * put replaces the earlier cursor.
    */
   static
   {
      iCursors.put(getCursorID("DEFAULT_CURSOR"),
                           Cursor.getDefaultCursor());
      // Hotspots differ per image: (1,1) for align and rotate, (10,10) for the two pan cursors,
      // (14,14) for the three zoom cursors and (16,16) for the rest.
      iCursors.put(getCursorID("ALIGN_CURSOR"),
                           makeCustomCursor("cursor_align.png",
                                            new Point(1,1),
                                            "Align Cursor"));
      iCursors.put(getCursorID("FREEZE_CURSOR"),
                           makeCustomCursor("cursor_freeze.png",
                                            new Point(16,16),
                                            "Freeze Cursor"));
      iCursors.put(getCursorID("DEFROST_CURSOR"),
                           makeCustomCursor("cursor_freeze_remove.png",
                                            new Point(16,16),
                                            "Defrost Cursor"));
      iCursors.put(getCursorID("FOLDLINE_CURSOR"),
                           makeCustomCursor("cursor_foldline.png",
                                            new Point(16,16),
                                            "Fold Line Cursor"));
      iCursors.put(getCursorID("FOLDLINE_SNAPPOINT_CURSOR"),
                           makeCustomCursor("cursor_foldline_snappoint.png",
                                            new Point(16,16),
                                            "Fold Line Snap To Point Cursor"));
      iCursors.put(getCursorID("FOLDLINE_SNAPLINE_CURSOR"),
                           makeCustomCursor("cursor_foldline_snapline.png",
                                            new Point(16,16),
                                            "Fold Line Snap To Line Cursor"));
      iCursors.put(getCursorID("PULLER_CURSOR"),
                           makeCustomCursor("cursor_puller.png",
                                            new Point(16,16),
                                            "Puller Cursor"));
      iCursors.put(getCursorID("PULLER_SNAPPOINT_CURSOR"),
                           makeCustomCursor("cursor_puller_snappoint.png",
                                            new Point(16,16),
                                            "Puller Snap To Point Cursor"));
      iCursors.put(getCursorID("PAN_CURSOR"),
                           makeCustomCursor("cursor_pan.png",
                                            new Point(10,10),
                                            "Pan Cursor"));
      iCursors.put(getCursorID("PAN_GRAB_CURSOR"),
                           makeCustomCursor("cursor_pan_grab.png",
                                            new Point(10,10),
                                            "Pan Grab Cursor"));
      iCursors.put(getCursorID("ROTATE_CURSOR"),
                           makeCustomCursor("cursor_rotate.png",
                                            new Point(1,1),
                                            "Rotate Cursor"));
      iCursors.put(getCursorID("2D_ZOOM_CURSOR"),
                           makeCustomCursor("cursor_2d_zoom.png",
                                            new Point(14,14),
                                            "2D Zoom Cursor"));
      iCursors.put(getCursorID("2D_ZOOM_OUT_CURSOR"),
                           makeCustomCursor("cursor_2d_zoom_out.png",
                                            new Point(14,14),
                                            "2D Zoom-Out Cursor"));
      iCursors.put(getCursorID("3D_ZOOM_CURSOR"),
                           makeCustomCursor("cursor_3d_zoom.png",
                                            new Point(14,14),
                                            "3D Zoom Cursor"));
      iCursors.put(getCursorID("MESH_CURSOR"),
                           makeCustomCursor("cursor_mesh.png",
                                            new Point(16,16),
                                            "Mesh Cursor"));
      iCursors.put(getCursorID("MESH_REMOVE_CURSOR"),
                           makeCustomCursor("cursor_mesh_remove.png",
                                            new Point(16,16),
                                            "Mesh Remove Cursor"));
   }
   
}
