package io.undertow.servlet.spec;

/**
 * Test class under the name of Undertow's, whose flush fails the way the plug-in's processor for
 * that class expects.
 */
public class ServletOutputStreamImpl {
    public void flush() {
        throw new NullPointerException();
    }
}
