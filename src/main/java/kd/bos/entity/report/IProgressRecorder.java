package kd.bos.entity.report;

/**
 * Records the progress of a running report query, in percent.
 */
public interface IProgressRecorder {
    void setProgress(int percent);
}
