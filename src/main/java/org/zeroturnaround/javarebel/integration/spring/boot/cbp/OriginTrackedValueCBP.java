/*
 * Makes the processed class implement JrOriginTrackedValue and adds nothing else.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrOriginTrackedValue;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OriginTrackedValueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    
    // No methods are added, so any method the interface declares must come from the class or its
    // supertypes.
    ctClass.addInterface(cp.get(JrOriginTrackedValue.class.getName()));
    
  }

}
