// Stand-in for Google+ sign-in (Google Play services, com.google.android.gms.plus), a sign-in
// service that is not served here. Only what GooglePluseFragment calls, in a simplified form: the
// sign-in screen is the Intent from getSignInIntent, which the caller starts for a result; nothing
// here answers it, so a test or run delivers that result (e.g. Robolectric
// shadowOf(activity).receiveResult(intent, RESULT_OK, null)). getCurrentPerson then answers with the
// account that the test or run handed to setAccount; with none it is null and the sign-in is cancelled.
package com.google.android.gms.plus;

import android.content.Intent;

public final class Plus {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.plus.action.SIGN_IN";

    /**
     * Unlike the Google Play services Person, an interface in
     * com.google.android.gms.plus.model.people whose picture URL comes from getImage().getUrl(),
     * this is a final class with getImageUrl.
     */
    public static final class Person {
        private final String id, displayName, imageUrl;

        Person(String id, String displayName, String imageUrl) {
            this.id = id;
            this.displayName = displayName;
            this.imageUrl = imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private static Person person;

    private Plus() {
    }

    /** Test/run hook: the Google account the next sign-ins answer with; a null id means none. */
    public static void setAccount(String id, String name, String imageUrl) {
        person = id == null ? null : new Person(id, name, imageUrl);
    }

    public static Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The signed-in account, or null when the sign-in was cancelled. */
    public static Person getCurrentPerson() {
        return person;
    }

    /** Ends the Google session; the stand-in keeps none. */
    public static void signOut() {
    }
}
