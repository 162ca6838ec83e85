// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served by any registry): the
// crash-report kit the app hands to Fabric.with. Plain: it sends nothing.
package com.crashlytics.android;

public class Crashlytics {
}
