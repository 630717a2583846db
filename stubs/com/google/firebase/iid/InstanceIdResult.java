// Stand-in for the Firebase Instance ID service, whose client hands out ids and tokens only through
// Google Play services and Google's servers: it makes them on this machine. Only the members this
// project calls.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
