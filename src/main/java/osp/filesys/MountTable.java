/*
 * Maps paths to devices by comparing their normalized directory form against each device's mount
 * point.
 */
package osp.filesys;

import io.device.DeviceQueue;

/**
 * The file system's mount table: device i is mounted at getMountPoint2(i), and a path is on the
 * device of the deepest mount point above it.
 */
public class MountTable extends osp.kernel.MountTable {

    /**
     * The device holding the named file or directory, or -1 if no mount point is above it.
     */
    public static int getDeviceId(String name) {
        // Adding a slash before normalizing turns both /u and /u/ into /u/, so a mount point's own
        // path matches it, while /ux/ does not start with /u/.
        String path = Directory.normalize(name + "/");
        int deviceId = -1;
        int depth = -1;

        // With / on device 0 and /u/ on device 1, /u/f gives device 1. On equal lengths the lower
        // index stays, because the test is strict.
        for(int i = 0; i < DeviceQueue.getDeviceCount(); i++) {
            String mountPoint = getMountPoint2(i);
            // the deepest mount point is the longest prefix
            if(mountPoint != null && path.startsWith(mountPoint)
                    && mountPoint.length() > depth) {
                deviceId = i;
                depth = mountPoint.length();
            }
        }
        return deviceId;
    }

    public static boolean isMountPoint(String name) {
        String path = Directory.normalize(name + "/");

        for(int i = 0; i < DeviceQueue.getDeviceCount(); i++) {
            if(path.equals(getMountPoint2(i))) {
                return true;
            }
        }
        return false;
    }
}
