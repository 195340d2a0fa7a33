/*
 * Wraps the file-system module's open, close, read and write calls with checks. Each call first
 * works out an expected result code (100 when valid, 101 when not), then calls open2, close3,
 * read3 or write3 on osp.filesys.OpenFile, compares the two codes and reports both to
 * FileSys.logResult. Static state is shared by all instances: openFiles maps each object returned
 * by open2 to a separate record holding the inode from the directory entry, openList holds the
 * opened files that are not on device 0, and the counters tally the outcomes. resetStatistics
 * allocates the table and the list, so it must run before any open or lookup. validateRead and
 * validateWrite record the IORB they expect on the thread's real thread, and checkIorbConsistency
 * later compares that record with the IORB the device actually got.
 */
package osp.kernel;

import java.util.Hashtable;
import java.util.Vector;

import io.device.DeviceIorb;
import io.device.DeviceQueue;
import osp.filesys.Inode;
import osp.memory.Page;
import osp.tasks.DiskRequest;
import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.SimulationObject;

/**
   An instance of the OpenFile class is created by an open() system call.

   <p>
   The functions allow one to read and write to an open file. 
*/
public class OpenFile extends SimulationObject
{
  /**
   * The inode associated with this file.
   */
  private Inode inode;

  /**
   * Count of outstanding IORBs for this file. While it is above zero, checkCloseAllowed expects
   * close to fail.
   */
  private int iorbCount;

  /**
   * In the shown code it is only printed next to iorbCount in the debug messages.
   */
  public int ospIorbCount;

  public int openRefs = 0;
  
  /**
   * The owning task. toString prints its id, and close2 and findOrCreateOpenFile check its status.
   */
  DiskRequest task;

  /**
   * Source of fileId values. Every constructor call takes the next number, including the records
   * built inside registerOpenFile.
   */
  static int fileCounter = 0;

  private int fileId;
  
  /**
   * Incremented each time a non-null file comes back from open2.
   */
  public static int  openedCount;
  /**
   * Incremented whenever close3 returns 100, even when that result later turns out not to match
   * the expected one.
   */
  public static int  closedCount;
  /**
   * The disk counters count successful operations on files whose device is not 0. The local
   * counters count those on device 0.
   */
  public static int  diskReadCount;
  public static int  diskWriteCount;
  public static int  localReadCount;
  public static int  localWriteCount;

  /**
   * checkCloseAllowed sets this flag on the record in openFiles, not on this object.
   * cleanupAfterClose reports an error if it is still set on this object after a successful close.
   */
  public boolean closePending;
  /**
   * Counts close2 calls made while the task status is 1. Starting from 0, the first three such
   * calls raise it to 3, and the fourth call returns 101 without calling close3.
   */
  private int closeRetries;
  /**
   * Once set by a successful close, every later close2 returns 101 immediately.
   */
  boolean closed = false;

  /**
   * read2 and write2 set this to true just before calling read3 or write3. Nothing shown here
   * clears it.
   */
  static boolean ioStarted = false;
  
  /**
     Returns the number of outstanding IORBs of this file.
  */
  public final int getIorbCount(){
    return iorbCount;
  }

  public final void incrementIorbCount(){
    iorbCount++;
    Log.debug(this, "Incrementing student's IORB count for " +
		this + ": iorbCount = " + iorbCount + ", the OSP value = " +
		ospIorbCount);
  }

  /**
   * Going below zero is reported through Log.error.
   */
  public final void decrementIorbCount(){
    // Going below zero is only logged: the count is not clamped and stays negative.
    iorbCount--;
    if(iorbCount < 0){
      Log.error(this, "Attempt to make iorbCount of file " + this + 
                           " less than zero");
    }
    Log.debug(this, "Decrementing iorbCount of " +
		this + ": iorbCount = " + iorbCount + ", the OSP value = " +
		ospIorbCount);
  }

