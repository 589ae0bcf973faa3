package com.gardara.reader;

public final class R {

    private R() {}

    public static final class color {
        public static final int accent = 2131034137;
        public static final int bg = 2131034146;
        public static final int card = 2131034155;
        public static final int danger = 2131034156;
        public static final int line = 2131034168;
        public static final int primary = 2131034183;
        public static final int primary_dark = 2131034184;
        public static final int primary_light = 2131034187;
        public static final int text = 2131034206;
        public static final int text_sub = 2131034207;

        private color() {}
    }

    public static final class drawable {
        public static final int card_bg = 2131165271;
        public static final int ic_stat_reader = 2131165272;

        private drawable() {}
    }

    public static final class id {
        public static final int btnAccount = 2131230786;
        public static final int btnBack = 2131230787;
        public static final int btnBackLogin = 2131230788;
        public static final int btnCheckUpdate = 2131230789;
        public static final int btnCode = 2131230790;
        public static final int btnLogin = 2131230791;
        public static final int btnOfflineCode = 2131230792;
        public static final int btnRegister = 2131230793;
        public static final int btnRewardAd = 2131230794;
        public static final int btnSwitch = 2131230795;
        public static final int btnSync = 2131230796;
        public static final int cbAgree = 2131230798;
        public static final int contactsBox = 2131230804;
        public static final int etChild = 2131230815;
        public static final int etPhone = 2131230816;
        public static final int etPwd = 2131230817;
        public static final int etPwd2 = 2131230818;
        public static final int progress = 2131230849;
        public static final int spGrade = 2131230875;
        public static final int swAutoUpdate = 2131230884;
        public static final int tvErr = 2131230933;
        public static final int tvExpire = 2131230934;
        public static final int tvHowBuy = 2131230935;
        public static final int tvNoContacts = 2131230936;
        public static final int tvNotice = 2131230937;
        public static final int tvStatus = 2131230938;
        public static final int tvTerms = 2131230939;
        public static final int tvTermsHint = 2131230940;
        public static final int tvTip = 2131230941;
        public static final int tvVersion = 2131230942;
        public static final int web = 2131230952;

        private id() {}
    }

    public static final class layout {
        public static final int activity_launch = 2131427356;
        public static final int activity_login = 2131427357;
        public static final int activity_reader = 2131427358;
        public static final int activity_register = 2131427359;
        public static final int activity_renew = 2131427360;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131623964;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131689478;

        private style() {}
    }

    public static final class xml {
        public static final int file_paths = 2131820544;

        private xml() {}
    }
}
