package osp.kernel;

import java.util.Stack;
import java.util.Vector;
import io.request.Iorb;
import osp.tasks.DiskRequest;
import osp.memory.Frame;
import osp.resource.Resource;
import osp.resource.ResourceRequest;
import osp.sim.ParameterFileException;
import osp.util.Counter;
import osp.util.Gauge;
import osp.utilities.SimulationObject;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;
import osp.utilities.WaitQueue;
import osp.events.PeriodicEvent;
import osp.events.RandomEvent;
import osp.kernel.Device;

/**
 * The thread control block. It is extended by the thread class that
 * implements do_create(), do_kill(), do_suspend(), do_resume() and
 * do_dispatch().
 * The thread control block contains information about an active thread
 * of control in an executing task.
 */
public class ThreadCB extends SimulationObject
{
	

	private long accumulatedCpuTime = 0;
	private long cpuStartTime = -1;
	private static long totalCpuTime = 0;   // Total CPU time ever consumed
	private static long totalLifetime = 0;  // Aggregate lifetime of threads
	private static float totalCpuRatio = 0; // Aggregate CPU use/lifetimes
	private long creationTime;
	// While true, the constructor refuses to create a new thread
	static boolean                  creating = true;
	public static int createdCount = 0;
	public static int killedCount = 0;
	private static int              idCounter;
	private KernelThread        	realThread;
	protected MmuReference pendingReference;
	private int                   	threadId;
	// This ensures that each thread killed has a different killOrder value
	private static int killCounter = 0;
	int killOrder = 0;
	DiskRequest                       task; // The task owning this thread
	// Generic integer scheduling priority
	private int        priority;
	// Status of the thread: 20 is ready, 21 is running, 22 is killed, and
	// 30 or more is waiting (one level higher for each nested suspend)
	private int        status = -1;
	
	// This field is modified in dispatch2() and the other system calls in
	// "near lockstep" with "status".  The reason for having two status
	// fields is to detect implementations of the do_ methods that don't
	// change the status when they should
	private int threadStatus; 
	
	
	// The frame associated with the thread
	Frame reservedFrame = null;
	
	int dispatchDepth = 0;
	
	boolean resumable = true;
	
	
	// TRUE when this thread is suspended on a page fault
	protected boolean inPagefault = false;
	
	
	// A stack of the events the current thread is suspended on.
	// It is pushed onto in suspend2() and popped in resume2()
	protected Stack callStack = new Stack();
	
	
	
	// Time of the last dispatch while this thread was running
	long lastDispatchTime;
	// Time when the thread was last resumed from waiting
	long resumeTime;
	// Time when the thread was last suspended
	long suspendTime;
	// This is the time when a thread has been started running
	public long runStartTime;
	// This is the time of the last dispatch
	private static long dispatchTime = -1;
	static Vector threads;
	private static WaitQueue killedThreads;
	public static int maxThreadsPerTask;
	protected boolean noRealThread = false;
	boolean killed = false;
	
	// Statistics on thread creation and lifetime
	public static Counter threadCounter = new Counter(0);
	public static Gauge averageThreads=new Gauge(0.);
	public static Counter lifeExpectancy=new Counter(0);
	
	private static boolean dispatchEnabled = false;
	private static String dispatchReason = "";
	private boolean resumeEnabled;
	private String resumeReason;
	private boolean suspendEnabled;
	private String suspendReason;
	
	
	/**
	 * cpuStartTime of -1 means the stopwatch is stopped. Start and stop must alternate, as the
	 * Log.check calls require, and the task's CPU timer follows along.
	 */
	void startCpuStopwatch(){
		Log.check(cpuStartTime==-1,this,
				"In IflThreadCB.StartTimeOnCPUStopWatch ");
		cpuStartTime=SimulationParameters.eventQueue.getTime(); 
		((ProcessState)task).startCpuTimer();
	}
	
	void stopCpuStopwatch(){
		Log.check(cpuStartTime!=-1,this,
				"In IflThreadCB.StopTimeOnCPUStopWatch ");
		accumulatedCpuTime+=SimulationParameters.eventQueue.getTime()-cpuStartTime;
		cpuStartTime=-1;
		((ProcessState)task).stopCpuTimer();
	}
	
	public final long getCpuTime(){
		// While the stopwatch runs, the time since it started is added: 40 accumulated plus now
		// 120 minus start 100 gives 60.
		if(cpuStartTime==-1) return accumulatedCpuTime;
		return accumulatedCpuTime+SimulationParameters.eventQueue.getTime()-cpuStartTime;
	}
	
	/**
	 * Killed threads contribute through totalCpuTime, live ones through their current CPU time.
	 */
	public final static long getTotalCpuTime(){
		long total=totalCpuTime;
		for(int i=0;i<threads.size();i++)
			total+=((ThreadCB)threads.elementAt(i)).getCpuTime();
		return total;
	}
	
	public final static float getAverageLifetime(){
		long total=totalLifetime;
		for(int i=0;i<threads.size();i++)
			total+=eventQueue.getTime()-((ThreadCB)threads.elementAt(i)).getCreationTime();
		// Averages over every thread ever created: killed ones through totalLifetime, live ones by
		// their age now. With createdCount at zero the float division yields NaN.
		return (float)total/(createdCount);
	}
	
	public final static float getAverageCpuRatio(){
		float total=totalCpuRatio;
		for(int i=0;i<threads.size();i++)
			total+=(float)((ThreadCB)threads.elementAt(i)).getCpuTime()/(1+eventQueue.getTime()-((ThreadCB)threads.elementAt(i)).getCreationTime());
		return (total)/(createdCount);
	}
	
