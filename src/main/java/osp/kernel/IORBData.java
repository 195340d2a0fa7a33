package osp.kernel;

import osp.kernel.Event;
import io.request.Iorb;
import osp.filesys.OpenFile;
import osp.memory.Page;

/**
 * Event that only carries a request's page, handle, owner, ids and operation code.
 */
public class IORBData extends Event
{
    Page device = null;
    OpenFile task = null;
    Iorb operation = null;
    /**
     * -1 and null are the values before the constructor sets them.
     */
    int ioId = -1;
    int request = -1;
    int deviceId = -1;
    
    public IORBData(Page device, OpenFile task,
				Iorb operation,
				int ioId,
				int request,
				int deviceId)
	{
        super();
        this.device = device;
        this.task = task;
        this.operation = operation;
        this.ioId = ioId;
        this.request = request;
        this.deviceId = deviceId;
	}

    @Override
    public String toString(){
        return "IORBData(Device("+deviceId+"),"+device+","+ioId+","+ioTypeName(request)+","+task+","+operation+")";	  
	} 
    
}
