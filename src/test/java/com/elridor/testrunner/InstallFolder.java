package com.elridor.testrunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Test helper: an install folder (provarHome) laid out as the build lays out target/provar, made
 * from the test class path: ant/ant-provar.jar is the project jar (made from the compiled
 * classes), lib holds it under the bundle names the code looks up by prefix, the dependency jars,
 * gson under its bundle name and the selenium jars merged into one. The Ant file and the DX
 * back-end run on it in a child JVM, as users run them.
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
        File projectJar = new File(home, "ant/ant-provar.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(projectJar.toPath()))) {
            // With the folder entries, which the container's package scan looks up.
            for (File file : FileUtils.listFilesAndDirs(classes, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
                String name = classes.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                if (file.isDirectory()) {
                    if (!name.isEmpty()) {
                        out.putNextEntry(new JarEntry(name + '/'));
                    }
                } else {
                    out.putNextEntry(new JarEntry(name));
                    Files.copy(file.toPath(), out);
                }
                out.closeEntry();
            }
        }
        for (String bundle : BUNDLES) {
            Files.createSymbolicLink(new File(lib, bundle + "1.0.0.jar").toPath(), projectJar.toPath());
        }
        List<File> selenium = new ArrayList<>();
        for (String entry : classPath()) {
            File jar = new File(entry);
            if (jar.isFile() && jar.getName().endsWith(".jar")) {
                if (jar.getPath().contains("seleniumhq")) {
                    selenium.add(jar);
                } else if (!new File(lib, jar.getName()).exists()) {
                    Files.createSymbolicLink(new File(lib, jar.getName()).toPath(), jar.toPath());
                }
            }
        }
        Files.createSymbolicLink(new File(lib, "com.google.gson_2.jar").toPath(), location(com.google.gson.Gson.class).toPath());
        mergeJars(new File(lib, "selenium-3.jar"), selenium);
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
     * Runs the project's Ant file (ANT/build.xml) under Ant with the install folder home; returns
     * Ant's exit status, its output in output.
     */
    public static int runAnt(StringBuilder output, File project, File home, List<String> jvmOptions, String... propertiesAndTargets) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("org.apache.tools.ant.Main", "-f", new File(project, "ANT/build.xml").getAbsolutePath(),
                "-Dprovar.home=" + home.getAbsolutePath()));
        args.addAll(Arrays.asList(propertiesAndTargets));
        return runJava(output, location(org.apache.tools.ant.Main.class) + File.pathSeparator + location(org.apache.tools.ant.launch.Launcher.class),
                jvmOptions, args.toArray(new String[0]));
    }

    /**
     * Runs DxCommandExecuter with the README's class path on the install folder home.
     */
    public static int runDx(StringBuilder output, File home, List<String> jvmOptions, String... args) throws Exception {
        StringBuilder classPath = new StringBuilder(new File(home, "ant/ant-provar.jar").getAbsolutePath());
        for (File jar : new File(home, "lib").listFiles()) {
            if (!jar.getName().startsWith("com.elridor.") && !jar.getName().startsWith("com.google.gson_")) {
                classPath.append(File.pathSeparator).append(jar.getAbsolutePath());
            }
        }
        List<String> mainAndArgs = new ArrayList<>();
        mainAndArgs.add("com.elridor.provardx.DxCommandExecuter");
        mainAndArgs.addAll(Arrays.asList(args));
        return runJava(output, classPath.toString(), jvmOptions, mainAndArgs.toArray(new String[0]));
    }

    /**
     * Runs a class in a new JVM with the sfdx stand-in on the PATH; returns its exit status, its
     * output in output. The JVM and its children are ended when it takes too long.
     */
    private static int runJava(StringBuilder output, String classPath, List<String> jvmOptions, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(classPath);
        command.addAll(Arrays.asList(mainAndArgs));
        File log = File.createTempFile("child", ".log");
        // Its own working folder: the runner keeps its project cache (the container's OSGi area) there.
        File workingFolder = Files.createTempDirectory("child").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).directory(workingFolder);
        builder.environment().put("PATH", new File("stubs/sfdx").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("SFDX_STUB_DATA", new File("src/test/resources/sfdx").getAbsolutePath());
        Process process = builder.start();
        try {
            if (!process.waitFor(240, TimeUnit.SECONDS)) {
                throw new AssertionError("Timed out: " + command + "\n" + new String(Files.readAllBytes(log.toPath())));
            }
            return process.exitValue();
        } finally {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            output.append(new String(Files.readAllBytes(log.toPath())));
            log.delete();
            FileUtils.deleteQuietly(workingFolder);
        }
    }

    private static List<String> classPath() {
        return Arrays.asList(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator));
    }

    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void mergeJars(File to, List<File> jars) throws IOException {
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
