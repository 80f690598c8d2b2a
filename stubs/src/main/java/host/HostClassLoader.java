// Part of the stand-in host: loads the game, Fabric API, the mods and the client child-first, each class passed through Mixin.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads names under the listed prefixes itself, passing their bytes through the Mixin transformer
 * or having it generate the class when no bytes are found, and hands every other name to the
 * parent; the transformer must be set before the first such load.
 */
final class HostClassLoader extends URLClassLoader {
    private static final String[] CHILD_FIRST = {
            "net.minecraft.", "net.fabricmc.fabric.", "dev.telrono.", "org.spongepowered.asm.synthetic.", "host.game."
    };

    IMixinTransformer transformer;

    HostClassLoader(URL[] mods, ClassLoader parent) {
        super(mods, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!childFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = read(name);
                bytes = bytes == null
                        ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                        : transformer.transformClassBytes(name, name, bytes);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private static boolean childFirst(String name) {
        for (String prefix : CHILD_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private byte[] read(String name) throws ClassNotFoundException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