  /** 
     Creates an open-file record.

     @param inode the inode for the opened file.
     @param task the task that opened the file.
  */
  public OpenFile(Inode inode, DiskRequest task)
  {
      this.inode = inode;
      this.task = task;
      iorbCount = 0;
      closePending = false;
      closeRetries = 0;
      // Ids follow creation order since the last reset, for example 0, 1, 2.
      fileId = fileCounter;
      fileCounter++;
    }

  
    /**
     * Replaces openFiles and openList with new empty containers, which drops every registered file
     * and every record.
     */
    static void resetStatistics(){
    fileCounter = 0;
    openedCount = 0;
    closedCount = 0;
    diskReadCount = 0;
    diskWriteCount = 0;
    localReadCount = 0;
    localWriteCount = 0;
    // Until this runs, openFiles and openList are null, and any lookup or size call on them
    // throws.
    openFiles = new Hashtable();
    openList = new Vector(8);
  }
    
  public final int getFileId(){
    return fileId;
  }

  /** 
	Gets a pointer to the inode associated with this file.
  */
  public final Inode getInode()
  {
    return inode;
  }
  
  /** 
	Sets the inode associated with this file.
  */
  public final void setInode(Inode i)
  {
    inode = i;
  }

  /** 
     Gets the task of which this file is part
  	*/
  public final DiskRequest getTask()
  {
    return task;
  }

  /**
   * For debugging purposes.
   */
  @Override
  public String toString()
  {
    // Dereferences task and inode, so both must be non-null before this object can be printed.
    return "Openfile(" + getFileId() + ":" + task.getId() + 
      "/" + inode.getDevice() + ")";
  }

  /*******************************************************************\
                           Global management
  \*******************************************************************/

  /**
   * List of the open files that are not on device 0.
   */
  private static Vector openList;
  /**
   * The table of all open files. Can be used for doing quick look-ups.
   */
  private static Hashtable openFiles;
    /** 
	Returns the number of files in the open list.
  */
  public static final int getOpenCount()
  {
      // Files on device 0 are never put in openList, so they are not counted here.
      return OpenFile.openList.size();
  }

    /**
     * Returns a randomly chosen registered file whose task status is not 1. If there is none, it
     * may open a new file for the current task, and otherwise it returns null.
     */
    static OpenFile findOrCreateOpenFile(double diskUtilizationThreshold){
    OpenFile file = null;
    Iorb tcb = null;


    try {
      // A null anywhere in this chain leaves tcb null, which later rules out creating a file.
      tcb = MemoryManager.getCurrentPageTable().getTask().getCurrentThread();
    }
    catch(NullPointerException ex) {}
  
  if(getOpenCount() > 0){
      // Draws a random index into openList using the bounds getOpenCount() - 1 and 0.
      int fileno = SimulationObject.random.uniformInt(getOpenCount() - 1, 0);
      file = (OpenFile) OpenFile.openList.elementAt(fileno);

      // A file whose task has status 1 is dropped, so this call behaves as if no file had been
      // found.
      if(file.getTask().getStatus() == 1){
        file = null;
      }
    }

    if(file == null){
      Log.debug("osp.IFLModules.OpenFile", 
		  "No open files");
    } 
    
    // A new file is tried only when no usable file was found, a current thread exists and the
    // random draw falls below the threshold. With a threshold of 0.9, a draw of 0.95 skips this
    // branch and null is returned.
    if(file == null && tcb != null 
       && SimulationObject.random.nextDouble() < diskUtilizationThreshold){
      Log.debug("osp.IFLModules.OpenFile", 
		  "Attempting new file creation");
 
      String fname = FileSys.randomPath(0.0);
      Log.debug("osp.IFLModules.OpenFile", 
		  "File `" + fname + "' is picked"); 
      // A missing file is first created with size MemoryManager.maxStep while strictSwapNames is
      // held true. An existing file is opened as it is.
      if(!FileSys.exists(fname)){
        FileSys.strictSwapNames = true;
        FileSys.createFile(fname, MemoryManager.maxStep);
        FileSys.strictSwapNames = false;
      }
      // The file is opened for the task of the current page table, which is not necessarily the
      // task of the file drawn above.
      file = openFile(fname, MemoryManager.getCurrentPageTable().getTask());
    }
    return file;
  }

