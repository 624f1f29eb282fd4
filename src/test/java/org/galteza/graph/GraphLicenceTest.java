package org.galteza.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * A chart made without a licence key is refused by Graph's constructor.
 *
 * <p>The licence state is static, and loading the report generator licenses
 * charts for the rest of the JVM, so the charts here are loaded by a class
 * loader of their own, which starts with no key, as a standalone program does.</p>
 */
public class GraphLicenceTest {

    private static final String[] CHARTS = {
        "BarGraph", "TowerBarGraph", "DepthBarGraph", "FloatingBarGraph",
        "MultiBarGraph", "LineGraph", "AreaGraph", "PieGraph",
    };

    @Test
    public void standaloneChartsAreRefusedWithoutAKey() throws Exception {
        URL classes = Graph.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
            // A malformed key is rejected and changes nothing
            fresh.loadClass("org.galteza.graph.Graph").getMethod("setLicenseKey", String.class).invoke(null, "not a key");
            for (int i = 0; i < CHARTS.length; i++) {
                Class chart = fresh.loadClass("org.galteza.graph." + CHARTS[i]);
                try {
                    chart.getConstructor().newInstance();
                    fail(CHARTS[i] + " was made without a licence key");
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    assertNotNull(t);
                    assertEquals(CHARTS[i], Error.class, t.getClass());
                    StackTraceElement top = t.getStackTrace()[0];
                    assertEquals("org.galteza.graph.Graph", top.getClassName());
                    assertEquals("<init>", top.getMethodName());
                }
            }
        }
    }
}
