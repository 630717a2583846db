/*
 * Exposes Firebase Instance ID operations to JavaScript as a React Native module, and each method
 * settles a promise wrapped in SafePromise. Deletion and the creation-time lookup run their
 * blocking calls inside an AsyncTask, which rejects from the background thread and resolves in
 * onPostExecute. The ID and the token come from the asynchronous Task returned by getInstanceId,
 * which has separate cancel, failure and success listeners. All methods share the one
 * FirebaseInstanceId fetched in the constructor.
 */
package com.garnefen;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.garnefen.utils.SafePromise;

import java.io.IOException;

public class STInstanceId extends ReactContextBaseJavaModule {

    ReactApplicationContext context;
    /**
     * Fetched once in the constructor and shared by every method, so all calls act on the default
     * Firebase app's instance ID.
     */
    FirebaseInstanceId mFirebaseInstanceId;

    public STInstanceId(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        mFirebaseInstanceId = FirebaseInstanceId.getInstance();
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name through NativeModules, so renaming it
        // breaks every caller.
        return "STInstanceId";
    }

    @ReactMethod
    public void deleteInstanceId(final Promise rawPromise) {
        final SafePromise promise = new SafePromise(rawPromise);

        // deleteInstanceId blocks and throws IOException, so it runs on a background thread. The
        // boolean tells onPostExecute whether the promise is still unsettled and should be
        // resolved.
        class DeleteIIdTask extends AsyncTask<Void, Void, Boolean> {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    mFirebaseInstanceId.deleteInstanceId();
                    return true;
                } catch (IOException e) {
                    promise.reject("JavaException1", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success){
                // Only the success path resolves here, because a failure was already rejected in
                // doInBackground.
                if (success) promise.resolve(null);
            }
        }

        DeleteIIdTask task = new DeleteIIdTask();
        task.execute();
    }

    @ReactMethod
    public void getCreationTimeAsString(final Promise rawPromise){
        final SafePromise promise = new SafePromise(rawPromise);

        class GetCreationTimeTask extends AsyncTask<Void,Void,Long> {
            @Override
            protected Long doInBackground(Void... voids) {
                try {
                    return mFirebaseInstanceId.getCreationTime();
                }
                catch (Exception e){
                    promise.reject("JavaException2",e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Long l) {
                // The creation time reaches JavaScript as a decimal string; for example, a value
                // of 1500 becomes "1500".
                promise.resolve(""+l);
            }
        }

        GetCreationTimeTask task = new GetCreationTimeTask();
        task.execute();

    }

    @ReactMethod
    public void getId(final Promise rawPromise) {
        final SafePromise promise = new SafePromise(rawPromise);
        Task<InstanceIdResult> task = mFirebaseInstanceId.getInstanceId();
        // A cancelled task resolves with null instead of rejecting, so callers must treat a null
        // ID as "no value" rather than as an error.
        task.addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                promise.resolve(null);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                promise.reject("JavaException3",e);
            }
        });
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                promise.resolve(instanceIdResult.getId());
            }
        });

    }

    @ReactMethod
    public void getInstanceIdToken( final Promise rawPromise){
        final SafePromise promise = new SafePromise(rawPromise);
        // Uses the same getInstanceId Task as getId. Only the field read on success and the reject
        // code differ, and cancellation likewise resolves with null.
        Task<InstanceIdResult> task = mFirebaseInstanceId.getInstanceId();
        task.addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                promise.resolve(null);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                promise.reject("JavaException4",e);
            }
        });
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                promise.resolve(instanceIdResult.getToken());
            }
        });
    }

}