	/**
	 * Construction is allowed only while creating is false, and the last statement sets it back to
	 * true, so each clearing of the flag admits exactly one new thread. Each accepted construction
	 * takes the next ID from idCounter.
	 */
	public ThreadCB(){
		if(creating){Log.error("osp.IFLModules.ThreadCB",
				"Illegal attempt to create a new thread");return;}
		threadId=idCounter;
		idCounter++;
		suspendEnabled=false;
		resumeEnabled=false;
		resumeReason="";
		suspendReason="";
		realThread=null;
		lastDispatchTime=eventQueue.getTime();
		resumeTime=eventQueue.getTime();
		creationTime=eventQueue.getTime();
		suspendTime=-1;
		noRealThread=false;
		dispatchDepth=0;
		resumable=true;
		creating = true;}
	
	/**
	 * Must run before any method that walks threads, since threads stays null until here.
	 */
	public static void reset(){
		createdCount = 0;
		killedCount = 0;
		idCounter=0;
		totalCpuTime=0;
		totalLifetime=0;
		totalCpuRatio=0;
		dispatchTime=-1;
		killedThreads=new WaitQueue();
		threads=new Vector();
		threadCounter.setValue(0);
		DispatchThreadEvent.clearPending();
		ThreadCreateEvent.resetLastCreateTime();
		ResumeThreadEvent.resetCounter();
		Iorb.init();
	}
	
	public final long getCreationTime(){return creationTime;}
	
	
	// Sets the real thread associated with this thread control block.
	final void setRealThread(KernelThread t){
		// Links both ways: the real thread's owner points back to this block.
		realThread=t;if(t!=null) t.owner=this;}
	
	// Returns the real thread associated with this thread control block
	final KernelThread getRealThread(){return realThread;}
	
	// Returns real thread name for debugging purposes
	final String getRealThreadName(){
		if(realThread==null) return "EngineThread";
		return realThread.getName();}
	
	
	// Returns the frame associated with the thread
	public final Frame getReservedFrame(){return reservedFrame;}
	
	
	// Loads this class' configuration from the OSP configuration file.
	public static final void loadConfig() throws ParameterFileException{
		// The statistics objects are replaced here, and registerEvents() hands them to the
		// creation event, so registerEvents() has to run after loadConfig().
		String prefix = "Threads";
		threadCounter = new Counter(0);
		averageThreads = new Gauge(0.);
		lifeExpectancy = new Counter(0);
		lifeExpectancy.setValue(SimulationParameters.configReader.getInt(prefix,
				"ThreadLifeExpectancy"));
		averageThreads.setValue(SimulationParameters.configReader.getDouble(prefix,
				"AverageNumberOfThreads"));
		maxThreadsPerTask = SimulationParameters.configReader.getInt(prefix, "MaxThreadsPerTask");}
	
	// Registers the events that create and kill threads during the simulation
	public static final void registerEvents(){
		ThreadCreateEvent callback = new ThreadCreateEvent();
		RandomEvent creationEvent = new RandomEvent(averageThreads,lifeExpectancy, threadCounter);
		creationEvent.addCallback(callback, "Thread Creation Callback");
		SimulationParameters.eventQueue.addEvent(creationEvent,"Thread Creation Event");
		PeriodicEvent deathClock=new PeriodicEvent(2*SimulationParameters.averageTicksBetweenEvents);
		deathClock.addCallback(new ThreadKillEvent(), "Thread Kill Callback");
		SimulationParameters.eventQueue.addEvent(deathClock, "Thread Kill");}
	
	public final String getIdString(){
		// The ID string is "threadId:taskId", or "threadId:null" without a task; thread 7 of task
		// 3 gives "7:3".
		if(getTask()!=null) return new String(Integer.toString(threadId)+":"+Integer.toString(getTask().getId()));
		else return new String(Integer.toString(threadId)+":null");
		
	}
	
	@Override
	public String toString(){
		return "Thread("+getIdString()+"/"+shortStatusName(status)+")";}
	
	// Returns the OSP ID for this thread
	public final int getThreadId(){return threadId;}
	
	// Returns the task owning this thread
	public final DiskRequest getTask(){return task;}
	
	public final void setTask(DiskRequest t){this.task=t;}
	
	/**
	 * Ready may go only to running or killed. The first waiting level 30 may go to killed, ready
	 * or a deeper level. From any other status a move to a level above 30 must change by exactly
	 * one: 31 to 32 passes, 31 to 33 fails. Going to ready is further limited to threads at 30,
	 * running, or still at the initial -1.
	 */
	public final void setStatus(int newStatus){
		Log.debug(this,"Status change for "+this+
				": Old="+statusName(status)+"; New="+statusName(newStatus));
		boolean invalid=false;
		switch(status){
		case 20: // ready
			invalid = (newStatus!=21) && (newStatus!=22);
			break;
		case 30: // waiting
			invalid = (newStatus!=22) && (newStatus!=20) && (newStatus<=30);
			break;
		default:
			if(newStatus>30) // a deeper waiting level
				invalid = (Math.abs(newStatus-status)!=1);
			break;
		}
		if(invalid){
			Log.error(this,"Invalid state transition for "+this+": "+statusName(status)+" to "+statusName(newStatus));
			return;
		}
		if((newStatus==20)&&(getStatus()!=30)
				&&(getStatus()!= -1)&&(getStatus()!=21)){
			Log.error(this,"Invalid state transition for "+this+": "+statusName(status)+" to "+statusName(newStatus));
			return;
		}
		if(status==21 && newStatus!=21) stopCpuStopwatch();
		if(newStatus==21 && status!=21) startCpuStopwatch();
		status=newStatus;}
	
