/*
 * Handles a page request for a thread by passing it to PageFaultHandler.cleanDirtyPage.
 */
package osp.memory;

import io.request.Iorb;
import osp.utilities.SimulationObject;
import osp.kernel.PageHandler;

class PageRequestHandler extends SimulationObject implements PageHandler
{
    public void handle(Iorb thread)
    {
	PageFaultHandler.cleanDirtyPage(thread);
    }
}
