/*
 * Enumerates the operating systems a test can target, each with a display title, from broad
 * families such as WINDOWS and MAC down to specific versions. The two static helpers classify a
 * platform by its constant name, so renaming a constant changes how it is classified.
 */
package com.elridor.core.model.base.api;

public enum DevicePlatform {
    DESKTOP ("Desktop"),
    IOS     ("iOS"),
    ANDROID ("Android"),
    MAC    ("Mac"), // See also MAC10_6, MAC10_7, etc. for a Mac platform in more fine grained detail
    MAC10_6    ("macOS 10.6"),
    MAC10_7    ("macOS 10.7"),
    MAC10_8    ("macOS 10.8"),
    MAC10_9    ("macOS 10.9"),
    MAC10_10   ("macOS 10.10"),
    MAC10_11   ("macOS 10.11"),
    MAC10_12   ("macOS 10.12"),
    MAC10_13   ("macOS 10.13"),
    MAC10_14   ("macOS 10.14"),
    LINUX   ("Linux"),
    SIERRA  ("SIERRA"),  
    UBUNTU  ("UBUNTU"),
    UNIX    ("Unix"),
    VISTA   ("VISTA"),
    WINDOWS2008   ("Windows 2008"),
    WINDOWS2012   ("Windows 2012"),
    WIN8    ("WIN8"),
    WIN8_1  ("WIN8_1"),
    WIN10   ("WIN10"), 
    WINDOWS ("WINDOWS"), // See also WIN8, WIN10, etc. for a Windows platform in more fine grained detail
    WIN7    ("Windows 7"),
    XP ("XP"), 
    ANY("<any>"),
    
    ;
    
    private String  title;
    
    DevicePlatform(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }

    public static boolean isWindows(DevicePlatform platform) {
        if (platform == null) {
            return false;
        }
        // The prefix catches WIN7, WIN8, WIN8_1, WIN10, WINDOWS, WINDOWS2008 and WINDOWS2012. XP
        // is named explicitly because its name lacks the prefix, and VISTA still returns false.
        if (platform.name().startsWith("WIN") || platform == XP) {
            return true;
        }
        return false;
    }
    public static boolean isMacPlatform(DevicePlatform platform) {
        if (platform == null) {
            return false;
        }
        // True for MAC and for each MAC10_x version; SIERRA does not start with MAC and returns
        // false.
        if (platform.name().startsWith("MAC")) {
            return true;
        }
        return false;
    }
    
}
