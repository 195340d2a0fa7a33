/*
 * Holds the kernel's memory state in static fields that every method shares: the frame array, the
 * installed page table, the read and write counters and the values read from configuration.
 * loadConfig() must run before init(), because init() sizes the frame array from the configured
 * frame count and then has osp.memory.MemoryManager.initFrames() fill it. Each memory reference
 * goes through handleReference(). It records the reference on the thread, hands it to
 * osp.memory.MemoryManager.referencePage(), then compares the outcome with its own predictions and
 * logs any mismatch. The remaining methods count, check or print frames by scanning the same
 * array.
 */
package osp.kernel;

import osp.events.CallbackDistributor;
import osp.events.PeriodicEvent;
import osp.memory.Frame;
import osp.memory.FrameTable;
import osp.memory.Page;
import osp.tasks.DiskRequest;
import io.request.Iorb;
import osp.sim.ParameterFileException;
import osp.utilities.Log;
import osp.utilities.SimulationObject;
import osp.utilities.SimulationParameters;

/**
 * Kernel-side bookkeeping for memory: the frame table, the current page table, read and write
 * counters, configuration, and the checks run around each reference passed to referencePage().
 */
public class MemoryManager extends SimulationObject {
   /**
    * Entries are stored through setFrame(), and init() logs any slot still null after
    * initFrames().
    */
   private static Frame[] frameTable;
   /**
    * Set by loadConfig() or setFrameCount(). The counting and checking loops use it as their
    * bound, while drawSeparator() and dumpFrameTable() use frameTable.length instead.
    */
   private static int numFrames = 0;
   /**
    * Fixes addressSpace at 2^16 = 65536 addresses.
    */
   private static final int ADDRESS_SPACE_BITS = 16;
   public static int pageAddressBits;
   /**
    * Relative weights of the read and write callbacks in the distributor built by
    * createEventDistributor().
    */
   public static int memReadPercentage;
   public static int memWritePercentage;
   /**
    * Zero means createEventDistributor() queues no memory event at all.
    */
   public static int memEventPercentage;
   public static boolean useLocalAccessPattern;
   /**
    * Null until a page table is installed, and tryGetPage() and findValidPage() need it set before
    * they are called.
    */
   private static FrameTable currentPageTable;
   /**
    * Incremented only for reference types 21 and 22 in handleReference(), and reset to 0 by
    * init().
    */
   public static int readCount;
   public static int writeCount;
   /**
    * Equals 2^(16 - pageAddressBits), and nextLocalAddress() steps by a third of it.
    */
   static int maxStep;
   static int addressSpace;

   /**
    * Resets the counters and the current page table, then replaces the frame array, dropping any
    * frames it held before.
    */
   public static void init() {
      readCount = 0;
      writeCount = 0;
      currentPageTable = null;
      frameTable = new Frame[numFrames];
      // With pageAddressBits 10, maxStep = 2^6 = 64 and addressSpace = 2^16 = 65536.
      maxStep = (int)Math.pow(2.0D, (double)(getAddressSpaceBits() - getPageAddressBits()));
      addressSpace = (int)Math.pow(2.0D, (double)getAddressSpaceBits());
      // The flag is raised only while initFrames() runs and is cleared once every frame has
      // been checked.
      FrameTableEntry.initialized = true;
      osp.memory.MemoryManager.initFrames();

      // Every slot up to getFrameCount() must be filled by initFrames(). An empty slot is
      // reported as an error.
      for(int i = 0; i < getFrameCount(); ++i) {
         if (getFrame(i) == null) {
            Log.error("osp.IFLModules.MMU", "MMU.init() failed to initialize Frame(" + i + ")");
         }
      }

      FrameTableEntry.initialized = false;
   }

   public static void createEventDistributor() {
      // A zero percentage skips everything here, which also avoids dividing by zero in the period
      // below.
      if (memEventPercentage != 0) {
         // Multiplying before dividing keeps integer precision. For example, 10 average ticks at
         // 25 percent gives a period of 10 * 100 / 25 = 40 ticks.
         PeriodicEvent event = new PeriodicEvent(SimulationParameters.averageTicksBetweenEvents * 100 / memEventPercentage);
         CallbackDistributor distributor = new CallbackDistributor();
         ScheduleThreadEvent readCallback = new ScheduleThreadEvent();
         StartProcessEvent writeCallback = new StartProcessEvent();
         // The two callbacks are weighted by their configured percentages, so their relative size
         // decides which one each firing picks.
         distributor.addCallback(memReadPercentage, readCallback, "Memory Read Callback");
         distributor.addCallback(memWritePercentage, writeCallback, "Memory Write Callback");
         event.addCallback(distributor, "Memory Event Distributor");
         SimulationParameters.eventQueue.addEvent(event, "Memory Event");
      }

   }

