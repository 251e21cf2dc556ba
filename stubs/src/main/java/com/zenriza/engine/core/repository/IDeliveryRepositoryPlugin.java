// Stand-in for the engine that loads the plug-ins: a delivery repository and what it returns.
package com.zenriza.engine.core.repository;

import java.io.File;

public interface IDeliveryRepositoryPlugin {

  /** A delivery known to a repository: its name and its local file. */
  class DeliveryInfo {
    private String name;
    private File file;

    public String getName () {
      return name;
    }

    public void setName (String name) {
      this.name = name;
    }

    public File getFile () {
      return file;
    }

    public void setFile (File file) {
      this.file = file;
    }
  }
}