	/**
	 * Sets both status fields without the checks in setStatus(), so any transition goes through.
	 */
	void forceStatus(int newStatus){
		status=newStatus;
		threadStatus = newStatus;}
	
	public final void setPriority(int p){priority=p;}
	
	public final int getPriority(){return priority;}
	
	public final int getStatus(){return status;}
	
	// Returns the event that this thread is currently waiting on, that is,
	// the top of "callStack"
	Event peekWaitOn(){
		if(callStack==null || callStack.empty()) return null;
		else return (Event)callStack.peek();}
	
	public static final synchronized void setDispatchEnabled(Object parent,String why, boolean value, String reason){
		// A request to disable dispatching while the page table register is null, meaning no task
		// is on the CPU, is turned into an enable, since an idle CPU must still be able to
		// dispatch.
		if((value == false) && (reason != null) && (osp.memory.MemoryManager.getCurrentPageTable() == null)){
			Log.debug(parent,why+": Tried to disable dispatch() "+
					"when CPU is idle -- ignoring");
			value = true;
			reason = "CPU is idle";
		}
		// A null reason always disables, whatever value was passed.
		if(reason == null){
			value = false;
			reason = "already inside dispatch()";
		}
		dispatchReason = why;
		dispatchEnabled = value;
		Log.debug(parent,why+(value?": Enabling":": Disabling")+" dispatch(); "+reason);}
	
	synchronized void setResumeEnabled(Object parent,String why, boolean value, String reason){
		resumeEnabled=value;
		resumeReason=why;
		Log.debug(parent,why+(value?": Enabling":": Disabling")+" resume("+this+"); "+reason);}
	
	synchronized void setSuspendEnabled(Object parent,String why, boolean value, String reason){
		suspendEnabled=value;
		suspendReason=why;
		Log.debug(parent,why+(value?": Enabling":": Disabling")+" suspend("+this+")"+reason);}
	
	/**
	 * With no current thread, a warning is given if threads are ready. Otherwise it is an error if
	 * the page table register still points at a task.
	 */
	public static final void checkIdleCpu(Object parent, String reason){
		Iorb t = null;
		try{t = osp.memory.MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
		}catch(NullPointerException x){
			t = null;} 
		if(t == null){
			if(countThreadsInStatus(20) > 0)
				Log.warn(parent, reason+": CPU is idle, but there are ready threads"+"\n\t"+describeThreadsInStatus(20));
			else{
				Log.debug(parent, reason+": CPU is idle and the ready queue is empty");
				if(osp.memory.MemoryManager.getCurrentPageTable() != null){
					DiskRequest task = osp.memory.MemoryManager.getCurrentPageTable().getTask();
					Log.error("osp.IFLModules.ThreadCB",
							"CPU is idle, but PTBR points to the page table of "+task);}}}}
	
	public static final void checkDispatched(String reason){
		if(!DispatchThreadEvent.isPending())
			Log.warn("osp.IFLModules.ThreadCB", reason+": dispatch() should have been called");}
	
	/* Creates a new thread for the given task by calling do_create() and
    checks the result against the expected outcome.
    NOTE: Adding a new thread to the vector of "threads" cannot be
    done in the constructor, because this will allow a thread to be
    a part of the vector without first being created */
	public static final Iorb createThread(DiskRequest task){
		// A thread that has entered the kernel doesn't create a new thread
		if((Thread.currentThread() instanceof KernelThread) &&
				(((KernelThread)Thread.currentThread()).inKernel()))
			return null;
		Log.debug("osp.IFLModules.ThreadCB","Trying to create new thread for "+task);
		int expectedReturn = 100; // what do_create() should do: 100 succeed, 101 fail
		
		// Creation is expected to fail once the task has reached its thread limit
		if(task.getThreadCount() >= maxThreadsPerTask)
			expectedReturn = 101;
		setDispatchEnabled("osp.IFLModules.ThreadCB","Before do_create("+task+")", true,
				"a thread should be allowed to run");
		// The new ID that should be assigned to a new thread
		int assignedId = idCounter;
		// The constructor advances idCounter, so the returned thread must carry assignedId to be
		// the first one built. A null result with idCounter past assignedId means a constructor
		// ran anyway.
		Iorb returnedThread=Iorb.doCreate(task);
		checkDispatched("After do_create("+returnedThread+")");
		
		// If do_create() ends up calling the constructor twice, the first
		// thread created can't be recovered, so this is reported as an error
		if(returnedThread != null){
			if(returnedThread.getThreadId() != assignedId){
				Log.error("osp.IFLModules.ThreadCB", "ThreadCB.do_create() returned "+returnedThread+" with ID "+returnedThread.getThreadId()+"; should have been: "+assignedId+"\n\t  Perhaps the returned thread wasn't "+	"the one created");
				return null;}
			threads.addElement(returnedThread);
			createdCount++;
			threadCounter.increment();
			task.verify("After ThreadCB.do_create("+task+")");}
		else if(assignedId < idCounter){
			Log.error("osp.IFLModules.ThreadCB","ThreadCB.do_create("+task+
					") has called the ThreadCB constructor even though thread creation was expected to fail.");
			return null;}
		
		// Finally, an integrity check
		if(returnedThread != null && expectedReturn == 100){
			if(returnedThread.getTask() == null)
				Log.error("osp.IFLModules.ThreadCB",returnedThread+" created with no associated task");
			else {
				Log.debug("osp.IFLModules.ThreadCB","Created new thread "+returnedThread);
				((ThreadCB)returnedThread).threadStatus = 20;}}
		else if(expectedReturn == 100 && returnedThread == null)
			Log.error("osp.IFLModules.ThreadCB","Failed to create new thread for "+		  task+" when success was expected");
		else if(expectedReturn == 101 && returnedThread != null)
			Log.error("osp.IFLModules.ThreadCB","Created new "+returnedThread+" for "+task+" when failure was expected");
		else if(expectedReturn == 101 && returnedThread == null)
			Log.debug("osp.IFLModules.ThreadCB","Failed to create new thread for "+task+", as expected");
		return returnedThread;}
	
