package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrDelegateSetter;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a setter for the delegate field, so the enclosed endpoint can be replaced.
 */
public class EndpointMvcAdapterCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.boot.actuate.endpoint.Endpoint");

    // remove final
    CtField field = ctClass.getField("delegate");
    // The final modifier is removed so setDelegate can assign the field after construction.
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL);

    // allow setting delegate after instance has been created
    ctClass.addInterface(cp.get(JrDelegateSetter.class.getName()));
    // Lets the wrapped endpoint be swapped in place without creating a new adapter.
    ctClass.addMethod(CtNewMethod.make("public void setDelegate(Endpoint endpoint) {"
        + "  this.delegate = endpoint;"
        + "}", ctClass));
  }

}
