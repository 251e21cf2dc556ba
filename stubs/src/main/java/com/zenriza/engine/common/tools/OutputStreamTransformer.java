// Stand-in for the engine that loads the plug-ins: the base class of its output stream transformers.
package com.zenriza.engine.common.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public abstract class OutputStreamTransformer {

  /** Takes each statistic a transformer hands to the engine. */
  public interface OutputStreamTransformerStatisticHandler {
    void handle (String name, Long value);
  }

  private Properties properties = new Properties ();
  private OutputStreamTransformerStatisticHandler statisticHandler;

  /** The plug-in's start: reads the input stream and writes the output stream. */
  public abstract void transform (InputStream inputStream, OutputStream outputStream) throws Exception;

  /** The parameter handed in under that name, as it was handed in (null when none). */
  public String getProperty (String name) {
    return properties.getProperty (name);
  }

  public void setProperties (Properties properties) {
    this.properties = properties;
  }

  public OutputStreamTransformerStatisticHandler getStatisticHandler () {
    return statisticHandler;
  }

  public void setStatisticHandler (OutputStreamTransformerStatisticHandler statisticHandler) {
    this.statisticHandler = statisticHandler;
  }
}