	//Kills the current instance of a thread
	public final void kill2(){
		// Every system call returns at once when called from a KernelThread that is inside the
		// kernel, so such nested calls do nothing.
		if((Thread.currentThread() instanceof KernelThread) &&
				(((KernelThread)Thread.currentThread()).inKernel()))
			return;
		Log.debug(this,"Entering kill(" + this + "): the value of ownerTask.iflAboutToBeKilled: " +
				task.aboutToBeKilled + ", real thread: " + getRealThreadName());	
		Log.debug(this,"Entering kill("+this+")");
		if(getStatus()==22) {
			Log.error(this,"Attempt to kill dead thread "+this+"\n\t  Likely cause: when "+this+" was killed, it wasn't disassociated form its task");
			return;}
		ProcessState task=getTask();
		if(!task.hasThread(this)){
			Log.error(this,"Killing "+this+" that was never attached to "+task+"\n\t  Calling kill() from within do_create()?");
			return;}
		
		// Dispatching a new thread must be possible once do_kill() has run
		setDispatchEnabled(this,"Before do_kill("+this+")",true,"should allow to dispatch a new thread after kill()");
		// The kill order is fixed before do_kill() runs. killCounter only grows, so each killed
		// thread gets a distinct, increasing killOrder.
		killed=true;
		killCounter++;
		killOrder = killCounter;
		((Iorb)this).doKill();
		checkDispatched("After do_kill("+this+")");
		getTask().verify("After do_kill("+this+")");
		// The thread leaves threads before its CPU time and lifetime are added to the totals. The
		// aggregate getters add totals to the live threads, so it is counted once.
		killedThreads.add(this);
		threads.removeElement(this);
		killedCount++;
		threadCounter.decrement();
		totalCpuTime += getCpuTime();
		totalLifetime += eventQueue.getTime()-getCreationTime();
		// One tick is added to the lifetime so a thread killed on its creation tick does not
		// divide by zero; 50 CPU ticks over a lifetime of 99 give 50/100 = 0.5.
		totalCpuRatio += (float)getCpuTime()/(1+eventQueue.getTime()-getCreationTime());
		Log.debug(this,"Killed "+this);
		threadStatus = 22;
		// threadStatus is set to killed first, so this comparison catches a do_kill() that left
		// status unchanged.
		if(status!=threadStatus){
			Log.error(this,"After do_kill(): status of "+this+" wasn't changed to ThreadKill");
			return;}
		Resource res;
		if((res = ResourceParameters.findHeldResource((Iorb)this))!=null){
			Log.error(this,"After do_kill("+this+"): Killed thread still holds resources, "+res+"\n\t  Likely reason: forgot to give up thread's resources in do_kill()");
			return;}
		
		
		// Release the page that this thread faulted on, if it is not locked
		if (getReservedFrame() != null && getReservedFrame().getPage() != null &&
				getReservedFrame().getLockCount() == 0 &&
				((PageTableEntry)getReservedFrame().getPage()).getCurrentValidatingThread() == this){
			getReservedFrame().getPage().setValidatingThread(null);
			(getReservedFrame().getPage()).setFrame(null);
			getReservedFrame().setPage(null);}
		
		// The check requires the engine thread here. Clearing the suspended flag before
		// interrupt() marks the real thread as no longer suspended when it wakes.
		if((realThread!=null) && (noRealThread == false)){
			synchronized(realThread){
				Log.debug(this,"In kill(): killing real thread "+getRealThreadName()+" (OSP "+this+")");
				Log.check(Thread.currentThread() == SimulationParameters.engineThread,this,"WrongCurrentThread ");
				Log.debug(this,"Current thread "+Thread.currentThread().getName()+
						" is interrupting real thread "+getRealThreadName()+
						" (OSP "+this+")");
				realThread.setSuspended(false);
				realThread.interrupt();}}
		
		// From within the engine thread, post an event that checks the
		// killed thread
		if(Thread.currentThread()==SimulationParameters.engineThread)
			CheckKilledThreadEvent.post(this);
		Log.debug(this,"Leaving kill("+this+")");}
	
	// Posts an event that runs the dispatcher
	public static final synchronized void runDispatcher(){
		DispatchThreadEvent.post();}
	
