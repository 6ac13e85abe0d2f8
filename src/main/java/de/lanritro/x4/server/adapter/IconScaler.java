/*
 * Produces the 16, 24, 32 and 48 pixel images of an adapter icon from an AdapterIcon annotation.
 * The constructor records which sizes have a resource path, and the smallest and largest of them.
 * fillIcon copies each configured image through the matching setValueN setter, found by
 * reflection. scaleToResolution then generates each missing size by scaling a configured image to
 * PNG with Thumbnailator.
 */
package de.lanritro.x4.server.adapter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.core.AdapterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconScaler {

  private static final Logger LOGGER = LoggerFactory.getLogger(IconScaler.class);

  /**
   * Largest size that has a path; it stays 0 only when no path is given, which the constructor
   * rejects.
   */
  private int maxSize = 0;

  private int minSize = 0;

  /**
   * Sorted, so first() is the smallest size that has a path.
   */
  private SortedSet<Integer> sizes;

  /**
   * All four sizes are mapped, including empty paths; sizes tells which ones are usable.
   */
  private Map<Integer, String> sizePathMap;

  private String adapterCode;

  public IconScaler(final String adapterCode, final AdapterIcon iconAnnotationInfo) throws AdapterException {
    this.adapterCode = adapterCode;
    sizes = new TreeSet<>();

    sizePathMap = new HashMap<>();
    sizePathMap.put(48, iconAnnotationInfo.icon48());
    sizePathMap.put(32, iconAnnotationInfo.icon32());
    sizePathMap.put(24, iconAnnotationInfo.icon24());
    sizePathMap.put(16, iconAnnotationInfo.icon16());

    // Sizes are checked in ascending order, so the last match leaves maxSize as the largest. For
    // example, paths for 16 and 32 give sizes {16, 32}, maxSize 32 and minSize 16.
    if (!Strings.isNullOrEmpty(sizePathMap.get(16))) {
      sizes.add(16);
      maxSize = 16;
    }
    if (!Strings.isNullOrEmpty(sizePathMap.get(24))) {
      sizes.add(24);
      maxSize = 24;
    }
    if (!Strings.isNullOrEmpty(sizePathMap.get(32))) {
      sizes.add(32);
      maxSize = 32;
    }
    if (!Strings.isNullOrEmpty(sizePathMap.get(48))) {
      sizes.add(48);
      maxSize = 48;
    }
    // Rejecting this case also guarantees that sizes is non-empty before first() is called.
    if (0 == maxSize) {
      throw new AdapterException("AdapterIcon annotation without a resource path is not allowed.");
    }
    minSize = sizes.first();
  }

  public de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon fillIcon(
      de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon icon) throws IOException {
    icon.setKey(adapterCode);
    // Starts with all four sizes and loses each one that is loaded, leaving the sizes still to be
    // generated.
    Set<Integer> iconSizes = new HashSet<Integer>(sizePathMap.keySet());

    try {
      for (Integer iconSize : sizePathMap.keySet()) {
        if (sizes.contains(iconSize)) {
          // The setter name is built from the size, so 24 calls setValue24(byte[]).
          de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon.class
              .getMethod("setValue" + iconSize, byte[].class).invoke(icon,
              new Object[] { ByteStreams.toByteArray(getClass().getResourceAsStream(sizePathMap.get(iconSize))) });
          iconSizes.remove(iconSize);
        }
      }
      scaleToResolution(icon, iconSizes, sizes);
    } catch (SecurityException | ReflectiveOperationException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return icon;
  }

  // generates the missing sizes by scaling one of the configured icons
  private void scaleToResolution(de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon icon,
      Set<Integer> sizesToBeGenerated, SortedSet<Integer> sizes) throws ReflectiveOperationException {

    for (Integer sizeToGenerate : sizesToBeGenerated) {

      switch (sizeToGenerate) {
        // 16 is always scaled from the smallest configured image.
        case 16:
          de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon.class
              .getMethod("setValue" + sizeToGenerate, byte[].class).invoke(icon,
              new Object[] { scaleIcon(sizeToGenerate, minSize) });
          break;
        case 24:
          // 24 prefers 32 as its source when that is configured, otherwise the largest one. For
          // example, with {16, 48}, 24 is scaled down from 48.
          if (sizes.contains(32))
            de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon.class
                .getMethod("setValue" + sizeToGenerate, byte[].class).invoke(icon,
                new Object[] { scaleIcon(sizeToGenerate, 32) });
          else
            de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon.class
                .getMethod("setValue" + sizeToGenerate, byte[].class).invoke(icon,
                new Object[] { scaleIcon(sizeToGenerate, maxSize) });
          break;
        case 32:
          // 32 and 48 are scaled from the largest configured image. With only 16 configured, both
          // are enlarged from 16.
          de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon.class
              .getMethod("setValue" + sizeToGenerate, byte[].class).invoke(icon,
              new Object[] { scaleIcon(sizeToGenerate, maxSize) });
          break;
        case 48:
          de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon.class
              .getMethod("setValue" + sizeToGenerate, byte[].class).invoke(icon,
              new Object[] { scaleIcon(sizeToGenerate, maxSize) });
          break;
        default:
          break;
      }

    }

  }

  /**
   * Scales the source size's resource to a square of scaleSize pixels. On IOException only the
   * message is logged, and the bytes written so far are returned.
   */
  private byte[] scaleIcon(int scaleSize, int sourceSize) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      Thumbnails.of(new InputStream[] { this.getClass().getResourceAsStream(sizePathMap.get(sourceSize)) })
          .size(scaleSize, scaleSize).outputFormat("png").toOutputStream(baos);
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
    }
    return baos.toByteArray();
  }

  /**
   * These accessors expose the computed bounds to tests.
   */
  @VisibleForTesting
  protected int getMaxSize() {
    return maxSize;
  }

  @VisibleForTesting
  protected int getMinSize() {
    return minSize;
  }

}
