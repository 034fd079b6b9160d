/*
 * True only for Vulkan hardware version, when vulkanVersion is positive and at least the asked
 * version.
 */
package com.ralroren.qft;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Stand-in for a device's Vulkan driver under Robolectric, whose package manager answers false to
 *  every hasSystemFeature(name, version). Registered for every test in robolectric.properties; by
 *  default the device has no Vulkan, as Robolectric's own; a run gives it a Vulkan version. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class VulkanDevice extends ShadowApplicationPackageManager {
  /** The device's Vulkan version, packed as Vulkan packs it; 0 for none. */
  public static int vulkanVersion;

  @Implementation @Override
  protected boolean hasSystemFeature(String name, int version) {
    return PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(name) && vulkanVersion > 0
        && version <= vulkanVersion;
  }
}
