// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the served firebase-messaging needs a
// FirebaseApp set up by the Gradle build and its getToken() calls Google's servers, which cannot be
// reached here. getInstance() gets no Context, so the token (a random UUID, made once) is kept in a
// file in java.io.tmpdir, which Android points at the app's own cache directory: each install gets
// its own token and keeps it until its cache is cleared (then a new one is made, like a refresh).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        try {
            return Tasks.forResult(readOrCreateToken());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized String readOrCreateToken() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "fcm-stand-in-token");
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return reader.readLine();
            }
        }
        String token = "fcm-" + UUID.randomUUID();
        try (Writer writer = new FileWriter(file)) {
            writer.write(token);
        }
        return token;
    }
}
