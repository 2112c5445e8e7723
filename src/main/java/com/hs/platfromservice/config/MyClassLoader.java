/*
 * Loads classes from a single jar file given by path. The application's own loader is the parent
 * and is asked first, so a class it can already see wins over the jar's copy.
 */
package com.hs.platfromservice.config;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 加载SDK jar包的类加载器，父加载器为应用的类加载器
 */
public class MyClassLoader extends URLClassLoader {

    public MyClassLoader(String jarPathName) throws MalformedURLException {
        super(new URL[]{new File(jarPathName).toURI().toURL()}, MyClassLoader.class.getClassLoader());
    }
}