    /** 
     * Opens the file specified by the <tt>name</tt> parameter.
     * The following steps are
     * required:
     * <p>
     * <ul>
     * <li> Create a new open file table entry.</li>
     * <li> Increase the inode's count.</li>
     * </ul>
     *
     * @param name the filename of the open file to be opened.
     * @return on success, a reference to the new open file instance,
     * </tt>null</tt> on failure.
     */
  public static final OpenFile openFile(String name, DiskRequest task)
  {
    Log.debug("osp.IFLModules.OpenFile", "System call open(`" +
                    name + "')");
    OpenFile of = null;
    // The expected result comes from FileSys: 101 when the file does not exist or is a mount
    // point, and 100 otherwise.
    int result = checkOpenable(name);

    of = osp.filesys.OpenFile.open2(name, task);

    if(of != null){
      openedCount++;
	// A file returned with a different task than the one requested is logged as an error but is
	// still returned.
	if(of.getTask() != task){
		Log.error("osp.IFLModules.OpenFile", 
			      "Created " + of +
			      " with wrong task field; should be " + task);
      }
    }

    // Registration depends on the expected result, not on what open2 returned. registerOpenFile
    // itself does nothing when the returned file is null.
    if(result == 100){
	    registerOpenFile(of, name, task);
    }

    if(of != null){
      Log.debug("osp.IFLModules.OpenFile", "File `" + name + 
                    "' opened as " + of);
    }
     
    // The actual code passed here is 101 when open2 returned null and 100 otherwise.
    FileSys.logResult("open(`" + name + "') ",	result,
						(of == null)? 101:100);
    return of;
  }


    public final int close2()
  {
    Log.debug(this, "System call close(" + this + ")");

    // Runs before the other checks. When I/O is outstanding, it also sets closePending on the
    // file's record in openFiles.
    int correctResult = checkCloseAllowed();
    int result;
    if(closed){
	  Log.error(this, "Trying to close an already closed " + this);
      return 101;
    }

    if(closeRetries > 2){
	  Log.error(this, "Already tried to close " + this + 
                "\n\t  The close() request is pending " +
                "the completion of all outstanding I/Os");
      return 101;
    }
    // This object must be a OpenFile, or the cast throws.
    result = ((osp.filesys.OpenFile)this).close3();

    if(result == 100)
        closedCount++;

    // The retry counter is raised after close3 runs, whether or not close3 succeeded.
    if(task.getStatus() == 1) closeRetries++;

    // A mismatch returns 101 even when close3 returned 100, and in that case cleanup is skipped.
    if(result != correctResult){
      Log.error(this, "do_close(" + this + ") returns " + 
		                       returnCodeName(result) +  
                                       " when " + 
                                       returnCodeName(correctResult)+
                                       " is expected");
      return 101;
    }
    // Only an expected success removes the file from both tables and marks this object closed.
    if(correctResult == 100){
        cleanupAfterClose(result);
        closed = true;
    }
    else{
    // When close was expected to fail because of outstanding I/O, close3 should have set this
    // object's own closePending to match the flag on its record.
    OpenFile of = (OpenFile)openFiles.get(this);
      if(of != null){
        if(of.closePending && !closePending){
	  Log.error(this, "Failed to set the `closePending'"+
			       " flag for " + this + " in do_close()");
	}
      }
    }
    FileSys.logResult("close(" + this + ") ", correctResult, result);
  
    return result;
  }

