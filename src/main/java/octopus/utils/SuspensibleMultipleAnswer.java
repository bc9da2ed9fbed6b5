/*
 * Combines several asynchronous answers into one SuspensibleAnswer, guided by a Strategy that
 * decides after each incoming answer whether to keep waiting or stop. createAnswer pulls sources
 * from an iterator while the stage is FILL and attaches a callback to each. A callback records its
 * answer, then either removes itself from the pending list or cancels the whole combination. The
 * combined answer is published once no callback is pending and filling has ended, either through
 * done or through cancel.
 */
package octopus.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Рассматривайте этот интерфейс как функцию, которая принимает итератор по
 * другим - async functions (которые возвращают SuspensibleAnswer) и
 * объединяет их в одну по заданной стратегии.
 */
public class SuspensibleMultipleAnswer<A> extends SuspensibleAnswer<A>
{
    /**
     * Collects suppliers rather than answers. The iterator calls answer() on each only when next()
     * reaches it, so createAnswer never starts sources that come after a stopping answer.
     */
    public static class Answers<A> implements Iterable<SuspensibleAnswer<A>>
    {
        private final List<SuspensibleAnswer.Answer<A>> answers = new ArrayList<SuspensibleAnswer.Answer<A>>();

        public void add(SuspensibleAnswer.Answer<A> answer)
        {
            answers.add(answer);
        }

        @Override
        public Iterator<SuspensibleAnswer<A>> iterator()
        {
            return new Iterator<SuspensibleAnswer<A>>()
            { // safe iterator
                private final Iterator<SuspensibleAnswer.Answer<A>> answers = Answers.this.answers.iterator();

                @Override
                public boolean hasNext()
                {
                    return answers.hasNext();
                }

                @Override
                public SuspensibleAnswer<A> next()
                {
                    return answers.next().answer();
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException("Not supported.");
                }
            };
        }
    }

    /**
     * Stops at the first FALSE, while null and TRUE keep it waiting. With no stopping answer, the
     * result is the last answer recorded, or TRUE if there was none.
     */
    public static final Strategy<Boolean> BOOLEAN_AND_STRATEGY = new Strategy<Boolean>()
    {
        @Override
        public boolean shouldContinue(Boolean answer)
        {
            return !Boolean.FALSE.equals(answer);
        }

        @Override
        public Boolean defaultValue()
        {
            return Boolean.TRUE;
        }

        @Override
        public String toString()
        {
            return "boloean AND strategy";
        }
    };
    /**
     * Mirror of the AND strategy: it stops at the first TRUE and defaults to FALSE.
     */
    public static final Strategy<Boolean> BOOLEAN_OR_STRATEGY = new Strategy<Boolean>()
    {
        @Override
        public boolean shouldContinue(Boolean answer)
        {
            return !Boolean.TRUE.equals(answer);
        }

        @Override
        public Boolean defaultValue()
        {
            return Boolean.FALSE;
        }

        @Override
        public String toString()
        {
            return "boolean OR strategy";
        }
    };

    /**
     * FILL while sources are still being added, DONE once the iterator is exhausted, CANCEL after
     * an answer stopped the combination.
     */
    private enum Stage
    {
        FILL,
        CANCEL,
        DONE
    }

    public interface Strategy<A>
    {
        /**
         * @param answer ответ - предыдущий результат
         */
        boolean shouldContinue(A answer);

        /**
         * @return Представляет результат, когда не смог дождаться, ни одного
         * корректного результата.
         * Например, в контексте OR стратегии: если ответ TRUE, то ответ всего TRUE
         * Но если никто не ответил TRUE, то defaultValue, ответ всего - FALSE.
         */
        A defaultValue();
    }

    private final Strategy<A> strategy;
    /**
     * Callbacks of sources that have not reported yet. init creates the list and cancel empties
     * it.
     */
    private List<Notification<A>> notifications;
    private Stage stage;
    private A result;