   public static void loadConfig() throws ParameterFileException {
      // An exception from any getInt call ends the method there, so the fields read after it keep
      // their previous values.
      memEventPercentage = SimulationParameters.configReader.getInt("General", "MemoryEventPercentage");
      memReadPercentage = SimulationParameters.configReader.getInt("Memory", "MemoryReadPercentage");
      memWritePercentage = SimulationParameters.configReader.getInt("Memory", "MemoryWritePercentage");

      // UseLocalAccessPattern is optional: any exception while reading it yields false instead of
      // propagating.
      try {
         useLocalAccessPattern = SimulationParameters.configReader.getBoolean("Memory", "UseLocalAccessPattern");
      } catch (Exception e) {
         useLocalAccessPattern = false;
      }

      pageAddressBits = SimulationParameters.configReader.getInt("Memory", "PageAddressBits");
      // Only stored here. init() must run afterwards for the frame array to take this size.
      numFrames = SimulationParameters.configReader.getInt("Memory", "FramesOfPhysicalMemory");
   }

   /**
    * Null clears the current page table. A task with nonzero status, or one whose current thread
    * belongs to another task, is reported but still installed.
    */
   public static final void setCurrentPageTable(FrameTable pageTable) {
      DiskRequest task = null;
      if (pageTable != null) {
         task = pageTable.getTask();
         Log.debug("osp.IFLModules.MMU", "Setting current task to " + task);
      } else {
         Log.debug("osp.IFLModules.MMU", "Setting current task to null.");
      }

      if (task != null && task.getStatus() != 0) {
         Log.error("osp.IFLModules.MMU", "Setting terminated " + task + " as the current task");
      }

      // Compares identities: the current thread's own task must be this same object.
      if (task != null && task.getCurrentThread() != null && task != task.getCurrentThread().getTask()) {
         Log.error("osp.IFLModules.TaskCB", "Current " + task.getCurrentThread() + " doesn't belong to current " + task);
      }

      currentPageTable = pageTable;
   }

   public static final FrameTable getCurrentPageTable() {
      return currentPageTable;
   }

