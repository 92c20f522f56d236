/*
 * Holds the user's friends as User objects in memory and saves them to, or loads them from, the
 * "TinyTwitterFriends" record store. addFriend keeps the vector free of duplicate ids and sorted
 * by case-insensitive name, and the hide getter and setter search it one entry at a time. Each
 * record holds a long id, three UTF strings (screen_name, name, profile_image_url) and a boolean
 * hide. setFriends writes exactly this order and getFriends reads it, so a change to one must also
 * be made in the other. Both persistence methods are synchronized and reuse the recordStore field.
 */
package src.standingmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/* ----------------------------------------------------------------------- */
/*
 * User Vector
 */
public class Friends {
  /**
   * addFriend keeps this in ascending lower-cased name order, but getFriends appends records in
   * enumeration order instead.
   */
  public Vector myFriends = new Vector();
  RecordStore recordStore = null;
  
  /**
   * Finds a user friend object and its corresponding Hide value
   * @param id
   */
  public boolean hideFriend(Long id)
  {
    // Returns the hide flag of the first friend whose id matches, or false when no friend has that
    // id.
    boolean out = false;
    System.out.println("HIDE FRIEND");
    for(int i = 0; i < myFriends.size(); i++) {
      User friend = (User)myFriends.elementAt(i);
      if(friend.id.longValue() == id.longValue()) {
        System.out.println(friend.id);
        if(friend.hide == true)
        {
        	out = true;
        }
        break;
      }
    }	
	return out;   
  }//end of method
  
  /**
   * Finds a user by screen name and sets its hide field to the given value
   * @param screenName
   * @param hide
   */
  public void setHideFriendValue(String screenName, boolean hide)
  {
    for(int i = 0; i < myFriends.size(); i++) {
      User friend = (User)myFriends.elementAt(i);
      // The screen name must match exactly, including case. Only the first match changes, and an
      // unknown name changes nothing.
      if(friend.screen_name.compareTo(screenName) == 0) {
        friend.hide = hide;
        break;
      }
    }	
   
  }//end of method
  
  /**
   * Adds a specified user friend object to the myFriends vector
   * @param thisFriend
   */
  public void addFriend(User thisFriend) {
    //if we have been passed a valid user
    boolean match = false;
    // An id of -1 marks an unset user, so such users are never added.
    if(thisFriend.id.longValue() != -1) {
      System.out.println("ADDING FRIEND: " + thisFriend.id);
    try {
      //see if this friend is already in the vector
      for(int i = 0; i < myFriends.size(); i++) {
        User friend = (User)myFriends.elementAt(i);
        //the ID is now unique so don't mess with screen_names which can be updated
        if(friend.id.longValue() == thisFriend.id.longValue()) {
          System.out.println(friend.id);
          match = true;
        }
      }	
      //if this is a new friend for us...
      if(match == false) {
        System.out.println("Okay to add: " + thisFriend.id);
        //now insert a friend at the correct alphabetical position
        int position;
        for(position = 0; position < myFriends.size(); position++) {
          User friend = (User)myFriends.elementAt(position);
          // The loop stops at the first friend whose lower-cased name is not less than the new
          // one. Example: with alice and carol stored, Bob is greater than alice but not greater
          // than carol, so it goes in at position 1. An equal name goes before the existing one.
          if(thisFriend.name.toLowerCase().compareTo(friend.name.toLowerCase()) <= 0) {
            break;
          }        
        }
        //insert this friend at the current position
        myFriends.insertElementAt(thisFriend, position);
      }      
    } catch(Exception e) {
      // If an exception interrupts either scan, the friend is not inserted.
      System.out.println("Friends exception, addFriend: " + e.getMessage());
    }        
    }//end of if id isn't -1
  }

