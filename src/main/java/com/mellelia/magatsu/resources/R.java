package com.mellelia.magatsu.resources;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher_background = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
    }

    public static final class drawable {
        public static final int app_icon = 2130837588;
        public static final int notification_icon = 2130837654;
    }
}
