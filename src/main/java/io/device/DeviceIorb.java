/*
 * Gives the kernel IORB a device-package type that the device queue and interrupt handler create
 * and cast to.
 */
package io.device;

import osp.filesys.OpenFile;
import osp.kernel.IORB;
import osp.memory.Page;
import io.request.Iorb;

public class DeviceIorb extends IORB
{

    public DeviceIorb(Iorb thread, Page page, int diskBlock, int deviceId, int op,
                      OpenFile file)
    {
        // Adds no state of its own; every argument goes unchanged to IORB.
        super(thread, page, diskBlock, deviceId, op, file);
    }

}
