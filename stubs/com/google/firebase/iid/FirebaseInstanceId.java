// Stand-in for the Firebase Instance ID service, whose client hands out ids and tokens only through
// Google Play services and Google's servers: it makes them on this machine. Only the members this
// project calls.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Keeps one install identity: a random id and token, made when first asked for, and the time they
 * were made. deleteInstanceId forgets them, so the next call makes new ones.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final SecureRandom mRandom = new SecureRandom();
    private InstanceIdResult mResult;
    private long mCreationTime;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(currentResult());
    }

    public synchronized long getCreationTime() {
        currentResult();
        return mCreationTime;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mResult = null;
    }

    private synchronized InstanceIdResult currentResult() {
        if (mResult == null) {
            final String id = randomString(16);
            final String token = id + ":" + randomString(96);
            mCreationTime = System.currentTimeMillis();
            mResult = new InstanceIdResult() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getToken() {
                    return token;
                }
            };
        }
        return mResult;
    }

    private String randomString(int bytes) {
        byte[] value = new byte[bytes];
        mRandom.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
