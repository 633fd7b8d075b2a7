/*
 * Runnable base that calls onRun once and, when isLoop is set, then calls onLoop up to executeNum
 * times with a 300 ms sleep after each call, stopping early once close clears isLoop.
 */
package com.brilevex.snoppaeditor.task;

public class OrderTask implements Runnable {

    private final String TAG = getClass().getSimpleName();
    private int loopNum = 0;
    public int executeNum = 5;
    /**
     * Volatile, so a close from another thread is seen at the loop's next condition check.
     */
    public volatile boolean isLoop = false;

    public OrderTask(boolean isLoop) {
        this.isLoop = isLoop;
    }

    @Override
    public void run() {
        onRun();
        if (isLoop) {
            loop();
        }
    }

    public void close() {
        isLoop = false;
    }

    private void loop() {
        loopNum = 0;
        // onLoop runs once even after close(). An interrupt ends the loop.
        do {
            loopNum++;
            onLoop();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (loopNum < executeNum && isLoop);
    }

    public void onRun() {
    }

    public void onLoop() {
    }
}
