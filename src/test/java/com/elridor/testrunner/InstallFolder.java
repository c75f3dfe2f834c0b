package com.elridor.testrunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * Test helper: an install folder (provarHome) laid out as the build lays out target/provar, made
 * from the test class path. lib holds the compiled classes under the bundle names the code looks
 * up by prefix, gson and osgi under theirs, and one selenium jar; ant/ant-provar.jar the icons.
 */
public class InstallFolder {

    private static final String[] BUNDLES = { "com.elridor.testrunner_", "com.elridor.core.testapi_",
            "com.elridor.core.model.base_", "com.elridor.core.model.ui_", "com.elridor.plugins.sf.apis_",
            "com.elridor.core.serialization_", "com.elridor.core.testexecution.container.local_" };

    public static File create(File home) throws Exception {
        File lib = new File(home, "lib");
        lib.mkdirs();
        new File(home, "ant").mkdirs();
        new File(home, "provardx").mkdirs();
        File classes = location(InstallFolder.class.getClassLoader().loadClass("com.elridor.testrunner.java.TestRunnerSupport"));
        for (String bundle : BUNDLES) {
            Files.createSymbolicLink(new File(lib, bundle + "1.0.0").toPath(), classes.toPath());
        }
        Files.createSymbolicLink(new File(lib, "com.google.gson_2.jar").toPath(), location(com.google.gson.Gson.class).toPath());
        Files.createSymbolicLink(new File(lib, "org.eclipse.osgi_3.jar").toPath(), location(org.osgi.framework.Bundle.class).toPath());
        mergeJars(new File(lib, "selenium-3.jar"), location(WebElement.class), location(FindBy.class));
        File resources = new File(InstallFolder.class.getClassLoader().getResource("resources/ProvarVersion").toURI()).getParentFile().getParentFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(new File(home, "ant/ant-provar.jar").toPath()))) {
            for (File icon : FileUtils.listFiles(resources, new String[] { "png", "gif" }, true)) {
                String name = resources.toPath().relativize(icon.toPath()).toString().replace(File.separatorChar, '/');
                if (name.startsWith("icons/") || name.startsWith("images/")) {
                    out.putNextEntry(new JarEntry(name));
                    out.write(Files.readAllBytes(icon.toPath()));
                    out.closeEntry();
                }
            }
        }
        return home;
    }

    /**
     * A copy of the test project of src/test/resources.
     */
    public static File copyTestProject(File to) throws IOException {
        FileUtils.copyDirectory(new File("src/test/resources/testproject"), to);
        return to;
    }

    /**
     * Runs a class in a new JVM on the test class path; returns its exit status, output in output.
     */
    public static int runJava(StringBuilder output, List<String> jvmOptions, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String arg : mainAndArgs) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs/sfdx").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("SFDX_STUB_DATA", new File("src/test/resources/sfdx").getAbsolutePath());
        Process process = builder.start();
        try (InputStream in = process.getInputStream()) {
            output.append(new String(in.readAllBytes()));
        }
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Timed out: " + command);
        }
        return process.exitValue();
    }

    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void mergeJars(File to, File... jars) throws IOException {
        Set<String> names = new HashSet<>();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(to.toPath()))) {
            for (File jar : jars) {
                try (JarFile in = new JarFile(jar)) {
                    for (JarEntry entry : java.util.Collections.list(in.entries())) {
                        if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/") && names.add(entry.getName())) {
                            out.putNextEntry(new JarEntry(entry.getName()));
                            try (InputStream data = in.getInputStream(entry)) {
                                data.transferTo(out);
                            }
                            out.closeEntry();
                        }
                    }
                }
            }
        }
    }
}
