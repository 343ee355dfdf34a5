package com.zalbemex;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

/**
 * Test-only stand-in for the part of dalvik.system.DexFile that Sugar ORM 1.3 uses to find its
 * tables: {@code new DexFile(sourceDir).entries()}. The JVM host has no dex file, so the entries are
 * the classes in the class path's folders (the app's own classes, the unpacked libraries' classes
 * and the test classes), named as a dex file names them. Sugar keeps those of its domain package.
 * Registered in robolectric.properties; everything else of DexFile stays with Robolectric's shadow.
 */
@Implements(DexFile.class)
public class ShadowDexFile extends org.robolectric.shadows.ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources("");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                try {
                    addClasses(new File(root.toURI()), "", names);
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        }
        return Collections.enumeration(names);
    }

    private static void addClasses(File dir, String prefix, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addClasses(file, prefix + name + ".", names);
            } else if (name.endsWith(".class") && !name.contains("-")) {
                names.add(prefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
