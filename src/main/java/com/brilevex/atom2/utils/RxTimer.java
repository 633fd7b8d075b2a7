/*
 * Schedules delayed and repeating callbacks on the Android main thread with RxJava, and lets a
 * caller stop them through cancel(). Each scheduling method subscribes to an Observable timer or
 * interval, moves delivery to the main thread, and stores that subscription's Disposable in one
 * shared field. Each new call overwrites that field, so cancel() stops only the timer or interval
 * started most recently, and earlier ones keep running. Callbacks receive the tick value, and
 * RxTimerAction also receives this instance so a callback can cancel from inside.
 */
package com.brilevex.atom2.utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class RxTimer {
    /**
     * Holds the Disposable of the latest subscription made by any method here. It is null until
     * the first one subscribes.
     */
    private Disposable mDisposable;

    /**
     * Calls rxAction once, with value 0, after the delay. With a null action the timer still runs,
     * but nothing is called when it fires.
     */
    public void timer(long milliseconds, final RxAction rxAction) {
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    // Keeps this subscription's own Disposable so that onComplete can tell whether
                    // a later call has since taken over the shared field.
                    private Disposable mOwnDisposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        mOwnDisposable = d;
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (rxAction != null) {
                            rxAction.action(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancel();
                    }

                    @Override
                    public void onComplete() {
                        // Cancels only when no later timer or interval has replaced the shared
                        // Disposable; otherwise cancel() would dispose that newer subscription.
                        if (mDisposable == mOwnDisposable) {
                            cancel();
                        }
                    }
                });
    }


    /**
     * Calls rxAction on the main thread with ticks 0, 1, 2 and so on, one per period, until
     * cancel() runs while this is still the latest subscription.
     */
    public void interval(long milliseconds, final RxAction rxAction, String tag) {
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (rxAction != null) {
                            rxAction.action(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The first tick arrives after one full period, not at once.
     */
    public void interval(long milliseconds, final RxAction rxAction) {
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (rxAction != null) {
                            rxAction.action(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The callback also receives this RxTimer, so it can stop the interval itself, for example by
     * calling cancel() once the tick value reaches a count.
     */
    public void interval(long milliseconds, final RxTimerAction rxAction) {
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (rxAction != null) {
                            rxAction.action(aLong, RxTimer.this == null ? new RxTimer() : RxTimer.this);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Disposes only the Disposable stored last. Calling it before anything has started, or a
     * second time, does nothing.
     */
    public void cancel() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    /**
     * Callback for timer and the two plain interval methods; number is the emitted tick value.
     */
    public interface RxAction {
        void action(long number);
    }

    public interface RxTimerAction {
        void action(long number, RxTimer mRxTimer);
    }
}
