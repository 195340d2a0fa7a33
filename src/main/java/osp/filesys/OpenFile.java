package osp.filesys;

import io.device.DeviceIorb;
import io.device.DeviceQueue;
import osp.tasks.DiskRequest;
import osp.kernel.SystemEvent;
import osp.memory.Page;
import io.request.Iorb;
import osp.utilities.DebugFlags;
import osp.utilities.Log;
import osp.utilities.SimulationParameters;
import osp.utilities.WaitQueue;

// Status codes: 100 SUCCESS, 101 FAILURE. Thread status 22 marks a
// killed thread.
public class OpenFile extends osp.kernel.OpenFile {
    // OpenFile representation ---------------------------------------

    // class-level state ---------------------------------------------
    // queue of all open files in the system globally
    static WaitQueue openFileTable;

    // class-level methods -------------------------------------------

    static void initOpenFileTable() {
        // open2, close3, read3 and write3 all test membership in this table, so it must exist
        // before any of them runs.
        openFileTable = new WaitQueue();
    }

    // constructor: obj-level
    public OpenFile(Inode inode, DiskRequest task) {
        super(inode, task);
    }

    // obj-level ------------------------------------------------------

    // methods ------------------------------------------------------

    /*
      Opens the file at the given path: increments the inode's open
      count and adds the new OpenFile object to the global open file
      table and to the open file table of <tt>task</tt>. Returns null
      if the file doesn't exist or is a mount point.
    */
    public static OpenFile open2(String name, DiskRequest task) {
        // normalize the path
        name = Directory.normalize(name);

        // check if the path exists, if it does not, then dont
        // open.
        if((Directory.exists(name)) != true) {
            // The debug flag makes a missing file return an OpenFile with no inode and no task
            // instead of null.
            if(DebugFlags.openMissingFile.isEnabled()) {
                DebugFlags.openMissingFile.report("File does not exist. Should return null, but returns a dummy OpenFile object instead");

                return new OpenFile(null, null);
            } else {
                Log.debug("osp.FileSys.OpenFile", "File `" + name
                        + "' doesn't exist -- cannot open");

                return null;
            }
        }

        // it is a mount point
        if(MountTable.isMountPoint(name)) {
            // Mount points are rejected even though the path exists.
            Log.debug("osp.FileSys.OpenFile", "File `" + name + "' is a mount point -- cannot open");

            return null;
        }

        Inode inode = Directory.lookup(name);

        OpenFile newOpenFile = new OpenFile(inode, task);

        // openFile instantiation failed
        if(newOpenFile == null) {
            return null;
        }

        if(DebugFlags.skipOpenCountIncrement.isEnabled()) {
            DebugFlags.skipOpenCountIncrement.report("Not incrementing open count of inode");
        } else {
            // This increment pairs with the decrement in close3. When the open count plus the link
            // count reaches 0 there, the inode's blocks are released.
            inode.incrementOpenCount();
        }

        // Add this openFile object to the openFileTable queue
        if(DebugFlags.skipGlobalTableInsert.isEnabled()) {
            DebugFlags.skipGlobalTableInsert.report("Not inserting open file into global open file table");
        } else {
            // The file goes into both the global table and the task's table; a successful close3
            // removes it from both.
            openFileTable.add(newOpenFile);
        }

        // Add this openFile object to the task's list of open
        // files
        if(DebugFlags.skipTaskTableInsert.isEnabled()) {
            DebugFlags.skipTaskTableInsert.report("Not inserting open file into current thread's open file table");
        } else {
            task.addOpenFile(newOpenFile);
        }

        Log.debug("osp.FileSys.OpenFile", "File `" + name
                + "' opened " + inode.getOpenCount()
                + " times");

        if(DebugFlags.openReturnsNull.isEnabled()) {
            DebugFlags.openReturnsNull.report("Returning null instead of OpenFile object");

            return null;
        } else {
            return newOpenFile;
        }
    }

