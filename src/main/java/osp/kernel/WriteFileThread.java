package osp.kernel;

import osp.filesys.UserOpenFile;
import osp.memory.Page;
import io.request.Iorb;
import osp.utilities.Debug;
import osp.utilities.EventBase;
import osp.utilities.Trace;

public class WriteFileThread extends KernelThread 
{
    Iorb iorb;
  
    public WriteFileThread(Iorb iorb)
    {
        super("WriteFileThread");
        this.iorb = iorb;
    }

    @Override
    public void run()
    {
        EventBase.scheduler.monitor.update();
        
        Page page = MemoryManager.tryGetPage(
        	(EventBase.random.nextDouble() <= 0.9)
        );
        
        // An invalid page needs a frame to swap into; if every frame is locked or reserved, the
        // event is dropped.
        if(!page.isValid() &&
          MemoryManager.allFramesLockedOrReserved())
        {
            Trace.print(this, 
                "All frames are locked or reserved: no swap-in is possible" +
                " -- discarding event");
        }
        else
        {
            // When no listed file is usable, a new file is created with probability 0.9.
            UserOpenFile of = OpenFile.findOrCreateOpenFile(0.9);
            if(of == null){
                Trace.print(this, 
                    "Write file event: no open files" +
                    " -- discarding event");
            }
            else{
                long maxBlock = of.getInode().getNumberOfBlocks();
                
                int blockNumber = (int)EventBase.random.nextLong(maxBlock + 1,
                    0);
                
                Debug.log(this, "Write file event occurs");
                
                of.write2(blockNumber, 
                        page, iorb);
            }
        }

        // Runs on every path, including dropped events.
        finish(this);
    }
}
