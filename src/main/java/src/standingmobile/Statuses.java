/*
 * Holds three fixed 50-slot status lists (friendStatuses, inbox, replies), merges freshly fetched
 * statuses into them, and saves or restores friendStatuses and lastFriendUpdate through record
 * stores. Each order method counts how many leading entries of the caller's 50-slot array are
 * newer than its list, then rebuilds the list from that array; orderStatuses also sorts the new
 * entries by descending id with quickSort and keeps old unread ones of friends who aren't hidden.
 * Each list's methods lock on that array itself, while the persistence methods are synchronized on
 * the object and share recordStore. Marking a status read excludes it when old entries are carried
 * over and when the list is written out.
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

public class Statuses {

    /**
     * Time of the last friend update, written as a single long by setStatusInfo and read back by
     * getStatusInfo.
     */
    public long lastFriendUpdate = 0;
    /**
     * Cutoff for orderStatuses: it is only refreshed when friendStatuses[0] is non-null, so with
     * an empty list the value from the previous call stays in force.
     */
    private long mostRecentStatusId = 0;
    /**
     * The 50 here matches the hard-coded 50 in every loop below; each of the three arrays is also
     * the lock object for its own list.
     */
    public Status[] friendStatuses = new Status[50];
    public Status[] inbox = new Status[50];
    public Status[] replies = new Status[50];
    private Friends friends = null;
    /**
     * Reassigned by each persistence method; those methods are synchronized on this object, so
     * only one of them uses the field at a time.
     */
    RecordStore recordStore = null;

    public Statuses(Friends friends) {
        this.friends = friends;
    }

    /**
     * The index must be in range and its slot non-null, or the assignment throws.
     */
    public void setStatusReadState(int index, boolean read) {
        synchronized (friendStatuses) {
            friendStatuses[index].read = read;
        }
    }

    /**
     * Toggles the flag under the list's lock, so a concurrent merge can't see it half-changed.
     */
    public void flipStatusReadState(int index) {
        synchronized (friendStatuses) {
            boolean read = friendStatuses[index].read;
            if (read) {
                friendStatuses[index].read = false;
            } else {
                friendStatuses[index].read = true;
            }
        }
    }

    /**
     * Slots are not cleared; every status is only flagged read, which keeps it out of the old
     * entries orderStatuses carries over and out of what setStatuses writes (except slot 0).
     */
    public void deleteAllStatuses() {
        synchronized (friendStatuses) {
            for (int i = 0; i < friendStatuses.length; i++) {
                if (friendStatuses[i] != null) {
                    friendStatuses[i].read = true;
                }
            }
        }
    }

    /**
     * Same flagging as above, for each status whose id equals the given value; several matches are
     * all flagged.
     */
    public void deleteStatus(Long id) {
        synchronized (friendStatuses) {
            for (int i = 0; i < friendStatuses.length; i++) {
                if (friendStatuses[i] != null && friendStatuses[i].id == id.longValue()) {
                    friendStatuses[i].read = true;
                }
            }
        }
    }

    /**
     * A null id gives null without locking; if two slots share the id, the later slot is returned
     * because the loop never stops early.
     */
    public Status getStatus(Long id) {
        Status stat = null;
        if (id != null) {
            synchronized (friendStatuses) {
                for (int i = 0; i < friendStatuses.length; i++) {
                    if (friendStatuses[i] != null && friendStatuses[i].id == id.longValue()) {
                        stat = friendStatuses[i];
                    }
                }
            }
        }
        return stat;
    }

    // Prepends the fetched statuses to the inbox and returns how many were new.
    public int orderInbox(Status[] statuses) {
        // The caller's array is overwritten in place and must have 50 slots; an index exception is
        // caught and logged, and the count is still returned.
        int newStats = 0;
        try {
            synchronized (inbox) {
                long mostRecentStatusId = 0;
                // Example: inbox[0].id is 100 and statuses holds 103, 102, 101, 100, ... so the
                // scan stops at i = 3 and 3 is returned.
                if (inbox[0] != null) {
                    mostRecentStatusId = inbox[0].id;
                    int i = 0;
                    // If neither a null nor the known id shows up in 50 slots, i ends at 50 and
                    // nothing of the old inbox survives the copy below.
                    for (i = 0; i < 50; i++) {
                        if (statuses[i] == null) {
                            break;
                        } else if (statuses[i].id == mostRecentStatusId) {
                            break;
                        }

                    }
                    if (i > 0) {
                        newStats = i;
                    }
                    // Shifts the old inbox in after the i new ones: with i = 3, statuses[3] =
                    // inbox[0] up to statuses[49] = inbox[46], so the last three old entries fall
                    // off.
                    for (int j = i; j < 50; j++) {
                        statuses[j] = inbox[(j - i)];
                    }
                } else if (statuses[0] != null) {
                    int i = 0;
                    for (i = 0; i < 50; i++) {
                        if (statuses[i] == null) {
                            break;
                        }
                    }
                    // With an empty inbox every status that arrived is new.
                    newStats = i;
                }

                for (int i = 0; i < 50; i++) {
                    inbox[i] = statuses[i];
                }
            }
        } catch (Exception e) {
            System.out.println("Inbox exception, orderInbox: " + e.getMessage());
        }

        return newStats;
    }

    /**
     * Same merge as orderInbox, applied to replies under the replies lock.
     */
    public int orderReplies(Status[] statuses) {
        int newStats = 0;
        try {
            synchronized (replies) {
                long mostRecentStatusId = 0;
                // A non-empty list is joined at the first incoming status whose id equals
                // replies[0].id; an empty list just takes every incoming status up to the first
                // null.
                if (replies[0] != null) {
                    mostRecentStatusId = replies[0].id;
                    int i = 0;
                    for (i = 0; i < 50; i++) {
                        if (statuses[i] == null) {
                            break;
                        } else if (statuses[i].id == mostRecentStatusId) {
                            break;
                        }

                    }
                    if (i > 0) {
                        newStats = i;
                    }
                    for (int j = i; j < 50; j++) {
                        statuses[j] = replies[(j - i)];
                    }
                } else if (statuses[0] != null) {
                    int i = 0;
                    for (i = 0; i < 50; i++) {
                        if (statuses[i] == null) {
                            break;
                        }
                    }
                    newStats = i;
                }

                for (int i = 0; i < 50; i++) {
                    replies[i] = statuses[i];
                }
            }
        } catch (Exception e) {
            System.out.println("Replies exception, orderReplies: " + e.getMessage());
        }

        return newStats;
    }

    // Sorts the new statuses, appends the unread, non-hidden old ones and
    // returns the number of new statuses.
    public int orderStatuses(Status[] statuses) {
        // Returns 0 and leaves friendStatuses untouched when statuses[0] is null or the first
        // incoming id is not newer than the cutoff.
        int newStats = 0;
        try {
            synchronized (friendStatuses) {
                // The list is kept in descending id order, so slot 0 holds the newest id seen so
                // far.
                if (friendStatuses[0] != null) {
                    mostRecentStatusId = friendStatuses[0].id;
                }
                System.out.println("MOST RECENT TWEET ID: " + mostRecentStatusId);

                if (statuses[0] != null) {
                    int i = 0;
                    // Only the leading run is taken: with a cutoff of 200 and incoming ids 205,
                    // 210, 203, 190, 215, the scan stops at 190 and i = 3.
                    for (i = 0; i < 50; i++) {
                        if (statuses[i] == null) {
                            break;
                        } else if (statuses[i].id <= mostRecentStatusId) {
                            break;
                        }
                    }
                    System.out.println("SORT THESE PUPPIES new statuses: " + i);
                    if (i > 0) {
                        newStats = i;

                        // Sorts just the new run newest-first, so 205, 210, 203 become 210, 205,
                        // 203.
                        quickSort(statuses, 0, i - 1);

                        // Clears what follows the new run so that carried-over statuses can be
                        // written from slot i onward.
                        for (int j = newStats; j < 50; j++) {
                            statuses[j] = null;
                        }
                        // Here i is the next free slot; old statuses are appended in their
                        // existing order until slot 49 is filled or the old list runs out.
                        for (int j = 0; i < 50 && j < 50; j++) {
                            Status oldStat = friendStatuses[j];
                            if (oldStat != null) {
                                // Read statuses, statuses without a user, and those of friends for
                                // whom hideFriend returns true are dropped from the merged list.
                                if (oldStat.thisUser != null && !oldStat.read) {
                                    boolean show = !friends.hideFriend(oldStat.thisUser.id);
                                    System.out.println("HIDE = TRUE");
                                    if (show) {
                                        statuses[i] = friendStatuses[j];
                                        i++;
                                    }
                                }
                            }
                        }
                        // Every slot is copied, so slots past the merged list are cleared too.
                        for (int k = 0; k < 50; k++) {
                            System.out.println("YES");
                            friendStatuses[k] = statuses[k];
                            if (statuses[k] == null) {
                                continue;
                            }
                            System.out.println("YES " + statuses[k].id);
                            // Each status in the merged list has its author passed to
                            // friends.addFriend.
                            friends.addFriend(statuses[k].thisUser);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Statuses exception, orderStatuses: " + e.getMessage());
        }
        return newStats;
    }

    /**
     * Locks this object, not the friendStatuses array, so it is not serialized against the methods
     * that lock the array.
     */
    public synchronized void addStatus(int i, Status stat) {
        friendStatuses[i] = stat;
    }

    public static void swap(Status[] list, int i, int j) {
        Status temp = list[i];
        list[i] = list[j];
        list[j] = temp;
    }

    // Partitions by descending id around the leftmost element.
    public static int partition(Status[] list, int left, int right) {
        // Expects left <= right and non-null slots in between; larger ids move left, so the range
        // ends in descending order.
        long pivot = list[left].id;
        while (left < right) {
            while ((list[left].id > pivot)) {
                left++;
            }

            while ((list[right].id < pivot)) {
                right--;
            }

            swap(list, left, right);
            // Both ends equal the pivot: step past the right one, or the loop would swap forever.
            if (left < right && list[left].id == list[right].id) {
                right--;
            }
        }
        return (left);
    }

    /**
     * Example on ids 9, 5, 3 in slots 0 to 2 after a first swap: partition returns 1, the left
     * call sorts slots 0 and 1, and the right call on slot 2 alone does nothing.
     */
    public static void quickSort(Status[] list, int left, int right) {
        if (left < right) {
            int pivotLocation = partition(list, left, right);
            quickSort(list, left, pivotLocation);
            quickSort(list, pivotLocation + 1, right);
        }
    }

    /**
     * Rebuilds friendStatuses from every stored record, then sorts what was loaded; slots past the
     * loaded count keep whatever they held before.
     */
    public synchronized void getStatuses() throws java.lang.Exception, javax.microedition.rms.RecordStoreException {
        int newStats = 0;
        try {
            recordStore = RecordStore.openRecordStore("TinyTwitterStatuses", true);
            System.out.println("number records: " + recordStore.getNumRecords());
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                byte[] b = re.nextRecord();

                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    User thisUser = new User();
                    Status thisStat = new Status();
                    thisStat.thisUser = thisUser;
                    // The status goes into the slot before its fields are read; if a read fails,
                    // the count doesn't advance and the next record overwrites that slot.
                    friendStatuses[newStats] = thisStat;

                    // The field order must match the write order in setStatuses exactly, since the
                    // record has no tags.
                    thisStat.id = dis.readLong();
                    thisStat.read = dis.readBoolean();
                    System.out.println("status id: " + thisStat.id + " - " + b.length);
                    thisStat.created_at = dis.readUTF();
                    thisStat.text = dis.readUTF();
                    System.out.println("text: " + thisStat.text);
                    thisStat.relative_created_at = dis.readUTF();
                    thisStat.source = dis.readUTF();
                    thisUser.id = new Long(dis.readLong());

                    thisUser.name = dis.readUTF();
                    thisUser.screen_name = dis.readUTF();
                    thisUser.location = dis.readUTF();
                    thisUser.description = dis.readUTF();
                    thisUser.profile_image_url = dis.readUTF();
                    thisUser.url = dis.readUTF();

                    newStats++;
                } catch (IOException e) {
                    System.out.println(e.toString());
                } finally {
                    dis.close();
                    bais.close();
                }
            }
            try {
                System.out.println("SORT THESE PUPPIES");

                // An enumeration with no comparator gives no guaranteed order, so the loaded range
                // is sorted newest-first; with zero records the range 0 to -1 does nothing.
                quickSort(friendStatuses, 0, newStats - 1);
            } catch (Exception e) {
                throw e;
            }
        } catch (RecordStoreException rse) {
            System.out.println("RSE Exception: " + rse.getMessage());
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            throw e;
        } finally {
            recordStore.closeRecordStore();
        }
    }

    /**
     * Reads lastFriendUpdate back; on any failure the store is deleted so the next run starts with
     * an empty one.
     */
    public synchronized void getStatusInfo() throws java.lang.Exception, javax.microedition.rms.RecordStoreException {
        boolean failed = false;

        try {
            recordStore = RecordStore.openRecordStore("TinyTwitterStatusLastUpdateTime", true);

            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                byte[] b = re.nextRecord();

                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    // Every record is read in turn, so if several exist the last one enumerated
                    // wins.
                    lastFriendUpdate = dis.readLong();
                } catch (IOException e) {
                    failed = true;
                    System.out.println(e.toString());
                    throw e;
                } finally {
                    dis.close();
                    bais.close();
                }
            }
        } catch (Exception rse) {
            // Catches the rethrown IOException as well as store errors, so either one leads to
            // deletion below.
            failed = true;
        } finally {
            // An open store can't be deleted, so it is closed first.
            recordStore.closeRecordStore();
            if (failed) {
                RecordStore.deleteRecordStore("TinyTwitterStatusLastUpdateTime");
            }
        }
    }

    /**
     * Replaces the stored list with the current friendStatuses; any failure deletes the whole
     * store so a partly written list isn't loaded next time.
     */
    public synchronized void setStatuses()
            throws java.lang.Exception,
            javax.microedition.rms.RecordStoreException, java.io.IOException {
        boolean failed = false;
        System.out.println("writing statuses");
        try {
            recordStore = RecordStore.openRecordStore("TinyTwitterStatuses", true);
            // Clears every old record first; a failure on one deletion is ignored and the loop
            // goes on with the rest.
            if (recordStore.getNumRecords() > 0) {
                System.out.println("Deleting records: " + recordStore.getNumRecords());

                RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    System.out.println("ooooooo");
                    try {
                        recordStore.deleteRecord(re.nextRecordId());
                    } catch (Exception e) {
                    }
                }
            }
            // Walks from slot 49 down to 0, adding one record per kept status; getStatuses
            // re-sorts on load, so record order doesn't matter.
            for (int i = 49; i >= 0; i--) {
                System.out.println("DELETE FUCKER");
                Status stat = friendStatuses[i];
                // Slot 0 is kept even when read, so after a reload the newest id is still there to
                // act as the cutoff in orderStatuses.
                if (stat != null && stat.id != -1 && stat.thisUser != null
                        && (i == 0 || !stat.read)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        User thisUser = stat.thisUser;
                        // Layout: id, read flag, four status strings, user id, then six user
                        // strings, which is the order getStatuses reads.
                        dos.writeLong(stat.id);
                        dos.writeBoolean(stat.read);
                        dos.writeUTF(stat.created_at);
                        dos.writeUTF(stat.text);
                        dos.writeUTF(stat.relative_created_at);
                        dos.writeUTF(stat.source);
                        dos.writeLong(thisUser.id.longValue());
                        dos.writeUTF(thisUser.name);
                        dos.writeUTF(thisUser.screen_name);
                        dos.writeUTF(thisUser.location);
                        dos.writeUTF(thisUser.description);

                        dos.writeUTF(thisUser.profile_image_url);
                        dos.writeUTF(thisUser.url);

                        byte[] b = baos.toByteArray();
                        recordStore.addRecord(b, 0, b.length);
                    } catch (Exception e) {
                        System.out.println("Write Exception: " + e.getMessage());
                        // Rethrowing reaches the outer handlers, which set failed and so delete
                        // the store.
                        throw e;
                    } finally {
                        dos.flush();
                        dos.close();
                        baos.close();
                    }
                }
            }
            System.out.println("Done writing out statuses");
        } catch (java.io.IOException rse) {
            failed = true;
            System.out.println("Exception: " + rse.getMessage());
        } catch (RecordStoreException rse) {
            failed = true;
            System.out.println("Exception: " + rse.getMessage());
        } catch (Exception rse) {
            failed = true;
            System.out.println("Exception: " + rse.getMessage());
        } finally {
            // An open store can't be deleted, so it is closed first.
            recordStore.closeRecordStore();
            if (failed) {
                RecordStore.deleteRecordStore("TinyTwitterStatuses");
            }
        }
    }

    /**
     * Overwrites the update-time store with one record holding lastFriendUpdate; on failure the
     * store is deleted.
     */
    public synchronized void setStatusInfo()
            throws java.lang.Exception,
            javax.microedition.rms.RecordStoreException, java.io.IOException {

        boolean failed = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            recordStore = RecordStore.openRecordStore("TinyTwitterStatusLastUpdateTime",
                    true);

            // All existing records are removed so that the store ends with exactly one.
            if (recordStore.getNumRecords() > 0) {
                System.out.println("Deleting records: " + recordStore.getNumRecords());
                RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    recordStore.deleteRecord(re.nextRecordId());
                }
            }
            dos.writeLong(lastFriendUpdate);
            System.out.println("last udate ticks: " + lastFriendUpdate);

            byte[] b = baos.toByteArray();
            recordStore.addRecord(b, 0, b.length);
            dos.flush();
        } catch (Exception rse) {
            // Any failure here marks the store for deletion once it is closed.
            failed = true;
        } finally {
            dos.close();
            baos.close();

            // An open store can't be deleted, so it is closed first.
            recordStore.closeRecordStore();
            if (failed) {
                RecordStore.deleteRecordStore("TinyTwitterStatusLastUpdateTime");
            }
        }
    }
}
