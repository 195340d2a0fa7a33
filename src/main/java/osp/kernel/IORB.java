package osp.kernel;

import osp.utilities.Log;
import osp.kernel.Event;
import io.device.DeviceQueue;
import osp.filesys.OpenFile;
import io.request.Iorb;
import osp.memory.Page;
import osp.stats.Statistics;

/**
 * One device request. Ids come from a shared counter that restarts at zero through resetIdCounter.
 */
public class IORB extends Event
{
    private int track;
    
    static int idCounter=0;
    
    private int id=0;
    
    private Page page;
    
    private int diskBlock;
    
    private int deviceId;
    
    private int operation;
    
    private boolean queued;
    
    protected boolean finished;
    
    private OpenFile file;
    
    private int result;
    
    private Iorb thread;
    
    private int priority = 1;
    
    private int waitState;
    
    double serviceTime=0.0;
    
    double startTime =0.0;
    
    static void resetIdCounter() {
        idCounter=0;
	}
    
    final public void setWaitState(int waitState) {
        this.waitState = waitState;
	}
    
    final boolean isQueued() {
        return this.queued;
	}
    
    final public void setQueued(boolean queued) {
        this.queued = queued;
	}
    
    final public int getWaitState() { return waitState; }
    
    final public OpenFile getFile() { return file; }
    
    public IORB(Iorb thread, Page page, int diskBlock,
				int deviceId,
				int operation, 
				OpenFile file)
	{
        super();
        this.thread = thread;
        this.page = page;
        this.diskBlock = diskBlock;
        this.deviceId = deviceId;
        this.operation = operation;
        this.id =  idCounter++;
        this.file = file;
        setQueued(false);
        this.finished = false;
        // Requires a non-null file. This increment is what makes CloseFileEvent skip the file
        // while requests exist.
        this.file.openRefs++;
        
        Log.debug(this,"Created "+this);
	}
    
    final public void setResult(int result) {
        this.result=result;
	}
    
    final public int getResult(){ return this.result; }
    
    @Override
    public String toString() {
        StringBuffer sb;
        
        // Operation 34 prints as FileRead; any other value prints as FileWrite.
        sb = new StringBuffer("IORB(Id("+id+"),"
				  +"Device("
				  +deviceId+"),"+page+",Diskblock("+diskBlock+"),"
				  +((operation==34)?"FileRead":"FileWrite")
				  +","+file+","+getThread()+")");
        return sb.toString();
	}
    
    
    
    final public Page getPage() {
        return page;
	}
    
    final public int getDiskBlock() {
        return diskBlock;
	}
    
    final public int getDeviceId() {
        return deviceId;
	}
    
    final public int getOperation() {
        return operation;
	}
    
    final public Iorb getThread() {
        return thread;
	}
    
    final public int getId() {
        return id;
	}
    
    /*
     *  Returns the start time used to compute the service time.
     */
    final public double getStartTime() {
        return startTime;
	}
    
    /*
     *  Returns the time that passed between the start time and the
     * completion of this operation.
     */
    final public double getServiceTime() {
        return serviceTime;
	}
    
    /*
     *  Called when this operation completes; updates the device's
     * average service time.
     */
    final public void complete() {
        Log.debug(this,this+" pulled off the event queue ");
        
        Device device = DeviceQueue.getDevice(getDeviceId());
        
        // Cleared first so the request is no longer counted as queued when its waiters are notified.
        setQueued(false);
        
        // Only device 0 sets page flags: 34 sets swappedIn and 33 sets swappedOut. Other devices
        // leave the page as it is.
        if(this.deviceId == 0) {
            if(this.operation == 34)
                page.swappedIn = true;
            if(this.operation == 33)
                page.swappedOut = true;
		}
        
        notifyThreads2();
        
        // Measured from startTime, which stays 0.0 unless it is set when service begins.
        serviceTime = Event.eventQueue.getTime() - startTime;
        
        // Running average over all requests served by the device
        device.lastServiceTime = (device.lastServiceTime*device.requestCount+serviceTime)/ ++device.requestCount;
        
        Statistics.count(priority);
        
        // Completion always ends by releasing the engine lock.
        Event.eventQueue.engineLock.release();
	}
    
}
