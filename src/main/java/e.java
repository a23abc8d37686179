/** Fehlermeldung des Dienstes (Antwort mit anderem Status als 200). */
public class e extends Exception {

    public e(String message) {
        super(message);
    }
}
