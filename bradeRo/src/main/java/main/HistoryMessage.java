/*
 * Immutable pair of a task id and message text that NewMessageBean reads back from a JMS
 * ObjectMessage, which is why it is Serializable.
 */
package main;

import java.io.Serializable;

public class HistoryMessage implements Serializable {

    public String getMessage() {
        return this.message;
    }

    public long getTaskId() {
        return taskId;
    }

    private long taskId;
    private String message;

    public HistoryMessage(long taskId, String message) {
        this.taskId = taskId;
        this.message = message;
    }

}
