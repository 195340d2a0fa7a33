package osp.memory;

import io.request.Iorb;
import osp.util.BaseHandler;
import osp.kernel.PageHandler;

class PageRequestHandler extends BaseHandler implements PageHandler
{
    public void handle(Iorb ioEvent)
    {
	// Every event reaching this handler is passed unchanged to the dirty page cleanup.
	PageFaultHandler.cleanDirtyPage(ioEvent);
    }
}
