/*
 * Caches profile images by user id and throttles downloads with a queue of ids being fetched.
 * queueUser adds an id only when no image is cached, the id isn't queued and the URL is non-empty,
 * then starts a TTImage thread. That thread calls addUserImage, which stores a non-null image once
 * per id and removes the id from the queue, so a failed fetch can be retried later.
 */
package src.standingmobile;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TTImages {

    private Hashtable friendsImages = new Hashtable();
    private Vector friendsQueue = new Vector();
    TTMIDlet parent;

    public TTImages(TTMIDlet parent) {
        this.parent = parent;
    }

    public void queueUser(User user) {
        boolean hasUser = false;
        if (getUserImage(user) == null) {
            synchronized (friendsQueue) {
                // The check passes at sizes 0 through 4, so at most five downloads are queued at
                // once.
                if (friendsQueue.size() <= 4 && !friendsQueue.contains(user.id)) {
                    if (user.profile_image_url.length() > 0) {
                        hasUser = true;
                        friendsQueue.addElement(user.id);
                    }
                } 
            }
        }
        if (hasUser) {
            try {
                new TTImage(user, this).go();
            } catch (Exception ex) {
                // If starting the thread fails, the id is removed so the user can be queued again.
                removeUser(user);
            }
        }
    }

    public void removeUser(User user) {
        synchronized (friendsQueue) {
            if (friendsQueue.contains(user.id)) {
                friendsQueue.removeElement(user.id);
            }
        }
    }

    public void addUserImage(User user, Image i) {
        synchronized (friendsImages) {
            // The first image stored for an id is kept; later images for the same id are ignored.
            if (!friendsImages.containsKey(user.id)) {
                if (i != null) {
                    friendsImages.put(user.id, i);
                }
            }
        }
        removeUser(user);
    }

    public Image getUserImage(User user) {
        Image img = null;
        synchronized (friendsImages) {
            if (friendsImages.containsKey(user.id)) {
                img = (Image) friendsImages.get(user.id);
            }
        }
        
        return img;
    }

}
