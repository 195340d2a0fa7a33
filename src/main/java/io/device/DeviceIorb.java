package io.device;

import osp.filesys.OpenFile;
import osp.kernel.IORB;
import osp.memory.Page;
import io.request.Iorb;

public class DeviceIorb extends IORB
{

    public DeviceIorb(Iorb task, Page page, int diskID, int diskBlock, int op,
                      OpenFile fileObj)
    {
        // Adds nothing to IORB; DeviceQueue casts its queued entries to this type.
        super(task, page, diskID, diskBlock, op, fileObj);
    }

}
