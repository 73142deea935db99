package expo.modules.kithupdater;

public final class R {

    private R() {}

}
