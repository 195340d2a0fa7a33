/*
 * A kernel thread that carries out one port operation. The constructor taking a port and a message
 * sends that message, and the one taking only a port receives from it. run() acquires the engine
 * lock before it touches the port and calls finish when done.
 */
package osp.kernel;

import osp.port.Message;
import osp.port.Port;
import osp.utilities.SimulationParameters;

public class PortThread extends KernelThread {
    private final int RECEIVE_MODE = 1;
    private final int SEND_MODE = 0;
    private Port sendPort;
    private Port receivePort;
    private Message message;
    private int mode;

    //Thread for sending message to port
    public PortThread(Port sendPort, Message m) {
        super("PortSendThread");

        this.sendPort = sendPort;
        this.message = m;
        mode = SEND_MODE;
    }

    //Thread for receiving message from port
    public PortThread(Port receivePort) {
        super("PortReceiveThread");
        this.receivePort = receivePort;
        mode =
                RECEIVE_MODE;
    }

    public void run() {
        SimulationParameters.eventQueue.engineLock.acquire();
        // mode is set only by the constructors, so exactly one of the two branches runs.
        if (mode == SEND_MODE) {
            sendPort.send(message);
        }
        if (mode == RECEIVE_MODE) {
            receivePort.receive();
        }

        finish(this);
    }


}
