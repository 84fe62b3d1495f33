/*
 * Routes class-file transformation to the JPA ClassTransformer registered for the class loader
 * that defines the class. A single instance is built when the class is initialized. Its
 * constructor fetches the Instrumentation held by an agent class and adds itself as a transformer,
 * so every class load then passes through transform. register stores, for each loader, a
 * transformer and an optional set of managed class names. transform forwards only matching classes
 * and returns the bytes unchanged otherwise.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.reflect.FieldAccesser;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.spi.ClassTransformer;

public class ClassFileTransformerProxy implements ClassFileTransformer {

    static Map<ClassLoader, ClassTransformer> ftMap = Collections.synchronizedMap(new HashMap<ClassLoader, ClassTransformer>());
    static Map<ClassLoader, HashSet<String>> clsMap = Collections.synchronizedMap(new HashMap<ClassLoader, HashSet<String>>());
    /**
     * Created eagerly. If the agent class can't be loaded or its inst field is null, the
     * constructor throws, and initialization of this class fails.
     */
    static ClassFileTransformerProxy single = new ClassFileTransformerProxy();

    public static ClassFileTransformerProxy getInstance() {
        return single;
    }

    private ClassFileTransformerProxy() {
        FieldAccesser pinstAccesser;
        try {
            pinstAccesser = new FieldAccesser(Class.forName("com.garvanix.cft.agent.PMain").newInstance(), "inst");
        }catch (Throwable e) {
            throw new RuntimeException("can not load com.garvanix.cft.agent.PMain");
        }
        Instrumentation inst = (Instrumentation) pinstAccesser.get();
        if (inst != null) {
            inst.addTransformer(this);
        } else {
            throw new RuntimeException("can not config ClassFileTransformerProxy, please use VM args: '-javaagent:${FWK_ALL}/garvanix_cft_1.0.0.jar' ");
        }
    }

    public void register(ClassLoader loader, ClassTransformer tf, List<String> managedClasses) {
        // A second call for the same loader replaces both the transformer and its class set.
        ftMap.put(loader, tf);
        HashSet<String> clsset = new HashSet<String>();
        for (String cn : managedClasses) {
            // Names are converted to the slash form that transform receives, so com.a.B becomes
            // com/a/B.
            clsset.add(cn.replace('.', '/'));
        }
        clsMap.put(loader, clsset);
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        ClassTransformer ft = ftMap.get(loader);
        if (ft != null) {
            HashSet<String> clsset = clsMap.get(loader);
            // An empty or absent class set means every class from this loader is sent to the
            // transformer.
            if (clsset == null || clsset.isEmpty())
                return ft.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
            else {
                if (clsset.contains(className))
                    return ft.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
            }
        }
        return classfileBuffer;
    }
}
