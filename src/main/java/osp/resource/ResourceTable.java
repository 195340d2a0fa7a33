package osp.resource;

import osp.kernel.FrameTable;

/**
    This class maintains the system wide resource table. It contains
    references to all resources.
*/
public class ResourceTable extends FrameTable {

}
