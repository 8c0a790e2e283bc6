// Stand-in of the host: the listeners that run before each HTTP request. A listener that throws
// is logged, and the request goes on.
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegrationFactory {
    private static final Logger log = LoggerFactory.getLogger("Host");
    private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();

    private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

    public static RequestIntegrationFactory getInstance() {
        return INSTANCE;
    }

    public void addRequestListener(RequestListener listener) {
        listeners.add(listener);
    }

    /** Called by the servlet's service method before it handles the request. */
    public void fireBeforeRequest() {
        for (RequestListener listener : listeners) {
            try {
                listener.beforeRequest();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
