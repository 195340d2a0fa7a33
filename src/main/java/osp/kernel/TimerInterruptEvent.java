package osp.kernel;

import osp.base.Handler;
import osp.base.Messages;
import osp.hw.TimerListener;
import io.request.IorbFlusher;

public class TimerInterruptEvent extends Handler 
    implements TimerListener
{
    
    /**
     * Every timer tick flushes IORBs. The cast throws ClassCastException unless this object is an
     * IorbFlusher.
     */
    public void onTimerInterrupt() {
        Messages.log(this,"Timer interrupt");  
        ((IorbFlusher)(this)).flushIorbs(); 
	}
}
