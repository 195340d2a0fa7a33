/*
 * Keeps the file system module's namespace in one sorted map from normalized path to Inode, with
 * null for directories, and answers create, delete and list against it. Sorting by path puts
 * everything under a directory in one run of keys right after it, and list relies on that to stop
 * early. create and delete keep the Inode table and block counts in step: a new file gets a linked
 * inode and its blocks, and a deleted one gives them back once no link or open remains. init must
 * run first to empty the map and the Inode and open-file tables.
 */
package osp.filesys;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import io.device.DeviceQueue;
import osp.memory.MemoryManager;
import osp.utilities.Log;

/**
 * The directory of the file system: every file by its path, with its inode, and every directory
 * by its path ending in '/'. The mount points are the directories there from the start.
 */
public class Directory extends osp.utilities.SimulationObject {
    // path -> inode for files, path -> null for directories; in path order, so the
    // names in a directory come right after it
    private static TreeMap entries = new TreeMap();

    /**
     * Sets the file system module up for a new run: the inode and open file tables, and a
     * directory holding only the mount points.
     */
    public static void init() {
        Inode.init();
        OpenFile.initOpenFileTable();
        entries = new TreeMap();
        // A device whose mount point is null gets no directory.
        for(int i = 0; i < DeviceQueue.getDeviceCount(); i++) {
            String mountPoint = MountTable.getMountPoint2(i);
            if(mountPoint != null) {
                // Mount points are stored normalized, the same form in which every other method
                // looks names up.
                entries.put(normalize(mountPoint), null);
            }
        }
    }

    /**
     * An absolute path made of the name's components joined by single slashes, with a trailing
     * slash when the name has one.
     */
    public static String normalize(String name) {
        // " a//b/ " is trimmed, split into a and b, and rebuilt as /a/b/. Empty tokens vanish, and
        // "" or "/" give the root "/".
        StringBuffer path = new StringBuffer("/");
        StringTokenizer parts = new StringTokenizer(name.trim(), "/");
        while(parts.hasMoreTokens()) {
            path.append(parts.nextToken());
            // The slash after the last component is added only when the name ended in one, which
            // keeps file and directory names apart.
            if(parts.hasMoreTokens() || name.trim().endsWith("/")) {
                path.append('/');
            }
        }
        return path.toString();
    }

    public static boolean exists(String name) {
        return entries.containsKey(normalize(name));
    }

    /**
     * The inode of the named file, or null if there is no such file.
     */
    public static Inode lookup(String name) {
        // Directory entries map to null too, so a directory name also gives null.
        return (Inode) entries.get(normalize(name));
    }

    // the directory holding the path, or null for the root
    private static String parentOf(String path) {
        // /a/b/ and /a/b both give /a/, and /a gives /. For / the stripped name is empty and has
        // no slash, so null is returned.
        String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = name.lastIndexOf('/');
        return (slash < 0) ? null : name.substring(0, slash + 1);
    }

    /**
     * Creates a file of the given size in bytes, or a directory when the name ends in '/', in an
     * existing directory. A new file gets an inode on the device its path is mounted from, with
     * one link and a block for every page-sized piece of it (a block holds a page).
     */
    public static int create(String name, int size) {
        String path = normalize(name);
        // A file and a directory may not share a name, so both /x and /x/ are tested.
        String twin = path.endsWith("/") ? path.substring(0, path.length() - 1) : path + "/";

        if(entries.containsKey(path) || entries.containsKey(twin)) {
            Log.debug("osp.FileSys.Directory", "`" + path + "' exists already -- cannot create");
            return 101;
        }

        String parent = parentOf(path);
        // parentOf always ends in a slash, so only a directory key can match here; a file can
        // never be a parent.
        if(parent == null || !entries.containsKey(parent)) {
            Log.debug("osp.FileSys.Directory", "No directory `" + parent + "' for `" + path + "'");
            return 101;
        }

        // A path with no mount point above it has no device, and this holds for a directory too.
        int deviceId = MountTable.getDeviceId(path);
        if(deviceId < 0) {
            return 101;
        }

        if(path.endsWith("/")) {
            entries.put(path, null);
            Log.debug("osp.FileSys.Directory", "Directory `" + path + "' created");
            return 100;
        }

        // With a bit difference of 8 a block is 256 bytes: size 600 gives 599 / 256 + 1 = 3
        // blocks, size 256 gives 1, and size 0 gives 0.
        int blockSize = 1 << (MemoryManager.getAddressSpaceBits() - MemoryManager.getPageAddressBits());
        int blocks = (size > 0) ? (size - 1) / blockSize + 1 : 0;
        // The whole file must fit at once; nothing is allocated when it doesn't.
        if(blocks > Inode.getFreeBlockCount2(deviceId)) {
            Log.debug("osp.FileSys.Directory", "`" + path + "' needs " + blocks + " blocks; device "
                    + deviceId + " has only " + Inode.getFreeBlockCount2(deviceId) + " free");
            return 101;
        }

        Inode inode = new Inode(deviceId);
        inode.incrementLinkCount();
        Inode.addInode(inode);
        for(int i = 0; i < blocks; i++) {
            inode.allocateBlock();
        }
        entries.put(path, inode);
        Log.debug("osp.FileSys.Directory", "File `" + path + "' of size " + size
                + " created with " + inode);
        return 100;
    }

