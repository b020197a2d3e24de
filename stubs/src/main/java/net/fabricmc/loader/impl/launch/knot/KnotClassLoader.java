// Stand-in for Fabric Loader's Knot class loader: child-first, passing every game and mod class through Mixin's transformer.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads each class file through the parent loader's resources and gives a class with no file to
 * the parent, unlike Fabric's Knot, which loads from its own list of class path entries.
 */
final class KnotClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
        "com.google.", "net.fabricmc.loader."
    };

    static {
        registerAsParallelCapable();
    }

    KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> cls = findLoadedClass(name);
            if (cls == null) {
                byte[] bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, readClass(name));
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                cls = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(cls);
            }
            return cls;
        }
    }

    /** The class file of a class on the class path, or null. */
    byte[] readClass(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
