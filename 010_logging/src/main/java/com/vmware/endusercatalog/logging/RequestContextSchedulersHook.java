/*
 * Carries the SLF4J MDC from the thread that schedules Rx work to the thread that runs it. Each
 * scheduled action is wrapped so that it installs the scheduling thread's context while it runs.
 * Afterwards it puts back whatever context the running thread had before.
 */
package com.vmware.endusercatalog.logging;

import java.util.Map;
import java.util.Objects;

import org.slf4j.MDC;

import rx.functions.Action0;
import rx.plugins.RxJavaSchedulersHook;

/**
 * Wraps onSchedule to propagate MDC
 */
public class RequestContextSchedulersHook extends RxJavaSchedulersHook {

    @Override
    public Action0 onSchedule(Action0 action) {
        return super.onSchedule(new WrappedAction0(action));
    }

    private static class WrappedAction0 implements Action0 {
        private final Action0 actual;
        private final Map<String, String> parentContext;

        public WrappedAction0(Action0 actual) {
            this.actual = actual;
            // Captured at construction, on the scheduling thread; null when that thread has no
            // MDC.
            this.parentContext = MDC.getCopyOfContextMap();
        }

        @Override
        public void call() {
            // set the MDC context for the run
            final Map<String, String> childContext = MDC.getCopyOfContextMap();
            if (parentContext != null) {
                MDC.setContextMap(parentContext);
            }
            try {
                actual.call();
            } finally {
                // restore the executing thread's logging context
                if (Objects.isNull(childContext)) {
                    // The runner had no context before, so clear it rather than leave the parent's
                    // entries behind.
                    MDC.clear();
                } else {
                    MDC.setContextMap(childContext);
                }
            }
        }
    }
}
