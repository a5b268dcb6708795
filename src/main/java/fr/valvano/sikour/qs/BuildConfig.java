package fr.valvano.sikour.qs;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.valvano.sikour.qs";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.0.0";
    public static final String SERVEUR_WS = "wss://relais.example/ws";
}
