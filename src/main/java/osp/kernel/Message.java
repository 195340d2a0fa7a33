package osp.kernel;

/**
 * A message with an id and a length.
 */
public class Message extends osp.utilities.SimulationObject {
    /**
     * The id is taken from count before the constructor increments it, so the first message gets
     * id 0 and the second gets id 1.
     */
    private int id = count; // a constant
    private int length;
    /**
     * Counts the messages created.
     */
    private static int count = 0;

    public Message() {
        count++;
    }

    public Message(int length) {
        count++;
        this.length = length;
    }

    /**
     * Get the message Id.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the length.
     */
    public int getLength() {
        return length;
    }

    public String toString() {
        return "Message(Id(" + String.valueOf(id) +
                "),Len(" + String.valueOf(length) + "))";
    }
}
