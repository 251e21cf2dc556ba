// Stand-in for the engine that loads the plug-ins: the base class of its delivery repository stores.
package com.zenriza.engine.core.repository;

import com.zenriza.engine.shared.plugin.IPluginFactory;

import java.io.IOException;

public abstract class CommonDeliveryRepositoryStore implements IDeliveryRepositoryPlugin {

  protected CommonDeliveryRepositoryStore (IPluginFactory.IPluginConfiguration conf) {
  }

  public abstract String getType ();

  protected abstract String getPath ();

  public abstract void removeDelivery (String deliveryName) throws IOException;
}
