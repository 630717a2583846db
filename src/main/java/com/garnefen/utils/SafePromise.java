/*
 * Wraps a React Native promise so that only the first resolve or reject reaches it, and every
 * later call of any kind returns with no effect. All methods share one flag that records whether
 * the promise has been settled.
 */
package com.garnefen.utils;

import com.facebook.react.bridge.Promise;

public class SafePromise {

  private Promise mPromise;
  private boolean mHasAlreadyResolved = false;

  public SafePromise(Promise promise) {
    mPromise = promise;
  }

  public void resolve(Object value) {
    if (mHasAlreadyResolved) {
      return;
    }
    // The flag is set before forwarding, so even if the forwarded call throws, the promise is
    // never settled a second time.
    mHasAlreadyResolved = true;
    mPromise.resolve(value);
  }

  public void reject(String code, String message) {
    if (mHasAlreadyResolved) {
      return;
    }
    mHasAlreadyResolved = true;
    mPromise.reject(code, message);
  }

  public void reject(String code, Throwable throwable) {
    if (mHasAlreadyResolved) {
      return;
    }
    mHasAlreadyResolved = true;
    mPromise.reject(code, throwable);
  }

  public void reject(String code, String message, Throwable throwable) {
    if (mHasAlreadyResolved) {
      return;
    }
    mHasAlreadyResolved = true;
    mPromise.reject(code, message, throwable);
  }

  public void reject(String message) {
    if (mHasAlreadyResolved) {
      return;
    }
    mHasAlreadyResolved = true;
    mPromise.reject(message);
  }

  public void reject(Throwable throwable) {
    if (mHasAlreadyResolved) {
      return;
    }
    mHasAlreadyResolved = true;
    mPromise.reject(throwable);
  }

}