    public final void read2(int blockNumber, 
			 Page page, Iorb thread){
    // When the simulation has finished, this returns in interactive or embedded mode and otherwise
    // ends the process.
    if(SimulationObject.isFinished()){
      if(SimulationObject.interactive || SimulationObject.embedded)
        return;
      else
        System.exit(0);
    }
    // A null thread or page returns without calling read3 and without logging a result.
    if(thread == null) {
		return;
    }
    if(page == null) {
	  return;
    }
    Log.debug(this, "System call read(" + this + ",Block(" + blockNumber + ")," + 
      page + "," + thread + ")");  

    // The thread must be a ThreadCB whose real thread is the running Java thread.
    Log.check
      (Thread.currentThread() == ((ThreadCB)thread).getRealThread(),
       this, "In read(): Something wrong --\n\t  " +
       "current Java thread " + Thread.currentThread().getName() + " differs" + 
       " from the OSP thread's Java thread " + 
       ((ThreadCB)thread).getRealThreadName());

    // A read into a valid page whose frame is dirty on device 0 is rejected before read3 is
    // called, and no result is logged.
    if(page.isValid() && page.getFrame().isDirty()
       && getInode().getDevice() == 0){
      Log.error(this, "Swapping into a dirty page: read(" + 
	    this + ",Block(" +
	    blockNumber + ")," + 
	    page + "," + thread + ")");
	return;
    }
    
    // A page-faulted thread must have a SystemEvent as the first element of its event stack.
    if(((ThreadCB)thread).inPagefault &&
       (((ThreadCB)thread).callStack.empty() || 
		!(((ThreadCB)thread).callStack.firstElement() instanceof SystemEvent))){
	Log.error(this, "PageFaultHandler.do_handlePageFault() neglected" + 
	          " to suspend " + thread +
			" on a SystemEvent object");
	}

    // Must run before read3, because on success it records the expected IORB on the thread's real
    // thread. Later checks compare the real IORB with that record.
    int correctResult = validateRead(blockNumber, page, thread);
    ioStarted = true;
    // The finish check is repeated between validation and the actual read.
    if(SimulationObject.isFinished()){
      if(SimulationObject.interactive || SimulationObject.embedded)
        return;
      else
        System.exit(0);
    }
    int result = ((osp.filesys.OpenFile)this).read3(blockNumber, page, 
        thread);

    // Only a result of 100 is counted: as a disk read when the device is not 0, and as a local
    // read when it is 0.
    if(result == 100){
    	if(getInode().getDevice() != 0)
        	diskReadCount++;
        else
		localReadCount++;
    }


    // A NullPointerException raised when there is no real thread or no pending IORB is swallowed,
    // which skips this check.
    try{
      // Reported unless the pending IORB is finished or the thread status is 22.
      if(!((IORB)((ThreadCB)thread).getRealThread().pendingIorb).finished &&
		  thread.getStatus() != 22){
	Log.error(this, 
			  "Call to do_read() for " + 
			   (IORB)((ThreadCB)thread).getRealThread().pendingIorb + 
			  " finished but the IORB hasn't," +
			  "\n\t  and the creator " + thread + " is alive.\n\t  " +
			  "Probable cause: forgot to suspend " + thread +
			  " on the IORB in do_read()");
      }
    }
	catch(NullPointerException ex){}

    // A thread with status 22 forces the expected result to 101, whatever validation returned.
    if(thread.getStatus() == 22){
      correctResult = 101;
    }

    // The enqueue check runs only when success was expected.
    if(correctResult == 100){
      checkReadEnqueued(result, blockNumber, page, thread);
    }

    FileSys.logResult("read(" + 
		      this + ",Device(" + 
		      getInode().getDevice() +
		      ")," + thread + ")", 
		      correctResult,
		      result);
  }
  

  /*******************************************************************\
                           write
  \*******************************************************************/ 
    public final void write2(int blockNumber, 
			  Page page, Iorb thread)
  {
    // Unlike read2, there is no finished-simulation check and no dirty-page check here. A null
    // thread or page simply returns without logging.
    if(thread == null) {
		return;
    }
    if(page == null) {
	  return;
    }
    Log.check
      (Thread.currentThread() == ((ThreadCB)thread).getRealThread(),
       this, "In write(): Something wrong --\n\t  " +
       "current Java thread " + Thread.currentThread().getName() + " differs" + 
       " from the OSP thread's Java thread " + 
       ((ThreadCB)thread).getRealThreadName());
    Log.debug(this, "System call write(" + this + ",Block(" + blockNumber + ")," + 
      page + "," + thread + ")");

    if(((ThreadCB)thread).inPagefault &&
       (((ThreadCB)thread).callStack.empty() || 
		!(((ThreadCB)thread).callStack.firstElement() instanceof SystemEvent))){
	Log.error(this, "PageFaultHandler.do_handlePageFault() neglected" + 
	      " to suspend " + thread +
		" on a SystemEvent object");
    }

    // On success this records the expected write IORB, so it must come before write3.
    int correctResult = validateWrite(blockNumber, page, thread);
    ioStarted = true;
    int result = 
        ((osp.filesys.OpenFile)this).write3(blockNumber, page, thread);
 

    // Only a result of 100 is counted, and the count goes to disk or local depending on whether
    // the device is 0.
    if(result == 100){
        if(getInode().getDevice() != 0)
          diskWriteCount++;
        else
		  localWriteCount++;
    }

    // Missing links in this chain throw NullPointerException, which is caught so the check is
    // skipped.
    try{
      if(!((IORB)((ThreadCB)thread).getRealThread().pendingIorb).finished &&
		  thread.getStatus() != 22){
	Log.error(this, 
			  "Call to do_write() for " + 
			  (IORB)((ThreadCB)thread).getRealThread().pendingIorb + 
			  " finished but the IORB hasn't," +
			  "\n\t  and the creator " + thread + " is alive.\n\t  " +
			  "Probable cause: forgot to suspend " + thread +
			  " on the IORB in do_write()");
      }
    } 
    catch(NullPointerException ex){}

    // As in read2, a thread with status 22 makes failure the expected outcome.
    if(thread.getStatus() == 22){
      correctResult = 101;
    }

    if(correctResult == 100){
      checkWriteEnqueued(result, blockNumber, page, thread);
    }

    FileSys.logResult("write(" + this + ",Device(" + getInode().getDevice() +
		      ")," + thread + 
		      ")", correctResult,
		      result);
  }



