/*
 * Records microphone audio on its own thread and plays it back. recordSound starts a thread that
 * captures 8 kHz, 8-bit mono audio through a capture Player and its RecordControl into a byte
 * stream. The bytes reach recordedSoundArray only after recording ends, and playSound plays them
 * as audio/basic. stopRecording clears run, which the capture loop checks every two seconds.
 */
package src.standingmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Audio recording and playback in j2me
 *
 */
public class Recorder implements Runnable { 
  
  /** The array to hold the recording */
   public byte[] recordedSoundArray = null;
   /** The control value */
   public boolean run = true;
    
   /** Called to play back the saved sound. */
   public void playSound() {
     try {
       // Nothing plays until a recording has finished, and stream or media errors are silently
       // ignored.
       if (this.recordedSoundArray != null) {
         Player player = Manager.createPlayer(new ByteArrayInputStream(this.recordedSoundArray), "audio/basic");
         player.prefetch();
         player.start();
       }
     } catch(IOException ioe) {
     } catch(MediaException me) {
     }
   }
    
   /** Start recording audio from the microphone. */
   public void run() {
     try {
  
       //A capture Player is created through the Manager class
       Player recPlayer = Manager.createPlayer("capture://audio?rate=8000&bits=8&Channels=1"); 
       //allocate resources for the player
       recPlayer.realize();
       //all recorders control through the RecorderControl
       RecordControl recorderControl = (RecordControl) recPlayer.getControl("RecordControl");
       //open a stream for the RecordControl
       ByteArrayOutputStream output = new ByteArrayOutputStream();
       //what the recController writes to
       recorderControl.setRecordStream(output);
       //start recording
       recorderControl.startRecord();
       //okay begin recording
       recPlayer.start();
         
       //record for at most 30 cycles of 2 seconds, or until stopped
       int cycles = 0;
       // The loop ends when run is cleared or after 30 two-second sleeps, so a recording lasts
       // about 60 seconds at most and a stop takes effect within two seconds.
       while (this.run && cycles < 30) {
         Thread.sleep(2000);
         cycles++;
       }
        
       //stop the recording
       recorderControl.commit();
       // This is set only after commit, so on any earlier error the array keeps its previous
       // value.
       this.recordedSoundArray = output.toByteArray();
        
       //free up the resources from the player
       recPlayer.close();
   
     } catch(IOException ioe) {
     } catch(MediaException me) {
     } catch(InterruptedException ie) {
     }       
         
  }//end of run method

   public void stopRecording() {
     this.run = false;
   }
   public void recordSound() {
     new Thread(this).start();
   }
 }//end of class
