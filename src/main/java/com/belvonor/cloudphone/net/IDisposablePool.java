/*
 * Contract for collecting Rx subscriptions and disposing them all at once.
 */
package com.belvonor.cloudphone.net;

import io.reactivex.rxjava3.disposables.Disposable;

public interface IDisposablePool {

    void addDisposable(Disposable disposable);

    void clearPool();

}
