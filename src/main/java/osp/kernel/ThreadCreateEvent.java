/*
 * One-shot event that creates a thread for the task of the current page table. It then schedules
 * another creation 300 time units ahead while the expected thread count is at most the average.
 * scheduleCreate records the due time in lastCreateTime and skips any request due within 200 units
 * of it. fire always releases the engine lock.
 */
package osp.kernel;

import osp.utilities.Log;
import osp.kernel.Event;
import osp.events.EventHandler;
import osp.events.SchedulableEvent;
import io.request.Iorb;
import osp.memory.MemoryManager;
import osp.tasks.DiskRequest;

class ThreadCreateEvent extends Event
    implements EventHandler
{
    
    /**
     * -1 until the first scheduling; resetLastCreateTime restores that value.
     */
    private static long lastCreateTime=-1;
    
    final static void resetLastCreateTime() { lastCreateTime=-1; } 
    
    public void fire() {
        Log.debug(this,"Thread create event occurs");
        ThreadCB.creating = false;
        
        if (MemoryManager.getCurrentPageTable()!=null) {
            DiskRequest task = MemoryManager.getCurrentPageTable().getTask();
            // A task without a current thread is only logged; creation still goes ahead.
            if (task.getCurrentThread()==null)
                Log.error(this,"PTBR says that "+task+" is the current task, " +
						      "but this task has no current thread");
            Iorb.createThread(task);
		}
        if (ThreadCB.threadCounter.getExpectation() <= ThreadCB.averageThreads.getValue()) 
            scheduleCreate(300); 
        
        // Releases the exclusive lock
        eventQueue.engineLock.release();
        
        return;
	}
    
    /**
     * Example: lastCreateTime 1000, time 500, delay 300 gives |1000-500-300| = 200, which is not
     * below 200, so a new event is queued and lastCreateTime becomes 800.
     */
    public static final void scheduleCreate(int delay) {
        
        // Skips scheduling when a creation is already due at about the same time
        if(Math.abs(lastCreateTime - eventQueue.getTime() - delay) < 200)
            return;
        
        ThreadCreateEvent tce = new ThreadCreateEvent();
        eventQueue.enqueue(tce,"One-shot thread creation event",delay);
        lastCreateTime=eventQueue.getTime()+delay;
        Log.debug("osp.IFLModules.IflThreadCB","Putting "+tce+" on the event queue with delay "+delay);
	}
    
    public double estimateCost(SchedulableEvent event, long currentTime, String caller) {
        return 0d;
	}
    
    public int checkStatus(SchedulableEvent event, long currentTime, String caller) {
        return 0;
	}
    
    public void onEvent(SchedulableEvent event, long currentTime, String caller) {
    }
    
    @Override
    public String toString() {
        return "ThreadCreateEvent";
	}
}
