/*
 * Keeps a fixed table of mount-point paths indexed by device id and resolves a path to the device
 * whose mount point is its deepest matching prefix. sortMountPoints must run first: it fills
 * mountOrder with device ids ordered from most to fewest slashes, and until then mountOrder is
 * empty, so every lookup finds no device. getDeviceId and isMountPoint compute their own answer,
 * compare it with osp.filesys.MountTable, log any mismatch, and return the osp.filesys result.
 */
package osp.kernel;

import java.util.Vector;

public class MountTable extends osp.utilities.SimulationObject {

    private static int[] mountOrder = new int[0];

    private static String[] mountPoints = {
        "/vm/",
        "/etc/go/",
        "/etc/",
        "/",
        "/be/"
    };

    static void sortMountPoints() {
        Vector vect = new Vector();
        for (int i = 0; i < io.device.DeviceQueue.getDeviceCount(); i++) {
            if (mountPoints[i] != null) {
                // First, find the correct location for the new mountpoint:
                int j;
                // The insertion index j moves past every entry with an equal or larger slash
                // count, so deeper paths come first and ties keep device order; with five devices,
                // countSlashes gives 2 for "/etc/go/", 1 for "/vm/", "/etc/" and "/be/", and 0 for
                // "/", so mountOrder becomes 1, 0, 2, 4, 3.
                for (j = 0; j < vect.size() && countSlashes(mountPoints[i]) <= countSlashes(mountPoints[((Integer) vect.elementAt(j)).intValue()]); j++) {}
                vect.insertElementAt(new Integer(i), j);
            }
        }
        mountOrder = new int[vect.size()];
        for (int i = 0; i < vect.size(); i++) {
            mountOrder[i] = ((Integer) vect.elementAt(i)).intValue();
        }
    }

    public static String getMountPoint2(int id) {
        if (id < 0 || id >= io.device.DeviceQueue.getDeviceCount()) {
            osp.utilities.Log.error("osp.IFLModules.IflMountTable", "getMountPoint(" + id + "): Invalid device Id");
        }
        return mountPoints[id];
    }

    public static int getDeviceId(String fileName) {
        String trimmed = FileSys.normalizePath(fileName + "/");
        int retVal = -1;
        int i;
        for (i = 0; i < mountOrder.length; i++) {
            // The first hit in mountOrder is the deepest match, so "/etc/go/x" resolves to device
            // 1 rather than to "/etc/".
            if (trimmed.startsWith(mountPoints[mountOrder[i]])) {
                retVal = mountOrder[i];
                break;
            }
        }
        // The loop only ends with i at mountOrder.length when no prefix matched, which leaves
        // retVal at -1.
        if (i >= mountOrder.length) {
            osp.utilities.Log.error("osp.IFLModules.MountTable", "Trying to create a file with an invalid file name: " + fileName);
        }
        int deviceId = osp.filesys.MountTable.getDeviceId(fileName);
        if (deviceId != retVal) {
            osp.utilities.Log.error("osp.IFLModules.MountTable", "do_getDeviceID(" + FileSys.trimTrailingSlash(fileName) + ") returns wrong device Id " + deviceId + "; should be " + retVal);
        }
        return deviceId;
    }

    public static boolean isMountPoint(String name) {
        boolean retVal = false;
        String trimmed = FileSys.normalizeDirPath(name);
        int deviceId = findDeviceId(trimmed);
        // A name counts as a mount point only when its normalized directory path equals the mount
        // point of the device it resolves to, not when it merely lies under it.
        if (deviceId != -1 && trimmed.equals(mountPoints[deviceId])) {
            retVal = true;
        }
        boolean fsVersion = osp.filesys.MountTable.isMountPoint(name);
        if (fsVersion != retVal) {
            osp.utilities.Log.error("osp.IFLModules.MountTable", "do_isMountPoint(" + name + ") says " + fsVersion + ", which is wrong\n" + describeMountTable());
        }
        return fsVersion;
    }

    private static int countSlashes(String name) {
        int retVal = 0;
        int index = 0;
        // A slash in the last position is not counted, so a trailing slash adds no depth: "/"
        // counts 0.
        while ((index = name.indexOf("/", index)) != -1 && index != name.length() - 1) {
            index += "/".length();
            retVal++;
        }
        return retVal;
    }

    private static int findDeviceId(String name) {
        String trimmed = FileSys.normalizePath(name);
        int retVal = -1;
        int i;
        for (i = 0; i < mountOrder.length; i++) {
            if (trimmed.startsWith(mountPoints[mountOrder[i]])) {
                retVal = mountOrder[i];
                break;
            }
        }
        return retVal;
    }

    private static String describeMountTable() {
        StringBuffer retVal = new StringBuffer();
        retVal.append("\t  OSP Mount table:\n");
        for (int i = 0; i < io.device.DeviceQueue.getDeviceCount(); i++) {
            retVal.append("\t\tDevice " + i + ":   " + mountPoints[i] + "\n");
        }
        retVal.append("\n");
        return retVal.toString();
    }
}