  /**
	Records a successfully opened file in the open-file table and list.
  */
  private static void registerOpenFile(OpenFile of, 
                                              String name, DiskRequest task)
  {
    // files on device 0 are not kept in the open list
    name = FileSys.normalizePath(name);
    // Only files not on device 0 go into openList, which is the pool findOrCreateOpenFile draws
    // from.
    if(of != null && of.getInode().getDevice() != 0){
      openList.addElement(of);
      Log.debug("osp.IFLModules.OpenFile", 
                "File `" + name + "' is opened as " + of);
    }

    // add the opened file to the open file table if it is valid
    if(of != null){
      // The lookup uses the normalized name, so the inode comes from the directory entry and not
      // from the object returned by open2.
      DirEntry file = DirEntry.lookup(name);
      if(file == null){
        Log.error
            ("osp.IFLModules.OpenFile", "No directory entry for the existing" +
             " file `" + name + "' in the IFL");
      }
      // Builds a new record for the same task, keyed by the object open2 returned. Because of
      // this, close2 and the validators look files up by the object that callers hold.
      OpenFile ofile = new OpenFile(file.getInode(), task); 
      openFiles.put(of, ofile);
      if(file.getInode() == null){
        Log.error
            ("osp.IFLModules.OpenFile", "Null inode"
             + " associated with file `" + name + "' in the IFL");
      }
      ((osp.kernel.Inode)file.getInode()).ospOpenCount++;
    }
  }

  /**
   * Checks if the given file can be opened.
   */ 
  private static int checkOpenable(String name)
  {
    // The name is normalized before the existence and mount-point checks.
    name = FileSys.normalizePath(name);
    int correctResult = 100;
    if(!FileSys.exists(name)){
        correctResult = 101; 
        Log.debug("osp.IFLModules.OpenFile",
                    "File `" + name + "' does not exist");
    }
    else if(MountTable.isMountPoint(name)){
      correctResult = 101;
      Log.debug("osp.IFLModules.OpenFile", 
                    "File `" + name + "' is a mount point -- cannot open" +  
                    "\n\t  " +  "Student module should return FAILURE");
    }
    return correctResult;
  }


  /**
   * Removes the given file from the open file tables.
   */
  private void cleanupAfterClose(int result){
    // The record was stored by registerOpenFile. Its inode's ospOpenCount is decremented before
    // the file is removed from both the table and the list.
    OpenFile of1 = (OpenFile)openFiles.get(this);
    ((osp.kernel.Inode)of1.getInode()).ospOpenCount--;
    openFiles.remove(this);
    openList.removeElement(this);
    // After a successful close, this object's own pending flag must already be false.
    if(closePending)
      Log.error(this, "After closing " + this + 
                           ": Failed to reset the closePending flag to false");
    Log.debug(this, 
                "File " + this + " closed; its inode is still open " + 
                 of1.getInode().getOpenCount() + " times");

    
    Inode inode = of1.getInode();
    // An inode with no opens and no links left is only reported through a debug message here.
    if(inode.getOpenCount() + inode.getLinkCount() == 0){
        Log.debug(this, "Close must clean up i-node");
    }
  }

