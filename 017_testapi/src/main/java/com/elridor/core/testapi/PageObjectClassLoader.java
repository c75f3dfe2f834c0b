package com.elridor.core.testapi;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * ClassLoader that first tries to load page object classes from its own URLs and
 * falls back to the standard parent delegation for anything it cannot find there.
 */
public class PageObjectClassLoader extends URLClassLoader
{
    /**
     * Nesting count of loadClass calls on this loader; it rises on entry and always falls in the
     * finally block, even when loading throws.
     */
    int depth =0;
    /**
     * Remembers every name this loader has tried, whether or not it found the class, so repeat
     * requests skip findClass.
     */
    Map<String, ClassInfo> loadedClasses = new HashMap<String, ClassInfo>();
    
    /**
     * Per-name state: clazz is null until a class is obtained, and a depth above 0 means a parent
     * lookup for that name is in progress.
     */
    class ClassInfo
    {
        Class clazz;
        int depth;
    }

    public PageObjectClassLoader(URL[] urls, ClassLoader parent)
    {
    	super(urls,parent);
    }

    /**
     * Synchronized on the loader, so the depth counters and loadedClasses are only touched under
     * this instance's lock.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        depth++;
        try {

            if (loadedClasses.containsKey(name))
            {
                // we have already tried to load this class - if the class has been loaded
                // elsewhere will return that instance
                // sometimes in Java the thread context loader has already loaded the class
                // this is OK as long as any classes in other packages load this version and not a version
                // directly from the URLs
                ClassInfo ci = loadedClasses.get(name);
                if (ci.clazz != null) {
                    return ci.clazz;
                } else
                {
                    // Parent delegation happens here only when no parent lookup for this name is
                    // already running. Otherwise the name is registered again below.
                    if (ci.depth == 0)
                    {
                        // class not found or we have a recursive call
                        // do a simple load in the family of this class loader
                        ci.depth++;
                        try {
                            return super.loadClass(name, resolve);
                        } finally {
                            ci.depth--;
                        }
                    }
                }
            }

            ClassInfo ci = new ClassInfo();
            // The entry is registered before findClass runs, so a request for the same name during
            // the search finds it.
            loadedClasses.put(name, ci);
            try {
                ci.clazz = this.findClass(name);
            } catch (ClassNotFoundException ex)
            {
                // just skip
            }
            if (ci.clazz == null) {
                // for any classes that can't be loaded by this class look to load them using the standard
                // mechanism - which will probably load it in the context of the thread's class loader

                ci.depth++;
                try {
                    ci.clazz = super.loadClass(name, resolve);
                    return ci.clazz;
                } finally {
                    ci.depth--;
                }
            } else
            {
                if (resolve) {
                    this.resolveClass(ci.clazz);
                }

            }

        } finally {
            depth--;
        }
        // Reached only after findClass succeeded. super.loadClass first checks findLoadedClass, so
        // it returns the class this loader just defined.
        return super.loadClass(name, resolve);
    }

}
