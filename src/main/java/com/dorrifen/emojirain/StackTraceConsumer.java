/*
 * One shared tm.b_2 instance whose c casts its argument to Throwable and prints the stack trace;
 * any other type throws ClassCastException.
 */
package com.dorrifen.emojirain;

final class StackTraceConsumer implements tm.b_2 {
    private static final StackTraceConsumer instance = new StackTraceConsumer();

    private StackTraceConsumer() {
    }

    public static tm.b_2 getInstance() {
        return instance;
    }

    @Override public void c(Object t) {
        ((Throwable) t).printStackTrace();
    }
}
