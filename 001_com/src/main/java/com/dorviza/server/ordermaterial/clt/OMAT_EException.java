/*
 * Defines the exception type for the order material element and a nested subtype that carries a
 * clashing material name. Each class brackets its parent's packed data with a header and trailer
 * named after that parent, so BG_Pack and BG_UnPack must keep the same order.
 */
package com.dorviza.server.ordermaterial.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

/** Exceptions that can occur in the Order Material server element
  */
public class OMAT_EException extends BG_EException
{
  public OMAT_EException() { SetSubClassName(OMAT_EException.class.getSimpleName()); }

  @Override
  public void BG_Pack(BG_IOutputStream pOS) throws java.io.IOException
  { 
    // The header and trailer name the parent class, so a reader unpacking the stream checks that
    // the base data sits between matching markers.
    pOS.InsertClassHeader(BG_EException.class.getSimpleName());
    super.BG_Pack(pOS);
    pOS.InsertClassTrailer(BG_EException.class.getSimpleName());
  }
  
  @Override
  public void BG_UnPack(BG_IInputStream pIS) throws java.io.IOException
  { 
    pIS.ExtractClassHeader(BG_EException.class.getSimpleName());
    super.BG_UnPack(pIS);
    pIS.ExtractClassTrailer(BG_EException.class.getSimpleName());
  }


  
  public static class OrderMaterialNameExists extends OMAT_EException
  {
    /**
     * The clashing name is stored as the exception's data, and getName casts it back to String.
     */
    public OrderMaterialNameExists(String pOrderMaterialName) { SetData(pOrderMaterialName); SetSubClassName(OMAT_EException.OrderMaterialNameExists.class.getSimpleName()); }    
    public String getName() { return (String) GetData(); }

    @Override
    public void BG_Pack(BG_IOutputStream pOS) throws IOException {
      // This nests inside the parent's markers, so the stream reads: OMAT_EException header,
      // BG_EException header, base data, BG_EException trailer, OMAT_EException trailer.
      pOS.InsertClassHeader(OMAT_EException.class.getSimpleName());
      super.BG_Pack(pOS);
      pOS.InsertClassTrailer(OMAT_EException.class.getSimpleName());    
    }

    @Override
    public void BG_UnPack(BG_IInputStream pIS) throws IOException {
      pIS.ExtractClassHeader(OMAT_EException.class.getSimpleName());
      super.BG_UnPack(pIS);
      pIS.ExtractClassTrailer(OMAT_EException.class.getSimpleName());    
    }
  }
}
