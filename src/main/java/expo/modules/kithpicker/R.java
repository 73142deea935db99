package expo.modules.kithpicker;

public final class R {

    private R() {}

}
