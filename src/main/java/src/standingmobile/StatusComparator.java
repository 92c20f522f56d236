/*
 * Orders record store records of statuses by the long id in each record's first eight bytes,
 * putting larger ids first.
 */
package src.standingmobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * RecordComparator to compare Status objects based upon ID
 *
 */

class StatusComparator implements RecordComparator {
  private ByteArrayInputStream input;
  private DataInputStream di;

  public int compare(byte[] rec1, byte[] rec2)  {
    int ret = RecordComparator.EQUIVALENT;
    long status1Id = 0;
    long status2Id = 0;
    try
    {
        //record stream object for this RMS record
        this.input = new ByteArrayInputStream(rec1);
        //input stream for the above byte array object
        this.di = new DataInputStream(this.input);
        status1Id = this.di.readLong();
        
        this.input = new ByteArrayInputStream(rec2);
        this.di = new DataInputStream(this.input);
        status2Id = this.di.readLong();      
    } catch(Exception e) {
      System.out.println(e.toString());
    } finally {
      // An unreadable record leaves its id at 0. If rec1 fails, rec2 is never read and the two
      // compare EQUIVALENT; if only rec2 fails, any positive rec1 id comes first.
      if (status1Id == status2Id) {
        ret = RecordComparator.EQUIVALENT;
      } else if (status1Id > status2Id) {
        ret = RecordComparator.PRECEDES;
      } else {
        ret = RecordComparator.FOLLOWS;
      }      
    }
    return ret;
  }
}
