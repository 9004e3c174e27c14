// Stand-in for the platform's kd.bos.form.control.Label: a label whose text plugins set (see Control for the line of inheritance).
package kd.bos.form.control;

public class Label extends Button {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text", text);
    }
}
