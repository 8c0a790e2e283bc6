// Stand-in of the host: a request listener with an empty default, and a weak view of itself for
// registering without keeping the listener alive.
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerAdapter implements RequestListener {
    public final RequestListener weak = new WeakRequestListener(this);

    public void beforeRequest() throws Exception {
    }

    private static class WeakRequestListener implements RequestListener {
        private final WeakReference<RequestListener> listener;

        WeakRequestListener(RequestListener listener) {
            this.listener = new WeakReference<RequestListener>(listener);
        }

        public void beforeRequest() throws Exception {
            RequestListener l = listener.get();
            if (l != null) {
                l.beforeRequest();
            }
        }
    }
}
