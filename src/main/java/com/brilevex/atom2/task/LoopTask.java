package com.brilevex.atom2.task;

/**
 * Runs a task on its own thread: onRun once, then onLoop over and over while isLoop stays true.
 * onStop ends the loop and calls the task's onStop. Shared by atom2, snoppaeditor and snoppam1.
 */
public class LoopTask implements Runnable {

    public volatile boolean isLoop = true;
    private final Task task;
    private Thread thread;

    public LoopTask(Task task) {
        this.task = task;
    }

    public LoopTask onStart() {
        isLoop = true;
        thread = new Thread(this, "LoopTask");
        thread.start();
        return this;
    }

    @Override
    public void run() {
        task.onRun();
        while (isLoop) {
            task.onLoop();
        }
    }

    public void onStop() {
        isLoop = false;
        task.onStop();
    }

    public static abstract class Task {

        public abstract void onRun();

        public abstract void onLoop();

        public void onStop() {
        }

        public void sleepTask(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
