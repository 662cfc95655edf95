/*
 * Stand-in for Firebase Instance ID (the messaging service can't be had here): an id made on first use, and a push
 * token derived from it, given as a completed Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        // Kept only in memory, so a new process gets a new id; Firebase persists it.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        final String instanceId = id;
        final String token = instanceId + ":" + UUID.nameUUIDFromBytes(instanceId.getBytes());
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return instanceId;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
