package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.util.Bytes;

import java.util.HashMap;
import java.util.Map;

/**
 * DAP verification key set that can build DAP blocks for a CAP file or from raw block data.
 */
public interface IGpDapVerificationKeySet extends IGpKeySet, IGpDapBlockParameter
{
   /**
    * DAP scheme.
    */
   static public class DapAlgorithm
   {
      // PRIVATE:


      private static Map _nameMap = new HashMap();

      private String _name;
      
      
      /**
       * Each constant registers itself by name. _nameMap is declared above the constants, so it is
       * initialized first; moving it below them would make these puts fail during class
       * initialization.
       */
      private DapAlgorithm(String name)
      {
         _name = name;
         _nameMap.put(name, this);
      }

      // PUBLIC:

      public final static DapAlgorithm Rsa = new DapAlgorithm("RSA");
      public final static DesDapAlgorithm DesEde = new DesDapAlgorithm("DESede");
      public final static DesDapAlgorithm DesRetail = new DesDapAlgorithm("DESretail");


      /**
       * Exact, case-sensitive lookup of "RSA", "DESede" or "DESretail". An unknown or null name
       * throws IllegalArgumentException.
       */
      public static DapAlgorithm from(String name)
      {
         DapAlgorithm algorithm = (DapAlgorithm)_nameMap.get(name);
         if (algorithm == null)
            throw new IllegalArgumentException("invalid algorithm name");
         return algorithm; 
      }


      public @Override String toString()
      {
         return _name;
      }
   }


   /**
    * Marks the DES-based schemes so callers can tell them apart by type. Its private constructor
    * means only the two constants above exist.
    */
   class DesDapAlgorithm extends DapAlgorithm
   {
      private static final long serialVersionUID = -747162495899197261L;

      // PRIVATE:


      private DesDapAlgorithm(String name)
      {
         super(name);
      }
   }


   /**
    * Creates a DAP block for a CAP file.
    * @param capFile CAP file.
    * @param gpVersion GlobalPlatform version.
    * @return Returns the DAP block.
    */
   GpDapVerificationBlock createDapBlock(ICapFile capFile, GpVersion gpVersion);


   /**
    * Creates a DAP block from the specified data.
    * @param dapBlockData DAP block data.
    * @return Returns the DAP block.
    */
   GpDapVerificationBlock createDapBlock(Bytes dapBlockData);


   /**
    * Return the DAP algorithm of this DAP verification key set.
    * @return Returns the DAP algorithm of this DAP verification key set.
    */
   DapAlgorithm getDapAlgorithm();
}
