/*
 * Loads and saves a user name, password and two int settings as one record in a record store.
 * setUser writes userName, password, syncSelection and settings in that order and replaces every
 * record with that one, and getUser reads the first enumerated record in the same order. Errors
 * are logged rather than thrown, so when nothing can be read the fields keep their defaults or
 * previous values.
 */
package src.standingmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class UserInfo {

    public String userName= "";
    public String password = "";
    public int syncSelection = 0;
    /**
     * Stays 1 unless a stored record is read successfully.
     */
    public int settings = 1;

    public void getUser()
            throws java.lang.Exception,
            javax.microedition.rms.RecordStoreException {

        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("TinyTwitterUser", true);
            System.out.println("store");
            if (rs.getNumRecords() > 0) {
                System.out.println("store has two records");
                
                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                // Only the first record from the enumeration is read, even if the store somehow
                // holds more.
                if (re.hasNextElement()) {
                    byte[] b = rs.getRecord(re.nextRecordId());

                    bais = new ByteArrayInputStream(b);
                    dis = new DataInputStream(bais);

                    // A truncated record stops partway, leaving the fields read so far updated and
                    // the rest unchanged.
                    try {
                        userName = dis.readUTF();
                        password = dis.readUTF();
                        syncSelection = dis.readInt();
                        settings = dis.readInt();
                        System.out.println(userName + " | " + syncSelection + " | " + settings);
                    } catch (IOException e) {
                        System.out.println(e.toString());
                    }
                }
            }
        } catch (RecordStoreException rse) {
            System.out.println("RSE Exception: " + rse.getMessage());
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
        } finally {
            // The store is closed before the streams; each is checked for null because any of them
            // may never have been created.
            if (rs != null) {
                rs.closeRecordStore();
            }
            if (dis != null) {
                dis.close();
            }
            if (bais != null) {
                bais.close();
            }
        }
    }

    public void setUser()
            throws java.lang.Exception,
            javax.microedition.rms.RecordStoreException, java.io.IOException {

        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            System.out.println(userName + " | " + syncSelection + " | " + settings);
            // The write order must match the read order in getUser, since the record carries no
            // field tags.
            dos.writeUTF(userName);
            dos.writeUTF(password);
            dos.writeInt(syncSelection);
            dos.writeInt(settings);
            dos.flush();

            byte[] b = baos.toByteArray();

            rs = RecordStore.openRecordStore("TinyTwitterUser", true);
            
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            
            // Deleting every old record before adding the new one keeps the store at a single
            // record for getUser.
            if (rs.getNumRecords() > 0) {
                while (re.hasNextElement()) {
                    rs.deleteRecord(re.nextRecordId());
                }
            }
            rs.addRecord(b, 0, b.length);
        } catch (RecordStoreException rse) {
            System.out.println("Exception: " + rse.getMessage());
        } catch (Exception e) {
        } finally {
            // The store and streams are closed whether or not the write succeeded.
            if (rs != null) {
                rs.closeRecordStore();
            }
            if (dos != null) {
                dos.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
    }
}
