package de.jalralia.shoppingcards;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}

        public static int action = 0x7f040002;
        public static int albert_heijn = 0x7f040003;
        public static int bauhaus = 0x7f040004;
        public static int cua = 0x7f040005;
        public static int deutschlandcard = 0x7f040006;
        public static int dm = 0x7f040007;
        public static int douglas = 0x7f040008;
        public static int edeka = 0x7f040009;
        public static int fressnapf = 0x7f04000a;
        public static int futterhaus = 0x7f04000b;
        public static int globus = 0x7f04000c;
        public static int hagebaumarkt = 0x7f04000d;
        public static int hit = 0x7f04000e;
        public static int hornbach = 0x7f04000f;
        public static int hum = 0x7f040010;
        public static int ic_launcher_background = 0x7f040017;
        public static int ic_launcher_foreground = 0x7f040018;
        public static int ikea = 0x7f040019;
        public static int kaufland = 0x7f04001a;
        public static int lidl = 0x7f04001b;
        public static int lohners = 0x7f04001c;
        public static int louis = 0x7f04001d;
        public static int mueller = 0x7f04001e;
        public static int nahkauf = 0x7f04001f;
        public static int netto = 0x7f040020;
        public static int obi = 0x7f04002e;
        public static int payback = 0x7f04002f;
        public static int penny = 0x7f040030;
        public static int rewe = 0x7f040031;
        public static int rossmann = 0x7f040032;
        public static int thalia = 0x7f040033;
        public static int toom = 0x7f040034;
        public static int tschibo = 0x7f040035;
        public static int zookauf = 0x7f040036;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}

        public static int Theme_ShoppingCards = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
    }
}
