package expo.modules.kithvoicefx;

public final class R {

    private R() {}

}
