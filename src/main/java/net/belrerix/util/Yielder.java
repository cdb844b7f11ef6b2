/*
 * Hands values between threads under one ReentrantLock. A producer calls setHashValue,
 * setSignature, setTaskSuccess or setTaskFaild, and a consumer blocks in the matching getter until
 * the value arrives. getHashValue and getSignature wait at most timeoutSec seconds and return null
 * if nothing came, while getTaskSuccess waits without a limit. Values are never reset, so once a
 * value is set its getter returns at once on every later call.
 */
package net.belrerix.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Yielder {
    //引入ReentrantLock
    private byte[]  hashValue = null;
    private byte[]  signature = null;
    /**
     * -1 means not yet finished, 1 success, 0 failure; only the two setters change it.
     */
    private int     taskSuccess = -1;
    private int     timeoutSec;

    private Lock lock             = new ReentrantLock();
    private Condition hashCondition    = lock.newCondition();
    private Condition signCondition   = lock.newCondition();
    private Condition callFinshCondition = lock.newCondition();

    public byte [] getHashValue() {
        byte [] r = null;

        try {
            this.lock.lockInterruptibly();

            // awaitNanos returns the time still left, so the loop keeps one overall deadline
            // across wakeups; a timeoutSec of 5 gives 5,000,000,000 ns in total.
            long nanos = TimeUnit.SECONDS.toNanos(this.timeoutSec);
            while (this.hashValue == null && nanos > 0) {
                nanos = this.hashCondition.awaitNanos(nanos);
            }

            r = this.hashValue;
        }
        catch(InterruptedException e) {
            // On interruption the getter returns null, the same as a timeout.
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }

        return r;
    }

    public void setHashValue(byte [] hashValue) {
        try {
            this.lock.lockInterruptibly();

            this.hashValue = hashValue;
            // signal wakes only one waiting thread, so a second concurrent getter is woken only
            // when its own wait ends.
            this.hashCondition.signal();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }
    }

    public void setSignature(byte [] signature) {
        try {
            this.lock.lockInterruptibly();

            this.signature = signature;
            this.signCondition.signal();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }
    }

    public byte [] getSignature () {
        byte [] r = null;

        try {
            this.lock.lockInterruptibly();

            long nanos = TimeUnit.SECONDS.toNanos(this.timeoutSec);
            while (this.signature == null && nanos > 0) {
                nanos = this.signCondition.awaitNanos(nanos);
            }

            r = this.signature;
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }

        return r;
    }

    public int getTaskSuccess () {
        int r = 0;

        try {
            this.lock.lockInterruptibly();

            // No time limit: this blocks until a setter runs.
            while (this.taskSuccess == -1) {
                this.callFinshCondition.await();
            }

            r = this.taskSuccess;
        }
        catch(InterruptedException e) {
            // Interruption returns 0, which reads the same as a failed task.
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }

        return r;
    }

    public void setTaskSuccess () {
        try {
            this.lock.lockInterruptibly();

            this.taskSuccess = 1;
            this.callFinshCondition.signal();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }
    }

    public void setTaskFaild () {
        try {
            this.lock.lockInterruptibly();

            this.taskSuccess = 0;
            this.callFinshCondition.signal();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            this.lock.unlock();
        }
    }


    public Yielder (int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }
}
