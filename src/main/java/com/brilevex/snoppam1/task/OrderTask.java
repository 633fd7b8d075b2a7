/*
 * Runs onRun once. When isLoop is set, it then calls onLoop every 300 ms, up to executeNum times
 * or until close() or an interrupt; subclasses override the two hooks.
 */
package com.brilevex.snoppam1.task;

public class OrderTask implements Runnable{
    private final String TAG = getClass().getSimpleName();
    private int loopNum = 0;
    public int executeNum = 5;
    /**
     * Volatile so that close() called from another thread is seen by the loop.
     */
    public volatile boolean isLoop;

    public OrderTask(boolean isLoop) {
        this.isLoop = isLoop;
    }

    @Override
    public void run() {
        onRun();
        if (isLoop){
            loop();
        }
    }

    public void close(){
        isLoop = false;
    }

    private void loop(){
        loopNum = 0;
        while (true){
            loopNum+=1;
            onLoop();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // The check follows the sleep, so onLoop runs at least once even if executeNum is 0 or
            // close() came first; with executeNum 5 it runs five times, about 1.5 s.
            if (loopNum>=executeNum || !isLoop){
                break;
            }
        }
    }

    public void onRun(){};
    public void onLoop(){};
}
