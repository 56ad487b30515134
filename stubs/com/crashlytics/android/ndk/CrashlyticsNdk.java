// Stand-in for the Crashlytics NDK kit (not served by any registry): sends no native crash reports.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
