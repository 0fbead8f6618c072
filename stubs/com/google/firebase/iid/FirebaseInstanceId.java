// Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceId. It takes the place of the
// real class (firebase-iid stays on the classpath because firebase-messaging needs its internals):
// the real one needs an initialised FirebaseApp and fetches its token from Google's servers. This
// one sends nothing and answers with the fixed local token TOKEN.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    public static final String TOKEN = "local-instance-id-token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return TOKEN;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "local-instance-id";
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