  /**
   * Loads the myFriends vector with data from the recordstore
   * @throws RecordStoreException
   */
  public synchronized void getFriends() throws Exception, RecordStoreException {
    boolean dodelete = false;
    try {
      recordStore = null;
      recordStore = RecordStore.openRecordStore("TinyTwitterFriends", true);
      System.out.println("store");
      //and retreive some data
      System.out.println("number records: " + recordStore.getNumRecords());
      // With no comparator the record order is undefined, and the records are appended to whatever
      // the vector already holds.
      RecordEnumeration enumOfRecords = recordStore.enumerateRecords(null, null, false);
      while(enumOfRecords.hasNextElement()) {
        byte[] record = enumOfRecords.nextRecord();
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream is = new DataInputStream(bais);

        try {
          //now read back all our data...
          Long id = new Long(is.readLong());
          String screen_name = is.readUTF();
          String name = is.readUTF();
          String profile_image_url = is.readUTF();
          boolean hide = is.readBoolean();
          
          //add them to the friend array list
          User newFriend = new User();
          newFriend.id = id;
          newFriend.screen_name = screen_name;
          newFriend.name = name;
          newFriend.profile_image_url = profile_image_url;
          newFriend.hide = hide;
          myFriends.addElement(newFriend);
        } catch(IOException e) {
          dodelete = true;
          System.out.println(e.toString());
          // The exception is rethrown so the outer catch ends the whole load instead of skipping
          // one bad record.
          throw e;
        } finally {
          is.close();
          bais.close();
        }
      }
    } catch (RecordStoreException rse) {
      dodelete = true;
      System.out.println("RSE Exception: " + rse.getMessage());
    } catch (Exception e) {
      dodelete = true;
      System.out.println("Exception: " + e.getMessage());
    } finally {
      // A store that failed to open is not closed.
      if(recordStore != null) {
        recordStore.closeRecordStore();
      }
      // After any failure the vector is emptied completely, including friends read before the
      // error, so callers never see a partial list.
      if(dodelete) {
        myFriends.removeAllElements();
      }
    }
  }
  /* ----------------------------------------------------------------------- */
  /*
   * Save the Friends vector to the recordstore
   */
  public synchronized void setFriends() throws Exception, RecordStoreException, IOException {
    boolean dodelete = false;
    try {
      recordStore = RecordStore.openRecordStore("TinyTwitterFriends", true);
      //clear out the old records first
      int recordID = 0;
      // Every old record is deleted first, so the store ends up holding exactly the current
      // vector.
      if(recordStore.getNumRecords() > 0) {
        System.out.println("Deleting records: " + recordStore.getNumRecords());
        RecordEnumeration enumOfRecords = recordStore.enumerateRecords(null, null, false);
        while(enumOfRecords.hasNextElement()) {
          recordID = enumOfRecords.nextRecordId();
          recordStore.deleteRecord(recordID);
        }
      }
      for(int i = 0; i < myFriends.size(); i++) {
        //write to our recordstore
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {
          User u = (User)myFriends.elementAt(i);
          // Null entries and users with id -1 are skipped, the same rule addFriend uses.
          if(u != null && u.id.longValue() != -1) {
            os.writeLong(u.id.longValue());
            os.writeUTF(u.screen_name);
            os.writeUTF(u.name);
            os.writeUTF(u.profile_image_url);
            os.writeBoolean(u.hide);
            
            byte[] bytes = baos.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
          }
        } catch(Exception e) {
          throw e;
        } finally {
          os.flush();
          os.close();
          baos.close();        
        }
      }
      
    } catch (IOException ioe) {
      dodelete = true;
      System.out.println("Exception: " + ioe.getMessage());
    } catch (RecordStoreException rse) {
      dodelete = true;
      System.out.println("Exception: " + rse.getMessage());
    } catch (Exception e) {
      dodelete = true;
      System.out.println("Exception: " + e.getMessage());
    } finally {
      // Any failure deletes the whole store instead of leaving it half rewritten. An open store
      // can't be deleted, so it is closed first.
      recordStore.closeRecordStore();
      if(dodelete) {
        RecordStore.deleteRecordStore("TinyTwitterFriends");
      }
    }
  }

}
