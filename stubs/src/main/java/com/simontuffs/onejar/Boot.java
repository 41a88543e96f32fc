/*
 * Stand-in for the One-JAR launcher (com.simontuffs.onejar.Boot), which starts a packaged program
 * through its JarClassLoader. This one takes the program's jars (or class folders) as its first
 * arguments, then the main class and the program's own arguments:
 *   java -cp stubs.jar com.simontuffs.onejar.Boot a.jar lib/b.jar... main.Class args...
 */
package com.simontuffs.onejar;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class Boot
{
    public static void main(String[] args) throws Throwable
    {
        int n = 0;
        while (n < args.length && new File(args[n]).exists())
            n++;
        if (n == args.length) {
            System.err.println("usage: Boot jar-or-folder... main-class [argument...]");
            System.exit(2);
        }
        JarClassLoader loader = new JarClassLoader(Arrays.copyOf(args, n), Boot.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(args[n], true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, n + 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
