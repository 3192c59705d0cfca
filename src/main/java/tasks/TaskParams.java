package tasks;

/**
 * The parameters of a MonitorTask.
 */
public class TaskParams {
}
