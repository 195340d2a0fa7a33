package osp.kernel;

import io.request.Iorb;

/**
 * Handles an Iorb.
 */
public interface PageHandler {
    /**
     * The Iorb is the only argument each handler receives.
     */
    public void handle(Iorb iorb);
}
