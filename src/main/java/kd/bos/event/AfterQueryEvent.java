package kd.bos.event;

/**
 * The argument of a report's after-query extension.
 */
public class AfterQueryEvent {
}
