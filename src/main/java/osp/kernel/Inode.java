package osp.kernel;

import io.device.DeviceQueue;
import osp.kernel.MountTable;
import java.util.Vector;

/**
 * The INode represents the file system's internal representation of a file.
 * It also keeps its own copy of the block allocation and counts, to check the
 * file system's ones.
 */
public class Inode extends osp.utilities.SimulationObject {
    // used for debugging. Do not change
    private int id = 0;

    // Id to give the next inode created
    static int nextId = 0;  // used for debugging

    // a counts of unused blocks from each disk
    private static int freeBlockCounts[];

    private int openCount;  // count of open instances
    int ospOpenCount;   // count of open instances kept by OSP

    private int linkCount; // count of hard links
    int ospLinkCount;   // count of link count kept by OSP

    // expected to equal blocks.size()
    private int blockCount;

    // The device this INode is a part of.
    private int device;

    // Vector containing blocks on disk used by this file.
    private Vector blocks;

    /**
     * One row per device and one flag per block, where true means allocated as seen by this class.
     * Only mounted devices get a row.
     */
    private static boolean[][] blockAllocated;

    /**
     * Creates a new INode.
     *
     * @param device the disk the INode belongs to
     */
    public Inode(int device) {
        this.device = device;
        id = nextId++;
        openCount = 0;
        ospOpenCount = 0;
        blockCount = 0;
        linkCount = 0;
        ospLinkCount = 0;
        blocks = new Vector();
    }

    /**
     * Initializes static Inode state.
     */
    static void initTables() {
        // Ids start again at 0 after each init, and every disk starts with all of its blocks
        // counted free.
        nextId = 0;
        freeBlockCounts = new int[DeviceQueue.getDeviceCount()];
        for (int i = 0;
             i < DeviceQueue.getDeviceCount(); i++)
            freeBlockCounts[i] = DeviceQueue.getDevice(i).getNumberOfBlocks();
        // Unmounted devices keep a null row.
        blockAllocated = new boolean[DeviceQueue.getDeviceCount()][];
        for (int i = 0;
             i < blockAllocated.length; i++)
            if (MountTable.getMountPoint2(i) != null)
                blockAllocated[i] = new boolean
                        [DeviceQueue.getDevice(i).getNumberOfBlocks()];
    }

    /**
     * Get the device this file is on.
     */
    public final int getDevice() {
        return device;
    }

    /**
     * How many blocks does the file reside in?
     */
    public final int getBlockCount() {
        return blockCount;
    }

    /**
     * Set the block count of the Inode.
     */
    public final void setBlockCount(int bc) {
        blockCount = bc;
    }

    /**
     * How many open instances of this file exist.
     */
    public final int getOpenCount() {
        return openCount;
    }

    /**
     * Increment open count by one.
     */
    public final void incrementOpenCount() {
        openCount++;
    }

    /**
     * Decrement open count by one.
     */
    public final void decrementOpenCount() {
        openCount--;
    }

    /**
     * How many links exist.
     */
    public final int getLinkCount() {
        return linkCount;
    }

    /**
     * Increment link count by one.
     */
    public final void incrementLinkCount() {
        linkCount++;
    }

    /**
     * Decrement link count by one.
     */
    public final void decrementLinkCount() {
        linkCount--;
    }

    public String toString() {
        return "Inode(Id(" + id + "),Device(" + device +
                "),BlockCount(" + blockCount + "),OpenCount(" + openCount +
                "),LinkCount(" + linkCount + "))";
    }

    /**
     * Get the number of free blocks on the given disk.
     */
    public static int getFreeBlockCount(int device) {
        return freeBlockCounts[device];
    }

    /**
     * Does the inode layer think that this inode holds this block.
     */
    boolean holdsBlock(int blockId) {
        // This is a linear search over the blocks in allocation order.
        for (int i = 0;
             i < blocks.size(); i++)
            if (blockId == ((Integer) blocks.elementAt(i)).intValue())
                return true;
        return false;
    }

    /**
     * Get the id of the given block in the file.
     */
    int getBlock(int index) {
        return ((Integer) blocks.elementAt(index)).intValue();
    }

