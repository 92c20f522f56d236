/*
 * Plain data holder for one user's profile; id defaults to -1 and every string to empty.
 */
package src.standingmobile;

public class User {

    public Status thisStatus = null;
    public Long id = new Long(-1);
    public String name = "";
    public String screen_name = "";
    public String location = "";
    public String description = "";
    public String profile_image_url = "";
    public String url = "";
    public boolean hide = false;
}
