// Stand-in for the engine that loads the plug-ins: its stream utilities.
package com.zenriza.runtime.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

  private IOUtils () {
  }

  /** Copies the rest of in to out (neither is closed) and returns the number of bytes copied. */
  public static long copy (InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    long total = 0;
    for (int n; (n = in.read (buf)) != -1; total += n)
      out.write (buf, 0, n);
    return total;
  }
}
