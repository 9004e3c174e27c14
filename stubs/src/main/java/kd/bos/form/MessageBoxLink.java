// Stand-in for the platform's kd.bos.form.MessageBoxLink: a link shown in a confirmation box, stored only.
package kd.bos.form;

public class MessageBoxLink {
    private String text;
    private String url;

    public MessageBoxLink() {
    }

    public MessageBoxLink(String text, String url) {
        this.text = text;
        this.url = url;
    }

    @Override
    public String toString() {
        return text == null ? String.valueOf(url) : text;
    }
}
