package io.request;

import osp.kernel.TimerInterruptEvent;

public class IorbFlusher extends TimerInterruptEvent
{
    @Override
    public void flushIorbs()
    {
	// Delegates entirely to Iorb.runDispatcher() and keeps no state of its own.
	Iorb.runDispatcher();
    }
}
