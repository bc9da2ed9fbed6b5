/*
 * Receives start, finish and progress reports for a piece of work.
 */
package octopus.utils;

public interface Tracker {

    void started();

    void finished();

    void setProgress(double progress);

    double getProgress();
}
