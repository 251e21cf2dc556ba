// Stand-in for the engine that loads the plug-ins: the plug-in factory and its configuration.
package com.zenriza.engine.shared.plugin;

public interface IPluginFactory {

  /** A plug-in's configuration, read by property name. */
  interface IPluginConfiguration {
    String getProperty (String name);
  }
}