    /**
     * Allocate a new block on the disk for this inode.
     * This returns the id of the block or -1 if no block was allocated.
     */
    public final int allocateBlock() {
        // The file system picks the block; this class only records the choice and checks it.
        int block = ((osp.filesys.Inode) this).allocateBlock2();
        // No free block left?
        if (block == -1)
            return -1;

        // The block must be free
        if (blockAllocated[device][block])
            osp.utilities.Log.error
                    (this, "Attempt to allocate non-free " +
                            "block " + block +
                            " on device " + device);
        // The block is recorded before the count check, so the file system's blockCount must
        // already include it. For example, the third block needs blockCount == 3.
        blocks.addElement(new Integer(block));
        blockAllocated[device][block] = true;
        if (blockCount != blocks.size())
            osp.utilities.Log.error
                    (this, "While allocating block " +
                            block + " to " +
                            this + ": Discrepancy in block counts.\n\t  " +
                            "OSP value=" + blocks.size() +
                            "; student value=" + blockCount);
        // Every block of every device is compared, not only the new one.
        checkAllocation("While allocating free block " + block + " to " + this);
        freeBlockCounts[device]--;
        return block;
    }

    /**
     * Free all the allocated blocks of the inode.
     */
    public final void releaseBlocks() {
        ((osp.filesys.Inode) this).freeAllBlocks();
        // freeAllBlocks() runs first, and afterwards the file system's blockCount must be 0 to
        // match the emptied list.
        while (blocks.size() > 0) {
            try {
                int block = ((Integer) blocks.elementAt(0)).intValue();
                // The element is removed before the table update. A block index out of range is
                // printed, and the loop still moves on.
                blocks.removeElementAt(0);
                blockAllocated[device][block] = false;
                freeBlockCounts[device]++;
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        blocks.removeAllElements();
        if (blockCount != blocks.size())
            osp.utilities.Log.error
                    (this, "While releasing blocks of " +
                            this + ": Discrepancy in block counts.\n\t  " +
                            "OSP value=" + blocks.size() +
                            "; student value=" + blockCount);
        checkAllocation("While releasing blocks for " + this);
    }

    /**
     * Compares the allocation of every block on every device with the file
     * system's one.
     */
    static void checkAllocation(String msg) {
        // Each call walks every block on every device, so its cost grows with total disk size.
        for (int i = 0;
             i < DeviceQueue.getDeviceCount(); i++) {
            DeviceQueue dev = DeviceQueue.getDevice(i);
            for (int j = 0;
                 blockAllocated[i] != null && j < dev.getNumberOfBlocks(); j++)
                checkBlockAllocation(msg, j, i);
        }
    }

    private static boolean checkBlockAllocation(String msg, int block, int deviceId) {
        boolean assertFree = osp.filesys.Inode.isBlockFree(block, deviceId);
        // Both tables must agree, where free in the file system means not allocated here.
        if (assertFree != !blockAllocated[deviceId][block])
            osp.utilities.Log.error
                    ("osp.IFLModules.INode", msg + "\n\t  " +
                            "Discrepancy in block allocation tables for device " +
                            deviceId + " block " + block +
                            ":\n\t  " + "Student table says " +
                            (!assertFree ? "allocated" : "free") +
                            "\n\t  OSP says " + (blockAllocated[deviceId][block] ? "allocated" : "free"));
        return assertFree;
    }

    /**
     * countLinks() runs first, and then both the link count and the open count are compared with
     * the counts kept by OSP.
     */
    final void checkLinkCounts(String debugMessage) {
        osp.filesys.Directory.countLinks(debugMessage);
        if (linkCount != ospLinkCount)
            osp.utilities.Log.error
                    ("osp.IFLModules.INode", "Discrepancy in" +
                            " the hard link count for the inode of file" +
                            " `" + debugMessage + "':\n\t  OSP value: " +
                            ospLinkCount + "Student value: " + linkCount);
        if (openCount != ospOpenCount)
            osp.utilities.Log.error
                    ("osp.IFLModules.INode", "Discrepancy in" +
                            " the open count for the inode of file" + " `" +
                            debugMessage + "':\n\t  OSP value: " +
                            ospOpenCount + "Student value: " + openCount);
    }
}