   /**
    * Runs one memory reference through referencePage() and checks the result. The event is
    * dropped in three cases: the page is not in memory and every frame is locked or reserved, the
    * thread's status is not 21, or the thread already has a reference pending. Only one pending
    * reference per thread is accepted.
    */
   static final void handleReference(int address, int referenceType, Iorb thread) {
      // Built before any check so its page can be tested for residency. It is simply dropped if a
      // check below rejects the event.
      MmuReference reference = new MmuReference(address, referenceType, thread);
      // A resident page needs no swap-in, so the frame scan only matters when the page is absent.
      if (!reference.page.isValid() && allFramesLockedOrReserved()) {
         Log.debug("osp.IFLModules.MMU", "All frames are locked or reserved: no swap-in is possible -- discarding event");
      } else if (thread.getStatus() != 21) {
         Log.warn("osp.IFLModules.MMU", "Invalid event discarded: refer() issued by a non-running thread");
      } else if (thread.pendingReference != null) {
         Log.warn("osp.IFLModules.MMU", "The system call " + thread.pendingReference + " is not yet finished -- cannot start new system call " + reference);
      } else {
         // Stored on the thread before referencePage() runs, so any further reference from this
         // thread is refused until the reset at the end.
         thread.pendingReference = reference;
         Log.debug("osp.IFLModules.MMU", "Call: " + reference);
         // a pagefault is expected unless the page is valid or being swapped in for a live thread
         reference.faultExpected = !reference.page.isValid() && (((PageTableEntry)reference.page).getEffectiveThread() == null || ((PageTableEntry)reference.page).getEffectiveThread().getStatus() == 22);
         // Mirrored onto the page so that the page itself carries the prediction while
         // referencePage() runs.
         reference.page.pagefaultNeeded = reference.faultExpected;
         Log.debug("osp.IFLModules.MMU", "The requested page is" + (reference.page.isValid() ? " " : " not ") + "in memory");
         // Only logged here. A page in transit for another live thread gets no fault predicted,
         // and the final checks below are skipped for this thread.
         if (!reference.page.isValid() && ((PageTableEntry)reference.page).getEffectiveThread() != null && ((PageTableEntry)reference.page).getEffectiveThread().getStatus() != 22 && ((PageTableEntry)reference.page).getEffectiveThread() != thread) {
            Log.debug("osp.IFLModules.MMU", reference.page + " requested by " + thread + " is being swapped in for another thread: " + ((PageTableEntry)reference.page).getEffectiveThread());
         }

         // Reference types other than 21 and 22 still reach referencePage() but are counted by
         // neither counter.
         if (referenceType == 21) {
            ++readCount;
         } else if (referenceType == 22) {
            ++writeCount;
         }

         Page page = osp.memory.MemoryManager.referencePage(address, referenceType, thread);
         // Read back from the thread, so the checks use whatever reference the thread holds after
         // referencePage() returns.
         MmuReference current = thread.pendingReference;
         // Identity comparison: referencePage() must return the very page object held by the
         // reference, not an equal one.
         if (page != current.page) {
            Log.error("osp.IFLModules.MMU", new StringBuilder().append("In do_refer(").append(address).append(",").append(referenceType).append(",").append(thread).append("): Bad address-to-page-number mapping;").append("\n\t  OSP is referencing ").append(current.page).append("\n\t  but student's do_refer() ").append("is working on ").append(page).toString());
         }

         Log.debug("osp.IFLModules.MMU", "Left do_refer(); doing final checks");
         // The checks run only when this thread owns the page's swap-in or no thread does, so a
         // page in transit for another thread skips all of them.
         if (thread == ((PageTableEntry)current.page).getEffectiveThread() || ((PageTableEntry)current.page).getEffectiveThread() == null) {
            // Threads waiting on the page are tolerated only while this thread's status is 22.
            if (current.thread.getStatus() != 22 && current.page.getWaitingThreadCount() > 0) {
               Log.error("osp.IFLModules.MMU", new StringBuilder().append("After do_refer(").append(current.page).append(",").append(current.thread).append(")").append(": The queue of threads waiting for the page ").append("is not empty:\n\t").append(current.page.getWaitingThreads()).append("\n\t  Likely causes: (1) failed to call ").append("notifyThreads() after the pagefault;").append("\n\t    (2) a thread was unnecesserily suspended on ").append(current.page).append(" after pagefault processing was finished;").append("\n\t    (3) a thread was killed and not taken ").append("out of the waiting queue to the page").toString());
            }

            // faultHappened records whether a pagefault actually happened and must equal the
            // prediction in faultExpected. An unpredicted fault and a missing predicted fault are both
            // errors.
            if (current.faultExpected ^ current.faultHappened) {
               Log.error("osp.IFLModules.MMU", (current.faultHappened ? "Pagefault" : "No pagefault") + " happened in do_refer(addr=" + address + "," + current.page + "," + referenceTypeName(referenceType) + "," + thread + ") though it should " + (current.faultExpected ? "" : "not ") + "have happened");
            }

            // Labeled block: each break skips the remaining frame checks but still falls through
            // to the reset below.
            checks: if (current.page.isValid() && thread.getStatus() != 22) {
               if (!current.page.getFrame().isReferenced()) {
                  Log.error("osp.IFLModules.MMU", "After do_refer(addr=" + address + "," + current.page + "," + referenceTypeName(referenceType) + "," + thread + "): " + current.page.getFrame() + " was not marked as referenced");
                  break checks;
               }

               // ospDirty is set before isDirty() is checked, so later reads of this frame accept
               // its dirty bit even if this check fails.
               if (current.refType == 22) {
                  ((FrameTableEntry)current.page.getFrame()).setOspDirty(true);
                  Log.debug("osp.IFLModules.MMU", current.page.getFrame() + " is now IFL-dirty");
                  if (!current.page.getFrame().isDirty()) {
                     Log.error("osp.IFLModules.MMU", current.page.getFrame() + " was not set dirty after MemoryWrite");
                     break checks;
                  }
               } else if (!((FrameTableEntry)current.page.getFrame()).isOspDirty() && current.page.getFrame().isDirty()) {
                  Log.error("osp.IFLModules.MMU", current.page.getFrame() + " was set dirty on memory read");
                  break checks;
               }
            }
         }

         // Runs after every accepted reference whatever the checks found, and clearing
         // pendingReference lets the thread issue its next one. If referencePage() throws, none of
         // this runs and the thread's later references are refused.
         current.page.pagefaultHappened = false;
         current.page.pagefaultNeeded = false;
         current.faultExpected = false;
         current.faultHappened = false;
         thread.pendingReference = null;
      }
   }

