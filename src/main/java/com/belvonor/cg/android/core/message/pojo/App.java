/*
 * Holds an app's package name and URI and turns them into JSON with Gson, whose keys are the field
 * names PackageName and AppUri. Gson leaves out null fields, so an App from the empty constructor
 * serializes to {}.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.google.gson.Gson;

public class App {
    String PackageName;
    String AppUri;

    public App(String packageName, String appUri) {
        PackageName = packageName;
        AppUri = appUri;
    }

    public App() {
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "{" +
                "PackageName='" + PackageName + '\'' +
                ", AppUri='" + AppUri + '\'' +
                '}';
    }
}