    /**
     * Deletes a file, or an empty directory that is not a mount point. The file's inode loses a
     * link; with no links and no opens left it gives its blocks back and leaves the inode table.
     */
    public static int delete(String name) {
        String path = normalize(name);

        if(!entries.containsKey(path)) {
            Log.debug("osp.FileSys.Directory", "`" + path + "' doesn't exist -- cannot delete");
            return 101;
        }

        // Directories are handled first. Here list(path) cannot be null, because the key was just
        // found.
        if(path.endsWith("/")) {
            if(MountTable.isMountPoint(path)) {
                Log.debug("osp.FileSys.Directory", "`" + path + "' is a mount point -- cannot delete");
                return 101;
            }
            if(!list(path).isEmpty()) {
                Log.debug("osp.FileSys.Directory", "Directory `" + path + "' is not empty -- cannot delete");
                return 101;
            }
            entries.remove(path);
            return 100;
        }

        // The name goes at once even when the inode stays, so an open file keeps its blocks after
        // losing its last name.
        Inode inode = (Inode) entries.remove(path);
        inode.decrementLinkCount();
        if(inode.getLinkCount() + inode.getOpenCount() == 0) {
            inode.releaseBlocks();
            Inode.removeInode(inode);
            Log.debug("osp.FileSys.Directory", "`" + path + "' deleted and " + inode + " cleaned up");
        } else {
            Log.debug("osp.FileSys.Directory", "`" + path + "' deleted; " + inode + " is still in use");
        }
        return 100;
    }

    /**
     * The paths of the files and directories in a directory, or null if there is no such
     * directory.
     */
    public static Vector list(String name) {
        String dir = normalize(name);
        // A name given without its slash is still looked up as a directory.
        if(!dir.endsWith("/")) {
            dir = dir + "/";
        }
        if(!entries.containsKey(dir)) {
            return null;
        }

        Vector children = new Vector();
        // tailMap with false starts just after the directory itself, and the sorted keys under it
        // follow in one run.
        Iterator i = entries.tailMap(dir, false).keySet().iterator();
        while(i.hasNext()) {
            String path = (String) i.next();
            // The first key outside the prefix ends that run, so the rest of the map is never
            // scanned.
            if(!path.startsWith(dir)) {
                break;
            }
            // Only direct children are kept: for /a/ the keys /a/b and /a/c/ are listed, while
            // /a/c/d is passed over because its parent is /a/c/.
            if(dir.equals(parentOf(path))) {
                children.addElement(path);
            }
        }
        return children;
    }

    /**
     * Counts the directory entries naming each file's inode and warns where that differs from the
     * inode's link count. Returns the number of links found.
     */
    public static int countLinks(String reason) {
        // Grouping is by identity, so two paths holding the same inode object count as two links
        // to it.
        IdentityHashMap links = new IdentityHashMap();
        int total = 0;
        for(Iterator i = entries.values().iterator(); i.hasNext();) {
            Inode inode = (Inode) i.next();
            // Directory entries (null) are skipped, so total counts file names only.
            if(inode != null) {
                Integer count = (Integer) links.get(inode);
                links.put(inode, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
                total++;
            }
        }
        for(Iterator i = links.entrySet().iterator(); i.hasNext();) {
            Map.Entry link = (Map.Entry) i.next();
            Inode inode = (Inode) link.getKey();
            // A mismatch is only logged, and the returned total still includes those links.
            if(inode.getLinkCount() != ((Integer) link.getValue()).intValue()) {
                Log.warn("osp.FileSys.Directory", reason + ": " + inode + " is named "
                        + link.getValue() + " times in the directory");
            }
        }
        Log.debug("osp.FileSys.Directory", reason + ": " + total + " links to " + links.size() + " inodes");
        return total;
    }
}
