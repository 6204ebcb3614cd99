package app.remoteconsole;

/**
 * A counting semaphore; ConnectionThread uses one permit so that connect and cleanup never overlap.
 */
class Gate {
    private int permits;

    Gate(int permits) {
        this.permits = permits;
    }

    /**
     * An interrupt is swallowed and the wait goes on, so enter only returns once it holds a
     * permit.
     */
    synchronized void enter() {
        while (permits == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        permits--;
    }

    /**
     * Nothing caps the count, so each leave must pair with one enter.
     */
    synchronized void leave() {
        permits++;
        notifyAll();
    }
}
