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
        } catch (Exception ex) {
            System.out.println("could not add image: " + ex.getMessage());
        }
        // After a failed fetch the image is null: addUserImage stores no null image but releases
        // the user's queue slot either way.
        parent.addUserImage(user, profileImage);
    }
}
