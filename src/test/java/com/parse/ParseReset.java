package com.parse;

/** Parse keeps static state; a test run needs it reset before the next test's application starts. */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        ParseUser.getCurrentUserController().clearFromMemory();
        Parse.destroy();
    }
}
