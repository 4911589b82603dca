package com.jalvilia.rapiddeploy.utilities.lang;

/**
 * Names the methods on the current thread's stack.
 */
public class StackTraceInfo {

    /**
     * Name of a method on the current stack: offset 0 is the method calling this one, 1 its
     * caller, and so on.
     */
    public static String getCurrentMethodName(int offset) {
        // Drops this class's own leading frames, so offset 0 is the caller; null when the stack
        // holds no frame at that offset.
        return StackWalker.getInstance()
                .walk(frames -> frames.dropWhile(frame -> frame.getClassName().equals(StackTraceInfo.class.getName()))
                        .skip(offset)
                        .findFirst()
                        .map(StackWalker.StackFrame::getMethodName)
                        .orElse(null));
    }
}
