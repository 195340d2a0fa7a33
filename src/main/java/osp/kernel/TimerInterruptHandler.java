package osp.kernel;

import osp.core.SimulationParameters;
import osp.events.CallbackSource;
import osp.events.Interrupt_callback;

/**
 * Counts each timer interrupt in statistic 2 and advances the simulation's events. The callback's
 * weight and status are always 0.
 */
class TimerInterruptHandler extends SimulationParameters implements Interrupt_callback
{
    public void onTimerInterrupt()
    {
        osp.core.DebugLog.trace(this, "Timer interrupt event");

        osp.stats.Statistics.count(2);

        simulation.events.advance();
    }

    public double getWeight(CallbackSource guyAlert_dThis_, long time, String message)
    {
        return 0.0;
    }

    public void recordEvent(CallbackSource guyAlert_dThis_, long time, String message)
    {
    }

    public int getStatus(CallbackSource MyOut, long time, String message)
    {
        return 0;
    }
}
