// Stand-in for the platform's kd.bos.form.field.TextEdit: a text field (see Control for the line of inheritance).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
