/*
 * Lists desktop platforms with two names each: the name used in API calls and the name used in
 * capabilities. Conversion to and from DevicePlatform relies on the two enums sharing constant
 * names rather than on a stored link.
 */
package com.elridor.core.model.base.api;

public enum SauceLabsDesktopPlatform {
    WIN10("Windows 10","Windows 10"),
    WIN8_1("Windows 8.1","Windows 8.1"),
    WIN8("Windows 8","Windows 8"),
    WINDOWS2008("Windows 2008","Windows 2008"),
    WINDOWS2012("Windows 2012","Windows 2012"),
    WIN7("Windows 7","Windows 7"),
    MAC("Mac","Mac"),
    MAC10_10("Mac 10.10","OS X 10.10"),
    MAC10_11("Mac 10.11","OS X 10.11"),
    MAC10_12("Mac 10.12","macOS 10.12"),
    MAC10_13("Mac 10.13","macOS 10.13"),
    MAC10_14("Mac 10.14","macOS 10.14"),    
    LINUX("Linux","Linux"),
    UNIX("Unix","Unix"),
    VISTA("Windows Vista","Windows Vista"),
    XP("Windows XP","Windows XP"),
    WINDOWS("Windows","Windows"),
    ANY("<any>","ANY");
    
    private String platformApiName;
    private String platformCapabilityName;
    
    /**
     * The first argument becomes the API name and the second the capability name; for MAC10_12
     * these are "Mac 10.12" and "macOS 10.12".
     */
    private SauceLabsDesktopPlatform (String title, String usableName) {
      platformApiName = title;
      platformCapabilityName = usableName;
    }
    
    /**
     * Compares API names case-insensitively and returns at the first hit. For example, "mac 10.12"
     * matches MAC10_12, then DevicePlatform.valueOf("MAC10_12") is tried. If DevicePlatform has no
     * constant of that name, valueOf throws and the result is null. A null name, or one that
     * matches no API name, also gives null.
     */
    public static DevicePlatform getDevicePlatformForSaucePlatformApiName(String platformName) {
        if (platformName == null) {
            return null;
        }
        for (SauceLabsDesktopPlatform saucePlatform : SauceLabsDesktopPlatform.values()) {
            if (saucePlatform.platformApiName.equalsIgnoreCase(platformName)) {
                try {
                    return DevicePlatform.valueOf(saucePlatform.name());
                }
                catch (Exception ex) {
                  return null;
                }
            }
        }
        return null;
    }
    
    /**
     * The reverse mapping, by constant name. A DevicePlatform without a same-named constant here
     * makes valueOf throw, and that gives null.
     */
    public static SauceLabsDesktopPlatform getSauceLabsDesktopPlatform(DevicePlatform devicePlatform) {
      if (devicePlatform == null) {
        return null;
      }
      try {
        return SauceLabsDesktopPlatform.valueOf(devicePlatform.name());
      }
      catch (Exception ex) {
        return null;
      }
    }
    
    public String getPlatformApiName() {
        return platformApiName;
    }
    
    public String getPlatformCapablityName() {
      return platformCapabilityName;
    }
}
