/*
 * Collects subscriptions in a lazily created CompositeDisposable so they can all be disposed
 * together.
 */
package com.belvonor.cloudphone.net;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class DefaultDisposablePoolImpl implements IDisposablePool {


    private CompositeDisposable mDisposable;

    @Override
    public void addDisposable(Disposable disposable) {
        if (mDisposable == null) {
            mDisposable = new CompositeDisposable(disposable);
        } else {
            mDisposable.add(disposable);
        }
    }

    /**
     * Disposes every added subscription and drops the composite, so the next addDisposable starts
     * a fresh one and the pool stays reusable.
     */
    @Override
    public void clearPool() {
        if (mDisposable != null) {
            mDisposable.clear();
            mDisposable = null;
        }
    }
}
