/*
 * Holds one named remote-approval site configuration as a BG_TTree and moves it to and from the
 * CFS configuration server through CFS_TProxy. The static methods read the tree at "Remote
 * Approval Sites/Instances", whose children are the saved instances keyed by name, and wrap each
 * child in a ConfigInstance. Each getter and setter maps one fixed key to a child node of the
 * wrapped tree through getObject and setObject. Changes stay local until writeToCFS stores the
 * tree under the directory path plus the site name. The connector password is kept only as a
 * DES-encrypted data block.
 */
package com.ralletor.bg.print.publish.utils;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * This is a wrapper over ConfigServer so that users of the Remote Approval and Publish GUI Api
 * can easily save and load settings while working with the GUI Api.
 * 
 */
public class ConfigInstance {

    // DES key used to encrypt the stored connector password
    private static final byte []sKey = {0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Child-node keys inside an instance tree; each names one setting that getObject reads and
     * setObject writes.
     */
    private static final String sClass = "Class";
    private static final String sID="ID";
    private static final String sConnectorURL = "ConnectorURL";
    private static final String sConnectorUserName = "ConnectorUserName";
    private static final String sConnectorPassword = "ConnectorPassword";
    private static final String sWebSite = "Website";
    private static final String sMethod = "Method";
    private static final String sJMSServerUrlKey = "JMSServerUrlKey";
    private static final String sJMSPingPeriodKey = "JMSPingPeriodKey";
    private static final String sJMSTimeoutKey = "JMSTimeoutKey";
    private static final String sJMSRestIntervalKey = "JMSRestIntervalKey";

    /**
     * Parent path read by the lookup methods; its direct children are the saved instances.
     */
    public static String sInstancesKey = "Remote Approval Sites/Instances";
    /**
     * Same path with a trailing slash, so a site name can be appended directly to form the key
     * that writeToCFS passes to SetAt.
     */
    public static String sInstancesDirKey = "Remote Approval Sites/Instances/";

    /**
     * Backing tree for every accessor; getObject and setObject dereference it, so it must be set
     * before any getter or setter is called.
     */
    private BG_TTree iTree;
    private String iName;

    /**
     * Runs DES in ECB mode with PKCS5 padding over the whole array in one doFinal call; mode is
     * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. A new Cipher is built on each call, so no cipher
     * state is shared between calls.
     */
    private static byte[] crypt(int mode, byte[] data)
        throws Exception
    {
        SecretKeySpec sk = new SecretKeySpec(sKey, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, sk);
        return cipher.doFinal(data);
    }

    /**
     * Get a specific instance from the CFS server, by name
     * @param aCFSProxy
     * @param aName
     * @return The instance, if it exists under the given name
     * @throws Exception
     */
    public static ConfigInstance readFromCFS(CFS_TProxy aCFSProxy, String aName)
        throws Exception
    {
        // A missing or non-tree value is treated as "no instances" and gives null.
        Object cr = aCFSProxy.Get(sInstancesKey);
        if (cr == null || !(cr instanceof BG_TTree))
        {
            return null;
        }
        // Lookup is by child name, the same name writeToCFS appends to the directory key.
        BG_TTree inst = ((BG_TTree)cr).GetChild(aName);
        if (inst==null)
        {
            return null;
        }
        return new ConfigInstance(inst, aName);
    }

    /**
     * Save a ConfigInstance object to the CFS Server
     * @param aCFSProxy
     * @param aInst
     * @throws Exception
     */
    public static void writeToCFS(CFS_TProxy aCFSProxy, ConfigInstance aInst)
        throws Exception
    {
        if (aInst == null)
            throw new IllegalArgumentException("ConfigInstance is null");
        
        // Uses the name stored on the instance; one made with the one-argument constructor needs
        // setName first, or the overload below throws for a null site name.
        writeToCFS(aCFSProxy, aInst.getName(), aInst);
    }
    
    /**
     * Save a ConfigInstance object to the CFS Server
     * @param aCFSProxy
     * @param aSiteName
     * @param aInst
     * @throws Exception
     */
    public static void writeToCFS(CFS_TProxy aCFSProxy, String aSiteName, ConfigInstance aInst)
            throws Exception
    {
        if (aCFSProxy == null)
            throw new IllegalArgumentException("CFS proxy is null");
        // A blank name such as "  " is rejected too, because trimming leaves length zero.
        if (aSiteName == null || aSiteName.trim().length() == 0)
            throw new IllegalArgumentException("sitename is null or empty");
        if (aInst == null)
            throw new IllegalArgumentException("ConfigInstance is null");
       
        BG_TTree t = aInst.getTree();
        if (t == null)
            throw new IllegalArgumentException("ConfigInstance tree is null");
       
        // Replaces whatever is stored at that path with this instance tree.
        aCFSProxy.SetAt(sInstancesDirKey + aSiteName, t);
    }

    /**
     * Get a specific instance from the CFS server, by id
     * @param aCFSProxy
     * @param aID
     * @return The instance, if one exists with the given id
     * @throws Exception
     */
    public static ConfigInstance findInCFS(CFS_TProxy aCFSProxy, String aID)
        throws Exception
    {
        // Unlike readFromCFS, this matches on the stored ID setting rather than the child name, so
        // aID must be non-null.
        Object cr = aCFSProxy.Get(sInstancesKey);
        if (cr == null || !(cr instanceof BG_TTree))
        {
            return null;
        }
        BG_TTree tr = (BG_TTree)cr;
        String[] instancenames = tr.GetChildrenList();
        if (instancenames==null)
        {
            return null;
        }
        // Linear scan in the order GetChildrenList returns; the first instance whose ID equals aID
        // is returned, and null means none matched.
        for (int i = 0; i < instancenames.length; i++)
        {
            BG_TTree inst = tr.GetChild(instancenames[i]);
            if (inst!=null)
            {
                ConfigInstance ci = new ConfigInstance(inst, instancenames[i]);
                if (aID.equals(ci.getID()))
                {
                    return ci;
                }
            }
        }
        return null;
    }

    /**
     * Return the names of all ConfigInstances saved in the CFS Server
     * @param aCFSProxy
     * @return an array of names
     * @throws Exception
     */
    public static String [] getInstanceNames(CFS_TProxy aCFSProxy)
        throws Exception
    {
        Object cr = aCFSProxy.Get(sInstancesKey);
        if (cr == null || !(cr instanceof BG_TTree))
        {
            return null;
        }
        return ((BG_TTree)cr).GetChildrenList();

    }

    /**
     * Return all ConfigInstances saved in the CFS Server
     * @param aCFSProxy
     * @return an array of instances
     * @throws Exception
     */
    public static ConfigInstance [] getInstances(CFS_TProxy aCFSProxy)
        throws Exception
    {
        Object cr = aCFSProxy.Get(sInstancesKey);
        if (cr == null || !(cr instanceof BG_TTree))
        {
            return null;
        }
        BG_TTree tbase = (BG_TTree)cr;
        String [] instancenames = tbase.GetChildrenList();
        if (instancenames==null)
        {
            return null;
        }
        // One slot per child name, in the same order as the name list.
        ConfigInstance [] retval = new ConfigInstance[instancenames.length];

        for (int i = 0; i < instancenames.length; i++)
        {
            BG_TTree tr = tbase.GetChild(instancenames[i]);
            retval[i]=new ConfigInstance(tr, instancenames[i]);
        }

        return retval;
    }

    /**
     * Keeps a reference to aTree, so later setter calls change that same tree.
     */
    public ConfigInstance(BG_TTree aTree)
    {
        iTree = aTree;
        iName = null;
    }

    public ConfigInstance(BG_TTree aTree, String aName)
    {
        this(aTree);
        iName = aName;
    }

    public BG_TTree getTree()
        {return iTree;}

    public void setTree(BG_TTree aTree)
        {iTree = aTree;}

    public String getName()
        {return iName;}

    public void setName(String aName)
        {iName = aName;}

    /**
     * Reads the data of the child named aKey, with '/' as the separator passed to GetDataOfChild.
     * A stored BG_TAnyNull marker becomes null, so callers see one "not set" value.
     */
    private Object getObject(String aKey)
    {
        Object tr = iTree.GetDataOfChild(aKey,'/');
        if (tr!=null && tr.equals(BG_TAnyNull.sInstance))
        {
            tr = null;
        }
        return tr;
    }

    /**
     * A non-null aObj creates the child if it is missing and stores aObj with SetData, returning
     * what SetData returns. A null aObj removes the child and returns its former data, or null if
     * there was no child. Each public setter casts this value to its own type.
     */
    private Object setObject(String aKey, Object aObj)
    {
        Object rv = null;
        BG_TTree tr = iTree.GetChild(aKey,'/');
        if (tr==null && aObj!=null)
        {
            tr = new BG_TTree();
            iTree.Add(aKey,tr);
        }
        if (aObj!=null)
        {
            rv = tr.SetData(aObj);
        }
        else
        {
            tr = iTree.Remove(aKey);
            if (tr!=null)
            {
                rv = tr.GetData();
            }
        }
        return(rv);
    }

    public String getSiteClass()
        {return (String)getObject(sClass);}

    public String setSiteClass(String aSiteClass)
        {return (String)setObject(sClass,aSiteClass);}

    public String getID()
    {return (String)getObject(sID);}
    
    /**
     * Builds "EG_" plus a random UUID string, 39 characters in all; the value is not stored.
     */
    public String generateID()
    {
        UUID ID = UUID.randomUUID();
        return "EG_" + ID.toString();
    }
    
    /**
     * Returns the stored ID or else a fresh one that is not saved, so repeated calls differ until
     * setID stores an ID.
     */
    public String getCreateID()
    {
        String id = getID();
        if (id == null)
        {
            id = generateID();
        }
        return id;
    }

    public String setID(String aID)
    {return (String)setObject(sID,aID);}
    
    public String getConnectorURL()
        {return (String)getObject(sConnectorURL);}

    public String setConnectorURL(String aConnectorURL)
        {return (String)setObject(sConnectorURL,aConnectorURL);}

    public String getConnectorUserName()
        {return (String)getObject(sConnectorUserName);}

    public String setConnectorUserName(String aConnectorUserName)
        {return (String)setObject(sConnectorUserName,aConnectorUserName);}

    /**
     * Returns the bytes of the stored data block, which hold the encrypted password written by
     * setConnectorPassword.
     */
    public byte[] getRawConnectorPassword()
    {
        BG_TDataBlock db = (BG_TDataBlock)getObject(sConnectorPassword);
        if (db==null)
        {
            return null;
        }
        return db.GetData();
    }

    /**
     * A non-null array is wrapped in a new data block; null removes the entry. Returns the bytes
     * of the block that setObject hands back, or null.
     */
    public byte[] setRawConnectorPassword(byte[] aDecoded)
    {
        BG_TDataBlock db = null;
        if (aDecoded!=null)
        {
            db = new BG_TDataBlock(aDecoded);
        }
        db = (BG_TDataBlock)setObject(sConnectorPassword, db);
        if (db==null)
        {
            return null;
        }
        return db.GetData();
    }

    /**
     * Decrypts the stored connector password.
     * @return the password in clear text, or null if none is stored
     * @throws Exception
     */
    public String getConnectorPassword()
        throws Exception
    {
        byte[] pw = getRawConnectorPassword();
        if (pw==null)
        {
            return null;
        }
        try
        {
            byte[] decoded = crypt(Cipher.DECRYPT_MODE,pw);
            String connectorpassword = new String(decoded,"UTF-8");
            // Clears the decrypted bytes once the String is built, so the plain text is not left
            // in this array.
            for (int i = 0; i < decoded.length; i++)
            {
                decoded[i]=0;
            }
            return connectorpassword;
        } catch (Exception e)
        {
            // Any failure, such as bad padding in the stored block, is rethrown with this message
            // and the cause attached.
            throw new Exception("Error while decrypting the connector password",e);
        }

    }

    /**
     * Takes a char array, so the password is encoded without passing through a String; null
     * removes the stored password. For "abc" the encoder gives 3 UTF-8 bytes, which PKCS5 padding
     * fills out to one 8-byte DES block, so 8 bytes are stored; an 8-byte password becomes 16.
     */
    public void setConnectorPassword(char[] chPassword)
        throws Exception
    {
        byte[] decoded = null;
        if (chPassword!=null)
        {
            Charset utf8mapped = Charset.forName("UTF-8");
            CharsetEncoder ce = utf8mapped.newEncoder();
            CharBuffer cb = CharBuffer.wrap(chPassword);
            ByteBuffer bb = ce.encode(cb);
            // Copies only the remaining encoded bytes, not the buffer's whole capacity.
            decoded = new byte[bb.remaining()];
            bb.get(decoded);
        }
        if (decoded!=null)
        {
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE,decoded);
            // The plain-text bytes are overwritten after encryption; only the ciphertext is kept.
            for (int i = 0; i < decoded.length; i++)
            {
                decoded[i]=0;
            }
            decoded = encrypted;
        }
        setRawConnectorPassword(decoded);
    }

