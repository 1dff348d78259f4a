// Stand-in for the profiler of an outside library, written from its callers in this project.
package com.alibaba.common.lang.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-thread record of nested steps and their durations. Entering a step while none is open
 * starts a new record; dump() prints the current one.
 */
public final class Profiler {

    private static final ThreadLocal<Step[]> CURRENT = new ThreadLocal<Step[]>() {
        @Override
        protected Step[] initialValue() {
            return new Step[2]; // [0] the root of the record, [1] the innermost open step
        }
    };

    private Profiler() {
    }

    public static void enter(String message) {
        Step[] state = CURRENT.get();
        Step step = new Step(message, state[1]);
        if (state[1] == null) {
            state[0] = step;
        } else {
            state[1].children.add(step);
        }
        state[1] = step;
    }

    /** Ends the innermost open step; does nothing when no step is open. */
    public static void release() {
        Step[] state = CURRENT.get();
        if (state[1] != null) {
            state[1].end = System.currentTimeMillis();
            state[1] = state[1].parent;
        }
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        Step root = CURRENT.get()[0];
        if (root != null) {
            root.print(sb, "", root.start);
        }
        return sb.toString();
    }

    private static final class Step {
        final String message;
        final Step parent;
        final long start = System.currentTimeMillis();
        long end = -1;
        final List<Step> children = new ArrayList<Step>();

        Step(String message, Step parent) {
            this.message = message;
            this.parent = parent;
        }

        void print(StringBuilder sb, String indent, long base) {
            long took = (end < 0 ? System.currentTimeMillis() : end) - start;
            sb.append(indent).append('[').append(start - base).append("ms, ").append(took)
                    .append(end < 0 ? "ms running] " : "ms] ").append(message).append('\n');
            for (Step child : children) {
                child.print(sb, indent + "  ", base);
            }
        }
    }
}
