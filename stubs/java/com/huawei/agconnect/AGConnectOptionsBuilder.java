// Stand-in for AppGallery Connect's AGConnectOptionsBuilder: no registry here serves the AGConnect
// libraries. build(context) reads the app's asset agconnect-services.json; getString("a/b") walks
// its JSON objects and gives null when the file or the value is missing.
package com.huawei.agconnect;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AGConnectOptionsBuilder {

    public AGConnectOptions build(Context context) {
        JSONObject root = null;
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            root = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // No file (or not JSON): every value is missing.
        }
        return new AGConnectOptions(root);
    }

    public static class AGConnectOptions {
        private final JSONObject root;

        AGConnectOptions(JSONObject root) {
            this.root = root;
        }

        public String getString(String path) {
            Object node = root;
            for (String key : path.split("/")) {
                if (!(node instanceof JSONObject)) return null;
                node = ((JSONObject) node).opt(key);
            }
            return node == null || node instanceof JSONObject ? null : node.toString();
        }
    }
}
