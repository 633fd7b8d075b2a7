package com.brilevex.common.KylinBluetooth.task;

/**
 * 指令任务线程
 */

public class OrderTask implements Runnable {
    private final String TAG = getClass().getSimpleName();

    private int loopNum = 0;
    /**
     * 默认循环5次
     */
    public int executeNum = 5;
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

    public void onRun() {

    }

    public void close() {
        isLoop = false;
    }


    /**
     * Runs onLoop at least once, then every 300 ms until loopNum reaches executeNum or close()
     * clears isLoop. loopNum is reset at the start of each run.
     */
    private void loop() {
        loopNum = 0;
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

    public void onLoop() {

    }
}
