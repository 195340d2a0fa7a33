/*
 * Wakes a suspended real thread through the event queue. postResume builds an event that captures
 * the OSP thread's current real thread and enqueues it with zero delay. When fired, the event
 * re-attaches that real thread, makes it the engine lock's owner and calls notify on it. It logs
 * warnings if the lock is unlocked or is held by an owner other than EngineThread. Without a real
 * thread, the lock is simply released.
 */
package osp.kernel;

import osp.utilities.Log;
import osp.kernel.Event;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;

public class ResumeThreadEvent extends Event
    implements EventHandler
{
    
    KernelThread thread;
    ThreadCB ospThread;
    /**
     * Shared by all instances: each constructor call takes the next value as its id, and
     * resetCounter restarts numbering at 0.
     */
    private static int counter = 0;
    
    private int id;
    
    public ResumeThreadEvent(ThreadCB ospThread) {
        super();
        this.ospThread = ospThread;
        // Captured at construction, so fire uses this thread even if the OSP thread's real thread
        // changes before the event runs.
        thread = ospThread.getRealThread();
        this.id = counter++;
	}
    
    final static void resetCounter() { counter = 0; }
    
    public void fire() {
        // With no real thread the event does nothing but give the engine lock back.
        if (thread!=null)
            synchronized(thread) {
                Log.debug(this,this+" pulled off the event queue");
                
                // Re-attaches the real thread to the OSP thread before it is woken.
                ospThread.setRealThread(thread);
                
                Log.debug(this,"About to call notify() on "+(thread.isAlive()?"live" : "dead") + " thread " + 
					       thread.getName() + " running OSP "+ospThread);
                
                Log.debug(this, eventQueue.engineLock.describe());
                
                if(!eventQueue.engineLock.isLocked())
                    Log.warn(this,"Real thread "+thread.getName()+" resumes, but engineLock "
						     +"is unlocked!!");
                // Warns only when the lock is held and its owner is named something other than
                // EngineThread.
                if(eventQueue.engineLock.isLocked() && !eventQueue.engineLock.ownerName.equals("EngineThread") )
                    Log.warn(this,"Real thread " + thread.getName() + " tries to preempt " +
						     "engineLock NOT from EngineThread!");
                
                // Hands the engine lock to the real thread before waking it
                eventQueue.engineLock.setOwner(thread);
                // notify requires the thread's monitor, which the synchronized block above holds.
                thread.notify();
			}
        else
            eventQueue.engineLock.release();
	}
    
    public static final void postResume(ThreadCB ospThread) {
        ResumeThreadEvent resume = new ResumeThreadEvent(ospThread);
        eventQueue.enqueue(resume, "Resume real thread",0);
        Log.debug(ospThread,"Putting "+resume+" on the event queue");
	}
    
    @Override
    public String toString() {
        return "ResumeThreadEvent("+id+","+ospThread+","+(thread != null ? thread.getName() : null)+")";
	}
    
    public double estimateCost(SchedulableEvent event, long currentTime, String caller) {
        return 0d;
	}
    
    public int checkStatus(SchedulableEvent event, long currentTime, String caller) {
        return 0;
	}
    
    public void onEvent(SchedulableEvent event, long currentTime, String caller) {
    }
}
