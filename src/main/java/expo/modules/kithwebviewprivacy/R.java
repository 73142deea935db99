package expo.modules.kithwebviewprivacy;

public final class R {

    private R() {}

}
