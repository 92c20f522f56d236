package src.standingmobile;

import javax.microedition.lcdui.Image;

/**
 * Fetches one user's profile image on its own thread and reports the result to TTImages.
 */
public class TTImage implements Runnable {

    private User user;
    TTImages parent;

    public TTImage(User user, TTImages parent) {
        this.user = user;
        this.parent = parent;
    }

    public void go() {
        new Thread(this).start();
    }

    public void run() {
        Image profileImage = null;
        try {
            profileImage = TTHttpConnection.getImage(user.profile_image_url);
            // addUserImage stores no null image but releases the queue slot either way.
            parent.addUserImage(user, profileImage);
        } catch (Exception ex) {
            // A null image is still passed on, so that addUserImage releases the user's queue
            // slot.
            parent.addUserImage(user, profileImage);
            System.out.println("could not add image: " + ex.getMessage());
        }
    }
}
