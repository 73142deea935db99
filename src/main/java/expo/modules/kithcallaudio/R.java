package expo.modules.kithcallaudio;

public final class R {

    private R() {}

}
