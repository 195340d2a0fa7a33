/*
 * Takes no arguments: Dispatcher stores the interrupt's context before it calls handleInterrupt.
 */
package osp.interrupts;

/**
 * A handler in the interrupt vector.
 */
public interface InterruptHandler
{
	void handleInterrupt();
}