    /**
     * result starts at the default, so an iterator that holds only nulls completes with
     * defaultValue.
     */
    private SuspensibleMultipleAnswer(Strategy<A> strategy)
    {
        this.strategy = strategy;
        result = strategy.defaultValue();
    }

    /**
     * @param answers iterator of async functions; null elements are skipped
     */
    public static <A> SuspensibleMultipleAnswer<A> createAnswer(Iterator<SuspensibleAnswer<A>> answers, Strategy<A> strategy)
    {
        SuspensibleMultipleAnswer<A> answer = new SuspensibleMultipleAnswer<A>(strategy);
        // With no sources at all, the answer is set to the default right away, without init.
        if (null == answers || !answers.hasNext())
        {
            answer.setAnswer(strategy.defaultValue());
            return answer;
        }
        answer.init();
        // filling is checked before each next(). A source that answers a stopping value
        // synchronously therefore keeps later sources from being pulled.
        while (answers.hasNext() && answer.filling())
        {
            SuspensibleAnswer<A> source = answers.next();
            if (null != source)
                answer.add(source);
        }
        // done moves the stage from FILL to DONE and completes the answer if every callback has
        // already reported. After a cancel it does nothing.
        answer.done();
        return answer;
    }

    public static SuspensibleAnswer<Boolean> createBooleanAndAnswer(Iterator<SuspensibleAnswer<Boolean>> answers)
    {
        return createAnswer(answers, BOOLEAN_AND_STRATEGY);
    }

    public static SuspensibleAnswer<Boolean> createBooleanOrAnswer(Iterator<SuspensibleAnswer<Boolean>> answers)
    {
        return createAnswer(answers, BOOLEAN_OR_STRATEGY);
    }

    private void add(SuspensibleAnswer<A> answer)
    {
        // Example with OR over false, true and a pending source. false is recorded and its
        // callback removes itself. true is recorded and cancels, which clears the list and sets
        // the answer to true. The pending source's late answer then finds stage CANCEL and a list
        // it is no longer in, so nothing changes.
        Notification<A> notification = new Notification<A>()
        {
            @Override
            public void answered(A answer)
            {
                synchronized (SuspensibleMultipleAnswer.this)
                {
                    setPossibleResult(answer);
                    if (strategy.shouldContinue(answer))
                        finished(this); // continue
                    else
                        cancel(); // stop
                }
            }
        };
        // The callback is registered before getAnswer because getAnswer may invoke it at once on
        // this thread, and finished must find it in the list to remove it.
        synchronized (this)
        {
            if (filling())
                notifications.add(notification);
        }
        answer.getAnswer(notification);// может быть выполнена сразу же, а не в другом потоке, как планировалось.
    }

    private synchronized void finished(Notification<A> notification)
    {
        // Only a callback still in the list triggers completion, so answers that arrive after
        // cancel cleared the list are ignored.
        if (notifications.remove(notification))
            notifyOnce();
    }

    private synchronized void notifyOnce()
    {
        // Completion waits while the stage is FILL, because more sources may still be added. With
        // DONE or CANCEL and nothing pending, the base setAnswer publishes result.
        if (notifications.isEmpty() && stage != Stage.FILL)
            super.setAnswer(result);
    }

    private synchronized void setPossibleResult(A result)
    {
        // After cancel the stopping answer is kept, and later answers cannot overwrite it.
        if (stage != Stage.CANCEL)
            this.result = result;
    }

    private synchronized void init()
    {
        notifications = new LinkedList<Notification<A>>();
        stage = Stage.FILL;
    }

    private synchronized boolean done()
    {
        if (stage == Stage.FILL)
        {
            stage = Stage.DONE;
            notifyOnce();
            return true;
        }
        return false;
    }

    private synchronized boolean cancel()
    {
        if (stage != Stage.CANCEL)
        {
            stage = Stage.CANCEL;
            notifications.clear();
            notifyOnce();
            return true;
        }
        return false;
    }

    private synchronized boolean filling()
    {
        return stage == Stage.FILL;
    }
}