    public String getWebSite()
        {return (String)getObject(sWebSite);}

    public String setWebSite(String aWebSite)
        {return (String)setObject(sWebSite,aWebSite);}

    public String getMethod()
        {return (String)getObject(sMethod);}

    public String setMethod(String aMethod)
        {return (String)setObject(sMethod,aMethod);}

    /**
     * JMS settings are stored and returned as strings, with no parsing or range check here.
     */
    public String getJMSServerUrl()
    {return (String)getObject(sJMSServerUrlKey);}

    public String setJMSServerUrl(String aJMSServerUrl)
    {return (String)setObject(sJMSServerUrlKey,aJMSServerUrl);}

    public String getJMSPingPeriod()
    {return (String)getObject(sJMSPingPeriodKey);}

    public String setJMSPingPeriod(String aJMSPingPeriod)
    {return (String)setObject(sJMSPingPeriodKey,aJMSPingPeriod);}

    public String getJMSTimeout()
    {return (String)getObject(sJMSTimeoutKey);}

    public String setJMSTimeout(String aJMSTimeout)
    {return (String)setObject(sJMSTimeoutKey,aJMSTimeout);}

    public String getJMSRestInterval()
    {return (String)getObject(sJMSRestIntervalKey);}

    public String setJMSRestInterval(String aJMSRestInterval)
    {return (String)setObject(sJMSRestIntervalKey,aJMSRestInterval);}

}
