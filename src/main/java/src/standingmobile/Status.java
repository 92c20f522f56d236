/*
 * Plain data holder for a single status update, filled in field by field by other code.
 */
package src.standingmobile;

/**
 *
 * Individual status object
 * Contains many important fields for each individual status
 * 
 */

public class Status {
  public boolean read = false;
  public long id = -1;
  public String created_at = "";
  public String text = "";
  public String relative_created_at = "";
  public User thisUser = null;
  public String source = "";

  /**
   * Uses -1 for a missing id and "N/A" placeholders for the text and dates, so thisUser is the
   * only field left null.
   */
  public Status() {
//	read is false, id is non existant, created date is "N/A", text property is "N/A"  
    this.read = false;
    this.id = -1;
    this.created_at = "N/A";
    this.text = "N/A";
    this.relative_created_at = "N/A";
    this.thisUser = null;
    //default source if the source property isn't found
    this.source = "Tiny Twitter";
  }
}
