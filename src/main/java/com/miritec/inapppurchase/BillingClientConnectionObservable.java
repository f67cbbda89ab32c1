/*
 * Exposes a BillingClient connection as an RxJava Observable that emits Optional.of(client) while
 * usable and Optional.empty() when not. Each subscription creates a Listener, starts a connection
 * with it, and hands the same Listener to the observer as its Disposable. A setup result of 0
 * emits the client, and 2 triggers one reconnect whose outcome is emitted as present or empty. Any
 * other or missing result ends the stream with an error. A disconnect emits empty and starts a
 * reconnect whose result goes through the same setup handling.
 */
package com.miritec.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.miritec.utils360.Optional;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BillingClientConnectionObservable extends Observable<Optional<BillingClient>> {
    private final BillingClient billingClient;

    private static final class Listener implements BillingClientStateListener, Disposable {
        private final BillingClient billingClient;
        private final Observer<? super Optional<BillingClient>> observer;
        /**
         * Set once on the first dispose, so endConnection runs at most once even if dispose is
         * called repeatedly or from several threads.
         */
        private final AtomicBoolean unsubscribed = new AtomicBoolean();

        public Listener(BillingClient billingClient, Observer<? super Optional<BillingClient>> observer) {
            Intrinsics.checkParameterIsNotNull(billingClient, "billingClient");
            Intrinsics.checkParameterIsNotNull(observer, "observer");
            this.billingClient = billingClient;
            this.observer = observer;
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            Integer responseCode;
            if (result != null) {
                responseCode = Integer.valueOf(result.getResponseCode());
            } else {
                responseCode = null;
            }
            // A null result counts as failure, not success. Code 3 ends the stream with "(code:
            // 3)", and a null result ends it with "(code: null)".
            if (responseCode != null && responseCode.intValue() == 0) {
                this.observer.onNext(Optional.of(this.billingClient));
            } else if (responseCode == null || responseCode.intValue() != 2) {
                Observer<? super Optional<BillingClient>> observer = this.observer;
                observer.onError(new Exception("Unsuccessful billing service connection (code: " + responseCode + ')'));
            } else {
                // The service is unavailable: try to connect again.
                this.billingClient.startConnection(new BillingClientStateListener() {
                    // Used only when the client disconnects during this retry. The disconnect is
                    // then handled by the outer listener, which emits empty and reconnects again.
                    private final BillingClientStateListener delegate = Listener.this;

                    @Override
                    public void onBillingSetupFinished(BillingResult retryResult) {
                        Integer retryCode;
                        if (retryResult != null) {
                            retryCode = Integer.valueOf(retryResult.getResponseCode());
                        } else {
                            retryCode = null;
                        }
                        // On a retry, any result but 0 (including null or 2 again) emits empty
                        // instead of an error, so the subscriber stays subscribed.
                        if (retryCode == null || retryCode.intValue() != 0) {
                            Listener.this.observer.onNext(Optional.empty());
                        } else {
                            Listener.this.observer.onNext(Optional.of(Listener.this.billingClient));
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        this.delegate.onBillingServiceDisconnected();
                    }
                });
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            this.observer.onNext(Optional.empty());
            // The reconnect's setup result goes through the full handling above, so a failure code
            // here still ends the stream with an error. A further disconnect during this attempt
            // only emits empty and does not start another reconnect.
            this.billingClient.startConnection(new BillingClientStateListener() {
                private final BillingClientStateListener delegate = Listener.this;

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    this.delegate.onBillingSetupFinished(result);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Listener.this.observer.onNext(Optional.empty());
                }
            });
        }

        @Override
        public void dispose() {
            if (this.unsubscribed.compareAndSet(false, true)) {
                this.billingClient.endConnection();
            }
        }

        @Override
        public boolean isDisposed() {
            return this.unsubscribed.get();
        }
    }

    @Override
    protected void subscribeActual(Observer<? super Optional<BillingClient>> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        Listener listener = new Listener(this.billingClient, observer);
        this.billingClient.startConnection(listener);
        observer.onSubscribe(listener);
    }

    public BillingClientConnectionObservable(BillingClient billingClient) {
        Intrinsics.checkParameterIsNotNull(billingClient, "billingClient");
        this.billingClient = billingClient;
    }
}
