/*
 * Client-side proxy to a remote service, reached through the BGM_TClient middleware under the
 * service name "StoreAgent". It also defines a family of exceptions that can be serialized across
 * that channel. Each exception layer writes its superclass's state between a class header and
 * trailer named after that superclass, so a subclass's packed form nests the parent's framing
 * inside its own. Unpacking must consume the same markers in the same order. The one remote
 * operation goes through the inherited RPC call.
 */
package com.dorviza.server.storeagent.client;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

public class STAG_TProxy extends BGM_TClient {

    /**
     * The host name goes to the BGM_TClient constructor together with the fixed service name, and
     * name-lookup and I/O failures can surface from there.
     */
    public STAG_TProxy( String aHostName ) throws UnknownHostException, IOException, Exception {
        super( aHostName, "StoreAgent" );
    }

    /**
     * Base of the exception family. Packing brackets the BG_EException state with markers named
     * "BG_EException", so only BG_UnPack, which expects exactly those markers around the same
     * content, can read it back.
     */
    public static class STAG_EException extends BG_EException {

        private static final long serialVersionUID = 1L;

        @Override
        public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
            aStream.InsertClassHeader( BG_EException.class.getSimpleName() );
            super.BG_Pack( aStream );
            aStream.InsertClassTrailer( BG_EException.class.getSimpleName() );
        }

        @Override
        public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
            aStream.ExtractClassHeader( BG_EException.class.getSimpleName() );
            super.BG_UnPack( aStream );
            aStream.ExtractClassTrailer( BG_EException.class.getSimpleName() );
        }
    }

    /**
     * Like its siblings below, this adds no fields. Its own framing uses the name
     * "STAG_EException", and the call to super adds the inner "BG_EException" frame, so the stream
     * holds STAG_EException{BG_EException{...}}.
     */
    public static class STAG_ENoInternetAccess extends STAG_EException {

        private static final long serialVersionUID = 1L;

        @Override
        public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
            aStream.InsertClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_Pack( aStream );
            aStream.InsertClassTrailer( STAG_EException.class.getSimpleName() );
        }

        @Override
        public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
            // Extraction mirrors BG_Pack step for step, so changing the order or name of a marker
            // in one method but not the other breaks unpacking.
            aStream.ExtractClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_UnPack( aStream );
            aStream.ExtractClassTrailer( STAG_EException.class.getSimpleName() );
        }
    }

    public static class STAG_EStoreDown extends STAG_EException {

        private static final long serialVersionUID = 1L;

        @Override
        public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
            aStream.InsertClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_Pack( aStream );
            aStream.InsertClassTrailer( STAG_EException.class.getSimpleName() );
        }

        @Override
        public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
            aStream.ExtractClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_UnPack( aStream );
            aStream.ExtractClassTrailer( STAG_EException.class.getSimpleName() );
        }
    }

    public static class STAG_EDownloadFailed extends STAG_EException {
        private static final long serialVersionUID = 1L;

        @Override
        public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
            aStream.InsertClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_Pack( aStream );
            aStream.InsertClassTrailer( STAG_EException.class.getSimpleName() );
        }

        @Override
        public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
            aStream.ExtractClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_UnPack( aStream );
            aStream.ExtractClassTrailer( STAG_EException.class.getSimpleName() );
        }
    }

    public static class STAG_EInstallFailed extends STAG_EException {
        private static final long serialVersionUID = 1L;

        @Override
        public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
            aStream.InsertClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_Pack( aStream );
            aStream.InsertClassTrailer( STAG_EException.class.getSimpleName() );
        }

        @Override
        public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
            aStream.ExtractClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_UnPack( aStream );
            aStream.ExtractClassTrailer( STAG_EException.class.getSimpleName() );
        }
    }

    /**
     * This is the only subclass with a message constructor. SetMessage is inherited and sets the
     * text the exception carries.
     */
    public static class STAG_EVersionMismatch extends STAG_EException {
        private static final long serialVersionUID = 1L;

        public STAG_EVersionMismatch( String msg ) {
            super();
            SetMessage( msg );
        }

        @Override
        public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
            aStream.InsertClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_Pack( aStream );
            aStream.InsertClassTrailer( STAG_EException.class.getSimpleName() );
        }

        @Override
        public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
            aStream.ExtractClassHeader( STAG_EException.class.getSimpleName() );
            super.BG_UnPack( aStream );
            aStream.ExtractClassTrailer( STAG_EException.class.getSimpleName() );
        }
    }

    /**
     * Locale must be non-null because toString is called on it; for example, Locale.GERMANY is
     * sent as "de_DE". The call sends a fixed numeric argument, the operation name "install" and a
     * three-element array whose first entry is "workflows".
     */
    public void installSampleWorkflows( String fileName, Locale locale ) throws Exception {
        RPC( 108000000, "install", new Object[] { "workflows", fileName, locale.toString() } );
    }
}
