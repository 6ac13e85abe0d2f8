/*
 * Pairs an adapter definition with an optional icon. AdapterController adds the definition to the
 * adapter list, and the icon to the icon list when one is set.
 */
package de.lanritro.x4.server.adapter;

import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon;

import java.util.Optional;

public class JavaAdapterDefinition {
  private AdapterDefinition defintion;

  private AdapterIcon icon;

  public AdapterDefinition getDefintion() {
    return defintion;
  }

  public void setDefintion(AdapterDefinition defintion) {
    this.defintion = defintion;
  }

  /**
   * A null icon becomes an empty Optional.
   */
  public Optional<AdapterIcon> getIcon() {
    return Optional.ofNullable(icon);
  }

  public void setIcon(AdapterIcon icon) {
    this.icon = icon;
  }
}
