// Stand-in for the platform's kd.bos.form.field.LargeTextEdit: a large text field (see Control for the line of inheritance).
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