  /**
   * Checks if the close operation is allowed.

   * @return 101 if not allowed, 100 if allowed.
   */
  private int checkCloseAllowed(){
    // A file that is not in openFiles fails with 101. A file with outstanding IORBs also fails
    // with 101, and closePending is set on its record: for example, an iorbCount of 2 gives 101
    // with the flag set.
    int correctResult = 100;

    if(!openFiles.containsKey(this)){
      correctResult = 101;
      Log.debug(this, this + " was not open");
    }
    else if(getIorbCount() > 0){
      ((OpenFile)openFiles.get(this)).closePending = true;
      correctResult = 101;
      Log.debug(this, this + " has outstanding I/O requests");
    }
    return correctResult;
  }

/**
   * Checks that the IORB was entered successfully into the device's queue.
   *
   */
  private void checkReadEnqueued(int result, int blockNumber, 
                                                           

    Page page, Iorb thread){

    // After a successful read, the thread's pending IORB must have a start time above 0. Otherwise
    // the IORB was not enqueued.
    if(result == 100 && 
      !(((IORB)((ThreadCB)thread).getRealThread().pendingIorb).startTime > 0)){
      Log.error(this, "After do_read(): Failed to enqueue" + 
        " IORB for " + this + "?");
    }
  }
  
  /**
   * Checks that the parameters to read() are valid and, if so,
   * records the expected IORB.
   * @return 101 if the parameters are invalid, 100 if they are valid
   */
  private int validateRead(int blockNumber, Page page, 
                                             Iorb thread)
  {
    int correctResult = 100;

    if(!OpenFile.openFiles.containsKey(this)){
      Log.debug(this, this + " is not open");
      correctResult = 101;
    }
    else if(thread == null){
        correctResult = 101;
    }
	else if(page == null){
	  Log.debug(this, "In read(" + this + 
                    ",...): Specified memory page is null");
      correctResult = 101;
    }
	else{  
      Inode inode = getInode(); //gets the inode of this.
 
      // Valid blocks run from 0 to getBlockCount() - 1. With 4 blocks, block 3 passes and block 4
      // fails.
      if(blockNumber < 0 || blockNumber > inode.getBlockCount() - 1){
        Log.debug(this, "Block " + blockNumber + 
                             " is out of bounds for " + this);
        correctResult = 101;
      }
    }

    // Records the page, file, thread, block, operation code 34 and device. checkIorbConsistency
    // later compares the device IORB against this record.
    if(correctResult == 100){
      ((ThreadCB)thread).getRealThread()
        .expectIorb(page, 
                         (osp.filesys.OpenFile)this, 
                         thread, 
                         blockNumber, 34,
                         getInode().getDevice()); 
    }

    return correctResult;
  }

/**
   * Checks that the IORB was entered successfully into the device's queue.
   *
   */
  private void checkWriteEnqueued(int result, int blockNumber, Page page, Iorb thread){
    // A successful write must leave a pending IORB whose start time is above 0.
    if(result == 100 && 
	 !(((IORB)((ThreadCB)thread).getRealThread().pendingIorb).startTime > 0)){
      Log.error(this, "After do_write(): Failed to enqueue" + 
			     " IORB for " + this + "?");
    }
  }



