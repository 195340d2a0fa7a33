package osp.filesys;

import java.util.Vector;

import io.device.DeviceQueue;
import osp.utilities.Log;
import osp.utilities.WaitQueue;

public class Inode extends osp.kernel.Inode {
    // the integer blocked here is the block number - dependent on the device
    // that we are going to access
    private Vector allocatedBlocks = new Vector();

    // flag for each block per device
    private static boolean[][] blockUsed;
    private static int[] freeBlockCounts2;

    // queue of inodes for all loaded files (for a particular fs)
    private static WaitQueue inodeTable;

    // Inode represturation------------------------------------------
    public Inode(int deviceId) {
        super(deviceId);
    }

    // Class initialization
    static void init() {
        inodeTable = new WaitQueue();

        blockUsed = new boolean[DeviceQueue.getDeviceCount()][];

        // only setup for devices that actually get mounted
        for(int i = 0; i < blockUsed.length; i++) {
            if(MountTable.getMountPoint2(i) != null) {
                // Only mounted devices get a row, sized by getNumberOfBlocks(). Block lookups on
                // an unmounted device have no row to index.
                blockUsed[i] = new boolean[DeviceQueue.getDevice(i).getNumberOfBlocks()];
            }
        }

        // set up freeblockcounts for all devices
        freeBlockCounts2 = new int[DeviceQueue.getDeviceCount()];

        for(int i = 0; i < DeviceQueue.getDeviceCount(); i++) {
            // Every device starts with all getNumberOfBlocks() blocks counted as free, mounted or
            // not.
            freeBlockCounts2[i] = DeviceQueue.getDevice(i).getNumberOfBlocks();
        }
    }

    // methods ------------------------------------------------------
    static void addInode(Inode node) {
        inodeTable.add(node);
    }

    // remove inode from global node table
    static void removeInode(Inode node) {
        inodeTable.remove(node);
    }

    static int getFreeBlockCount2(int deviceId) {
        return freeBlockCounts2[deviceId];
    }

    public static boolean isBlockFree(int blockId, int deviceId) {
        if(deviceId < 0 || deviceId >= DeviceQueue.getDeviceCount()) {

            return false;
        }

        if(blockUsed[deviceId] == null) {

            return true;
        }

        // Only the device id is range checked; blockId must lie within that device's row.
        return !blockUsed[deviceId][blockId];
    }

    /**
       Allocate a free block. Returns its number, or -1 if there is
       none.
    */
    public int allocateBlock2() {
        int iBlock;

        // the device of this inode
        int deviceId = getDevice();

        if(deviceId < 0 || deviceId >= DeviceQueue.getDeviceCount()) {
            return -1;
        }

        // First fit: the lowest unused block number on the device is taken.
        for(iBlock = 0;
                iBlock < DeviceQueue.getDevice(deviceId).getNumberOfBlocks();
                iBlock++) {
            // we grow only if we have free blocks
            if(blockUsed[deviceId][iBlock] == false) {
                // found a free block
                blockUsed[deviceId][iBlock] = true;

                // the vector holds Integer objects
                Integer allocBlock = new Integer(iBlock);

                // we can do more error checking for fail-over
                if(allocatedBlocks.contains(allocBlock)) {
                    Log.error(this, "In do_allocateFreeBlock(): something wrong -- allocating duplicate block to " + this);
                }

                // add the allocated block to this inode vector
                allocatedBlocks.addElement(allocBlock);

                // count as the number of blcoks owned by the file and
                // the number of free blocks of this device
                setBlockCount(getBlockCount() + 1);

                // The free count changes together with blockUsed, here and in freeAllBlocks, so
                // both always agree.
                freeBlockCounts2[deviceId]--;

                // return the index of the array element
                return iBlock;
            }
        }
        // if no more block free for other file then error
        return -1;
    }

    // Free all blocks associated with an inode
    public void freeAllBlocks() {
        Vector allocBlocksVector = allocatedBlocks;
        int deviceId = getDevice();

        if((deviceId < 0) || (deviceId >= DeviceQueue.getDeviceCount())) {
            return;
        }

        // no blocks to free to beginq
        if(allocBlocksVector == null) return;

        // Blocks are freed from the front of the vector until it is empty. Each one is cleared in
        // blockUsed and counted free again.
        while(allocBlocksVector.size() > 0) {
            try {
                int blockToFree =
                    ((Integer) allocBlocksVector.elementAt(0)).intValue();

                allocBlocksVector.removeElementAt(0); // throws away

                // free each block used by the device
                blockUsed[deviceId][blockToFree] = false;

                freeBlockCounts2[deviceId]++;
            } catch(ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        setBlockCount(0);
    }

    int getBlock2(int i) {
        // Maps the file's i-th block, in allocation order, to its device block number; i must be
        // below the number of allocated blocks.
        return ((Integer) allocatedBlocks.elementAt(i)).intValue();
    }

    String describe() {
        StringBuffer buf =
            new StringBuffer("Allocated space for "
                             + this);

        for(int i = 0; i < allocatedBlocks.size(); i++) {
            int aBlock;

            try {
                aBlock =
                    ((Integer) allocatedBlocks.elementAt(i)).intValue();

                buf.append(" " + aBlock);

                if(blockUsed[getDevice()][aBlock]) {
                    buf.append("(taken)");
                } else {
                    buf.append("(free)");
                }
            } catch(ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return buf.toString();
    }

}
