/*
 * Runs commands on a fixed set of worker threads, taking them from a priority queue of waiting
 * commands. A command is either waiting in assignedList or running in inProgressList; one
 * ReentrantLock guards both lists, and the notEmpty condition wakes a worker when a command
 * arrives. Each command's order field sets its place and is taken from a shared AtomicLong counter
 * when the command asks for a sequence. rearrange and findFirstAndRearrange rebuild the queue with
 * a FromPage comparator that moves one issue's commands to the front. They also pass that
 * comparator to an optional Observer, which update applies.
 */
package net.elnolor.replica.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandManager<T extends AbstractCommand> implements
        Observer {
    private final static boolean debug = false;
    /**
     * Marker value for order meaning take the next counter value, so such commands run in the
     * order they were added.
     */
    public static final int USE_SEQUENCE = -1;
    public static final DefaultOrder<AbstractCommand> DEFAULT_ORDER = new DefaultOrder<AbstractCommand>();
    private static final int DEFAULT_CAPACITY = 60;

    /**
     * The smallest order is polled first; setOrder replaces this queue whenever the comparator
     * changes.
     */
    private PriorityQueue<T> assignedList = new PriorityQueue<T>(
            DEFAULT_CAPACITY, DEFAULT_ORDER);
    private LinkedList<T> inProgressList = new LinkedList<T>();
    private List<Thread> threads = new ArrayList<Thread>();
    private AtomicLong counter;
    private Observer observer;
    private Logger logger = LoggerFactory
            .getLogger(S.log.issueManagerService);
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    public CommandManager(IssueManagerService issueManagerService,
                          AtomicLong counter) {
        this(counter, null);
    }

    public CommandManager(AtomicLong counter, Observer observer) {
        this.counter = counter;
        this.observer = observer;
    }

    public void add(T command) {
        lock.lock();
        try {
            // A command already waiting or running, compared by equals, is dropped, so adding it
            // twice has no effect.
            if (inStack(command))
                return;

            if (command.order == USE_SEQUENCE)
                command.order = counter.incrementAndGet();

            assignedList.add(command);
            command.onAddCommandToStack();
            // Wakes one worker blocked in getNext.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public boolean inStack(T command) {
        return assignedList.contains(command)
                || inProgressList.contains(command);
    }

    /**
     * Called by the worker after every run, whether the run succeeded or failed.
     */
    final void resolve(T command) {
        lock.lock();
        try {
            inProgressList.remove(command);
            // A command queued again for a retry keeps its stack row until its last run.
            if (!assignedList.contains(command))
                command.onRemoveCommandFromStack();
        } finally {
            lock.unlock();
        }
    }

    final T getNext() throws InterruptedException {
        // Interruptible so stop can end a worker blocked here; the InterruptedException ends that
        // worker's loop.
        lock.lockInterruptibly();
        try {
            T req;
            while ((req = assignedList.poll()) == null)
                notEmpty.await();
            // Moved to inProgressList under the same lock, so inStack cannot miss it between the
            // two lists.
            inProgressList.add(req);
            return req;
        } finally {
            lock.unlock();
        }

    }

    public void start(int countThread) {
        for (int i = 0; i < countThread; i++) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Thread.interrupted also clears the flag; an interrupt still pending after a
                    // command returns ends the loop.
                    while (!Thread.interrupted()) {
                        try {
                            T command = getNext();
                            try {
                                if (debug)
                                    logger.debug("Start to execute command "
                                            + command.toString());
                                command.run();
                                if (debug)
                                    logger.debug("Command is executed "
                                            + command.toString());
                            } catch (Exception e) {
                                if (debug)
                                    logger.debug("Commine execution error "
                                            + command.toString(), e);
                                // A retried command goes to the back of the queue with a fresh
                                // order; the finally below still removes it from inProgressList,
                                // but leaves its stack row.
                                if (command.canRetry()) {
                                    if (debug)
                                        logger.debug("Add command to the stack for retry "
                                                + command.toString());
                                    lock.lock();
                                    try {
                                        command.order = counter
                                                .incrementAndGet();
                                        assignedList.add(command);
                                        notEmpty.signal();
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            } finally {
                                // Runs after a retry has already re-queued the command, which
                                // then keeps its stack row while it waits again.
                                resolve(command);
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };
            thread.start();
            threads.add(thread);
        }
    }

    public boolean isIdle() {
        lock.lock();
        try {
            // True only when nothing is waiting and nothing is running.
            return inProgressList.isEmpty() && assignedList.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only interrupts; a worker running a command stops when it next checks for an interrupt or
     * blocks in getNext.
     */
    public void stop() {
        for (Thread thread : threads) {
            thread.interrupt();
        }
    }

    /**
     * Returns true without reordering if a matching command is already running. Otherwise the
     * order of the first matching waiting command yielded by the queue's iterator becomes the
     * start point. False means no command matched at all.
     */
    public boolean rearrange(Checker<T> checker, IssueKey issueKey) {
        lock.lock();
        try {
            boolean inProgress = false;
            for (T req : inProgressList) {
                if (checker.check(req)) {
                    inProgress = true;
                    break;
                }
            }
            if (inProgress)
                return inProgress;

            long minOrder = USE_SEQUENCE;
            boolean isAssigned = false;
            for (T req : assignedList) {
                if (checker.check(req)) {
                    minOrder = req.order;
                    isAssigned = true;
                    break;
                }
            }
            if (!isAssigned) {
                return isAssigned;
            }
            // A fresh counter value exceeds every order given out so far, so adding it to an order
            // pushes that command behind the others of the issue.
            Comparator<T> comparator = new FromPage<T>(issueKey,
                    minOrder, counter.incrementAndGet());
            setOrder(comparator);
            if (observer != null)
                observer.update(null, comparator);
            notEmpty.signal();
            return isAssigned;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Like rearrange, but ignores running commands and starts from the smallest order among all
     * waiting matches.
     */
    public boolean findFirstAndRearrange(Checker<T> checker,
                                         IssueKey issueKey) {
        lock.lock();
        try {

            ArrayList<Long> orders = new ArrayList<Long>();
            for (T req : assignedList) {
                if (checker.check(req)) {
                    orders.add(req.order);
                }
            }
            boolean isAssigned = orders.size() != 0;
            if (!isAssigned) {
                return isAssigned;
            }
            Collections.sort(orders);
            Comparator<T> comparator = new FromPage<T>(issueKey,
                    Collections.min(orders), counter.incrementAndGet());
            setOrder(comparator);
            if (observer != null)
                observer.update(null, comparator);
            notEmpty.signal();
            return isAssigned;
        } finally {
            lock.unlock();
        }
    }

    private void setOrder(
            Comparator<T> toIssue) {
        ArrayList<T> reordered = new ArrayList<T>(assignedList.size());
        reordered.addAll(assignedList);
        int capacity = assignedList.size();
        // PriorityQueue rejects a capacity below 1, so an empty queue would make the constructor
        // throw without this.
        if (capacity <= 1) {
            capacity = DEFAULT_CAPACITY;
        }
        assignedList = new PriorityQueue<T>(capacity, toIssue);
        assignedList.addAll(reordered);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void update(Observable observable, Object data) {
        // Other data is ignored; a comparator arrives here when a manager that has this one as its
        // observer rearranges.
        if (data instanceof Comparator) {
            lock.lock();
            try {
                setOrder((Comparator<T>) data);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Waiting commands of the issue are removed at once. Running ones are only told to terminate,
     * and they leave inProgressList through resolve when their run returns.
     */
    public void terminate(IssueKey issueKey) {
        lock.lock();
        try {
            Iterator<T> iterator = assignedList.iterator();
            while (iterator.hasNext()) {
                T command = iterator.next();
                if (command.issueKey.equals(issueKey)) {
                    iterator.remove();
                    command.onRemoveCommandFromStack();
                }
            }
            for (T req : inProgressList) {
                if (req.issueKey.equals(issueKey)) {
                    req.terminate();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Puts the given issue's commands first, in a circular order that starts at order: any order
     * below the start is shifted by maxOrder, so it runs after those at or above the start. For
     * example, with order 5 and maxOrder 20, issue commands with orders 3, 5 and 7 compare as 23,
     * 5 and 7 and run as 5, 7, 3. Commands of other issues follow by plain order.
     */
    public static class FromPage<T extends AbstractCommand>
            implements
            Comparator<T> {

        private long order;
        private long maxOrder;
        private IssueKey key;

        public FromPage(IssueKey key, long order,
                        long maxOrder) {
            this.key = key;
            this.order = order;
            this.maxOrder = maxOrder;
        }

        @Override
        public int compare(AbstractCommand command1,
                           AbstractCommand command2) {
            if (command1.issueKey.equals(key)) {
                if (command2.issueKey.equals(key)) {
                    long _po1 = command1.order;
                    long _po2 = command2.order;
                    if (_po1 < order)
                        _po1 = _po1 + maxOrder;
                    if (_po2 < order)
                        _po2 = _po2 + maxOrder;
                    return (int) (_po1 - _po2);
                } else {
                    return -1;
                }
            } else if (command2.issueKey.equals(key)) {
                return 1;
            } else {
                return (int) (command1.order - command2.order);
            }

        }

    }

    /**
     * Plain ascending order, which gives first-in, first-out for counter-assigned orders.
     */
    public static class DefaultOrder<T extends AbstractCommand>
            implements
            Comparator<T> {
        @Override
        public int compare(AbstractCommand command1,
                           AbstractCommand command2) {
            return (int) (command1.order - command2.order);
        }
    }
}