    /*
      Close a file. A file that is not in the global open file table
      can't be closed. If there is pending I/O on the file, it is
      marked closePending and FAILURE is returned. Otherwise the file
      is removed from the open file table and the open count of its
      inode is decremented; an inode without links and open files
      releases its blocks and leaves the inode table.
    */
    public int close3() {
        // if not in the global open file table
        if((openFileTable.contains(this)) != true) {
            // A file not in the global table is refused with FAILURE unless the debug flag lets
            // the close go on.
            if(!DebugFlags.closeUnopenedFile.isEnabled()) {
                return 101;
            } else {
                DebugFlags.closeUnopenedFile.report("Trying to close a null or not open file. Should return FAILURE, but doesn't");
            }
        }

        // with I/O still pending the file can't be closed yet
        if(getIorbCount() > 0) {
            // With I/O pending the file stays open and in both tables. Only closePending is set,
            // and FAILURE is returned.
            if(!DebugFlags.closeIgnoresPendingIo.isEnabled()) {
                if(DebugFlags.skipClosePending.isEnabled()) {
                    DebugFlags.skipClosePending.report("Should set closePending flag, but doesn't");

                    return 101;
                }

                // there is still I/O in progress, mark closePending
                closePending = true;

                // and return FAILURE
                return 101;
            } else {
                DebugFlags.closeIgnoresPendingIo.report("I/O pending: should return FAILURE, but doesn't");
            }
        }

        // Remove it from openFileTable
        if(DebugFlags.skipGlobalTableRemove.isEnabled()) {
            DebugFlags.skipGlobalTableRemove.report("Failed to remove file from open file table");
        } else {
            // Removal and the decrement come before the reference count test, so the close being
            // made is already counted out.
            openFileTable.remove(this);
        }

        // decrease the corresponding node's open count
        if(DebugFlags.skipOpenCountDecrement.isEnabled()) {
            DebugFlags.skipOpenCountDecrement.report("Failed to decrement file open count");
        } else {
            getInode().decrementOpenCount();
        }

        Log.debug(this, this + " closed; INode's openFileCount=" + getInode().getOpenCount() + ", iorbCount=" + getIorbCount());

        // check if we should delete it, delete it only when reference
        // count is 0
        Inode inode = (Inode) getInode();

        // reference count zero?
        if((inode.getLinkCount() + (inode.getOpenCount())) == 0) {
            // free blocks
            inode.releaseBlocks();

            // Reached only when no link and no open file refers to the inode, e.g. link count 0
            // and this was the last open. The blocks are released before the inode leaves the
            // table.
            Log.debug(this, "After do_close: " + inode + " cleaned up: " +
                    "device " + inode.getDevice() + " now has " +
                    Inode.getFreeBlockCount2(inode.getDevice()) + " blocks free");

            // well, now remove this node from global node table
            if(DebugFlags.skipInodeTableRemove.isEnabled()) {
                DebugFlags.skipInodeTableRemove.report("Failed to remove inode from inode table");
            } else {
                Inode.removeInode(inode);
            }
        }

        // return successful operation
        if(DebugFlags.closeReturnsFailure.isEnabled()) {
            DebugFlags.closeReturnsFailure.report("Returning FAILURE instead of SUCCESS");

            return 101;
        }

        // closePending is cleared only on the success path; the FAILURE return just above leaves
        // it unchanged.
        closePending = false;

        // remove the file from its task
        getTask().removeOpenFile(this);

        return 100;
    }

