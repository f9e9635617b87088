package com.melnerio.offcard.trex.smartcard.globalplatform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs TRex (or TRexFromGui) the way a test writer does (java -ea --add-opens ... TRex
 * &lt;config&gt;) in a child JVM on this JVM's class path, since TRex.main ends with System.exit.
 */
public final class TRexRunner
{
    /** exit code of the run */
    public final int exitCode;
    /** stdout and stderr of the run */
    public final String output;

    private TRexRunner(int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * @param dir working folder; the config is written there as run.trx
     * @param config config file text
     * @param args further TRex arguments (e.g. "-o", folder)
     */
    public static TRexRunner run(Path dir, String config, String... args) throws IOException, InterruptedException
    {
        return run(dir, config, Arrays.asList(), args);
    }

    /**
     * @param jvmOptions further options of the child JVM (e.g. -Dname=value)
     */
    public static TRexRunner run(Path dir, String config, List<String> jvmOptions, String... args) throws IOException, InterruptedException
    {
        Path cfg = dir.resolve("run.trx");
        Files.write(cfg, config.getBytes(StandardCharsets.UTF_8));
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(cfg.toString());
        return run(dir, true, jvmOptions, "com.melnerio.offcard.trex.core.TRex", all.toArray(new String[0]));
    }

    /**
     * @param display false: the child JVM gets no DISPLAY
     * @param mainClass TRex or TRexFromGui
     * @param args all program arguments, the config file among them
     */
    public static TRexRunner run(Path dir, boolean display, List<String> jvmOptions, String mainClass, String... args) throws IOException, InterruptedException
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-ea", "--add-opens", "java.logging/java.util.logging=ALL-UNNAMED"));
        cmd.addAll(jvmOptions);
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Path log = dir.resolve("trex-output.txt");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        // the working directory as the shell gives it (spec.cfg writes to %PWD%/spec)
        pb.environment().put("PWD", dir.toString());
        if (!display)
        {
            pb.environment().remove("DISPLAY");
        }
        Process p = pb.start();
        if (!p.waitFor(5, TimeUnit.MINUTES))
        {
            p.destroyForcibly();
        }
        return new TRexRunner(p.isAlive() ? -1 : p.exitValue(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
    }
}
