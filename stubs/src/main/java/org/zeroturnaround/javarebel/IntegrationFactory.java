// Stand-in of the host: the registry that plug-ins add their processors to.
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
    private static final Integration INSTANCE = new Integration();

    public static Integration getInstance() {
        return INSTANCE;
    }
}
