package fi.torrarex.daldaren.procore.internal;

public class Change {
    public Change() {
    }
}
