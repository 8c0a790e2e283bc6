// Stand-in of the host: javassist helpers for bytecode processors.
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
    public static boolean hasDeclaredField(CtClass ctClass, String name) {
        try {
            ctClass.getDeclaredField(name);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
        return getDeclaredMethod(ctClass, name) != null;
    }

    /** The first method of that name that the class declares, or null. */
    public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    public static boolean hasClass(ClassPool cp, String className) {
        return cp.getOrNull(className) != null;
    }

    /**
     * Copies parameter number index (from 1) into a new local of the given name at the start of
     * the method, so that code inserted later in the method can read it.
     */
    public static void addLocalForParameter(CtMethod m, int index, String name) throws NotFoundException, CannotCompileException {
        m.addLocalVariable(name, m.getParameterTypes()[index - 1]);
        m.insertBefore(name + " = $" + index + ";");
    }

    /** Replaces each call of the named method with the given code. */
    public static class MethodCallReplaceEditor extends ExprEditor {
        private final String methodName;
        private final String replacement;

        public MethodCallReplaceEditor(String methodName, String replacement) {
            this.methodName = methodName;
            this.replacement = replacement;
        }

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals(methodName)) {
                m.replace(replacement);
            }
        }
    }
}
