/*
 * Runs queued tasks in the background, with one FIFO list and at most one live worker thread per
 * string tag. addTask appends to the tag's list and starts a worker if none is running. The worker
 * repeatedly takes the head of the list under the list lock, hands it to the subclass's loadTask
 * outside the lock, and ends on its own once the list is empty. The list lock guards the lists and
 * the thread lock guards the thread map; where both are held, the thread lock is taken first.
 * runOnUiThread lets loadTask send results back through the Activity or a Handler.
 */
package com.evvalia.tmapp.ui.adapter.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class TasksLoader<Task> {
    private Context mContext;
    private Activity mActivity;
    private Handler mHandler;

    /**
     * One worker per tag; createThread overwrites the entry, so only the latest thread for a tag
     * is reachable here.
     */
    private HashMap<String, TaskThread> mThreads;
    /**
     * Pending tasks per tag, created lazily by getTaskList; a list stays in the map after it
     * empties.
     */
    private HashMap<String, ArrayList<Task>> mTaskLists;

    /**
     * mListLock guards mTaskLists and the lists' contents; mThreadLock guards mThreads and the
     * check-then-start in addTask.
     */
    private ReentrantLock mListLock;
    private ReentrantLock mThreadLock;

    public TasksLoader(Context context) {
        mContext = null;
        mActivity = null;
        mHandler = null;
        mThreads = null;
        mTaskLists = null;
        mListLock = new ReentrantLock();
        mThreadLock = new ReentrantLock();

        mContext = context;
        // With an Activity, UI work goes through its runOnUiThread; otherwise a Handler built here
        // posts to the looper of the constructing thread, so that thread needs one.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            mHandler = new LoadHandler();
        }

        mThreads = new HashMap<String, TaskThread>();
        mTaskLists = new HashMap<String, ArrayList<Task>>();
    }

    protected void lockList() {
        mListLock.lock();
    }

    protected void unlockList() {
        mListLock.unlock();
    }

    protected void lockThread() {
        mThreadLock.lock();
    }

    protected void unlockThread() {
        mThreadLock.unlock();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Never returns null: a missing tag gets an empty list stored and returned. Callers hold the
     * list lock because the map itself is not synchronized.
     */
    protected ArrayList<Task> getTaskList(String tag) {
        if (!mTaskLists.containsKey(tag)) {
            ArrayList<Task> taskList = new ArrayList<Task>();
            mTaskLists.put(tag, taskList);
            return taskList;
        } else {
            return mTaskLists.get(tag);
        }
    }

    /**
     * Null when the tag has no list yet, even if a thread entry exists; addTask always makes the
     * list before the thread.
     */
    protected TaskThread getThread(String tag) {
        if (mTaskLists.containsKey(tag)) {
            return mThreads.get(tag);
        }
        return null;
    }

    protected boolean isThreadAlive(String tag) {
        TaskThread thread = getThread(tag);
        // A cancelled thread is ending, so it takes no new task.
        if (thread != null && thread.isAlive() && !thread.isCancelled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Caller holds the thread lock; the new thread reads this loader's list for the same tag.
     */
    protected void createThread(String tag) {
        TaskThread thread = new TaskThread(this, tag);
        mThreads.put(tag, thread);
        thread.start();
    }

    /**
     * Only sets the cancel flag, which the worker checks between tasks, so a loadTask already
     * running finishes first; with sync the caller blocks until then. A dead or missing thread is
     * left alone.
     */
    protected void joinThread(String tag, boolean sync) throws InterruptedException {
        TaskThread thread = getThread(tag);
        if (thread != null && thread.isAlive()) {
            thread.cancel();
            if (sync) {
                thread.join();
            }
        }
    }

    public abstract void loadTask(Task task, String tag);

    /**
     * Re-adding a task already queued moves it to the end: remove drops the first equal element,
     * then add appends it. For example, queue A,B,C plus B becomes A,C,B.
     */
    public void addTask(Task task, String tag) {
        lockList();

        ArrayList<Task> taskList = getTaskList(tag);
        if (taskList != null) {
            taskList.remove(task);
            taskList.add(task);
        }

        unlockList();

        // The list lock is released before the thread lock, so addTask never holds the two together.
        // A thread just ending after finding the list empty can miss this task; the alive check
        // then starts a new thread.
        lockThread();

        if (!isThreadAlive(tag)) {
            createThread(tag);
        }

        unlockThread();
    }

    /**
     * Only affects tasks not yet taken; a task the worker has already removed still runs.
     */
    public void removeTask(Task task, String tag) {
        lockList();

        ArrayList<Task> taskList = getTaskList(tag);
        if (taskList != null) {
            taskList.remove(task);
        }

        unlockList();
    }

    public void clearTask(String tag) {
        lockList();

        ArrayList<Task> taskList = getTaskList(tag);
        taskList.clear();

        unlockList();
    }

    /**
     * Clears only tags that have had a thread; running workers keep going and stop when they find
     * their list empty.
     */
    public void clearAllTasks() {
        lockThread();
        lockList();

        for (String tag : mThreads.keySet()) {
            ArrayList<Task> taskList = getTaskList(tag);
            taskList.clear();
        }

        unlockList();
        unlockThread();
    }

    public void cancel() {
        cancel(true);
    }

    /**
     * Holds the thread lock throughout, so addTask cannot start a new worker until every tag is
     * cleared and, with sync, joined. An interrupted join is printed and the loop moves on to the
     * next tag.
     */
    public void cancel(boolean sync) {
        lockThread();
        for (String tag : mThreads.keySet()) {
            clearTask(tag);
            try {
                joinThread(tag, sync);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        unlockThread();
    }

    /**
     * Also true when no thread exists for the tag. cancel sets only the worker's own flag, not the
     * thread's interrupt status, so a cancelled worker reads false here.
     */
    public boolean isThreadInterrupted(String tag) {
        TaskThread thread = getThread(tag);
        if (thread == null || thread.isInterrupted()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both paths queue the action rather than run it now; loadTask runs on a worker thread and
     * uses this to touch views.
     */
    public void runOnUiThread(Runnable action) {
        if (mActivity != null) {
            mActivity.runOnUiThread(action);
        } else {
            mHandler.post(action);
        }
    }

    /**
     * Static with its own type parameter, so it reaches the loader only through mTasksLoader.
     */
    private static class TaskThread<Task> extends Thread {
        private TasksLoader<Task> mTasksLoader;
        private String mTag;
        private boolean mCancelled;

        public TaskThread(TasksLoader<Task> loader, String tag) {
            mTasksLoader = loader;
            mTag = tag;
            mCancelled = false;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }

        /**
         * Each pass takes one task from the head, so the tasks of a tag run one at a time in queue
         * order.
         */
        @Override
        public void run() {
            while (!isCancelled()) {
                if (mTasksLoader == null) {
                    break;
                }

                mTasksLoader.lockList();

                ArrayList<Task> taskList = mTasksLoader.getTaskList(mTag);
                if (taskList == null || taskList.size() == 0) {
                    // Under the list lock, so an addTask after this check starts a new thread.
                    mCancelled = true;
                    mTasksLoader.unlockList();
                    break;
                }
                Task task = taskList.remove(0);

                mTasksLoader.unlockList();

                // Called with no lock held, so addTask and removeTask on other threads are not
                // blocked while a task loads.
                mTasksLoader.loadTask(task, mTag);
            }
        }
    }

    private static class LoadHandler extends Handler {

    }
}
