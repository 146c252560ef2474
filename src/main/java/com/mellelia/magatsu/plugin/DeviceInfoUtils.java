/*
 * Reads /proc/cpuinfo once, when the class is first initialized, and keeps the whole text in a
 * static string, so every later query sees that snapshot. A lazily created shared instance answers
 * three queries: the full text, the value of its "hardware" line, or a renderer string looked up
 * by GL version. That lookup uses a public static map that other code has to fill first.
 */
package com.mellelia.magatsu.plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class DeviceInfoUtils
{
    private static volatile DeviceInfoUtils instance;
    private static final Object SINGLETON_LOCK = new Object();

    public static DeviceInfoUtils getInstance()
    {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while no instance exists yet.
        DeviceInfoUtils localInstance = instance;
        if (localInstance == null)
        {
            synchronized (SINGLETON_LOCK)
            {
                localInstance = instance;
                if (localInstance == null)
                {
                    localInstance = new DeviceInfoUtils();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private DeviceInfoUtils() { }


    /**
     * If opening or reading fails, the exception is swallowed and only the lines appended so far
     * are kept, so an unreadable file gives an empty string.
     */
    private static final String cpuinfo = getCpuinfo();

    private static String getCpuinfo()
    {
        StringBuilder buffer = new StringBuilder();
        try
        {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine())
            {
                buffer.append(s.nextLine());
                buffer.append('\n');
            }
            s.close();
        }
        catch (Exception e) { }

        return buffer.toString();
    }

    public String getCpuInfo()
    {
        try
        {
            Scanner s = new Scanner(cpuinfo);
            while (s.hasNextLine())
            {
                // For example, "Hardware\t: abc" splits into "Hardware\t" and "abc", and the
                // trimmed, lower-cased key matches, so "abc" is returned. The first match wins,
                // and with no match the result is "".
                String[] vals = s.nextLine().split(": ");
                if (vals.length > 1)
                    if (vals[0].trim().toLowerCase().equals("hardware"))
                        return vals[1].trim();
            }
        }
        catch (Exception e) { }

        return "";
    }

    public String getDeviceInfo()
    {
        return cpuinfo;
    }

    /**
     * Public and mutable, so getGLInfo returns null for any version nobody has put here.
     */
    public static Map<String, String> GLESRenderers = new HashMap<String, String>();

    public String getGLInfo(String glVersion)
    {
        return GLESRenderers.get(glVersion);
    }
}
