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
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/**
 * Audio recording and playback in j2me
 *
 */
public class Recorder implements Runnable, PlayerListener { 
  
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
         player.addPlayerListener(this);
         player.prefetch();
         player.start();
       }
     } catch(IOException ioe) {
     } catch(MediaException me) {
     }
   }
    
   /** Closes a playback player once it has played to the end. */
   public void playerUpdate(Player player, String event, Object eventData) {
     if (PlayerListener.END_OF_MEDIA.equals(event)) {
       player.close();
     }
   }

   /** Start recording audio from the microphone. */
   public void run() {
     Player recPlayer = null;
     try {
  
       //A capture Player is created through the Manager class
       recPlayer = Manager.createPlayer("capture://audio?rate=8000&bits=8&Channels=1"); 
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
   
     } catch(IOException ioe) {
     } catch(MediaException me) {
     } catch(InterruptedException ie) {
     } finally {
       //free up the resources from the player, also after an error
       if (recPlayer != null) {
         recPlayer.close();
       }
     }       
         
  }//end of run method

   public void stopRecording() {
     this.run = false;
   }
   public void recordSound() {
     // a recording stopped before this one must not end this one at once
     this.run = true;
     new Thread(this).start();
   }
 }//end of class