   /**
    * The current task must be a PageTable. The preferred kind is tried first, then the other
    * kind; the result is still null if neither yields a page.
    */
   public static final Page tryGetPage(boolean preferred) {
      // Throws NullPointerException if no page table is installed.
      Page page = currentPageTable.pickPage(preferred);
      if (page == null) {
         page = currentPageTable.pickPage(!preferred);
      }

      return page;
   }

   static int findValidPage() {
      // Scans indexes 0 to 2^pageAddressBits - 1 and returns the lowest one whose page is valid,
      // so the same page is returned until it becomes invalid. A result of -1 means no page is
      // valid, and with pageAddressBits 4 at most 16 entries are checked.
      int count = (int)Math.pow(2.0D, (double)pageAddressBits);

      for(int i = 0; i < count; ++i) {
         if (currentPageTable.pages[i].isValid()) {
            Log.debug("osp.IFLModules.IflMMU", "Random page " + currentPageTable.pages[i] + " was picked");
            return i;
         }
      }

      return -1;
   }

   public static final int getAddressSpaceBits() {
      return ADDRESS_SPACE_BITS;
   }

   public static final int getPageAddressBits() {
      return pageAddressBits;
   }

   public static final int getPageSize() {
      // Returns 2^pageAddressBits, so 10 bits gives 1024.
      return (int)Math.pow(2.0D, (double)getPageAddressBits());
   }

   /**
    * A frame counts as locked when its ospLockCount is nonzero, whether or not isReserved() is
    * set.
    */
   public static final int getLockedFrameCount() {
      int count = 0;

      for(int i = 0; i < numFrames; ++i) {
         if (getFrame(i).ospLockCount != 0) {
            ++count;
         }
      }

      return count;
   }