	// Calls do_dispatch() and checks the state of the previous and the newly
	// dispatched thread, then resumes the real thread of the dispatched one
	static synchronized void dispatch2(){
		if((Thread.currentThread() instanceof KernelThread) &&
				(((KernelThread)Thread.currentThread()).inKernel()))
			return;
		
		Iorb prevThread = null;
		// Once the simulation is finished, embedded and batch runs just return; otherwise the
		// whole JVM exits here.
		if (SimulationParameters.isFinished()) {
			if (SimulationParameters.embedded || SimulationParameters.interactive) return;
			System.exit(0);
		}
		
		// A null page table register or task makes this chain throw NullPointerException, which is
		// read as an idle CPU with no previous thread.
		try {prevThread = osp.memory.MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
		} catch (NullPointerException x) {prevThread = null;}
		Log.debug("osp.IFLModules.ThreadCB", "Entering dispatch(); current running thread is "+prevThread);
		if(!dispatchEnabled)
			Log.error("osp.IFLModules.ThreadCB","Call to dispatch() is incorrect at this time.\n\t"+dispatchReason+", dispatching was disabled since some ready "+"thread has just been scheduled to run");
		// Passing a null reason forces dispatch off with the reason "already inside dispatch()".
		// It also skips the idle-CPU override in setDispatchEnabled(), because that override
		// applies only when a reason is given.
		setDispatchEnabled("osp.IFLModules.ThreadCB", "Before do_dispatch()", false, null);
		if(prevThread!=null){
			// Recorded before do_dispatch(), so it holds the time of this dispatch for the thread
			// that was on the CPU.
			((ThreadCB)prevThread).lastDispatchTime=SimulationParameters.eventQueue.getTime();
		}
		int returnValue = Iorb.doDispatch();
		checkIdleCpu("osp.IFLModules.ThreadCB", "After do_dispatch()");
		dispatchTime = eventQueue.getTime();
		
		Iorb runningThread = null;
		DiskRequest runningTask = null;
		try{
			runningTask = osp.memory.MemoryManager.getCurrentPageTable().getTask();
			runningThread = runningTask.getCurrentThread();}
		catch(NullPointerException x){
			runningThread = null;}
		
		// While the actual dispatching occurred, dispatch() shouldn't be called
		// until an interrupt or another system call occurs
		setDispatchEnabled("osp.IFLModules.ThreadCB","After do_dispatch("+runningThread+")", false," If CPU is not idle,\n\t  dispatching makes no sense until an interrupt or another system call occurs");
		// Now set the new status of the dispatched thread
		if(runningThread!=null){
			Log.debug("osp.IFLModules.ThreadCB","Dispatching "+runningThread);
			Log.debug("osp.IFLModules.ThreadCB","Dispatching "+runningThread+" -- "+((ThreadCB)runningThread).getRealThreadName());
			// The dispatched thread must have been ready or already running. After this check its
			// shadow status becomes running and the preempted thread's becomes ready.
			if(((ThreadCB)runningThread).threadStatus != 20 && ((ThreadCB)runningThread).threadStatus != 21){
				Log.error("osp.IFLModules.ThreadCB",runningThread+" shouldn't have been dispatched,\n\t"+"because it's status was "+statusName(((ThreadCB)runningThread).threadStatus)+	" and not ThreadReady or ThreadRunning");
				return;}
			// Save the time when the thread started running
			((ThreadCB)runningThread).threadStatus = 21;runningThread.runStartTime=eventQueue.getTime();if(prevThread!=null) ((ThreadCB)prevThread).threadStatus = 20;
			((ThreadCB)runningThread).setSuspendEnabled("osp.IFLModules.ThreadCB","After do_dispatch()",true,"; "+ runningThread +" can be suspended again");
		}
		// 100 is the success value of do_dispatch(). On success the dispatched thread must be
		// running, the preempted one ready or running, and two different threads may not both be
		// running. On failure the previous thread must no longer be running.
		if(returnValue == 100){
			if((runningThread!=null) && (runningThread.getStatus() != 21))
				Log.error("osp.IFLModules.ThreadCB","After dispatch(): The dispatched "+runningThread+" has status "+
						statusName(runningThread.getStatus())+"; should be ThreadRunning");
			if((prevThread!=null) && (prevThread.getStatus() != 20) && (prevThread.getStatus() != 21))
				Log.error("osp.IFLModules.ThreadCB","After dispatch(): The preempted "+prevThread+" has status "+
						statusName(prevThread.getStatus())+"; should be ThreadReady or ThreadRunning");
			if((prevThread != null) && (runningThread != null) && (prevThread != runningThread)&&(runningThread.getStatus() == 21) && (prevThread.getStatus() == 21)){
				Log.error("osp.IFLModules.ThreadCB","After do_dispatch(): two threads have status ThreadRunning: "+
						runningThread+" and "+prevThread);
				return;}}
		else if((prevThread != null) && (prevThread.getStatus() == 21)){
			Log.error("osp.IFLModules.ThreadCB","After do_dispatch(): Dispatching failed, yet "+
					prevThread+" has status ThreadRunning");
			return;}
		
		// A task that lost the CPU must have its current thread cleared.
		if((prevThread != null) &&
				(prevThread.getTask() != runningTask) &&  (prevThread.getTask().getCurrentThread() != null)){
			Log.error("osp.IFLModules.ThreadCB",prevThread.getTask()+" is not the currently running task but its current thread hasn't been set to null");
			return;}
		
		// This code causes the real thread of the scheduled OSP thread to be
		// resumed. If the scheduled OSP thread is null or has no live real
		// thread, there is no real thread to notify()
		KernelThread realThread2Resume;
		// Control passes to the dispatched thread's real thread only if it exists and is alive;
		// otherwise the engine thread continues.
		if((runningThread != null) && ((realThread2Resume = ((ThreadCB)runningThread).getRealThread())!=null) && (realThread2Resume.isAlive())){
			synchronized(realThread2Resume){
				Log.debug("osp.IFLModules.ThreadCB","About to resume "+
						(realThread2Resume.isAlive()?"live":"dead")+" real thread "+
						realThread2Resume.getName()+" (OSP "+
						runningThread+")");
				SimulationParameters.eventQueue.engineLock.setOwner(realThread2Resume);
				realThread2Resume.notify();}
		}else 
			SimulationParameters.eventQueue.engineLock.release();
		Log.debug("osp.IFLModules.ThreadCB","Leaving dispatch()");}
	
