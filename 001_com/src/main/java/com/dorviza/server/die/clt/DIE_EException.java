/*
 * Defines a server-side exception type and two variants for names that already exist, all of which
 * serialize through the BG stream format. Each class layer's BG_Pack wraps its superclass's output
 * in a header and trailer named after that superclass. A variant's packed form therefore nests
 * DIE_EException markers around BG_EException markers around the base content, and BG_UnPack must
 * strip them in the same order.
 */
package com.dorviza.server.die.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

public class DIE_EException extends BG_EException
{
  public DIE_EException()
  {
    // Nested variants run this constructor first, so their own constructors must overwrite the
    // subclass name afterwards, as they do.
    SetSubClassName(DIE_EException.class.getSimpleName());
  }

  public void BG_Pack(BG_IOutputStream pOut) throws IOException
  {
    // The markers carry the BG_EException name, not this class's, because they bracket the
    // superclass's packed fields.
    pOut.InsertClassHeader(BG_EException.class.getSimpleName());
    super.BG_Pack(pOut);
    pOut.InsertClassTrailer(BG_EException.class.getSimpleName());
  }

  public void BG_UnPack(BG_IInputStream pIn) throws IOException
  {
    // Extraction mirrors BG_Pack step for step; changing either side alone breaks a pack/unpack
    // round trip.
    pIn.ExtractClassHeader(BG_EException.class.getSimpleName());
    super.BG_UnPack(pIn);
    pIn.ExtractClassTrailer(BG_EException.class.getSimpleName());
  }

  public static class GridNameExists
      extends DIE_EException
  {
    public GridNameExists(String pGridName)
    {
      // The conflicting grid name is kept as the exception's data, which getName casts back to
      // String.
      SetData(pGridName);
      SetSubClassName(DIE_EException.GridNameExists.class.getSimpleName());
    }

    public String getName()
    {
      return (String) GetData();
    }

    public void BG_Pack(BG_IOutputStream pOut) throws IOException
    {
      // This calls DIE_EException.BG_Pack inside these markers, giving two nested layers of header
      // and trailer.
      pOut.InsertClassHeader(DIE_EException.class.getSimpleName());
      super.BG_Pack(pOut);
      pOut.InsertClassTrailer(DIE_EException.class.getSimpleName());
    }

    public void BG_UnPack(BG_IInputStream pIn) throws IOException
    {
      pIn.ExtractClassHeader(DIE_EException.class.getSimpleName());
      super.BG_UnPack(pIn);
      pIn.ExtractClassTrailer(DIE_EException.class.getSimpleName());
    }

  }

  public static class DieNameExists
      extends DIE_EException
  {
    public DieNameExists(String pDieName)
    {
      // This has the same layout as GridNameExists; only the subclass name set on the next line
      // differs.
      SetData(pDieName);
      SetSubClassName(DIE_EException.DieNameExists.class.getSimpleName());
    }

    public String getName()
    {
      return (String) GetData();
    }

    public void BG_Pack(BG_IOutputStream pOut) throws IOException
    {
      pOut.InsertClassHeader(DIE_EException.class.getSimpleName());
      super.BG_Pack(pOut);
      pOut.InsertClassTrailer(DIE_EException.class.getSimpleName());
    }

    public void BG_UnPack(BG_IInputStream pIn) throws IOException
    {
      pIn.ExtractClassHeader(DIE_EException.class.getSimpleName());
      super.BG_UnPack(pIn);
      pIn.ExtractClassTrailer(DIE_EException.class.getSimpleName());
    }

  }

}
