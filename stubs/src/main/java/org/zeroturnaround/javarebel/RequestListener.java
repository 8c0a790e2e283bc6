// Stand-in of the host: told before each HTTP request.
package org.zeroturnaround.javarebel;

public interface RequestListener {
    void beforeRequest() throws Exception;
}
