// Stand-in for the StartApp ad SDK's ad preferences, which can't be had here: it holds nothing.
package com.startapp.android.publish.model;

public class AdPreferences {
}
