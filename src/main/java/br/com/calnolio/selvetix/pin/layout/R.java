package br.com.calnolio.selvetix.pin.layout;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int stoneCancelColor = 2131099941;
        public static final int stoneColorBlack = 2131099942;
        public static final int stoneColorGreen500 = 2131099943;
        public static final int stoneColorNeutral700 = 2131099944;
        public static final int stoneColorPrimary = 2131099945;
        public static final int stoneColorPrimaryDark = 2131099946;
        public static final int stoneDeleteColor = 2131099947;
        public static final int stonePinPasswordBackgroundColor = 2131099948;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cancel_key_padding = 2131165271;
        public static final int delete_key_bottom_top_right_padding = 2131165283;
        public static final int delete_key_left_padding = 2131165284;
        public static final int enter_key_horizontal_padding = 2131165333;
        public static final int enter_key_vertical_padding = 2131165334;
        public static final int number_key_border_margin = 2131165518;
        public static final int number_key_height = 2131165519;
        public static final int number_key_horizontal_margin = 2131165520;
        public static final int number_key_padding = 2131165521;
        public static final int number_key_vertical_margin = 2131165522;
        public static final int number_key_width = 2131165523;
        public static final int number_nokey_vertical_margin = 2131165524;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int cancel_key = 2131230824;
        public static final int delete_key = 2131230847;
        public static final int enter_key = 2131230857;
        public static final int ic_cancel = 2131230868;
        public static final int ic_delete = 2131230871;
        public static final int ic_stone_logo = 2131230892;
        public static final int number_key = 2131230933;

        private drawable() {
        }
    }

    public static final class animator {
        public static final int enter_key_selector = 2130837507;

        private animator() {
        }
    }

    public static final class id {
        public static final int btn_cancel = 2131361911;
        public static final int btn_clear = 2131361913;
        public static final int btn_digit0 = 2131361915;
        public static final int btn_digit1 = 2131361916;
        public static final int btn_digit2 = 2131361917;
        public static final int btn_digit3 = 2131361918;
        public static final int btn_digit4 = 2131361919;
        public static final int btn_digit5 = 2131361920;
        public static final int btn_digit6 = 2131361921;
        public static final int btn_digit7 = 2131361922;
        public static final int btn_digit8 = 2131361923;
        public static final int btn_digit9 = 2131361924;
        public static final int btn_enter = 2131361925;
        public static final int input = 2131362162;
        public static final int input_title = 2131362163;

        private id() {
        }
    }

    public static final class layout {
        public static final int nokeyboard = 2131558539;
        public static final int regularkeyboard = 2131558588;

        private layout() {
        }
    }

    public static final class string {
        public static final int accessibility_skin_name = 2131886107;
        public static final int input_title = 2131886210;
        /**
         * Label for 0
         */
        public static final int key_0 = 2131886218;
        /**
         * Label for 1
         */
        public static final int key_1 = 2131886219;
        /**
         * Label for 2
         */
        public static final int key_2 = 2131886220;
        /**
         * Label for 3
         */
        public static final int key_3 = 2131886221;
        /**
         * Label for 4
         */
        public static final int key_4 = 2131886222;
        /**
         * Label for 5
         */
        public static final int key_5 = 2131886223;
        /**
         * Label for 6
         */
        public static final int key_6 = 2131886224;
        /**
         * Label for 7
         */
        public static final int key_7 = 2131886225;
        /**
         * Label for 8
         */
        public static final int key_8 = 2131886226;
        /**
         * Label for 9
         */
        public static final int key_9 = 2131886227;
        public static final int regular_skin_name = 2131886443;
        public static final int stone_logo = 2131886792;

        private string() {
        }
    }

    public static final class style {
        public static final int NumericKeyboardButton = 2131951852;

        private style() {
        }
    }
}
