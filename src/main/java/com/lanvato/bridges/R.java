package com.lanvato.bridges;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_hint_bridges = 0x7f020000;
        public static final int ic_menu_new_bridges = 0x7f020001;
        public static final int ic_menu_pause_bridges = 0x7f020002;
        public static final int ic_menu_resume_bridges = 0x7f020003;
        public static final int ic_menu_solve_bridges = 0x7f020004;
        public static final int ic_menu_undo_bridges = 0x7f020005;
        public static final int icon = 0x7f020006;
        public static final int lanvato_icon = 0x7f020007;
    }
    public static final class id {
        public static final int about = 0x7f07000f;
        public static final int btnReset = 0x7f070004;
        public static final int btnViewScores = 0x7f070003;
        public static final int help = 0x7f07000e;
        public static final int hint = 0x7f070008;
        public static final int newpuzzle = 0x7f070007;
        public static final int options = 0x7f07000b;
        public static final int pause = 0x7f070005;
        public static final int rate = 0x7f07000d;
        public static final int resume = 0x7f070006;
        public static final int solve = 0x7f070009;
        public static final int spinner1 = 0x7f070001;
        public static final int stats = 0x7f07000c;
        public static final int textMain = 0x7f070002;
        public static final int textTitle = 0x7f070000;
        public static final int undo = 0x7f07000a;
    }
    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int stats = 0x7f030001;
    }
    public static final class menu {
        public static final int main = 0x7f060000;
    }
    public static final class string {
        public static final int Hint = 0x7f050004;
        public static final int New = 0x7f050003;
        public static final int Pause = 0x7f050002;
        public static final int Rate = 0x7f05000c;
        public static final int Solve = 0x7f050005;
        public static final int Stats = 0x7f05000b;
        public static final int about = 0x7f05000a;
        public static final int app_name = 0x7f050001;
        public static final int hello = 0x7f050000;
        public static final int help = 0x7f050009;
        public static final int options = 0x7f050006;
        public static final int resume = 0x7f050008;
        public static final int undo = 0x7f050007;
    }
    public static final class xml {
        public static final int preferences = 0x7f040000;
    }
}
