/*
 * Defines the die module's exception type and three subtypes, each carrying a name string as the
 * base exception's data. Constructors record a subclass name through SetSubClassName, and the
 * subtypes' named constructors overwrite the name set by DIE_EException's constructor with their
 * own. Packing nests class markers: a subtype writes a DIE_EException header, then
 * DIE_EException.BG_Pack writes a BG_EException header around the base fields, and the trailers
 * close in reverse order; unpacking checks the same markers in the same order.
 */
package com.dorviza.server.die.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

public class DIE_EException
extends BG_EException
{
    /*
     * Constructors
     */
    public DIE_EException()
    {
        // Runs first for every subtype too, so a subtype built with its no-argument constructor
        // keeps DIE_EException as its subclass name.
        SetSubClassName(DIE_EException.class.getSimpleName());
    }
    
    /*
     * Interface
     */
    
    public static class DieNameExists extends DIE_EException
    {
        public DieNameExists()
        {
        }
        
        public DieNameExists(String aName)
        {
            // The implicit super() has already set DIE_EException as the subclass name; this
            // replaces it with DieNameExists, and the name stored as data is what getName returns.
            SetData(aName);
            SetSubClassName(DieNameExists.class.getSimpleName());
        }
     
        public String getName()
        {
            // Casts the stored data back to String.
            return (String)GetData();
        }

        public void BG_Pack(BG_IOutputStream anOutputStream)
        throws IOException
        {
            // The marker name is DIE_EException rather than DieNameExists, so all three subtypes
            // write identical markers, and BG_UnPack must extract the same name before and after
            // super's fields.
            anOutputStream.InsertClassHeader(DIE_EException.class.getSimpleName());

            super.BG_Pack(anOutputStream);

            anOutputStream.InsertClassTrailer(DIE_EException.class.getSimpleName());
        }

        public void BG_UnPack(BG_IInputStream anInputStream)
        throws IOException
        {
            anInputStream.ExtractClassHeader(DIE_EException.class.getSimpleName());

            super.BG_UnPack(anInputStream);

            anInputStream.ExtractClassTrailer(DIE_EException.class.getSimpleName());
        }
    }
    
    public static class GridNameExists extends DIE_EException
    {
        public GridNameExists()
        {
        }
        
        public GridNameExists(String aName)
        {
            SetData(aName);
            SetSubClassName(GridNameExists.class.getSimpleName());
        }
     
        public String getName()
        {
            return (String)GetData();
        }

        public void BG_Pack(BG_IOutputStream anOutputStream)
        throws IOException
        {
            anOutputStream.InsertClassHeader(DIE_EException.class.getSimpleName());

            super.BG_Pack(anOutputStream);

            anOutputStream.InsertClassTrailer(DIE_EException.class.getSimpleName());
        }

        public void BG_UnPack(BG_IInputStream anInputStream)
        throws IOException
        {
            anInputStream.ExtractClassHeader(DIE_EException.class.getSimpleName());

            super.BG_UnPack(anInputStream);

            anInputStream.ExtractClassTrailer(DIE_EException.class.getSimpleName());
        }
    }

    public static class InvalidTemplate extends DIE_EException
    {
        public InvalidTemplate()
        {
        }
        
        public InvalidTemplate(String aName)
        {
            SetData(aName);
            SetSubClassName(InvalidTemplate.class.getSimpleName());
        }
     
        public String getName()
        {
            return (String)GetData();
        }

        public void BG_Pack(BG_IOutputStream anOutputStream)
        throws IOException
        {
            anOutputStream.InsertClassHeader(DIE_EException.class.getSimpleName());

            super.BG_Pack(anOutputStream);

            anOutputStream.InsertClassTrailer(DIE_EException.class.getSimpleName());
        }

        public void BG_UnPack(BG_IInputStream anInputStream)
        throws IOException
        {
            anInputStream.ExtractClassHeader(DIE_EException.class.getSimpleName());

            super.BG_UnPack(anInputStream);

            anInputStream.ExtractClassTrailer(DIE_EException.class.getSimpleName());
        }
    }

    public void BG_Pack(BG_IOutputStream anOutputStream)
    throws IOException
    {
        // Wraps the base BG_EException fields in markers named after BG_EException, forming the
        // inner layer of a subtype's packed form.
        anOutputStream.InsertClassHeader(BG_EException.class.getSimpleName());

        super.BG_Pack(anOutputStream);
        
        anOutputStream.InsertClassTrailer(BG_EException.class.getSimpleName());
    }
    
    public void BG_UnPack(BG_IInputStream anInputStream)
    throws IOException
    {
        anInputStream.ExtractClassHeader(BG_EException.class.getSimpleName());

        super.BG_UnPack(anInputStream);

        anInputStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
    }
}
