package com.mellelia.jackpot.social.invitation;

public final class R {

    public static final class xml {
        public static final int paths = 0x7f060000;
    }
}
