/*
 * Launches a one-file Java program with the running JDK's java binary, passing the port as its
 * only argument, then polls the port up to 150 times 200 ms apart, about 30 seconds.
 */
package com.torvevio.platform.security;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

/** Starts a sign-in stand-in from stubs/ (a one-file JDK program) unless its port is already served. */
final class StandIn {

  private StandIn() {
  }

  static Process start(String source, int port) throws Exception {
    if (open(port)) {
      // Nothing was started, so the null return makes stop do nothing.
      return null;
    }
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process process = new ProcessBuilder(java, source, String.valueOf(port)).inheritIO().start();
    // If the port never opens, the loop just ends and the process is returned anyway; the tests
    // then fail on their own calls.
    for (int wait = 0; wait < 150 && !open(port); wait++) {
      Thread.sleep(200);
    }
    return process;
  }

  static void stop(Process process) {
    if (process != null) {
      process.destroy();
    }
  }

  private static boolean open(int port) {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
