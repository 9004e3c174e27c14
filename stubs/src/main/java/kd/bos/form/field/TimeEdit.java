// Stand-in for the platform's kd.bos.form.field.TimeEdit: a time field (see Control for the line of inheritance).
package kd.bos.form.field;

public class TimeEdit extends LargeTextEdit {
}
