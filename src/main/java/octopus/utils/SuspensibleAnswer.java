/*
 * Holds a result that may arrive later and lets callers either read it or register callbacks that
 * run once it is set. Every access is synchronized on the instance. setAnswer may be called only
 * once, and it then runs and discards the queued callbacks.
 */
package octopus.utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

public class SuspensibleAnswer<A>
{
    /**
     * Shared answers that are already set; calling setAnswer on them throws
     * AlreadyAnsweredException.
     */
    public static final SuspensibleAnswer<Boolean> FALSE =
        new SuspensibleAnswer<Boolean>(false);
    public static final SuspensibleAnswer<Boolean> TRUE =
        new SuspensibleAnswer<Boolean>(true);

    public interface Notification<A>
    {
        public void answered(A answer);
    }

    public static class StillNotAnsweredException extends RuntimeException {}
    public static class AlreadyAnsweredException extends RuntimeException {}

    public SuspensibleAnswer()
    {
    }

    public SuspensibleAnswer(A answer)
    {
        this.answered = true;
        this.answer = answer;
    }

    /**
     * If the answer is already set, the callback runs at once on the calling thread while this
     * lock is held. Otherwise it is queued until setAnswer.
     */
    public synchronized void getAnswer(Notification<A> notification)
    {
        if (answered)
            notification.answered(answer);
        else
        {
            if (deferred == null)
                deferred = new LinkedList<Notification<A>>();
            deferred.add(notification);
        }
    }

    /**
     * With check false, an instance with no answer yet returns null instead of throwing.
     */
    public synchronized A getAnswer(boolean check) throws StillNotAnsweredException
    {
        if (check && !answered)
            throw new StillNotAnsweredException();
        return answer;
    }

    public synchronized A getAnswer() throws StillNotAnsweredException
    {
        return getAnswer(true);
    }

    /**
     * Callbacks run in registration order under this lock. One that throws is logged and the rest
     * still run, and the queue is dropped afterwards.
     */
    public synchronized void setAnswer(A answer) throws AlreadyAnsweredException
    {
        if (answered)
            throw new AlreadyAnsweredException();
        answered = true;
        this.answer = answer;
        if (deferred != null)
        {
            for (Iterator<Notification<A>> notifications = deferred.iterator();
                notifications.hasNext();)
            {
                try
                {
                    notifications.next().answered(answer);
                }
                catch (Exception e)
                {
                    Logger.getLogger(LogTopic.Utils.UTILS).error(e);
                }
                notifications.remove();
            }
            deferred = null;
        }

    }

    /**
     * Does nothing when the holder is null.
     */
    public static <A> void setAnswer(SuspensibleAnswer<A> answer, A value)
    {
        if (answer != null)
            answer.setAnswer(value);
    }

    public synchronized boolean isAnswered()
    {
        return answered;
    }

    private A answer = null;
    private boolean answered = false;
    private List<Notification<A>> deferred = null;

    public interface Answer<A>
    {
        public SuspensibleAnswer<A> answer();
    }
}