  /**
   * Checks that the parameters to write() are valid and, if so,
   * records the expected IORB.
   * @return 101 if the parameters are invalid, 100 if they are valid
   */
  private int validateWrite(int blockNumber, Page page, 
                                                              

    Iorb thread){

    int correctResult = 100;

    if(!OpenFile.openFiles.containsKey(this)){
      Log.debug(this, this + " not open");
      correctResult = 101;
    }
    else if(thread == null){
      correctResult = 101;
    }
	else if(page == null){
	  Log.debug("osp.IFLModules.OpenFile", "In write(" + 
                    this + ",...): Specified memory page is null");
      correctResult = 101;
    }
    else{
      Inode inode = getInode(); //gets the inode of this.

      int deviceId = inode.getDevice();

      // Writing past the end of the file is allowed if the extra blocks fit in the device's free
      // space. With 4 blocks, writing block 9 needs 6 more, so the write fails when fewer than 6
      // blocks are free.
      if(blockNumber < 0){
        Log.debug(this, "Block " + blockNumber + 
                             " is beyond the bounds" +
			                 " of " + this);
        correctResult = 101;
      }
      else if(blockNumber + 1 - inode.getBlockCount() >
	      osp.kernel.Inode.getFreeBlockCount(deviceId)){
	Log.debug(this, "Number of blocks (" + 
			    String.valueOf(blockNumber + 1 - 
                                           inode.getBlockCount()) +
                 ") to write on device " + deviceId +  
		 " exceeds the free space of " + osp.kernel.Inode.getFreeBlockCount(deviceId) +
		 " blocks --  do_write() should FAIL");
	correctResult = 101;
      }
      else{
        Log.debug(this,"Free space on device " + 
				      deviceId + ": " +
				      osp.kernel.Inode.getFreeBlockCount(deviceId) + " blocks");
      }
    }

    // Records the expected write IORB with operation code 33 and the inode's device.
    if(correctResult == 100){
      ((ThreadCB)thread).getRealThread()
        .expectIorb(page, 
			      (osp.filesys.OpenFile)this, 
			      thread, 
			      blockNumber, 33,
			      getInode().getDevice()); 
    }
    return correctResult;
  }


  /**
   * Compares the actual device IORB with the record made by validateRead or validateWrite: the I/O
   * type, the file, the device, the page, the disk block's range, whether the inode holds that
   * block, and whether the block matches the logical block number. Each mismatch is logged as an
   * error without stopping.
   */
  static void checkIorbConsistency(DeviceIorb iorb) {
	
	KernelThread rthread =
		((ThreadCB)iorb.getThread()).getRealThread();
	// No record means the I/O was expected to fail, so nothing is compared.
	if (rthread.iorbData == null) {
	  Log.debug("osp.IFLModules.OpenFile", 
		   "IORB data for " + iorb + " is null: " +
			  "OSP thinks that this I/O should fail");
	  return;
	}
	Log.debug("osp.IFLModules.OpenFile", 
		 "Checking " + iorb + "\n\t" + 
			rthread.iorbData.toString());
	// A record without a file stops the comparison after the error is logged.
	if (rthread.iorbData.file == null) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Probably forgot to enqueue " + iorb);
	  return;
	}
	if (rthread.iorbData.ioType != iorb.getOperation()) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Wrong I/O type in " + iorb + " (" +
			   ioTypeName(iorb.getOperation()) + " vs. " +
			   ioTypeName(rthread.iorbData.ioType) + ")");
	}
	OpenFile ofile = rthread.iorbData.file;
	if (ofile != iorb.getFile()) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Wrong OpenFile object in " + iorb +
			   " (should be " + ofile  + ")");
	}
	if (rthread.iorbData.deviceId != iorb.getDeviceId()) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Wrong deviceID in " + iorb +
			   " (should be " + rthread.iorbData.deviceId + ")");
	}
	if (rthread.iorbData.page != iorb.getPage()) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Wrong page in " + iorb +
			   " (should be " + rthread.iorbData.page + ")");
	}
	// The disk block must fall between 0 and the device's block count minus one.
	int ldb = iorb.getDiskBlock();
	if (ldb < 0 ||
		ldb >= DeviceQueue.getDevice(rthread.iorbData.deviceId).getNumberOfBlocks()) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Disk block number out of range in " + 
			   iorb);
	}
	osp.kernel.Inode inode = rthread.iorbData.file.getInode();
	if (!inode.holdsBlock(ldb)) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Disk block number in " + iorb +
			   " does not belong to " + inode);
	}
	int blockNumber= rthread.iorbData.blockNumber;
	// The inode maps the recorded logical block to a disk block, and that disk block must equal
	// the one in the IORB.
	int db          = inode.getBlock(blockNumber);
	if (db != ldb) {
	  Log.error("osp.IFLModules.OpenFile", 
			   "Disk block number " + ldb + " in "  +
			   iorb + " that is supposed to " +
			   "correspond to block " + blockNumber +
			   " in inode " + inode +
			   " is wrong. Should be " +
			   db);
	}
  }
    /**
     * A file counts as closing when it is no longer in openFiles or when a close is pending on it.
     */
    boolean isClosing() {
	return (!openFiles.containsKey(this) || closePending);
    }
}
