// Stand-in of the host: is told of the Spring Data repository scans and logs them.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AnnotationBeanDefinitionManager {
    private static final Logger log = LoggerFactory.getLogger("Spring");

    public static void registerRepositoryScan(Object delegate, Object extension, Object registry, Object extra) {
        log.info("Repository scan of {} into {}", extension.getClass().getName(), MiscUtil.identityToString(registry));
    }

    public static void enterScanner(Object registry) {
        log.trace("Scanning into {}", MiscUtil.identityToString(registry));
    }

    public static void exitScanner() {
        log.trace("Scan done");
    }
}
