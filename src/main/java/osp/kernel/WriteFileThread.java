/*
 * Runs as a kernel thread for one write on behalf of the stored thread. It takes the engine lock,
 * gets a page, and drops the event when the page is invalid and every frame is locked or reserved.
 * Otherwise it finds or opens a file with a threshold of 0.9 and writes a random block through
 * write2. finish is then called on every path.
 */
package osp.kernel;

import osp.memory.Page;
import io.request.Iorb;
import osp.utilities.Log;
import osp.utilities.SimulationObject;

public class WriteFileThread extends KernelThread 
{
    Iorb thread;
  
    public WriteFileThread(Iorb thread)
    {
        super("WriteFileThread");
        this.thread = thread;
    }

    @Override
    public void run()
    {
        SimulationObject.eventQueue.engineLock.acquire();
        
        // The flag passed to tryGetPage is true when the random draw is at or below 0.9.
        Page page = MemoryManager.tryGetPage(
        	(SimulationObject.random.nextDouble() <= 0.9)
        );
        
        if(!page.isValid() &&
          MemoryManager.allFramesLockedOrReserved())
        {
            Log.debug(this, 
                "All frames are locked or reserved: no swap-in is possible" +
                " -- discarding event");
        }
        else
        {
            OpenFile of = OpenFile.findOrCreateOpenFile(0.9);
            if(of == null){
                Log.debug(this, 
                    "Write file event: no open files" +
                    " -- discarding event");
            }
            else{
                long maxBlock = of.getInode().getBlockCount();
                
                // The upper bound is one more than the block count, so the chosen block may lie
                // past the file's current end. write2 then checks such a write against the
                // device's free space.
                int blockNumber = (int)SimulationObject.random.uniformLong(maxBlock + 1,
                    0);
                
                Log.debug(this, "Write file event occurs");
                
                of.write2(blockNumber, 
                        page, thread);
            }
        }

        finish(this);
    }
}
