package expo.modules.kithwake;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int kith_call_answer = 2131951845;

        public static int kith_call_decline = 2131951846;

        public static int kith_call_incoming = 2131951847;

        public static int kith_call_incoming_group = 2131951848;
    }
}