	public final void resume2(){
		if((Thread.currentThread() instanceof KernelThread) &&(((KernelThread)Thread.currentThread()).inKernel()))
			return;
		Log.debug(this,"Entering resume() for "+this+" -- "+getRealThreadName());
		// A wait on a SystemEvent may be resumed whether or not resume is enabled, and it leaves
		// the resume flag untouched.
		if(!resumeEnabled && !(peekWaitOn() instanceof SystemEvent)){
			if(resumeReason.equals(""))
				Log.error(this,"Calling resume("+this+" ("+statusName(getStatus())+
						"), but suspend("+this+") has never been called before");
			else
				Log.error(this,"Resuming "+this+" ("+statusName(getStatus())+
						") doesn't make sense at this time\n\t"+
						resumeReason+", resuming "+this+" was disabled"+
						" until it gets suspended again");}
		Log.debug(this,"Entering resume("+this+")");
		if(!(peekWaitOn() instanceof SystemEvent))
			setResumeEnabled(this,"Before do_resume()",false,
					this+" -- until the thread becomes suspended again");
		int oldStatus = getStatus();
		// 30 returns to ready and a deeper level goes down one, as 32 to 31. The expected result
		// is kept in threadStatus for the check after do_resume().
		if(oldStatus < 30){
			Log.error(this,"Attempt to resume non-waiting "+this);
			return;}
		else if(oldStatus == 30)
			threadStatus = 20;
		else if(oldStatus > 30)
			threadStatus = oldStatus - 1;
		if(oldStatus == 30){
			// Only a thread leaving the last waiting level becomes ready, so
			// only then may dispatch() be called
			setDispatchEnabled(this,"Before do_resume("+this+")",true,"a suspended thread is being resumed");
			resumeTime = eventQueue.getTime();}
		((Iorb)this).doResume();
		checkDispatched("After do_resume("+this+")");
		if(getStatus() != threadStatus)
			Log.error(this,"After do_resume("+this+"): Thread status is "+
					statusName(getStatus())+"; should be "+statusName(threadStatus));
		if(getStatus()>=30)
			setSuspendEnabled(this,"After do_resume("+this+")",true," -- a waiting thread can be suspended to a higher level");
		// A resume event is posted for a thread still waiting or now ready, except for waits on a
		// SystemEvent or ResourceRequest.
		if(getStatus()>=30 || getStatus() == 20)
			if(!(peekWaitOn() instanceof SystemEvent))
				if(!(peekWaitOn() instanceof ResourceRequest))
					ResumeThreadEvent.postResume(this);
		// Removes the event pushed by the matching suspend2().
		callStack.pop();
		Log.debug(this,"Leaving resume("+this+")");}	
	
	/* Suspends this thread on the event e. A running thread becomes waiting
    (30); an already waiting thread moves one waiting level higher */
	public final void suspend2(Event e){
		if((Thread.currentThread() instanceof KernelThread) &&(((KernelThread)Thread.currentThread()).inKernel()))
			return;
		Log.debug(this,"System call suspend("+this+","+e+") -- "+
				getRealThreadName());
		Log.debug(this,"Entering suspend("+this+","+e+")");
		int newStatus = -1;
		int oldStatus = this.status;
		// A running thread enters the first waiting level 30, and a waiting thread goes one level
		// deeper, so 30 becomes 31. Ready, killed and unset threads are rejected.
		if(oldStatus==21) newStatus = 30;
		else if(oldStatus<30){
			// Only running or waiting threads can be suspended
			Log.error(this,this+": Suspending a thread with status "+statusName(oldStatus)+" doesn't make sense");
			return;}
		else
			newStatus=oldStatus+1;
		if(!suspendEnabled){
			if(suspendReason.equals(""))
				Log.error(this,"Calling suspend("+this+","+e+","+statusName(newStatus)+"), but dispatch() has never been called before");
			else
				Log.error(this,"Call to suspend("+this+","+e+","+statusName(newStatus)+") is disallowed at this time.\n\t"	+ (callStack.empty()?suspendReason+", suspending "+this+" is disabled until the next dispatch":"Thread is alredy suspended on "+peekWaitOn()));}
		// Port status 10 is the only one accepted; any other is reported as a destroyed port.
		if((e instanceof PortParameters) && (((PortParameters)e).getStatus()!=10)) 
			Log.error(this,"Attempt to suspend "+this+" on a destroyed "+e);
		if(e instanceof PageTableEntry){
			PageTableEntry page = (PageTableEntry)e;
			if(page.getValidatingThread() == this)
				Log.error(this,"Attempt to suspend "+this+" on "+page+",\n\t  where "+this+" previously caused pagefault on this page."+
						"\n\t  This thread will never wake up; "+"instead "+this+" should be waiting\n\t"+"  on the IORB that will be swapping "+page+
						" in."	+"\n\t  Suspension, thus, happens as part of "	+"the corresponding read/write operations");}
		if(!(e instanceof SystemEvent))
			// Suspending on a SystemEvent stays enabled
			setSuspendEnabled(this,"Before do_suspend("+this+","+e+")",false," -- until the thread is resumed");
		setDispatchEnabled(this,"Before do_suspend("+this+","+e+")",true,"a ready thread about to be dispatched");
		// The event is pushed before the SystemEvent check below, so the stack is never empty
		// there and its bottom element is the outermost event the thread waits on. An IORB or port
		// wait is accepted only when that bottom element is a SystemEvent.
		callStack.push(e);
		Iorb oldCurrentThread = null;
		DiskRequest runningTask = null;
		try{
			runningTask = osp.memory.MemoryManager.getCurrentPageTable().getTask();
			oldCurrentThread = runningTask.getCurrentThread();}
		catch(NullPointerException x){
			oldCurrentThread = null;}
		
		// Reads, writes, sends and receives must suspend the thread on a
		// SystemEvent first
		if(callStack.empty() || !(callStack.firstElement() instanceof SystemEvent)){
			if(e instanceof IORB){
				Log.error(this,"OpenFile.do_read() or do_write() neglected to suspend "+this+" on a SystemEvent object");
				return;}
			if(e instanceof PortParameters){
				Log.error(this,"PortCB.do_send() or do_receive() neglected to suspend "+this+" on a SystemEvent object");
				return;}}
		((Iorb)this).doSuspend(e);
		
		checkDispatched("After do_suspend("+this+","+e+")");
		if(getStatus() != newStatus){
			Log.error(this,"After do_suspend("+this+","+e+"): Invalid status change:"+"\n\t  Thread status is "+
					statusName(getStatus())+"; should be "+statusName(newStatus));
			return;}
		Iorb newCurrentThread = null;
		try {
			newCurrentThread = osp.memory.MemoryManager.getCurrentPageTable().getTask().getCurrentThread();} 
		catch(NullPointerException x) {
			newCurrentThread = null;}
		if((oldCurrentThread != null) && oldCurrentThread.getStatus()==21 && newCurrentThread != oldCurrentThread)
			Log.error(this,oldCurrentThread+" is not the current thread, "+"but its status is ThreadRunning");
		if((getTask()!=runningTask)&&(getTask().getCurrentThread()!=null)){
			Log.error(this,getTask()+" is not the currently running task but its current thread hasn't been set to null");
			return;}
		setResumeEnabled(this,"After do_suspend("+this+","+e+")",true,this+" is suspended, and can be resumed again");
		// The thread joins the event's waiting queue only after do_suspend() has set the expected
		// status. threadStatus is updated only once that succeeds, so a failed check leaves it at
		// its old level.
		if(!e.addWaitingThread((Iorb)this)){
			Log.error(this,"After do_suspend(): Failed to put "+this+" on the waiting queue to "+e);
			return;}
		threadStatus = newStatus;
		// killOldThreads2() kills a thread waiting on a port once the clock is more than 10000
		// past this value.
		suspendTime = eventQueue.getTime();
		// Only waits on events other than SystemEvent and ResourceRequest block the real thread;
		// those two leave it running.
		if((realThread != null) && !(e instanceof SystemEvent) &&
				!(e instanceof ResourceRequest))
			suspendRealThread2();	
		Log.debug(this,"Leaving suspend("+this+","+e+")");}
	