   public static final int getReferencedFrameCount() {
      int count = 0;

      for(int i = 0; i < numFrames; ++i) {
         if (getFrame(i).isReferenced()) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts frames that are free, have ospLockCount 0 and are not reserved.
    */
   static int getFreeUnreservedCount() {
      int count = 0;

      for(int i = 0; i < numFrames; ++i) {
         if (((FrameTableEntry)getFrame(i)).isFree() && getFrame(i).ospLockCount == 0 && !getFrame(i).isReserved()) {
            ++count;
         }
      }

      return count;
   }

   public static final int getReservedFrameCount() {
      int count = 0;

      for(int i = 0; i < numFrames; ++i) {
         if (getFrame(i).isReserved()) {
            ++count;
         }
      }

      return count;
   }

   static boolean allFramesLockedOrReserved() {
      // True only when every frame is locked or reserved. With zero frames the loop never runs and
      // the result is true.
      for(int i = 0; i < numFrames; ++i) {
         if (getFrame(i).ospLockCount == 0 && !getFrame(i).isReserved()) {
            return false;
         }
      }

      return true;
   }

   static boolean allFramesLocked() {
      // Also true when there are zero frames.
      for(int i = 0; i < numFrames; ++i) {
         if (getFrame(i).ospLockCount == 0) {
            return false;
         }
      }

      return true;
   }

   static boolean allFramesReserved() {
      // Also true when there are zero frames.
      for(int i = 0; i < numFrames; ++i) {
         if (!getFrame(i).isReserved()) {
            return false;
         }
      }

      return true;
   }

   static int nextLocalAddress(Iorb thread) {
      // Integer division: a maxStep of 64 gives a step of 21, and a maxStep below 3 gives 0, so
      // the address never moves.
      int step = maxStep / 3;
      int limit = addressSpace;
      double chance = SimulationParameters.random.nextDouble();
      // keep the current direction with probability 0.8
      boolean forward = chance < 0.8D ? thread.movingUp : !thread.movingUp;
      // The one-in-five reversal affects only this call, because movingUp changes only on a
      // reflection below.
      int direction = forward ? 1 : -1;
      int distance = step;
      int address = thread.lastAddress + direction * distance;
      if (address >= limit) {
         // Reflects off the top. A last address of 65530 moving up gives 65551, which folds to 2 *
         // 65536 - 65551 - 1 = 65520 and flips the stored direction.
         address = 2 * limit - address - 1;
         thread.movingUp = !thread.movingUp;
      }

      if (address < 0) {
         // Reflects off zero. A last address of 5 moving down gives -16, which folds to min(16,
         // 21) = 16 and flips the stored direction.
         address = Math.min(-address, distance);
         thread.movingUp = !thread.movingUp;
      }

      // Saved so that the next call continues from this address.
      thread.lastAddress = address;
      return address;
   }

   /**
    * For each frame: a non-free frame must hold a page, and that page must point back to the
    * frame. Its task must exist and must not be killed with status 1. The lock count must equal
    * the kernel's ospLockCount.
    */
   static void checkFrameConsistency() {
      // Each check logs on its own, so one frame can report several errors, and nothing is
      // repaired.
      for(int i = 0; i < numFrames; ++i) {
         FrameTableEntry frame = getFrame(i);
         PageTableEntry page = frame.getPage();
         if (page == null && !frame.isFree()) {
            Log.error("osp.IFLModules.IflMMU", new StringBuilder().append(frame).append(" is marked not free, but doesn't hold any page").append(" -- forgot to mark free after pagefault?").toString());
         }

         if (page != null && page.getFrame() != frame) {
            Log.error("osp.IFLModules.IflMMU", frame + " says that it holds " + page + " but the page says that it's frame is " + page.getFrame());
         }

         // A page whose task is null is reported before getStatus() is reached, so this check does
         // not throw on it.
         if (page != null && (page.getTask() == null || page.getTask().getStatus() == 1 && page.getTask().killed)) {
            Log.error("osp.IFLModules.IflMMU", new StringBuilder().append(frame).append(" holds ").append(page).append(" that belongs to a dead task: ").append("failed to deallocate memory?").toString());
         }

         if (frame.getLockCount() != frame.ospLockCount) {
            Log.error("osp.IFLModules.IflMMU", "Discrepancy in lock counts for " + frame + ": OSP value=" + frame.ospLockCount + "; Student value: " + frame.getLockCount());
         }
      }

   }

   public static final Frame getFrame(int index) {
      // Valid indexes run from 0 to frameTable.length - 1, and anything outside throws
      // ArrayIndexOutOfBoundsException.
      return frameTable[index];
   }

   public static final int getFrameCount() {
      return numFrames;
   }

   public static final void setFrameCount(int count) {
      // Only the count changes; frameTable keeps the size set by the last init().
      numFrames = count;
   }

   public static final void setFrame(int index, Frame frame) {
      // A null frame is logged and then still stored.
      if (frame == null) {
         Log.error("osp.IFLModules.MMU", "Attempt to set the " + index + "-th entry in the frame table to a null FrameTableEntry object");
      }

      frameTable[index] = frame;
   }

   private static void drawSeparator(StringBuffer buffer) {
      // Twelve characters for the label column, then one dash per frame, matching the width of
      // every row in dumpFrameTable().
      buffer.append("|----------|");

      for(int i = 0; i < frameTable.length; ++i) {
         buffer.append("-");
      }

      buffer.append("|\n");
   }

   public static final void dumpFrameTable(StringBuffer buffer) {
      drawSeparator(buffer);
      // Gives one extra row for each digit position above the tens, highest first. With 150 frames
      // log10 is about 2.18 and highestDigit is 2, so one row shows hundreds digits and frame 123
      // reads 1, 2, 3 down the three number rows. Below 100 frames no extra row is drawn.
      int highestDigit = 1 + (int)(Math.log((double)frameTable.length) / Math.log(10.0D)) - 1;

      int i;
      for(i = highestDigit; i > 1; --i) {
         buffer.append("|          |");

         for(int j = 0; j < frameTable.length; ++j) {
            buffer.append((int)((double)j / Math.pow(10.0D, (double)i)) % 10);
         }

         buffer.append("|\n");
      }

      buffer.append("|Frame     |");

      for(i = 0; i < frameTable.length; ++i) {
         buffer.append(i / 10 % 10);
      }

      buffer.append("|\n");
      buffer.append("|number    |");

      for(i = 0; i < frameTable.length; ++i) {
         buffer.append(i % 10);
      }

      buffer.append("|\n");
      drawSeparator(buffer);
      buffer.append("|free      |");

      for(i = 0; i < frameTable.length; ++i) {
         // F marks frames that hold no page; isFree() is not consulted here.
         buffer.append(frameTable[i].getPage() == null ? "F" : " ");
      }

      buffer.append("|\n");
      buffer.append("|lock      |");

      for(i = 0; i < frameTable.length; ++i) {
         int lockCount = frameTable[i].getLockCount();
         // Lock counts above 9 show as L so that each frame keeps a single column.
         if (lockCount > 9) {
            buffer.append("L");
         } else {
            buffer.append(lockCount);
         }
      }

      buffer.append("|\n");
      buffer.append("|reserved  |");

      for(i = 0; i < frameTable.length; ++i) {
         buffer.append(frameTable[i].isReserved() ? "R" : " ");
      }

      buffer.append("|\n");
      buffer.append("|dirty     |");

      for(i = 0; i < frameTable.length; ++i) {
         buffer.append(frameTable[i].isDirty() ? "D" : " ");
      }

      buffer.append("|\n");
      buffer.append("|referenced|");

      for(i = 0; i < frameTable.length; ++i) {
         buffer.append(frameTable[i].isReferenced() ? "Y" : " ");
      }

      buffer.append("|\n");
      drawSeparator(buffer);
      buffer.append("|          |");

      for(i = 0; i < frameTable.length; ++i) {
         Page page = frameTable[i].getPage();
         int pageNumber = page == null ? -1 : page.getPageNumber();
         // Page numbers are split over three rows for hundreds, tens and units. Page 57 shows
         // blank, 5, 7, and page 5 shows only its units digit. Numbers above 999 show X in all
         // three rows, and a frame with no page stays blank.
         if (pageNumber > 999) {
            buffer.append("X");
         } else if (pageNumber != -1 && pageNumber / 100 != 0) {
            buffer.append(pageNumber / 100 % 10);
         } else {
            buffer.append(" ");
         }
      }

      buffer.append("|\n");
      buffer.append("|page      |");

      for(i = 0; i < frameTable.length; ++i) {
         Page page = frameTable[i].getPage();
         int pageNumber = page == null ? -1 : page.getPageNumber();
         if (pageNumber > 999) {
            buffer.append("X");
         } else if (pageNumber != -1 && pageNumber / 10 != 0) {
            buffer.append(pageNumber / 10 % 10);
         } else {
            buffer.append(" ");
         }
      }

      buffer.append("|\n");
      buffer.append("|number    |");

      for(i = 0; i < frameTable.length; ++i) {
         Page page = frameTable[i].getPage();
         int pageNumber = page == null ? -1 : page.getPageNumber();
         if (pageNumber > 999) {
            buffer.append("X");
         } else if (pageNumber == -1) {
            buffer.append(" ");
         } else {
            buffer.append(pageNumber % 10);
         }
      }

      buffer.append("|\n");
      drawSeparator(buffer);
      buffer.append("|          |");

      for(i = 0; i < frameTable.length; ++i) {
         // Task ids use the same three-row layout as page numbers. The page's task must be
         // non-null here, or the call throws.
         int owner = frameTable[i].getPage() == null ? -1 : frameTable[i].getPage().getTask().getId();
         if (owner > 999) {
            buffer.append("X");
         } else if (owner != -1 && owner / 100 != 0) {
            buffer.append(owner / 100 % 10);
         } else {
            buffer.append(" ");
         }
      }

      buffer.append("|\n");
      buffer.append("|owner     |");

      for(i = 0; i < frameTable.length; ++i) {
         int owner = frameTable[i].getPage() == null ? -1 : frameTable[i].getPage().getTask().getId();
         if (owner > 999) {
            buffer.append("X");
         } else if (owner != -1 && owner / 10 != 0) {
            buffer.append(owner / 10 % 10);
         } else {
            buffer.append(" ");
         }
      }

      buffer.append("|\n");
      buffer.append("|task      |");

      for(i = 0; i < frameTable.length; ++i) {
         int owner = frameTable[i].getPage() == null ? -1 : frameTable[i].getPage().getTask().getId();
         if (owner > 999) {
            buffer.append("X");
         } else if (owner == -1) {
            buffer.append(" ");
         } else {
            buffer.append(owner % 10);
         }
      }

      buffer.append("|\n");
      drawSeparator(buffer);
      buffer.append("\n");
   }
}
