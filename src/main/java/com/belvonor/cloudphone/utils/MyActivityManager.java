/*
 * Keeps one static stack of activities that callers push and pop by hand; popAllActivity empties
 * it from the top down, finishing every activity not already finishing.
 */
package com.belvonor.cloudphone.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 已打开界面的栈。
 */
public class MyActivityManager {

    private static final MyActivityManager instance = new MyActivityManager();
    private final Stack<Activity> activities = new Stack<>();

    public static MyActivityManager getInstance() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        // Removing first keeps each activity in the stack at most once and moves a re-pushed one
        // to the top.
        activities.remove(activity);
        activities.push(activity);
    }

    /**
     * 只移出栈，不结束界面。
     */
    public void popActivity(Activity activity) {
        activities.remove(activity);
    }

    public void popAllActivity() {
        while (!activities.isEmpty()) {
            Activity activity = activities.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
