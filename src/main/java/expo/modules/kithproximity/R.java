package expo.modules.kithproximity;

public final class R {

    private R() {}

}