    /*
      Read the block <tt>blockNumber</tt> of the file into
      <tt>page</tt>; the thread <tt>thread</tt> is suspended until the
      device has processed the request.
    */
    public int read3(int blockNumber, Page page, Iorb thread) {
        // check if this openFile is in the openFileTable,
        // otherwise we cant read, if not in it
        if((openFileTable.contains(this)) != true) {
            if(DebugFlags.readNullFile.isEnabled()) {
                DebugFlags.readNullFile.report("OpenFile object is null. Should return FAILURE, but returns SUCCESS");

                return 100;
            } else if(DebugFlags.readUnopenedFile.isEnabled()) {
                DebugFlags.readUnopenedFile.report("File not found in global open file table. Should return FAILURE, but returns SUCCESS");

                return 100;
            }

            // not found, error: 101
            Log.debug(this, this + " is not open ");

            return 101;
        }

        // block not inside this file, error: out of boundary
        if((blockNumber < 0) ||
                (blockNumber > getInode().getBlockCount() - 1)) {
            // Valid block numbers run from 0 to block count − 1; e.g. with 4 blocks, block 4 is
            // rejected.
            if(DebugFlags.readBlockOutOfRange.isEnabled()) {
                DebugFlags.readBlockOutOfRange.report("Block is not within current file. Should return FAILURE, but returns SUCCESS");

                return 100;
            }

            return 101;
        }

        // there is an event
        SystemEvent event = new SystemEvent("FileRead");

        // The thread is suspended on this event before the page check. The null-page FAILURE and
        // the normal success path both call notifyThreads2() on it.
        thread.suspend2(event);

        Inode inode = (Inode) getInode();
        int deviceId = inode.getDevice();

        if(page == null) {
            if(DebugFlags.readNullPage.isEnabled()) {
                DebugFlags.readNullPage.report("Insufficient memory to store data to be read. Should return FAILURE, but returns SUCCESS");

                return 100;
            } else {
                event.notifyThreads2();

                return 101;
            }
        }

        // get the block in the file that we desire to read
        int blockId = inode.getBlock2(blockNumber);

        // operation 34: read
        DeviceIorb readIorb
            = new DeviceIorb(thread, page, blockId, deviceId,
                             34, this);

        Log.debug(this, "Creating " + readIorb);

        if(DebugFlags.readSkipEnqueue.isEnabled()) {
            DebugFlags.readSkipEnqueue.report("Won't enqueue IORB on I/O device");

            return 100;
        }

        if(readIorb != null) {
            // suspend the thread on the associated iorb
            if(DeviceQueue
                    .getDevice(deviceId)
                    .enqueueIORB2(readIorb) == 100) {
                // The thread waits on the device request only when the device accepted it (100).
                Log.debug(this, thread + " is suspended on " + readIorb);
                thread.suspend2(readIorb);

                // After resuming, a finished simulation returns FAILURE when embedded or
                // interactive is set, and otherwise ends the JVM with status 0.
                if(SimulationParameters.isFinished()) {
                    // return instead of exiting when asked to
                    if(SimulationParameters.embedded) {
                        return 101;
                    } else if(SimulationParameters.interactive) {
                        return 101;
                    }

                    System
                    .exit(0);
                }
            }

            // a thread killed while waiting gets FAILURE
            if(thread.getStatus() == 22) {
                // A thread killed while waiting (status 22) gets FAILURE even though its request
                // was enqueued.
                Log.debug(this, thread + " was killed during do_read(" +
                        readIorb + "); cleaning up and returning FAILURE");

                return 101;
            }

            // we are resumed after readIorb is processed
            Log.debug(this, thread + " is resumed after " + readIorb +
                    " has been processed");
        } else {
            Log.warn(this, "In do_read(" + this + "," + blockNumber
                        + "," + page + "): Created a null IORB");
        }

        if(DebugFlags.readReturnsFailure.isEnabled()) {
            DebugFlags.readReturnsFailure.report("Returning FAILURE when SUCCESS is expected");

            return 101;
        } else {
            event.notifyThreads2();

            // success reading?
            return 100;
        }
    }

