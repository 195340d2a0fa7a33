package osp.kernel;

import osp.utilities.SimulationParameters;
import osp.events.SchedulableEvent;
import osp.events.EventHandler;

/**
 * Counts each timer interrupt in statistic 2 and advances the simulation's events. The callback's
 * weight and status are always 0.
 */
class TimerInterruptHandler extends SimulationParameters implements EventHandler
{
    public void onTimerInterrupt()
    {
        osp.utilities.Log.debug(this, "Timer interrupt event");

        osp.stats.Statistics.count(2);

        simulation.events.advance();
    }

    public double getWeight(SchedulableEvent guyAlert_dThis_, long time, String message)
    {
        return 0.0;
    }

    public void recordEvent(SchedulableEvent guyAlert_dThis_, long time, String message)
    {
    }

    public int getStatus(SchedulableEvent MyOut, long time, String message)
    {
        return 0;
    }
}
