package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/**
 * Files and processes.
 */
public final class ShellUtils {
    private ShellUtils() {
    }

    /**
     * Creates the directory and its missing parents; fails when it still isn't a directory.
     */
    public static void mkdir(String path) {
        File dir = new File(path);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new FentatraException("Unable to create directory " + path);
        }
    }

    /**
     * Renames the file, replacing the target if it exists; fails when it can't.
     */
    public static void renameFile(File from, File to) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FentatraException("Unable to rename " + from + " to " + to, e);
        }
    }

    /**
     * Runs the command and waits for it.
     *
     * @return What the command wrote to its standard output.
     * @throws FentatraException When it can't be started or exits with a non-zero status; the
     *                           message holds what it wrote to its standard error.
     */
    public static String execCommand(String... command) {
        try {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String output = read(process.getInputStream());
            int status = process.waitFor();
            if (status != 0) {
                throw new FentatraException("Command " + Arrays.toString(command) + " exited with " + status + ": " + error.join());
            }
            return output;
        } catch (IOException e) {
            throw new FentatraException("Unable to run " + Arrays.toString(command) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FentatraException("Interrupted while running " + Arrays.toString(command), e);
        }
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), Charset.defaultCharset());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * @param executable The file name of the command, e.g. "VBoxManage".
     * @param dirs       The directories to search in order; null entries are skipped.
     * @return The path of the first executable file of that name, else null.
     */
    public static String findCommandInDirs(String executable, String... dirs) {
        for (String dir : dirs) {
            if (dir != null) {
                File candidate = new File(dir, executable);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getPath();
                }
            }
        }
        return null;
    }
}