    /*
      Write <tt>page</tt> to the block <tt>blockNumber</tt> of the
      file, growing the file if needed; the thread <tt>thread</tt> is
      suspended until the device has processed the request.
    */
    public int write3(int blockNumber, Page page, Iorb thread) {
        // check that this openFile is in the openFileTable,
        // otherwise we can not write to it
        if((openFileTable.contains(this)) != true) {
            if(DebugFlags.writeNullFile.isEnabled()) {
                DebugFlags.writeNullFile.report("OpenFile is null. Should return null, but returns an IORB");

                return 100;
            } else if(DebugFlags.writeUnopenedFile.isEnabled()) {
                DebugFlags.writeUnopenedFile.report("OpenFile object not in global open file table. Should return null, but returns an IORB");

                return 100;
            }

            Log.debug(this, "In do_write(" + this + "," + blockNumber
                        + "," + page + "): Null file");

            // bad file path
            return 101;
        }

        // block not inside this file
        if((blockNumber < 0)) {
            // Only negative block numbers are rejected here. Numbers past the end grow the file.
            if(DebugFlags.writeBlockOutOfRange.isEnabled()) {
                DebugFlags.writeBlockOutOfRange.report("Block is not within the current file. Should return null, but returns an IORB");

                return 100;
            }

            Log.debug(this, "In do_write(" + this + "," + blockNumber
                        + "," + page + "): Block not within the current file");

            return 101;
        }

        // there is an event
        SystemEvent event = new SystemEvent("FileWrite");

        thread.suspend2(event);

        Inode inode = (Inode) getInode();
        int deviceId = inode.getDevice();

        // blocks to add = new file size - old file size; positive
        // missingBlocks means the device has too few free blocks.
        // block ids start with 0.
        int missingBlocks
            = blockNumber + 1
              - inode.getBlockCount()
              - Inode.getFreeBlockCount2(deviceId);

        // This is blocks to add minus free blocks. E.g. a 3-block file writing block 5 needs 3
        // more blocks, so with 2 free it gives 1 and fails, while with 3 free it gives 0 and
        // proceeds. A block inside the file never fails here.
        if(missingBlocks > 0) {
            // ran out of blocks
            if(DebugFlags.writeNoSpace.isEnabled()) {
                DebugFlags.writeNoSpace.report("Number of bytes to write is invalid. Should return FAILURE, but returns SUCCESS");

                return 100;
            } else {
                Log.debug(this, "In do_write("
                            + this + "," + blockNumber + "," + page
                            + "):\n\t  Number of blocks ("
                            + String.valueOf(blockNumber + 1 - inode.getBlockCount())
                            + ") on device " + deviceId
                            + " in write() is < 0 or > free space size ("
                            + Inode.getFreeBlockCount2(deviceId) + ")");

                event.notifyThreads2();

                return 101;
            }
        }

        if(page == null) {
            if(DebugFlags.writeNullPage.isEnabled()) {
                DebugFlags.writeNullPage.report("Memory page is null. Should return null, but returns an IORB");

                return 100;
            }

            Log.debug(this, "In do_write(" + this + "," + blockNumber
                        + "," + page + "): Memory page is null");

            event.notifyThreads2();

            return 101;
        }

        // This is the new size in blocks; e.g. writing block 5 of a 3-block file gives 6. The loop
        // bounds are fixed at loop entry, so allocateBlock() runs 6 − 3 = 3 times.
        int newBlockCount = Math.max(blockNumber + 1, getInode().getBlockCount());

        Log.debug(this, "Old file size = " + getInode().getBlockCount()
                    + " blocks, new file size = " + newBlockCount);

        // allocate some new blocks to the file if new incoming page
        // id > current last existing block id
        for(int nBlockAdd = inode.getBlockCount() + 1;
                nBlockAdd <= newBlockCount; nBlockAdd++) {
            // A failed allocation is only logged; the write continues.
            if(inode.allocateBlock() == -1) {
                Log.error(this, "In do_write(): problem allocating a disk block");
            }
        }

        // get the block in the file that we want to write
        int blockId = inode.getBlock2(blockNumber);

        // operation 33: write
        DeviceIorb writeIorb
            = new DeviceIorb(thread, page, blockId, deviceId,
                             33, this);

        Log.debug(this, "Creating " + writeIorb);

        if(DebugFlags.writeSkipEnqueue.isEnabled()) {
            DebugFlags.writeSkipEnqueue.report("Won't enqueue IORB or block on I/O device");

            return 100;
        }

        if(writeIorb != null) {
            // suspend the thread on the associated iorb
            if(DeviceQueue
                    .getDevice(deviceId)
                    .enqueueIORB2(writeIorb) == 100) {
                Log.debug(this, thread + " is suspended on " + writeIorb);

                // suspend the thread until the device has processed
                // the IORB
                thread.suspend2(writeIorb);

                // Same finish handling as in read3: FAILURE when returning is asked for, otherwise
                // the JVM exits with status 0.
                if(SimulationParameters.isFinished()) {
                    // return instead of exiting when asked to
                    if(SimulationParameters.embedded) {
                        return 101;
                    } else if(SimulationParameters.interactive) {
                        return 101;
                    }

                    System.exit(0);
                }
            }

            // a thread killed while waiting gets FAILURE
            if(thread.getStatus() == 22) {
                Log.debug("osp.FileSys.OpenFile", thread + " was killed during do_write(" + writeIorb
                            + "); cleaning up and returning FAILURE");

                return 101;
            }
            Log.debug("osp.FileSys.OpenFile", thread + " is resumed after " + writeIorb + " has been processed by device");
        } else {

            Log.warn(this, "In do_write(" + this + "," + blockNumber
                        + "," + page + "): Created a null IORB");
        }

        if(DebugFlags.writeReturnsFailure.isEnabled()) {
            DebugFlags.writeReturnsFailure.report("Returning FAILURE when SUCCESS is expected");

            return 101;
        } else {
            event.notifyThreads2();

            // success writing?
            return 100;
        }
    }

}