	// A blocking synchronized function that suspends the current thread's
	// real thread until the OSP thread is later activated by the scheduler
	// using the dispatch2() function
	private void suspendRealThread2(){
		KernelThread realThread2suspend = realThread;
		// A check to make sure everything is ok
		if(realThread2suspend == null) return;
		
		// A check to see if it is time to terminate the simulation
		if(SimulationParameters.isFinished()){
			SimulationParameters.eventQueue.engineLock.release();
			if(SimulationParameters.embedded || SimulationParameters.interactive)
				return;
			System.exit(0);}
		synchronized(realThread2suspend){
			Log.debug(this,"Suspending real thread "+
					realThread2suspend.getName()+" (OSP "+this+")");
			// The flag is set and the switch made while holding the real thread's monitor, which
			// dispatch2() also takes before notify(). So the notify cannot slip in between the
			// switch and wait().
			realThread2suspend.setSuspended(true);
			// Just before blocking on wait(), the engine is told to proceed
			// with the next OSP thread
			if(realThread2suspend.isRunnable()){
				try{
					Log.debug(this, "The real thread "+realThread2suspend.getName()+
							" (OSP "+this+") is suspended");
					SimulationParameters.eventQueue.engineLock.setOwner(realThread2suspend);
					SimulationParameters.eventQueue.engineLock.release();
					// The thread waits here until dispatch2() notifies it
					realThread2suspend.wait();}
				// A suspended thread is interrupted when it is being killed
				catch(InterruptedException x){
					// If the simulation finished meanwhile, embedded and batch runs return,
					// otherwise the JVM exits.
					if(SimulationParameters.isFinished()){
						if(SimulationParameters.embedded || SimulationParameters.interactive)
							return;
						System.exit(0);}
					Log.debug(this,"The real thread "+realThread2suspend.getName()+" was interrupted after being suspended");
					realThread2suspend.setSuspended(false);
					realThread2suspend.setInterrupted(true);} 
				catch(Exception x){
					Log.error(this,"Caught "+x);}
				Log.debug(this,"In suspendRealThread("+realThread2suspend.getName()+","+this+")");
				SimulationParameters.eventQueue.engineLock.acquire();}
			Log.debug(this, "The real thread "+realThread2suspend.getName()+" wakes up");}}
	
	
	// Looks through the thread table for an entry which is not killed and
	// has a matching task.
	static ThreadCB findThreadByTask(DiskRequest task){
		// Killed entries are skipped; the first live thread of the task in vector order is
		// returned.
		for(int i=0; i<threads.size(); i++){
			ThreadCB nextThread = (ThreadCB)threads.elementAt(i);
			if((nextThread != null) && (nextThread.getStatus()!=22) && (nextThread.getTask() == task))
				return nextThread;}
		return null;}
	
	// Counts the threads that haven't been killed
	public static final int countActiveThreads(){
		int count = 0;
		for(int i=0; i<threads.size(); i++)
			if(threads.elementAt(i) != null)
				if(((ThreadCB)threads.elementAt(i)).getStatus()!=22)
					count++;
		return count;}
	
	// Counts the threads with the given status; for 30 every waiting level counts
	public static final int countThreadsInStatus(int s){
		int count = 0;
		int status;
		for(int i=0; i<threads.size(); i++){
			status = ((ThreadCB)threads.elementAt(i)).getStatus();
			if(threads.elementAt(i) != null)
				if(status == s || (s == 30 && status > s))
					count++;}
		return count;}
	
