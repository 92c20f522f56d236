/*
 * Stand-in for the Mobile Media API's (JSR-135) RecordControl, which no registry here serves:
 * only the members Recorder calls. MicroEmulator has no audio capture, so nothing implements it
 * here; it lets Recorder compile.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
