/*
 * Holds the parameters of one I/O request: page, open file, thread, block number, I/O type and
 * device id, all set by the constructor. toString prints the type through ioTypeName.
 */
package osp.kernel;

import osp.kernel.Event;
import io.request.Iorb;
import osp.filesys.OpenFile;
import osp.memory.Page;

public class IORBData extends Event
{
    Page page = null;
    OpenFile file = null;
    Iorb thread = null;
    /**
     * -1 marks the numeric fields as unset until the constructor fills them.
     */
    int blockNumber = -1;
    int ioType = -1;
    int deviceId = -1;
    
    public IORBData(Page page, OpenFile file,
				Iorb thread,
				int blockNumber,
				int ioType,
				int deviceId)
	{
        super();
        this.page = page;
        this.file = file;
        this.thread = thread;
        this.blockNumber = blockNumber;
        this.ioType = ioType;
        this.deviceId = deviceId;
	}

    @Override
    public String toString(){
        return "IORBData(Device("+deviceId+"),"+page+","+blockNumber+","+ioTypeName(ioType)+","+file+","+thread+")";	  
	} 
    
}
