/*
 * On firing, logs a timer interrupt and calls flushIorbs through the IorbFlusher type; the version
 * defined here is empty.
 */
package osp.kernel;

import osp.utilities.SimulationObject;
import osp.utilities.Log;
import osp.events.EventHandler;
import io.request.IorbFlusher;

public class TimerInterruptEvent extends SimulationObject 
    implements EventHandler
{
    
    public void fire() {
        Log.debug(this,"Timer interrupt");  
        ((IorbFlusher)(this)).flushIorbs(); 
	}

    public void flushIorbs() {
    }
}
