/*
 * Fingerprints a group tree by feeding each node's path and type bytes into an MD5 digest, parent
 * before children, and keeps the hex result computed once in the constructor.
 */
package com.britevio.shared.utils;

public class GroupTreeObjectMD5
{
   private String md5 = "";

   public GroupTreeObjectMD5 (GroupTreeObject tree)
   {
      MD5 md5digest = new MD5 ();
      append (md5digest, tree);
      md5 = ShabalUtils.getHex (md5digest);
   }

   public String getMD5 ()
   {
      return md5;
   }
   
   private void append (MD5 md5, GroupTreeObject gto)
   {
      md5.update (gto.getPath ().getBytes ());
      md5.update (gto.getType ().getBytes ());
      if (gto.hasElements ())
      {
         for (GroupTreeObject gtoChild : gto.getElements ())
         {
            append (md5, gtoChild);
         }
      }
   }
}
