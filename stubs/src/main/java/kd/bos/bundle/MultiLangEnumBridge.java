// Stand-in for the platform's kd.bos.bundle.MultiLangEnumBridge: the text of an enum constant in the current language.
package kd.bos.bundle;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
