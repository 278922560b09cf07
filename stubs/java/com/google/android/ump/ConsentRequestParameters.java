// Stand-in for Google's User Messaging Platform (consent SDK), which no registry serves here: the
// members the app calls, no more. The consent update succeeds, ads may be requested, privacy
// options are required, and each form completes at once.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
