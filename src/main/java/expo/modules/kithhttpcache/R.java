package expo.modules.kithhttpcache;

public final class R {

    private R() {}

}
