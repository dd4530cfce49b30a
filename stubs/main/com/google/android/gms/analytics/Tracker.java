/*
 * Stand-in for the analytics service's tracker, which is not rebuilt here. MainActivity only
 * declares a field of this type, so the class is empty.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
