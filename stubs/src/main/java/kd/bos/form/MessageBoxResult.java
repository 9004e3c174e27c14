// Stand-in for the platform's kd.bos.form.MessageBoxResult: the answer a person gives to a confirmation box.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The result named in a host script ("Yes", "No", "OK", "Cancel"). */
    public static MessageBoxResult of(String name) {
        for (MessageBoxResult r : values()) {
            if (r.name().equalsIgnoreCase(name) || String.valueOf(r.value).equals(name)) {
                return r;
            }
        }
        return None;
    }
}
