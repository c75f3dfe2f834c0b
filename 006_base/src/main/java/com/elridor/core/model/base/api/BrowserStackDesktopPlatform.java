/*
 * Translates between desktop operating systems as the API titles them and the strings BrowserStack
 * expects in the 'os_version' capability, and links to DevicePlatform by constant name.
 * getDevicePlatformForBrowserStackPlatformName compares a capability string with the second value
 * of each constant, ignoring case, then looks up the DevicePlatform with the same constant name.
 * getBrowserStackDesktopPlatform maps back by name. Both return null for null input or an
 * unmatched name instead of throwing.
 */
package com.elridor.core.model.base.api;

/*
 * The second value of each entry is the value of the desiredCapability property 'os_version'
 */
public enum BrowserStackDesktopPlatform {
    WIN10       ("Windows 10",    "Windows 10"   ),
    WIN8_1      ("Windows 8.1",   "Windows 8.1"  ),
    WIN8        ("Windows 8",     "Windows 8"    ),
    WIN7        ("Windows 7",     "Windows 7"    ),
    MAC10_6     ("Mac 10.6",      "OS X Snow Leopard"  ),
    MAC10_7     ("Mac 10.7",      "OS X Lion"),
    MAC10_8     ("Mac 10.8",      "OS X Mountain Lion"),
    MAC10_9     ("Mac 10.9",      "OS X Mavericks"),
    MAC10_10    ("Mac 10.10",     "OS X Yosemite"),
    MAC10_11    ("Mac 10.11",     "OS X El Capitan"),
    MAC10_12    ("Mac 10.12",     "OS X Sierra"),
    MAC10_13    ("Mac 10.13",     "OS X High Sierra"),
    MAC10_14    ("Mac 10.14",     "OS X Mojave"),
    XP          ("Windows XP",     "Windows XP"  ),
    ANY         ("<any>",          "ANY"   ),
    
    ;
    
    private String  platformName;
    private String  browserStackPlatformName;
    
    BrowserStackDesktopPlatform(String title, String usableName) {
        platformName = title;
        browserStackPlatformName = usableName;
    }
    
    /**
     * For example "os x mojave" matches MAC10_14 and yields DevicePlatform.MAC10_14. The API title
     * "Mac 10.14" matches nothing and yields null, because only the capability value is compared.
     */
    public static DevicePlatform getDevicePlatformForBrowserStackPlatformName(String platformName) {
        if (platformName == null) {
            return null;
        }
        for (BrowserStackDesktopPlatform browserStackPlatform : BrowserStackDesktopPlatform.values()) {
            if (browserStackPlatform.browserStackPlatformName.equalsIgnoreCase(platformName)) {
                try {
                    // Relies on DevicePlatform declaring a constant with the same name; a missing
                    // counterpart makes valueOf throw IllegalArgumentException, which is turned
                    // into null here.
                    return DevicePlatform.valueOf(browserStackPlatform.name());
                }catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * DevicePlatform.WIN10 gives WIN10, but DESKTOP, IOS and MAC have no constant here, so valueOf
     * throws and null is returned.
     */
    public static BrowserStackDesktopPlatform getBrowserStackDesktopPlatform(DevicePlatform devicePlatform) {
        
        if (devicePlatform == null) {
            return null;
        }
        
        try {
            return BrowserStackDesktopPlatform.valueOf(devicePlatform.name());
        } catch (Exception ex) {
            return null; 
        }
    }


    public String getPlatformApiName() {
        return platformName;
    }
    public String getPlatformCapablityName() {
        return browserStackPlatformName;
    }
    


}