	// Returns a random thread, or null if there are none
	static final Iorb getRandomThread(){
		// An empty vector gives null instead of a draw from an empty range.
		if(threads.size()==0) return null;
		return (Iorb)threads.elementAt(SimulationParameters.random.uniform(threads.size(),0));}
	
	// Lists the IDs of all threads in the global vector "threads"
	public static final String describeAllThreads(){
		StringBuffer answer = 
			new StringBuffer("All live OSP threads = (");
		for(int i=0; i<threads.size(); i++){
			if(i!=0) answer.append(", ");
			answer.append(((ThreadCB)threads.elementAt(i)).getIdString());}
		answer.append(")");
		return answer.toString();}
	
	// Lists the threads with the given status
	public static final String describeThreadsInStatus(int t){
		boolean notFirst = false;
		String name;
		// Killed threads are listed from killedThreads, because kill2() removes them from threads.
		// A status above 30 matches only that exact level; only 30 gathers all levels, and any
		// unknown status yields an empty string.
		if(t == 20) name = "ready queue";
		else if(t >= 30) name = "waiting thread(s)";
		else if(t == 22) return "killed thread(s)"+" = "+killedThreads;
		else if(t == 21) name = "running thread(s)";
		else return "";
		
		StringBuffer answer = new StringBuffer(name+" = (");
		for(int i=0; i<threads.size(); i++){
			// Threads waiting at different levels are not distinguished
			if((threads.elementAt(i) != null)&& (((ThreadCB)threads.elementAt(i)).getStatus()==t||(t==30 && ((ThreadCB)threads.elementAt(i)).getStatus()>= 30))){
				if(notFirst) answer.append(",");
				else notFirst = true;
				answer.append(((ThreadCB)threads.elementAt(i)).getIdString());}}
		
		answer.append(")");
		return answer.toString();}
	
	// Determine threads that are in a pagefault state
	public static final String describePagefaultThreads(){
		boolean notFirst = false;
		StringBuffer answer = new StringBuffer("thread(s) in pagefault = (");
		for(int i=0; i<threads.size(); i++)
			if((threads.elementAt(i) != null) && ((ThreadCB)threads.elementAt(i)).inPagefault){
				if(notFirst) answer.append(","); else notFirst = true;
				answer.append(((ThreadCB)threads.elementAt(i)).getIdString());}
		answer.append(")");
		return answer.toString();}
	
	// Kills threads that used up their CPU allowance or waited too long on a port
	static void killOldThreads2(){
		Log.debug("osp.IFLModules.ThreadCB","Entering killOldThreads()");
		// Notice that waiting threads can also be killed
		long clock=SimulationParameters.eventQueue.getTime();
		Vector all=(Vector)threads.clone();
		for(int i=0;i<all.size();i++){
			ThreadCB that=(ThreadCB)all.elementAt(i);
			// A thread is killed once its CPU time reaches lifeExpectancy, or when it has waited
			// on a port for more than 10000 clock units since suspendTime.
			if(that!=null && that.getStatus()!= 22)
				if(that.getCpuTime()>=lifeExpectancy.getExpectation()||
						(that.getStatus() >= 30 && that.peekWaitOn() instanceof PortParameters &&
								clock-that.suspendTime>10000)){
					Log.debug("osp.IFLModules.ThreadCB","Trying to kill "+that+" (CPU usage: "+(int)that.getCpuTime()+
							(that.getStatus() >= 30?" / Time waiting: "+(clock-that.suspendTime):"")+")");
					that.kill2();}}}
	
	// Creates a daemon thread belonging to the daemon task
	static Iorb createDaemonThread2(){
		// Clearing creating admits exactly one construction, which the constructor closes again.
		// Status 30 from the initial -1 passes setStatus(). The daemon thread is not added to
		// threads, so createdCount and the thread statistics leave it out.
		creating = false;
		DiskRequest task=ProcessState.daemonTask;
		Iorb thread=new Iorb();
		thread.setPriority(task.getPriority());
		thread.setStatus(30);
		thread.setTask(task);
		task.threadList.addElement(thread);
		creating = true;
		// Permanently enable suspend()
		((ThreadCB)thread).setSuspendEnabled("osp.IFLModules.ThreadCB","In createDaemonThread()",true,
				"; daemon "+thread+" can always be suspended");
		Log.debug("osp.Threads.ThreadCB","Added "+thread+" to daemon "+task);
		return thread;}
	// Kills a daemon thread and purges its IORBs from all devices
	void killDaemon(){
		Log.debug(this,"Killing daemon "+this);
		DiskRequest task=ProcessState.daemonTask;
		task.threadList.removeElement(this);
		// setStatus(22) is accepted from any current status.
		setStatus(22);
		for(int j = 0; j < Device.getDeviceCount(); j++){
			Log.debug(this,"Purging IORBs on device "+j);
			Device.getDevice(j).cancelPendingIO((Iorb)this);}}
	
	// The last address this thread referred to, and whether its references move up or down
	protected int lastAddress = 0;
	protected boolean movingUp = true;
	
	// Registers the timer interrupt, which preempts the running thread, and the starvation check
	public static final void registerTimer(){
		PeriodicEvent timer=new PeriodicEvent(SimulationParameters.averageTicksBetweenEvents);
		timer.addCallback(new TimerInterruptHandler(), "Timer Interrupt Callback");
		SimulationParameters.eventQueue.addEvent(timer, "Timer Interrupt");
		SimulationParameters.eventQueue.addEvent(new StarvationChecker(5000), "Starvation Check");}
	
}
